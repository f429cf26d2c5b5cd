/*
 * Shows a tooltip popup for a campaign step, anchored on a host view or on an element region. The
 * constructor starts a 100 ms timer that watches the host view's window position. Once the view
 * stops moving, the timer switches to the main thread and applies the step's components: tooltip
 * components build a popup through showTooltip, buildTooltip and showPopup, and mask components
 * apply a style. The popup field holds the shown popup, which later callbacks move, re-point,
 * show, hide or release. Touch, swipe, scroll and found callbacks decide when the overlay
 * dismisses or cancels, and hide tears down both the timer and the popup.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import app.promo.ActionHost;
import app.promo.AppDefinition;
import app.promo.ScreenData;
import app.promo.StyleParser;
import app.promo.TranslationManager;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;
import app.promo.Widget;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class TooltipView extends BaseOverlayView implements EdgeViews.EdgeListener {

    /**
     * Edge that carries the arrow; stays TOP unless buildTooltip reads another edge name from
     * styleConfig2's extra text.
     */
    public EdgeViews.Edge arrowPosition = EdgeViews.Edge.TOP;
    /**
     * Number of consecutive polls in which the host view's window position did not change; written
     * only from the timer thread.
     */
    public int stableCount =0;
    /**
     * Popup built by showPopup; null before that and after hide.
     */
    public EdgeViews.EdgeAwareView popup;
    /**
     * Cancelled and set to null by stopTimer, so stopping more than once does nothing.
     */
    public Timer pollTimer;


    /**
     * Creates the tooltip overlay and polls the host view until its position is stable.
     */
    public TooltipView(Context context, RelativeLayout.LayoutParams resizeParams, Campaign campaign, CtaProvider.CtaEventListener listener) {
        super(context, resizeParams, campaign, listener);
        setBackgroundColor(Color.TRANSPARENT);
        final ActionHost actionHost = (ActionHost) adConfig;
        AppDefinition appConfig = ActivityTracker.getInstance().getAppConfig();
        // With accessibility enabled, a click event on the host view dismisses the tooltip, so
        // activating the element through a screen reader also clears it.
        if (appConfig!=null && appConfig.isAccessibilityEnabled()){
            if(hostView!=null) {
                hostView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                        super.onPopulateAccessibilityEvent(host, event);
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                            dismiss();
                        }
                    }
                });
            }
        }
        // The timer runs on its own background thread, so the UI work below is posted to the main
        // looper.
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try{
                    // wait until the location stayed the same for several polls, which means the animation has completed ( or the view is static )
                    if(hostView==null){
                        return;
                    }
                    int[] currentLocation = ViewUtils.getLocationInWindow(hostView);
                    // Any movement resets the count to 0. The tooltip is shown once the count
                    // passes 3, that is after four polls in a row that each equal the previous
                    // reading: at least about 400 ms without movement at the 100 ms period.
                    stableCount = currentLocation[0] == lastLocation[0] && currentLocation[1]== lastLocation[1] ? stableCount + 1 : 0;
                    // Stored after the comparison so the next poll compares against this reading.
                    lastLocation[0] = currentLocation[0]; lastLocation[1] = currentLocation[1];
                    if(stableCount >3){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // stable enough. lets show the tips
                                applyTooltips();
                                // Uses the step's animation style when there is one, otherwise the
                                // host's default style.
                                styleConfig = adItem!=null && adItem.getAnimation()!=null ? adItem.getAnimation() : actionHost.getDefaultStyle();

                                show(styleConfig);
                            }
                        });
                        // Cancelled right after posting, so the show is posted only once;
                        // cancelling inside a running TimerTask still lets the current run finish.
                        stopTimer();
                    }
                }
                catch (Exception e){
                    Logger.error(e.toString());
                }
            }
        }, 100, 100);
        // 1 is ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES, so accessibility services treat the
        // overlay as important.
        ViewCompat.setImportantForAccessibility(TooltipView.this,1);
    }

    /**
     * A touch inside the tooltip area dismisses it, or moves editor focus to the host view when
     * editor focus is enabled (web views excluded). It returns false so the touch also reaches the
     * views below. A touch outside cancels the flow only when the current step's element is set to
     * dismiss on any tap, and returns backgroundSet.
     */
    @Override
    public boolean handleTouchDown(View source, MotionEvent ev) {
        if(isTouchInside(ev)){
            if(editorFocusEnabled){
                if(hostView!=null && !(hostView instanceof WebView)){
                    requestEditorFocus(hostView);
                }
            }else {
                dismiss();
            }
            return false; // let this propagate
        }
        else{
            Step selectedActivity = ((ActionHost)adConfig).getCurrentStep();
            if(selectedActivity!=null && selectedActivity.getElement()!=null && selectedActivity.getElement().isDismissOnAnyTap()){
                notifyCancel();
            }
        }
        return backgroundSet;
    }

    /**
     * Builds the popup for canvas idx of the step. With accessible content enabled, a container is
     * created and the first text widget supplies only the style, because buildTooltip uses no text
     * when a container is given. Otherwise the first widget supplies both text and style.
     */
    public final void showTooltip(Step selectedActivity, int idx){

        if(styleConfig2!=null) {
            styleConfig2.setSelected("false"); // reset selection before the new popup
        }

        ScreenData canvasObject = selectedActivity.getCanvasObjects().get(idx);
        // A missing canvas ends the call without building a popup.
        if(canvasObject==null){
            return;
        }

        RoundedContainer container = null;
        Widget widget = null;
        AppDefinition appConfig = ActivityTracker.getInstance().getAppConfig();
        // with accessible content enabled the popup gets a container and only the first text widget is shown as text
        if(appConfig!=null && appConfig.isAccessibleContentEnabled()){
            container = createContainer(getContext());
            if(canvasObject.getWidgets()!=null) {
                for (final Widget obj : canvasObject.getWidgets()) {
                    if (obj.getType().equals("text")) {
                       widget = obj;
                       break; // only show the first text
                    }
                }
            }
            buildTooltip(canvasObject.getStyle(),widget,container);
            return;
        }

        if(canvasObject.getWidgets()!=null){
             // only show the first one
            widget = canvasObject.getWidgets().get(0);
        }
        buildTooltip(canvasObject.getStyle(),widget,container);

    }

    /**
     * INVISIBLE rather than GONE, so the popup keeps its layout space while hidden; nothing
     * happens before a popup exists.
     */
    public final void setPopupVisible(Boolean visible){
        if(popup!=null){
            popup.setVisibility(visible ? View.VISIBLE :View.INVISIBLE);
        }
    }


    /**
     * Resolves the text and style for the popup, then hands everything to showPopup. With no
     * container and a widget, the widget text is translated, and the translation is used when it
     * is non-empty, otherwise the widget's default text. With a container the text stays null. Any
     * failure while parsing or building is caught and logged, and no popup is shown.
     */
    public final void buildTooltip(JSONObject canvasObject, Widget widget, RoundedContainer container){
        boolean hasContainer = container != null;
        String textData = !hasContainer && widget!=null ? widget.getTextData() : null;
        if (!hasContainer && widget!=null){
            // look up a translation for the widget text
            String localText = TranslationManager.getInstance().translate(textData, "text");
            // if there is a local text, use it over the default
            textData = TextUtils.isEmpty(localText) ? widget.getDefaultText() : localText;
        }
        try {
            // With no widget, the canvas style is parsed as the widget style too, so both sides of
            // each fallback read the same data.
            ElementStyle widgetStyleParsed = StyleParser.parse(widget!=null ? widget.getStyleData() : canvasObject);
            ElementStyle canvasStyleParsed = StyleParser.parse(canvasObject);

            // values missing from the widget style fall back to the canvas style
            int maxElevation = widgetStyleParsed.getElevation() != 0 ? widgetStyleParsed.getElevation() : canvasStyleParsed.getElevation() != 0 ? Math.min(canvasStyleParsed.getElevation(), 60) : (int)0.0;
            double maxFontSize = widgetStyleParsed.getFontSize() != 0 ? widgetStyleParsed.getFontSize() : canvasStyleParsed.getFontSize() != 0 ? canvasStyleParsed.getFontSize() : 0.0;
            // For colour, label, gradient and shadow a value counts as missing when it is null;
            // for elevation and font size, when it is zero.
            Integer maxTextColor = widgetStyleParsed.resolveColor() != null ? widgetStyleParsed.resolveColor() : canvasStyleParsed.resolveColor() != null ? canvasStyleParsed.resolveColor() : null;
            String maxLabel = widgetStyleParsed.getLabel() != null ? widgetStyleParsed.getLabel() : canvasStyleParsed.getLabel() != null ? canvasStyleParsed.getLabel() : null;

            if(styleConfig2!=null && !TextUtils.isEmpty(styleConfig2.getExtraText())){
                // The extra text is upper-cased and must name an Edge constant; any other text
                // makes valueOf throw, the catch below logs it, and no popup is built.
                arrowPosition = EdgeViews.Edge.valueOf(styleConfig2.getExtraText().toUpperCase());
            }

            ElementStyle.GradientStyle maxFillGradient = widgetStyleParsed.getFillGradient() != null ? widgetStyleParsed.getFillGradient() : canvasStyleParsed.getFillGradient() != null ? canvasStyleParsed.getFillGradient() : null;
            ElementStyle.ShadowStyle maxDropShadow = widgetStyleParsed.getDropShadow() != null ? widgetStyleParsed.getDropShadow() : canvasStyleParsed.getDropShadow() != null ? canvasStyleParsed.getDropShadow() : null;

            // Load custom font if available
            Typeface maxFontFamily = WidgetFactory2.loadTypeface(getContext(), widgetStyleParsed);
            if (maxFontFamily == null) {
                maxFontFamily = WidgetFactory2.loadTypeface(getContext(), canvasStyleParsed);
            }

            // width and height come from the canvas style, relative to the usable screen size
            android.graphics.Point screen = ViewUtils2.getUsableScreenSize();
            int width = ActivityProvider.parseDimension("width", canvasStyleParsed.getWidthSpec() , screen.x);
            int height = ActivityProvider.parseDimension("height", canvasStyleParsed.getHeightSpec(), screen.y);

            // The maximum width of styleConfig2 is passed on as the arrow gap; null when there is
            // no styleConfig2.
            Integer arrowGap = styleConfig2!=null ? styleConfig2.getMaxWidth() : null;
            showPopup(hasContainer, textData,  maxElevation, maxTextColor, maxFontSize, maxLabel, container, maxFontFamily, arrowGap, maxFillGradient, maxDropShadow, width, height);

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Builds and attaches the popup. With no current activity, the listener is told the flow is
     * complete and nothing is shown. The anchor is the host view, else the anchor host's view; an
     * active target element instead supplies a region from its frame and no anchor view.
     */
    public final void showPopup(boolean hasContainer,String message, int maxElevation, Integer maxTextColor, double maxFontSize, String maxLabel, RoundedContainer contentView,  Typeface maxFontFamily, Integer arrowGap, ElementStyle.GradientStyle maxFillGradient, ElementStyle.ShadowStyle maxDropShadow, int width, int height){
        if(ActivityTracker.getInstance().getCurrentActivity()==null){
            if(listener!=null){
                listener.onComplete();
            }
            return;
        }

        final ActionHost actionHost = (ActionHost) adConfig;
        View anchorView = hostView;
        Rect bounds = null;
        if(anchorView == null){
            // without a host view, fall back to the view of the anchor host
            if(actionHost.getAnchorHost() !=null){
                anchorView = actionHost.getAnchorHost().getAnchorView();
            }
        }
        View popupAnchor = anchorView;
        if(actionHost.getTargetElement()!=null && actionHost.getTargetElement().isActive()){
            ElementDescription eb = actionHost.getTargetElement().getElementBounds();
            RectF regionRect = eb!=null ? eb.getFrame() : null;
            // The float frame is rounded to whole pixels; with no frame the bounds stay an empty
            // rect.
            bounds = new Rect(); if(regionRect!=null) { regionRect.round(bounds); };
            // targeted elements don't anchor on a view. the region will be the anchor
            popupAnchor = null;

        }else if(anchorView!=null){
            bounds = ViewUtils2.getViewRect(anchorView);

        }
        // When a topmost view exists and an anchor view is known, the bounds are replaced by the
        // anchor's global visible rect shifted into root-view coordinates, also when a target
        // element had set the region. Example: a rect with top 500 and a root view at window y 100
        // ends with top 400.
        if(anchorView!=null && bounds!=null && ViewUtils2.hasTopmostView()){
            // recalculate the bounds relative to the root view
            anchorView.getGlobalVisibleRect(bounds);
            Activity ctx =  ActivityTracker.getInstance().getCurrentActivity();
            if(ctx!=null){
                View rootView = ViewUtils2.getRootView();
                if(rootView==null) {
                    View decorView = ctx.getWindow().peekDecorView();
                    if (decorView != null) {
                        rootView = decorView.findViewById(android.R.id.content);
                    }
                }
                if(rootView!=null) {
                    int[] posInWindow = ViewUtils.getLocationInWindow(rootView);
                    bounds.left -= posInWindow[0]; bounds.right -= posInWindow[0];
                    bounds.top -= posInWindow[1]; bounds.bottom -= posInWindow[1];
                    popupAnchor = null; // set view to null afterwards, since we are keeping the region updated
                }
            }
        }
        Activity ctx = ActivityTracker.getInstance().getCurrentActivity();
        if(ctx!=null ){
            // dismiss on tap follows the last component of the current step
            boolean shouldDismiss = true;
            // With no current step or no component list, the default of true is kept.
            if(actionHost.getCurrentStep()!=null && actionHost.getCurrentStep().getComponents()!=null ){
                int idx = actionHost.getCurrentStep().getComponents().size()-1;
                shouldDismiss = actionHost.getCurrentStep().getComponents().get(idx).isHideOnTap();
            }
            // Attached only when an activity exists; otherwise popup keeps whatever value it had
            // before.
            popup = EdgeViews.attach(ctx,
                    new EdgeViews.Builder(101)
                            .withContent(hasContainer?contentView:null) // only set view if container is defined
                            .withAnchor(popupAnchor, arrowPosition, arrowGap)
                            .withBounds(bounds)
                            .setTouchable(false)
                            .setDismissOnTap(shouldDismiss)
                            .withPadding(actionHost.getSafeAreaOffset())
                            .withTitle(message)
                            .withTypeface(maxFontFamily)
                            .withElevation(maxElevation)
                            .withTextSize(maxFontSize)
                            .withLabel(maxLabel)
                            .withTextColor(maxTextColor)
                            .withDuration(300)
                            .setAnimated(true)
                            .withZIndex(actionHost.getAnchorHost() !=null ? actionHost.getAnchorHost().getAnchorIndex() : 0)
                            .withListener(this)
                            .withGradient(maxFillGradient)
                            .withShadow(maxDropShadow)
                            .withWidth(width)
                            .withHeight(height)
                            .build()
            );
        }

        // Uses the step's animation style when there is one, otherwise the host's default style.
        styleConfig = adItem!=null ? adItem.getAnimation() : null;
        styleConfig = styleConfig!=null ? styleConfig : actionHost.getDefaultStyle();
        // since layout has completed, lets show the tooltip
        if(ctx!=null) {
            // Binding is posted to the UI thread, so it runs after the current task and binds this
            // overlay to whatever popup is set at that time.
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (popup != null) {
                        popup.bindView(TooltipView.this, styleConfig);
                    }
                }
            });
        }
    }

    /**
     * Walks the step's components in order, each pointing to a canvas by id. Tooltip components
     * build a popup, mask components apply the parsed canvas style, and other types are ignored.
     * An exception is logged and ends the loop, skipping the remaining components.
     */
    public final void applyTooltips(){
        try {
            if(adItem==null){
                return;
            }
            for (final ActionRef selComp : adItem.getComponents()) {
                int canvasId = selComp.getCanvasId();
                ScreenData canvasObject = adItem.getCanvasObjects().get(canvasId);
                if(canvasObject==null){
                    continue; // if no data is set, then just continue to the next object
                }

                // Parsed for every component, though only the mask case uses it.
                ElementStyle style =  StyleParser.parse(canvasObject.getStyle());

                switch (selComp.getType()) {

                    case COMPONENT_TYPE_TOOLTIP:
                        showTooltip(adItem, canvasId );
                        break;
                    case COMPONENT_TYPE_MASK:
                        applyStyle(style );
                        break;
                }
            }
        }
        catch (Exception e){
            Logger.error(e.toString());
        }
    }

    public final void stopTimer(){
        if(pollTimer!=null){
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Stops polling so a hidden overlay cannot show a tooltip later, then dismisses and releases
     * the popup and drops the reference; a failure there is logged.
     */
    @Override
    public void hide() {
        super.hide();
        stopTimer();
        try {
            if(popup!=null) {
                popup.dismiss();
                popup.release();
                popup = null;
            }
        }
        catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onRemoved() {

    }

    @Override
    public void onClicked() {
    }

    /**
     * A swipe is handled like a touch down on the host view, so it can dismiss or cancel just as a
     * tap does.
     */
    @Override
    public void onSwipe(MotionEvent ev) {
        handleTouchDown(hostView, ev);
    }

    /**
     * Passes the offset straight to the popup, if one exists.
     */
    @Override
    public void onOffsetChanged(int x, int y) {
        if(popup!=null) {
            popup.setOffset(x, y);
        }
    }

    @Override
    public void onRegionChanged(RectF updated) {
        // point the tooltip at the updated region
        if(updated==null){
            return;
        }
        if(popup!=null) {
            // The float edges are truncated to ints rather than rounded: a left edge of 10.7
            // becomes 10.
            popup.setRegion(new Rect((int) updated.left, (int) updated.top, (int) updated.right, (int) updated.bottom));
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);
        // hide the popup while the content has no focus
        setPopupVisible(hasFocus);
    }

    /**
     * Routes the inherited dismiss2 to a cancel notification.
     */
    @Override
    public void dismiss2(){
        notifyCancel();
    }

    /**
     * Typed input can move the element, so the popup follows its new frame.
     */
    @Override
    public void onInputValue(ElementDescription elementBounds) {
        super.onInputValue(elementBounds);
        onRegionChanged(elementBounds.getFrame());
    }

    // dismiss the tooltip if the associated element is not an input
    @Override
    public void onScrolled(ElementDescription region) {
        super.onScrolled(region);
        if(sourceRegion!=null && !sourceRegion.isInput()) {
            // The key comes from the step element's uuid, else from the source region's key, else
            // is an empty string. Unregistering first stops further element callbacks to this
            // overlay before it dismisses.
            String elemKey = adItem!=null && adItem.getElement() != null  ? adItem.getElement().getUuid() : sourceRegion.getElemKey();
            elemKey = elemKey!=null ? elemKey : "";
            ElementBridge.getInstance().unregisterElement(elemKey,this);
            dismiss();
        }
    }

    /**
     * For an input region whose step element is marked keyboard-enter-next, the found event
     * records that the editor action is done and dismisses the tooltip; in any other case layout
     * is flagged as suppressed.
     */
    @Override
    public void onFound(ElementDescription elementBounds) {
        super.onFound(elementBounds);
        if(sourceRegion!=null && adItem!=null && sourceRegion.isInput() && adItem.getElement()!=null && adItem.getElement().isKeyboardEnterNext()){
            editorActionDone = true;
            dismiss();
        }else {
            layoutSuppressed = true;
        }
    }

}
