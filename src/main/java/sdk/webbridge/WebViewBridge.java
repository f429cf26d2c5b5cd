/*
 * Connects one shared bridge object to an Android WebView and drives JavaScript in the page from
 * native code. attachWebView stores a weak reference and a fresh JsBridgeInterface, then
 * setupWebView enables JavaScript on the main thread and starts a poll that calls isBridgeLoaded
 * again one second after each answer. While the page lacks the bridge, scripts stored in
 * preferences are injected. When the bridge first answers true, a load event is broadcast, a
 * message channel is opened, and timers and logging are switched on. Every page query goes through
 * evaluateScript, and the public fields it shares with reset, killBridge and the poll decide
 * whether calls do anything.
 */
package sdk.webbridge;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.Promotion;
import abbi.io.abbisdk.ElementBridge;
import abbi.io.abbisdk.ElementDescription;
import abbi.io.abbisdk.ElementHolder;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.SdkFacade;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import promo.AppUtils;
import app.promo.PreferenceUtils;
import app.promo.ViewUtils;
import app.promo.WorkerThread;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WebViewBridge {
    /**
     * Created eagerly when the class loads; getInstance returns this same object.
     */
    public static final WebViewBridge INSTANCE = new WebViewBridge();

    /**
     * Weak, so the bridge does not keep the view alive; when it is null or cleared, evaluateScript
     * answers its callback with null straight away.
     */
    public WeakReference<WebView> webViewRef;
    /**
     * Holds the latest isBridgeLoaded result from the poll; while it is false the element methods
     * report failure or return early.
     */
    public boolean bridgeReady = false;
    /**
     * Set as soon as timers are requested and corrected by the script's reply; while it is false,
     * the next poll that answers true enables timers and logging again.
     */
    public boolean timersEnabled = false;

    /**
     * Owns click listeners, screen observers and per-key track handlers; attachWebView replaces it
     * and reset nulls it, so registrations made earlier are lost at those points.
     */
    public JsBridgeInterface elementTracker;
    public WorkerThread workerThread;
    /**
     * Poll task that reposts itself; the poll checks this field before posting again, so nulling
     * it in releaseWorker ends the loop.
     */
    public Runnable bridgeCheckTask;

    // WebMessage Callbacks

    public WebMessagePort messagePort;

    // Singleton

    public static WebViewBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Turns click capturing in the web content on or off.
     */
    public void setCaptureClicks(final boolean captureClicks) {
        // The flag becomes the call argument, giving captureClicks(true) or captureClicks(false);
        // the reply is only logged.
        try {
            evaluateScript("captureClicks", captureClicks, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        Logger.debug("captureClicks set to " + captureClicks);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e.toString());
        }

    }

    /**
     * Use this to register listeners.
     */
    public void addListener(JsBridgeInterface.ElementClickListener listener) {
        // Dropped silently when no view is attached, because there is no tracker to hold the
        // listener yet.
        if (elementTracker != null) {
            elementTracker.addElementClickListener(listener);
        }
    }

    /**
     * Use this to unregister listeners.
     */
    public void removeListener(JsBridgeInterface.ElementClickListener listener) {
        if (elementTracker != null) {
            elementTracker.removeElementClickListener(listener);
        }
    }

    /**
     * Use this to register a screen observer.
     */
    public void addElementListener(JsBridgeInterface.ScreenObserver screenObserver) {
        if (elementTracker != null) {
            elementTracker.addScreenObserver(screenObserver);
        }
    }

    /**
     * Attaches the bridge to the given web view and sets it up.
     */
    public void attachWebView(WebView webView) {
        // Attaching the view that is already held does nothing, so the poll is not started twice;
        // a new view clears readiness and timers so the poll detects the bridge afresh in it.
        if (webView != null && (webViewRef == null || webView != webViewRef.get())) {
            webViewRef = new WeakReference<>(webView);
            elementTracker = new JsBridgeInterface(webView);
            bridgeReady = false;
            timersEnabled = false;
            setupWebView();
        }
    }

    /**
     * Detaches the web view and releases the bridge resources.
     */
    public void reset() {
        // Clears native state, closes the port and stops the worker; unlike killBridge it sends
        // nothing to the page.
        webViewRef = null;
        elementTracker = null;
        bridgeReady = false;
        timersEnabled = false;

        if (messagePort != null) {
            messagePort.close();
            messagePort = null;
        }

        releaseWorker();
    }

    public final void killBridge() {
        // When no view is held, evaluateScript calls back at once with null, so the reference
        // clear and screen notification below still run.
        evaluateScript("killBridge", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Logger.debug("killBridge: " + value);
                webViewRef = null;

                try {
                    if(elementTracker != null){
                        // Observers are told the screen is ready whatever the page replied,
                        // including null.
                        elementTracker.notifyScreenReady();
                    }
                } catch (Exception e) {
                    Logger.error("failed to handle with killBridge "+e.getMessage());
                }
            }
        });
    }

    /**
     * Both fields are nulled, so the next scheduleBridgeCheck builds a new worker and a poll
     * already in flight does not repost.
     */
    public final void releaseWorker() {
        if (workerThread != null) {
            workerThread.quit();
        }
        workerThread = null;
        bridgeCheckTask = null;
    }

    /**
     * Use this to view element´s description on the screen from specific location
     */
    public void getElementDescriptionForTouch(int x, int y, final ElementBridge.ElementCallback callback) {
        // Reports failure synchronously, without touching the page, until the poll has seen the
        // bridge.
        if (!bridgeReady) {
            callback.onFailure();
            return;
        }

        try {
            final JSONObject options = new JSONObject();
            // Pixel coordinates are converted with AppUtils.pxToDp before they are sent, so the
            // script receives {"x":dpX,"y":dpY} and not raw touch pixels.
            int dpX = AppUtils.pxToDp(x);
            int dpY = AppUtils.pxToDp(y);
            options.put("x", dpX);
            options.put("y", dpY);

            evaluateScript("elementDescriptionForTouch", options, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // An empty value covers the null that evaluateScript passes when there is no
                    // view; the text "null" is what evaluateJavascript yields when the script
                    // returns nothing.
                    if (TextUtils.isEmpty(value) || value.equals("null")) {
                        callback.onFailure();
                    } else {
                        // The returned JSON is combined with the web view's on-screen position
                        // taken from ViewUtils.getWindowLocation.
                        ElementDescription bounds = new ElementDescription(value, ViewUtils.getWindowLocation(webViewRef));
                        callback.onSuccess(bounds);
                    }
                    Logger.debug("elementDescriptionForTouch: " + value);
                }
            });

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Asks the page for the parent of the element it captured last; onExhausted covers both a
     * bridge that is not ready and an empty reply.
     */
    public void getParentElementDescription(final ElementHolder.ElementCallback callback) {
        if (!bridgeReady) {
            callback.onExhausted();
            return;
        }

        try {
            evaluateScript("parentElementDescriptionForLastCapturedElement", null, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        if (TextUtils.isEmpty(value) || value.equals("null")) {
                            callback.onExhausted();
                        } else {
                            ElementDescription bounds = new ElementDescription(value, ViewUtils.getWindowLocation(webViewRef));
                            JSONObject jsonObject = new JSONObject(value);

                            // A missing hasParent counts as true, so the caller is told a parent
                            // exists unless the script sends false explicitly.
                            boolean hasParent = jsonObject.optBoolean("hasParent", true);
                            callback.onElementFound(bounds, hasParent);
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    Logger.debug("elementDescriptionForTouch: " + value);
                }
            });

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }


    public void findElement(final Promotion element, final boolean scrollAllowed, final ElementBridge.ElementCallback callback) {
        if (!bridgeReady) {
            callback.onFailure();
            return;
        }

        JSONObject json = new JSONObject();

        try {
            // elemDesc is sent only when the promotion carries bounds; elemKey and scrollAllowed
            // are always present, for example {"elemKey":"k1","scrollAllowed":true}.
            if (element.getData() != null && element.getData().getBounds() != null) {
                json.put("elemDesc", element.getData().getBounds().getElemDesc());
            }
            json.put("elemKey", element.getId());
            json.put("scrollAllowed", scrollAllowed);

        } catch (Exception e) {
            // Errors while building the JSON are only logged, and the lookup still runs with the
            // fields added up to that point.
            Logger.error(e.toString());
        }

        evaluateScript("findElement", json, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    if (TextUtils.isEmpty(value) || value.equals("null")) {
                        callback.onFailure();
                    } else {
                        ElementDescription bounds = new ElementDescription(value, ViewUtils.getWindowLocation(webViewRef));
                        // Ignore options from the promotion's flags are copied onto the found
                        // description before it is handed on.
                        if (element.getFlags() != null && element.getFlags().getIgnoreOptions() != null) {
                            bounds.setIgnoreOptions(element.getFlags().getIgnoreOptions());
                        }
                        callback.onSuccess(bounds);
                        Logger.debugWithSource(Logger.LogCategory.FIND_ELEMENT, "found Element: " + value);
                    }
                } catch (Exception e) {
                    Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.toString());
                }
            }
        });
    }

    /**
     * Calls the same findElement script, but with the key given separately, usedForSegmentation
     * set to true and no scrollAllowed; the callback fires only when something is found.
     */
    public void findElementByKey(final String key, final Promotion element, final ElementBridge.ElementCallback callback) {
        if (!bridgeReady) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            if (element.getData() != null && element.getData().getBounds() != null) {
                json.put("elemDesc", element.getData().getBounds().getElemDesc());
            }
            json.put("elemKey", key);
            json.put("usedForSegmentation", true);

            evaluateScript("findElement", json, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!TextUtils.isEmpty(value) && !value.equals("null")) {
                        ElementDescription bounds = new ElementDescription(value, ViewUtils.getWindowLocation(webViewRef));
                        if (element.getFlags() != null && element.getFlags().getIgnoreOptions() != null) {
                            bounds.setIgnoreOptions(element.getFlags().getIgnoreOptions());
                        }
                        callback.onSuccess(bounds);
                        Logger.debug("found Element: " + value);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Starts page-side tracking for an element and registers the listener under the element's key.
     */
    public void trackElement(ElementDescription bounds, ElementBridge.ElementListener listener) {
        if (!bridgeReady || elementTracker == null) {
            return;
        }

        if (bounds == null) {
            return;
        }

        try {
            String key = bounds.getElemKey();
            // Only the first listener for a key starts tracking in the page; with two listeners on
            // "k1", the first triggers trackElement and the second is only added locally, bringing
            // the count to 2.
            if (elementTracker.getTrackHandlerCount(key) == 0) {
                // The reply is not needed, so no callback is passed.
                evaluateScript("trackElement", bounds.toElemJsonMinimal(), null);
            }
            elementTracker.addTrackHandler(key, listener);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Removes one listener for a key and stops page-side tracking once no listeners remain.
     */
    public void untrackElement(String key, ElementBridge.ElementListener listener) {
        if (!bridgeReady) {
            return;
        }

        if (elementTracker != null) {
            try {
                elementTracker.removeTrackHandler(key, listener);

                // Mirrors trackElement: with two listeners on a key, removing one leaves a count
                // of 1 and sends nothing; removing the second sends untrackElement.
                if (elementTracker.getTrackHandlerCount(key) == 0) {
                    JSONObject json = new JSONObject();
                    json.put("elemKey", key);
                    evaluateScript("untrackElement", json, null);
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
    }

    /**
     * The page's answer goes through Boolean.parseBoolean, so only "true" in any letter case gives
     * true; null, "null" and "false" all give false.
     */
    public final void isBridgeLoaded(final ValueCallback<Boolean> loadedCallback) {
        evaluateScript("isBridgeLoaded", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                boolean result = false;
                if (!TextUtils.isEmpty(value)) {
                    result = Boolean.parseBoolean(value);
                }
                if (loadedCallback != null) {
                    loadedCallback.onReceiveValue(result);
                }
            }
        });
    }

    /**
     * Calls a named function in the page as jsFunc(arg) and passes its string result, or null, to
     * valueCallback.
     */
    public final void evaluateScript(final String jsFunc, final Object json, final ValueCallback<String> valueCallback) {
        // Without a view the callback runs synchronously on the caller's thread; otherwise it runs
        // later on the main thread.
        if (webViewRef == null || webViewRef.get() == null) {
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
            }
            return;
        }

        // WebView calls have to be made on the UI thread, so the work is posted to the main looper
        // whatever thread called in.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again, since the view can be cleared between posting and running.
                    if (webViewRef == null || webViewRef.get() == null) {
                        if (valueCallback != null) {
                            valueCallback.onReceiveValue(null);
                        }
                        return;
                    }
                    // JSONObject gives an object literal, Boolean gives true or false, and null
                    // gives an empty argument list; for example enableTimers with true becomes
                    // "try{ enableTimers(true); }catch(e){}".
                    String arg = json != null ? json.toString() : "";
                    // The catch in the page turns a missing function or a script error into an
                    // empty result, which arrives as "null" and not as a native exception.
                    final String script = String.format("try{ %s(%s); }catch(e){}", jsFunc, arg);
                    final ValueCallback<String> scriptCallback = valueCallback;
                    webViewRef.get().evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Logger.debug(jsFunc + " = " + value);
                            if (scriptCallback != null) {
                                scriptCallback.onReceiveValue(value);
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.error(e.toString());
                    // Callers get null on any failure here, so they take the same not-found path
                    // as for an empty reply.
                    if (valueCallback != null) {
                        valueCallback.onReceiveValue(null);
                    }
                }
            }
        });
    }


    // Bridge lifecycle

    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView() {

        //  Setup the WebView on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Settings have to be changed on the main thread, and the poll starts only after
            // JavaScript has been enabled, so the first isBridgeLoaded check can run.
            @Override
            public void run() {
                try {
                    if (webViewRef != null && webViewRef.get() != null) {

                        webViewRef.get().getSettings().setJavaScriptEnabled(true);
                        webViewRef.get().getSettings().setDomStorageEnabled(true);
                        webViewRef.get().getSettings().setBuiltInZoomControls(false);
                        webViewRef.get().getSettings().setAllowFileAccess(true);
                        webViewRef.get().getSettings().setAppCacheEnabled(true);

                        scheduleBridgeCheck();
                    }
                } catch (Exception e) {
                    Logger.error("failed to setupWebView "+e.getMessage());
                }
            }
        });
    }

    /**
     * Reuses an existing worker but always builds a new task, which becomes the one the poll
     * reposts.
     */
    public final void scheduleBridgeCheck() {
        if (workerThread == null) {
            workerThread = new WorkerThread("WMJsBridge");
        }


        bridgeCheckTask = new Runnable() {
            @Override
            public void run() {

                isBridgeLoaded(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        // A page without the bridge gets the scripts injected; timersEnabled is
                        // cleared so the next poll that answers true enables timers and logging
                        // again.
                        if (!value) {
                            injectScripts();
                            timersEnabled = false;
                        } else if (!bridgeReady) {
                            EventBus.getInstance().broadcast("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);
                            // Create MessageChannel after Bridge is injected.
                            createMessageChannel();
                        }

                        // Assigned after the branch above so that the change from false to true
                        // can be detected.
                        bridgeReady = value;

                        // Polling stops for good when the view is gone or no longer attached: the
                        // worker is released, the page is told to shut down, and the return skips
                        // the repost.
                        if (webViewRef == null || webViewRef.get() == null || !ViewUtils.isViewAttached((View) webViewRef.get())) {
                            releaseWorker();

                            killBridge();
                            return;
                        }

                        // On the first poll that answers true, timers are enabled and logging is
                        // set to match Logger.isEnabled().
                        if (!timersEnabled && value) {
                            enableTimers();
                            evaluateScript("enableLogging", Logger.isEnabled(), null);
                        }

                        // Re-check the bridge every second
                        if (workerThread != null && bridgeCheckTask != null) {
                            // Both fields are checked because releaseWorker can null them while
                            // the page call is pending; the callback itself runs on the main
                            // thread and only the delay runs on the worker.
                            workerThread.postDelayed(bridgeCheckTask, 1000);
                        }
                    }
                });

            }
        };

        // Post the follow-up checks
        if (workerThread != null) {
            // The first check runs right away on the worker thread.
            workerThread.post(bridgeCheckTask);
        }
    }

    /**
     * Enables the web timers; the script's answer sets the flag.
     */
    public final void enableTimers() {
        // The flag is set before the reply, so repeated calls do not send the request twice; a
        // reply other than "true", or a null reply that makes equals throw, leaves it false.
        if (!timersEnabled) {
            timersEnabled = true;

            evaluateScript("enableTimers", true, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        timersEnabled = value.equals("true");
                    } catch (Exception e) {
                        Logger.error(e.toString());
                        timersEnabled = false;
                    }
                }
            });
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @TargetApi(Build.VERSION_CODES.M)
    public final void createMessageChannel() {
        try {
            // close the old message port if needed
            if (messagePort != null) {
                messagePort.close();
                messagePort = null;
            }
            // Any earlier port is already closed at this point, so returning without a view leaves
            // messagePort null.
            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }

            WebMessagePort[] ports = webViewRef.get().createWebMessageChannel();
            messagePort = ports[0];

            // Get the WorkerThread handler or create a new one
            Handler handler = (workerThread != null && workerThread.getHandler() != null) ? workerThread.getHandler() : new Handler();


            // Messages are delivered on the worker's handler when there is one, otherwise on a
            // Handler bound to the looper of the thread running this method.
            messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage message) {

                    // Parse the message and invoke the registered handler
                    if (message.getData() != null) {
                        try {
                            // Each message has to be a JSON object; anything else is logged and
                            // dropped before it reaches the tracker.
                            JSONObject json = new JSONObject(message.getData());
                            if (elementTracker != null) {
                                elementTracker.invokeHandler(json);
                            }

                        } catch (Exception e) {
                            Logger.error(e.toString());
                        }
                    }
                }
            }, handler);

            // Send the port to the JS code
            if (webViewRef != null && webViewRef.get() != null) {
                String pageUrl = webViewRef.get().getUrl();
                // An http or https page URL becomes the target origin; any other URL uses
                // Uri.EMPTY, which matches every origin, so local pages still receive the port.
                webViewRef.get().postWebMessage(new WebMessage("_WM", new WebMessagePort[]{ports[1]}), URLUtil.isNetworkUrl(pageUrl) ? Uri.parse(pageUrl) : Uri.EMPTY);
            }

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Reads four scripts from preferences and evaluates them in the page; the preferences come
     * from the application context, or from the current activity when no application is set.
     */
    public final void injectScripts() {
        try {
            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }

            Context applicationContext = null;
            Context context = SdkFacade.getApplication();
            if (context != null) {
                applicationContext = context.getApplicationContext();
            } else {
                applicationContext = ActivityTracker.getInstance().getCurrentActivity();
            }

            if (applicationContext == null) {
                return;
            }

            final String utilsScript = PreferenceUtils.getString(applicationContext, "wmm_js_utils_lib");
            final String pluginScript = PreferenceUtils.getString(applicationContext, "wm_js_app_plugin");
            final String mainScript = PreferenceUtils.getString(applicationContext, "wm_js_walkme_web");
            final String nativeBridgeScript = PreferenceUtils.getString(applicationContext, "wm_js_native_bridge_android");


            //  Run the scripts!
            webViewRef.get().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The main and utils scripts are both required and nothing is injected if
                        // either is missing; the plugin and native bridge scripts are optional.
                        if (TextUtils.isEmpty(mainScript) || mainScript.equals("null")) {
                            return;
                        }

                        if (TextUtils.isEmpty(utilsScript) || utilsScript.equals("null")) {
                            return;
                        }

                        if (webViewRef == null || webViewRef.get() == null) {
                            return;
                        }

                        // The utils script is evaluated before the main script, and both come
                        // before the optional scripts.
                        AppUtils.evaluateJs(webViewRef.get(), utilsScript);

                        AppUtils.evaluateJs(webViewRef.get(), mainScript);

                        if (!TextUtils.isEmpty(pluginScript) && !pluginScript.equals("null") && webViewRef.get() != null) {
                            AppUtils.evaluateJs(webViewRef.get(), pluginScript);
                        }

                        if (!TextUtils.isEmpty(nativeBridgeScript) && !nativeBridgeScript.equals("null") && webViewRef.get() != null) {
                            AppUtils.evaluateJs(webViewRef.get(), nativeBridgeScript);
                        }

                    } catch (Exception e) {
                        Logger.error("failed to handle with function run "+e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("failed to inject all scripts "+e.getMessage());
        }
    }
}
