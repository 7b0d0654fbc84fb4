package com.welviro.SlnkSafe;

/**
 * Adapts a SlnkSafeService to the AlarmSender interface.
 */
public final class ServiceAlarmAdapter implements AlarmBroadcaster.AlarmSender {
    /**
     * The wrapped service, exposed as-is. AlarmSender declares no methods to forward.
     */
    public final SlnkSafeService service;

    public ServiceAlarmAdapter(SlnkSafeService service) {
        this.service = service;
    }
}
