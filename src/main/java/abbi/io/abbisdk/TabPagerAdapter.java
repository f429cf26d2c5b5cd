/*
 * Supplies the two tabs of a pager, ELEMENTS and SCREENS, creating a list fragment for each with a
 * "state" argument. Only the SCREENS fragment also receives the edit permission flag.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * This count must match the length of tabTitles, since getPageTitle indexes that array by
     * position.
     */
    public final int tabCount = 2;
    public String tabTitles[] = new String[] { "ELEMENTS", "SCREENS"};

    public boolean isAllowToEdit;

    public TabPagerAdapter(FragmentManager fragmentManager, boolean isAllowToEdit) {
        super(fragmentManager);
        this.isAllowToEdit=isAllowToEdit;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public SearchableListFragment getItem(int position) {
        int state = 0;
        Bundle extras = new Bundle();
        SearchableListFragment listFragment;

        switch (position) {
            // Position 0 gets an ElementListFragment with state 6.
            case 0: {
                state = 6;
                listFragment = new ElementListFragment();
            }
            break;
            case 1:
            // Any other position falls here, so it gets an ItemListFragment with state 7 and the
            // edit flag.
            default: {
                state = 7;
                listFragment = new ItemListFragment();
                extras.putBoolean("isAllowToEdit",isAllowToEdit);
            }
            break;
        }
        extras.putInt("state", state);
        listFragment.setArguments(extras);
        return listFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

}
