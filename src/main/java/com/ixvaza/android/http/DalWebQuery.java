/*
 * Sends form-encoded requests to the mobile query web API over HttpURLConnection and turns each
 * reply into a QueryResult. Each public request method builds its parameter string, mostly through
 * appendParam, and passes it with an endpoint path to requestWithRetry, which calls
 * executeRequest. executeRequest opens a POST or GET connection against the base URL from the
 * ixvaza.webapi.url system property, parses the reply into an XML Document with ResponseParser,
 * and maps the outcome to a WebQueryResponse. Server-reported errors arrive as ServerError objects
 * and become SE_ constants. The static sessionCookie is the one piece of shared mutable state; it
 * is refreshed from 200 replies.
 */
package com.ixvaza.android.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.model.DalAccount;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Used to interact with the mobile query API.
 */
public class DalWebQuery {
    /**
     * Each of these strings is a path segment appended directly to the base URL, so "sticker_info"
     * is sent to the base URL followed by sticker_info. They are public and not final, so any code
     * can reassign them before a request is built.
     */
    public static String stickerInfo = "sticker_info";
    public static String stickerList = "sticker_list";
    public static String stickerPurchase = "sticker_purchase";
    public static String stickerCategories = "sticker_categories";
    public static String incentiveInfo = "incentive_info";
    public static String incentiveList = "incentive_list";
    public static String callbackCall = "callback_call";
    public static String callTerminate = "call_terminate";
    /**
     * Holds the value of PHPSESSID from the most recent 200 reply whose Set-Cookie header carried
     * one. parseSessionCookie writes it and openPostConnection reads it, but only when that
     * method's useSessionCookie argument is true. It is shared by every request in the process and
     * is kept when a reply has no usable cookie.
     */
    private static String sessionCookie;

    /**
     * The first seven constants are outcomes decided on the client. Each SE_ constant is a server
     * error code with "SE_" in front. Because fromServerName matches on the constant's name,
     * renaming an SE_ constant makes that server code map to SE_UNKNOWN.
     */
    public enum WebQueryResponse {
        SUCCESS,
        INVALID_RESPONSE,
        UNEXPECTED_RESPONSE,
        UNEXPECTED_ERROR,
        NETWORK_ERROR,
        NETWORK_TIMEOUT_ERROR,
        SE_UNKNOWN,

        SE_eBlacklistBanned,
        SE_eBlacklistBlocked,
        SE_eBlacklistWithdrawn,
        SE_eCallDestinationExhausted,
        SE_eCallDestinationMaxActiveCalls,
        SE_eCallerIdRegistrationAlreadyClaimed,
        SE_eCallerIDRegistrationCountryMatchFailure,
        SE_eCallerIDRegistrationVoipNumberFound,
        SE_eCallerIdVerificationAttemptsAttemptsExceeded,
        SE_eCallerIdVerificationAttemptsLimitExceeded,
        SE_eCallerIdVerificationAttemptsTooEarly,
        SE_eCallManagerLaunchesThrottled,
        SE_eCallManagerMaxAttempts,
        SE_eCallManagerUnnecessary,
        SE_eCallMaxCallTimeExhausted,
        SE_eCallMaxConcurrentCalls,
        SE_eCallNotFound,
        SE_eCallNumberBlacklisted,
        SE_eCallServerRejected,
        SE_eCallUnconfirmedId,
        SE_eCallWhitelistRequired,
        SE_eCustAlreadyConfirmed,
        SE_eCustAlreadyExists,
        SE_eCustAuthorizationFailed,
        SE_eCustCallGeoRestriction,
        SE_eCustConfirmationKeyInvalid,
        SE_eCustDisabled,
        SE_eCustExceedExternalKeyLimit,
        SE_eCustInvalidEmailDomain,
        SE_eCustInvalidEmailAddress,
        SE_eCustNoCredits,
        SE_eCustNotFound,
        SE_eCustResPasswordLengthError,
        SE_eCustSecondaryKeyExists,
        SE_eCustUserNameExists,
        SE_eFileBadExtension,
        SE_eFileUploadError,
        SE_eInvalidParameter,
        SE_eNumberInvalid,
        SE_eNumberInvalidExtension,
        SE_eNumberInvalidMalformed,
        SE_eNumberInvalidPrefix,
        SE_ePromotionAlreadyHas,
        SE_ePromotionExpired,
        SE_ePromotionInvalidPlatform,
        SE_ePromotionKeyTaken,
        SE_ePromotionMaxTaken,
        SE_ePromotionNonRegisteredOnly,
        SE_ePromotionNotFound,
        SE_ePromotionNotYetAvailable,
        SE_ePromotionRegisteredOnly,
        SE_eRateBlocked,
        SE_eRateNotFound,
        SE_eSMS,
        SE_eSMSFailed,
        SE_eSMSNoServers,
        SE_eStickerActionRequired,
        SE_eUserInsufficientCredit,
        SE_eUserReferralCodeInvalid,
        SE_eUserReferralSoftCap;


