package com.jalranex.boldapp.api.bean.configuration;

/**
 * Client configuration downloaded from the configuration server: server URL, look and menu switches.
 */
public class Configuration {
    private String serverURL;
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

    public Configuration() {
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getCasetype() {
        return casetype;
    }

    public void setCasetype(String casetype) {
        this.casetype = casetype;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public int getMainScreen() {
        return mainScreen;
    }

    public void setMainScreen(int mainScreen) {
        this.mainScreen = mainScreen;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getNavColor() {
        return navColor;
    }

    public void setNavColor(String navColor) {
        this.navColor = navColor;
    }

    public String getLoginImage() {
        return loginImage;
    }

    public void setLoginImage(String loginImage) {
        this.loginImage = loginImage;
    }

    public String getMenuImage() {
        return menuImage;
    }

    public void setMenuImage(String menuImage) {
        this.menuImage = menuImage;
    }

    public String getMenuImageDown() {
        return menuImageDown;
    }

    public void setMenuImageDown(String menuImageDown) {
        this.menuImageDown = menuImageDown;
    }

    public boolean isShowPermissions() {
        return showPermissions;
    }

    public void setShowPermissions(boolean showPermissions) {
        this.showPermissions = showPermissions;
    }

    public boolean isShowInterchanges() {
        return showInterchanges;
    }

    public void setShowInterchanges(boolean showInterchanges) {
        this.showInterchanges = showInterchanges;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public boolean isYearCalendarReportEnabled() {
        return yearCalendarReportEnabled;
    }

    public void setYearCalendarReportEnabled(boolean yearCalendarReportEnabled) {
        this.yearCalendarReportEnabled = yearCalendarReportEnabled;
    }

    public boolean isMonthlyReportEnabled() {
        return monthlyReportEnabled;
    }

    public void setMonthlyReportEnabled(boolean monthlyReportEnabled) {
        this.monthlyReportEnabled = monthlyReportEnabled;
    }

    public boolean isTeamCalendarEnabled() {
        return teamCalendarEnabled;
    }

    public void setTeamCalendarEnabled(boolean teamCalendarEnabled) {
        this.teamCalendarEnabled = teamCalendarEnabled;
    }

    public boolean isContractListEnabled() {
        return contractListEnabled;
    }

    public void setContractListEnabled(boolean contractListEnabled) {
        this.contractListEnabled = contractListEnabled;
    }

    public boolean isContractSignWithCameraEnabled() {
        return contractSignWithCameraEnabled;
    }

    public void setContractSignWithCameraEnabled(boolean contractSignWithCameraEnabled) {
        this.contractSignWithCameraEnabled = contractSignWithCameraEnabled;
    }

    public String getRecoveryPasswordURL() {
        return recoveryPasswordURL;
    }

    public void setRecoveryPasswordURL(String recoveryPasswordURL) {
        this.recoveryPasswordURL = recoveryPasswordURL;
    }

    /**
     * A configuration is usable when it names the server to talk to.
     */
    public boolean isValid() {
        return serverURL != null && !serverURL.isEmpty();
    }
}
