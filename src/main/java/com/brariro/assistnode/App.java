/*
 * Runs the core binary as a child process and turns its output into app state and system actions.
 * start() launches it with its data, temp and home directories passed as environment variables,
 * and sends stderr to a cache file. A reader thread picks the stdout lines marked "NEO:", parses
 * them as JSON and posts each one to the main thread. There handle() sets url or fatal, opens
 * links, copies files into Downloads, or changes the busy count that drives AnswerService and the
 * finished notification. When the process ends, url is cleared, fatal is set and busy drops to
 * zero.
 */
package com.brariro.assistnode;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Startet den AssistNode-Kern als eigenen Prozess und reicht seine Meldungen an
 * die Oberfläche und an das System weiter.
 */
public final class App extends Application {

    /**
     * AnswerService uses NOTIF_BUSY for its foreground notification; NOTIF_DONE is cancelled
     * whenever a new busy phase begins.
     */
    static final int NOTIF_BUSY = 1;
    static final int NOTIF_DONE = 2;

    /**
     * Channel ids; both channels are created in onCreate before any notification is built on them.
     */
    private static final String CH_BUSY = "antwort";
    private static final String CH_DONE = "fertig";

    /**
     * Set in onCreate, so get() returns null before the application object exists.
     */
    private static App app;
    private final Handler main = new Handler(Looper.getMainLooper());

    static App get() { return app; }

    /**
     * Volatile so that readers on any thread see the value last written in start() or on the main
     * thread.
     */
    private volatile String url;
    private volatile String fatal;
    /**
     * The current core process; the exit handler in read() compares against it so that a replaced
     * process's exit is ignored.
     */
    private Process proc;
    private OutputStream procIn;

    /** Die Oberfläche – so weit sie lebt. */
    MainActivity activity;
    /** Ob die Oberfläche gerade vor dem Auge ist. */
    boolean visible;

    /**
     * Last busy count from the core, changed only on the main thread; only crossings of zero have
     * an effect.
     */
    private int busy;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that get() works for AnswerService and other callers.
        app = this;
        Brand.load(this);           // das Firmenkennzeichen der Hülle – oder keines
        var nm = getSystemService(NotificationManager.class);
        // Low importance and no badge keep the ongoing notice quiet.
        var busyChannel = new NotificationChannel(CH_BUSY, "Antwort läuft", NotificationManager.IMPORTANCE_LOW);
        busyChannel.setDescription("Solange AssistNode antwortet");
        busyChannel.setShowBadge(false);
        nm.createNotificationChannel(busyChannel);

