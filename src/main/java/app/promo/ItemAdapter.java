/*
 * getView fills one row per ScreenRecord and reuses recycled rows. The shared widget fields of the
 * base adapter are repointed at whichever row is being filled before the record's path, category
 * and state are written into it.
 */
package app.promo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import abbi.io.abbisdk.SdkLogger;

import java.util.List;

/**
 * List adapter for the captured elements: each row shows the element's name and category, with
 * the icon telling whether it is enabled. Rows have no check box.
 */
public class ItemAdapter extends BasePromoListAdapter {

    public ItemAdapter(Context context, List<? extends ScreenRecord> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                convertView = createItemLayout();
            } else {
                // A recycled row is searched by id, so the fields point at its widgets rather than
                // at the last row built.
                titleView = (TextView) convertView.findViewById(ViewIds.TITLE);
                typeView = (TextView) convertView.findViewById(ViewIds.SUBTITLE);
                iconView = (ImageView) convertView.findViewById(ViewIds.ICON);
            }

            ScreenRecord record = (ScreenRecord) getItem(position);
            if (titleView != null) {
                titleView.setText(record.getPath());
            }
            if (typeView != null) {
                typeView.setText(record.getCategory());
            }
            if (iconView != null) {
                // Green when the record is visited, red otherwise.
                iconView.setImageDrawable(createColorCircle(record.isVisited() ? "#FF00EB97" : "#FFFF6060"));
            }
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
        }

        return convertView;
    }
}
