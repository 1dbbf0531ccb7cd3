/*
 * Builds the text the network layer sends: JSON bodies that start a session and the query string
 * of each request. Each of the three make...StartSessionPostArgs methods starts from
 * baseStartSessionPackage, which fills in device, locale, time zone, session-manager and
 * push-token details. Each then adds the fields of one credential flavor, swallows any exception
 * and returns null in that case. makeQueryArgs adds client and request details to a request's
 * query map and encodes it, and createLanvodexSSLSocketFactory loads the bundled keystore.
 * getInstance hands out one shared instance and destroy drops it.
 */
package com.norvibex.lanvodex.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;

import com.google.android.gcm.GCMBaseIntentService;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class RVNetClientHelper implements RVNetClientHelperInterface
{
    /**
     * Held as the interface type; getInstance creates it lazily and destroy clears it, so the next
     * getInstance call builds a new one.
     */
    private static volatile RVNetClientHelperInterface instance = null;
    static RVLog logger = new RVLog("RVNetClientHelper");
    
    public static synchronized RVNetClientHelperInterface getInstance()
    {
        if (instance == null)
        {
            instance = new RVNetClientHelper();
        }
        return instance;
    }

    /**
     * Fills o in place and declares Exception, so callers must wrap it; the three session-post
     * builders do so with an empty catch.
     */
    public void baseStartSessionPackage(JSONObject o) throws Exception 
    {
        String installId = Utils.getInstallId();
        o.put("client_version", LanvodexApplication.getInstance().getLanvodexVersion());
        o.put("manufacturer", Build.MANUFACTURER);
        o.put("model", Build.MODEL);
        o.put("system_name", "Android");
        o.put("client_name", LanvodexApplication.getInstance().getLanvodexClientName());
        o.put("system_version", String.valueOf(Build.VERSION.SDK_INT));
        o.put("uuid", installId);
        o.put("device_id", Utils.getAndroidId());
        o.put("locale", Locale.getDefault().toString());
        o.put("lang", Locale.getDefault().getLanguage());
        o.put("tz", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        // getRawOffset is in milliseconds and ignores daylight saving, so this sends whole
        // seconds: a zone at UTC+2 gives 7200000 / 1000 = 7200.
        o.put("gmt-offset", TimeZone.getDefault().getRawOffset() / 1000);
        o.put("smhc", Integer.toString(SessionManager.getInstance().hashCode()));
        o.put("lastEvent", SessionManager.getInstance().lastWakeupEvent);
        
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        JSONObject gcmRegId = new JSONObject();
        String gcmError = GCMBaseIntentService.lastError;
        
        //report details about a missing gcm token
        if(prefs.read("registrationKey", "").length() == 0)
        {
            try
            {
                // Diagnostics only. Each of the four keys is reported as its stored value, or as a
                // marker ("empty", or -1 for the app version) when absent. The event goes out as
                // "/session_start/no_gcm_token", and any failure here is dropped so the session
                // package is still built.
                SharedPreferences gcmPrefs = LanvodexApplication.getContext().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
                JSONObject properties = new JSONObject();
                // registrationKey can exist yet hold an empty string, so its presence is tested
                // separately from the length check above.
                if(prefs.contains("registrationKey"))
                    properties.put("vxr_regId", prefs.read("registrationKey", ""));
                else
                    properties.put("vxr_regId", "empty");
                
                if(prefs.contains("registrationDone"))
                    properties.put("vxr_done", prefs.readBoolean("registrationDone", false));
                else
                    properties.put("vxr_done", "empty");
                
                if(gcmPrefs.contains("regId"))
                    properties.put("gcm_regId", gcmPrefs.getString("regId", ""));
                else
                    properties.put("gcm_regId", "empty");
                    
                if(gcmPrefs.contains("appVersion"))
                    properties.put("gcm_appVersion", gcmPrefs.getInt("appVersion", 0));
                else
                    properties.put("gcm_appVersion", -1);
                
                if(gcmError.length() != 0)
                    properties.put("gcm_error", gcmError);
                
                LanvodexApplication.getInstance().trackMixPanelEvent("/session_start/no_gcm_token", properties);
            }
            catch(Exception e)
            {
                //swallow
            }
        }
            
        // Sent whether or not a token exists; with none stored, the pass_thru object carries an
        // empty gcm_token.
        gcmRegId.put("gcm_token", prefs.read("registrationKey", ""));
        if(gcmError.length() != 0)
            gcmRegId.put("gcm_error", gcmError);
        
        o.put("pass_thru", gcmRegId);
        //get the phone number, dialing code, country iso and network operator
        o.put("phone_number", Utils.getMyPhoneNumber()); 
        o.put("dialing_code", Utils.getMyDialingCode());
        o.put("country_iso", Utils.getMyCountryISO());
        o.put("mcc_mnc", Utils.getMyNetworkOperatorName());
    }
    
    public String makeSSOStartSessionPostArgs()
    {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        String s = null;
        try
        {
            JSONObject o = new JSONObject();
            baseStartSessionPackage(o);
            o.put("credential_flavor", "sso");
            o.put("business_id", prefs.read("business_id", ""));
            // When sso_token is missing or empty, the stored query string is sent instead, so
            // exactly one of the two keys appears in the body.
            if("".equals(prefs.read("sso_token", "")))
            {
                o.put("sso_query_string", prefs.read("sso_query_string", ""));
            }
            else
            {
                o.put("sso_token", prefs.read("sso_token", ""));
            }
            s = o.toString();
        }
        catch (Exception e)
        {
        }
        // Null when the base package or any put threw, since the catch above is empty.
        return s;
    }

    public String makeFacebookStartSessionPostArgs()
    {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        String s = null;
        try
        {
            JSONObject o = new JSONObject();
            baseStartSessionPackage(o);
            o.put("credential_flavor", "facebook");
            o.put("access_token", prefs.read("facebook_token", ""));
            s = o.toString();
        }
        catch (Exception e)
        {
        }
        
        return s;
    }    

    public String makeEmailStartSessionPostArgs(SessionManagerRequest request)
    {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        String s = null;
        try
        {
            JSONObject o = new JSONObject();
            baseStartSessionPackage(o);
            o.put("auth_version", "3");
            o.put("credential_flavor", "lanvodex");
            
            o.put("user_identifier", prefs.read("user_email", ""));
            // The value stored under user_password goes into response unchanged; no hashing or
            // digest step happens here.
            String digest = prefs.read("user_password", "");
            o.put("response", digest);
            
            s = o.toString();
        }
        catch (Exception e)
        {
        }
        
        return s;
    }
    
    public String makeQueryArgs(SessionManagerRequest request)
    { 
        Map<String,String> queryArgs = request.getQueryArgs();
        // cv, network, hc and st are put on every call, replacing any values already stored under
        // those keys.
        queryArgs.put("cv", LanvodexApplication.getInstance().getLanvodexVersionClean());
        queryArgs.put("network", LanvodexApplication.getInstance().getLastKnownNetworkType());
        
        // ds is the dispatch source with "bg" appended for background dispatch, so source "abc"
        // sent in the background gives "abcbg". It is added only for requests with a body or for
        // the address-book update endpoint.
        if(!TextUtils.isEmpty(request.getPostBody()) || request.getEndpoint().equals("2/cs/update_addressbook"))
            queryArgs.put("ds", new StringBuilder().append(request.getDispatchSrc()).append((request.isDispatchBg())?"bg":"").toString());
        
        queryArgs.put("hc", Integer.toString(request.hashCode()));
        queryArgs.put("st", Long.toString(request.getSubmitTime()));
        
        int i = 0;
        // Sized after all the additions above, so the loop fills every slot.
        String [] args = new String [queryArgs.keySet().size()];
        Iterator<String> itr = queryArgs.keySet().iterator();
        while(itr.hasNext())
        {
            String key = itr.next();
            String value = "";
            // Two keys are special: Rv_session_key takes the session manager's current key and now
            // takes the current time in seconds, both read while the string is built rather than
            // taken from the map.
            if(key.equals("Rv_session_key"))
            {
                value = SessionManager.getInstance().sessionKey;
            }
            else if(key.equals("now"))
                value = Utils.getNowSecsAsString();
            else
                value = queryArgs.get(key); //need to recompute the Rv_session_key just before sending
            try
            {
                // The key is passed through URI only as a check; if URI rejects it, the catch
                // skips the rest of this block and the pair's value is joined unencoded.
                key = new URI(key).toString();
                if (value == null)
                    value = "";
                // URLEncoder form-encodes the value (a space becomes "+"), and a null value
                // becomes an empty one, giving "key=".
                value = new URI(URLEncoder.encode(value, "UTF-8")).toString();
            }
            catch(URISyntaxException e){}
            catch(UnsupportedEncodingException e){}
            
            args[i++] = key + "=" + value;
        }
        // Pairs are joined with "&" in the map's key iteration order.
        return Utils.join(args, "&");
    }
    
    /*
     * Builds a socket factory that trusts the certificates in the bundled keystore
     */
    public SSLSocketFactory createLanvodexSSLSocketFactory() 
    {
        try 
        {
            // Trust material comes from the BKS keystore bundled as a raw resource, and the
            // resource stream is closed even when load fails.
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = LanvodexApplication.getInstance().getResources().openRawResource(R.raw.lanvodex_ssl_keystore);
            try 
            {
                trusted.load(in, "v0xerss1keyst0re".toCharArray());
            } 
            finally 
            {
                in.close();
            }

            return new SSLSocketFactory(trusted);
        }
        catch (Exception e)
        {
            // Any load or factory failure becomes an AssertionError, which is unchecked, so
            // callers have no checked exception to handle.
            throw new AssertionError(e);
        }
    }    
    
    /**
     * Clears the shared instance; a later getInstance call builds a fresh helper.
     */
    public static synchronized void destroy()
    {
        instance = null;
    }
}
