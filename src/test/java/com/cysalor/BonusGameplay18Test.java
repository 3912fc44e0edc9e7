/*
 * Starts the activity under Robolectric and puts a focusable View beneath the overlay that logs
 * each key and touch it receives as a string. Multi-finger MotionEvents are built and passed
 * through the activity's dispatchTouchEvent, and main-looper time is moved on only by waitMs. This
 * lets tests show the stick's keys arriving only after a delay while buttons arrive at once.
 * received() drains the log, so each check sees only what arrived since the previous one.
 */
package com.cysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric's 320x470 display: stick box (14, 292)-(178, 456), centre (96, 374). */
@RunWith(RobolectricTestRunner.class)
public class BonusGameplay18Test {

    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    static final int A = KeyEvent.KEYCODE_A;
    static final int S = KeyEvent.KEYCODE_S;
    /**
     * Both stick points are 74 px right of the centre (96, 374); STICK_UP_RIGHT is also 74 px
     * above it.
     */
    static final float[] STICK_RIGHT = {170, 374};
    static final float[] STICK_UP_RIGHT = {170, 300};
    /**
     * BUTTON_A falls on buttonOne, whose bottom is at 456, and BUTTON_S on buttonTwo, whose bottom
     * is at 348.
     */
    static final float[] BUTTON_A = {259, 409};
    static final float[] BUTTON_S = {259, 301};

    BonusGameplay18 activity;
    Wallpapers overlay;
    View gameView;
    List<String> game = new ArrayList<>();

