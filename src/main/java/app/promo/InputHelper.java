package app.promo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import abbi.io.abbisdk.BroadcastRegistry;

/**
 * Receives the system's configuration change and passes it on the SDK's bus.
 */
public class InputHelper extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored. The bus message has a null payload.
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            BroadcastRegistry.getInstance().broadcast("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", null);
        }
    }
}
