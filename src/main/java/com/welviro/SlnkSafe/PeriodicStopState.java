/*
 * The pause between repetitions, entered after a completion. play restarts the finished tone, and
 * a full stop returns to idle.
 */
package com.welviro.SlnkSafe;

import logging.Logger;

class PeriodicStopState extends AlarmTonePlayer.BasePlayerState {
    private final AlarmTonePlayer player;

    PeriodicStopState(AlarmTonePlayer player, String name) {
        player.super(name);
        this.player = player;
    }

    @Override
    public void fullStop() {
        if (player.volumeController != null) {
            player.volumeController.stop();
            player.volumeController = null;
        }
        // No stop call is needed here. reset clears the completed source, so the next idle play
        // loads it again.
        player.mediaPlayer.reset();
        if (player.periodicStopEnabled) {
            // Drops the pending resume so it cannot restart the tone.
            player.handler.removeCallbacks(player.resumeTask);
        }
        player.currentState = player.idleState;
    }

    @Override
    public void play() {
        Logger.debug("SlnkSafe", getTag(), "play", "Starting playback again");
        // start on a completed MediaPlayer plays from the beginning.
        player.mediaPlayer.start();
        player.currentState = player.startedState;
    }
}
