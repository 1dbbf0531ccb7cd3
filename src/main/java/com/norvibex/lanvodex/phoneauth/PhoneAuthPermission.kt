/*
 * Lists the permissions the onboarding gateway can check and request.
 */
package com.norvibex.lanvodex.phoneauth

enum class PhoneAuthPermission { CONTACTS, NOTIFICATIONS, MICROPHONE, PHONE }
