package com.jalranex.boldapp.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalranex.boldapp.api.bean.APIResult;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.jalranex.boldapp.api.bean.clockings.ClockingList;
import com.jalranex.boldapp.api.bean.clockings.ClockingOptionList;
import com.jalranex.boldapp.api.bean.clockings.Schedule;
import com.jalranex.boldapp.api.bean.configuration.Configuration;
import com.jalranex.boldapp.api.bean.contracts.ContractPdfFile;
import com.jalranex.boldapp.api.bean.contracts.ContractsList;
import com.jalranex.boldapp.api.bean.exchange.ExchangeList;
import com.jalranex.boldapp.api.bean.message.MessageList;
import com.jalranex.boldapp.api.bean.permission.AvailablePermission;
import com.jalranex.boldapp.api.bean.permission.PermissionsList;
import com.jalranex.boldapp.api.bean.permission.PersonalCountesrList;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.SessionExpiredException;
import com.jalranex.boldapp.api.exception.UnknownErrorException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;
import com.jalranex.boldapp.api.exception.WrongIdentifierException;
import com.jalranex.boldapp.api.util.DateUtils;
import com.jalranex.boldapp.api.util.GetConfigUtil;
import com.jalranex.boldapp.api.util.HttpUtil;
import com.jalranex.boldapp.api.util.JsonBodyManager;
import com.jalranex.boldapp.api.util.ServerConstants;

