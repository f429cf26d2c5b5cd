/*
 * Shows the session's public and private attributes as a white vertical list. The whole view is
 * built in onCreate, before the framework asks for it: createRoot makes the container,
 * loadAttributes fills the pair list and adds the list view, showAttributes binds the adapter, and
 * onCreateView hands back the ready layout. Failures are logged rather than thrown.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.promo.AttributeListAdapter;
import app.promo.UiDefaults;

import java.util.ArrayList;
import java.util.Map;

public class DetailsFragment extends Fragment {

    public Context context;
    public ListView attributeList;
    public LinearLayout rootLayout;
    /**
     * Flat rows for the adapter: a ("Public", "") header, the public pairs, a ("Private", "")
     * header, then the private pairs. Values go through String.valueOf, so a null value becomes
     * "null".
     */
    public ArrayList<Pair<String, String>> attributes = new ArrayList<Pair<String, String>>();

    //Fragment Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The order matters: loadAttributes adds the list into rootLayout, and showAttributes
            // binds the list it created. If an earlier step fails, the null checks further on skip
            // the views that were never made.
            context = getContext();
            createRoot();
            loadAttributes();
            showAttributes();
            if (context instanceof WMPromotionsActivity)
                ((WMPromotionsActivity) context).setToolbarTitle("User Attributes");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to an empty view when onCreate failed before the root layout existed.
        return (rootLayout != null) ? rootLayout : new View(getContext());
    }


    //Helper methods

    public final void createRoot() {
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);
    }

    public final void loadAttributes() {
        try {
            Map<String, Object> publicAtrs = AppSession.getInstance().getAttributeStore().getPublicAttributes();
            Map<String, Object> privateAtrs = AppSession.getInstance().getAttributeStore().getPrivateAttributes();
            // Example: public {plan=gold} and private {} give Public/"", plan/gold, Private/"".
            attributes.add(new Pair<String, String>("Public", ""));
            for (String k : publicAtrs.keySet()) {
                String v = String.valueOf(publicAtrs.get(k));
                attributes.add(new Pair<String, String>(k, v));
            }
            attributes.add(new Pair<String, String>("Private", ""));
            for (String k : privateAtrs.keySet()) {
                String v = String.valueOf(privateAtrs.get(k));
                attributes.add(new Pair<String, String>(k, v));
            }
            // Reached only if both maps were read. If the store throws, no list view is made and
            // showAttributes does nothing.
            addListView();
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    public final void showAttributes() {
        AttributeListAdapter adapter = new AttributeListAdapter(context, attributes);
        if (attributeList != null) {
            attributeList.setAdapter(adapter);
            attributeList.setDivider(new ColorDrawable(Color.parseColor(UiDefaults.dividerColor)));
            attributeList.setDividerHeight(2);
        }
    }

    public final void addListView() {
        attributeList = new ListView(context);
        if (rootLayout != null)
            rootLayout.addView(attributeList);
    }

}
