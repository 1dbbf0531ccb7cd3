/*
 * Builds an ImageCacheCleanerComponent from an ImageCacheCleanerModule that must be supplied.
 * Builder.build fails unless imageCacheCleanerModule was called. The component keeps one memoised
 * provider each for the production and test cleaner implementations. Each getImageCacheCleanerImpl
 * call passes both instances to the module's providesImageCacheCleanerInterface and returns its
 * answer, which may be null.
 */
package com.norvibex.lanvodex.ImageControl;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.jetbrains.annotations.Nullable;

@DaggerGenerated
public final class DaggerImageCacheCleanerComponent {
  private DaggerImageCacheCleanerComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ImageCacheCleanerModule imageCacheCleanerModule;

    private Builder() {
    }

    public Builder imageCacheCleanerModule(ImageCacheCleanerModule imageCacheCleanerModule) {
      // A null module is rejected here, at the call, rather than later in build.
      this.imageCacheCleanerModule = Preconditions.checkNotNull(imageCacheCleanerModule);
      return this;
    }

    public ImageCacheCleanerComponent build() {
      // Throws if imageCacheCleanerModule was never called on this builder.
      Preconditions.checkBuilderRequirement(imageCacheCleanerModule, ImageCacheCleanerModule.class);
      return new ImageCacheCleanerComponentImpl(imageCacheCleanerModule);
    }
  }

  private static final class ImageCacheCleanerComponentImpl implements ImageCacheCleanerComponent {
    private final ImageCacheCleanerComponentImpl imageCacheCleanerComponentImpl = this;

    private Provider<ImageCacheCleanerProdImpl> imageCacheCleanerProdImplProvider;

    private Provider<ImageCacheCleanerTestImpl> imageCacheCleanerTestImplProvider;

    private final ImageCacheCleanerModule imageCacheCleanerModule;

    ImageCacheCleanerComponentImpl(ImageCacheCleanerModule imageCacheCleanerModuleParam) {
      this.imageCacheCleanerModule = imageCacheCleanerModuleParam;
      initialize(imageCacheCleanerModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ImageCacheCleanerModule imageCacheCleanerModuleParam) {
      // DoubleCheck.provider memoises: each implementation is created on its first get and reused
      // for the life of this component.
      this.imageCacheCleanerProdImplProvider = DoubleCheck.provider(ImageCacheCleanerProdImpl_Factory.create());
      this.imageCacheCleanerTestImplProvider = DoubleCheck.provider(ImageCacheCleanerTestImpl_Factory.create());
    }

    @Nullable
    @Override
    public ImageCacheCleanerInterface getImageCacheCleanerImpl() {
      // Both implementations are obtained on every call, even though the module returns only one
      // interface value.
      return imageCacheCleanerModule.providesImageCacheCleanerInterface(imageCacheCleanerProdImplProvider.get(), imageCacheCleanerTestImplProvider.get());
    }
  }
}
