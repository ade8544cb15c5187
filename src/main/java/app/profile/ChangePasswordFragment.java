/*
 * Password-change screen that validates three password fields locally and posts the old and new
 * passwords, passed through HashUtil.sha1, to the server. A click on the save button calls
 * submitPasswordChange, which runs all three validators, builds a JSON body with the language and
 * both hashes, and sends it through ApiClient. The reply shows a success toast, the server's
 * Message or a connection error, or on HTTP 401 restarts at SigningActivity in a cleared task.
 * onCreateView must run before any validation because it assigns every field the validators read.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import org.json.JSONObject;

import security.crypto.HashUtil;

import toast.ToastHelper;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ChangePasswordFragment.ChangePasswordListener} interface
 * to handle interaction events.
 */
public class ChangePasswordFragment extends Fragment {
    /**
     * Argument keys read in onCreate; their values land in firstParam and secondParam.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;
    private ChangePasswordListener listener;

    private AppEditText oldPasswordField;
    private AppEditText newPasswordField;
    private AppEditText confirmPasswordField;
    private AppButton saveButton;

    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;

    /**
     * Focuses the field and, only if focus was granted, asks the window to keep the soft keyboard
     * visible.
     */
    private void focusView(View v) {
        if (v.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean validateConfirmPassword() {
        // Fails when the confirmation is blank after trimming or differs from the new password;
        // equality uses the raw text, so "abc " and "abc" do not match. Failure sets the layout
        // error and focuses the field; success clears the error state.
        if (confirmPasswordField.getText().toString().trim().isEmpty() || !(confirmPasswordField.getText().toString().equals(newPasswordField.getText().toString()))) {
            confirmPasswordLayout.setError(getString(R.string.err_msg_confirm_password));
            focusView(confirmPasswordField);
            return false;
        } else {
            confirmPasswordLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateNewPassword() {
        // Blank means empty after trim, but the length test counts the untrimmed text: "abcd1234"
        // passes, "abc1234" (7 characters) fails, and eight spaces fail as blank.
        if (newPasswordField.getText().toString().trim().isEmpty() || newPasswordField.getText().toString().length() < 8) {
            newPasswordLayout.setError(getString(R.string.err_msg_password));
            focusView(newPasswordField);
            return false;
        } else {
            newPasswordLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateOldPassword() {
        // Same rule as the new password, non-blank and at least 8 characters, with the error shown
        // on oldPasswordLayout.
        if (oldPasswordField.getText().toString().trim().isEmpty() || oldPasswordField.getText().toString().length() < 8) {
            oldPasswordLayout.setError(getString(R.string.err_msg_password));
            focusView(oldPasswordField);
            return false;
        } else {
            oldPasswordLayout.setErrorEnabled(false);
        }

        return true;
    }

    public void submitPasswordChange(View view)  {

        // The non-short-circuit | runs all three validators so each invalid field shows its error
        // at once; because each failure calls focusView in turn, focus ends on the last failing
        // field, e.g. the confirmation when all three fail.
        if (!validateOldPassword() | !validateNewPassword() | !validateConfirmPassword() ) {
            return;
        }

        final JSONObject params = new JSONObject();
        try {
            params.put("Lang",LanguageHelper.getLanguage());
            // Only the HashUtil.sha1 results for the old and new passwords go into the body; the
            // confirmation is used only locally.
            params.put("oldPass", HashUtil.sha1(oldPasswordField.getText().toString()));
            params.put("newPass", HashUtil.sha1(newPasswordField.getText().toString()));
        }
        catch(Exception e)
        {
            // A failed put is only printed, and the request is still sent with whatever keys were
            // added.
            e.printStackTrace();
        }

        ApiClient.request(true, "Password", params, requireActivity(), new ApiClient.ApiCallback2() {
            @Override
            public void onError(VolleyError error) {
                try {
                    // Volley leaves networkResponse null when no HTTP response arrived, such as on
                    // a timeout; the resulting NullPointerException is caught below and control
                    // falls through to the connection toast.
                    if (error.networkResponse.statusCode == 401) { // 401 http error.
                        ToastHelper.makeToast(requireActivity(), getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(requireActivity(), SigningActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        requireActivity().finish();
                        // Returning keeps the connection-error toast from also showing after the
                        // redirect.
                        return;
                    }
                }
                catch(Exception ec)
                {
                    ec.printStackTrace();
                }

                // isAdded guards requireActivity, which throws once the fragment is detached, e.g.
                // if the user left the screen before the reply.
                if (isAdded())
                    ToastHelper.makeToast(requireActivity(), getString(R.string.err_connect), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {

                    // A missing or false Status shows the server's Message; if Message is absent,
                    // getString throws and only the stack trace is printed.
                    if(response.has("Status") && response.getBoolean("Status")) {
                        Toast toast = ToastHelper.makeSuccessToast(requireActivity(), getString(R.string.sucess), Toast.LENGTH_LONG);
                        toast.show();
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

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ChangePasswordListener fails at attach time with a
        // RuntimeException.
        if (context instanceof ChangePasswordListener) {
            listener = (ChangePasswordListener) context;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_change_password, container, false );
        // Locate the EditTexts in fragment_change_password.xml
        oldPasswordField = (AppEditText) view.findViewById(R.id.oldPass);

        // Locate the EditTexts in fragment_change_password.xml
        newPasswordField = (AppEditText) view.findViewById(R.id.newPass);

        // Locate the EditTexts in fragment_change_password.xml
        confirmPasswordField = (AppEditText) view.findViewById(R.id.conPass);

        // Locate the TextInputLayout in fragment_change_password.xml
        oldPasswordLayout = (TextInputLayout) view.findViewById(R.id.oldPassInputLayout);

        // Locate the TextInputLayout in fragment_change_password.xml
        newPasswordLayout = (TextInputLayout) view.findViewById(R.id.newPassInputLayout);

        // Locate the TextInputLayout in fragment_change_password.xml
        confirmPasswordLayout = (TextInputLayout) view.findViewById(R.id.conPassInputLayout);

        TorleviaApp.applyFont(oldPasswordLayout);
        TorleviaApp.applyFont(newPasswordLayout);
        TorleviaApp.applyFont(confirmPasswordLayout);

        saveButton = (AppButton) view.findViewById(R.id.savePass);

        // Register button click listener
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPasswordChange(v);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds the activity.
        listener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface ChangePasswordListener {
    }
}
