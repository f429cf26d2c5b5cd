/*
 * Binds each screen record to a list row: the path as title, the category as type, a coloured
 * circle for visited state, and a checkbox driven by a shared map from screen id to selection
 * flag.
 */
package app.promo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.HashMap;
import java.util.List;

public class PromoListAdapter extends BasePromoListAdapter {

    public PromoListAdapter(Context context, List<? extends ScreenRecord> list, HashMap<Long,Boolean> selectionMap)  {
        super(context, list);
        this.selectionMap = selectionMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null)
            row = createItemLayout();
        else {
            // The view fields belong to the adapter, not the row, so for a recycled row they are
            // pointed at that row's children before binding.
            titleView = (TextView) row.findViewById(ViewIds.title);
            this.typeView = (TextView) row.findViewById(ViewIds.type);
            this.iconView = (ImageView)row.findViewById(ViewIds.icon);
            this.checkBox = (AppCompatCheckBox) row.findViewById(ViewIds.checkbox);
        }
        ScreenRecord myItem = items.get(position);
        if (titleView != null) {
            titleView.setText(myItem.getPath());
        }

        if (typeView != null) {
            typeView.setText(myItem.getCategory());
        }

        if (iconView != null) {
            // Visited and unvisited records get circles of two different ARGB colours.
            if (myItem.isVisited()) {
                iconView.setImageDrawable(createColorCircle("#FF00EB97"));
            }
            else
                iconView.setImageDrawable(createColorCircle("#FFFF6060"));
        }

        if (selectionMap != null && checkBox != null) {
            // The screen name must parse as a decimal long; otherwise parseLong throws
            // NumberFormatException out of getView.
            Long screenId = Long.parseLong(myItem.getScreenName());
            // Checked only when the map holds TRUE for the id; a missing entry, null or false
            // unchecks, which also clears state left on a recycled row.
            if (selectionMap.containsKey(screenId) && selectionMap.get(screenId) != null && selectionMap.get(screenId)) {
                checkBox.setChecked(true);
            } else
                checkBox.setChecked(false);
        }
        return row;
    }
}
