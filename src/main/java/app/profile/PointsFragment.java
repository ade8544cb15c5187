/*
 * Points screen that shows the user's balance and lets them redeem a code. onCreateView builds the
 * formatter, shows the balance cached in preferences and wires two clicks: tapping the balance
 * calls requestPoints, which fetches GetPoints through PointsRequestCallback, and the redeem
 * button calls redeemCode, which validates the code and posts it. Both success paths format the
 * returned Infos integer into pointsView and save its text under the Points preference, keeping
 * the displayed and cached values in step.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlevia.pay.TorleviaApp;
import com.torlevia.pay.R;
import com.torlevia.pay.SigningActivity;
import com.torlevia.pay.views.AppButton;
import com.torlevia.pay.views.AppEditText;
import com.google.android.material.textfield.TextInputLayout;

import helpers.ApiClient;
import utils.LanguageHelper;

import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import toast.ToastHelper;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PointsFragment.PointsListener} interface
 * to handle interaction events.
 */
public class PointsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;
    /**
     * Package-private so PointsRequestCallback can update the balance view and reuse the
     * formatter; both stay null until onCreateView runs.
     */
    TextView pointsView;
    DecimalFormat pointsFormat = null;

    private PointsListener listener;
    private AppEditText codeField;
    private TextInputLayout codeLayout;
    private AppButton redeemButton;

    private void requestPoints(View view) {
        final JSONObject params = new JSONObject();
        try {
            // A failed put is ignored and the request is still sent.
            params.put("Lang",LanguageHelper.getLanguage());
        }
        catch(Exception e)
        {

        }

        // The callback keeps this fragment and reads its pointsView and pointsFormat when the
        // reply arrives.
        ApiClient.get(true, "GetPoints", params, requireActivity(), new PointsRequestCallback(this));
    }

    private void focusView(View v) {
        if (v.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean validateCode() {
        // Only checks that the code is non-blank after trimming; the untrimmed text is what gets
        // sent.
        if (codeField.getText().toString().trim().isEmpty() ) {
            codeLayout.setError(getString(R.string.pleasecheck));
            focusView(codeField);
            return false;
        } else {
            codeLayout.setErrorEnabled(false);
        }

        return true;
    }

    public void redeemCode(View view)  {

        if (!validateCode()) {
            return;
        }

        final JSONObject params = new JSONObject();
        try {
            params.put("Lang",LanguageHelper.getLanguage());
            params.put("Code", codeField.getText().toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        ApiClient.request(true, "RdeemCode", params, requireActivity(), new ApiClient.ApiCallback2() {
            @Override
            public void onError(VolleyError error) {

                try {
                    // On 401 the user is sent to SigningActivity in a cleared task; execution then
                    // continues to the connection toast below whenever the fragment is still
                    // added. A null networkResponse throws into the catch.
                    if (error.networkResponse.statusCode == 401) { // 401 http error.
                        ToastHelper.makeToast(requireActivity(), getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(requireActivity(), SigningActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        requireActivity().finish();
                    }
                }
                catch(Exception ec)
                {
                    Log.d("myapp",ec.getMessage());

                }

                // isAdded prevents requireActivity from throwing after the fragment has been
                // detached.
                if (isAdded())
                    ToastHelper.makeToast(requireActivity(), getString(R.string.err_connect), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onSuccess(JSONObject response) {
                try {

                    // A missing or false Status shows the server's Message instead; a missing
                    // Message throws into the catch and nothing is shown.
                    if(response.has("Status") && response.getBoolean("Status")) {
                        //on success you should clear the fields in the activity/fragment
                        codeField.setText("");
                        Toast toast = ToastHelper.makeSuccessToast(requireActivity(), getString(R.string.sucess), Toast.LENGTH_LONG);
                        toast.show();
                        if(response.has("Infos"))
                        {
                           // getInt reads the balance for display while getString stores its text;
                           // e.g. Infos 12500 shows as "12,500". A non-integer Infos throws after
                           // the code field was cleared and the success toast shown.
                           pointsView.setText(pointsFormat.format(response.getInt("Infos")));
                           TorleviaApp.savePreference("Points",response.getString("Infos"),requireActivity());
                        }
                    }
                    else
                    {
                        Toast toast = ToastHelper.makeToast(requireActivity(), response.getString("Message"), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    public PointsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without PointsListener fails with a RuntimeException at attach time.
        if (context instanceof PointsListener) {
            listener = (PointsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_points, container, false);
        // The number instance is cast to DecimalFormat so a pattern can be applied; "###,###.##"
        // groups by threes and keeps up to two decimals, so 1234567 formats as "1,234,567".
        pointsFormat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        pointsFormat.applyPattern("###,###.##");

        // Locate the TextView in fragment_points.xml
        pointsView = (TextView) view.findViewById(R.id.points);
        String pref = TorleviaApp.getPref("Points",requireActivity());
        // The cached value is shown unless it is the text "null" or "#"; any other value must
        // parse as an int, or parseInt throws and view creation fails.
        if(!pref.equals("null")  && !pref.equals("#"))
            pointsView.setText(pointsFormat.format(Integer.parseInt(pref)));

        // Tapping the balance refreshes it from the server.
        pointsView.setOnClickListener(v -> requestPoints(v));

        // Locate the EditText in fragment_points.xml
        codeField = (AppEditText) view.findViewById(R.id.code);

        // Locate the TextInputLayout in fragment_points.xml
        codeLayout = (TextInputLayout) view.findViewById(R.id.codeInputLayout);

        // Locate the Button in fragment_points.xml
        redeemButton = (AppButton) view.findViewById(R.id.rdeemCode);

        // Register button click listener
        redeemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                redeemCode(v);
            }
        });

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference on detach.
        listener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface PointsListener {
    }
}
