/*
 * Reads text, tags and on-screen geometry from Jetpack Compose layout nodes and their modifiers.
 * Text comes from semantics properties (content description, text, test tag) or, for text
 * elements, from a text field read by reflection. collectText combines these sources in a
 * depth-first search. The geometry helpers unpack the window position, packed in a long, into x
 * and y to test hits, visibility and bounds.
 */
package app.promo;

import android.graphics.Point;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.List;

import abbi.io.abbisdk.SdkLogger;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.layout.LayoutCoordinatesKt;
import androidx.compose.ui.layout.ModifierInfo;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.semantics.SemanticsModifier;
import androidx.compose.ui.semantics.SemanticsProperties;

public class TextExtractor {

    /**
     * Reading a content description the node does not have throws; that exception is swallowed and
     * leaves "".
     */
    public static String getNodeText(SemanticsModifier node) {
        String text = "";
        try {
            text = node.getSemanticsConfiguration().get(SemanticsProperties.INSTANCE.getContentDescription()).toString();

        } catch (Exception e) {
        }
        return text;
    }

    public static String getTextByReflection(Object modifierObj) {
        String text = "";
        try {
            // getDeclaredField searches only the modifier's own class, not its superclasses.
            // setAccessible lets a non-public field be read.
            Field textField = modifierObj.getClass().getDeclaredField("text");
            textField.setAccessible(true);
            text = (String) textField.get(modifierObj);
        } catch (Exception e) {
            SdkLogger.error("failed to get text by reflection " + e.getMessage());
        }
        return text;
    }

    /**
     * Scans every modifier without stopping, so the last semantics modifier with a readable
     * content description wins. A modifier whose lookup fails keeps the earlier value.
     */
    public static String getTextFromList(List<ModifierInfo> modifiers) {
        String text = "";
        try {
            for (ModifierInfo modifier : modifiers) {
                if (modifier.getModifier() instanceof SemanticsModifier) {
                    try {
                        text = ((SemanticsModifier) modifier.getModifier()).getSemanticsConfiguration().get(SemanticsProperties.INSTANCE.getContentDescription()).toString();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * Walks up from the node's parent and never checks the node itself. Returns the first ancestor
     * carrying a modifier whose class name contains bringintoviewresponder in any case, or null
     * after reaching the root.
     */
    public static LayoutNode findBringIntoViewParent(LayoutNode node) {
        if (node == null) { return null;}

        while (node.getParent$ui_release() != null) {
            node = (LayoutNode) node.getParent$ui_release();
            for (ModifierInfo mod : node.getModifierInfo()) {
                if (mod.getModifier().getClass().toString().replace("class ", "")
                    .toLowerCase().contains("bringintoviewresponder")) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Inclusive bounds test in window coordinates. For example, position (10, 20) with width 100
     * and height 50 accepts x from 10 to 110 and y from 20 to 70. A zero-size node returns false,
     * and float positions are truncated to int.
     */
    public static boolean isPointInside(LayoutNode node, float x, float y) {
        boolean result = false;
        int height = node.getHeight();
        int width = node.getWidth();

        if (height != 0 && width != 0) {
            long position = LayoutCoordinatesKt.positionInWindow(node.getCoordinates());
            // Position is packed as two floats: x in the upper 32 bits, y in the lower 32 bits
            int posX = (int) Float.intBitsToFloat((int)(position >> 32));
            int posY = (int) Float.intBitsToFloat((int)position);

            result = x >= posX && x <= posX + width && y >= posY && y <= posY + height;
        }

        return result;
    }



    /**
     * The origin must lie within the display, and 70% of the far edge coordinate must fit. With
     * display width 1000, x 300 and width 900, (300+900)*0.7 = 840 passes. A zero-size node
     * returns false.
     */
    public static boolean isVisibleEnough(LayoutNode node, Point displaySize) {
        int h = node.getHeight();
        int w = node.getWidth();
        boolean result = false;
        if (h != 0 && w != 0) {
            long _pos = LayoutCoordinatesKt.positionInWindow(node.getCoordinates());
            int p1 = (int) Float.intBitsToFloat((int)(_pos >> 32));
            int p2 = (int) Float.intBitsToFloat((int)_pos);
            if (p1 >= 0 && p1 <= displaySize.x && (p1+w)*0.7 <= displaySize.x) {
                if (p2 >= 0 && p2 <= displaySize.y && (p2+h)*0.7 <= displaySize.y) {
                    return true;
                }
            }
        }

        return result;
    }



    public static Rect getBoundsRect(LayoutNode node) {
        // A detached node has no usable coordinates, so null is returned.
        if (!node.isAttached()) { return null;}

        int h = node.getHeight();
        int w = node.getWidth();
        long _pos = LayoutCoordinatesKt.positionInWindow(node.getCoordinates());
        int p1 = (int) Float.intBitsToFloat((int)(_pos >> 32));
        int p2 = (int) Float.intBitsToFloat((int)_pos);
        return new Rect(p1, p2, p1 + w, p2 + h);
    }

    public static String getNodeTitle(SemanticsModifier node) {
        String text = "";
        try {
            // Returns the test tag; the cast expects a String.
            text = ((String)node.getSemanticsConfiguration().get(SemanticsProperties.INSTANCE.getTestTag()));

        } catch (Exception e) {
        }
        return text;
    }

    public static String getNodeValue(SemanticsModifier node) {
        String text = "";
        try {
            text = node.getSemanticsConfiguration().get(SemanticsProperties.INSTANCE.getText()).toString();

        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Searches depth-first. A node with children returns the first non-empty text found among them
     * in order and never reads its own modifiers. A leaf tries semantics text first, then
     * reflection on modifiers whose description contains TextStringSimpleElement. Results are cut
     * to 128 characters.
     */
    public static String collectText(LayoutNode node) {
        String text = "";

        if (node == null) { return text;}

        try {
            List<LayoutNode> children = node.getChildren$ui_release();
            if (!children.isEmpty()) {
                for (int i = 0; i < children.size(); i++) {
                    text = collectText(children.get(i));
                    if (!TextUtils.isEmpty(text)) {
                        break;
                    }
                }
            } else {
                for (ModifierInfo mod : node.getModifierInfo()) {
                    if (mod.getModifier() instanceof SemanticsModifier) {
                        text = getNodeValue((SemanticsModifier) mod.getModifier());
                        if (!TextUtils.isEmpty(text)) {
                            break;
                        }
                    } else if (mod.getModifier().toString().contains("TextStringSimpleElement")) {
                        text = getTextByReflection(mod.getModifier());
                        if (!TextUtils.isEmpty(text)) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.error("failed to retrieve text");
        }
        return text.length() > 128 ? text.substring(0, 128) : text;
    }
}
