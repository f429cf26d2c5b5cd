package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.promo.AppDefinition;
import app.promo.NodePath;
import app.promo.ViewIdentity;
import app.promo.ViewTarget;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;
import app.promo.XPathBuilder;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for finding views within an Android view hierarchy.
 *
 * This class provides methods to locate UI elements using various search strategies,
 * including by ID, accessibility ID, type, and descendant traversal.
 * It also offers support for scroll-on-demand behaviors.
 */
public class ViewFinder {

    /**
     * Resolves a view resource ID by name, either from the app context or system context.
     *
     * @param context  Context to resolve the resource from.
     * @param idName   The name of the resource ID.
     * @return         The integer ID of the resource, 0 if no such resource exists,
     *                 or -1 if the name is null or the lookup failed.
     */
    public static int resolveIdByName(Context context, String idName) {
        // The result is -1 for a null name or when an exception is thrown. It is 0 when neither
        // lookup knows the name.
        int targetId = -1;
        try {
            if (idName != null) {
                // try resolve from the app context
                targetId = context.getResources().getIdentifier(idName, "id", context.getPackageName());

                if (targetId == 0) {
                    // Try resolve from the system context
                    targetId = Resources.getSystem().getIdentifier(idName, "id", context.getPackageName());
                }
            }
        } catch (Exception e) {

        }
        return targetId;
    }

    /**
     * Calculates the offset of a child view within its parent group.
     *
     * @param group The parent view group.
     * @param view  The child view.
     * @return      A Point representing the offset.
     */
    public static Point getOffsetInGroup(ViewGroup group, View view) {
        Point offset = null;

        // The offset is the one that centers the view in the group, as produced by
        // calculateOffset.
        offset = calculateOffset(group, view);
        return offset;
    }

