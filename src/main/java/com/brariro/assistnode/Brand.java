package com.brariro.assistnode;

import android.graphics.Color;

/**
 * Das Kennzeichen der Hülle: welcher Firmen-Node, und mit welchen Farben.
 */
final class Brand {
    private Brand() {}

    /**
     * Firmenkennung und Update-Quelle aus company.json. Nur wenn beide gesetzt
     * sind und die Quelle mit https:// beginnt, gilt die Node als Firmen-Node.
     */
    static String companyId = "";
    static String feed = "";

    /** Die Farben der Oberfläche. */
    static int bg = 0xFF050912;
    static int surface = 0xFF0C1220;
    static int surface2 = 0xFF121A2C;
    static int line = 0xFF1C2A42;
    static int text = 0xFFE8EEF6;
    static int dim = 0xFF8794A8;
    static int accent = 0xFF00E5FF;

    static boolean isCompany() {
        return !companyId.isEmpty() && feed.startsWith("https://");
    }

    /** Die Download-Quelle der Hülle für die Selbstaktualisierung. */
    static String updateUrl() {
        return isCompany() ? feed + "download/latest.json"
                : "https://downloads.example/download/latest.json";
    }

    /** company.json aus dem Paket lesen – das Kennzeichen der Hülle. */
    static void load(android.content.Context c) {
        try (var in = c.getAssets().open("company.json")) {
            var o = new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
            companyId = o.optString("id");
            // optString returns "" for absent keys. A missing or unreadable file leaves the
            // defaults in place.
            feed = o.optString("feed");
        } catch (Exception ignored) {}
    }

    /** Schrift auf der Akzentfläche: auf Hell wird das Dunkle, auf Dunkel das Helle genommen. */
    static int onAccent() {
        // Weighted luma without linearisation. The default accent 0x00E5FF gives (0.7152·229 +
        // 0.0722·255)/255 ≈ 0.71 > 0.55, so bg is used.
        double lum = (0.2126 * Color.red(accent) + 0.7152 * Color.green(accent)
                + 0.0722 * Color.blue(accent)) / 255.0;
        return lum > 0.55 ? bg : Color.WHITE;
    }

    static int alpha(int color, int a) {
        // Replaces the alpha byte; a must be 0–255. alpha(0xFF050912, 0x80) gives 0x80050912.
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
