package example;

import android.app.Application;

import abbi.io.abbisdk.SdkFacade;

/** The example host app: it starts the SDK with its key and secret, as an app would. */
public class ExampleApp extends Application {

    protected String appKey() {
        return "demo-app-key";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkFacade.init(appKey(), "demo-secret", this);
    }

    /** The same app built with a key the server doesn't know. */
    public static class WrongKey extends ExampleApp {
        @Override
        protected String appKey() {
            return "no-such-key";
        }
    }
}
