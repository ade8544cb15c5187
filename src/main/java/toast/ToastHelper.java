/*
 * Builds toasts: either a plain platform toast, or an error, success or info toast whose view is
 * replaced with padded, centred white text on that state's colour. Each method only builds the
 * toast; the caller still has to call show().
 */
package toast;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.torlevia.pay.R;

public class ToastHelper {

    public static Toast makeToast(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast makeErrorToast(Context context, CharSequence message, int duration) {
        return makeStyledToast(context, message, duration, R.color.toast_error);
    }

    public static Toast makeSuccessToast(Context context, CharSequence message, int duration) {
        return makeStyledToast(context, message, duration, R.color.toast_success);
    }

    public static Toast makeInfoToast(Context context, CharSequence message, int duration) {
        return makeStyledToast(context, message, duration, R.color.toast_info);
    }

    // A toast whose text stands on the given background colour
    private static Toast makeStyledToast(Context context, CharSequence message, int duration, int color) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        // 12 dp converted to pixels; at density 3.0 this gives 36 px of padding on every side.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(context.getResources().getColor(R.color.white));
        view.setBackgroundColor(context.getResources().getColor(color));
        view.setText(message);
        // setView replaces the platform's toast layout with this TextView, so the colours and
        // padding set above are what the user sees.
        toast.setView(view);
        return toast;
    }
}
