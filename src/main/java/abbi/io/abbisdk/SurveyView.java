/*
 * Runs a survey canvas that collects input values, keeps its inputs enabled only while every
 * widget is valid, and shifts itself above the soft keyboard. Widgets call back on creation, which
 * records their validity and, for text fields, switches the window to adjust-resize and subscribes
 * to keyboard toggles. Shown components are tracked weakly, and each update stores the value under
 * a composite key and recomputes validity. When a CTA is bound, the keyboard is hidden, the toggle
 * listener removed and the old soft input mode restored. A submit CTA outside overlay state also
 * saves the collected values to session data before the selection is forwarded.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.promo.CtaWidget;
import app.promo.EnableListener;
import app.promo.FlowStateHolder;
import app.promo.ViewUtils2;
import promotion.Campaign;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class SurveyView extends PromotionCanvasView implements WidgetListener, KeyboardVisibilityListener.KeyboardToggleListener {
    /**
     * Keys have the form "survey_<promotionId>_<ctaId>_<type>"; the map stays null until the first
     * non-null widget value arrives.
     */
    public HashMap<String, Object> surveyValues = null;
    /**
     * Pixels the view was moved up for the keyboard; it is added back and reset to 0 when the
     * keyboard hides.
     */
    public int scrollOffset = 0;
    public List<WeakReference<EnableListener>> inputViews;
    /**
     * Maps each CTA id to its validity; a null value counts as valid in `allInputsValid`.
     */
    public Map<Long, Boolean> validityMap;
    public int savedSoftInputMode;
    /**
     * Ensures only the first text field captures the window's mode. Later ones would otherwise
     * read the adjust-resize mode this class itself applied.
     */
    private boolean softInputModeSaved = false;

    public SurveyView(Context context, RelativeLayout.LayoutParams lp, Campaign model, CtaProvider.CtaEventListener listener) {
        super(context, lp, model, listener, false);
        // The canvas is built only when the superclass holds a canvas config.
        if(canvasConfig != null) {
            createCanvas(context, lp, this, model);
        }
    }

    /**
     * Depth-first search that returns the first focused EditText. It returns null when none is
     * found or when the walk throws.
     */
    public static EditText findFocusedEditText(ViewGroup parent) {
        EditText edittext = null;
        try {
            // The `edittext == null` condition also stops the outer loop as soon as a nested
            // recursive call finds a match.
            for (int i = 0; i < parent.getChildCount() && edittext == null; i++)
            {
                View v = parent.getChildAt(i);
                if ( v instanceof EditText && v.isFocused()){
                    edittext = (EditText) v;
                } else if ( v instanceof ViewGroup && ((ViewGroup)v).getChildCount() > 0){
                    edittext = findFocusedEditText((ViewGroup)v);
                }
            }
        } catch (Exception ex){
            SdkLog.error("failed to getEditTextView" + ex.getMessage());
        }

        return edittext;
    }

    public final void setInputsEnabled(boolean enabled) {
        if(inputViews != null) {
            for (WeakReference<EnableListener> viewRef : inputViews) {
                // References whose views were collected are skipped silently, so only live inputs
                // are toggled.
                if(viewRef.get() != null) {
                    viewRef.get().setIsEnabled(enabled);
                }
            }
        }
    }

    /**
     * Returns false only when some entry is explicitly false. A null or empty map gives true, and
     * {1:true, 2:null} gives true while {1:true, 2:false} gives false.
     */
    public final boolean allInputsValid() {
        if(validityMap != null) {
            for (Long id : validityMap.keySet()) {
                Boolean v = validityMap.get(id);
                if (v == null || v) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCtaShown(int ctaId, Integer duration, int type) {
        if(listener2 != null ) {
            listener2.onCtaShown(ctaId, duration, type);
        }
    }

    @Override
    public void onCtaHidden(int ctaId, Integer duration, int type) {
        if(listener2 != null ) {
            listener2.onCtaHidden(ctaId, duration, type);
        }
    }

    @Override
    public void onWidgetCreated(CtaWidget entry) {
        entry.setListener(this);
        if(validityMap == null) {
            validityMap = new HashMap<>();
        }

        validityMap.put(entry.getCtaId(), entry.isValid());

        // One invalid widget disables every tracked input at once; `onComponentShown` and
        // `onWidgetUpdated` later re-enable them from the whole map.
        if(!entry.isValid()) {
            setInputsEnabled(false);
        }

        if(entry instanceof EditText) {
            try {
                Activity act = ActivityTracker.getInstance().getCurrentActivity();
                if(act != null && !softInputModeSaved) {
                    savedSoftInputMode = act.getWindow().getAttributes().softInputMode;
                    softInputModeSaved = true;
                    if(savedSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            } catch (Exception ex){
                SdkLog.error("failed to get and modify SoftInputMode " + ex.getMessage());
            }

            // Every created text field registers this view for keyboard toggles against the
            // current activity, not only the first one.
            KeyboardVisibilityListener.addToggleListener(new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity()), this);
        }
    }

    @Override
    public void onCtaSelected(long ctaId, String cta, String message) {
        if(listener2 != null ) {
            listener2.onCtaSelected(ctaId,cta, message);
        }
    }

    @Override
    public void onComponentShown(EnableListener view) {
        if(inputViews == null) {
            inputViews = new ArrayList<>();
        }
        inputViews.add(new WeakReference<>(view));

        // A newly shown component at once takes the enabled state of the survey as a whole.
        setInputsEnabled(allInputsValid());
    }

    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {
        try {
            if (isVisible) {
                Rect r = new Rect();
                EditText edittext = findFocusedEditText((ViewGroup) this);
                if (edittext != null) {
                    edittext.getGlobalVisibleRect(r);
                    // move the view up when the focused field is hidden behind the keyboard
                    if (r.bottom >  ViewUtils2.getRealScreenSize().y - KeyboardVisibilityListener.getCurrentKeyboardHeight()) {
                        scrollOffset = r.bottom - (ViewUtils2.getRealScreenSize().y - KeyboardVisibilityListener.getCurrentKeyboardHeight());

                        animate().y(getY() - scrollOffset).setDuration(200).start();
                    }
                }
            } else {
                // Moves back by the stored offset; if no shift happened the offset is 0 and this
                // does nothing.
                setY(getY() + scrollOffset);
                scrollOffset = 0;
            }
        } catch (Exception ex){
            SdkLog.error(ex.getMessage());
        }
    }

    @Override
    public void onWidgetUpdated(CtaWidget entry) {
        // A null value is ignored completely: nothing is stored and validity is left unchanged.
        if(entry.getValue() == null) {
            return;
        }

        storeSurveyValue(entry.getCtaId(), entry.getValue(), entry.getType());

        // Validity is tracked only once `onWidgetCreated` has created the map.
        if(validityMap != null) {
            validityMap.put(entry.getCtaId(), entry.isValid());

            setInputsEnabled(allInputsValid());
        }
    }

    @Override
    public void onCtaBound(ActionHost ctaEntry) {
        try {
            KeyboardVisibilityListener.hideKeyboardOnMainThread();
            KeyboardVisibilityListener.removeToggleListener(this);
            Activity act = ActivityTracker.getInstance().getCurrentActivity();
            // The saved mode is restored only if it was captured and differed from adjust-resize,
            // the only case in which this class changed it.
            if(act != null && softInputModeSaved && savedSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                act.getWindow().setSoftInputMode(savedSoftInputMode);
            }
        } catch (Exception ex){
            SdkLog.error("failed to initialize KeyboardUtils " + ex.getMessage());
        }

        // Values are saved only for CTAs starting with the submit scheme, only outside overlay
        // state and only when at least one value was collected.
        if(ctaEntry.getCta() != null && ctaEntry.getCta().startsWith("abbi://submit") && !FlowStateHolder.getInstance().isOverlayState()) {
            if (surveyValues != null && !surveyValues.isEmpty()){
                try {
                    UserData.getInstance().getSessionData().storeValues(surveyValues);
                } catch (Exception ex){
                    SdkLog.error("failed to set value " + ex.getMessage());
                }
            }
        }

        if(listener2 != null ) {
            // The promotion's id is passed as the message argument.
            listener2.onCtaSelected(ctaEntry.getCtaId(), ctaEntry.getCta(), promotion.getId());
        }
    }

    public final void storeSurveyValue(long ctaId, Object value, String type) {
        if(surveyValues == null) {
            surveyValues = new HashMap<>();
        }
        // For example, promotion id "p1", CTA 7 and type "rating" give "survey_p1_7_rating"; a
        // later value with the same CTA and type overwrites the earlier one.
        String storageKey = "survey_" + promotion.getId() + "_" + ctaId + "_" + type;
        surveyValues.put(storageKey, value);
    }
}
