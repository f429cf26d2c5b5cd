/*
 * A tooltip overlay step that captures the element the user taps. Between onStart and onStop it is
 * registered as a ViewMapper touch listener. A touched view either shows the tooltip at the touch
 * point or is turned into an element description by ViewNodeBuilder. That description goes to the
 * overlay listener's onStepChanged, followed by onFinished. release simply stops the step, and
 * bindView does nothing.
 */
package abbi.io.abbisdk;

import android.view.View;

import promo.AppUtils;

public class TapCaptureStep extends TooltipOverlay implements ViewMapper.ViewTouchListener {

    public TapCaptureStep(OverlayListener listener) {
        super(listener);
    }

    @Override
    public void release() {
        this.onStop();
    }

    @Override
    public void bindView(View item, WMElementDescription element, int offsetH, int offsetV, boolean isRoot) {
        return;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop removes the same registration, and release goes through onStop, so each start is
        // matched by one removal.
        ViewMapper.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ViewMapper.getInstance().removeListener(this);
    }

    @Override
    public boolean onViewTouched(View view, int x, int y) {
        try {
            // The tag is read as an int. A tag of 2 always shows the tooltip, and any other
            // positive tag shows it only when the root view is small. A missing, zero or negative
            // tag leads to capture, so a tag of 1 on a view whose root is not small is captured.
            if (view.getTag(tagKey) != null &&
                    (int) view.getTag(tagKey) > 0 && ((int) view.getTag(tagKey) == 2 || AppUtils.isSmallView(view.getRootView()))) {
                show(x, y, view, false);

                return true;
            }

            captureElement(x, y, view);
        } catch (Exception e) {
            Logger.error("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", e.getMessage());
        }

        // Returns true on every path, including after an exception, so each touch is consumed.
        return true;
    }

    @Override
    public void onClickTarget(int x, int y, View view) {
        captureElement(x, y, view);
    }

    public final void captureElement(int x, int y, View view) {
        try {
            ViewNodeBuilder.collectViewNode(x, y, view, true, new ViewNodeBuilder.ViewNodeCallback() {
                @Override
                public void onViewNode(WMElementDescription elementDesc) {
                    if (elementDesc == null) {
                        return;
                    }

                    try {
                        if (listener != null) {
                            listener.onStepChanged(elementDesc, view);
                        }
                    } catch (Exception e) {
                        Logger.error(e.toString());
                    }

                }
            });

            // Called as soon as collectViewNode returns, whether or not the callback produced an
            // element; if the callback runs later, onFinished comes before onStepChanged.
            if (listener != null) {
                listener.onFinished();
            }
        } catch (Exception e) {
            Logger.error("Exception while trying to create element description. error: %s", e.getMessage());
        }
    }
}
