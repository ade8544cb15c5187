package com.torlevia.pay.kyc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.torlevia.pay.HomeActivity;
import com.torlevia.pay.R;
import com.torlevia.pay.SigningActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import helpers.ApiClient;
import toast.ToastHelper;

/**
 * Shows the pictures the KYC flow took ("image_one", "image_two" for an ID card's back,
 * "image_selfie") and submits them with the ID "type" to the KYC server.
 */
public class LastActivity extends AppCompatActivity {

    private int type;
    private String imageOne, imageTwo, imageSelfie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last);
        type = getIntent().getIntExtra("type", -1);
        imageOne = getIntent().getStringExtra("image_one");
        imageTwo = getIntent().getStringExtra("image_two");
        imageSelfie = getIntent().getStringExtra("image_selfie");
        show(R.id.imageOne, imageOne);
        show(R.id.imageTwo, imageTwo);
        show(R.id.imageSelfie, imageSelfie);
        findViewById(R.id.submit).setOnClickListener(v -> submit());
    }

    private void show(int viewId, String path) {
        ImageView imageView = findViewById(viewId);
        if (path == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }

    private void submit() {
        JSONObject body = new JSONObject();
        try {
            body.put("Type", type).put("ImageOne", encode(imageOne)).put("Selfie", encode(imageSelfie));
            if (imageTwo != null) {
                body.put("ImageTwo", encode(imageTwo));
            }
        } catch (JSONException | IOException e) {
            ToastHelper.makeErrorToast(this, getString(R.string.error_saving_image), Toast.LENGTH_LONG).show();
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        ApiClient.request(true, "https://api.samplewallet.example/KYCApi/do/SubmitKYC", body, this, new ApiClient.ApiCallback2() {
            @Override
            public void onSuccess(JSONObject response) {
                dialog.dismiss();
                if (response.optInt("status") != 200) {
                    ToastHelper.makeErrorToast(LastActivity.this, getString(R.string.err_parsing), Toast.LENGTH_SHORT).show();
                    return;
                }
                ToastHelper.makeSuccessToast(LastActivity.this, getString(R.string.kyc_sent), Toast.LENGTH_LONG).show();
                startActivity(new Intent(LastActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    ToastHelper.makeToast(LastActivity.this, getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getApplicationContext(), SigningActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }
                ToastHelper.makeToast(LastActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String encode(String path) throws IOException {
        return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
    }
}
