package com.jalranex.boldapp.api.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.APIResult;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.SessionExpiredException;
import com.jalranex.boldapp.api.exception.UnknownErrorException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;
import com.jalranex.boldapp.api.exception.WrongIdentifierException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Class that does all the HTTP related operations
 */
public class HttpUtil {

    static final String ANDROID_APP = "AndroidApp";
    static final String ORIGIN = "origin";
    public static final MediaType MEDIATYPE_JSON = MediaType.parse("application/json; charset=utf-8");


    // post form params to server and return string with json returned

    /**
     * Set the parameters to a URL and do post method
     *
     * @param urlPath String url to check
     * @param params Hash table of parameters to send to the url
     * @return Response from server (JSON with relevant data or error)
     * @throws NoInternetException if can't connect to the internet
     */
    public static String getJsonFromServer(String urlPath,
                                           HashMap<String, String> params) throws NoInternetException {
        String result = "";
        OkHttpClient okHttpClient = HttpClientManager.getOkHttpClient();


        Response response;
        Request request = buildPostRequest(urlPath, params);
        try {
            response = okHttpClient.newCall(request).execute();
            result = response.body().string();

        } catch (IOException e){
            e.printStackTrace();
            throw new NoInternetException(e.getMessage());
        }

        return result;
    }

    // post json Body to server and return string with json returned

