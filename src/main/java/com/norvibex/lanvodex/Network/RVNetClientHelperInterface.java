package com.norvibex.lanvodex.Network;

import org.json.JSONObject;

/**
 * Used through getInstance. createLanvodexSSLSocketFactory returns Object; RVNetClientHelper returns
 * an SSLSocketFactory.
 */
public interface RVNetClientHelperInterface
{
    public Object createLanvodexSSLSocketFactory();
    public String makeEmailStartSessionPostArgs(SessionManagerRequest request);
    public String makeFacebookStartSessionPostArgs();
    public String makeQueryArgs(SessionManagerRequest request);
    public String makeSSOStartSessionPostArgs();
    /*
     * Errors thrown from this method must be checked
     */
    public void baseStartSessionPackage(JSONObject o) throws Exception;
}
