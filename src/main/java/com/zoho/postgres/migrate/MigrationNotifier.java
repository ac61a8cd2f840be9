package com.zoho.postgres.migrate;

import com.zoho.postgres.notification.MessageType;

/**
 * Receives the progress of a migration; args fill the {0}, {1} ... of the message.
 */
public interface MigrationNotifier {

    /**
     * messageType grades the message. status carries the shared migration state at the time of the
     * call.
     */
    void notify(MigrationStatus status, MessageType messageType, String message, Object... args);
}
