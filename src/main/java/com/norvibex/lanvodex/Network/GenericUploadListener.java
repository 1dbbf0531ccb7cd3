/*
 * Callback contract for upload progress in bytes and for failure, with the request, an error
 * message and an error code.
 */
package com.norvibex.lanvodex.Network;

public interface GenericUploadListener
{

    void transferred ( int numBytes);

    void failed (SessionManagerRequest request, String errorMessage,int error);
}
