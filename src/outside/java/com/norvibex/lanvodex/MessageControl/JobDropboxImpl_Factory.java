/*
 * Dagger factory that builds JobDropboxImpl through its no-argument constructor and hands out one
 * shared factory instance.
 */
package com.norvibex.lanvodex.MessageControl;

import dagger.internal.Factory;

public final class JobDropboxImpl_Factory implements Factory<JobDropboxImpl> {
  @Override
  public JobDropboxImpl get() {
    return newInstance();
  }

  public static JobDropboxImpl_Factory create() {
    // The holder class creates the shared factory lazily on first use of create.
    return InstanceHolder.INSTANCE;
  }

  public static JobDropboxImpl newInstance() {
    // Each call builds a new JobDropboxImpl; this factory does no caching of its own.
    return new JobDropboxImpl();
  }

  private static final class InstanceHolder {
    private static final JobDropboxImpl_Factory INSTANCE = new JobDropboxImpl_Factory();
  }
}
