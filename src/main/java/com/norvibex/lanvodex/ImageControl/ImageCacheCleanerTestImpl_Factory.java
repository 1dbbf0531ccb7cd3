/*
 * Creates ImageCacheCleanerTestImpl through its no-argument constructor. create always returns the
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
public final class ImageCacheCleanerTestImpl_Factory implements Factory<ImageCacheCleanerTestImpl> {
  @Override
  public ImageCacheCleanerTestImpl get() {
    return newInstance();
  }

  public static ImageCacheCleanerTestImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ImageCacheCleanerTestImpl newInstance() {
    return new ImageCacheCleanerTestImpl();
  }

  /**
   * The holder class is initialised by the JVM only when create first touches INSTANCE, so the
   * singleton is built lazily without explicit locking.
   */
  private static final class InstanceHolder {
    private static final ImageCacheCleanerTestImpl_Factory INSTANCE = new ImageCacheCleanerTestImpl_Factory();
  }
}
