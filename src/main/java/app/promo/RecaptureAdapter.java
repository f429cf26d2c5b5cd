/*
 * Renders a list of screen records as rows. Each row shows the record's path, an icon chosen by
 * its visited flag, and an action button that reads recapture or is hidden, depending on the flag
 * given at construction.
 */
package app.promo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import abbi.io.abbisdk.SdkLogger;

import java.util.List;

public class RecaptureAdapter extends BasePromoListAdapter {
    public boolean showRecapture;

    public RecaptureAdapter(Context context, List<? extends ScreenRecord> _items, boolean _showRecapture) {
        super(context, _items);
        showRecapture = _showRecapture;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // New rows come from createPromotionLayout. Recycled rows re-read their views into the
            // shared titleView, iconView and actionButton fields so those point at this row.
            if (convertView == null) {
                convertView = createPromotionLayout();
            } else {
                titleView = (TextView) convertView.findViewById(ViewIds.titleText);
                iconView = (ImageView) convertView.findViewById(ViewIds.iconImage);
                actionButton = (Button) convertView.findViewById(ViewIds.actionButton);
            }

            final ScreenRecord sr = (ScreenRecord)items.get(position);
            loadImage(iconView, sr.isVisited());

            if (titleView != null) {
                titleView.setText(sr.getPath());
            }

            if (actionButton != null) {
                if (showRecapture) {
                    actionButton.setText("recapture");
                } else {
                    // INVISIBLE hides the button but keeps its space in the layout.
                    actionButton.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
        }

        return convertView;
    }
}
