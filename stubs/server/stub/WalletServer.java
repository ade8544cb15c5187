package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.concurrent.atomic.AtomicInteger;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import security.crypto.HashUtil;

/**
 * Stand-in for the wallet's servers (the API and the other hosts the app calls): one HTTPS server
 * on 127.0.0.1:443, which the names reach through stubs/hosts. It answers each endpoint from its
 * own state in memory, seeded from the files in stubs/server/data. Replies are
 * {Status, Code, Message, Infos}, Code "0" on success; a call that needs a session and has no
 * valid bearer token gets HTTP 401.
 */
public class WalletServer {
    static final String DATA = "stubs/server/data/";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    interface Endpoint {
        JSONObject answer(JSONObject body, JSONObject user) throws Exception;
    }

    private static WalletServer running;

    final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final JSONObject services;
    final JSONObject payees;
    final KeyPair ebKey;
    // Tirhal's drivers; the inquiries not yet paid, by process id
    final JSONObject drivers;
    final Map<String, JSONObject> tirhalProcesses = new ConcurrentHashMap<>();
    final List<JSONObject> tirhalPayments = Collections.synchronizedList(new ArrayList<>());
    // the points codes, each good once
    final JSONObject codes;
    final Map<String, String> usedCodes = new ConcurrentHashMap<>();
    // The bank's cards by PAN (no spaces): expiry (yyMM), IPIN, and the balance that payments debit
    final Map<String, JSONObject> cards = new ConcurrentHashMap<>();
    private final AtomicInteger transNum = new AtomicInteger(100000);
    final JSONObject bills;
    // bill inquiries by the app's TransID, until the bill is paid; payment QR requests by QRID
    final Map<String, JSONObject> inquiries = new ConcurrentHashMap<>();
    final Map<String, JSONObject> qrRequests = new ConcurrentHashMap<>();
    // virtual card requests by the app's first-step ID; the last code texted to each phone
    final Map<String, JSONObject> cardRequests = new ConcurrentHashMap<>();
    final Map<String, String> texts = new ConcurrentHashMap<>();
    // what a new virtual card holds when it is issued
    static final double VIRTUAL_CARD_OPENING_BALANCE = 500;
    // phone -> the one-time code sent to it, for sign-up and for reset apart
    final Map<String, String> signupCodes = new ConcurrentHashMap<>();
    final Map<String, String> resetCodes = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> open = new HashMap<>();
    private final Map<String, Endpoint> signedIn = new HashMap<>();

