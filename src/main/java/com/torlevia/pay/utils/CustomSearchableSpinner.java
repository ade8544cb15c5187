/*
 * Spinner view that passes only the first of two touch-ups to its superclass and consumes every
 * other touch event. The static isTouched flag is shared by all instances. A reset is scheduled
 * 500 ms after each consumed event, so a single tap later gets through again. The Parcelable
 * methods write nothing.
 */
package com.torlevia.pay.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import m8.e_2;

@SuppressLint("ParcelCreator")
public class CustomSearchableSpinner extends e_2 implements Parcelable {

  public CustomSearchableSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  /**
   * Static, so one instance's touch affects every instance.
   */
  public static boolean isTouched = false;

  @Override
  public int describeContents() {
    return 0;
  }

  // Passes only one touch-up to the spinner until the flag is cleared again
  @Override
  public boolean onTouch(View v, MotionEvent evt) {

    // For a tap, DOWN posts a reset and is consumed; an UP within 500 ms then reaches super and
    // sets the flag, and the reset posted by DOWN clears it again.
    if (evt.getAction() == MotionEvent.ACTION_UP) {
      if (!isTouched) {
        isTouched = true;
        return super.onTouch(v, evt);
      }
      isTouched = false;
    }
    // Handler() takes the looper of the calling thread, here the UI thread.
    new Handler().postDelayed(CustomSearchableSpinner::resetTouched, 500);
    return true;
  }

  private static void resetTouched() {
    isTouched = false;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }
}
