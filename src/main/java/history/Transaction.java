package history;

/** One transaction of the user's history, as the list shows it and the result screen reopens it. */
public class Transaction {
    public String transNum;
    public String serviceId;
    public String serviceName;
    public String imageUrl;
    public String date;
    public String time;
    public String amount;
    public String status;
    public String statusText;
    public String code;
    public String message;
    public String infos;
}
