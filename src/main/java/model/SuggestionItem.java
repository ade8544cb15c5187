/*
 * An immutable record of a suggestion the user sent, its date and the reply. SecondTabFragment
 * builds it from the server's Suggestion, Date and Reply fields.
 */
package model;

/** A suggestion the user sent, and the reply to it. */
public class SuggestionItem {
    private final String suggestion;
    private final String date;
    private final String reply;

    public SuggestionItem(String suggestion, String date, String reply) {
        this.suggestion = suggestion;
        this.date = date;
        this.reply = reply;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public String getDate() {
        return date;
    }

    public String getReply() {
        return reply;
    }
}
