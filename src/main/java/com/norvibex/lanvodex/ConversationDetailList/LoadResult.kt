/*
 * Wraps a single conversation, which may be null.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationList.Conversation

class LoadResult(val conversation: Conversation?)
