/*
 * Shows a carousel config's widgets as swipeable pages, optionally with dot indicators in a
 * TabLayout added to the parent, and reports slide changes to a CTA listener. Slide changes arrive
 * two ways: ViewPager's own onPageScrolled once a page settles, and a navigate-button broadcast
 * from EventBus that moves one page back or forward on the main thread. Both paths share
 * currentIndex, previousIndex and the per-slide view counts, and follow the same order: report the
 * slide being left, advance the indexes, bump the new slide's count, then write the index back to
 * the config and notify the listener. Indicator styling needs setTabLayout, which
 * onAttachedToWindow calls, before updateTabAlpha has anything to dim.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import app.promo.CarouselConfig;
import app.promo.ViewUtils;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CarouselViewPager extends ViewPager implements CtaProvider, EventBus.EventBusListener, ViewPager.OnPageChangeListener {
        /**
         * Page shown on attach, read from the config's current index; currentIndex still starts at
         * 0 and only moves when a page settles or a navigate broadcast arrives.
         */
        public int startPosition;
        public Integer currentIndex;
        /**
         * -1 means no slide has been left yet; it is what the listener receives as the previous
         * index for the first slide.
         */
        public Integer previousIndex = -1;
        public String layoutDirection;
        /**
         * Held weakly so the pager does not by itself keep the config reachable;
         * notifyCurrentSlide writes back only while it still is.
         */
        public WeakReference<CarouselConfig> dataRef;
        /**
         * One entry per widget, counting how many times that slide became current; slide 0 starts
         * at 1 because it is treated as shown at construction.
         */
        public ArrayList<Integer> slideViewCounts;
        public Boolean swipeEnabled;
        public CtaEventListener ctaListener;
        public Boolean showIndicators;
        public TabLayout tabLayout;

        public CarouselViewPager(Context context, String layoutDirection, CarouselConfig carouselData, CtaEventListener listener) {
            super(context);
            dataRef = new WeakReference<>(carouselData);
            this.layoutDirection = layoutDirection;
            this.swipeEnabled = carouselData.isSwipeEnabled();
            // A null widget list is treated as zero slides.
            int size = carouselData.getWidgets() != null ? carouselData.getWidgets().size() : 0;
            this.slideViewCounts = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                this.slideViewCounts.add(i, 0);
            }
            this.currentIndex = 0;
            // Subscribes to the navigate-button key that onBroadcast handles.
            EventBus.getInstance().register(this, "walkme.sdk.NAVIGATE_BUTTON_PRESSED");

            slideViewCounts.set(currentIndex, 1);
            showIndicators = carouselData.isShowIndicators();
            indicatorColor = carouselData.getIndicatorColor();
            startPosition = carouselData.getCurrentIndex();
            if (listener != null) {
                this.setCtaListener(listener);
            }
            // Pushes index 0 into the config and, when a listener was passed, gives it a first
            // onCtaHidden call with current 0, previous -1 and count 1 before any page change.
            notifyCurrentSlide();
        }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set start position for the iteration
        setCurrentItem(startPosition);

        // Set the layout rotation
        if (layoutDirection != null && layoutDirection.equals("rtl")) {
            setRotationY(180);
        }

        try {
            if(showIndicators){
                // The indicator bar is added as a sibling, so the parent must be a RelativeLayout;
                // any other parent throws a ClassCastException here, which the catch logs, and the
                // pager shows no indicators.
                ViewGroup container = (RelativeLayout) getParent();

                TabLayout tabLayout = new TabLayout(getContext());
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
                tabLayout.setSelectedTabIndicatorHeight(0);
                // The bar wraps its tabs, is 18 scaled pixels tall and sits centered at the
                // parent's bottom.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.scaleToPx(18));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                container.addView(tabLayout, layoutParams);
                // Passing true lets the TabLayout rebuild its tabs when the pager's adapter
                // changes, keeping one tab per page.
                tabLayout.setupWithViewPager(this, true);
                // Mirroring the bar like the pager keeps the first dot on the same side as the
                // first page.
                if (layoutDirection != null && layoutDirection.equals("rtl")) {
                    tabLayout.setRotationY(180);
                }
                setTabLayout(tabLayout);
            }
        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * With swipe disabled neither this method nor onTouchEvent takes the gesture, so touches go to
     * the page content and the pager never drags; pages then change only through setCurrentItem,
     * as in onBroadcast.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public Integer indicatorColor;

        /**
         * Restyles every tab into an 8 by 8 scaled oval with 4-pixel scaled margins, tinted with
         * indicatorColor when one is set, and shows position fully opaque and the rest at 0.4
         * alpha. The TabLayout's first child is taken as the strip holding the tab views; any
         * failure is only logged.
         */
        private void setTabLayoutIndicator(int position) {
            try {
                if(showIndicators && tabLayout != null){
                    ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);


                    Drawable outerCircle = new ShapeDrawable(new OvalShape());
                    Drawable outerCircle2 = new ShapeDrawable(new OvalShape());

                    if(indicatorColor != null){
                        outerCircle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                        outerCircle2.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                    }

                    for (int i = 0; i < ((ViewGroup) tabStrip).getChildCount(); i++) {
                        View v = ((ViewGroup) tabStrip).getChildAt(i);

                        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams( ViewUtils.scaleToPx(8), ViewUtils.scaleToPx(8));
                        layoutParams.setMargins(ViewUtils.scaleToPx(4), ViewUtils.scaleToPx(4), ViewUtils.scaleToPx(4), ViewUtils.scaleToPx(4));
                        v.setLayoutParams(layoutParams);

                        if (position == i) {
                            v.setAlpha(1);
                            v.setBackground(outerCircle);
                        } else {
                            v.setAlpha(0.4f);
                            v.setBackground(outerCircle2);
                        }
                    }
                }
            }
            catch (Exception e){
                Logger.error("Cant draw tab layout indicators");
            }
        }

        /**
         * Calls onCtaShown with whatever currentIndex holds at the time; both callers run it
         * before advancing, so the listener gets the slide being left, the slide before that, and
         * the left slide's view count.
         */
        public final void reportSlideChange() {

            if (ctaListener != null) {
                ctaListener.onCtaShown(currentIndex, previousIndex, slideViewCounts.get(currentIndex));
            }

        }

        /**
         * Changes only alpha, relying on the sizes and backgrounds that setTabLayoutIndicator
         * applied in setTabLayout.
         */
        public final void updateTabAlpha(int position) {
            try {
                if(showIndicators && tabLayout != null){
                    ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                    for (int i = 0; i < ((ViewGroup) tabStrip).getChildCount(); i++) {
                        View v = ((ViewGroup) tabStrip).getChildAt(i);


                        if (position == i) {
                            v.setAlpha(1);

                        } else {
                            v.setAlpha(0.4f);
                        }
                    }
                }
            }
            catch (Exception e){
                Logger.error("Cant update tab layout indicators");
            }
        }

        /**
         * Writes currentIndex back into the config so its current index follows the pager, then
         * calls onCtaHidden with the new current slide, the previous one and the new slide's
         * count.
         */
        public final void notifyCurrentSlide() {

            if (dataRef.get() != null) {
                dataRef.get().setCurrentIndex(currentIndex);
            }

            if (ctaListener != null) {
                ctaListener.onCtaHidden(currentIndex, previousIndex, slideViewCounts.get(currentIndex));
            }
        }
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            try{
                // ViewPager calls this repeatedly while scrolling; a zero offset means position is
                // fully settled, and comparing it with currentIndex keeps a settled page from
                // counting twice. Example: settling on slide 1 from slide 0 reports slide 0 with
                // previous -1 and count 1, then sets previous 0, current 1 and the count for slide
                // 1 to 1.
                if (position != currentIndex && positionOffset == 0) {


                    updateTabAlpha(position);
                    reportSlideChange();

                    previousIndex = currentIndex;
                    currentIndex = position;
                    slideViewCounts.set(currentIndex, slideViewCounts.get(currentIndex) + 1);
                    notifyCurrentSlide();

                }
            }
            catch (Exception e){
                Logger.printIfEnabled(e);
            }

        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onBroadcast(final String key, final Bundle bundle) {

            try {
                // A press moves one page, back if the bundle's Slide value is Previous and forward
                // for any other value.
                if (key.equals("walkme.sdk.NAVIGATE_BUTTON_PRESSED")) {


                    reportSlideChange();
                    // previousIndex is set now while currentIndex changes in the posted task, so
                    // until that task runs both hold the old slide.
                    previousIndex = currentIndex;

                    // Posting to the main looper keeps setCurrentItem and the indicator updates on
                    // the UI thread whichever thread delivers the broadcast.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // ViewPager clamps the target to the page range, so Previous on
                                // slide 0 stays on slide 0 and still increments its count.
                                setCurrentItem(bundle.getString("Slide").equals("Previous") ? getCurrentItem() - 1 : getCurrentItem() + 1);
                                // Reading getCurrentItem back, rather than the computed target,
                                // keeps currentIndex on the clamped page; when the scroll later
                                // settles there, onPageScrolled sees no change and adds no second
                                // count.
                                currentIndex = getCurrentItem();
                                updateTabAlpha(currentIndex);
                                slideViewCounts.set(currentIndex, slideViewCounts.get(currentIndex) + 1);
                                notifyCurrentSlide();
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        public void setCtaListener(CtaEventListener ctaEventListener) {
            this.ctaListener = ctaEventListener;
        }

        /**
         * Stores the bar created in onAttachedToWindow and applies the dot styling with the first
         * tab selected, whichever page is current.
         */
        public void setTabLayout(TabLayout tabLayout) {
            this.tabLayout = tabLayout;

            setTabLayoutIndicator(0);
        }

        /**
         * These return constants; the pager carries no promotion or CTA value of its own.
         */
        public String getPromotionId() {
            return "";
    }

    @Override
    public String getCta() {
        return "";
    }

    @Override
    public long getCtaId() {
        return 0;
    }

}
