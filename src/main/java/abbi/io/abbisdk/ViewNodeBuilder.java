/*
 * Builds WMElementDescription descriptors that identify a touched view by screen, text, id, class,
 * index, path and list position. The mode comes from the app config's native rule and falls back
 * to a default. Mode 1 serializes a full tree scan, while mode 2 assembles fields from the view
 * itself and builds a parent node for the nearest list container ancestor. collectViewNode
 * attaches a web element description when ElementBridge can render the view, then hands the node,
 * which may be null, to the callback directly or from ElementBridge's success or failure callback.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import app.promo.AppDefinition;
import app.promo.NodePath;
import app.promo.ViewIds;
import app.promo.ViewTreeScanner;
import app.promo.ViewUtils2;
import app.promo.XPathBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class ViewNodeBuilder {
    /**
     * Returns the adapter or layout position of the direct child of parentView that contains
     * child, or 0 when parentView is neither an AdapterView nor a RecyclerView, or when any step
     * throws.
     */
    public static int positionOfChild(View parentView, View child) {
        try {
            View targetChild = child;
            ViewParent childParent = targetChild.getParent();
            // walk up until targetChild is the direct child of parentView
            while (childParent != null) {
                if ((ViewGroup)childParent != parentView) {
                    targetChild = (ViewGroup)childParent;
                    childParent = childParent.getParent();
                }
                else {
                    break;
                }
            }
            if (parentView instanceof AdapterView) {
                return ((AdapterView) parentView).getPositionForView(targetChild);
            }else if (parentView instanceof RecyclerView){
                // getChildLayoutPosition is called reflectively; it returns NO_POSITION (-1) for a
                // view that is not a child.
                Method fn = parentView.getClass().getMethod("getChildLayoutPosition", View.class);
                Object result = fn.invoke(parentView, targetChild);
                if (result instanceof Integer) {
                    return (Integer)result;
                }
                return (Integer) result;
            }
        }
        catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return 0;
    }

    public static WMElementDescription createViewNode(View view, boolean includeParent) {
        WMElementDescription node = null;
        try {
            Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                return  null;
            }
            // The default mode is replaced only when the config, flags and native rule are all
            // present, and any exception while reading them keeps the default.
            int method = ScreenRules.defaultFeMethod;
            try{
                AppDefinition appDefinition = ActivityTracker.getInstance().getAppConfig();
                ScreenRules feFlags = null;
                if (appDefinition != null){
                    feFlags = appDefinition.getFeFlags();
                }

                if (feFlags != null){
                    ScreenRules.NativeRule feFlag = feFlags.getNativeRule();
                    if (feFlag != null) {
                        method = feFlag.getFeMethod();
                    }
                }
            }catch (Exception ignored){

            }

            // 1: full tree scan, 2: descriptor built from this view
            if (method == 1){
                ViewTreeScanner scanner = new ViewTreeScanner(view, currentActivity, includeParent);
                JSONObject treeJson = scanner.scan().toJson();

                node = new WMElementDescription(treeJson);
            }
            else if (method == 2) {
                int viewId = view.getId();
                CharSequence viewDescription = view.getContentDescription();
                String desc = null;
                if (!TextUtils.isEmpty(viewDescription)) {
                    desc = viewDescription.toString();
                }
                String screen = ViewUtils2.getClassName(currentActivity.getClass());
                String text = ViewUtils2.extractText(new WeakReference<View>(view));
                String idDescriptor;
                String className = ViewUtils2.getClassName(view.getClass());
                // The resource entry name is looked up only for views that have an id; an id that
                // is not a resource throws, and the descriptor stays null.
                if (viewId != View.NO_ID) {
                    try {
                        idDescriptor = view.getContext().getResources().getResourceEntryName(viewId);
                    }
                    catch (Exception ignored) {
                        idDescriptor = null;
                    }
                }
                else {
                    idDescriptor = null;
                }
                // Ids below 100 are recorded as -1, e.g. 42 becomes -1 while 500 stays 500.
                int trackedId = viewId < 100 ? -1 : viewId;
                ViewParent parent = view.getParent();

                // -1 when the parent is not a ViewGroup, as at the top of the hierarchy.
                int viewIndex = parent instanceof ViewGroup ? ((ViewGroup)parent).indexOfChild(view) : -1;
                boolean isOverlay = false;

                WMElementDescription parentNode = null;
                int positionInParent = -1;
                View parentView = findContainerAncestor(view);
                if (parentView != null) {
                    // includeParent matters only in mode 1, so in mode 2 this call repeats the
                    // same build for each enclosing list container up the hierarchy.
                    parentNode = createViewNode(parentView, false);
                    positionInParent = positionOfChild(parentView, view);
                }
                if (view.getTag(ViewIds.tagKey) != null) {
                    int actionTag = (int)view.getTag(ViewIds.tagKey);
                    // A positive tag marks an overlay when it equals 2, or for any positive value
                    // when isSmallView accepts the root view; a zero or negative tag leaves it
                    // false.
                    if (actionTag > 0) {
                        isOverlay = actionTag == 2
                                || ViewUtils2.isSmallView(view.getRootView());
                    }
                }
                NodePath xPath = XPathBuilder.buildViewPath(view);
                node = new WMElementDescription(screen, null, text, trackedId, desc, idDescriptor, className,
                        viewIndex, isOverlay, xPath, parentNode, positionInParent);
            }

            // For a mode other than 1 or 2, node stays null and is returned without activity or
            // screen names.
            if (node != null) {
                node.setActivityName(ViewUtils2.getClassName(currentActivity.getClass()));
                node.setScreen(SdkCore.getInstance().getCurrentView());
            }
        }
        catch (Exception e) {
            SdkLog.error(e.toString());
            return null;
        }
        return node;
    }

    /**
     * Finds the nearest AdapterView or RecyclerView among the ancestors of a view.
     * @param view source view
     * @return the list container ancestor, or null if there is none
     */
    public static View findContainerAncestor(View view) {
        if (view.getParent() == null) {
            return null;
        }
        do {
            view = (ViewGroup)view.getParent();
            if (view == null) {
                return null;
            }


            if (view instanceof AdapterView || view instanceof RecyclerView) {
                return view;
            }

            // Stops at the top, where the parent is null or a ViewParent that is not a View, so
            // the ViewGroup cast on the next pass only sees View parents.
            if (view.getParent() == null || !(view.getParent() instanceof View)) {
                return null;
            }

        } while (true);
    }

    public static void collectViewNode(int x, int y, View view, boolean includeParent, final ViewNodeCallback callback) {
        final WMElementDescription node = createViewNode(view, includeParent);
        if (ElementBridge.getInstance().isRenderableView(view)) {
            ElementBridge.getInstance().findElementAtPoint(x, y, view, new ElementBridge.ElementCallback() {
                @Override
                public void onSuccess(ElementDescription desc) {
                    // node is null when descriptor building failed; the callback is still called
                    // with it.
                    if (node != null) {
                        node.setWebElemDesc(desc);
                    }
                    callback.onViewNode(node);
                }

                @Override
                public void onFailure() {
                    callback.onViewNode(node);
                }
            });
        }
        else {
            callback.onViewNode(node);
        }
    }

    public interface ViewNodeCallback {
        void onViewNode(WMElementDescription node);
    }
}
