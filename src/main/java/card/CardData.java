package card;

/** A saved card as Tirhal's card suggestions show it. */
public class CardData {
    public int image;
    public String pan;
    public String name;
    public String ex;
    public String type;
    public String qrId;
    public String lastBalance;
}
