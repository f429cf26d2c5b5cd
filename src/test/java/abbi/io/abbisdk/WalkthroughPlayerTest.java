/*
 * Drives WalkthroughPlayer through campaigns built from JSON over two buttons shown in a fresh
 * Activity that the tracker holds as current. step and tour build the campaign JSON, show puts the
 * buttons on screen, and Recorder logs the player's callbacks with each transition's target view.
 * waitFor polls that log, then drains the main looper. Tests cover taps that advance, stepping
 * back then forward, an automated step run through StepRunnable, and a branch with no expression.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.promo.ActionHost;
import app.promo.ViewTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import promotion.Campaign;

/**
 * A two-step walkthrough over an Activity's buttons: each step finds its target among the views,
 * the target's tap moves the walkthrough on, and the last tap ends it. An automated step taps its
 * target itself; a split step branches.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughPlayerTest {

    /**
     * Each step holds one element, keyed by the step's uuid. The element's data names the button
     * to find by id, class and text, and is nested as a string rather than as an object.
     */
    static JSONObject step(int uuid, int viewId, String text) throws Exception {
        JSONObject data = new JSONObject()
                .put("version", 2)
                .put("id", viewId)
                .put("class_name", "android.widget.Button")
                .put("text", text);
        JSONObject element = new JSONObject()
                .put("id", "e" + uuid)
                .put("data", data.toString())
                .put("action", "tap");
        // elementid repeats the uuid, the same key under which the element sits in the elements
        // map.
        return new JSONObject()
                .put("stepType", 1)
                .put("step_uuid", uuid)
                .put("elementid", uuid)
                .put("elements", new JSONObject().put(String.valueOf(uuid), element));
    }

    /** A two-step walkthrough over the buttons 1001 ("Start") and 1002 ("Next"). */
    static JSONObject tour(String id, String name) throws Exception {
        // Step 1 targets id 1001 with text Start, and step 2 targets id 1002 with text Next. show
        // must be called with these ids and texts for the finder to match.
        return new JSONObject()
                .put("_id", id)
                .put("cls", "WALKTHROUGH")
                .put("name", name)
                .put("version", 1)
                .put("steps", new JSONArray().put(step(1, 1001, "Start")).put(step(2, 1002, "Next")));
    }

    /**
     * The player may call back from any thread, so events go into synchronized lists.
     * onStepTransition is also synchronized, so its event and its target are appended as a pair.
     */
    static class Recorder implements WalkthroughPlayer.PlaybackListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<View> targets = Collections.synchronizedList(new ArrayList<View>());

        public void onStepStarted(ActionHost wt) { }
        public void onStepEnded(ActionHost wt) { events.add("ended"); }
        public void onStepDisplayed(ActionHost wt, String error) { events.add("displayed"); }
        public void onWalkThroughStarted(ActionHost wt) { events.add("started"); }
        public void onStepExited(ActionHost wt, Step currentStep) { events.add("exited"); }
        public void onStepPlayed(ActionHost wt) { }
        public synchronized void onStepTransition(ActionHost wt, Step prev, Step current, ViewTarget target) {
            events.add("step " + current.getStepUuid());
            // The target view is what the tests compare by identity with the buttons. Its count is
            // what waitFor polls.
            targets.add(target.getView());
        }
    }

    /**
     * Waits until at least the given number of transitions has been recorded, then idles the main
     * looper so queued main-thread work runs before the assertions.
     */
    static void waitFor(Recorder recorder, int targets) throws Exception {
        CoreTestSupport.await(() -> recorder.targets.size() >= targets);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows two buttons in a new Activity made the current one, as a resumed host Activity would be. */
    static Button[] show(int firstId, String firstText, int secondId, String secondText) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button[] buttons = {new Button(activity), new Button(activity)};
        buttons[0].setId(firstId);
        buttons[0].setText(firstText);
        buttons[1].setId(secondId);
        buttons[1].setText(secondText);
        layout.addView(buttons[0], 200, 80);
        layout.addView(buttons[1], 200, 80);
        activity.setContentView(layout);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // tearDown resets this tracker state, so later tests start without a current Activity.
        ActivityTracker.getInstance().setCurrentActivity(activity);
        return buttons;
    }

    @After
    public void tearDown() {
        ActivityTracker.getInstance().setCurrentActivity(null);
    }

    @Test
    public void twoStepWalkthroughFollowsTheTapsOnItsTargets() throws Exception {
        Button[] buttons = show(1001, "Start", 1002, "Next");
        final Button first = buttons[0];
        final Button second = buttons[1];

        JSONObject json = tour("42", "tour");
        Campaign campaign = Campaign.create(json);
        // The player only accepts an ActionHost, so the created walkthrough campaign must be one.
        assertTrue(campaign instanceof ActionHost);

        Recorder recorder = new Recorder();
        final WalkthroughPlayer player = new WalkthroughPlayer(recorder);
        // The host's overlay moves the walkthrough on when the target is tapped.
        View.OnClickListener next = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.advance();
            }
        };
        // Both buttons share one listener that calls advance, so whichever target is tapped moves
        // the walkthrough one step.
        first.setOnClickListener(next);
        second.setOnClickListener(next);

        player.startWalkThrough((ActionHost) campaign);
        waitFor(recorder, 1);
        assertSame(first, recorder.targets.get(0));
        assertEquals(1, (int) player.getCurrentStep().getStepUuid());

        first.performClick();
        waitFor(recorder, 2);
        assertSame(second, recorder.targets.get(1));
        assertEquals(2, (int) player.getCurrentStep().getStepUuid());

        second.performClick();
        // finished is checked without any wait, so the last tap must end playback within
        // performClick. The last recorded event is displayed rather than a further step
        // transition.
        assertTrue(player.finished);
        assertEquals("displayed", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void stepBackInIndexModeReturnsToTheFirstStepAndAdvancesToTheSecond() throws Exception {
        Button[] buttons = show(1001, "Start", 1002, "Next");
        JSONObject json = tour("45", "back");
        ActionHost host = (ActionHost) Campaign.create(json);
        Recorder recorder = new Recorder();
        final WalkthroughPlayer player = new WalkthroughPlayer(recorder);
        player.startWalkThrough(host);
        waitFor(recorder, 1);
        // advance is called directly here, since this test sets no listeners on the buttons.
        player.advance();
        waitFor(recorder, 2);
        assertSame(buttons[1], recorder.targets.get(1));

        // From step 2, stepBack must produce a third transition that targets the first button. The
        // host's own current step must follow the player back to step 1.
        player.stepBack();
        waitFor(recorder, 3);
        assertSame(buttons[0], recorder.targets.get(2));
        assertEquals(1, (int) player.getCurrentStep().getStepUuid());
        assertEquals(1, (int) host.getCurrentStep().getStepUuid());

        // Advancing after the return reaches step 2 again as a fourth transition, on the second
        // button.
        player.advance();
        waitFor(recorder, 4);
        assertSame(buttons[1], recorder.targets.get(3));
        assertEquals(2, (int) player.getCurrentStep().getStepUuid());
    }

    @Test
    public void automatedStepTapsTheCenterOfItsTargetAndMovesOn() throws Exception {
        Button[] buttons = show(1001, "Start", 1002, "Next");
        Button first = buttons[0];
        Button second = buttons[1];
        // These listeners only record clicks and never call advance, so the move to step 2 must
        // come from the automated run itself.
        final List<View> clicked = new ArrayList<>();
        View.OnClickListener record = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.add(v);
            }
        };
        first.setOnClickListener(record);
        second.setOnClickListener(record);

        JSONObject json = tour("44", "auto");
        ActionHost host = (ActionHost) Campaign.create(json);
        Recorder recorder = new Recorder();
        // StepRunnable receives this manager, whose walkthroughPlayer is the player driving the
        // tour.
        CampaignManager manager = new CampaignManager();
        manager.walkthroughPlayer = new WalkthroughPlayer(recorder);
        manager.walkthroughPlayer.startWalkThrough(host);
        waitFor(recorder, 1);

        Step step = manager.walkthroughPlayer.getCurrentStep();
        // The runnable runs on the test thread for step 1, with first as its resolved target. The
        // idle then runs whatever is queued on the main looper.
        new StepRunnable(manager, new ViewTarget(first, step.getElement()), step, host).run();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        waitFor(recorder, 2);

        // Exactly one click, on first: the target is tapped once, and the second button is not
        // clicked when step 2 is shown.
        assertEquals(1, clicked.size());
        assertSame(first, clicked.get(0));
        assertSame(second, recorder.targets.get(1));
    }

    @Test
    public void splitStepWithoutAnExpressionTakesTheNoBranch() throws Exception {
        // The No button gets id 2002 and Yes gets 2003, matching steps 2 and 3 below. Index 0 of
        // show's result is No.
        Button no = show(2002, "No", 2003, "Yes")[0];

        // The entry step has a filter_id but no expression. next_step_map sends yes to step 3 and
        // no to step 2.
        JSONObject split = new JSONObject()
                .put("stepType", 5)
                .put("step_uuid", 1)
                .put("filter_id", "f1")
                .put("next_step_map", new JSONObject().put("yes", 3).put("no", 2));
        // start_step_id 1 makes the branch step the entry point, listed before the two steps it
        // can lead to.
        JSONObject json = new JSONObject()
                .put("_id", "43")
                .put("cls", "SWT")
                .put("name", "branch")
                .put("version", 1)
                .put("start_step_id", 1)
                .put("steps", new JSONArray().put(split).put(step(2, 2002, "No")).put(step(3, 2003, "Yes")));

        Recorder recorder = new Recorder();
        WalkthroughPlayer player = new WalkthroughPlayer(recorder);
        player.startWalkThrough((ActionHost) Campaign.create(json));
        waitFor(recorder, 1);

        // The first recorded transition already lands on step 2 with the No button as its target.
        // So the no branch is taken without any tap, and the branch step itself yields no target.
        assertEquals("step 2", recorder.events.get(recorder.events.size() - 1));
        assertSame(no, recorder.targets.get(0));
    }
}
