/*
 * Lets the user edit a profile name and email. onCreateView fills both fields from stored
 * preferences and wires the save button to saveProfile. saveProfile validates the fields, then
 * posts them with the current language to the "Profile" endpoint and handles the reply in
 * callbacks. A successful reply stores the submitted values back into preferences, and a 401 error
 * sends the user to SigningActivity in a fresh task. The host must implement Listener, or
 * attaching fails.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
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

import toast.ToastHelper;

public class PersonalInfoFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private AppEditText nameInput, emailInput;
    private TextInputLayout nameLayout, emailLayout;
    private AppButton saveButton;
    private String firstArg;
    private String secondArg;
    private Listener listener;
    private int counter = 0;

    /**
     * Returns false for null or empty input; otherwise it is true only when the whole string
     * matches Android's email address pattern.
     */
    private static boolean isValidEmail(String str) {
        return !TextUtils.isEmpty(str) && Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

    /**
     * The keyboard is forced visible only if the view actually took focus; if requestFocus fails,
     * the window's input mode is left as it is.
     */
    private void requestFocusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * An empty email is allowed. For example, "abc" sets the error, takes focus and returns false,
     * while "" clears any old error and returns true.
     */
    private boolean validateEmail() {
        String email = emailInput.getText().toString().trim();

        if (!email.isEmpty() && !isValidEmail(email)) {
            emailLayout.setError(getString(R.string.err_msg_email));
            requestFocusAndShowKeyboard(emailInput);
            return false;
        } else {
            emailLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The name is required: whitespace-only text trims to empty and fails, taking focus; any other
     * text turns off the previous error.
     */
    private boolean validateName() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            nameLayout.setError(getString(R.string.err_msg_name));
            requestFocusAndShowKeyboard(nameInput);
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Called to save the profile
     *
     * @param view The view which calls this method
     */
    public void saveProfile(View view) {
        // Non-short-circuit "&" so both fields show their errors
        if (!(validateName() & validateEmail())) {
            return;
        }

        // Exceptions from put are only printed, so the request is still sent with whatever keys
        // were added.
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("Lang", LanguageHelper.getLanguage());
            requestBody.put("Name", nameInput.getText().toString().trim());
            requestBody.put("Email", emailInput.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks read the fragment's views and activity when the response arrives, not
        // when the request was made.
        ApiClient.request(true, "Profile", requestBody, getActivity(), new ApiClient.ApiCallback2() {
            @Override
            public void onError(VolleyError error) {
                try {
                    // A missing networkResponse makes this dereference throw; the exception is
                    // caught, so the generic toast below is still reached.
                    if (error.networkResponse.statusCode == 401) {
                        // call Login again;
                        ToastHelper.makeErrorToast(getActivity(), getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getActivity(), SigningActivity.class);
                        // NEW_TASK together with CLEAR_TASK starts SigningActivity as the only
                        // activity of a fresh task, so Back cannot return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This shows for every error, including after the 401 redirect above, while the
                // screen is there.
                if (isAdded())
                    ToastHelper.makeErrorToast(getActivity(), getString(R.string.err_connect), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    Toast toast;
                    // A missing or false "Status" counts as failure, and the server's "Message" is
                    // shown instead. If that key is missing, getString throws and no toast
                    // appears.
                    if (json.has("Status") && json.getBoolean("Status")) {
                        // The values saved here are re-read from the fields, so they are what the
                        // fields hold when the response arrives.
                        TorleviaApp.savePreference("Name", nameInput.getText().toString().trim(), getActivity());
                        TorleviaApp.savePreference("Email", emailInput.getText().toString().trim(), getActivity());
                        toast = ToastHelper.makeSuccessToast(getActivity(), getString(R.string.sucess), Toast.LENGTH_LONG);
                    } else {
                        toast = ToastHelper.makeErrorToast(getActivity(), json.getString("Message"), Toast.LENGTH_LONG);
                    }
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Listener; any other context makes attaching fail with a
        // RuntimeException.
        if (context instanceof PersonalInfoFragment.Listener) {
            listener = (PersonalInfoFragment.Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments are optional; without an arguments bundle they stay null.
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_set_personal_infos, container, false);

        nameInput = (AppEditText) v.findViewById(R.id.name);
        emailInput = (AppEditText) v.findViewById(R.id.email);
        nameLayout = (TextInputLayout) v.findViewById(R.id.nameInputLayout);
        emailLayout = (TextInputLayout) v.findViewById(R.id.emailInputLayout);
        String value = TorleviaApp.getPref("Name", getActivity());
        nameInput.setText(value);
        value = TorleviaApp.getPref("Email", getActivity());
        // Stored emails equal to "null" or "#" count as absent and leave the field empty, which
        // validateEmail accepts.
        if (!value.equals("null") && !value.equals("#"))
            emailInput.setText(value);

        saveButton = (AppButton) v.findViewById(R.id.saveProfile);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile(view);
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach keeps the fragment from holding on to its old host.
        listener = null;
    }

    public interface Listener {
    }
}