        /**
         * Walks values() in declaration order and returns the first constant whose name equals
         * wqr, ignoring case. For example "se_ecustnotfound" gives SE_eCustNotFound. A null or
         * unmatched string gives null, so callers must supply their own fallback, as
         * getServerExceptionType does.
         */
        public static WebQueryResponse fromServerName(String wqr) {
            if (wqr != null) {
                for (WebQueryResponse r : WebQueryResponse.values()) {
                    if (wqr.equalsIgnoreCase(r.toString())) {
                        return r;
                    }
                }
            }
            return null;
        }
    }

    /**
     * executeRequest fills all five fields. The early returns built in the
     * UnsupportedEncodingException handlers set only response, so the other fields keep their
     * defaults of null and 0.
     */
    public static class QueryResult {
        public WebQueryResponse response;
        /**
         * This is the object returned by ResponseParser.parseResponse on success, the ServerError
         * on a server error, or an Integer HTTP status for an unexpected status code. It stays
         * null when nothing was parsed. getErrorMessage reads the Integer case.
         */
        public Object data;
        /**
         * Counts failed tries before the last one. A first-try success gives 0, a success on the
         * second try gives 1, and three retryable failures give 3.
         */
        public int attempts;
        /**
         * This is the read timeout prepared for the next try. After a retryable failure it has
         * already been doubled, so three failed tries leave it at 120000.
         */
        public int timeoutMillis;
        /**
         * Covers only the final try, because start is reset at the top of each loop pass in
         * executeRequest.
         */
        public long elapsedMillis;
    }

    /**
     * A server-side error taken from a parsed reply. code is the server's error name without the
     * SE_ prefix, which getServerExceptionType adds.
     */
    public static class ServerError {
        public String code;
        public String description;

        @Override
        public String toString() {
            // Produces one indented line each for code and description. It is used when the error
            // is printed or concatenated into a string.
            return "\n  eName:        " + code
                    + "\n  eDescription: " + description;
        }
    }

    /**
     * These are further endpoint path segments, used in the same way as the sticker and call names
     * above.
     */
    public static String countryList = "country_list";
    public static String rateList = "rate_list";
    public static String customerLogin = "customer_login";
    public static String customerInfo = "customer_info";
    public static String customerRegister = "customer_register";
    public static String customerEdit = "customer_edit";
    public static String customerSetTimezone = "customer_set_timezone";
    public static String callRate = "call_rate";
    public static String callHistory = "call_history";
    public static String callHide = "call_hide";
    public static String callerIdAdd = "caller_id_add";
    public static String callerIdConfirm = "caller_id_confirm";
    public static String confirmationCodeCall = "confirmation_code_call";
    public static String confirmationCodeSms = "confirmation_code_sms";
    public static String contactAddByNumber = "contact_add_by_number";
    public static String contactSearchByNumber = "contact_search_by_number";
    public static String promoAdd = "promo_add";
    public static String promoHistory = "promo_history";
    public static String creditHistory = "credit_history";
    public static String checkIn = "check_in";
    public static String referralHistory = "referral_history";
    public static String deviceRegister = "device_register";
    public static String deviceUnregister = "device_unregister";
    public static String QUERY_UPLOAD = "send_file";
    public static String QUERY_STICKER = "sticker_get";

    private static final String TAG = "DalWebQuery";
    /**
     * The read timeout for the first try, in milliseconds. executeRequest doubles it after each
     * retryable failure: 15000, then 30000, then 60000.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 15000;
    /**
     * The connect timeout in milliseconds. Unlike the read timeout, it stays fixed across retries.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 8000;
    /**
     * Caps both retry loops. requestWithRetry wraps executeRequest, which makes up to three tries
     * itself, so one call can open up to nine connections in total.
     */
    private static final int MAX_RETRY = 3;
    /**
     * DNS cache lifetime in seconds, handed to the security property in the static initializer.
     */
    private static final int TTL = 60;

    static {
        // Runs once when the class is loaded, so these settings are in place before any request
        // method runs.
        if (Build.VERSION.SDK_INT > 0) {
            if (DalApplication.DEBUG) {
            }
            // Turns off HTTP keep-alive for the whole process, so every try opens a fresh
            // connection instead of reusing a pooled one.
            System.setProperty("http.keepAlive", "false");
        } else {
            if (DalApplication.DEBUG) {
            }
        }
        if (DalApplication.DEBUG) {
        }
        // networkaddress.cache.ttl is read in seconds. Successful host lookups are therefore
        // cached for 60 seconds before being resolved again.
        Security.setProperty("networkaddress.cache.ttl", String.valueOf(TTL));
        if (DalApplication.DEBUG) {
        }
    }

