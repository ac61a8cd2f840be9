/*
 * Kind of message sent to a notifier: information or an error.
 */
package com.zoho.postgres.notification;

public enum MessageType {
    INFO, ERROR
}
