/*
 * Draws an on-screen directional stick and action buttons over a FrameLayout and turns touches
 * into key messages for a handler. The constructor builds nine stick images, a neutral one and
 * eight directions, and sizes everything from the display height. initialize places the stick at
 * bottom left, unless it floats, and two buttons at bottom right with matching hit rectangles.
 * handleTouch then maps each pointer either to the stick or to a button. The stick's offset from
 * its centre becomes a direction code, sent as delayed press and release messages; a button is
 * sent at the front of the queue. Direction codes live in static DirectionState fields shared by
 * every instance.
 */
package com.cysalor;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.hobo.brawl.R;

import java.util.ArrayList;
import java.util.List;

public final class Wallpapers {

    private FrameLayout container;
    /**
     * Only buttons added here by initialize are hit-tested by handleTouch and released when
     * fingers lift.
     */
    public List<KeyLayout> keyLayouts;

    private final float pi = 3.1415927F;
    /**
     * Number of stick sectors, 4 or 8. It picks the angle table in handleTouch and which views a
     * floating stick adds and removes. With any other value, the direction is left unchanged once
     * the touch is outside the dead zone.
     */
    private int directionCount = 8;
    /**
     * A value of 0 maps the stick to the arrow keys and 1 to the A, D, W and S keys; only the
     * constructor reads it.
     */
    private int layoutType = 0;
    /**
     * When false, the stick sits at a fixed place laid out by initialize. When true, it appears
     * centred on a finger that lands in the left-hand spawn zone and is removed when that finger
     * lifts.
     */
    private boolean stickEnabled = false;
    /**
     * When true, a new touch off the stick presses the button whose hit area holds it. When false,
     * the touch is forwarded instead as a touch message carrying its coordinates.
     */
    private boolean keyMode = true;

    /**
     * Minimum length of the normalised stick offset, where each axis runs from -1 to 1, before a
     * direction counts. For example, an offset of (0.1, 0.15) has length about 0.18 and stays
     * neutral.
     */
    private final float deadZone = 0.2F;
    /**
     * Share of screen height, measured up from the bottom, in which a floating stick may spawn.
     * With 0.6 on a 1080-pixel screen, touch y must exceed 432.
     */
    private final float sizeRatio= 0.6F;

    /**
     * Button side as a share of screen height: keySize = 0.2 × 1080 = 216 on a 1080-pixel screen.
     */
    private final float edgeRatio= 0.2F;
    /**
     * Stick side as a share of screen height: stickSize = (int) (0.35 × 1080) = 378.
     */
    private final float iconRatio= 0.35F;

    /**
     * Share of screen width, from the left edge, in which a floating stick may spawn. On a
     * 1920-pixel-wide screen, x must be below 384.
     */
    private final float marginRatio = 0.2F;

    /**
     * All four margins scale with screen height, not width; at 1080 pixels each is (int) 32.4 =
     * 32.
     */
    private final float leftMarginRatio = 0.03F;
    private final float rightMarginRatio = 0.03F;
    private final float topMarginRatio = 0.03F;
    private final float bottomMarginRatio = 0.03F;

    public boolean initialized = false;
    /**
     * Set while a floating stick is on screen, so that no other touch can spawn a second one.
     */
    private boolean stickPressed = false;

    private int screenWidth;
    private int screenHeight;
    private int stickSize = 0;
    private int keySize = 0;

    /**
     * Stick geometry in screen pixels, filled by setStickBounds. stickMin and stickMax are the
     * top-left and bottom-right corners and stickCenter the middle. touchPoint is the last stick
     * touch and is reset to the centre on release.
     */
    private Point touchPoint;
    private Point stickCenter;
    private Point stickMin;
    private Point stickMax;

    /**
     * Results from the last touch inside stickBounds. stickX and stickY run from -1 to 1, with
     * positive y pointing down because screen y grows downward. stickAngle is in degrees, and
     * stickDistance is the length of the offset.
     */
    float stickAngle;
    float stickX;
    float stickY;
    float stickDistance;
    Rect stickBounds;

    public StickLayout neutralStick;
    public StickLayout upStick;
    public StickLayout downStick;
    public StickLayout rightStick;
    public StickLayout leftStick;
    public StickLayout upRightStick;
    public StickLayout upLeftStick;
    public StickLayout downRightStick;
    public StickLayout downLeftStick;

    public KeyLayout buttonOne;
    public KeyLayout buttonTwo;
    public KeyLayout buttonThree;

    /**
     * Receives every KeyMessage: the delayed direction messages and the immediate button and touch
     * messages.
     */
    private BonusGameplay18.DelayedHandler delayedHandler;

    private int keyPointerId = -1;
    /**
     * Pointer id of the finger last found inside stickBounds, or -1 after the stick finger or all
     * fingers lift. A POINTER_UP for this id resets the stick.
     */
    private int stickPointerId = -1;

