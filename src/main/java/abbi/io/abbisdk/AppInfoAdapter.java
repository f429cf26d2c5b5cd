/*
 * Turns a list of title/value string pairs into ListView rows for an app-info screen, and sends
 * row and button taps back to an ActionListener. getView picks a row builder from the pair's first
 * string. One key gives a tappable row that opens a further screen, one gives a grey spacer, and
 * every other key gives a two-line title/value row. The logs and sync rows also get a
 * right-aligned transparent button whose click calls the matching listener method. Each getView
 * call builds a new row.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.promo.UiDefaults;
import app.promo.ViewIds;
import app.promo.ViewUtils2;

import java.util.ArrayList;

public class AppInfoAdapter extends BaseAdapter {
    /**
     * The caller's list, kept by reference, so entries added to it show on the next getView. Rows
     * are looked up by position, so a position past its end throws from ArrayList.get.
     */
    public ArrayList<Pair<String, String>> items;
    public Context context;
    /**
     * May be null; every click handler checks it before calling.
     */
    public ActionListener listener;

    /**
     * The fragment is stored under the ActionListener interface, which AppInfoFragment implements,
     * so the adapter only calls the four interface methods.
     */
    public AppInfoAdapter(Context context, ArrayList<Pair<String, String>> items, AppInfoFragment listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Blocking descendant focus and making the title non-focusable and non-clickable lets the row
     * itself take the tap, so its own click listener fires. The padding is 15 units scaled to
     * pixels.
     */
    public final RelativeLayout createAttributesRow() {
        int padding = ViewUtils2.scaleToPx(15);
        RelativeLayout row = new RelativeLayout(context);
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        TextView title = new TextView(context);
        title.setText("User Attributes");
        title.setTextColor(Color.BLACK);
        title.setTextSize(16);
        title.setId(ViewIds.userAttributesTitle);
        title.setPadding(padding, padding, padding, padding);
        title.setFocusable(false);
        title.setFocusableInTouchMode(false);
        title.setClickable(false);
        row.addView(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failure inside the listener is logged instead of escaping into the view's
                // click dispatch.
                try {
                    if (listener != null) {
                        listener.onOpenNextScreen();
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });
        return row;
    }

    /**
     * The title and value texts set here are placeholders that getView overwrites, finding the
     * views through the infoTitle and infoValue ids. The title uses size 20 and the value size 12.
     */
    public final RelativeLayout createInfoRow() {
        int smallPadding = ViewUtils2.scaleToPx(5);
        int padding = ViewUtils2.scaleToPx(8);
        RelativeLayout rel = new RelativeLayout(context);
        rel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rel.setPadding(padding, smallPadding, padding, smallPadding);

        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

        TextView title = new TextView(context);
        title.setFocusable(false);
        title.setFocusableInTouchMode(false);
        title.setClickable(false);
        title.setId(ViewIds.infoTitle);
        title.setText("App Info title");

        try {
            // Pins the title to left-to-right (0 is View.LAYOUT_DIRECTION_LTR). Any failure, such
            // as the compat class being absent, is only logged.
            androidx.core.view.ViewCompat.setLayoutDirection(title, 0);
        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }

        title.setTextColor(Color.parseColor(UiDefaults.titleTextColor));
        title.setTextSize(20);
        title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        title.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        infoLayout.addView(title);

        TextView value = new TextView(context);
        value.setId(ViewIds.infoValue);
        // Integer division rounds odd paddings down, e.g. 15 px gives a 7 px top offset.
        value.setPadding(0, smallPadding / 2, 0, 0);
        value.setText("App Info value");
        value.setTextColor(Color.parseColor(UiDefaults.valueTextColor));
        value.setTextSize(12f);
        value.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        infoLayout.addView(value);
        rel.addView(infoLayout);
        return rel;
    }

    /**
     * Gives a light grey spacer 50 raw pixels high, not passed through scaleToPx. Focus, focus in
     * touch mode and clicks are all off, so the row ignores taps.
     */
    public final RelativeLayout createSeparatorRow() {
        RelativeLayout rel = new RelativeLayout(context);
        rel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        View separator = new View(context);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
        separator.setBackgroundColor(Color.parseColor("#f6f6f6"));
        rel.addView(separator);
        rel.setFocusable(false);
        rel.setFocusableInTouchMode(false);
        rel.setClickable(false);
        return rel;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        RelativeLayout listRow = null;
        Pair<String, String> item = items.get(position);
        String key = item.first;

        switch (key) {
            case "User Attributes":
                listRow = createAttributesRow();
                break;
            case "separator":
                listRow = createSeparatorRow();
                break;
            default:
                listRow = createInfoRow();
                // These ids are set in createInfoRow; the null checks guard against a builder that
                // does not set them.
                TextView title = (TextView) listRow.findViewById(ViewIds.infoTitle);
                TextView value = (TextView) listRow.findViewById(ViewIds.infoValue);
                if (title != null) title.setText(item.first);
                if (value != null) value.setText(item.second);

                // A second switch on the same title decides whether the row gets an action button.
                switch (item.first) {
                    case "WalkMe Logs":
                        if (listRow.findViewById(ViewIds.sendLogsButton) == null) {
                            Button button = new Button(context);
                            button.setId(ViewIds.sendLogsButton);
                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setTextColor(Color.parseColor(UiDefaults.buttonTextColor));
                            button.setText("Send Logs");
                            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // With the direction pinned to LTR, ALIGN_PARENT_RIGHT keeps the
                            // button on the right edge even in right-to-left locales.
                            buttonParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            View.OnClickListener clickListener;
                            // Only the exact value "Start Tracking SDK Logs" gives a Track Logs
                            // button wired to onStartTrackingLogs. Any other value gives Send Logs
                            // wired to onSendLogs. The fragment picks that value from a stored
                            // flag, so the label flips once tracking has started. A null value
                            // throws here.
                            if (item.second.equals("Start Tracking SDK Logs")) {
                                button.setText("Track Logs");
                                clickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (listener != null) {
                                            listener.onStartTrackingLogs();
                                        }
                                    }
                                };
                            } else {
                                button.setText("Send Logs");
                                clickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (listener != null) {
                                            listener.onSendLogs();
                                        }
                                    }
                                };
                            }
                            button.setOnClickListener(clickListener);
                            listRow.addView(button, buttonParams);
                        }
                        break;

                    // Same button setup as the logs row, but always labelled Sync and wired to
                    // onSyncApp.
                    case "Sync app":
                        if (listRow.findViewById(ViewIds.syncButton) == null) {
                            Button button = new Button(context);
                            button.setId(ViewIds.syncButton);
                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setTextColor(Color.parseColor(UiDefaults.buttonTextColor));
                            button.setText("Sync");
                            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            buttonParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (listener != null) {
                                        listener.onSyncApp();
                                    }
                                }
                            });
                            listRow.addView(button, buttonParams);
                        }
                        break;

                    default:
                        // Rows other than logs and sync carry no action button; any button found
                        // under either id is removed from its parent.
                        View button = listRow.findViewById(ViewIds.sendLogsButton);
                        if (button != null) {
                            ((ViewGroup) button.getParent()).removeView(button);
                        }
                        button = listRow.findViewById(ViewIds.syncButton);

                        if (button != null) {
                            ((ViewGroup) button.getParent()).removeView(button);
                        }
                        break;
                }
                break;
        }
        return listRow;
    }

    /**
     * Callbacks for the four row actions, each called from a view click handler on the UI thread.
     */
    public interface ActionListener {
        public void onOpenNextScreen();
        public void onStartTrackingLogs();
        public void onSendLogs();
        public void onSyncApp();
    }
}
