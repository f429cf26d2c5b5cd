/*
 * Describes a UI target so it can be found again. It records the activity and fragment names, the
 * view path or xpath, text, ids, class name, and position in a parent or list. It also records
 * whether the target was on a dialog, and can hold a web element description and a nested
 * description of the enclosing list. Instances come from live capture, from explicit fields, from
 * copying or from JSON, and toJson writes the keys the JSON constructor reads. Version is 1 from
 * the capture and default constructors and 2 from the field constructor. equals ignores fields
 * that are empty on either side.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.promo.MappedView;
import app.promo.NodePath;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WMElementDescription {
    public int id;
    public String accessibilityId;
    public String className;
    public String text;
    public boolean onDialog;
    public boolean isInput = false;
    /**
     * Description of the list that holds this element; the copy constructor copies it recursively
     * and toJson writes it under list_desc.
     */
    public WMElementDescription listDescription;
    public String screen;
    public String activityName;
    public String fragmentName;
    public List<MappedView> path;
    public int indexOfListInPath;
    public int viewPosition;
    public String idName;
    public int indexOnParent;
    public ElementDescription webElemDesc;
    public int version;
    public NodePath xpath;
    /**
     * Set only through setIndex; no constructor, toJson or equals reads or writes it.
     */
    public Integer index = null;
    /**
     * Key names used by both the JSON constructor and toJson. Renaming one changes the stored
     * format in both directions, and JSON written under the old name would no longer be read.
     */
    public final String screenKey = "screen";
    public final String activityKey = "activity";
    public final String isInputKey = "isInput";
    public final String fragmentKey = "fragment";
    public final String pathKey = "path";
    public final String indexOfListInPathKey = "indexOfListInPath";
    public final String viewPositionInListKey = "viewPositionInList";
    public final String textKey = "text";
    public final String webElemDescKey = "webElemDesc";
    public final String isOnDialogKey = "isOnDialog";
    public final String versionKey = "version";
    public final String idKey = "id";
    public final String accessibilityIdKey = "accessibilityId";
    public final String idNameKey = "id_name";
    public final String classNameKey = "class_name";
    public final String indexOnParentKey = "index_on_parent";
    public final String xpathKey = "xpath";
    public final String listDescKey = "list_desc";

    public WMElementDescription() {
        super();
        this.version = 1;
    }

    /**
     * Shares path, webElemDesc and xpath with the original but copies listDescription recursively.
     * isInput is taken through isInput(), so a web element's flag wins. index is not copied. A
     * null original leaves the data fields at their Java defaults, with version 0.
     */
    public WMElementDescription(WMElementDescription original) {
        if (original != null) {
            screen = original.getScreen();
            activityName = original.getActivityName();
            isInput = original.isInput();
            fragmentName = original.getFragmentName();
            path = original.getPath();
            indexOfListInPath = original.getIndexOfListInPath();
            viewPosition = original.getViewPosition();
            if (original.getListDescription() != null)
                listDescription = new WMElementDescription(original.getListDescription());
            text = original.getText();
            webElemDesc = original.getWebElemDesc();
            onDialog = original.isOnDialog();
            version = original.getVersion();
            idName = original.getIdName();
            id = original.getId();
            accessibilityId = original.getAccessibilityId();
            className = original.getClassName();
            indexOnParent = original.getIndexOnParent();
            if (original.getXpath() != null)
                xpath = original.getXpath();
        }
    }

    /**
     * Capture constructor: records the canonical class names of the activity and, if given, of the
     * fragment.
     */
    public WMElementDescription(@NonNull Activity activity, @Nullable Fragment fragment, List<MappedView> path, int listViewHierarchyIndex, int viewPosition, String viewText, boolean isDialogOpen) {
        super();
        this.activityName = activity.getClass().getCanonicalName();
        if (fragment != null) {
            this.fragmentName = fragment.getClass().getCanonicalName();
        }
        this.path = path;
        this.indexOfListInPath = listViewHierarchyIndex;
        this.viewPosition = viewPosition;
        this.text = viewText;
        this.onDialog = isDialogOpen;
        this.version = 1;
    }

    /**
     * Field constructor for version 2 descriptions; the index argument is stored as viewPosition,
     * not in the index field.
     */
    public WMElementDescription(String activity, String fragment, String text, int id, String accessibilityId, String idName, String className, int indexOnParent, boolean onDialog, NodePath xpath, WMElementDescription listDescription, int index) {
        this.id = id;
        this.accessibilityId = accessibilityId;
        this.idName = idName;
        this.className = className;
        this.text = text;
        this.onDialog = onDialog;
        this.activityName = activity;
        this.fragmentName = fragment;
        this.indexOnParent = indexOnParent;
        this.version = 2;
        this.xpath = xpath;
        this.listDescription = listDescription;
        this.viewPosition = index;
    }

    /**
     * Missing keys read as empty strings, false or 0, except version (1), id (-1) and
     * accessibilityId (null). Path, xpath, webElemDesc and listDescription stay null when absent.
     * Any exception is logged and keeps the fields read so far.
     */
    public WMElementDescription(@NonNull JSONObject elemDescJson) {
        super();
        try {
            screen = elemDescJson.optString(screenKey);
            activityName = elemDescJson.optString(activityKey);
            isInput = elemDescJson.optBoolean(isInputKey);
            fragmentName = elemDescJson.optString(fragmentKey);
            JSONArray path = elemDescJson.optJSONArray(pathKey);
            if (path != null) {
                this.path = MappedView.listFromJson(path);
            }
            indexOfListInPath = elemDescJson.optInt(indexOfListInPathKey);
            viewPosition = elemDescJson.optInt(viewPositionInListKey);
            text = elemDescJson.optString(textKey);
            onDialog = elemDescJson.optBoolean(isOnDialogKey);
            version = elemDescJson.optInt(versionKey, 1);
            id = elemDescJson.optInt(idKey, -1);
            accessibilityId = elemDescJson.optString(accessibilityIdKey, null);
            idName = elemDescJson.optString(idNameKey);
            className = elemDescJson.optString(classNameKey);
            indexOnParent = elemDescJson.optInt(indexOnParentKey);
            // webElemDesc is stored as a JSON string, not an object, matching what toJson writes.
            String webElemDescJson = elemDescJson.optString(webElemDescKey);
            if (!TextUtils.isEmpty(webElemDescJson))
                webElemDesc = new ElementDescription(webElemDescJson, null);
            JSONObject xpath = elemDescJson.optJSONObject(xpathKey);
            if (xpath != null)
                this.xpath = new NodePath(xpath);
            JSONObject listDescJson = elemDescJson.optJSONObject(listDescKey);
            if (listDescJson != null)
                this.listDescription = new WMElementDescription(listDescJson);
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    /**
     * Empty fragment and idName values are left out. A null value drops its key: a null
     * accessibilityId reads back as null, and a null screen reads back as an empty string. sdk_ver
     * is written but the JSON constructor does not read it.
     */
    public JSONObject toJson() {
        JSONObject elemDescJson = new JSONObject();
        try {
            elemDescJson.put(screenKey, screen);
            elemDescJson.put(activityKey, activityName);
            elemDescJson.put(isInputKey, isInput);
            if (!TextUtils.isEmpty(fragmentName))
                elemDescJson.put(fragmentKey, fragmentName);
            if (path != null) {
                JSONArray json = MappedView.listToJson(path);
                elemDescJson.put(pathKey, json);
            }
            elemDescJson.put(indexOfListInPathKey, indexOfListInPath);
            elemDescJson.put(viewPositionInListKey, viewPosition);
            elemDescJson.put(textKey, text);
            if (webElemDesc != null)
                elemDescJson.put(webElemDescKey, webElemDesc.toJson().toString());
            elemDescJson.put(isOnDialogKey, onDialog);
            elemDescJson.put("sdk_ver", UserData.getInstance().getSdkVersion());
            elemDescJson.put(versionKey, version);
            elemDescJson.put(idKey, id);
            if (!TextUtils.isEmpty(idName))
                elemDescJson.put(idNameKey, idName);
            elemDescJson.put(accessibilityIdKey, accessibilityId);
            elemDescJson.put(classNameKey, className);
            elemDescJson.put(indexOnParentKey, indexOnParent);
            if (xpath != null)
                elemDescJson.put(xpathKey, xpath.toJson());
            if (listDescription != null)
                elemDescJson.put(listDescKey, listDescription.toJson());
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        return elemDescJson;
    }

    public String getAccessibilityId() {
        return accessibilityId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDescription(ElementDescription element) {
        setWebElemDesc(element);
    }

    public void setWebElemDesc(ElementDescription element) {
        this.webElemDesc = element;
    }

    /**
     * No-op when there is no web element description.
     */
    public void setWebElemListener(ScreenRules.WebRule webRule) {
        if (webElemDesc != null) {
            webElemDesc.setIgnoreOptions(webRule);
        }
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * String fields only count as a mismatch when both sides are non-empty and differ, and xpath
     * and listDescription only when both are non-null. indexOnParent and onDialog must always be
     * equal. For example, text "OK" against an empty text still matches if everything else agrees.
     * Id, accessibilityId, screen, path, viewPosition and webElemDesc are not compared.
     */
    @Override
    public boolean equals(Object a) {
        if (!(a instanceof WMElementDescription)) {
            return false;
        }
        WMElementDescription b = (WMElementDescription) a;

        if (!TextUtils.isEmpty(className) && !TextUtils.isEmpty(b.getClassName()) && !className.equals(b.getClassName())) {
            return false;
        }
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(b.getText()) && !text.equals(b.getText())) {
            return false;
        }
        if (!TextUtils.isEmpty(idName) && !TextUtils.isEmpty(b.getIdName()) && !idName.equals(b.getIdName())) {
            return false;
        }
        if (xpath != null && b.getXpath() != null && !xpath.equals(b.getXpath())) {
            return false;
        }
        if (listDescription != null && b.getListDescription() != null && !listDescription.equals(b.getListDescription())) {
            return false;
        }
        if (!TextUtils.isEmpty(activityName) && !TextUtils.isEmpty(b.getActivityName()) && !activityName.equals(b.getActivityName())) {
            return false;
        }
        if (!TextUtils.isEmpty(fragmentName) && !TextUtils.isEmpty(b.getFragmentName()) && !fragmentName.equals(b.getFragmentName())) {
            return false;
        }
        if (indexOnParent != b.getIndexOnParent()) {
            return false;
        }
        return onDialog == b.isOnDialog();
    }

    public String getActivityName() {
        return activityName;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getClassName() {
        return className;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public ElementDescription getWebElemDesc() {
        return webElemDesc;
    }

    public int getId() {
        return id;
    }

    public String getIdName() {
        return idName;
    }

    public int getIndexOfListInPath() {
        return indexOfListInPath;
    }

    public Integer getIndex() {
        return index;
    }

    /**
     * A web element description, when present, overrides the stored isInput flag.
     */
    public boolean isInput() {
        return webElemDesc != null ? webElemDesc.isInput() : isInput;
    }

    public WMElementDescription getListDescription() {
        return listDescription;
    }

    public List<MappedView> getPath() {
        return path;
    }

    public String getScreen() {
        return screen;
    }

    public String getText() {
        return text;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "WMElementDescription {" +
                "mScreen=" + screen +
                ", mActivityCanonicalName=" + activityName +
                "', mIsInput='" + isInput +
                "', mFragmentCanonicalName='" + fragmentName + '\'' +
                ", mIndexOfListInPath='" + indexOfListInPath + '\'' +
                ", mViewPositionInList='" + viewPosition + '\'' +
                ", mText='" + text + '\'' +
                ", mId='" + id + '\'' +
                ", mAccessibilityId='" + accessibilityId + '\'' +
                ", mIdName='" + idName + '\'' +
                ", mClassName='" + className + '\'' +
                ", mVersion='" + version + '\'' +
                ", mViewIndexOnParent='" + indexOnParent + '\'' +
                '}';
    }

    public int getIndexOnParent() {
        return indexOnParent;
    }

    public int getViewPosition() {
        return viewPosition;
    }

    public NodePath getXpath() {
        return xpath;
    }

    /**
     * isResolved, isActive and isServerCheckEnabled all answer only whether a web element
     * description is set.
     */
    public boolean isResolved() {
        return hasWebElemDesc();
    }

    /**
     * getBounds, getBoundsInfo and getElementBounds all return the web element description, and
     * setBounds replaces it.
     */
    public ElementDescription getBounds() {
        return getWebElemDesc();
    }

    public ElementDescription getBoundsInfo() {
        return getWebElemDesc();
    }

    public ElementDescription getElementBounds() {
        return getWebElemDesc();
    }

    public void setBounds(ElementDescription bounds) {
        setWebElemDesc(bounds);
    }

    public boolean isActive() {
        return hasWebElemDesc();
    }

    // A target captured on a dialog or popup shows in the top window, where it is tapped.
    public boolean isVisibleText() {
        return isOnDialog();
    }

    /**
     * getNodePath, getViewId, getParentStep and getPosition return xpath, id, listDescription and
     * viewPosition in that order.
     */
    public NodePath getNodePath() {
        return getXpath();
    }

    public int getViewId() {
        return getId();
    }

    public WMElementDescription getParentStep() {
        return getListDescription();
    }

    public int getPosition() {
        return getViewPosition();
    }

    public boolean hasWebElemDesc() {
        return webElemDesc != null;
    }

    public boolean isServerCheckEnabled() {
        return hasWebElemDesc();
    }

    /**
     * -1 marks no list in the path; a missing key in JSON reads as 0, which counts as having one.
     */
    public boolean hasIndexOfListInPath() {
        return indexOfListInPath != -1;
    }

    public boolean isOnDialog() {
        return onDialog;
    }
}
