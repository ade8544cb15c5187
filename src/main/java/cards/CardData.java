package cards;

/** A saved card as the cards screen and Tirhal's card suggestions list it. */
public class CardData {
    public int imageId;
    public String pan;
    public String name;
    public String expiry;
    public String type;
    public String qrId;
    public String lastBalance;
}
