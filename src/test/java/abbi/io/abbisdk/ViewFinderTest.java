/*
 * Builds plain view trees in a Robolectric Activity and asks ViewFinder to locate a recorded
 * element described as JSON. Tests add views to a vertical root through add, wrap a descriptor
 * with element, and search from root with find in strict or lenient mode. show attaches the root
 * and drains the main looper when layout, parents or list rows matter. Further tests cover list
 * positions, overlap inside a window root and the edit distance used to rank paths.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The native element-location rules: by id (also when ids repeat), by class and text, by text
 * pattern, by position in a list, and the path-distance choice between equal candidates.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewFinderTest {

    /**
     * setUp rebuilds both fields for each test, so no views carry over between tests.
     */
    Activity activity;
    LinearLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * An id of 0 means the view's id is left unset. Every view gets a fixed 300 by 100 size inside
     * root.
     */
    TextView add(TextView view, int id, String text) {
        if (id != 0) {
            view.setId(id);
        }
        view.setText(text);
        root.addView(view, 300, 100);
        return view;
    }

    /**
     * Attaching root and idling the main looper lets layout run, so views sit in a window with
     * real positions and children before the search.
     */
    void show() {
        activity.setContentView(root);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static Promotion element(JSONObject data, JSONObject nativeRule) throws Exception {
        // data is changed in place to add version 2, then nested as a string. The optional native
        // rule goes under fe_flags.native, and the element id is always e.
        JSONObject json = new JSONObject().put("id", "e").put("data", data.put("version", 2).toString());
        if (nativeRule != null) {
            json.put("fe_flags", new JSONObject().put("native", nativeRule));
        }
        return new Promotion(json);
    }

    View find(Promotion element, boolean strict) {
        // root is held by the test's field, so the weak reference stays valid for the whole call.
        return ViewFinder.findElement(element, new WeakReference<View>(root), strict);
    }

    @Test
    public void sharedIdIsNarrowedByEachCandidatesClass() throws Exception {
        // Three views read OK and two share id 7. Only the class name separates this Button from
        // the TextView with id 7.
        add(new Button(activity), 7, "OK");
        TextView label = add(new TextView(activity), 7, "OK");
        add(new TextView(activity), 0, "OK");

        Promotion element = element(new JSONObject().put("id", 7)
                .put("class_name", "android.widget.TextView").put("text", "OK"), null);

        assertSame(label, find(element, true));
    }

    @Test
    public void withoutIdTheClassAndTextDecide() throws Exception {
        add(new Button(activity), 0, "Pay");
        TextView total = add(new TextView(activity), 0, "Pay");
        add(new TextView(activity), 0, "Cancel");

        // With id -1 and no native rule, class and text alone must single out the TextView reading
        // Pay.
        assertSame(total, find(element(new JSONObject().put("id", -1)
                .put("class_name", "android.widget.TextView").put("text", "Pay"), null), true));
        // Two TextViews pass once the text is ignored, which strict mode does not accept.
        assertNull(find(element(new JSONObject().put("id", -1)
                .put("class_name", "android.widget.TextView").put("text", "Pay"),
                new JSONObject().put("ignore_text", true)), true));
    }

    @Test
    public void textPatternReplacesTheRecordedText() throws Exception {
        add(new TextView(activity), 0, "Total");
        // The recorded text 9.99 EUR matches neither view. Only the text_match_regex admits 12.50
        // EUR, and Total fails the pattern.
        TextView price = add(new TextView(activity), 0, "12.50 EUR");

        Promotion element = element(new JSONObject().put("id", -1)
                .put("class_name", "android.widget.TextView").put("text", "9.99 EUR"),
                new JSONObject().put("text_match_regex", "[0-9.]+ EUR"));

        assertSame(price, find(element, true));
    }

    @Test
    public void equalCandidatesAreRankedByPathDistance() throws Exception {
        // a and b share class and text. b is second in the second child of root, after a 10 by 10
        // View, while a is alone in the first, so only their paths differ.
        LinearLayout first = new LinearLayout(activity);
        LinearLayout second = new LinearLayout(activity);
        TextView a = new TextView(activity);
        a.setText("Item");
        TextView b = new TextView(activity);
        b.setText("Item");
        first.addView(a, 300, 100);
        second.addView(new View(activity), 10, 10);
        second.addView(b, 300, 100);
        root.addView(first, 300, 100);
        root.addView(second, 300, 120);
        show();

        // The recorded xpath is built from b itself, so b's path is at distance zero and a's path
        // is at least one edit away.
        JSONObject xpath = app.promo.XPathBuilder.buildViewPath(b).toJson();
        Promotion element = element(new JSONObject().put("id", -1)
                .put("class_name", "android.widget.TextView").put("text", "Item").put("xpath", xpath), null);

        // Lenient mode lets the finder rank two equal candidates by distance instead of rejecting
        // the tie, as strict mode did in the earlier test.
        assertSame(b, find(element, false));
    }

    @Test
    public void listItemIsFoundByItsPositionInTheList() throws Exception {
        // All four rows read Row, so the text cannot separate them. Only viewPositionInList 2
        // picks the third row.
        ListView list = new ListView(activity);
        list.setId(55);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"Row", "Row", "Row", "Row"}));
        root.addView(list, 300, 600);
        show();

        // list_desc identifies the enclosing ListView by its id 55 and class, so the row is looked
        // for inside that list.
        JSONObject listDesc = new JSONObject().put("version", 2).put("id", 55)
                .put("class_name", "android.widget.ListView");
        Promotion element = element(new JSONObject().put("id", -1)
                .put("class_name", "android.widget.TextView").put("text", "Row")
                .put("viewPositionInList", 2).put("list_desc", listDesc), null);

        assertSame(list.getChildAt(2), ViewFinder.findNestedElement(element, false, new WeakReference<View>(root)));
    }

    /** The frame is a window's root, so its parent is no View; the walk is timed, as a wrong one spins forever. */
    @Test
    public void aSiblingWithoutIdCoversTheTargetAndTheWindowRootIsTheTopLevelView() throws Exception {
        // Both buttons fill the same 300 by 100 area at the frame's top left. over is added last,
        // so it is drawn above under.
        FrameLayout frame = new FrameLayout(activity);
        Button under = new Button(activity);
        Button over = new Button(activity);
        frame.addView(under, 300, 100);
        frame.addView(over, 300, 100);
        // Adding the frame straight to the WindowManager makes it a window root.
        activity.getWindowManager().addView(frame, new WindowManager.LayoutParams(400, 400));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ViewFinder.isTopmostInRoot(new WeakReference<View>(under), new WeakReference<View>(frame)));
        assertTrue(ViewFinder.isTopmostInRoot(new WeakReference<View>(over), new WeakReference<View>(frame)));
        // Starting from under, the climb must stop at frame, the last ancestor that is a View.
        assertSame(frame, CompletableFuture.supplyAsync(() -> promo.AppUtils.getTopLevelView(under)).get(30, TimeUnit.SECONDS));
    }

    @Test
    public void pathDistanceCountsEveryEdit() {
        // Worked cases: empty to abc takes three insertions, abc to xabc one insertion, and kitten
        // to sitting two substitutions (k to s, e to i) plus one insertion (g).
        assertEquals(3, ViewFinder2.levenshteinDistance("", "abc"));
        assertEquals(1, ViewFinder2.levenshteinDistance("abc", "xabc"));
        assertEquals(3, ViewFinder2.levenshteinDistance("kitten", "sitting"));
    }
}
