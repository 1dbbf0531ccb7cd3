/*
 * Names the two phone-auth modes: login and signup.
 */
package com.norvibex.lanvodex.phoneauth

enum class PhoneAuthMode { LOGIN, SIGNUP }
