// Ersatz des Update-Servers, der hier nicht zu haben ist: HTTPS auf 127.0.0.1 für die Dateien eines
// Ordners (download/latest.json), mit dem selbst signierten Zertifikat aus keytool (target/update.p12).
package com.brariro.assistnode;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static void main(String[] a) throws Exception {
        var s = start(Path.of(a[0]), Integer.parseInt(a[1]), a[2], a[3]);
        System.out.println("Update-Server-Ersatz: https://127.0.0.1:" + s.getAddress().getPort() + "/");
    }

    public static HttpsServer start(Path folder, int port, String keystore, String password) throws Exception {
        var ks = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        var dir = folder.toAbsolutePath().normalize();
        var s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", x -> {
            var f = dir.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            var b = f.startsWith(dir) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }
}
