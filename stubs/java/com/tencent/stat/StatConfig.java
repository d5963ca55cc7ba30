// Stand-in for Tencent MTA's StatConfig: accepts the settings and records nothing.
package com.tencent.stat;

public class StatConfig {
    public static void setDebugEnable(boolean enable) {
    }

    public static void setMTAPreferencesFileName(String name) {
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }

    public static void setAutoExceptionCaught(boolean caught) {
    }

    public static void setSendPeriodMinutes(int minutes) {
    }
}