import org.joda.time.DateTime;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Client of the server API. Replies are JSON: {"ok":true,"msg":payload} on success, and
 * {"ok":false,"err":text} or {"msg":text} on error. Each call keeps in {@link #myUser} the session
 * it ended with (a new one when the call had to log in again).
 */
public class APIClient {

    // Reads payloads into beans by their field names (the names Gson also uses to store them).
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private final String baseUrl;
    private final String caseType;
    private final String client;
    private final String appVersion;
    private final String token;

    public User myUser;

    /**
     * @param baseUrl    server address, without a trailing '/'
     * @param caseType   case type sent on login (the configuration's casetype)
     * @param client     client sent on login (the configuration's client)
     * @param appVersion app version sent on login
     * @param token      push notifications token sent on login
     */
    public APIClient(String baseUrl, String caseType, String client, String appVersion, String token) {
        this.baseUrl = baseUrl;
        this.caseType = caseType;
        this.client = client;
        this.appVersion = appVersion;
        this.token = token;
    }

    public String getCurrentToken() {
        return token;
    }

    // ---------------------------------------------------------------------------------------
    // Login and configuration
    // ---------------------------------------------------------------------------------------

    /**
     * Logs in with this client's case type and client. Returns the user and its new session.
     */
    public User login(String user, String password) throws WrongCredentialsException, DisabledUserException,
            ServerDownException, NoInternetException, UnknownErrorException, IOException {
        return login(user, password, caseType, client, null);
    }

    /**
     * Logs in again as the given worker (used to renew an expired session).
     */
    public User login(String user, String password, String workerId) throws WrongCredentialsException,
            DisabledUserException, ServerDownException, NoInternetException, UnknownErrorException, IOException {
        return login(user, password, caseType, client, workerId);
    }

    /**
     * Logs in with the case type and client of a configuration.
     */
    public User login(String user, String password, String caseType, String client) throws WrongCredentialsException,
            DisabledUserException, ServerDownException, NoInternetException, UnknownErrorException, IOException {
        return login(user, password, caseType, client, null);
    }

    private User login(String user, String password, String caseType, String client, String workerId)
            throws WrongCredentialsException, DisabledUserException, ServerDownException, NoInternetException,
            UnknownErrorException, IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(ServerConstants.PARAM_KEY_USER, user);
        params.put(ServerConstants.PARAM_KEY_PASSWORD, password);
        params.put(ServerConstants.PARAM_KEY_CASETYPE, caseType != null ? caseType : "");
        params.put(ServerConstants.PARAM_KEY_CLIENT, client != null ? client : "");
        params.put(ServerConstants.PARAM_KEY_DEVICE_ID, ServerConstants.DEFAULT_DEVICE_ID);
        params.put(ServerConstants.PARAM_KEY_TOKEN, token != null ? token : "");
        params.put(ServerConstants.PARAM_KEY_APPVERSIONCODE, appVersion != null ? appVersion : "");
        if (workerId != null) {
            params.put(ServerConstants.PARAM_KEY_CURRENT_WORKER_ID, workerId);
        }
        String resp = HttpUtil.getJsonFromServer(baseUrl + ServerConstants.PATH_AUTHENTICATE, params);
        checkReply(resp);
        myUser = MAPPER.treeToValue(msgNode(resp), User.class);
        return myUser;
    }

    /**
     * Downloads the configuration of a client identifier from the configuration server. The reply
     * is the configuration object itself.
     */
    public Configuration getConfiguration(String identifier) throws IOException, NoInternetException,
            ServerDownException, WrongIdentifierException {
        return readConfiguration(ServerConstants.PATH_CONFIGURATION + identifier);
    }

    /**
     * Same as {@link #getConfiguration(String)} from the alternative configuration server.
     */
    public Configuration getConfigurationAlternative(String identifier) throws IOException, NoInternetException,
            ServerDownException, WrongIdentifierException {
        return readConfiguration(ServerConstants.PATH_CONFIGURATION_ALTERNATIVE + identifier);
    }

    private Configuration readConfiguration(String url) throws IOException, NoInternetException,
            ServerDownException, WrongIdentifierException {
        String json = HttpUtil.getJsonWithCredentials(url, ServerConstants.CONFIGURATION_USER,
                ServerConstants.CONFIGURATION_PASSWORD);
        return MAPPER.readValue(json, Configuration.class);
    }

    // ---------------------------------------------------------------------------------------
    // Menu options and worker
    // ---------------------------------------------------------------------------------------

    /**
     * Server switches for the menu: payload {"isMobileClockingEnabled":bool,"showAppInterchange":bool}.
     */
    public GetConfigUtil isGetConfig(User user) throws NoInternetException, WrongCredentialsException,
            ServerDownException, JsonProcessingException {
        String resp = checkReplyOrFail(post(user, ServerConstants.PATH_GET_CONFIG, JsonBodyManager.getJSONBody(user)));
        JsonNode msg = msgNode(resp);
        return new GetConfigUtil(msg.path("isMobileClockingEnabled").asBoolean(),
                msg.path("showAppInterchange").asBoolean());
    }

    /**
     * Whether mobile clockings are enabled (servers older than 1.9): payload true/false.
     */
    public boolean isClockingsEnabled(User user) throws NoInternetException, WrongCredentialsException,
            ServerDownException, JsonProcessingException {
        String resp = checkReplyOrFail(post(user, ServerConstants.PATH_IS_MOBILE_CLOCKING_ENABLED,
                JsonBodyManager.getJSONBody(user)));
        return msgNode(resp).asBoolean();
    }

    /**
     * Changes the worker the user acts as. Returns the user with its new session (payload: the
     * user), keeping the password of the given one.
     */
    public User requestChangeWorkerId(User user, int idWorkerChange) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_CHANGE_WORKER,
                JsonBodyManager.getJsonBodyToChangeWorkerId(user, idWorkerChange)));
        User updated = MAPPER.treeToValue(msgNode(resp), User.class);
        updated.setPassword(user.getPassword());
        myUser = updated;
        return updated;
    }

    // ---------------------------------------------------------------------------------------
    // Calendar
    // ---------------------------------------------------------------------------------------

    /**
     * Calendar events between two dates (payload: array of CalendarEvent), grouped by their day
     * key "yyyy-MM-dd".
     */
    public HashMap<String, List<CalendarEvent>> getCalendarEventsMap(User user, DateTime dateFrom, DateTime dateTo)
            throws NoInternetException, WrongCredentialsException, DisabledUserException, ServerDownException,
            UnknownErrorException, JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_CALENDAR, JsonBodyManager.getJSONBodyForDates(user,
                DateUtils.getISOFormattedDate(dateFrom), DateUtils.getISOFormattedDate(dateTo))));
        CalendarEvent[] events = MAPPER.treeToValue(msgNode(resp), CalendarEvent[].class);
        HashMap<String, List<CalendarEvent>> map = new HashMap<>();
        for (CalendarEvent event : events) {
            String key = DateUtils.getYearMonthDay(new DateTime(event.getDate()));
            List<CalendarEvent> dayEvents = map.get(key);
            if (dayEvents == null) {
                dayEvents = new ArrayList<>();
                map.put(key, dayEvents);
            }
            dayEvents.add(event);
        }
        return map;
    }

    /**
     * Allowed plan areas of the team calendar on a date: payload array, returned as is.
     */
    public JsonArray getAllowedPlanAreasCalendar(User user, String date) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_ALLOWED_PLAN_AREAS_CALENDAR,
                JsonBodyManager.getJsonBodyForAllowedPlanAreasCalendar(user, date)));
        return msgElement(resp).getAsJsonArray();
    }

    /**
     * Team calendar of a plan area from a date: payload returned as is.
     */
    public JsonElement getPlanAreaCalendar(User user, String dtFrom, int idPlanArea) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_PLAN_AREA_CALENDAR,
                JsonBodyManager.getJsonBodyForPlanAreaCalendar(user, dtFrom, idPlanArea)));
        return msgElement(resp);
    }

    // ---------------------------------------------------------------------------------------
    // Permissions
    // ---------------------------------------------------------------------------------------

    /**
     * The user's permissions, rows pageIni to pageEnd (payload: array of Permission).
     */
    public PermissionsList getPermissionsList(User user, int pageIni, int pageEnd) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_PERMISSIONS,
                JsonBodyManager.getJSONBodyForPermissionsList(user, pageIni, pageEnd)));
        return MAPPER.treeToValue(msgNode(resp), PermissionsList.class);
    }

    /**
     * Permission types the user may request (payload: array of AvailablePermission).
     */
    public List<AvailablePermission> getAvailablePermissions(User user) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_REPORT,
                JsonBodyManager.getJSONBodyForAvailablePermissions(user)));
        List<AvailablePermission> list = new ArrayList<>();
        for (AvailablePermission permission : MAPPER.treeToValue(msgNode(resp), AvailablePermission[].class)) {
            list.add(permission);
        }
        return list;
    }

    /**
     * Requests a permission. Returns the server's raw reply ({"ok":true,...} or {"ok":false,"err":...}).
     */
    public String requestPermission(User user, int idIncidence, String iniDateStr, String endDateStr,
                                    String comments) throws NoInternetException, WrongCredentialsException,
            ServerDownException, JsonProcessingException {
        return rawReply(post(user, ServerConstants.PATH_REQUEST_PERMISSION,
                JsonBodyManager.getJSONBodyForRequestPermission(user, idIncidence, iniDateStr, endDateStr, comments)));
    }

    /**
     * Cancels a pending form (permission). Returns the server's raw reply.
     */
    public String cancelForm(User user, int idForm) throws NoInternetException, WrongCredentialsException,
            ServerDownException, JsonProcessingException {
        return rawReply(post(user, ServerConstants.PATH_CANCEL_FORM, JsonBodyManager.getJSONBodyToCancelForm(user, idForm)));
    }

    /**
     * Personal counters of a year (payload: array of PersonalCounter).
     */
    public PersonalCountesrList getPersonalCounters(User user, int year) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_PERSONAL_COUNTERS,
                JsonBodyManager.getJSONBodyForPersonalCounters(user, year)));
        return MAPPER.treeToValue(msgNode(resp), PersonalCountesrList.class);
    }

    // ---------------------------------------------------------------------------------------
    // Exchanges
    // ---------------------------------------------------------------------------------------

    /**
     * The user's exchanges, rows pageIni to pageEnd (payload: array of Exchange).
     */
    public ExchangeList getExchangesList(User user, int pageIni, int pageEnd) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_EXCHANGES,
                JsonBodyManager.getJSONBodyForExchangesList(user, pageIni, pageEnd)));
        return MAPPER.treeToValue(msgNode(resp), ExchangeList.class);
    }

    /**
     * Exchanges working mode of the server: payload returned as is.
     */
    public JsonElement getExchangeConfig(User user) throws NoInternetException, WrongCredentialsException,
            DisabledUserException, ServerDownException, UnknownErrorException, JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_EXCANGE_CONFIG, JsonBodyManager.getJSONBody(user)));
        return msgElement(resp);
    }

    /**
     * Workers that may take an exchange on a date, filtered by name: payload array, returned as is.
     */
    public JsonArray getCandidatesList(User user, String filter, String date) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_CANDIDATES_LIST,
                JsonBodyManager.getJSONBodyForCandidatesList(user, filter, date)));
        return msgElement(resp).getAsJsonArray();
    }

    /**
     * Requests a new exchange with another worker. Returns the server's raw reply.
     */
    public String requestNewExchange(User user, int idSecondEmployee, int interchangeWithReturn, String iniDirect,
                                     String endDirect, String iniInvers, String endInvers, String observations)
            throws NoInternetException, WrongCredentialsException, ServerDownException, JsonProcessingException {
        return rawReply(post(user, ServerConstants.PATH_REQUEST_NEW_EXCHANGE,
                JsonBodyManager.getJSONBodyForNewExchangeRequest(user, idSecondEmployee, interchangeWithReturn,
                        iniDirect, endDirect, iniInvers, endInvers, observations)));
    }

    // ---------------------------------------------------------------------------------------
    // Profile
    // ---------------------------------------------------------------------------------------

    /**
     * The user's personal data: payload returned as is.
     */
    public JsonElement getPersonalData(User user) throws NoInternetException, WrongCredentialsException,
            DisabledUserException, ServerDownException, UnknownErrorException, JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_PERSONAL_DATA, JsonBodyManager.getJSONBody(user)));
        return msgElement(resp);
    }

    // ---------------------------------------------------------------------------------------
    // Clockings
    // ---------------------------------------------------------------------------------------

    /**
     * Clocking options available at a date and time (payload: array of ClockingOption).
     */
    public ClockingOptionList getAvailablesClockOptions(User user, String dtDateTime) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_AVAILABLE_CLOCK_OPTIONS,
                JsonBodyManager.getJsonBodyForAvailablesClockOptions(user, dtDateTime)));
        return MAPPER.treeToValue(msgNode(resp), ClockingOptionList.class);
    }

    /**
     * The server's current time for clockings (payload: text). Needs no session.
     */
    public String getClokTime() throws NoInternetException, WrongCredentialsException, DisabledUserException,
            ServerDownException, UnknownErrorException, JsonProcessingException {
        String resp = checkReply(HttpUtil.getJsonWithReconnect(null, "{}", baseUrl, ServerConstants.PATH_CLOCK_TIME,
                caseType, client, appVersion, token));
        return msgNode(resp).asText();
    }

    /**
     * Clockings of one day (payload: array of Clocking).
     */
    public ClockingList getClockingsForDay(User user, String dtDay) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_CLOCKINGS, JsonBodyManager.getJsonBodyForClockings(user, dtDay)));
        return MAPPER.treeToValue(msgNode(resp), ClockingList.class);
    }

    /**
     * The worker's next schedule (payload: Schedule).
     */
    public Schedule getNextScheduleInfo(User user) throws NoInternetException, WrongCredentialsException,
            DisabledUserException, ServerDownException, UnknownErrorException, JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_NEXT_SCHEDULE_INFO, JsonBodyManager.getJSONBody(user)));
        return MAPPER.treeToValue(msgNode(resp), Schedule.class);
    }

    /**
     * Sends a clocking. Returns the server's raw reply.
     */
    public String sendNewClocking(User user, String terminalId, double latitude, double longitude, float accuracy,
                                  String notes, int idType, boolean isOffline, String clientTime)
            throws NoInternetException, WrongCredentialsException, ServerDownException, JsonProcessingException {
        return rawReply(post(user, ServerConstants.PATH_SEND_CLOCKING, JsonBodyManager.getJsonBodyForSendNewClocking(
                user, terminalId, latitude, longitude, accuracy, notes, idType, isOffline, clientTime)));
    }

    // ---------------------------------------------------------------------------------------
    // PDF reports
    // ---------------------------------------------------------------------------------------

    /**
     * Has the server build the year calendar PDF; returns its file name (payload: text).
     */
    public String getCalendarReportFileName(User user, String dateFrom, String dateTo) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        return getReportFileName(user, dateFrom, dateTo, ServerConstants.REPORT_YEAR);
    }

    /**
     * Has the server build the monthly clockings PDF; returns its file name (payload: text).
     */
    public String getClockingsReportFileName(User user, String dateFrom, String dateTo) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        return getReportFileName(user, dateFrom, dateTo, ServerConstants.REPORT_MONT);
    }

    private String getReportFileName(User user, String dateFrom, String dateTo, int reportCode)
            throws NoInternetException, WrongCredentialsException, DisabledUserException, ServerDownException,
            UnknownErrorException, JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_REPORT_PDF,
                JsonBodyManager.getJsonBodyForPdfReport(user, dateFrom, dateTo, reportCode)));
        return msgNode(resp).asText();
    }

    /**
     * Download address of a PDF report built by the server.
     */
    public String getPdfReportUrl(User user, String fileName, String friendlyName) {
        return baseUrl + ServerConstants.PATH_DOWNLOAD_REPORT + "?" + downloadParams(user, fileName, friendlyName);
    }

    // ---------------------------------------------------------------------------------------
    // Contracts
    // ---------------------------------------------------------------------------------------

    /**
     * The worker's contracts, rows pageIni to pageEnd (payload: array of Contract).
     */
    public ContractsList getContracts(User user, int pageIni, int pageEnd) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_CONTRACTS,
                JsonBodyManager.getJsonBodyForContracts(user, pageIni, pageEnd)));
        return MAPPER.treeToValue(msgNode(resp), ContractsList.class);
    }

    /**
     * Has the server build a contract's PDF; returns its names (payload: ContractPdfFile).
     */
    public ContractPdfFile getContractPdfFileName(User user, int contextCWID) throws NoInternetException,
            WrongCredentialsException, DisabledUserException, ServerDownException, UnknownErrorException,
            JsonProcessingException {
        String resp = checkReply(post(user, ServerConstants.PATH_REPORT_PDF,
                JsonBodyManager.getJsonBodyForContractPdf(user, contextCWID)));
        return MAPPER.treeToValue(msgNode(resp), ContractPdfFile.class);
    }

    /**
     * Download address of a contract PDF built by the server.
     */
    public String getContractPdfUrl(User user, String tempFileName, String targetFileName, int contextCWID) {
        return baseUrl + ServerConstants.PATH_DOWNLOAD_CONTRACT + "?" + downloadParams(user, tempFileName, targetFileName);
    }

    /**
     * Sends a contract signature with its SMS code. Returns the server's raw reply.
     */
    public String sendContractSignature(User user, int contextCWID, int smsCode, String signatureBase64)
            throws NoInternetException, WrongCredentialsException, ServerDownException, JsonProcessingException {
        return rawReply(post(user, ServerConstants.PATH_SEND_SIGNATURE,
                JsonBodyManager.getJsonBodyForSendContractSignature(user, contextCWID, smsCode, signatureBase64)));
    }

    // ---------------------------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------------------------

    /**
     * The user's messages, rows pageIni to pageEnd (payload: array of Message). The last three
     * arguments are the case type, client and app version to log in with if the session has to
     * be renewed.
     */
    public MessageList getMessageList(User user, int pageIni, int pageEnd, String caseType, String client,
                                      String appVersion) throws NoInternetException, WrongCredentialsException,
            DisabledUserException, ServerDownException, UnknownErrorException, JsonProcessingException {
        APIResult result = HttpUtil.getJsonWithReconnect(user,
                JsonBodyManager.getJSONBodyForMessagesList(user, pageIni, pageEnd), baseUrl,
                ServerConstants.PATH_REPORT, caseType, client, appVersion, token);
        myUser = result.getUser();
        String resp = checkReply(result.getStringResult());
        return MAPPER.treeToValue(msgNode(resp), MessageList.class);
    }

    /**
     * Marks a message as viewed or not. Returns the server's raw reply.
     */
    public String checkMessage(User user, int idMessage, boolean viewed) throws NoInternetException,
            WrongCredentialsException, ServerDownException, JsonProcessingException {
        return rawReply(post(user, ServerConstants.PATH_CHECK_MESSAGE,
                JsonBodyManager.getJsonBodyToCheckMessage(user, idMessage, viewed)));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    // Posts a body, renewing the session if it expired; the session used is kept in myUser.
    private APIResult post(User user, String path, String body) throws NoInternetException,
            WrongCredentialsException, ServerDownException {
        APIResult result = HttpUtil.getJsonWithReconnect(user, body, baseUrl, path, caseType, client, appVersion, token);
        myUser = result.getUser();
        return result;
    }

    private String rawReply(APIResult result) {
        return result.getStringResult();
    }

    private String checkReply(APIResult result) throws WrongCredentialsException, DisabledUserException,
            ServerDownException, UnknownErrorException {
        return checkReply(result.getStringResult());
    }

    // Error replies become exceptions. A session still expired after the renewal is an unknown error.
    private static String checkReply(String resp) throws WrongCredentialsException, DisabledUserException,
            ServerDownException, UnknownErrorException {
        if (HttpUtil.isErrorMessage(resp) && !isOk(resp)) {
            try {
                HttpUtil.parseError(resp);
            } catch (SessionExpiredException e) {
                throw new UnknownErrorException(e.getMessage());
            }
        }
        return resp;
    }

    // For calls whose callers take only connection, credential and server errors.
    private static String checkReplyOrFail(APIResult result) throws WrongCredentialsException, ServerDownException {
        try {
            return checkReply(result.getStringResult());
        } catch (DisabledUserException | UnknownErrorException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static boolean isOk(String resp) {
        try {
            return HttpUtil.apiResponseIsOk(resp);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonNode msgNode(String resp) throws JsonProcessingException {
        return MAPPER.readTree(resp).path(ServerConstants.JSON_KEY_MSG);
    }

    private static JsonElement msgElement(String resp) {
        return new JsonParser().parse(resp).getAsJsonObject().get(ServerConstants.JSON_KEY_MSG);
    }

    private static String downloadParams(User user, String fileName, String friendlyName) {
        return ServerConstants.PARAM_KEY_FILENAME + "=" + encode(fileName)
                + "&" + ServerConstants.PARAM_KEY_FRIENDLY_NAME + "=" + encode(friendlyName)
                + "&" + ServerConstants.PARAM_KEY_SESSION + "=" + encode(user != null ? user.getSession() : null);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
