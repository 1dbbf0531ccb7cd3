/*
 * Single-method callback, usable as a lambda, that forces account login through Facebook.
 */
package com.norvibex.lanvodex.login;

@FunctionalInterface
interface ForceLoginThroughFacebookAction {
    void forceAccountLoginThroughFacebook();
}
