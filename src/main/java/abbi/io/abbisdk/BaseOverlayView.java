/*
 * Shows an overlay over a target view for a promotion step and ends the step when the user acts on
 * that target. The constructor reads the step, style and target from the campaign and registers
 * the overlay with the element bridge, the touch dispatcher, the keyboard listener and the
 * target's view-tree observer. Callbacks from those sources (pre-draw, touch, focus, keyboard,
 * editor action, detach) decide whether to move the highlight, to dismiss by reporting the step's
 * CTA through the listener, or to close. hide() undoes the registrations and puts back the
 * editor's original listeners, and subclasses supply the touch-down and geometry handling.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.promo.ActionHost;
import app.promo.AppDefinition;
import app.promo.UiDefaults;
import app.promo.ElementStep;
import app.promo.HighlightOverlay;
import app.promo.SpotlightDrawable;
import app.promo.StyleParser;
import app.promo.TaskExecutors;
import app.promo.TouchSimulator;
import app.promo.ViewTarget;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public abstract class BaseOverlayView extends PromotionBaseView implements View.OnTouchListener, TextView.OnEditorActionListener, KeyboardVisibilityListener.KeyboardToggleListener, ViewTreeObserver.OnPreDrawListener, ElementBridge.ElementListener, SwipeDismissTracker.SwipeListener {

    /**
     * Static entry point used by the delayed close runnable, so that the close runs against the
     * overlay instance that scheduled it.
     */
    public static void closeFromCallback(BaseOverlayView view) {
        view.handleClose();
    }

    public CtaProvider.CtaEventListener actionCallback;

    /**
     * Starts true and turns false only once the soft keyboard has been seen open;
     * onToggleSoftKeyboard dismisses on a keyboard hide only while this is false, so a hide that
     * comes before any show is ignored.
     */
    public boolean layoutSuppressed;
    /**
     * Set before dismiss() in onEditorAction, so the focus-lost, click and keyboard-hide handlers
     * do not dismiss the same step a second time.
     */
    public boolean editorActionDone;
    public View hostView;
    public ElementDescription sourceRegion;
    /**
     * Last known screen position of hostView as {x, y}; onPreDraw compares it against the current
     * position to find how far the target moved, and onRemoved adds it to the region centre.
     */
    public int[] lastLocation = new int[2];
    /**
     * Height from the layout params given at construction, used as the fallback height when the
     * keyboard closes and no root view height is available.
     */
    public final int originalHeight;
    public WeakReference<RoundedContainer> containerRef;
    public WeakReference<TextView.OnEditorActionListener> editorActionListenerRef;
    public WeakReference<View.OnFocusChangeListener> focusChangeListenerRef;
    public SpotlightDrawable pendingAnimation;
    public View.OnAttachStateChangeListener attachStateListener;
    public SwipeDismissTracker gestureHelper = null;
    public Step adItem;
    public Campaign adConfig;
    public boolean editorFocusEnabled = false;
    public boolean fullScreenMode;
    public boolean backgroundSet;
    public ElementStyle styleConfig2;

    /**
     * The campaign is cast to ActionHost without a check, so it must implement that interface or
     * construction throws.
     */
    public BaseOverlayView(Context context, RelativeLayout.LayoutParams params, Campaign creative, CtaProvider.CtaEventListener listener) {
        super(context, params);
        // Suppressed until the keyboard is first shown; see onToggleSoftKeyboard.
        layoutSuppressed = true;
        originalHeight = params.height;

        this.actionCallback = listener;
        adConfig = creative;
        ActionHost host = (ActionHost) creative;
        adItem = host.getStep();

        if (host.getHighlightOverlay() != null)
            hostView = host.getHighlightOverlay().getTargetView();

        fullScreenMode = ViewUtils2.hasTopmostView();

        // Target tracking is set up only when the highlight overlay yields a target view; without
        // one there is no detach close, no pre-draw tracking, no bridge registration and no swipe
        // tracker.
        if (hostView != null) {
            lastLocation = ViewUtils.getLocationOnScreen(hostView);
            attachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // When the target leaves the window the overlay closes itself 50 ms later
                    // through the target's own message queue.
                    scheduleDelayedClose(v);
                }
            };
            hostView.addOnAttachStateChangeListener(attachStateListener);
            hostView.getViewTreeObserver().addOnPreDrawListener(this);

            // element bridge
            try {

                // The bridge is used only for a resolved element description with bounds; the step
                // element's uuid takes precedence over the region's, and a null uuid is registered
                // as an empty string, matching the keys used to unregister later.
                if (host.getElementDescription() != null && host.getElementDescription().isResolved()) {

                    sourceRegion = host.getElementDescription().getBounds();
                    if (sourceRegion != null) {
                        String uuid = null;
                        if (adItem != null && adItem.getElement() != null)
                            uuid = adItem.getElement().getUuid();
                        else
                            uuid = sourceRegion.getUuid();
                        if (adItem != null && adItem.getElement() != null)
                            sourceRegion.setInputAutoFocus(adItem.getElement().isInputAutoFocus());

                        // Any exception during registration is swallowed, so the overlay still
                        // shows without bridge callbacks.
                        ElementBridge.getInstance().registerElement(uuid == null ? "" : uuid, sourceRegion, hostView, this);
                    }
                }

            } catch (Exception ex) {
            }
        }

        // Touches reach this view through the dispatcher listener below, and direct touches reach
        // onTouch.
        TouchDispatcher.getInstance().addListener(touchListener);
        setOnTouchListener(this);

        styleConfig2 = null;
        if (adItem != null) {
            JSONObject element = adItem.getPromotionStyle();
            if (element != null) {
                styleConfig2 = StyleParser.parse(element);
            }

            if (adItem.getElement() != null)
                editorFocusEnabled = adItem.getElement().isInputStep();

            // Keeps any animation style already set by the superclass; otherwise takes the step's
            // animation, then the host's.
            if (styleConfig == null) {
                styleConfig = adItem.getAnimation();
                if (styleConfig == null)
                    styleConfig = host.getAnimation();
            }

        }

        AppDefinition appDef = ActivityTracker.getInstance().getAppConfig();

        boolean shouldRequestFocus = false;
        // A per-campaign focus setting overrides the app-level one; only when the campaign gives
        // none is the app config used, and a missing app config means no focus request.
        if (creative.getRequestFocus() != null)
            shouldRequestFocus = creative.getRequestFocus();
        else
            shouldRequestFocus = appDef != null && appDef.isFocusRequested();

        try {
            boolean isAccessibilityEnabled = (appDef != null && appDef.isAccessibilityEnabled());
            // If the accessibility state is null, equals throws and the exception is logged, so no
            // focus is requested.
            if (isAccessibilityEnabled && shouldRequestFocus && UserData.getInstance().getAccessibilityState().equals("enabled")) {
                // Skips taking accessibility focus for an interactive campaign whose step is an
                // input step, leaving focus to the target's editor instead.
                if ((adConfig.isInteractive() ? (ActionHost) adConfig : null) == null || !editorFocusEnabled) {
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        } catch (Exception ex) {
            SdkLog.error("can't requestfocus in accessibility" + ex.getMessage());
        }


        if (creative.isInteractive()) {
            if (styleConfig2 != null) {
                if (!TextUtils.isEmpty(styleConfig2.getPosition())) {
                    // Any value other than "top" (in any case) becomes "bottom", so for example
                    // "Middle" turns into "bottom".
                    styleConfig2.setPosition(styleConfig2.getPosition().equalsIgnoreCase("top") ? "top" : "bottom");
                } else {
                    // no position given: place at the bottom
                    if (TextUtils.isEmpty(styleConfig2.getAnchor())) {
                        styleConfig2.setPosition("bottom");
                    }
                }

            }
        }

        // Registered against a weak reference to whichever activity is current when the overlay is
        // built; removed in hide().
        KeyboardVisibilityListener.addToggleListener(new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity()), this);

        if (editorFocusEnabled) {
            focusEditText(hostView);
        }

        if (hostView != null) {
            if (adItem != null) {
                if (adItem.getElement() != null && adItem.getElement().isSwipeStep()) {
                    // The swipe tracker needs both a target view and a swipe step;
                    // onDispatchedTouch feeds it events only while both hold.
                    gestureHelper = new SwipeDismissTracker(adItem.getElement().getSwipeSensitivity(), adItem.getElement().getSwipeDirection(), hostView, this);
                }
            }
        }

    }

    /**
     * Called only for input steps; finds an EditText inside the target, optionally focuses it and
     * shows the keyboard, then swaps in this overlay's editor and focus listeners, keeping the old
     * ones so hide() can restore them.
     */
    public final void focusEditText(View hostView) {
        try {
            View view = ViewUtils2.findChildOfType(EditText.class, hostView);
            if (view instanceof EditText) {
                EditText editor = (EditText) view;
                // set focus input state
                boolean editorFocusEnabled = (adConfig instanceof ActionHost && adItem != null && adItem.getElement() != null && adItem.getElement().isInputAutoFocus());
                if (editorFocusEnabled) {
                    editor.requestFocus();
                    // keyboard showup
                    // get activity
                    Activity activity = editor.getContext() instanceof Activity ? (Activity) editor.getContext() : ActivityTracker.getInstance().getCurrentActivity();
                    if (activity != null) {
                        // Asks the window to show the soft input when it gains focus;
                        // SHOW_IMPLICIT below only requests the keyboard and the system may
                        // decline.
                        activity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                        // get applicationcontext
                        Context context = SdkCore.getOrCreateApplication();
                        if (context != null) {
                            // get keyboard service
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                // show keyboard
                                imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                }

                // keep the original listeners and set our own
                editorActionListenerRef = new WeakReference<>(ViewUtils2.getOnEditorActionListener2(editor));
                focusChangeListenerRef = new WeakReference<>(ViewUtils2.getOnFocusChangeListener(editor));
                editor.setOnEditorActionListener(this);
                editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Losing focus ends the step only when the step says focus loss advances
                        // it and no editor action has already dismissed it.
                        if (!hasFocus && BaseOverlayView.this.editorFocusEnabled && adItem != null && adItem.getElement() != null && adItem.getElement().isFocusLostNext()) {
                            if (!editorActionDone)
                                dismiss();
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    // closes the overlay shortly after the view went away
    public void scheduleDelayedClose(View v) {
        // With a null view nothing is scheduled, so retryClose is a no-op once hide() has cleared
        // hostView.
        if (v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeFromCallback(BaseOverlayView.this);
                }
            }, 50);
        }
    }

    /**
     * Subclasses decide what an ACTION_DOWN on the overlay does and whether it is consumed;
     * onTouch returns their result.
     */
    public abstract boolean handleTouchDown(View v, MotionEvent event);

    /**
     * Returns false when there is no target or on any exception, which makes onTouch consume the
     * touch for swipe steps.
     */
    public boolean isTouchInside(MotionEvent event) {
        try {
            if (hostView == null)
                return false;
            else {
                // Uses view-local coordinates when ViewUtils2 reports an offset view and raw
                // screen coordinates otherwise, and compares them with the resolved element bounds
                // if present, else with the target's global visible rectangle.
                boolean offset = ViewUtils2.isViewOffset();
                int x = (int) (offset ? event.getX() : event.getRawX());
                int y = (int) (offset ? event.getY() : event.getRawY());

                WMElementDescription desc = ((ActionHost) adConfig).getElementDescription();
                if (desc != null && desc.isResolved()) {
                    ElementDescription bounds = desc.getBounds();
                    if (bounds != null) {
                        return bounds.getRect().contains(x, y);
                    }
                }
                Rect bounds = new Rect();
                hostView.getGlobalVisibleRect(bounds);
                return bounds.contains(x, y);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public void notifyCancel() {
        // Reports the fixed CTA id -1 with the cancel action string and the campaign id.
        if (actionCallback != null)
            actionCallback.onCtaSelected(-1, "abbi://cancel", adConfig.getId());
    }

    /**
     * Ends the step by reporting the step element's CTA; the view itself is not hidden here, which
     * is left to the listener.
     */
    public void dismiss() {
        try {
            ActionHost ad = (ActionHost) adConfig;
            // Unregisters from the bridge only when the host uses it and a region was registered,
            // using the same uuid choice as the constructor.
            if (ad != null && ad.usesElementBridge() && sourceRegion != null) {
                String uuid = null;
                if (adItem != null && adItem.getElement() != null)
                    uuid = adItem.getElement().getUuid();
                else
                    uuid = sourceRegion.getUuid();
                if (uuid == null)
                    uuid = "";
                ElementBridge.getInstance().unregisterElement(uuid, this);
            }
            // Detaching the touch listener stops onTouch from consuming or forwarding further
            // touches.
            setOnTouchListener(null);
        } catch (Exception ex) {

        }
        if (actionCallback != null) {
            ElementStep element = adItem != null ? adItem.getElement() : null;
            if (element != null)
                actionCallback.onCtaSelected(element.getCtaId(), element.getCta(), adConfig.getId());
        }
    }

    public void retryClose() {
        scheduleDelayedClose(hostView);
    }

    /**
     * A skippable step in an interactive campaign reports its CTA; otherwise the inherited
     * listener is told the overlay is complete. A null actionCallback makes the first branch
     * throw, and the exception is silently dropped.
     */
    public final void handleClose() {
        try {
            if (adConfig != null && adConfig.isInteractive() && adItem != null && adItem.getElement() != null && adItem.getElement().isSkippable()) {
                ElementStep element = adItem != null ? adItem.getElement() : null;
                actionCallback.onCtaSelected(element.getCtaId(), element.getCta(), adConfig.getId());
            } else if (listener != null)
                listener.onComplete();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRemoved() {
        // Runs only on the main thread, since it injects a touch into the view hierarchy.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                if (sourceRegion != null) {
                    RectF region = sourceRegion.getRect();
                    // The region is relative to the target's last screen position, so a region
                    // centred at (50, 20) with lastLocation (100, 300) taps at (150, 320).
                    float centerX = region.centerX() + lastLocation[0];
                    float centerY = region.centerY() + lastLocation[1];
                    TouchSimulator.simulateTap(ViewUtils2.getFrontRootView(), centerX, centerY);
                }
            } catch (Exception ex) {
                SdkLog.error(ex.getMessage());
            }
        }
    }

    @Override
    public void onFound(ElementDescription region) {
    }

    /**
     * Receives the dispatched touches; a View cannot take them itself, since its own
     * onTouchEvent returns a boolean.
     */
    public final TouchDispatcher.TouchListener touchListener = new TouchDispatcher.TouchListener() {
        @Override
        public void onEnabledChanged(boolean isEnabled) {
            BaseOverlayView.this.onEnabledChanged(isEnabled);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            onDispatchedTouch(event);
        }
    };

    /**
     * Re-checks on another executor whether a skippable step can still be shown when the
     * dispatcher's enabled state changes; the value itself is not used.
     */
    public void onEnabledChanged(boolean value) {
        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                ElementStep element = adItem != null ? adItem.getElement() : null;
                if (element != null && element.isSkippable()) {
                    boolean shouldSkip;

                    // A target that is detached, gone from the window or no longer parented to
                    // this overlay makes the step skipped at once.
                    if (hostView != null && hostView.getWindowVisibility() != View.GONE && getParent() != null) {
                        shouldSkip = false;
                        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                        if (activity != null) {
                            // While the target is still attached, the step is skipped only when
                            // the locator returns a target that has no view; a null result, or no
                            // current activity, keeps the step.
                            ViewTarget target = ViewFinder.locateElement(new WeakReference<>(activity), element, false, false);
                            if (target != null && target.getView() == null)
                                shouldSkip = true;
                        }
                    } else {
                        shouldSkip = true;
                    }
                    if (shouldSkip && adItem != null && actionCallback != null) {
                        // The step is marked skipped before the CTA is reported, so the step
                        // counts as finished.
                        adItem.getLaunchInfo().setSkipped(true);
                        actionCallback.onCtaSelected(element.getCtaId(), element.getCta(), adConfig.getId());
                    }
                }
            }


        });
    }

    @Override
    public void onClicked() {
        // A click on a clickable bridged element dismisses only for steps that advance on focus
        // loss and only if an editor action has not already done so.
        if (sourceRegion != null && sourceRegion.isClickable()) {
            if (adItem != null && adItem.getElement() != null && adItem.getElement().isFocusLostNext() && !editorActionDone) {
                dismiss();
            }
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Gaining focus does nothing; losing it unregisters from the bridge and then finishes the
        // step the same way handleClose does, including the throw when actionCallback is null.
        if (!hasFocus) {
            if (sourceRegion != null) {
                String uuid = null;
                if (adItem != null && adItem.getElement() != null)
                    uuid = adItem.getElement().getUuid();
                else
                    uuid = sourceRegion.getUuid();
                if (uuid == null)
                    uuid = "";
                ElementBridge.getInstance().unregisterElement(uuid, this);
            }
            if (adConfig != null && adConfig.isInteractive() && adItem != null && adItem.getElement() != null && adItem.getElement().isSkippable()) {
                ElementStep element = adItem != null ? adItem.getElement() : null;
                actionCallback.onCtaSelected(element.getCtaId(), element.getCta(), adConfig.getId());
            } else if (listener != null)
                listener.onComplete();
        }
    }

    @Override
    public void onSwipe(MotionEvent event) {
    }

    public void onDispatchedTouch(MotionEvent event) {
        try {
            // Dispatched touches matter only for swipe steps, and the tracker exists only when a
            // target view was present at construction.
            if (adItem != null && adItem.getElement() != null && adItem.getElement().isSwipeStep())
                if (gestureHelper != null)
                    gestureHelper.handleTouch(event);
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    @Override
    public void onInputValue(ElementDescription bounds) {
        // we need to apply new bounds
        WMElementDescription desc = ((ActionHost) adConfig).getElementDescription();
        if (desc != null)
            desc.setBounds(bounds);
    }

    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {
        // Dismisses on a keyboard hide only for an input step that advances when the keyboard
        // closes, after the keyboard was seen open and before any editor action; resizing is then
        // skipped.
        if (!layoutSuppressed && !isVisible && !editorActionDone && editorFocusEnabled && adItem != null && adItem.getElement() != null && adItem.getElement().isKeyboardClosedNext()) {
            dismiss();
            layoutSuppressed = true;
            return;
        } else if (isVisible) {
            layoutSuppressed = false;
        }

        // Resizes the overlay to the visible window area of its parent so it does not sit under
        // the keyboard.
        try {
            if (getParent() instanceof ViewGroup) {
                Rect rect = ViewUtils.getVisibleWindowRect((ViewGroup) getParent());
                int h = rect.height();

                if (getBottom() != getTop() + h) {

                    // Adds the visible rect's top offset to its height, so with top 0, rect.top 50
                    // and height 1000 the bottom becomes 1050.
                    setBottom(getTop() + h + rect.top);
                    // When the keyboard closes in a full window, the layout height is reset from
                    // the usable screen size, the root view's height, or the original height, in
                    // that order of preference.
                    if (!isVisible && !ViewUtils2.hasPartialWindow()) {

                        ViewGroup container = (ViewGroup) getParent();

                        int rootHeight = 0;
                        if (!ViewUtils2.hasTopmostView()) {
                            rootHeight = ViewUtils2.getUsableSizeExcludingBars(container).y;
                            getLayoutParams().height = rootHeight;
                        } else {
                            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                            if (activity != null) {
                                View rootStatusBar = ViewUtils2.findRootView(activity, true);
                                if (rootStatusBar != null) {
                                    rootHeight = rootStatusBar.getHeight();
                                    getLayoutParams().height = rootHeight;
                                } else {
                                    getLayoutParams().height = originalHeight;
                                }
                            } else
                                getLayoutParams().height = originalHeight;
                        }
                    }
                    invalidate();
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    @Override
    public void onScrolled(ElementDescription region) {
    }

    public abstract void onOffsetChanged(int xOffset, int yOffset);

    public abstract void onRegionChanged(RectF region);

    /**
     * Posted to the main looper, so it may be called from any thread and takes effect later.
     */
    public void applyStyle(ElementStyle style) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                int resColor = UiDefaults.overlayColor;
                if (style != null && style.getUrl() != null) {
                    try {
                        // The style's getUrl() value is parsed as a color and getTitle() as a
                        // float alpha factor; a failure in either keeps the default overlay color.
                        resColor = ViewUtils2.multiplyAlpha(Color.parseColor(style.getUrl()), Float.parseFloat(style.getTitle()));
                    } catch (Exception ex) {
                    }
                }

                setBackgroundColor(resColor);

                if (adConfig != null) {
                    HighlightOverlay overlay = ((ActionHost) adConfig).getHighlightOverlay();
                    // A selected style with a highlight overlay replaces the plain background
                    // color with a spotlight drawable, which onPreDraw refreshes as the target
                    // moves.
                    if (overlay != null && style != null && style.isSelected()) {

                        // With the element bridge, the highlight is not refreshed here, since the
                        // bridge supplies the region.
                        if (!((ActionHost) adConfig).usesElementBridge()) {
                            overlay.refresh();
                        }

                        pendingAnimation = new SpotlightDrawable(overlay, style);
                        ViewUtils2.setBackground(BaseOverlayView.this, pendingAnimation);
                        // Records whether the chosen color was non-zero, i.e. not fully
                        // transparent black.
                        backgroundSet = resColor != 0;
                    }
                }
            }
        });

    }

    @Override
    public boolean onEditorAction(TextView view, int id, KeyEvent event) {
        try {
            // An input step that advances on the keyboard's enter action ends here; any other step
            // re-suppresses the keyboard-hide dismissal instead.
            if (editorFocusEnabled && adItem != null && adItem.getElement() != null && adItem.getElement().isKeyboardEnterNext()) {

                // In landscape the keyboard is closed explicitly for the done, next, go and search
                // actions, before the step is dismissed.
                if (ViewUtils2.isLandscape(view.getContext()))
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_SEARCH)
                        KeyboardVisibilityListener.forceCloseKeyboard(view);

                // Set before dismiss() so the focus and keyboard handlers it may trigger do not
                // dismiss again.
                editorActionDone = true;
                dismiss();
            } else {
                layoutSuppressed = true;
            }
        } catch (Exception ex) {
        }
        // delegate to original editoraction listener
        if (editorActionListenerRef != null && editorActionListenerRef.get() != null) {
            try {
                editorActionListenerRef.get().onEditorAction(view, id, event);
            } catch (Exception ex) {
                SdkLog.error("failed to call onEditorAction " + ex.getMessage());
            }
        }
        // Returns false so the editor's default handling of the action still runs after the saved
        // listener.
        return false;
    }

    @Override
    public boolean onPreDraw() {
        try {
            if (hostView != null) {
                // keep location up to date
                int[] location = ViewUtils.getLocationOnScreen(hostView);
                // Work is done only when the target's screen position changed since the last
                // frame.
                if (!Arrays.equals(lastLocation, location)) {
                    if (hostView != null && ElementBridge.getInstance().isRenderableView(hostView)) {
                        RectF region = (sourceRegion != null) ? sourceRegion.getRect() : null;
                        if (region != null) {
                            // Bridged views shift only vertically by the change in y; for example
                            // a move from y 300 to y 280 offsets the region by -20.
                            region.offset(0, location[1] - lastLocation[1]);
                            onRegionChanged(region);
                        }
                    } else if (ViewFinder.isViewVisible(hostView)) {
                        // Other visible targets report the change on both axes to the subclass.
                        onOffsetChanged(location[0] - lastLocation[0], location[1] - lastLocation[1]);
                    } else {
                        // An invisible target closes the overlay when there is no step, or when
                        // its element exists and is not a swipe step; a missing element or a swipe
                        // step keeps it open.
                        if ((adItem == null) || (adItem.getElement() == null || adItem.getElement().isSwipeStep()) == false) {
                            retryClose();
                        }
                    }
                    if (pendingAnimation != null) {
                        pendingAnimation.refresh();
                    }
                    // A copy is stored so later location arrays never alias the recorded one.
                    lastLocation = Arrays.copyOf(location, location.length);
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }

        // Always returns true so the frame is drawn.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // For swipe steps, touches outside the target are consumed and touches inside pass
            // through to the target.
            if (adItem != null && adItem.getElement() != null && adItem.getElement().isSwipeStep()) {
                boolean isTouchInside = isTouchInside(event);
                return !isTouchInside;
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }

        // Otherwise only ACTION_DOWN goes to the subclass; every other action is left unconsumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return handleTouchDown(v, event);
        }

        return false;
    }

    @Override
    public void hide() {
        // Teardown after the superclass hide; any Throwable is logged so a partial teardown never
        // propagates.
        super.hide();

        try {

            // element bridge

            TouchDispatcher.getInstance().removeListener(touchListener);
            gestureHelper = null;

            if (sourceRegion != null) {
                String uuid = null;
                if (adItem != null && adItem.getElement() != null)
                    uuid = adItem.getElement().getUuid();
                else
                    uuid = sourceRegion.getUuid();
                if (uuid == null)
                    uuid = "";
                ElementBridge.getInstance().unregisterElement(uuid, this);
                // Clearing the region stops dismiss() and onFocusChanged from unregistering again.
                sourceRegion = null;
            }

            KeyboardVisibilityListener.removeToggleListener(this);

            if (hostView != null && hostView.getViewTreeObserver() != null) {
                hostView.getViewTreeObserver().removeOnPreDrawListener(this);
                hostView.removeOnAttachStateChangeListener(attachStateListener);
                attachStateListener = null;

                if (editorFocusEnabled) {
                    View view = ViewUtils2.findChildOfType(EditText.class, hostView);
                    if (view instanceof EditText) {
                        EditText editText = (EditText) view;
                        // Restores the listeners saved by focusEditText; if they were already
                        // collected, the editor is left with none.
                        editText.setOnEditorActionListener(editorActionListenerRef != null ? editorActionListenerRef.get() : null);
                        editText.setOnFocusChangeListener(focusChangeListenerRef != null ? focusChangeListenerRef.get() : null);
                    }
                }
                // A null hostView marks the overlay as torn down, which onAnimatedOut checks.
                hostView = null;
            }
        } catch (Throwable ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    @Override
    public void onAnimatedOut() {
        super.onAnimatedOut();
        // if not already destroyed then destroy
        if (hostView != null) {
            handleClose();
        }
    }

    public RoundedContainer createContainer(Context context) {
        // Without a parsed promotion style there is no container, and callers get null.
        if (styleConfig2 == null)
            return null;

        RoundedContainer findView = null;
        findView = new RoundedContainer(context, adItem, styleConfig2, layoutParams, actionCallback);
        // A close button is added only when the style says it is visible, and it reports through
        // the same CTA listener.
        if (styleConfig2.isVisible()) {
            View closeButton = WidgetFactory2.createCloseButton(context, adConfig.getId(), actionCallback);
            findView.addView(closeButton);
        }

        return findView;
    }

    /**
     * Unlike focusEditText, this focuses the first editor unconditionally and does not save the
     * editor's previous action listener.
     */
    public void requestEditorFocus(View view) {
        try {//explicit editor focus
            // find first editor within view hierarchy
            View editViewTest = ViewUtils2.findChildOfType(EditText.class, view);
            if (editViewTest instanceof EditText) {
                EditText editText = (EditText) editViewTest;
                // set focus
                editText.requestFocus();
                editText.setOnEditorActionListener(BaseOverlayView.this);

                // keyboard showup
                Activity activity2 = ViewUtils2.getActivity(editText);
                if (activity2 != null) {
                    activity2.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                }

                // get applicationcontext
                Context context = SdkCore.getOrCreateApplication();
                if (context != null) {
                    // get keyboard service
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {

                        // Landscape uses SHOW_FORCED so the keyboard appears even when the system
                        // would skip an implicit request.
                        if (ViewUtils2.isLandscape(view.getContext()))
                            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                        else
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                        // The overlay is stretched to its parent only when the input method
                        // service was found, so the keyboard-driven resize has a full-height view
                        // to shrink.
                        getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

}
