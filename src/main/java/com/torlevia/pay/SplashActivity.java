/*
 * Shows the logo with a fade-in and a vertical bounce, then moves to the walkthrough. onCreate
 * starts both animations and posts a 1-second delayed call to openWalkThrough, which opens
 * WalkThroughActivity and closes the splash.
 */
package com.torlevia.pay;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    private void animateLogo(View imageView){

        // The logo moves down 400 px, back up to 200, then down to 400 again. This starts after
        // 500 ms and lasts 4000 ms, longer than the 1000 ms before the walkthrough opens.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView,"translationY",0,400,200,400);
        objectAnimator.setStartDelay(500);
        objectAnimator.setDuration(4000);
        objectAnimator.start();

    }
    private void openWalkThrough() {
        // Not once the user has left the splash screen
        if (isFinishing())
            return;
        Intent intent = new Intent(this,WalkThroughActivity.class);
        intent.putExtra("data","this is the data");
        startActivity(intent);
        finish();
    }

    @Override
    public void applyOverrideConfiguration(final Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            final int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView logo = (ImageView) findViewById(R.id.imageView);

        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(3000);

        AnimationSet animation1 = new AnimationSet(false);
        animation1.addAnimation(fadeIn);
        logo.setAnimation(animation1);

        animateLogo(logo);

        // The Handler is bound to the main thread's looper, so openWalkThrough runs on the UI
        // thread.
        new Handler().postDelayed(() -> openWalkThrough(), 1000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
