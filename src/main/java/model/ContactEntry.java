package model;

/** A phone contact offered as a suggestion: the number in local form and the display name. */
public class ContactEntry {
    private final String phone;
    private final String name;

    public ContactEntry(String phone, String name) {
        this.phone = phone;
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }
}
