/*
 * Swipe-to-refresh listener bound to a panel; onRefresh does nothing, so a pull to refresh
 * triggers no action here.
 */
package abbi.io.abbisdk;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final BasePanel panel;

    public RefreshListener(BasePanel panel){
        this.panel = panel;
    }

    @Override
    public void onRefresh() {

    }
}
