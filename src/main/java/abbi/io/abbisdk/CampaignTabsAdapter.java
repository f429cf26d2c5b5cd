/*
 * Supplies a two-page pager: position 0 gets a CampaignListFragment and any other position a
 * MultiSelectListFragment, each with an int "state" argument. Each fragment reports a count
 * through CountChangeListener. The adapter writes that count into the shared titles array and
 * calls notifyDataSetChanged, so getPageTitle returns the updated label.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class CampaignTabsAdapter extends FragmentPagerAdapter {
    public final int tabCount = 2;
    /**
     * These are mutable per-position labels read by getPageTitle; the listeners created in getItem
     * overwrite entries 0 and 1.
     */
    public String[] titles = {"CAMPAIGNS", "TRACKED EVENTS"};

    public CampaignTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        // create a bundle and assign a varible to it.
        Bundle bundle = new Bundle();

        Fragment fragment;
        int state;

        // In this part, we create a if else condition in order to determine which the tab is
        if (position == 0) {

            // create a fragment
            CampaignListFragment campaignListFragment = new CampaignListFragment();
            campaignListFragment.setSizeListener(new CountChangeListener() {
                @Override
                public void onCountChanged(int count) {
                    if (count == 0) {
                        titles[0] = "CAMPAIGNS";
                    } else {
                        // A count of 3 yields "CAMPAIGNS (3)"; a count of zero drops the suffix.
                        titles[0] = "CAMPAIGNS (" + count + ")";
                    }
                    // Notifies the pager's observers so the rewritten title can be picked up.
                    notifyDataSetChanged();
                }
            });

            state = 2;
            fragment = campaignListFragment;

        } else {
            MultiSelectListFragment multiSelectListFragment = new MultiSelectListFragment();
            multiSelectListFragment.setSelectionListener(new CountChangeListener() {
                @Override
                public void onCountChanged(int count) {
                    if (count == 0) {
                        titles[1] = "Tracked Events";
                    } else {
                        titles[1] = "Tracked Events (" + count + ")";
                    }
                    notifyDataSetChanged();
                }
            });
            state = 4;
            fragment = multiSelectListFragment;


        }

        // Any position other than 0 reaches the else branch, so it is given state 4 and the
        // tracked-events listener.
        bundle.putInt("state", state);

        // Set the arguments to the fragment
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    // Returns the page title for the tab
    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be 0 or 1, the only indexes of titles.
        return titles[position];
    }

    public interface CountChangeListener {
        void onCountChanged(int count);
    }

}
