/*
 * Callbacks a network client uses to report each stage of a request: connection, raw chunks,
 * parsed JSON, a success status whose RequestResult the implementer returns, and failure.
 */
package com.norvibex.lanvodex.Network;

import org.json.JSONObject;

public interface RVNetClientDelegate
{
    public void didReceiveJSONObject(SessionManagerRequest request , JSONObject jsonObject );
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request , int statusCode, String message );
    public void didFailWithError( SessionManagerRequest request , String errorMessage , int statusCode );
    public void didReceiveChunk( SessionManagerRequest request , int count , byte data[] );
    public void didSuccessfullyConnect( SessionManagerRequest request );
}
