/*
 * Abstract base for list adapters over ScreenRecord items. It supplies counting, lookup, id
 * parsing and a case-insensitive text filter. It also builds two rows in code: one with an icon, a
 * title, a subtitle and a tinted checkbox, and one with an icon, a title and a "Show" button. A
 * colored circle drawable is built here as well. The constructor makes items and filteredItems the
 * same list and snapshots allItems, so filter rewrites, in place, the list that getCount reads.
 * getView is left to subclasses, and each row build reassigns the shared view fields.
 */
package app.promo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import abbi.io.abbisdk.SdkLog;


public abstract class BasePromoListAdapter extends BaseAdapter {
    public Context context;

    public TextView typeView;
    public TextView titleView;
    public ImageView iconView;
    public AppCompatCheckBox checkBox;
    public Button actionButton;

    public List<? extends ScreenRecord> items;
    public HashMap<Long, Boolean> selectionMap;

    /**
     * The same list object as items after construction, so clearing and refilling it in filter
     * changes what getCount and getItem return.
     */
    public List<ScreenRecord> filteredItems;
    /**
     * A copy of the initial items taken once; filter always searches this full snapshot, so
     * successive filters don't narrow each other.
     */
    public List<ScreenRecord> allItems;

    public BasePromoListAdapter(Context context, List<? extends ScreenRecord> items) {
        this.context = context;
        this.items = items;
        // The cast makes no copy, so filteredItems, items and the caller's list are one object,
        // and filter modifies the list the caller passed in.
        this.filteredItems = (List<ScreenRecord>)items;
        allItems = new ArrayList<ScreenRecord>(filteredItems);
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
        // The screen name must be a decimal long: "42" gives id 42, a null name gives -1, and a
        // non-numeric name throws NumberFormatException.
        return items.get(position).getScreenName() != null ? Long.parseLong(items.get(position).getScreenName()) : -1;
    }


    /**
     * Builds one selectable row: a horizontal wrapper with the icon and the stacked title and
     * subtitle, placed left of a checkbox pinned to the right edge. iconView, titleView, typeView
     * and checkBox are reassigned to this row's views.
     */
    public RelativeLayout createItemLayout() {

        final int sizePx = ViewUtils2.scaleToPx(5);

        // define the bounds of the item
        RelativeLayout item = new RelativeLayout(context);
        item.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Horizontal padding is 7 raw pixels, unscaled, while vertical padding uses the scaled 5.
        item.setPadding(7, sizePx, 7, sizePx);

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);

        // setup the icon
        LinearLayout iconContainer = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int iconPadding = ViewUtils2.scaleToPx(15);
        iconContainer.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        params.gravity = Gravity.CENTER;
        iconContainer.setLayoutParams(params);

        iconView = new ImageView(context);
        iconView.setId(ViewIds.ICON);
        iconContainer.addView(iconView);

        // setup the title

        LinearLayout title = new LinearLayout(context);
        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setPadding(sizePx, 0, sizePx, 0);
        title.setLayoutParams(params2);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(ViewIds.TITLE);
        titleView.setText("title");
        try {
            ViewCompat.setLayoutDirection(titleView, 0);
        } catch (Throwable e) {
            SdkLog.error(e.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiDefaults.darkTextColor));
        titleView.setTextSize(20);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(params3);

        title.addView(titleView);



        // setup the subtitle

