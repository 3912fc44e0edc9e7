package com.cysalor;

import android.os.Handler;

/**
 * Payload passed to the delayedHandler. The Message holds this object itself, so changing fields
 * after sending changes what the handler reads.
 */
final class KeyMessage {
    public int actionType;
    public int keyAction;
    public int keyCode;
    public int touchX;
    public int touchY;
    public KeyMessage(int touchX, int touchY, int keyCode, int actionType, int keyAction) {
        this.touchX = touchX;
        this.touchY = touchY;
        this.keyCode = keyCode;
        this.actionType = actionType;
        this.keyAction = keyAction;
    }

    /**
     * Sends a message to the handler to update a control with the specified parameters.
     * Parameters:
     * @param handler = the handler that receives the message
     * If the actionType is set to 0 or 2, it sends a touch message for the given X/Y coordinates.
     *
     * If the actionType is set to 1, it sends a message to either simulate a button being pressed or released.
     * In this case, the value for keyCode will be the id of the key that is being affected.
     * In addition to that, the value of keyAction needs to be set either 0 or 1, depending on whether you want
     * to simulate that key being pressed or released.
     * 0 = key is pressed
     * 1 = key is released
     */
    public final void sendAtFront(Handler handler)
    {
        // Any actionType other than 0, 1 or 2 sends nothing.
        if (actionType == 0) {
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(4, this));
        } else if (actionType == 1) {
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(2, this));
        } else if (actionType == 2) {
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(4, this));
        }
    }

    // Sends this message as a key message after a delay of 100 ms.
    public final void sendDelayed (Handler handler)
    {
        // Always sent as a key message (what 2), whatever actionType holds.
        handler.sendMessageDelayed(handler.obtainMessage(2, this), 100);
    }
}
