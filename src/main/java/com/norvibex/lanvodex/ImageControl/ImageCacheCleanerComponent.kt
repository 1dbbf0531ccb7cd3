/*
 * Dagger entry point that hands out whichever cleaner implementation ImageCacheCleanerModule
 * selects.
 */
package com.norvibex.lanvodex.ImageControl

import dagger.Component
import javax.inject.Singleton

@Component(modules = [ImageCacheCleanerModule::class])
@Singleton
interface ImageCacheCleanerComponent {
    fun getImageCacheCleanerImpl(): ImageCacheCleanerInterface?
}
