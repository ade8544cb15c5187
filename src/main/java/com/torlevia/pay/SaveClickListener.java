/*
 * Handles the save button: validates the title and value fields, asks for confirmation, then sends
 * an "InputUpdate" request with ID, Name and Value. The same endpoint serves both adding and
 * editing; only the ID source differs. The reply goes to SaveResponseCallback, which holds the
 * sent values so it can store them locally once the server accepts.
 */
package com.torlevia.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import helpers.ApiClient;

import java.util.UUID;

import org.json.JSONObject;

import toast.ToastHelper;

class SaveClickListener implements View.OnClickListener {
    final InputDetailsActivity activity;

    SaveClickListener(InputDetailsActivity activity) {
        this.activity = activity;
    }

    private void saveInput(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            JSONObject request = new JSONObject();
            // New inputs get a fresh id; edited ones keep the id they were opened with
            request.put("ID", activity.getIntent().getBooleanExtra("isAdd", true) ? UUID.randomUUID().toString() : activity.getIntent().getStringExtra("key"));
            request.put("Name", activity.titleField.getText().toString());
            request.put("Value", activity.valueField.getText().toString());
            // The values are read back from the request, so the callback stores exactly what was
            // sent. A missing "key" in edit mode leaves no ID, and this getString throws into the
            // catch.
            String id = request.getString("ID");
            String title = request.getString("Name");
            String value = request.getString("Value");

            // Passes this listener, not the activity; the callback reaches the activity through
            // listener.activity.
            ApiClient.request(true, "InputUpdate", request, activity, new SaveResponseCallback(this, title, value, id));

        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.makeToast(activity, activity.getString(R.string.ierror), Toast.LENGTH_SHORT).show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // && short-circuits, so the value field is checked only after the title passes and at most
        // one error shows at a time.
        if (activity.validateField(activity.titleField, activity.titleLayout) && activity.validateField(activity.valueField, activity.valueLayout)) {
            new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(activity.getString(R.string.save))
                    .setMessage(activity.getString(R.string.suresave))
                    .setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> saveInput(dialog, which))
                    .setNegativeButton(activity.getString(R.string.No), (dialog, which) -> dismissDialog(dialog, which)).show();
        }
    }
}
