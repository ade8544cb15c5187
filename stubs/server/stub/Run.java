package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app under Robolectric as a phone would: lets the clock run and follows the screens. */
public final class Run {
    private Run() {
    }

    /** Runs the main looper, with the server answering, until done holds or 10 s have passed. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // the clock moves with the waiting, so that frames (layout, a spinner's selection) come too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Signs the seeded user in, as the sign-in screen does, and returns the home screen it opens. */
    public static Activity home() throws Exception {
        return home("912345678");
    }

    /** The same for another seeded user (password Secret123) by the phone's local part. */
    public static Activity home(String phone) throws Exception {
        Activity signing = Robolectric.buildActivity(Class.forName("com.torlevia.pay.SigningActivity").asSubclass(Activity.class)).setup().get();
        ((EditText) signing.findViewById(com.torlevia.pay.R.id.phone)).setText(phone);
        ((EditText) signing.findViewById(com.torlevia.pay.R.id.password)).setText("Secret123");
        signing.findViewById(com.torlevia.pay.R.id.login).performClick();
        until(signing::isFinishing);
        return next(signing);
    }

    /** Starts the screen that activity asked for last, as the system would, or returns null. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
