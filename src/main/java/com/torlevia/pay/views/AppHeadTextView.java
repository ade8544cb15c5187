/*
 * Heading text view that applies a language-based font from either constructor. Unlike the other
 * views, it sets no text size, so the layout or default size stands.
 */
package com.torlevia.pay.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import utils.LanguageHelper;

public class AppHeadTextView extends AppCompatTextView {

    public AppHeadTextView(Context context) {
        super(context);
        applyCustomFont();
    }

    public AppHeadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    private void applyCustomFont() {
        // isInEditMode is true in layout-editor previews. The language and asset lookups are
        // skipped there, and the preview draws with the default typeface.
        if (!isInEditMode()) {
            String language = LanguageHelper.getLanguage();
            Typeface customFont;
            if (language.equals("ar"))
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cairo-Regular.ttf");
            else
                customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf");


            setTypeface(customFont);

        }
    }
}
