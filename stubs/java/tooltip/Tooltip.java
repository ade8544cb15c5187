/*
 * Builds a popup whose one TextView shows the title and message on a rounded blue background;
 * center gravity maps to Gravity.CENTER and every other value to TOP. show places it by the
 * anchor's window, a tap on the text dismisses it, and each dismissal, by any route, calls the
 * listener with the anchor.
 */
package tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import tooltipconfig.TooltipAnchorMode;
import tooltipconfig.TooltipGravity;

/**
 * Stand-in for the first-run tooltip library (published on no registry reached here): a popup with
 * a title and a message by the anchor view; a touch closes it and calls the listener with the anchor.
 */
public class Tooltip {
    private final PopupWindow popup;
    private final View anchor;
    private final int gravity;

    private Tooltip(Builder builder) {
        anchor = builder.anchor;
        gravity = builder.gravity == TooltipGravity.center ? Gravity.CENTER : Gravity.TOP;
        TextView text = new TextView(builder.context);
        text.setText(builder.title + "\n" + builder.message);
        text.setTextSize(builder.textSize);
        text.setTextColor(Color.WHITE);
        text.setPadding(32, 24, 32, 24);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE1565C0);
        background.setCornerRadius(builder.cornerRadius);
        text.setBackground(background);
        popup = new PopupWindow(text, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(builder.anchorMode == TooltipAnchorMode.outside);
        text.setOnClickListener(v -> popup.dismiss());
        if (builder.listener != null) {
            popup.setOnDismissListener(() -> builder.listener.onClick(anchor));
        }
    }

    public void show() {
        popup.showAtLocation(anchor, gravity, 0, 0);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private String title = "";
        private String message = "";
        private TooltipGravity gravity = TooltipGravity.auto;
        private TooltipAnchorMode anchorMode = TooltipAnchorMode.outside;
        private View anchor;
        private int cornerRadius;
        private int textSize = 14;
        private View.OnClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setGravity(TooltipGravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setAnchorMode(TooltipAnchorMode anchorMode) {
            this.anchorMode = anchorMode;
            return this;
        }

        public Builder setAnchorView(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
