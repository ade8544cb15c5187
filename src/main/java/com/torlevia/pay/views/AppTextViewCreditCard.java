/*
 * Text view that uses Cairo Bold when the language is "ar" and Roboto Bold Condensed otherwise, at
 * 20sp.
 */
package com.torlevia.pay.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import utils.LanguageHelper;

public class AppTextViewCreditCard extends AppCompatTextView {

    /**
     * This is the only constructor, so the view is built from a layout or with an AttributeSet.
     */
    public AppTextViewCreditCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    private void applyCustomFont() {
        if (!isInEditMode()) {
            String language = LanguageHelper.getLanguage();
            Typeface customFont;
            if (language.equals("ar"))
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cairo-Bold.ttf");
            else
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf");

            setTypeface(customFont);
            // The size is in scaled pixels, so 20sp grows with the user's font-size setting.
            setTextSize(20.f);

        }
    }
}
