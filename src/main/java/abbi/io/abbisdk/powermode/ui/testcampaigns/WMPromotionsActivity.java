/*
 * Runs a full-screen picker whose layout is chosen by an integer state read from the launching
 * intent. State 1 shows one campaign list inside a filter drawer, state 2 a two-tab pager inside a
 * filter drawer, state 3 an app-info fragment, and state 5 a two-tab pager of captured items.
 * onCreate builds the search view, starts the asynchronous icon loads and builds the root layout,
 * toolbar and status bar. Menu items and content fragments are added later, from
 * onCreateOptionsMenu. A pick in a list finishes the activity and broadcasts the selection
 * together with the state through BroadcastRegistry, and backing out broadcasts a separate "gone"
 * event.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.AppInfoFragment;
import abbi.io.abbisdk.BroadcastRegistry;
import abbi.io.abbisdk.CampaignListFragment;
import abbi.io.abbisdk.CampaignTabsAdapter;
import abbi.io.abbisdk.ItemListFragment;
import abbi.io.abbisdk.MultiSelectListFragment;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.ElementListFragment;
import abbi.io.abbisdk.TabPagerAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.promo.BitmapHolder;
import core.IconKeys;
import app.promo.ImageCache;
import app.promo.ScreenRecord;
import app.promo.SdkDataManager;
import app.promo.SettingsHolder;
import theme.ThemeColors;
import app.promo.ViewIds;
import app.promo.ViewUtils;
import app.promo.WeakHolder;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Receives the list callbacks onSelectionChanged, onItemPicked and onPromotionOpened through
 * CampaignListFragment.SelectionListener, and turns each one into a broadcast.
 */
public class WMPromotionsActivity extends AppCompatActivity implements CampaignListFragment.SelectionListener {

    // 1 = preview, 2 = simulate, 3 = app info, 5 = captured items
    public int activityState;
    /**
     * Vertical layout with id ViewIds.CONTAINER, so fragments added to that container id land
     * inside it, below the toolbar. In states 1 and 2 it is wrapped by the filter drawer instead
     * of becoming the content view directly.
     */
    public LinearLayout rootLayout;
    /**
     * Created in onCreate, before any menu exists. It becomes the search item's action view, and
     * its query listener is repointed to whichever list is currently visible.
     */
    public CampaignSearchView searchView;
    /**
     * Created only when the state is not 3. If the icon bitmap arrives after the item exists,
     * searchIcon's overridden setBitmap sets the icon on it.
     */
    public MenuItem searchMenuItem;

    /**
     * Set only in state 1. The filter drawer listener prefers it over the first pager page.
     */
    public CampaignListFragment searchFragment;
    /**
     * Taken from the intent and defaults to true. It is used only by the state-5 TabPagerAdapter.
     */
    public boolean allowEdit;
    /**
     * Exists only in state 2.
     */
    public MenuItem simulateMenuItem;

    /**
     * Its overridden setBitmap also refreshes simulateMenuItem. The collapse listener does nothing
     * while this field is null.
     */
    public BitmapHolder simulateIcon;

    /**
     * buildFilterDrawable picks between this inactive icon and filterActiveIcon below.
     */
    public BitmapHolder filterIcon;
    public BitmapHolder filterActiveIcon;

    /**
     * Reaches the toolbar only through the delayed post in setupToolbar.
     */
    public BitmapHolder navigationIcon;
    public BitmapHolder searchIcon;
    /**
     * Shown on the simulate item while the search view is expanded.
     */
    public BitmapHolder searchExpandedIcon;

    public Toolbar toolbar;
    /**
     * Created only in states 2 and 5. Each setupTabbedPager call replaces it with a new pager.
     */
    public ViewPager viewPager;
    /**
     * Assigned only in setupSimulatePager (state 2). The state-5 adapter stays local, so
     * submitSimulation and the filter fallback find nothing to act on in state 5.
     */
    public PagerAdapter pagerAdapter;
    /**
     * Non-null only in states 1 and 2, once the filter drawer has been built. The filter item, the
     * back key and the navigation button all check it.
     */
    public DrawerLayout drawerLayout;


    /**
     * Created only in states 1 and 2. setupSimulatePager hides it on every page except page 0.
     */
    public MenuItem filterMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The search view must exist before init, because setupViews can build the filter drawer,
        // and buildFilterDrawable and the menu code read searchView.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives 0, which matches no state case: the toolbar gets no title, no
        // fragment is added and the root layout is set as the content view directly.
        activityState = intent.getIntExtra("activity_state", 0);
        allowEdit = intent.getBooleanExtra("is_allow_to_edit", true);

