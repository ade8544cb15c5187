/*
 * Scans QR codes that carry an encrypted payment request and opens the matching service's details
 * screen. The scanner decodes only QR_CODE, and each result goes to handleResult. handleResult
 * decrypts it with AesUtil, checks it against the services and payees catalogs from TorleviaApp,
 * merges the scanned field values into the service's field definitions and calls
 * ServiceDetailsActivity.start2. The camera starts in onResume once CAMERA permission is held and
 * stops in onPause.
 */
package com.torlevia.pay;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import utils.LanguageHelper;
import service.ServiceInfo;
import toast.ToastHelper;

import com.torlevia.pay.views.AppHeadTextView;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import security.crypto.AesUtil;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class qr_scanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    ImageView flashButton;
    private ZXingScannerView scannerView;
    private RelativeLayout rootView;
    /**
     * Identifies this activity's camera request when onRequestPermissionsResult is called.
     */
    private int cameraPermissionRequestCode = 6515;
    // set once the user refuses the camera
    private boolean cameraRefused;
    /**
     * Catalogs are keyed by service ID and payee ID, and they stay empty until onCreate loads
     * them.
     */
    private JSONObject services = new JSONObject(), payees = new JSONObject();

    /**
     * Reads the scanner's current flash state, inverts it and shows the matching icon, so the icon
     * follows the torch across repeated taps.
     */
    private void toggleFlash(View view) {
        if (scannerView.getFlash()) {
            scannerView.setFlash(false);
            flashButton.setBackgroundResource(R.drawable.flash_off_vector_icon);
        } else {
            scannerView.setFlash(true);
            flashButton.setBackgroundResource(R.drawable.flash_on_vector_icon);
        }
    }

    /**
     * Used when permission is granted from the dialog, while onResume performs the same two steps
     * itself.
     */
    private void startScanner() {
        scannerView.startCamera();
        scannerView.setResultHandler(this);
    }

    /**
     * Limiting formats to QR codes keeps other barcode types from reaching handleResult. The
     * manufacturer is lowercased before comparison, so any capitalization of it matches.
     */
    private void configureScanner() {
        List<BarcodeFormat> barcodeFormats = new ArrayList<>();
        barcodeFormats.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(barcodeFormats);
        scannerView.setAutoFocus(true);
        scannerView.setLaserColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        scannerView.setMaskColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
            scannerView.setAspectTolerance(0.5f);
        }
    }

    /**
     * shouldShowRequestPermissionRationale is true only after a refusal where the user did not ask
     * never to be asked again. After such a permanent refusal, no snackbar appears.
     */
    private void showCameraPermissionSnackbar() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar snackbar = Snackbar.make(rootView, getString(R.string.app_needs_your_camera_permission_in_order_to_scan_qr_code), Snackbar.LENGTH_LONG);
            View snackBarView = snackbar.getView();
            snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
            TextView snackBarTextView = snackBarView.findViewById(R.id.snackbar_text);
            snackBarTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            snackbar.show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void applyOverrideConfiguration(Configuration global) {
        if (global != null) {
            int uiMode = global.uiMode;
            global.setTo(getBaseContext().getResources().getConfiguration());
            global.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(global);
    }

    public void back(View view) {
        onBackPressed();
    }

    /**
     * The scanner pauses its preview after it delivers a result. Every rejection path therefore
     * resumes the preview for the next scan, while a successful scan leaves it paused as the
     * details screen opens.
     */
    @Override
    public void handleResult(Result result) {
        boolean isArabic = LanguageHelper.getLanguage().equals("ar");
        ServiceInfo service = new ServiceInfo();
        Log.e("qr result", result.getText());
        try {
            // The scanned payload is encrypted and must be decrypted before parsing
            JSONObject res = new JSONObject(AesUtil.decrypt(TorleviaApp.encodedString, result.getText()));
            // The payload must hold these four keys. QRID is read only in the start2 call, so a
            // payload without it throws there and ends in the invalid QR toast.
            if (!res.has("ServiceID") || !res.has("Fields") ||
                    !res.has("Phone") || !res.has("Name")) {
                ToastHelper.makeToast(this, getString(R.string.invalid_qr), Toast.LENGTH_LONG).show();
                scannerView.resumeCameraPreview(this);
                return;
            }

            if (!services.has(res.getString("ServiceID"))) {
                ToastHelper.makeToast(this, getString(R.string.service_not_available_on_phone), Toast.LENGTH_LONG).show();
                scannerView.resumeCameraPreview(this);
                return;
            }
            JSONObject serviceObject = services.getJSONObject(res.getString("ServiceID"));
            // A PayeeID with no entry in payees makes getJSONObject throw, and the catch below
            // reports it as an invalid QR.
            JSONObject payee = payees.getJSONObject(serviceObject.getString("PayeeID"));
            if (!payee.getString("PayeeStatus").equals("A")) {
                ToastHelper.makeToast(this, getString(R.string.provider_not_available), Toast.LENGTH_LONG).show();
                scannerView.resumeCameraPreview(this);
                return;
            }
            // The service needs Status "A" and an IsInquery flag that is present and false, so a
            // missing flag also counts as unavailable.
            if (!serviceObject.getString("Status").equals("A") || !serviceObject.has("IsInquery") || serviceObject.getBoolean("IsInquery")) {
                ToastHelper.makeToast(this, getString(R.string.service_not_available), Toast.LENGTH_LONG).show();
                scannerView.resumeCameraPreview(this);
                return;
            }

            service.id = serviceObject.getString("id");
            if (isArabic) {
                service.name = serviceObject.getString("NameAR");
                // "#" means there is no inquiry service. inqServiceName then keeps its default,
                // and inqServiceId below is "#" when the key is absent.
                if (serviceObject.has("InqServiceID") && !serviceObject.getString("InqServiceID").equals("#"))
                    service.inqServiceName = services.getJSONObject(serviceObject.getString("InqServiceID")).getString("NameAR");
            } else {
                service.name = serviceObject.getString("Name");
                if (serviceObject.has("InqServiceID") && !serviceObject.getString("InqServiceID").equals("#"))
                    service.inqServiceName = services.getJSONObject(serviceObject.getString("InqServiceID")).getString("Name");
            }
            service.imageUrl = "https://app.wallet.example/API/do/Image?Type=service&ID=" + service.id;
            service.inqServiceId = serviceObject.has("InqServiceID") ? serviceObject.getString("InqServiceID") : "#";
            // A payee without a PayeeKey gets an empty key.
            service.payeeKey = payee.has("PayeeKey") ? payee.getString("PayeeKey") : "";
            // Parsing the catalog's Fields again from text gives fresh objects, so the Value
            // entries added below do not alter the cached services catalog.
            JSONArray fields = new JSONArray(serviceObject.getJSONArray("Fields").toString());
            JSONArray fieldsValues = res.getJSONArray("Fields");
            // Each catalog field takes its Value from the first scanned entry whose ID equals the
            // field's id. Unmatched fields get no Value, and extra scanned entries are ignored.
            // For example, catalog fields with ids 1 and 2 and a scanned entry {ID 2, Value 55}
            // give field 2 the Value 55 and leave field 1 unchanged.
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                for (int j = 0; j < fieldsValues.length(); j++) {
                    JSONObject fieldValue = fieldsValues.getJSONObject(j);
                    if (fieldValue.getString("ID").equals(field.getString("id"))) {
                        field.put("Value", fieldValue.getString("Value"));
                        fields.put(i, field);
                        break;
                    }
                }
            }
            service.fields = fields.toString();
            service.paymentMethod = serviceObject.getString("PaymentMethod");
            // isQr is false when the IsQR key is absent.
            service.isQr = serviceObject.has("IsQR") && serviceObject.getBoolean("IsQR");
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, 50);
            imageView.setLayoutParams(params);
            // The service name fills both name arguments and the new ImageView fills both view
            // arguments. QRID, Phone and Name come from the scanned payload rather than from the
            // catalog.
            ServiceDetailsActivity.start2(this,
                    service.name,
                    service.name,
                    service.imageUrl,
                    imageView,
                    imageView,
                    service.id,
                    service.fields,
                    service.inqServiceId,
                    service.payeeKey,
                    service.inqServiceName,
                    service.paymentMethod,
                    false,
                    true,
                    res.getString("QRID"),
                    res.getString("Phone"),
                    res.getString("Name")
            );
        } catch (Exception e) {
            // Any exception ends here with the invalid QR toast and a resumed preview, such as a
            // failed decryption, text that is not JSON or a missing key.
            Log.e("qr code", e.getMessage());
            ToastHelper.makeToast(this, getString(R.string.invalid_qr), Toast.LENGTH_LONG).show();
            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (LanguageHelper.getLanguage().equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_chevron_right_black_24dp);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.action_bar, null);
        AppHeadTextView title = view.findViewById(R.id.actiontitle);
        title.setText(getString(R.string.qrscan));
        getSupportActionBar().setCustomView(view);
        // The catalogs are loaded before onResume starts the camera, so handleResult has data to
        // check against.
        payees = TorleviaApp.loadPayees(this);
        services = TorleviaApp.loadServices(this);

        scannerView = (ZXingScannerView) findViewById(R.id.qrCodeScanner);
        rootView = (RelativeLayout) findViewById(R.id.scanQrCodeRootView);

        configureScanner();

        flashButton = (ImageView) findViewById(R.id.flashOnOffImageView);
        flashButton.setOnClickListener((view1) -> {
            toggleFlash(view1);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the camera on pause releases it while the screen is hidden, and onResume starts
        // it again.
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's request is handled. An empty grantResults, as when the request is
        // interrupted, changes nothing, so the next resume asks again.
        if (requestCode == cameraPermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanner();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Recording the refusal stops onResume from asking again, and nothing here resets
                // the flag while this instance lives.
                cameraRefused = true;
                showCameraPermissionSnackbar();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int currentApiVersion = Build.VERSION.SDK_INT;
        // From API 23, camera access is a runtime permission that is checked on every resume.
        // Below that level it is granted at install, so the camera starts directly.
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                final String[] PERMISSIONS = {Manifest.permission.CAMERA};
                // Asked once: a refusal is not asked again each time the screen resumes.
                if (!cameraRefused)
                    ActivityCompat.requestPermissions(this, PERMISSIONS, cameraPermissionRequestCode);
                // Without permission, resume stops here, so the camera stays off and the catalogs
                // keep the values loaded in onCreate.
                return;
            } else {
                scannerView.startCamera();
                scannerView.setResultHandler(this);
            }
        } else {
            scannerView.startCamera();
            scannerView.setResultHandler(this);
        }
        // The catalogs are read again only on resumes that reached this point with the camera
        // started.
        payees = TorleviaApp.loadPayees(this);
        services = TorleviaApp.loadServices(this);
    }


}
