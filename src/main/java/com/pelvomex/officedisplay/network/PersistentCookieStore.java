/*
 * Keeps cookies in memory as one LinkedHashMap per host, and mirrors each host into its own
 * preference entry, "host:" plus the host name, holding a JSON array. The constructor rebuilds the
 * maps from those entries. Every change to a host rewrites that host's whole array through save.
 * Expiry is tracked in mExpiries as an absolute time, so a cookie stored with a max-age still
 * expires at the right moment after a reload. Expired cookies are only purged when get or
 * getCookies reads a host. All public methods are synchronized on the store.
 */
package com.pelvomex.officedisplay.network;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in SharedPreferences, so the server session survives a restart of the app.
 * Cookies are filed under the host of the URI they came from and handed back for that host until
 * they expire.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "OfficeDisplayCookies";
    private static final String HOST_PREFIX = "host:";

    private final SharedPreferences mPrefs;
    /** host -> (name|domain|path -> cookie) */
    private final Map<String, Map<String, HttpCookie>> mCookies = new HashMap<>();
    /** Absolute expiry times in ms (-1 for session cookies), since HttpCookie counts from its creation. */
    private final Map<HttpCookie, Long> mExpiries = new HashMap<>();

    public PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Entries without the host prefix, or whose value is not a string, are ignored; if a
        // host's JSON fails to parse, the whole host is dropped, including cookies read before the
        // error.
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(HOST_PREFIX) || !(entry.getValue() instanceof String)) {
                continue;
            }
            String host = entry.getKey().substring(HOST_PREFIX.length());
            Map<String, HttpCookie> cookies = new LinkedHashMap<>();
            try {
                JSONArray array = new JSONArray((String) entry.getValue());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    HttpCookie cookie = new HttpCookie(o.getString("name"), o.optString("value"));
                    cookie.setDomain(o.isNull("domain") ? null : o.getString("domain"));
                    cookie.setPath(o.isNull("path") ? null : o.getString("path"));
                    cookie.setSecure(o.optBoolean("secure"));
                    cookie.setVersion(o.optInt("version"));
                    // An expiry of -1 marks a session cookie, which is kept without a max-age; for
                    // example, an expiry 90,500 ms ahead gives left = 90 s after integer division,
                    // while one 500 ms ahead gives 0 and the cookie is skipped.
                    long expiry = o.optLong("expiry", -1);
                    if (expiry >= 0) {
                        long left = (expiry - System.currentTimeMillis()) / 1000;
                        if (left <= 0) {
                            continue;
                        }
                        cookie.setMaxAge(left);
                    }
                    mExpiries.put(cookie, expiry);
                    cookies.put(keyOf(cookie), cookie);
                }
            } catch (JSONException e) {
                continue;
            }
            mCookies.put(host, cookies);
        }
    }

    /**
     * Name, domain and path together identify a cookie, so two cookies with the same name but
     * different paths are kept side by side; a null domain or path becomes the text "null" in the
     * key.
     */
    private static String keyOf(HttpCookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private static String hostOf(URI uri) {
        // A null URI, or one without a host, files its cookies under the empty host.
        return uri == null || uri.getHost() == null ? "" : uri.getHost();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        String host = hostOf(uri);
        Map<String, HttpCookie> cookies = mCookies.get(host);
        if (cookies == null) {
            cookies = new LinkedHashMap<>();
            mCookies.put(host, cookies);
        }
        // The old cookie's expiry entry is dropped before the new cookie goes in; because it is
        // removed first, a replaced cookie moves to the end of the insertion order.
        HttpCookie old = cookies.remove(keyOf(cookie));
        if (old != null) {
            mExpiries.remove(old);
        }
        // A cookie that arrives already expired deletes the stored one.
        if (!cookie.hasExpired()) {
            cookies.put(keyOf(cookie), cookie);
            // For example, a max-age of 3600 s stores now + 3,600,000 ms, and a negative max-age
            // stores -1 for a session cookie.
            mExpiries.put(cookie, cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
        }
        // Saves even when nothing was stored, so a deletion reaches the preferences; save drops
        // the host if it is left empty.
        save(host);
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        String host = hostOf(uri);
        // Expired cookies are purged before the copy is made, and callers get a new list that does
        // not share the internal map.
        removeExpired(host);
        Map<String, HttpCookie> cookies = mCookies.get(host);
        return cookies == null ? new ArrayList<HttpCookie>() : new ArrayList<>(cookies.values());
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> all = new ArrayList<>();
        // Iterates over a copy of the host names because removeExpired can call save, which
        // removes a host that becomes empty.
        for (String host : new ArrayList<>(mCookies.keySet())) {
            removeExpired(host);
            all.addAll(mCookies.get(host).values());
        }
        return all;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (String host : mCookies.keySet()) {
            try {
                // Only the host is stored, so each URI is rebuilt with the http scheme and no
                // path.
                uris.add(new URI("http", host, null, null));
            } catch (Exception e) {
                // a host that is not a valid URI authority is left out
            }
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String host = hostOf(uri);
        Map<String, HttpCookie> cookies = mCookies.get(host);
        // Matching is by name, domain and path, not by object identity; returns false when the
        // host has no such cookie.
        if (cookies == null || cookies.remove(keyOf(cookie)) == null) {
            return false;
        }
        mExpiries.remove(cookie);
        save(host);
        return true;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean had = !mCookies.isEmpty();
        mCookies.clear();
        mExpiries.clear();
        // Clears the whole preference file, not just the host entries, and commit writes
        // synchronously.
        mPrefs.edit().clear().commit();
        return had;
    }

    private void removeExpired(String host) {
        Map<String, HttpCookie> cookies = mCookies.get(host);
        if (cookies == null) {
            return;
        }
        boolean changed = false;
        for (Iterator<HttpCookie> it = cookies.values().iterator(); it.hasNext(); ) {
            HttpCookie cookie = it.next();
            Long expiry = mExpiries.get(cookie);
            // A missing expiry or -1 keeps the cookie; only an absolute time at or before now
            // removes it.
            if (expiry != null && expiry >= 0 && expiry <= System.currentTimeMillis()) {
                it.remove();
                mExpiries.remove(cookie);
                changed = true;
            }
        }
        // Writes only when something was removed, so ordinary reads do not touch the preferences.
        if (changed) {
            save(host);
        }
    }

    private void save(String host) {
        Map<String, HttpCookie> cookies = mCookies.get(host);
        // An empty host is removed from memory and from the preferences, so no empty arrays are
        // persisted.
        if (cookies == null || cookies.isEmpty()) {
            mCookies.remove(host);
            mPrefs.edit().remove(HOST_PREFIX + host).commit();
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (HttpCookie cookie : cookies.values()) {
                JSONObject o = new JSONObject();
                o.put("name", cookie.getName());
                o.put("value", cookie.getValue());
                // JSONObject.NULL lets the constructor's isNull check restore a real null instead
                // of the string "null".
                o.put("domain", cookie.getDomain() == null ? JSONObject.NULL : cookie.getDomain());
                o.put("path", cookie.getPath() == null ? JSONObject.NULL : cookie.getPath());
                o.put("secure", cookie.getSecure());
                o.put("version", cookie.getVersion());
                Long expiry = mExpiries.get(cookie);
                o.put("expiry", expiry == null ? -1 : expiry);
                array.put(o);
            }
        } catch (JSONException e) {
            // On a JSON error nothing is written, and the previously stored array for the host
            // stays as it was.
            return;
        }
        mPrefs.edit().putString(HOST_PREFIX + host, array.toString()).commit();
    }
}
