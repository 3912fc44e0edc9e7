// Stand-in for the game engine's callback class, which is not part of this project. The engine
// renders its next block of sound here and hands it back through AudioOutput.writeSamples; this
// stand-in renders nothing and only counts the calls, so a run can see the play thread asking.
package com.cocos2dx.lib;

public final class l {

    public static volatile int calls = 0;

    public static void b() {
        calls++;
    }
}
