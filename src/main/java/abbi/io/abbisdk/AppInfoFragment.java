/*
 * Shows an app-info screen: a ListView of label/value pairs built from user, credential and
 * environment state, served by AppInfoAdapter, whose row actions this class handles. onCreate runs
 * the build in a fixed order: first the container, then the item list with the ListView, then the
 * adapter. onCreateView returns the container built there. Tracking, sending and syncing each
 * record a value or broadcast an event and then finish the host activity, while the attributes row
 * swaps in a DetailsFragment. The stored system value "debug_from_pm" links the actions to the
 * next build. Tracking sets it true, sending sets it false, and populateItems reads it to label
 * the logs row.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.promo.UiDefaults;
import app.promo.SdkDataManager;
import app.promo.ViewIds;

public class AppInfoFragment extends Fragment implements AppInfoAdapter.ActionListener {
    public ListView listView;
    public LinearLayout container;
    /**
     * Filled by populateItems and passed by reference to the adapter. populateItems only appends,
     * so running it twice shows every row twice.
     */
    public ArrayList<Pair<String, String>> items = new ArrayList<>();
    public Context context;

    /**
     * Must run before createListView, which adds the list to this container only when the
     * container exists.
     */
    public final void createContainer() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
    }

    /**
     * Depends on listView having been created inside populateItems. If it is null, the adapter is
     * built but never attached.
     */
    public final void setupList() {
        AppInfoAdapter adapter = new AppInfoAdapter(context, items, this);

        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setDivider(new ColorDrawable(Color.parseColor(UiDefaults.dividerColor)));
            listView.setDividerHeight(2);
        }
    }

    public final void createListView() {
        listView = new ListView(context);
        if (container != null) {
            container.addView(listView);
        }
    }

    @Override
    public void onStartTrackingLogs() {
        // Storing "true" makes the next populateItems label the logs row for sending instead of
        // tracking.
        SdkDataManager.getInstance().putSystemValue("debug_from_pm", Boolean.toString(true));
        Logger.flush();
        SdkFacade.setLogLevel(1739);
        Activity activity = getActivity();
        if (activity != null) {
            // Closing the host activity ends this screen right after the action.
            activity.finish();
        }
    }

    @Override
    public void onOpenNextScreen() {
        try {
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                DetailsFragment listFragment = new DetailsFragment();
                // The four fade animations cover enter, exit and back-stack pop. addToBackStack
                // lets Back return to this list. Any exception, such as committing after the state
                // was saved, is logged.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.animator.fade_in, android.R.animator.fade_out
                ).replace(ViewIds.fragmentContainer, listFragment, "").addToBackStack(null).commit();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onSyncApp() {
        // Sync is requested by an event-bus broadcast with no payload.
        EventBus.getInstance().broadcast("walkme.sdk.KEY_SYNC_APP", null);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onSendLogs() {
        // The flag is cleared before the broadcast so the next build shows the tracking label
        // again.
        SdkDataManager.getInstance().putSystemValue("debug_from_pm", Boolean.toString(false));
        EventBus.getInstance().broadcast("walkme.sdk.KEY_SEND_LOGS", null);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Row order here is display order. The logs-enabled, hybrid-type, environment (only when not
     * PRODUCTION) and app user id (only when non-empty) rows are optional. The "User Attributes"
     * and "separator" keys are the markers AppInfoAdapter turns into the tappable row and the
     * spacer. An exception, such as a null network type, stops adding items and skips
     * createListView, so setupList then has no list to attach.
     */
    public final void populateItems() {
        try {
            UserData userData = UserData.getInstance();
            items.add(new Pair<>("App name", userData.getAppName()));
            items.add(new Pair<>("App version", userData.getAppVersion()));
            items.add(new Pair<>("SDK version", userData.getSdkVersion()));

            if (Logger.isEnabled()) {
                items.add(new Pair<>("Logs Enabled", "True"));
            }

            if (SdkCredentials.isDebugEnabled()) {
                items.add(new Pair<>("App Type Hybrid", "True"));
            }

            if (!ApiClient.getEnvironment().equals("PRODUCTION")) {
                items.add(new Pair<>("Environment", ApiClient.getEnvironment()));
            }

            items.add(new Pair<>("OS version", "Android " + userData.getOsVersion()));
            items.add(new Pair<>("Device type", userData.getDeviceModel()));

            String networkType = userData.getNetworkType();
            // Example: "3G" is shown as "Cellular"; any other network type is shown unchanged.
            if (networkType.equals("3G")) {
                networkType = "Cellular";
            }

            items.add(new Pair<>("Network", networkType));
            items.add(new Pair<>("Timezone", userData.getTimezone()));

            if (!TextUtils.isEmpty(userData.getAppUserId())) {
                items.add(new Pair<>("App User ID", userData.getAppUserId()));
            }

            items.add(new Pair<>("WalkMe ID", userData.getUserId()));
            items.add(new Pair<>("Session ID", userData.getSessionId()));
            items.add(new Pair<>("Locale", userData.getLocale()));
            items.add(new Pair<>("Content Language", userData.getLanguage()));
            items.add(new Pair<>("App key", SdkCredentials.getAppKey()));
            items.add(new Pair<>("Number of sessions", userData.getSessionCount()));
            items.add(new Pair<>("User Attributes", ""));
            items.add(new Pair<>("separator", ""));

            String isDebug = SdkDataManager.getInstance().readSystemValue("debug_from_pm");
            // A missing value, or any value other than "true" (Boolean.parseBoolean ignores case),
            // gives the tracking label.
            if (isDebug != null && Boolean.parseBoolean(isDebug)) {
                items.add(new Pair<>("WalkMe Logs", "Send tracked logs to WalkMe Support"));
            } else {
                items.add(new Pair<>("WalkMe Logs", "Start Tracking SDK Logs"));
            }
            items.add(new Pair<>("Sync app", "Sync app version assets"));

            createListView();
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Replaces the context stored in onAttach with the activity, which is null when the
            // fragment is not attached.
            context = getActivity();
            createContainer();
            populateItems();
            setupList();
            if (getActivity() instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty View is returned only when onCreate failed before createContainer.
        if (this.container != null) return this.container;
        return new View(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The toolbar title is set again on every resume, e.g. after Back from the details
            // fragment.
            if (getActivity() instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
