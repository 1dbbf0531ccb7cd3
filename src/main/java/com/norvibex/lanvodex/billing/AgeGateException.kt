package com.norvibex.lanvodex.billing

/**
 * Age gate failure with a message and an optional cause.
 */
class AgeGateException(message: String, cause: Throwable? = null) : Exception(message, cause)
