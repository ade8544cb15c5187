package cards;

/** A saved card as the cards screen lists it. */
public class CardData {
    public int imageId;
    public String pan;
    public String name;
    public String expiry;
    public String type;
    public String qrId;
    public String lastBalance;
}
