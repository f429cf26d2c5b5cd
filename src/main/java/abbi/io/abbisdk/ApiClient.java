/*
 * Keeps the SDK's server base URLs and keys in static fields and turns calls into HTTP work. JSON
 * requests become Task objects run through TaskExecutors, with the caller's callback forwarded.
 * File and image uploads write a temp file and send it with MultipartUploader on a new thread.
 * Because the URLs and keys are static, every instance sees the same values, and setEnvironment
 * and applyServerConfig overwrite each other's URLs, so whichever runs last decides them. Failures
 * on the upload threads are only logged, while integrateApp runs on the caller's thread and
 * reports its outcome as a boolean.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.promo.FontCache;
import app.promo.HttpCallback;
import app.promo.MultipartUploader;
import app.promo.TaskExecutors;
import app.promo.ViewUtils2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Defaults are the production hosts; setEnvironment or applyServerConfig replace these five
     * URL fields at runtime, and callers append their own paths to them.
     */
    public static String statsServerUrl  = "https://stats.zeph.example/api/";
    public static String rtApiUrl  = "https://rtapi.zeph.example/api/";
    public static String appServerUrl  = "https://dtapi.zeph.example/api/";
    public static String assetsUrl  = "https://assets.zeph.example/sdk/";
    public static String sdkAssetsUrl  = "https://assets.zeph.example/sdk/";
    /**
     * These keys are set from outside this class; appKey is passed into every Task built here, and
     * getApiKey reads apiKey.
     */
    public static String sdkKey;
    public static String apiKey;
    public static String appKey;
    /**
     * When non-null, customUrl takes precedence over rtApiUrl in getEffectiveUrl and
     * isCustomUrlSet reports true.
     */
    public static String customUrl;
    /**
     * Only records the name; the URLs change in setEnvironment and only for STAGING and QA.
     */
    public static String environment = "PRODUCTION";

    public static String getAssetsUrl() {
        return assetsUrl;
    }

    /**
     * Appends the device model as did and the OS version as osid, starting with "?", so the url
     * passed in must not already have a query. If AppSession throws, the assignment never happens,
     * the error is logged and the url comes back unchanged.
     */
    public final String addDeviceIds(String url) {
        try {
            url += "?did="+AppSession.getInstance().getDeviceModel() + "&osid=" + AppSession.getInstance().getOsVersion();
        } catch (Exception e){
            Logger.error("failed to add data " + e.getMessage());
        }
        return url;
    }

    /**
     * Each key is optional: optString gives "" for a missing key, which TextUtils.isEmpty skips,
     * so the current URL stays. A value is a bare host, wrapped in the https scheme with an
     * "/api/" path, or "/sdk/" for assets.
     */
    public static void applyServerConfig(JSONObject config){
        String tmp;

        tmp = config.optString("stats_server");
        if (!TextUtils.isEmpty(tmp)){
            statsServerUrl = "https://"+tmp+"/api/";
        }

        tmp =config.optString("api_server");
        if (!TextUtils.isEmpty(tmp)){
            rtApiUrl = "https://"+tmp+"/api/";
        }

        tmp =config.optString("app_server");
        if (!TextUtils.isEmpty(tmp)){
            appServerUrl = "https://"+tmp+"/api/";
        }

        tmp =config.optString("assets");
        if (!TextUtils.isEmpty(tmp)){
            // The assets key updates both asset bases, so getAssetsUrl and getSdkAssetsUrl agree
            // afterwards.
            assetsUrl = "https://"+tmp+"/sdk/";
            sdkAssetsUrl = "https://"+tmp+"/sdk/";
        }

    }

    /**
     * environment is stored for any value, but the URLs change only for STAGING and QA. Any other
     * value, including "PRODUCTION", leaves the current URLs as they are, whether defaults or set
     * by applyServerConfig. A null env throws at the switch.
     */
    public static void setEnvironment(String env){
        environment = env;
        Log.d("ZEPHSDK", "*** WORKING WITH " + env + " !! ***");
        switch (env){
            case "STAGING" :
            case "QA":
                // ENV is replaced with the lowercased name, so "QA" gives hosts prefixed "qa-" and
                // "STAGING" gives hosts prefixed "staging-".
                statsServerUrl  = "https://ENV-stats.zeph.example/api/".replace("ENV", env.toLowerCase());
                rtApiUrl  = "https://ENV-rtapi.zeph.example/api/".replace("ENV", env.toLowerCase());
                appServerUrl  = "https://ENV-dtapi.zeph.example/api/".replace("ENV", env.toLowerCase());
                assetsUrl  = "https://ENV-assets.zeph.example/sdk/".replace("ENV", env.toLowerCase());
                sdkAssetsUrl  = "https://ENV-assets.zeph.example/sdk/".replace("ENV", env.toLowerCase());
                break;
        }
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getEnvironment(){
        return environment;
    }

    public static String getSdkAssetsUrl() {
        return sdkAssetsUrl;
    }

    /**
     * The three post helpers differ only in body, key argument and whether device ids are
     * appended; postWithDefaultKey sends a null body.
     */
    public void postWithSdkKey(Object jsonObj, String url, final HttpCallback cb) {
        postToUrl(jsonObj, url, sdkKey, false, cb);
    }

    public void postWithApiKey(Object jsonObj, String url, boolean addIds, final HttpCallback cb) {
        postToUrl(jsonObj, url, apiKey, addIds, cb);
    }

    public void postWithDefaultKey(String url, final HttpCallback cb) {
        postToUrl(null, url, apiKey, false, cb);
    }

    /**
     * The url is parsed first, so a malformed url throws into the catch, where it is only logged
     * and cb is never called. With addDeviceIds the Task gets the url plus did and osid. The Task
     * is built with the mfa flag off and appKey, runs asynchronously via TaskExecutors, and its
     * anonymous callback just forwards onError and onSuccess to cb.
     */
    public void postToUrl(Object jsonObj, String url, String key, boolean addDeviceIds, final HttpCallback cb){
        try {
            URL endPoint = new URL(url);
            Task task = new Task(addDeviceIds ? new URL(addDeviceIds(url)) : endPoint, null, jsonObj, Task.HttpMethod.POST, false, appKey, new HttpCallback() {
                @Override
                public void onError(JSONObject result, Error error) {
                    cb.onError(result, error);
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> headers) {
                    cb.onSuccess(result, headers);
                }
            });

            TaskExecutors.executeAsyncTask(task);
        } catch (Exception e) {
            Logger.printIfEnabled(e);
            Logger.errorWithSource(Logger.LogCategory.NETWORK, "==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as postToUrl but with PUT, a JSONObject body and no device ids; a malformed url is
     * logged and cb is not called.
     */
    public void putToUrl(JSONObject jsonObj, String url, final HttpCallback cb){
        try {
            URL endPoint = new URL(url);

            Task task = new Task(endPoint, null, jsonObj, Task.HttpMethod.PUT, false, appKey, new HttpCallback() {
                @Override
                public void onError(JSONObject result, Error error) {
                    cb.onError(result, error);
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> headers) {
                    cb.onSuccess(result, headers);
                }
            });

            TaskExecutors.executeAsyncTask(task);
        } catch (Exception e) {
            Logger.printIfEnabled(e);
            Logger.errorWithSource(Logger.LogCategory.NETWORK, "==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as postToUrl but with GET; jsonObj is handed to Task unchanged.
     */
    public void getFromUrl(JSONObject jsonObj, String url, boolean addDeviceIds, final HttpCallback cb){
        try {
            URL endPoint = new URL(url);

            Task task = new Task(addDeviceIds ? new URL(addDeviceIds(url)) : endPoint, null, jsonObj, Task.HttpMethod.GET, false, appKey, new HttpCallback() {
                @Override
                public void onError(JSONObject result, Error error) {
                    cb.onError(result, error);
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> headers) {
                    cb.onSuccess(result, headers);
                }
            });

            TaskExecutors.executeAsyncTask(task);
        } catch (Exception e) {
            Logger.printIfEnabled(e);
            Logger.errorWithSource(Logger.LogCategory.NETWORK, "==ERR Failed do get http" + e.getLocalizedMessage());
        }
    }

    /**
     * The apiKey and appKey parameters shadow the static fields, so the uploader gets the caller's
     * values. The method returns at once: a null bitmap does nothing, and the upload runs on a new
     * thread that also does nothing when SdkFacade has no Application.
     */
    public void uploadScreenshot(String url, final Bitmap bitmap, final String did, final String apiKey, final String appKey){

        if (bitmap == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = SdkFacade.getApplication();
                OutputStream fileOutputStream = null;
                FileOutputStream fos = null;
                if (context != null) {
                    try {
                        // The temp file name starts with the did and sits in the app cache dir;
                        // the upload reads it from there.
                        File tmp = File.createTempFile("screenshot_"+did+".jpg", null, context.getApplicationContext().getCacheDir());
                        fos = new FileOutputStream(tmp);
                        fileOutputStream = new BufferedOutputStream(fos);
                        // JPEG quality 40. The stream is flushed so all bytes are in tmp before
                        // the upload reads it.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fileOutputStream);
                        fileOutputStream.flush();

                        // The upload url gets the device ids, and the image goes in the part
                        // "userfile" named did plus ".jpg". Any exception from these steps is only
                        // logged, and the caller gets no result.
                        String uploadUrl = addDeviceIds(url);
                        MultipartUploader multipartUtility = new MultipartUploader(uploadUrl, "UTF-8", apiKey, appKey);
                        multipartUtility.addFilePart("userfile", tmp, did+".jpg");
                        multipartUtility.readResponse();
                        Logger.info("Screenshot sent!");
                    } catch (Exception e) {
                        Logger.error("Failed to upload image! " + e.getMessage());
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            Logger.error("Failed to close OutPutStream or FileOutputStream!");
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on a new thread. On success a Toast is posted to the main looper, because Toast must be
     * shown from a Looper thread. The finally deletes logsFile whether or not the upload worked,
     * so callers must not need the file afterwards; uploadFile shares this behavior.
     */
    public void sendLogs(String url, File logsFile, String apiKey, String appKey){

        new Thread(new Runnable() {
            @Override
            public void run() {
                MultipartUploader multipartUtility;
                try {
                    Logger.debug("=== ZEPH SEND LOGS " + url);
                    multipartUtility = new MultipartUploader(url, "UTF-8", apiKey, appKey);
                    multipartUtility.addFilePart("userfile", logsFile, "logs.txt");
                    multipartUtility.readResponse();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Context context = SdkCore.getOrCreateApplication();
                            String message = "Logs file was sent successfully";
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(context, message, duration);
                            toast.show();
                        }
                    });

                } catch (Exception e) {
                    Logger.error("Failed to upload log file: " + e.getLocalizedMessage());
                } finally {
                    logsFile.delete();
                }
            }
        }).start();

    }

    /**
     * Runs on the calling thread and blocks until readResponse returns. It returns false when
     * SdkFacade has no Application. "&fonts=" is appended to url, so url is expected to already
     * carry a query string.
     */
    public boolean integrateApp(String url, String appKey, String did){

        Application context = SdkFacade.getApplication();
        if (context != null) {
            JSONObject json = null;
            try {
                json = new JSONObject();
                // The fonts go out as the JSON {"app": [font names]}, Base64-encoded with NO_WRAP
                // so the value has no line breaks. If this step fails it is logged and the upload
                // still goes ahead without the fonts parameter.
                org.json.JSONArray appFonts = FontCache.getInstance().getFontNames(context);
                json.put("app", appFonts);

                String encoded = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
                url += "&fonts=" + encoded;
            } catch (Exception e){
                Logger.error("Err doIntegrateSDK :" + e.getLocalizedMessage());
            }

            PackageManager packageManager = context.getPackageManager();
            Drawable appIcon = packageManager.getApplicationIcon(context.getApplicationInfo());
            Bitmap bitmap = ViewUtils2.drawableToBitmap(appIcon);
            OutputStream fileOutputStream = null;
            FileOutputStream fos = null;

            try {
                Logger.debug("=== ZEPH App Integrating START");
                Logger.debug("=== ZEPH UPLOAD ICON " + url);
                MultipartUploader multipartUtility;

                File tmp = File.createTempFile("icon.jpg", null, context.getApplicationContext().getCacheDir());
                fos = new FileOutputStream(tmp);
                fileOutputStream = new BufferedOutputStream(fos);
                // A null icon bitmap still uploads, as an empty file, since the temp file exists
                // and flush runs anyway.
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                }
                fileOutputStream.flush();
                // Here appKey and did fill the uploader's two key slots, unlike the other uploads,
                // which pass apiKey and appKey.
                multipartUtility = new MultipartUploader(url, "UTF-8", appKey, did);
                multipartUtility.addFilePart("userfile", tmp, "screenshot.png");
                multipartUtility.readResponse();
                Logger.debug("=== ZEPH App Integrating Done");


            } catch (Exception e) {
                Logger.error("Failed to integrate: " + e.getLocalizedMessage());

                // only an error message of "400" still counts as integrated
                int responseCode;
                try {
                    // A message of "400" parses to 400 and falls through to return true, while
                    // "500" returns false. A non-numeric or null message makes parseInt throw,
                    // which also gives false. The finally still closes the streams before any
                    // return.
                    responseCode = Integer.parseInt( e.getMessage() );
                    if (responseCode != 400) {
                        return false;
                    }
                } catch (Exception ex) {
                    return false;
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    Logger.error("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
                }
            }
        } else {
            return false;
        }

        return true;
    }

    public String getStatsUrl() {
        return statsServerUrl;
    }
    
    public String getAppServerUrl(){
        return appServerUrl;
    }

    public String getRtApiUrl() {
        return rtApiUrl;
    }

    public String getApiKey(){
        return apiKey;
    }

    /**
     * The address downloads go through, like the requests' redirect; null fetches directly.
     */
    public String getDownloadParameter(){
        return customUrl;
    }

    /**
     * With customUrl null this falls back to rtApiUrl, which setEnvironment and applyServerConfig
     * may have changed.
     */
    public String getEffectiveUrl() {
        return customUrl !=null ? customUrl : rtApiUrl;
    }

    public boolean isCustomUrlSet() {
        return customUrl!=null ;
    }

    /**
     * Power-mode calls (auth, whoAmI, segmentations) go to the app server.
     */
    public String getPrivateApiUrl() {
        return appServerUrl;
    }

    /**
     * Returns the same base as getPrivateApiUrl.
     */
    public String getProtectedApiUrl() {
        return appServerUrl;
    }

    /**
     * Sends a GET with an empty JSONObject body and no device ids.
     */
    public void sendGet(String url, final HttpCallback cb) {
        getFromUrl(new JSONObject(), url, false, cb);
    }

    public void fetchJson(JSONObject jsonObj, String url, boolean addDeviceIds, final HttpCallback cb) {
        getFromUrl(jsonObj, url, addDeviceIds, cb);
    }

    public void putJson(JSONObject jsonObj, String url, final HttpCallback cb) {
        putToUrl(jsonObj, url, cb);
    }

    /**
     * With mfa the request is sent raw (no auth header) and an MFA reply is handed on as
     * {mfa, b64}.
     */
    public void postJson(Object jsonObj, String url, boolean mfa, final HttpCallback cb) {
        try {
            Task task = new Task(new URL(url), null, jsonObj, Task.HttpMethod.POST, mfa, appKey, cb);
            TaskExecutors.executeAsyncTask(task);
        } catch (Exception e) {
            Logger.errorWithSource(Logger.LogCategory.NETWORK, "==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * Delegates to sendLogs, so the file is deleted after the attempt and a success Toast is
     * shown; appId and authData fill the uploader's two key slots.
     */
    public void uploadFile(String url, File file, String appId, String authData) {
        sendLogs(url, file, appId, authData);
    }

    /**
     * Content type "image/png" selects PNG; anything else gives JPEG. Quality 80 only affects
     * JPEG, since PNG compression ignores it. The temp file is deleted only after a successful
     * upload and stays in the cache dir on an exception. Unlike uploadScreenshot, this adds no
     * device ids to url.
     */
    public void uploadImage(final String url, final Bitmap bitmap, final String appId, final String contentType, final String authData) {
        if (bitmap == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = SdkFacade.getApplication();
                if (context != null) {
                    boolean png = "image/png".equals(contentType);
                    try {
                        File tmp = File.createTempFile("capture", png ? ".png" : ".jpg", context.getCacheDir());
                        FileOutputStream fos = new FileOutputStream(tmp);
                        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();
                        MultipartUploader multipartUtility = new MultipartUploader(url, "UTF-8", appId, authData);
                        multipartUtility.addFilePart("userfile", tmp, png ? "capture.png" : "capture.jpg");
                        multipartUtility.readResponse();
                        tmp.delete();
                    } catch (Exception e) {
                        Logger.error("Failed to upload image! " + e.getMessage());
                    }
                }
            }
        }).start();
    }

}
