/*
 * Source-only marker annotation for sub-status strings; it declares no allowed values.
 */
package com.norvibex.lanvodex.translate

@Retention(AnnotationRetention.SOURCE)
annotation class TranslationResultCodeSubString
