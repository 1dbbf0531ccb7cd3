package com.norvibex.lanvodex.Network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OkHttp Interceptor that captures HTTP errors and sends them to Sentry
 * Captures responses whose status code lies in the configured range (5xx by default) and provides context about the request.
 */
public class SentryOkHttpErrorInterceptor implements Interceptor {
    
    /**
     * The default range 500 to 599 is inclusive, so only server errors are captured.
     */
    private static final int DEFAULT_MIN_ERROR_CODE = 500; // Capture 5xx errors
    private static final int DEFAULT_MAX_ERROR_CODE = 599; // Up to 599
    
    // Sensitive query parameter names to strip from URLs
    private static final String[] SENSITIVE_QUERY_PARAMS = {
        "Rv_session_key", "session_key", "token", "access_token", "refresh_token",
        "password", "passwd", "api_key", "apikey", "secret", "auth", "authorization",
        "credential", "credentials"
    };
    
    private final boolean captureFailedRequests;
    private final int minErrorCode;
    private final int maxErrorCode;
    
    public SentryOkHttpErrorInterceptor() {
        this(true, DEFAULT_MIN_ERROR_CODE, DEFAULT_MAX_ERROR_CODE);
    }
    
    /**
     * min and max are inclusive bounds; with min greater than max nothing is captured.
     */
    public SentryOkHttpErrorInterceptor(boolean captureFailedRequests, int minErrorCode, int maxErrorCode) {
        this.captureFailedRequests = captureFailedRequests;
        this.minErrorCode = minErrorCode;
        this.maxErrorCode = maxErrorCode;
    }
    
    /**
     * Sanitizes a URL by removing sensitive query parameters.
     * 
     * @param urlString The original URL string
     * @return The URL string with sensitive query parameters removed
     */
    private String sanitizeUrl(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            return urlString;
        }
        
