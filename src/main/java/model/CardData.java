package model;

/** A saved card as the checkout slider shows it. */
public class CardData {
    public int imageResId;
    public String pan;
    public String maskedPan;
    public String holderName;
    public String expiry;
    public String type;
    public String lastBalance;
}
