package sdk.pendo.io.ui

import org.json.JSONObject

/**
 * Turns an element's identification JSON into the element info that is reported: the entries
 * that have a value.
 */
object RetroElementInfoConverter {

    fun convert(identification: JSONObject): JSONObject {
        val info = JSONObject()
        val keys = identification.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // isNull is true both for JSONObject.NULL and for a missing key, so explicit nulls
            // never reach the info.
            if (!identification.isNull(key)) {
                info.put(key, identification.get(key))
            }
        }
        return info
    }
}
