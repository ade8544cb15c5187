/*
 * Text view using Cairo Bold when the language is "ar" and Roboto Bold Condensed otherwise, at
 * 18sp.
 */
package com.torlevia.pay.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import utils.LanguageHelper;

public class KYCTextView extends AppCompatTextView {

    public KYCTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    private void applyCustomFont() {
        if (!isInEditMode()) {
            // The language is read once, at construction, so a later language change does not
            // restyle an existing view until it is recreated.
            String language = LanguageHelper.getLanguage();
            Typeface customFont;
            if (language.equals("ar"))
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cairo-Bold.ttf");
            else
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf");


            setTypeface(customFont);
            setTextSize(18.f);

        }
    }
}
