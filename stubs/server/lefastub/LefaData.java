package lefastub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data store of the replacement server (see LefaServer): the tables of lefa-data.json held in
 * memory, plus the date and value helpers the endpoints share.
 *
 * Every record carries "Modified" (yyyyMMddHHmmssSSS), the time the server last changed it; the
 * {since} lists return the records changed after since. A string value of the form
 * "today HH:mm", "today+N HH:mm" or "today-N HH:mm" (optionally with ":ss") is resolved at load
 * time to that time N days from the load day: as yyyyMMddHHmmssSSS for "Modified", as
 * "dd.MM.yy HH:mm:ss" when seconds are given, else as "dd.MM.yy HH:mm".
 */
final class LefaData {

    static final String MOD = "Modified";

    private static final Pattern RELATIVE =
            Pattern.compile("today(?:([+-]\\d+))? (\\d{1,2}):(\\d{2})(?::(\\d{2}))?");
    private static final String[] PATTERNS = {"dd.MM.yy HH:mm:ss", "dd.MM.yy HH:mm",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd.MM.yy", "yyyy-MM-dd"};

    final JSONObject root;
    final List<String> installations = new ArrayList<>();
    final Map<Long, byte[]> woundImages = new HashMap<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();

    LefaData(String file) throws IOException, JSONException {
        root = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        resolve(root);
        JSONArray ids = root.optJSONArray("installations");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            installations.add(ids.getString(i));
        }
        JSONObject images = root.optJSONObject("images");
        if (images != null) {
            Iterator<String> keys = images.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                woundImages.put(Long.parseLong(key), Base64.getDecoder().decode(images.getString(key)));
            }
        }
    }

    JSONArray table(String name) {
        JSONArray t = root.optJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            try {
                root.put(name, t);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return t;
    }

    List<JSONObject> rows(String name) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray t = table(name);
        for (int i = 0; i < t.length(); i++) {
            list.add(t.optJSONObject(i));
        }
        return list;
    }

    JSONObject find(String name, String key, String value) {
        for (JSONObject r : rows(name)) {
            if (value.equals(r.optString(key))) {
                return r;
            }
        }
        return null;
    }

    JSONObject find(String name, String key, long value) {
        for (JSONObject r : rows(name)) {
            if (num(r.opt(key), Long.MIN_VALUE) == value) {
                return r;
            }
        }
        return null;
    }

    long nextId(String name, String key) {
        long max = 0;
        for (JSONObject r : rows(name)) {
            max = Math.max(max, num(r.opt(key), 0));
        }
        return max + 1;
    }

    /** Copies of the records changed after since, ordered by the numeric key. */
    List<JSONObject> changed(String name, long since, String orderKey) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : rows(name)) {
            if (modified(r) > since) {
                list.add(r);
            }
        }
        sortByNumber(list, orderKey);
        return out(list);
    }

    // ---- values

    static long num(Object v, long def) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(s);
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }
        return def;
    }

    static double dbl(Object v, double def) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /**
     * Copies the template's keys (key, default pairs) from the request body b into r, typed like
     * the default (Boolean, Long, Double, else text); a key missing in both gets the default
     * (none for a null default). Other body keys are ignored.
     */
    static void merge(JSONObject r, JSONObject b, Object... template) throws JSONException {
        for (int i = 0; i < template.length; i += 2) {
            String key = (String) template[i];
            Object def = template[i + 1];
            if (b.has(key) && !b.isNull(key)) {
                Object v = b.get(key);
                if (def instanceof Boolean) {
                    r.put(key, bool(v));
                } else if (def instanceof Long) {
                    r.put(key, num(v, 0));
                } else if (def instanceof Double) {
                    r.put(key, dbl(v, 0));
                } else {
                    r.put(key, v.toString());
                }
            } else if (!r.has(key) && def != null) {
                r.put(key, def);
            }
        }
    }

    /** A record without "Modified" and the given keys, as sent to the app. */
    static JSONObject out(JSONObject r, String... drop) {
        JSONObject o = new JSONObject();
        try {
            Iterator<String> keys = r.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                o.put(key, r.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        o.remove(MOD);
        for (String key : drop) {
            o.remove(key);
        }
        return o;
    }

    static List<JSONObject> out(List<JSONObject> list) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject r : list) {
            copies.add(out(r));
        }
        return copies;
    }

    static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) {
            a.put(o);
        }
        return a;
    }

    static void sortByNumber(List<JSONObject> list, final String key) {
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(num(a.opt(key), 0), num(b.opt(key), 0));
            }
        });
    }

    static void sortByDate(List<JSONObject> list, final String key, final boolean newestFirst) {
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = Long.compare(time(a.optString(key)), time(b.optString(key)));
                return newestFirst ? -c : c;
            }
        });
    }

    // ---- dates

    static String format(String pattern, Date d) {
        return new SimpleDateFormat(pattern, Locale.GERMAN).format(d);
    }

    static String now(String pattern) {
        return format(pattern, new Date());
    }

    static String stamp() {
        return now("yyyyMMddHHmmssSSS");
    }

    /** Parses the app's date formats (and yyyyMMddHHmmssSSS); null if none fits the whole text. */
    static Date parse(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.matches("\\d{17}")) {
            return parse(s, "yyyyMMddHHmmssSSS");
        }
        for (String p : PATTERNS) {
            Date d = parse(s, p);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private static Date parse(String s, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.GERMAN);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        return d != null && pos.getIndex() == s.length() ? d : null;
    }

    /** Milliseconds of a date text, 0 if it does not parse. */
    static long time(String s) {
        Date d = parse(s);
        return d == null ? 0 : d.getTime();
    }

    /** A {since} path value; unparsable = everything. */
    static long since(String s) {
        return time(s);
    }

    static long modified(JSONObject r) {
        return time(r.optString(MOD));
    }

    /** "dd.MM.yy" (a date without time) becomes "dd.MM.yy HH:mm" with keep's time if keep is on the same day, else now's time today, else 00:00. */
    static String withTime(String value, String keep) {
        if (value == null || !value.trim().matches("\\d{2}\\.\\d{2}\\.\\d{2}")) {
            return value;
        }
        value = value.trim();
        if (keep != null && keep.startsWith(value + " ")) {
            return keep;
        }
        if (value.equals(now("dd.MM.yy"))) {
            return now("dd.MM.yy HH:mm");
        }
        return value + " 00:00";
    }

    private static void resolve(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            List<String> keys = new ArrayList<>();
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            for (String key : keys) {
                Object v = o.get(key);
                if (v instanceof String) {
                    o.put(key, relative((String) v, key.equals(MOD)));
                } else {
                    resolve(v);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String) {
                    a.put(i, relative((String) v, false));
                } else {
                    resolve(v);
                }
            }
        }
    }

    private static String relative(String s, boolean millis) {
        Matcher m = RELATIVE.matcher(s);
        if (!m.matches()) {
            return s;
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
        c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
        c.set(Calendar.SECOND, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
        c.set(Calendar.MILLISECOND, 0);
        if (m.group(1) != null) {
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1).replace("+", "")));
        }
        String pattern = millis ? "yyyyMMddHHmmssSSS" : m.group(4) != null ? "dd.MM.yy HH:mm:ss" : "dd.MM.yy HH:mm";
        return format(pattern, c.getTime());
    }
}
