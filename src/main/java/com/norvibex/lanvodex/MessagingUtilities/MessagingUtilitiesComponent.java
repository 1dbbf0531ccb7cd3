package com.norvibex.lanvodex.MessagingUtilities;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component
public interface MessagingUtilitiesComponent {
  DefaultMessageUtilities getDefaultMessagingImpl();
}