        setupSearchView();
        init();
    }

    /**
     * Icons are set here only if their bitmaps have already loaded. Otherwise the holder's
     * overridden setBitmap sets them on arrival.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu menu) {

        if (activityState != 3) {
            // Id 123 is not handled in onOptionsItemSelected; this item works through its action
            // view instead.
            searchMenuItem = menu.add(Menu.NONE, 123, Menu.NONE, "Search");
            if (searchMenuItem != null) {
                if (searchIcon != null && searchIcon.getBitmap() != null)
                    searchMenuItem.setIcon(new BitmapDrawable(getResources(), searchIcon.getBitmap()));
                // The collapse-action-view flag shows the item as an icon that expands into
                // searchView inside the toolbar.
                searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
                searchMenuItem.setActionView(searchView);
            }

            // Registered here so the expand and collapse listeners are attached alongside the menu
            // they restyle.
            registerSearchListeners();

            if (activityState == 2 || activityState == 1) {
                filterMenuItem = menu.add(Menu.NONE, ViewIds.FILTER_MENU_ITEM, Menu.NONE, "Filter");
                if (filterMenuItem != null) {
                    if (filterIcon != null && filterIcon.getBitmap() != null)
                        filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                    filterMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
            if (activityState == 2) {
                simulateMenuItem = menu.add(Menu.NONE, ViewIds.SIMULATE_MENU_ITEM, Menu.NONE, "Simulate");
                if (simulateMenuItem != null) {
                    if (simulateIcon != null && simulateIcon.getBitmap() != null)
                        simulateMenuItem.setIcon(new BitmapDrawable(getResources(), simulateIcon.getBitmap()));

                    simulateMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
        // Content is attached here, so it runs again whenever the menu is recreated. States 1 and
        // 3 check the container for an existing fragment, but states 2 and 5 build a new pager on
        // every call.
        switch (activityState) {
            case 1:
            case 2:
            case 3:
            case 5:
                showFragment(activityState);
                break;
        }

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns super's result for every item. The search item (id 123) and the navigation
        // button are handled elsewhere.
        int itemId = item.getItemId();


        if (itemId == ViewIds.SIMULATE_MENU_ITEM) {
            submitSimulation();
        } else if (itemId == ViewIds.FILTER_MENU_ITEM) {
            // The drawer was added with right gravity in setupFilterDrawer, so it opens from the
            // right.
            if (drawerLayout != null)
                drawerLayout.openDrawer(Gravity.RIGHT);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the current selections from the state-2 pager and sends them if any exist.
     */
    public final void submitSimulation() {
        if (pagerAdapter != null && viewPager != null) {
            // On a FragmentPagerAdapter, instantiateItem returns the page's existing fragment if
            // there is one. The casts assume CampaignTabsAdapter puts the campaign list at page 0
            // and the goals multi-select at page 1.
            CampaignListFragment fragment = (CampaignListFragment) pagerAdapter.instantiateItem(viewPager, 0);
            MultiSelectListFragment goalsFragment = (MultiSelectListFragment) pagerAdapter.instantiateItem(viewPager, 1);

            // Sends when either side has a selection. For example, 0 campaigns and 2 goals still
            // broadcasts, with an empty promotions array and both goal ids.
            if (goalsFragment.getSelectedIds().length > 0 || fragment.getSelectedIds().length > 0) {
                sendPromotionChosen(fragment.getSelectedIds(), goalsFragment.getSelectedIds());
                // The goal names are saved after the broadcast. finish() only requests closing, so
                // this line still runs.
                SdkDataManager.getInstance().saveSimulateGoalNames("POWER_MODE_SIMULATE_GOALS_NAMES", goalsFragment.getSelectedNames());
            }
        }
    }

    /**
     * Switches on the activityState field. The state argument is only written into the new list's
     * arguments under "state".
     */
    public final void showFragment(int state) {
        switch (activityState) {
            case 1:
                Fragment existing = getSupportFragmentManager().findFragmentById(ViewIds.CONTAINER);
                if (existing instanceof CampaignListFragment) {
                    // The list restored with the activity state is reused instead of adding another.
                    searchFragment = (CampaignListFragment) existing;
                    if (searchView != null)
                        searchView.setOnQueryTextListener(searchFragment);
                    break;
                }
                searchFragment = new CampaignListFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("state", state);
                searchFragment.setArguments(bundle);
                if (searchView != null)
                    searchView.setOnQueryTextListener(searchFragment);

                // commit() is asynchronous, so the fragment is attached on a later main-thread
                // pass.
                getSupportFragmentManager().beginTransaction().add(ViewIds.CONTAINER, searchFragment).commit();
                break;
            case 2:
                // The order matters: setupTabbedPager creates the viewPager that
                // setupSimulatePager then gives an adapter.
                setupTabbedPager();
                setupSimulatePager();
                break;
            case 3:

                // Same duplicate guard as state 1, but keyed only on whether the container already
                // holds any fragment.
                if (getSupportFragmentManager().findFragmentById(ViewIds.CONTAINER) == null)
                    getSupportFragmentManager().beginTransaction().add(ViewIds.CONTAINER, new AppInfoFragment(), "").commit();
                break;
            case 5:
                // Builds a fresh pager, then attaches the TabPagerAdapter to it.
                setupTabbedPager();
                setupCampaignPager();
                break;
            default:
                break;
        }
    }

    /**
     * Posted with runOnUiThread, so it can be called from any thread. The icon goes to the
     * simulate item only in state 2; in state 1 only the color changes.
     */
    public void updateToolbar(final int color, final Drawable icon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null)
                    toolbar.setBackgroundColor(color);

                if (activityState == 2) {
                    if (simulateMenuItem != null)
                        simulateMenuItem.setIcon(icon);
                }
            }
        });
    }

    /**
     * A null icon is ignored, which leaves the previous icon in place.
     */
    public void updateFilterIcon(final Drawable filterIcon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityState == 1 || activityState == 2) {
                    if (filterMenuItem != null) {
                        if (filterIcon != null)
                            filterMenuItem.setIcon(filterIcon);
                    }
                }
            }
        });
    }

    /**
     * CampaignFilterDrawer wraps contentLayout in a DrawerLayout, and that drawer becomes the
     * activity's content view. Anything that throws here is only logged; if that happens before
     * drawerLayout is assigned, the filter item has nothing to open.
     */
    public final void setupFilterDrawer(LinearLayout contentLayout) {
        try {
            CampaignFilterDrawer filterDrawer = new CampaignFilterDrawer(this, contentLayout);
            drawerLayout = filterDrawer.getDrawerLayout();
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
            setContentView(drawerLayout, params);

            filterDrawer.setListener(new CampaignFilterDrawer.FilterSelectionListener() {
                @Override
                public void onSelectionChanged(ArrayList<String> filterTypes) {

                    if (filterMenuItem != null) {
                        Drawable icon;

                        // An empty list means no active filters, so the inactive icon is restored.
                        // For example, clearing the last filter type switches the icon back from
                        // the active version.
                        if (filterTypes.isEmpty()) {
                            if (filterIcon != null) {
                                icon = buildFilterDrawable(false);
                                if (icon != null)
                                    updateFilterIcon(icon);
                            }
                        } else {
                            if (filterActiveIcon != null) {
                                icon = buildFilterDrawable(true);
                                if (icon != null)
                                    updateFilterIcon(icon);
                            }
                        }
                    }
                    // The target is the state-1 list, or else page 0 of the state-2 pager. If
                    // neither exists, the selection is dropped.
                    CampaignListFragment listToFilter;
                    if (searchFragment != null) {
                        listToFilter = searchFragment;
                    } else if (pagerAdapter != null && viewPager != null) {
                        listToFilter = (CampaignListFragment) pagerAdapter.instantiateItem(viewPager, 0);
                    } else {
                        return;
                    }
                    listToFilter.setItems(filterTypes);
                }
            });
        } catch (Exception e) {
            SdkLog.error("Failed to create filter view" + e.getMessage());
        }

    }

    public void sendPromotionChosen(String[] promotions, long[] goals) {
        try {
            // finish() only schedules closing, so the broadcast below still runs.
            finish();
            Bundle bundle = new Bundle();
            bundle.putStringArray("promotions", promotions);
            bundle.putInt("state", activityState);
            bundle.putLongArray("goals", goals);
            // The bundle carries three keys: the campaign ids under "promotions", the state, and
            // the goal ids under "goals".
            BroadcastRegistry.getInstance().broadcast("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", bundle);
        } catch (Exception e) {
            SdkLog.error("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onSelectionChanged(String[] values) {
        try {
            // Same flow as sendPromotionChosen, but the bundle has no "goals" key.
            finish();
            Bundle bundle = new Bundle();
            bundle.putStringArray("promotions", values);
            bundle.putInt("state", activityState);
            BroadcastRegistry.getInstance().broadcast("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", bundle);
        } catch (Exception e) {
            SdkLog.error("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onItemPicked(final SettingsHolder settings) {
        try {
            finish();

            final Bundle bundle = new Bundle();
            bundle.putString("element", settings.getElement());
            bundle.putInt("state", activityState);

            // The broadcast is posted to the main looper 200 ms later, so receivers run after this
            // method returns and after finish() has been requested. The bundle is final so the
            // runnable can capture it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BroadcastRegistry.getInstance().broadcast("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", bundle);

                }
            }, 200);
            SdkLog.debug("Start Find Element for: " + settings);
        } catch (Exception e) {
            SdkLog.error("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onPromotionOpened(final ScreenRecord promotion) {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putString("screen", promotion.getScreenName());
            bundle.putInt("state", activityState);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BroadcastRegistry.getInstance().broadcast("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", bundle);
                }
            }, 200);
        } catch (Exception e) {
            SdkLog.error("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open drawer. A later press broadcasts the "gone"
        // event and then finishes. Picks that call finish() directly never send this event.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("state", activityState);
            BroadcastRegistry.getInstance().broadcast("walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", bundle);
            super.onBackPressed();
        }
    }

    /**
     * Only Error is caught here; exceptions still propagate to the caller.
     */
    public void setToolbarTitle(String title) {
        try {
            if (toolbar != null)
                toolbar.setTitle(title);
        } catch (Error e) {
            SdkLog.error(e.getMessage());
        }
    }

    public final void setupStatusBar() {

        Window window = getWindow();
        // Translucency must be cleared and system-bar background drawing enabled for
        // setStatusBarColor to take effect. That call needs API level 21 or higher.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(ThemeColors.STATUS_BAR_COLOR));
    }

    public final void setupToolbar() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar = new Toolbar(this);
        toolbar.setId(ViewIds.TOOLBAR);


        toolbar.setBackgroundColor(Color.parseColor(ThemeColors.PRIMARY_COLOR));

        toolbar.setTitleTextColor(Color.WHITE);

        toolbar.setLayoutParams(params);
        // navigationIcon has no setBitmap override, so this post, made 10 ms later on the main
        // thread, is the only place its bitmap reaches the toolbar.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null && navigationIcon != null) {
                    toolbar.setNavigationIcon(new BitmapDrawable(getResources(), navigationIcon.getBitmap()));
                }
            }
        }, 10);
        switch (activityState) {
            case 1:
                toolbar.setTitle("Preview");
                break;
            case 2:
                toolbar.setTitle("Simulate");
                break;
            case 3:
                toolbar.setTitle("App Info");
                break;
            case 5:
                toolbar.setTitle("Captured Items");
                break;
        }

        ViewCompat.setElevation(toolbar, 1f);

        // This makes the toolbar the action bar, so the items added in onCreateOptionsMenu appear
        // on it.
        setSupportActionBar(toolbar);
        // The navigation button takes the same path as the back key: it closes the drawer first,
        // otherwise it broadcasts "gone" and finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The toolbar is added before any tabs or fragments, so it stays at the top of the
        // vertical root.
        if (rootLayout != null)
            rootLayout.addView(toolbar);
    }

    /**
     * Used in state 5. Page 0 is an ElementListFragment and every other page is an
     * ItemListFragment; the search query always goes to the visible page.
     */
    public final void setupCampaignPager() {

        final FragmentPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), allowEdit);

        if (viewPager != null) {
            viewPager.setAdapter(tabAdapter);
        }
        tabAdapter.notifyDataSetChanged();
        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (searchView != null)
                    searchView.setOnQueryTextListener(position == 0
                            ? (ElementListFragment) tabAdapter.instantiateItem(viewPager, position)
                            : (ItemListFragment) tabAdapter.instantiateItem(viewPager, position));

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            // Registering a page listener does not fire it for the page already showing. This post
            // runs once after layout and applies the current page.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (viewPager != null)
                        pageListener.onPageSelected(viewPager.getCurrentItem());
                }
            });
        }
    }

    /**
     * Builds a vertical wrapper holding a fresh ViewPager, with a TabLayout inside it as a top
     * decor child. Per the Material library, the TabLayout links itself to its ViewPager parent
     * when attached.
     */
    public final void setupTabbedPager() {

        LinearLayout tabRoot = new LinearLayout(this);
        ViewGroup.LayoutParams linearParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        tabRoot.setOrientation(LinearLayout.VERTICAL);
        tabRoot.setLayoutParams(linearParams);


        viewPager = new ViewPager(this);
        LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        viewPager.setLayoutParams(viewPagerParams);
        viewPager.setId(ViewIds.VIEW_PAGER);
        try {
            TabLayout tabLayout = new TabLayout(this);
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tabLayout.setBackgroundColor(Color.parseColor(ThemeColors.PRIMARY_COLOR));
            tabLayout.setLayoutParams(tabParams);
            // If the tab text colors fail, the error is logged and the rest of the styling
            // continues.
            try {
                tabLayout.setTabTextColors(Color.parseColor(ThemeColors.TAB_TEXT_COLOR), Color.parseColor(ThemeColors.TAB_TEXT_COLOR));

            } catch (Throwable t) {
                SdkLog.error(t.getMessage());
            }
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(ThemeColors.TAB_INDICATOR_COLOR));
            ViewPager.LayoutParams viewPagerTabParams = new ViewPager.LayoutParams();
            viewPagerTabParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewPagerTabParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewPagerTabParams.gravity = Gravity.TOP;
            viewPager.addView(tabLayout, viewPagerTabParams);
        } catch (Throwable e) {
            SdkLog.error(e.getMessage());
        }

        tabRoot.addView(viewPager);

        if (rootLayout != null)
            rootLayout.addView(tabRoot);
    }

    public final void setupViews() {

        // Order matters: the root layout must exist before the toolbar is added to it.
        setupRootLayout();
        setupToolbar();
        setupStatusBar();
    }

    public final void setupRootLayout() {
        rootLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setId(ViewIds.CONTAINER);

        // Only the states with a filter menu item get the drawer.
        if (activityState == 2 || activityState == 1) {
            setupFilterDrawer(rootLayout);
        } else {
            rootLayout.setLayoutParams(params);
            setContentView(rootLayout);
        }
    }

    public final void registerSearchListeners() {
        if (searchView != null) {
            // On collapse, the toolbar returns to a fixed blue and the simulate icon, and the
            // filter icon goes back to its plain, uninverted bitmap. None of this happens if
            // simulateIcon is null.
            searchView.setOnSearchViewCollapsedEventListener(new CampaignSearchView.CollapsedListener() {
                @Override
                public void onCollapsed() {
                    if (simulateIcon != null) {
                        updateToolbar(Color.parseColor("#FF0084FF"), new BitmapDrawable(getResources(), simulateIcon.getBitmap()));
                        if (filterIcon != null)
                            updateFilterIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                    }
                }
            });
            searchView.setOnSearchViewExpandedEventListener(new CampaignSearchView.ExpandedListener() {
                @Override
                public void onExpanded() {
                    if (searchExpandedIcon != null) {
                        updateToolbar(Color.WHITE, new BitmapDrawable(getResources(), searchExpandedIcon.getBitmap()));

                        if (filterIcon != null) {
                            Drawable filterIcon = buildFilterDrawable(false);
                            if (filterIcon != null) {
                                updateFilterIcon(filterIcon);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Used in state 2. The adapter is kept in pagerAdapter, so submitSimulation and the filter
     * drawer can reach its pages.
     */
    public final void setupSimulatePager() {
        final PagerAdapter fragmentPagerAdapter = new CampaignTabsAdapter(getSupportFragmentManager());
        pagerAdapter = fragmentPagerAdapter;

        if (viewPager != null) {
            viewPager.setAdapter(fragmentPagerAdapter);
        }
        pagerAdapter.notifyDataSetChanged();

        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                MenuItem filterMenu = filterMenuItem;
                // Page 0 is the campaign list, which takes both search and filter, so the filter
                // item is shown. Any other page is the goals list, which takes only search, so the
                // filter item is hidden.
                if (position == 0) {
                    if (searchView != null && pagerAdapter != null) {
                        searchView.setOnQueryTextListener((CampaignListFragment) pagerAdapter.instantiateItem(viewPager, position));
                    }
                    if (filterMenu == null) return;
                    filterMenu.setVisible(true);
                    return;
                }

                if (searchView != null && pagerAdapter != null) {
                    searchView.setOnQueryTextListener((MultiSelectListFragment) pagerAdapter.instantiateItem(viewPager, position));
                }
                if (filterMenu == null) return;
                filterMenu.setVisible(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            // Applies the page-0 or goals wiring once for the page already showing, because adding
            // the listener does not trigger it.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (viewPager != null)
                        pageListener.onPageSelected(viewPager.getCurrentItem());
                }
            });
        }
    }

    public final void setupSearchView() {
        searchView = new CampaignSearchView(this);
        searchView.setQueryHint("Search Campaigns");
        // With no submit button, queries reach the lists only through the query text listener.
        searchView.setSubmitButtonEnabled(false);
    }

    /**
     * Creates the icon holders, then requests each bitmap from ImageCache before building the
     * views. Any exception is swallowed, so later code null-checks these fields.
     */
    public final void init() {
        try {
            searchExpandedIcon = new BitmapHolder();
            // The overridden setBitmap holders cover bitmaps that arrive after their menu items
            // exist. The plain holders are read only when their icons are next drawn.
            simulateIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap bitmap) {
                    super.setBitmap(bitmap);
                    if (simulateMenuItem != null) {
                        simulateMenuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            };
            searchIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap bitmap) {
                    super.setBitmap(bitmap);
                    if (searchMenuItem != null) {
                        searchMenuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            };
            navigationIcon = new BitmapHolder();
            filterIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap bitmap) {
                    super.setBitmap(bitmap);
                    if (filterMenuItem != null) {
                        filterMenuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            };
            filterActiveIcon = new BitmapHolder();

            WeakHolder<BitmapHolder> searchExpandedBitmapHolder = new WeakHolder<BitmapHolder>(searchExpandedIcon) {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    // get() returning null drops the bitmap. Each of the six loads below follows
                    // this pattern, each with its own icon key.
                    BitmapHolder holder = get();
                    if (holder != null) {
                        holder.setBitmap(bitmap);
                    }
                }
            };
            ImageCache.getInstance().loadImage(IconKeys.SEARCH_EXPANDED_ICON, searchExpandedBitmapHolder);


            WeakHolder<BitmapHolder> simulateBitmapHolder = new WeakHolder<BitmapHolder>(simulateIcon) {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    BitmapHolder holder = get();
                    if (holder != null) {
                        holder.setBitmap(bitmap);
                    }
                }
            };
            ImageCache.getInstance().loadImage(IconKeys.SIMULATE_ICON, simulateBitmapHolder);

            WeakHolder<BitmapHolder> searchBitmapHolder = new WeakHolder<BitmapHolder>(searchIcon) {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    BitmapHolder holder = get();
                    if (holder != null) {
                        holder.setBitmap(bitmap);
                    }
                }
            };
            ImageCache.getInstance().loadImage(IconKeys.SEARCH_ICON, searchBitmapHolder);

            WeakHolder<BitmapHolder> navigationBitmapHolder = new WeakHolder<BitmapHolder>(navigationIcon) {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    BitmapHolder holder = get();
                    if (holder != null) {
                        holder.setBitmap(bitmap);
                    }
                }
            };
            ImageCache.getInstance().loadImage(IconKeys.NAVIGATION_ICON, navigationBitmapHolder);
            WeakHolder<BitmapHolder> filterIconBitmapHolder = new WeakHolder<BitmapHolder>(filterIcon) {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    BitmapHolder holder = get();
                    if (holder != null) {
                        holder.setBitmap(bitmap);
                    }
                }
            };
            ImageCache.getInstance().loadImage(IconKeys.FILTER_ICON, filterIconBitmapHolder);
            WeakHolder<BitmapHolder> filterActiveIconBitmapHolder = new WeakHolder<BitmapHolder>(filterActiveIcon) {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    BitmapHolder holder = get();
                    if (holder != null) {
                        holder.setBitmap(bitmap);
                    }
                }
            };
            ImageCache.getInstance().loadImage(IconKeys.FILTER_ACTIVE_ICON, filterActiveIconBitmapHolder);


            // Views are built last, after every holder exists, because the toolbar and menu code
            // read these fields.
            setupViews();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when there is no search view. Otherwise it wraps the chosen holder's bitmap and
     * inverts it while the search view is attached to a window. For example, with activeFilter
     * true and the search view attached, it returns the filterActiveIcon bitmap, inverted.
     */
    public final Drawable buildFilterDrawable(boolean activeFilter) {
        if (searchView != null) {
            boolean applyInvert = ViewCompat.isAttachedToWindow(searchView);
            BitmapHolder cachedHolder;
            cachedHolder = activeFilter ? filterActiveIcon : filterIcon;

            if (cachedHolder != null) {
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), cachedHolder.getBitmap());
                if (applyInvert) {
                    ViewUtils.applyInvertFilter(iconDrawable);
                }
                return iconDrawable;
            }
        }

        return null;
    }
}
