/*
 * Pages a list of widgets for a ViewPager, building each page's view on demand through
 * WidgetFactory2 with the shared campaign, layout params and CTA listener. The returned view is
 * itself the page key, so isViewFromObject compares by identity and destroyItem removes that same
 * view.
 */
package abbi.io.abbisdk;

import promotion.Campaign;

import app.promo.Widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class StepPagerAdapter extends PagerAdapter {

    public Context context;
    public List<Widget> items;
    public Campaign campaign;
    public RelativeLayout.LayoutParams layoutParams;
    public CtaProvider.CtaEventListener listener;
    public String direction;

    public StepPagerAdapter(Context context, List<Widget> items, Campaign campaign, RelativeLayout.LayoutParams layoutParams, CtaProvider.CtaEventListener ctaListener, String direction) {
        this.context = context;
        this.items = items;
        this.campaign = campaign;
        this.layoutParams = layoutParams;
        this.listener = ctaListener;
        this.direction = direction;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = WidgetFactory2.createComponentView(context, campaign, items.get(position), layoutParams, listener);
        if (v != null) {
            // For "rtl" each page is turned 180 degrees around the Y axis, which mirrors it
            // horizontally.
            if (direction != null && direction.equals("rtl"))
                v.setRotationY(180);
            container.addView(v);
        }
        // When the factory returns null, a blank view that is never added to the container is
        // returned as the key, so the pager still gets a non-null object.
        return (v != null) ? v : new View(context);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
