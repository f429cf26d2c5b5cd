/*
 * Adapts a list of name/value string pairs into list rows built in code. Each getView call builds
 * a new row and ignores convertView. A pair named "Public" or "Private" with an empty value
 * becomes a bold grey section label showing the name. Any other pair becomes a two-line row with
 * the name above the value. The shared view fields are overwritten by every row built, so they
 * refer only to the most recent row.
 */
package app.promo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

import abbi.io.abbisdk.SdkLog;

public class AttributeListAdapter extends BaseAdapter {
    public Context context;

    /**
     * Reassigned each time a row or label is built, so these hold the views of the last one
     * created, not of any given position.
     */
    public TextView nameView;
    public TextView valueView;
    public TextView publicView;

    public ArrayList<Pair<String, String>> items;

    public AttributeListAdapter(Context context, ArrayList<Pair<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids don't tell items apart.
        return 0;
    }

    @Override
    @SuppressLint("ResourceType")
    public View getView(int position, View convertView, ViewGroup parent) {

        Pair<String, String> record = items.get(position);

        TextView tv = null;
        View view;
        String text;

        // Example: ("Public", "") becomes a label reading "Public", while ("Public", "yes") and
        // ("Email", "") become normal rows. A null name throws here, and so does a null value
        // paired with Public or Private.
        if(!(record.first.equals("Public") || record.first.equals("Private")) || !record.second.isEmpty()) {
            view = createAttributeRow();
            nameView = view.findViewById(ViewIds.TITLE);
            valueView = view.findViewById(ViewIds.SUBTITLE);
            if (null != nameView) {
                nameView.setText(record.first);
            }
            tv = valueView;
            text = record.second;
        }else{
            // The label is itself the TextView, and findViewById matches a view's own id, so this
            // lookup returns the label.
            view = createPublicLabel();
            tv = view.findViewById(ViewIds.PUBLIC);
            publicView = tv;
            text = record.first;
        }
        if (null != tv) {
            tv.setText(text);
        }
        return view;
    }


    @SuppressLint("ResourceType")
    public final TextView createPublicLabel(){

        int sizePx = ViewUtils2.scaleToPx(15);

        publicView = new TextView(context);
        publicView.setText("Public");
        // Text size comes from UiDefaults.maxLines, the same constant the promotion rows use for
        // their title size.
        publicView.setTextSize(UiDefaults.maxLines);
        publicView.setId(ViewIds.PUBLIC);
        publicView.setPadding(sizePx, sizePx, sizePx,sizePx);
        publicView.setTextColor(Color.BLACK);

        publicView.setTypeface(null, Typeface.BOLD);
        publicView.setBackgroundColor(Color.parseColor("#f6f6f6"));

        return publicView;
    }

    @SuppressLint("ResourceType")
    public final RelativeLayout createAttributeRow() {

        int sizePx = ViewUtils2.scaleToPx(5);
        int leftPaddingPx = ViewUtils2.scaleToPx(8);

        // define the bounds of the item

        RelativeLayout item = new RelativeLayout(context);
        // Keeps the child text views from taking focus, so focus and selection stay on the row
        // itself.
        item.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        item.setPadding(leftPaddingPx, sizePx, leftPaddingPx, sizePx);

        LinearLayout title = new LinearLayout(context);

        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setPadding(sizePx, sizePx, sizePx, sizePx);
        title.setLayoutParams(params2);

        nameView = new TextView(context);
        nameView.setFocusable(false);
        nameView.setFocusableInTouchMode(false);
        nameView.setClickable(false);
        nameView.setId(ViewIds.TITLE);
        // Placeholder text; getView replaces it with the pair's name.
        nameView.setText("User Attributes title");
        try {
            // Layout direction 0 is left-to-right; any Throwable here is logged and the row is
            // still built.
            ViewCompat.setLayoutDirection(nameView, 0);
        } catch (Throwable e) {
            SdkLog.error(e.getMessage());
        }
        nameView.setTextColor(Color.parseColor(UiDefaults.darkTextColor));
        nameView.setTextSize(20);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        nameView.setLayoutParams(params3);
        // Applied after the explicit color and size, so values defined by this style can replace
        // them.
        nameView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);

        title.addView(nameView);

        // setup the subtitle
        valueView = new TextView(context);
        valueView.setId(ViewIds.SUBTITLE);
        // Half of the scaled 5 gives a small gap above the value, and integer division rounds
        // down, so a scaled 11 px gives 5 px.
        valueView.setPadding(0, sizePx / 2, 0, 0);
        valueView.setText("User Attributes value");
        valueView.setTextColor(Color.parseColor(UiDefaults.scrimColor));
        valueView.setTextSize(12);

        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        valueView.setLayoutParams(params4);

        title.addView(valueView);

        // assemble the item
        item.addView(title);
        return item;
    }
}
