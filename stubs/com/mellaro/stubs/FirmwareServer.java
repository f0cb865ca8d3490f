/*
 * Stand-in for the firmware server (see shared/stand-ins.md, section 4): an HTTPS server on
 * 127.0.0.1:443 serving /fw/latest.txt ("<build>|<md5 hex of latest.img>") and /fw/latest.img,
 * whose first line names that build. Its key pair is made with keytool on first use, under
 * target/; the pom's surefire argLine points the JVM at its trust store and at stubs/hosts, which
 * sends vendor.example and updates.example to 127.0.0.1. "tampered" serves an image that no
 * longer matches latest.txt; "lengthless" sends it chunked, with no Content-Length.
 */
package com.mellaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FirmwareServer implements Closeable {
    private static final String PASSWORD = "changeit";
    private static final File KEYS = new File("target/firmware-server.p12");
    private static final File TRUST = new File("target/firmware-trust.p12");

    public volatile long build;
    public volatile boolean tampered;
    public volatile boolean lengthless;
    private final HttpsServer server;

    public FirmwareServer(long build) throws Exception {
        this.build = build;
        makeKeys();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYS)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/fw/latest.txt", e -> reply(e, info().getBytes(StandardCharsets.UTF_8), false));
        server.createContext("/fw/latest.img", e -> reply(e, served(), lengthless));
        server.start();
    }

    /** The image of the current build: its first line names the build. */
    public byte[] image() {
        byte[] text = (build + "\nfirmware image of build " + build + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] image = Arrays.copyOf(text, text.length + 4096);
        for (int i = text.length; i < image.length; i++) {
            image[i] = (byte) (i * 31 + build);
        }
        return image;
    }

    private byte[] served() {
        byte[] image = image();
        if (tampered) {
            image[image.length - 1] ^= 0x5A;
        }
        return image;
    }

    public String info() {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(image());
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02x", b));
            }
            return build + "|" + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, byte[] body, boolean chunked) throws IOException {
        exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The key pair and the trust store that holds its certificate, made once with keytool. */
    private static synchronized void makeKeys() throws Exception {
        if (KEYS.exists() && TRUST.exists()) {
            return;
        }
        KEYS.getParentFile().mkdirs();
        KEYS.delete();
        TRUST.delete();
        File certificate = new File("target/firmware-server.cer");
        keytool("-genkeypair", "-alias", "firmware", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=vendor.example", "-ext", "SAN=dns:vendor.example,dns:updates.example",
                "-keystore", KEYS.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "firmware", "-keystore", KEYS.getPath(), "-storepass", PASSWORD,
                "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "firmware", "-file", certificate.getPath(),
                "-keystore", TRUST.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
