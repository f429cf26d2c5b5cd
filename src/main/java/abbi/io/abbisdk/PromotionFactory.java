/*
 * Builds the on-screen views for a campaign and attaches them to the current window hierarchy. It
 * picks a root view, which is the activity's root or the target view's root for targeted
 * walkthroughs. It sizes a RelativeLayout frame from the usable area, from the visible rect of an
 * overlaying window, or from the root group itself when a partial window is present, and then
 * chooses a view class by message type. The main view is lifted above its siblings in Z and added
 * to the root group. Extra views, such as a mask, go to the window root just below the topmost.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.promo.ActionHost;
import app.promo.AppDefinition;
import app.promo.CompletionListener;
import app.promo.MessageType;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;

import java.util.ArrayList;
import java.util.List;

public class PromotionFactory {

    /**
     * Returns the created views with the main view first; the list can be empty when a walkthrough
     * has no current step, and the main view is returned but not attached when no root group is
     * found. Returns null when the type is missing or unsupported, or when there is no current
     * activity.
     */
    public static List<PromotionBaseView> createPromotionViews(Campaign promo,
                                                                 CtaProvider.CtaEventListener ctaEventListener,
                                                                 CompletionListener listener) {

        MessageType messageType = promo.getMessageType();
        if (messageType == null) {
            SdkLog.error("Promotion has no type, can't create new instance of promotion view");
            return null;
        }
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return null;
        }

        List<View> windowRoots = ViewUtils2.getWindowRoots();

        View root = ViewUtils2.findRootView(activity, true);
        View targetView = null;
        ActionHost wt;
        // The cast to ActionHost happens only for walkthrough types, because the short-circuit
        // keeps it inside the condition; a targeted step with a live view moves the root to that
        // view's window root.
        if ((messageType == MessageType.WALKTHROUGH || messageType == MessageType.SWT) &&
                (wt = (ActionHost) promo).isTargeted() && wt.getTarget() != null && wt.getTarget().getView() != null) {
            targetView = wt.getTarget().getView();
            root = wt.getTarget().getView().getRootView();
        }


        Context context;
        // The views are created with the chosen root's context, so they belong to that window; the
        // activity is used only when no root was found.
        if (root != null) {
            context = root.getContext();
        }
        else {
            context = activity;
        }

        PromotionBaseView result = null;
        boolean hasActionBar = ActivityProvider.hasActionBar(activity);
        boolean withMemu = ViewUtils2.hasPartialWindow();
        ViewGroup rootViewGroup = null;
        if (root != null) {
            rootViewGroup = ViewUtils2.getContentViewGroup(root);
        }
        Point size = ViewUtils2.getUsableSizeExcludingBars(rootViewGroup);
        // The top margin starts at the status bar offset only when the activity has an action bar;
        // the branches below can override it.
        int margin = hasActionBar ? ViewUtils2.getStatusBarOffset(activity) : 0;

        // Applies only when there is no partial window, there is more than one window root, and
        // the content group's context is not an Activity.
        if (!withMemu && windowRoots.size() > 1 && rootViewGroup != null && !(rootViewGroup.getContext() instanceof Activity)) {
            //another window is on top of the activity, use its visible frame
            Rect rect = ViewUtils.getVisibleWindowRect(rootViewGroup);
            size.x = rect.width();
            size.y = rect.height();
            margin = rect.top;
        }

        // With a partial window, the frame takes the root group's laid-out size once both sides
        // are above zero and otherwise keeps the usable size; the margin is reset to 0 because the
        // frame sits inside that group.
        if (withMemu) {
            if (targetView != null && rootViewGroup == targetView.getRootView()) {
                //attach to the parent of the target's top level view
                View topLevel = ViewUtils2.getTopLevelView(targetView);
                if (topLevel != null && topLevel.getParent() instanceof ViewGroup) {
                    rootViewGroup = (ViewGroup)topLevel.getParent();
                }
            }

            if (rootViewGroup != null && rootViewGroup.getWidth() > 0 && rootViewGroup.getHeight() > 0) {
                size.x = rootViewGroup.getWidth();
                size.y = rootViewGroup.getHeight();
            }
            margin = 0;
        }
        boolean flexCompatible = rootViewGroup instanceof FrameLayout;
        // The left margin takes the height returned by getNavBarHeightIfLandscape only when
        // attaching directly to a decor view, which is matched by class name; otherwise it stays
        // 0.
        int px = rootViewGroup != null && rootViewGroup.getClass().getName().contains("DecorView") ? ViewUtils2.getNavBarHeightIfLandscape(activity) : 0;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(size.x, size.y);
        rlp.topMargin = margin;
        rlp.leftMargin = px;

        List<PromotionBaseView> children = new ArrayList<>();

        switch (messageType) {
            case SURVEY:
                result = new StyledView(context, rlp, promo, ctaEventListener);
                children.add(result);
                break;
            case PROMOTION:
                result = new PromotionCanvasView(context, rlp, promo, ctaEventListener);
                children.add(result);
                if (rootViewGroup != null) {
                    notifyAccessibilityDelayed(rootViewGroup, result, promo);
                }
                break;
            case SWT:
            case WALKTHROUGH:
                // A null step leaves result null, so nothing is attached to the root group and no
                // listener is set.
                Step step = ((ActionHost)promo).getCurrentStep();
                if (step != null) {
                    // Targeted steps get a tooltip or a popup overlay depending on the step's
                    // flag, while untargeted steps draw the step itself on a canvas view.
                    if (promo.isTargeted()) {
                        result = step.hasTooltipFlag() ?
                                new TooltipView(context, rlp, promo, ctaEventListener) :
                                new PopupOverlayView(context, rlp, promo, ctaEventListener);
                    }
                    else {
                        result = new PromotionCanvasView(context, rlp, step, ctaEventListener);
                    }
                    result.setListener(listener);
                    if (withMemu) {
                        androidx.core.view.ViewCompat.setZ(result, 100.0F);
                    }

                    children.add(result);
                }
                //additional masked view covering the other windows
                if (withMemu && promo.isTargeted() && windowRoots.size() > 1) {
                    Point screenSize = ViewUtils2.getUsableScreenSize();
                    RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
                    if (hasActionBar) {
                        mlp.topMargin = ViewUtils2.getStatusBarOffset(activity);
                    }
                    MaskedPromotionView maskedView = new MaskedPromotionView(context, promo, mlp);
                    if (maskedView.isMaskApplied()) {
                        children.add(maskedView);
                    }
                }
                break;
            case LAUNCHER:
                result = new StyledBubbleView(context, rlp, promo, ctaEventListener);

                children.add(result);
                break;
            case NATIVE_SURVEY:
                result = new SurveyView(context, rlp, promo, ctaEventListener);
                children.add(result);
                if (rootViewGroup != null) {
                    notifyAccessibilityDelayed(rootViewGroup, result, promo);
                }
                break;

            default:
                // Unsupported types return null rather than an empty list.
                return null;
        }


        if (rootViewGroup != null && result != null) {
            // Lifting to one above the highest sibling Z makes the view draw over them, e.g.
            // siblings at 8 and result at 0 give Z 9; Math.min caps the sum.
            float childMaxZ = ViewUtils.maxChildZ(rootViewGroup);
            if (childMaxZ > androidx.core.view.ViewCompat.getZ(result)) {
                androidx.core.view.ViewCompat.setZ(result, Math.min(childMaxZ + 1, Float.MAX_VALUE));
            }
            rootViewGroup.addView(result);

        }
        // Extra views start at index 1 because index 0 is the main view, which is already
        // attached.
        if (children.size() > 1) {
            //attach the extra views to the window below the topmost one
            int rootNum = windowRoots.size() - 2;
            for (int st = 1; st < children.size(); st++) {
                PromotionBaseView child = children.get(st);
                if (rootNum >= 0) {
                    rootViewGroup = ViewUtils2.getContentViewGroup(windowRoots.get(rootNum));
                    if (rootViewGroup == null) {
                        // Falls back to the activity's content frame when that window root has no
                        // content group.
                        View decorView = activity.getWindow().peekDecorView();
                        if (decorView != null) {
                            rootViewGroup = (ViewGroup) decorView.findViewById(android.R.id.content);
                        }
                    }

                    if (rootViewGroup != null) {
                        rootViewGroup.addView(child);
                    }
                }
            }
        }
        return children;
    }



    /**
     * Acts only when the app config enables accessibility and the user data state equals
     * "enabled". It hides the root group's first child and its descendants from accessibility
     * services, then 300 ms later on the main thread sends a focus event to the view that
     * findAccessibilityFocusView locates in the promotion view. Failures are logged instead of
     * thrown.
     */
    public static void notifyAccessibilityDelayed(final ViewGroup rootViewGroup,
                                                  final PromotionBaseView result,
                                                  final Campaign promo){
        try{
            AppDefinition config = ActivityTracker.getInstance().getAppConfig();
            if (config != null && config.isAccessibilityEnabled()){
                UserData userData = UserData.getInstance();
                if (userData.getAccessibilityState().equals("enabled")){
                    // If the group has no children, getChildAt returns null and the resulting
                    // exception is caught and logged below.
                    View v = rootViewGroup.getChildAt(0);
                    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // The caller adds the promotion view to the root only after this method
                    // returns, so the delayed lookup runs once the view is in the hierarchy; it
                    // has its own try because the outer one has already exited.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                View v = ActivityProvider.findAccessibilityFocusView(result, promo.getAccessibilityTarget());
                                if (v != null){
                                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                }
                            }catch (Exception e){
                                SdkLog.error("failed to setImportantForAccessibility " + e.getMessage());
                            }
                        }
                    }, 300);
                }
            }
        }catch (Exception e){
            SdkLog.error("failed to setImportantForAccessibility " + e.getMessage());
        }
    }
}
