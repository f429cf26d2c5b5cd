package sdk.pendo.io.events

import org.json.JSONArray
import org.json.JSONObject

/**
 * What identifies an element: for a Compose node, the tag its modifier gave it, which is also its
 * text.
 */
class IdentificationData {

    private var composeModifier: String? = null
    private var text: String? = null

    /**
     * The one tag fills both fields, so toJSON reports the same string under composeModifier and
     * under text.
     */
    fun setJetPackComposeModifierAndText(tag: String?) {
        composeModifier = tag
        text = tag
    }

    fun createRetroElementTexts(): JSONArray {
        val texts = JSONArray()
        // A null text gives an empty array, never one holding null.
        text?.let { texts.put(it) }
        return texts
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()
        // putOpt skips null values, so with no tag set both keys are absent and the object is
        // empty.
        json.putOpt("composeModifier", composeModifier)
        json.putOpt("text", text)
        return json
    }
}
