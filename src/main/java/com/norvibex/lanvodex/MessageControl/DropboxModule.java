/*
 * Binds DropboxInterface to PostMessageDropbox, so DropboxComponent.getDropboxImpl returns a
 * PostMessageDropbox.
 */
package com.norvibex.lanvodex.MessageControl;

import dagger.Module;
import dagger.Provides;

@SuppressWarnings("ALL")
@Module
public class DropboxModule {
    @Provides
    public DropboxInterface providesDropboxInterface(PostMessageDropbox impl) {
        return impl;
    }
}
