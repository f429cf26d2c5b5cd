/*
 * Locates a live Android view from a recorded element description held by a Promotion. The view is
 * found either by walking the stored path of mapped views or, when the path contains a list, by
 * finding the list first and then the item at the recorded position. The constructor runs the
 * search at once and keeps the result in foundView. findView picks the list route (findListView,
 * then findViewInList, getItemAtPosition and the adapter or RecyclerView lookup) or
 * findViewByPath, then filters the result through matchesPattern. findFragment sets the shared
 * fragment field that the screen lookups read. When a list item is off screen and scrolling is
 * enabled, a scroll is started and null is returned, so a later search is needed to get the item.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.promo.MappedView;
import app.promo.ModelBase;
import app.promo.ViewUtils2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonViewFinder extends ModelBase {

    /**
     * Held weakly so the finder does not keep a finished activity alive; each lookup re-reads it
     * and gives up when it has been cleared.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Supplies the description (getData) and the rules (getFlags) that every lookup reads.
     */
    public Promotion elementRequest;
    /**
     * Result of the search run by the constructor; null when nothing matched or the search threw.
     */
    public View foundView;
    /**
     * When true, a list item that is not laid out triggers a scroll toward its position.
     */
    public boolean scrollEnabled;
    /**
     * Set by findFragment during findView and passed to findViewInScreen so path lookups can be
     * scoped to it; null when no fragment applies.
     */
    public Fragment fragment;
    /**
     * Lets findInAdapter queue only one scroll at a time; it is set before the UI-thread task is
     * posted and cleared when that task runs.
     */
    public boolean searching;

    public final View getFoundView(){
        return foundView;
    }

    public JsonViewFinder(Activity context, Promotion elementRequest, boolean scrollEnabled){
        this.activityRef = new WeakReference<>(context);
        this.searching = false;
        this.elementRequest = elementRequest;
        this.scrollEnabled = scrollEnabled;
        Logger.verbose("JsonToView() starting search for: %s", elementRequest.getData() !=null ? this.elementRequest.getData().toString() : "");
        // The search runs synchronously here, so building the finder performs the search; any
        // exception is logged and leaves foundView null.
        try {
            foundView = findView();
        }
        catch (Exception e){
            Logger.error("JsonToView() error: %s",e.getMessage());
        }
    }

    /**
     * Takes the metadata information in the request object and attempts to find the view,
     * either through the list it belongs to or by walking its path.
     */
    public final View findView() {
        Activity activity = activityRef.get();
        if (activity == null) {
            Logger.debug("calcFindView() stopped. activity reference returned null. data: %s", elementRequest.getData() !=null ? elementRequest.getData().toString() : "");
            return null;
        }

        WMElementDescription elementDescription = elementRequest.getData();
        if (elementDescription == null || elementDescription.getPath() == null || elementDescription.getPath().isEmpty()) {
            Logger.debug("calcFindView() stopped. wrapper is empty or null. data: %s", elementDescription !=null ? elementDescription.toString() : "");
            return null;
        }

        // Must run before either search branch, because both read the fragment field set here.
        fragment = findFragment();
        // With no matching fragment, the search goes on only when the flags ask to ignore the
        // screen or the current activity's canonical class name equals the recorded activity name;
        // otherwise the element is treated as belonging to another screen.
        if (fragment == null && (elementRequest.getFlags() == null || !elementRequest.getFlags().isIgnoreScreen()) && !activityRef.get().getClass().getCanonicalName().equals( elementDescription.getActivityName()) ) {
            Logger.warn("calcFindView() View had no fragment/activity. data: %s", elementDescription.toString());
            return null;
        }

        View retView;
        if (elementRequest.getData() != null && elementRequest.getData().hasIndexOfListInPath()) {
            // this view is inside of a list. lets attempt to
            // find the list first, then attach to the item
            retView = findViewOfList2();
        } else {
            retView = findViewByPath();
        }
        // A view that was found is still rejected when it fails the native rule's text regex.
        if(matchesPattern(retView)){
            return retView;
        }
        return null;
    }

    /**
     * Gets the list item at the recorded position, then resolves the rest of the description
     * inside that item through ActivityProvider.findViewByPath. It returns null with a warning
     * when the item is not available, for example because it is scrolled off screen.
     */
    public final View findViewInList(ViewGroup list) {
        View view = getItemAtPosition(list);
        if (view == null) {
            WMElementDescription data = elementRequest.getData();
            if (data != null) {
                Logger.warn("Couldn't find item at position %s inside of list. data: %s", data.getViewPosition(), data.toString());
            } else {
                Logger.warn("Couldn't find item at position inside of list. elementDescription is null");
            }

            return null;
        } else {
            return  ActivityProvider.findViewByPath(view, elementRequest.getData());
        }

    }

    /**
     * The RecyclerView is reached through reflection on the runtime class of the group, so any
     * reflection failure is caught, logged and gives null. Example: for position 5, the holder's
     * public itemView field gives the row; if the holder is null and scrolling is enabled, a
     * smooth scroll to 5 is started and null is returned for this call.
     */
    public final View findInRecycler(ViewGroup recycler, int position) {
        View retView = null;
        try {

            // find the RecyclerView item through reflection
            Method m = recycler.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            m.setAccessible(true);
            Object viewHolder = m.invoke(recycler, position);


            if (viewHolder != null) {
                // if we found viewHolder, then get itemView which is the real view
                Field itemFile = viewHolder.getClass().getField("itemView");
                if (itemFile != null) {
                    retView = (View) itemFile.get(viewHolder);
                }
            }
            // text elements may have been re-arranged or swapped,
            // so attempt to find the view by its text.
            WMElementDescription data = elementRequest.getData();
            // Unless the native rule says to ignore text, a row whose text does not contain the
            // recorded text is replaced by the first child of the whole recycler that contains it,
            // since rows can be rebound to other data; if no child has that text, the row at the
            // position is kept.
            if (elementRequest.getFlags() == null || elementRequest.getFlags().getNativeRule()==null || !elementRequest.getFlags().getNativeRule().isIgnoreText()) {
                if (data != null && !TextUtils.isEmpty(data.getText())) {
                    if (!ViewUtils2.containsText(retView, data.getText())) {
                        // the current view does not match our requested view. attempt to find view by its text
                        View newRetView = ViewUtils2.findChildByText(data.getText(), recycler);
                        if (newRetView != null) {
                            retView = newRetView;
                        }
                    }
                }
            }
            if (retView == null) {
                // our view is not visible, lets scroll it into view
                if (scrollEnabled) {
                    scrollRecyclerTo(recycler, position);
                }
            }
            return retView;
        }
        catch (Exception e){
            Logger.error("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
            retView = null;
        }
        return retView;
    }

    /**
     * Reads the child at the position and applies the same text check as findInRecycler. When
     * nothing is found, it falls back to the selected view if the position is the selected one.
     */
    public final View findInAdapter(AdapterView adapterView, int position) {
        View retView = ViewUtils2.getChildAtPosition(position, adapterView);
        if (elementRequest.getFlags() == null || elementRequest.getFlags().getNativeRule()==null || !elementRequest.getFlags().getNativeRule().isIgnoreText()) {
            if (elementRequest.getData() != null && !TextUtils.isEmpty(elementRequest.getData().getText())) {
                // make sure the view text matches ours
                if (!ViewUtils2.containsText(retView, elementRequest.getData().getText())) {
                    View newRetView = ViewUtils2.findChildByText(elementRequest.getData().getText(), adapterView);
                    if (newRetView != null) {
                        // if we found a new view that correlates to the text, then use it
                        retView = newRetView;
                    }
                }
            }
        }
        if (retView == null) {
            // a selected item can be returned directly
            if (adapterView.getSelectedItemPosition() == position) {
                retView = adapterView.getSelectedView();

            } else if (!searching && scrollEnabled && activityRef.get()!=null ) {
                searching = true; // mark this as true, set false after search is complete
                final AdapterView finalAdapterView = adapterView;
                final int finalPosition = position;
                // retView was not found. lets scroll it into view
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(finalAdapterView instanceof AbsListView) {
                            ((AbsListView) finalAdapterView).smoothScrollToPosition(finalPosition);
                        }else{
                            finalAdapterView.setSelection(finalPosition);
                        }
                        searching = false;
                    }
                });

            }
        }
        return retView;
    }

    /**
     * Returns false only for a null view, or when a non-empty text regex is set and the view's
     * extracted text does not match it in full. With no flags, no native rule or an empty regex,
     * any non-null view passes. Example: the regex "Buy.*" accepts "Buy now" but rejects "Please
     * Buy", because matches() must cover the whole text.
     */
    public final boolean matchesPattern(View retView) {
        if (retView == null) { return false; }
        if (elementRequest.getFlags() == null || elementRequest.getFlags().getNativeRule()==null) { return true; }
        ScreenRules.NativeRule rule = elementRequest.getFlags().getNativeRule();
        if (!TextUtils.isEmpty(rule.getTextMatchRegex())) {
            String text = ViewUtils2.extractText(new WeakReference<>(retView));
            // The pattern is compiled on each call; an invalid regex throws here, and during the
            // constructor's search that exception is logged and foundView stays null.
            Pattern p = Pattern.compile(rule.getTextMatchRegex());
            Matcher m = p.matcher(text);
            if (m.matches()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the path entry at the recorded list index and dispatches on its list type. Type 10
     * goes to findInAdapter and type 20 to findInRecycler; any other value is logged and gives
     * null.
     */
    public final View getItemAtPosition(ViewGroup listView) {
        MappedView wManager;
        View retView = null;
        WMElementDescription elementDescription = elementRequest.getData();
        if(elementDescription ==null || elementDescription.getPath()==null){
            return retView;
        }
        wManager = elementDescription.getPath().get(elementDescription.getIndexOfListInPath());
        int listType = wManager.getListType();
        int position = elementDescription.getViewPosition();
        switch (listType) {
            case 10: // adapter based list
                retView = findInAdapter((AdapterView) listView,position);
                break;
            case 20: // RecyclerView
                retView = findInRecycler(listView,position);
                break;
            default:
                Logger.error("getItemAtPosition: not handled listType received: " + listType);
        }
        return retView;
    }

     /**
      * Tries up to three ways to resolve the list container and returns at the first success.
      * First, the list entry itself, if it is mapped and resolves to a ViewGroup. Second, for a
      * DropDownListView entry, a decor-view lookup or a walk through the topmost popup view.
      * Third, a walk from the last path entry back toward the list.
      */
     public final ViewGroup findListView() {
         WMElementDescription elementDescription = elementRequest.getData();
         if (elementDescription == null) {
             return  null;
         }
         List<MappedView> arr = elementDescription.getPath();
         if (arr == null) {
             return null;
         }
         MappedView wManager = arr.get(elementDescription.getIndexOfListInPath());

         if (wManager.isMapped()) {
             // Elements on a dialog are searched from the decor view rather than from the activity
             // content.
             wManager.setUseDecorView(elementDescription.isOnDialog());
             View view = wManager.findViewInScreen(activityRef.get(), fragment);
             if (view instanceof ViewGroup) {
                 return (ViewGroup) view;
             }
         }
         // Popup lists sit outside the activity content, so the decor view is forced on here
         // whatever isOnDialog says.
         if ((wManager.getViewClassName().endsWith("DropDownListView"))){
             try {
                 // special case: try the mapped view with the decorView first. if
                 // that fails, walk down from the topmost view using getChildAt()
                 wManager.setUseDecorView(true);
                 View view = null;
                 if(activityRef.get()!=null) {
                     view = wManager.findViewInScreen(activityRef.get(), fragment);
                 }
                 if(view != null){
                     return  (ViewGroup) view;
                 }else if(ViewUtils2.isPopupShown()){
                     ViewGroup group  = (ViewGroup) ViewUtils2.findTopmostView();
                     ViewGroup c;
                     if(group != null && (c = (ViewGroup) group.getChildAt(0)) != null ){
                         // navigate to the list view along the path
                         List<MappedView> objectArray = elementDescription.getPath();
                         if (objectArray != null) {
                             int lastIndex = objectArray.size() - 1;
                             // The walk starts at the first child of the topmost view and takes
                             // one getChildAt step per path entry, from the last down to the list
                             // entry. The first step uses the child index of the entry just after
                             // the list entry, or 0 when the list is the last entry. Each later
                             // step uses the index of the entry handled in the previous iteration.
                             int posIndex = elementDescription.getIndexOfListInPath()==lastIndex? 0 : objectArray.get(elementDescription.getIndexOfListInPath()+1).getIndexOfChild();
                             for (int j = objectArray.size()-1; j >= elementDescription.getIndexOfListInPath(); j--) {
                                 c = (ViewGroup) c.getChildAt(posIndex);
                                 MappedView m  = objectArray.get(j);
                                 posIndex = m.getIndexOfChild();
                             }
                         }
                         // validate that the view is a dropDownListView.
                         if(c!=null && c.getClass().toString().endsWith("DropDownListView")){
                             return c;
                         }
                     }
                 }
             }catch (Exception e){
                 Logger.error(e.getMessage());
             }
         }

         int ln = arr.size() - 1;
         View parentView = null;
         MappedView m = null;
         // Goes from the last path entry down to the one just after the list. A mapped entry
         // restarts from the view it resolves to in the activity. An unmapped entry steps into the
         // child at its stored index. Nothing happens while no start view is known.
         for (; ln > elementDescription.getIndexOfListInPath(); ln--) {
             m = arr.get(ln);
             if (m.isMapped()) {
                 m.setUseDecorView(elementDescription.isOnDialog());
                 if(activityRef.get()!=null) {
                     parentView = m.findViewInActivity(activityRef.get());
                 }
             } else {
                 if (parentView != null) {
                     parentView = ((ViewGroup) parentView).getChildAt(m.getIndexOfChild());
                 }
             }
         }
         // After the loop, m is the entry right after the list, and one more step into its child
         // index is taken. When the list is the last entry the loop never runs, m stays null and
         // the result is null.
         if (m != null && parentView != null) {
             parentView = (ViewGroup) ((ViewGroup) parentView).getChildAt(m.getIndexOfChild());
         } else {
             parentView = null;
         }

         return (ViewGroup) parentView;
     }

    /**
     * Reflection failures are thrown to the caller; findInRecycler catches and logs them.
     */
    public final void scrollRecyclerTo(ViewGroup recycler, int position) throws IllegalAccessException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        Method m;
        m = recycler.getClass().getMethod("smoothScrollToPosition", int.class);
        m.setAccessible(true);
        m.invoke(recycler,position);
    }


    /**
     * Loads the recorded fragment class by name and returns the first fragment in the support
     * fragment manager that is an instance of it, subclasses included. It returns null when no
     * fragment name is recorded, the activity is not a FragmentActivity, the class cannot be
     * loaded or no fragment matches.
     */
    public final Fragment findFragment(){
        Fragment fragment = null;
        WMElementDescription elementDescription = elementRequest.getData();
        if (elementDescription == null || elementDescription.getFragmentName()==null || elementDescription.getFragmentName().isEmpty()) {
            return  null;
        }

        if(activityRef.get() instanceof FragmentActivity){

            // the view may belong to a fragment embedded in the activity
            Class<?> cls;
            try {
                cls = Class.forName(elementDescription.getFragmentName());
            } catch (ClassNotFoundException e) {
                Logger.error("calcFindView() failed to find fragment named %s. error: %s",elementDescription.getFragmentName(),e.getMessage());
                return null;
            }
            List<Fragment> fragList = ((FragmentActivity) activityRef.get()).getSupportFragmentManager().getFragments();
            if (fragList != null && !fragList.isEmpty()) {
                for (Fragment frag : fragList) {
                    if (cls.isInstance(frag)) {
                        fragment = frag;
                        break;
                    }
                }
            }
            return fragment;
        } else {
            return null;
        }
    }


    /**
     * Two-step list search: resolve the list container, then the item and the view inside it; null
     * when the container cannot be resolved.
     */
    public final View findViewOfList2() {

        ViewGroup foundView = findListView();

        if (foundView != null) {
            Logger.debug("findViewOfList() found list. diving in.");
            return findViewInList(foundView);
        }
        Logger.debug("findViewOfList() couldn't find list instance. data: %s",elementRequest.getData() != null? elementRequest.getData().toString() : "");
        return null;
    }

    /**
     * Resolves the last path entry on screen, then descends through children. Each step reads the
     * entry at the current index and takes the child at that entry's stored index, going from the
     * last entry down to entry 1. The walk stops early and returns the current view once that view
     * is not a ViewGroup. A one-entry path returns the on-screen lookup directly.
     */
    public final View findViewByPath() {
        WMElementDescription elementDescription = elementRequest.getData();
        if(activityRef.get()==null || elementDescription ==null || elementDescription.getPath()==null){
            return null;
        }
        int index = elementDescription.getPath().size()-1;
        MappedView currentTarget = elementDescription.getPath().get(index);

        // the last path entry is looked up on screen, using the decorView if this is a dialog
        currentTarget.setUseDecorView(elementDescription.isOnDialog());
        View currentObject = currentTarget.findViewInScreen(activityRef.get(), fragment);
        if (index == 0) {
            return currentObject;
        }

        // walk down the children along the path
        for (; index > 0; index--) {
            currentTarget = elementDescription.getPath().get(index);
            if (!(currentObject instanceof ViewGroup)) {
                break;
            }
            currentObject = ((ViewGroup) currentObject).getChildAt(currentTarget.getIndexOfChild());
        }
        return currentObject;
    }


}
