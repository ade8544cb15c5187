/*
 * Editable text field styled like the button: Roboto Bold Condensed, or Cairo Regular when the
 * language is "ar", at 14sp.
 */
package com.torlevia.pay.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import utils.LanguageHelper;

public class AppEditText extends AppCompatEditText {
    public AppEditText(Context context, AttributeSet set) {
        super(context, set);
        applyCustomFont();
    }

    public void applyCustomFont() {
        try {
            setTypeface(
                    !LanguageHelper.getLanguage().equals("ar") ?
                            Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf") :
                            Typeface.createFromAsset(getContext().getAssets(), "fonts/Cairo-Regular.ttf")
            );
            // This sits after setTypeface inside the try, so a failed font load also skips the
            // size change and the field keeps its XML or default size.
            setTextSize(14.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drawing is passed to the superclass unchanged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
