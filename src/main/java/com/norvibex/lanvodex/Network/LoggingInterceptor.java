/*
 * OkHttp interceptor that logs each outgoing request with its connection and passes it down the
 * chain. It then logs the response URL, elapsed time in milliseconds, response headers and the
 * response itself.
 */
package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.Utils.RVLog;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

final class LoggingInterceptor implements Interceptor
{
    private static final RVLog logger = new RVLog (LoggingInterceptor.class.getSimpleName());

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();

        // nanoTime gives the interval for the log; dividing by 1e6 yields milliseconds, so
        // 2,500,000 ns logs as 2.5ms.
        long t1 = System.nanoTime();
        try
        {
            // request headers may carry credentials, so they are not logged
            logger.info(String.format(Locale.US, "Sending request %s on %s",
                    request, chain.connection()));
        }
        catch (Exception e){}
        // Sits outside both try blocks, so IOExceptions from the network still propagate to the
        // caller and only logging errors are swallowed.
        Response response = chain.proceed(request);

        try
        {
            long t2 = System.nanoTime();
            logger.info(String.format(Locale.US, "Received response for %s in %.1fms%n%s%n" + "" + "%n" + "Full response is: %s", response.request().url(), (t2 - t1) / 1e6d, response.headers(), response));
        }
        catch (Exception e){}

        return response;
    }
}
