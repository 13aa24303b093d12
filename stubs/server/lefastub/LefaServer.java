package lefastub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for LEFA's REST server (Lefa and care services), written for this project because
 * the real server can't be had here: in-memory data loaded from stubs/server/lefa-data.json (see
 * LefaData for its relative dates), served on 127.0.0.1 by the JDK's HttpServer with the paths,
 * JSON wrappers, keys and date formats the app's callers read (shared notes server-api.md,
 * endpoints L0-L22 on /Rest/Lefa/ and C0-C26 on /CareRestService/Care/). Writes change the
 * in-memory tables only; nothing is written back to the file.
 *
 * Usage: java -cp <classes>:<org.json> lefastub.LefaServer <port|0> [data file] [--register <installationId>]...
 * An installation is authorised only after an administrator registers the id the app shows.
 */
public class LefaServer implements HttpHandler {

    static final String LEFA = "/Rest/Lefa";
    static final String CARE = "/CareRestService/Care";
    static final String DEFAULT_DATA = "stubs/server/lefa-data.json";
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final LefaData data;
    private HttpServer server;
    private ExecutorService executor;
    private boolean verbose;
    private long clockOffset;
    private volatile Runnable beforeAnswer;

    private LefaServer(LefaData data) {
        this.data = data;
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port); dataFile null = stubs/server/lefa-data.json. */
    public static LefaServer start(int port, String dataFile, String... registeredIds) throws IOException {
        LefaData data;
        try {
            data = new LefaData(dataFile == null ? DEFAULT_DATA : dataFile);
        } catch (JSONException e) {
            throw new IOException("bad data file: " + e.getMessage(), e);
        }
        LefaServer s = new LefaServer(data);
        for (String id : registeredIds) {
            s.register(id);
        }
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "lefastub");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/Rest/Lefa/ */
    public String lefaUrl() {
        return "http://127.0.0.1:" + getPort() + LEFA + "/";
    }

