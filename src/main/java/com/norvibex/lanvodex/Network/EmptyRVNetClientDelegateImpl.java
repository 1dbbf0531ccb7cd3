/*
 * Provides a no-op RVNetClientDelegate, for use where a delegate is required but its callbacks
 * should be ignored.
 */
package com.norvibex.lanvodex.Network;

import org.json.JSONObject;

public class EmptyRVNetClientDelegateImpl implements RVNetClientDelegate
{
    @Override
    public void didSuccessfullyConnect(SessionManagerRequest r)
    {

    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest r, int statusCode, String body)
    {
        // Returns null rather than a RequestResult, so anything calling didSucceedWithStatusCode
        // on this delegate receives null.
        return null;
    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest r, JSONObject object)
    {

    }

    @Override
    public void didFailWithError(SessionManagerRequest r, String err, int errorCode)
    {

    }

    @Override
    public void didReceiveChunk(SessionManagerRequest r, int chunkLength, byte[] chunk){

    }

}
