/*
 * Carries two configuration switches, whether mobile clocking is enabled and whether app
 * interchange is shown, set together in the constructor and then read or changed one at a time
 * through the accessors.
 */
package com.jalranex.boldapp.api.util;

public class GetConfigUtil {
    private boolean isMobileClockingEnabled;
    private boolean showAppInterchange;

    public GetConfigUtil(boolean isMobileClockingEnabled, boolean showAppInterchange) {
        this.isMobileClockingEnabled = isMobileClockingEnabled;
        this.showAppInterchange = showAppInterchange;
    }

    public boolean isMobileClockingEnabled() {
        return isMobileClockingEnabled;
    }

    public void setMobileClockingEnabled(boolean mobileClockingEnabled) {
        isMobileClockingEnabled = mobileClockingEnabled;
    }

    public boolean isShowAppInterchange() {
        return showAppInterchange;
    }

    public void setShowAppInterchange(boolean showAppInterchange) {
        this.showAppInterchange = showAppInterchange;
    }
}
