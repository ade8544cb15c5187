/*
 * Static helpers shared by the card-payment screens. On start the app installs MultiDex, sets an
 * Arabic locale, starts OneSignal and caches the default SharedPreferences; getPref and
 * savePreference then share that cached instance. Saved cards and inputs are each kept as one JSON
 * string, nested under the value of the ID preference. Every save or remove reads the whole
 * string, edits one entry and writes it all back. Request inputs are copied, their Value hashed or
 * encrypted according to their Algorithm field, and stripped of extra fields. The image helpers
 * write or rotate a JPEG file and then call compressToLimit, which dismisses the loading dialog
 * the caller showed.
 */
package com.torlevia.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.textfield.TextInputLayout;
import com.onesignal.OneSignal;

import security.crypto.AesUtil;
import security.crypto.DesEncryptor;
import security.crypto.HashUtil;
import security.crypto.RsaEncryptor;
import security.crypto.RsaOaepCipher;
import security.crypto.TripleDesEncryptor;

import common.AlgorithmType;
import utils.LanguageHelper;

import locale.LocaleHelper;

import androidx.multidex.MultiDex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorleviaApp extends Application {
    static final int[] densityBucketsFirst = new int[]{120, 160, 213, 240, 280, 320, 360, 400, 420, 480, 560, 640};
    static final int[] densityBucketsSecond = new int[]{120, 160, 213, 240, 260, 280, 320, 340, 360, 400, 420, 480, 560, 640};
    static final int[] densityBucketsThird = new int[]{120, 160, 213, 240, 260, 280, 320, 340, 360, 400, 420, 440, 480, 560, 640};
    static SharedPreferences prefs;
    public static String encodedString = "yAMbkpgjsGkz6uNcsB9xN9+uITPGzbnRogCFgb2IZhkNATDg/zxb5rQGFrBR2CM/Mk82aGcYW0myENdJrEXGfbmTiI1H0MY/E8tlFIs1OQKDhK+gWcauYGCD0Dj79pfBGkSkXcssYet9SJLCnu9Kx/+Cwcf7AcpMwrjoGHG9O9e15QTNFUDzgGJOl8zbC2M4ODn61fglTt+PxrYtyD2j33io";
    protected static boolean enabled = true;

    // Function for Get Last balance stored for a Card
    public static String getLastBalance(String selectedPan, Context context) {
        // The card is looked up inside the object stored under the current ID. getJSONObject
        // throws when selectedPan is not stored there; that exception, like a parse error, is
        // caught and the result falls back to "0".
        try {
            String cards = TorleviaApp.getPref("Cards", context);
            JSONObject allCards;
            // "#" is the default getPref returns for an absent key, so it means no cards have been
            // saved yet.
            if (cards.equals("#")) {
                allCards = new JSONObject();
            } else {
                allCards = new JSONObject(cards);
            }
            JSONObject currentCards;
            String ID = TorleviaApp.getPref("ID", context);
            if (allCards.has(ID)) {
                currentCards = allCards.getJSONObject(ID);
            } else {
                currentCards = new JSONObject();
            }
            if (currentCards.getJSONObject(selectedPan).has("last_balance"))
                return currentCards.getJSONObject(selectedPan).getString("last_balance");
            return "0";
        } catch (JSONException e) {
        }
        return "0";
    }


    public static boolean isInvalidPan(String card, Context context) {
        // An empty string is rejected before any other check runs.
        if (card.isEmpty())
            return true;
        // The banned check runs on the raw text, spaces included, and shows its dialog as a side
        // effect. A banned card therefore both reports invalid and pops up a dialog.
        if (TorleviaApp.isBannedCard(card, context))
            return true;
        // After trimming and removing spaces, 16 to 19 digits are required. For example, "6391
        // 8412 3456 7890" becomes 16 digits and passes.
        String value = card.trim().replaceAll(" ", "");
        return !value.matches("\\d{16,19}");
    }

    // Shows a dialog and returns true if the card starts with a banned bank prefix
    public static boolean isBannedCard(String pan, Context activity) {
        // Only the first seven characters are compared, so a case matches only when the PAN has a
        // space after its fourth digit. An unspaced "639184..." gives "6391841" and matches no
        // case. A shorter PAN is compared whole.
        String prefix = pan.substring(0, Math.min(7, pan.length()));
        // -1 marks that no case matched.
        int id = -1;
        switch (prefix) {
            case "6391 84":
                id = R.string.baraka;
                break;
            case "6391 86":
                id = R.string.faisal;
                break;
            case "6393 30":
                id = R.string.salam;
                break;
            case "6392 56":
                id = R.string.khartoum;
                break;
        }
        if (id != -1) {
            showBannedCardDialog(activity, id);
            return true;
        } else return false;
    }

    // Show Error Card Dialog
    private static void showBannedCardDialog(Context context, int stringId) {
        // show() does not block, so isBannedCard returns true while the dialog is still open.
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK).setIcon(android.R.drawable.ic_dialog_alert).setTitle(context.getString(R.string.banned_card)).setMessage(context.getString(stringId)).setPositiveButton(context.getString(R.string.okay), TorleviaApp::onDialogAction).show();
    }

    // Nothing to do; the dialog closes itself
    private static void onDialogAction(DialogInterface dialog, int which) {
    }

    public static boolean isSudanMobileNumber(String phone) {
        // All spaces are removed first, e.g. "249 912 345 678" becomes "249912345678".
        String celPhone = phone.trim().replaceAll(" ", "");
        if (celPhone.isEmpty())
            return false;
        // The whole string must be 12 digits: 249, then 9 or 1, then eight more digits.
        return celPhone.matches("(249)(9|1)[0-9]{8}");
    }

    public static void removeCard(String pan, Context context) throws JSONException {
        // If the stored string is malformed, the JSONException reaches the caller and nothing is
        // written.
        String cards = TorleviaApp.getPref("Cards", context);
        JSONObject allCards;
        if (cards.equals("#")) {
            allCards = new JSONObject();
        } else {
            allCards = new JSONObject(cards);
        }
        JSONObject currentCards;
        // When the ID preference was never set, ID is "#", so cards are filed under that key.
        String ID = TorleviaApp.getPref("ID", context);
        if (allCards.has(ID)) {
            currentCards = allCards.getJSONObject(ID);
        } else {
            currentCards = new JSONObject();
        }
        // The pan must equal the stored key exactly, spaces included, because saveCard keys
        // entries by the data's "pan" text. Removing an absent pan still rewrites the preference
        // unchanged.
        currentCards.remove(pan);
        allCards.put(ID, currentCards);
        TorleviaApp.savePreference("Cards", allCards.toString(), context);
    }

    // Function to remove saved inputs
    public static void removeInput(String key, Context context) throws JSONException {
        // Works like removeCard, but on the "Inputs" preference, with the given key inside the
        // ID's object.
        String inputs = TorleviaApp.getPref("Inputs", context);
        JSONObject allInputs;
        if (inputs.equals("#")) {
            allInputs = new JSONObject();
        } else {
            allInputs = new JSONObject(inputs);
        }
        JSONObject currentInputs;
        String ID = TorleviaApp.getPref("ID", context);
        if (allInputs.has(ID)) {
            currentInputs = allInputs.getJSONObject(ID);
        } else {
            currentInputs = new JSONObject();
        }
        currentInputs.remove(key);
        allInputs.put(ID, currentInputs);
        TorleviaApp.savePreference("Inputs", allInputs.toString(), context);
    }

    // Function for Conditional Encryption or Hashing of Input Value
    public static String decryptValue(String value, String algorithm, String aesKey, String aesIV) {

        try {
            // An empty algorithm returns value unchanged.
            if (algorithm.length() > 0) {
                // SHA1_HASH and SHA1 both hash with sha1, but SHA1_HASH also needs a non-empty
                // aesKey, even though only value is hashed.
                if (algorithm.equals(AlgorithmType.SHA1_HASH) && aesKey.length() > 0) {  // SHA-1
                    return HashUtil.sha1(value);
                } else if (algorithm.equals(AlgorithmType.MD5)) {  // MD5
                    return HashUtil.md5(value);
                } else if (algorithm.equals(AlgorithmType.SHA1)) {  // SHA-1
                    return HashUtil.sha1(value);
                } else if (algorithm.equals(AlgorithmType.RSA) && aesKey.length() > 0) {  // RSA
                    // Only the RSA branch uses aesIV; the other keyed branches take aesKey alone.
                    return RsaEncryptor.encrypt(value, aesKey, aesIV);
                } else if (algorithm.equals(AlgorithmType.RSA_OAEP) && aesKey.length() > 0) {  // RSA-OAEP
                    // The key text's bytes go to the cipher, and the cipher output bytes are
                    // decoded as UTF-8 text.
                    return new String(new RsaOaepCipher().encrypt(aesKey.getBytes(), value), StandardCharsets.UTF_8);
                } else if (algorithm.equals(AlgorithmType.AES) && aesKey.length() > 0) {  // AES
                    return AesUtil.encrypt(aesKey, value);
                } else if (algorithm.equals(AlgorithmType.DES) && aesKey.length() > 0) {  // DES
                    return DesEncryptor.encrypt(aesKey, value);
                } else if (algorithm.equals(AlgorithmType.TRIPLE_DES) && aesKey.length() > 0) { // 3DES
                    return TripleDesEncryptor.encrypt(aesKey, value);
                }
            }
        } catch (Exception e) {
            // Returning null makes processInputs' put drop the Value key, because org.json removes
            // a mapping when the value put is null.
            e.printStackTrace();
            // a value that could not be hashed or encrypted is not sent in the clear
            return null;
        }
        // Reached when no branch applies, for example an unknown algorithm name.
        return value;
    }

    // Function for Process Inputs on Request Body
    public static JSONArray processInputs(JSONArray inputs, String aesKey, String aesIV) {
        JSONArray newInputs = new JSONArray();
        try {

            for (int i = 0; i < inputs.length(); i++) {
                JSONObject input;
                // Each element is copied through toString and re-parsed, so the caller's array is
                // never modified.
                input = new JSONObject(inputs.getJSONObject(i).toString());
                // getString throws if Algorithm is missing. The outer catch then ends the loop,
                // and only the inputs processed so far are returned.
                String algorithm = input.getString("Algorithm");
                // "", "null" and "#" all mean no algorithm, so Value is sent as given.
                if (!algorithm.equals("") && !algorithm.equals("null") && !algorithm.equals("#")) {
                    input.put("Value", TorleviaApp.decryptValue(input.getString("Value"), algorithm, aesKey, aesIV));
                }
                // These fields are removed so the request body carries only the remaining fields,
                // such as Value.
                if (input.has("DisplayValue")) input.remove("DisplayValue");
                if (input.has("Algorithm")) input.remove("Algorithm");
                if (input.has("DataType")) input.remove("DataType");
                if (input.has("Regex")) input.remove("Regex");
                if (input.has("Options")) input.remove("Options");
                newInputs.put(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newInputs;
    }

    public static String identity(String value) {
        return value;
    }

    // Function for get SDK Version in use (like 21)
    public static String getSdkVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    public static String findCardKey(String ID, String pan, Context context) {
        // Compares the pan's first six and last four characters with each stored key under ID,
        // after removing spaces from the key. For example, pan "6391841234567890" and stored key
        // "6391 8412 3456 7890" give "6391841234567890", which is returned. The pan is returned
        // unchanged when ID has no entry, nothing matches, or the pan is shorter than six
        // characters, because that substring throws and is caught.
        try {
            String cards = TorleviaApp.getPref("Cards", context);
            JSONObject allCards;
            if (cards.equals("#")) {
                allCards = new JSONObject();
            } else {
                allCards = new JSONObject(cards);
            }
            JSONObject currentCards = null;
            if (allCards.has(ID)) {
                currentCards = allCards.getJSONObject(ID);
            }
            if (currentCards != null) {
                Iterator<?> iterator = currentCards.keys();
                while (iterator.hasNext()) {
                    // The returned key is the space-free form, not the text stored as the key.
                    // Spaces are not removed from pan, so a pan with a space in its first six
                    // characters never matches.
                    String key = iterator.next().toString().replaceAll(" ", "");
                    if (key.startsWith(pan.substring(0, 6)) && key.endsWith(pan.substring(pan.length() - 4))) {
                        return key;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return pan;
    }


    // Function for Load Saved Payees
    public static JSONObject loadPayees(Context activity) {
        // "payees" is one global object, not nested by ID. A parse failure is logged and an empty
        // object is returned. Each call parses a fresh object, so edits to it persist only if
        // saved again.
        JSONObject payees = new JSONObject();
        try {
            String payeesPref = TorleviaApp.getPref("payees", activity);
            if (!payeesPref.equals("#")) {
                payees = new JSONObject(payeesPref);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payees;
    }

    // Function for Load Saved Services
    public static JSONObject loadServices(Context activity) {
        // Same as loadPayees, for the "services" preference.
        JSONObject services = new JSONObject();
        try {
            String servicesPref = TorleviaApp.getPref("services", activity);
            if (!servicesPref.equals("#")) {
                services = new JSONObject(servicesPref);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return services;
    }

    // Function for load card data from preferences
    public static JSONObject loadCard(String selectedPan, Context context) {
        // selectedPan is looked up directly as a top-level key of the Cards object. Absence or a
        // parse error yields an empty object.
        try {
            String cards = TorleviaApp.getPref("Cards", context);
            JSONObject allCards;
            if (cards.equals("#")) {
                allCards = new JSONObject();
            } else {
                allCards = new JSONObject(cards);
            }
            if (allCards.has(selectedPan)) {
                return allCards.getJSONObject(selectedPan);
            }
            return new JSONObject();
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    // Function for load Saved Input data from preferences
    public static JSONObject loadInput(String inputKey, Context context) {
        // inputKey is looked up as a top-level key of the Inputs object. Absence or a parse error
        // yields an empty object.
        try {
            String inputs = TorleviaApp.getPref("Inputs", context);
            JSONObject allInputs;
            if (inputs.equals("#")) {
                allInputs = new JSONObject();
            } else {
                allInputs = new JSONObject(inputs);
            }
            if (allInputs.has(inputKey)) {
                return allInputs.getJSONObject(inputKey);
            }
            return new JSONObject();
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    // Function for get Current App Version
    public static String getAppVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        // This literal is returned only if the package lookup fails.
        String name = "1.0.10";
        try {
            name = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return name;
    }

    // Function for Save Card data to preferences
    public static void saveCard(JSONObject data, Context context) throws JSONException {
        // getString throws when data has no "pan", before anything is written.
        String cards = TorleviaApp.getPref("Cards", context);
        JSONObject allCards;
        if (cards.equals("#")) {
            allCards = new JSONObject();
        } else {
            allCards = new JSONObject(cards);
        }
        JSONObject currentCards;
        String ID = TorleviaApp.getPref("ID", context);
        if (allCards.has(ID)) {
            currentCards = allCards.getJSONObject(ID);
        } else {
            currentCards = new JSONObject();
        }
        // The entry is keyed by the pan text as given, so one card saved with different spacing
        // makes two entries, while the same text replaces the earlier entry.
        currentCards.put(data.getString("pan"), data);
        allCards.put(ID, currentCards);
        TorleviaApp.savePreference("Cards", allCards.toString(), context);
    }

    public static void saveInput(JSONObject data, String key, Context context) throws JSONException {
        String inputs = TorleviaApp.getPref("Inputs", context);
        JSONObject allInputs;
        if (inputs.equals("#")) {
            allInputs = new JSONObject();
        } else {
            allInputs = new JSONObject(inputs);
        }
        JSONObject currentInputs;
        // Entries are filed under the current ID, or under "#" when no ID is stored.
        String ID = TorleviaApp.getPref("ID", context);
        if (allInputs.has(ID)) {
            currentInputs = allInputs.getJSONObject(ID);
        } else {
            currentInputs = new JSONObject();
        }
        // An existing entry with the same key is replaced.
        currentInputs.put(key, data);
        allInputs.put(ID, currentInputs);
        TorleviaApp.savePreference("Inputs", allInputs.toString(), context);
    }

    private static void initPreferences(Context context) {
        // The instance is cached on the first call, whatever context it got, and later contexts
        // are ignored.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static void savePreference(String name, String data, Context context) {
        initPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, data);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // getPref call right after sees the new value.
        editor.apply();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installed as soon as the base context is attached, before onCreate, so classes in
        // secondary dex files can be loaded by the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Logs verbosely to logcat and shows no on-screen log alerts.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        // The locale is forced to Arabic on every start.
        LocaleHelper.setLocale(this, "ar");
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        try {
            // Caching here uses the application context, so the shared instance is not tied to any
            // Activity.
            TorleviaApp.initPreferences(this.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Applies the app font to a TextInputLayout, including its collapsing hint text
    public static void applyFont(TextInputLayout textInputLayout) {
        // Roboto is the default; Cairo replaces it when the current language is "ar".
        Typeface normalTypeface = Typeface.createFromAsset(textInputLayout.getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        if (LanguageHelper.getLanguage().equals("ar")) {
            normalTypeface = Typeface.createFromAsset(textInputLayout.getContext().getAssets(), "fonts/Cairo-Regular.ttf");
        }
        textInputLayout.setTypeface(normalTypeface);
        textInputLayout.getEditText().setTypeface(normalTypeface);
        try {

            // The hint paint is reached through private fields by name. If those fields are
            // missing, the exception is ignored and only the hint keeps its previous font.
            Field collapsingTextHelperField = textInputLayout.getClass().getDeclaredField("mCollapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);
            Object collapsingTextHelper = collapsingTextHelperField.get(textInputLayout);
            Field textPaintField = collapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            textPaintField.setAccessible(true);
            TextPaint tp = ((TextPaint) textPaintField.get(collapsingTextHelper));
            tp.setTypeface(normalTypeface);
        } catch (Exception e) {
        }
    }

    // Function for Load, Rotate and Save Image
    public static Bitmap loadRotatedImage(File file, Context context) {
        Bitmap bm;
        // The spinner cannot be cancelled. The work below runs on the calling thread, and the
        // dialog is dismissed inside compressToLimit or in the catch.
        ProgressDialog loadingDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
        String message = context.getString(R.string.loading);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setTitle("");
        loadingDialog.setMessage(message);
        loadingDialog.show();
        try {
            bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            Matrix matrix = new Matrix();
            // A positive angle turns the image 90 degrees clockwise; the true flag enables
            // filtering.
            matrix.postRotate(90);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            // The rotated image overwrites the same file at JPEG quality 90, so compressToLimit
            // measures and reads the rotated version.
            FileOutputStream fos = new FileOutputStream(file);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            // compressToLimit owns the dialog from here and dismisses it on each of its paths.
            return compressToLimit(file.getAbsolutePath(), loadingDialog);
        } catch (IOException e) {
            loadingDialog.dismiss();
            throw new RuntimeException(e);
        }
    }

    public static Bitmap saveAndLoadImage(File file, byte[] data, Context context) {
        ProgressDialog loadingDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
        String message = context.getString(R.string.loading);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setTitle("");
        loadingDialog.setMessage(message);
        loadingDialog.show();
        try {
            // The bytes are written unchanged; no rotation is applied.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            return compressToLimit(file.getAbsolutePath(), loadingDialog);
        } catch (IOException e) {
            loadingDialog.dismiss();
            throw new RuntimeException(e);
        }
    }

    public static Bitmap saveMirroredImage(File file, byte[] data, Context context) {
        ProgressDialog loadingDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
        String message = context.getString(R.string.loading);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setTitle("");
        loadingDialog.setMessage(message);
        loadingDialog.show();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            // The just-written bytes are decoded back from disk before being transformed.
            Bitmap bm = BitmapFactory.decodeFile(file.getPath());
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // preScale runs before the rotation, so the image is flipped horizontally and then
            // turned 90 degrees clockwise.
            matrix.preScale(-1, 1);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            FileOutputStream fos1 = new FileOutputStream(file);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos1);
            fos1.flush();
            fos1.close();
            return compressToLimit(file.getAbsolutePath(), loadingDialog);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Bitmap loadImageWithDialog(String filePath, Context context) {
        ProgressDialog loadingDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
        String message = context.getString(R.string.loading);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setTitle("");
        loadingDialog.setMessage(message);
        loadingDialog.show();
        // No file is written here; the existing file is only checked and recompressed.
        return compressToLimit(filePath, loadingDialog);
    }

    public static String formatAmount(String amt) {
        // null passes straight through.
        if (amt == null) return null;
        // English symbols force comma grouping and ASCII digits whatever the device locale. The
        // pattern has no fraction digits.
        DecimalFormat formatter = new DecimalFormat("#,###", new DecimalFormatSymbols(Locale.ENGLISH));
        try {
            String fraction = "";
            if (amt.contains(".")) {
                // The fraction text is kept as written so the formatter cannot round it. For
                // example, "1234567.5" becomes "1,234,567" plus ".5", giving "1,234,567.5".
                fraction = amt.substring(amt.indexOf("."));
                amt = amt.substring(0, amt.indexOf("."));
            }
            // Existing commas are removed so already formatted input can be reformatted; "1,234"
            // stays "1,234".
            amt = amt.replaceAll(",", "");
            double amount = Double.parseDouble(amt);
            return formatter.format(amount) + fraction;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A parse failure, such as "" or "12a", returns an empty string.
        return "";
    }


    public static String arabicToWesternDigits(String src) {
        // The output has the same length, and each character is mapped on its own.
        char[] out = new char[src.length()];
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // For example, 1637 - 1584 = 53, which is '5'.
            if (c >= 1632 && c <= 1641) out[i] = (char) (c - 1584); // ٠-٩ → 0-9
            else if (c >= 1776 && c <= 1785) out[i] = (char) (c - 1728); // ۰-۹ → 0-9
            else out[i] = c;
        }
        return new String(out);
    }


    public static String getBinPrefix(String pan) {
        String binPrefix = "";
        try {
            // Inputs of eight characters or fewer return "".
            if (pan.length() > 8) {
                // Seven characters are taken so that one space fits: "6391 8412..." gives "6391
                // 84", then "639184". An unspaced "63918412..." gives "6391841", then "639184".
                binPrefix = pan.substring(0, 7);
                binPrefix = binPrefix.replaceAll(" ", "");
                if (binPrefix.length() != 6) {
                    // If the first seven characters held two spaces, only five remain, so this
                    // substring throws. The catch then returns that five-character value.
                    binPrefix = binPrefix.substring(0, 6);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return binPrefix;
    }

    public static String getPref(String key, Context context) {
        initPreferences(context);
        // A stored "#" cannot be told apart from a missing key.
        return prefs.getString(key, "#");
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // The content view's window token hides the keyboard whichever view has focus.
                inputMethodManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isKnownProviderId(String id) {
        String[] providers = new String[]{
                "8e681cd5-2d26-46f3-8300-0e933f1857b8",
                "1b9f484a-e1f7-45d2-ba5b-4391c44868a7",
                "1529daab-21a3-49ea-93f9-30bc90a27a0b",
                "8c5b7eeb-f801-403c-9243-5a46ece13730",
                "01a367eb-7881-49a6-969d-a804d86a03e7",
                "cfcc21b8-674a-4ead-8d54-754898465152"
        };
        // Exact, case-sensitive match against the six fixed ids; null returns false.
        for (String s : providers) {
            if (s.equals(id)) return true;
        }
        return false;
    }

    public static boolean isKnownMerchantId(String id) {
        String[] merchants = new String[]{
                "140ad309-7e7d-4c3e-a9f3-e93af17b2e6a",
                "207d1a16-63b9-4ad9-9190-1d92002e17a4",
                "0f89fdc3-9bc6-46c3-8bf2-3ede38891450",
                "0bcb498f-de16-4f98-b0fe-1c7f2bc87d61",
                "e5419299-95a6-410c-853c-b1b9920eb65d",
                "2f846673-dd80-4554-9f89-a9f8bedea306"
        };
        // Exact, case-sensitive match against the six fixed ids; null returns false.
        for (String s : merchants) {
            if (s.equals(id)) return true;
        }
        return false;
    }


    // Re-compresses the image file with lowering JPEG quality until it is at most 400 KB, or the
    // quality can go no lower
    public static Bitmap compressToLimit(String filePath, ProgressDialog loadingDialog) {
        try {
            // This is the only decode; the returned bitmap is this first read, not a reload of the
            // recompressed file.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            File file = new File(filePath);
            // Integer division rounds down: 409,599 bytes gives 399 KB, so the file is returned at
            // once.
            long fileSizeInKB = file.length() / 1024;
            long fileSizeLimitKB = 400;
            Bitmap resizedBitmap = bitmap;
            // A file of exactly 400 KB skips this return, but the loop condition is false, so
            // nothing is rewritten.
            if (fileSizeInKB < fileSizeLimitKB) {
                loadingDialog.dismiss();
                return resizedBitmap;
            }
            int quality = 90;
            // Quality runs 90, 82, ..., 10, 2, so there are at most 12 writes. After 2 it becomes
            // -6 and the loop stops, even if the file is still over the limit. Each pass
            // re-encodes the originally decoded bitmap, not the previous output.
            while (file.length() / 1024 > fileSizeLimitKB && quality > 0) {
                FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                quality -= 8;
            }
            // The dialog handed over by the caller is dismissed on the success path and in the
            // catch.
            loadingDialog.dismiss();
            return resizedBitmap;
        } catch (IOException e) {
            loadingDialog.dismiss();
            throw new RuntimeException(e);
        }
    }
}
