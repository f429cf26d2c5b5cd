/*
 * Extends the support SearchView so callers can react when it is collapsed or expanded as an
 * action view. Each event first runs the SearchView's own handling, then calls the one registered
 * listener, if any.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import android.content.Context;

import androidx.appcompat.widget.SearchView;

/**
 * The picker's search field: a SearchView that also reports when it is collapsed or expanded as
 * an action view.
 */
public class CampaignSearchView extends SearchView {

    public interface CollapsedListener {
        void onCollapsed();
    }

    public interface ExpandedListener {
        void onExpanded();
    }

    public CollapsedListener collapsedListener;
    public ExpandedListener expandedListener;

    public CampaignSearchView(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier listener; passing null stops collapse notifications.
     */
    public void setOnSearchViewCollapsedEventListener(CollapsedListener listener) {
        collapsedListener = listener;
    }

    public void setOnSearchViewExpandedEventListener(ExpandedListener listener) {
        expandedListener = listener;
    }

    @Override
    public void onActionViewCollapsed() {
        // The base class runs first, so the listener sees the view already collapsed.
        super.onActionViewCollapsed();
        if (collapsedListener != null) {
            collapsedListener.onCollapsed();
        }
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        if (expandedListener != null) {
            expandedListener.onExpanded();
        }
    }
}
