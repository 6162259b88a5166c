/*
 * Holds the fixed strings and numbers used to talk to a remote server: two full configuration
 * URLs, endpoint paths, request parameter names, JSON reply keys, server error texts and small
 * integer codes. Nothing here runs; every member is a public static final field on one class. Each
 * field is a compile-time constant, so Java copies its value into every class that reads it, and
 * after a change those classes must be recompiled or they keep the old value.
 */
package com.jalranex.boldapp.api.util;

public class ServerConstants {
    /**
     * Unlike the path constants below, which start with a slash, both configuration locations are
     * absolute URLs that end in a slash; the first uses http and the second https.
     */
    public static final String PATH_CONFIGURATION = "http://vendor.example/setup/app/";
    public static final String PATH_CONFIGURATION_ALTERNATIVE = "https://config.vendor.example/ConfigApp/";

    /**
     * Versions are kept as dotted strings, not numbers, and with differing numbers of parts: three
     * here and two on the next line.
     */
    public static final String MIN_VERSION_FOR_OFFLINECLOCKING_AND_PDFREPORT = "1.8.2";
    public static final String MIN_VERSION_TO_SHOW_EXCHANGES_AND_CLOCKINGS_NAV = "1.9";

    public static final String PATH_GET_CONFIG = "/mobile/ws/getConfig";

    /**
     * A single fixed credential pair; as constants, these values are identical in every build that
     * compiles this class.
     */
    public static final String CONFIGURATION_USER = "boldapp";
    public static final String CONFIGURATION_PASSWORD = "<CONFIGURATION_PASSWORD>";

    public static final String DEFAULT_CLIENT_CODE = "100001";

    /**
     * REPORT_YEAR and REPORT_MONT are distinct int codes, 1 and 2, so an equality test or switch
     * can tell them apart; any new report code must avoid both values.
     */
    public static final int REPORT_YEAR = 1;
    public static final int REPORT_MONT = 2;

    public static final String PATH_CANCEL_FORM = "/mobile/ws/cancelFormPV";
    public static final String PATH_APPLY_FOR_HIRE = "/mobile/ws/applyForHire";
    public static final String PATH_CANDIDATES_LIST = "/mobile/ws/candidatesList";

    public static final int CONTRACT_DOCUMENT = 3;

    public static final String PATH_IS_MOBILE_CLOCKING_ENABLED = "/mobile/ws/isMobileClockingEnabled";

    public static final String PATH_PERSONAL_DATA = "/mobile/ws/personalData";

    public static final String PATH_CHECK_MESSAGE = "/mobile/ws/checkMessage";

    public static final String PATH_REPORT_PDF = "/mobile/ws/PDFReport";
    public static final String PATH_DOWNLOAD_REPORT = "/getXLS";

    /**
     * The string value, not the constant name, is the parameter key text: PARAM_KEY_APPVERSIONCODE
     * is version and PARAM_KEY_CURRENT_WORKER_ID is idWorkerActual.
     */
    public static final String PARAM_KEY_USER = "user";
    public static final String PARAM_KEY_PASSWORD = "password";
    public static final String PARAM_KEY_CLIENT = "client";
    public static final String PARAM_KEY_DEVICE_ID = "deviceID";
    public static final String PARAM_KEY_TOKEN = "token";
    public static final String PARAM_KEY_APPVERSIONCODE = "version";
    public static final String PARAM_KEY_FILENAME = "filename";
    public static final String PARAM_KEY_CLIENT_CODE = "clientCode";
    public static final String PARAM_KEY_URLORIGIN = "urlorigin";
    public static final String PARAM_KEY_FRIENDLY_NAME = "friendlyName";
    public static final String PARAM_KEY_SESSION = "session";
    public static final String PARAM_KEY_CURRENT_WORKER_ID = "idWorkerActual";
    public static final String PARAM_KEY_CASETYPE = "casetype";

    /**
     * Keys for reading the ok flag, the message and the error from a JSON reply; the error key is
     * shortened to err in its value but not in its name.
     */
    public static final String JSON_KEY_OK = "ok";
    public static final String JSON_KEY_MSG = "msg";
    public static final String JSON_KEY_ERROR = "err";

    /**
     * PATH_AUTHENTICATE sits at the root, as does PATH_DOWNLOAD_REPORT, while most other paths sit
     * under /mobile/ws and a few under /editors/ws or /portal/ws.
     */
    public static final String PATH_AUTHENTICATE = "/authenticate";
    public static final String PATH_CHANGE_WORKER = "/mobile/ws/changeWorker";