    @Before
    public void start() {
        // DirectionState is static and outlives each test, so it is reset to -1, meaning no
        // direction; otherwise a direction held by an earlier test would change what counts as a
        // new push.
        Wallpapers.DirectionState.previousDirection = Wallpapers.DirectionState.currentDirection = -1;
        activity = Robolectric.buildActivity(BonusGameplay18.class).setup().get();
        overlay = activity.wallpapers;
        // The game's view, below the overlay, as the engine would add it.
        gameView = new View(activity);
        gameView.setFocusableInTouchMode(true);
        // Logs entries such as "down 22", which the tests compare against the keycode constants.
        gameView.setOnKeyListener((v, keyCode, event) -> game.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + keyCode));
        gameView.setOnTouchListener((v, event) -> game.add("touch " + event.getAction() + " " + (int) event.getX() + "," + (int) event.getY()));
        // Index 0 puts the game view beneath the overlay's views, so the overlay stays on top
        // while the game view still receives what the overlay passes on.
        activity.container.addView(gameView, 0);
        // Only the focused view gets the KeyEvents the activity dispatches.
        assertTrue(gameView.requestFocus());
        waitMs(0);  // lays it out: views take keys and touches only once they have bounds
    }

    /** One event with a finger per point; the finger at index changes by action. */
    void touch(int action, int index, float[]... points) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = points[i][0];
            at[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // The finger index goes in the action's pointer bits: for example, POINTER_DOWN (5) with
        // index 2 gives 5 | 2 << 8 = 0x205.
        int masked = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The activity hands every touch to the overlay, so going through it exercises the real
        // path.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, masked, points.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void waitMs(long ms) {
        // Runs the main-looper messages that fall due within ms and moves the clock on; idleFor(0)
        // runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    List<String> received() {
        List<String> copy = new ArrayList<>(game);
        game.clear();
        return copy;
    }

    @Test
    public void startShowsStickAndButtons() {
        assertEquals(View.VISIBLE, overlay.neutralStick.getVisibility());
        for (View direction : new View[] {overlay.upStick, overlay.downStick, overlay.leftStick, overlay.rightStick,
                overlay.upLeftStick, overlay.upRightStick, overlay.downLeftStick, overlay.downRightStick}) {
            assertEquals(View.INVISIBLE, direction.getVisibility());
            assertEquals(activity.container, direction.getParent());
        }
        // These edges follow from the 320x470 display: the stick box starts at x 14, and buttonTwo
        // sits 108 px above buttonOne.
        assertEquals(14, overlay.neutralStick.getLeft());
        assertEquals(456, overlay.neutralStick.getBottom());
        assertEquals(306, overlay.buttonOne.getRight());
        assertEquals(456, overlay.buttonOne.getBottom());
        assertEquals(348, overlay.buttonTwo.getBottom());
        assertEquals(List.of(overlay.buttonOne, overlay.buttonTwo), overlay.keyLayouts);
        assertEquals(com.hobo.brawl.R.drawable.knone, shadowOf(overlay.neutralStick.getBackground()).getCreatedFromResId());
        assertEquals(com.hobo.brawl.R.drawable.ktouch1, shadowOf(overlay.buttonTwo.getBackground()).getCreatedFromResId());
    }

    @Test
    public void stickPushReachesGameAfter100msAndLiftReleasesIt() {
        long pushed = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 0, STICK_RIGHT);
        assertEquals(View.VISIBLE, overlay.rightStick.getVisibility());
        assertEquals(View.INVISIBLE, overlay.neutralStick.getVisibility());
        // Drawing the change moves the clock on by a frame, so the wait counts from the push.
        waitMs(pushed + 99 - SystemClock.uptimeMillis());
        // At 99 ms after the push nothing has arrived, which shows the stick holds its key back
        // for at least that long.
        assertEquals(List.of(), received());
        waitMs(110);
        assertEquals(List.of("down " + RIGHT), received());

        touch(MotionEvent.ACTION_UP, 0, STICK_RIGHT);
        waitMs(110);
        assertEquals(List.of("up " + RIGHT), received());
        assertEquals(View.VISIBLE, overlay.neutralStick.getVisibility());
    }

    @Test
    public void diagonalPressesTwoKeysAndAChangeReleasesThemFirst() {
        touch(MotionEvent.ACTION_DOWN, 0, STICK_UP_RIGHT);
        waitMs(110);
        // A diagonal presses the horizontal key before the vertical one.
        assertEquals(List.of("down " + RIGHT, "down " + UP), received());
        assertEquals(View.VISIBLE, overlay.upRightStick.getVisibility());

        touch(MotionEvent.ACTION_MOVE, 0, STICK_RIGHT);
        waitMs(110);
        // Both keys of the old direction are released before the new direction's key is pressed.
        assertEquals(List.of("up " + RIGHT, "up " + UP, "down " + RIGHT), received());

        // Moving 2 px within the same direction sends nothing; only a change of direction sends
        // keys.
        touch(MotionEvent.ACTION_MOVE, 0, new float[] {170, 376});
        waitMs(110);
        assertEquals(List.of(), received());
    }

    @Test
    public void deadZoneAroundTheCentreIsNoDirection() {
        // 4 px right of and 4 px below the centre, which falls inside the dead zone.
        touch(MotionEvent.ACTION_DOWN, 0, new float[] {100, 378});
        waitMs(110);
        assertEquals(List.of(), received());
        assertEquals(View.VISIBLE, overlay.neutralStick.getVisibility());
        assertEquals(-1, Wallpapers.DirectionState.currentDirection);

        // Straight up 82 px, on the top edge of the stick box, which still reads as UP.
        touch(MotionEvent.ACTION_MOVE, 0, new float[] {96, 292});
        waitMs(110);
        assertEquals(List.of("down " + UP), received());
    }

    @Test
    public void stickFingerLiftReleasesOnlyTheStickAndCancelReleasesAll() {
        touch(MotionEvent.ACTION_DOWN, 0, STICK_RIGHT);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, STICK_RIGHT, BUTTON_A);
        touch(MotionEvent.ACTION_POINTER_UP, 0, STICK_RIGHT, BUTTON_A);
        waitMs(110);
        // A arrives first because buttons press at once while the stick waits; lifting finger 0
        // releases RIGHT but leaves A held.
        assertEquals(List.of("down " + A, "down " + RIGHT, "up " + RIGHT), received());
        assertEquals(View.VISIBLE, overlay.neutralStick.getVisibility());

        touch(MotionEvent.ACTION_POINTER_DOWN, 0, STICK_UP_RIGHT, BUTTON_A);
        touch(MotionEvent.ACTION_CANCEL, 0, STICK_UP_RIGHT, BUTTON_A);
        waitMs(110);
        // On cancel, A is released at once, while the stick's delayed press of both keys is still
        // delivered before they are released.
        assertEquals(List.of("up " + A, "down " + RIGHT, "down " + UP, "up " + RIGHT, "up " + UP), received());
        assertEquals(View.VISIBLE, overlay.neutralStick.getVisibility());
        assertEquals(94, overlay.buttonOne.getLayoutParams().width);
    }

    @Test
    public void buttonsPressAtOnceAndReleaseByTheirOwnFinger() {
        touch(MotionEvent.ACTION_DOWN, 0, BUTTON_A);
        waitMs(0);
        assertEquals(List.of("down " + A), received());
        // A held button grows from 94 to 98 px wide.
        assertEquals(98, overlay.buttonOne.getLayoutParams().width);

        touch(MotionEvent.ACTION_POINTER_DOWN, 1, BUTTON_A, BUTTON_S);
        // A third finger on the already held A sends no second press.
        touch(MotionEvent.ACTION_POINTER_DOWN, 2, BUTTON_A, BUTTON_S, BUTTON_A);
        waitMs(0);
        assertEquals(List.of("down " + S), received());

        touch(MotionEvent.ACTION_POINTER_UP, 1, BUTTON_A, BUTTON_S, BUTTON_A);
        waitMs(0);
        assertEquals(List.of("up " + S), received());
        assertEquals(94, overlay.buttonTwo.getLayoutParams().width);
        // Lifting S's finger shrinks only buttonTwo; A stays pressed at 98.
        assertEquals(98, overlay.buttonOne.getLayoutParams().width);
    }

    @Test
    public void lastFingerUpReleasesEverythingHeld() {
        touch(MotionEvent.ACTION_DOWN, 0, BUTTON_A);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, BUTTON_A, STICK_RIGHT);
        touch(MotionEvent.ACTION_POINTER_DOWN, 2, BUTTON_A, STICK_RIGHT, BUTTON_S);
        waitMs(110);
        // With no idling between the touches, the later S is logged before A, and RIGHT comes last
        // after its delay.
        assertEquals(List.of("down " + S, "down " + A, "down " + RIGHT), received());

        touch(MotionEvent.ACTION_UP, 0, BUTTON_A);
        waitMs(110);
        // Lifting the last finger releases every held key, in the same order in which they were
        // pressed.
        assertEquals(List.of("up " + S, "up " + A, "up " + RIGHT), received());
        assertEquals(94, overlay.buttonOne.getLayoutParams().width);
    }

    @Test
    public void touchMessageReachesTheGameViewNotTheOverlay() {
        // (96, 300) lies inside the stick box, straight above the centre, yet it arrives only as a
        // down then an up at the game view, and the overlay's direction stays at none.
        new KeyMessage(96, 300, 0, 0, 0).sendAtFront(activity.delayedHandler);
        waitMs(0);
        assertEquals(List.of("touch 0 96,300", "touch 1 96,300"), received());
        assertEquals(-1, Wallpapers.DirectionState.currentDirection);
    }
}
