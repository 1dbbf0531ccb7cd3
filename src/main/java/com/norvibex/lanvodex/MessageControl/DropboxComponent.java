/*
 * Dagger singleton component whose only job is handing out the DropboxInterface that DropboxModule
 * binds.
 */
package com.norvibex.lanvodex.MessageControl;

import dagger.Component;

import javax.inject.Singleton;

@SuppressWarnings("ALL")
@Component(modules = {DropboxModule.class})
@Singleton()
public interface DropboxComponent {
  DropboxInterface getDropboxImpl();
}
