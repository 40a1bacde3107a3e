package com.hp.sdn.app.sentinel.notif;

import com.hp.sdn.Severity;

/**
 * Raises alerts to the administrator; the host supplies the implementation.
 */
public interface NotificationService {

    void alertLog(String message, Severity severity);
}
