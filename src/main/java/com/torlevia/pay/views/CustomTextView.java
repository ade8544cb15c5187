/*
 * Text view with Cairo Bold for "ar" and Roboto Bold Condensed for any other language, at 10sp,
 * the smallest size among these views.
 */
package com.torlevia.pay.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import utils.LanguageHelper;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    private void applyCustomFont() {
        // Skipped in layout previews, where the view keeps its XML typeface and size.
        if (!isInEditMode()) {
            String language = LanguageHelper.getLanguage();
            Typeface customFont;
            if (language.equals("ar"))
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cairo-Bold.ttf");
            else
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf");


            setTypeface(customFont);
            // This overrides any XML textSize because it runs after the superclass constructor.
            setTextSize(10.f);

        }
    }
}
