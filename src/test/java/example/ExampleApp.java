package example;

import android.app.Application;

import abbi.io.abbisdk.SdkFacade;

/** The example host app: it starts the SDK with its key and secret, as an app would. */
public class ExampleApp extends Application {

    /** The key given with -Dexample.appKey, else the key the example's server knows. */
    protected String appKey() {
        // Protected, so a subclass can start the SDK with another key.
        return System.getProperty("example.appKey", "demo-app-key");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity starts, so the SDK is set up before the
        // first screen.
        SdkFacade.init(appKey(), "demo-secret", this);
    }
}
