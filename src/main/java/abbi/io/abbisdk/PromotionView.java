/*
 * Shows a full-screen promotion page in a web view and reports completion when a page matching the
 * call-to-action URL pattern finishes loading. The constructor sizes the layout to the usable
 * screen, builds the web view, loads the URL, then subscribes to destroy events on the broadcast
 * registry. Both loading steps take their URL from getUrl. A matching page fires the callback and
 * a dismiss broadcast at most once. A destroy broadcast for this promotion's id hands the web view
 * back to the campaign service and unsubscribes.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.promo.CampaignService;
import app.promo.ScreenData;
import app.promo.VideoChromeClient;
import app.promo.ViewUtils2;
import app.promo.Widget;

import java.lang.ref.WeakReference;

public class PromotionView extends RelativeLayout implements BroadcastRegistry.BroadcastListener {

	public WebView webView;
	public Step promotion;
	/**
	 * Set once completion has been reported, so later page loads in the same web view report
	 * nothing.
	 */
	public boolean dismissSent;
	public Widget action;
	/**
	 * Held weakly, so the view does not keep the listener alive; it may be cleared by the time a
	 * page finishes.
	 */
	public WeakReference<ActionHost.CtaEventListener> callbackRef;

	public static final String PROMOTION_DESTROYED = "walkme.sdk.PROMOTION_DESTROYED";
	public static final String PROMOTION_CALL_DISMISS = "walkme.sdk.PROMOTION_CALL_DISMISS";

	public PromotionView(Context context, Step promotion, ElementStyle style, Widget action, ActionHost.CtaEventListener callback) {
		super(context);

		try {

			this.promotion = promotion;
			this.dismissSent = false;
			this.action = action;
			this.callbackRef = new WeakReference<>(callback);

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			Point screenSize = ViewUtils2.getUsableScreenSize();

			// The MATCH_PARENT values are overwritten with explicit pixel sizes from the usable
			// screen.
			lp.width = screenSize.x;
			lp.height = screenSize.y;
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(lp);

			WidgetFactory2.applyBackground(this, (LayoutParams) getLayoutParams(), style);

			setClickable(true);

			// Must run before loadPromotionUrl, which does nothing while webView is null.
			loadWebView(context);

			loadPromotionUrl();

			BroadcastRegistry.getInstance().register(this, PROMOTION_DESTROYED);

		} catch (Exception e) {

			// Any failure leaves a partly built view that is not registered for destroy events; it
			// is only logged.
			SdkLog.error("Failed to create promotion");
		}
	}

	/**
	 * The action's value wins; otherwise the first "url" widget found while walking the canvas
	 * objects is used, in the map's iteration order. Returns null when neither exists.
	 */
	private String getUrl() {
		// priority 1: action
		if (action != null) {
			return (String) action.getValue();
		}

		//priority 2: search widgets
		for(ScreenData data : promotion.getCanvasObjects().values()) {
			if (data.getWidgets() != null) {
				for (Widget w : data.getWidgets()) {
					if (w.getType().equals("url")) {
						return (String) w.getValue();
					}
				}
			}
		}

		return null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public final void loadWebView(Context context) {

		final String url = getUrl();

		// Builds at most one web view; with no URL none is built and loadPromotionUrl later skips
		// loading.
		if (webView == null && url != null) {

			webView = CampaignService.getInstance().obtainWebView(url, context);

			WebViewClient webViewClient = new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String loadedUrl) {

					super.onPageFinished(view, loadedUrl);

					if (!dismissSent) {

						SdkLog.debug("did finish loading url " + loadedUrl);

						if (action != null) {

							// a page matching the action's pattern completes the promotion
							String pattern = action.getUrlPattern();
							if (pattern != null && loadedUrl.matches(pattern)) {

								String promotionId = promotion.getId();
								if (callbackRef != null && callbackRef.get() != null)
									callbackRef.get().onCtaSelected(action.getActionId(), "abbi://ok", promotionId);

								BroadcastRegistry.getInstance().broadcast(PROMOTION_CALL_DISMISS, null);

								dismissSent = true;
							}
						}
					}
				}
			};

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.setWebViewClient(webViewClient);
			webView.setWebChromeClient(new VideoChromeClient());

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			webView.setLayoutParams(lp);
			addView(webView);
		}
	}

	@Override
	public void onBroadcast(String event, Bundle extras) {

		// Reacts only to the destroy event for this promotion's id, after which the view leaves
		// the bus.
		if (PROMOTION_DESTROYED.equals(event) && extras != null && promotion.getId().equals(extras.getString("promotion_id"))) {
			releaseWebView();
			BroadcastRegistry.getInstance().unregister(this);
		}
	}

	public final void loadPromotionUrl() {

		String urlToLoad = getUrl();

		if (urlToLoad != null) {
			if (!urlToLoad.contains("http")) {

				urlToLoad = "http://" + urlToLoad;
			}

			if (webView != null) {

				// Skips reloading when the web view's original URL already equals the target.
				if (!urlToLoad.equals(webView.getOriginalUrl())) {

					webView.loadUrl(urlToLoad);
				}

			}
		}
	}

	public final void releaseWebView() {
		if (webView != null) {
			CampaignService.getInstance().releaseWebView(webView);
		}
		// Cleared even when it was already null, so a later loadWebView call can build a fresh
		// view.
		webView = null;
	}
}
