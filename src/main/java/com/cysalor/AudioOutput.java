package com.cysalor;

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
    * Replaces any earlier track. Returns 1 on success and 0 for unsupported sample sizes,
    * unsupported channel counts or a track in an unexpected state.
    */
   public final int startPlayback(int sampleRate, int channelCount, int sampleSize, int bufferSize) {
      if (this.audioTrack != null) {
         this.audioTrack.stop();
         this.audioTrack.release();
         this.audioTrack = null;
         // Ends the earlier play thread; a successful start below builds a new one.
         if (this.handler != null) this.handler.getLooper().quit();
      }

      int format;
      if (sampleSize == 16) {
         // 2 is PCM 16-bit and 3 is PCM 8-bit in AudioFormat.
         format = 2;
      } else {
         if (sampleSize != 8) {
            return 0;
         }

         format = 3;
      }

      int channel;
      if (channelCount == 2) {
         // 3 and 2 are the legacy stereo and mono channel configuration values.
         channel = 3;
      } else {
         if (channelCount != 1) {
            return 0;
         }

         channel = 2;
      }

      int minBuffer = AudioTrack.getMinBufferSize(sampleRate, channel, format);
      if (bufferSize < minBuffer) {
         bufferSize = minBuffer;
      }

      this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, format, bufferSize, AudioTrack.MODE_STREAM);
      // A track that was set up reports initialized (1); any other state means it cannot be used.
      if (this.audioTrack.getState() != 1) {
         this.audioTrack.release();
         this.audioTrack = null;
         return 0;
      } else {
         this.audioTrack.play();
         // Created here but only started by startThread. handler stays null until the thread runs,
         // so startThread must precede writeSamples.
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
    * numSamples is passed to AudioTrack.write as a byte count, and the return value is bytes
    * written or a negative error code.
    */
   public final int writeSamples(int numSamples, byte[] samples) {
      int sent = 0;
      if (!this.paused && this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
         sent = this.audioTrack.write(samples, 0, numSamples);
      }

      // Each write queues another l.b() on the play thread. While paused nothing is queued, so the
      // chain stops.
      if(!this.paused)
      this.handler.post(new NotifyTask());
      return sent;
   }

   /**
    * A Thread can be started only once, so a live thread is nudged with a post instead.
    */
   public final void startThread() {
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

      if (this.handler != null) this.handler.getLooper().quit();
      // Nulled so a second release is harmless. writeSamples needs startPlayback to build a new
      // track first.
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
