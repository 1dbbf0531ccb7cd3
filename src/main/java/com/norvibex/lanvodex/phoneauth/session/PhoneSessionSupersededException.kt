package com.norvibex.lanvodex.phoneauth.session

/**
 * Thrown when the phone session was cleared or replaced while a refresh was in flight.
 */
class PhoneSessionSupersededException :
    IllegalStateException("phone session cleared while the refresh was in flight")
