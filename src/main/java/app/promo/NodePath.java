/*
 * A path is built from a node list or from the JSON "path" array, and toJson writes the same shape
 * back. getFullPath produces the string that equals and hashCode compare. Two paths therefore
 * match exactly when their strings do, which depends on the ignoreClassName and shallow flags as
 * well as on the nodes.
 */
package app.promo;

import abbi.io.abbisdk.SdkLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The x-path of a view or compose node: the chain of nodes from the root down to the node, each
 * with its id, class name and index among its siblings. Paths are compared through their string
 * forms, e.g. "/android.widget.FrameLayout[0]/android.widget.TextView[2]".
 */
public class NodePath {
    /**
     * The same key is used to read and to write the node array.
     */
    public static String pathKey = "path";

    public List<ViewIdentity> chain = new ArrayList<>();
    public boolean ignoreClassName;
    public boolean shallow;

    public NodePath(List<ViewIdentity> chain) {
        // The given list becomes the chain itself.
        this.chain = chain;
    }

    public NodePath(JSONObject json) {
        JSONArray path = json.optJSONArray(pathKey);
        if (path != null) {
            for (int i = 0; i < path.length(); i++) {
                try {
                    chain.add(new ViewIdentity(path.getJSONObject(i)));
                } catch (Exception e) {
                    // A node that fails to parse is logged and skipped, so the chain can be
                    // shorter than the stored array.
                    SdkLog.error(e.getMessage());
                }
            }
        }
    }

    public List<ViewIdentity> getChain() {
        return chain;
    }

    public List<Integer> getChildIndexes() {
        List<Integer> indexes = new ArrayList<>();
        for (ViewIdentity node : chain) {
            indexes.add(node.getIndex());
        }
        return indexes;
    }

    public int getDepth() {
        return chain.size();
    }

    public void setIgnoreClassName(boolean ignoreClassName) {
        this.ignoreClassName = ignoreClassName;
    }

    /**
     * A shallow path leaves out the sibling indexes and keeps the class names only.
     */
    public void setShallow(boolean shallow) {
        this.shallow = shallow;
    }

    public String getFullPath() {
        StringBuilder builder = new StringBuilder();
        for (ViewIdentity node : chain) {
            builder.append('/');
            // Without a class name the segment is empty apart from its index, e.g. "/[0]".
            if (!ignoreClassName && node.getClassName() != null) {
                builder.append(node.getClassName());
            }
            if (!shallow) {
                // When shallow, the index is left out, e.g.
                // "/android.widget.FrameLayout/android.widget.TextView".
                builder.append('[').append(node.getIndex()).append(']');
            }
        }
        return builder.toString();
    }

    public String toPathString() {
        return getFullPath();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray path = new JSONArray();
            for (ViewIdentity node : chain) {
                path.put(node.toJson());
            }
            json.put(pathKey, path);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows the rendered strings, so the same nodes with different flags are not
        // equal.
        return obj instanceof NodePath && getFullPath().equals(((NodePath) obj).getFullPath());
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, keeping the two consistent.
        return getFullPath().hashCode();
    }
}