    /**
     * id is always sent, because String.valueOf never returns an empty string; for example 0 is
     * sent as "id=0". when is dropped by appendParam when it is null or empty.
     */
    public static QueryResult getIncentiveInfo(String authName, String authToken, int incentiveId, String when) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authName, params);
            appendParam("p", authToken, params);
            appendParam("id", String.valueOf(incentiveId), params);
            appendParam("when", when, params);

            return requestWithRetry(incentiveInfo, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    public static QueryResult getIncentiveList(String authName, String authToken, boolean completed, String type, String when) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authName, params);
            appendParam("p", authToken, params);
            // A false flag sends nothing rather than "f", so the server sees only whether the key
            // is present.
            if (completed) {
                appendParam("completed", "t", params);
            }
            appendParam("type", type, params);
            if (!TextUtils.isEmpty(when)) {
                appendParam("when", when, params);
            }

            return requestWithRetry(incentiveList, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    public static QueryResult addPromo(String authName, String authToken, String code) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authName, params);
            appendParam("p", authToken, params);
            appendParam("code", code, params);
            // The type value is a constant, so every promo code added through this method is sent
            // with type=google.
            appendParam("type", "google", params);

            return requestWithRetry(promoAdd, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    public static QueryResult getPromoHistory(String authname, String authtoken, String from, String until, int limit) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);
            appendParam("from", from, params);
            appendParam("to", until, params);
            // A limit of zero or less leaves out count, which leaves the row count up to the
            // server.
            if (limit > 0) {
                appendParam("count", String.valueOf(limit), params);
            }

            return requestWithRetry(promoHistory, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Only INVALID_RESPONSE, meaning HTTP status -1 left after executeRequest's own tries,
     * triggers another round here. Every other outcome, including other retryable ones, is
     * returned at once.
     */
    private static QueryResult requestWithRetry(String path, String params, String method) {
        int attempts = 0;
        // This initial value is overwritten on the first pass, because the do-while always runs
        // executeRequest at least once.
        WebQueryResponse response = WebQueryResponse.INVALID_RESPONSE;
        QueryResult qr = null;

        // Repeats the request only while the response could not be read, at most MAX_RETRY times in all.
        do {
            // Each call restarts executeRequest's own timeout at 15000 and its own attempt count
            // at zero.
            qr = executeRequest(path, params, method);
            response = qr.response;
        } while (((response == WebQueryResponse.INVALID_RESPONSE)) && (++attempts < MAX_RETRY));

        // The result of the final round is returned, so its attempts and timeoutMillis fields
        // describe only that round.
        return qr;
    }

    /**
     * Makes up to MAX_RETRY tries, doubling the read timeout after each retryable failure. It
     * stops at the first non-retryable outcome, such as SUCCESS or any SE_ code. response and
     * result are declared outside the loop, so a try that assigns neither leaves the earlier
     * values in place.
     */
    private static QueryResult executeRequest(String path, String params, String method) {
        WebQueryResponse response = WebQueryResponse.UNEXPECTED_ERROR;
        Object result = null;

        // timeout applies only to the read timeout. The connect timeout stays at
        // DEFAULT_CONNECTION_TIMEOUT_MILLIS.
        int timeout = DEFAULT_TIMEOUT_MILLIS;

        int attempts = 0;
        long start = 0;
        do {
            // Resetting start on each pass means elapsedMillis measures only the last try, not the
            // whole call.
            start = System.currentTimeMillis();

            HttpURLConnection connection = null;
            try {
                if (DalApplication.DEBUG) {
                }

                // The comparison is case-sensitive, so only "POST" and "GET" are accepted.
                if (method.equals("POST")) {
                    connection = openPostConnection(path, false);
                } else if (method.equals("GET")) {
                    // The "?" is added only when there are parameters. An empty params string
                    // gives the bare endpoint URL, while "cc=DE" gives the endpoint followed by
                    // "?cc=DE".
                    String getParams = (params.equals("")) ? (params) : ("?" + params);
                    // The base URL comes from the ixvaza.webapi.url system property when it is
                    // set, otherwise from the default string, and it must end with a slash because
                    // path is appended directly.
                    URL url = new URL(System.getProperty("ixvaza.webapi.url", "https://www.voiceapp.example/mobilequery/") + path + getParams);
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MILLIS);
                    connection.setReadTimeout(timeout);
                } else {
                    // This exception is caught by the generic Exception handler below and becomes
                    // UNEXPECTED_ERROR. That outcome is retryable, so an unknown method string is
                    // tried three times.
                    throw new UnsupportedOperationException("Invalid method - " + method);
                }

                // Reconnecting AND writing params is necessary only for POSTs.
                if ((connection != null) && method.equals("POST") && (!params.equals(""))) {
                    // Only POSTs that have parameters get the doubled timeout. A POST with empty
                    // params keeps the 15000 ms read timeout set in openPostConnection.
                    connection.setReadTimeout(timeout); // Dynamic timeout
                    connection.connect();

                    // Closing the stream completes the request body before getResponseCode below
                    // reads the reply. params holds only ASCII, since the values are URL-encoded
                    // and the keys are literals, so the default charset of PrintStream leaves it
                    // unchanged.
                    PrintStream printOut = new PrintStream(connection.getOutputStream());
                    printOut.print(params.toString());
                    printOut.close();
                }
                if (DalApplication.DEBUG) {
                }

                // A null connection means openPostConnection could not build or open the URL.
                if (connection == null) {
                    response = WebQueryResponse.NETWORK_ERROR;
                } else {
                    if (DalApplication.DEBUG) {
                    }

                    if (connection.getResponseCode() == 200) {

                        if (DalApplication.DEBUG) {
                        }

                        // The session cookie is refreshed only from 200 replies. Error statuses
                        // leave the stored value untouched.
                        parseSessionCookie(connection);

                        // If the document or the parsed result is null, response keeps the value
                        // it had before this try. On the first try that value is UNEXPECTED_ERROR,
                        // which is retried.
                        Document doc = ResponseParser.parseDocument(connection);
                        if (doc != null) {
                            result = ResponseParser.parseResponse(doc, path);
                            if (result != null) {
                                // An SE_ outcome is not retryable, so a server error ends the loop
                                // after this try.
                                if (result instanceof ServerError) {
                                    response = getServerExceptionType((ServerError) result);
                                } else {
                                    response = WebQueryResponse.SUCCESS;
                                }
                            }
                        }
                    } else {
                        // HttpURLConnection returns -1 when the reply has no valid HTTP status
                        // line. This is the only path to INVALID_RESPONSE, which is also what
                        // makes requestWithRetry start another round.
                        if (connection.getResponseCode() == -1) {
                            response = WebQueryResponse.INVALID_RESPONSE;
                        } else {
                            // The status is boxed into an Integer so that getErrorMessage can
                            // recognise it later through qr.data.
                            response = WebQueryResponse.UNEXPECTED_RESPONSE;
                            result = connection.getResponseCode();
                        }
                    }
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, "" + e.getMessage());
                response = WebQueryResponse.NETWORK_ERROR;
            } catch (SocketException e) {
                Log.e(TAG, "" + e.getMessage());
                response = WebQueryResponse.NETWORK_ERROR;
            } catch (SocketTimeoutException e) {
                Log.e(TAG, e.toString());
                response = WebQueryResponse.NETWORK_TIMEOUT_ERROR;
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage());
                response = WebQueryResponse.NETWORK_ERROR;
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
                response = WebQueryResponse.UNEXPECTED_ERROR;
            } finally {
                // The connection is dropped after every try, whatever the outcome. Failures while
                // disconnecting are ignored so they cannot replace the response already chosen.
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                    }
                }
            }

            // The timeout is doubled even after the last try, so the value reported in
            // timeoutMillis is the one that a fourth try would have used.
            if (isRetryable(response)) {
                // Increase the timeout for the retry.
                timeout = timeout * 2;
            }

            if (DalApplication.DEBUG) {
            }
            if (DalApplication.DEBUG) {
            }

            if (result instanceof Pair) {
                Pair<?, ?> pair = (Pair<?, ?>) result;

                if (DalApplication.DEBUG) {
                }

                if (DalApplication.DEBUG) {
                }
            }

            if (DalApplication.DEBUG) {
            }
        }
        while (isRetryable(response) && (++attempts < MAX_RETRY));

        // The loop has ended either at the first non-retryable response or after the third
        // retryable one.
        QueryResult qr = new QueryResult();
        qr.response = response;
        qr.data = result;
        qr.attempts = attempts;
        qr.timeoutMillis = timeout;
        qr.elapsedMillis = System.currentTimeMillis() - start;

        return qr;
    }

    /**
     * Sent as a GET with no query string, so the URL is the base URL followed by
     * sticker_categories.
     */
    public static QueryResult getStickerCategories() {
        return requestWithRetry(stickerCategories, "", "GET");
    }


    /**
     * stickerids goes as a single "set" value. If it is null or empty, only u and p are sent.
     */
    public static QueryResult setStickerInfo(String authname, String authtoken, String stickerids) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);
            appendParam("set", stickerids, params);
            return requestWithRetry(stickerInfo, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Optional filters are added only when they carry a value. categories become indexed keys such
     * as category[0] and category[1], page and pageSize only when positive, and search and type
     * only when non-blank.
     */
    public static QueryResult getStickerList(String authname, String authtoken, List<String> categories, int page, int pageSize, String searchText, String type) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);

            if (categories != null) {
                StringBuilder optionPlusIndexBuilder = new StringBuilder();
                int i = 0;
                for (String category : categories) {
                    // A single builder is cleared and reused to form each indexed key. appendParam
                    // does not encode keys, so the brackets are sent as they are.
                    optionPlusIndexBuilder.setLength(0);
                    optionPlusIndexBuilder.append("category");
                    optionPlusIndexBuilder.append("[");
                    optionPlusIndexBuilder.append(i);
                    optionPlusIndexBuilder.append("]");
                    String optionPlusIndex = optionPlusIndexBuilder.toString();

                    // The index advances even when appendParam skips an empty category. ["a", "",
                    // "b"] therefore becomes category[0]=a&category[2]=b.
                    appendParam(optionPlusIndex, category, params);
                    i++;
                }
            }
            if (page > 0) {
                appendParam("page", String.valueOf(page), params);
            }
            if (pageSize > 0) {
                appendParam("limit", String.valueOf(pageSize), params);
            }
            // A whitespace-only search is left out, but a search that is kept is sent untrimmed.
            if (searchText != null && searchText.trim().length() > 0) {
                appendParam("search", searchText, params);
            }
            if (type != null && type.trim().length() > 0) {
                appendParam("type", type, params);
            }

            return requestWithRetry(stickerList, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Uses the same "set" key as setStickerInfo but a different endpoint, and sends a single
     * sticker id.
     */
    public static QueryResult purchaseSticker(String authname, String authtoken, String stickerId) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);
            appendParam("set", stickerId, params);
            return requestWithRetry(stickerPurchase, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Appends option=value to builder, adding a leading "&" only when builder already holds text.
     * Only the value is URL-encoded; the option name is written raw.
     */
    public static void appendParam(String option, String value, StringBuilder builder) throws UnsupportedEncodingException {
        // A null or empty value leaves builder unchanged, so that key is left out of the request
        // entirely rather than sent blank.
        if (value != null && !value.equals("")) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(option);
            builder.append("=");
            // For example, appending ("u", "a b") to an empty builder gives "u=a+b". A later ("p",
            // "x&y") then gives "u=a+b&p=x%26y".
            builder.append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    /**
     * error is expected to be QueryResult.data. Any Integer status except 404 yields the formatted
     * server_response_unexpected text, for example with 500. A 404, null or any other object falls
     * back to network_general_error_msg.
     */
    public static String getErrorMessage(Context context, Object error) {
        String messageText = context.getString(R.string.network_general_error_msg);
        if (error instanceof Integer) {
            int responseCode = (Integer) error;
            if (responseCode != 404) {
                messageText = String.format(context.getString(R.string.server_response_unexpected), responseCode);
            }
        }
        return messageText;
    }

    /**
     * Throws on null instead of returning a value. In executeRequest that exception is caught and
     * recorded as UNEXPECTED_ERROR.
     */
    public static WebQueryResponse getServerExceptionType(ServerError serverError) throws Exception {
        if (serverError == null) {
            throw new Exception("getServerExceptionType() called with null argument.");
        }
        // The server code is prefixed before lookup, so "eCustNotFound" becomes SE_eCustNotFound.
        // The match ignores case.
        WebQueryResponse exceptionType = WebQueryResponse.fromServerName("SE_" + serverError.code);
        if (exceptionType == null) {
            // Codes with no matching constant are logged along with their description and reported
            // as SE_UNKNOWN, which is not retried.
            exceptionType = WebQueryResponse.SE_UNKNOWN;
            Log.e(TAG, "Server responded with an unknown exception: " + serverError.code + " => " + serverError.description);
        }
        return exceptionType;
    }


    /**
     * Takes the text between "PHPSESSID=" and the next ";" in the Set-Cookie header. The stored
     * value changes only when both markers are present and the text between them is non-empty.
     */
    private static void parseSessionCookie(HttpURLConnection connection) {
        String cookieName = "PHPSESSID=";
        String newSessionCookie = connection.getHeaderField("Set-Cookie");
        if (newSessionCookie != null) {
            int beginIndex = newSessionCookie.indexOf(cookieName);
            if (beginIndex != -1) {
                beginIndex += cookieName.length();
                int endIndex = newSessionCookie.indexOf(";", beginIndex);
                // Given "PHPSESSID=abc123; path=/", beginIndex moves to 10 and endIndex is 16, so
                // "abc123" is stored. "PHPSESSID=abc123" with no ";" gives an endIndex of -1, and
                // the old value is kept.
                if ((beginIndex < endIndex) && (endIndex < newSessionCookie.length())) {
                    sessionCookie = newSessionCookie.substring(beginIndex, endIndex);
                }
            }
        }
    }

    /**
     * Prepares a form-encoded POST with output enabled, an 8000 ms connect timeout and a 15000 ms
     * read timeout. It does not connect; executeRequest does that.
     */
    private static HttpURLConnection openPostConnection(String path, boolean useSessionCookie) {
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(System.getProperty("ixvaza.webapi.url", "https://www.voiceapp.example/mobilequery/") + path);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MILLIS);
            connection.setReadTimeout(DEFAULT_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");

            // The stored PHPSESSID is attached only when the caller asks for it and a value has
            // been captured.
            if (useSessionCookie && (sessionCookie != null)) {
                connection.setRequestProperty("Cookie", "PHPSESSID=" + sessionCookie);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        // Returns null when building the URL or opening the connection fails; executeRequest
        // reports that as NETWORK_ERROR.
        return connection;
    }

    /**
     * The five client-side failure outcomes are retried. SUCCESS and every SE_ code are final,
     * since repeating the request would not change the server's answer.
     */
    private static boolean isRetryable(WebQueryResponse response) {
        switch (response) {
            case INVALID_RESPONSE:
            case UNEXPECTED_RESPONSE:
            case UNEXPECTED_ERROR:
            case NETWORK_ERROR:
            case NETWORK_TIMEOUT_ERROR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds params with URLEncoder directly instead of appendParam, so an empty value is still
     * sent, for example as "uuid=".
     */
    public static QueryResult hideCall(String authName, String authToken, String callUuid, boolean undo) {
        try {
            StringBuilder params = new StringBuilder();
            params.append("u=");
            params.append(URLEncoder.encode(authName, "UTF-8"));
            params.append("&");
            params.append("p=");
            params.append(URLEncoder.encode(authToken, "UTF-8"));
            params.append("&");
            params.append("uuid=");
            params.append(URLEncoder.encode(callUuid, "UTF-8"));
            // undo adds "restore" as a bare key with no "=" or value.
            if (undo) {
                params.append("&");
                params.append("restore");
            }
            return requestWithRetry(callHide, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Every value is sent even when empty, and count is always included, including 0. This differs
     * from the appendParam-based history methods, which drop a count that is not positive.
     */
    public static QueryResult getCallHistory(String authName, String authToken, String from, String to, int count) {
        try {
            String u = URLEncoder.encode(authName, "UTF-8");
            String p = URLEncoder.encode(authToken, "UTF-8");
            String f = URLEncoder.encode(from, "UTF-8");
            String t = URLEncoder.encode(to, "UTF-8");
            String c = URLEncoder.encode(String.valueOf(count), "UTF-8");
            String values = "u=" + u + "&p=" + p + "&from=" + f + "&to=" + t + "&count=" + c;

            return requestWithRetry(callHistory, values, "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * type is always "both", and all three values are sent even when empty.
     */
    public static QueryResult getCallRate(String authName, String authToken, String phoneNumber) {
        try {
            String u = URLEncoder.encode(authName, "UTF-8");
            String p = URLEncoder.encode(authToken, "UTF-8");
            String n = URLEncoder.encode(phoneNumber, "UTF-8");
            String values = "u=" + u + "&p=" + p + "&number=" + n + "&type=both";

            return requestWithRetry(callRate, values, "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * The uuid parameter names the call to end. It is left out if it is null or empty.
     */
    public static QueryResult terminateCall(String authname, String authtoken, String uuid) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);
            appendParam("uuid", uuid, params);
            return requestWithRetry(callTerminate, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * The pin argument is sent under the key "number".
     */
    public static QueryResult requestCallback(String authname, String authtoken, String pin) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);
            appendParam("number", pin, params);
            return requestWithRetry(callbackCall, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * The Boolean arguments act as three-state switches. null leaves the key out, true sends "t"
     * and false sends "f".
     */
    public static QueryResult addCallerId(String authName, String authToken, String phoneNumber, Boolean mobile, Boolean vpn) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authName, params);
            appendParam("p", authToken, params);
            appendParam("number", phoneNumber, params);
            if (mobile != null) {
                appendParam("mobile", (mobile) ? "t" : "f", params);
            }
            if (vpn != null) {
                appendParam("vpn", (vpn) ? "t" : "f", params);
            }

            return requestWithRetry(callerIdAdd, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * cc is sent as its own key and is left out when it is null or empty.
     */
    public static QueryResult confirmCallerId(String authname, String authtoken, String cc) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);
            appendParam("cc", cc, params);

            return requestWithRetry(callerIdConfirm, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * wantsDetailedInfo follows the same three-state rule as addCallerId: null omits info, true
     * sends "t" and false sends "f".
     */
    public static QueryResult checkIn(String authname, String authtoken, Boolean wantsDetailedInfo) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);
            if (wantsDetailedInfo != null) {
                appendParam("info", ((wantsDetailedInfo) ? ("t") : ("f")), params);
            }
            return requestWithRetry(checkIn, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * The old token, when given, is sent so the server drops that registration.
     */
    public static QueryResult registerDevice(String authName, String authToken, String token, String oldToken) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authName, params);
            appendParam("p", authToken, params);
            appendParam("push_token", token, params);
            // appendParam drops old_token when it is null or empty, so a request without an old
            // token sends only u, p and push_token.
            appendParam("old_token", oldToken, params);

            return requestWithRetry(deviceRegister, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * The token alone names the registration to drop.
     */
    public static QueryResult unregisterDevice(String token) {
        try {
            StringBuilder params = new StringBuilder();
            // No credentials are sent. If token is null or empty, params stays empty and the POST
            // goes out with no body.
            appendParam("push_token", token, params);

            return requestWithRetry(deviceUnregister, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Sends only the credentials; the endpoint alone selects delivery of the code by call.
     */
    public static QueryResult requestConfirmationCall(String authname, String authtoken) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);

            return requestWithRetry(confirmationCodeCall, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Identical to requestConfirmationCall apart from the endpoint, which selects delivery of the
     * code by SMS.
     */
    public static QueryResult requestConfirmationSms(String authname, String authtoken) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);

            return requestWithRetry(confirmationCodeSms, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }


    /**
     * Wraps the number in a one-element list, so it is sent as numbers[0].
     */
    public static QueryResult addContactByNumber(String authname, String authtoken, String number) {
        return addContactsByNumber(authname, authtoken, Collections.singletonList(number));
    }

    /**
     * Numbers become numbered keys such as numbers[0] and numbers[1]. As in getStickerList, the
     * index still advances past a skipped empty number, which leaves a gap.
     */
    public static QueryResult addContactsByNumber(String authName, String authToken, List<String> phoneBookPhoneNumbers) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authName, params);
            appendParam("p", authToken, params);

            StringBuilder optionPlusIndexBuilder = new StringBuilder();
            int i = 0;
            for (String phone : phoneBookPhoneNumbers) {
                optionPlusIndexBuilder.setLength(0);
                optionPlusIndexBuilder.append("numbers[");
                optionPlusIndexBuilder.append(i);
                optionPlusIndexBuilder.append("]");
                String optionPlusIndex = optionPlusIndexBuilder.toString();

                appendParam(optionPlusIndex, phone, params);
                i++;
            }

            return requestWithRetry(contactAddByNumber, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }


    public static QueryResult getCountryList() {
        return getCountryList(false, false, false);
    }

    /**
     * Each true flag adds a bare key with no value, and the keys are sent as a GET query. (true,
     * false, true) gives "qcodes&geoschemes".
     */
    public static QueryResult getCountryList(boolean includeQcodes, boolean includeXcodes, boolean includeGeoSchemeNames) {
        StringBuilder params = new StringBuilder();
        if (includeQcodes) {
            params.append("qcodes");
        }
        if (includeXcodes) {
            // The "&" is added only after an earlier flag, so the query never begins with a
            // separator.
            params.append((params.toString().equals("")) ? "" : "&");
            params.append("xcodes");
        }
        if (includeGeoSchemeNames) {
            params.append((params.toString().equals("")) ? "" : "&");
            params.append("geoschemes");
        }
        return requestWithRetry(countryList, params.toString(), "GET");
    }

    /**
     * Passing null leaves out cc, which requests rates without a country filter.
     */
    public static QueryResult getRateList() {
        return getRateList(null);
    }

    public static QueryResult getRateList(String countryLetters) {
        try {
            StringBuilder params = new StringBuilder();
            // cc is added only for a non-empty value. Otherwise the GET goes to the bare endpoint
            // without a "?".
            if (countryLetters != null && !countryLetters.equals("")) {

                params.append("cc=");
                params.append(URLEncoder.encode(countryLetters, "UTF-8"));
            }
            return requestWithRetry(rateList, params.toString(), "GET");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * period is sent as "type", and start and end as "from" and "to". Each is left out when null
     * or empty, and count is left out unless it is positive.
     */
    public static QueryResult getCreditHistory(String authName, String authToken, String period, String start, String end, int count) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authName, params);
            appendParam("p", authToken, params);
            appendParam("type", period, params);
            appendParam("from", start, params);
            appendParam("to", end, params);
            if (count > 0) {
                appendParam("count", String.valueOf(count), params);
            }
            return requestWithRetry(creditHistory, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Follows the same rules as getPromoHistory: from and to are dropped when empty, and count is
     * sent only when limit is positive.
     */
    public static QueryResult getReferralHistory(String authname, String authtoken, String start, String end, int limit) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authname, params);
            appendParam("p", authtoken, params);
            appendParam("from", start, params);
            appendParam("to", end, params);
            if (limit > 0) {
                appendParam("count", String.valueOf(limit), params);
            }
            return requestWithRetry(referralHistory, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * u and p are always sent. Each optional field is added only when it is non-null, and an empty
     * string is still sent, unlike with appendParam. Field order is password, email, name_display,
     * then name.
     */
    public static QueryResult editCustomer(String u, String p, String name, String email, String displayName, String newPassword) {
        StringBuilder params = new StringBuilder();

        try {
            params.append("u=");
            params.append(URLEncoder.encode(u, "UTF-8"));
            params.append("&");
            params.append("p=");
            params.append(URLEncoder.encode(p, "UTF-8"));

            if (newPassword != null) {
                params.append("&");
                params.append("password=");
                params.append(URLEncoder.encode(newPassword, "UTF-8"));
            }

            if (email != null) {
                params.append("&");
                params.append("email=");
                params.append(URLEncoder.encode(email, "UTF-8"));
            }

            if (displayName != null) {
                params.append("&");
                params.append("name_display=");
                params.append(URLEncoder.encode(displayName, "UTF-8"));
            }

            if (name != null) {
                params.append("&");
                params.append("name=");
                params.append(URLEncoder.encode(name, "UTF-8"));
            }

            return requestWithRetry(customerEdit, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * timezone is left out when null or empty, leaving just the credentials.
     */
    public static QueryResult setCustomerTimezone(String authName, String authToken, String timezone) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("u", authName, params);
            appendParam("p", authToken, params);
            appendParam("timezone", timezone, params);

            return requestWithRetry(customerSetTimezone, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * Both values are encoded and sent even when empty.
     */
    public static QueryResult getCustomerInfo(String authName, String authToken) {
        try {
            String u = URLEncoder.encode(authName, "UTF-8");
            String p = URLEncoder.encode(authToken, "UTF-8");
            String values = "u=" + u + "&p=" + p;

            return requestWithRetry(customerInfo, values, "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * The meaning of each argument depends on type. DAL_AUTH sends email and password from
     * authname and authtoken. EXT_AUTH sends external_id, provider and token from authname,
     * authtoken and authSecret.
     */
    public static QueryResult login(String authname, String authtoken, String authSecret, DalAccount.Type type) {
        try {
            StringBuilder params = new StringBuilder();
            // Only the two listed types add parameters. Any other value leaves params empty, so
            // the POST is sent with no body.
            switch (type) {
                case DAL_AUTH:
                    // In this case authname argument is the email.
                    params.append("email=");
                    params.append(URLEncoder.encode(authname, "UTF-8"));
                    params.append("&");
                    params.append("password=");
                    params.append(URLEncoder.encode(authtoken, "UTF-8"));
                    break;
                case EXT_AUTH:
                    // In this case authname argument is the external id.
                    params.append("external_id=");
                    params.append(URLEncoder.encode(authname, "UTF-8"));
                    params.append("&");
                    params.append("provider=");
                    params.append(URLEncoder.encode(authtoken, "UTF-8"));
                    params.append("&");
                    params.append("token=");
                    params.append(URLEncoder.encode(authSecret, "UTF-8"));
                    break;
            }
            return requestWithRetry(customerLogin, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * registrationCode is sent under "token" and the push token under "push_token". Every field is
     * dropped by appendParam when it is null or empty.
     */
    public static QueryResult registerExternalCustomer(String providerName, String registrationCode, String invitationCode, String timeZone, String deviceId, String instanceId, String token) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("provider", providerName, params);
            appendParam("token", registrationCode, params);
            appendParam("referrer", invitationCode, params);
            appendParam("timezone", timeZone, params);
            appendParam("device", deviceId, params);
            appendParam("device_id", instanceId, params);
            appendParam("push_token", token, params);

            return requestWithRetry(customerRegister, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }

    /**
     * password is sent under the key "pass". This method shares the customerRegister endpoint with
     * registerExternalCustomer; the two differ only in which keys they send.
     */
    public static QueryResult registerCustomer(String email, String name, String password, String invitationCode, String timeZone, String deviceId, String instanceId, String token) {
        try {
            StringBuilder params = new StringBuilder();
            appendParam("email", email, params);
            appendParam("name", name, params);
            appendParam("pass", password, params);
            appendParam("referrer", invitationCode, params);
            appendParam("timezone", timeZone, params);
            appendParam("device", deviceId, params);
            appendParam("device_id", instanceId, params);
            appendParam("push_token", token, params);

            return requestWithRetry(customerRegister, params.toString(), "POST");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "" + e.getMessage());
            QueryResult qr = new QueryResult();
            qr.response = WebQueryResponse.UNEXPECTED_ERROR;
            return qr;
        }
    }
}