    public Wallpapers (Context ctx, FrameLayout mainContainer, BonusGameplay18.DelayedHandler handler)
    {
        this.stickBounds = new Rect();
        this.keyLayouts = new ArrayList<>();
        this.touchPoint = new Point();
        this.stickCenter = new Point();
        this.stickMin = new Point();
        this.stickMax = new Point();

        this.container = mainContainer;

        // All stick images share one position; showStick makes the image for the current direction
        // the only visible one.
        this.rightStick = new StickLayout(ctx, R.drawable.kright);
        this.leftStick = new StickLayout(ctx, R.drawable.kleft);
        this.upStick = new StickLayout(ctx, R.drawable.kup);
        this.downStick = new StickLayout(ctx, R.drawable.kdown);
        this.upRightStick = new StickLayout(ctx, R.drawable.kup_right);
        this.upLeftStick = new StickLayout(ctx, R.drawable.kup_left);
        this.downRightStick = new StickLayout(ctx, R.drawable.kdown_right);
        this.downLeftStick = new StickLayout(ctx, R.drawable.kdown_left);

        this.buttonOne = new KeyLayout(ctx, KeyEvent.KEYCODE_A, R.drawable.ktouch0);
        this.buttonTwo = new KeyLayout(ctx, KeyEvent.KEYCODE_S, R.drawable.ktouch1);
        this.buttonThree = new KeyLayout(ctx, KeyEvent.KEYCODE_S, R.drawable.ktouch2);

        this.neutralStick = new StickLayout(ctx, R.drawable.knone);

        // Sizes come from the default display's full width and height. The hit areas computed
        // later therefore line up with the views only when the container and the touch coordinates
        // cover that whole display.
        WindowManager window = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();

        this.delayedHandler = handler;

        // Both sizes scale with screen height only; 1080 pixels gives a 378-pixel stick and a
        // 216-pixel button.
        this.stickSize = (int) (this.screenHeight * this.iconRatio);
        this.keySize = (int) (this.screenHeight * this.edgeRatio);

        // Overwrites the static KeyCodes for every instance; with layoutType at its initial 0, the
        // arrow keys are used.
        if (this.layoutType == 0)
        {
            KeyCodes.dpadLeft = KeyEvent.KEYCODE_DPAD_LEFT;
            KeyCodes.dpadRight = KeyEvent.KEYCODE_DPAD_RIGHT;
            KeyCodes.dpadUp = KeyEvent.KEYCODE_DPAD_UP;
            KeyCodes.dpadDown = KeyEvent.KEYCODE_DPAD_DOWN;
        }
        else if (this.layoutType == 1)
        {
            KeyCodes.dpadLeft = KeyEvent.KEYCODE_A;
            KeyCodes.dpadRight = KeyEvent.KEYCODE_D;
            KeyCodes.dpadUp = KeyEvent.KEYCODE_W;
            KeyCodes.dpadDown = KeyEvent.KEYCODE_S;
        }
    }

    /**
     * Lays out the views only once; later calls change nothing. It must run before handleTouch,
     * because until then the button list is empty and a fixed stick's bounds are an empty Rect
     * that contains no point.
     */
    public final void initialize()
    {
        if (!this.initialized)
        {
            int leftMargin = (int) (this.screenHeight * this.leftMarginRatio);
            int rightMargin = (int) (this.screenHeight * this.rightMarginRatio);
            int topMargin = (int) (this.screenHeight * this.topMarginRatio);
            int bottomMargin = (int) (this.screenHeight * this.bottomMarginRatio);

            if (!this.stickEnabled)
            {
                this.addStickViews(leftMargin,rightMargin);
            }

            this.container.addView(this.buttonOne, createBottomRightParams(this.keySize, this.keySize, topMargin, bottomMargin));
            // The hit area is computed separately from the layout params but from the same size
            // and margins, so a change to one must be mirrored in the other.
            this.buttonOne.hitArea= this.createKeyBounds(topMargin, bottomMargin);
            this.keyLayouts.add(this.buttonOne);

            // buttonTwo sits directly above buttonOne, one margin apart. Its bottom margin is 2 ×
            // 32 + 216 = 280 on a 1080-pixel screen, so it spans y 584..800 while buttonOne spans
            // 832..1048.
            this.container.addView(this.buttonTwo, createBottomRightParams(this.keySize, this.keySize, topMargin, bottomMargin * 2 + this.keySize));
            this.buttonTwo.hitArea= this.createKeyBounds(topMargin, bottomMargin * 2 + this.keySize);
            this.keyLayouts.add(this.buttonTwo);
        }

        this.initialized = true;
    }

