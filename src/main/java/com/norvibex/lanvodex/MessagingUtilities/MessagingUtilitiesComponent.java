/*
 * Dagger component that exposes the DefaultMessageUtilities provided by MessagingUtilitiesModule,
 * with Singleton scope.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {MessagingUtilitiesModule.class})
public interface MessagingUtilitiesComponent {
  DefaultMessageUtilities getDefaultMessagingImpl();
}
