/*
 * Steps of the signup V2 preview, which starts at PHONE.
 */
package com.norvibex.lanvodex.designsystem.debug

internal enum class SignupV2Stop { PHONE, CODE, CREATE_ACCOUNT }
