/*
 * Both methods climb from the given node to its root, recording for each level an id, a class name
 * and the index among the parent's children, then reverse the list so the root comes first and the
 * given node last.
 */
package app.promo;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.compose.ui.node.LayoutNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the NodePath of a view or a compose node: its chain of ancestors from the root down to
 * the node itself.
 */
public class XPathBuilder {

    public static NodePath buildViewPath(View view) {
        List<ViewIdentity> chain = new ArrayList<>();
        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            // A node whose parent is not a ViewGroup gets index 0.
            int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : 0;
            chain.add(new ViewIdentity(current.getId(), ViewUtils2.getClassName(current.getClass()), index));
            // The walk stops at the first parent that is not a View.
            current = parent instanceof View ? (View) parent : null;
        }
        Collections.reverse(chain);
        return new NodePath(chain);
    }

    public static NodePath buildComposePath(LayoutNode node) {
        List<ViewIdentity> chain = new ArrayList<>();
        LayoutNode current = node;
        while (current != null) {
            LayoutNode parent = current.getParent$ui_release();
            int index = parent != null ? parent.getChildren$ui_release().indexOf(current) : 0;
            // Compose nodes carry no view id, so -1 is stored.
            chain.add(new ViewIdentity(-1, ViewUtils2.stripClassSuffix(current.getMeasurePolicy().toString()), index));
            current = parent;
        }
        Collections.reverse(chain);
        return new NodePath(chain);
    }
}
