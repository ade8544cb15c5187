/*
 * Shows the result of a service transaction, which arrives as a JSON string in the "response"
 * extra, and lets the user share, copy, close, report or continue it. onCreate parses that string
 * into the response field, fills the header views and two parallel label/value lists for
 * InfoListAdapter, and wires the buttons. shareResult and buildReportText read the same response
 * again to build plain text. submitReport passes through handleServiceSupport to a WhatsApp
 * message, a phone call or a dispute form posted by sendDispute. The call path runs
 * showCallDialog, confirmCall, checkCallPermission and then makeCall, with the permission launcher
 * and CallThread in between; the phone and dialogMessage fields carry state between those steps.
 */
package com.torlevia.pay;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import toast.ToastHelper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import adapters.InfoListAdapter;

import com.torlevia.pay.views.AppHeadTextView;
import com.torlevia.pay.views.AppTextView;

import helpers.ApiClient;
import utils.LanguageHelper;

import history.HistoryAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AppUtils;

import tooltip.Tooltip;
import tooltipconfig.TooltipAnchorMode;
import tooltipconfig.TooltipGravity;

public class ResultActivity extends AppCompatActivity {

    /**
     * Parallel to values: index i of labels and index i of values form one row of the list, so
     * every add to one list is matched by an add to the other.
     */
    private ArrayList labels;
    /**
     * Holds the displayed strings in the same order as labels; onItemLongClick casts its entries
     * back to String.
     */
    private ArrayList values;
    /**
     * Parsed in onCreate and null until then; if parsing fails it stays null, and later reads fall
     * into the catch blocks around them.
     */
    private JSONObject response;
    /**
     * Set by handleServiceSupport just before showCallDialog or showConfirmDialog, and read by
     * showCallDialog as the dialog text.
     */
    String dialogMessage;
    private LinearLayout shareLayout;
    private LinearLayout closeLayout;
    private LinearLayout reportLayout;
    private LinearLayout confirmLayout;
    private LinearLayout statusBar;
    private AppTextView dateText;
    private AppTextView timeText;
    private AppTextView numberText;
    private AppTextView statusText;
    private AppTextView confirmText;
    private AppTextView statusBarConfirmText;
    private ImageView statusImage;
    private ListView listView;
    /**
     * Comes from the "GoNoInquery" extra (default true); false marks an inquiry result that the
     * user can confirm and continue to payment.
     */
    private boolean goNoInquery = true;

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same path as the back key, including the close
        // confirmation.
        onBackPressed();
        return true;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Only uiMode is kept from the override; every other field is replaced with the base
        // context's configuration before it is applied.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onBackPressed() {
        try {
            // Short-circuit order matters: when goNoInquery is true, response is never read. A
            // confirmation is asked only for a successful inquiry, for example goNoInquery false
            // with Status true; goNoInquery false with Status false finishes at once.
            if (goNoInquery || !(response.has("Status") && response.getBoolean("Status"))) {
                // The "BackToHome" extra defaults to true; when it is false the activity only
                // finishes and returns to whatever screen lies below it.
                if (getIntent().getBooleanExtra("BackToHome", true)) {
                    Intent upIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                }
                finish();
            } else {
                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.close))
                        .setMessage(getString(R.string.confirmclose))
                        .setPositiveButton(getString(R.string.yesclose), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm path always goes to HomeActivity, whatever
                                // "BackToHome" holds.
                                Intent upIntent = new Intent(getApplicationContext(), HomeActivity.class);
                                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(upIntent);
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.noclose), null).show();
            }
        } catch (Exception e) {
            // JSON errors here, such as a non-boolean Status, are only logged, and the activity
            // stays open.
            e.printStackTrace();
        }
    }


    private void shareResult(View view) {
        // Text is appended piece by piece, so if a JSON read throws partway through, the text
        // built up to that point is still shared.
        String executedText = "";

        try {
            executedText += getString(R.string.service) + ":";
            executedText += getIntent().getStringExtra("name") + "\n";

            if (response.has("Date")) {
                executedText += getString(R.string.date) + ": ";
                executedText += response.getString("Date");
                // Time is written only on the Date line, after " - ", and only when Date is
                // present.
                if (response.has("Time")) {
                    executedText += " - ";
                    executedText += response.getString("Time") + "\n";
                } else {
                    executedText += "\n";
                }
            }
            if (response.has("TransNum")) {
                executedText += getString(R.string.trans) + ": ";
                executedText += response.getString("TransNum") + "\n";
            }
            if (response.has("Status")) {
                executedText += getString(R.string.status) + ": ";
                // getString renders the boolean Status as "true" or "false".
                executedText += response.getString("Status") + "\n";
                if (!response.getBoolean("Status")) {
                    // A Code of "1" hides both code and message; Message is written only together
                    // with a Code other than "1".
                    if (response.has("Code") && !response.get("Code").toString().equals("1")) {
                        executedText += getString(R.string.code) + ": ";
                        executedText += response.getString("Code") + "\n";
                        if (response.has("Message")) {
                            executedText += getString(R.string.message) + ": ";
                            executedText += response.getString("Message") + "\n";
                        }
                    }
                }
            }
            JSONObject infosObj = new JSONObject();
            // A JSON null under "Infos" reads as the string "null", so infosObj stays an empty
            // object and no info lines are added.
            if (response.has("Infos") && !response.getString("Infos").equals("null")) {
                infosObj = response.getJSONObject("Infos");
            }
            // getJSONObject returns the object held inside response, so this removal also changes
            // response itself.
            infosObj.remove("##AMOUNT##");
            Iterator<String> keys = infosObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                executedText += key + ": ";
                executedText += infosObj.getString(key) + "\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The share intent is sent even when building the text failed, carrying whatever text was
        // collected.
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, executedText);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
    }

    private void onCloseClick(View view) {
        onBackPressed();
    }

    /**
     * Picks a support channel by service ID. The first ID only shows a toast. Known provider IDs
     * and one other ID fall through to the shared WhatsApp confirmation at the end. Two further
     * IDs open their own dialog and return, one ID sets up a phone call, and every other ID opens
     * the free-text dispute form.
     */
    public void handleServiceSupport(String serviceId) {

        String msg;

        // For this ID the cannot_submit_balance_inquiry toast is shown and no dialog opens.
        if (Objects.equals(serviceId, "5c7f437c-5143-42d5-ba3e-b651b67bf5f5")) {
            ToastHelper.makeToast(this, getString(R.string.cannot_submit_balance_inquiry), Toast.LENGTH_LONG).show();
        } else {
            String redirectMsg = "";
            // msg is assigned in both branches that reach the final showConfirmDialog; every other
            // branch returns first.
            if (TorleviaApp.isKnownProviderId(serviceId)) {
                redirectMsg = getString(R.string.redirect_to_whatsapp);
                msg = "السلام عليكم لدي مشكلة في هذا الكرت\n";
            } else if (Objects.equals(serviceId, "ccb4f8af-ebb5-458e-9335-2ffaaf364129")) {
                msg = "السلام عليكم لدي مشكلة في تغير الرقم السري للانترنت\n";
                redirectMsg = getString(R.string.redirect_to_whatsapp);
            } else if (Objects.equals(serviceId, "5491ad16-3c37-4ce5-82ce-87ee8f0aea9c")) {
                // This ID uses its own message and number and returns at once, so the shared call
                // below is skipped.
                showConfirmDialog(R.string.redirect, R.string.keep, getString(R.string.redirect_to_whatsapp), "السلام عليكم لدي مشكلة في شحن ترحال بلس\n", "+249900000000");
                return;
            } else if (Objects.equals(serviceId, "dfa32789-5bf4-4121-9cd6-7f396f824d7b")) {
                msg = "السلام عليكم لدي مشكلة في دفع فاتورة المقرن\n";
                this.dialogMessage = getString(R.string.almogran);
                // The same string serves as both the dialog title and the positive button text.
                showConfirmDialog(R.string.open_whatsapp, R.string.open_whatsapp, this.dialogMessage, msg, "+249900000001");
                return;
            } else if (Objects.equals(serviceId, "690a380a-f681-4b87-a3ee-c81c04e99255")) {
                // phone is stored in the field because makeCall reads it later, after the dialog
                // and possibly a permission request.
                this.phone = "2511";
                this.dialogMessage = getString(R.string.mohe);
                showCallDialog();
                return;
            } else {
                // Fallback for any other ID: a form whose text sendDispute posts as a ticket for
                // this transaction.
                final androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                final View dialogLayout = getLayoutInflater().inflate(R.layout.report_tranaction_form, null);
                dialogBuilder.setView(dialogLayout);
                final EditText errorText = dialogLayout.findViewById(R.id.label_report);
                // create the dialog box
                final androidx.appcompat.app.AlertDialog alertDialog = dialogBuilder.create();

                // in the view this is a button
                Button cancelBtn = dialogLayout.findViewById(R.id.cancel);
                cancelBtn.setOnClickListener(v -> dismissDialog(alertDialog, v));
                Button sendReportBtn = dialogLayout.findViewById(R.id.send_report);
                // For Arabic, the rounded backgrounds are swapped so that the outer corners match
                // the right-to-left button order.
                if (LanguageHelper.getLanguage().equalsIgnoreCase("ar")) {
                    cancelBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.leftround));
                    sendReportBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.rightround));
                }

                // errorText is read when the button is tapped, so the ticket carries what the user
                // typed by then.
                sendReportBtn.setOnClickListener(v -> dismissAndSendReport(alertDialog, errorText, serviceId, v));

                alertDialog.show();
                return;
            }

            // Reached only by the known-provider branch and the branch after it, with their
            // message and redirect text.
            showConfirmDialog(R.string.redirect, R.string.keep, redirectMsg, msg, "+249900000000");
        }
    }

    /**
     * The service ID is taken from response, falling back to the intent extra when response has
     * none; the blocked ID is checked in both sources. If anything throws, for example response is
     * null, the catch repeats the check with the intent extra alone.
     */
    private void submitReport(View view) {
        try {
            String serviceId;
            if (response.has("ServiceID")) {
                if (Objects.equals(response.getString("ServiceID"), "5c7f437c-5143-42d5-ba3e-b651b67bf5f5")) {
                    ToastHelper.makeToast(this, getString(R.string.cannot_submit_balance_inquiry), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    serviceId = response.getString("ServiceID");
                }
            } else {
                if (Objects.equals(getIntent().getStringExtra("ServiceID"), "5c7f437c-5143-42d5-ba3e-b651b67bf5f5")) {
                    ToastHelper.makeToast(this, getString(R.string.cannot_submit_balance_inquiry), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    serviceId = getIntent().getStringExtra("ServiceID");
                }
            }
            handleServiceSupport(serviceId);
        } catch (Exception e) {
            if (Objects.equals(getIntent().getStringExtra("ServiceID"), "5c7f437c-5143-42d5-ba3e-b651b67bf5f5")) {
                ToastHelper.makeToast(this, getString(R.string.cannot_submit_balance_inquiry), Toast.LENGTH_LONG).show();
            } else {
                handleServiceSupport(getIntent().getStringExtra("ServiceID"));
            }
            e.printStackTrace();
        }
    }

    /**
     * Used by the confirm button of a successful inquiry; it forwards this screen's intent extras
     * unchanged, and a missing extra is passed as null.
     */
    private void openServiceDetails(View view) {
        ServiceDetailsContinueActivity.launchWith(this,
                getIntent().getStringExtra("name"),
                getIntent().getStringExtra("code"),
                getIntent().getStringExtra("image"),
                getIntent().getStringExtra("ServiceID"),
                getIntent().getStringExtra("Fields"),
                getIntent().getStringExtra("key"),
                getIntent().getStringExtra("inqServiceName"),
                getIntent().getStringExtra("PaymentMethod"),
                getIntent().getStringExtra("QRID"),
                getIntent().getStringExtra("QRPhone"),
                getIntent().getStringExtra("QRName"),
                getIntent().getStringExtra("InquiryTransID")
        );
    }

    /**
     * v is unused; it is there so the method fits the click listener lambda.
     */
    private static void dismissDialog(androidx.appcompat.app.AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
    }

    private void dismissAndSendReport(final androidx.appcompat.app.AlertDialog alertDialog, final EditText errorText, final String serviceId, View v) {
        // The dialog is closed before the request starts, so the result is reported only through
        // the toasts in sendDispute.
        alertDialog.dismiss();
        sendDispute(errorText.getText().toString(), serviceId);
    }

    private void confirmCall(DialogInterface dialog, int which) {
        // The positive call button does not call directly; it first makes sure CALL_PHONE is
        // granted.
        checkCallPermission();
    }

    /**
     * ACTION_CALL dials at once and needs CALL_PHONE, so this is reached only after
     * checkCallPermission or a granted request. It is package-private so CallThread can post it to
     * the UI thread.
     */
    final void makeCall() {
        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        phoneIntent.setData(Uri.parse("tel:" + phone));
        startActivity(phoneIntent);
    }


    /**
     * The URL is built from the number and the URL-encoded text (a space becomes "+"). The package
     * lookup throws when packageType is not installed, which sends control to the error toast. The
     * view intent itself is not tied to packageType.
     */
    public static void sendWhatsApp(Activity activity, String packageType, String number, String text) {
        try {
            String toNumber = "?phone=" + number + "&text=" + URLEncoder.encode(text, "UTF-8");
            // Fails when the given WhatsApp package is not installed
            activity.getPackageManager().getPackageInfo(packageType,
                    PackageManager.GET_ACTIVITIES);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://api.whatsapp.com/send" + toNumber));
            activity.startActivity(intent);

        } catch (Exception e) {
            ToastHelper.makeErrorToast(activity, activity.getString(R.string.cannot_send_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a ticket from response's TransNum, the given service ID, stored user prefs, the card
     * value from getPan and version data. If TransNum is missing, getString throws before the
     * request and nothing is sent.
     */
    private void sendDispute(String notes, String serviceID) {
        try {
            final JSONObject obj = new JSONObject();
            obj.put("TransactionID", response.getString("TransNum"));
            obj.put("ServiceID", serviceID);
            obj.put("UserID", TorleviaApp.getPref("ID", this));
            obj.put("Pan", getPan());
            obj.put("Phone", TorleviaApp.getPref("Phone", this));
            obj.put("Lang", LanguageHelper.getLanguage());
            obj.put("Notes", notes);
            obj.put("AndroidVersion", TorleviaApp.getSdkVersion());
            obj.put("AppVersion", TorleviaApp.getAppVersionName(this));
            obj.put("DeviceVersion", AppUtils.getDeviceVersion());

            ApiClient.request(true, "Disputes/do/NewTicket", obj, this, new ApiClient.ApiCallback2() {
                @Override
                public void onSuccess(JSONObject results) {
                    try {
                        // Success needs both Status true and Code "0"; any other result shows the
                        // server's Message as an error.
                        if (results.getBoolean("Status") && results.getString("Code").equals("0")) {
                            ToastHelper.makeSuccessToast(ResultActivity.this, results.getString("Message"), Toast.LENGTH_LONG).show();
                        } else {
                            ToastHelper.makeErrorToast(ResultActivity.this, results.getString("Message"), Toast.LENGTH_LONG).show();
                        }

                        Log.e("res", "" + results);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastHelper.makeToast(ResultActivity.this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    error.printStackTrace();
                    Log.d("myapp error", String.valueOf(error.getMessage()));
                    // Network failures show a generic connection message; the Volley error is only
                    // logged.
                    ToastHelper.makeToast(ResultActivity.this, getString(R.string.err_connect), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with msg, then the stored name and phone, then the same result fields as shareResult.
     * Only the part after the phone line sits in the try, so the name and phone lines are always
     * present even when response is null.
     */
    private String buildReportText(String msg) {
        StringBuilder sb = new StringBuilder(msg);
        sb.append(getString(R.string.name));
        sb.append(": ");
        sb.append(TorleviaApp.getPref("Name", this));
        sb.append("\n");

        sb.append(getString(R.string.phone));
        sb.append(": ");
        sb.append(TorleviaApp.getPref("Phone", this));
        sb.append("\n");
        try {
            sb.append(getString(R.string.service));
            sb.append(": ");
            sb.append(getIntent().getStringExtra("name"));
            sb.append("\n");

            if (response.has("Date")) {
                sb.append(getString(R.string.date));
                sb.append(": ");
                sb.append(response.getString("Date"));
                // As in shareResult, Time appears only next to Date, joined by " - " on the same
                // line.
                if (response.has("Time")) {
                    sb.append(" - ");
                    sb.append(response.getString("Time"));
                }
                sb.append("\n");
            }
            if (response.has("TransNum")) {
                sb.append(getString(R.string.trans));
                sb.append(": ");
                sb.append(response.getString("TransNum"));
                sb.append("\n");
            }
            if (response.has("Status")) {
                sb.append(getString(R.string.status));
                sb.append(": ");
                sb.append(response.getString("Status"));
                sb.append("\n");
                if (!response.getBoolean("Status")) {
                    // Same rule as elsewhere: Code "1" suppresses both the code and the message
                    // lines.
                    if (response.has("Code") && !response.get("Code").toString().equals("1")) {
                        sb.append(getString(R.string.code));
                        sb.append(": ");
                        sb.append(response.getString("Code"));
                        sb.append("\n");
                        if (response.has("Message")) {
                            sb.append(getString(R.string.message));
                            sb.append(": ");
                            sb.append(response.getString("Message"));
                            sb.append("\n");
                        }
                    }
                }
            }
            JSONObject infosObj = new JSONObject();
            if (response.has("Infos") && !response.getString("Infos").equals("null")) {
                infosObj = response.getJSONObject("Infos");
            }
            // This removes the key from response's own Infos object, which onCreate has usually
            // already done.
            infosObj.remove("##AMOUNT##");
            Iterator<String> keys = infosObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sb.append(key);
                sb.append(": ");
                // Values under "PAN", or under keys containing the Arabic substring, go through
                // TorleviaApp.findCardKey with the user ID instead of being written as stored.
                if (key.equals("PAN") || key.contains("رقم البطاق")) {
                    sb.append(TorleviaApp.findCardKey(TorleviaApp.getPref("ID", this), infosObj.getString(key), this));
                } else {
                    sb.append(infosObj.getString(key));
                }
                sb.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Expects phone and dialogMessage to be set already, since the positive button goes through
     * confirmCall to makeCall.
     */
    private void showCallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.make_call)
                .setPositiveButton(R.string.make_call, this::confirmCall)
                .setNegativeButton(getString(R.string.cancel), null);
        builder.setMessage(this.dialogMessage);
        Dialog dialog = builder.create();
        // Tapping outside closes the dialog without calling.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * When permission is missing, an explanation dialog comes first and its Allow button starts
     * the system request; when it is granted, the call is placed immediately.
     */
    private void checkCallPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            builder
                    .setIcon(R.drawable.ic_lock_black_24dp)
                    .setTitle(getString(R.string.allow_make_call))
                    .setMessage(getString(R.string.allow_call_message))
                    .setPositiveButton(R.string.allow, this::requestCallPermission)
                    .setNegativeButton(R.string.cancel, ResultActivity::cancelDialog)
                    .show();
        } else {
            makeCall();
        }
    }

    /**
     * The dialogMessage parameter shadows the field. phoneNumber and msg are captured by the
     * lambda, and the report text is built only when the button is tapped, from response as it
     * stands then.
     */
    private void showConfirmDialog(int helpTitle, int confTitle, String dialogMessage, String msg, String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(helpTitle)
                .setPositiveButton(getString(confTitle), (dialog, which) -> openWhatsAppSupport(phoneNumber, msg, dialog, which))
                .setNegativeButton(getString(R.string.cancel), null);
        builder.setMessage(dialogMessage);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Copies the text, then gives haptic feedback and a toast; the Vibrator lookup runs only after
     * the clip is set.
     */
    private void copyToClipboard(String msg) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", msg);
        clipboard.setPrimaryClip(clip);

        final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (vibe.hasVibrator()) {
            // From Android Q a predefined click effect is used, cancelling any running vibration
            // first; older versions vibrate for 1000 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VibrationEffect effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
                vibe.cancel();

                vibe.vibrate(effect);
            } else {
                vibe.vibrate(1000);
            }
        }

        ToastHelper.makeSuccessToast(getApplicationContext(), getString(R.string.text_copied), Toast.LENGTH_LONG).show();
    }

    // Splits the first 16 characters into dash-separated groups of four, the rest forms the last group
    public static String formatUuid(String uuid) {
        // Example: "0123456789abcdefXY" becomes "0123-4567-89ab-cdef-XY", and exactly 16
        // characters leave an empty last group after a trailing dash. Input shorter than 16
        // characters throws StringIndexOutOfBoundsException.
        return uuid.substring(0, 4) + "-" +
                uuid.substring(4, 8) + "-" +
                uuid.substring(8, 12) + "-" +
                uuid.substring(12, 16) + "-" +
                uuid.substring(16);
    }

    /**
     * Reads "PAN" from Infos, or the Arabic-named card key when "PAN" is absent. Any
     * JSONException, for example a missing Infos or a missing key, gives "".
     */
    private String getPan() {
        String result = "";
        try {
            final JSONObject infosObj = response.getJSONObject("Infos");
            result = infosObj.getString((!infosObj.has("PAN")) ? "رقم البطاقه" : "PAN");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Set by handleServiceSupport and read by makeCall when the tel: URI is built.
     */
    String phone;
    /**
     * Registered in a field initializer so that registration happens while the activity is
     * constructed, before it reaches STARTED, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> callPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                onPermissionResult(isGranted);
            });

    private void requestCallPermission(DialogInterface dialog, int which) {
        // Bound to the Allow button of the explanation dialog; the answer arrives in
        // onPermissionResult.
        callPermissionLauncher.launch(Manifest.permission.CALL_PHONE);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openWhatsAppSupport(String phone, String msg, DialogInterface dialog, int which) {
        // The personal app is tried first and the business app only when the personal one is
        // absent; either way the text comes from buildReportText.
        String business = "com.whatsapp.w4b";
        String personal = "com.whatsapp";
        if (HistoryAdapter.isPackageInstalled(this, personal)) {
            sendWhatsApp(this, personal, phone, buildReportText(msg));
        } else if (HistoryAdapter.isPackageInstalled(this, business)) {
            sendWhatsApp(this, business, phone, buildReportText(msg));
        } else {
            // Neither package is installed, so no message is built and only a toast is shown.
            Toast.makeText(this, getString(R.string.whatsapp_not_install), Toast.LENGTH_LONG).show();
        }
    }

    private void onPermissionResult(Boolean isGranted) {
        // A denial does nothing further. On a grant, CallThread posts makeCall back to the UI
        // thread, because startActivity runs there.
        if (isGranted) {
            Thread t = new CallThread(this);
            t.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view fields are looked up before the try, so they are set even when parsing the
        // response fails.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        // This assumes setSupportActionBar has installed the toolbar, so that getSupportActionBar
        // is not null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        ((AppHeadTextView) mCustomView.findViewById(R.id.actiontitle)).setText(getString(R.string.infos));
        getSupportActionBar().setCustomView(mCustomView);

        // Read before the lists are filled, because it decides the service name row and the status
        // display.
        goNoInquery = getIntent().getBooleanExtra("GoNoInquery", true);
        dateText = findViewById(R.id.date);
        timeText = findViewById(R.id.time);
        numberText = findViewById(R.id.number);
        statusText = findViewById(R.id.status);
        statusImage = findViewById(R.id.statusImg);
        confirmText = findViewById(R.id.confirmTxt);
        confirmLayout = findViewById(R.id.confirm);
        shareLayout = findViewById(R.id.share);
        closeLayout = findViewById(R.id.close);
        reportLayout = findViewById(R.id.send_report);
        statusBarConfirmText = findViewById(R.id.statusbar_confirm);
        statusBar = findViewById(R.id.statusbar);
        try {
            labels = new ArrayList();
            values = new ArrayList();

            labels.add(getString(R.string.service));
            // The first row is always the service, named from "name" for a normal result or from
            // "inqServiceName" for an inquiry.
            values.add((goNoInquery) ? getIntent().getStringExtra("name") : getIntent().getStringExtra("inqServiceName"));

            // requireNonNull turns a missing extra into a NullPointerException that the catch
            // swallows. The list then keeps only the service row, and no adapter or button
            // listeners are attached.
            response = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("response")));
            if (response.has("Date")) {
                dateText.setText(response.getString("Date"));
            }
            if (response.has("Time")) {
                timeText.setText(response.getString("Time"));
            }
            if (response.has("Status")) {
                if (response.getBoolean("Status")) {
                    // A successful normal result shows the success icon, while a successful
                    // inquiry shows a tinted info icon and the confirm text.
                    if (goNoInquery) {
                        statusText.setText(getString(R.string.sucess));
                        statusImage.setImageResource(R.drawable.success);
                    } else {
                        statusText.setText(getString(R.string.confirm));
                        statusImage.setColorFilter(ContextCompat.getColor(this, R.color.icon_color));
                        statusImage.setImageResource(R.drawable.ic_info_outline_white_48dp);
                    }

                } else {
                    statusText.setText(getString(R.string.fail));
                    statusImage.setImageResource(R.drawable.error);
                    // For a failure, Code and Message rows are added under the same "not 1" rule
                    // used in the shared and reported text.
                    if (response.has("Code") && !response.get("Code").toString().equals("1")) {
                        labels.add(getString(R.string.code));
                        values.add(response.getString("Code"));
                        if (response.has("Message")) {
                            labels.add(getString(R.string.message));
                            values.add(response.getString("Message"));
                        }
                    }
                }
            }
            // A missing TransNum, or a JSON null read as the string "null", leaves the number
            // blank.
            numberText.setText((response.has("TransNum") && !response.getString("TransNum").equals("null")) ? response.getString("TransNum") : "");
            JSONObject infosObj = new JSONObject();
            if (response.has("Infos") && !response.getString("Infos").equals("null")) {
                infosObj = response.getJSONObject("Infos");
            }
            // "##AMOUNT##" is dropped before the rows are built, and since infosObj belongs to
            // response, shareResult and buildReportText later see it removed too.
            infosObj.remove("##AMOUNT##");
            Iterator<String> keys = infosObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Log.e("key", key);
                // Token values are regrouped with formatUuid, amount-like keys through
                // TorleviaApp.formatAmount. The label is added after the value, keeping both lists
                // aligned.
                if (key.equals("رمز التعبئة") || key.equals("Token")) {
                    values.add(formatUuid(infosObj.getString(key)));
                } else {
                    // A substring match is enough, so a key such as "TotalAmount" or anything
                    // containing "SDG" goes through formatAmount.
                    if (key.contains("Amount") || key.contains("SDG") || key.contains("مبلغ") || key.contains("جنيه"))
                        values.add(TorleviaApp.formatAmount(infosObj.getString(key)));
                    else
                        values.add(infosObj.getString(key));
                }
                labels.add(key);
            }
            // The adapter gets the same two lists, so row positions line up with the indexes
            // onItemLongClick uses.
            InfoListAdapter adapter = new InfoListAdapter(this, labels, values);
            listView = (ListView) findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
            shareLayout.setOnClickListener(this::shareResult);

            closeLayout.setOnClickListener(this::onCloseClick);
            reportLayout.setOnClickListener(this::submitReport);

            // A successful inquiry swaps the report button for the confirm button that opens the
            // service details. An inquiry that failed leaves these views in their layout state.
            if (!goNoInquery) {
                if (response.has("Status") && response.getBoolean("Status")) {
                    reportLayout.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    confirmText.setVisibility(View.VISIBLE);
                    confirmLayout.setOnClickListener(this::openServiceDetails);
                }
            } else {
                // Show the report hint only once
                if (Objects.equals(TorleviaApp.getPref("send_repo_res", ResultActivity.this), "#")) {
                    TorleviaApp.savePreference("send_repo_res", "true", ResultActivity.this);
                    new Tooltip.Builder(this)
                            .setTitle(getString(R.string.submit_report))
                            .setMessage(getString(R.string.submit_report_description))
                            .setGravity(TooltipGravity.center)
                            .setAnchorMode(TooltipAnchorMode.anywhere)
                            .setAnchorView(reportLayout)
                            .setCornerRadius(12)
                            .setTextSize(14)
                            .build()
                            .show();
                }
                // A normal result shows the status bar and hides every confirm control, so
                // continuing is offered only for inquiries.
                statusBar.setVisibility(View.VISIBLE);
                statusBarConfirmText.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.GONE);
                confirmText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Copies one row as "label value", for example "Code 12", using position as the index into
        // both lists.
        String msg = (String) labels.get(position) + " " + (String) values.get(position);
        copyToClipboard(msg);
        // Returning true consumes the long press, so no other click handling runs after it.
        return true;
    }
}
