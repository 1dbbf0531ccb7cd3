/*
 * Supplies DefaultMessageUtilities by returning BasicMessagingDefaultImpl.getInstance() rather
 * than constructing a new object.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import dagger.Module;
import dagger.Provides;

@Module
public class MessagingUtilitiesModule {
  @Provides
  public DefaultMessageUtilities providesDefaultMessageUtilities(){
    return BasicMessagingDefaultImpl.getInstance();
  }
}
