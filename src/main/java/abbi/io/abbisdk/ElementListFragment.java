/*
 * Builds a searchable list from the cached campaign groups and reports taps to the host activity.
 * onCreate sets the order: load the items, build the root layout and content through the base
 * class, then bind an ItemAdapter and the click listener. onCreateView returns the root built
 * there. The host is cast to the selection interface in whichever onAttach overload the framework
 * calls.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.promo.CampaignCache;
import app.promo.ItemAdapter;
import app.promo.SettingsHolder;

import java.util.List;

/**
 * Lists the captured elements; picking one reports it to a host that must implement
 * CampaignListFragment.SelectionListener.
 */
public class ElementListFragment extends SearchableListFragment {

    /**
     * Every item is cast to SettingsHolder, so any other type throws ClassCastException. Rows
     * whose id is null or exactly "-1" are not reported, and nothing is reported while no host
     * listener is set.
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (items != null) {
                SettingsHolder item = (SettingsHolder) items.get(position);
                if (itemListener != null && item.getId() != null && !item.getId().equals("-1")) {
                    itemListener.onItemPicked((SettingsHolder) items.get(position));
                }
            }
        }
    };

    public final void setupAdapter() {
        if (items != null) {
            // The raw List cast lets the items list go to ItemAdapter whatever its declared
            // element type.
            searchAdapter = new ItemAdapter(context, (List) items);
        }

        if (listView != null) {
            if (searchAdapter != null) {
                listView.setAdapter(searchAdapter);
            }
            // The click listener is attached even when no adapter was created.
            listView.setOnItemClickListener(onItemClickListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            // Both onAttach overloads cast the host; one that does not implement SelectionListener
            // fails here with a ClassCastException.
            itemListener = (CampaignListFragment.SelectionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's toString so the failure names the activity that was
            // attached.
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            itemListener = (CampaignListFragment.SelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Items are read from the cache once, when the fragment is created.
        items = CampaignCache.getInstance().getCampaignGroups();
        buildRootLayout();
        refreshContent();
        setupAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty View is returned only when onCreate did not build the root layout.
        if (rootLayout != null) return rootLayout;
        return new View(getContext());
    }
}
