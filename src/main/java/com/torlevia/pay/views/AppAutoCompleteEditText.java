/*
 * Autocomplete text field that picks its font from the app language at construction: Cairo Regular
 * when the language is exactly "ar", and Roboto Bold Condensed for any other value. Its text size
 * is set to 14sp.
 */
package com.torlevia.pay.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import utils.LanguageHelper;

public class AppAutoCompleteEditText extends AppCompatAutoCompleteTextView {
    public AppAutoCompleteEditText(Context context, AttributeSet set) {
        super(context, set);
        applyCustomFont();
    }

    public void applyCustomFont() {
        // Any exception from the language lookup or the font loading is printed and skipped, so
        // the view keeps its earlier typeface and size.
        try {
            setTypeface(
                    !LanguageHelper.getLanguage().equals("ar") ?
                            Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf") :
                            Typeface.createFromAsset(getContext().getAssets(), "fonts/Cairo-Regular.ttf")
            );
            setTextSize(14.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
