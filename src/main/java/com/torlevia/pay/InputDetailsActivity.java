/*
 * Lets the user add, edit or delete one saved input, a title and value pair. The "isAdd" extra,
 * true when absent, picks the mode: edit mode fills the fields from the "title" and "value"
 * extras, and add mode hides the delete button. SaveClickListener reads the fields and calls
 * validateField to save. Deleting goes through a confirmation dialog and then the "InputDelete"
 * request, using the "key" extra as ID, with DeleteResponseCallback handling the reply.
 */
package com.torlevia.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlevia.pay.views.AppButton;
import com.torlevia.pay.views.AppEditText;
import com.torlevia.pay.views.AppHeadTextView;
import com.google.android.material.textfield.TextInputLayout;

import helpers.ApiClient;
import utils.LanguageHelper;

import org.json.JSONObject;

import toast.ToastHelper;

public class InputDetailsActivity extends AppCompatActivity {
    /**
     * Package-private so SaveClickListener can read and validate them.
     */
    AppEditText titleField;
    TextInputLayout titleLayout;

    AppEditText valueField;
    TextInputLayout valueLayout;

    private AppButton saveButton;
    private AppButton deleteButton;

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

    /**
     * If the "key" extra is missing, put with a null value leaves no ID mapping, getString then
     * throws, and the catch shows the error toast without sending anything.
     */
    private void deleteInput(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            JSONObject request = new JSONObject();
            request.put("ID", getIntent().getStringExtra("key"));
            String id = request.getString("ID");
            ApiClient.request(true, "InputDelete", request, this, new DeleteResponseCallback(this, id));
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.makeToast(this, getString(R.string.ierror), Toast.LENGTH_SHORT).show();
        }

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void confirmDelete(View v) {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.suredelete))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> deleteInput(dialog, which))
                .setNegativeButton(getString(R.string.No), (dialog, which) -> dismissDialog(dialog, which)).show();
    }

    /**
     * The keyboard is forced visible only when the field actually took focus.
     */
    private void focusView(View valueField) {
        if (valueField.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Blank input, e.g. three spaces, trims to empty and sets the cname error, focuses the field
     * and returns false. Valid input turns the error off, which also removes its space under the
     * field.
     */
    final boolean validateField(AppEditText valueField, TextInputLayout valueLayout) {
        if (valueField.getText().toString().trim().isEmpty()) {
            valueLayout.setError(getString(R.string.cname));
            focusView(valueField);
            return false;
        } else {
            valueLayout.setErrorEnabled(false);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_details);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        if(LanguageHelper.getLanguage().equals("ar"))
            myToolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View inflaterView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        ((AppHeadTextView) inflaterView.findViewById(R.id.actiontitle)).setText(getString(R.string.myInputs));
        getSupportActionBar().setCustomView(inflaterView);

        titleLayout = findViewById(R.id.titleInputLayout);
        valueLayout = findViewById(R.id.valueInputLayout);
        titleField = findViewById(R.id.title);
        valueField = findViewById(R.id.value);

        saveButton = findViewById(R.id.save);
        deleteButton = findViewById(R.id.delete);
        saveButton.setOnClickListener(new SaveClickListener(this));
        deleteButton.setOnClickListener(this::confirmDelete);

        // Edit mode applies only when "isAdd" is explicitly false; a missing extra is treated as
        // add.
        if(!getIntent().getBooleanExtra("isAdd", true)) {
            titleField.setText(getIntent().getStringExtra("title"));
            valueField.setText(getIntent().getStringExtra("value"));
        } else {
            // INVISIBLE rather than GONE, so the layout keeps the button's space.
            deleteButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
