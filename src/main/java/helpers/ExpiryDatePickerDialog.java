package helpers;

import android.app.DatePickerDialog;
import android.content.Context;

/** The picker for a card's expiry: a date picker in the given theme (a spinner theme, whose day column the caller hides). */
public class ExpiryDatePickerDialog extends DatePickerDialog {

    public ExpiryDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int day) {
        super(context, theme, listener, year, month, day);
    }
}
