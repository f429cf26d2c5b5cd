/*
 * Routes element lookup, tracking and hit-testing requests to one of three back ends, chosen by
 * the kind of target view. WebView requests go to the WebViewBridge singleton. Compose views,
 * meaning those implementing Owner, are searched through their LayoutNode tree. Any other view
 * goes to the external BridgeHandler installed with setBridge. Bridge results come back through
 * per-call ResultCallbacks, or through the AttributeSink and ScreenObserver methods, which look up
 * listeners by element id in inputListeners and elementListeners and pass screen events to every
 * registered PageObserver. registerElement and trackElement fill the listener maps that those sink
 * methods later read.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.compose.ui.node.Owner;

import app.promo.ElementSelector;
import app.promo.TextExtractor;
import app.promo.ViewTarget;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;
import androidx.compose.ui.geometry.Rect;
import sdk.webbridge.JsBridgeInterface;
import sdk.webbridge.WebViewBridge;
import androidx.compose.ui.node.LayoutNode;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ElementBridge implements SdkFacade.AttributeSink, JsBridgeInterface.ScreenObserver {

    /**
     * Lazily created singleton; volatile so the double-checked read in getInstance sees a fully
     * built object.
     */
    public static volatile ElementBridge instance = null;
    /**
     * Monitor guarding the creation of instance.
     */
    public static final Object lock = new Object();
    /**
     * External handler for views that are neither WebViews nor Compose views; null until setBridge
     * is called, and every bridge path checks it before use.
     */
    public SdkFacade.BridgeHandler bridge;
    /**
     * Keyed by element id; trackElement fills it and setIntAttribute and removeAttribute read it.
     * It is a plain HashMap with no synchronization.
     */
    public final Map<String, InputListener> inputListeners = new HashMap<>();
    /**
     * Keyed by element id; only the bridge path of registerElement adds entries, and
     * unregisterElement removes them only when a bridge is set. setDeviceId, setAppVersion,
     * setAttribute and setBoolAttribute dispatch through it.
     */
    public final Map<String, ElementListener> elementListeners = new HashMap<>();
    /**
     * Receives reset, screen and visibility-count events in insertion order; filled by
     * addObserver.
     */
    public final List<PageObserver> pageObservers = new ArrayList<>();
    public final ViewElementTracker elementHandler = ViewElementTracker.getInstance();
    /**
     * Set by the first interactable trackElement call so that only one touch listener is added to
     * TouchDispatcher.
     */
    public boolean touchListening = false;

    public interface ElementCallback {
        void onSuccess(ElementDescription elemDesc);
        void onFailure();
    }

    public interface ResultCallback {
        void onResult(ViewTarget element);
    }

    public interface PageObserver {
        void onReset();
        void onEvent(String newPath);
        void onCountsUpdated(HashMap<String, Integer> changeCountMap);
    }

    public interface ElementListener {
        void onFocusChanged(boolean hasInput);
        void onInputValue(ElementDescription elemDesc);
        void onFound(ElementDescription elemDesc);
        void onClicked();
        void onScrolled(ElementDescription elemDesc);
        void onRemoved();
    }

    public interface InputListener {
        void onValueChanged(String elemId, Integer hasChanged);
        void onValueCleared(String focusId);
    }

    /**
     * Double-checked locking: the unsynchronized read keeps later calls lock-free, and the second
     * read inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static ElementBridge getInstance() {
        ElementBridge result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null) {
                    instance = result = new ElementBridge();
                }
            }
        }
        return result;
    }

    @Override
    public void onReady() {
        // Every page observer is told to reset when the web bridge reports it is ready.
        for (PageObserver observer : pageObservers) {
            observer.onReset();
        }
    }

    @Override
    public void onScreenChange2(String screen) {
        // The screen string is forwarded unchanged to each observer's onEvent.
        for (PageObserver observer : pageObservers) {
            observer.onEvent(screen);
        }
    }

    @Override
    public void removeAttribute(String elementId) {
        // Reports a cleared input to the handler that trackElement stored under this id; ids with
        // no handler are ignored.
        InputListener handler = inputListeners.get(elementId);
        if (handler != null) {
            handler.onValueCleared(elementId);
        }
    }

    @Override
    public void onScreenElementsVisibilityChanged(HashMap<String, Integer> changes) {
        // The same change map instance is handed to every observer in turn.
        for (PageObserver observer : pageObservers) {
            observer.onCountsUpdated(changes);
        }
    }

    @Override
    public void setDeviceId(String elementId) {
        // Looks up the listener stored by registerElement and reports the element as removed;
        // unknown ids do nothing.
        ElementListener listener = elementListeners.get(elementId);
        if (listener != null) {
            listener.onRemoved();
        }
    }

    @Override
    public void setAppVersion(String elementId) {
        // Reports a click on the element to the listener stored by registerElement.
        ElementListener listener = elementListeners.get(elementId);
        if (listener != null) {
            listener.onClicked();
        }
    }

    @Override
    public void setAttribute(String elementId, String value) {
        ElementListener listener = elementListeners.get(elementId);
        if (listener != null) {
            // The received value string is wrapped in an ElementDescription with no location array
            // and delivered as the element's input value.
            listener.onInputValue(new ElementDescription(value, null));
        }
    }

    @Override
    public void setIntAttribute(String elementId, Integer value) {
        // Forwards the integer change to the InputListener saved by trackElement, passing the id
        // back with it.
        InputListener handler = inputListeners.get(elementId);
        if (handler != null) {
            handler.onValueChanged(elementId, value);
        }
    }

    @Override
    public void setBoolAttribute(String elementId, boolean isFocused) {
        // The boolean is passed straight to the listener as its focus state.
        ElementListener listener = elementListeners.get(elementId);
        if (listener != null) {
            listener.onFocusChanged(isFocused);
        }
    }

    /**
     * Returns the current frame of an embedded Flutter view as a Bitmap. It returns null when no
     * bridge is set, when nothing is found, or when reflection fails. Flutter types are reached
     * only through reflection on class and method names, so no Flutter type appears in this code.
     */
    public Bitmap getFlutterBitmap(View flutterView) {
        try {
            if (bridge != null) {
                View target = flutterView;
                // Bounds the descent to ten passes. Each pass scans one level of children, then
                // either moves into the first child ViewGroup or stays on the same view.
                int maxDepth = 10;
                while (maxDepth > 0) {
                    if (target instanceof ViewGroup) {
                        int children = ((ViewGroup)target).getChildCount();
                        for (int i = 0; i < children; ++i) {
                            View child = ((ViewGroup) target).getChildAt(i);
                            // A child matches when its class name contains FlutterView. Engine,
                            // renderer and bitmap are then fetched in turn, and a null or
                            // non-Bitmap at any step lets the scan continue.
                            if (child.getClass().toString().contains("FlutterView")) {
                                Method m2 = child.getClass().getMethod("getAttachedFlutterEngine");
                                Object flutterEngine = m2.invoke(child);
                                if (flutterEngine != null) {
                                    Method m3 = flutterEngine.getClass().getMethod("getRenderer");
                                    Object flutterRenderer = m3.invoke(flutterEngine);
                                    if (flutterRenderer != null) {
                                        Method m5 = flutterRenderer.getClass().getMethod("getBitmap");
                                        Object bitmap = m5.invoke(flutterRenderer);
                                        if (bitmap instanceof Bitmap) {
                                            return (Bitmap)bitmap;
                                        }
                                    }
                                }
                            }
                            // Only the first ViewGroup child is followed. Siblings after it are
                            // skipped at this level, because the scan moves down on the next pass.
                            if (child instanceof ViewGroup) {
                                target = child;
                                break;
                            }
                        }
                    }
                    --maxDepth;
                }
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing method or an invocation error, is logged
            // and the method returns null.
            Logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * Hit-tests a device pixel point inside the given view and reports the element found there
     * through callback. The Compose path answers synchronously, while the WebView and bridge paths
     * answer later through their own callbacks. When no branch applies, or an exception is thrown,
     * the callback is never called.
     */
    public void findElementAtPoint(int deviceX, int deviceY, View target, ElementCallback callback) {
        try {
            if (target instanceof WebView) {
                WebViewBridge.getInstance().getElementDescriptionForTouch(deviceX, deviceY, callback);
            }
            else if (isComposeView(target)) {
                // Jetpack Compose
                LayoutNode touchNode = ComposeViewFinder.findNodeAt(((Owner)target).getRoot(), deviceX, deviceY);
                // For a hit node, its bring-into-view bounds become the clickable rectangle, left
                // as an empty RectF when the bounds are null, and the node's selector is sent with
                // it.
                if (touchNode != null) {
                    Rect touchBounds = ComposeViewFinder.getBringIntoViewBounds(touchNode);
                    ElementSelector touchNodeInfo = ComposeViewFinder.buildNodeInfo(touchNode);
                    RectF clickableRect = new RectF();
                    if (touchBounds != null) {
                        clickableRect.left = touchBounds.getLeft();
                        clickableRect.right = touchBounds.getRight();
                        clickableRect.top = touchBounds.getTop();
                        clickableRect.bottom = touchBounds.getBottom();
                    }
                    callback.onSuccess(new ElementDescription(clickableRect, touchNodeInfo));
                }
                else {
                    callback.onFailure();
                }
            }
            else if (bridge != null) {
                // The bridge works in dp, so both coordinates are converted from pixels first. Any
                // reply that is not a JSONObject counts as failure.
                bridge.onRangeRequest(ViewUtils2.pxToDp(deviceX), ViewUtils2.pxToDp(deviceY),
                    new SdkFacade.ResultCallback() {
                        @Override
                        public void onResult(Object value) {
                            if (value instanceof JSONObject) {
                                ElementDescription result = new ElementDescription(
                                    value.toString(), null);
                                callback.onSuccess(result);
                            }
                            else {
                                callback.onFailure();
                            }
                        }
                    });
            }
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Stores the handler and, when it is non-null, hands this object to it as the attribute sink
     * so bridge replies reach the listener maps. Passing null detaches the bridge.
     */
    public void setBridge(SdkFacade.BridgeHandler bridgeHandler) {
        this.bridge = bridgeHandler;
        if (bridgeHandler != null) {
            bridgeHandler.onSinkReady(this);
        }
    }

    /**
     * Registers this object with WebViewBridge on every call before adding the observer, so web
     * page events reach the observers. The list is not checked for duplicates, so adding an
     * observer twice delivers each event to it twice.
     */
    public void addObserver(PageObserver observer) {
        WebViewBridge.getInstance().addElementListener(this);
        pageObservers.add(observer);
    }

    /**
     * Locates the target of a promotion step in the current activity and reports it through
     * callback, with its visibility set, or reports null. The branch depends on the top view
     * found. A WebView asks WebViewBridge, a non-Compose view asks the bridge using the step's
     * stored description, and a Compose view searches its node tree using the stored selector. The
     * step's stored description is updated with the fresh reply or frame.
     */
    public void queryElement(Promotion step, boolean useBackdrop, ResultCallback callback) {
        // The activity is passed inside a WeakReference, so the lookup holds no strong reference
        // to it.
        ViewTarget topView = ViewFinder.locateElement(
            new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity()),
            step, useBackdrop, false);

        if (topView != null && topView.getView() != null) {
            if (topView.getView() instanceof WebView) {
                WebViewBridge.getInstance().findElement(step, useBackdrop, new ElementCallback() {
                    @Override
                    public void onSuccess(ElementDescription desc) {
                        try {
                            Point size = ViewUtils2.getUsableScreenSize();
                            boolean isInFrame = false;
                            RectF targetBox = desc.getFrame();
                            // actualBox starts as the usable screen area. RectF.intersect shrinks
                            // it to the overlap with the element's frame, and returns false when
                            // they do not overlap, which leaves isInFrame false.
                            RectF actualBox = new RectF(0, 0, size.x, size.y);
                            if (actualBox.intersect(targetBox)) {
                                if (actualBox.intersect(targetBox)) {
                                    // The element counts as in frame when at least a tenth of its
                                    // area is on screen. Example: a 200×100 frame with 30×100
                                    // showing gives 3000 ≥ 2000, so true; with 15×100 showing it
                                    // gives 1500, so false.
                                    isInFrame = actualBox.width() * actualBox.height()
                                        >= targetBox.width() * targetBox.height() * 0.1;
                                }
                                else {
                                     isInFrame = true;
                                }
                            }
                            WMElementDescription elementDesc = step.getData();
                            if (elementDesc != null) {
                                elementDesc.setWebElemDesc(desc);
                            }
                            // Visible only when the web side reports visible state 0 and the
                            // on-screen share test passed.
                            topView.setVisible(desc.getVisibleState() == 0 && isInFrame);
                            if (callback != null) {
                                callback.onResult(topView);
                            }
                        }
                        catch (Exception e) {
                            // Any exception while handling the reply is logged and reported to the
                            // caller as not found.
                            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.toString());
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
                // The WebView answer arrives asynchronously, so none of the code below runs for a
                // WebView.
                return;
            }
            // Native views are handled only when a bridge exists and the step already holds a web
            // element description; otherwise the method returns without calling callback.
            if (!isComposeView(topView.getView())) {
                if (bridge != null && step.getData() != null && step.getData().getWebElemDesc() != null) {
                    JSONObject descriptor = step.getData().getWebElemDesc().toJson();
                    try {
                        // allowScroll carries useBackdrop to the bridge. A JSON error here is
                        // logged and the request is still sent.
                        descriptor.put("allowScroll", useBackdrop);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    bridge.onJsonRequest(descriptor, new SdkFacade.ResultCallback() {
                        @Override
                        public void onResult(Object value) {
                            // Any non-null reply counts as found; a null reply is reported as not
                            // found.
                            if (value != null) {
                                ViewUtils metrics = null;
                                int[] pt = metrics.getLocationInWindow(topView.getView());
                                ElementDescription result = new ElementDescription(value.toString(), pt);
                                // The reply replaces the step's stored description, so later
                                // lookups start from the bridge's latest answer.
                                step.getData().setWebElemDesc(result);
                                topView.setVisible(true);
                                if (callback != null) {
                                    callback.onResult(topView);
                                }
                            }
                            else if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                    });
                }
                return;
            }
            // Compose path: it needs the step's stored description to carry a Compose selector.
            try {
                WMElementDescription elementDesc = step.getData();
                if (elementDesc != null) {
                    ElementDescription parentData = elementDesc.getWebElemDesc();
                    if (parentData != null) {
                        ElementSelector nodeInfo = parentData.getCompElemDesc();
                        if (nodeInfo != null) {
                            // Searches the Compose tree under the top view with the stored
                            // selector, passing useBackdrop through unchanged.
                            LayoutNode node = ComposeViewFinder.findComposeNode(topView.getView(), nodeInfo, useBackdrop);
                            if (node != null) {
                                Rect nodeBounds = TextExtractor.getBoundsRect(node);
                                if (nodeBounds != null) {
                                    RectF clickableRect = new RectF();
                                    clickableRect.set(nodeBounds.getLeft(),
                                        nodeBounds.getTop(), nodeBounds.getRight(),
                                        nodeBounds.getBottom());
                                    // The node's current bounds overwrite the stored frame.
                                    // Visibility comes from ComposeViewFinder rather than from the
                                    // screen-share test used for WebViews.
                                    parentData.setFrame(clickableRect);
                                    elementDesc.setWebElemDesc(parentData);
                                    topView.setVisible(ComposeViewFinder.isNodeVisible(
                                        topView.getView(),node));
                                    if (callback != null) {
                                        callback.onResult(topView);
                                    }
                                    return;
                                }
                            }
                            // A missing node or missing bounds is reported as null. When the step
                            // has no description, or no Compose selector, control skips this block
                            // and the callback is not called.
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.toString());
                if (callback != null) {
                    callback.onResult(null);
                }
            }
            return;
        }
        // Element is not found.
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Finds the parent of a tracked element and reports its description through callback. On the
     * Compose and bridge paths the isDynamic flag passed is always true.
     */
    public void fetchElementRect(View root, ElementDescription child,
        final ElementHolder.ElementCallback callback) {
        try {
            if (root instanceof WebView) {
                // The WebView path does not use child; WebViewBridge answers from its own state,
                // and both callback methods are forwarded unchanged.
                WebViewBridge.getInstance().getParentElementDescription(new ElementHolder.ElementCallback() {
                    @Override
                    public void onExhausted() {
                        callback.onExhausted();
                    }

                    @Override
                    public void onElementFound(ElementDescription desc, boolean isDynamic) {
                        callback.onElementFound(desc, isDynamic);
                    }
                });
            }
            else if (isComposeView(root)) {
                // When child has no Compose selector, neither callback method is called.
                ElementSelector targetInfo = child.getCompElemDesc();
                if (targetInfo != null) {
                    LayoutNode targetNode = ComposeViewFinder.findComposeNode(root, targetInfo, false);
                    if (targetNode != null) {
                        // Steps up to the node's parent. At a node with no parent, the method
                        // returns without calling either callback method.
                        LayoutNode node = (LayoutNode) targetNode.getParentInfo();
                        if (node == null) {
                            return;
                        }
                        // The parent's selector and bounds form the result. A parent with no
                        // bounds ends in onExhausted, the same as a target node that was not
                        // found.
                        ElementSelector parentNodeInfo = ComposeViewFinder.buildNodeInfo(node);
                        Rect nodeBounds = TextExtractor.getBoundsRect(node);
                        if (nodeBounds != null) {
                            RectF elementRect = new RectF();
                            elementRect.set(nodeBounds.getLeft(), nodeBounds.getTop(), nodeBounds.getRight(),
                                nodeBounds.getBottom());
                            callback.onElementFound(new ElementDescription(elementRect, parentNodeInfo),true);
                            return;
                        }
                    }
                    callback.onExhausted();
                }
            }
            else if (bridge != null) {
                // The bridge receives the child's JSON. A JSONObject reply is taken as the parent;
                // any other reply means no parent was found.
                bridge.onJsonQuery(child.toJson(), new SdkFacade.ResultCallback() {
                    @Override
                    public void onResult(Object value) {
                        if (value instanceof JSONObject) {
                            ElementDescription result = new ElementDescription(
                                value.toString(), null);
                            callback.onElementFound(result,true);
                        }
                        else {
                            callback.onExhausted();
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            // Errors raised before the asynchronous reply are logged and reported as exhausted.
            Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT, e.toString());
            callback.onExhausted();
        }
    }

    /**
     * Starts watching an element for the player. WebView and Compose targets are handed to their
     * trackers together with the listener. For other views the bridge receives a config, and the
     * listener is stored under elementId, where the sink methods find it when the bridge reports
     * focus, input, clicks or removal.
     */
    public void registerElement(String elementId, ElementDescription elemDesc,
        View target, ElementListener listener) {
        try {
            if (target instanceof WebView) {
                WebViewBridge.getInstance().trackElement(
                    elemDesc, listener);
            }
            else if (isComposeView(target)) {
                elementHandler.trackElementForWTPlayer(elementId, target, elemDesc, listener);
            }
            else if (bridge != null) {
                // The config is the element's JSON plus elemId, isInput and inputAutoFocus, and
                // inputAutoFocus takes the description's verified flag.
                JSONObject config = elemDesc.toJson();
                config.put("elemId", elementId);
                config.put("isInput", elemDesc.isInput());
                config.put("inputAutoFocus", elemDesc.isVerified());
                bridge.onJsonEvent(config);
                elementListeners.put(elementId, listener);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * The id carries no view type, so WebViewBridge and the Compose tracker are always asked to
     * stop. The bridge is told through onLog, and the map entry is dropped, only when a bridge
     * exists.
     */
    public void unregisterElement(String elementId, ElementListener listener) {
        try {
            WebViewBridge.getInstance().untrackElement(elementId, listener);

            elementHandler.untrackElement(elementId, listener);

            if (bridge != null) {
                bridge.onLog(elementId);
                elementListeners.remove(elementId);
            }
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Tracks a promotion element in several back ends. WebViewBridge is always asked; the Compose
     * tracker only when the stored description has a Compose selector; and the bridge when one is
     * set and a description exists. So callback may be called by more than one back end. handler
     * is stored under elementId even when it is null, unless an exception is thrown first.
     */
    public void trackElement(String elementId, final Promotion element,
        boolean isInteractable, final ElementCallback callback, InputListener handler) {
        try {
            WebViewBridge.getInstance().findElementByKey(elementId, element, callback);
            ElementDescription elementDesc = null;
            WMElementDescription desc = element.getData();
            if (desc != null) {
                elementDesc = desc.getWebElemDesc();
            }
            if (elementDesc != null && elementDesc.hasCompElemDesc()) {
                elementHandler.trackElementForSegmentation(
                    elementId, element, isInteractable, callback, handler);
            }
            if (bridge != null) {
                if (desc != null) {
                    elementDesc = desc.getWebElemDesc();
                    if (elementDesc != null) {
                        JSONObject config = elementDesc.toJson();
                        config.put("elemId", elementId);
                        // isTrackedForInteraction carries isInteractable to the bridge.
                        config.put("isTrackedForInteraction", isInteractable);

                        bridge.onJsonCallback(config, new SdkFacade.ResultCallback() {
                            @Override
                            public void onResult(Object value) {
                                // A non-null reply becomes the element's description and null
                                // means failure. Exceptions thrown from the callback are logged,
                                // not propagated.
                                try {
                                    if (value != null) {
                                        ElementDescription result = new ElementDescription(
                                            value.toString(),
                                            null);
                                        callback.onSuccess(result);
                                    }
                                    else {
                                        callback.onFailure();
                                    }
                                }
                                catch (Exception e) {
                                    Logger.error(e.getMessage());
                                }
                            }
                        });

                        // Only the first interactable element adds a touch listener, and later
                        // ones reuse it. The listener reads the element captured at that first
                        // call, so touch-downs are sent only while that element still holds a
                        // stored description.
                        if (isInteractable && !touchListening) {
                            touchListening = true;
                            TouchDispatcher.getInstance().addListener(new TouchDispatcher.TouchListener() {
                                @Override
                                public void onEnabledChanged(boolean isTrackingForAI) { }

                                @Override
                                public void onTouchEvent(MotionEvent touchEvent) {
                                    try {
                                        if (touchEvent.getAction() == 0) {
                                            // Touch Down
                                            WMElementDescription desc = element.getData();
                                            // The touch-down coordinates are truncated to int and
                                            // converted from pixels to dp before they go to the
                                            // bridge.
                                            if (desc != null && desc.getWebElemDesc() != null) {
                                                JSONObject config = desc.getWebElemDesc().toJson();
                                                config.put("x", touchEvent.getX());
                                                config.put("y", touchEvent.getY());
                                                bridge.onMetricsChanged(ViewUtils2.pxToDp((int)touchEvent.getX()),
                                                    ViewUtils2.pxToDp((int)touchEvent.getY()));
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        Logger.error(e.getMessage());
                                    }
                                }
                            });
                        }
                    }

                }


            }
            inputListeners.put(elementId, handler);
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Removes the first matching entry only. The registration with WebViewBridge made in
     * addObserver is left in place.
     */
    public void removeObserver(PageObserver observer) {
        pageObservers.remove(observer);
    }

    /**
     * Compose host views implement Owner, so this is the Compose test used by every branch above.
     */
    public boolean isComposeView(View target) {
        return target instanceof Owner;
    }

    public boolean hasBridge() {
        return bridge != null;
    }

    public boolean hasComposeContent(View target) {
        // True only for a Compose view whose root layout node has at least one child.
        return target instanceof Owner && !((Owner) target).getRoot().getChildren$ui_release().isEmpty();
    }

    public boolean isBridgeReady() { return bridge != null; }

    public boolean isRenderableView(View target) {
        // A view counts as renderable when it is a WebView, a Compose view, or of a class whose
        // name contains FlutterSurfaceView.
        return target instanceof WebView
            || target instanceof Owner
            || target.getClass().toString().contains("FlutterSurfaceView");
    }

    public void clearSession() {
        // Resets only WebViewBridge; the listener maps and observers held here are kept.
        WebViewBridge.getInstance().reset();
    }

    public static SdkFacade.BridgeHandler getBridge(ElementBridge inst) {
        // Static accessor for an instance's bridge; it returns null when no bridge is set.
        return inst.bridge;
    }
}