        try {
            URL url = new URL(urlString);
            String queryString = url.getQuery();
            
            // If there's no query string, return as-is
            if (queryString == null || queryString.isEmpty()) {
                return urlString;
            }
            
            // Parse and filter query parameters
            List<String> filteredParams = new ArrayList<>();
            // Empty segments, as in "a=1&&b=2", are skipped, so the rebuilt query drops them.
            String[] params = queryString.split("&");
            
            for (String param : params) {
                if (param.isEmpty()) {
                    continue;
                }
                
                // Extract parameter name (before '=')
                int equalsIndex = param.indexOf('=');
                String paramName;
                // A segment starting with '=' is treated as all name, e.g. "=x" is checked as the
                // name "=x".
                if (equalsIndex > 0) {
                    paramName = param.substring(0, equalsIndex);
                } else {
                    // Handle case where param has no '=' (just name)
                    paramName = param;
                }
                
                // URL decode the parameter name for comparison
                try {
                    // A bad percent escape makes decode throw; the raw name is then used.
                    paramName = URLDecoder.decode(paramName, "UTF-8");
                } catch (Exception e) {
                    // If decoding fails, use the original name
                }
                
                // Check if this parameter is sensitive (case-insensitive)
                boolean isSensitive = false;
                String lowerParamName = paramName.toLowerCase();
                for (String sensitiveParam : SENSITIVE_QUERY_PARAMS) {
                    // Substring match: any name containing a listed word is dropped, e.g.
                    // "oauth_state" (contains "auth") and "user_token".
                    if (lowerParamName.equals(sensitiveParam.toLowerCase()) ||
                        lowerParamName.contains(sensitiveParam.toLowerCase())) {
                        isSensitive = true;
                        break;
                    }
                }
                
                // Only keep non-sensitive parameters
                if (!isSensitive) {
                    filteredParams.add(param);
                }
            }
            
            // Reconstruct URL without sensitive parameters
            if (filteredParams.isEmpty()) {
                // No params left after filtering, return URL without query string
                String scheme = url.getProtocol();
                String host = url.getHost();
                int port = url.getPort();
                String path = url.getPath();
                String ref = url.getRef();
                
                StringBuilder sanitizedUrl = new StringBuilder();
                sanitizedUrl.append(scheme).append("://").append(host);
                if (port != -1) {
                    sanitizedUrl.append(":").append(port);
                }
                if (path != null) {
                    sanitizedUrl.append(path);
                }
                if (ref != null && !ref.isEmpty()) {
                    sanitizedUrl.append("#").append(ref);
                }
                
                return sanitizedUrl.toString();
            } else {
                // Reconstruct URL with filtered parameters
                String filteredQuery = String.join("&", filteredParams);
                String scheme = url.getProtocol();
                String host = url.getHost();
                int port = url.getPort();
                String path = url.getPath();
                String ref = url.getRef();
                
                StringBuilder sanitizedUrl = new StringBuilder();
                sanitizedUrl.append(scheme).append("://").append(host);
                if (port != -1) {
                    sanitizedUrl.append(":").append(port);
                }
                if (path != null) {
                    sanitizedUrl.append(path);
                }
                sanitizedUrl.append("?").append(filteredQuery);
                if (ref != null && !ref.isEmpty()) {
                    sanitizedUrl.append("#").append(ref);
                }
                
                return sanitizedUrl.toString();
            }
            
        } catch (Exception e) {
            // If URL parsing fails, try simple string replacement as fallback
            String sanitized = urlString;
            for (String sensitiveParam : SENSITIVE_QUERY_PARAMS) {
                // Remove patterns like ?param=value or &param=value
                sanitized = sanitized.replaceAll("(?i)[&?]" + sensitiveParam + "=[^&]*", "");
                sanitized = sanitized.replaceAll("(?i)^" + sensitiveParam + "=[^&]*&?", "");
            }
            return sanitized;
        }
    }
    
    /**
     * The response is returned unchanged; capturing is only a side effect. An IOException is
     * rethrown after optional capture.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        
        try {
            Response response = chain.proceed(request);
            
            // Check if we should capture this error
            if (captureFailedRequests && response != null) {
                int statusCode = response.code();
                if (shouldCaptureStatusCode(statusCode, minErrorCode, maxErrorCode)) {
                    captureHttpError(request, response, null);
                }
            }
            
            return response;
            
        } catch (IOException e) {
            // Capture network/IO exceptions if enabled
            if (captureFailedRequests && shouldCaptureIOException(e)) {
                captureHttpError(request, null, e);
            }
            throw e; // Re-throw to maintain original behavior
        }
    }
    
    /**
     * Determines if an HTTP status code should be captured by Sentry.
     * Only codes within [minErrorCode, maxErrorCode] are captured.
     */
    static boolean shouldCaptureStatusCode(int statusCode, int minErrorCode, int maxErrorCode) {
        return statusCode >= minErrorCode && statusCode <= maxErrorCode;
    }
    
    /**
     * Determines if an IOException should be captured.
     * IO exceptions are currently never captured.
     */
    static boolean shouldCaptureIOException(IOException e) {
        return false;
    }
    
    /**
     * Needs a response or an exception; with neither it returns without sending. The outer catch
     * keeps reporting from throwing into the request.
     */
    private void captureHttpError(Request request, Response response, IOException exception) {
        try {
            // Sanitize URL to remove sensitive query parameters before sending to Sentry
            String url = sanitizeUrl(request.urlString());
            
            SentryEvent event = new SentryEvent();
            Message message = new Message();
            
            // Set message and level based on what error occurred
            if (response != null) {
                // Captured from HTTP response (e.g., 5xx error)
                String sentryMessage = "HTTP " + response.code() + " " + response.message();
                message.setFormatted(sentryMessage);
                event.setLevel(SentryLevel.ERROR);
            } else if (exception != null) {
                // Captured from IOException
                String sentryMessage = "HTTP Request Failed: " + exception.getMessage();
                message.setFormatted(sentryMessage);
                event.setLevel(SentryLevel.ERROR);
                event.setThrowable(exception);
            } else {
                return; // Nothing to capture
            }
            
            event.setMessage(message);
            
            // Add request context (sanitized)
            io.sentry.protocol.Request sentryRequest = new io.sentry.protocol.Request();
            sentryRequest.setUrl(url);  // Use sanitized URL
            sentryRequest.setMethod(request.method());
            
            // Add request headers, excluding sensitive ones
            if (request.headers() != null && request.headers().size() > 0) {
                Map<String, String> headers = new HashMap<>();
                // Only add non-sensitive headers
                for (String name : request.headers().names()) {
                    // Names are compared in lower case; authorization, proxy-authorization, cookie,
                    // any x-auth* or x-session* header and any api-key header are left out.
                    String headerName = name.toLowerCase();
                    // Exclude sensitive headers
                    if (!headerName.equals("authorization") && 
                        !headerName.equals("proxy-authorization") &&
                        !headerName.equals("cookie") &&
                        !headerName.startsWith("x-auth") &&
                        !headerName.startsWith("x-session") &&
                        !headerName.contains("api-key") &&
                        !headerName.contains("apikey")) {
                        headers.put(name, request.headers().get(name));
                    }
                }
                sentryRequest.setHeaders(headers);
            }
            
            // Add response context if available (without body)
            if (response != null) {
                // The status is stored as a string, and response headers as one toString() string.
                Map<String, Object> responseData = new HashMap<>();
                responseData.put("status_code", String.valueOf(response.code()));
                responseData.put("message", response.message());
                
                // Add response headers (excluding sensitive headers)
                if (response.headers() != null && response.headers().size() > 0) {
                    Map<String, String> headers = new HashMap<>();
                    for (String name : response.headers().names()) {
                        String headerName = name.toLowerCase();
                        // Exclude sensitive headers
                        if (!headerName.equals("set-cookie") && 
                            !headerName.equals("cookie") &&
                            !headerName.equals("authorization") &&
                            !headerName.equals("www-authenticate") &&
                            !headerName.startsWith("x-auth") &&
                            !headerName.startsWith("x-session")) {
                            headers.put(name, response.headers().get(name));
                        }
                    }
                    responseData.put("headers", headers.toString());
                }
                
                // The response body is not captured.
                
                sentryRequest.setData(responseData);
            }
            
            event.setRequest(sentryRequest);
            
            // Add breadcrumb (sanitized)
            Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setCategory("http");
            breadcrumb.setType("http");
            
            // Determine breadcrumb level based on error type
            SentryLevel breadcrumbLevel;
            if (response != null) {
                // HTTP error response
                breadcrumbLevel = response.code() >= 500 ? SentryLevel.ERROR : SentryLevel.WARNING;
            } else if (exception != null) {
                // IOException
                breadcrumbLevel = SentryLevel.ERROR;
            } else {
                breadcrumbLevel = SentryLevel.ERROR;
            }
            breadcrumb.setLevel(breadcrumbLevel);
            
            breadcrumb.setMessage(request.method() + " " + url);  // Use sanitized URL
            breadcrumb.setData("url", url);  // Use sanitized URL
            breadcrumb.setData("method", request.method());
            if (response != null) {
                breadcrumb.setData("status_code", String.valueOf(response.code()));
            }
            if (exception != null) {
                breadcrumb.setData("error", exception.getMessage());
            }
            // Added before captureEvent, so this event carries the breadcrumb in its trail.
            Sentry.addBreadcrumb(breadcrumb);
            
            // Capture the event with request and response in hint
            Hint hint = new Hint();
            // Hint objects are not part of the sent payload but reach event processors; this
            // request is the unsanitized original.
            hint.set("request", request);
            if (response != null) {
                hint.set("response", response);
            }
            
            Sentry.captureEvent(event, hint);
            
        } catch (Exception e) {
            // Fail silently to not break the main request flow
        }
    }
}
