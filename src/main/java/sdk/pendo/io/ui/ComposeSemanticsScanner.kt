/*
 * Finds Compose elements tagged with a pendoTagKey semantics value and records them as JSON in a
 * shared array. scanComposeViews picks the AndroidComposeView children of a ComposeView, and
 * scanComposeSemanticsTree reads each one's semantics owner by reflection. It then walks the
 * semantics tree from the root, building one JSON object per tagged node with clickability, texts,
 * info and position. Each helper refuses to work off the main thread. scanComposeSemanticsTree
 * therefore runs the walk on the injected dispatcher, which defaults to Main, and blocks its
 * caller until the walk ends. checkForGuidePositionChange compares an anchor's stored coordinates
 * with its current bounds to decide whether a showing guide must be rebuilt.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package sdk.pendo.io.ui

import android.os.Looper
import android.view.View
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject
import sdk.pendo.io.pendoTagKey
import sdk.pendo.io.actions.VisualGuidesManager
import sdk.pendo.io.events.IdentificationData
import sdk.pendo.io.listeners.views.OnElementInScreenFoundListener
import sdk.pendo.io.logging.PendoLogger

class ComposeSemanticsScanner(private val dispatcher: CoroutineDispatcher = Dispatchers.Main) {

    /**
     * Returns null off the main thread, when the node has no non-empty pendoTagKey value, or when
     * building throws; otherwise the JSON always has the clickable, texts and info keys, and it
     * has position only when the node has nonzero size.
     */
    private fun createJsonFromNode(node: SemanticsNode): JSONObject? {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PendoLogger.d(logTag, "createJsonFromSemanticsNode not running on the main thread")
            return null
        }

        return try {
            val json = JSONObject()

            val pendoTag = node.config.getOrNull(pendoTagKey)

            if (pendoTag.isNullOrEmpty()) return null

            addModifiersInfoToJson(node, json)
            addPositionToJson(node, json)

            return json
        } catch (e: Exception) {
            PendoLogger.e(e, "$logTag createJsonFromSemanticsNode", e.message)
            null
        }
    }

    private fun scanSemanticsTree(
        node: SemanticsNode,
        tree: JSONArray,
        listener: OnElementInScreenFoundListener? = null,
        isNewGuideConfig: Boolean = false
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PendoLogger.d(
                logTag,
                "scanSemanticsTreeAndAddRelevantViewJsonsToTree not running on the main thread"
            )
            return
        }

        // Children are scanned below even when this node yields no JSON, so tagged descendants of
        // untagged nodes are still found.
        val nodeJson = createJsonFromNode(node)

        if (nodeJson != null) {
            PendoLogger.d(
                logTag,
                "scanSemanticsTreeAndAddViewJsonToTree adding the following to the jsonTree - $nodeJson"
            )
            // Pre-order: a node is appended before its descendants, so the array follows semantics
            // tree order.
            JsonTreeUtils.add(tree, nodeJson)

            if (!isNewGuideConfig) {
                // The live SemanticsNode is attached to the JSON only when the scan is not for a
                // new guide config.
                JsonTreeUtils.add(nodeJson, "semanticsNode", node)
            }

            // Compose nodes have no backing View, so the listener always receives an empty weak
            // reference here.
            listener?.onViewFound(nodeJson, WeakReference(null))
        }

        node.children.forEach {
            scanSemanticsTree(it, tree, listener, isNewGuideConfig)
        }
    }

    private fun addPositionToJson(node: SemanticsNode, json: JSONObject) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PendoLogger.d(logTag, "addComposablePositionPropertiesToJson not running on the main thread")
            return
        }

        val boundsInWindow = node.boundsInWindow

        // toInt truncates, so a node 0.6 pixels wide counts as zero and gets no "position" key.
        if (boundsInWindow.width.toInt() != 0 && boundsInWindow.height.toInt() != 0) {
            val positionJson = JSONObject().apply {
                put("left", boundsInWindow.left)
                put("top", boundsInWindow.top)
                put("width", boundsInWindow.width)
                put("height", boundsInWindow.height)
            }
            json.put("position", positionJson)
        }
    }

    private fun addModifiersInfoToJson(node: SemanticsNode, json: JSONObject) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PendoLogger.d(logTag, "addModifiersInfoToJson not running on the main thread")
            return
        }

        val identificationData: IdentificationData = IdentificationData()
        var isClickable = false

        // Any config key whose name contains "pendoTagKey" marks the node clickable and loads
        // modifier and text from the pendoTagKey value; if no such key exists, clickable stays
        // false.
        node.config.forEach {
            if (it.key is SemanticsPropertyKey<*>) {
                val semanticsPropertyKey = it.key as SemanticsPropertyKey<*>
                if (semanticsPropertyKey.name.contains(
                        "pendoTagKey")) {
                    identificationData.setJetPackComposeModifierAndText(node.config[pendoTagKey])
                    isClickable = true

                }
            }
        }
        json.put("clickable", isClickable)
        json.put("retroElementTexts", identificationData.createRetroElementTexts())
        json.put(
            "retroElementInfo",
            RetroElementInfoConverter.convert(identificationData.toJSON())

        )
    }

    /**
     * Accepts any object and returns null unless it is a SemanticsNode.
     */
    fun getNodeBounds(node: Any?): Rect? {
        val composeNode = node as? SemanticsNode
        return composeNode?.boundsInWindow
    }

    fun scanComposeViews(
        view: View,
        tree: JSONArray,
        listener: OnElementInScreenFoundListener? = null,
        isNewGuideConfig: Boolean = false
    ) {
        if (!isComposeView(view)) return

        val composeView = view as ComposeView

        // Only direct children are checked, and every matching child is scanned into the same
        // array.
        for (childView in composeView.children) {
            if (isAndroidComposeView(childView)) {
                PendoLogger.d(
                    logTag,
                    "createJsonFromViewAndScan AndroidComposeView found - $composeView"
                )
                scanComposeSemanticsTree(
                    childView,
                    tree,
                    listener,
                    isNewGuideConfig)
            }
        }
    }

    fun scanComposeSemanticsTree(
        androidComposeView: View,
        finalTree: JSONArray,
        listener: OnElementInScreenFoundListener? = null,
        isNewGuideConfig: Boolean = false
    ) {
        // Any exception, including a failed reflective read or cast, is caught and only logged;
        // entries added before the failure stay in finalTree.
        runBlocking(dispatcher) {
            try {
                // The semantics owner is not exposed publicly, so it is read via reflection
                val semanticsOwnerField = AndroidComposeView::class.java.getDeclaredField("semanticsOwner")
                semanticsOwnerField.isAccessible = true
                val semanticsOwner = semanticsOwnerField.get(androidComposeView) as SemanticsOwner
                val rootNode = semanticsOwner.rootSemanticsNode

                scanSemanticsTree(rootNode, finalTree, listener, isNewGuideConfig)
            } catch (e: Exception) {
                PendoLogger.d(logTag, "scanComposeSemanticsTreeForJSON failed for view " + androidComposeView.toString())
            }
        }
    }

    fun isAndroidComposeView(view: View): Boolean {
        try {
            // Matches the exact class name only, so subclasses of AndroidComposeView return false.
            return view.javaClass.name == "androidx.compose.ui.platform.AndroidComposeView"
        } catch (e: Exception) {
            PendoLogger.d(logTag, "isViewAndroidComposeView failed to get class name for view $view")
        }

        return false
    }

    fun isComposeView(view: View): Boolean {
        return view is ComposeView
    }

    /**
     * Nothing happens without anchor info. If the anchor's bounds can't be read, or the current
     * left or top differs at all from the stored x or y, the showing guide is removed and the
     * guide is refreshed.
     */
    @Synchronized
    fun checkForGuidePositionChange() {
        val serviceConfig = ServiceConfig.getInstance()
        serviceConfig.getAnchorInfo()?.let { anchorView ->
            val bounds = getNodeBounds(anchorView.reference)
            if (bounds == null || bounds.left != anchorView.x || bounds.top != anchorView.y) {
                PendoLogger.d(logTag, "checkForGuidePositionChange anchorView did move, updating guide.. ")
                VisualGuidesManager.getInstance().removeShowingGuide()
                ServiceConfig.getInstance().refreshGuide()
            } else {
                PendoLogger.d(logTag, "checkForGuidePositionChange anchorView did not move")
            }
        }
    }

    companion object {
        private val logTag: String = ComposeSemanticsScanner::class.java.simpleName
    }
}