    /** http://127.0.0.1:port/CareRestService/Care/ */
    public String careUrl() {
        return "http://127.0.0.1:" + getPort() + CARE + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void register(String installationId) {
        synchronized (data) {
            if (!data.installations.contains(installationId)) {
                data.installations.add(installationId);
            }
        }
    }

    /** Puts the clock that ServerTime reports off by the given milliseconds (a server whose clock is wrong). */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** Runs the given code on the server's thread before each request is answered, while the client waits. */
    public void beforeAnswer(Runnable r) {
        beforeAnswer = r;
    }

    /** The live table (e.g. "patServices", "todos", "messages"); read it only while no request runs. */
    public JSONArray table(String name) {
        synchronized (data) {
            return data.table(name);
        }
    }

    /** The photo stored for a wound detail (C26), or null. */
    public byte[] image(long woundDetailId) {
        synchronized (data) {
            return data.woundImages.get(woundDetailId);
        }
    }

    /** Case photos of the Lefa UploadImage (L19) by their multipart file name. */
    public Map<String, byte[]> uploads() {
        synchronized (data) {
            return data.uploads;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: LefaServer <port|0> [data file] [--register <installationId>]...");
            System.exit(2);
        }
        String file = null;
        List<String> ids = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--register") && i + 1 < args.length) {
                ids.add(args[++i]);
            } else {
                file = args[i];
            }
        }
        LefaServer s = start(Integer.parseInt(args[0]), file, ids.toArray(new String[0]));
        s.verbose = true;
        System.out.println("LEFA stub server: " + s.lefaUrl() + " and " + s.careUrl());
    }

    // ---- HTTP

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, JSONObject o) {
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(String key, Object value) {
        return json(200, obj(key, value));
    }

    private static Reply error(int status, String message) {
        return json(status, obj("Error", message));
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        Reply reply;
        try {
            if (beforeAnswer != null) {
                beforeAnswer.run();
            }
            byte[] body = read(ex.getRequestBody());
            String base = path.startsWith(LEFA + "/") || path.equals(LEFA) ? LEFA
                    : path.startsWith(CARE + "/") || path.equals(CARE) ? CARE : null;
            if (base == null) {
                reply = error(404, "unknown path " + path);
            } else {
                List<String> segs = new ArrayList<>();
                for (String seg : path.substring(base.length()).split("/")) {
                    if (!seg.isEmpty()) {
                        segs.add(decode(seg));
                    }
                }
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                synchronized (data) {
                    reply = base.equals(LEFA) ? lefa(method, segs, body, type) : care(method, segs, body, type);
                }
                if (reply == null) {
                    reply = error(404, "unknown path " + path);
                }
            }
        } catch (JSONException e) {
            reply = error(400, "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        if (verbose) {
            System.out.println(method + " " + ex.getRequestURI().getRawPath() + " -> " + reply.status);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream os = ex.getResponseBody();
            os.write(reply.body);
            os.close();
        }
        ex.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String seg) {
        try {
            return URLDecoder.decode(seg.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return seg;
        }
    }

    private static JSONObject body(byte[] b) throws JSONException {
        return new JSONObject(new String(b, StandardCharsets.UTF_8));
    }

    private static String arg(List<String> segs, int i) {
        return i < segs.size() ? segs.get(i) : "";
    }

    // ---- Lefa service (/Rest/Lefa/)

    private Reply lefa(String m, List<String> s, byte[] raw, String type) throws JSONException {
        boolean get = m.equals("GET") || m.equals("HEAD");
        if (s.isEmpty()) {
            return json(200, obj("status", "ok", "service", "Lefa"));
        }
        String a1 = arg(s, 1);
        switch (s.get(0)) {
            case "ServiceVersion":
                return get ? ok("getServiceVersionResult", 2028) : null;
            case "ServerTime":
                return get ? ok("GetServerTimeResult", LefaData.format("dd.MM.yy HH:mm",
                        new java.util.Date(System.currentTimeMillis() + clockOffset))) : null;
            case "Properties": {
                if (!get) {
                    return null;
                }
                JSONObject p = obj("uuid", data.installations.contains(a1) ? "true" : "false",
                        "userFavorites", data.root.optString("userFavorites", "true"));
                return ok("GetPropertiesCollectionResult", new JSONArray().put(p));
            }
            case "StationList":
                return get ? ok("GetModifiedStationCollectionResult",
                        LefaData.array(data.changed("stations", LefaData.since(a1), "StationId"))) : null;
            case "OrganisationUnitList":
                return get ? ok("GetModifiedOrganisationUnitCollectionResult",
                        LefaData.array(data.changed("organisationUnits", LefaData.since(a1), "OrganisationUnitId"))) : null;
            case "CategoryList":
                return get ? ok("GetModifiedCategoryCollectionResult",
                        LefaData.array(data.changed("categories", LefaData.since(a1), "CategoryId"))) : null;
            case "PatientListWithId":
                return get ? ok("GetPatientCollectionModifiedWithIdResult",
                        LefaData.array(data.changed("patients", LefaData.since(arg(s, 2)), "CaseId"))) : null;
            case "UserList":
                return get ? ok("GetUserCollectionModifiedResult",
                        LefaData.array(data.changed("users", LefaData.since(a1), "UserId"))) : null;
            case "CountModifiedServices":
                return get ? ok("CountModifiedServicesResult", data.changed("services", LefaData.since(a1), "ServiceId").size()) : null;
            case "ServiceList":
                return get ? ok("GetServiceCollectionModifiedResult",
                        LefaData.array(data.changed("services", LefaData.since(a1), "ServiceId"))) : null;
            case "ServiceListPart":
                return get ? ok("GetServiceCollectionModifiedPartResult",
                        part(data.changed("services", LefaData.since(a1), "ServiceId"), arg(s, 2), arg(s, 3), "ServiceReturn")) : null;
            case "Patient": {
                if (!m.equals("PUT")) {
                    return null;
                }
                JSONObject p = data.find("patients", "CaseId", LefaData.num(a1, -1));
                if (p == null) {
                    return error(404, "no patient with CaseId " + a1);
                }
                JSONObject b = body(raw);
                if (b.has("Favourites")) {
                    p.put("Favourites", b.getString("Favourites"));
                }
                p.put(LefaData.MOD, LefaData.stamp());
                return ok("Status", "OK");
            }
            case "PatService":
                return patService(m, a1, raw);
            case "MovePatService": {
                if (!m.equals("PUT")) {
                    return null;
                }
                JSONObject ps = data.find("patServices", "ServiceNumber", LefaData.num(a1, -1));
                if (ps == null) {
                    return error(404, "no service number " + a1);
                }
                JSONObject b = body(raw);
                LefaData.merge(ps, b, "CaseId", 0L, "TimeOfService", "", "TimeOfDocumentation", "");
                JSONObject p = data.find("patients", "CaseId", ps.optLong("CaseId"));
                ps.put("PatId", p == null ? -1L : p.optLong("PatientId"));
                ps.put(LefaData.MOD, LefaData.stamp());
                return ok("Status", "OK");
            }
            case "PatServiceList": {
                if (!get) {
                    return null;
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject ps : data.rows("patServices")) {
                    if (ps.optLong("CaseId") == LefaData.num(a1, Long.MIN_VALUE)) {
                        list.add(ps);
                    }
                }
                LefaData.sortByDate(list, "TimeOfService", false);
                return ok("GetPatServiceCollectionResult", LefaData.array(LefaData.out(list)));
            }
            case "AllUserServiceList": {
                if (!get) {
                    return null;
                }
                long day = LefaData.time(arg(s, 2));
                String wanted = LefaData.format("yyyyMMdd", new java.util.Date(day == 0 ? System.currentTimeMillis() : day));
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject ps : data.rows("patServices")) {
                    long t = LefaData.time(ps.optString("TimeOfService"));
                    if (ps.optLong("UserId") == LefaData.num(a1, Long.MIN_VALUE) && t != 0
                            && LefaData.format("yyyyMMdd", new java.util.Date(t)).equals(wanted)) {
                        list.add(ps);
                    }
                }
                LefaData.sortByDate(list, "TimeOfService", false);
                return ok("GetAllUserServiceCollectionResult", LefaData.array(LefaData.out(list)));
            }
            case "UploadImage": {
                if (!m.equals("POST") && !m.equals("PUT")) {
                    return null;
                }
                String name = a1;
                Matcher fm = FILENAME.matcher(new String(raw, 0, Math.min(raw.length, 1024), StandardCharsets.ISO_8859_1));
                if (fm.find()) {
                    name = fm.group(1);
                }
                byte[] image = filePart(raw, type);
                if (image.length == 0) {
                    return error(400, "no image");
                }
                data.uploads.put(name.isEmpty() ? "upload" + (data.uploads.size() + 1) : name, image);
                return ok("Status", "OK");
            }
            case "NumberOfModifiedMessages":
                return get ? ok("GetNumberOfModifiedMessagesResult", data.changed("messages", LefaData.since(a1), "MessageId").size()) : null;
            case "ModifiedMessageList": {
                if (!get) {
                    return null;
                }
                long since = LefaData.since(a1.replace('x', ':'));
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject msg : data.rows("messages")) {
                    if (LefaData.modified(msg) > since) {
                        list.add(message(msg));
                    }
                }
                LefaData.sortByNumber(list, "MessageId");
                return ok("GetModifiedMessageCollectionResult", LefaData.array(list));
            }
            case "InsertOrUpdateMessage":
                return m.equals("POST") ? insertOrUpdateMessage(body(raw)) : null;
            default:
                return null;
        }
    }

    private JSONObject part(List<JSONObject> all, String start, String count, String listKey) {
        long from = LefaData.num(start, -1);
        long n = LefaData.num(count, -1);
        if (from < 0 || n < 0) {
            return obj("Status", "ERROR", "Error", "bad start/count: " + start + "/" + count, listKey, new JSONArray());
        }
        int a = (int) Math.min(from, all.size());
        int b = (int) Math.min(from + n, all.size());
        return obj("Status", "OK", "Error", "", listKey, LefaData.array(all.subList(a, b)));
    }

    private Reply patService(String m, String nr, byte[] raw) throws JSONException {
        if (m.equals("POST") && nr.isEmpty()) {
            JSONObject b = body(raw);
            if (data.find("services", "ServiceId", LefaData.num(b.opt("ServiceId"), -1)) == null) {
                return error(400, "unknown ServiceId " + b.opt("ServiceId"));
            }
            JSONObject ps = new JSONObject();
            LefaData.merge(ps, b, "ServiceId", 0L, "PatId", -1L, "CaseId", -1L, "UserId", 0L, "Quantity", 0L,
                    "Price", 0.0, "TimeOfService", "", "TimeOfDocumentation", "", "Details", "");
            long number = data.nextId("patServices", "ServiceNumber");
            ps.put("ServiceNumber", number);
            ps.put(LefaData.MOD, LefaData.stamp());
            data.table("patServices").put(ps);
            return ok("ServiceNumber", number);
        }
        JSONObject ps = data.find("patServices", "ServiceNumber", LefaData.num(nr, -1));
        if (m.equals("PUT")) {
            if (ps == null) {
                return error(404, "no service number " + nr);
            }
            LefaData.merge(ps, body(raw), "Quantity", 0L, "Price", 0.0, "TimeOfService", "", "TimeOfDocumentation", "");
            ps.put(LefaData.MOD, LefaData.stamp());
            return ok("Status", "OK");
        }
        if (m.equals("DELETE")) {
            if (ps == null) {
                return error(404, "no service number " + nr);
            }
            remove("patServices", ps);
            return ok("Status", "OK");
        }
        return null;
    }

    private void remove(String table, JSONObject r) {
        JSONArray t = data.table(table);
        for (int i = 0; i < t.length(); i++) {
            if (t.opt(i) == r) {
                t.remove(i);
                return;
            }
        }
    }

    /** L21 form: LastModified is the server's modification time (yyyyMMddHHmmssSSS). */
    private static JSONObject message(JSONObject stored) throws JSONException {
        JSONObject o = LefaData.out(stored);
        o.put("LastModified", stored.optString(LefaData.MOD));
        return o;
    }

    private Reply insertOrUpdateMessage(JSONObject b) throws JSONException {
        String uuid = b.optString("UUID", "");
        if (uuid.isEmpty()) {
            return error(400, "UUID missing");
        }
        JSONObject msg = data.find("messages", "UUID", uuid);
        if (msg == null) {
            msg = new JSONObject();
            msg.put("MessageId", data.nextId("messages", "MessageId"));
            msg.put("UUID", uuid);
            data.table("messages").put(msg);
        }
        // The app sends TimeSent/TimeRead as HH:mm only: the server dates them on receipt.
        for (String key : new String[] {"TimeSent", "TimeRead"}) {
            String t = b.optString(key, "").trim();
            b.remove(key);
            if (t.matches("\\d{1,2}:\\d{2}")) {
                b.put(key, LefaData.now("dd.MM.yy") + " " + t);
            } else if (LefaData.parse(t) != null) {
                b.put(key, t);
            }
        }
        if (b.optString("Created", "").trim().isEmpty()) {
            b.remove("Created");
        }
        LefaData.merge(msg, b, "SenderId", 0L, "RecipientId", 0L, "Sent", 0L, "Read", 0L, "Deleted", 0L,
                "Content", "", "TimeSent", null, "TimeRead", null, "Created", LefaData.now("dd.MM.yy HH:mm:ss"));
        msg.put(LefaData.MOD, LefaData.stamp());
        return ok("MessageId", msg.optLong("MessageId"));
    }

    /** The first file part of a multipart body, or the raw body. */
    private static byte[] filePart(byte[] raw, String type) {
        byte[] b = raw;
        Matcher bm = BOUNDARY.matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/") && bm.find()) {
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int first = indexOf(raw, delim, 0);
            int head = first < 0 ? -1 : indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), first);
            if (head < 0) {
                return new byte[0];
            }
            int from = head + 4;
            int end = indexOf(raw, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), from);
            b = Arrays.copyOfRange(raw, from, end < 0 ? raw.length : end);
        }
        return b;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- care service (/CareRestService/Care/)

    private Reply care(String m, List<String> s, byte[] raw, String type) throws JSONException {
        boolean get = m.equals("GET") || m.equals("HEAD");
        boolean post = m.equals("POST");
        if (s.isEmpty()) {
            return json(200, obj("status", "ok", "service", "Care"));
        }
        String a1 = arg(s, 1);
        switch (s.get(0)) {
            case "ServiceVersion":
                return get ? ok("getServiceVersionResult", 1005) : null;
            case "GetModules": {
                if (!get) {
                    return null;
                }
                JSONArray modules = new JSONArray();
                JSONObject all = data.root.optJSONObject("modules");
                JSONArray mine = all == null ? null : all.optJSONArray(a1);
                for (int i = 0; mine != null && i < mine.length(); i++) {
                    modules.put(mine.getString(i));
                }
                return ok("GetModulesResult", modules);
            }
            case "CountModifiedToDos":
                return get ? ok("CountModifiedToDosResult", data.changed("todos", LefaData.since(a1), "ToDoId").size()) : null;
            case "ToDoListModifiedPart":
                return get ? ok("GetTodoCollectionModifiedPartResult",
                        part(data.changed("todos", LefaData.since(a1), "ToDoId"), arg(s, 2), arg(s, 3), "ToDoList")) : null;
            case "ToDoListModified":
                return get ? ok("GetPatTodoCollectionModifiedResult",
                        LefaData.array(data.changed("todos", LefaData.since(a1), "ToDoId"))) : null;
            case "UpdateToDo": {
                if (!m.equals("PUT")) {
                    return null;
                }
                JSONObject todo = data.find("todos", "ToDoId", LefaData.num(a1, -1));
                if (todo == null) {
                    return error(404, "no to-do " + a1);
                }
                JSONObject b = body(raw);
                LefaData.merge(todo, b, "StatusCode", "", "Remarks", "", "TimeOfToDo", "", "StatusDT", "",
                        "UserId", 0L, "IsWithEmployee", false);
                JSONObject user = data.find("users", "ExtUserId", String.valueOf(todo.optLong("UserId")));
                if (user != null) {
                    todo.put("VisumCare", user.optString("Visum"));
                }
                todo.put(LefaData.MOD, LefaData.stamp());
                return ok("Status", "OK");
            }
            case "GetPatWarningsModified": {
                if (!get) {
                    return null;
                }
                long now = System.currentTimeMillis();
                List<JSONObject> list = data.changed("warnings", LefaData.since(a1), "WarningId");
                for (JSONObject w : list) {
                    long start = LefaData.time(w.optString("Start"));
                    long stop = LefaData.time(w.optString("Stop"));
                    w.put("Active", start != 0 && start <= now && (stop == 0 || stop > now) ? 1 : 0);
                }
                return ok("GetPatWarningsResult", LefaData.array(list));
            }
            case "CourseList":
                return get ? ok("GetPatCourseCollectionResult", ofCase("courses", arg(s, 2), "EventDate")) : null;
            case "InsertOrUpdateCourse":
                return post ? upsert("courses", "CourseId", body(raw), "ExtCaseId", "", "ExtUserId", "", "Title", "",
                        "Text", "", "Visum", "", "TimeOfDocumentation", "", "EventDate", "", "IsImportant", false,
                        "IsAutoGen", false, "IsDeleted", false) : null;
            case "QAList":
                return get ? ok("GetQACollectionResult", ofCase("qas", arg(s, 2), "QuestionDate")) : null;
            case "InsertOrUpdateQA": {
                if (!post) {
                    return null;
                }
                // The app sends the QA dates as dd.MM.yy; they are kept as dd.MM.yy HH:mm.
                JSONObject b = body(raw);
                JSONObject old = data.find("qas", "QAId", LefaData.num(b.opt("QAId"), 0));
                for (String key : new String[] {"QuestionDate", "AnswerDate"}) {
                    if (b.has(key)) {
                        b.put(key, LefaData.withTime(b.optString(key), old == null ? null : old.optString(key)));
                    }
                }
                return upsert("qas", "QAId", b, "ExtCaseId", "", "ExtUserId", "", "QuestionDate", "",
                        "QuestionVisum", "", "Q_Text", "", "AnswerDate", "", "AnswerVisum", "", "A_Text", "", "IsDeleted", false);
            }
            case "TextBlockList":
            case "TextBlockListCount": {
                if (!get) {
                    return null;
                }
                JSONArray list = new JSONArray();
                for (JSONObject tb : data.rows("textBlocks")) {
                    String owner = tb.optString("ExtUserId", "");
                    if (tb.optString("Type").equals(a1) && (owner.isEmpty() || owner.equals(arg(s, 2)))) {
                        list.put(obj("TextShort", tb.optString("TextShort"), "TextLong", tb.optString("TextLong")));
                    }
                }
                return s.get(0).equals("TextBlockList") ? ok("GetTextBlockCollectionResult", list)
                        : ok("GetTextBlockCountCollectionResult", list.length());
            }
            case "CurveList": {
                if (!get) {
                    return null;
                }
                JSONArray list = new JSONArray();
                for (JSONObject c : data.rows("curves")) {
                    String owner = c.optString("ExtCaseId", "");
                    if (owner.isEmpty() || owner.equals(a1)) {
                        list.put(obj("CurveId", c.optLong("CurveId"), "CurveName", c.optString("CurveName"),
                                "CurveUnit", c.optString("CurveUnit")));
                    }
                }
                return ok("GetPatCurveCollectionResult", list);
            }
            case "CurveDataList": {
                if (!get) {
                    return null;
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject v : data.rows("curveValues")) {
                    if (v.optString("ExtCaseId").equals(a1) && !LefaData.bool(v.opt("IsDeleted"))) {
                        JSONObject o = LefaData.out(v);
                        JSONObject c = data.find("curves", "CurveId", v.optLong("CurveId"));
                        o.put("CurveName", c == null ? "" : c.optString("CurveName"));
                        o.put("CurveUnit", c == null ? "" : c.optString("CurveUnit"));
                        o.put("InChart", c != null && LefaData.bool(c.opt("InChart")));
                        list.add(o);
                    }
                }
                // Newest first: the app's graph counts days back from the last row.
                LefaData.sortByDate(list, "Date", true);
                return ok("GetPatCurveDataCollectionResult", LefaData.array(list));
            }
            case "InsertCurveData": {
                if (!post) {
                    return null;
                }
                JSONObject b = curveBody(body(raw));
                b.put("ValueId", 0);
                return upsert("curveValues", "ValueId", b, "CurveId", 0L, "ExtCaseId", "", "ValueNum", 0.0,
                        "ValueAsString", "", "RemarksCare", "", "VisumCare", "", "Date", "", "IsDeleted", false);
            }
            case "UpdateCurveData": {
                if (!m.equals("PUT")) {
                    return null;
                }
                JSONObject b = curveBody(body(raw));
                if (LefaData.num(a1, 0) > 0) {
                    b.put("CurveId", LefaData.num(a1, 0));
                }
                if (LefaData.num(b.opt("ValueId"), 0) <= 0) {
                    return error(404, "no ValueId");
                }
                return upsert("curveValues", "ValueId", b, "CurveId", 0L, "ExtCaseId", "", "ValueNum", 0.0,
                        "ValueAsString", "", "VisumCare", "", "Date", "", "IsDeleted", false);
            }
            case "MediList":
                return get ? ok("GetPatMediCollectionResult", LefaData.array(rowsOfCase("medications", a1))) : null;
            case "PrescriptionList": {
                if (!get) {
                    return null;
                }
                List<JSONObject> list = rowsOfCase("prescriptions", a1);
                LefaData.sortByDate(list, "Start", false);
                return ok("GetPatPrescriptionCollectionResult", LefaData.array(list));
            }
            case "MediRichtenList": {
                if (!get) {
                    return null;
                }
                // Grouped by patient in the order asked; drugs stopped before now are not prepared.
                JSONArray list = new JSONArray();
                long now = System.currentTimeMillis();
                for (String id : a1.split(",")) {
                    for (JSONObject drug : rowsOfCase("medications", id.trim())) {
                        long stop = LefaData.time(drug.optString("Stop"));
                        if (stop == 0 || stop > now) {
                            drug.remove("Unit");
                            drug.remove("IsIrregular");
                            list.put(obj("ExtCaseId", id.trim(), "Drug", drug));
                        }
                    }
                }
                return ok("GetMediCollectionResult", list);
            }
            case "WoundList":
                return get ? ok("GetPatWoundCollectionResult", ofCase("wounds", a1, "WoundDate")) : null;
            case "InsertOrUpdateWound":
                return post ? upsert("wounds", "WoundId", body(raw), "ExtCaseId", "", "ExtUserId", "", "Visum", "",
                        "Type", "", "Localisation", "", "Cause", "", "Remarks", "", "WoundDate", "", "IsDeleted", false) : null;
            case "WoundDetailList": {
                if (!get) {
                    return null;
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject d : data.rows("woundDetails")) {
                    if (d.optLong("WoundId") == LefaData.num(a1, Long.MIN_VALUE) && !LefaData.bool(d.opt("IsDeleted"))) {
                        list.add(LefaData.out(d));
                    }
                }
                LefaData.sortByDate(list, "WoundDetailDate", true);
                return ok("GetWoundHistoryCollectionResult", LefaData.array(list));
            }
            case "InsertOrUpdateWoundDetail":
                return post ? upsert("woundDetails", "WoundDetailId", body(raw), "WoundId", 0L, "ExtUserId", "",
                        "Visum", "", "Stadium", "", "Remarks", "", "Severity", "", "Treatment", "", "Derma", "",
                        "Factor", "", "IsAcute", false, "SizeL", 0.0, "SizeB", 0.0, "SizeD", 0.0, "WoundDetailDate", "",
                        "IsDeleted", false) : null;
            case "GetImage": {
                if (!get) {
                    return null;
                }
                byte[] image = data.woundImages.get(LefaData.num(a1, -1));
                return image == null ? error(404, "no image for " + a1) : new Reply(200, "image/jpeg", image);
            }
            case "UploadImage": {
                if (!post && !m.equals("PUT")) {
                    return null;
                }
                long id = LefaData.num(a1, -1);
                if (data.find("woundDetails", "WoundDetailId", id) == null) {
                    return error(404, "no wound detail " + a1);
                }
                byte[] image = filePart(raw, type);
                if (image.length == 0) {
                    return error(400, "no image");
                }
                data.woundImages.put(id, image);
                return ok("Status", "OK");
            }
            default:
                return null;
        }
    }

    /** Copies of a table's rows for one ExtCaseId. */
    private List<JSONObject> rowsOfCase(String table, String extCaseId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : data.rows(table)) {
            if (r.optString("ExtCaseId").equals(extCaseId)) {
                list.add(LefaData.out(r));
            }
        }
        return list;
    }

    /** A soft-deleted list of one case without its deleted rows, newest first. */
    private JSONArray ofCase(String table, String extCaseId, String dateKey) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : rowsOfCase(table, extCaseId)) {
            if (!LefaData.bool(r.opt("IsDeleted"))) {
                list.add(r);
            }
        }
        LefaData.sortByDate(list, dateKey, true);
        return LefaData.array(list);
    }

    /** C16/C17: the app sends the patient's internal CaseId as ExtCaseId ("0" for listed values). */
    private JSONObject curveBody(JSONObject b) throws JSONException {
        if (b.has("ExtCaseId")) {
            JSONObject p = data.find("patients", "CaseId", LefaData.num(b.opt("ExtCaseId"), -1));
            if (p != null) {
                b.put("ExtCaseId", p.optString("ExtCaseId"));
            } else {
                b.remove("ExtCaseId");
            }
        }
        if (b.has("ValueNum")) {
            double v = LefaData.dbl(b.opt("ValueNum"), 0);
            b.put("ValueAsString", new java.math.BigDecimal(String.valueOf(v)).stripTrailingZeros().toPlainString());
        }
        return b;
    }

    /** Id 0 (or missing) inserts with a new id; else the record with that id is updated. */
    private Reply upsert(String table, String idKey, JSONObject b, Object... template) throws JSONException {
        long id = LefaData.num(b.opt(idKey), 0);
        JSONObject r;
        if (id <= 0) {
            r = new JSONObject();
            id = data.nextId(table, idKey);
            r.put(idKey, id);
            data.table(table).put(r);
        } else {
            r = data.find(table, idKey, id);
            if (r == null) {
                return error(404, "no " + idKey + " " + id);
            }
        }
        LefaData.merge(r, b, template);
        r.put(LefaData.MOD, LefaData.stamp());
        return ok(idKey, id);
    }
}