    /**
     * Stores the stick square in screen coordinates from its left and bottom margins, matching
     * createBottomLeftParams. For example, size 378 and margins 32 on a 1080-pixel screen give x
     * 32..410, y 670..1048 and centre (221, 859).
     */
    private void setStickBounds(int size, int leftMargin, int bottomMargin)
    {
        this.stickBounds.left = leftMargin;
        this.stickBounds.top = this.screenHeight - size - bottomMargin;
        this.stickBounds.right = leftMargin + size;
        this.stickBounds.bottom = this.screenHeight - bottomMargin;

        this.stickMin.x = this.stickBounds.left;
        this.stickMin.y = this.stickBounds.top;
        this.stickMax.x = this.stickBounds.right;
        this.stickMax.y = this.stickBounds.bottom;
        this.stickCenter.x = this.stickBounds.left + (size / 2);
        this.stickCenter.y = this.screenHeight - (size / 2) - bottomMargin;
    }

    /**
     * Mirrors createBottomRightParams by measuring the button's square from the right and bottom
     * screen edges. keySize 216 with margins 32 on 1920×1080 gives x 1672..1888 and y 832..1048.
     */
    private Rect createKeyBounds(int rightMargin, int bottomMargin)
    {
        Rect hitArea = new Rect();
        hitArea.left = this.screenWidth - this.keySize - rightMargin;
        hitArea.top = this.screenHeight - this.keySize - bottomMargin;
        hitArea.right = this.screenWidth - rightMargin;
        hitArea.bottom = this.screenHeight - bottomMargin;
        return hitArea;
    }

    /**
     * Direction codes, by the KeyCodes they hold: -1 none, 0 up, 1 down, 2 left, 3 right, 4
     * left+up, 5 right+up, 6 left+down, 7 right+down. previousDirection is what is currently held,
     * so messages go out only when the new code differs.
     */
    public final static class DirectionState
    {
        public static int previousDirection = -1;
        public static int currentDirection = -1;
    }

    /**
     * Key codes sent for each direction. They are static, so the constructor's layout choice
     * applies to every instance.
     */
    public final static class KeyCodes
    {
        public static int dpadLeft = KeyEvent.KEYCODE_DPAD_LEFT;
        public static int dpadRight = KeyEvent.KEYCODE_DPAD_RIGHT;
        public static int dpadUp = KeyEvent.KEYCODE_DPAD_UP;
        public static int dpadDown = KeyEvent.KEYCODE_DPAD_DOWN;
    }

    /**
     * Queues a release (keyAction 1) for each key the direction holds, which means two keys for a
     * diagonal; -1 and unknown codes send nothing. Releases use the same 100 ms delay as presses,
     * so a release queued before a press is handled first.
     */
    private void releaseDirectionKeys(int direction)
    {
        switch (direction)
        {
            case -1:
                break;

            case 0:
                KeyMessage msgUp = new KeyMessage(0,0, KeyCodes.dpadUp, 1, 1);
                msgUp.sendDelayed(this.delayedHandler);
                break;

            case 1:
                KeyMessage msgDown = new KeyMessage(0,0, KeyCodes.dpadDown, 1, 1);
                msgDown.sendDelayed(this.delayedHandler);
                break;

            case 2:
                KeyMessage msgLeft = new KeyMessage(0,0, KeyCodes.dpadLeft, 1, 1);
                msgLeft.sendDelayed(this.delayedHandler);
                break;
            case 3:
                KeyMessage msgRight = new KeyMessage(0,0, KeyCodes.dpadRight, 1, 1);
                msgRight.sendDelayed(this.delayedHandler);
                break;

            case 4:
                KeyMessage msgLeftUp1 = new KeyMessage(0,0, KeyCodes.dpadLeft, 1, 1);
                msgLeftUp1.sendDelayed(this.delayedHandler);
                KeyMessage msgLeftUp2 = new KeyMessage(0,0, KeyCodes.dpadUp, 1, 1);
                msgLeftUp2.sendDelayed(this.delayedHandler);
                break;

            case 5:
                KeyMessage msgRightUp1 = new KeyMessage(0,0, KeyCodes.dpadRight, 1, 1);
                msgRightUp1.sendDelayed(this.delayedHandler);
                KeyMessage msgRightUp2 = new KeyMessage(0,0, KeyCodes.dpadUp, 1, 1);
                msgRightUp2.sendDelayed(this.delayedHandler);
                break;

            case 6:
                KeyMessage msgLeftDown1 = new KeyMessage(0,0, KeyCodes.dpadLeft, 1, 1);
                msgLeftDown1.sendDelayed(this.delayedHandler);
                KeyMessage msgLeftDown2 = new KeyMessage(0,0, KeyCodes.dpadDown, 1, 1);
                msgLeftDown2.sendDelayed(this.delayedHandler);
                break;

            case 7:
                KeyMessage msgRightDown1 = new KeyMessage(0,0, KeyCodes.dpadRight, 1, 1);
                msgRightDown1.sendDelayed(this.delayedHandler);
                KeyMessage msgRightDown2 = new KeyMessage(0,0, KeyCodes.dpadDown, 1, 1);
                msgRightDown2.sendDelayed(this.delayedHandler);
                break;

            default:
                break;
        }
    }

