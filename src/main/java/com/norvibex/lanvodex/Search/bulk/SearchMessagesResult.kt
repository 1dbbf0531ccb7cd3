/*
 * Sealed outcome of one message search page: found rows, or one of three failure shapes.
 */
package com.norvibex.lanvodex.Search.bulk

sealed interface SearchMessagesResult {
    data class Ok(
        val messages: List<SearchRow.Message>,
        val morePages: Boolean
    ) : SearchMessagesResult

    /**
     * Unlike HttpError, this keeps error text, which may be null.
     */
    data class Failure(
        val error: String?,
        val code: Int,
    ) : SearchMessagesResult

    data class HttpError(val code: Int) : SearchMessagesResult

    data class ParseError(val error: Throwable) : SearchMessagesResult
}
