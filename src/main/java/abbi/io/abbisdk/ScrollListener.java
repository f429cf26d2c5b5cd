/*
 * Adds each RecyclerView vertical scroll delta to the panel's accumulated offset and updates the
 * panel's scrolled state from that offset.
 */
package abbi.io.abbisdk;

import androidx.recyclerview.widget.RecyclerView;

import promo.AppUtils;

public class ScrollListener extends RecyclerView.OnScrollListener {
    public final BasePanel panel;

    public ScrollListener(BasePanel panel){
        this.panel = panel;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        panel.accumulateScroll(dy);
        // A panel at position 0 counts as scrolled once its offset exceeds scaleToPx(80); at any
        // other position, any positive offset counts.
        panel.updateScrollState(panel.getScrollOffset() > AppUtils.scaleToPx(panel.getPanelPosition() == 0 ? 80 : 0));

    }
}
