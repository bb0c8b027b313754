/*
 * Gives a secret of 64 lowercase hex digits: 32 random bytes made on the first call and committed
 * to private preferences, then read back; synchronized stops concurrent first calls from creating
 * two different secrets.
 */
package com.brariro.assistnode;

import android.content.Context;

import java.security.SecureRandom;

/** Das Versiegelungsgeheimnis: eines je Installation, im privaten Speicher der App. */
final class Seal {
    private Seal() {}

    static synchronized String get(Context c) {
        var prefs = c.getSharedPreferences("siegel", Context.MODE_PRIVATE);
        var s = prefs.getString("geheimnis", null);
        if (s != null) return s;
        var b = new byte[32];
        new SecureRandom().nextBytes(b);
        var hex = new StringBuilder();
        for (var x : b) hex.append(String.format("%02x", x));
        s = hex.toString();
        prefs.edit().putString("geheimnis", s).commit();
        return s;
    }
}
