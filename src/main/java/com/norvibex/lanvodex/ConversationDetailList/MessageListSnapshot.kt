package com.norvibex.lanvodex.ConversationDetailList

import android.database.Cursor

/**
 * Result of loading the message list: the cursor plus metadata from the last message.
 */
class MessageListSnapshot(val cursor: Cursor, val lastMessage: LastMessageMeta?)
