package helpers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups the digits of a phone or account number as they are typed ("0912 3456 78"); the form
 * strips the separators again before it sends the value. A null separator means a space, a group
 * size of 0 means four digits.
 */
public class GroupingTextWatcher implements TextWatcher {
    private final String separator;
    private final int groupSize;
    private boolean editing;

    public GroupingTextWatcher(String separator, int groupSize) {
        this.separator = separator == null ? " " : separator;
        this.groupSize = groupSize == 0 ? 4 : groupSize;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) {
            return;
        }
        String plain = s.toString().replace(separator, "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            if (i > 0 && i % groupSize == 0) {
                grouped.append(separator);
            }
            grouped.append(plain.charAt(i));
        }
        if (!grouped.toString().equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), grouped);
            editing = false;
        }
    }
}