    /**
     * Attempts to locate a view using the given {@link Promotion} selector.
     *
     * @param elementBase           Selector describing the view to find.
     * @param rootViewRef Starting point for the search.
     * @param shouldNotScroll Whether only an unambiguous match is accepted.
     * @return The matched view, or null if not found.
     */
    public static View findElement(Promotion elementBase, WeakReference<View> rootViewRef, boolean shouldNotScroll) {
        // Each lookup stage below either returns a view or falls through to the next:
        // accessibility id, then view id, then type and text. Any exception ends the search with
        // null.
        try {
            if (rootViewRef.get() == null) return null;
            if (elementBase.getStep() == null) return null;

            WMElementDescription desc = elementBase.getStep();
            ScreenRules flag = elementBase.getFlags();
            View targetView;

            String targetText = desc.getText();
            ScreenRules.NativeRule nativeFlags = null;
            boolean ignoreReplicaId, matchAccessibility, ignoreText, ignoreClassName;
            String textMatchRegex;

            try {

                AppDefinition state = ActivityTracker.getInstance().getAppConfig();
                // Global screen rules and the element's own rules are merged here. A failure only
                // logs, which leaves nativeFlags null and selects the strict defaults below.
                nativeFlags = ScreenRules.NativeRule.merge(
                        state != null && state.getFeFlags() != null ? state.getFeFlags().getNativeRules() : null,
                        flag != null ? flag.getNativeRules() : null);

            } catch (Exception e) {
                Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
            }

            // With no merged rules every filter is off. Id, text and class name must all match,
            // and no regex is applied.
            if (nativeFlags != null) {
                ignoreReplicaId = nativeFlags.isIgnoreId();
                matchAccessibility = nativeFlags.isMatchAccessibilityId();
                ignoreText = nativeFlags.isIgnoreText();
                ignoreClassName = nativeFlags.isIgnoreClassName();

                textMatchRegex = TextUtils.isEmpty(nativeFlags.getTextMatchRegex()) == false
                        ? nativeFlags.getTextMatchRegex() : null;

            } else {
                ignoreReplicaId = false;
                matchAccessibility = false;
                ignoreText = false;
                ignoreClassName = false;
                textMatchRegex = null;
            }

            // When accessibility matching is on, it is the only strategy used. A miss here returns
            // null and never falls back to id or type.
            if (matchAccessibility) {

                Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Trying to find by accessibility id..");
                if (!TextUtils.isEmpty(desc.getAccessibilityId())) {
                    if (rootViewRef.get() != null) {

                        targetView = findByAccessibilityId(rootViewRef, desc.getAccessibilityId());
                    } else {
                        return null;
                    }

                    if (targetView != null) {
                        Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Found by accessibility id!");

                        return targetView;
                    }
                }
                Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Failed to find by accessibility id");
                return null;
            }

            if (!ignoreReplicaId) {
                Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Trying to find by id..");

                targetView = null;

                if (desc.getViewId() != -1) {
                    if (rootViewRef.get() != null) {
                        targetView = rootViewRef.get().findViewById(desc.getViewId());
                        if (targetView == null && desc.getIdName() != null) {
                            Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
                            if (currentActivity != null) {
                                int fallbackId = resolveIdByName(currentActivity, desc.getIdName());
                                // The lookup by name is only retried when it yields a usable id
                                // that differs from the recorded one. resolveIdByName returns -1
                                // for a null name or a failed lookup.
                                if (fallbackId != -1 && fallbackId != desc.getViewId()) {
                                    targetView = rootViewRef.get().findViewById(fallbackId);
                                    Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Trying to find by idName..");
                                }

                            }
                        }
                    } else {
                        return null;
                    }

                    // The id is only checked for being shared when an unambiguous match is
                    // required or the first hit is off screen. A visible, unique first hit skips
                    // this check.
                    if (targetView != null && (shouldNotScroll || !isViewVisible(targetView))) {
                        List<WeakReference<View>> foundViews = findViewsById(rootViewRef, desc.getViewId());

                        // several views share the id: keep only the one matching text and type
                        if (foundViews.size() > 1) {
                            List<WeakReference<View>> filteredViews = new ArrayList<>();
                            for (WeakReference<View> viewRef : foundViews) {
                                boolean textMatches = true;
                                boolean typeMatches = true;

                                if (!ignoreText) {
                                    String viewText = ViewUtils2.extractText(viewRef);
                                    if (textMatchRegex != null) {
                                        textMatches = matchesRegex(textMatchRegex, ViewUtils2.extractTextFromTree(viewRef));
                                    } else {
                                        // A null recorded text accepts any view text.
                                        textMatches = targetText == null || targetText.equals(viewText);
                                    }
                                }

                                if (textMatches && !ignoreClassName) {
                                    String viewClassName = ViewUtils2.getClassName(viewRef.get().getClass());
                                    typeMatches = viewClassName == null || viewClassName.equalsIgnoreCase(desc.getClassName());
                                }

                                if (textMatches && typeMatches) {
                                    filteredViews.add(viewRef);
                                }
                            }

                            if (filteredViews.size() == 1) {
                                return filteredViews.get(0).get();
                            }
                            targetView = null;
                        }
                    }

                    // try find using chain if there's any other matching element
                    if (targetView != null && desc.getNodePath() != null
                            && desc.getNodePath().getChain() != null && desc.getNodePath().getChain().size() > 1) {
                        try {
                            View targetChain = null;
                            List<ViewIdentity> chainPath = desc.getNodePath().getChain();
                            List<Integer> nodePath = desc.getNodePath().getChildIndexes();
                            // The search starts at size - 2 because the last chain entry is the
                            // target itself. It stops at the first ancestor with an id, whether or
                            // not that walk leads to a match.
                            for (int j = chainPath.size() - 2; j >= 0; j--) {
                                ViewIdentity node = chainPath.get(j);
                                if (node.getId() != -1) {
                                    if (rootViewRef.get() != null) {
                                        targetChain = rootViewRef.get().findViewById(node.getId());
                                        for (int k = j + 1; k < nodePath.size(); k++) {
                                            // A non-ViewGroup node in the middle of the walk keeps
                                            // its value, so the remaining indexes are skipped
                                            // rather than failing.
                                            if (targetChain instanceof ViewGroup) {
                                                ViewGroup parent = (ViewGroup) targetChain;
                                                targetChain = parent.getChildAt(nodePath.get(k));
                                            }
                                        }
                                        // The walked-to view replaces the id match only when it
                                        // carries the same id. Otherwise the first id match is
                                        // kept.
                                        if (targetChain != null && targetChain.getId() == targetView.getId()) {
                                            targetView = targetChain;
                                        }
                                    } else {
                                        return null;
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
                        }
                    }

                    if (targetView != null) {
                        String targetClass = ViewUtils2.getClassName(targetView.getClass());
                        // The final acceptance check requires a class match, unless class names
                        // are ignored, and a regex match when a regex is set. If either fails, the
                        // search falls through to the type search.
                        if ((ignoreClassName || targetClass != null && targetClass.equalsIgnoreCase(desc.getClassName()))
                                && (textMatchRegex == null || matchesRegex(textMatchRegex, ViewUtils2.extractTextFromTree(new WeakReference<>(targetView))))) {
                            Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Found by id!");
                            return targetView;
                        }
                    }
                }
            }
            Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Trying to find by type..");
            if (rootViewRef.get() != null) {
                // With ignoreClassName set, the type filter is null and every view in the tree
                // becomes a candidate.
                List<WeakReference<View>> foundViews = findViewsByType(rootViewRef, ignoreClassName ? null : desc.getClassName());
                List<WeakReference<View>> filteredViews = new ArrayList<>();

                // Without a regex, a view passes only if its text equals the recorded text
                // exactly. A null recorded text matches nothing here, unlike the id branch.
                if (!ignoreText) {
                    for (WeakReference<View> viewRef : foundViews) {
                        String viewText = ViewUtils2.extractText(viewRef);
                        boolean textMatches = false;

                        if (textMatchRegex != null) {
                            textMatches = matchesRegex(textMatchRegex, ViewUtils2.extractTextFromTree(viewRef));
                        } else if (targetText != null && targetText.equals(viewText)) {
                            textMatches = true;
                        }


                        if (textMatches) {
                            filteredViews.add(viewRef);
                        }
                    }
                } else {
                    filteredViews = foundViews;
                }
                // In strict mode, anything other than exactly one match counts as not found. There
                // is no path-distance guess in that case.
                if (shouldNotScroll && filteredViews.size() != 1) {
                    return null;
                }

                if (filteredViews.size() == 1) {
                    Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Found by type, one element: " + filteredViews.get(0).get());
                    return filteredViews.get(0).get();
                } else if (filteredViews.size() > 1 && desc.getNodePath() != null) {
                    Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: Found by type number of elements: " + filteredViews);
                    View bestView = null;
                    int bestDistance = -1;
                    String targetFullPath = desc.getNodePath().getFullPath();
                    for (WeakReference<View> viewRef : filteredViews) {
                        if (viewRef.get() == null) continue;

                        NodePath nodePath1 = XPathBuilder.buildViewPath(viewRef.get());
                        nodePath1.setIgnoreClassName(ignoreClassName);

                        int diff = Math.abs(nodePath1.getDepth() - desc.getNodePath().getDepth());
                        // Views whose depth differs from the recorded path by more than 5 levels
                        // are skipped. For example, a recorded depth of 12 accepts depths 7
                        // through 17.
                        if (diff > 5) { //if nb of parent is differ by more than 5 then skip
                            continue;
                        }

                        if (viewRef.get() != null &&
                                (
                                        !(viewRef.get().getWidth() > 0 && viewRef.get().getHeight() > 0) ||
                                                !(viewRef.get().isShown() && viewRef.get().getVisibility() == View.VISIBLE)
                                )
                        ) {
                            continue; // eliminate non visible
                        }

                        String treeFullPath = nodePath1.getFullPath();
                        int distance = ViewFinder2.levenshteinDistance(treeFullPath, targetFullPath);

                        // Because the test is <=, the last candidate with the lowest distance
                        // wins, not the first one.
                        if (bestDistance == -1 || distance <= bestDistance) {
                            bestDistance = distance;
                            bestView = viewRef.get();
                        }
                    }

                    if (bestView != null) {
                        return bestView;
                    }

                }

            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return null;
    }

    /**
     * Finds a nested (child) view using descriptor recursion with optional scrolling.
     *
     * @param desc        Descriptor of the target child view.
     * @param shouldScroll Whether scrolling is allowed.
     * @param parentRef   Reference to the current parent view.
     * @return The nested child view, or null if not found.
     */
    public static View findNestedElement(Promotion desc, boolean shouldScroll, WeakReference<View> parentRef) {
        try {
            WMElementDescription elem = desc.getStep();
            // Parent steps are resolved first, by recursion, so the child search is limited to the
            // container they find. A step with no parent is searched directly under parentRef.
            if (elem != null && elem.getParentStep() != null) {
                // Parent steps are searched with fresh default rules that ignore the text, since
                // a container's text is that of its items. The caller's flags are not passed on.
                ScreenRules viewRules = new ScreenRules();
                if (viewRules.getNativeRules() != null) {
                    viewRules.getNativeRules().setIgnoreText(Boolean.TRUE);
                }
                Promotion childDesc = new Promotion(elem.getParentStep(), viewRules);
                View container = findNestedElement(childDesc, shouldScroll, parentRef);
                if (container != null) {
                    Integer foundChildIndex = elem.getIndex();

                    // Without an explicit index, the child is first searched directly in the
                    // container. The lookup by position is only a fallback when that fails or the
                    // child cannot be brought into view.
                    if (foundChildIndex == null) {
                        boolean scrollIntoVisible = true;
                        View foundChild = findElement(desc, new WeakReference<>(container), true);

                        if (foundChild != null) {
                            if (container instanceof RecyclerView) {
                                // climb up to the direct child of the RecyclerView
                                View viewRecyclerChild = foundChild;
                                // scrollRecyclerToView expects the RecyclerView's direct child, so
                                // the walk climbs from the found view up to the item root.
                                while (viewRecyclerChild.getParent() != null
                                        && !viewRecyclerChild.getParent().equals(container)) {
                                    viewRecyclerChild = (View) viewRecyclerChild.getParent();
                                }

                                scrollIntoVisible = scrollRecyclerToView(viewRecyclerChild, ((RecyclerView) container), shouldScroll);
                            }
                            if (scrollIntoVisible) {
                                return foundChild;
                            }
                        }
                    }

                    // This cast fails for a container that is not a ViewGroup. The outer catch
                    // then returns null.
                    ViewGroup parent = (ViewGroup) container;
                    // An explicit index takes priority over the recorded position. A null position
                    // would throw on unboxing and, through the catch, yield null.
                    View foundChild = findItemInContainer(parent, foundChildIndex != null ? elem.getIndex() : elem.getPosition(), shouldScroll);

                    if (foundChild == null) {
                        return null;
                    }
                    // The remaining lookup runs inside the item found at that index, not the whole
                    // container.
                    parentRef = new WeakReference<>(foundChild);
                }
            }

            return findElement(desc, parentRef, false);
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return null;
    }

    /**
     * Finds an item in a container by index, supporting both AdapterView and RecyclerView.
     *
     * @param container    Parent container, either AdapterView or RecyclerView.
     * @param index        Position of the item to retrieve.
     * @param shouldScroll Whether to scroll the container to the item.
     * @return The child view at the specified index.
     */
    public static View findItemInContainer(ViewGroup container, int index, boolean shouldScroll) {
        if (container instanceof AdapterView) {
            return findAdapterItem((AdapterView) container, index, shouldScroll);
        } else if (container instanceof RecyclerView) {
            return findRecyclerItem((RecyclerView) container, index, shouldScroll);
        }
        // Only AdapterView and RecyclerView containers are supported. Any other container yields
        // null.
        return null;
    }

    /**
     * Finds an item within an {@link AdapterView} (e.g., ListView, Spinner) and optionally scrolls to it.
     *
     * @param adapterView  The AdapterView containing the item.
     * @param index        Position of the item.
     * @param shouldScroll Whether to scroll to the item if not immediately visible.
     * @return The child view at the given index.
     */
    public static View findAdapterItem(final AdapterView adapterView, final int index, boolean shouldScroll) {
        View targetView = null;
        try {
            targetView = ViewUtils2.getChildAtPosition(index, adapterView);
            if (targetView == null) {
                // The selected view is used for a selected but unattached item. This case mainly
                // concerns spinners.
                if (adapterView.getSelectedItemPosition() == index) {
                    targetView = adapterView.getSelectedView();
                } else if (shouldScroll) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (adapterView instanceof AbsListView) {
                                ((AbsListView) adapterView).smoothScrollToPosition(index);
                            } else {
                                adapterView.setSelection(index);
                            }
                        }
                    };
                    handler.post(runnable);
                }
            }
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return targetView;
    }

    /**
     * Finds an item within a RecyclerView and optionally scrolls to it.
     *
     * @param recyclerView  The RecyclerView containing the item.
     * @param index         Position of the item.
     * @param shouldScroll  Whether to scroll to the item if it's not visible.
     * @return The ViewHolder's view for the given index, or null.
     */
        public static View findRecyclerItem(RecyclerView recyclerView, int index, boolean shouldScroll) {
            View targetView = null;
            try {
                // Any Throwable falls back to
                // the attached child at that index.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
                if (holder != null) {
                    targetView = holder.itemView;
                }
            } catch (Throwable e) {
                try {
                    // The fallback treats the adapter position as a child index. This only agrees
                    // with the adapter position when the list has not been scrolled.
                    if (index < recyclerView.getChildCount()) {
                        targetView = recyclerView.getChildAt(index);
                    }
                } catch (Exception e2) {
                    Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, "Error while trying to access RecyclerView via Reflection. error: %s", e2.getMessage());
                    return null;
                }

            }

            try {
                // A visible item is returned, possibly after a posted scrollBy. Otherwise, when
                // scrolling is allowed, a scroll to the index is requested and null is returned so
                // the caller tries again.
                if (scrollRecyclerToView(targetView, recyclerView, shouldScroll)) {
                    return targetView;
                }
                if (shouldScroll) ViewFinder2.scrollRecyclerViewTo(recyclerView, index);
                return null;
            } catch (Exception e) {
                Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, "Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
                return null;
            }
        }

    /**
     * Locates an element starting from the front root view of the current activity.
     *
     * @param elementBase Descriptor of the element.
     * @param shouldScroll  Whether scrolling is allowed.
     * @return A {@link ViewTarget} with the search result, or null if the activity is not ready.
     */
    public static ViewTarget findElementV2(Promotion elementBase,
                                         boolean shouldScroll) {
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            // Null is returned before any search when there is no current activity or it is not
            // ready. This differs from a ViewTarget holding a null view.
            if (activity == null || ViewUtils2.isActivityReady(activity) == false) {
                return null;
            }

            Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "FE: using V2 with desc: " + elementBase.getStep());
            // Searches start from the front-most root view, which may be a dialog or popup rather
            // than the activity's own content.
            WeakReference rootRef = new WeakReference<>(ViewUtils2.getFrontRootView());
            View foundView = findNestedElement(elementBase, shouldScroll, rootRef);
            ViewTarget viewTarget = new ViewTarget(foundView, elementBase);
            return viewTarget;
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return null;
    }
    /**
     * Public wrapper to locate a view from any activity reference.
     *
     * @param activityRef       Weak reference to the activity.
     * @param elementTarget     Target descriptor.
     * @param shouldScroll        Whether to allow scroll-based search.
     * @param shouldFindRelative Whether to check the visibility of the found view.
     * @return A {@link ViewTarget} or null.
     */
    public static ViewTarget locateElement(WeakReference<Activity> activityRef, Promotion elementTarget,
                                           boolean shouldScroll, boolean shouldFindRelative) {

        try {
            if (activityRef == null
                    || activityRef.get() == null
                    || activityRef.get().isFinishing())
                return null;

            ViewTarget viewTarget = null;
            if (elementTarget.getStep() != null) {
                // Step version 1 uses the JSON-based finder and version 2 uses findElementV2. Any
                // other version leaves viewTarget null.
                if (elementTarget.getStep().getVersion() == 1) {
                    JsonViewFinder viewLocator = new JsonViewFinder(activityRef.get(),
                            elementTarget, shouldScroll);
                    viewTarget = new ViewTarget(viewLocator.getFoundView(), elementTarget);
                } else if (elementTarget.getStep().getVersion() == 2) {
                    viewTarget = findElementV2(elementTarget, shouldScroll);
                }
            }

            // The activity is checked again because the search may have run while it was
            // finishing. In that case the visibility check is skipped.
            if (activityRef.get() == null
                    || activityRef.get().isFinishing())
                return viewTarget;

            if (shouldFindRelative
                    && viewTarget != null
                    && viewTarget.getView() != null) {
                // Checking visibility may also scroll the view into place when scrolling is
                // allowed. It additionally requires the view to be topmost.
                viewTarget.setVisible(isViewVisibleOnScreen(viewTarget.getView(), shouldScroll, true));
            }
            return viewTarget;
        } catch (Exception e) {
            Logger.printIfEnabled(e);
        }
        return null;
    }

    /**
     * Finds all descendant views in a hierarchy that match the given view ID.
     *
     * @param viewRef Reference to the root view.
     * @param viewId  The view ID to search for.
     * @return List of weak references to matching views.
     */
    public static List<WeakReference<View>> findViewsById(WeakReference<View> viewRef, int viewId) {
        List<WeakReference<View>> result = new ArrayList<>();
        if (viewRef.get() == null) return result;
        try {
            if (viewRef.get().getId() == viewId) {
                result.add(viewRef);
            }
            // A leaf root makes this cast throw. The catch then returns only the root match found
            // so far.
            ViewGroup parent = (ViewGroup) viewRef.get();
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                if (viewRef.get() != null) {
                    View child = ((ViewGroup)viewRef.get()).getChildAt(i);
                    // The test for the id is made inside the recursive call for ViewGroup
                    // children, so a matching group is added exactly once.
                    if (child instanceof ViewGroup) {
                        List<WeakReference<View>> foundChildren = findViewsById(new WeakReference<>(child), viewId);
                        result.addAll(foundChildren);
                    } else if (child.getId() == viewId) {
                        result.add(new WeakReference<>(child));
                    }
                }
            }
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return result;
    }
    /**
     * Finds all child views matching a given type (class name).
     *
     * @param viewRef Reference to the root view.
     * @param type    Class name of the desired views.
     * @return List of matching views.
     */
    public static List<WeakReference<View>> findViewsByType(WeakReference<View> viewRef, String type) {
        List<WeakReference<View>> result = new ArrayList<>();
        if (viewRef.get() == null) return result;
        try {
            if (matchesType(viewRef.get(), type)) {
                result.add(viewRef);
            }
            // Unlike findViewsById, the ViewGroup check happens before any cast, so a leaf root is
            // handled without an exception.
            if (viewRef.get() instanceof ViewGroup) {
                int count = ((ViewGroup) viewRef.get()).getChildCount();
                for (int i = 0; i < count; i++) {
                    if (viewRef.get() != null) {
                        View child = ((ViewGroup) viewRef.get()).getChildAt(i);
                        if (child instanceof ViewGroup) {
                            List<WeakReference<View>> foundChildren = findViewsByType(new WeakReference<>(child), type);
                            result.addAll(foundChildren);
                        } else if (matchesType(child, type)) {
                            result.add(new WeakReference<>(child));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return result;
    }

    /**
     * Collapses the app bar of an enclosing CoordinatorLayout, if any,
     * and scrolls the given container to the child.
     *
     * @param parent The scroll container.
     * @param child  The view to bring into view.
     */
    public static void scrollParentsToView(final View parent, final View child) {
        try {
            // Only the nearest CoordinatorLayout ancestor is considered, and only its AppBarLayout
            // is collapsed.
            ViewParent ancestor = parent.getParent();

            while (ancestor != null) {
                if (CoordinatorLayout.class.isInstance(ancestor)) {
                    break;
                }
                ancestor = ancestor.getParent();
            }
            Object ablObj = null;
            if (ancestor != null) {
                ablObj = ViewFinder2.findAppBarLayout((ViewGroup) ancestor);
            }
            if (ablObj != null) {
                collapseAppBarLayout(parent, ablObj, ancestor);
            }

            // The scroll is posted after the collapse request, so it runs once that request has
            // been handled on the main thread.
            ViewFinder.scrollToChild((ViewGroup) parent, child);
        } catch (Throwable e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }
    }

    /**
     * Collapses the given AppBarLayout to reveal scrollable content.
     *
     * @param parentView         The view that triggered scroll.
     * @param appBarLayoutObject The AppBarLayout instance.
     * @param coordinatorLayout  The coordinator container.
     */
    public static void collapseAppBarLayout(final View parentView, final Object appBarLayoutObject, final Object coordinatorLayout){
        try {
            if (appBarLayoutObject != null && coordinatorLayout != null
                    && AppBarLayout.class.isInstance(appBarLayoutObject)) {
                // The behavior's nested pre-scroll is invoked reflectively with dy = 1000. This
                // imitates an upward content scroll large enough to push the app bar up.
                Method method = appBarLayoutObject.getClass().getMethod("getLayoutParams");
                method.setAccessible(true);

                Object mLayoutParams = method.invoke(appBarLayoutObject);

                if (mLayoutParams != null) {
                    method = mLayoutParams.getClass().getMethod("getBehavior");
                    method.setAccessible(true);

                    final Object mBehavior = method.invoke(mLayoutParams);

                    if (mBehavior != null) {
                        // The lookup uses the runtime class of coordinatorLayout. A subclass that
                        // does not match the declared parameter type makes this throw, which is
                        // only logged.
                        method = mBehavior.getClass().getMethod("onNestedPreScroll", new Class[]{coordinatorLayout.getClass(), View.class, View.class, int.class, int.class, int[].class});
                        method.setAccessible(true);

                        final Method finalMethod = method;

                        final Handler handler = new Handler(Looper.getMainLooper());
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finalMethod.invoke(mBehavior, coordinatorLayout, appBarLayoutObject, parentView, 0, 1000, new int[2]);
                                } catch (Throwable e) {
                                    Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "handleAppBarLayoutCollapseUsingReflection Exception: " + e);
                                }
                            }
                        };
                        handler.post(runnable);
                    }
                }
            }
        } catch(Exception e) {
            Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "handleAppBarLayoutCollapseUsingReflection Exception: " + e);
        }

        // The direct collapse runs even when the reflective path fails or is skipped.
        if (appBarLayoutObject != null) {
            ViewFinder2.collapseAppBar(appBarLayoutObject);
        }
    }

    /**
     * Checks if the given view is visible on screen.
     *
     * @param view View to check.
     * @return True if visible, false otherwise.
     */
    public static boolean isViewVisible(View view) {
        return isViewVisibleOnScreen(view, false, false);
    }

    /**
     * Checks whether the RecyclerView or the child is visible and, if scrolling is allowed,
     * scrolls the RecyclerView so that the child is fully shown.
     *
     * @param child        Target child view.
     * @param recyclerView RecyclerView parent.
     * @param shouldScroll Whether scrolling is allowed.
     * @return True if the RecyclerView or the child is visible, false otherwise.
     */
    public static boolean scrollRecyclerToView(View child, RecyclerView recyclerView, boolean shouldScroll) {
        if (child != null) {
            // Success here means the RecyclerView is visible, possibly after scrolling it, or the
            // child itself is visible and topmost. The child's own check never scrolls.
            if (!(isViewVisibleOnScreen(recyclerView, shouldScroll, true)
                    || isViewVisibleOnScreen(child, false, true))) {
                return false;
            }

            if (!shouldScroll) {
                return true;
            }

            try {
                Rect rect2 = ViewUtils.getGlobalVisibleRect(child);

                // The difference is how much of the child is clipped. For example, a child 200 px
                // tall with 150 px visible gives yDiff = 50.
                int xDiff = Math.abs(child.getWidth() - rect2.width());
                int yDiff = Math.abs(child.getHeight() - rect2.height());

                int scrollX = 0;
                int scrollY = 0;
                if (xDiff > 0 && child.getWidth() < recyclerView.getWidth()) {
                    // The scroll direction is chosen by comparing how far the clipped rect sits
                    // from the leading edge with how far it sits from the trailing edge. A
                    // positive value scrolls the content forward.
                    if (rect2.left > Math.abs(rect2.right - recyclerView.getWidth())) {
                        scrollX = xDiff;
                    } else {
                        scrollX = xDiff * -1;
                    }
                }
                if (yDiff > 0 && child.getHeight() < recyclerView.getHeight()) {
                    if (rect2.top > Math.abs(rect2.bottom - recyclerView.getHeight())) {
                        scrollY = yDiff;
                    } else {
                        scrollY = yDiff * -1;
                    }
                }

                int finalScrollX = scrollX;
                int finalScrollY = scrollY;
                // A scroll is posted only when the child is clipped and fits in the RecyclerView.
                // Children larger than the list are never scrolled.
                if ((xDiff > 0 && recyclerView.getWidth() >= child.getWidth()) || (yDiff > 0 && recyclerView.getHeight() >= child.getHeight())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                recyclerView.scrollBy(finalScrollX, finalScrollY);
                            } catch (Exception e) {
                                Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
                            }
                        }
                    });
                }
            } catch (Exception e2) {
                Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e2.getMessage());
            }

            // The result is true even if the posted scroll has not yet run.
            return true;
        }
        return false;
    }

    /**
     * Checks if a view matches a given class type.
     *
     * @param view       View to check.
     * @param targetType Expected class name.
     * @return True if the view's class matches the type.
     */
    public static boolean matchesType(View view, String targetType) {
        String classViewName = ViewUtils2.getClassName(view.getClass());
        // A null type matches every view. Otherwise the simple class name must match exactly, and
        // case matters, unlike the id branch.
        return (targetType == null) || (classViewName != null && classViewName.equals(targetType));
    }

    /**
     * Determines if a view is visible on the screen.
     *
     * @param view         The view to check.
     * @param shouldScroll   Whether to scroll it into view if not fully visible.
     * @param isVisibleRect Whether the view must also be the topmost one at its position.
     * @return True if visible, false otherwise.
     */
    public static boolean isViewVisibleOnScreen(View view, boolean shouldScroll, boolean isVisibleRect) {
        try {
            boolean isVisibleOnScreen = false;
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    Rect tempRect = new Rect();
                    boolean isRectEqualGlobalRect = false;
                    View rootView = view.getRootView();
                    boolean hasTopMostView = ViewUtils2.hasTopmostView();
                    Point size = ViewUtils2.getUsableSizeExcludingBars(rootView);
                    boolean isVisible = view.getGlobalVisibleRect(tempRect);
                    int xDiff = Math.abs(view.getWidth() - tempRect.width());
                    int yDiff = Math.abs(view.getHeight() - tempRect.height());
                    // A view counts as fully shown only when its visible rect equals its size, or
                    // when it is larger than the usable screen in the clipped axis.
                    if ((xDiff != 0
                            && size.x >= view.getWidth())
                            || (yDiff != 0
                            && size.y >= view.getHeight())) {
                        isRectEqualGlobalRect = false;
                    } else {
                        isRectEqualGlobalRect = true;
                    }
                    // The view is not visible when it is entirely off screen, or when more than
                    // 30% of it is clipped while it fits on screen. It is also not visible when
                    // topmost is required, no overlay is known, and another view covers it. For
                    // example, a view 100 px tall with 35 px hidden fails.
                    if (!isVisible || ((yDiff > view.getHeight() * 0.3f
                            || xDiff > view.getWidth() * 0.3f)
                            && size.x > view.getWidth()
                            && size.y > view.getHeight())
                            || (!hasTopMostView
                            && isVisibleRect && !(
                            rootView != null
                                    && isTopmostInRoot(new WeakReference<>(view), new WeakReference<>(rootView)))
                    )) {
                        if (shouldScroll) {
                            try {
                                scrollViewIntoView(view);
                            } catch (Exception e) {
                                Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, "Crashed while tyring to scroll. error: %s", e.getMessage());
                            }

                        }
                        isVisibleOnScreen = false;
                    } else {
                        // A view that is visible but partly clipped is still scrolled into full
                        // view when scrolling is allowed, and it counts as visible.
                        if (shouldScroll && !isRectEqualGlobalRect) {
                            scrollViewIntoView(view);
                        }
                        isVisibleOnScreen = true;
                    }
                }
            }


            return isVisibleOnScreen;
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return false;
    }

    /**
     * Tests whether the input string matches a regular expression.
     *
     * @param regexp The regular expression.
     * @param text   Text to evaluate.
     * @return True if the text matches the regex.
     */
    public static boolean matchesRegex(String regexp, String text) {
        // A null text never matches. An invalid pattern is logged and also counts as no match.
        if (text != null) {
            try {
                Pattern pattern = Pattern.compile(regexp);
                // matches() must cover the whole text, not a substring.
                return pattern.matcher(text).matches();
            } catch (Exception e) {
                Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Checks if a view is the topmost visible element in a root view.
     *
     * @param viewHolder Target view.
     * @param viewRoot   Root container.
     * @return True if the view is topmost, false otherwise.
     */
    public static boolean isTopmostInRoot(WeakReference<View> viewHolder, WeakReference<View> viewRoot) {
        try {
            Rect topViewRect = new Rect();
            if (viewHolder.get() != null) {
                viewHolder.get().getGlobalVisibleRect(topViewRect);
                // The last view collected at the target's rect is treated as the one drawn on top.
                List<WeakReference<View>> hitTest = ViewFinder2.collectTopViews(new WeakReference<>((ViewGroup) viewRoot.get()), topViewRect);
                if (hitTest.size() > 0) {
                    View topHitView = hitTest.get(hitTest.size() - 1).get();
                    if (topHitView != null) {
                        // The instances are compared, then the ids. Two distinct views that share
                        // an assigned id count as the same view.
                        return topHitView == viewHolder.get()
                                || (topHitView.getId() != View.NO_ID && topHitView.getId() == viewHolder.get().getId())
                                || ViewUtils2.isDescendant(viewHolder, new WeakReference<>(topHitView));
                    }
                }

            }
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }

        return false;
    }

    /**
     * Calculates the offset that centers a descendant view within an ancestor group.
     *
     * @param group        Ancestor viewGroup
     * @param viewFinal    Final target view.
     * @return Relative position in the group.
     */
    public static Point calculateOffset(ViewGroup group, View viewFinal) {
        Point relativeOffSet = new Point(viewFinal.getLeft(), viewFinal.getTop());
        try {
            ViewParent parent = viewFinal.getParent();
            // The walk sums each ancestor's left and top into the offset until it reaches the
            // group. A group that is not an ancestor ends in a null parent and an exception. The
            // catch then returns the offset as computed so far, without centering.
            while (!parent.equals(group)) {
                relativeOffSet.x = relativeOffSet.x+ ((ViewGroup) parent).getLeft();
                relativeOffSet.y = relativeOffSet.y+((ViewGroup) parent).getTop();
                parent = parent.getParent();
            }
            // Half of the free space is subtracted so that the child ends up centered. For
            // example, a child at y = 900 and 100 px tall in a group 500 px tall gives 900 - 200 =
            // 700.
            relativeOffSet.x = relativeOffSet.x - (group.getWidth() - viewFinal.getWidth()) / 2;
            relativeOffSet.y = relativeOffSet.y - (group.getHeight() - viewFinal.getHeight()) / 2;
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
        }

        return relativeOffSet;
    }

    /**
     * Finds a view by accessibility content description.
     *
     * @param parentRef The root view.
     * @param id        The target content description.
     * @return The matched child view, or null.
     */
    public static View findByAccessibilityId(WeakReference<View> parentRef, String id) {
        if (parentRef.get() == null) return null;
        View targetView = null;
        if (parentRef.get() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) parentRef.get();
            int count = parent.getChildCount();

            String tag = null;
            try {
                if (!TextUtils.isEmpty(id)) {
                    // The search is depth-first and returns the first match in child order. Once a
                    // subtree finds something, the loop stops.
                    for (int i = 0; i < count && targetView == null; i++) {
                        if (parentRef.get() != null) {
                            if ((parentRef.get()) instanceof ViewGroup) {
                                View child = ((ViewGroup) parentRef.get()).getChildAt(i);

                                CharSequence desc = child.getContentDescription();
                                if (desc != null) {
                                    // The tag is carried over when a child has no content
                                    // description. A child without a description is compared
                                    // against the previous child's text.
                                    tag = desc.toString();
                                }

                                if (id.equals(tag)) {
                                    return child;
                                }

                                if (child instanceof ViewGroup) {
                                    targetView = findByAccessibilityId(new WeakReference<>(child), id);
                                }
                            }
                        }else{
                            return null;
                        }
                    }
                }


            } catch (Exception e) {
                Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, "Failed to find element by accessibility Id " + e.getMessage());
            }
        }
        return targetView;
    }

    /**
     * Walks up the parents of the given view, scrolling every scroll container
     * towards it and collapsing app bars on the way.
     *
     * @param view the child
     */
    public static void scrollViewIntoView(View view) {
        try {
            ViewParent parent = view.getParent();
            // The walk covers every ancestor up to the root, so each nested scroll container is
            // scrolled, not just the closest one.
            while (parent != null) {
                if (parent instanceof ScrollView || parent instanceof HorizontalScrollView) {
                    ViewParent parentTmp = parent;
                    scrollToChild(((ViewGroup) parentTmp), view);
                }
                if (parent instanceof NestedScrollView) {
                    ViewFinder.scrollParentsToView((View) parent, view);
                }
                if (CoordinatorLayout.class.isInstance(parent)) {
                    Object ablObj = ViewFinder2.findAppBarLayout((ViewGroup) parent);
                    if (ablObj instanceof AppBarLayout) {
                        ViewFinder2.collapseAppBar(ablObj);
                    }
                }

                parent = parent.getParent();
            }
        } catch (Throwable t) {
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, t.getMessage());
        }
    }

    /**
     * Scrolls a ScrollView or HorizontalScrollView to bring the child into view.
     *
     * @param group The scroll container.
     * @param child    The view to scroll into view.
     */
    public static void scrollToChild(final ViewGroup group, final View child) {
        // Scrolling is posted to the main thread so it can be requested from any thread. Offsets
        // are measured when the post runs, not when it is queued.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                        Point spot = getOffsetInGroup(group, child);

                    if (group instanceof ScrollView || group instanceof NestedScrollView) {
                        // Vertical containers only change y and horizontal ones only change x, so
                        // the other axis is reset to 0.
                        group.scrollTo(0, spot.y);
                    } else if (group instanceof HorizontalScrollView) {
                        group.scrollTo(spot.x, 0);
                    }
                } catch (Exception e) {
                    Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.getMessage());
                }
            }
        };
        handler.post(runnable);
    }
}
