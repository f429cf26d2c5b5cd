/*
 * Thin wrappers over JSONArray.put and JSONObject.put; a null value removes the key.
 */
package sdk.pendo.io.ui

import org.json.JSONArray
import org.json.JSONObject

object JsonTreeUtils {

    fun add(tree: JSONArray, json: JSONObject) {
        tree.put(json)
    }

    fun add(json: JSONObject, key: String, value: Any?) {
        json.put(key, value)
    }
}