    WalletServer() throws Exception {
        JSONArray seed = new JSONArray(read("users.json"));
        for (int i = 0; i < seed.length(); i++) {
            users.put(seed.getJSONObject(i).getString("Phone"), seed.getJSONObject(i));
        }
        services = new JSONObject(read("services.json"));
        payees = new JSONObject(read("payees.json"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        ebKey = generator.generateKeyPair();
        // each payee's key, with which the app encrypts the IPIN, is the server's public key
        for (Iterator<String> ids = payees.keys(); ids.hasNext(); ) {
            payees.getJSONObject(ids.next()).put("PayeeKey", publicKey());
        }
        bills = new JSONObject(read("bills.json"));
        codes = new JSONObject(read("codes.json"));
        drivers = new JSONObject(read("drivers.json"));
        JSONArray bankCards = new JSONArray(read("cards.json"));
        for (int i = 0; i < bankCards.length(); i++) {
            cards.put(bankCards.getJSONObject(i).getString("Pan"), bankCards.getJSONObject(i));
        }
        open.put("Login", this::login);
        open.put("AllowSignUpOrReset", this::allowSignUpOrReset);
        open.put("Signup", this::signup);
        open.put("ResetPass", this::resetPass);
        open.put("TirhalSetup", (body, user) -> new JSONObject().put("did", "https://app.walletservice.example/Tirhal/did")
                .put("inquiry", "https://app.walletservice.example/Tirhal/do/Inquiry")
                .put("services", new JSONArray().put(new JSONObject().put("ar", "مشوار").put("en", "Ride").put("val", "ride"))
                        .put(new JSONObject().put("ar", "توصيل").put("en", "Delivery").put("val", "delivery"))));
        open.put("Inquiry", this::tirhalInquiry);
        open.put("Tirhal", this::tirhal);
        open.put("Policy", (body, user) -> reply(true, "", new JSONObject(read("policy.json"))));
        signedIn.put("Trans", this::trans);
        signedIn.put("QR", this::qr);
        signedIn.put("VirtualCardStepOne", this::virtualCardStepOne);
        signedIn.put("VirtualCardStepTwo", this::virtualCardStepTwo);
        signedIn.put("Disputes/do/NewTicket", this::newTicket);
        signedIn.put("Disputes/do/GetTicketResponse", this::tickets);
        signedIn.put("History", this::history);
        signedIn.put("Profile", (body, user) -> {
            user.put("Name", body.getString("Name")).put("Email", body.getString("Email"));
            return reply(true, "Saved", null);
        });
        signedIn.put("Password", this::password);
        signedIn.put("GetPoints", (body, user) -> reply(true, "", user.optInt("Points")));
        signedIn.put("RdeemCode", this::redeemCode);
        signedIn.put("Offer", (body, user) -> reply(true, "", new JSONObject().put("Offers", new JSONObject(read("offers.json")))));
        signedIn.put("Rates", (body, user) -> reply(true, "", new JSONArray(read("rates.json"))));
        signedIn.put("Disputes/do/GetFAQ", (body, user) -> reply(true, "", new JSONArray(read("faq.json"))));
        signedIn.put("Disputes/do/NewProblem", (body, user) -> keep(user, "Problems", body));
        signedIn.put("Disputes/do/NewSuggestion", (body, user) -> keep(user, "Suggestions", body));
        signedIn.put("Disputes/do/GetProblems", (body, user) -> reply(true, "", list(user, "Problems")));
        signedIn.put("Disputes/do/GetSuggestions", (body, user) -> reply(true, "", list(user, "Suggestions")));
        signedIn.put("HistoryChart", this::historyChart);
        signedIn.put("InputUpdate", this::inputUpdate);
        signedIn.put("InputDelete", this::inputDelete);
        // the KYC server's two calls, answered {status, data}
        signedIn.put("GetKYCTypes", (body, user) -> new JSONObject().put("status", 200).put("data", new JSONArray(read("kyc_types.json"))));
        signedIn.put("SubmitKYC", this::submitKyc);
    }

    /** Starts the server once and makes this JVM trust its certificate; later calls return it. */
    public static synchronized WalletServer start() throws Exception {
        if (running != null) {
            return running;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        WalletServer server = new WalletServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::handle);
        https.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        running = server;
        return server;
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA + file)), StandardCharsets.UTF_8);
    }

    static JSONObject reply(boolean ok, String message, Object infos) throws Exception {
        return new JSONObject().put("Status", ok).put("Code", ok ? "0" : "1").put("Message", message)
                .put("Infos", infos == null ? JSONObject.NULL : infos);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.indexOf("/do/") + 4);
            if (name.equals("Image") || name.equals("offer") && session(exchange) != null) {
                image(exchange);
                return;
            }
            JSONObject body = body(exchange);
            Endpoint endpoint = open.get(name);
            JSONObject user = null;
            if (endpoint == null) {
                endpoint = signedIn.get(name);
                user = session(exchange);
            }
            if (endpoint == null) {
                status = 404;
            } else if (user == null && !open.containsKey(name)) {
                status = 401;
            } else {
                answer = endpoint.answer(body, user);
                // an endpoint may answer with an HTTP status of its own
                status = answer.has("HttpStatus") ? (int) answer.remove("HttpStatus") : 200;
            }
        } catch (Exception e) {
            status = 500;
            e.printStackTrace();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The JSON body of a POST, or the query parameters of a GET
    private static JSONObject body(HttpExchange exchange) throws Exception {
        if (exchange.getRequestMethod().equals("GET")) {
            JSONObject query = new JSONObject();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            return query;
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private JSONObject login(JSONObject body, JSONObject ignored) throws Exception {
        JSONObject user = users.get(body.optString("Phone"));
        if (user == null || !user.getString("Password").equals(body.optString("Password"))) {
            return reply(false, "Wrong phone number or password", null);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getString("Phone"));
        JSONObject infos = new JSONObject();
        for (String key : new String[]{"ID", "Phone", "Name", "JoinDate"}) {
            infos.put(key, user.getString(key));
        }
        return reply(true, "Welcome", infos.put("Token", token)
                .put("EBKey", publicKey())
                .put("Guid", UUID.randomUUID().toString())
                .put("services", services).put("payees", payees));
    }

    // Sends a one-time code to a new phone (sign-up) or a registered one (reset) and hands it back
    private JSONObject allowSignUpOrReset(JSONObject body, JSONObject ignored) throws Exception {
        String phone = body.getString("Phone");
        boolean reset = body.getBoolean("IsReset");
        if (reset != users.containsKey(phone)) {
            return reply(false, reset ? "This phone number is not registered" : "This phone number is already registered", null);
        }
        String code = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        (reset ? resetCodes : signupCodes).put(phone, code);
        return reply(true, "Code sent", code);
    }

    private JSONObject signup(JSONObject body, JSONObject ignored) throws Exception {
        String phone = body.getString("Phone");
        if (users.containsKey(phone)) {
            return reply(false, "This phone number is already registered", null).put("Code", "-1");
        }
        if (signupCodes.remove(phone) == null) {
            return reply(false, "The phone number was not verified", null);
        }
        JSONObject user = new JSONObject().put("ID", String.valueOf(1001 + users.size())).put("Phone", phone)
                .put("Name", body.getString("Name")).put("Email", "").put("JoinDate", LocalDate.now().toString())
                .put("Password", body.getString("Password")).put("ReferralPhone", body.optString("ReferralPhone"));
        users.put(phone, user);
        return reply(true, "Signed up", null);
    }

    // Sets a new password for a phone whose reset code was sent; Hash is the app's salted SHA-1 of Guid, phone and password
    private JSONObject resetPass(JSONObject body, JSONObject ignored) throws Exception {
        String phone = body.getString("phone");
        String hash = HashUtil.sha1(body.getString("Guid") + phone + body.getString("newPass"));
        if (!users.containsKey(phone) || !hash.equals(body.getString("Hash")) || resetCodes.remove(phone) == null) {
            return reply(false, "The password could not be reset", null);
        }
        users.get(phone).put("Password", body.getString("newPass"));
        return reply(true, "Password reset", null);
    }

    private String publicKey() {
        return Base64.getEncoder().encodeToString(ebKey.getPublic().getEncoded());
    }

    /** The balance the bank holds for a card. */
    public double balance(String pan) throws Exception {
        return cards.get(pan).getDouble("Balance");
    }

    // A service's image: a square in a colour of its own
    private static void image(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(exchange.getRequestURI().toString().hashCode() & 0x7F7F7F));
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static JSONObject field(JSONObject service, String id) throws Exception {
        JSONArray fields = service.getJSONArray("Fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("id").equals(id)) {
                return fields.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("No field " + id);
    }

    // Whether the IPIN as sent, under the field's algorithm, is the card's
    private boolean ipinMatches(String sent, String algorithm, String ipin, String transId) throws Exception {
        switch (algorithm) {
            case "RSA":
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, ebKey.getPrivate());
                return new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8).equals(transId + ipin);
            case "SHA1":
            case "SHA1_HASH":
                return HashUtil.sha1(ipin).equals(sent);
            case "MD5":
                return HashUtil.md5(ipin).equals(sent);
            default:
                return ipin.equals(sent);
        }
    }

    // A payment: checks the card, its expiry and IPIN, debits the amount, records the transaction and answers the receipt
    private JSONObject trans(JSONObject body, JSONObject user) throws Exception {
        JSONObject service = services.getJSONObject(body.getString("ServiceID"));
        String pan = "", ipin = "", ipinAlgorithm = "#", expiry = "";
        double amount = 0;
        JSONObject infos = new JSONObject();
        JSONArray fields = body.getJSONArray("Fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject definition = field(service, fields.getJSONObject(i).getString("FieldID"));
            String value = fields.getJSONObject(i).getString("Value");
            int type = definition.getInt("DataType");
            if (type == 6) {
                pan = value;
            } else if (type == 7) {
                ipin = value;
                ipinAlgorithm = definition.getString("Algorithm");
            } else if (type == 12) {
                expiry = value;
            } else {
                amount = type == 1 ? Double.parseDouble(value) : amount;
                infos.put(definition.getString("Name"), value);
            }
        }
        JSONObject card = cards.get(pan);
        JSONObject inquiry = inquiries.get(body.optString("InquiryTransID"));
        boolean inquiring = service.getBoolean("IsInquery");
        if (card != null) {
            infos.put("PAN", pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4));
        }
        String[] refusal = card == null ? new String[]{"14", "Invalid card number"}
                : !card.getString("Expiry").equals(expiry) || expired(expiry) ? new String[]{"54", "Expired card or wrong expiry date"}
                : !ipinMatches(ipin, ipinAlgorithm, card.getString("IPin"), body.getString("TransID")) ? new String[]{"55", "Incorrect IPIN"}
                : card.getDouble("Balance") < amount ? new String[]{"51", "Insufficient funds"}
                : inquiring && !bills.has(String.valueOf(infos.opt("Meter number"))) ? new String[]{"76", "No bill for this meter"}
                : !service.getString("InqServiceID").equals("#") && (inquiry == null || inquiry.getDouble("Bill") != amount) ? new String[]{"64", "The amount is not the inquired bill"}
                : null;
        if (refusal == null && inquiring) {
            // an inquiry answers the bill, which the app puts in the payment's amount field, and debits nothing
            double bill = bills.getDouble(infos.getString("Meter number"));
            infos.put("Bill", bill).put("##AMOUNT##", String.valueOf(bill));
            inquiries.put(body.getString("TransID"), new JSONObject().put("Bill", bill));
            amount = 0;
        } else if (refusal == null && inquiry != null) {
            inquiries.remove(body.getString("InquiryTransID"));
        }
        JSONObject receipt = refusal == null ? reply(true, "Approved", infos) : reply(false, refusal[1], infos).put("Code", refusal[0]);
        if (refusal == null) {
            card.put("Balance", card.getDouble("Balance") - amount);
        }
        LocalDateTime now = LocalDateTime.now();
        receipt.put("TransNum", String.valueOf(transNum.incrementAndGet())).put("ServiceID", service.getString("id"))
                .put("Date", now.toLocalDate().toString()).put("Time", now.toLocalTime().withNano(0).toString())
                .put("Guid", UUID.randomUUID().toString());
        list(user, "Transactions").put(new JSONObject(receipt.toString()).put("Service", service.getString("Name"))
                .put("Amount", amount).put("StatusTxt", refusal == null ? "Successful" : "Failed"));
        return receipt;
    }

    // A payment QR: the request is kept, and the QR names the user who will be paid
    private JSONObject qr(JSONObject body, JSONObject user) throws Exception {
        String id = UUID.randomUUID().toString();
        qrRequests.put(id, new JSONObject(body.toString()).put("Phone", user.getString("Phone")));
        return reply(true, "QR created", new JSONObject().put("QRID", id).put("Phone", user.getString("Phone"))
                .put("Name", user.getString("Name"))).put("Code", "1");
    }

    /** The last one-time code texted to a phone, as its owner reads it. */
    public String lastText(String phone) {
        return texts.get(phone);
    }

    // A virtual card, first step: a code is texted to the phone; Code "683" asks for it
    private JSONObject virtualCardStepOne(JSONObject body, JSONObject user) throws Exception {
        String code = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        texts.put(body.getString("Phone"), code);
        cardRequests.put(body.getString("ID"), new JSONObject().put("OTP", code));
        return reply(true, "Code sent", null).put("Code", "683");
    }

    // Second step: with the texted code, issues a card whose IPIN is the one chosen (RSA, after the step's ID)
    private JSONObject virtualCardStepTwo(JSONObject body, JSONObject user) throws Exception {
        JSONObject request = cardRequests.get(body.getString("OriginalTransID"));
        if (request == null || !request.getString("OTP").equals(body.getString("OTP"))) {
            return reply(false, "Wrong verification code", null);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, ebKey.getPrivate());
        String ipin = new String(cipher.doFinal(Base64.getDecoder().decode(body.getString("IPin"))), StandardCharsets.UTF_8)
                .substring(body.getString("ID").length());
        cardRequests.remove(body.getString("OriginalTransID"));
        StringBuilder pan = new StringBuilder("6280");
        for (int i = 0; i < 12; i++) {
            pan.append(new SecureRandom().nextInt(10));
        }
        YearMonth expiry = YearMonth.now().plusYears(3);
        String yyMM = String.format(Locale.ROOT, "%02d%02d", expiry.getYear() % 100, expiry.getMonthValue());
        cards.put(pan.toString(), new JSONObject().put("Pan", pan).put("Expiry", yyMM).put("IPin", ipin)
                .put("Balance", VIRTUAL_CARD_OPENING_BALANCE));
        return reply(true, "Card issued", new JSONObject().put("Pan", pan.toString().replaceAll("(\\d{4})(?=\\d)", "$1 "))
                .put("Name", user.getString("Name")).put("Expiry", yyMM.substring(0, 2) + "/" + yyMM.substring(2))
                .put("Type", "V").put("QRID", UUID.randomUUID().toString()));
    }

    // Tirhal's driver inquiry: 201 with the driver's name and a process id, 400 for a service the driver
    // does not give, 500 for an unknown driver
    private JSONObject tirhalInquiry(JSONObject body, JSONObject ignored) throws Exception {
        JSONObject driver = drivers.optJSONObject(body.optString("driverid"));
        if (driver == null) {
            return new JSONObject().put("HttpStatus", 500).put("status", "500");
        }
        if (!driver.getJSONArray("services").toString().contains("\"" + body.optString("service_type") + "\"")) {
            return new JSONObject().put("HttpStatus", 400).put("status", "400");
        }
        String process = UUID.randomUUID().toString();
        tirhalProcesses.put(process, new JSONObject().put("Driver", driver.getString("name")).put("Service", body.getString("service_type")));
        return new JSONObject().put("status", "201").put("name", driver.getString("name")).put("proccessid", process);
    }

    // Pays a driver once per inquiry, from the card, and answers the receipt
    private JSONObject tirhal(JSONObject body, JSONObject ignored) throws Exception {
        JSONObject process = tirhalProcesses.remove(body.optString("proccessid"));
        JSONObject card = cards.get(body.optString("Pan"));
        double amount = Double.parseDouble(body.getString("Amount"));
        String refusal = process == null ? "This driver payment was already made or not asked for"
                : card == null || !card.getString("Expiry").equals(body.optString("Ex")) ? "Invalid card"
                : card.getDouble("Balance") < amount ? "Insufficient funds" : null;
        if (refusal != null) {
            return reply(false, refusal, new JSONObject());
        }
        card.put("Balance", card.getDouble("Balance") - amount);
        LocalDateTime now = LocalDateTime.now();
        JSONObject receipt = reply(true, "Approved", new JSONObject().put("Driver", process.getString("Driver"))
                .put("Service", process.getString("Service")).put("Amount", body.getString("Amount")))
                .put("TransNum", String.valueOf(transNum.incrementAndGet())).put("Date", now.toLocalDate().toString())
                .put("Time", now.toLocalTime().withNano(0).toString());
        tirhalPayments.add(receipt);
        return receipt;
    }

    private static boolean expired(String yyMM) {
        return !yyMM.matches("\\d{4}") || YearMonth.of(2000 + Integer.parseInt(yyMM.substring(0, 2)), Integer.parseInt(yyMM.substring(2)))
                .isBefore(YearMonth.now());
    }

    // The user's list of that name (transactions, tickets), made on first use
    private static JSONArray list(JSONObject user, String name) throws Exception {
        if (!user.has(name)) {
            user.put(name, new JSONArray());
        }
        return user.getJSONArray(name);
    }

    // A problem or a suggestion the user sent, kept as sent until support answers it
    private static JSONObject keep(JSONObject user, String list, JSONObject body) throws Exception {
        list(user, list).put(new JSONObject(body.toString()).put("Date", LocalDate.now().toString()).put("State", "Received").put("Reply", ""));
        return reply(true, "Thank you, we received it", null);
    }

    // A dispute report on a transaction, kept as an open ticket
    private JSONObject newTicket(JSONObject body, JSONObject user) throws Exception {
        JSONArray tickets = list(user, "Tickets");
        String number = String.valueOf(tickets.length() + 1);
        LocalDateTime now = LocalDateTime.now();
        tickets.put(new JSONObject(body.toString()).put("ReportNumber", number).put("State", "Pending").put("Reply", JSONObject.NULL)
                .put("Resolved", JSONObject.NULL).put("ResolvedOn", JSONObject.NULL)
                .put("Date", now.toLocalDate().toString()).put("Time", now.toLocalTime().withNano(0).toString()));
        return reply(true, "Your report number " + number + " was received", null);
    }

    static final int PAGE_SIZE = 10;

    // Whether a record dated yyyy-MM-dd falls in the From..To filter (an empty end is open) and is of the service ("" for all)
    private static boolean matches(JSONObject body, String date, String serviceId) {
        String from = body.optString("From"), to = body.optString("To"), service = body.optString("ServiceID");
        return (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0)
                && (service.isEmpty() || service.equals(serviceId));
    }

    // One page (from 1) of the records, newest first
    private static JSONArray page(List<JSONObject> records, JSONObject body) {
        Collections.reverse(records);
        int first = (body.optInt("Page", 1) - 1) * PAGE_SIZE;
        return new JSONArray(records.subList(Math.min(first, records.size()), Math.min(first + PAGE_SIZE, records.size())));
    }

    // The user's transactions, paged and filtered by dates and service
    private JSONObject history(JSONObject body, JSONObject user) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray transactions = list(user, "Transactions");
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            if (matches(body, t.getString("Date"), t.getString("ServiceID"))) {
                found.add(t);
            }
        }
        return reply(true, "", page(found, body));
    }

    // What the user paid per service between two dates
    private JSONObject historyChart(JSONObject body, JSONObject user) throws Exception {
        JSONObject sums = new JSONObject();
        JSONArray transactions = list(user, "Transactions");
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            if (t.getBoolean("Status") && t.getDouble("Amount") > 0 && matches(body, t.getString("Date"), "")) {
                sums.put(t.getString("Service"), sums.optDouble(t.getString("Service"), 0) + t.getDouble("Amount"));
            }
        }
        return reply(true, "", sums);
    }

    // The user's reports with their state and reply, paged and filtered like the history
    private JSONObject tickets(JSONObject body, JSONObject user) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray tickets = list(user, "Tickets");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.getJSONObject(i);
            if (matches(body, ticket.getString("Date"), ticket.getString("ServiceID"))) {
                JSONObject paid = transaction(user, ticket.getString("TransactionID"));
                found.add(new JSONObject().put("TransNum", ticket.getString("ReportNumber")).put("Date", ticket.getString("Date"))
                        .put("Time", ticket.getString("Time")).put("Service", paid.optString("Service")).put("ServiceID", ticket.getString("ServiceID"))
                        .put("Notes", ticket.getString("Notes")).put("ResNotes", ticket.get("Reply")).put("ResolvedOn", ticket.get("ResolvedOn"))
                        .put("Resolved", ticket.get("Resolved")).put("Pan", ticket.getString("Pan")).put("Phone", ticket.getString("Phone"))
                        .put("StatusTxt", ticket.getString("State")).put("Status", ticket.get("Resolved")).put("Amount", paid.optString("Amount", "0"))
                        .put("TranDate", paid.optString("Date")).put("TranTime", paid.optString("Time")));
            }
        }
        return reply(true, "", page(found, body));
    }

    private static JSONObject transaction(JSONObject user, String transNum) throws Exception {
        JSONArray transactions = list(user, "Transactions");
        for (int i = 0; i < transactions.length(); i++) {
            if (transactions.getJSONObject(i).getString("TransNum").equals(transNum)) {
                return transactions.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    /** Support staff's answer to a report: the reply, and whether the problem was resolved. */
    public void answerTicket(String phone, String reportNumber, String reply, boolean resolved) throws Exception {
        JSONArray tickets = list(users.get(phone), "Tickets");
        JSONObject ticket = tickets.getJSONObject(Integer.parseInt(reportNumber) - 1);
        ticket.put("Reply", reply).put("Resolved", resolved).put("State", resolved ? "Resolved" : "Not resolved")
                .put("ResolvedOn", LocalDate.now().toString());
    }

    // The signed-in user that the request's bearer token names, or null
    private JSONObject session(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String phone = auth == null ? null : sessions.get(auth.replace("Bearer ", ""));
        return phone == null ? null : users.get(phone);
    }

    private JSONObject password(JSONObject body, JSONObject user) throws Exception {
        if (!user.getString("Password").equals(body.getString("oldPass"))) {
            return reply(false, "The current password is wrong", null);
        }
        user.put("Password", body.getString("newPass"));
        return reply(true, "Password changed", null);
    }

    // Adds a code's points to the user's, once per code
    private JSONObject redeemCode(JSONObject body, JSONObject user) throws Exception {
        String code = body.getString("Code").trim().toUpperCase(Locale.ROOT);
        if (!codes.has(code)) {
            return reply(false, "Unknown code", null);
        }
        if (usedCodes.putIfAbsent(code, user.getString("Phone")) != null) {
            return reply(false, "This code was already used", null);
        }
        user.put("Points", user.optInt("Points") + codes.getInt(code));
        return reply(true, "Points added", user.getInt("Points"));
    }

    // Keeps a user's identity documents for review: the type's pictures (an ID card's two sides,
    // else one) and the selfie, each a Base64 JPEG
    private JSONObject submitKyc(JSONObject body, JSONObject user) throws Exception {
        JSONObject incomplete = new JSONObject().put("status", 400).put("data", "The documents are not complete");
        int type = body.optInt("Type");
        if (type < 1 || type > 3) {
            return incomplete;
        }
        List<String> needed = new ArrayList<>(List.of("ImageOne", "Selfie"));
        if (type == 1) {
            needed.add("ImageTwo");
        }
        for (String image : needed) {
            byte[] jpeg = Base64.getDecoder().decode(body.optString(image));
            if (jpeg.length < 2 || jpeg[0] != (byte) 0xFF || jpeg[1] != (byte) 0xD8) {
                return incomplete;
            }
        }
        user.put("KYC", body.put("Status", "In review"));
        return new JSONObject().put("status", 200).put("data", "Received");
    }

    /** The identity documents a user submitted, or null. */
    public JSONObject kyc(String phone) {
        return users.get(phone).optJSONObject("KYC");
    }

    // The user's saved inputs, by the ID the app gives each
    private static JSONObject inputs(JSONObject user) throws Exception {
        if (!user.has("Inputs")) {
            user.put("Inputs", new JSONObject());
        }
        return user.getJSONObject("Inputs");
    }

    private JSONObject inputUpdate(JSONObject body, JSONObject user) throws Exception {
        inputs(user).put(body.getString("ID"), new JSONObject().put("Name", body.getString("Name")).put("Value", body.getString("Value")));
        return reply(true, "Saved", null);
    }

    private JSONObject inputDelete(JSONObject body, JSONObject user) throws Exception {
        boolean found = inputs(user).remove(body.getString("ID")) != null;
        return reply(found, found ? "Deleted" : "No such input", null);
    }
}
