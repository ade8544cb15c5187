/*
 * Handles the server's reply to an input-delete request started from InputDetailsActivity. On
 * success it removes the locally stored input with the given id, shows a success toast and closes
 * the screen. On error, a 401 status sends the user to SigningActivity, and any other failure
 * shows the connection-error toast.
 */
package com.torlevia.pay;

import android.content.Intent;
import android.widget.Toast;

import helpers.ApiClient;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import toast.ToastHelper;

class DeleteResponseCallback implements ApiClient.ApiCallback2 {
    final InputDetailsActivity activity;
    final String id;

    DeleteResponseCallback(InputDetailsActivity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onError(VolleyError error) {
        try {
            // When there was no HTTP response at all, networkResponse is null and this read
            // throws; the catch below swallows that, so the generic connection-error toast still
            // appears.
            if (error.networkResponse.statusCode == 401) {
                ToastHelper.makeToast(activity, activity.getString(R.string.session_expired), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(activity.getApplicationContext(), SigningActivity.class);
                // Clearing the task leaves SigningActivity as the only screen, so Back cannot
                // return to screens opened under the expired session.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                // Returning here keeps the connection-error toast from following the
                // session-expired one.
                return;
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }

        ToastHelper.makeToast(activity, activity.getString(R.string.err_connect), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // Runs for any successful HTTP reply; the body is not read before the local copy is
            // removed.
            TorleviaApp.removeInput(id, activity);
            ToastHelper.makeSuccessToast(activity, activity.getString(R.string.ideleted), Toast.LENGTH_SHORT).show();
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
