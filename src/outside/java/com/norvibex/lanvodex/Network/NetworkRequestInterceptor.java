/*
 * HTTP client that answers requests from canned responses in a JSON config file and falls back to
 * a real request when none applies. The constructor loads an array of filter objects, each naming
 * an endpoint and a response, and starts a call count of zero for each named endpoint. execute
 * tries the filters for the request's endpoint in file order. generateResponseFromFilter builds a
 * response only if the filter's optional session_state and iteration conditions hold, and the
 * first response built goes to the handler. A configured endpoint's count rises by one after every
 * execute, whether the call was canned, real or failed.
 */
package com.norvibex.lanvodex.Network;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.ProtocolVersion;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.ResponseHandler;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.entity.BasicHttpEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.message.BasicStatusLine;
import ch.boye.httpclientandroidlib.params.HttpParams;

import com.norvibex.lanvodex.Utils.RVLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NetworkRequestInterceptor 
extends DefaultHttpClient
{
    private static RVLog logger = new RVLog("NetworkRequestInterceptor");
    /**
     * Filters in file order; a filter with oneshot "true" is removed after it first answers.
     */
    private ArrayList<JSONObject> filterList; 
    /**
     * Number of calls so far for each endpoint named in the config; endpoints absent from the file
     * have no entry and are never counted.
     */
    private HashMap<String, Integer> endpointIterations;
    
    NetworkRequestInterceptor(ClientConnectionManager connMgr, HttpParams params, String responseFilterConfigFile)
    {
        super(connMgr, params);
        filterList = new ArrayList<JSONObject>();
        endpointIterations = new HashMap<String, Integer>();
        // read in config file
        FileReader reader = null;
        try
        {
            File file = new File(responseFilterConfigFile);
            // The whole file is taken with a single read call into a buffer sized from the file's
            // length.
            char[] content = new char[(int) file.length()];
            reader = new FileReader(file);
            reader.read(content);
            
            String jsonString = new String(content);
            JSONArray filters = new JSONArray(jsonString);
            for(int i = 0; i < filters.length(); i++)
            {
                JSONObject filter = filters.getJSONObject(i);
                filterList.add(filter);
                // A filter with no "endpoint" throws here after it was already added to the list,
                // and loading stops, so later filters are not read.
                endpointIterations.put(filter.getString("endpoint"), 0);
            }
            
            reader.close();
        }
        catch(Exception e)
        {
            //no usable config, keep whatever filters were read
        }
        finally
        {
            if(reader != null)
            {
                try { reader.close(); } catch(IOException e) { }
            }
        }
    }

    // - Creates a valid HttpResponse from the specified filter
    private HttpResponse generateResponseFromFilter(String endpoint, JSONObject filter) 
    {
        JSONObject overallResponse = null;
        BasicHttpResponse httpResponse = null;
        String[] httpResponseFields = null;
        try
        {
            // create a http response
            overallResponse = filter.getJSONObject("response");
            String http = overallResponse.getString("http");
            httpResponseFields = http.split(",");
            String[] statusLineFields = httpResponseFields[0].split(" ");
            int statusCode = Integer.parseInt(statusLineFields[1]);
            // The protocol version is always HTTP/1.1; only the code and reason words are taken
            // from the status line.
            httpResponse = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), statusCode, statusLineFields[2]));
        }
        catch(JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            // json not in correct format, skip this filter
            return null;
        }
        
        // add the "name: value" headers that follow the status line
        for(int i = 1; i < httpResponseFields.length; i++)
        {
            String[] nameAndWalu = httpResponseFields[i].split(":", 2);
            // A header part without a colon is skipped; the split limit of 2 keeps later colons in
            // the value, so "X: a:b" gives name X and value "a:b".
            if(nameAndWalu.length == 1)
                continue;
            httpResponse.addHeader(nameAndWalu[0].trim(), nameAndWalu[1].trim());
        }
        
        // check for session state
        int state;
        // Matches only when it equals SessionManager's current state, so one endpoint can have
        // different canned replies for different session states.
        String sessionState = filter.optString("session_state");
        if(sessionState.length() != 0)
        {
            state = Integer.parseInt(sessionState);
            int externSessionState = SessionManager.getInstance().getSessionState();
            if(externSessionState != state)
                return null;
        }
        
        // check for iteration of this endpoint
        String iterationFilterString = filter.optString("iteration");
        if(iterationFilterString.length() != 0)
        {
            // Compared with the count of earlier calls to this endpoint: 0 matches the first call
            // and 1 the second.
            int iteration = Integer.parseInt(iterationFilterString);
            int externalIteration = endpointIterations.get(endpoint);
            if(externalIteration != iteration)
                return null;
        }
        
        BasicHttpEntity entity = new BasicHttpEntity();
        try
        {
            // The body is each element of json.msgs in JSON text form, each followed by CRLF; a
            // filter without json.msgs yields null, so a later filter or the real request is used
            // instead.
            JSONArray response = overallResponse.getJSONObject("json").getJSONArray("msgs");
            StringBuilder sb = new StringBuilder(1024);
            for(int j = 0; j < response.length(); j++)
                sb.append(response.get(j).toString()).append("\r\n");
        
            ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes());
            entity.setContent(bis);
        }
        catch(JSONException e)
        {
            return null;
        }
        httpResponse.setEntity(entity);
        return httpResponse;
    }
    
    //Intercept the executed method and return a filtered response where applicable
    @Override 
    public <Status> Status execute(HttpUriRequest request, ResponseHandler<? extends Status>responseHandler) throws IOException, ClientProtocolException
    {
        // The handler must be an RVNetClientResponseHandler, because the endpoint is read from the
        // request it carries; any other handler type fails this cast.
        RVNetClient.RVNetClientResponseHandler handlerCopy = (RVNetClient.RVNetClientResponseHandler)responseHandler;
        SessionManagerRequest originalRequest = handlerCopy.request;
        
        String ep = originalRequest.getEndpoint();
        // Read before any filter runs, so the iteration checks see the count of earlier calls;
        // null for endpoints absent from the config.
        Integer iteration = endpointIterations.get(ep);
        Status result;
        try
        {
            for (JSONObject filter : filterList)
            {
                if(!filter.optString("endpoint").equals(ep))
                    continue;
                
                HttpResponse response = generateResponseFromFilter(ep, filter);
                if(response != null)
                {
                    if(filter.optString("oneshot").equals("true"))
                        filterList.remove(filter);
                    
                    result = responseHandler.handleResponse(response);
                    return result;
                }
            }
           
            // No filter produced a response, so the request really goes out.
            result = super.execute(request, responseHandler);
            return result;
        } 
        catch (Throwable e)
        {
            throw e;
        }
        finally
        {
            // In finally so that canned, real and failed calls all count; only endpoints from the
            // config have a count to raise.
            if(iteration != null)
            {
                ++iteration;
                endpointIterations.put(ep,  iteration);
            }
        }
    }

}
