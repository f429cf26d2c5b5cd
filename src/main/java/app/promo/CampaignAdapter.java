/*
 * Adapts a list of campaigns to list rows that are built in code, and narrows that list by search
 * text and by selected filter labels. The constructor makes displayed, filtered and tagFiltered
 * the very list object the caller passed in, while all and base are separate copies. applyFilters
 * rebuilds that shared list from all and copies the result into base. applySearch rebuilds the
 * shared list from base, so a search only narrows the current filter result. viewType decides
 * which widgets createItemView puts in a row and which of them getView fills, and each filter or
 * search ends with notifyDataSetChanged so the list redraws.
 */
package app.promo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import abbi.io.abbisdk.SdkLog;
import promotion.Campaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CampaignAdapter extends BaseAdapter {

    /**
     * displayed, filtered and tagFiltered are one list, so clearing or filling any of them changes
     * what getCount and getView see; all is the unfiltered snapshot and base is the current filter
     * result that searches start from.
     */
    public ArrayList<Campaign>
            filtered, tagFiltered,
            displayed, all, base;

    /**
     * Checkbox state keyed by campaign id; this class only reads it, so the owner of the map must
     * keep it current.
     */
    public final HashMap<String, Boolean> checkedStates;
    public Context context;
    /**
     * These widget fields point at the row most recently built or bound; each getView call
     * overwrites them, so they are valid only during that call.
     */
    public TextView titleView, typeView;
    public ImageView statusIcon;
    public AppCompatCheckBox checkBox;
    public Button actionButton;
    /**
     * Row kind: 4 shows only the title and a checkbox, 1 and 2 show the type line, 2 and 4 add a
     * checkbox, and 6 and 7 add an action button.
     */
    public int viewType;

    public CampaignAdapter(Context ctx, ArrayList<Campaign> list, int type, HashMap<String, Boolean> checkedList) {
        this.context = ctx;
        this.displayed = this.filtered = this.tagFiltered = list;
        // Copies, so clearing the shared list in applySearch or applyFilters leaves these intact.
        this.all = new ArrayList<>(filtered);
        this.base = new ArrayList<>(filtered);
        this.viewType = type;
        this.checkedStates = checkedList;
    }

    @Override
    public int getCount() {
        return displayed.size();
    }

    @Override
    public Object getItem(int i) {
        return displayed.get(i);
    }

    @Override
    public long getItemId(int i) {
        // A null or empty id gives 0; any other id must be a decimal number, since Long.parseLong
        // throws otherwise (for example "123" gives 123).
        return TextUtils.isEmpty(displayed.get(i).getId()) ? 0 : Long.parseLong(displayed.get(i).getId());
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        try {
            // A new row fills the widget fields itself inside createItemView, so the lookup below
            // is needed only for a recycled row.
            if (view == null)
                view = createItemView();

            // For a recycled row the fields are pointed at that row's own widgets; a widget the
            // row lacks, such as the checkbox for viewType 1, comes back null and the null checks
            // below skip it.
            if (convertView != null) {
                titleView = view
                        .findViewById(ViewIds.titleId);
                typeView = view
                        .findViewById(ViewIds.typeId);
                statusIcon = view
                        .findViewById(ViewIds.statusIconId);
                checkBox = view
                        .findViewById(ViewIds.checkBoxId);
                actionButton = view.findViewById(ViewIds.actionButtonId);
            }

            Campaign campaign = displayed.get(i);
            if (campaign != null) {
                if (titleView != null)
                    titleView.setText(campaign.getName());

                // Rows of viewType 4 have no type line or status icon, so both are left alone.
                if (viewType != 4) {
                    if ((viewType == 2 || viewType == 1)
                            && campaign.getType() != null && typeView != null)
                        typeView.setText(campaign.getType().getDisplayName());
                    //to create a color dot image dynamically.
                    if (statusIcon != null) {
                        // Published campaigns get a dot of one color and unpublished ones a dot of
                        // the other; a new drawable is built on every bind.
                        statusIcon.setImageDrawable(campaign.isPublished() ? createStatusDrawable("#FF00EB97") : createStatusDrawable("#FFFF6060"));
                    }
                }

                if (checkBox != null && (viewType == 2 || viewType == 4)) {
                    final Boolean checked = checkedStates.get(campaign.getId());
                    // Both branches set the box, because a recycled row would otherwise keep the
                    // tick of the campaign it showed before.
                    if (checked != null) {
                        checkBox.setChecked(checked);
                    } else {
                        // campaigns without a stored state are shown unchecked
                        checkBox.setChecked(false);
                    }
                }
            }

            // Runs even when the item is null, making the action button visible for viewType 6 and
            // 7.
            if (actionButton != null && (viewType == 6 || viewType == 7)) {
                actionButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure while binding is only logged, and the row is returned filled as far as
            // it got.
            SdkLog.error("failed to getView " + e.getMessage());
        }
        return view;
    }

    /**
     * Builds one row: a horizontal strip with a status dot and a text column (title above type) on
     * the left, plus a checkbox (viewType 2 or 4) or an action button (6 or 7) pinned to the
     * right. It also stores each widget in the shared fields, which getView relies on for a
     * freshly created row.
     */
    public final RelativeLayout createItemView() {
        // p is the common spacing unit; the parts below are padded with half, single or double
        // multiples of it.
        int p = ViewUtils2.scaleToPx(5);

        RelativeLayout layout = new RelativeLayout(context);
        // Child widgets cannot take focus, so taps reach the list item itself; for the same reason
        // the checkbox and button are made non-clickable below.
        layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // The horizontal padding of 7 is raw pixels, unlike the scaled vertical padding p.
        layout.setPadding(7, p, 7, p);

        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.HORIZONTAL);

        final LinearLayout parentImage = new LinearLayout(context);
        // -2 is WRAP_CONTENT, so the dot's container is sized to the dot plus its padding.
        LinearLayout.LayoutParams paramImage = new LinearLayout.LayoutParams(-2, -2);
        int i1 = ViewUtils2.scaleToPx(15);
        parentImage.setPadding(i1, i1, i1, i1);
        paramImage.gravity = Gravity.CENTER;
        parentImage.setLayoutParams(paramImage);

        statusIcon = new ImageView(context);
        statusIcon.setId(ViewIds.statusIconId);
        parentImage.addView(statusIcon);

        LinearLayout textLayout = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(p, 0, p, 0);
        textLayout.setLayoutParams(params);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(ViewIds.titleId);
        // Placeholder text, replaced by the campaign name in getView.
        titleView.setText("promotion title");
        try {
            // 0 is View.LAYOUT_DIRECTION_LTR; a failure here is only logged, so the row is still
            // built.
            androidx.core.view.ViewCompat.setLayoutDirection(titleView, 0);
        } catch (Throwable t) {
            SdkLog.error(t.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiDefaults.darkTextColor));
        titleView.setTextSize(20);
        RelativeLayout.LayoutParams paramTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(paramTitle);
        textLayout.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(ViewIds.typeId);
        typeView.setPadding(0, p / 2, 0, 0);
        typeView.setText("promotion type");
        typeView.setTextColor(Color.parseColor(UiDefaults.scrimColor));
        typeView.setTextSize(12);
        RelativeLayout.LayoutParams paramType = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramType.addRule(RelativeLayout.ALIGN_BOTTOM, ViewIds.titleId);
        typeView.setLayoutParams(paramType);
        // The type line and the status dot are left out entirely for viewType 4, which matches
        // getView skipping them for that type.
        if (viewType != 4) textLayout.addView(typeView);

        if (viewType != 4) listLayout.addView(parentImage);
        listLayout.addView(textLayout);

        listLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams paramList =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            // Forces left-to-right layout and text, so the row keeps the same arrangement under
            // right-to-left locales.
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Throwable throwable) {
            SdkLog.error(throwable.getMessage());
        }
        layout.setTextDirection(View.TEXT_DIRECTION_LTR);

        // Keeps the text strip to the left of the checkbox; the margins set just after still apply
        // because the same params object is already attached.
        paramList.addRule(RelativeLayout.LEFT_OF, ViewIds.checkBoxId);
        paramList.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        listLayout.setLayoutParams(paramList);
        paramList.setMargins(0, 0, p, 0);
        layout.addView(listLayout);

        if (viewType == 2 || viewType == 4) {

            // The checkbox only shows state: it cannot be focused or clicked, and getView sets its
            // tick from checkedStates.
            checkBox = new AppCompatCheckBox(context);
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setId(ViewIds.checkBoxId);
            checkBox.setPadding(p, p, 2 * p, p);
            RelativeLayout.LayoutParams paramCheck = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramCheck.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            paramCheck.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            checkBox.setLayoutParams(paramCheck);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setClickable(false);
            // The first matching state set wins, so the negated state_checked entry colors
            // unchecked boxes with the disabled color and the plain entry colors checked boxes
            // with the button color.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            // Not checked
                            new int[]{android.R.attr.state_checked}
                            // Checked
                    },
                    new int[]{
                            Color.parseColor(UiDefaults.disabledColor),
                            Color.parseColor(UiDefaults.buttonColor)
                    }
            );

            androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

            layout.addView(checkBox);
        } else if (viewType == 6 || viewType == 7) {

            actionButton = new Button(context);
            // Color 0 makes the background transparent, so only the text shows.
            actionButton.setBackgroundColor(0);
            actionButton.setGravity(Gravity.CENTER);
            actionButton.setId(ViewIds.actionButtonId);
            actionButton.setPadding(p, p, 2 * p, p);
            RelativeLayout.LayoutParams paramButton = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramButton.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            paramButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            actionButton.setLayoutParams(paramButton);
            actionButton.setFocusable(false);
            actionButton.setFocusableInTouchMode(false);
            actionButton.setClickable(false);

            if (viewType == 6)
                actionButton.setText("Recapture");
            else
                actionButton.setText("Show");

            layout.addView(actionButton);
        }

        return layout;
    }

    /**
     * Builds a circle for the status icon that is scaleToPx(23) on each side; the color goes
     * through Color.parseColor, so it must be a #RRGGBB or #AARRGGBB string or a known color name,
     * or an IllegalArgumentException is thrown.
     */
    public final GradientDrawable createStatusDrawable(String color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int i1 = ViewUtils2.scaleToPx(23);
        shape.setSize(i1, i1);
        shape.setColor(Color.parseColor(color));
        return shape;
    }

    /**
     * Keeps, in list order, each campaign whose type matches a type label in satis; "Survey"
     * covers both survey types, and campaigns with a null type are never kept. For example satis
     * ["Launcher", "Published"] keeps only launcher campaigns, since "Published" is not a type
     * label. Each campaign is added at most once.
     */
    public final ArrayList<Campaign> filterByType(ArrayList<Campaign> camp, ArrayList satis) {
        ArrayList<Campaign> sugs = new ArrayList<>();
        for (Campaign campaign : camp) {
            if (campaign.getType() != null && (
                    (satis.contains("Smart Walk-Thru") && campaign.getType().equals(MessageType.SWT)) ||
                            (satis.contains("Walk-Thru") && campaign.getType().equals(MessageType.WALKTHROUGH)) ||
                            (satis.contains("ShoutOut") && campaign.getType().equals(MessageType.PROMOTION)) ||
                            (satis.contains("Launcher") && campaign.getType().equals(MessageType.LAUNCHER)) ||
                            (satis.contains("Survey") && (campaign.getType().equals(MessageType.NATIVE_SURVEY) || campaign.getType().equals(MessageType.SURVEY)))
            )) {
                sugs.add(campaign);
            }
        }

        return sugs;
    }

    /**
     * Keeps campaigns whose published flag agrees with a selected label; only "Published" and "Not
     * Published" are tested, so with neither in satis the result is empty and with both every
     * campaign is kept.
     */
    public final ArrayList<Campaign> filterByPublishState(ArrayList<Campaign> camp, ArrayList satis) {
        ArrayList<Campaign> sugs = new ArrayList<>();
        for (Campaign campaign: camp)
            if ((satis.contains("Published") && campaign.isPublished()) ||
                    (satis.contains("Not Published") && !campaign.isPublished()))
                sugs.add(campaign);

        return sugs;
    }

    /**
     * Keeps campaigns whose label id list contains id parsed as a long; the parse runs for each
     * campaign that has label ids, so a non-numeric id throws NumberFormatException unless no
     * campaign has any.
     */
    public final ArrayList<Campaign> filterByCampaignId(ArrayList<Campaign> camps, String id) {
        ArrayList<Campaign> sugs = new ArrayList<>();
        for (Campaign campaign: camps)
            if (campaign.getLabelIds() != null && campaign.getLabelIds().contains(Long.parseLong(id)))
                sugs.add(campaign);

        return sugs;
    }

    /**
     * Rebuilds the shared list from base: an empty keyword restores all of base, and otherwise a
     * campaign stays if its name contains the keyword ignoring case, or if its id contains the
     * keyword. The keyword is lower-cased with the default locale but the id is not, so "AB"
     * matches an id holding "ab" but never one holding "AB". keyword and every id must be
     * non-null.
     */
    public void applySearch(String keyword) {
        keyword = keyword.toLowerCase(Locale.getDefault());
        filtered.clear();
        if (keyword.length() == 0)
            filtered.addAll(base);
        else {
            for (Campaign item: base) {
                if ((item.getName() != null && item.getName().toLowerCase(Locale.getDefault()).contains(keyword)) ||
                        (item.getId().contains(keyword)))
                    filtered.add(item);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Rebuilds the shared list from all in three passes: by type if satis names any type, then by
     * publish state if it names any state, then, if satis holds any cached label name, the union
     * of the campaigns carrying each such label. Example: ["Survey", "Published"] keeps published
     * surveys, and adding a label name keeps only those published surveys that carry the label. An
     * empty satis restores all. The result then becomes base, so a later applySearch searches
     * within it.
     */
    public void applyFilters(ArrayList satis) {
        try {
            ArrayList<Campaign> afmt = new ArrayList<>();
            ArrayList<Campaign> tafmt = new ArrayList<>();
            // A set, so a campaign carrying two selected labels is added only once; the set's
            // iteration order, not list order, decides the order of the rows.
            Set<Campaign> filmt = new HashSet<>();
            // Clearing tagFiltered also empties the displayed list, since they are the same
            // object.
            tagFiltered.clear();
            if (satis.isEmpty()) {
                tagFiltered.addAll(all);
            } else {
                afmt.addAll(satis.contains("Smart Walk-Thru") ||
                        satis.contains("Walk-Thru") ||
                        satis.contains("ShoutOut") ||
                        satis.contains("Launcher") ||
                        satis.contains("Survey") ? filterByType(all, satis) : all);

                tafmt.addAll(satis.contains("Published") ||
                        satis.contains("Published by link") ||
                        satis.contains("Not Published") ? filterByPublishState(afmt, satis) : afmt);

                final ArrayList<CustomLabel> lbs = CampaignCache.getInstance().getPromoExtras();
                if (!lbs.isEmpty()) {
                    boolean addedAlready = false;
                    for (int i = 0; i < lbs.size(); i++) {
                        if (satis.contains(lbs.get(i).getName())) {
                            filmt.addAll(filterByCampaignId(tafmt, lbs.get(i).getId()));
                            addedAlready = true;
                        }
                    }
                    // If satis names none of the cached labels, the label pass is skipped instead
                    // of producing an empty list.
                    if (addedAlready)
                        tagFiltered.addAll(filmt);
                    else
                        tagFiltered.addAll(tafmt);
                } else
                    tagFiltered.addAll(tafmt);
            }

            base.clear();
            // base becomes a fresh copy, so later searches and filters that clear the shared list
            // do not touch it.
            base = new ArrayList<>(tagFiltered);

            notifyDataSetChanged();
        } catch (Exception e) {
            // Any failure, such as a non-numeric label id, is logged and notifyDataSetChanged is
            // skipped; the shared list keeps whatever was added before the failure.
            SdkLog.error("failed to filter campaigns " + e.getMessage());
        }
    }
}
