/*
 * Shows the cached campaigns as a selectable list inside a fragment, with a "No Campaigns" label
 * in place of the list when there are none. onCreate copies the cache, reads the mode from the
 * "state" argument and then builds the container, the list view and the adapter, in that order;
 * onCreateView only returns the container. Tapping a row toggles its id in a shared selection map.
 * In mode 1 the tap is reported to the host activity, and in mode 2 the row's checkbox is updated;
 * in both modes the size of the map goes to an optional count listener. Search text and filter
 * lists are passed straight to the adapter, and a START_POWER_USER_MODE broadcast refreshes
 * visibility on the main thread.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.promo.CampaignAdapter;
import app.promo.CampaignCache;
import app.promo.UiDefaults;
import app.promo.ScreenRecord;
import app.promo.SettingsHolder;
import app.promo.ViewIds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CampaignListFragment extends Fragment implements EventBus.BusListener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {

	public ArrayList<Campaign> campaigns;
	public LinearLayout listContainer;
	public ListView listView;
	public TextView emptyView;
	public Context context;
	public CampaignAdapter adapter;
	/**
	 * Mode 1 reports each tap to the listener; mode 2 toggles the row checkbox. Any other value
	 * only updates the selection map.
	 */
	public int mode;
	/**
	 * Campaign id to selected flag; ids are removed when deselected, so its size is the number of
	 * selected campaigns.
	 */
	public HashMap<String, Boolean> selection;

	public CampaignTabsAdapter.CountChangeListener sizeListener;
	public CampaignListFragment.SelectionListener listener;

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		this.context = a;
		try {
			// The host activity must implement SelectionListener, otherwise attaching fails with a
			// ClassCastException.
			listener = (CampaignListFragment.SelectionListener) a;
		} catch (ClassCastException e) {
			throw new ClassCastException(a.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		try {
			listener = (SelectionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	public final void setupListView() {
		if (campaigns == null) {
			return;
		}
		// The adapter receives the fragment's own campaign list and selection map, so the toggles
		// made in the click listener are the state it renders.
		adapter = new CampaignAdapter(getContext(), campaigns,mode,selection);
		if (listView != null) {
			listView.setAdapter(adapter);
			// Divider color comes from the shared UI defaults; the height is fixed at 2 pixels.
			listView.setDivider(new ColorDrawable(Color.parseColor(UiDefaults.dividerColor)));
			listView.setDividerHeight(2);
			listView.setOnItemClickListener(itemClickListener);
			listView.setId(ViewIds.campaignList);
		}
	}

	public final void createEmptyView() {
		// Builds both the empty label and the ListView; the ListView is created here rather than
		// in setupListView, which only configures it.
		emptyView = new TextView(context);
		emptyView.setText("\nNo Campaigns");
		emptyView.setTextSize(20);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextColor(Color.parseColor(UiDefaults.secondaryTextColor));

		// Create a ListView.
		listView = new ListView(context);
		
		// Add both views to the container.
		if(listContainer != null) {
			// Label first, then list, stacked vertically; updateVisibility keeps only one of the
			// two visible.
			listContainer.addView(emptyView);
			listContainer.addView(listView);
		}
	}

	public final void createContainer() {
		listContainer = new LinearLayout(context);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		listContainer.setBackgroundColor(Color.WHITE);
		// RelativeLayout params are used for the container, so they fill the parent only when the
		// parent reads them as such.
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		listContainer.setLayoutParams(containerParams);

	}

	public final void updateVisibility() {
		// The views are built only once, so a later broadcast reuses them and the adapter stays
		// on the shown list.
		if (listView == null) {
			// This is the only place the ListView is created, so setupListView must run after the
			// first call to updateVisibility or it finds listView null.
			createEmptyView();
		}
		// A null or empty campaign list shows the label; otherwise the list shows and the adapter
		// is asked to redraw.
		if(campaigns != null && !campaigns.isEmpty()) {
			if(listView != null) {
				listView.setVisibility(View.VISIBLE);
			}
			if(emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			if(listView != null) {
				listView.setVisibility(View.GONE);
			}
			if(emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public void onBroadcast(String key, Bundle extras){
		switch (key) {
		case "walkme.sdk.START_POWER_USER_MODE":
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						updateVisibility();
					} catch (Exception e) {
						Logger.error("failed to setListContainerLayoutInFragment " + e.getMessage());
					}
				}
			});

			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Context is also set in onAttach; it is read again here from the attached fragment.
		context = getContext();
		selection = new HashMap<>();

		if (CampaignCache.getInstance().getCampaignList() != null) {
			// The cached list is copied, so later changes to the cache do not reach this fragment
			// until it is recreated.
			this.campaigns = new ArrayList<>(CampaignCache.getInstance().getCampaignList());
		}
		
		if(getArguments() != null) {
			mode = getArguments().getInt("state");
		}
		
		// Order matters: the container must exist before createEmptyView adds views to it, and the
		// ListView must exist before setupListView attaches the adapter.
		createContainer();
		updateVisibility();
		setupListView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		// A blank View is returned if onCreate did not build the container.
		return listContainer == null ? new View(getContext()) : listContainer;
	}


	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			if(campaigns == null) {
				return;
			}
			boolean state = false;
			// Example: the first tap on a row stores its id with true and sets state to true; a
			// second tap finds true, removes the id and sets state to false.
			String id = campaigns.get(position).getId();
			if(selection.containsKey(id)) {
				boolean val = selection.get(id);
				if (val) {
					selection.remove(id);
				} else {
					selection.put(id,true);
				}
				state = !val;
			} else {
				selection.put(id,true);
				state = true;
			}

			if(mode == 1) {
				// Mode 1 reports only the tapped id, not the whole selection, and does so even
				// when the tap deselected it.
				listener.onSelectionChanged(new String[] {campaigns.get(position).getId()});
			} else if (mode == 2){
				// Mode 2 relies on each row layout holding a checkbox with this id.
				AppCompatCheckBox checkBox = (AppCompatCheckBox)view.findViewById(ViewIds.checkBox);
				checkBox.setChecked(state);
			}

			if(sizeListener != null) {
				// Reports the number of ids in the map, which is the selected count after this
				// tap.
				sizeListener.onCountChanged(selection.size());
			}

		}
	};

	/**
	 * Filtering is delegated to the adapter and is ignored until setupListView has created one.
	 */
	public void setItems(ArrayList<String> items) {
		if(adapter != null) {
			adapter.applyFilters(items);
		}
	}

	/**
	 * Collects ids whose flag is true; the order follows HashMap iteration, so callers should not
	 * depend on it.
	 */
	public String[] getSelectedIds() {
		ArrayList<String> list = new ArrayList<>();
		for(Map.Entry<String,Boolean> entry : selection.entrySet()) {
			if(entry.getValue()) {
				list.add(entry.getKey());
			}
		}
		String[] arr = new String[list.size()];
		for(int i = 0; i < arr.length; i++) {
			arr[i] = list.get(i);
		}
		return arr;
	}


	public interface SelectionListener extends Serializable {
		public void onSelectionChanged(String[] selectedIds);
		public void onItemPicked(SettingsHolder selectItem);
		public void onPromotionOpened(ScreenRecord record);
	}

    public void setSizeListener(CampaignTabsAdapter.CountChangeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

	@Override
	public boolean onQueryTextChange(String newstring) {
		if (adapter == null) {
			return true;
		}
		if (TextUtils.isEmpty(newstring)) {
			adapter.applySearch("");
		} else {
			adapter.applySearch(newstring);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}
}
