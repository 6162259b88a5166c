/*
 * Builds the JSON request bodies that the client posts to the server, and rewrites the session
 * inside a body that has already been built. Every builder but the contract signature one starts
 * with the User, serialized by the shared Jackson mapper under sessionInfo, and then appends its
 * own fields by string concatenation, passing free text through escape().
 * HttpUtil.getJsonWithReconnect uses replaceSessionInfoFromJSON to put a fresh session into a body
 * after it logs in again.
 */
package com.jalranex.boldapp.api.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.contracts.SignatureApiBean;

/**
 * Class that deals with all JSON operations (read, write...)
 */
public class JsonBodyManager {

    /**
     * One mapper serves every method here: it serializes sessionInfo, escapes free text and
     * supports the session swap, and nothing reassigns it.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    // Escapes free text so it can be placed inside a JSON string literal
    private static String escape(String value) throws JsonProcessingException {
        // A null value becomes empty text, so a null note or comment is sent as an empty string
        // rather than as JSON null.
        if (value == null) {
            return "";
        }
        // Jackson writes a full JSON string literal with quotes, backslashes and control
        // characters escaped, and cutting the first and last character drops the outer quotes,
        // which callers add themselves. For example, say "hi" becomes "say \"hi\"" and then say
        // \"hi\".
        String quoted = mapper.writeValueAsString(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Longitude goes to geoloc_x, latitude goes to geoloc_y, and geoloc_Z is always 0. Numbers use
     * Java's default toString, so 0.00001 prints as 1.0E-5, which is still a JSON number. Only
     * notes is escaped; terminalId and clientTime go between quotes exactly as passed.
     */
    public static String getJsonBodyForSendNewClocking(User sessionInfo, String terminalId, double latitude, double longitude, float accuracy, String notes,
                                                       int idType, boolean isOffline, String clientTime) throws JsonProcessingException {

        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"idTerm\":\""+ terminalId +
                "\",\"geoloc_x\":"+longitude +
                ",\"geoloc_y\":"+latitude +
                ",\"geoloc_Z\":"+ 0 +
                ",\"geoloc_ACC\":"+accuracy +
                ",\"notes\":\""+ escape(notes) +
                "\",\"idType\":"+ idType +
                ",\"clientTime\":\""+ clientTime +"\"";
        // The object stays open until here so the isOffLine flag can be appended; when isOffline
        // is false the key is absent rather than sent as false.
        if(isOffline)
            body += ",\"isOffLine\":true}";
        else
            body += "}";
        return body;
    }

