/*
 * Dagger factory that builds a new PostMessageDropbox with its no-argument constructor on every
 * get() or newInstance() call. create() always returns the same factory object, created lazily
 * when InstanceHolder is first loaded.
 */
package com.norvibex.lanvodex.MessageControl;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PostMessageDropbox_Factory implements Factory<PostMessageDropbox> {
  @Override
  public PostMessageDropbox get() {
    return newInstance();
  }

  public static PostMessageDropbox_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PostMessageDropbox newInstance() {
    return new PostMessageDropbox();
  }

  private static final class InstanceHolder {
    static final PostMessageDropbox_Factory INSTANCE = new PostMessageDropbox_Factory();
  }
}
