/*
 * Decides whether a failed post-message request should be marked as a terminal failure. Only an
 * HTTP 500 on a positive attempt id, sent to a post_message URI, whose body carries error code 420
 * qualifies. shouldMarkTerminal runs the cheap checks first and passes the body to
 * isDeadThreadNoRecipientError only when all of them hold.
 */
package com.norvibex.lanvodex.MessageControl;

import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

final class DeadThreadTerminalFailureDecider {
    private static final int HTTP_CODE_INTERNAL_SERVER_ERROR = 500;
    private static final int DEAD_THREAD_NO_RECIPIENT_ERROR_CODE = 420;
    private static final String POST_MESSAGE_URI = "2/cs/post_message";
    private static final String POST_MESSAGE_LIVE_URI = "2/cs/post_message_live";

    private DeadThreadTerminalFailureDecider() {
    }

    static boolean shouldMarkTerminal(
            final int httpCode,
            final int attemptId,
            @Nullable final String sessionManagerRequestUri,
            @Nullable final String responseBodyJson) {
        if (httpCode != HTTP_CODE_INTERNAL_SERVER_ERROR) {
            return false;
        }
        if (attemptId <= 0) {
            return false;
        }
        if (StringUtils.isEmpty(sessionManagerRequestUri)) {
            return false;
        }

        // A prefix match, so anything after either URI, such as a query string or further path
        // segments, still counts as a post-message request.
        boolean isPostMessageRequest = sessionManagerRequestUri.startsWith(POST_MESSAGE_URI) ||
            sessionManagerRequestUri.startsWith(POST_MESSAGE_LIVE_URI);
        if (!isPostMessageRequest) {
            return false;
        }

        return isDeadThreadNoRecipientError(responseBodyJson);
    }

    static boolean isDeadThreadNoRecipientError(@Nullable final String responseBodyJson) {
        if (StringUtils.isEmpty(responseBodyJson)) {
            return false;
        }

        try {
            JSONObject errorResponse = new JSONObject(responseBodyJson);
            // Example: {"code":420} returns true here, {"code":500,"error":{"code":420}} returns
            // false below, and {"error":{"code":420}} falls through to the nested check and
            // returns true.
            int topLevelCode = errorResponse.optInt("code", -1);
            if (topLevelCode == DEAD_THREAD_NO_RECIPIENT_ERROR_CODE) {
                return true;
            }
            // The nested error object is only consulted when there is no top-level code
            if (topLevelCode != -1) {
                return false;
            }

            JSONObject errorObject = errorResponse.optJSONObject("error");
            if (errorObject != null) {
                int errorObjectCode = errorObject.optInt("code", -1);
                return errorObjectCode == DEAD_THREAD_NO_RECIPIENT_ERROR_CODE;
            }
        } catch (Exception ignored) {
            // Bodies that cannot be parsed as a JSON object fall back to a raw text search, which
            // matches only the two exact spacings shown.
            return responseBodyJson.contains("\"code\":420") || responseBodyJson.contains("\"code\": 420");
        }

        return false;
    }
}
