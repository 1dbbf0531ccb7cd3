/*
 * Source-only lint marker restricting annotated Int values to the four TranslationResult status
 * constants.
 */
package com.norvibex.lanvodex.translate

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(
    TranslationResult.SUCCESS,
    TranslationResult.FAILED,
    TranslationResult.LIMIT_REACHED,
    TranslationResult.IN_PROGRESS,
)
annotation class TranslationResultCode
