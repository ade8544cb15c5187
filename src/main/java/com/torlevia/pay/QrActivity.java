/*
 * Displays a QR image handed over as a byte array in the "image" extra, and shares the same bytes
 * as a PNG file. Glide decodes the bytes into the ImageView. The share button writes the bytes
 * into the app's cache and exposes that file through a FileProvider content URI to a system
 * chooser.
 */
package com.torlevia.pay;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.torlevia.pay.views.AppHeadTextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import utils.LanguageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QrActivity extends AppCompatActivity {
    ImageView qrImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        AppHeadTextView title = view.findViewById(R.id.actiontitle);
        title.setText(getString(R.string.qr));
        getSupportActionBar().setCustomView(view);
        qrImage = (ImageView) findViewById(R.id.qrImage);
        try {
            // Glide decodes the byte array directly. Exceptions are printed rather than thrown, so
            // the screen still opens without an image.
            Glide.with(this)
                    .load(getIntent().getByteArrayExtra("image")).into(qrImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((FloatingActionButton) findViewById(R.id.shareqr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is always images/qr.png in the cache directory, so each share
                // overwrites the previous one.
                File imagePath = new File(getApplicationContext().getCacheDir(), "images");
                File newFile = new File(imagePath, "qr.png");
                // the shared file is the QR image this screen shows
                imagePath.mkdirs();
                // try-with-resources closes the stream. If the write fails, the error is only
                // printed and sharing goes on with whatever file is on disk.
                try (FileOutputStream out = new FileOutputStream(newFile)) {
                    out.write(getIntent().getByteArrayExtra("image"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // getUriForFile throws IllegalArgumentException when the file is outside the roots
                // configured for this authority, so the authority and cache path must match the
                // provider declaration.
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.torlevia.pay.fileprovider", newFile);

                if (contentUri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The read grant lets the receiving app open the content URI without any
                    // storage permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // FileProvider derives the type from the ".png" extension, giving "image/png".
                    shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    startActivity(Intent.createChooser(shareIntent, "Share Image via"));
                }
            }
        });
    }

    /**
     * The View parameter matches the signature that layouts use for click handlers.
     */
    public void back(View view) {
        onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }
}
