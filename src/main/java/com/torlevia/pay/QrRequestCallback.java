/*
 * Handles the reply to the QR request sent by ServiceDetailsActivity.validateAndSubmitQr. When
 * Code is "1", it reuses the request payload, adds the QR details from the reply, encrypts the
 * result into a QR bitmap and opens QrActivity with the PNG bytes. Any other code shows the
 * server's Message. On a request error it shows a connection toast, and a 401 first sends the user
 * to sign in again.
 */
package com.torlevia.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import helpers.ApiClient;
import helpers.QrCodeGenerator;
import security.crypto.AesUtil;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import toast.ToastHelper;

class QrRequestCallback implements ApiClient.ApiCallback2 {
    final ServiceDetailsActivity activity;
    final JSONObject payload;

    QrRequestCallback(ServiceDetailsActivity activity, JSONObject payload) {
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            Log.d("myapp", response.toString());
            if (response.getString("Code").equals("1")) {
                // The callback holds the same object that was sent, so Lang is dropped here and
                // QRID, Phone and Name from Infos are added to it before encoding; a missing Infos
                // key throws into the catch below.
                payload.remove("Lang");

                JSONObject Infos = response.getJSONObject("Infos");
                payload.put("QRID", Infos.getString("QRID"));
                payload.put("Phone", Infos.getString("Phone"));
                payload.put("Name", Infos.getString("Name"));

                // the scanner reads the text encrypted with the app's key
                Bitmap bitmap = QrCodeGenerator.generate(activity, AesUtil.encrypt(TorleviaApp.encodedString, payload.toString()));

                // The bitmap reaches QrActivity as PNG bytes in the "image" extra; PNG ignores the
                // quality value, and recycle runs only after the bytes are copied out.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                bitmap.recycle();

                Intent intent = new Intent(activity, QrActivity.class);
                intent.putExtra("image",byteArray);
                activity.startActivity(intent);

            } else {
                ToastHelper.makeToast(activity, response.getString("Message"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.makeToast(activity, activity.getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(VolleyError error) {
        try {
            // A 401 clears the task and opens SigningActivity; the err_connect toast below is
            // shown in every case, including after that redirect.
            if (error.networkResponse.statusCode == 401) {

                ToastHelper.makeToast(activity, activity.getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                Intent i = new Intent(activity.getApplicationContext(), SigningActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ToastHelper.makeToast(activity, activity.getString(R.string.err_connect), Toast.LENGTH_LONG).show();
    }
}
