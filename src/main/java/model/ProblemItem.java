/*
 * An immutable record of one reported problem: the description, the screen it concerns, the app
 * version, the OS type and version, the device type, the report date and the status. Each is kept
 * as the string it was built from. FirstTabFragment builds these from the server's problem
 * entries, passing the Date field as reportDate and the State field as status.
 */
package model;

/** A problem the user reported about the app, with the device it happened on and its state. */
public class ProblemItem {
    private final String description;
    private final String screen;
    private final String appVersion;
    private final String osType;
    private final String osVersion;
    private final String deviceType;
    private final String reportDate;
    private final String status;

    /**
     * All eight parameters are Strings, so swapping two arguments still compiles and only shows up
     * as values in the wrong places.
     */
    public ProblemItem(String description, String screen, String appVersion, String osType, String osVersion, String deviceType,
                       String reportDate, String status) {
        this.description = description;
        this.screen = screen;
        this.appVersion = appVersion;
        this.osType = osType;
        this.osVersion = osVersion;
        this.deviceType = deviceType;
        this.reportDate = reportDate;
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public String getScreen() {
        return screen;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getReportDate() {
        return reportDate;
    }

    public String getStatus() {
        return status;
    }
}
