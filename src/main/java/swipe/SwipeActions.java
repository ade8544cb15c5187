package swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

/** Draws what lies under a row being swiped: a background, an icon and a label, either way (the swipe decorator draws it). */
public class SwipeActions {
    private final RecyclerViewSwipeDecorator decorator;

    private SwipeActions(RecyclerViewSwipeDecorator decorator) {
        this.decorator = decorator;
    }

    public void draw() {
        decorator.decorate();
    }

    public static class Builder {
        private final RecyclerViewSwipeDecorator.Builder builder;

        public Builder(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            builder = new RecyclerViewSwipeDecorator.Builder(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        public Builder setBackgroundColor(int color) {
            builder.addBackgroundColor(color);
            return this;
        }

        public Builder setIcon(int drawable) {
            builder.addActionIcon(drawable);
            return this;
        }

        public Builder setIconColor(int color) {
            builder.setActionIconTint(color);
            return this;
        }

        public Builder setTextColor(int color) {
            builder.setSwipeLeftLabelColor(color).setSwipeRightLabelColor(color);
            return this;
        }

        // The label on the side the row uncovers when swiped left
        public Builder setText(String text) {
            builder.addSwipeLeftLabel(text);
            return this;
        }

        // The label when swiped right
        public Builder setDescription(String text) {
            builder.addSwipeRightLabel(text);
            return this;
        }

        public SwipeActions build() {
            return new SwipeActions(builder.create());
        }
    }
}
