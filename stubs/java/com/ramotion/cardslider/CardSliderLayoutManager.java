package com.ramotion.cardslider;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Stand-in for Ramotion's card slider layout manager (not served by any registry here): lays the
 * cards out in a horizontal row; the active card is the first one wholly in view.
 */
public class CardSliderLayoutManager extends LinearLayoutManager {

    public CardSliderLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    public int getActiveCardPosition() {
        int position = findFirstCompletelyVisibleItemPosition();
        return position != androidx.recyclerview.widget.RecyclerView.NO_POSITION ? position : findFirstVisibleItemPosition();
    }
}
