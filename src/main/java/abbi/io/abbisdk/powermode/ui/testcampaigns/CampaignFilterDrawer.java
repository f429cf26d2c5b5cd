/*
 * Builds a filter panel that slides in from the right over a given layout and reports which
 * filters the user picked. The constructor wraps the layout in a DrawerLayout, fills filterItems
 * with rows whose counts come from RuleRepository, then binds them to a ListView through
 * FilterListAdapter, passing it the same selectedLabels list. Row clicks add or remove label names
 * in selectedLabels. When the drawer closes, the registered listener receives that list.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.SdkLog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.drawerlayout.widget.DrawerLayout;

import app.promo.CustomLabel;
import app.promo.FilterListAdapter;
import promo.RuleRepository;
import app.promo.ViewIds;

import promotion.Campaign;

import java.util.ArrayList;

public class CampaignFilterDrawer {
    public Context context;
    public FilterSelectionListener listener;
    public DrawerLayout drawerLayout;
    public ListView listView;
    /**
     * Each pair is (key, display text), and a row's list position equals its index here. The key
     * is "Button", "Title", a type key, a colour string or a custom label decoration. Index 0 is
     * always the clear-filters button.
     */
    public ArrayList<Pair<String,String>> filterItems = new ArrayList<>();
    /**
     * Holds display names with the " (n)" count suffix removed. It is handed to the listener as
     * this same list, not a copy.
     */
    public ArrayList<String> selectedLabels;
    public FilterListAdapter adapter;

    public interface FilterSelectionListener {
        void onSelectionChanged(ArrayList<String> labelNames);
    }

    public void setListener(FilterSelectionListener listener) {
        this.listener = listener;
    }


    /**
     * The drawer panel is added after layoutView and given right gravity, so layoutView is the
     * main content. buildFilterItems must run before setupList so the adapter is created over a
     * filled list.
     */
    public CampaignFilterDrawer(Context context, LinearLayout layoutView) {
        this.context = context;
        selectedLabels = new ArrayList<>();
        drawerLayout = new DrawerLayout(context);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT;
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        LinearLayout innerLayout = new LinearLayout(context);
        // Making the panel clickable lets it take touches in its empty areas instead of passing
        // them to the content underneath.
        innerLayout.setClickable(true);
        innerLayout.setLayoutParams(params);
        innerLayout.addView(listView, params);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        drawerLayout.addView(layoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawerLayout.addView(innerLayout, params);
        drawerLayout.addDrawerListener(drawerListener);
        buildFilterItems();
        setupList();
    }

    /**
     * Returns seven counts: 0 walk-thru, 1 promotion, 2 launcher, 3 survey plus native survey, 4
     * SWT, 5 published, 6 not published. Null entries are skipped, and other types count only
     * toward status. For example, a published WALKTHROUGH, an unpublished SURVEY and a published
     * NATIVE_SURVEY give [1,0,0,2,0,2,1].
     */
    public final int[] countCampaignTypes() {
        ArrayList<Campaign> campaigns = RuleRepository.getInstance().getCampaignList();
        if(campaigns == null)
            return new int[]{0,0,0,0,0,0, 0};

        int [] countCampaigns = new int[7];

        for(Campaign campaign : campaigns) {
            if (campaign != null) {
                if (campaign.isPublished())
                    countCampaigns[5]++;
                else
                    countCampaigns[6]++;

                if (campaign.getType() != null) {

                    switch (campaign.getType()) {
                        case WALKTHROUGH:
                            countCampaigns[0]++;
                            break;

                        case PROMOTION:
                            countCampaigns[1]++;
                            break;

                        case LAUNCHER:
                            countCampaigns[2]++;
                            break;

                        case NATIVE_SURVEY:
                        case SURVEY:
                            countCampaigns[3]++;
                            break;

                        case SWT:
                            countCampaigns[4]++;
                            break;
                    }
                }
            }
        }

        return countCampaigns;
    }

    /**
     * The result is indexed like customLabels, and each campaign adds one for every label whose
     * id, parsed as a long, is among its label ids. For example, labels "4" and "9" with campaigns
     * holding [4] and [4,9] give [2,1]. A non-numeric id throws NumberFormatException, which
     * buildFilterItems catches.
     */
    public final int[] countCustomLabels(ArrayList<CustomLabel> customLabels) {
        int[] customLabelsHist = new int[customLabels.size()];
        ArrayList<Campaign> campaigns = RuleRepository.getInstance().getCampaignList();

         if(campaigns == null)
            return customLabelsHist;

        for(Campaign c : campaigns) {
            for (int i = 0 ; i < customLabels.size() ; i++) {
                if (c.getLabelIds() != null) {
                    if (c.getLabelIds().contains(Long.parseLong(customLabels.get(i).getId())))
                        customLabelsHist[i]++;
                }
            }
        }

        return customLabelsHist;
    }


    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Items are appended in display order. On any exception the list keeps the rows added before
     * the failure, and the error is only logged.
     */
    public final void buildFilterItems() {
        try {
            filterItems.add(new Pair<>("Button", "Clear filters"));
            filterItems.add(new Pair<>("Title", "Campaign Types"));
            int[] campaignHist = countCampaignTypes();
            filterItems.add(new Pair<>("WalkThru", "Walk-Thru" + " (" + campaignHist[0] + ")"));
            filterItems.add(new Pair<>("ShoutOut", "ShoutOut" + " (" + campaignHist[1] + ")"));
            filterItems.add(new Pair<>("Launcher", "Launcher" + " (" + campaignHist[2] + ")"));
            filterItems.add(new Pair<>("Survey", "Survey" + " (" + campaignHist[3] + ")"));

            // The SWT row appears only when there is at least one SWT campaign, so every later row
            // shifts by one position.
            if (campaignHist[4] > 0)
                filterItems.add(new Pair<>("SWT", "Smart Walk-Thru" + " (" + campaignHist[4] + ")"));

            filterItems.add(new Pair<>("Title", "Campaign Status"));
            filterItems.add(new Pair<>("#FF00EB97", "Published" + " (" + campaignHist[5] + ")"));
            filterItems.add(new Pair<>("#FFFF6060", "Not Published" + " (" + campaignHist[6] + ")"));
            ArrayList<CustomLabel> customLabels = RuleRepository.getInstance().getPromoExtras();
            if(!customLabels.isEmpty()) {
                int []customLabelsHist = countCustomLabels(customLabels);
                filterItems.add(new Pair<>("Title", "Custom Labels"));
                for (int i = 0; i < customLabels.size(); i++) {
                    filterItems.add(new Pair<>(customLabels.get(i).getDecoration(), customLabels.get(i).getName() + " (" + customLabelsHist[i] + ")"));
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }

    /**
     * The same click listener is registered on both the adapter and the ListView.
     */
    public final void setupList() {
        adapter = new FilterListAdapter(context, filterItems, selectedLabels);
        adapter.setItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(itemClickListener);
    }

    public AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        try {
            // Only rows currently attached as ListView children are unchecked directly. Rows
            // scrolled off-screen rely on the adapter reading the cleared selectedLabels.
            if(position == 0) { //clear all filters button
                selectedLabels.clear();
                int count = listView.getChildCount();
                for (int j=0 ; j < count; j++) {
                    if(listView.getChildAt(j).findViewById(ViewIds.filterCheckBox) != null)
                        ((AppCompatCheckBox)listView.getChildAt(j).findViewById(ViewIds.filterCheckBox)).setChecked(false);
                }
                adapter.refreshButtonColors();
            }
            else {
                // Rows without a checkbox, such as titles, are ignored. For "Walk-Thru (3)",
                // indexOf("(") is 10, so substring(0, 9) gives "Walk-Thru".
                if(view.findViewById(ViewIds.filterCheckBox) != null) {
                    // item text without its " (count)" suffix
                    String labelName = filterItems.get(position).second.substring(0, filterItems.get(position).second.indexOf("(") - 1);
                    // Toggles membership: a name already selected is removed and its box
                    // unchecked, otherwise it is added and checked.
                    boolean isChecked = true;
                    if (selectedLabels.contains(labelName)) {
                        selectedLabels.remove(labelName);
                        isChecked = false;
                    } else {
                        selectedLabels.add(labelName);
                    }

                    ((AppCompatCheckBox) view.findViewById(ViewIds.filterCheckBox)).setChecked(isChecked);
                    adapter.refreshButtonColors();
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to handle with itemClicked " + e.getMessage());
        }
    };

    /**
     * Only the close event does anything. The listener hears about the selection once per close,
     * not on each click.
     */
    public DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // With no listener set, closing the drawer has no effect outside this class.
            if(listener != null) {
                listener.onSelectionChanged(selectedLabels);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    };
}
