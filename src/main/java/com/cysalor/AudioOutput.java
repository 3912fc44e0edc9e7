/*
 * Plays PCM data through a streaming AudioTrack and keeps a looper thread that calls l.b() again
 * after each write. startPlayback replaces any earlier track and creates, without starting, that
 * thread. startThread then starts it, and writeSamples, pause and resume drive the cycle of write,
 * post and l.b().
 */
package com.cysalor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.cocos2dx.lib.l;

public final class AudioOutput {

   private Handler handler;
   private Thread playThread;
   private AudioTrack audioTrack;
   private boolean paused;

   public AudioOutput() {
      this.paused = false;
   }

   /**
    * Returns 1 on success and 0 when the sample size is not 8 or 16, the channel count is not 1 or
    * 2, or the track fails to initialize.
    */
   public final int startPlayback(int sampleRate, int channelCount, int sampleSize, int bufferSize) {
      // Ends the earlier track and play thread; a successful start below builds new ones.
      this.release();

      int format;
      if (sampleSize == 16) {
         format = AudioFormat.ENCODING_PCM_16BIT;
      } else {
         if (sampleSize != 8) {
            return 0;
         }

         format = AudioFormat.ENCODING_PCM_8BIT;
      }

      int channel;
      if (channelCount == 2) {
         channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
      } else {
         if (channelCount != 1) {
            return 0;
         }

         channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
      }

      // A bufferSize below the platform minimum is raised to that minimum.
      int minBuffer = AudioTrack.getMinBufferSize(sampleRate, channel, format);
      if (bufferSize < minBuffer) {
         bufferSize = minBuffer;
      }

      this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, format, bufferSize, AudioTrack.MODE_STREAM);
      // Any state but initialized means the track could not be set up and cannot be used.
      if (this.audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
         this.audioTrack.release();
         this.audioTrack = null;
         return 0;
      } else {
         this.audioTrack.play();
         // Its run sets handler, calls l.b() and then loops. writeSamples posts to that handler,
         // so the thread must have been started first.
         this.playThread = new Thread() {
            @Override
            public final void run() {
               Looper.prepare();
               AudioOutput.this.handler = new Handler();
               l.b();
               Looper.loop();
            }
         };
         return 1;
      }
   }

   /**
    * sizeInBytes is passed to AudioTrack.write, and the return value is bytes
    * written or a negative error code.
    */
   public final int writeSamples(int sizeInBytes, byte[] samples) {
      int sent = 0;
      // Samples are dropped, and 0 returned, while paused or while the track is not playing.
      if (!this.paused && this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
         sent = this.audioTrack.write(samples, 0, sizeInBytes);
      }

      // Queues another l.b() call on the play thread; while paused, nothing is queued.
      if(!this.paused)
      this.handler.post(new NotifyTask());
      return sent;
   }

   public final void startThread() {
      // The first call starts the thread; later calls, with it alive, post one more l.b() call.
      if(!this.playThread.isAlive())
      this.playThread.start();
      else
      this.handler.post(new NotifyTask());
   }

   public final void release() {
      if (this.audioTrack != null) {
         this.audioTrack.stop();
         this.audioTrack.release();
      }

      // Quitting the looper ends the play thread's loop.
      if (this.handler != null) this.handler.getLooper().quit();
      this.audioTrack = null;
   }

   public final void pause() {
      this.paused = true;
   }

   public final void resume() {
      this.paused = false;
   }

   private final class NotifyTask implements Runnable {
      private NotifyTask() {
      }

      @Override
      public final void run() {
         l.b();
      }
   }
}
