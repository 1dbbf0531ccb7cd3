package com.norvibex.lanvodex.Network.NetworkUpload;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvibex.lanvodex.Network.SessionManagerRequest;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the server answered to one upload: the HTTP code (or the request's status when the
 * upload completed), the response body and headers, and the request that was sent.
 */
public class ServerResponse implements Parcelable
{
    private final int httpCode;
    private final byte[] body;
    private final LinkedHashMap<String, String> headers;
    private final SessionManagerRequest sessionManagerRequest;

    public static final Creator<ServerResponse> CREATOR = new Creator<ServerResponse>()
    {
        @Override
        public ServerResponse createFromParcel(Parcel in)
        {
            return new ServerResponse(in);
        }

        @Override
        public ServerResponse[] newArray(int size)
        {
            return new ServerResponse[size];
        }
    };

    public ServerResponse(int httpCode, byte[] body, LinkedHashMap<String, String> headers, SessionManagerRequest sessionManagerRequest)
    {
        this.httpCode = httpCode;
        this.body = body != null ? body : new byte[0];
        this.headers = headers != null ? headers : new LinkedHashMap<String, String>();
        this.sessionManagerRequest = sessionManagerRequest;
    }

    private ServerResponse(Parcel in)
    {
        httpCode = in.readInt();
        body = in.createByteArray();
        headers = new LinkedHashMap<>();
        Bundle headerBundle = in.readBundle(getClass().getClassLoader());
        for (String name : headerBundle.keySet()) {
            headers.put(name, headerBundle.getString(name));
        }
        sessionManagerRequest = SessionManagerRequest.getSessionManagerRequestFromBundle(in.readBundle(getClass().getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(httpCode);
        dest.writeByteArray(body);
        Bundle headerBundle = new Bundle();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            headerBundle.putString(header.getKey(), header.getValue());
        }
        dest.writeBundle(headerBundle);
        dest.writeBundle(sessionManagerRequest != null ? SessionManagerRequest.getRequestDetailsBundle(sessionManagerRequest) : null);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getHttpCode()
    {
        return httpCode;
    }

    /**
     * The body as UTF-8 text; "" when the server sent none.
     */
    public String getBodyAsString()
    {
        return new String(body, StandardCharsets.UTF_8);
    }

    public SessionManagerRequest getSessionManagerRequest()
    {
        return sessionManagerRequest;
    }
}
