package app.promo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import abbi.io.abbisdk.WMElementDescription;
import promo.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes a view by the path from it up to the window: each step is the view with its index in
 * its parent. The first list found on the way gives the list's place in the path and the row's
 * position in the list. The view's text and whether it sits in a dialog are recorded too.
 */
public class ViewTreeScanner {

    public final View view;
    public final Activity activity;
    public final boolean includeParent;

    /**
     * With includeParent the path goes on past the activity's content view up to the window's
     * root view.
     */
    public ViewTreeScanner(View view, Activity activity, boolean includeParent) {
        this.view = view;
        this.activity = activity;
        this.includeParent = includeParent;
    }

    public WMElementDescription scan() {
        List<MappedView> path = new ArrayList<>();
        // Both stay -1 when no list is found on the way up.
        int listIndex = -1;
        int position = -1;

        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            // The parent is -1 when it is not a ViewGroup, as with the window's root, which is a
            // ViewParent but not a View.
            int indexOfChild = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : -1;
            path.add(new MappedView(current, indexOfChild));

            // Only the nearest list counts; lists further up are ignored.
            if (listIndex == -1) {
                if (parent instanceof AdapterView) {
                    // path.size() is the index the parent list takes when it is added next. A row
                    // at path index 0 gives 1.
                    listIndex = path.size();
                    // This may be -1 when the list has no position for the row.
                    position = ((AdapterView<?>) parent).getPositionForView(current);
                } else if (parent instanceof RecyclerView) {
                    listIndex = path.size();
                    position = ((RecyclerView) parent).getChildAdapterPosition(current);
                }
            }

            // The content view is added before the loop stops, so it is the path's last entry.
            if (!includeParent && current.getId() == android.R.id.content) {
                break;
            }
            current = parent instanceof View ? (View) parent : null;
        }

        String text = AppUtils.extractText(new WeakReference<>(view));
        // A view in another window, such as a dialog, has a root other than the activity's decor
        // view.
        boolean onDialog = view.getRootView() != activity.getWindow().getDecorView();
        return new WMElementDescription(activity, null, path, listIndex, position, text, onDialog);
    }
}
