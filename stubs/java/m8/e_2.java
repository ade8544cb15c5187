package m8;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

/**
 * Stand-in for the searchable spinner library's spinner (published on no registry reached here):
 * a spinner that opens its list when touched.
 */
public class e_2 extends Spinner implements View.OnTouchListener {

    public e_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }
}
