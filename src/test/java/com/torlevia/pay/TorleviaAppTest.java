/*
 * Plain Robolectric tests of TorleviaApp's static helpers, without the AppTest base. They check
 * the Arabic start-up locale and the AppButton font, card and input storage kept per user,
 * processInputs' hashing, encryption and key stripping, PAN checks and amount formatting. Storage
 * helpers write under the user saved as the ID preference, so savePreference("ID", …) must come
 * first. The static preference cache is cleared before each test because every test gets a new
 * application.
 */
package com.torlevia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torlevia.pay.views.AppButton;

import common.AlgorithmType;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import security.crypto.HashUtil;
import utils.LanguageHelper;

@RunWith(RobolectricTestRunner.class)
public class TorleviaAppTest {
    /**
     * The application Robolectric builds for this test, used as the context for every helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        // the app caches its preferences statically; each test has a new application
        TorleviaApp.prefs = null;
    }

    @Test
    public void startsAsTorleviaAppInArabic() {
        assertTrue(app instanceof TorleviaApp);
        assertEquals("ar", LanguageHelper.getLanguage());
        assertEquals("ar", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void appButtonTakesTheArabicFontAt14sp() {
        AppButton button = new AppButton(Robolectric.setupActivity(android.app.Activity.class), null);
        // 14sp is turned into pixels with the scaled density; a 0.01 tolerance covers float
        // rounding.
        assertEquals(14f * app.getResources().getDisplayMetrics().scaledDensity, button.getTextSize(), 0.01f);
        assertTrue(button.getTypeface() != null);
    }

    @Test
    public void cardsAreStoredPerUserAndRemoved() throws Exception {
        // Setting ID selects the user that saveCard writes under.
        TorleviaApp.savePreference("ID", "u1", app);
        TorleviaApp.saveCard(new JSONObject().put("pan", "1234").put("name", "Mine").put("last_balance", "50"), app);
        TorleviaApp.savePreference("ID", "u2", app);
        TorleviaApp.saveCard(new JSONObject().put("pan", "9999").put("name", "Other"), app);

        assertEquals("Mine", TorleviaApp.loadCard("u1", app).getJSONObject("1234").getString("name"));
        // The other user's card is not visible under u1.
        assertFalse(TorleviaApp.loadCard("u1", app).has("9999"));
        // The current user is now u2, whose card has no last_balance, so the default "0" is
        // returned.
        assertEquals("0", TorleviaApp.getLastBalance("9999", app));
        // removeCard acts on the current user only, so u1's card stays.
        TorleviaApp.removeCard("9999", app);
        assertEquals(0, TorleviaApp.loadCard("u2", app).length());
        assertEquals(1, TorleviaApp.loadCard("u1", app).length());
        // An unknown user gives an empty object, not null.
        assertEquals(0, TorleviaApp.loadCard("nobody", app).length());
    }

    @Test
    public void inputsAreStoredPerUserAndRemoved() throws Exception {
        TorleviaApp.savePreference("ID", "u1", app);
        TorleviaApp.saveInput(new JSONObject().put("title", "Home meter").put("value", "0412"), "k1", app);
        assertEquals("0412", TorleviaApp.loadInput("u1", app).getJSONObject("k1").getString("value"));
        TorleviaApp.removeInput("k1", app);
        assertFalse(TorleviaApp.loadInput("u1", app).has("k1"));
    }

    /**
     * Builds a form field with every key processInputs reads or strips; Options is a JSON string,
     * not an array.
     */
    private static JSONObject field(String algorithm, String value) throws Exception {
        return new JSONObject().put("id", "f").put("Value", value).put("Algorithm", algorithm)
                .put("DisplayValue", "shown").put("DataType", 1).put("Regex", ".*").put("Options", "[]");
    }

