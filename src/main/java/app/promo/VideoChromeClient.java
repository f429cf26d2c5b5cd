/*
 * A WebChromeClient that shows a page's fullscreen video view over the current activity's decor
 * view. On show it saves the decor's system UI flags and the requested orientation, and on hide it
 * restores both. While the view is shown, any system UI visibility change reapplies full-size
 * layout params and the immersive flags. It also supplies a small blank poster and grants only
 * protected-media permission requests. Show and hide each look up the activity from
 * ActivityMonitor at the time of the call.
 */
package app.promo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import abbi.io.abbisdk.ActivityMonitor;
import abbi.io.abbisdk.SdkLog;

public class VideoChromeClient extends WebChromeClient {

    /**
     * Hides the status and navigation bars and lays content out behind them; IMMERSIVE keeps them
     * hidden until the user swipes in from an edge.
     */
    public final static int FULLSCREEN_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;

    /**
     * Set on show and cleared on hide; onShowCustomView treats a non-null value as a view already
     * showing.
     */
    public View customView;
    public int savedUiVisibility;
    public int savedOrientation;
    public CustomViewCallback customViewCallback;

    @Override
    public Bitmap getDefaultVideoPoster()
    {
        try {
            // A 10x10 ARGB bitmap is fully transparent when created, so it stands in for the
            // default poster as a blank image.
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            return bitmap;
        }
        catch (Exception e) {
            SdkLog.info("Failed generating video poster");
        }
        return null;
    }

    @Override
    public void onHideCustomView() {
        try {
            Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
            if (activity != null) {
                ViewGroup decor = ViewUtils2.getDecorViewGroup(activity);
                if (decor != null) {
                    // Hiding completes only when both an activity and its decor are found;
                    // otherwise the saved state and the callback are kept.
                    decor.removeView(customView);
                    customView = null;
                    decor.setSystemUiVisibility(savedUiVisibility);
                    // Restore the original screen orientation.
                    activity.setRequestedOrientation(savedOrientation);
                    if (null != customViewCallback) {
                        // Tells the WebView the fullscreen view is gone; the reference is cleared
                        // next so it can't be called twice.
                        customViewCallback.onCustomViewHidden();
                    }
                    customViewCallback = null;
                }
            }
        }
        catch (Exception e) {
            SdkLog.info("Failed hide webview custom view");
        }
    }

    @TargetApi(21)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        try {
            boolean protectedMedia = false;
            // Only the protected-media id is ever granted. A request for video capture plus
            // protected media gets protected media alone, and a request without protected media is
            // denied entirely.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                    protectedMedia = true;
                }
            }
            if (protectedMedia) {
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            } else {
                request.deny();
            }
        }
        catch (Exception e) {
            SdkLog.info("Failed permission request");
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback viewCallback) {
        try {
            if (customView != null) {
                // A second show while a view is up hides the current one and returns, without
                // showing the new view or calling its callback.
                onHideCustomView();
                return;
            }
            Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
            if (activity != null) {
                // Assigned before the decor lookup, so when no decor is found customView stays set
                // without being attached.
                customView = view;
                ViewGroup decor = ViewUtils2.getDecorViewGroup(activity);
                if (decor != null) {
                    if (customView != null) {
                        // Both values are saved before either is changed, so onHideCustomView can
                        // put them back.
                        savedUiVisibility = decor.getSystemUiVisibility();
                        savedOrientation = activity.getRequestedOrientation();
                        customViewCallback = viewCallback;
                        decor.addView(customView, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT
                        ));
                        decor.setSystemUiVisibility(FULLSCREEN_UI_FLAGS);
                        // USER orientation lets the video follow device rotation while it is
                        // shown.
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        // Any visibility change, such as the bars appearing after an edge swipe,
                        // runs the fullscreen layout again.
                        customView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int arg0) {
                                reapplyFullscreen(VideoChromeClient.this);
                            }
                        });
                    }
                }
            }
        }
        catch (Exception e) {
            SdkLog.info("Failed show webview custom view");
        }
    }

    public static void reapplyFullscreen(VideoChromeClient client) {
        client.applyFullscreenLayout();
    }

    public final void applyFullscreenLayout() {
        try{
            Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
            if (customView != null && activity != null) {
                // The cast holds because onShowCustomView adds the view with
                // FrameLayout.LayoutParams; any other params type would throw ClassCastException,
                // which is caught and logged below.
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) customView.getLayoutParams();
                layout.bottomMargin = 0;
                layout.topMargin = 0;
                layout.leftMargin = 0;
                layout.rightMargin = 0;
                layout.height = FrameLayout.LayoutParams.MATCH_PARENT;
                layout.width = FrameLayout.LayoutParams.MATCH_PARENT;
                customView.setLayoutParams(layout);
                ViewGroup decor = ViewUtils2.getDecorViewGroup(activity);
                if (decor != null) {
                    decor.setSystemUiVisibility(FULLSCREEN_UI_FLAGS);
                }
            }
        }catch(Exception e){
            SdkLog.info("Failed updating video controls");
        }
    }
}
