/*
 * Builds a power-mode menu on top of PromptBanner: a two-item footer for app info and exit, and a
 * two-by-two grid of new-capture, captured-items, preview and simulate tiles. Each click first
 * calls dismiss() and then the matching PowerModeListener callback, when a listener is set. The
 * editable flag, fixed at construction, decides whether the new-capture tile is clickable and
 * whether the preview tile reads "PREVIEW & EDIT". The grid's layout params depend on the
 * inherited landscape flag and are set both when the grid is built and again in relayout().
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.promo.SdkIcons;
import app.promo.UiDefaults;
import app.promo.ImageCache;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;

import java.util.ArrayList;
import java.util.List;

public class PowerModeMenu extends PromptBanner {

    //region // -------- Interfaces --------

    public interface PowerModeListener extends PromptBanner.DismissListener {
        void onAppInfo();
        void onNewCapture();
        void onCapturedItems();
        void onPreview();
        void onSimulate();
        void onExitPowerMode();
    }

    //endregion

    //region // -------- Members --------

    public PowerModeListener listener;
    /**
     * Holds the tile grid; it stays null until buildMenu runs, which is why relayout() checks it.
     */
    public LinearLayout contentLayout2;
    /**
     * Read by buildMenu when the tiles are made, so changing it afterwards does not change the
     * grid.
     */
    public boolean editable;

    //endregion

    //region // -------- Views Construct --------

    public PowerModeMenu(Context ctx, PowerModeListener dl, boolean editable) {
        // super(ctx, dl) runs first, so the inherited contentLayout, subtitleView and bottomLayout
        // are whatever the superclass set; each is null-checked before use here.
        super(ctx, dl);

        // Requests all six tile icons up front with a null holder, before any tile view asks
        // ImageCache for the same URLs.
        preloadImages();

        // listener is read only at click time, but editable is read inside buildMenu, so this
        // assignment must stay ahead of the buildMenu call below.
        this.listener = dl;
        this.editable = editable;

        // The footer items are turned into views by the inherited createMenu; like the grid tiles,
        // both dismiss before notifying the listener.
        List<MenuItem2> toggleContent = new ArrayList<>();
        toggleContent.add(new MenuItem2("APP INFO", SdkIcons.appInfoImage, new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                dismiss();
                if (listener != null) listener.onAppInfo();
            }
        }));
        toggleContent.add(new MenuItem2("EXIT POWER MODE", SdkIcons.exitPowerModeImage, new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                dismiss();
                if (listener != null) listener.onExitPowerMode();
            }
        }));
        footer = createMenu(ctx, toggleContent);
        if (contentLayout != null)
            contentLayout.addView(footer);

        // Shows the app name from AppSession as the subtitle when the superclass provides a
        // subtitle view.
        if (subtitleView != null)
            subtitleView.setText(AppSession.getInstance().getAppName());

        buildMenu(ctx);
    }

    //endregion

    //region // -------- Override Methods --------

    @Override
    public String getMainTitle() {
        return "POWER MODE";
    }

    /**
     * Draws the power-mode image over an oval background in UiDefaults.primaryColor; CENTER_INSIDE
     * scales the image down to fit the view without cropping it.
     */
    @Override
    public ImageView createIconView(Context ctx) {
        ImageView infoIcon = new ImageView(ctx);
        ViewUtils.loadImageIntoView(ViewUtils2.scaleToPx(1), SdkIcons.powerModeIcon, infoIcon);

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.OVAL);
        shapeDrawable.setColor(Color.parseColor(UiDefaults.primaryColor));
        ViewUtils2.setBackground(infoIcon, shapeDrawable);

        infoIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return infoIcon;
    }

    /**
     * After the superclass relayout, this recomputes the grid's params with the same rules
     * buildMenu uses, so the two blocks must be changed together. In landscape the grid fills its
     * parent with scaled top and bottom margins of 20; in portrait its height is 86 percent of the
     * usable screen width, so a width of 1080 gives (int) 928.8 = 928.
     */
    @Override
    public void relayout() {
        super.relayout();

        if (contentLayout2 != null) {
            RelativeLayout.LayoutParams contentParams;
            if (landscape) {
                contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                contentParams.topMargin = ViewUtils2.scaleToPx(20);
                contentParams.bottomMargin = ViewUtils2.scaleToPx(20);
            }
            else {
                float v = ViewUtils2.getUsableScreenSize().x * .86f;
                contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)v);
                contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentParams.topMargin = ViewUtils2.scaleToPx(36);
            }
            contentParams.leftMargin = ViewUtils2.scaleToPx(15);
            contentParams.rightMargin = ViewUtils2.scaleToPx(15);
            contentLayout2.setLayoutParams(contentParams);
        }
    }

    //endregion

    //region // -------- Additional Views --------

    public final LinearLayout createRow(Context ctx, List<MenuItem2> actions) {
        // Each tile has width 0 and weight 1, so tiles split the row width equally; the row has
        // height 0 and weight 1, so the two rows buildMenu adds split the grid height equally.
        // SHOW_DIVIDER_MIDDLE draws dividers only between tiles, not at the row's ends.
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);

        for (MenuItem2 action : actions) {
            row.addView(createItemView(ctx, action.getText(), action.getImageUrl(), action.getListener()));
        }
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#7f7f7f"));
        row.setDividerDrawable(cd);
        row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        rowParams.weight = 1;
        row.setLayoutParams(rowParams);

        return row;
    }

    /**
     * Builds one tile: a scaled 140 by 114 box holding the label, centered in a parent that also
     * holds the icon. A null listener marks the tile as disabled: the label and icon are drawn at
     * half alpha and no click handler is set.
     */
    public final RelativeLayout createItemView(Context ctx, String sTitle, final String sImgUrl, View.OnClickListener listener) {
        RelativeLayout parent = new RelativeLayout(ctx);

        RelativeLayout child = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(140), ViewUtils2.scaleToPx(114));
        childParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(child, childParams);

        TextView label = new TextView(ctx);
        label.setText(sTitle);
        label.setTextColor(Color.parseColor("#202225"));
        if (listener == null) label.setAlpha(.5f);
        label.setTextSize(13);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = ViewUtils2.scaleToPx(80);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        child.addView(label, labelParams);

        final ImageView imageView = new ImageView(ctx);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The icon is added to the outer parent rather than the box, so its position follows the
        // parent's top edge, not the box's centering.
        imageParams.topMargin = ViewUtils2.scaleToPx(26);
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parent.addView(imageView, imageParams);

        // When the cache reports the bitmap ready, the holder sets it only if get() still returns
        // the image view.
        WeakHolder<ImageView> holder = new WeakHolder<ImageView>(imageView) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView imageView = get();
                if (imageView != null)
                    imageView.setImageBitmap(bitmap);
            }
        };
        ImageCache.getInstance().loadImage(sImgUrl, holder);
        if (listener == null) imageView.setAlpha(.5f);

        // Only the inner box receives clicks, so taps on the tile's area outside the box do
        // nothing.
        if (listener != null)
            child.setOnClickListener(listener);

        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        parentParams.weight = 1;
        parent.setLayoutParams(parentParams);

        return parent;
    }

    public final void preloadImages() {
        ImageCache.getInstance().loadImage(SdkIcons.newCaptureImage, null);
        ImageCache.getInstance().loadImage(SdkIcons.capturedItemsImage, null);
        ImageCache.getInstance().loadImage(SdkIcons.previewImage, null);
        ImageCache.getInstance().loadImage(SdkIcons.simulateImage, null);

        ImageCache.getInstance().loadImage(SdkIcons.appInfoImage, null); // App Info
        ImageCache.getInstance().loadImage(SdkIcons.exitPowerModeImage, null); // Exit power mode
    }

    /**
     * Builds the two grid rows and adds them to bottomLayout. The cnt list is reused: createRow
     * turns its items into views at once, so clearing it after the first row leaves that row
     * intact.
     */
    public final void buildMenu(Context ctx)
    {
        List<MenuItem2> cnt = new ArrayList<>();
        // In read-only mode the new-capture tile gets a null listener, which createItemView shows
        // dimmed and unclickable.
        cnt.add(new MenuItem2("NEW CAPTURE", SdkIcons.newCaptureImage, editable ? new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                dismiss();
                if (listener != null) listener.onNewCapture();
            }
        } : null));
        cnt.add(new MenuItem2("CAPTURED ITEMS", SdkIcons.capturedItemsImage, new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                dismiss();
                if (listener != null) listener.onCapturedItems();
            }
        }));
        LinearLayout row1 = createRow(ctx, cnt);
        cnt.clear();

        // Only the label depends on editable; the preview tile stays clickable either way.
        final String sRight = (editable) ? "PREVIEW & EDIT" : "PREVIEW";
        cnt.add(new MenuItem2(sRight, SdkIcons.previewImage, new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                dismiss();
                if (listener != null) listener.onPreview();
            }
        }));
        cnt.add(new MenuItem2("SIMULATE", SdkIcons.simulateImage, new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                dismiss();
                if (listener != null) listener.onSimulate();
            }
        }));
        LinearLayout row2 = createRow(ctx, cnt);

        contentLayout2 = new LinearLayout(ctx);
        contentLayout2.setOrientation(LinearLayout.VERTICAL);
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#7f7f7f"));
        contentLayout2.setDividerDrawable(cd);
        contentLayout2.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        contentLayout2.addView(row1);
        contentLayout2.addView(row2);

        RelativeLayout.LayoutParams contentParams;
        if (landscape) {
            contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            contentParams.topMargin = ViewUtils2.scaleToPx(20);
            contentParams.bottomMargin = ViewUtils2.scaleToPx(20);
        }
        else {
            float v = ViewUtils2.getUsableScreenSize().x * .86f;
            contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)v);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            contentParams.topMargin = ViewUtils2.scaleToPx(36);
        }
        contentParams.leftMargin = ViewUtils2.scaleToPx(15);
        contentParams.rightMargin = ViewUtils2.scaleToPx(15);

        // Without a bottomLayout the grid is built but not attached here; relayout() still updates
        // its params.
        if (bottomLayout != null)
            bottomLayout.addView(contentLayout2, contentParams);
    }

    //endregion

}
