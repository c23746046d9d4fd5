/*
 * Keeps one token per thread in a ThreadLocal, so a pooled thread keeps its previous token until
 * clearToken is called.
 */
package com.elrotec.sso.holder;

/**
 * 当前请求线程的 token 持有者
 */
public class OdinTokenHolder {

    private static final ThreadLocal<String> TOKEN = new ThreadLocal<>();

    public static void setToken(String token) {
        TOKEN.set(token);
    }

    public static String getToken() {
        return TOKEN.get();
    }

    public static void clearToken() {
        TOKEN.remove();
    }
}