    /**
     * PATH_REPORT, PATH_PERMISSIONS, PATH_CONTRACTS and PATH_EXCHANGES all hold /mobile/ws/report,
     * so comparing a path by value cannot tell which of the four it came from, and editing one
     * leaves the other three unchanged.
     */
    public static final String PATH_REPORT = "/mobile/ws/report";
    public static final String PATH_CALENDAR = "/mobile/ws/calendar";
    public static final String PATH_PERMISSIONS = "/mobile/ws/report";
    public static final String PATH_CONTRACTS = "/mobile/ws/report";
    public static final String PATH_EXCHANGES = "/mobile/ws/report";
    public static final String PATH_PERSONAL_COUNTERS = "/mobile/ws/personalCounters";
    public static final String PATH_NEXT_SCHEDULE_INFO = "/mobile/ws/getNextScheduleInformation";
    public static final String PATH_CLOCKINGS = "/mobile/ws/getClockingsForDay";
    public static final String PATH_SEND_SIGNATURE = "/editors/ws/DocTemplateCollection/printSignature";
    public static final String PATH_AVAILABLE_CLOCK_OPTIONS = "/mobile/ws/getAvailablesClockOptions";
    public static final String PATH_CLOCK_TIME = "/portal/ws/clockings_time";
    public static final String PATH_SEND_CLOCKING = "/mobile/ws/clockings_save";
    public static final String PATH_PHOTO = "/mobile/ws/photo";
    public static final String PATH_EXCANGE_CONFIG = "/mobile/ws/GetInterchangesWorkingMode";
    public static final String PATH_REQUEST_NEW_EXCHANGE = "/mobile/ws/requestInterchange";
    public static final String PATH_VALIDATE_EXCHANGE_REQUEST = "/mobile/ws/validateFormEmployeeI";
    public static final String PATH_REJECT_EXCHANGE_REQUEST = "/mobile/ws/denegateFormEmployeeI";
    public static final String PATH_REQUEST_PERMISSION = "/mobile/ws/requestPermission";

    /**
     * Only two permission type codes are defined, 0 and 1.
     */
    public static final int PERMISSION_TYPE_HOURS = 0;
    public static final int PERMISSION_TYPE_FULL_DAYS = 1;

    public static final String PATH_ALLOWED_PLAN_AREAS_CALENDAR = "/mobile/ws/getAllowedPlanAreasCalendar";
    public static final String PATH_PLAN_AREA_CALENDAR = "/mobile/ws/planAreaCalendar";

    public static final String PATH_DOWNLOAD_CONTRACT = "/editors/ws/pdf/download";

    /**
     * Server message texts in Spanish, grouped by condition: four for bad credentials, three for
     * an expired or missing session (two of them coded identifiers rather than sentences), three
     * for an unavailable server, and one for a user without access.
     */
    public static final String ERROR_MESSAGE_WRONG_CREDENTIALS = "El usuario o la contraseña no son válidos";
    public static final String ERROR_MESSAGE_WRONG_CREDENTIALS2 = "Contraseña no válida";
    public static final String ERROR_MESSAGE_WRONG_CREDENTIALS3 = "Login no válido";
    public static final String ERROR_MESSAGE_WRONG_CREDENTIALS4 = "Credenciales inválidas";
    public static final String ERROR_MESSAGE_SESSION_EXPIRED = "Su sesión había caducado";
    public static final String ERROR_MESSAGE_SESSION_EXPIRED2 = "E_00013_SESIONCADUCADA";
    public static final String ERROR_MESSAGE_SESSION_EXPIRED3 = "E_00014_SESIONINEXISTENTE";
    public static final String ERROR_MESSAGE_ServerStopped = "Service Unavailable";
    public static final String ERROR_MESSAGE_ServerStopped2 = "Servicio no disponible";
    public static final String ERROR_MESSAGE_SERVER_DOWN = "servidor no disponible";
    public static final String ERROR_MESSAGE_DISABLED_CREDENTIALS = "El usuario no tiene acceso a la aplicación";
    public static final String SUPERUSER_NAME = "superadmin";
    /**
     * Standard HTTP status codes: 404 is Not Found and 401 is Unauthorized.
     */
    public static final int ERROR_CODE_PAGE_NOT_FOUND_404 = 404;
    public static final int ERROR_CODE_401 = 401;

    public static final String DEFAULT_DEVICE_ID = "BOLDApp";

    /**
     * Two distinct screen codes, starting at zero.
     */
    public static final int SCREEN_CALENDAR = 0;
    public static final int SCREEN_CLOCKINGS = 1;
}
