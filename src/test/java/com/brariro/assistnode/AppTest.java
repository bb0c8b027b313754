/*
 * Robolectric tests that start App and MainActivity, wait for the core's URL, and then drive the
 * core over HTTP at App.base() with App.token() as t. Each test checks what follows in the shell:
 * what the screen shows, which notifications, services and activities appear, what lands in the
 * media store, or how the bars change. Waiting is done by polling, because the core's answers and
 * App's reactions arrive on other threads.
 */
package com.brariro.assistnode;

import static android.provider.MediaStore.MediaColumns.*;
import static android.view.WindowInsetsController.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Die Aufgaben der Hülle vom Start der App an, mit dem Kern-Ersatz aus stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Brand's fields are static and several tests change them, so each test restores them;
     * brandRules relies on these defaults, e.g. for the default update address.
     */
    @After
    public void reset() {
        Brand.companyId = "";
        Brand.feed = "";
        Brand.accent = 0xFF00E5FF;
    }

    @Test
    public void startShowsTheHofOfTheCore() throws Exception {
        var a = launch().get();
        var app = App.get();
        assertEquals(app.url(), shadowOf((WebView) shown(a)).getLastLoadedUrl());
        assertTrue(app.base().matches("http://127\\.0\\.0\\.1:\\d+"));
        assertEquals(app.base() + "/?t=" + app.token(), app.url());
        var nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("antwort"));
        assertNotNull(nm.getNotificationChannel("fertig"));
        assertTrue(new File(app.getCacheDir(), "kern-fehler.txt").exists());
    }

    @Test
    public void coreFailureIsShownAndRestartBringsANewHof() throws Exception {
        var a = launch().get();
        var app = App.get();
        var first = app.url();
        // /quit ends the core with code 3; once App drops its URL the box holds the message as
        // child 0 and the restart button as child 1.
        call("/quit?code=3", null);
        until(() -> app.url() == null);
        assertEquals("Der AssistNode-Kern wurde beendet (Code 3).", text(a, 0));
        assertEquals("Neu starten", text(a, 1));
        ((ViewGroup) shown(a)).getChildAt(1).performClick();
        assertEquals("AssistNode startet …", text(a, 0));
        until(() -> app.url() != null);
        assertNotEquals(first, app.url());
        assertEquals(app.url(), shadowOf((WebView) shown(a)).getLastLoadedUrl());

        // With fatal given, its decoded text ("Kein Modell") replaces the message built from the
        // exit code.
        call("/quit?code=1&fatal=Kein%20Modell", null);
        until(() -> app.url() == null);
        assertEquals("Kein Modell", text(a, 0));
    }

    @Test
    public void missingCoreIsShown() {
        // Wie auf dem Gerät aus nativeLibraryDir, hier einem leeren Ordner
        App.get().getApplicationInfo().nativeLibraryDir = tmp.getRoot().getPath();
        // The activity is built directly, not through launch, because launch would wait for a URL
        // that never comes.
        var a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(text(a, 0).startsWith("Der AssistNode-Kern startet nicht: "));
    }

    @Test
    public void sealIsTheSameOnEveryCall() {
        var s = Seal.get(App.get());
        assertTrue(s.matches("[0-9a-f]{64}"));
        assertEquals(s, Seal.get(App.get()));
    }

    @Test
    public void answerRunsInTheForegroundAndTellsWhenDone() throws Exception {
        var c = launch();
        var app = shadowOf(App.get());
        var nm = shadowOf(App.get().getSystemService(NotificationManager.class));
        // Off screen (onStop sets App.visible false) an answer must leave a "fertig" notification;
        // the second half repeats this on screen, where none may remain.
        c.pause().stop();
        call("/ask", "Wie spät ist es?");
        until(() -> nm.getNotification(App.NOTIF_DONE) != null);
        assertEquals("fertig", nm.getNotification(App.NOTIF_DONE).getChannelId());
        // App must have started AnswerService and then stopped the same intent; filterEquals
        // ignores extras.
        var started = app.getNextStartedService();
        assertEquals(AnswerService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.filterEquals(app.getNextStoppedService()));
        // The service is built and started here by hand, since the shadow only records
        // startService; it must go to the foreground on channel "antwort" and stop itself on
        // onTimeout.
        var service = Robolectric.buildService(AnswerService.class).create().startCommand(0, 1).get();
        assertEquals("antwort", shadowOf(service).getLastForegroundNotification().getChannelId());
        service.onTimeout(1, 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        c.start().resume(); // auf dem Schirm: die alte Meldung geht, keine neue kommt
        call("/ask", "noch eine");
        // Waiting for the service to stop shows the second /ask was handled before the
        // notification is checked.
        until(() -> app.getNextStoppedService() != null);
        assertNull(nm.getNotification(App.NOTIF_DONE));
    }

    @Test
    public void saveBringsTheDocumentIntoDownloads() throws Exception {
        var media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        launch();
        var app = App.get();
        var outside = new File(app.getFilesDir(), "fremd.txt");
        Files.writeString(outside.toPath(), "fremd");
        // A save command naming a file outside the cache dir is passed straight to App.handle;
        // that file must stay in place (checked below), while the core's own file goes.
        handle(new JSONObject().put("save", outside.getPath()));
        // The core's reply is the name of its temporary file, looked up in the cache dir; it
        // disappears once App has copied it.
        var source = new File(app.getCacheDir(), call("/save?name=a.txt&mime=text%2Fplain%3Bcharset%3Dutf-8", "Grüße"));
        until(() -> !source.exists());
        assertTrue(outside.exists());
        var row = media.rows.get(0);
        assertEquals("a.txt", row.getAsString(DISPLAY_NAME));
        // The mime parameter arrives as "text/plain;charset=utf-8" and is stored without the part
        // after the semicolon.
        assertEquals("text/plain", row.getAsString(MIME_TYPE));
        // IS_PENDING 0 means App marked the entry finished after writing it.
        assertEquals(0, (int) row.getAsInteger(IS_PENDING));
        // The provider writes under filesDir/RELATIVE_PATH, so App gave Download/AssistNode/ as
        // relative path.
        assertEquals("Grüße", Files.readString(new File(app.getFilesDir(), "Download/AssistNode/a.txt").toPath()));
        assertEquals(1, media.rows.size());
    }

    @Test
    public void openStartsOnlyDownloadsAndWebAddresses() throws Exception {
        launch();
        var app = shadowOf(App.get());
        // The file path must not start anything: the first started activity is the web address,
        // and the uppercase scheme "HTTPS" passes unchanged.
        call("/open?u=%2Fdata%2Fgeheim.txt", null);
        call("/open?u=HTTPS%3A%2F%2Fexample.org%2Fx", null);
        until(() -> app.peekNextStartedActivity() != null);
        var i = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("HTTPS://example.org/x", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // "downloads" opens the system download list through VIEW_DOWNLOADS.
        call("/open?u=downloads", null);
        until(() -> app.peekNextStartedActivity() != null);
        assertEquals("android.intent.action.VIEW_DOWNLOADS", app.getNextStartedActivity().getAction());
    }

    @Test
    public void barsTakeTheColourOfThePage() throws Exception {
        var w = launch().get().getWindow();
        int light = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS;
        // %23 is "#": "#F4F1EA" becomes 0xFFF4F1EA with full alpha, and dark=false sets both light
        // flags.
        call("/bg?c=%23F4F1EA&dark=false", null);
        until(() -> w.getStatusBarColor() == 0xFFF4F1EA);
        assertEquals(0xFFF4F1EA, w.getNavigationBarColor());
        assertEquals(light, w.getInsetsController().getSystemBarsAppearance());
        call("/bg?c=kaputt&dark=true", null); // ändert nichts; /ask zeigt, dass der Auftrag durch ist
        call("/ask", "weiter");
        until(() -> shadowOf(App.get()).getNextStoppedService() != null);
        assertEquals(0xFFF4F1EA, w.getStatusBarColor());
        assertEquals(light, w.getInsetsController().getSystemBarsAppearance());

        call("/bg?c=%23101820&dark=true", null);
        until(() -> w.getStatusBarColor() == 0xFF101820);
        // dark=true clears both light flags, leaving appearance 0.
        assertEquals(0, w.getInsetsController().getSystemBarsAppearance());
    }

    @Test
    public void updateOffersANewerVersionAndSaysWhenCurrent() throws Exception {
        var latest = tmp.newFolder("download").toPath().resolve("latest.json");
        Files.writeString(latest, "{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"https://example.org/an.apk\"}");
        // The server serves the temporary folder on a free port (0) and uses the JVM's trust store
        // file as its key store, so the client trusts its certificate.
        var server = UpdateServer.start(tmp.getRoot().toPath(), 0, System.getProperty("javax.net.ssl.trustStore"), "assistnode");
        Brand.companyId = "firma"; // wie aus company.json
        // With a company id and an https feed, updateUrl becomes the feed plus
        // download/latest.json, the file written above.
        Brand.feed = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        launch();
        call("/update", null);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        var dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AssistNode 1.1 ist verfügbar", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        var app = shadowOf(App.get());
        until(() -> app.peekNextStartedActivity() != null);
        assertEquals("https://example.org/an.apk", app.getNextStartedActivity().getDataString());

        // 2 was newer and 1 is not, so the installed versionCode is 1; since /update asks, a toast
        // says the app is current.
        Files.writeString(latest, "{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"https://example.org/an.apk\"}");
        call("/update", null);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("AssistNode ist aktuell.", ShadowToast.getTextOfLatestToast());

        // With the server stopped the connection fails and the toast carries the error message.
        server.stop(0);
        call("/update", null);
        until(() -> ShadowToast.getTextOfLatestToast().startsWith("Update-Prüfung fehlgeschlagen: "));
    }

    @Test
    public void brandRules() {
        assertEquals("https://downloads.example/download/latest.json", Brand.updateUrl());
        Brand.companyId = "firma";
        Brand.feed = "http://feed.example/";
        // A company needs both a non-empty id and an https feed: the http feed is refused.
        assertFalse(Brand.isCompany());
        Brand.feed = "https://feed.example/";
        assertTrue(Brand.isCompany());
        assertEquals("https://feed.example/download/latest.json", Brand.updateUrl());
        Brand.companyId = "";
        assertFalse(Brand.isCompany());
        // onAccent depends on accent: the default gives the background colour, 0xFF1A237E gives
        // white.
        assertEquals(Brand.bg, Brand.onAccent());
        Brand.accent = 0xFF1A237E;
        assertEquals(0xFFFFFFFF, Brand.onAccent());
    }

    /** Wie Android: App ist da, MainActivity kommt auf den Schirm; bis der Hof da ist. */
    private static ActivityController<MainActivity> launch() throws InterruptedException {
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> App.get().url() != null);
        return c;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // It polls every 20 ms, idling the main looper each round, for at most 1500 rounds, about
        // 30 s, before failing.
        for (int i = 0; i < 1500; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("Zeit abgelaufen");
    }

    private static String call(String path, String body) throws Exception {
        var app = App.get();
        // The token goes in as t, joined with "&" or "?" depending on whether the path already has
        // a query.
        var c = (HttpURLConnection) new URL(app.base() + path + (path.contains("?") ? "&t=" : "?t=")
                + app.token()).openConnection();
        // Writing a body makes HttpURLConnection send a POST instead of a GET.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        try (var in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** Ein Auftrag, wie ihn App.read weiterreicht. */
    private static void handle(JSONObject command) throws Exception {
        // handle is private, so reflection calls it with a command as if it came from the core's
        // output.
        var m = App.class.getDeclaredMethod("handle", JSONObject.class);
        m.setAccessible(true);
        m.invoke(App.get(), command);
    }

    /** Was MainActivity zeigt; darin der Text des n-ten Elements. */
    private static android.view.View shown(MainActivity a) {
        // The path goes content view, then the root FrameLayout, then its single child: the
        // WebView or the message box.
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static String text(MainActivity a, int n) {
        return ((TextView) ((ViewGroup) shown(a)).getChildAt(n)).getText().toString();
    }
}
