/*
 * Drives AudioOutput the way the engine does: startPlayback to open a format, startThread to begin
 * the play thread, writeSamples to hand it blocks, pause and resume, then release. A Robolectric
 * listener copies every byte written to an AudioTrack into played, so a test can check what
 * actually reached the device. Each test starts with the call count at zero and ends by releasing,
 * so no open track or count carries into the next test.
 */
package com.cysalor;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;
import android.os.Parcel;

import com.cocos2dx.lib.l;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** AudioOutput driven as the engine drives it; l.calls counts the play thread's asks. */
@RunWith(RobolectricTestRunner.class)
public class AudioOutputTest {

    final AudioOutput audio = new AudioOutput();
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Bytes are appended in write order, so played reads as one stream across all writes.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);

    @Before
    public void listen() {
        // The count is static and shared by every test, so without this reset the counts would
        // carry over.
        l.calls = 0;
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void stop() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        // Runs even when a test already released; releaseIsHarmlessTwiceAndAfterARefusedFormat
        // shows that a repeated release is accepted.
        audio.release();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times at 10 ms, about two seconds, and then returns without failing,
        // leaving the caller's assertion to report the timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Waits for the play thread's ask number n, then a little longer to catch any extra one. */
    static void expectCalls(int n) throws InterruptedException {
        waitFor(() -> l.calls >= n);
        // The pause gives an unwanted extra ask time to arrive, so assertEquals catches too many
        // calls as well as too few.
        Thread.sleep(50);
        assertEquals(n, l.calls);
    }

    @Test
    public void opensOnlyEightOrSixteenBitsInMonoOrStereo() {
        // Both a buffer size of 0 and one of 4096 are accepted.
        assertEquals(1, audio.startPlayback(22050, 1, 8, 0));
        assertEquals(1, audio.startPlayback(44100, 2, 16, 4096));
        assertEquals(0, audio.startPlayback(22050, 2, 24, 0));
        assertEquals(0, audio.startPlayback(22050, 6, 16, 0));
    }

    @Test
    public void playThreadWritesEachBlockAndAsksForTheNext() throws InterruptedException {
        assertEquals(1, audio.startPlayback(22050, 2, 16, 0));
        audio.startThread();
        // The thread asks once for a block before any samples have been written.
        expectCalls(1);

        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals(8, audio.writeSamples(8, pcm));
        expectCalls(2);
        // Only the first 4 bytes of pcm are taken, so the length argument rather than the array
        // size sets how much is played.
        assertEquals(4, audio.writeSamples(4, pcm));
        expectCalls(3);
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4]", java.util.Arrays.toString(played.toByteArray()));
    }

    @Test
    public void pauseStopsWritingAndAskingUntilResumeAndStartThread() throws InterruptedException {
        audio.startPlayback(22050, 1, 16, 0);
        audio.startThread();
        expectCalls(1);

        audio.pause();
        // While paused, a write returns 0, nothing reaches the track and the thread makes no new
        // ask.
        assertEquals(0, audio.writeSamples(4, new byte[4]));
        expectCalls(1);
        assertEquals(0, played.size());

        audio.resume();
        audio.startThread();
        expectCalls(2);
        assertEquals(4, audio.writeSamples(4, new byte[4]));
        expectCalls(3);
    }

    @Test
    public void releaseIsHarmlessTwiceAndAfterARefusedFormat() {
        audio.startPlayback(22050, 2, 16, 0);
        // A refused format returns 0 even right after an accepted one; release and reopening still
        // work afterwards.
        assertEquals(0, audio.startPlayback(22050, 2, 24, 0));
        audio.release();
        audio.release();
        assertEquals(1, audio.startPlayback(22050, 2, 16, 0));
        assertEquals(0, audio.startPlayback(22050, 6, 16, 0));
        assertEquals(1, audio.startPlayback(22050, 2, 16, 0));
    }

    /** A device whose audio service refuses the stream, as it does for a rate it can't play. */
    @Implements(AudioTrack.class)
    public static class RefusingAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_setup(Object attributes, Object format, int[] rate, int channelMask, int indexMask,
                int encoding, int bytes, int mode, int[] session, Parcel source, long track, boolean offload,
                int encapsulation, Object tuner, String opPackage) {
            return -20;
        }
    }

    @Test
    @Config(shadows = RefusingAudioTrack.class)
    public void aTrackThatFailsToInitializeIsRefused() {
        // The format is one that the other tests accept, so the 0 here comes from the track
        // failing to initialise.
        assertEquals(0, audio.startPlayback(22050, 2, 16, 0));
        audio.release();
    }
}
