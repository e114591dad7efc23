// Stand-in for the app's backend server (the real one is not available), written from the app's own HTTP callers.
package stubs.backend;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The run-time certificate for the push host (E13 is called at the fixed https://www.service.example),
 * made with the JDK's keytool, and the trust of this JVM in it.
 */
final class StubTls {
    static final String HOST = "www.service.example";
    private static final String KEYSTORE_PROPERTY = "stubs.backend.keystore";
    private static final char[] PASSWORD = "stub-backend".toCharArray();
    private static final String ALIAS = "stub-backend";

    private StubTls() {
    }

    /** The PKCS12 key store (one per JVM, kept in a temp directory), made on first use. */
    static synchronized Path keyStore() throws IOException {
        String existing = System.getProperty(KEYSTORE_PROPERTY);
        if (existing != null && Files.isRegularFile(Path.of(existing))) {
            return Path.of(existing);
        }
        Path dir = Files.createTempDirectory("stub-backend-tls");
        Path store = dir.resolve("www.service.example.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST + ",ip:127.0.0.1",
                "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD), "-noprompt")
                .redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
        Path pem = dir.resolve("www.service.example.pem");
        try {
            Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                            .encodeToString(certificate(store).getEncoded())
                    + "\n-----END CERTIFICATE-----\n");
        } catch (CertificateException e) {
            throw new IOException("cannot encode the certificate", e);
        }
        for (Path path : List.of(dir, store, pem)) {
            path.toFile().deleteOnExit();
        }
        System.setProperty(KEYSTORE_PROPERTY, store.toString());
        return store;
    }

    /** The certificate in PEM form, next to the key store (for curl --cacert). */
    static Path certificatePem() throws IOException {
        return keyStore().resolveSibling("www.service.example.pem");
    }

    static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keyStore()), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** This JVM's HTTPS clients trust the stand-in's certificate as well as the usual CAs. */
    static void trustInThisJvm() throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, certificate(keyStore()));
        X509TrustManager stub = trustManager(trusted);
        X509TrustManager system = trustManager(null);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    stub.checkServerTrusted(chain, authType);
                } catch (CertificateException notOurs) {
                    system.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return Stream.of(stub.getAcceptedIssuers(), system.getAcceptedIssuers())
                        .flatMap(Stream::of).toArray(X509Certificate[]::new);
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {both}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        SSLContext.setDefault(context);
    }

    private static X509TrustManager trustManager(KeyStore store) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager x509) {
                return x509;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }

    private static X509Certificate certificate(Path store) throws IOException {
        try {
            return (X509Certificate) load(store).getCertificate(ALIAS);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot read " + store, e);
        }
    }

    private static KeyStore load(Path store) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }
}
