/*
 * Creates ImageCacheCleanerProdImpl through its no-argument constructor. create always returns the
 * same factory object, while each get or newInstance call returns a new implementation.
 */
package com.norvibex.lanvodex.ImageControl;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class ImageCacheCleanerProdImpl_Factory implements Factory<ImageCacheCleanerProdImpl> {
  @Override
  public ImageCacheCleanerProdImpl get() {
    return newInstance();
  }

  public static ImageCacheCleanerProdImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ImageCacheCleanerProdImpl newInstance() {
    return new ImageCacheCleanerProdImpl();
  }

  /**
   * The holder class is initialised by the JVM only when create first touches INSTANCE, so the
   * singleton is built lazily without explicit locking.
   */
  private static final class InstanceHolder {
    private static final ImageCacheCleanerProdImpl_Factory INSTANCE = new ImageCacheCleanerProdImpl_Factory();
  }
}
