/*
 * Static helpers for screen capture, accessibility ordering, unit conversion and small view and
 * string utilities. The capture paths get the foreground activity from ActivityTracker and draw
 * either the element bridge's bitmap or the window's pixels into a mutable copy. When ViewUtils2
 * reports a first decor child different from the activity's, the paths that handle overlays dim
 * the copy and draw that view on top. They then outline the target rectangle in red and hand back
 * JPEG bytes. The asynchronous capture pauses the shared FlowStateHolder before reading pixels and
 * resumes it in each branch of its delayed work. The accessibility helpers renumber focusable
 * descendants with consecutive ids and chain their traversal order, and the image helpers fill
 * views when ImageCache delivers a bitmap.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.promo.AppDefinition;
import core.Constants;
import app.promo.FlowStateHolder;
import app.promo.ImageCache;
import app.promo.MappedView;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ActivityProvider {
    /**
     * Receives JPEG bytes from captureScreenshotAsync, or null when there is no activity, the
     * pixel copy does not succeed, or an exception is thrown. PixelCopy results arrive on the main
     * looper; the other branches call back on the looper of the thread that started the capture.
     */
    public interface ScreenshotCallback {
        void onResult(byte[] bytes);
    }

    /**
     * Retrieves the current foreground Activity from the ActivityThread via reflection.
     */
    public static Activity getCurrentActivity() {
        // Reads the hidden mActivities map of the process's ActivityThread and returns the
        // activity of the first record whose paused flag is false and whose activity is non-null.
        // If several are unpaused, the map's iteration order decides which one wins. Any
        // reflection failure, such as a renamed field, is logged and gives null.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            Activity activity = null;
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                boolean paused = pausedField.getBoolean(activityRecord);
                if (!paused) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                    if (activity != null) {
                        break;
                    }
                }
            }
            if (activity != null) {
                Logger.debug("===getActivity  , activity found :" + activity);
                return activity;
            }
        } catch (Exception e) {
            Logger.debug("===ERR Failed getActivity  , msg : " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Captures a screenshot of the current activity with a red border around the given rectangle
     * and passes the JPEG bytes (or null on failure) to the callback.
     */
    public static void captureScreenshotAsync(final RectF rect, ScreenshotCallback callback) {
        // Gets the activity through ActivityTracker, not through getCurrentActivity above. new
        // Handler() binds to the calling thread's looper, so the caller must run on a looper
        // thread; otherwise the constructor throws, the outer catch answers null, and the flow
        // stays paused.
        try {
            final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onResult(null);
                return;
            }
            // Pause the flow while the screenshot is taken
            FlowStateHolder.getInstance().pause();
            Handler handler = new Handler();
            // The capture runs 200 ms after the pause is requested, on the handler's looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap;
                        View decorView = activity.getWindow().peekDecorView();
                        // The bridge bitmap is preferred when a bridge exists. If it returns null,
                        // the flow has already been resumed and execution falls through to the
                        // window capture below.
                        if (ElementBridge.getInstance().hasBridge()) {
                            Bitmap flutterBitmap = ElementBridge.getInstance().getFlutterBitmap(decorView);
                            FlowStateHolder.getInstance().resume();
                            if (flutterBitmap != null) {
                                // Canvas needs a mutable bitmap, and the copy keeps the red border
                                // out of the bitmap the bridge returned. If copying throws,
                                // copyBitmap returns the source itself.
                                Bitmap src = duplicateBitmap(flutterBitmap);
                                Canvas canvas = new Canvas(src);
                                drawBorder(canvas, rect);
                                byte[] result = bitmapToBytes(src);
                                callback.onResult(result);
                                return;
                            }
                        }
                        // API 26 and later use PixelCopy. Older versions draw the decor view
                        // straight into an RGB_565 bitmap, and that branch adds neither the
                        // overlay nor the red border.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            final Bitmap bitmap2 = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                            int[] screenLocation = new int[2];
                            decorView.getLocationInWindow(screenLocation);
                            // The source rect is the decor view's position in its window plus its
                            // size. For a decor view at (0,0) measuring 1080x2280, the rect is
                            // (0,0,1080,2280).
                            Rect sourceRect = new Rect(screenLocation[0], screenLocation[1], screenLocation[0] + decorView.getWidth(), screenLocation[1] + decorView.getHeight());
                            // PixelCopy reads window pixels, including hardware-rendered content
                            // that View.draw would miss. The result is delivered on the main
                            // looper, and the callback gets the bytes on SUCCESS and null otherwise.
                            PixelCopy.request(activity.getWindow(), sourceRect, bitmap2, 
                                    new PixelCopy.OnPixelCopyFinishedListener() {
                                        @Override
                                        public void onPixelCopyFinished(int copyResult) {
                                            try {
                                                // The resume call comes first in the listener, so
                                                // the flow restarts whatever the copy result is.
                                                FlowStateHolder.getInstance().resume();
                                                if (copyResult == PixelCopy.SUCCESS) {
                                                    Bitmap src = duplicateBitmap(bitmap2);
                                                    Canvas canvas = new Canvas(src);
                                                    // Child 0 of the decor view that ViewUtils2 reports.
                                                    // When it differs from this window's decor view, it
                                                    // is drawn on top of the dimmed screenshot.
                                                    View overlay = ((ViewGroup) ViewUtils2.getDecorView(activity)).getChildAt(0);
                                                    Bitmap overlayBitmap = null;
                                                    if (decorView != overlay) {
                                                        // drawOverlay copies this blank bitmap, draws the
                                                        // overlay view into the copy and places it at the
                                                        // view's screen location.
                                                        overlayBitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
                                                        drawOverlay(canvas, overlayBitmap, overlay); 
                                                    }
                                                    
                                                    drawBorder(canvas, rect);

                                                    byte[] result = bitmapToBytes(src);

                                                    callback.onResult(result);
                                                } else {
                                                    callback.onResult(null);
                                                }
                                            } catch (Exception e) {
                                                callback.onResult(null);
                                            }
                                        }
                                    }, new Handler(Looper.getMainLooper()));
                        } else {

                            // Create a bitmap with the same dimensions as the view
                            bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(bitmap);

                            // Draw the view onto the canvas
                            decorView.draw(canvas);

                            // Detach the bitmap from the canvas
                            canvas.setBitmap(null);

                            // The flow is resumed before compressing, so JPEG encoding does not
                            // hold the pause.
                            FlowStateHolder.getInstance().resume();

                            byte[] result = bitmapToBytes(bitmap);

                            callback.onResult(result);
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                        FlowStateHolder.getInstance().resume();
                        callback.onResult(null);
                    }
                }
            }, 200);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            callback.onResult(null);
        }
    }

    /**
     * Delegates to copyBitmap, so the result may be the source itself if copying threw.
     */
    public static Bitmap duplicateBitmap(Bitmap source) {
        return copyBitmap(source);
    }

    /**
     * Returns a mutable copy in the source's config, or in ARGB_8888 when getConfig reports none.
     * If copying throws, the error is logged and the source itself is returned, so a caller would
     * then draw on the original.
     */
    public static Bitmap copyBitmap(Bitmap source) {
        Bitmap copy = source;
        try {
            Bitmap.Config sourceConfig = source.getConfig();
            if (sourceConfig != null) {
                copy = source.copy(sourceConfig, true);
            } else {
                copy = source.copy(Bitmap.Config.ARGB_8888, true);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return copy;
    }

    /**
     * inSampleSize 2 halves each dimension. For example, a 1080x1920 image decodes to 540x960, a
     * quarter of the pixels. Null data gives null.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        if (data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decode at half resolution
            options.inSampleSize = 2;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        return null;
    }

    /**
     * Walks the direct children in order. The first focusable view gets firstViewId, and each
     * later one gets the previous id plus one and is set to be traversed before the previous view.
     * For example, with 100 and focusable A, B, C, the ids become 100, 101, 102, with B before A
     * and C before B. Non-focusable view groups continue the same numbering through
     * setAccessibilityOrderRecursive. Existing ids are overwritten. Returns the last numbered
     * view, or null when none is focusable.
     */
    public static View setAccessibilityOrder(ViewGroup container, int firstViewId) {
        View previousView = null;
        try {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                /** Skip CTA image views that have no CTA id */
                if (child instanceof CtaImageView && ((CtaImageView) child).getCtaId() == -1) continue;
                /**
                 * If the child is focusable, set its order.
                 */
                if (child.isFocusable()) {
                    if (previousView == null) {
                        child.setId(firstViewId);
                    } else {
                        child.setId(previousView.getId() + 1);
                        child.setAccessibilityTraversalBefore(previousView.getId());
                    }
                    previousView = child;
                } else {
                    // If the child is not focusable, recursively set the order of its children.
                    if (child instanceof ViewGroup) {
                        // While nothing is numbered yet the nested pass starts at firstViewId;
                        // once previousView exists, numbering continues from its id and the passed
                        // id is not used.
                        previousView = setAccessibilityOrderRecursive((ViewGroup) child, previousView != null? previousView.getId() : firstViewId, previousView);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("failed to setAccessibilityOrder "+e.getMessage());
        }
        return previousView;
    }

    /**
     * Applies the same numbering below the top level, but it does not skip CtaImageView children
     * whose CTA id is -1. Any exception stops the walk and returns the last view numbered so far.
     */
    public static View setAccessibilityOrderRecursive(final ViewGroup viewGroup, int firstViewId, View previousView) {
        try {
            // Children are visited in child order, as in the top-level pass, so nested focusable
            // views are numbered in the order they are laid out.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child.isFocusable()) {
                    if (previousView == null) {
                        child.setId(firstViewId);
                    }else {
                        child.setId(previousView.getId() + 1);
                        child.setAccessibilityTraversalBefore(previousView.getId());
                    }
                    previousView = child;
                } else {
                    if (child instanceof ViewGroup) {
                        previousView = setAccessibilityOrderRecursive((ViewGroup) child, previousView != null? previousView.getId() : firstViewId, previousView); // Recursively handle children
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("failed to set Accessibility Order "+e.getMessage());
        }
        return previousView;
    }

    /**
     * With a framework action bar, returns true only when that bar has no custom view. Without
     * one, it asks AppCompat's support bar, or calls a public getSupportActionBar found by
     * reflection. Reflection failures count as false without logging.
     */
    public static boolean hasActionBar(Activity activity) {
        if (activity == null) {
            return false;
        }
        boolean hasActionBar = false;
        try {
            if (activity.getActionBar() != null) {
                hasActionBar = activity.getActionBar().getCustomView() == null;
            } else {
                if (activity instanceof AppCompatActivity) {
                    hasActionBar = ((AppCompatActivity) activity).getSupportActionBar() != null;
                } else {
                    try {
                        Method m = activity.getClass().getMethod("getSupportActionBar");
                        if (m != null) {
                            hasActionBar = m.invoke(activity) != null;
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("==ERR isActionBarActivity " + e.getLocalizedMessage());
        }
        return hasActionBar;
    }

    /**
     * Asks PackageManager whether the app's own package holds the permission. Any exception,
     * including one from a null context, is logged and gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = false;
        try {
            int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
            result = res == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Logger.error("Failed to check permissions [" + permission + "] , " + e.getMessage());
        }
        return result;
    }

    public static void drawOverlay(Canvas canvas, Bitmap bitmap, View view) {
        drawDialogOverlay(canvas, bitmap, view);
    }

    /**
     * Copies the bitmap into a mutable one, using ARGB_8888 when the config is unknown, and draws
     * the view into that copy. It then darkens the whole target canvas with light gray before
     * drawing the copy. Because the gray is applied first, the overlay itself is not dimmed.
     * Errors are logged and leave the canvas as far as it got.
     */
    public static void drawDialogOverlay(Canvas canvas, Bitmap bitmap, View view) {
        try {
            Bitmap.Config config = bitmap.getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            Bitmap mutableBitmap = bitmap.copy(config, true);
            Canvas overlayCanvas = new Canvas(mutableBitmap);

            overlayCanvas.drawColor(Color.WHITE, PorterDuff.Mode.DARKEN);
            view.draw(overlayCanvas);
            canvas.drawColor(Color.LTGRAY, PorterDuff.Mode.DARKEN);

            int[] loc = ViewUtils.getLocationOnScreen(view);
            // Screen coordinates are used, so the overlay lines up only when the captured image
            // starts at the screen origin.
            canvas.drawBitmap(mutableBitmap, loc[0], loc[1], null);
        } catch (Exception e) {
            Logger.error("failed to add dialog to screen " + e.getMessage());
        }
    }

    public static void drawBorder(Canvas canvas, RectF rect) {
        paintBorder(canvas, rect);
    }

    /**
     * The stroke is centered on the rectangle's edges, so about half of its 10 px width lies
     * outside rect. rect is in the canvas's pixel coordinates.
     */
    public static void paintBorder(Canvas canvas, RectF rect) {
        // Draw a red border
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.RED);
        borderPaint.setStrokeWidth(10);  // Adjust border thickness as needed
        borderPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, borderPaint);
    }

    /**
     * Base64.DEFAULT output contains newlines, including a trailing one, so callers that need a
     * single line must strip them. Null input is logged and returns null.
     */
    public static String base64Encode(String str) {
        String base64Message = null;
        try {
            byte[] data = str.getBytes("UTF-8");
            base64Message = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.error("base64encode Exception: " + e);
        }
        return base64Message;
    }

    /**
     * Cuts the URL at the first '?' and form-encodes the rest. For example, "/shop/list?id=3"
     * becomes "%2Fshop%2Flist". If encoding fails, the raw URL is returned unchanged.
     */
    public static String toEncodedScreenName(String url) {
        if (url == null) return null;
        String screenName = "";
        try {
            int start = url.indexOf("?");
            screenName = start!= -1 ?url.substring(0, start):url;
            screenName = URLEncoder.encode(screenName, "utf-8");
        } catch (Exception e) {
            screenName = url;
            Logger.error("getScreenNameFromURL: error parsing webview url" + e.getMessage());
        }
        return screenName;
    }

    /**
     * Accepts Java-style numeric literals: an optional leading '-', hex after a lowercase "0x", at
     * most one decimal point, one exponent with an optional sign, and a trailing d, D, f or F type
     * letter, or l or L when there is no exponent. For example, "-1.5e3", "1.5f" and "10L" pass,
     * while "1e", "0x", "0X1", "+1" and "1e5L" fail.
     */
    public static boolean isNumericString(final String str) {
        // empty
        if ("".equals(str))
            return false;

        int sz = str.length();
        boolean hasExp = false;
        boolean hasDecPoint = false;
        boolean allowSigns = false;
        boolean foundDigit = false;

        // deal with any possible sign up front
        int start = (str.charAt(0) == '-') ? 1 : 0;
        if (sz > start + 1) {
            // Only lowercase 'x' starts hex; hex digits may be either case, and any other
            // character returns false.
            if (str.charAt(start) == '0' && str.charAt(start + 1) == 'x') {
                int i = start + 2;
                if (i == sz) {
                    return false; // str == "0x"
                }
                // checking hex (it can't be anything else)
                for (; i < str.length(); i++) {
                    char ch = str.charAt(i);
                    if ((ch < '0' || ch > '9')
                            && (ch < 'a' || ch > 'f')
                            && (ch < 'A' || ch > 'F')) {
                        return false;
                    }
                }
                return true;
            }
        }
        // sz now indexes the last character, so the loop leaves that character for the type-letter
        // check after it.
        sz--;

        int i = start;

        // Scan digits, decimal point and exponent; the last character is checked separately below.

        while (i < sz || (i < sz + 1 && allowSigns && !foundDigit)) {
            char ch = str.charAt(i);
            if (ch >= '0' && ch <= '9') {
                foundDigit = true;
                allowSigns = false;

            } else if (ch == '.') {
                if (hasDecPoint || hasExp) {
                    // two decimal points or dec in exponent
                    return false;
                }
                hasDecPoint = true;
            } else if (ch == 'e' || ch == 'E') {
                // we've already taken care of hex.
                if (hasExp) {
                    // two E's
                    return false;
                }
                if (!foundDigit) {
                    return false;
                }
                hasExp = true;
                allowSigns = true;
            } else if (ch == '+' || ch == '-') {
                if (!allowSigns) {
                    return false;
                }
                allowSigns = false;
                foundDigit = false; // we need a digit after the E
            } else {
                return false;
            }
            i++;
        }
        if (i < str.length()) {
            char ch = str.charAt(i);

            if (ch >= '0' && ch <= '9') {
                // no type qualifier, OK
                return true;
            }
            if (ch == 'e' || ch == 'E') {
                // can't have an E at the last byte
                return false;
            }
            if (!allowSigns
                    && (ch == 'd'
                    || ch == 'D'
                    || ch == 'f'
                    || ch == 'F')) {
                // A d or f suffix counts only after at least one digit, so "f" or ".f" is rejected
                // while "2f" passes.
                return foundDigit;
            }
            if (ch == 'l'
                    || ch == 'L') {
                // not allowing L with an exponent
                return foundDigit && !hasExp;
            }
            // last character is illegal
            return false;
        }
        // allowSigns is true iff the val ends in 'E'
        // found digit it to make sure weird stuff like '.' and '1E-' doesn't pass
        return !allowSigns && foundDigit;
    }

    /**
     * Treats value as a percentage of usable screen width for "x" or height for "y"; other props
     * pass through. The result truncates toward zero: 33.3 for "x" on a 1080-wide screen gives
     * 359.64, then 359. prop must be non-null.
     */
    public static int toPixelValue(float value, String prop) {
        if (prop.equals("x")) {
            value = (value * ViewUtils2.getUsableScreenSize().x) / 100.0f;
        }
        if (prop.equals("y")) {
            value = (value * ViewUtils2.getUsableScreenSize().y) / 100.0f;
        }
        return (int) value;
    }

    /**
     * The inverse of toPixelValue, for example 540 for "x" at width 1080 gives 50.0. Float
     * division by a zero size gives Infinity or NaN instead of throwing, so the catch only covers
     * a failing size lookup or a null prop.
     */
    public static float toPercentValue(float value, String prop) {
        try {
            if (prop.equals("x")) {
                value = (value * 100f) / ViewUtils2.getUsableScreenSize().x;
            }
            if (prop.equals("y")) {
                value = (value * 100f) / ViewUtils2.getUsableScreenSize().y;
            }
        } catch (Exception e) {
            Logger.error("Failed to convert px to % " + e.getMessage());
        }
        return value;
    }

    /**
     * For the listed position, size and fontSize properties, "px" values are passed through
     * ViewUtils2.dpToPx. "%" values are scaled by parent for x, width, y and height, so "50%" for
     * width with parent 800 gives 400. "%" for other properties keeps the bare number, unitless
     * strings give -1, and a malformed number throws NumberFormatException to the caller.
     */
    public static int parseDimension(String property, String value, int parent) {
        if (value == null) return 0;

        double parsedValue = -1;
        if (value.endsWith("px")) {
            value = value.replace("px", "");

            parsedValue = Double.parseDouble(value);
            if (property.equals("x") || property.equals("y") ||
                    property.equals("width") || property.equals("height") ||
                    property.equals("top") || property.equals("bottom") ||
                    property.equals("left") || property.equals("right")
                    || property.equals("fontSize")) {
                parsedValue = ViewUtils2.dpToPx(parsedValue);
            }
        }
        if (value.endsWith("%")) {
            value = value.replace("%", "");
            parsedValue = Double.parseDouble(value);
            if (property.equals("x") || property.equals("width")) {
                parsedValue = (parsedValue * parent) / 100.0f;
            }
            if (property.equals("y") || property.equals("height")) {// vertical
                parsedValue = (parsedValue * parent) / 100.0f;
            }
        }
        return (int) parsedValue;
    }

    /**
     * Builds a full-width vertical layout that holds one single-line EditText with margins,
     * padding and colors from Constants and a 1 px stroke with corner radius 2. A non-empty
     * prefill is set with the cursor after it. Color.parseColor throws for a malformed color
     * string, and nothing here catches that.
     */
    public static InputViewHolder createInputField(Context context, String hint, String prefill) {
        int margin = Constants.marginLarge;
        int margin2 = Constants.marginMedium;
        int margin3 = Constants.marginSmall;

        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText text = new EditText(context);
        text.setMaxLines(1);
        text.setSingleLine();
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(-1, -2);
        lp1.setMargins(margin, margin2, margin, 0);
        text.setLayoutParams(lp1);
        text.setHint(hint);
        if(!TextUtils.isEmpty(prefill)){
            text.setText(prefill);
            text.setSelection(prefill.length());
        }
        text.setTextColor(Color.parseColor(Constants.textColor));
        int strokeColor = Color.parseColor(Constants.borderColor);
        text.setHintTextColor(strokeColor);
        text.setPadding(margin3, margin3, margin3, margin3);
        text.setBackgroundColor(Color.WHITE);
        // request focus for the input field
        text.requestFocus();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(1, strokeColor);
        gradientDrawable.setCornerRadius(2.0f);
        // This background replaces the white color set above, so the stroke drawable decides the
        // final look.
        ViewUtils2.setBackground(text, gradientDrawable);
        layout.addView(text);
        return new InputViewHolder(layout, text);
    }

    /**
     * Hashes the bytes in the platform default charset and writes each byte as two lowercase hex
     * digits. Adding 256 forces three digits and substring drops the leading '1', so byte 0x0A
     * becomes "10a", then "0a". A result is always 128 characters; null input or a missing
     * algorithm gives null.
     */
    public static String sha512Hex(String str) {
        String hex;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] digest = md.digest(str.getBytes(Charset.defaultCharset()));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                sb.append(Integer.toString((digest[i] & 255) + 256, 16).substring(1));
            }
            hex = sb.toString();
        } catch (Exception e) {
            hex = null;
            Logger.error("failed to generate sha512 " + e.getMessage());
        }
        return hex;
    }

    /**
     * Quality 100 is the highest JPEG setting. JPEG stores no alpha, so transparency in the bitmap
     * is not kept. A null bitmap throws to the caller.
     */
    public static byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        return compressToJpeg(bitmap);
    }

    /**
     * Pairs the wrapper layout, which callers add to a parent, with the EditText they read input
     * from.
     */
    public static class InputViewHolder {
        public LinearLayout layout;
        public EditText editText;

        public InputViewHolder(LinearLayout layout, EditText editText) {
            this.layout = layout;
            this.editText = editText;
        }

        public EditText getEditText() {
            return editText;
        }

        public LinearLayout getLayout() {
            return layout;
        }
    }

    /**
     * Returns null, without logging, when data is null, is not valid Base64, or does not decode to
     * a JSON object.
     */
    public static JSONObject decodeBase64Json(String data) {
        try {
            byte[] decoded = Base64.decode(data.getBytes(Charset.defaultCharset()),
                    Base64.DEFAULT);
            String decodedStr = new String(decoded, "UTF-8");
            return new JSONObject(decodedStr);
        } catch (Exception dropped) {
        }
        return null;
    }

    /**
     * The bitmap is applied only if the holder's get() still returns the view when the bitmap is
     * ready. Padding is set right after the load is requested, whenever the bitmap arrives.
     */
    public static void loadImageIntoView(int itemLeftRight, String url, ImageView imageView) {
        WeakHolder holder = new WeakHolder<ImageView>(imageView) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView view = (ImageView) this.get();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        ImageCache cache = ImageCache.getInstance();
        cache.loadImage(url, holder);
        imageView.setPadding(itemLeftRight, itemLeftRight, itemLeftRight, itemLeftRight);
    }

    /**
     * Creates the button and fills it the same way as loadImageIntoView, returning it before its
     * image may be ready.
     */
    public static ImageButton createImageButton(int itemLeftRight, String url, Context context) {
        ImageButton imageView = new ImageButton(context);
        WeakHolder holder = new WeakHolder<ImageView>(imageView) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView view = (ImageView) this.get();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        ImageCache cache = ImageCache.getInstance();
        cache.loadImage(url, holder);
        imageView.setPadding(itemLeftRight, itemLeftRight, itemLeftRight, itemLeftRight);
        return imageView;
    }

    /**
     * Uses the last direct child that is a RoundedContainer, or parent itself, and numbers its
     * focusable views from startFocusId. It returns the last numbered view, or null if none is
     * focusable. A non-ViewGroup parent is returned as is. A non-numeric startFocusId is logged
     * and the chosen container is returned.
     */
    public static View findAccessibilityFocusView(View parent, String startFocusId) {
        View container = parent;
        try {
            if (parent instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                    View child = ((ViewGroup) parent).getChildAt(i);
                    if (child instanceof RoundedContainer) {
                        container = child;
                    }
                }
                return setAccessibilityOrder((ViewGroup) container, Integer.parseInt(startFocusId));
            }
        } catch (Exception e) {
            Logger.error("failed to get Accessibility View To Focus " + e.getMessage());
        }
        return container;
    }

    /**
     * Only the first path entry decides the route. If it matches parent's id, parent is returned;
     * if it is mapped, the entry searches parent itself. Otherwise the code walks down from
     * parent, taking the child index of entries from getIndexOfListInPath()-1 down to 1. For
     * example, index 4 applies entries 3, 2, 1 in that order. A null step or path gives null.
     */
    public static View findViewByPath(View parent, WMElementDescription step) {
        if (step != null) {
            if (step.getPath() != null) {
                View parentView;
                MappedView mappedView = (MappedView) step.getPath().get(0);
                if (mappedView.matchesId(parent.getId())) {
                    Logger.debug("Item has no sons.");
                    return parent;
                } else if (mappedView.isMapped()) {
                    return mappedView.findViewIn(parent);
                } else {
                    parentView = parent;
                    for (int i = step.getIndexOfListInPath() - 1; i > 0; i--) {
                        MappedView mappedParent =
                                (MappedView) step.getPath().get(i);
                        ViewGroup parentGroup = (ViewGroup) parentView;
                        parentView = parentGroup.getChildAt(mappedParent.getIndexOfChild());
                    }
                    return parentView;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text inside the parentheses after each marker, grouped by marker in the listed
     * order rather than by position. The non-greedy group stops at the first ')'. For example,
     * "ELEMENT_IS_INTERACTED(b) ELEMENT_WAS_INTERACTED(a)" gives [a, b]. Null or empty input gives
     * an empty list.
     */
    public static List<String> extractInteractionValues(String str) {
        List<String> result = new ArrayList<>();
        String[] prefixes = {"ELEMENT_WAS_INTERACTED", "ELEMENT_WAS_NOT_INTERACTED", "ELEMENT_IS_INTERACTED"};
        for (String prefix : prefixes) {
            if (!TextUtils.isEmpty(str) && str.contains(prefix)) {
                Pattern pattern = Pattern.compile(prefix + "\\((.*?)\\)");
                Matcher matcher = pattern.matcher(str);
                while (matcher.find()) {
                    result.add(matcher.group(1));
                }
            }
        }
        return result;
    }

    /**
     * A synchronous capture that runs only when an app config exists and its screenshot mode is
     * not "off". It tries the bridge bitmap without checking hasBridge, otherwise draws the view
     * tree itself, and it does not pause the flow. Returns JPEG bytes, or null when capture is
     * disabled, there is no activity or decor view, or anything throws.
     */
    public static byte[] captureScreenshotWithHighlight(final RectF rect) {
        byte[] bytes = null;
        try {
            AppDefinition appConfig = ActivityTracker.getInstance().getAppConfig();
            if (appConfig != null && !appConfig.getScreenshotMode().equals("off")) {
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                if (activity != null) {
                    Bitmap src;
                    Canvas canvas;
                    View decorView = activity.getWindow().peekDecorView();
                    if (decorView == null) {
                        return null;
                    }
                    Bitmap flutterBitmap = ElementBridge.getInstance().getFlutterBitmap(decorView);
                    if (flutterBitmap != null) {
                        src = ActivityProvider.copyBitmap(flutterBitmap);
                        canvas = new Canvas(src);
                    } else {
                        // Capture the root view
                        View rootView = ((ViewGroup) decorView.getRootView()).getChildAt(0);
                        View overlay = ((ViewGroup) ViewUtils2.getDecorView(activity)).getChildAt(0);

                        // Create a bitmap with the same dimensions as the root view
                        Bitmap viewBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);

                        Bitmap overlayBitmap = null;
                        // An overlay bitmap is made only when ViewUtils2's first decor child
                        // differs from the root content, and then it is drawn over the darkened
                        // base.
                        if (rootView != overlay) {
                                overlayBitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
                        }

                        src = ActivityProvider.copyBitmap(viewBitmap);

                        canvas = new Canvas(src);
                        // Fills the canvas with white so areas the views leave transparent come
                        // out white in the JPEG.
                        canvas.drawColor(Color.WHITE);
                        rootView.draw(canvas);
                        if(overlayBitmap != null)
                        {
                            drawDialogOverlay(canvas, overlayBitmap, overlay);
                        }

                    }
                    // Draw a red border
                    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    borderPaint.setColor(Color.RED);
                    borderPaint.setStrokeWidth(10);  // Adjust border thickness as needed
                    borderPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(rect, borderPaint);

                    bytes = ActivityProvider.compressToJpeg(src);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to take a screenshot "+e.getMessage());
        }
        return bytes;
    }
}
