/*
 * Holds the client configuration in private fields that expose only getters. isValid is its single
 * check and passes only when serverURL is non-null and non-empty. Switches and mainScreen that are
 * never set keep Java's defaults, false and 0.
 */
package com.jalranex.boldapp.api.bean.configuration;

/**
 * Client configuration downloaded from the configuration server: server URL, look and menu switches.
 */
public class Configuration {
    /**
     * isValid checks only whether this is present, not its form, so even "x" counts as valid.
     */
    private String serverURL;
    /**
     * casetype and client are passed unchanged to the API login by Host.login, together with the
     * user's nick and password.
     */
    private String casetype;
    private String client;
    private int mainScreen;
    private String bgColor;
    private String navColor;
    private String loginImage;
    private String menuImage;
    private String menuImageDown;
    private boolean showPermissions;
    private boolean showInterchanges;
    private boolean showMessages;
    private boolean yearCalendarReportEnabled;
    private boolean monthlyReportEnabled;
    private boolean teamCalendarEnabled;
    private boolean contractListEnabled;
    private boolean contractSignWithCameraEnabled;
    private String recoveryPasswordURL;

    public String getServerURL() {
        return serverURL;
    }

    public String getCasetype() {
        return casetype;
    }

    public String getClient() {
        return client;
    }

    public int getMainScreen() {
        return mainScreen;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getNavColor() {
        return navColor;
    }

    public String getLoginImage() {
        return loginImage;
    }

    public String getMenuImage() {
        return menuImage;
    }

    public String getMenuImageDown() {
        return menuImageDown;
    }

    public boolean isShowPermissions() {
        return showPermissions;
    }

    public boolean isShowInterchanges() {
        return showInterchanges;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public boolean isYearCalendarReportEnabled() {
        return yearCalendarReportEnabled;
    }

    public boolean isMonthlyReportEnabled() {
        return monthlyReportEnabled;
    }

    public boolean isTeamCalendarEnabled() {
        return teamCalendarEnabled;
    }

    public boolean isContractListEnabled() {
        return contractListEnabled;
    }

    public boolean isContractSignWithCameraEnabled() {
        return contractSignWithCameraEnabled;
    }

    public String getRecoveryPasswordURL() {
        return recoveryPasswordURL;
    }

    /**
     * A configuration is usable when it names the server to talk to.
     */
    public boolean isValid() {
        // An empty string fails just as null does, while " " passes because isEmpty does not trim.
        return serverURL != null && !serverURL.isEmpty();
    }
}
