/*
 * Plain value holders for AI operation outcomes, with status and terminal flag.
 */
package com.norvibex.lanvodex.ConversationDetailList

data class AiOperationResult(val statusCode: Int, val body: String, val statusCodeSubString: String, val terminal: Boolean)
