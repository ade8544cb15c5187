package service;

/** A payable service from the catalogue, with what its form needs. */
public class ServiceInfo {
    public String id;
    public String name;
    public String inqServiceName = "";
    public String imageUrl;
    public String inqServiceId = "#";
    public String payeeKey;
    public String fields;
    public String paymentMethod;
    public boolean isQr;
}