    /**
     * Set a json body to a URL and do post method
     *
     * @param urlPath String url to check
     * @param jsonBody json with data to send to the url
     * @return Response from server (JSON with relevant data or error)
     * @throws NoInternetException if can't connect to the internet
     */
    public static String getJsonFromServer(String urlPath,
                                           String jsonBody) throws NoInternetException {
        String result = "";
        OkHttpClient okHttpClient = HttpClientManager.getOkHttpClient();


        Response response;
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, jsonBody);
        Request request = getRequest(urlPath, body);
        try {
            response = okHttpClient.newCall(request).execute();

            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            throw new NoInternetException(e.getMessage());
        }
        return result;

    }

    private static Request getRequest(String url, RequestBody body, CacheControl cacheControl) {
        return getDefaultRequestBuilder()
                .url(url)
                .post(body)
                .cacheControl(cacheControl)
                .build();

    }

    private static Request getRequest(String url, RequestBody body) {
        return getDefaultRequestBuilder()
                .url(url)
                .post(body)
                .build();

    }

    private static Request getRequest(String url) {
        return getDefaultRequestBuilder()
                .url(url)
                .build();

    }

    private static Request.Builder getDefaultRequestBuilder() {
        return new Request
                .Builder()
                .addHeader(ORIGIN, ANDROID_APP);
    }

    /**
     * Check if a json is valid
     *
     * @param json String to check
     * @return true if json is like a json; false if not
     */
    public static boolean isJSONValid(String json) {
        boolean valid = false;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(json);
            valid = true;
        } catch (IOException e) {
            valid = false;
        }
        return valid;
    }

    // Get a message from the URL with credentials implemented

    /**
     * Get a message from URL with credentials implemented
     *
     * @param urlPath String url to make transaction
     * @param username String username used by the client
     * @param pwd String password used by the client
     * @return Response from server (JSON with relevant data or error) well formed
     * @throws NoInternetException, WrongIdentifierException, ServerDownException
     */
    public static String getJsonWithCredentials(String urlPath, String username, String pwd) throws NoInternetException, WrongIdentifierException, ServerDownException {
        String result;
        OkHttpClient okHttpClient = HttpClientManager.getOkHttpClientWithCredentials(username, pwd);


        Response response;
        Request request = getRequest(urlPath);
        try {

            response = okHttpClient.newCall(request).execute();
            if (response.code() == ServerConstants.ERROR_CODE_401) {
                response.close();
                throw new ServerDownException(response.message());
            } else if (response.code() == ServerConstants.ERROR_CODE_PAGE_NOT_FOUND_404) {
                response.close();
                throw new WrongIdentifierException(response.message());
            }

            result = response.body().string();

            if (!isJSONValid(result)) {
                throw new WrongIdentifierException(response.message());
            }

        } catch (IOException e){
            e.printStackTrace();
            throw new NoInternetException(e.getMessage());
        }

        return result;
    }

    // send json to server to extract message, and reconnect and extract message if session has expired

    /**
     * Gets json string information, extract it and return it in the same format or with a new session for current user if needed
     *
     * @param sessionInfo User that is connected
     * @param json String json to verify and return new session info if requested
     * @param baseURL String base url to make transaction
     * @param mainURL String url of specific service to extract json
     * @param caseType String case type passed to the API client
     * @param client String client passed to the API client
     * @param appVersion String app version passed to the API client
     * @param token String push notifications token passed to the API client
     * @return Response from server (JSON with relevant data or error) well formed
     * @throws WrongCredentialsException, NoInternetException, ServerDownException
     */
    public static APIResult getJsonWithReconnect(User sessionInfo, String json, String baseURL, String mainURL, String caseType, String client,
                                                 String appVersion, String token) throws WrongCredentialsException, NoInternetException, ServerDownException {
        APIResult result = new APIResult(sessionInfo);
        String url = baseURL + mainURL;
        OkHttpClient okHttpClient = HttpClientManager.getOkHttpClient();

        Response response;
        String resp = "";
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, json);
        Request request = getRequest(url, body);
        try {
            response = okHttpClient.newCall(request).execute();
            resp = response.body().string();

        } catch (IOException e){
            e.printStackTrace();
            throw new NoInternetException(e.getMessage());
        }

        if (HttpUtil.isErrorMessage(resp)) {
            try {
                parseErrorExpiredSession(resp);
                parseErrorServerStopped(resp);
            } catch (SessionExpiredException e) {
                APIClient apiClient = new APIClient(baseURL, caseType, client, appVersion, token);
                User reconnectSession = null;
                if (sessionInfo != null) {
                    try {
                        String pswd = sessionInfo.getPassword();
                        reconnectSession = apiClient.login(sessionInfo.getUser(), sessionInfo.getPassword(), String.valueOf(sessionInfo.getWorkerID()));
                        reconnectSession.setPassword(pswd);
                        reconnectSession.setHasChangedSession(true);

                        result.setUser(reconnectSession);
                        try {
                            json = JsonBodyManager.replaceSessionInfoFromJSON(json, reconnectSession);
                            request = getRequest(url, RequestBody.create(MEDIATYPE_JSON, json));
                            response = okHttpClient.newCall(request).execute();
                            resp = response.body().string();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            throw new NoInternetException(e2.getMessage());
                        }
                    } catch (WrongCredentialsException wrongCredentialsException) {
                        throw wrongCredentialsException;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        throw new NoInternetException("" + e1.getMessage());
                    }
                }
            }
        }

        result.setStringResult(resp);
        return result;

    }

    // create post request

    /**
     * Creates an object to send to the server a specific request based on params and url
     *
     * @param urlPath String url to make transaction
     * @param params Hash table of parameters to send to the url
     * @return OkHttp Request built for server
     */
    private static Request buildPostRequest(String urlPath, HashMap<String, String> params) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }

        RequestBody body = formBuilder.build();

        return getRequest(urlPath, body, CacheControl.FORCE_NETWORK);
    }

    // check if the server returns a formatted error message

    /**
     * Check if the server returns a formatted error message
     *
     * @param json String Response received from server
     * @return Boolean
     */
    public static boolean isErrorMessage(String json) {
        boolean result = true;
        try {
            JsonObject reply = new JsonParser().parse(json).getAsJsonObject();
            if (!reply.has(ServerConstants.JSON_KEY_MSG)) {
                if (reply.has(ServerConstants.JSON_KEY_OK)) {
                    if (!reply.get(ServerConstants.JSON_KEY_OK).getAsBoolean()) {
                        return result;
                    }
                }
                result = false;
            }

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Check if the server returns an "ok" field
     *
     * @param json String Response received from server
     * @return Boolean
     */
    public static boolean isOkMessage(String json) {
        try {
            JsonObject reply = new JsonParser().parse(json).getAsJsonObject();
            if (reply.has(ServerConstants.JSON_KEY_OK)) {
                return true;
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Obtain the parsed error String message
     *
     * @param json String Response received from server
     * @return Error String
     */
    public static String getApiResponseError(String json) throws UnknownErrorException {
        try {
            JsonObject reply = new JsonParser().parse(json).getAsJsonObject();
            return reply.get(ServerConstants.JSON_KEY_ERROR).getAsString();
        } catch (Exception e) {
            throw new UnknownErrorException(e.getMessage());
        }
    }

    /**
     * Verify if JSON response is ok or not
     *
     * @param json String Response received from server
     * @return true if the response has "ok" set to true
     */
    public static boolean apiResponseIsOk(String json) {
        JsonObject reply = new JsonParser().parse(json).getAsJsonObject();
        if (reply.has(ServerConstants.JSON_KEY_OK) && reply.get(ServerConstants.JSON_KEY_OK).getAsBoolean())
            return true;
        return false;
    }

    /**
     * Parse error message too find a known message and expire the session if needed
     *
     * @param message String error message from server
     * @throws SessionExpiredException if an expiring session message was found
     */
    private static void parseErrorExpiredSession(String message) throws SessionExpiredException {
        if (message.toUpperCase().contains(ServerConstants.ERROR_MESSAGE_SESSION_EXPIRED.toUpperCase()) ||
                message.toUpperCase().contains(ServerConstants.ERROR_MESSAGE_SESSION_EXPIRED2.toUpperCase()) ||
                message.toUpperCase().contains(ServerConstants.ERROR_MESSAGE_SESSION_EXPIRED3.toUpperCase())) {
            throw new SessionExpiredException(message);
        }
    }

    /**
     * Parse error message too find a known server unavailable message
     *
     * @param message String error message from server
     * @throws ServerDownException if an server isn't working message was found
     */
    private static void parseErrorServerStopped(String message) throws ServerDownException {
        if (message.toUpperCase().contains(ServerConstants.ERROR_MESSAGE_ServerStopped.toUpperCase()) ||
                message.toUpperCase().contains(ServerConstants.ERROR_MESSAGE_ServerStopped2.toUpperCase())) {
            throw new ServerDownException(message);
        }
    }

    /**
     * Parse error message too find a known one or not and notify user about the information
     *
     * @param message String error message from server
     * @throws WrongCredentialsException if an wrong user or password message was found
     */
    private static void parseWrongCredentials(String message) throws WrongCredentialsException {
        message = message.toUpperCase();
        if (message.contains(ServerConstants.ERROR_MESSAGE_WRONG_CREDENTIALS.toUpperCase()) ||
                message.contains(ServerConstants.ERROR_MESSAGE_WRONG_CREDENTIALS2.toUpperCase()) ||
                message.contains(ServerConstants.ERROR_MESSAGE_WRONG_CREDENTIALS3.toUpperCase()) ||
                message.contains(ServerConstants.ERROR_MESSAGE_WRONG_CREDENTIALS4.toUpperCase())) {
            throw new WrongCredentialsException(ServerConstants.ERROR_MESSAGE_WRONG_CREDENTIALS);
        }
    }

    /**
     * Parse error message too find a known one or not and notify user about the information
     *
     * @param message String error message from server
     * @throws DisabledUserException if an disabled user message was found
     */
    private static void parseDisabledUser(String message) throws DisabledUserException {
        if (message.contains(ServerConstants.ERROR_MESSAGE_DISABLED_CREDENTIALS.toUpperCase())) {
            throw new DisabledUserException(ServerConstants.ERROR_MESSAGE_WRONG_CREDENTIALS);
        }
    }

    /**
     * Parse error message too find a known server message
     *
     * @param message String error message from server
     * @throws UnknownErrorException if an no known message was received or not received a message
     * @throws ServerDownException    if an server isn't working message was found
     */
    private static void parseServerError(String message) throws ServerDownException, UnknownErrorException {
        String err;
        JsonObject reply;
        try {
            reply = new JsonParser().parse(message).getAsJsonObject();
        } catch (Exception e) {
            throw new UnknownErrorException(e.getMessage());
        }
        if (reply.has(ServerConstants.JSON_KEY_OK) && !reply.get(ServerConstants.JSON_KEY_OK).getAsBoolean()) {
            err = reply.get(ServerConstants.JSON_KEY_ERROR).getAsString();
            throw new UnknownErrorException(err);
        }
        err = reply.get(ServerConstants.JSON_KEY_MSG).getAsString();
        if (err.contains(ServerConstants.ERROR_MESSAGE_SERVER_DOWN)) {
            throw new ServerDownException(err);
        }
        throw new UnknownErrorException(err);
    }

    /**
     * Parse error message too find any of our known exceptions
     *
     * @param message String error message from server
     * @throws WrongCredentialsException if an wrong user or password message was found
     * @throws UnknownErrorException     if an no known message was received or not received a message
     * @throws ServerDownException       if an server isn't working message was found
     * @throws SessionExpiredException   if an expiring session message was found
     * @throws DisabledUserException     if an disabled user message was found
     */
    public static void parseError(String message) throws WrongCredentialsException, ServerDownException, UnknownErrorException, SessionExpiredException, DisabledUserException {
        String upperMessage = message.toUpperCase();
        parseWrongCredentials(upperMessage);
        parseDisabledUser(upperMessage);
        parseErrorExpiredSession(upperMessage);
        parseServerError(message);
    }

    /**
     * Parse error message too find any of our known exceptions
     *
     * @param message String error message from server
     * @throws WrongCredentialsException if an wrong user or password message was found
     * @throws UnknownErrorException     if an no known message was received or not received a message
     * @throws ServerDownException       if an server isn't working message was found
     */
    public static void parseErrorNoExpire(String message) throws WrongCredentialsException, ServerDownException, UnknownErrorException {
        parseWrongCredentials(message.toUpperCase());
        parseServerError(message);
    }


}
