/*
 * Receives callbacks from JavaScript running in a WebView and turns them into calls on native
 * listeners. Screen observers and element-click listeners are held in lists, and track handlers
 * are held in a map from element key to a list of listeners. Each exposed callback parses its
 * string argument, usually into an ElementDescription placed relative to the WebView's window
 * location, and then fans the result out to the matching registrants. Native code registers
 * listeners first and removes them with the matching remove methods; events for keys with no
 * handlers are dropped.
 */
package sdk.webbridge;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.ElementBridge.ElementListener;
import abbi.io.abbisdk.ElementDescription;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.SdkFacade;

import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.promo.AppDefinition;
import app.promo.AttributeDefinition;
import app.promo.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class JsBridgeInterface {

    private final String tag = "WMJsBridgeInterface";
    /**
     * Held weakly so this bridge does not keep the WebView alive. Each element callback passes it
     * to ViewUtils to resolve the on-screen position.
     */
    private final WeakReference<WebView> viewRef;
    /**
     * Unlike the other add methods, addTrackHandler does no duplicate check, so one listener added
     * twice under a key is called twice per event.
     */
    private final HashMap<String, ArrayList<ElementListener>> trackHandlers = new HashMap<>();
    private final ArrayList<ScreenObserver> screenObservers = new ArrayList<>();
    private final ArrayList<ElementClickListener> elementClickListeners = new ArrayList<>();

    public JsBridgeInterface(WebView view) {
        viewRef = new WeakReference<>(view);
    }

    /**
     * Called once for each registered listener on every onElementClicked event from the page.
     */
    public interface ElementClickListener {
        public void onElementClicked2(ElementDescription elem);
    }

    /**
     * onScreenChange, onScreenElementClicked and onScreenElementsChangedVisibility are driven by
     * page events. onReady is driven natively through notifyScreenReady.
     */
    public interface ScreenObserver {
        public void onScreenChange2(String id);
        public void removeAttribute(String id);
        public void onScreenElementsVisibilityChanged(HashMap<String, Integer> map);
        public void onReady();
    }

    public void addElementClickListener(ElementClickListener listener) {
        if (listener != null && !elementClickListeners.contains(listener)) {
            elementClickListeners.add(listener);
        }
    }

    /**
     * Null keys or listeners are ignored. The first listener for a key creates that key's list,
     * and later ones are appended to it.
     */
    public void addTrackHandler(String elementKey, ElementListener listener) {
        if (elementKey == null || listener == null) {
            return;
        }

        ArrayList<ElementListener> elementListeners = trackHandlers.get(elementKey);
        if (elementListeners != null) {
            elementListeners.add(listener);
        } else {
            elementListeners = new ArrayList<>();
            elementListeners.add(listener);
            trackHandlers.put(elementKey, elementListeners);
        }
    }

    public void addScreenObserver(ScreenObserver screenObserver) {
        if (screenObserver != null) {
            if (!screenObservers.contains(screenObserver)) {
                screenObservers.add(screenObserver);
            }
        }
    }

    /**
     * Returns 0 for a null key or an unknown key, because HashMap.get gives null in both cases.
     */
    public int getTrackHandlerCount(String elementKey) {
        ArrayList<ElementListener> elementListeners = trackHandlers.get(elementKey);
        if (elementListeners != null) {
            return elementListeners.size();
        }
        return 0;
    }

    // Calls the public method of this bridge named by "handler", passing "data" when it is present.
    public void invokeHandler(JSONObject data) {
        // getMethod finds only public methods, including inherited ones. An unknown name, a wrong
        // arity or a null data object throws and is only logged. For example,
        // {"handler":"onScreenChange","data":"home"} calls onScreenChange("home"), and an empty
        // "data" looks up a no-argument overload instead.
        try {
            String handler = data.optString("handler");
            String handlerData = data.optString("data");
            if (!TextUtils.isEmpty(handler)) {
                if (!TextUtils.isEmpty(handlerData)) {
                    getClass().getMethod(handler, String.class).invoke(this, handlerData);
                } else {
                    getClass().getMethod(handler).invoke(this);
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @JavascriptInterface
    public void onAppDataLoaded(String data) {
        try {
            // With no app config, the whole payload is ignored without logging.
            AppDefinition config = ActivityTracker.getInstance().getAppConfig();
            if (config != null) {
                ArrayList<AttributeDefinition> attrDefinitions = config.getAttributes();
                JSONObject obj = new JSONObject(data);
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Every JSON key is compared with every attribute, so a key that matches
                    // several attributes is set several times. The property is stored under the
                    // page's key spelling. For example, {"Plan":"gold"} matching getterArgument
                    // "plan" stores "Plan".
                    for (AttributeDefinition attr : attrDefinitions) {
                        if (attr.getterArgument() != null) {
                            if (attr.getterArgument().equalsIgnoreCase(key)) {
                                // App-public attributes become session properties, and all others
                                // become user properties.
                                if (attr.isAppPublic()) {
                                    SdkFacade.setSessionProperty(key, obj.optString(key));
                                } else {
                                    SdkFacade.setUserProperty(key, obj.optString(key));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "FAILED onAppDataLoaded: " + data);
        }
    }

    @JavascriptInterface
    public void onElementClicked(String data) {
        try {
            // The element's coordinates are tied to the WebView's current window position. The
            // same pattern is repeated in every onTrackElement callback.
            ElementDescription bounds = new ElementDescription(data, ViewUtils.getWindowLocation(viewRef));
            for (ElementClickListener listener : elementClickListeners) {
                 listener.onElementClicked2(bounds);
            }
        } catch (Exception e) {
            Logger.error(tag, "onElementClicked: " + data);
        }
    }

    @JavascriptInterface
    public void onScreenChange(String id) {
        try {
            // A listener that throws ends the loop, so later observers miss this event.
            for (ScreenObserver o : screenObservers) {
                o.onScreenChange2(id);
            }
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

    @JavascriptInterface
    public void onScreenElementClicked(String id) {
        // This method has no try/catch, so an exception from an observer propagates back to the
        // caller.
        if (id == null) {
            return;
        }
        for (ScreenObserver o : screenObservers) {
            o.removeAttribute(id);
        }
    }

    @JavascriptInterface
    public void onScreenElementsChangedVisibility(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> iterator = jsonObject.keys();

            HashMap<String, Integer> map = new HashMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optInt returns 0 for values that cannot be coerced, so such entries map to
                // INVISIBLE rather than GONE. For example, {"a":1,"b":0,"c":2} yields a=VISIBLE,
                // b=INVISIBLE and c=GONE.
                int visibleState = jsonObject.optInt(key);
                // Web state to Android view visibility: 0 hidden, 1 visible, anything else gone
                int androidState;
                switch (visibleState) {
                    case 0:
                        androidState = View.INVISIBLE;
                        break;
                    case 1:
                        androidState = View.VISIBLE;
                        break;
                    default:
                        androidState = View.GONE;
                }
                map.put(key, androidState);
            }
            // Every observer receives the same map instance.
            for (ScreenObserver o : screenObservers) {
                o.onScreenElementsVisibilityChanged(map);
            }
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedFrame(String data) {
        try {
            ElementDescription bounds = new ElementDescription(data, ViewUtils.getWindowLocation(viewRef));
            String elementKey = bounds.getElemKey();

            // Keys with no registered handlers are silently ignored.
            ArrayList<ElementListener> listeners = trackHandlers.get(elementKey);
            if (listeners != null) {
                for (ElementListener listener : listeners) {
                    // A frame change is reported to each handler through onInputValue.
                    listener.onInputValue(bounds);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "FAILED onTrackElementChangedFrame: " + data);
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedVisibility(String data) {
        try {
            ElementDescription bounds = new ElementDescription(data, ViewUtils.getWindowLocation(viewRef));
            String elementKey = bounds.getElemKey();

            ArrayList<ElementListener> listeners = trackHandlers.get(elementKey);
            if (listeners != null && listeners.size() > 0) {
                for (ElementListener listener : listeners) {
                    // Passes true only when the page reports visible state 0, and false for any
                    // other value.
                    listener.onFocusChanged(bounds.getVisibleState() == 0);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "onTrackElementChangedVisibility: " + data);
        }
    }

    @JavascriptInterface
    public void onTrackElementClicked(String data) {
        try {
            ElementDescription bounds = new ElementDescription(data, ViewUtils.getWindowLocation(viewRef));
            String elementKey = bounds.getElemKey();

            ArrayList<ElementListener> listeners = trackHandlers.get(elementKey);
            if (listeners != null) {
                for (ElementListener listener : listeners) {
                    // A page click on a tracked element is delivered through onScrolled.
                    listener.onScrolled(bounds);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementEditorAction(String data) {
        try {
            ElementDescription bounds = new ElementDescription(data, ViewUtils.getWindowLocation(viewRef));
            String eKey = bounds.getElemKey();
            ArrayList<ElementListener> listeners = trackHandlers.get(eKey);
            if (listeners != null && listeners.size() > 0) {
                for (ElementListener listener : listeners) {
                    // An editor action is delivered through onFound.
                    listener.onFound(bounds);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementFocusOut(String data) {
        try {
            ElementDescription bounds = new ElementDescription(data, ViewUtils.getWindowLocation(viewRef));
            String elementKey = bounds.getElemKey();
            ArrayList<ElementListener> listeners = trackHandlers.get(elementKey);
            if (listeners != null && listeners.size() > 0) {
                for (ElementListener listener : listeners) {
                    // Focus-out carries no element data to the handler; only the onClicked
                    // notification is sent.
                    listener.onClicked();
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "onTrackElementFocusOut: " + data);
        }
    }

    public void notifyScreenReady() {
        try {
            for (ScreenObserver o : screenObservers) {
                o.onReady();
            }
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

    public void removeElementClickListener(ElementClickListener listener) {
        if (listener != null) {
            elementClickListeners.remove(listener);
        }
    }

    /**
     * Removes one occurrence of the listener. When the key's list becomes empty, the key is
     * dropped, so getTrackHandlerCount then reports 0 through the missing-key path.
     */
    public void removeTrackHandler(String key, ElementListener listener) {
        if (key != null) {
            ArrayList<ElementListener> elementListeners = trackHandlers.get(key);
            if (elementListeners != null) {
                elementListeners.remove(listener);
                if (elementListeners.size() == 0) {
                    trackHandlers.remove(key);
                }
            }
        }
    }

}
