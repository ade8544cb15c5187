/*
 * Button that loads a language-dependent font once, in its constructor, and sets its text to 14sp.
 */
package com.torlevia.pay.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import utils.LanguageHelper;

public class AppButton extends AppCompatButton {

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs after super has applied the layout attributes, so the typeface and size set
        // here replace any given in XML.
        applyCustomFont();
    }

    public void applyCustomFont() {
        try {
            Typeface customFont;

            // Only an exact "ar" selects Cairo Regular. A value such as "en" or "ar-EG" gets
            // Roboto Bold Condensed.
            if (!LanguageHelper.getLanguage().equals("ar")) {
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf");
            } else {
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cairo-Regular.ttf");

            }

            setTypeface(customFont);
            setTextSize(14.f);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