    /**
     * Hides all nine images, then shows the one for the direction; a code outside -1..7 leaves
     * them all hidden.
     */
    private void showStick(int currentDirection)
    {
        this.neutralStick.setVisibility(View.INVISIBLE);
        this.downStick.setVisibility(View.INVISIBLE);
        this.upStick.setVisibility(View.INVISIBLE);
        this.rightStick.setVisibility(View.INVISIBLE);
        this.leftStick.setVisibility(View.INVISIBLE);
        this.downRightStick.setVisibility(View.INVISIBLE);
        this.upRightStick.setVisibility(View.INVISIBLE);
        this.downLeftStick.setVisibility(View.INVISIBLE);
        this.upLeftStick.setVisibility(View.INVISIBLE);

        switch (currentDirection)
        {
            case -1:
                this.neutralStick.setVisibility(View.VISIBLE);
                break;
            case 0:
                this.upStick.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.downStick.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.leftStick.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.rightStick.setVisibility(View.VISIBLE);
                break;
            case 4:
                this.upLeftStick.setVisibility(View.VISIBLE);
                break;
            case 5:
                this.upRightStick.setVisibility(View.VISIBLE);
                break;
            case 6:
                this.downLeftStick.setVisibility(View.VISIBLE);
                break;
            case 7:
                this.downRightStick.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Removes the five views that a 4-direction floating stick adds; removeAllSticks removes all
     * nine for the 8-direction case.
     */
    private void removeBasicSticks()
    {
        this.container.removeView(this.neutralStick);
        this.container.removeView(this.upStick);
        this.container.removeView(this.downStick);
        this.container.removeView(this.leftStick);
        this.container.removeView(this.rightStick);
    }

    private void removeAllSticks()
    {
        this.container.removeView(this.neutralStick);
        this.container.removeView(this.upStick);
        this.container.removeView(this.downStick);
        this.container.removeView(this.leftStick);
        this.container.removeView(this.rightStick);
        this.container.removeView(this.upRightStick);
        this.container.removeView(this.downRightStick);
        this.container.removeView(this.upLeftStick);
        this.container.removeView(this.downLeftStick);
    }

    /**
     * Adds all nine images at the same bottom-left spot, with only the neutral one visible, then
     * records the matching hit bounds. A floating stick calls this on every spawn, passing margins
     * derived from the finger position.
     */
    private void addStickViews(int leftMargin, int bottomMargin)
    {
        this.container.addView(this.neutralStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));

        this.container.addView(this.rightStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));
        this.rightStick.setVisibility(View.INVISIBLE);

        this.container.addView(this.leftStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));
        this.leftStick.setVisibility(View.INVISIBLE);

