/*
 * Finds the on-screen view for a step's element and reports the outcome to a step handler held
 * only through a weak reference. doAction stores the handler, then takes one of two routes. If the
 * element's data carries a web element description, loadAsync first asks ElementBridge for fresh
 * web data, merges it into the element, and then locates the view. Otherwise loadSync locates the
 * view directly. Each route ends in handleInput with the located view or onAttemptDone(false), so
 * the handler drives any retry.
 */
package abbi.io.abbisdk;

import app.promo.ElementStep;
import app.promo.ViewTarget;

import java.lang.ref.WeakReference;

public class DescriptionProvider implements ElementSource {
    /**
     * Weak so this source does not keep the handler alive; once it is collected, results are
     * dropped without notice.
     */
    public WeakReference<StepRunner.StepHandler> callbackRef;

    @Override
    public void doAction(Step step, StepRunner.StepHandler callback) {
        // Stored before any early return so that both load paths, including the later async
        // callback, report to this call's handler.
        callbackRef = new WeakReference<>(callback);

        Promotion current = step.getElement();

        // With no element there is nothing to look up, and the handler gets no result for this
        // attempt.
        if (current == null) {
            return;
        }

        WMElementDescription desc = current.getData();

        // Only elements whose data already has a web element description take the async bridge
        // query; a null description also falls to the sync path.
        if (desc != null && desc.hasWebElemDesc()) {
            loadAsync(step);
        } else {
            loadSync(step);
        }
    }

    @Override
    public int getMaxRetries() {
        return 40;
    }

    @Override
    public int getDelay() {
        return 500;
    }

    public final void loadAsync(Step step) {
        Promotion element = step.getElement();
        if (element == null) {
            return;
        }

        boolean allowScroll = true;

        // Scrolling is allowed so the bridge may move content to bring the element into view
        // before answering.
        ElementBridge.getInstance().queryElement(
            element,
            allowScroll,
            new ElementBridge.ResultCallback() {
                @Override
                public void onResult(ViewTarget info) {
                    try {
                        // A missing answer or an invisible target counts as a failed attempt
                        // rather than an error.
                        if (info == null) {
                            if (callbackRef != null && callbackRef.get() != null) {
                                callbackRef.get().onAttemptDone(false);
                            }
                            return;
                        }

                        if (!info.isVisible()) {
                            if (callbackRef != null && callbackRef.get() != null) {
                                callbackRef.get().onAttemptDone(false);
                            }
                            return;
                        }

                        WMElementDescription current = element.getData();
                        WMElementDescription updated = info.getTargetInfo().getData();

                        // Merge
                        if (current != null && updated != null) {
                            current.setWebElemDesc(updated.getWebElemDesc());
                        }

                        ElementStep elemStep = step.getElement();
                        if (elemStep != null) {
                            // The view is located again after the merge, and its result goes to
                            // handleInput even when it is null.
                            ViewTarget result = ViewFinder.locateElement(
                                    new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity()),
                                    elemStep,
                                    true,
                                    true);

                            if (callbackRef != null && callbackRef.get() != null) {
                                callbackRef.get().handleInput(result);
                            }
                        }

                    } catch (Exception e) {
                        if (callbackRef != null && callbackRef.get() != null) {
                            callbackRef.get().onAttemptDone(false);
                        }
                    }
                }
            }
        );
    }

    public final void loadSync(Step step) {
        try {
            ElementStep element = step.getElement();

            if (element != null) {
                ViewTarget result = ViewFinder.locateElement(
                    new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity()),
                    element,
                    true,
                    true
                );

                // A found but hidden view is treated the same as no view.
                if (result != null && result.isVisible()) {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().handleInput(result);
                    }
                } else {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onAttemptDone(false);
                    }
                }

            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }
}
