/*
 * Shows the cached promotion list with a checkbox on each row and tracks which rows are selected.
 * Each row is keyed by the number parsed from its record's screen name. A tap toggles that key in
 * the inherited selectionMap, updates the row's checkbox and reports the new selection count, and
 * getSelectedIds and getSelectedNames read the same map back. onCreate loads the list, builds the
 * layout and wires the adapter; onCreateView returns that prebuilt layout.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.promo.CampaignCache;
import app.promo.PromoListAdapter;
import app.promo.ScreenRecord;
import app.promo.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiSelectListFragment extends SearchableListFragment {
    /**
     * Receives the selection count after every tap; may be null.
     */
    public CampaignTabsAdapter.CountChangeListener selectionListener;
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Falls back to key 0 when the list or the row is missing. A screen name that is not a
            // number makes Long.parseLong throw NumberFormatException.
            long selectedId = 0L;

            if (items != null && items.get(position) != null) {
                selectedId = Long.parseLong(items.get(position).getScreenName());
            }
            boolean isSelected;
            // Toggle rule: a key mapped to true is removed, a key mapped to false becomes true,
            // and a new key is added as true. Example: the first tap on id 42 checks the row and
            // reports count 1; the second tap removes it and reports 0.
            if (selectionMap.containsKey(selectedId)) {
                isSelected = selectionMap.get(selectedId);
                if (isSelected) {
                    selectionMap.remove(selectedId);
                }
                else {
                    selectionMap.put(selectedId, true);
                }
                isSelected = !isSelected;
            }
            else {
                isSelected = true;
                selectionMap.put(selectedId, true);
            }
            AppCompatCheckBox checkBox = view.findViewById(ViewIds.checkBox);
            // The tapped row's checkbox is set to match the new map state.
            checkBox.setChecked(isSelected);
            if (selectionListener != null) {
                // The reported count is the map size, so it includes any keys stored as false.
                selectionListener.onCountChanged(selectionMap.size());
            }
        }
    };

    public static CampaignTabsAdapter.CountChangeListener getSelectionListener(MultiSelectListFragment fragment) {
        return fragment.selectionListener;
    }

    /**
     * Collects the keys mapped to true, in the map's iteration order rather than list order.
     */
    public long[] getSelectedIds() {
        List<Long> tmp = new ArrayList<>();
        Iterator<Long> it = selectionMap.keySet().iterator();
        while (it.hasNext()) {
            long key = it.next();
            Boolean isSelected = selectionMap.get(key);
            if (isSelected) {
                tmp.add(key);
            }
        }

        int size = tmp.size();
        long[] result = new long[size];
        for (int i = 0; i < size; ++i) {
            result[i] = tmp.get(i);
        }
        return result;
    }

    /**
     * Maps each selected id to its record's path. A selected id with no matching record in items
     * maps to null.
     */
    public HashMap<Long, String> getSelectedNames() {
        HashMap<Long, String> nameMap = new HashMap<>();
        if (items != null) {
            for (ScreenRecord record : items) {
                long id = Long.parseLong(record.getScreenName());
                nameMap.put(id, record.getPath());
            }
        }
        HashMap<Long, String> tmp = new HashMap<>();
        Iterator<Long> it = selectionMap.keySet().iterator();

        while (it.hasNext()) {
            long key = it.next();
            Boolean isSelected = selectionMap.get(key);
            if (isSelected) {
                tmp.put(key, nameMap.get(key));
            }
        }

        return tmp;
    }

    public final void setupAdapter() {
        if (items != null) {
            // selectionMap is handed to the adapter along with items. The click listener is
            // attached even when no adapter could be built.
            searchAdapter = new PromoListAdapter(context, items, selectionMap);
        }
        if (listView != null) {
            if (searchAdapter != null) {
                listView.setAdapter(searchAdapter);
            }
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    public void setSelectionListener(CampaignTabsAdapter.CountChangeListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;
        try {
            itemListener = (CampaignListFragment.SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        // Same contract as the Activity overload; both set context and itemListener.
        super.onAttach(context);
        this.context = context;

        try {
            itemListener = (CampaignListFragment.SelectionListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: items must be loaded before setupAdapter builds the adapter from them,
        // and the root layout is built here so onCreateView can return it.
        super.onCreate(savedInstanceState);
        items = CampaignCache.getInstance().getPromoList();
        buildRootLayout();
        refreshContent();
        setupAdapter();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // Returns the layout built in onCreate, or an empty View when none was built.
        if (rootLayout != null) {
            return rootLayout;
        }
        return new View(getContext());
    }

}
