/*
 * Builds the preview variant of the base panel, which toggles contentLayout between two views: a
 * footer with refresh and stop actions, and a step-info layout showing the current step's number
 * and text. onResult() picks the view: a real step fills and shows the info layout, while -1 or a
 * null summary brings back the footer. The inherited logo button opens a themed popup for
 * previewing another campaign or changing the campaign language. The button is hidden whenever
 * step info is shown, so the popup is reachable only in footer mode. Popup icons are fetched once
 * at construction and reused on every opening, and updateLayout() re-applies the orientation sizes
 * chosen in createPreviewLayout().
 */
package abbi.io.abbisdk;

import app.promo.ViewUtils;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import promotion.Campaign;
import app.promo.SdkIcons;
import app.promo.UiDefaults;
import app.promo.ImageCache;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;
import res.Styles;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PreviewStepPanel extends BasePanel {
    /**
     * switchLayout() attaches either this layout or footer to contentLayout and detaches the
     * other.
     */
    public RelativeLayout previewLayout;
    /**
     * Value TextViews inside the step-info rows, not the rows themselves; createPreviewLayout()
     * assigns them.
     */
    public TextView stepTextView, stepNumberView;
    /**
     * Filled asynchronously from the image cache and used only as icon sources for the popup menu.
     */
    public ImageView languageIcon, previewIcon;
    public PreviewListener listener;
    /**
     * The popup currently shown, kept so a new one can replace it and dismissMenu() can close it.
     */
    public PopupMenu menu;
    /**
     * Separator on the info layout's left edge, shown only in landscape.
     */
    public View divider;

    public PreviewStepPanel(Context context, Campaign campaign, PreviewListener listener, boolean landscape) {
        super(context, campaign, listener, landscape);
        this.listener = listener;
        List<PromptBanner.MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new PromptBanner.MenuItem2("REFRESH CAMPAIGN", SdkIcons.refreshImageUrl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh hides the panel with hide(true) before notifying, while stop uses
                // hide(false).
                hide(true);
                if (PreviewStepPanel.this.listener != null)
                    PreviewStepPanel.this.listener.onRefreshCampaign();
            }
        }));

        menuItems.add(new PromptBanner.MenuItem2("STOP PREVIEW", SdkIcons.stopImageUrl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(false);
                if (PreviewStepPanel.this.listener != null)
                    PreviewStepPanel.this.listener.onStopPreview();
            }
        }));

        footer = createMenu(context, menuItems);

        // Built after the footer so switchLayout(false) can attach the footer and keep the info
        // layout detached from the start.
        previewLayout = createPreviewLayout(context);
        switchLayout(false);
        // Needs logoButton from the base constructor; setupMenuButton() does nothing when it is
        // null.
        setupMenuButton();
        languageIcon = new ImageView(context);
        previewIcon = new ImageView(context);
        // get() can return null if the view is gone before the bitmap arrives, and the bitmap is
        // then dropped. Until loading completes, getDrawable() on these views returns null and the
        // popup items show no icon.
        ImageCache.getInstance().loadImage(SdkIcons.languageImageUrl, new WeakHolder<ImageView>(languageIcon) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView view = get();
                if (view != null)
                    view.setImageBitmap(bitmap);
            }
        });
        ImageCache.getInstance().loadImage(SdkIcons.previewImageUrl, new WeakHolder<ImageView>(previewIcon) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView view = get();
                if (view != null)
                    view.setImageBitmap(bitmap);
            }
        });
    }

    public interface PreviewListener extends PanelListener {
        void onStopPreview();

        void onRefreshCampaign();

        void onChangeLanguage();

        void onPreviewAnother();
    }

    @Override
    public ImageView createIcon(Context context) {
        ImageView icon = new ImageView(context);
        ViewUtils.loadImageIntoView(ViewUtils2.scaleToPx(1), SdkIcons.previewPanelIconUrl, icon);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor(UiDefaults.successColor));
        ViewUtils2.setBackground(icon, background);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return icon;
    }

    public final RelativeLayout createPreviewLayout(Context context) {
        RelativeLayout previewLayout = new RelativeLayout(context);
        // Landscape: 240 by 64 scaled units, centred vertically with a 48-unit right margin.
        // Portrait: full width and 72 units tall at the bottom. Both align right. updateLayout()
        // repeats these values, so change both together.
        RelativeLayout.LayoutParams layoutParams = landscape ? new RelativeLayout.LayoutParams(ViewUtils2
                .scaleToPx(240), ViewUtils2.scaleToPx(64)) : new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, ViewUtils2.scaleToPx(24 * 3));

        if (landscape) {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.rightMargin = ViewUtils2.scaleToPx(48);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        previewLayout.setLayoutParams(layoutParams);

        // These locals are the row containers and shadow the fields of the same name; the fields
        // receive the value TextViews further down.
        RelativeLayout stepNumberView = new RelativeLayout(context);
        RelativeLayout stepTextView = new RelativeLayout(context);
        TextView tvStepNumberTitle = new TextView(context);
        tvStepNumberTitle.setText("STEP #:");
        tvStepNumberTitle.setTextColor(Color.parseColor("#aabed2"));
        tvStepNumberTitle.setTextSize(13);
        // Ids come from the inherited counter and are needed because the RIGHT_OF and BELOW rules
        // below refer to sibling views by id.
        tvStepNumberTitle.setId(nextId++);
        int tvStepNumberTitleId = tvStepNumberTitle.getId();
        RelativeLayout.LayoutParams llTvStepNumberTitle = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(80),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        llTvStepNumberTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        llTvStepNumberTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llTvStepNumberTitle.leftMargin = ViewUtils2.scaleToPx(16);
        stepNumberView.addView(tvStepNumberTitle, llTvStepNumberTitle);
        TextView tvStepTextTitle = new TextView(context);
        tvStepTextTitle.setText("TEXT:");
        tvStepTextTitle.setTextColor(Color.parseColor("#aabed2"));
        tvStepTextTitle.setTextSize(13);
        tvStepTextTitle.setId(nextId++);
        int tvStepTextTitleId = tvStepTextTitle.getId();
        // Reuses the number label's params, so both labels are top-left, 80 units wide with a
        // 16-unit left margin, each in its own row.
        stepTextView.addView(tvStepTextTitle, llTvStepNumberTitle);
        TextView tvStepNumber = new TextView(context);
        tvStepNumber.setTextColor(Color.parseColor("#202225"));
        tvStepNumber.setTextSize(15);
        RelativeLayout.LayoutParams llTvStepNumber = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(200),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        llTvStepNumber.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Placed right of its label, so the value starts 16 + 80 = 96 units from the row's left
        // edge.
        llTvStepNumber.addRule(RelativeLayout.RIGHT_OF, tvStepNumberTitleId);
        stepNumberView.addView(tvStepNumber, llTvStepNumber);
        this.stepNumberView = tvStepNumber;
        TextView tvStepText = new TextView(context);
        tvStepText.setTextColor(Color.parseColor("#202225"));
        tvStepText.setTextSize(15);
        RelativeLayout.LayoutParams llTvStepText = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(200),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        llTvStepText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        llTvStepText.addRule(RelativeLayout.RIGHT_OF, tvStepTextTitleId);
        stepTextView.addView(tvStepText, llTvStepText);
        this.stepTextView = tvStepText;
        RelativeLayout.LayoutParams llStepNumberView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewUtils2.scaleToPx(24));
        llStepNumberView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        llStepNumberView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        previewLayout.addView(stepNumberView, llStepNumberView);
        // The row needs its id before getId() is read for the BELOW rule on the next row.
        stepNumberView.setId(nextId++);
        RelativeLayout.LayoutParams llStepTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewUtils2.scaleToPx(24));
        // The text row sits 8 units below the 24-unit number row, so the content is 24 + 8 + 24 =
        // 56 units tall, within 64 in landscape and 72 in portrait.
        llStepTextView.addRule(RelativeLayout.BELOW, stepNumberView.getId());
        llStepTextView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llStepTextView.topMargin = ViewUtils2.scaleToPx(8);
        previewLayout.addView(stepTextView, llStepTextView);
        View verticalDivide = new View(context);
        verticalDivide.setBackgroundColor(Color.parseColor("#7f7f7f"));
        RelativeLayout.LayoutParams lpVerticalDiv = new RelativeLayout.LayoutParams(ViewUtils2
                .scaleToPx(1), RelativeLayout.LayoutParams.MATCH_PARENT);
        lpVerticalDiv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpVerticalDiv.addRule(RelativeLayout.CENTER_VERTICAL);
        previewLayout.addView(verticalDivide, lpVerticalDiv);
        divider = verticalDivide;
        // Initial visibility follows orientation; updateLayout() refreshes it later.
        verticalDivide.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
        return previewLayout;
    }

    public final void setupMenuButton() {
        View logButton = logoButton;
        if (logButton != null) {
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Closes any popup still showing before a new one replaces the field.
                        if (menu != null)
                            menu.dismiss();

                        Context context = getContext();
                        // A new theme with the popup style gives the popup its look without
                        // altering the context's own theme.
                        Resources.Theme theme = context.getResources().newTheme();
                        theme.applyStyle(Styles.popupMenuTheme, false);
                        menu = new PopupMenu(
                                new ContextThemeWrapper(context, theme), v
                        );
                        // Item ids 0 and 1 are what the click listener switches on; keep them in
                        // step with the cases below.
                        menu.getMenu().add(0, 0, 0, "Preview Another Campaign").setIcon(previewIcon.getDrawable());
                        menu.getMenu().add(0, 1, 0, "Change Campaign Language").setIcon(languageIcon.getDrawable());
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (listener != null) {
                                    // Any item click first hides the panel and popup through
                                    // dismissMenu(); with no listener the click is consumed and
                                    // nothing else happens.
                                    dismissMenu();
                                    switch (item.getItemId()) {
                                        case 0:
                                            listener.onPreviewAnother();
                                            break;
                                        case 1:
                                            listener.onChangeLanguage();
                                            break;
                                    }
                                }
                                return true;
                            }
                        });

                        // Menu icons are hidden by default; enable them through the menu's hidden setter
                        if (menu.getMenu() instanceof MenuBuilder) {
                            try {
                                // If the method is missing or cannot be invoked, the error is
                                // logged and the popup still opens, only without icons.
                                Method method = menu.getMenu().getClass().getDeclaredMethod(
                                        "setOptionalIconsVisible", boolean.class);
                                method.setAccessible(true);
                                method.invoke(menu.getMenu(), true);
                            } catch (Exception e) {
                                SdkLog.error(e.getMessage());
                            }
                        }
                        menu.show();
                    } catch (Exception e) {
                        // Any failure building the popup is logged and the click does nothing
                        // further.
                        SdkLog.error("failed to config menu " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void onResult(int stepNumber, String summary) {
        boolean mainObjectFond = false;

        // Example: onResult(3, "Tap here") shows "3" and "Tap here" in the info layout and hides
        // the logo button; onResult(-1, "x") restores the footer and the logo.
        if (stepNumber != -1 && summary != null) {
            mainObjectFond = true;
            updateStepInfo(stepNumber, summary);
        }
        switchLayout(mainObjectFond);
    }

    @Override
    public void onLayout(Point currentLocation) {
        super.onLayout(currentLocation);
    }

    @Override
    public void dismissMenu() {
        // Hides the panel with hide(false) as well as closing the popup, so every popup item click
        // also hides the panel.
        super.hide(false);
        if (menu != null)
            menu.dismiss();
    }

    @Override
    public String getMainTitle() {
        return "PREVIEWING";
    }

    @Override
    public void reset() {
        super.reset();
        // After a reset the panel is back in footer mode with the logo button visible.
        switchLayout(false);
    }

    public final void updateStepInfo(int number, String text) {
        if (previewLayout != null) {
            if (stepNumberView != null)
                stepNumberView.setText(String.format("%d", number));
            if (stepTextView != null)
                stepTextView.setText(text);
        }
    }

    public final void switchLayout(boolean isPreviewCampaign) {
        View view2Add = isPreviewCampaign ? previewLayout : footer;
        View view2Remove = isPreviewCampaign ? footer : previewLayout;
        // Detaches the view from whichever parent currently holds it, not only from contentLayout.
        if (view2Remove != null && view2Remove.getParent() != null) {
            ViewGroup parent = (ViewGroup) view2Remove.getParent();
            parent.removeView(view2Remove);
        }

        // Adding only views without a parent lets repeated calls with the same flag do nothing,
        // since addView throws for a view that already has a parent.
        if (contentLayout != null && view2Add != null && view2Add.getParent() == null) {
            contentLayout.addView(view2Add);
        }

        // Hiding the logo in info mode keeps the popup out of reach while step info is shown.
        if (logoButton != null)
            logoButton.setVisibility(isPreviewCampaign ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void updateLayout() {
        // Params are rebuilt from the current landscape flag with the same values as
        // createPreviewLayout().
        super.updateLayout();
        if (previewLayout != null) {
            RelativeLayout.LayoutParams lpPrevitView = null;
            if (landscape) {
                lpPrevitView = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(240),
                        ViewUtils2.scaleToPx(64));
                lpPrevitView.addRule(RelativeLayout.CENTER_VERTICAL);
                lpPrevitView.rightMargin = ViewUtils2.scaleToPx(48);
            } else {
                lpPrevitView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        ViewUtils2.scaleToPx(24 * 3));
                lpPrevitView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            lpPrevitView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            previewLayout.setLayoutParams(lpPrevitView);
        }
        if (divider != null)
            divider.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
    }
}
