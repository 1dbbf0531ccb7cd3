package com.norvibex.lanvodex.phoneauth

/**
 * Sum type for phone-auth API results: either a value or a [PhoneAuthError].
 */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /**
     * With the out variance, Nothing lets an Err stand for an ApiResult of any T.
     */
    data class Err(val error: PhoneAuthError) : ApiResult<Nothing>()
}
