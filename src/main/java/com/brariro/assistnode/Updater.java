/*
 * Checks on a background thread whether the JSON at Brand.updateUrl() has a higher versionCode
 * than the installed package, then offers a dialog on the UI thread whose Laden button hands the
 * JSON's url to App.open. With no newer version, or on any failure, nothing is shown unless asked
 * is true; then a toast says the app is current or gives the error message.
 */
package com.brariro.assistnode;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Die Selbstaktualisierung der Hülle: fragt die Download-Quelle nach einer neueren Fassung. */
final class Updater {
    private Updater() {}

    /** asked: der Nutzer hat gefragt, also wird auch „aktuell" und jeder Fehler gemeldet. */
    static void check(Activity a, boolean asked) {
        Ui.background(() -> {
            org.json.JSONObject o = null;
            String error = null;
            try {
                var c = (HttpURLConnection) new URL(Brand.updateUrl()).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Any status other than 200 becomes an exception, so it is reported like a network
                // error, e.g. "HTTP 404".
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + c.getResponseCode());
                try (var in = c.getInputStream()) {
                    o = new org.json.JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                long installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
                // A versionCode equal to the installed one counts as current, not as newer.
                if (o.getLong("versionCode") <= installed) o = null;
            } catch (Exception e) {
                // A failure after parsing, such as a missing versionCode, still discards o, so a
                // partly valid answer never offers an update.
                o = null;
                error = e.getMessage();
            }
            var newer = o;
            var err = error;
            a.runOnUiThread(() -> {
                // Nothing is shown if the activity began finishing while the request ran.
                if (a.isFinishing()) return;
                if (newer != null) {
                    new AlertDialog.Builder(a)
                            .setMessage("AssistNode " + newer.optString("versionName") + " ist verfügbar")
                            .setPositiveButton("Laden", (d, w) -> App.get().open(newer.optString("url")))
                            .setNegativeButton("Später", null)
                            .show();
                } else if (asked) {
                    Toast.makeText(a, err == null ? "AssistNode ist aktuell."
                            : "Update-Prüfung fehlgeschlagen: " + err, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
