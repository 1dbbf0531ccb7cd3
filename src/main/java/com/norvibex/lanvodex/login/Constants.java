/*
 * Shared integer codes for login errors: three negative values and 412.
 */
package com.norvibex.lanvodex.login;

public class Constants
{
    public static final int
        ERR_NO_NETWORK = -100,
        ERR_CANNOT_CONTACT_SERVER = -101,
        ERR_SESSION_ALREADY_STARTED = -102,
        ERR_PASSWORD_USED_ONCE = 412;       // password already used once
}
