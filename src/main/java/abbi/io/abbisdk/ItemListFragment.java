/*
 * Shows the cached promotion list in a ListView inside a fragment whose host must act as its
 * selection listener. onAttach stores the context and casts the host to
 * CampaignListFragment.SelectionListener; onCreate then reads the list from CampaignCache and the
 * state and edit flag from the fragment arguments, builds the root layout, refreshes content and
 * wires the adapter. onCreateView only hands back the layout built in onCreate. When editing is
 * allowed, tapping a row reports that item to the listener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.promo.CampaignCache;
import app.promo.UiDefaults;
import app.promo.RecaptureAdapter;

import java.util.HashMap;

public class ItemListFragment extends SearchableListFragment {


    public boolean allowEdit;


    /**
     * Creates the adapter only when items is non-null, then attaches it if the list view exists;
     * the divider is a 2-pixel line, and row taps are wired only when editing is allowed.
     */
    public final void setupList() {
        if (items != null) {
            searchAdapter = new RecaptureAdapter(context, items, allowEdit);
        }

        if (listView != null) {
            if (searchAdapter != null) listView.setAdapter(searchAdapter);
            // UiDefaults.dividerColor must be a color string Color.parseColor accepts, or this
            // throws.
            Drawable reDrawable = new ColorDrawable(Color.parseColor(UiDefaults.dividerColor));
            listView.setDivider(reDrawable);
            listView.setDividerHeight(2);
            if(allowEdit) listView.setOnItemClickListener(itemClickListener);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            // The host must implement CampaignListFragment.SelectionListener, or attaching fails with a
            // ClassCastException.
            itemListener = (CampaignListFragment.SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Stores the context and listener the same way as the Activity overload, so the host is
     * checked whichever overload is called.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            itemListener = (CampaignListFragment.SelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        selectionMap = new HashMap<>();

        items = CampaignCache.getInstance().getPromoListBackup();
        // getArguments() must be non-null, or this throws NullPointerException; a missing "state"
        // or "isAllowToEdit" key reads as 0 or false.
        viewState = this.getArguments().getInt("state");
        allowEdit  = this.getArguments().getBoolean("isAllowToEdit");

        buildRootLayout();
        refreshContent();
        // Runs after items has been read from the cache, because it builds the adapter from items.
        setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the layout built in onCreate, or an empty View if none was built.
        return rootLayout != null ? rootLayout : new View(getContext());
    }

    public ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            if(itemListener!=null && items!=null) {
                // The position indexes items directly, so the adapter's rows must keep the same
                // order as items.
                itemListener.onPromotionOpened(items.get(position));
            }
        }
    };




}
