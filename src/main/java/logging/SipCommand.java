/*
 * Because name() is sent as the command, a new constant must be spelled exactly as the command
 * text.
 */
package logging;

/**
 * Call-control commands sent to the phone app; the constant's name is the command.
 */
public enum SipCommand {
    SIPCMD_SET_AUDIO_TERMINATION
}
