package com.ramotion.cardslider;

import androidx.recyclerview.widget.LinearSnapHelper;

/** Stand-in for Ramotion's card snap helper (not served here): snaps the nearest card into place. */
public class CardSnapHelper extends LinearSnapHelper {
}
