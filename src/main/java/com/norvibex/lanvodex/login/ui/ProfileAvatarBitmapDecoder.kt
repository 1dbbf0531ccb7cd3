package com.norvibex.lanvodex.login.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

// Decodes the avatar image at the given path; any failure yields null.
internal suspend fun decodeProfileAvatarBitmap(path: String): Bitmap? =
    try {
        // Being suspend does not move this decode off the caller's dispatcher.
        BitmapFactory.decodeFile(path)
    } catch (e: Throwable) {
        null
    }
