/*
 * Final state after release. It overrides nothing, so play and stops are ignored.
 */
package com.welviro.SlnkSafe;

class EndState extends AlarmTonePlayer.BasePlayerState{
    EndState(AlarmTonePlayer player, String name) {
        player.super(name);
    }
}
