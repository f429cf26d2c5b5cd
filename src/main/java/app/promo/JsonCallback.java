package app.promo;

import org.json.JSONObject;

 /**
  * a callback function that takes a status and its JSON data
  */
 public interface JsonCallback {
     /**
      * Delivers a status string together with its JSON payload.
      */
     void onResult(String status, JSONObject data);
 }
