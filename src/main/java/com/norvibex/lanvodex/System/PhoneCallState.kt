/*
 * The two states delivered to subscribers: a call is active or not.
 */
package com.norvibex.lanvodex.System

enum class PhoneCallState {
    ACTIVE_CALL,
    IN_ACTIVE_CALL,
}
