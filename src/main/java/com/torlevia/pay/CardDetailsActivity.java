package com.torlevia.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.torlevia.pay.views.AppEditText;

import org.json.JSONObject;

import helpers.GroupingTextWatcher;

/**
 * Shows one saved card and adds, edits or removes it in TorleviaApp's card store. Extras: name, pan,
 * ex ("yy/MM"), type, and QRID and last_balance when the card has them; a pan equal to the "add"
 * string opens an empty form for a new card.
 */
public class CardDetailsActivity extends AppCompatActivity {
    private TextInputLayout nameLayout;
    private TextInputLayout panLayout;
    private TextInputLayout expiryLayout;
    private AppEditText nameEdit;
    private AppEditText panEdit;
    private AppEditText expiryEdit;
    private boolean isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameLayout = findViewById(R.id.nameInputLayout);
        panLayout = findViewById(R.id.panInputLayout);
        expiryLayout = findViewById(R.id.expiryInputLayout);
        nameEdit = findViewById(R.id.name);
        panEdit = findViewById(R.id.pan);
        expiryEdit = findViewById(R.id.ex);
        panEdit.addTextChangedListener(new GroupingTextWatcher(null, 0));
        ((ImageView) findViewById(R.id.image)).setImageResource(getIntent().getIntExtra("BUNDLE_IMAGE_ID", R.drawable.kh));

        String pan = getIntent().getStringExtra("pan");
        isNew = pan.equals(getString(R.string.add));
        getSupportActionBar().setTitle(isNew ? R.string.add_card : R.string.card);
        if (isNew) {
            findViewById(R.id.delete).setVisibility(View.GONE);
        } else {
            nameEdit.setText(getIntent().getStringExtra("name"));
            panEdit.setText(pan);
            expiryEdit.setText(getIntent().getStringExtra("ex"));
            ((TextView) findViewById(R.id.balance)).setText(getString(R.string.last_balance, TorleviaApp.formatAmount(TorleviaApp.getLastBalance(pan, this))));
        }
        findViewById(R.id.save).setOnClickListener(view -> saveCard());
        findViewById(R.id.delete).setOnClickListener(view -> removeCard());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private boolean validate() {
        boolean valid = true;
        nameLayout.setError(nameEdit.getText().toString().trim().isEmpty() ? getString(R.string.cname) : null);
        valid &= nameLayout.getError() == null;
        String pan = panEdit.getText().toString().trim();
        panLayout.setError(TorleviaApp.isInvalidPan(pan, this) ? getString(R.string.err_msg_pan) : null);
        valid &= panLayout.getError() == null;
        expiryLayout.setError(expiryEdit.getText().toString().matches("\\d{2}/(0[1-9]|1[0-2])") ? null : getString(R.string.err_msg_expiry));
        return valid & expiryLayout.getError() == null;
    }

    private void saveCard() {
        if (!validate()) {
            return;
        }
        try {
            String pan = panEdit.getText().toString().trim();
            JSONObject card = new JSONObject();
            card.put("name", nameEdit.getText().toString().trim());
            card.put("pan", pan);
            card.put("ex", expiryEdit.getText().toString());
            card.put("type", isNew ? "P" : getIntent().getStringExtra("type"));
            if (!isNew) {
                card.put("QRID", getIntent().getStringExtra("QRID"));
                card.put("last_balance", TorleviaApp.getLastBalance(getIntent().getStringExtra("pan"), this));
                if (!pan.equals(getIntent().getStringExtra("pan"))) {
                    TorleviaApp.removeCard(getIntent().getStringExtra("pan"), this);
                }
            }
            TorleviaApp.saveCard(card, this);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeCard() {
        try {
            TorleviaApp.removeCard(getIntent().getStringExtra("pan"), this);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
