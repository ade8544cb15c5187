package currency;

/** One currency's exchange rate as the server gives it, with the currency's image. */
public class CurrencyRate {
    public final String image;
    public final String name;
    public final String date;
    public final String time;
    public final String rate;

    public CurrencyRate(String image, String name, String date, String time, String rate) {
        this.image = image;
        this.name = name;
        this.date = date;
        this.time = time;
        this.rate = rate;
    }
}
