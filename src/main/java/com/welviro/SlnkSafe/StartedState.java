/*
 * The state while the tone is playing. A completion schedules a resume one second later and moves
 * to the pause state. A full stop halts playback, restores the volume, resets the MediaPlayer and
 * returns to idle.
 */
package com.welviro.SlnkSafe;

import logging.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

class StartedState extends AlarmTonePlayer.BasePlayerState {
    private final AlarmTonePlayer player;

    StartedState(AlarmTonePlayer player, String name) {
        player.super(name);
        this.player = player;
    }

    @Override
    public void periodicStop()
    {
        Logger.debug("SlnkSafe", getTag(), "periodicStop", null);
        // This is reached only through the completion listener, which is installed only when the
        // handler is created, so the handler here is not null.
        player.handler.postDelayed(player.resumeTask, 1000);
        player.currentState = player.periodicStopState;
    }

    @Override
    public void fullStop() {
        Logger.debug("SlnkSafe", getTag(), "fullStop", "Full stop of playback");
        // stop is called only while the tone is playing. A failure is logged, so the volume
        // restore and the reset below still run.
        if (player.mediaPlayer.isPlaying()) {
            try {
                player.mediaPlayer.stop();
            } catch (Exception e) {
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                String stacktrace = result.toString();
                Logger.error("SlnkSafe", getTag(),"fullStop", stacktrace);
            }
        }
        if (player.volumeController != null) {
            player.volumeController.stop();
            player.volumeController = null;
        }
        player.mediaPlayer.reset();
        if (player.periodicStopEnabled) {
            player.handler.removeCallbacks(player.resumeTask);
        }
        player.currentState = player.idleState;
    }

}
