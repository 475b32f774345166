/*
 * Stand-in for the admissions services that uApply talks to (course update, sign-in, offers,
 * offer responses, preferences) and for the course pages of the university site: one small
 * HTTPS server on this machine, answering from the files of its data folder (stubs/data).
 * The app reaches it through its own URLs: the test JVM's hosts file (stubs/hosts) maps every
 * host name the app names to 127.0.0.1, and its trust store holds this server's key.
 */
package admissions;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdmissionsServer implements HttpHandler {

    /** Where the app finds the services after an update */
    public static final String BASE_URL = "https://service.example";

    private static final String COURSE_PAGES = "/undergraduate/courses/";
    private static final String APPLY_DIRECT = "apply-direct/";

    private static final String[] RECORD_TYPES =
            {"courses", "offerings", "wcmsCourses", "wcmsCampuses", "wcmsInstitutions"};

    private final File mDataDir;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private JsonArray mApplicants;
    private HttpsServer mServer;

    public AdmissionsServer(File dataDir) {
        mDataDir = dataDir;
    }

    /** The data folder named by -Dstub.data, or stubs/data */
    public static File defaultDataDir() {
        return new File(System.getProperty("stub.data", "stubs/data"));
    }

    public static void main(String[] args) throws Exception {
        new AdmissionsServer(defaultDataDir()).start(443);
    }

    public synchronized void start(int port) throws Exception {
        reload();
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this);
        mServer.start();
    }

    /** Reads the applicants again, forgetting the answers given since */
    public synchronized void reload() throws IOException {
        mApplicants = readJson("applicants.json").getAsJsonArray();
        mRequests.clear();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** Each request received so far, as "METHOD path?query" */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        mRequests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> params = parseParams(query);
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parseParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        try {
            if (path.equals("/api/courses")) {
                answerCourseUpdate(exchange, params);
            } else if (path.endsWith("/api/auth")) {
                answerAuth(exchange, params);
            } else if (path.endsWith("/api/offers")) {
                answerOffers(exchange, params);
            } else if (path.endsWith("/api/offers/respond")) {
                answerOfferResponse(exchange, params);
            } else if (path.endsWith("/api/preferences")) {
                answerPreferences(exchange, params);
            } else if (path.endsWith("/api/preferences/update")) {
                answerPreferenceUpdate(exchange, params);
            } else if (path.startsWith(COURSE_PAGES)) {
                answerCoursePage(exchange, path.substring(COURSE_PAGES.length()));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Course update
    // ---------------------------------------------------------------------------------------

    /** The records of updates.json changed after the date d, grouped by their type */
    private void answerCourseUpdate(HttpExchange exchange, Map<String, String> params) throws IOException {
        String since = params.get("d");
        if (since == null || !since.matches("\\d{4}-\\d{2}-\\d{2}")) {
            send(exchange, 400, "text/plain", "d must be yyyy-MM-dd");
            return;
        }
        JsonObject updates = readJson("updates.json").getAsJsonObject();
        JsonObject answer = new JsonObject();
        for (String type : RECORD_TYPES) {
            answer.add(type, new JsonArray());
        }
        for (JsonElement element : updates.getAsJsonArray("records")) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("changed").getAsString().compareTo(since) > 0) {
                answer.getAsJsonArray(record.get("type").getAsString()).add(record.get("record"));
            }
        }
        answer.addProperty("atarUrl", BASE_URL + "/atar");
        answer.addProperty("prefUrl", BASE_URL + "/services");
        answer.addProperty("offersUrl", BASE_URL + "/offers");
        answer.addProperty("androidVersion", updates.get("androidVersion").getAsString());
        sendJson(exchange, 200, answer);
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in and offers
    // ---------------------------------------------------------------------------------------

    /** The applicant with this reference number and PIN, or null */
    private JsonObject findApplicant(Map<String, String> params) {
        for (JsonElement element : mApplicants) {
            JsonObject applicant = element.getAsJsonObject();
            if (applicant.get("refNum").getAsString().equals(params.get("refNum"))
                    && applicant.get("pin").getAsString().equals(params.get("pin"))) {
                return applicant;
            }
        }
        return null;
    }

    private void answerAuth(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject applicant = findApplicant(params);
        JsonObject answer = new JsonObject();
        answer.addProperty("authed", applicant != null);
        if (applicant != null) {
            answer.addProperty("refNum", applicant.get("refNum").getAsLong());
            answer.add("title", applicant.get("title"));
            answer.add("fullName", applicant.get("fullName"));
        }
        sendJson(exchange, 200, answer);
    }

    private void answerOffers(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject applicant = findApplicant(params);
        if (applicant == null) {
            send(exchange, 401, "text/plain", "Unknown reference number or PIN");
            return;
        }
        JsonObject answer = new JsonObject();
        synchronized (this) {
            answer.add("offers", applicant.getAsJsonArray("offers").deepCopy());
        }
        sendJson(exchange, 200, answer);
    }

    /** Records an accept or reject of an offer still unanswered */
    private void answerOfferResponse(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject applicant = findApplicant(params);
        JsonObject answer = new JsonObject();
        answer.addProperty("authed", applicant != null);
        JsonObject offer = null;
        if (applicant != null) {
            for (JsonElement element : applicant.getAsJsonArray("offers")) {
                if (element.getAsJsonObject().get("courseCode").getAsString().equals(params.get("courseCode"))) {
                    offer = element.getAsJsonObject();
                }
            }
        }
        synchronized (this) {
            if (offer == null || !offer.get("responseCode").getAsString().equals("U")
                    || !offer.get("acceptOnline").getAsBoolean()) {
                answer.addProperty("error", true);
            } else {
                Date now = new Date();
                offer.addProperty("responseCode", "true".equals(params.get("accept")) ? "A" : "R");
                offer.addProperty("responseDate", now.getTime());
                JsonObject responded = new JsonObject();
                responded.add("responseCode", offer.get("responseCode"));
                responded.addProperty("responseDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
                answer.addProperty("error", false);
                answer.add("respondedOffer", responded);
            }
        }
        sendJson(exchange, 200, answer);
    }

    // ---------------------------------------------------------------------------------------
    // Preferences
    // ---------------------------------------------------------------------------------------

    private void answerPreferences(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject applicant = findApplicant(params);
        JsonObject answer = new JsonObject();
        answer.addProperty("authed", applicant != null);
        answer.addProperty("error", applicant == null);
        if (applicant != null) {
            synchronized (this) {
                answer.add("preferences", applicant.getAsJsonArray("preferences").deepCopy());
            }
        }
        sendJson(exchange, 200, answer);
    }

    /**
     * Stores the ordered offering codes as the applicant's preferences when each is a known,
     * selectable offering and there are no more of them than the limit; else names the invalid ones.
     */
    private void answerPreferenceUpdate(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject applicant = findApplicant(params);
        JsonObject answer = new JsonObject();
        answer.addProperty("authed", applicant != null);
        if (applicant == null) {
            answer.addProperty("error", true);
            answer.addProperty("errorMessage", "Unknown reference number or PIN");
            sendJson(exchange, 200, answer);
            return;
        }
        JsonObject catalogue = readJson("preferences.json").getAsJsonObject();
        JsonObject offerings = catalogue.getAsJsonObject("offerings");
        String codes = params.get("codes");
        List<String> ordered = new ArrayList<>();
        for (String code : codes == null ? new String[0] : codes.split(",")) {
            if (!code.isEmpty())
                ordered.add(code);
        }
        JsonArray invalid = new JsonArray();
        for (String code : ordered) {
            JsonObject offering = offerings.getAsJsonObject(code);
            if (offering == null || !offering.get("selectable").getAsBoolean())
                invalid.add(code);
        }
        int limit = catalogue.get("limit").getAsInt();
        if (invalid.size() > 0 || ordered.size() > limit) {
            answer.addProperty("error", true);
            answer.addProperty("errorMessage", invalid.size() > 0
                    ? "Some of your preferences can no longer be selected"
                    : "You can have at most " + limit + " preferences");
            answer.add("invalidCodes", invalid);
            sendJson(exchange, 200, answer);
            return;
        }
        JsonArray preferences = new JsonArray();
        for (String code : ordered) {
            JsonObject offering = offerings.getAsJsonObject(code);
            JsonObject preference = new JsonObject();
            preference.addProperty("prefNum", preferences.size() + 1);
            preference.addProperty("setNum", 1);
            preference.add("refNum", applicant.get("refNum"));
            preference.add("courseCode", offering.get("courseCode"));
            preference.add("courseName", offering.get("courseName"));
            preference.addProperty("courseOfferingCode", code);
            preference.add("commencementDate", offering.get("commencementDate"));
            preference.addProperty("ackText", "");
            preference.addProperty("status", "");
            preference.addProperty("docsRequired", false);
            preference.add("documents", new JsonArray());
            preference.addProperty("docUploadClosingDate", "");
            preferences.add(preference);
        }
        synchronized (this) {
            applicant.add("preferences", preferences);
        }
        answer.addProperty("error", false);
        answer.add("preferences", preferences);
        sendJson(exchange, 200, answer);
    }

    // ---------------------------------------------------------------------------------------
    // Course pages of the university site
    // ---------------------------------------------------------------------------------------

    /**
     * The page of a course of courses.tsv (institution, group code, apply direct Y/N, title,
     * summary), at [apply-direct/]institution/group.shtml, with its extra-info block.
     */
    private void answerCoursePage(HttpExchange exchange, String page) throws IOException {
        boolean direct = page.startsWith(APPLY_DIRECT);
        String name = direct ? page.substring(APPLY_DIRECT.length()) : page;
        for (String line : Files.readAllLines(new File(mDataDir, "courses.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] course = line.split("\t");
            if (course.length == 5 && name.equals(course[0] + "/" + course[1] + ".shtml")
                    && direct == course[2].equals("Y")) {
                send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + course[3]
                        + "</title></head><body>\n<h1>" + course[3] + "</h1>\n<p>" + course[4] + "</p>\n"
                        + "<div id=\"extra-info\"><p>Open days, scholarships and contacts for "
                        + course[3] + "</p></div>\n</body></html>");
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not found");
    }

    // ---------------------------------------------------------------------------------------
    // Plumbing
    // ---------------------------------------------------------------------------------------

    private JsonElement readJson(String name) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(mDataDir, name)),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static Map<String, String> parseParams(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", new Gson().toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
