/*
 * Static Android helpers that find the windows and root views now on screen, walk view trees for
 * text or for a given type, read and replace private framework fields through reflection, and
 * convert sizes, colors and positions. The window lookups build on each other: getWindowRoots
 * reads the framework's global list of window roots and filters it by size, findRootView and
 * getFrontRootView pick from that list, and findTopmostView, hasPartialWindow, getContentViewGroup
 * and getPointInContent build on those picks. Many methods read the current activity from
 * ActivityTracker, so their results depend on which activity it reports at call time. Most methods
 * catch their own exceptions, log them through SdkLog, and return a default such as null, zero, an
 * empty string or an empty Point.
 */
package promo;

import app.promo.ViewUtils;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import abbi.io.abbisdk.ActivityProvider;
import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLog;
import app.promo.AppDefinition;
import app.promo.ScreenRecord;
import app.promo.ViewUtils2;

public class AppUtils {

    /**
     * Caps how many characters extractTextFromTree returns. It is also the length at which that
     * method stops visiting further children. The field is public, static and mutable, so a change
     * affects every later call.
     */
    public static int maxLength = 300;

    /**
     * The parent is chosen first. When not full screen and a dialog, popup or small window is in
     * front, the activity's own decor from peekDecorView is used. Otherwise getDecorView is used,
     * which may give a dialog's root or another focused window's root. Exceptions are logged and
     * the view is left where it was, for example when the chosen root is not a ViewGroup and the
     * cast fails.
     */
    public static void attachToDecor(Activity activity, View view, boolean fullScreen) {
        if(view == null) return;

        try {
            ViewGroup parent;
            if (!fullScreen && hasPartialWindow()) {
                parent = (ViewGroup) activity.getWindow().peekDecorView();
            } else {
                parent = (ViewGroup) getDecorView(activity);
            }

            // A view already under the chosen parent is left alone, so it keeps its place in the
            // child order. A view under a different parent is detached first, because addView
            // throws for a view that already has a parent.
            if (view.getParent() != parent) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if(parent != null)
                    parent.addView(view);
            }
        }catch (Exception e){
            SdkLog.error("failed to add view to decor: %s", e.getMessage());
        }
    }

    /**
     * Null views and parentless views are ignored. The parent is cast to ViewGroup, so if a window
     * root's parent is not a ViewGroup the cast throws, the error is logged, and the view stays
     * attached.
     */
    public static void removeFromParent(View overlay) {
        try {
            if (overlay != null) {
                if(overlay.getParent() != null){
                    ViewGroup root = (ViewGroup) overlay.getParent();
                    root.removeView(overlay);
                }
            }
        }catch (Exception e){
            SdkLog.error("failed to remove view from decor: %s", e.getMessage());
        }
    }

    /**
     * A null view or a null drawable makes this a no-op, so it cannot be used to clear a
     * background.
     */
    public static void setBackground(View view, Drawable drawable) {
        if (view != null && drawable != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Returns true when findTopmostView finds a popup, a dialog or a non-activity window in front.
     * Otherwise it returns true only when the front-most root covers less than 70% of the usable
     * screen area, as isSmallView measures it. attachToDecor uses the result to keep overlays on
     * the activity's own decor.
     */
    public static boolean hasPartialWindow(){

        boolean onStage = hasTopmostView();

        if(!onStage) {
            View rootView = getFrontRootView();
            if(rootView != null) {
                if(isSmallView(rootView)){
                    onStage = true;
                }
            }
        }

        return onStage;
    }

    /**
     * Writes the listener straight into the view's ListenerInfo object, in its mOnTouchListener
     * field, and reads that object through getListenerInfo. When the view has no ListenerInfo yet,
     * the public setOnTouchListener is used instead. Any Throwable during the reflective write,
     * including class or field lookup failures, is logged and also falls back to the public
     * setter. getOnTouchListener2 reads back the same field.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static void setTouchListener(View view, View.OnTouchListener onTouchListener) {

        try {
            Object listenerInfoObj = getListenerInfo(view);
            if (listenerInfoObj != null) {
                String packageInfoName = "android.view.View$ListenerInfo";
                Class<?> listenerInfo = Class.forName(packageInfoName);
                Field onTouchListenerField = listenerInfo.getDeclaredField("mOnTouchListener");
                if(onTouchListenerField != null) {
                    onTouchListenerField.setAccessible(true);
                    onTouchListenerField.set(listenerInfoObj, onTouchListener);
                }
            } else {
                view.setOnTouchListener(onTouchListener);
            }

        } catch (Throwable e) {
            SdkLog.error(e.getMessage());
            try {
                view.setOnTouchListener(onTouchListener);
            }catch (Exception e1){
                SdkLog.error(e1.getMessage());
            }
        }
    }

    /**
     * getDeclaredField searches only the exact runtime class, not its superclasses. So only view
     * classes that declare mWindow themselves give a result. For any other view the
     * NoSuchFieldException is expected, is not logged, and null is returned.
     */
    public static Window.Callback getWindowCallback(View view) {
        try {
            Field f = view.getClass().getDeclaredField("mWindow"); //NoSuchFieldException
            f.setAccessible(true);
            Window w = (Window) f.get(view);
            return (w != null) ? w.getCallback() : null;
        } catch (Exception e) {
            if (!(e instanceof NoSuchFieldException)) {
                SdkLog.error(e.getMessage());
            }
        }

        return null;
    }

    /**
     * Has the same precondition as getWindowCallback: the view's own class must declare mWindow.
     * Unlike the getter, every failure here is logged, including a missing field, and a null
     * window is skipped without a change.
     */
    public static void setWindowCallback(View view,Window.Callback callback) {
        try {
            Field f = view.getClass().getDeclaredField("mWindow");
            f.setAccessible(true);
            Window w = (Window) f.get(view);
            if (w != null) w.setCallback(callback);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Orders strings by their integer value, not lexically. For example, "9" sorts before "10"
     * because 9 < 10, while string order puts "10" first. A string that is not an int makes
     * Integer.parseInt throw NumberFormatException out of compare, and that aborts the sort.
     */
    public static Comparator<String> numericStringComparator() {
        return new Comparator<String>() {
            @Override public int compare(String s1, String s2) {
                int first = Integer.parseInt(s1);
                int second = Integer.parseInt(s2);
                if (first==second) return 0;
                if (first>second) return 1;
                else return -1;
            }
        };
    }

    /**
     * No result callback is given, so the script's return value is dropped. WebView calls must be
     * made on the WebView's thread, normally the main thread.
     */
    public static void evaluateJs(WebView webView, String jsStr) {

        webView.evaluateJavascript(jsStr,null);
    }


    /**
     * Loads the TextView's cursor drawable resource id, tints the drawable with SRC_IN so only its
     * shape keeps and every pixel takes the given color, and stores it in the Editor's
     * mCursorDrawable array. Every failure is swallowed without logging, and the cursor then keeps
     * its existing look.
     */
    public static void setCursorColor(EditText view, @ColorInt int color) {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(view);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(view);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableResId);
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // The same tinted drawable instance fills both slots of the array that is written into
            // the Editor.
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    /**
     * The available amount is maxMemory minus the heap now in use, where in use is totalMemory
     * minus freeMemory, all in bytes. Example: max 268,435,456, total 104,857,600 and free
     * 41,943,040 give 62,914,560 used and 205,520,896 available. An exception leaves the result
     * false.
     */
    public static boolean hasFreeMemory(double minimumMB) {
        boolean hasEnoughMemory = false;
        try {
            Runtime runtime = Runtime.getRuntime() ;

            float maxAlloc = (float) runtime.maxMemory();
            float availAlloc = maxAlloc - (runtime.totalMemory() - runtime.freeMemory());
            hasEnoughMemory = availAlloc > minimumMB;
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return hasEnoughMemory;
    }

    /**
     * Matching is exact and case-sensitive. An EditText is matched on its hint, not on typed text.
     * It is tested before TextView because EditText extends TextView. Any other TextView is
     * matched on its text, or on its content description when the text is empty. Other ViewGroups
     * are searched depth-first and stop at the first match. Other leaf views give false. A null
     * value never matches.
     */
    public static boolean containsText(View view, String value) {
        if(view == null) return false;
        String text = "";
        if(view instanceof EditText){
            text = getHintText((EditText) view);
        }else if(view instanceof  TextView){
            text = getTextOrDescription((TextView) view);
        }else{
            if(view instanceof ViewGroup){
                ViewGroup group = (ViewGroup) view;
                for(int i = 0 ; i < group.getChildCount() ; i++){
                    if(containsText(group.getChildAt(i),value)) return true;
                }
            }
            return false;
        }
        return text.equals(value);

    }

    /**
     * Children are deleted depth-first before the directory, because File.delete fails on a
     * directory that is not empty. The first failure returns false at once, leaving the remaining
     * entries in place. A null child listing skips straight to the delete attempt. Exceptions are
     * logged and give false.
     */
    public static boolean deleteRecursively(File file) {
        try {
            if (file.isDirectory()) {
                String[] children = file.list();
                if (children != null) {
                    for (String child : children) {
                        boolean success = deleteRecursively(new File(file, child));
                        if (!success) {
                            return false;
                        }
                    }
                }
            }
            return file.delete();
        } catch (Exception e) {
            SdkLog.error("failed to delete dir " + e.getMessage());
        }
        return false;
    }

    /**
     * Walks up from the child's parent, so a view is never counted as its own descendant. The walk
     * stops at the first parent that is not a View, such as the window's root parent. It returns
     * false when either referent has already been collected.
     */
    public static boolean isDescendant(@NonNull WeakReference<View> potentialParent, @NonNull WeakReference<View> child) {
        try {
            if (potentialParent.get() == null || child.get() == null)
                return false;

            WeakReference<View> curr = new WeakReference<View>(child.get());
            while (curr.get() != null && curr.get().getParent() != null
                    && curr.get().getParent() instanceof View) {

                curr = new WeakReference<View>((View) curr.get().getParent());
                if (curr.get() != null && curr.get().equals(potentialParent.get()))
                    return true;
            }
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return false;
    }

    // rotation is given in degrees, in steps of 45
    public static int[] paddingForRotation(int rotation, int height, int width) {
        // Each result has four entries. height and width are placed at positions chosen by the
        // angle. For example, 0 puts height in the third slot, 90 puts width in the last slot, and
        // 135 puts height first and width last. Any value not listed, such as 30, -90 or 360,
        // takes the default, which is the same as 270.
        int[] padding;

        switch (rotation) {
            case 0:
                padding = new int[]{0, 0, height, 0};
                break;
            case 45:
                padding = new int[]{0, 0, height, width};
                break;
            case 90:
                padding = new int[]{0, 0, 0, width};
                break;
            case 135:
                padding = new int[]{height, 0, 0, width};
                break;
            case 180:
                padding = new int[]{height, 0, 0, 0};
                break;
            case 225:
                padding = new int[]{height, width, 0, 0};
                break;
            case 270:
                padding = new int[]{0, width, 0, 0};
                break;
            case 315:
                padding = new int[]{0, width, height, 0};
                break;
            default:
                padding = new int[]{0, width, 0, 0};
                break;
        }

        return padding;
    }

    /**
     * Maps a named anchor to a point inside a box of width by height. Any unknown name falls back
     * to the center. Integer division truncates, so width 101 gives x 50. A null anchor makes the
     * String switch throw NullPointerException.
     */
    public static int[] getAnchorPosition(String anchor, int width, int height) {

        int[] point = new int[2];

        switch (anchor) {
            case "center":
                point[0] = width / 2;
                point[1] = height / 2;
                break;
            case "top-left":
                point[0] = 0;
                point[1] = 0;
                break;
            case "top-right":
                point[0] = width;
                point[1] = 0;
                break;
            case "bottom-left":
                point[0] = 0;
                point[1] = height;
                break;
            case "bottom-right":
                point[0] = width;
                point[1] = height;
                break;
            default:
                point[0] = width / 2;
                point[1] = height / 2;
        }

        return point;
    }

    /**
     * Uses the system display density, not an app-level override. The result is truncated toward
     * zero. Example: 10 dp at density 2.75 gives 27.5, which becomes 27 px.
     */
    public static int dpToPx(double dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Truncates toward zero. Example: 100 px at density 2.75 gives 36.36, which becomes 36 dp.
     */
    public static int pxToDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (px / density);
    }

    /**
     * Alpha is kept, and each RGB channel is scaled, rounded and capped at 255. Example:
     * 0x80C86432 with scale 1.5 gives red 200→300→255, green 100→150 and blue 50→75, so the result
     * is 0x80FF964B.
     */
    public static int scaleColor(int color, float scale) {
        int alpha = Color.alpha(color);
        int r = Math.round(Color.red(color) * scale);
        int g = Math.round(Color.green(color) * scale);
        int b = Math.round(Color.blue(color) * scale);

        return Color.argb(alpha, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Reads the platform dimen named navigation_bar_height. The value comes from resources, not
     * from whether a bar is visible. It returns 0 for a null context or when the resource is
     * missing.
     */
    public static int getNavigationBarHeight(Context context) {

        if (context == null) {
            return 0;
        }

        Resources resources = context.getApplicationContext().getResources();
        int identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (identifier > 0) {
            return resources.getDimensionPixelSize(identifier);
        }
        return 0;
    }

    /**
     * Calls findRootView without popup priority. The result can be a dialog fragment's root or
     * another focused window's decor rather than this activity's own decor.
     */
    public static View getDecorView(Activity activity) {
        return findRootView(activity,false);
    }

    /**
     * Returns the content group of the front-most window root, as chosen by getContentViewGroup. A
     * ClassCastException from a root that is not a ViewGroup is caught here and gives null.
     */
    public static ViewGroup getFrontContentView() {
        ViewGroup viewGroup;
        try {
            viewGroup = getContentViewGroup(getFrontRootView());
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
            viewGroup = null;
        }
        return viewGroup;
    }

    /**
     * Follows three private fields in turn: TextView.mEditor, then Editor.mInputContentType, then
     * that object's onEditorActionListener. If the InputContentType object is null, null is
     * returned without reading the last field. Lookup and access failures are logged with a
     * message for each cause, and Error subclasses are logged too.
     */
    public static TextView.OnEditorActionListener getOnEditorActionListener2(EditText editText) {

        TextView.OnEditorActionListener onEditorActionListener = null;

        try {
            Field mEditor = Class.forName("android.widget.TextView").getDeclaredField("mEditor");
            if(mEditor != null) {
                mEditor.setAccessible(true);
            }

            Object editor = null;
            Object mInputContentType = null;
            if(mEditor != null) {
                editor = mEditor.get(editText);
            }
            Field inputContentType = Class.forName("android.widget.Editor").getDeclaredField("mInputContentType");

            if(inputContentType != null) {
                inputContentType.setAccessible(true);
            }
            if(inputContentType != null) {
                mInputContentType = inputContentType.get(editor);
            }

            Field mOnEditorActionListener = Class.forName("android.widget.Editor$InputContentType").getDeclaredField("onEditorActionListener");

            if((mOnEditorActionListener != null) && (mInputContentType != null)){
                mOnEditorActionListener.setAccessible(true);
                onEditorActionListener = (TextView.OnEditorActionListener) mOnEditorActionListener.get(mInputContentType);
            }
        } catch (NoSuchFieldException e) {
            SdkLog.error("getOnEditorActionListener() No Such Field. "+e.getMessage());
        } catch (IllegalAccessException e) {
            SdkLog.error("getOnEditorActionListener() Illegal Access. "+e.getMessage());
        } catch (ClassNotFoundException e) {
            SdkLog.error("getOnEditorActionListener() Class Not Found. "+e.getMessage());
		} catch (Error e){
			SdkLog.error("getOnEditorActionListener error " + e.getMessage());
		}

        return onEditorActionListener;
    }

    /**
     * Prefers text found in the view or its descendants. If there is none, it uses getViewName,
     * which is the resource entry name or the class's simple name. It returns "" rather than null.
     */
    public static String getViewText(View view) {
        String str = extractText(new WeakReference(view));
        if(TextUtils.isEmpty(str)){
            str = getViewName(view);
        }
        return str != null ? str : "";
    }

    /**
     * Returns the first non-empty text found in depth-first child order, not a join of all the
     * texts. Example: a group holding an empty TextView and then a TextView reading "Buy" gives
     * "Buy". Leaves are read by extractTextFromView, and each result is cut to 128 characters. The
     * loop checks the weak referent again on each pass, so a collected view ends the walk.
     */
    public static String extractText(WeakReference<View> view) {
        String text = "";
        if (view.get() == null)
            return "";
        try {

            if (view.get() instanceof ViewGroup) {

                for (int i = 0; view.get() != null && i < ((ViewGroup) view.get()).getChildCount(); i++) {
                    View child = ((ViewGroup) view.get()).getChildAt(i);

                    WeakReference<View> childRef = new WeakReference(child);
                    String newText = extractText(childRef);

                    if (!TextUtils.isEmpty(newText)) {
                        text = newText;
                        break;
                    }
                }
            } else {

                text = extractTextFromView(view);
            }
            text = (text.length() > 128) ? text.substring(0, 128) : text;
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

        return text;
    }

    /**
     * Does the same division as pxToDp but accepts a double. The result is truncated toward zero.
     */
    public static int toDp(double value) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (value / density);
    }

    /**
     * The offset is the top edge of the decor's visible window rect, as ViewUtils reports it. With
     * no decor yet, the empty Rect gives 0, and any exception also gives 0.
     */
    public static int getStatusBarOffset(Activity activity) {
        if (activity == null)
            return 0;

        try {
            Rect frame = new Rect();
            View decorView = activity.getWindow().peekDecorView();
            if(decorView != null) frame = ViewUtils.getVisibleWindowRect(decorView);

            int statusBarHeightOnLandscape = frame.top;
            // a negative top is treated as no offset
            int offset = statusBarHeightOnLandscape >= 0 ? statusBarHeightOnLandscape : 0;
            return offset;
        } catch (Exception e){
            return 0;
        }
    }

    /**
     * Reads the platform dimen named status_bar_height from the given context's resources. It
     * returns 0 when that resource is missing.
     */
    public static int getStatusBarHeight(@NonNull Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Prefers the tracked activity. When there is none, it uses the application context of
     * SdkCore's context. It returns null when neither exists.
     */
    public static Context getCurrentContext() {
        Context context = ActivityTracker.getInstance().getCurrentActivity();
        if(context == null){
            Context appContext = SdkCore.getContext();
            if(appContext != null) context = appContext.getApplicationContext();
        }

        return context;
    }

    /**
     * Reads View.mListenerInfo, the object that holds the view's listeners. It returns null both
     * when the field is null and when reflection fails. setTouchListener, getOnFocusChangeListener
     * and getOnTouchListener2 all read it through this method.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static Object getListenerInfo(View view) {
        try {
            Class<?> viewClass = Class.forName("android.view.View");
            Field field = viewClass.getDeclaredField("mListenerInfo");
            if(field != null) {
                field.setAccessible(true);
                return field.get(view);
            }
        } catch (Exception e){
            SdkLog.error(e.getMessage());
        }

        return null;
    }

    /**
     * Works the same as dpToPx but takes an int. Example: 16 at density 3.0 gives 48.
     */
    public static int scaleToPx(int i) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (i * density);
    }

    /**
     * Unlike extractText, this joins the text of every descendant in depth-first order, with no
     * separator. Once the builder reaches maxLength, no more children are visited, and the result
     * is cut to maxLength. Example with maxLength 300: children giving 250 and 100 characters make
     * 350, so the loop stops and the result is cut to 300. Each nested group also cuts its own
     * result.
     */
    public static String extractTextFromTree(WeakReference<View> view) {
        String text = "";
        if (view.get() == null)
            return "";
        try {

            if (view.get() instanceof ViewGroup) {

                StringBuilder sb = new StringBuilder();

                for (int i = 0; view.get() != null && i < ((ViewGroup) view.get()).getChildCount(); i++) {
                    View child = ((ViewGroup) view.get()).getChildAt(i);
                    WeakReference<View> childRef = new WeakReference<>(child);
                    String newText = extractTextFromTree(childRef);

                    if (!TextUtils.isEmpty(newText)) {

                        sb.append(newText);

                        if (sb.length() >= maxLength) {
                            break;
                        }
                    }
                }

                text = sb.toString();

            } else {

                text = extractTextFromView(view);
            }
            text = (text.length() > maxLength) ? text.substring(0, maxLength) : text;
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

        return text;
    }

    /**
     * Scales only the alpha channel and rounds it. Example: 0xC8FF0000 with alpha 0.5 gives
     * 200×0.5=100, which is 0x64FF0000. The RGB channels are unchanged.
     */
    public static int multiplyAlpha(int color, float alpha) {
        return Color.argb((int) Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * context must not be null. The existing comments describe the fallback, which reuses
     * getStatusBarHeight.
     */
    public static int getLandscapeStatusBarHeight(Context context) {

        Resources resources = context.getResources();
        int identifier = resources.getIdentifier("status_bar_height_landscape", "dimen", "android");
        int result;

        if (identifier > 0) {
            // This means the manufacturer defined the status bar height for Landscape mode in resources so we'll use this value.
            result = context.getResources().getDimensionPixelSize(identifier);
        } else {
            // If no custom definitions exist, we'll try to use the height that is used for portrait mode.
            result = getStatusBarHeight(context);
        }

        return result;
    }

    /**
     * Returns the navigation bar height only when the display rotation is ROTATION_270. Rotations
     * 0, 90 and 180 give 0. Exceptions are ignored and also give 0, for example when the context
     * is not tied to a display.
     */
    public static int getNavBarHeightIfLandscape(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            Display display;
            if (Build.VERSION.SDK_INT >= 30) {
                display = context.getDisplay();
            } else {
                display = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            }

            if((display != null) && (display.getRotation() == Surface.ROTATION_270)){
                return getNavigationBarHeight(context);
            }
        } catch (Exception ignored) {}

        return 0;
    }

    /**
     * Depth-first search for the first view whose class string contains "DialogLayout". The string
     * has the form "class <package>.<Name>", so a match anywhere in the package or class name
     * counts. The starting view itself is returned if it matches.
     */
    public static View findDialogLayout(WeakReference<View> view) {
        View ret = null;

        try{
            if (view.get() == null)
                return null;

            if (view.get().getClass().toString().contains("DialogLayout")) {
                return view.get();
            }

            if (view.get() instanceof ViewGroup) {
                for (int i = 0; view.get() != null && i < ((ViewGroup) view.get()).getChildCount(); i++) {
                    View child = ((ViewGroup) view.get()).getChildAt(i);
                    ret = findDialogLayout(new WeakReference<>(child));
                    if (ret != null){
                        break;
                    }
                }
            }
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return ret;
    }

    /**
     * Integer division drops the milliseconds. Example: 1,700,000,000,999 ms becomes 1,700,000,000
     * s.
     */
    public static long currentTimeSeconds() {
        Long tsLong = System.currentTimeMillis()/1000;
        return tsLong;
    }

    /**
     * Returns null when decorView is null or there is no current activity. When that activity has
     * no action bar, it returns the android.R.id.content group. When it has one, or when the
     * content view is not found, the decor itself is returned, cast to ViewGroup.
     */
    public static ViewGroup getContentViewGroup(View decorView) {
        ViewGroup viewGroup = null;

        if(decorView == null) return viewGroup;

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if(activity == null) return viewGroup;

        if(!ViewUtils2.hasActionBar(activity)) {
            viewGroup = decorView.findViewById(android.R.id.content);
        }

        return (viewGroup == null) ? (ViewGroup) decorView : viewGroup;
    }

    /**
     * Renders the drawable at its intrinsic size. Drawables with no intrinsic size report -1,
     * which makes createBitmap throw, so null is returned after logging. The drawable's bounds are
     * reset to the bitmap size as a side effect.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return bitmap;
    }

    /**
     * Only the exact densityDpi constants listed are mapped. Example: 420 gives "xxhdpi" and 213
     * (DENSITY_TV) gives "hdpi". Any other value, such as DENSITY_LOW, keeps the default "xhdpi".
     * So does a missing SdkCore context or an exception.
     */
    public static String getScreenDensityBucket(){
        String bucket = "xhdpi";
        try {
            Context ctx = SdkCore.getContext();
            Context context = (ctx != null) ? ctx.getApplicationContext() : null;

            if (context != null) {

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                switch (metrics.densityDpi) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        bucket = "mdpi";
                        break;

                    case DisplayMetrics.DENSITY_TV:
                    case DisplayMetrics.DENSITY_HIGH:
                        bucket = "hdpi";
                        break;

                    case DisplayMetrics.DENSITY_280:
                    case DisplayMetrics.DENSITY_XHIGH:
                        bucket = "xhdpi";
                        break;

                    case DisplayMetrics.DENSITY_360:
                    case DisplayMetrics.DENSITY_400:
                    case DisplayMetrics.DENSITY_420:
                    case DisplayMetrics.DENSITY_XXHIGH:
                        bucket = "xxhdpi";
                        break;
                    case DisplayMetrics.DENSITY_560:
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        bucket = "xxxhdpi";
                        break;
                }
            }
        } catch (Exception e){
            SdkLog.error(e.toString());
            bucket = "xhdpi";
        }

        return bucket;
    }

    /**
     * Converts window coordinates into coordinates relative to the content view of the front-most
     * root. If there is no front-most root, the activity's decor is used. With an action bar the
     * decor itself is the reference, otherwise android.R.id.content is. It returns (0,0) when
     * there is no activity or decor, or on any error.
     */
    public static Point getPointInContent(int x, int y) {
        Point point = new Point();

        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if(activity == null) return point;

            boolean hasActionBar = ViewUtils2.hasActionBar(activity);

            View frontView = getFrontRootView();

            //peekDecorView() can be null
            View decorView = (frontView == null) ? activity.getWindow().peekDecorView() : frontView;
            if(decorView == null) return point;

            View contentView = hasActionBar ? decorView : decorView.findViewById(android.R.id.content);
            if(contentView == null) contentView = decorView;

            return toViewPoint(contentView,x,y);

        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return point;
    }

    /**
     * A window with an existing decor counts as ready. Without one, only an AppCompatActivity
     * whose lifecycle is at least CREATED counts. Any other activity gives false. A null activity
     * throws inside the try block, is caught as a Throwable, and gives false.
     */
    public static boolean isActivityReady(Activity activity) {

        boolean ready = false;
        try {
            if (activity.getWindow() == null || activity.getWindow().peekDecorView() == null) {
                if (activity instanceof AppCompatActivity) {
                    Lifecycle.State state = ((AppCompatActivity) activity).getLifecycle().getCurrentState();

                    if (state.isAtLeast(Lifecycle.State.CREATED)) {
                        ready = true;
                    }
                }
            } else {
                ready = true;
            }
        } catch (Throwable ex) {
            SdkLog.error(ex.getMessage());
        }

        return ready;
    }

    public static Point clampPoint(Point point, View parent) {

        // point is a size, and parent is a system bar background view. Example: usable 1080x2340
        // with a 1080x63 status bar gives y 2277, then a 1080x126 nav bar gives y 2151. A side is
        // reduced only when the result stays positive. A square bar counts as wide.
        int x = point.x, y = point.y;
        int width = parent.getWidth() , height = parent.getHeight();

        // A tall bar shrinks the X value by its width,
        // otherwise the Y value shrinks by the bar's height.
        if (width < height) {
            x = (point.x - width) > 0 ? (point.x - width) : x;
        } else {
            y = (point.y - height) > 0 ? (point.y - height) : y;
        }

        return new Point(x, y);
    }

    /**
     * context must not be null. Uses the same fallback pattern as getLandscapeStatusBarHeight.
     */
    public static int getPortraitStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int identifier = resources.getIdentifier("status_bar_height_portrait", "dimen", "android");
        int result;

        if (identifier > 0) {
            // This means the manufacturer defined the status bar height for Portrait mode in resources so we'll use this value.
            result = context.getResources().getDimensionPixelSize(identifier);
        } else {
            // If no custom definitions exist, we'll use the standard status bar height.
            result = getStatusBarHeight(context);
        }

        return result;
    }

    /**
     * Subtracts the view's position in its window. Example: a view at (0,210) and an input point
     * of (500,600) give (500,390). A failure, such as a null view, is logged and gives (0,0).
     */
    public static Point toViewPoint(View view, int x, int y) {

        Point point = new Point();

        try {
            int[] loc = new int[2];
            view.getLocationInWindow(loc);

            point.x = x - loc[0];
            point.y = y - loc[1];

        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }

        return  point;
    }

    /**
     * Unwraps a chain of ContextWrappers, such as theme wrappers, until it reaches an Activity. An
     * application context, or a chain that ends in a context that is not a wrapper, gives null.
     */
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Maps an adapter position to an index among the visible children. Example: first visible 20
     * with 8 children covers positions 20 to 27. Position 23 gives child 3, and position 28 gives
     * null.
     */
    public static View getChildAtPosition(int position, AdapterView view) {
       int first = view.getFirstVisiblePosition();
       int last = first + view.getChildCount() - 1;

       if(position >= first && position <= last) {
           return view.getChildAt(position - first);
       } else {
           return null;
       }
    }

    /**
     * Uses findRootView with popup priority. The root is returned when it is a popup decor, a
     * small root belonging to a dialog fragment, or a root holding a DialogLayout. Otherwise the
     * context of the root's first child decides. An Activity, or a wrapper directly around an
     * Activity, means this is the activity's own decor, so null is returned. Any other context
     * returns the root. No first child gives null.
     */
    public static View findTopmostView() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if(activity == null) return null;

        View root = findRootView(activity,true); //prefers the top popup

        if(root == null) return null;

        if(root.getClass().toString().contains("PopupDecorView") ||
                ((isSmallView(root)) && isInDialog(root)) ||
                findDialogLayout(new WeakReference(root)) != null){
            return root;
        }

        View child = ((ViewGroup) root).getChildAt(0);
        Context context = null;
        if(child != null) {
            context = child.getContext();
            if(context instanceof Activity){
                return null; //its decor
            } else if(context instanceof ContextWrapper){
                return (((ContextWrapper) child.getContext()).getBaseContext() instanceof Activity) ? null : root;
            }
        }

        return (context != null) ? root : null;
    }

    /**
     * Scans from the end of the root list, which the code treats as the front-most end. With
     * prioritizePopup, a popup decor wins at once. Next, a dialog fragment's root wins. Next comes
     * a non-popup DecorView whose first child belongs to a focused activity that is not finishing,
     * or whose child has a context that is not an Activity. If nothing matches, it falls back to
     * the activity's own decor, which may be null.
     */
    public static View findRootView(Activity activity, boolean prioritizePopup) {

        List<View> views = getWindowRoots();

        for(int i = views.size() - 1 ; i >= 0 ; i--) {
                View view = views.get(i);

            if(prioritizePopup) {
                if (view.getClass().toString().contains("PopupDecorView")) {
                    return view;
                }
            }

            if(isInDialog(view)){
                return view;
            }

            if (view.getClass().toString().contains("DecorView")) {

                if(view.getClass().toString().contains("PopupDecorView"))
                        continue;

                View child = ((ViewGroup) view).getChildAt(0);
                if (child != null && child.getContext() != null) {
                    if (child.getContext() instanceof Activity) {
                        if(((Activity) child.getContext()).hasWindowFocus() && !((Activity) child.getContext()).isFinishing()){
                            return view;
                        }
                    } else if (view.getTag() == null || !view.getTag().equals("WALKME_VIEW")) {
                        return view;
                    }
                }
            }
        }

        return activity.getWindow().peekDecorView();
    }

    /**
     * Returns the last entry of getWindowRoots. It is null only when no window qualified and the
     * activity fallback there also added nothing, or when getWindowRoots throws.
     */
    public static View getFrontRootView() {
        try {
            List<View> views = getWindowRoots();

            if (!views.isEmpty()) {
                return views.get(views.size() - 1);
            }
        }catch (Exception e){
            SdkLog.error("failed to getFrontRootView " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns the nearest ancestor that is an instance of any of the given classes. The search
     * starts at the parent, so the view itself is never returned. It returns null when nothing
     * matches, including when no classes are passed, or when the matched parent is not a View and
     * the cast fails.
     */
    public static View findAncestorOf(View view, Class... ancoreWords) {

        try {
            ViewParent nextParent = view.getParent();
            boolean searching = true;
            while (nextParent != null && searching) {
                for (Class anchor : ancoreWords) {
                    if (anchor.isInstance(nextParent)) {
                        searching = false;
                        break;
                    }
                }
                if (searching) {
                    nextParent = nextParent.getParent();
                }
            }
            return (View) nextParent;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Climbs until one of these holds: there is no parent, the parent's class name contains
     * "DecorView" (so the decor's direct child is returned), or the current view's class name
     * contains "DialogLayout" (so that view is returned).
     */
    public static View getTopLevelView(View view) {
        View parent = view;
        while (true){
            if(parent.getParent() == null){
                break;
            }
            if(parent.getParent().getClass().toString().contains("DecorView")
                    || parent.getClass().toString().contains("DialogLayout")){
                break;
            }

            // If a parent is not a View, the cast fails and the walk stops at the current view.
            try {
                parent = (View) parent.getParent();
            }catch (Exception e){
                break;
            }
        }
        return parent;
    }

    /**
     * Pre-order depth-first search that includes the view itself. It returns the first instance of
     * clazz, or null when there is none or on error.
     */
    public static View findChildOfType(Class clazz, View view) {

        if(view == null) return null;

        try {

            if (clazz.isInstance(view)) {
                return view;
            }

            if (view instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View v = parent.getChildAt(i);

                    View child = findChildOfType(clazz, v);
                    if (child != null) {
                        return child;
                    }
                }
            }
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * Reads the configuration's orientation. A null context gives false.
     */
    public static boolean isLandscape(Context context) {
        return (context != null) && context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the first direct child of parent whose subtree contains the text, as containsText
     * matches it. A match deep inside a child returns that child, not the view that holds the
     * text.
     */
    public static View findChildByText(String value, ViewGroup parent){
        View node = null;
        if(value == null || parent == null) return null;
        for(int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if(containsText(v,value)){
                node = v;
                break;
            }
        }
        return node;
    }

    /**
     * Returns the full physical display size, including system bars. It stays (0,0) when there is
     * no current activity or the lookup fails.
     */
    public static Point getRealScreenSize() {
        Point size = new Point();
        try {
            Context ctx = ActivityTracker.getInstance().getCurrentActivity();
            if (ctx != null) {
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                display.getRealSize(size);
            }

        } catch (Exception e) {
            SdkLog.error("Can't get screen size: " + e.getLocalizedMessage());
        }

        return size;
    }

    /**
     * Uses peekDecorView, so a decor is never created here. It returns null when the activity, its
     * window or its decor is missing.
     */
    public static ViewGroup getDecorViewGroup(Activity activity) {
        ViewGroup decorView = null;
        if(activity != null) {
            if(activity.getWindow() != null) {
                decorView = (ViewGroup) activity.getWindow().peekDecorView();
            }
        }
        return decorView;
    }

    /**
     * Reads mOnFocusChangeListener from the runtime class of the object that getListenerInfo
     * returns. It returns null when the view has no ListenerInfo or on failure.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static View.OnFocusChangeListener getOnFocusChangeListener(View view) {
        try {
            Object object = getListenerInfo(view);

            if(object != null) {
                Field field = object.getClass().getDeclaredField("mOnFocusChangeListener");
                field.setAccessible(true);
                return (View.OnFocusChangeListener) field.get(object);
            }
        } catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * Builds a full-size layout whose background strokes rect, in the layout's own coordinates. A
     * STROKE paint is centered on the rect edges. The result is null only when rect is null.
     */
    public static RelativeLayout createBorderLayout(RectF rect, int color, int strokeWidth) {

        if(rect == null) return null;

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        RelativeLayout layout= new RelativeLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // The RectF is captured by reference, so changes made to it later appear at the next draw.
        // setAlpha and setColorFilter are no-ops, so alpha and color filters on this background
        // have no effect.
        setBackground(layout,new Drawable() {
            public Paint paint;

            {
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
            }
            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(rect,paint);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return 0;
            }
        });

        return layout;
    }

    /**
     * Reads the same ListenerInfo field that setTouchListener writes. It returns null when the
     * view has no ListenerInfo or a lookup fails.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static View.OnTouchListener getOnTouchListener2(View view) {

        try {
            Object object = getListenerInfo(view);
            Class<?> listenerInfo = Class.forName("android.view.View$ListenerInfo");
            Field field = listenerInfo.getDeclaredField("mOnTouchListener");
            if(field != null && object != null) {
                field.setAccessible(true);
                return (View.OnTouchListener) field.get(object);
            }
        } catch (NoSuchFieldException e) {
            SdkLog.error("getOnTouchListener() No Such Field. "+e.getMessage());
        } catch (IllegalAccessException e) {
            SdkLog.error("getOnTouchListener() Illegal Access. "+e.getMessage());
        } catch (ClassNotFoundException e) {
            SdkLog.error("getOnTouchListener() Class Not Found. "+e.getMessage());
        }
        return null;
    }

    /**
     * A null or empty color gives null, except that an alpha of exactly 0 gives 0, which is fully
     * transparent. A color string that does not parse is logged and gives null. Example: "#FF0000"
     * with alpha 0.5 gives alpha round(127.5)=128, which is 0x80FF0000.
     */
    public static Integer parseColorWithAlpha(String colorS, float alpha) {
        Integer color = null;
        if(TextUtils.isEmpty(colorS)){
            if(alpha == 0.0)
                color = 0;
            return color;
        }

        try{
            int colorToChange = Color.parseColor(colorS);
            color = AppUtils.multiplyAlpha(colorToChange, alpha);
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }

        return color;
    }

    /**
     * Reads the view list held by the framework's WindowManagerGlobal singleton, keeps qualifying
     * roots in list order, and then applies a fallback. Roots whose first child belongs to a
     * finishing activity are skipped. A reflection failure leaves views null and goes straight to
     * the fallback.
     */
    @SuppressLint("PrivateApi")
    public static List<View> getWindowRoots() {

        List<View> views = null;

        try {
            Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = wmgClass.getMethod("getInstance").invoke(null);
            views = getViewsFromManager(wmgClass,wmg);
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

        List<View> roots = new ArrayList<>();

        if(views != null){

            int widthPercent = 20;
            int heightPercent = 20;
            AppDefinition config = ActivityTracker.getInstance().getAppConfig();
            if(config != null){
                widthPercent = config.getWindowWidthPercent();
                heightPercent = config.getWindowHeightPercent();
            }

            Point screenSize = getUsableScreenSize();
            // Integer percentages of the usable size, 20 each unless the app config sets them.
            // Example: a 1080x2200 usable size gives thresholds 216 and 440. A 200x300 window is
            // dropped, and a 900x300 window passes on width. With a (0,0) usable size every
            // non-empty window passes.
            int wThreshold = (screenSize.x * widthPercent)/100;
            int hThreshold = (screenSize.y * heightPercent)/100;

            for(View view : views){
                try{
                    if(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                        View child = ((ViewGroup) view).getChildAt(0);
                        if ((child.getContext() instanceof Activity) && ((Activity) child.getContext()).isFinishing()) {
                            continue;
                        }
                    }
                    // Only a window larger than a threshold reaches the reflective mWindow check.
                    // So the spinner-popup rescue in the catch also applies only to large windows,
                    // and small popups are never added.
                    if(view.getWidth() > wThreshold || view.getHeight() > hThreshold) {
                        @SuppressLint("PrivateApi") Field f = view.getClass().getDeclaredField("mWindow");
                        f.setAccessible(true);
                        Window window = (Window) f.get(view);
                        if (window != null){
                            roots.add(view);
                        }
                    }
                }catch (Exception e){
                    try{
                        //for spinner popup
                        if(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 && ((ViewGroup) view).getChildAt(0).getClass().toString().contains("PopupBackgroundView")){
                            roots.add(view);
                        }
                    }catch (Exception e1){
                        SdkLog.error("Failed to get root " + e1.getMessage());
                    }
                }
            }
        }

        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();

            // If no window view qualified, fall back to the activity decorView
            if (roots.isEmpty()){
                if(activity != null && !activity.isFinishing()) {
                    View decorView = activity.getWindow().peekDecorView();
                    if (decorView != null) roots.add(decorView);
                }
            }
        }catch (Exception e){
            SdkLog.error("failed to add decorView " + e.getMessage());
        }

        return roots;
    }

    /**
     * Finds the field only on the object's exact runtime class, so inherited fields fail. The
     * class is looked up again by name with Class.forName, which uses this class's loader. Any
     * failure is logged and gives null.
     */
    public static Object getFieldValue(Object entity, String fieldName) {

        try {
            String className = entity.getClass().toString().replace("class ","");
            Class<?> classType = Class.forName(className);
            Field f = classType.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(entity);
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * On API 30 and later, it subtracts system bar insets from the window bounds, ignoring
     * visibility, so hidden bars are still taken off. Example: bounds 1080x2400 with insets top 80
     * and bottom 130 give 1080x2190. Earlier levels use the default display's metrics. It stays
     * (0,0) without an activity.
     */
    public static Point getUsableScreenSize() {
        Point size = new Point();
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if(activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
                    Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                                    WindowInsets.Type.systemBars());
                    size.x = metrics.getBounds().width() - insets.left - insets.right;
                    size.y = metrics.getBounds().height() - insets.top - insets.bottom;
                } else {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().
                            getMetrics(displayMetrics);
                    size.x = displayMetrics.widthPixels;
                    size.y = displayMetrics.heightPixels;
                }
            }

        } catch (Exception e) {
            SdkLog.error("Can't get screen size: " + e.getLocalizedMessage());
        }

        return size;
    }

    /**
     * Ids above 1000 are looked up as resource entry names. Smaller ids, including NO_ID (-1),
     * give the class's simple name. A failed lookup is logged and gives the id as a decimal
     * string.
     */
    public static String getViewName(View view) {
        String name = view.getClass().getSimpleName();
        if(view.getId() > 1000){
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            }catch (Exception e){
                SdkLog.error("exception. message: %s", e.getMessage());
                name = view.getId() + "";
            }
        }
        return name;
    }

    /**
     * Starts from the decor's size and takes off the status bar and navigation bar background
     * views through clampPoint. A missing bar view leaves that side unchanged. A decor that is
     * null or not yet measured falls back to getUsableScreenSize.
     */
    public static Point getUsableSizeExcludingBars(View decorView) {

        int width = (decorView != null) ? decorView.getWidth() : 0;
        int height = (decorView != null) ? decorView.getHeight() : 0;

        if(width == 0 || height == 0){
            return getUsableScreenSize();
        }

        View navBarBgView = (decorView != null) ? decorView.findViewById(android.R.id.navigationBarBackground) : null;
        View statusBarBgView = (decorView != null) ? decorView.findViewById(android.R.id.statusBarBackground) : null;

        Point usableSize = new Point(width,height);
        if(statusBarBgView != null){
            usableSize = AppUtils.clampPoint(usableSize,statusBarBgView);
        }

        if(navBarBgView != null){
            usableSize = AppUtils.clampPoint(usableSize,navBarBgView);
        }

        return usableSize;
    }

    /**
     * Returns the hint, not the typed text. A null hint or any exception gives "".
     */
    public static String getHintText(EditText editText) {
        String text = "";
        try {
            CharSequence hint = editText.getHint();

            if (hint != null) {
                return hint.toString();
            }
        } catch (Exception ex) {

        }
        return text;
    }

    /**
     * Returns a rect in window coordinates. When the window x or y is 0 but getX or getY is
     * positive, the view's own offset in its parent is used instead, truncated to int. Example:
     * location (0,0) with getX 12.7 gives left 12.
     */
    public static Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        int x = (location[0] == 0 && view.getX() > 0) ? (int)view.getX() : location[0];
        int y = (location[1] == 0 && view.getY() > 0) ? (int)view.getY() : location[1];

        int w = view.getWidth();
        int h = view.getHeight();

        Rect rect = new Rect(x,y,x + w,y + h);

        return rect;
    }

    /**
     * A non-empty String selected item wins. Otherwise the text of the selected view is used,
     * through getViewText, which may fall back to the view's name. With no selection or on error
     * it returns "".
     */
    public static String getSpinnerText(Spinner spinner){
        String text = "";
        try {
            Object item = spinner.getSelectedItem();
            if(item instanceof String && !TextUtils.isEmpty((String) item)){
                return (String) item;
            }

            View view = spinner.getSelectedView();
            if(view != null){
                return getViewText(view);
            }
        }catch (Exception e){
            SdkLog.error(e.toString());
        }

        return text;
    }

    /**
     * True exactly when findTopmostView finds a popup, a dialog or a root that is not the
     * activity's own decor.
     */
    public static boolean hasTopmostView(){
        return findTopmostView() != null;
    }

    /**
     * Falls back to the content description only when the text is empty. Exceptions are logged and
     * give whatever was read so far, at least "".
     */
    public static String getTextOrDescription(TextView view){
        String text = "";
        try {
            text = view.getText().toString();

            if(text.isEmpty()){
                CharSequence description = view.getContentDescription();
                if(description != null) text = description.toString();
            }
        }catch (Exception e){
            SdkLog.error(e.toString());
        }
        return text;
    }

    /**
     * Same rule as getViewRect, but in screen coordinates and returned as a float rect. The getX
     * and getY fallbacks are still truncated to whole pixels.
     */
    public static RectF getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = (location[0] == 0 && view.getX() > 0) ? (int)view.getX() : location[0];
        float y = (location[1] == 0 && view.getY() > 0) ? (int)view.getY() : location[1];

        float w = view.getWidth();
        float h = view.getHeight();

        RectF rect = new RectF(x,y,x + w,y + h);

        return rect;
    }

    /**
     * The canonical name is null for anonymous and local classes, so the binary name, such as
     * Outer$1, is used instead.
     */
    public static String getClassName(@NonNull Class clazz) {
        String name = clazz.getCanonicalName();
        name = (name == null) ? clazz.getName() : name;
        return name;
    }

    /**
     * True when the root chosen by findRootView, with popup priority, is not at screen position
     * (0,0), as with a centered dialog. It is false with no activity or no root.
     */
    public static boolean isViewOffset(){
        boolean offset =false;

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if(activity != null) {
            View rootView = findRootView(activity, true);

            if(rootView == null) return false;

            int[] loc = ViewUtils.getLocationOnScreen(rootView);

            if(loc[0] != 0 || loc[1] != 0){
                offset = true;
            } else {
                offset = false;
            }
        }
        return offset;
    }

    /**
     * Cuts at the earlier of '$' and '@', counting only positions after index 0. Example:
     * "com.x.Foo$Bar@1a2b" gives "com.x.Foo". A null name throws inside the try block, is logged,
     * and null is returned.
     */
    public static String stripClassSuffix(String className) {
        try{

            int dollar = className.indexOf('$');
            int arh = className.indexOf('@');

            if(dollar > 0 && arh > 0){
                return className.substring(0,Math.min(dollar,arh));
            } else if(dollar > 0){
                return className.substring(0,dollar);
            } else if(arh > 0){
                return className.substring(0,arh);
            }


        }catch (Exception e){
            SdkLog.error(" failed to getClassFromMeasurePolicy " + e.getMessage());
        }

        return className;
    }

    /**
     * True only when the topmost view is a popup decor window.
     */
    public static boolean isPopupShown() {
        View view = findTopmostView();
        return (view != null) && view.getClass().toString().contains("PopupDecorView");
    }

    /**
     * Null and empty strings are returned unchanged. Longer text is cut to the first length
     * characters.
     */
    public static String truncate(String text, int length) {
        return (!TextUtils.isEmpty(text) && text.length() > length) ? text.substring(0, length) : text;
    }

    /**
     * Small means an area under 70% of the usable screen area. Example: 1080x2190 is 2,365,200,
     * and 70% of that is 1,655,640. A 900x1500 dialog (1,350,000) is small. A (0,0) screen size
     * makes nothing small, and a null view gives false.
     */
    public static boolean isSmallView(View rootView) {

        boolean isSmall = false;

        if (rootView != null) {
            Point point = getUsableScreenSize();
            float screenArea = point.x * point.y;
            float viewArea = rootView.getWidth() * rootView.getHeight();
            if (viewArea < screenArea * 0.7F) {
                isSmall = true;
            }
        }
        return isSmall;
    }

    /**
     * EditText is tested before TextView because it is a subclass. It is matched on its hint,
     * while other TextViews give their text or description. Spinners give their selection text.
     * Any other view gives "".
     */
    public static String extractTextFromView(WeakReference<View> viewRef) {

        String newText = "";

        try {

            if (viewRef.get() instanceof EditText) {

                newText = getHintText((EditText) viewRef.get());

            } else if(viewRef.get() instanceof TextView){

                newText = getTextOrDescription((TextView) viewRef.get());

            } else if(viewRef.get() instanceof Spinner){
                newText = getSpinnerText((Spinner) viewRef.get());
            }
        }catch (Exception e){
            SdkLog.error("failed to extractTextFromSimpleView " + e.getMessage());
        }

        return newText;
    }

    /**
     * Sorts newest first by comparing the timestamps in descending order. Long.compare avoids the
     * overflow that subtracting two longs could cause.
     */
    public static Comparator<ScreenRecord> getViewTimeComparator() {
        return new Comparator<ScreenRecord>() {

            @Override
            public int compare(ScreenRecord o1, ScreenRecord o2) {
                return Long.compare(o2.getTimestamp(),o1.getTimestamp());
            }
        };
    }

    /**
     * Accepts the field value as either a List or a View array. The list is returned directly, so
     * it is the manager's own object. An array is wrapped by Arrays.asList, which gives a
     * fixed-size view of the array. Any other value gives an empty list, and a reflection failure
     * gives null.
     */
    public static List<View> getViewsFromManager(Class<?> wmgClass,Object wmg) {
        try{
            Field views = wmgClass.getDeclaredField("mViews");
            views.setAccessible(true);
            Object viewObject = views.get(wmg);
            if(viewObject instanceof List){
                return (List<View>) views.get(wmg);
            } else if(viewObject instanceof View[]){
                return Arrays.asList((View[]) views.get(wmg));
            } else {
                return new ArrayList<>();
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Matches when the view equals the root view of some DialogFragment's view. Three sources are
     * checked in order: the support FragmentManager's fragments, the framework back-stack entries,
     * and, on API 26 and later, the framework FragmentManager's fragments. Failures inside the
     * back-stack loop are ignored. It returns false without a current activity.
     */
    public static boolean isInDialog(View view){
        try{
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();

            if(activity == null) return false;

            //support fragment

            if(activity instanceof FragmentActivity){
                List<Fragment> fragmentList = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                if(fragmentList != null && !fragmentList.isEmpty()) {
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof DialogFragment) {
                            if (fragment.getView() != null && view.equals(fragment.getView().getRootView())) {
                                return true;
                            }
                        }
                    }
                }
            }

            //fragment

            FragmentManager fragmentManager = activity.getFragmentManager();
            if(fragmentManager == null) return false;

            try {
                for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {
                    android.app.Fragment fragment = fragmentManager.findFragmentById(fragmentManager.getBackStackEntryAt(entry).getId());
                    if (fragment instanceof android.app.DialogFragment) {
                        if (fragment.getView() != null && view.equals(fragment.getView().getRootView())) {
                            return true;
                        }
                    }
                }
            }catch (Exception e){}

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<android.app.Fragment> fragmentList = fragmentManager.getFragments();
                if(fragmentList != null && !fragmentList.isEmpty()) {
                    for (android.app.Fragment fragment : fragmentList) {
                        if (fragment instanceof android.app.DialogFragment) {
                            if (fragment.getView() != null && view.equals(fragment.getView().getRootView())) {
                                return true;
                            }
                        }
                    }
                }
            }

        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * Returns the front-most window root, which can be a dialog or popup rather than the
     * activity's own decor.
     */
    public static View getRootView() {
        return getFrontRootView();
    }

    /**
     * Has the same behavior as getDecorView, so the result may be a dialog's root or another
     * focused window's root.
     */
    public static View getRootView(Activity activity) {
        return getDecorView(activity);
    }

    /**
     * Has the same behavior as getFrontContentView and getContentRoot.
     */
    public static ViewGroup getRootViewGroup() {
        return getFrontContentView();
    }

    public static ViewGroup getContentRoot() {
        return getFrontContentView();
    }

    /**
     * Has the same behavior as createBorderLayout.
     */
    public static RelativeLayout createRectView(RectF rect, int color, int strokeWidth) {
        return createBorderLayout(rect, color, strokeWidth);
    }

    /**
     * These last methods only pass their arguments on to ActivityProvider and return its result.
     */
    public static boolean hasActionBar(Activity activity) {
        return ActivityProvider.hasActionBar(activity);
    }

    public static List<String> extractInteractionValues(String str) {
        return ActivityProvider.extractInteractionValues(str);
    }

    public static String base64Encode(String str) {
        return ActivityProvider.base64Encode(str);
    }

    public static void loadImageIntoView(int itemLeftRight, String url, ImageView imageView) {
        ActivityProvider.loadImageIntoView(itemLeftRight, url, imageView);
    }
}
