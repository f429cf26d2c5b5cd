/*
 * Feeds a fixed list of widgets to a RecyclerView. Each position is built as its own view type, so
 * every widget gets a fully built view when its holder is created, and binding does nothing.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.promo.Widget;
import promotion.Campaign;

import java.util.List;

public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemViewHolder> {
    public List<Widget> items;
    public Context context;
    public Campaign viewFactory;
    public RelativeLayout.LayoutParams layoutParams;
    public CtaProvider.CtaEventListener callback;


    public ItemsAdapter(Context context, List<Widget> items, Campaign viewFactory, RelativeLayout.LayoutParams layoutParams, CtaProvider.CtaEventListener callback) {

        this.context = context;
        this.viewFactory = viewFactory;
        this.layoutParams = layoutParams;
        this.callback = callback;
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType equals the position (see getItemViewType), so it indexes the widget that should
        // be built here.
        View view = WidgetFactory2.createComponentView(context, viewFactory, items.get(viewType), layoutParams, callback);
        return new ItemViewHolder(view);

    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every item a distinct view type, so a holder built for one
        // widget is never reused for another.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public ItemViewHolder(View view) {
            super(view);
            this.rootView = view;

        }
    }
}
