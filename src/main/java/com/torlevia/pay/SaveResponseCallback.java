/*
 * Handles the reply to an "InputUpdate" request. A reply whose Status is true stores the title and
 * value under the id through TorleviaApp.saveInput, shows a done toast and closes the screen. A
 * missing or false Status shows the generic error and leaves the screen open. On error, a 401
 * status sends the user to SigningActivity.
 */
package com.torlevia.pay;

import android.content.Intent;
import android.widget.Toast;

import helpers.ApiClient;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import toast.ToastHelper;

class SaveResponseCallback implements ApiClient.ApiCallback2 {
    final SaveClickListener listener;
    final String title,value,id;

    SaveResponseCallback(SaveClickListener listener, String title, String value, String id) {
        this.listener = listener;
        this.title = title;
        this.value = value;
        this.id = id;
    }

    @Override
    public void onError(VolleyError error) {
        try {
            // There is no return here, so the connection-error toast below also follows a 401. A
            // null networkResponse throws, is caught, and reaches that toast too.
            if (error.networkResponse.statusCode == 401) {
                ToastHelper.makeToast(listener.activity, listener.activity.getString(R.string.session_expired), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(listener.activity.getApplicationContext(), SigningActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                listener.activity.startActivity(intent);
                listener.activity.finish();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        ToastHelper.makeToast(listener.activity, listener.activity.getString(R.string.err_connect), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // Checking has first keeps an absent Status from throwing, so that reply takes the
            // error-toast branch.
            if (response.has("Status") && response.getBoolean("Status")) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", title);
                jsonObject.put("value", value);

                // The local copy is written only after the server confirms, under the same id that
                // was sent.
                TorleviaApp.saveInput(jsonObject, id, listener.activity);

                ToastHelper.makeSuccessToast(listener.activity, listener.activity.getString(R.string.done), Toast.LENGTH_SHORT).show();
                listener.activity.finish();
            } else {
                ToastHelper.makeToast(listener.activity, listener.activity.getString(R.string.ierror), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
