package com.telnevex.unfriend;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The app's own store, the signed-in session (CookieManager's cookies for the host) and the
 * requests made with it. The host is a setting, stored under "host".
 */
public class Functions {
    SharedPreferences preferences;

    /**
     * The two cookies that identify the signed-in account.
     */
    public static class Cookie {
        public String c_user, xs;
    }

    public Functions(Context context) {
        preferences = context.getSharedPreferences("unfriend", Context.MODE_PRIVATE);
    }

    /**
     * Nothing stored reads back as the text "null".
     */
    public String read(String key) {
        return preferences.getString(key, "null");
    }

    public void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getHost() {
        String host = read("host");
        return host.equals("null") ? "https://www.facebook.com" : host;
    }

    /**
     * The raw cookie header of the signed-in session, "" when nobody is signed in.
     */
    public String getCookieHeader() {
        String cookies = CookieManager.getInstance().getCookie(getHost());
        return cookies == null ? "" : cookies;
    }

    public Cookie getCookie() {
        Cookie cookie = new Cookie();
        for (String pair : getCookieHeader().split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            if (kv[0].equals("c_user")) {
                cookie.c_user = kv[1];
            } else if (kv[0].equals("xs")) {
                cookie.xs = kv[1];
            }
        }
        return cookie;
    }

    public String getUserAgent() {
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    }

    /**
     * Read from the host's page on a thread of its own, as callers run on the main thread too.
     * "" when the page has no token, e.g. for a session that is not signed in.
     */
    public String getFbDtsg() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(new Callable<String>() {
                @Override
                public String call() {
                    return page(getHost() + "/").select("input[name=fb_dtsg]").attr("value");
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            executor.shutdown();
        }
    }

    /**
     * An empty Document when the request fails.
     */
    public Document page(String url) {
        try {
            return Jsoup.connect(url).userAgent(getUserAgent()).header("cookie", getCookieHeader())
                    .ignoreContentType(true).maxBodySize(0).get();
        } catch (Exception e) {
            e.printStackTrace();
            return new Document(url);
        }
    }

    /**
     * "" when the request fails.
     */
    public String getPostData(String query) {
        try {
            return Jsoup.connect(getHost() + "/api/graphql/").userAgent(getUserAgent())
                    .header("cookie", getCookieHeader()).data("q", query).data("fb_dtsg", getFbDtsg())
                    .ignoreContentType(true).maxBodySize(0).method(Connection.Method.POST).execute().body();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes the JSON escapes \\uXXXX of a raw name, e.g. Zo\\u00eb to Zoë.
     */
    public String getDecodedName(String name) {
        Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(name);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(
                    String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        return matcher.appendTail(decoded).toString();
    }
}
