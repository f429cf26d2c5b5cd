/*
 * Pairs a view, held weakly, with the promotion data that targets it, and reports where the view's
 * window sits among the window roots and whether the view is on top. The visible flag is whatever
 * a caller last set; it is not computed here.
 */
package app.promo;

import android.view.View;

import java.lang.ref.WeakReference;

import abbi.io.abbisdk.WMElementDescription;
import abbi.io.abbisdk.Promotion;
import abbi.io.abbisdk.ViewFinder;

public class ViewTarget implements CountProvider{

    /**
     * Weak, so the target does not keep the view alive; getView returns null once the view is
     * collected.
     */
    public WeakReference<View> viewRef;
    public Promotion targetInfo;
    public boolean visible;

    public ViewTarget(View view, Promotion data) {
        viewRef = new WeakReference<View>(view);
        targetInfo = data;
    }

    public Promotion getTargetInfo() {
        return targetInfo;
    }

    public Promotion getWebTarget() {
        return getTargetInfo();
    }

    // A web target is drawn from its element description instead of a native view.
    public boolean isVirtual() {
        return isShownOnScreen();
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }

    public View getView() {
        return viewRef.get();
    }

    /**
     * True only when the promotion's description exists and reports a web element description. A
     * null targetInfo or any exception yields false.
     */
    public boolean isShownOnScreen() {
        try {
            WMElementDescription desc = targetInfo.getData();
            if (desc != null) {
                return desc.hasWebElemDesc();
            }

        } catch (Exception e) {

        }
        return false;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public View getAnchorView() {
        return getView();
    }

    // The z-order of the target's window: its position among the window roots, front last.
    public int getAnchorIndex() {
        View view = getView();
        // indexOf gives -1 when the root is not listed, and max turns that into 0; a collected
        // view also gives 0.
        return view != null ? Math.max(ViewUtils2.getWindowRoots().indexOf(view.getRootView()), 0) : 0;
    }

    public boolean isTopmost() {
        View view = getView();
        return view != null && ViewFinder.isTopmostInRoot(viewRef, new WeakReference<>(view.getRootView()));
    }
}
