/*
 * Supplies an ImageCacheCleanerInterface on demand. It fetches the production and test
 * implementations from their providers and hands both to
 * ImageCacheCleanerModule.providesImageCacheCleanerInterface, whose result may be null. The static
 * create is how instances are built. The static providesImageCacheCleanerInterface lets callers
 * invoke the module method directly with instances they already hold.
 */
package com.norvibex.lanvodex.ImageControl;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.jetbrains.annotations.Nullable;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class ImageCacheCleanerModule_ProvidesImageCacheCleanerInterfaceFactory implements Factory<ImageCacheCleanerInterface> {
  private final ImageCacheCleanerModule module;

  private final Provider<ImageCacheCleanerProdImpl> prodImplProvider;

  private final Provider<ImageCacheCleanerTestImpl> testImplProvider;

  /**
   * Private, so create is the only way to obtain a factory.
   */
  private ImageCacheCleanerModule_ProvidesImageCacheCleanerInterfaceFactory(ImageCacheCleanerModule module,
      Provider<ImageCacheCleanerProdImpl> prodImplProvider,
      Provider<ImageCacheCleanerTestImpl> testImplProvider) {
    this.module = module;
    this.prodImplProvider = prodImplProvider;
    this.testImplProvider = testImplProvider;
  }

  @Nullable
  @Override
  public ImageCacheCleanerInterface get() {
    // Both providers are queried on every get. Whether they return new or shared instances depends
    // on the providers passed to create.
    return providesImageCacheCleanerInterface(module, prodImplProvider.get(), testImplProvider.get());
  }

  public static ImageCacheCleanerModule_ProvidesImageCacheCleanerInterfaceFactory create(
      ImageCacheCleanerModule module,
      Provider<ImageCacheCleanerProdImpl> prodImplProvider,
      Provider<ImageCacheCleanerTestImpl> testImplProvider) {
    return new ImageCacheCleanerModule_ProvidesImageCacheCleanerInterfaceFactory(module, prodImplProvider, testImplProvider);
  }

  @Nullable
  public static ImageCacheCleanerInterface providesImageCacheCleanerInterface(
      ImageCacheCleanerModule instance, @Nullable ImageCacheCleanerProdImpl prodImpl,
      @Nullable ImageCacheCleanerTestImpl testImpl) {
    return instance.providesImageCacheCleanerInterface(prodImpl, testImpl);
  }
}
