/*
 * A fragment that lists screen records, shows an empty-state text when there are none, and filters
 * the list through its adapter as search text changes. It handles both the androidx and the
 * platform SearchView query callbacks with the same methods. A START_POWER_USER_MODE broadcast
 * triggers refreshContent on the main thread.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.promo.UiDefaults;
import app.promo.BasePromoListAdapter;
import app.promo.ScreenRecord;

import java.util.HashMap;
import java.util.List;

public class SearchableListFragment extends Fragment implements EventBus.BusListener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {
    public Context context;
    public ListView listView;
    public List<? extends ScreenRecord> items;
    public CampaignListFragment.SelectionListener itemListener;
    public LinearLayout rootLayout;
    public BasePromoListAdapter searchAdapter;
    public HashMap<Long, Boolean> selectionMap = new HashMap<>();
    public TextView emptyView;
    /**
     * Read from the "state" argument in onCreate; it stays 0 when no arguments are given.
     */
    public int viewState;

    /**
     * The empty text and list are added only when rootLayout exists, so buildRootLayout must run
     * first. Each call creates and appends a new pair of views.
     */
    public void buildListViews() {
        emptyView = new TextView(context);
        emptyView.setText("\nNothing here yet");
        emptyView.setTextSize(20);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(Color.parseColor(UiDefaults.secondaryTextColor));

        listView = new ListView(context);
        listView.setDivider(new ColorDrawable(Color.parseColor(UiDefaults.dividerColor)));
        listView.setDividerHeight(2);
        
        if (rootLayout != null) {
            rootLayout.addView(emptyView);
            rootLayout.addView(listView);
        }
    }

    public void buildRootLayout() {
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams rootlayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootlayoutParams);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Cached here because buildListViews and buildRootLayout create views from this context.
        context = getContext();
        if (getArguments() != null) {
            viewState = getArguments().getInt("state");
        }
    }

    /**
     * A non-null, non-empty items list shows the list and notifies the adapter. Null or empty
     * shows the empty-state text, and the adapter is left untouched.
     */
    public void refreshContent() {
        buildListViews();
        if (items != null && !items.isEmpty()) {
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }

            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            if (searchAdapter != null) {
                searchAdapter.notifyDataSetChanged();
            }

        } else {
            // show empty view
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBroadcast(String event, Bundle data) {
        switch (event) {

            case "walkme.sdk.START_POWER_USER_MODE": {
                // Posted to the main looper because the broadcast may arrive on another thread,
                // and views may only be changed on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshContent();
                    }
                });
            }
            break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning true marks submit as handled; the filtering itself happens in
        // onQueryTextChange.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        if (searchAdapter != null) {
            // Null and empty queries both reach the adapter as the empty string, so clearing the
            // search box resets the filter.
            if (TextUtils.isEmpty(s)) {
                searchAdapter.filter("");
            } else {
                searchAdapter.filter(s);
            }
        }
        return true;
    }
}
