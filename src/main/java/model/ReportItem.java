/*
 * An immutable dispute report as the reports screen lists it: the report's number, date and time,
 * the service it concerns, the user's description and the response, a status, and an amount with
 * its own date and time. Each getter returns its stored string unchanged.
 */
package model;

/** A dispute report (ticket) on a transaction, as the reports screen lists it; status is "null" while pending. */
public class ReportItem {
    private final String reportNumber;
    private final String reportDate;
    private final String reportTime;
    private final String serviceName;
    private final String serviceId;
    private final String description;
    private final String response;
    /**
     * The status is returned exactly as given, so callers find a pending report by comparing it
     * with the text "null" using equals, not by testing for a Java null.
     */
    private final String status;
    private final String amount;
    /**
     * This date and the time below are kept apart from reportDate and reportTime; in the
     * constructor they come last, after amount.
     */
    private final String date;
    private final String time;

    /**
     * Every parameter is a String passed by position, so the argument order must match this
     * signature exactly.
     */
    public ReportItem(String reportNumber, String reportDate, String reportTime, String serviceName, String serviceId, String description,
                      String response, String resolvedOn, String resolved, String pan, String phone, String statusText, String status,
                      String amount, String date, String time) {
        this.reportNumber = reportNumber;
        this.reportDate = reportDate;
        this.reportTime = reportTime;
        this.serviceName = serviceName;
        this.serviceId = serviceId;
        this.description = description;
        this.response = response;
        this.status = status;
        this.amount = amount;
        this.date = date;
        this.time = time;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public String getReportDate() {
        return reportDate;
    }

    public String getReportTime() {
        return reportTime;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getDescription() {
        return description;
    }

    public String getResponse() {
        return response;
    }

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
