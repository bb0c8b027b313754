/*
 * Shows the core's page in a WebView while App has a URL, and otherwise a centred message: a
 * starting notice, or App's fatal text with a restart button. onCreate builds the screen,
 * registers this activity with App, starts App and draws once through coreChanged, which redraws
 * from App.url() and App.fatal(). onStart and onStop keep App.visible in step with the screen, and
 * setBars recolours the system bars.
 */
package com.brariro.assistnode;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Zeigt den Hof des Kerns – oder, warum er nicht da ist. */
public final class MainActivity extends Activity {

    private FrameLayout root;
    private WebView web;
    /** Die Adresse, die der WebView zuletzt geladen hat. */
    private String loaded;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        root.setBackgroundColor(Brand.bg);
        setContentView(root);
        web = new WebView(this);
        web.setBackgroundColor(Brand.bg);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // Seiten des Hofs bleiben hier, alles andere öffnet das System.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                var u = r.getUrl().toString();
                var base = App.get().base();
                if (base != null && u.startsWith(base + "/")) return false;
                App.get().open(u);
                return true;
            }
        });
        // The permission is asked only on a fresh start (state null), so a recreated activity does
        // not ask again.
        if (state == null && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        App.get().activity = this;
        App.get().start();
        coreChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.get().visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.get().visible = false;
    }

    @Override
    protected void onDestroy() {
        // App's reference is cleared only if it still points here, so an older instance destroyed
        // after a newer one registered does not unset the newer one.
        if (App.get().activity == this) App.get().activity = null;
        web.destroy();
        super.onDestroy();
    }

    /** Der Kern hat sich gemeldet: den Hof zeigen, den Grund, oder dass er startet. */
    void coreChanged() {
        var app = App.get();
        var url = app.url();
        if (url != null) {
            // The same URL again leaves the page as it is, so repeated calls don't reload it.
            if (url.equals(loaded)) return;
            loaded = url;
            show(web);
            web.loadUrl(url);
            return;
        }
        // The URL is forgotten so that a core coming back with the same URL loads it again instead
        // of being skipped by the check above.
        loaded = null;
        var box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        var msg = new TextView(this);
        msg.setTextColor(Brand.text);
        msg.setTextSize(16);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(48, 48, 48, 48);
        box.addView(msg);
        var fatal = app.fatal();
        if (fatal == null) {
            msg.setText("AssistNode startet …");
        } else {
            msg.setText(fatal);
            var again = new Button(this);
            again.setText("Neu starten");
            again.setTextColor(Brand.onAccent());
            again.setBackgroundColor(Brand.accent);
            // Restart calls App.start and redraws at once, without waiting for the core.
            again.setOnClickListener(v -> {
                app.start();
                coreChanged();
            });
            box.addView(again);
        }
        show(box);
    }

    private void show(View v) {
        root.removeAllViews();
        root.addView(v);
    }

    /** Status- und Navigationsleiste in der Farbe der Oberfläche; dark: helle Symbole. */
    void setBars(String bg, boolean dark) {
        int color;
        // A colour that Color.parseColor can't read, such as "kaputt", leaves the bars as they
        // are; "#F4F1EA" gives 0xFFF4F1EA.
        try {
            color = Color.parseColor(bg);
        } catch (RuntimeException e) {
            return;
        }
        var w = getWindow();
        w.setStatusBarColor(color);
        w.setNavigationBarColor(color);
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The mask names both light flags, so dark=true clears them (light icons, appearance 0)
        // and dark=false sets both (dark icons).
        w.getInsetsController().setSystemBarsAppearance(dark ? 0 : light, light);
    }
}
