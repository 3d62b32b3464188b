package com.brarotec.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test double of the phone's contacts ("com.android.contacts") and call log ("call_log"): phone
 * rows filtered by the simple selections the older screens use ("x = ?", "x like ?", "x = '1'",
 * "length(x) >= n"), lookups by number, and inserted call-log rows, read back by the same
 * selections; raw contacts and data rows that the contact sync inserts (a data row's contact id
 * is its raw contact's id, its name the first data row's data1) and deletes (a raw contact by id,
 * with its data rows).
 */
public class FakeContactsProvider extends ContentProvider {

    static final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    static final List<ContentValues> callLog = new ArrayList<ContentValues>();
    static long lastId = 1000;

    static void reset() {
        rows.clear();
        callLog.clear();
    }

    /**
     * A clean engine and contacts, this provider under the given authorities, and the older
     * version's application (codecs supported) with the services its start asked for drained.
     */
    static BraroTec install(String... authorities) throws Exception {
        reset();
        for (String authority : authorities)
            Robolectric.buildContentProvider(FakeContactsProvider.class).create(authority);
        // also drops the old service's settings store and UiManager of the previous test's application
        BraroTec app = OldCoreTest.newApp();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        return app;
    }

    static void addPhone(long contactId, String name, String number) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("_id", (long) rows.size() + 1);
        r.put("contact_id", contactId);
        r.put("raw_contact_id", contactId);
        r.put("display_name", name);
        r.put("data1", number);
        r.put("number", number);
        r.put("data2", 2);
        r.put("type", 2);
        r.put("data3", "");
        r.put("label", "");
        r.put("presence", 0);
        r.put("in_visible_group", 1);
        r.put("starred", 0);
        r.put("has_phone_number", 1);
        r.put("mimetype", "vnd.android.cursor.item/phone_v2");
        rows.add(r);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        LinkedHashSet<Object> contacts = new LinkedHashSet<Object>();
        List<Map<String, Object>> source = rows;
        if ("call_log".equals(uri.getAuthority())) {
            source = new ArrayList<Map<String, Object>>();
            for (ContentValues values : callLog) {
                Map<String, Object> r = new LinkedHashMap<String, Object>();
                for (String key : values.keySet())
                    r.put(key, values.get(key));
                source.add(r);
            }
        }
        for (Map<String, Object> r : source) {
            if (path.size() > 0 && path.get(0).equals("phone_lookup")) {
                String digits = path.get(1).replaceAll("[^0-9]", "");
                if (r.get("number") == null)
                    continue;
                String own = ((String) r.get("number")).replaceAll("[^0-9]", "");
                if (digits.length() == 0 || !(digits.endsWith(own) || own.endsWith(digits)))
                    continue;
            } else if (path.size() > 0 && path.get(0).equals("contacts")) {
                if (path.size() > 1 && !path.get(1).equals(String.valueOf(r.get("contact_id"))))
                    continue;
                if (!contacts.add(r.get("contact_id")))
                    continue;
            } else if (!"vnd.android.cursor.item/phone_v2".equals(r.get("mimetype")) && path.contains("phones")) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>(r);
            if (path.size() > 0 && path.get(0).equals("contacts"))
                row.put("_id", r.get("contact_id"));
            if (matches(row, selection, args))
                found.add(row);
        }
        String[] columns = projection;
        if (columns == null)
            columns = rows.isEmpty() ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor c = new MatrixCursor(columns);
        for (Map<String, Object> r : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = r.get(columns[i]);
            c.addRow(values);
        }
        return c;
    }

    static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null)
            return true;
        int arg = 0;
        for (String part : selection.split("(?i)\\s+and\\s+")) {
            String p = part.trim();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)length\\((\\w+)\\)\\s*>=\\s*(\\d+)").matcher(p);
            if (m.find()) {
                Object v = row.get(m.group(1));
                if (v == null || String.valueOf(v).length() < Integer.parseInt(m.group(2)))
                    return false;
                continue;
            }
            m = java.util.regex.Pattern.compile("(?i)(\\w+)\\s*(=|>=|like)\\s*(\\?|'?[^' ]*'?)").matcher(p);
            if (!m.find())
                continue;
            String value = m.group(3).equals("?") ? args[arg++] : m.group(3).replace("'", "");
            Object v = row.get(m.group(1));
            if (v == null)
                return false;
            String own = String.valueOf(v);
            String op = m.group(2).toLowerCase();
            if (op.equals("like") && !own.toLowerCase().contains(value.replace("%", "").toLowerCase()))
                return false;
            if (op.equals("=") && !own.equals(value))
                return false;
            if (op.equals(">=") && Long.parseLong(own) < Long.parseLong(value))
                return false;
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("raw_contacts") && !table.equals("data")) {
            callLog.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(callLog.size()));
        }
        if (table.equals("data")) {
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            for (String key : values.keySet())
                r.put(key, values.get(key));
            r.put("_id", lastId + 1);
            r.put("contact_id", r.get("raw_contact_id"));
            r.put("display_name", r.get("data1"));
            for (Map<String, Object> o : rows)
                if (o.get("raw_contact_id").equals(r.get("raw_contact_id")))
                    r.put("display_name", o.get("display_name"));
            rows.add(r);
        }
        return Uri.withAppendedPath(uri, String.valueOf(++lastId));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int before = rows.size();
        if (uri.getPathSegments().get(0).equals("raw_contacts"))
            rows.removeIf(r -> String.valueOf(r.get("raw_contact_id")).equals(args[0]));
        return before - rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
