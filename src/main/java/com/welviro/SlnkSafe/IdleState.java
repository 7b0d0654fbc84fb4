/*
 * Idle state of the tone player, and the only state in which play sets up the MediaPlayer from
 * scratch. It loads a data source, sets alarm audio attributes, prepares synchronously, picks and
 * starts a volume controller, then starts playback and moves to the started state. Any failure
 * while loading or preparing resets the player and leaves it idle.
 */
package com.welviro.SlnkSafe;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;

import logging.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

class IdleState extends AlarmTonePlayer.BasePlayerState {
    private final AlarmTonePlayer player;

    IdleState(AlarmTonePlayer player, String name) {
        player.super(name);
        this.player = player;
    }

    @Override
    public void play() {
        Logger.debug("SlnkSafe", getTag(), "play", "Entry");
        try {
            try {
                // The title lookup is inside the inner try, so an exception from it or from the
                // custom data source switches to the default tone.
                Logger.info("SlnkSafe", AlarmTonePlayer.logTag,"play", "playing sound with tone: " + RingtoneManager.getRingtone(player.context, player.customToneUri).getTitle(player.context));
                player.mediaPlayer.setDataSource(player.context, player.customToneUri);
            } catch (Exception e) {
                // if the default tone fails too, the audio setup below is skipped
                player.mediaPlayer.setDataSource(player.context, player.defaultToneUri);
                Logger.warning("SlnkSafe", getTag(), "play","Skipping setting custom tone");
            }

            AudioAttributes attr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setFlags(192) // bypass interruption policy and mute
                    .setLegacyStreamType(AudioManager.STREAM_ALARM)
                    .build();
            player.mediaPlayer.setAudioAttributes(attr);
            // prepare blocks the calling thread until the source is ready.
            player.mediaPlayer.prepare();
        } catch (Exception e) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            Logger.error("SlnkSafe", getTag(),"play", stacktrace);
            // Nothing playable was prepared: back to a clean player, and the state stays idle.
            player.mediaPlayer.reset();
            return;
        }

        // Fade-in applies only when periodic stop is on and full volume is off. Otherwise the
        // stream controller takes a snapshot of the current alarm level here and raises it on
        // start.
        if (player.volumeController == null && player.periodicStopEnabled && !player.fullVolume)
            player.volumeController = new AlarmTonePlayer.FadeInVolumeController(player.mediaPlayer);
        else
            player.volumeController = new AlarmTonePlayer.StreamVolumeController(player.context, player.fullVolume);

        // The volume is set before playback, so the tone begins at the target level or at the
        // start of the fade.
        player.volumeController.start();
        player.mediaPlayer.start();
        player.currentState = player.startedState;
    }
}
