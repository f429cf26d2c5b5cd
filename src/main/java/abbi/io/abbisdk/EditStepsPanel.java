/*
 * Builds the editing variant of the base panel: a footer menu whose discard and save actions
 * forward to the EditListener, an oval icon on the highlight colour, the title "EDITING" and type
 * 1. Step results passed to onResult() are ignored.
 */
package abbi.io.abbisdk;

import app.promo.ViewUtils;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import promotion.Campaign;
import app.promo.SdkIcons;
import app.promo.UiDefaults;
import app.promo.ViewUtils2;

import java.util.ArrayList;
import java.util.List;

public class EditStepsPanel extends BasePanel {
    public EditListener listener;

    public EditStepsPanel(Context context, Campaign campaign, EditListener listener, boolean landscape) {
        super(context, campaign, listener, landscape);
        this.listener = listener;

        List<PromptBanner.MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new PromptBanner.MenuItem2("DISCARD EDITS", SdkIcons.discardImageUrl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discarding closes the menu through dismissMenu(), while saving below calls
                // hide(false) instead; both act on the panel before the listener is notified.
                dismissMenu();
                if (EditStepsPanel.this.listener != null)
                    EditStepsPanel.this.listener.onDiscardEdits();
            }
        }));

        menuItems.add(new PromptBanner.MenuItem2("SAVE ALL EDITS", SdkIcons.saveImageUrl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(false);
                if (EditStepsPanel.this.listener != null)
                    EditStepsPanel.this.listener.onSaveAll();
            }
        }));

        // The footer goes into the inherited field and is attached only when the base constructor
        // has created contentLayout.
        footer = createMenu(context, menuItems);

        if (contentLayout != null)
            contentLayout.addView(footer);
    }

    public interface EditListener extends PanelListener {
        void onSaveAll();

        void onDiscardEdits();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getMainTitle() {
        return "EDITING";
    }

    @Override
    public ImageView createIcon(Context context) {
        ImageView icon = new ImageView(context);
        // The icon image is loaded by URL into the view; the oval background below makes it a
        // round coloured badge.
        ViewUtils.loadImageIntoView(ViewUtils2.scaleToPx(1), SdkIcons.editPanelIconUrl, icon);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor(UiDefaults.highlightColor));
        ViewUtils2.setBackground(icon, background);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return icon;
    }

    /**
     * Empty, so step results reported to this panel change nothing on screen.
     */
    @Override
    public void onResult(int stepNumber, String summary) {

    }
}
