package com.norvibex.lanvodex.ConversationDetailList

import android.database.Cursor

/**
 * A paginated batch of messages: its cursor and page count.
 */
class PageResult(val cursor: Cursor?, val pages: Int)
