package com.cysalor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The app's start: hosts the game's views in a full screen container with the control overlay
 * on top, and hands every touch to the overlay.
 */
public final class BonusGameplay18 extends Activity {

    FrameLayout container;
    DelayedHandler delayedHandler;
    Wallpapers wallpapers;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.container = new FrameLayout(this);
        this.setContentView(this.container);

        this.delayedHandler = new DelayedHandler();
        this.wallpapers = new Wallpapers(this, this.container, this.delayedHandler);
        this.wallpapers.initialize();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
        return this.wallpapers.handleTouch(motionEvent);
    }

    /**
     * Receives the overlay's KeyMessages: what 2 is a key press (keyAction 0) or release (1),
     * what 4 a touch at touchX, touchY for the game's views.
     */
    final class DelayedHandler extends Handler {

        DelayedHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            KeyMessage keyMessage = (KeyMessage) msg.obj;
            if (msg.what == 2)
            {
                int action = keyMessage.keyAction == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
                BonusGameplay18.this.dispatchKeyEvent(new KeyEvent(action, keyMessage.keyCode));
            }
            else if (msg.what == 4)
            {
                long now = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, keyMessage.touchX, keyMessage.touchY, 0);
                MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, keyMessage.touchX, keyMessage.touchY, 0);
                BonusGameplay18.this.getWindow().superDispatchTouchEvent(down);
                BonusGameplay18.this.getWindow().superDispatchTouchEvent(up);
                down.recycle();
                up.recycle();
            }
        }
    }
}
