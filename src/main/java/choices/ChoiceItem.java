package choices;

// One saved input: its title, its value and the key it is stored under
public class ChoiceItem {
    public String title;
    public String value;
    public String key;
}
