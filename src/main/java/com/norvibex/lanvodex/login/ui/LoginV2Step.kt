/*
 * Declaration order sets the ordinals: PHONE is 0 and CODE is 1.
 */
package com.norvibex.lanvodex.login.ui

enum class LoginV2Step { PHONE, CODE }
