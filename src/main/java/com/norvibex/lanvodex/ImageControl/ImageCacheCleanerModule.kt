/*
 * Chooses which cleaner implementation Dagger provides, keyed by an integer build variant. 0 gives
 * the production one, 1 gives the test one, and any other value falls back to production.
 */
package com.norvibex.lanvodex.ImageControl

import dagger.Module
import dagger.Provides

@Module
class ImageCacheCleanerModule(private val mBuildVariant: Int){
    @Provides
    public fun providesImageCacheCleanerInterface(prodImpl: ImageCacheCleanerProdImpl?,
                                                  testImpl: ImageCacheCleanerTestImpl?)
    : ImageCacheCleanerInterface? {
        return when (mBuildVariant) {
            0 -> prodImpl
            1 -> testImpl
            else -> prodImpl
        }
    }
}
