/*
 * Keeps one shared map from string ids to WebView instances, so each id's view is created once and
 * then reused. obtainView creates or reuses a view, destroyView removes the id and tears its view
 * down, and destroyAll posts a main-thread pass that destroys every pooled view. Detaching from a
 * parent is always posted to the main looper, so it runs after the calling code has returned.
 */
package app.promo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import abbi.io.abbisdk.SdkLog;

import java.util.ArrayList;
import java.util.HashMap;

public class WebViewPool {
    public static WebViewPool instance;
    public HashMap<String, WebView> views = new HashMap<>();

    public static WebViewPool getInstance() {
        if (instance == null) {
            instance = new WebViewPool();
        }
        return instance;
    }

    /**
     * A reused view is detached from its old parent right away, so it has no parent when this
     * returns.
     */
    public WebView obtainView(String id, Context context) {
        // The context is used only when the id is new; a reused view keeps the context it was
        // created with.
        WebView view = views.get(id);
        if (view == null) {
            view = new WebView(context);
            views.put(id, view);
        } else {
            ViewUtils2.removeFromParent(view);
        }
        return view;
    }

    public void destroyAll() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread; a throwable escaping destroyView ends the loop and
                // leaves later ids in the map.
                try {
                    // Iterate over a copy, destroyView removes entries from the map
                    for (String id : new ArrayList<>(getViews(WebViewPool.this).keySet())) {
                        destroyView(id);
                    }
                } catch (Throwable e) {
                    SdkLog.error("failed to destroy webView " + e.getMessage());
                }
            }
        });


    }

    public void detachView(final WebView v) {
        if (v.getParent() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The parent is checked again because the view may have been detached between
                    // posting and running.
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }
            });
        }
    }

    public void destroyView(String id) {
        // Removing first means a second call for the same id finds nothing and does nothing.
        WebView v = views.remove(id);
        if (v != null) {
            try {
                // The detach is only posted, so the view may still be attached while it loads
                // about:blank and pauses below.
                detachView(v);
                v.loadUrl("about:blank");
                v.onPause();
                v.removeAllViews();
                v.destroyDrawingCache();
            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
        }
    }

    public static HashMap<String, WebView> getViews(WebViewPool pool) {
        return pool.views;
    }

    public WebView obtainWebView(String id, Context context) {
        return obtainView(id, context);
    }

    public void releaseWebView(WebView v) {
        detachView(v);
    }
}
