/*
 * Plays an alarm tone through a small state machine. Every public call and callback reaches it
 * while holding the player's lock. In the idle state, play loads the custom tone (or the default
 * one if that fails), sets the volume and starts. With periodic stop on, each completion pauses
 * for one second, and then a posted task starts the tone again. stop returns to idle and restores
 * the volume; release frees the MediaPlayer and leaves an end state that ignores play and stop. A
 * VolumeController chosen at each start either raises the alarm stream volume or fades the tone
 * in.
 */
package com.welviro.SlnkSafe;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeShaper;
import android.net.Uri;
import android.os.Handler;

import logging.Logger;

import java.lang.invoke.MethodHandles;

public class AlarmTonePlayer {
    static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    final Context context;
    /**
     * When true, completions pause the tone and a Handler resumes it. When false, no Handler
     * exists and a completion changes no state.
     */
    final boolean periodicStopEnabled;
    final boolean fullVolume;
    final MediaPlayer mediaPlayer;
    final Uri customToneUri;
    final Uri defaultToneUri;

    /**
     * Posts resumeTask. It exists only with periodic stop on, so code that touches it first checks
     * periodicStopEnabled or runs only from the completion listener installed alongside it.
     */
    Handler handler = null;
    /**
     * Set in IdleState.play and cleared on a full stop, which also undoes its volume change.
     */
    VolumeController volumeController;
    PlayerState currentState;

    final PlayerState idleState = new IdleState(this, "mStateIdle");
    final PlayerState startedState = new StartedState(this, "mStateStarted");
    PlayerState periodicStopState = new PeriodicStopState(this, "mStatePeriodicStop");
    private final PlayerState endState = new EndState(this, "mStateEnd");

    /**
     * Calls play again under the lock. Full stops remove it from the handler, so it cannot restart
     * a stopped tone.
     */
    Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            synchronized (AlarmTonePlayer.this) {
                currentState.play();
            }
        }
    };

    public AlarmTonePlayer(Context context, Uri toneUri, Uri defaultToneUri, boolean periodicStopEnabled, boolean fullVolume)
    {
        this.context = context;
        this.periodicStopEnabled = periodicStopEnabled;
        this.fullVolume = fullVolume;
        mediaPlayer = new MediaPlayer();
        currentState = idleState;
        customToneUri = toneUri;
        this.defaultToneUri = defaultToneUri;

        if (periodicStopEnabled) {
            // The no-argument Handler binds to the Looper of the constructing thread, so with
            // periodic stop on, the player must be built on a Looper thread, and resumeTask runs
            // there.
            handler = new Handler();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (AlarmTonePlayer.this) {
                        // The completion goes to the current state, and only the started state
                        // acts on it.
                        currentState.periodicStop();
                    }
                }
            });
        }
    }

    interface PlayerState {
        void play();
        void periodicStop();
        void fullStop();
        void release();
    }

    /**
     * By default every event is logged and ignored. release is shared by all states and moves to
     * the end state.
     */
    abstract class BasePlayerState implements PlayerState
    {
        private final String tag;

        protected BasePlayerState(String name) {
            tag = logTag + "." + name;
        }

        @Override
        public void play() {
            Logger.warning("SlnkSafe", getTag(), "play", "Event ignored");
        }

        @Override
        public void periodicStop() {
            Logger.warning("SlnkSafe", getTag(), "periodicStop", "Event ignored");
        }

        @Override
        public void fullStop() {
            Logger.warning("SlnkSafe", getTag(), "fullStop", "Event ignored");
        }

        @Override
        public void release() {
            Logger.debug("SlnkSafe", getTag(), "release","Releasing MediaPlayer resources");
            mediaPlayer.release();
            currentState = endState;
        }

        public String getTag() {
            return tag;
        }
    }

    interface VolumeController {
        void start();
        void stop();
    }

    /**
     * Public calls take the player's lock, so they never interleave with the completion listener
     * or resumeTask.
     */
    public void play() {
        Logger.debug("SlnkSafe",logTag, "play", null);
        synchronized (this) {
            currentState.play();
        }
    }

    public void release() {
        synchronized (this) {
            currentState.release();
        }
    }

    public void stop() {
        Logger.debug("SlnkSafe", logTag, "stop", null);
        synchronized (this) {
            currentState.fullStop();
        }
    }

    /**
     * Changes the system alarm stream volume, not this player's own output. start raises it to the
     * maximum or to two steps below it, and stop puts back the level read at construction.
     * Example: with a maximum of 7 and full volume off, start sets 5.
     */
    static class StreamVolumeController implements VolumeController {
        private static final String logTag = AlarmTonePlayer.logTag + "." + MethodHandles.lookup().lookupClass().getSimpleName();

        private final int originalVolume;
        private final int targetVolume;
        private final Context context;

        public StreamVolumeController(Context context, boolean fullVolume) {
            this.context = context;
            if (fullVolume)
                targetVolume = getMaxVolume();
            else
                targetVolume = getMaxVolume() - 2;
            // Read after the target is chosen but before start changes anything, so stop restores
            // the level that was set before the alert.
            originalVolume = getCurrentVolume();
        }

        private int getCurrentVolume() {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            Logger.debug("SlnkSafe", logTag,"getStreamCurrentVolume", "Current volume = " + streamVolume);
            return streamVolume;
        }

        private int getMaxVolume() {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            Logger.debug("SlnkSafe", logTag,"getStreamMaxVolume", "Max volume = " + streamMaxVolume);
            return streamMaxVolume;
        }

        private void setAlarmVolume(int soundVolume) {
            Logger.debug("SlnkSafe", logTag,"setStreamAlarmVolume", "soundVolume = " + soundVolume);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Flag 0 changes the level without showing volume UI or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, soundVolume, 0);
        }

        @Override
        public void start() {
            setAlarmVolume(targetVolume);
        }

        @Override
        public void stop() {
            setAlarmVolume(originalVolume);
        }
    }

    /**
     * Fades this player's own output in over ten seconds without touching the system volume. stop
     * expects start to have run first.
     */
    static class FadeInVolumeController implements VolumeController {
        private static final String logTag = AlarmTonePlayer.logTag + "." + MethodHandles.lookup().lookupClass().getSimpleName();

        private final MediaPlayer player;
        private final int durationMs;

        private VolumeShaper shaper;

        public FadeInVolumeController(MediaPlayer player) {
            this.player = player;
            this.durationMs = 10 * 1000;
        }

        @Override
        public void start() {
            // Two curve points sit at time zero and Float.MIN_VALUE, so the output jumps almost at
            // once to 0.1 and then rises linearly to full volume at ten seconds.
            VolumeShaper.Configuration config = new VolumeShaper.Configuration.Builder()
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .setCurve(
                            new float[]{0.0f, Float.MIN_VALUE, 1.0f},    // x-axis: normalized time
                            new float[]{0.0f, 0.1f, 1.0f}       // y-axis: volume
                    )
                    .setDuration(durationMs)
                    .build();

            shaper = player.createVolumeShaper(config);
            shaper.apply(VolumeShaper.Operation.PLAY);
        }

        @Override
        public void stop() {
            // Closing the shaper ends its effect on the player.
            shaper.close();
            shaper = null;
        }
    }
}