        var doneChannel = new NotificationChannel(CH_DONE, "Antwort fertig", NotificationManager.IMPORTANCE_DEFAULT);
        doneChannel.setDescription("Wenn eine Antwort im Hintergrund fertig wird");
        nm.createNotificationChannel(doneChannel);
    }

    /** Die Adresse des Hofs, sobald der Kern sie gemeldet hat. */
    String url() { return url; }

    /** Ein Grund, nicht weiterzumachen. */
    String fatal() { return fatal; }

    /** Der Ursprung des Hofs ohne den Schlüssel. */
    String base() {
        var u = url;
        if (u == null) return null;
        int i = u.indexOf('/', 7);
        return i > 0 ? u.substring(0, i) : u;
    }

    /** Der Schlüssel des Hofs. */
    String token() {
        var u = url;
        // Everything after "?t=" is the key: "…/?t=ab" gives "ab". Without a url or marker the
        // result is "".
        int i = u == null ? -1 : u.indexOf("?t=");
        return i < 0 ? "" : u.substring(i + 3);
    }

    boolean alive() {
        var p = proc;
        return p != null && p.isAlive();
    }

    /** Startet den Kern als eigenen Prozess, sofern er nicht schon läuft. */
    synchronized void start() {
        // Synchronized together with this check, so two concurrent calls cannot start two cores.
        if (alive()) return;
        // Old state is cleared so the interface waits for a fresh url report.
        url = null;
        fatal = null;

        var bin = new File(getApplicationInfo().nativeLibraryDir, "libassistnode.so");
        var data = new File(getFilesDir(), "daten");
        //noinspection ResultOfMethodCallIgnored
        data.mkdirs();

        var pb = new ProcessBuilder(bin.getPath());
        pb.environment().put("ASSISTNODE_DATA", data.getPath());

        // Das Versiegelungsgeheimnis.
        pb.environment().put("ASSISTNODE_SEAL", Seal.get(this));

        // Temporäre Dateien und HOME liegen im Speicher der App.
        pb.environment().put("TMPDIR", getCacheDir().getPath());
        pb.environment().put("HOME", getFilesDir().getPath());
        // Für lokale Prüfungen lässt sich die Stube umleiten (ASSISTNODE_API_URL).
        var apiUrl = prop("debug.assistnode.api");
        // The override is set only when the device property is non-empty.
        if (!apiUrl.isEmpty()) pb.environment().put("ASSISTNODE_API_URL", apiUrl);
        // Die Fehlerausgabe des Kerns landet in einer Datei.
        var fehler = new File(getCacheDir(), "kern-fehler.txt");
        // Only stdout is read as commands; stderr goes to this file, which is overwritten on each
        // start.
        pb.redirectError(fehler);

        try {
            // On failure the reason goes into fatal, and no reader thread is started.
            proc = pb.start();
        } catch (Exception e) {
            fatal = "Der AssistNode-Kern startet nicht: " + e.getMessage();
            notifyActivity();
            return;
        }
        procIn = proc.getOutputStream();

        // The local copy ties the reader to this process even if proc is later replaced.
        var p = proc;
        new Thread(() -> read(p), "assistnode-kern").start();
    }

    /** Eine Eigenschaft des Geräts – leer, wenn sie nicht gesetzt ist. */
    private static String prop(String name) {
        try {
            // Any failure, including a missing getprop binary, yields "".
            var p = new ProcessBuilder("/system/bin/getprop", name).start();
            var v = new String(p.getInputStream().readAllBytes(),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
            // The output is read before waiting, so the child cannot block on a full pipe.
            p.waitFor();
            return v;
        } catch (Exception e) {
            return "";
        }
    }

    private void read(Process p) {
        try (var r = new BufferedReader(new InputStreamReader(
                p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Only lines prefixed "NEO:" are commands; all other output is skipped.
                if (!line.startsWith("NEO:")) continue;
                try {
                    var o = new org.json.JSONObject(line.substring(4));
                    // Parsing happens on the reader thread and handling on the main thread, where
                    // activity and busy are used.
                    main.post(() -> handle(o));
                } catch (Exception e) {
                    Log.w("AssistNode", "Auftrag unlesbar: " + line);
                }
            }
        } catch (Exception ignored) {}
        int code;
        // The reader reaches end of stream first, then waits for the exit code; an interruption
        // counts as code -1.
        try { code = p.waitFor(); } catch (InterruptedException e) { code = -1; }
        int c = code;
        main.post(() -> {
            // A newer start() has replaced this process, so its exit must not clear the new state.
            if (p != proc) return;
            // A fatal reason the core already reported takes precedence over the generic exit
            // message.
            if (fatal == null) fatal = "Der AssistNode-Kern wurde beendet (Code " + c + ").";
            url = null;
            setBusy(0);
            notifyActivity();
        });
    }

    /**
     * The first key found wins, in this order: {"url":…,"busy":1} only sets url.
     */
    private void handle(org.json.JSONObject c) {
        if (c.has("url")) {
            url = c.optString("url");
            notifyActivity();
        } else if (c.has("fatal")) {
            fatal = c.optString("fatal");
            notifyActivity();
        } else if (c.has("open")) {
            open(c.optString("open"));
        } else if (c.has("save")) {
            // Ein fertiges Dokument in den Download-Ordner bringen.
            var path = c.optString("save");
            var name = c.optString("name", "assistnode.txt");
            var mime = c.optString("mime");
            // The copy runs off the main thread because it does file and MediaStore I/O.
            Ui.background(() -> save(new File(path), name, mime));
        } else if (c.has("busy")) {
            // A missing or non-numeric value counts as 0, which ends the busy state.
            setBusy(c.optInt("busy"));
        } else if (c.has("bg")) {
            // Die Fensterleisten an die Farbe der Oberfläche anpassen.
            if (activity != null) activity.setBars(c.optString("bg"), c.optBoolean("dark", true));
        } else if (c.has("update")) {
            if (activity != null) Updater.check(activity, true);
        }
    }

    private void notifyActivity() {
        if (activity != null) activity.coreChanged();
    }

    /**
     * Etwas im System öffnen: die Downloads-Ansicht oder eine http-, https- oder
     * mailto-Adresse. Alles andere, auch jeder Dateipfad, wird verworfen.
     */
    void open(String target) {
        try {
            Intent i;
            if ("downloads".equals(target)) {
                i = new Intent("android.intent.action.VIEW_DOWNLOADS");
            } else {
                var u = Uri.parse(target);
                // The scheme is compared in lower case, so "HTTPS:" passes; a plain path has no
                // scheme and is dropped without a message.
                var scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
                if (!scheme.equals("https") && !scheme.equals("http") && !scheme.equals("mailto")) return;
                i = new Intent(Intent.ACTION_VIEW, u);
            }
            // Needed because the activity is started from the application context, not from an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            // Any failure, including no matching activity, ends in this toast.
            Toast.makeText(this, "Keine App zum Öffnen gefunden", Toast.LENGTH_SHORT).show();
        }
    }

    private void save(File f, String name, String mime) {
        String msg = null;
        boolean keep = false;
        try {
            // Nur Dateien aus dem Cache-Ordner der App – die Pfade kommen vom Kern.
            keep = f.getCanonicalPath()
                    .startsWith(getCacheDir().getCanonicalPath() + File.separator);
            // keep is still false here, so the finally block leaves the file alone.
            if (!keep) return;

            var resolver = getContentResolver();
            var v = new android.content.ContentValues();
            v.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(android.provider.MediaStore.Downloads.MIME_TYPE,
                    mime != null && !mime.isEmpty() ? mime.split(";")[0] : "application/octet-stream");
            v.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, "Download/AssistNode");
            // The entry stays hidden while it is written and is published by resetting the flag
            // below.
            v.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
            var uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IllegalStateException("MediaStore");
            try (var in = new java.io.FileInputStream(f); var out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("MediaStore");
                in.transferTo(out);
            }
            v.clear();
            v.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(uri, v, null, null);
        } catch (Exception e) {
            msg = "Speichern fehlgeschlagen: " + e.getMessage();
        } finally {
            // Die Quelldatei aus dem Cache wird in jedem Fall gelöscht, fremde bleiben.
            //noinspection ResultOfMethodCallIgnored
            if (keep) f.delete();
        }
        // save runs in the background, so the toast is posted to the main thread.
        if (msg != null) { var m = msg; main.post(() -> Toast.makeText(this, m, Toast.LENGTH_LONG).show()); }
    }

    /**
     * Example: 0→2 starts the service, 2→1 does nothing, 1→0 stops it and posts the finished
     * notice if the interface is not visible.
     */
    private void setBusy(int n) {
        int prev = busy;
        busy = n;
        var svc = new Intent(this, AnswerService.class);
        if (n > 0 && prev == 0) {
            getSystemService(NotificationManager.class).cancel(NOTIF_DONE);
            // If the system refuses the start, the exception is ignored and busy keeps the new
            // value.
            try { startForegroundService(svc); } catch (Exception ignored) {}
        } else if (n == 0 && prev > 0) {
            stopService(svc);
            if (!visible) doneNotification();
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives both notifications the same PendingIntent;
     * SINGLE_TOP reuses an activity already on top.
     */
    private PendingIntent openApp() {
        return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Built for AnswerService.startForeground; FOREGROUND_SERVICE_IMMEDIATE shows it without the
     * usual delay.
     */
    Notification busyNotification() {
        return new Notification.Builder(this, CH_BUSY)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("AssistNode antwortet …")
                .setContentText("Die Antwort läuft weiter, auch wenn du die App verlässt.")
                .setOngoing(true)
                .setContentIntent(openApp())
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    private void doneNotification() {
        // A SecurityException from notify is swallowed so setBusy still completes.
        try {
            getSystemService(NotificationManager.class).notify(NOTIF_DONE,
                    new Notification.Builder(this, CH_DONE)
                            .setSmallIcon(R.drawable.ic_stat)
                            .setContentTitle("AssistNode hat geantwortet")
                            .setContentText("Tippen, um die Antwort zu lesen")
                            .setAutoCancel(true)
                            .setContentIntent(openApp())
                            .build());
        } catch (SecurityException ignored) {}
    }

}
