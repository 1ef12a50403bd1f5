package org.calteto.n7500gateway;

import android.content.Context;

/** Keeps the server token in its own private preferences, apart from "gateway". */
final class SecurePrefs {
    static String token(Context c) { return c.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("token", ""); }
    static void setToken(Context c, String token) { c.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().putString("token", token).apply(); }
}