    @Test
    public void processInputsHashesOrEncryptsPerAlgorithmAndStripsFormKeys() throws Exception {
        // A 24-character key passed as processInputs' key for the keyed algorithms.
        String des = "12345678abcdefgh12345678";
        JSONArray in = new JSONArray()
                .put(field(AlgorithmType.SHA1, "pw"))
                .put(field(AlgorithmType.MD5, "pw"))
                .put(field(AlgorithmType.SHA1_HASH, "pw"))
                .put(field(AlgorithmType.AES, "pw"))
                .put(field(AlgorithmType.DES, "pw"))
                .put(field(AlgorithmType.TRIPLE_DES, "pw"))
                .put(field("#", "plain")).put(field("", "plain")).put(field("null", "plain"));
        // Nine fields go in and nine come out in the same order.
        JSONArray out = TorleviaApp.processInputs(in, des, "");
        assertEquals(9, out.length());
        // SHA1 and SHA1_HASH both give the plain SHA-1 of the value.
        assertEquals(HashUtil.sha1("pw"), out.getJSONObject(0).getString("Value"));
        assertEquals(HashUtil.md5("pw"), out.getJSONObject(1).getString("Value"));
        assertEquals(HashUtil.sha1("pw"), out.getJSONObject(2).getString("Value"));
        // The AES, DES and triple-DES outputs are only checked to differ from the plain value.
        for (int i = 3; i < 6; i++) {
            String value = out.getJSONObject(i).getString("Value");
            assertNotEquals("pw", value);
        }
        // Every output keeps its id and loses all five form-only keys.
        for (int i = 0; i < 9; i++) {
            JSONObject o = out.getJSONObject(i);
            assertEquals("f", o.getString("id"));
            for (String key : new String[]{"DisplayValue", "Algorithm", "DataType", "Regex", "Options"}) {
                assertFalse(key, o.has(key));
            }
        }
        // Field 8, whose algorithm is the text "null", is passed through unchanged.
        assertEquals("plain", out.getJSONObject(8).getString("Value"));
        // a keyed algorithm without a key leaves the value as it is
        assertEquals("pw", TorleviaApp.processInputs(new JSONArray().put(field(AlgorithmType.AES, "pw")), "", "")
                .getJSONObject(0).getString("Value"));
    }

    @Test
    public void processInputsEncryptsRsaFieldsWithTheKeyAndPrefix() throws Exception {
        // Bouncy Castle is added only if it is missing, since the provider list is shared by the
        // whole JVM.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The X.509-encoded public key, base64-encoded, is what processInputs takes as its key.
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // "guid-" is the prefix argument.
        JSONArray out = TorleviaApp.processInputs(new JSONArray().put(field(AlgorithmType.RSA, "1234"))
                .put(field(AlgorithmType.RSA_OAEP, "1234")), key, "guid-");

        Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        pkcs1.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // The PKCS#1 field decrypts to the prefix followed by the value.
        assertEquals("guid-1234", new String(pkcs1.doFinal(Base64.getDecoder().decode(out.getJSONObject(0).getString("Value")))));
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
        // The OAEP field needs SHA-256 with MGF1-SHA-256 to decrypt, and it decrypts to the value
        // without the prefix.
        oaep.init(Cipher.DECRYPT_MODE, pair.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // The MIME decoder accepts line breaks inside the base64 text.
        assertEquals("1234", new String(oaep.doFinal(Base64.getMimeDecoder().decode(out.getJSONObject(1).getString("Value")))));

        // with a key that is no key, neither the PIN nor a placeholder is sent
        out = TorleviaApp.processInputs(new JSONArray().put(field(AlgorithmType.RSA, "1234")).put(field(AlgorithmType.RSA_OAEP, "1234")), "AAAA", "guid-");
        // The Value key is dropped rather than left in plain text.
        assertFalse(out.getJSONObject(0).has("Value"));
        assertFalse(out.getJSONObject(1).has("Value"));
    }

    @Test
    public void processInputsStopsAtAFieldWithoutAlgorithm() throws Exception {
        JSONArray in = new JSONArray().put(field("#", "a")).put(new JSONObject().put("Value", "b")).put(field("#", "c"));
        // The second field has no Algorithm, so processing stops there and the third field is
        // dropped.
        assertEquals(1, TorleviaApp.processInputs(in, "", "").length());
    }

    @Test
    public void invalidAndBannedPans() {
        // Empty and 12-digit PANs are invalid, while a 16-digit one passes.
        assertTrue(TorleviaApp.isInvalidPan("", app));
        assertTrue(TorleviaApp.isInvalidPan("1234 5678 9012", app));
        assertFalse(TorleviaApp.isInvalidPan("1234 5678 9012 3456", app));
        // Checks made with the application context show no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An Activity context is used so the banned-card dialog can be shown.
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        assertTrue(TorleviaApp.isInvalidPan("6391 8412 3456 7890", activity));
        assertTrue(TorleviaApp.isBannedCard("6393 3012 3456 7890", activity));
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // The banned dialog's message is the salam string.
        assertEquals(app.getString(R.string.salam), message.getText().toString());
        // A PAN that differs in its fifth and sixth digits is not banned.
        assertFalse(TorleviaApp.isBannedCard("6391 8512 3456 7890", activity));
    }

    @Test
    public void formatAmountGroupsThousandsAndKeepsTheFraction() {
        // Thousands are grouped with commas and the fraction is kept.
        assertEquals("1,234,567.5", TorleviaApp.formatAmount("1234567.5"));
        assertEquals("12,000", TorleviaApp.formatAmount("12,000"));
        // Text that is not a number gives an empty string, while null gives null.
        assertEquals("", TorleviaApp.formatAmount("abc"));
        assertNull(TorleviaApp.formatAmount(null));
    }
}
