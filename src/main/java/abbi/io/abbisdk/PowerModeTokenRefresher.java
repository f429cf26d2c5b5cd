package abbi.io.abbisdk;

import android.os.Bundle;

import app.promo.FlowStateHolder;
import app.promo.LocalStorage;

import org.json.JSONObject;

/**
 * Checks the stored power mode token whenever the application comes to foreground
 *
 */
public class PowerModeTokenRefresher implements BroadcastRegistry.BroadcastListener {

	/**
	 * Registers on construction, so each new instance adds another listener.
	 */
	public PowerModeTokenRefresher() {

		// Listen for application foreground changes
		BroadcastRegistry.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
	}

	public final void checkToken(String capabilityToken) {

		new PromotionService().checkWhoAmI(new PromotionService.WhoAmICallback() {

			@Override
			public void onFailure() {

				// Signal that the token has expired
				BroadcastRegistry.getInstance().broadcast(
						"BUS_KEY_TOKEN_EXPIRED", null);
			}

			@Override
			public void onSuccess() {
				Logger.debug("Token is alive!");
			}

		}, capabilityToken);

	}

	@Override
	public void onBroadcast(String label, Bundle data) {

		// Application foreground state
		if ("walkme.sdk.IS_APP_FOREGROUND".equals(label)) {
			try {
				// Only react when coming to foreground with an active state
				if (data.getBoolean("walkme.sdk.IS_APP_FOREGROUND")
						&& FlowStateHolder.getInstance().hasActiveState()) {

					// Check the stored token
					JSONObject tokenObj = LocalStorage.getInstance().get("POWER_MODE_TOKEN");
					// A missing token key gives an empty string from optString, and that empty
					// token is still checked.
					if (tokenObj != null) {
						checkToken(tokenObj.optString("token"));
					}
				}

			} catch (Exception e) {
				Logger.error(e.getMessage());
			}
		}
	}
}