    public static String getJSONBodyForDates(User sessionInfo, String dateFrom, String dateTo) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"dtFrom\":\""+ dateFrom +
                "\",\"dtTo\":\""+ dateTo +
                "\"}";
        return body;
    }

    /**
     * Holds only the session; Jackson writes a null sessionInfo as "sessionInfo":null.
     */
    public static String getJSONBody(User sessionInfo) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                "}";
        return body;
    }

    /**
     * The page bounds are bare numbers and the report name is fixed, so callers choose only the
     * range. The messages, exchanges and contracts list builders repeat this shape with their own
     * report names.
     */
    public static String getJSONBodyForPermissionsList(User sessionInfo, int pPageIni, int pPageEnd) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"sReportName\":\"AppFormPermissionListPending\",\"pPageIni\":"+ pPageIni +
                ",\"pPageEnd\":" + pPageEnd +"}";
        return body;
    }

    public static String getJSONBodyForMessagesList(User sessionInfo, int pPageIni, int pPageEnd) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"sReportName\":\"AppMessageList\",\"pPageIni\":"+ pPageIni +
                ",\"pPageEnd\":" + pPageEnd +"}";
        return body;
    }

    public static String getJSONBodyForAvailablePermissions(User sessionInfo) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"sReportName\":\"AppPublicPermissionList\"}";
        return body;
    }

    /**
     * idIncidence is a bare number, the two date strings are copied between quotes unescaped, and
     * only employeeComments goes through escape().
     */
    public static String getJSONBodyForRequestPermission(User sessionInfo, int idIncidence, String iniDateStr,
                                                         String endDateStr, String employeeComments) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"idIncidence\":" + idIncidence +
                ",\"iniDatestr\":\"" + iniDateStr+
                "\",\"endDatestr\":\"" + endDateStr +
                "\",\"employeeComments\":\"" + escape(employeeComments) +"\"}";
        return body;
    }

    public static String getJSONBodyForPersonalCounters(User sessionInfo, int year)
            throws JsonProcessingException {
        // The year is quoted, so it reaches the server as a JSON string: year 7 is sent as
        // "iYear":"7".
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"iYear\":\"" + year +
                "\"}";
        return body;
    }

    /**
     * filter is escaped as free text, while date is copied between quotes unchanged.
     */
    public static String getJSONBodyForCandidatesList(User sessionInfo, String filter, String date)
            throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"filter\":\"" + escape(filter) +
                "\",\"date\":\"" + date +
                "\"}";
        return body;
    }

    public static String getJSONBodyForExchangesList(User sessionInfo, int pPageIni, int pPageEnd) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"sReportName\":\"AppFormInterchangeListPending\",\"pPageIni\":"+ pPageIni +
                ",\"pPageEnd\":" + pPageEnd +"}";
        return body;
    }

    public static String getJSONBodyForValidateAndRejectExchange(User sessionInfo, int idForm)
            throws JsonProcessingException {
        // idForm is sent as a quoted string, and observaciones is always empty in this body.
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"idForm\":\"" + idForm +"\",\"observaciones\":\"\"}";
        return body;
    }

    /**
     * The four period strings are copied as given and only observations is escaped;
     * idSecondEmployee and interchangeWithReturn are bare numbers.
     */
    public static String getJSONBodyForNewExchangeRequest(User sessionInfo, int idSecondEmployee,
                                                          int interchangeWithReturn,
                                                          String iniDirect, String endDirect, String iniInvers,
                                                          String endInvers, String observations) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"idSecondEmployee\":" +idSecondEmployee+
                ",\"interchangeWithReturn\":"+interchangeWithReturn +
                ",\"iniDirect\":\"" +iniDirect+
                "\",\"endDirect\":\"" +endDirect+
                "\",\"iniInvers\":\"" +iniInvers+
                "\",\"endInvers\":\"" +endInvers+
                "\",\"observaciones\":\"" + escape(observations) +
                "\"}";
        return body;
    }

    public static String getJsonBodyForClockings(User sessionInfo, String dtDay) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"dtDay\":\""+ dtDay +"\"}";
        return body;
    }

    public static String getJsonBodyForAvailablesClockOptions(User sessionInfo, String dtDateTime)
            throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"dtDateTime\":\""+ dtDateTime +"\"}";
        return body;
    }

    public static String getJsonBodyForAllowedPlanAreasCalendar(User sessionInfo, String date)
            throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"date\":\""+ date +"\"}";
        return body;
    }

    /**
     * idForm is quoted here too, so form 42 is sent as "idForm":"42".
     */
    public static String getJSONBodyToCancelForm(User sessionInfo, int idForm) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"idForm\":\"" + idForm +"\"}";
        return body;
    }

    public static String replaceSessionInfoFromJSON(String json, User newSession) throws JsonProcessingException {
        // The body must parse as a JSON object; text that is not JSON, or a JSON array, makes Gson
        // throw here.
        JsonObject jObject = new JsonParser().parse(json).getAsJsonObject();
        // The new session is serialized the same way as in the builders and then re-read with
        // Gson, so it is inserted as an object rather than as quoted text.
        JsonObject newSessionJSON = new JsonParser().parse(mapper.writeValueAsString(newSession)).getAsJsonObject();
        // A body without sessionInfo comes back with no session added. Removing and then adding
        // the key moves sessionInfo to the end, because Gson keeps members in insertion order; the
        // other fields keep their content.
        if (jObject.has("sessionInfo")) {
            jObject.remove("sessionInfo");
            jObject.add("sessionInfo", newSessionJSON);
        }
        return jObject.toString();
    }

    public static String getJsonBodyForPlanAreaCalendar(User sessionInfo, String dtFrom, int idPlanArea)
            throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"dtFrom\":\""+ dtFrom +
                "\",\"idPlanArea\":" + idPlanArea +"}";
        return body;
    }

    /**
     * idHire is quoted as a string, while apply is a bare JSON boolean.
     */
    public static String getJsonBodyForApplyForHire(User sessionInfo, int idHire, boolean apply) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"idHire\":\""+ idHire +
                "\",\"apply\":" + apply +"}";
        return body;
    }

    /**
     * sessionInfo must not be null, because its worker ID is read directly for idWorker. The theme
     * is always gps and the report code is a bare number.
     */
    public static String getJsonBodyForPdfReport(User sessionInfo, String dtFrom, String dtTo,
                                                 int reportCode) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"dateFrom\":\""+ dtFrom +
                "\",\"dateTo\":\"" + dtTo +
                "\",\"theme\":\""+ "gps"+
                "\",\"pdfReportCode\":" + reportCode +
                ",\"idWorker\":\"" + sessionInfo.getWorkerID() + "\"" + "}";
        return body;
    }

    /**
     * Both values are quoted, so viewed reaches the server as the string "true" or "false", not as
     * a JSON boolean.
     */
    public static String getJsonBodyToCheckMessage(User sessionInfo, int idMessage, boolean viewed)
            throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"idMessage\":\""+ idMessage +
                "\",\"viewed\":\"" + viewed +
                "\"}";
        return body;
    }

    public static String getJsonBodyForContracts(User sessionInfo, int pPageIni, int pPageEnd) throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"sReportName\":\"AppContractWorkerForWorkerList\",\"pPageIni\":"+ pPageIni +
                ",\"pPageEnd\":" + pPageEnd +"}";
        return body;
    }

    public static String getJsonBodyForContractPdf(User sessionInfo, int contextCWID)
            throws JsonProcessingException {
        // The report code comes from ServerConstants.CONTRACT_DOCUMENT rather than from the
        // caller, and workerID is read from the session, which therefore must not be null.
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"contextCWID\":"+ contextCWID +
                ",\"pdfReportCode\":" + ServerConstants.CONTRACT_DOCUMENT +
                ",\"workerID\":\"" + sessionInfo.getWorkerID() +
                "\"}";
        return body;
    }

    public static String getJsonBodyToChangeWorkerId(User sessionInfo, int idWorkerChange)
            throws JsonProcessingException {
        String body = "{\"sessionInfo\":" + mapper.writeValueAsString(sessionInfo)+
                ",\"idSelectedWorker\":"+ idWorkerChange +"}";
        return body;
    }

    public static String getJsonBodyForSendContractSignature(User session, int contextCWID,
                                                               int SMSCode, String signatureBase64)
            throws JsonProcessingException {
        // This builder fills a SignatureApiBean and lets its toJson() produce the text. workerID
        // is copied from the session, so session must not be null.
        SignatureApiBean signatureApiBean = new SignatureApiBean();
        signatureApiBean.sessionInfo = session;
        signatureApiBean.workerID = session.getWorkerID();
        signatureApiBean.contextCWID = contextCWID;
        signatureApiBean.SMSCode = SMSCode;
        signatureApiBean.signatureBase64 = signatureBase64;
        return signatureApiBean.toJson();
    }

}
