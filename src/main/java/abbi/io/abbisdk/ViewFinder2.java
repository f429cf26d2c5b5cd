package abbi.io.abbisdk;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.promo.AppDefinition;
import app.promo.ViewUtils;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewFinder2 {

    /**
     * Edit distance computed with two rolling rows, so memory grows with the length of s0 only.
     * Both arrays are swapped after each row.
     */
    public static int levenshteinDistance(String s0, String s1) {
        int len0 = s0.length() + 1;
        int len1 = s1.length() + 1;
        int[] cost = new int[len0];
        int[] newCost = new int[len0];
        for (int i = 0; i < len0; i++) {
            cost[i] = i;
        }

        for (int j = 1; j < len1; j++) {
            newCost[0] = j;

            for (int i = 1; i < len0; i++) {
                int match = (s0.charAt(i - 1) == s1.charAt(j - 1)) ? 0 : 1;
                int costReplace = cost[i - 1] + match;
                int costInsert = cost[i] + 1;
                int costDelete = newCost[i - 1] + 1;
                newCost[i] = Math.min(Math.min(costInsert, costDelete), costReplace);
            }

            int[] tmp = cost;
            cost = newCost;
            newCost = tmp;
        }
        return cost[len0 - 1];
    }
    /**
     * Gather all the views at point X,Y
     * @param view
     * @param targetX
     * @param targetY
     * @return list of views that contain the point
     */
    public static ArrayList<WeakReference<View>> collectViewsAt(WeakReference<ViewGroup> view, final int targetX, final int targetY) {
        ArrayList<WeakReference<View>> views = new ArrayList<>();
        if (view.get() == null) {
            return views;
        }
        View v;
        final Rect temp = new Rect(0, 0, 0, 0);
        try {
            for (int j = 0; view.get() != null && j < view.get().getChildCount(); j++) {
                // go over all child views and check if visible and the view rect contains the target point
                v = view.get().getChildAt(j);
                if (v.isShown() && !(v.getTag() != null && v.getTag().equals("WALKME_VIEW"))) {
                    int[] viewPosition = ViewUtils.getLocationInWindow(v);
                    int x = viewPosition[0];
                    int y = viewPosition[1];
                    temp.set(x, y, x + v.getWidth(), y + v.getHeight());
                    if (temp.contains(targetX, targetY)) {
                        // start with checking view is not transparent
                        try {
                            if (v.getAlpha()>0.3) {
                                views.add(new WeakReference(v));
                                // if we got a view group, check its children (recursive)
                                if (v instanceof ViewGroup) {
                                    // Renderable views count as leaves, so their children are not
                                    // searched.
                                    if(!ElementBridge.getInstance().isRenderableView(v)) {
                                        ArrayList<WeakReference<View>> childViews = collectViewsAt(new WeakReference((ViewGroup) v), targetX, targetY);
                                        if (childViews.size() > 0) {
                                            // The parent is dropped only when some child also
                                            // holds the point. This keeps the deepest matches.
                                            for (WeakReference<View> _v : views) {
                                                if (_v.get() != null && _v.get().equals(v)) {
                                                    // remove wrapper view if has matching similar children
                                                    views.remove(_v);
                                                    break;
                                                }
                                            }
                                        }
                                        views.addAll(childViews);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, "capture contains || intersect" + e);
                        }
                    }
                } else {
                    Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "view is invisible, or WALKME_VIEW");
                }
            }
        }catch (Exception e){}
        return views;
    }

    /**
     * Find the top-most view at point X,Y
     * @param view
     * @param targetX
     * @param targetY
     * @return the view found at the coordinates, or null
     */
    public static View findViewAt(WeakReference<ViewGroup> view, final int targetX, final int targetY) {
        View targetView = null;

        ArrayList<WeakReference<View>> views = collectViewsAt(view, targetX, targetY);
        if (views.size()>1) {
            int _index = -1;
            Rect _target = null;
            for (int index = 0; index < views.size(); index++) {
                final View v = views.get(index).get();
                if(v==null){
                    continue;
                }
                Rect targetRect = new Rect();
                v.getGlobalVisibleRect(targetRect);
                if (targetRect.contains(targetX, targetY)) {
                    // On equal areas the earlier entry is kept.
                    if (_target == null || targetRect.height() * targetRect.width() < _target.height() * _target.width()) {
                        _target = targetRect;
                        _index = index;
                        continue;
                    }

                }
            }

            if (_index!=-1){
                for (int index = _index+1; index < views.size(); index++) {
                    if(index<=views.size() -1) {
                        final View v = views.get(index).get();
                        if (v != null) {
                            boolean isCompose = ElementBridge.getInstance().isComposeView(v);
                            if (isCompose || (v.isClickable() && v.isFocusable()) || (v instanceof ViewGroup && containsPointInChild((ViewGroup) v, targetX, targetY) && !isStepTarget((View) v))) {
                                if (!isCompose || ElementBridge.getInstance().hasComposeContent(v)) {
                                    continue;
                                }
                            }
                        }
                        views.remove(index);
                        // The index steps back after each removal so the next entry is not
                        // skipped.
                        index--;
                    }
                }
            }
        }

        if (views.size() > 0) {
            targetView = views.get(views.size() - 1).get();
        }
        return targetView;
    }

    /**
     * Gather all the views that contain the rectangle
     * @param view
     * @param targetRect
     * @return list of views that contain the rectangle
     */
    public static ArrayList<WeakReference<View>> collectViewsIntersecting(WeakReference<ViewGroup> view, final Rect targetRect) {
        ArrayList<WeakReference<View>> views = new ArrayList<>();
        if (view.get() == null) {
            return views;
        }
        View v;
        final Rect temp = new Rect(0,0,0,0);
        try {
            for (int j = 0; view.get() != null && j < view.get().getChildCount(); j++) {
                // go over all child views and check if visible and view rect meets the target rect
                v = view.get().getChildAt(j);
                if (v.isShown() && !(v.getTag() != null && v.getTag().equals("WALKME_VIEW"))) {
                    // Note that intersect() overwrites temp with the overlap. The later contains()
                    // calls test that clipped rect.
                    v.getGlobalVisibleRect(temp);
                    if ((temp.intersect(targetRect) || temp.contains(targetRect))) {
                        // start with checking view is not transparent
                        try {
                            if (v.getAlpha()>0.3) {
                                if (temp.contains(targetRect)) {
                                    views.add(new WeakReference(v));
                                }
                                // if we got a view group, check its children (recursive)
                                if (v instanceof ViewGroup) {
                                    if(!ElementBridge.getInstance().isRenderableView(v)) {
                                        ArrayList<WeakReference<View>> childViews = collectViewsIntersecting(new WeakReference((ViewGroup) v), targetRect);
                                        // if got children views, remove the last one which is the parent, and leave only the children
                                        if (childViews.size() > 0) {
                                            // This removes the last list entry even when the
                                            // current view was not added. In that case an earlier
                                            // sibling match is dropped.
                                            views.remove(views.size() - 1);
                                        }
                                        views.addAll(childViews);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT ,e.getMessage());
                        }
                    }
                } else {
                    Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT , "view is invisible, or WALKME_VIEW");
                }
            }
        }catch (Exception e){
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT ,e.getMessage());
        }
        return views;
    }

    /**
     * Gather the views that contain the rectangle and drop the ones after the smallest match
     * that are not suitable targets
     * @param view
     * @param targetRect
     * @return list of remaining views
     */
    public static ArrayList<WeakReference<View>> collectTopViews(WeakReference<ViewGroup> view, final Rect targetRect) {
        ArrayList views = collectViewsIntersecting(view, targetRect);
        try {
            if (views.size() > 1) {
                int _index = -1;
                Rect _target = null;
                for (int index = 0; index < views.size(); index++) {
                    WeakReference<View> _v = (WeakReference<View>) views.get(index);
                    Rect temp = new Rect();
                    if (_v.get() != null) {
                        _v.get().getGlobalVisibleRect(temp);
                        if ((temp.contains(targetRect))) {
                            if (_target == null || temp.height() * temp.width() < _target.height() * _target.width()) {
                                _index = index;
                                _target = temp;
                            }
                        }
                    }
                }
                if (_index!=-1) {
                    for (int index = _index + 1; index < views.size(); index++) {
                        if(index<=views.size() -1) {
                            WeakReference<View> _v = (WeakReference<View>) views.get(index);
                            if ((_v.get() != null && ViewFinder2.isStepTarget(_v.get()))
                                    || (_v.get() != null && !(_v.get().isClickable() && _v.get().isFocusable())
                                    && (!(_v.get() instanceof ViewGroup) || !ViewFinder2.hasChildIntersecting((ViewGroup) _v.get(), targetRect)))
                                    || (ElementBridge.getInstance().isComposeView(_v.get()) && !ElementBridge.getInstance().hasComposeContent(_v.get()))) {
                                views.remove(_v);
                                index--;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT ,e.getMessage());
        }
        return views;
    }

    /**
     * Check if the view matches one of the element descriptions listed in the app definition.
     * @param view
     * @return true if a listed element description equals the view's description.
     */
    public static boolean isStepTarget(View view){
        try {
            AppDefinition appDefinition = ActivityTracker.getInstance().getAppConfig();
            if (appDefinition != null) {
                ArrayList<WMElementDescription> stepTargetsList = appDefinition.getIgnoredViews();
                if(stepTargetsList.size()==0){
                    return false;
                }
                WMElementDescription targetViewNode = ViewNodeBuilder.createViewNode(view,true);
                if(targetViewNode!=null) {
                    boolean match = false;
                    for (WMElementDescription _v : stepTargetsList) {
                        match = _v.equals(targetViewNode);
                        if (match) {
                            break;
                        }
                    }
                    if (match) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * check if point is inside one of the view's childrens.
     * @param parentView
     * @param x
     * @param y
     * @return true if view has a child at the point.
     */
    public static boolean containsPointInChild(ViewGroup parentView, int x, int y) {
        Rect parentRect = new Rect();
        parentView.getGlobalVisibleRect(parentRect);
        for (int j = 0; j < parentView.getChildCount(); j++) {
            View child = parentView.getChildAt(j);
            Rect childRect = new Rect();
            child.getGlobalVisibleRect(childRect);
            // intersect() clips childRect to the parent, so only the part of the child inside the
            // parent's visible area counts.
            if (childRect.intersect(parentRect) && childRect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * check if view has a children that intersect with target rectangle.
     * @param parentView
     * @param targetRect
     * @return true if view has a child at target rect location.
     */
    public static boolean hasChildIntersecting(ViewGroup parentView, Rect targetRect) {
        for (int j = 0; j < parentView.getChildCount(); j++) {
            View child = parentView.getChildAt(j);
            Rect childRect = new Rect();
            child.getGlobalVisibleRect(childRect);
            if (childRect.intersect(targetRect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * find the sub app bar layout if exist for a given parent view
     * @param parentView
     * @return the AppBarLayout if exist
     */
    public static Object findAppBarLayout(ViewGroup parentView) {
        try {
            if (parentView != null) {
                for (int j = 0; j < parentView.getChildCount(); j++) {
                    Class appBarCls = AppBarLayout.class;
                    View child = parentView.getChildAt(j);
                    if (appBarCls.isInstance(child)) {
                        return (Object) child;
                    }
                }
            }
        }catch (Throwable e){
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT ,e.getMessage());
        }

        return null;
    }

    /**
     * lets the main thread collapse the app bar if exist
     * @param mainAppBarLayout
     */
    public static void collapseAppBar(Object mainAppBarLayout) {
        final Object appBar = mainAppBarLayout;
        if(appBar instanceof AppBarLayout) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((AppBarLayout) appBar).setExpanded(false);
                    } catch (Throwable e) {
                        Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT ,e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Posts to the main thread. The app bar is collapsed first only when the recycler sits in a
     * CoordinatorLayout with a non-null lp.f(). The r1(from) call still runs even if that check
     * throws.
     */
    public static void scrollRecyclerViewTo(RecyclerView recyclerView, int from) {
        // runs on the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // collapse the app bar of a coordinator layout parent before scrolling
                        if (recyclerView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();
                            if (lp.getBehavior() != null && (recyclerView.getParent() instanceof CoordinatorLayout)) {
                                Object obj = ViewFinder2.findAppBarLayout((ViewGroup) recyclerView.getParent());
                               if(obj instanceof AppBarLayout) {
                                   ViewFinder2.collapseAppBar(obj);
                               }
                            }
                        }

                    }catch (Exception e){
                        Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, "failed to scroll recycler view "+e.getMessage());
                    }
                    recyclerView.scrollToPosition(from);
                } catch (Throwable e) {
                    Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
                }
            }
        });
    }
}
