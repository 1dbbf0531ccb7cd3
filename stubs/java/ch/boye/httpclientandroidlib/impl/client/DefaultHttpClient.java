// Stand-in for httpclientandroidlib's DefaultHttpClient (not served): execute(request, handler) performs the request through
// okhttp3 and hands the response to the handler.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.ProtocolVersion;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.ResponseHandler;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.entity.BasicHttpEntity;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.message.BasicStatusLine;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

public class DefaultHttpClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public DefaultHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
    }

    /** The handler reads the response, which is closed when the handler returns. */
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        String method = request.getMethod();
        RequestBody body = HttpMethod.requiresRequestBody(method) ? RequestBody.create(new byte[0], null) : null;
        Request okRequest = new Request.Builder().url(request.getURI().toString()).method(method, body).build();
        try (Response response = CLIENT.newCall(okRequest).execute()) {
            Protocol p = response.protocol();
            ProtocolVersion version = p == Protocol.HTTP_1_0 ? new ProtocolVersion("HTTP", 1, 0)
                    : p == Protocol.HTTP_1_1 ? new ProtocolVersion("HTTP", 1, 1)
                    : new ProtocolVersion("HTTP", 2, 0);
            BasicHttpResponse httpResponse = new BasicHttpResponse(new BasicStatusLine(version, response.code(), response.message()));
            for (int i = 0; i < response.headers().size(); i++) {
                httpResponse.addHeader(response.headers().name(i), response.headers().value(i));
            }
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(response.body().byteStream());
            entity.setContentLength(response.body().contentLength());
            httpResponse.setEntity(entity);
            return responseHandler.handleResponse(httpResponse);
        }
    }
}
