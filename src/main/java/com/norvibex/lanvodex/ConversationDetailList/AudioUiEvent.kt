/*
 * Pairs an Intent with an optional index to jump to next.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.Intent

class AudioUiEvent(val jumpToNextIndex: Int?, val intent: Intent)
