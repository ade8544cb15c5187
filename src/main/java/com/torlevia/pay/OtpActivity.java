package com.torlevia.pay;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlevia.pay.views.AppEditText;

/**
 * Checks the one-time code the server sent for a phone: returns RESULT_OK with the phone when the
 * typed code is the one given in the extra OTP, else RESULT_CANCELED.
 */
public class OtpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        String phone = getIntent().getStringExtra("Phone");
        ((TextView) findViewById(R.id.otp_phone)).setText(phone);
        AppEditText otpEdit = findViewById(R.id.otp);
        findViewById(R.id.verify).setOnClickListener(view -> {
            String typed = TorleviaApp.arabicToWesternDigits(otpEdit.getText().toString().trim());
            if (typed.equals(getIntent().getStringExtra("OTP"))) {
                setResult(RESULT_OK, new Intent().putExtra("Phone", phone));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        });
    }
}