        this.container.addView(this.upStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));
        this.upStick.setVisibility(View.INVISIBLE);

        this.container.addView(this.downStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));
        this.downStick.setVisibility(View.INVISIBLE);

        this.container.addView(this.upRightStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));
        this.upRightStick.setVisibility(View.INVISIBLE);

        this.container.addView(this.upLeftStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));
        this.upLeftStick.setVisibility(View.INVISIBLE);

        this.container.addView(this.downRightStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));
        this.downRightStick.setVisibility(View.INVISIBLE);

        this.container.addView(this.downLeftStick, createBottomLeftParams(this.stickSize, this.stickSize, leftMargin, bottomMargin));
        this.downLeftStick.setVisibility(View.INVISIBLE);

        this.setStickBounds(this.stickSize, leftMargin, bottomMargin);
    }

    private static FrameLayout.LayoutParams createBottomLeftParams(int width, int height, int leftMargin, int bottomMargin)
    {
        FrameLayout.LayoutParams stickParams = new FrameLayout.LayoutParams(width, height);
        stickParams.leftMargin = leftMargin;
        stickParams.bottomMargin = bottomMargin;
        stickParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

        return stickParams;
    }

    private static FrameLayout.LayoutParams createBottomRightParams(int width, int height, int rightMargin, int bottomMargin)
    {
        FrameLayout.LayoutParams keyParams = new FrameLayout.LayoutParams(width, height);
        keyParams.rightMargin = rightMargin;
        keyParams.bottomMargin = bottomMargin;
        keyParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        return keyParams;
    }

    /**
     * A button view. pointerId is the finger holding it, or -1, and hitArea is set by initialize
     * in screen pixels.
     */
    public class KeyLayout extends FrameLayout {

        private int backgroundRes = -1;
        private int keyCode = -1;
        private boolean pressed = false;

        private int pointerId = -1;
        private Rect hitArea;

        public KeyLayout(Context context, int keyCode, int backgroundResource)
        {
            super(context);

            this.hitArea = new Rect();

            this.backgroundRes = backgroundResource;
            this.keyCode = keyCode;

            this.setBackgroundResource(backgroundResource);
        }

        /**
         * Acts on pressed as the caller has just set it, then flips that value. With pressed true,
         * it grows the view by 4 pixels each way and sends keyAction 0 at the front of the queue.
         * With pressed false, it shrinks the view by 4 and sends keyAction 1. Over a press and
         * release the two size changes cancel out, while hitArea stays fixed.
         */
        public final void togglePressed()
        {
            if (this.pressed)
            {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
                layoutParams.width += 4;
                layoutParams.height += 4;
                this.setLayoutParams(layoutParams);

                KeyMessage msg = new KeyMessage(0, 0, keyCode, 1, 0);
                msg.sendAtFront(delayedHandler);

                this.pressed = false;
            }
            else
            {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
                layoutParams.width -= 4;
                layoutParams.height -= 4;
                this.setLayoutParams(layoutParams);

                KeyMessage msg = new KeyMessage(0, 0, keyCode, 1, 1);
                msg.sendAtFront(delayedHandler);

                this.pressed = true;
            }
        }
    }

    public class StickLayout extends FrameLayout
    {
        private int backgroundRes = -1;
        private int extraId = -1;

        public StickLayout(Context ctx, int backgroundResource)
        {
            super(ctx);

            this.backgroundRes = backgroundResource;
            this.setBackgroundResource(backgroundResource);
        }

    }

    /**
     * Returns whether the touch was used by the stick or a key. For ACTION_UP and ACTION_CANCEL it
     * returns false even after releasing everything.
     */
    public final boolean handleTouch(MotionEvent motionEvent)
    {
        int action = motionEvent.getAction();

        // The masked action gives the event type. For POINTER_DOWN and POINTER_UP, the index bits
        // say which pointer changed; for the other actions they are 0.
        int actionCode = action & MotionEvent.ACTION_MASK;
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = 0;

        try
        {
            pointerId = motionEvent.getPointerId(pointerIndex);
        }

        catch (Error error)
        {
            pointerId = (action & 8) >> 8;
        }

        // The last finger is gone, or the gesture was cancelled and no lift will follow, so every
        // held direction key and button is released.
        if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL)  // if the last touch was lifted up or cancelled
        {
            this.touchPoint.x = this.stickCenter.x;  // reset the temporary x value to the center x
            this.touchPoint.y = this.stickCenter.y;  // reset the temporary y value to the center y
            this.stickAngle = 0.0F;  // reset the stick angle
            this.stickY = 0.0F;  // reset the y position of the stick
            this.stickX = 0.0F;  // reset the x position of the stick
            this.stickPointerId = -1;  // let the stick know that no touches are making contact with it anymore
            this.showStick(-1);  // update the graphic views

            // Releases the keys of the held direction, then clears both codes, so the next stick
            // touch counts as a change and presses again.
            this.releaseDirectionKeys(DirectionState.currentDirection);
            DirectionState.previousDirection = DirectionState.currentDirection = -1;

            if (this.stickEnabled) {
                if (this.directionCount == 4) {
                    this.removeBasicSticks();
                } else if (this.directionCount == 8) {
                    this.removeAllSticks();
                }

                this.stickPressed = false;
            }

            // Each held button gets pressed set to false before togglePressed, which sends its
            // release and shrinks it back.
            for (int keyLayoutIndex = 0; keyLayoutIndex < this.keyLayouts.size(); ++keyLayoutIndex)
            {
                KeyLayout keyLayout = this.keyLayouts.get(keyLayoutIndex);
                if (keyLayout.pointerId != -1)
                {
                    keyLayout.pressed = false;
                    keyLayout.pointerId = -1;
                    keyLayout.togglePressed();
                }
            }

            return false;
        }
        else if (actionCode == MotionEvent.ACTION_POINTER_UP && pointerId == this.stickPointerId)  // if the stick touch was lifted up
        {
            // The stick finger lifted. This resets the stick only; buttons keep their state.
            this.touchPoint.x = this.stickCenter.x;  // reset the temporary x value to the center x
            this.touchPoint.y = this.stickCenter.y;  // reset the temporary y value to the center y
            this.stickAngle = 0.0F;  // reset the stick angle
            this.stickY = 0.0F;  // reset the y position of the stick
            this.stickX = 0.0F;  // reset the x position of the stick
            this.stickPointerId = -1;  // let the stick know that no touches are making contact with it anymore
            this.showStick(-1);  // update the graphic views

            this.releaseDirectionKeys(DirectionState.currentDirection);
            DirectionState.previousDirection = DirectionState.currentDirection = -1;

            if (this.stickEnabled) {
                if (this.directionCount == 4) {
                    this.removeBasicSticks();
                } else if (this.directionCount == 8) {
                    this.removeAllSticks();
                }

                this.stickPressed = false;
            }

            return true;
        }
        else if (actionCode == MotionEvent.ACTION_POINTER_UP)  // another touch was lifted up, so release the key it was holding
        {
            // Only the first button held by this pointer is released; a pointer that held no
            // button returns false.
            for (int keyLayoutIndex = 0; keyLayoutIndex < this.keyLayouts.size(); ++keyLayoutIndex)
            {
                KeyLayout keyLayout = this.keyLayouts.get(keyLayoutIndex);
                if (keyLayout.pointerId == pointerId)
                {
                    keyLayout.pressed = false;
                    keyLayout.pointerId = -1;
                    keyLayout.togglePressed();
                    return true;
                }
            }

            return false;
        }
        else
        {
            boolean foundStick = false;  // did the current touch fall on the stick
            boolean foundButton = false;  // did the current touch fall on a button
            boolean touchSent = false;  // did the current touch fall outside the stick and button areas

            // DOWN, POINTER_DOWN and MOVE all re-test every finger still on screen against the
            // stick; only the finger that went down can press a button or send a touch.
            for (int touchIndex = 0; touchIndex < motionEvent.getPointerCount(); ++touchIndex)
            {
                pointerId = motionEvent.getPointerId(touchIndex);  // get the Id of the touch
                int pointerPosX = (int) motionEvent.getX(touchIndex);  // get the x position of the current touch
                int pointerPosY = (int) motionEvent.getY(touchIndex);  // get the y position of the current touch

                // A floating stick spawns only on DOWN or POINTER_DOWN, for a pointer left of 0.2
                // × width and below 0.4 × height from the top, and only while no stick is shown.
                // The check runs for every pointer in the event, not just the one that went down.
                if ((actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN) && pointerPosX < this.marginRatio * this.screenWidth && pointerPosY > (1.0F - this.sizeRatio) * this.screenHeight && this.stickEnabled && !this.stickPressed)
                {
                    this.stickPressed = true;

                    if (this.directionCount == 4) {
                        // These margins centre the stick on the finger. A touch at (100, 800) with
                        // stickSize 378 on a 1080-pixel screen gives left -89 and bottom 91, so
                        // setStickBounds puts the centre at (100, 800).
                        int borderLeft = pointerPosX - this.stickSize / 2;  // keep the stick centered at the touch
                        int borderBottom = this.screenHeight - pointerPosY - this.stickSize / 2;  // keep the stick centered at the touch
                        this.container.addView(this.neutralStick, createBottomLeftParams(this.stickSize, this.stickSize, borderLeft, borderBottom));
                        // stickEnabled already holds here, so the neutral image starts hidden; the
                        // bounds test below then shows the right image for this same touch.
                        if (this.stickEnabled) {
                            this.neutralStick.setVisibility(View.INVISIBLE);
                        }

                        this.container.addView(this.rightStick, createBottomLeftParams(this.stickSize, this.stickSize, borderLeft, borderBottom));
                        this.rightStick.setVisibility(View.INVISIBLE);

                        this.container.addView(this.leftStick, createBottomLeftParams(this.stickSize, this.stickSize, borderLeft, borderBottom));
                        this.leftStick.setVisibility(View.INVISIBLE);

                        this.container.addView(this.upStick, createBottomLeftParams(this.stickSize, this.stickSize, borderLeft, borderBottom));
                        this.upStick.setVisibility(View.INVISIBLE);

                        this.container.addView(this.downStick, createBottomLeftParams(this.stickSize, this.stickSize, borderLeft, borderBottom));
                        this.downStick.setVisibility(View.INVISIBLE);

                        this.setStickBounds(this.stickSize, borderLeft, borderBottom);
                    }
                    else if (this.directionCount == 8) {
                        this.addStickViews(pointerPosX - this.stickSize / 2, this.screenHeight - pointerPosY - this.stickSize / 2);
                    }
                }

                // Every pointer inside the square drives the stick and takes stickPointerId, so
                // with two such fingers the later one in the event wins. A stick finger that
                // slides out of the square stops updating the stick, and the last direction stays
                // held until that finger lifts.
                if (this.stickBounds.contains(pointerPosX, pointerPosY))  // if the current touch is within the boundaries of the stick
                {
                    foundStick = true;  // we have located the stick

                    this.stickPointerId = pointerId;  // set the touch Id

                    this.touchPoint.x = pointerPosX;  // set temporary x value to the x of the current touch
                    this.touchPoint.y = pointerPosY;  // set temporary y value to the y of the current touch

                    // Rect.contains excludes the right and bottom edges; these clamps keep
                    // touchPoint between stickMin and stickMax.
                    if (this.touchPoint.x > this.stickMax.x) {
                        this.touchPoint.x = this.stickMax.x;
                    }

                    if (this.touchPoint.x < this.stickMin.x) {
                        this.touchPoint.x = this.stickMin.x;
                    }

                    if (this.touchPoint.y > this.stickMax.y) {
                        this.touchPoint.y = this.stickMax.y;
                    }

                    if (this.touchPoint.y < this.stickMin.y) {
                        this.touchPoint.y = this.stickMin.y;
                    }

                    // Each axis is scaled to -1..1 on either side of the centre. With bounds
                    // 32..410 and centre 221, x = 410 gives (410 - 221) / (410 - 221) = 1, and x =
                    // 126 gives (126 - 32) / (221 - 32) - 1 ≈ -0.5.
                    if (this.touchPoint.x == this.stickCenter.x) {
                        this.stickX = 0.0F;
                    } else if (this.touchPoint.x >= this.stickCenter.x) {
                        this.stickX = (float) (this.touchPoint.x - this.stickCenter.x) / (this.stickMax.x - this.stickCenter.x);
                    } else {
                        this.stickX = (float) (this.touchPoint.x - this.stickMin.x) / (this.stickCenter.x - this.stickMin.x) - 1.0F;
                    }

                    if (this.touchPoint.y == this.stickCenter.y) {
                        this.stickY = 0.0F;
                    } else if (this.touchPoint.y >= this.stickCenter.y) {
                        this.stickY = (float) (this.touchPoint.y - this.stickCenter.y) / (this.stickMax.y - this.stickCenter.y);
                    } else {
                        this.stickY = (float) (this.touchPoint.y - this.stickMin.y) / (this.stickCenter.y - this.stickMin.y) - 1.0F;
                    }

                    // The result puts down at 0°, right at 90°, up at 180° and left at 270°. (1,
                    // 0) gives atan 0, then -90, and abs gives 90; (-1, -1) gives 45, then -45,
                    // then -225, and abs gives 225. A zero stickX divides to ±infinity, which atan
                    // turns into ±90, so straight up and down still work. At the exact centre the
                    // angle is NaN, but the dead zone catches that case.
                    this.stickAngle = (float) Math.atan(this.stickY / this.stickX) * 180.0F / this.pi;
                    this.stickAngle -= 90.0F;
                    if (this.stickX < 0.0F) {
                        this.stickAngle -= 180.0F;
                    }

                    this.stickAngle = Math.abs(this.stickAngle);
                    this.stickDistance = (float) Math.sqrt(this.stickX * this.stickX + this.stickY * this.stickY);

                    // With 4 directions each sector is 90° wide. With 8, the straight directions
                    // get 60° and the diagonals 30°; for example, 135° is right+up (5) with 8
                    // directions but up (0) with 4.
                    if (this.stickDistance >= this.deadZone) {
                        if (this.directionCount == 4) {
                            if (this.stickAngle >= 315.0F || this.stickAngle < 45.0F) {
                                DirectionState.currentDirection = 1;
                            } else if (this.stickAngle >= 45.0F && this.stickAngle < 135.0F) {
                                DirectionState.currentDirection = 3;
                            } else if (this.stickAngle >= 135.0F && this.stickAngle < 225.0F) {
                                DirectionState.currentDirection = 0;
                            } else if (this.stickAngle >= 225.0F && this.stickAngle < 315.0F) {
                                DirectionState.currentDirection = 2;
                            }
                        } else if (this.directionCount == 8) {
                            if (!(this.stickAngle >= 330.0F) && !(this.stickAngle < 30.0F)) {
                                if (this.stickAngle >= 30.0F && this.stickAngle < 60.0F) {
                                    DirectionState.currentDirection = 7;
                                } else if (this.stickAngle >= 60.0F && this.stickAngle < 120.0F) {
                                    DirectionState.currentDirection = 3;
                                } else if (this.stickAngle >= 120.0F && this.stickAngle < 150.0F) {
                                    DirectionState.currentDirection = 5;
                                } else if (this.stickAngle >= 150.0F && this.stickAngle < 210.0F) {
                                    DirectionState.currentDirection = 0;
                                } else if (this.stickAngle >= 210.0F && this.stickAngle < 240.0F) {
                                    DirectionState.currentDirection = 4;
                                } else if (this.stickAngle >= 240.0F && this.stickAngle < 300.0F) {
                                    DirectionState.currentDirection = 2;
                                } else if (this.stickAngle >= 300.0F && this.stickAngle < 330.0F) {
                                    DirectionState.currentDirection = 6;
                                }
                            } else {
                                DirectionState.currentDirection = 1;
                            }
                        }
                    } else {
                        // Inside the dead zone the stick counts as centred, which releases any
                        // held direction below.
                        DirectionState.currentDirection = -1;
                    }

                    if (DirectionState.previousDirection != DirectionState.currentDirection)  // if the previous control direction is not the same as the current one
                    {
                        // release the keys of the previous direction, then press the keys of the new one
                        this.releaseDirectionKeys(DirectionState.previousDirection);

                        // Presses (keyAction 0) use the same 100 ms delay as the releases queued
                        // just above, which keeps each release ahead of the following press. A
                        // direction that stays the same across MOVE events sends nothing.
                        switch (DirectionState.currentDirection) {
                            case -1:
                                break;
                            case 0:
                                KeyMessage msgUp = new KeyMessage(0, 0, KeyCodes.dpadUp, 1, 0);
                                msgUp.sendDelayed(this.delayedHandler);
                                break;
                            case 1:
                                KeyMessage msgDown = new KeyMessage(0, 0, KeyCodes.dpadDown, 1, 0);
                                msgDown.sendDelayed(this.delayedHandler);
                                break;
                            case 2:
                                KeyMessage msgLeft = new KeyMessage(0, 0, KeyCodes.dpadLeft, 1, 0);
                                msgLeft.sendDelayed(this.delayedHandler);
                                break;
                            case 3:
                                KeyMessage msgRight = new KeyMessage(0, 0, KeyCodes.dpadRight, 1, 0);
                                msgRight.sendDelayed(this.delayedHandler);
                                break;
                            case 4:
                                KeyMessage msgLeftUp1 = new KeyMessage(0, 0, KeyCodes.dpadLeft, 1, 0);
                                msgLeftUp1.sendDelayed(this.delayedHandler);
                                KeyMessage msgLeftUp2 = new KeyMessage(0, 0, KeyCodes.dpadUp, 1, 0);
                                msgLeftUp2.sendDelayed(this.delayedHandler);
                                break;
                            case 5:
                                KeyMessage msgRightUp1 = new KeyMessage(0, 0, KeyCodes.dpadRight, 1, 0);
                                msgRightUp1.sendDelayed(this.delayedHandler);
                                KeyMessage msgRightUp2 = new KeyMessage(0, 0, KeyCodes.dpadUp, 1, 0);
                                msgRightUp2.sendDelayed(this.delayedHandler);
                                break;
                            case 6:
                                KeyMessage msgDownLeft1 = new KeyMessage(0, 0, KeyCodes.dpadLeft, 1, 0);
                                msgDownLeft1.sendDelayed(this.delayedHandler);
                                KeyMessage msgDownLeft2 = new KeyMessage(0, 0, KeyCodes.dpadDown, 1, 0);
                                msgDownLeft2.sendDelayed(this.delayedHandler);
                                break;
                            case 7:
                                KeyMessage msgDownRight1 = new KeyMessage(0, 0, KeyCodes.dpadRight, 1, 0);
                                msgDownRight1.sendDelayed(this.delayedHandler);
                                KeyMessage msgDownRight2 = new KeyMessage(0, 0, KeyCodes.dpadDown, 1, 0);
                                msgDownRight2.sendDelayed(this.delayedHandler);
                                break;
                        }
                    }

                    // Remembered so that the next event, or a lift, knows which keys are held.
                    DirectionState.previousDirection = DirectionState.currentDirection;

                    this.showStick(DirectionState.currentDirection);
                }
                else if ((actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN) && touchIndex == pointerIndex)  // if the touch that went down fell outside of the stick
                {
                    if (this.keyMode)
                    {
                        // A button already held by another finger is skipped, and every free
                        // button whose area contains the point is pressed.
                        for (int keyIndex = 0; keyIndex < this.keyLayouts.size(); ++keyIndex)
                        {
                            KeyLayout key = this.keyLayouts.get(keyIndex);
                            if (key.hitArea.contains(pointerPosX, pointerPosY) && key.pointerId == -1)
                            {
                                key.pressed = true;
                                key.pointerId = pointerId;
                                key.togglePressed();
                                foundButton = true;
                            }
                        }
                    }
                    else
                    {
                        // actionType 0 makes sendAtFront post this as a touch message at the front
                        // of the queue, ahead of pending direction messages.
                        KeyMessage touchMessage = new KeyMessage(pointerPosX, pointerPosY, 0, 0, 0);
                        touchMessage.sendAtFront(this.delayedHandler);
                        touchSent = true;
                    }
                }
            }

            // A MOVE that touches no stick pointer returns false, because only DOWN and
            // POINTER_DOWN can press buttons or send touches.
            return foundStick || foundButton || touchSent;
        }



    }
}
