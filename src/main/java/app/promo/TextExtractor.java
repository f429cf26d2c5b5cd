package app.promo;

import android.graphics.Point;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.List;

import a1.m_2;
import a1.s_2;
import abbi.io.abbisdk.SdkLogger;
import j0.h_2;
import u0.i_2;
import u0.t_2;
import w0.a0_2;

public class TextExtractor {

    /**
     * Returns "" when any step of the semantics lookup fails.
     */
    public static String getNodeText(m_2 node) {
        String text = "";
        try {
            text = node.j().f(s_2.a_5.c()).toString();

        } catch (Exception e) {
        }
        return text;
    }

    public static String getTextByReflection(Object modifierObj) {
        String text = "";
        try {
            Field textField = modifierObj.getClass().getDeclaredField("text");
            textField.setAccessible(true);
            text = (String) textField.get(modifierObj);
        } catch (Exception e) {
            SdkLogger.error("failed to get text by reflection " + e.getMessage());
        }
        return text;
    }

    /**
     * Keeps the text from the last matching modifier that succeeds, not the first one.
     */
    public static String getTextFromList(List<t_2> modifiers) {
        String text = "";
        try {
            for (t_2 modifier : modifiers) {
                if (modifier.a() instanceof m_2) {
                    try {
                        text = ((m_2) modifier.a()).j().f(s_2.a_5.c()).toString();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * Starts from the parent, so the given node itself is never returned even if it has a
     * bring-into-view responder.
     */
    public static a0_2 findBringIntoViewParent(a0_2 node) {
        if (node == null) { return null;}

        while (node.X() != null) {
            node = (a0_2) node.X();
            for (t_2 mod : node.R()) {
                if (mod.a().getClass().toString().replace("class ", "")
                    .toLowerCase().contains("bringintoviewresponder")) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Edges count as inside. Zero-sized nodes never contain a point. Float coordinates are
     * truncated to int.
     */
    public static boolean isPointInside(a0_2 node, float x, float y) {
        boolean result = false;
        int height = node.z();
        int width = node.b0();

        if (height != 0 && width != 0) {
            long position = i_2.f(node.c());
            // Position is packed as two floats: x in the upper 32 bits, y in the lower 32 bits
            int posX = (int) Float.intBitsToFloat((int)(position >> 32));
            int posY = (int) Float.intBitsToFloat((int)position);

            result = x >= posX && x <= posX + width && y >= posY && y <= posY + height;
        }

        return result;
    }



    public static boolean isVisibleEnough(a0_2 node, Point displaySize) {
        int h = node.z();
        int w = node.b0();
        boolean result = false;
        if (h != 0 && w != 0) {
            long _pos = i_2.f(node.c());
            int p1 = (int) Float.intBitsToFloat((int)(_pos >> 32));
            int p2 = (int) Float.intBitsToFloat((int)_pos);
            // Passes only if the origin is on screen and 70% of the far edge coordinate fits; e.g.
            // with p1=400, w=300 and display x=500, (700)*0.7=490 passes.
            if (p1 >= 0 && p1 <= displaySize.x && (p1+w)*0.7 <= displaySize.x) {
                if (p2 >= 0 && p2 <= displaySize.y && (p2+h)*0.7 <= displaySize.y) {
                    return true;
                }
            }
        }

        return result;
    }



    /**
     * Returns null when n0() is false; otherwise the rectangle is (left, top, right, bottom).
     */
    public static h_2 getBoundsRect(a0_2 node) {
        if (!node.n0()) { return null;}

        int h = node.z();
        int w = node.b0();
        long _pos = i_2.f(node.c());
        int p1 = (int) Float.intBitsToFloat((int)(_pos >> 32));
        int p2 = (int) Float.intBitsToFloat((int)_pos);
        return new h_2(p1, p2, p1 + w, p2 + h);
    }

    public static String getNodeTitle(m_2 node) {
        String text = "";
        try {
            text = ((String)node.j().f(s_2.a_5.t()));

        } catch (Exception e) {
        }
        return text;
    }

    public static String getNodeValue(m_2 node) {
        String text = "";
        try {
            text = node.j().f(s_2.a_5.u()).toString();

        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Depth-first walk: the first child yielding non-empty text wins, and leaves read modifiers.
     * The result is capped at 128 characters.
     */
    public static String collectText(a0_2 node) {
        String text = "";

        if (node == null) { return text;}

        try {
            List<a0_2> children = node.w();
            if (!children.isEmpty()) {
                for (int i = 0; i < children.size(); i++) {
                    text = collectText(children.get(i));
                    if (!TextUtils.isEmpty(text)) {
                        break;
                    }
                }
            } else {
                for (t_2 mod : node.R()) {
                    if (mod.a() instanceof m_2) {
                        text = getNodeValue((m_2) mod.a());
                        if (!TextUtils.isEmpty(text)) {
                            break;
                        }
                    } else if (mod.a().toString().contains("TextStringSimpleElement")) {
                        text = getTextByReflection(mod.a());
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
