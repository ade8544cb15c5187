/*
 * General text view using Cairo Bold for "ar" and Roboto Bold Condensed otherwise, at 14sp.
 */
package com.torlevia.pay.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import utils.LanguageHelper;

public class AppTextView extends AppCompatTextView {

    public AppTextView(Context context) {
        super(context);
        applyCustomFont();
    }

    /**
     * Both constructors end in applyCustomFont, so views built in code and views built from XML
     * get the same font and size.
     */
    public AppTextView(Context context, AttributeSet attrs) {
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
            // This is set after super applied the attributes, so 14sp replaces any textSize given
            // in XML.
            setTextSize(14.f);

        }
    }
}
