/*
 * An immutable question and answer that sorts by its index, so sorting a list of them gives
 * ascending index order.
 */
package model;

/** A question and its answer, listed in the order the server gives (Sequance). */
public class FaqItem implements Comparable<FaqItem> {
    private final String question;
    private final String answer;
    private final int index;

    public FaqItem(String question, String answer, int index, int id) {
        this.question = question;
        this.answer = answer;
        this.index = index;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(FaqItem other) {
        // Integer.compare avoids the overflow that subtracting indexes could hit; equal indexes
        // compare as 0, so their relative order is left to the sort.
        return Integer.compare(index, other.index);
    }
}
