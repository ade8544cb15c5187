/*
 * Holds one form field as parsed from the server's field list: its label, a data type code, a
 * pattern, an id, an algorithm code, a linked inquiry field id, options and a message. It is
 * immutable; the constructor only stores its eight arguments.
 */
package forms;

/** One field of a service's form, as the server lists it. */
public class FormField {
    public final String name;
    public final int dataType;
    public final String regex;
    public final String id;
    public final String algorithm;
    public final String inquiryFieldId;
    public final String options;
    public final String message;

    public FormField(String name, int dataType, String regex, String id, String algorithm, String inquiryFieldId, String options, String message) {
        this.name = name;
        this.dataType = dataType;
        this.regex = regex;
        this.id = id;
        this.algorithm = algorithm;
        this.inquiryFieldId = inquiryFieldId;
        this.options = options;
        this.message = message;
    }
}