        typeView = new TextView(context);
        typeView.setId(ViewIds.SUBTITLE);
        typeView.setPadding(0, sizePx / 2, 0, 0);
        typeView.setText("type");
        typeView.setTextColor(Color.parseColor(UiDefaults.scrimColor));
        typeView.setTextSize(12);

        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.ALIGN_BOTTOM, ViewIds.TITLE);
        typeView.setLayoutParams(params4);

        // Added after the title inside the vertical container, so it appears below it.
        title.addView(typeView);

        // assemble the item

        wrapper.addView(iconContainer);
        wrapper.addView(title);

        wrapper.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Forcing left-to-right makes ALIGN_PARENT_START below mean the left edge, matching the
        // checkbox pinned to the right; any Throwable here is logged and the build continues.
        try {
            item.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            item.setTextDirection(TextView.TEXT_DIRECTION_LTR);
        } catch (Throwable e) {
            SdkLog.error(e.getMessage());
        }

        // The wrapper ends at the checkbox, resolved through the CHECK id assigned below. The
        // margin set after setLayoutParams still takes effect, because the same params object is
        // changed before the row is laid out.
        layoutParams.addRule(RelativeLayout.LEFT_OF, ViewIds.CHECK);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        wrapper.setLayoutParams(layoutParams);
        layoutParams.setMargins(0, 0, sizePx, 0);


        item.addView(wrapper);

        // setup the checkbox

        checkBox = new AppCompatCheckBox(context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(ViewIds.CHECK);
        checkBox.setPadding(sizePx, sizePx, sizePx * 2, sizePx);
        RelativeLayout.LayoutParams layoutParamsFixed = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsFixed.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParamsFixed.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(layoutParamsFixed);

        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        // The checkbox takes no clicks or focus, so touches go to the list row and its checked
        // state changes only from code.
        checkBox.setClickable(false);

        // The first state set that matches wins, so an unchecked box gets the disabled color and a
        // checked box gets the button color.
        ColorStateList stateList = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_checked }, // unchecked
                        new int[] {  android.R.attr.state_checked }  // checked
                },
                new int[] {
                        Color.parseColor(UiDefaults.disabledColor), Color.parseColor(UiDefaults.buttonColor)
                }
        );
        CompoundButtonCompat.setButtonTintList(checkBox, stateList);

        item.addView(checkBox);

        return item;
    }

    /**
     * Picks the checked or unchecked icon URL and hands ImageCache a holder. If the holder's get()
     * returns null when the bitmap arrives, the bitmap is dropped. A null selected throws when it
     * is unboxed.
     */
    public void loadImage(ImageView view, Boolean selected) {

        WeakHolder<ImageView> holder = new WeakHolder<ImageView>(view) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView view = get();
                if (null != view) {
                    view.setImageBitmap(bitmap);
                }
            }
        };

        String url = selected ? SdkIcons.CHECKED_ICON : SdkIcons.UNCHECKED_ICON;
        ImageCache.getInstance().loadImage(url, holder);
    }


    public void filter(String text) {

        // The path is lower-cased with the same default locale, so its match ignores case; the
        // screen name is compared as is. Example: "HOME" becomes "home" and keeps a record whose
        // path is "/Home/Main". An empty text restores every item, and a null text throws.
        String pattern = text.toLowerCase(Locale.getDefault());
        List<ScreenRecord> filtered = new ArrayList<>();

        if (pattern.length() == 0) {
            filtered.addAll(allItems);
        } else {
            for (ScreenRecord item: allItems) {
                if ( (item.getPath() != null && item.getPath().toLowerCase(Locale.getDefault()).contains(pattern)) ||
                        String.valueOf(item.getScreenName()).contains(pattern)) {
                    filtered.add(item);
                }
            }
        }

        // When the new result equals the current list element by element, nothing changes and no
        // refresh is posted. Otherwise filteredItems, which is also items, is refilled in place.
        if (!filtered.equals(filteredItems)) {
            filteredItems.clear();
            filteredItems.addAll(filtered);
                // Posting to the main looper means notifyDataSetChanged runs on the UI thread
                // after filter returns, whichever thread called filter.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
        }
    }

    /**
     * Returns an oval, a scaled 23 on each side, filled with the given color; Color.parseColor
     * throws IllegalArgumentException for a string it can't parse.
     */
    public GradientDrawable createColorCircle(String color) {

        GradientDrawable colorCircle = new GradientDrawable();
        colorCircle.setShape(GradientDrawable.OVAL);

        int size = ViewUtils2.scaleToPx(23);
        colorCircle.setSize(size, size);
        colorCircle.setColor(Color.parseColor(color));

        return colorCircle;
    }

    /**
     * Builds a row like createItemLayout, but with only a title and a borderless "Show" button in
     * place of the subtitle and checkbox; it reassigns iconView, titleView and actionButton.
     */
    @SuppressLint("ResourceType")
    public RelativeLayout createPromotionLayout() {

        final int sizePx = ViewUtils2.scaleToPx(5);

        // define the bounds of the item
        RelativeLayout item = new RelativeLayout(context);
        item.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        item.setPadding(7, sizePx, 7, sizePx);

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);

        // setup the icon
        LinearLayout iconContainer = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int iconPadding = ViewUtils2.scaleToPx(15);
        iconContainer.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        params.gravity = Gravity.CENTER;
        iconContainer.setLayoutParams(params);

        iconView = new ImageView(context);
        iconView.setId(ViewIds.ICON);
        iconContainer.addView(iconView);

        // setup the title

        LinearLayout title = new LinearLayout(context);

        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setPadding(sizePx, 0, sizePx, 0);
        title.setLayoutParams(params2);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(ViewIds.TITLE);
        titleView.setText("promotion title");
        try {
            ViewCompat.setLayoutDirection(titleView, 0);
        } catch (Throwable e) {
            SdkLog.error(e.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiDefaults.darkTextColor));
        // Title size uses UiDefaults.maxLines, the same value the action button's text uses.
        titleView.setTextSize(UiDefaults.maxLines);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(params3);

        title.addView(titleView);

        // assemble the item

        wrapper.addView(iconContainer);
        wrapper.addView(title);

        wrapper.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        try {
            item.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            item.setTextDirection(TextView.TEXT_DIRECTION_LTR);
        } catch (Throwable e) {
            SdkLog.error(e.getMessage());
        }

        // The wrapper sits left of the action button, found through the ACTION id assigned below.
        layoutParams.addRule(RelativeLayout.LEFT_OF, ViewIds.ACTION);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        wrapper.setLayoutParams(layoutParams);
        layoutParams.setMargins(0, 0, sizePx, 0);

        // setup the action button

        actionButton = new Button(context);
        // Removing the background leaves only the primary-colored text visible.
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(Color.parseColor(UiDefaults.primaryColor));
        actionButton.setId(ViewIds.ACTION);
        actionButton.setPadding(sizePx, sizePx, sizePx * 2, sizePx );
        RelativeLayout.LayoutParams layoutParamsFixed = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsFixed.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParamsFixed.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        actionButton.setLayoutParams(layoutParamsFixed);
        actionButton.setFocusable(false);
        actionButton.setFocusableInTouchMode(false);
        // Like the checkbox, the button takes no clicks or focus, so touches reach the row.
        actionButton.setClickable(false);
        actionButton.setText("Show");
        actionButton.setTextSize(UiDefaults.maxLines);

        // The button is added before the wrapper; RelativeLayout resolves LEFT_OF by id rather
        // than by child order, so the wrapper still sits to its left.
        item.addView(actionButton);

        item.addView(wrapper);

        return item;
    }
}
