/*
 * Handles the reply to the points fetch started by PointsFragment.requestPoints, writing the
 * formatted balance into that fragment's view and the Points preference on success and redirecting
 * to sign-in on HTTP 401.
 */
package app.profile;

import android.content.Intent;
import android.widget.Toast;

import com.torlevia.pay.TorleviaApp;
import com.torlevia.pay.R;
import com.torlevia.pay.SigningActivity;

import helpers.ApiClient;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import toast.ToastHelper;

class PointsRequestCallback implements ApiClient.ApiCallback2 {

    /**
     * The fragment whose view and formatter are updated; it must still be attached when a reply
     * arrives, since requireActivity is called on it.
     */
    final PointsFragment pointsFragment;

    PointsRequestCallback(PointsFragment frag)
    {
        pointsFragment = frag;
    }

    @Override
    public void onError(VolleyError error) {


        try {
            // Other status codes produce no message; a null networkResponse throws into the catch
            // and is only printed.
            if(error.networkResponse.statusCode == 401 )  { // 401 http error.
               ToastHelper.makeToast(pointsFragment.requireActivity(), pointsFragment.getString(R.string.session_expired), Toast.LENGTH_LONG).show();

               Intent intent = new Intent(pointsFragment.requireActivity(), SigningActivity.class);
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
               pointsFragment.startActivity(intent);
               pointsFragment.requireActivity().finish();
            }
        }
        catch(Exception ec)
        {
            ec.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONObject response) {
        try {

            // A false or missing Status, or a missing Infos, leaves the displayed balance and the
            // stored preference unchanged.
            if(response.has("Status") && response.getBoolean("Status")) {

                if(response.has("Infos"))
                {
                    pointsFragment.pointsView.setText(pointsFragment.pointsFormat.format(response.getInt("Infos")));
                    TorleviaApp.savePreference("Points",response.getString("Infos"), pointsFragment.requireActivity());
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}
