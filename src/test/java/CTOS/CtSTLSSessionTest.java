/*
 * Runs CtSTLSContext and CtSTLSSession end to end against JSSE servers in the same process on the
 * loopback address. The test CA and server certificates are made once. Before each test profile 10
 * is recreated, its own request signed by that CA as its device certificate, and the CA stored, so
 * the client can both authenticate itself and verify the server. Each Server records the last
 * negotiated SSLSession, which the tests read to see what the client actually sent: cipher suite,
 * SNI name and client certificate. The remaining tests check error codes for freed handles, bad
 * settings, refused ports, untrusted or misnamed servers, read timeouts and peer close.
 */
package CTOS;

import static CTOS.CtSTLSContext.*;
import static CTOS.CtSTLSException.*;
import static CTOS.Pki.assertCode;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CtSTLSSessionTest
{
    /**
     * Profile ID every test provisions; PROFILE + 1 is then known not to exist.
     */
    private static final int PROFILE = 10;
    private static final byte[] LOOPBACK = { 127, 0, 0, 1 };
    private static final char[] PASSWORD = "test".toCharArray();

    private static KeyPair ca, serverKeys;
    /**
     * foreignServerCert has the same subject, key and DNS name as serverCert but a different
     * issuer, so only trust differs between the two servers.
     */
    private static X509Certificate caCert, serverCert, foreignServerCert;
    private CtSTLSProfile profile;

    /** A JSSE server on 127.0.0.1 that requires a client certificate from the test CA. */
    private static final class Server implements AutoCloseable
    {
        final SSLServerSocket listener;
        /**
         * Written by the serving thread after each handshake and read by the test thread, hence
         * volatile; it holds the most recent connection's session.
         */
        volatile SSLSession session;

        /** mode: "echo" sends back what it reads, "silent" sends nothing, "close" closes at once. */
        Server(X509Certificate cert, String mode) throws Exception
        {
            // One key store gives the server its key and certificate and also trusts the test CA,
            // so a client certificate is accepted only when that CA issued it.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("server", serverKeys.getPrivate(), PASSWORD, new Certificate[] { cert });
            keys.setCertificateEntry("ca", caCert);
            KeyManagerFactory km = KeyManagerFactory.getInstance("PKIX");
            km.init(keys, PASSWORD);
            TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
            tm.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            // Port 0 lets the system choose a free port, which tests read back through port();
            // binding to loopback keeps the server local.
            listener = (SSLServerSocket) tls.getServerSocketFactory()
                    .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // Because client authentication is required, every successful handshake proves the
            // profile's certificate and key were sent.
            listener.setNeedClientAuth(true);
            Thread serving = new Thread(() -> serve(mode));
            // A daemon thread blocked in accept cannot keep the JVM running; closing the listener
            // also ends its loop.
            serving.setDaemon(true);
            serving.start();
        }

        private void serve(String mode)
        {
            // Serves connections one at a time until the listener closes; try-with-resources
            // closes each socket when its read loop ends.
            while (!listener.isClosed())
            {
                try (SSLSocket s = (SSLSocket) listener.accept())
                {
                    // The handshake is forced first, so session is set even in close mode, which
                    // never reads.
                    s.startHandshake();
                    session = s.getSession();
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[16384];
                    // Stops when the client closes (read gives -1) or at once in close mode.
                    // Silent mode reads but never writes back.
                    for (int n; !mode.equals("close") && (n = in.read(buf)) > 0; )
                        if (mode.equals("echo"))
                            s.getOutputStream().write(buf, 0, n);
                }
                catch (IOException e)
                {
                    // a handshake the client refused, or the listener closing
                }
            }
        }

        @Override
        public void close() throws IOException
        {
            listener.close();
        }
    }

    @BeforeAll
    static void makeCertificates() throws Exception
    {
        ca = Pki.rsa();
        serverKeys = Pki.rsa();
        KeyPair otherCa = Pki.rsa();
        caCert = Pki.certificate("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate(), null);
        serverCert = Pki.certificate("CN=server.test", serverKeys.getPublic(), "CN=Test CA", ca.getPrivate(),
                "server.test");
        // Signed by a CA whose certificate is never stored anywhere, so neither the client nor the
        // server trusts it.
        foreignServerCert = Pki.certificate("CN=server.test", serverKeys.getPublic(), "CN=Other CA",
                otherCa.getPrivate(), "server.test");
    }

    /** Profile 10: its CSR signed by the test CA as its CRT, and the test CA as its CA. */
    @BeforeEach
    void provision() throws Exception
    {
        new CtSTLS().init();
        profile = new CtSTLSProfile();
        // Profiles survive between tests, and creating an existing ID fails, so everything is
        // deleted first.
        profile.ProfileDeleteAll();
        profile.ProfileCreate(PROFILE, 65537, 1024);
        profile.setCSRInfo("CN=terminal01".getBytes(StandardCharsets.UTF_8));
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(
                new StringReader(new String(profile.getCSR(), StandardCharsets.US_ASCII))).readObject();
        // The device certificate is issued for the public key taken from the profile's own
        // request. The PEM holds the device certificate followed by the CA certificate.
        profile.setCRT(Pki.pem(Pki.certificate("CN=terminal01", new JcaPKCS10CertificationRequest(csr).getPublicKey(),
                "CN=Test CA", ca.getPrivate(), "terminal01"), caCert));
        profile.setCA(Pki.pem(caCert));
    }

    /**
     * The 5-second timeout makes a stuck connect or read fail instead of hanging; blocking is 1 or
     * 0.
     */
    private static CtSTLSSession session(CtSTLSContext ctx, int blocking, int port) throws Exception
    {
        CtSTLSSession s = new CtSTLSSession(ctx);
        s.setTimeout(5);
        s.setSocket(4, blocking, LOOPBACK, port);
        return s;
    }

    private static int port(Server server)
    {
        return server.listener.getLocalPort();
    }

    private static String text(byte[] data)
    {
        return new String(data, StandardCharsets.US_ASCII);
    }

    @Test
    void contextIsSetAndFreed() throws Exception
    {
        // Both constructors, one from a profile object and one from a profile ID, go through the
        // same setters and close.
        for (CtSTLSContext ctx : List.of(new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile),
                new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, PROFILE)))
        {
            // A cipher list joins CtSTLSContext constants with ':'.
            ctx.setCipherList(TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 + ":" + TLS_RSA_WITH_AES_256_CBC_SHA);
            ctx.setUseSNI("server.test".getBytes(StandardCharsets.US_ASCII));
            ctx.setTimeout(5);
            ctx.setVerificationMode(STLS_VERIFY_NONE);
            ctx.close();
            // A second close fails with STLS_CTX_INVALID, which shows the first close really freed
            // the handle.
            assertCode(STLS_CTX_INVALID, ctx::close);
        }

        assertCode(STLS_PROFILE_NOT_EXIST, () -> new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, PROFILE + 1));
        assertCode(STLS_PROFILE_ID_INVALID, () -> new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, new CtSTLSProfile()));
        // This relies on context IDs being handed out one after another, so the two failed
        // constructions held the two IDs just below next's. StlsContextID and getStlsAPIService
        // are reached directly because the test shares package CTOS.
        try (CtSTLSContext next = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, PROFILE))
        {
            // the two contexts created for the failed loads were freed
            assertEquals(STLS_CTX_INVALID, profile.getStlsAPIService().free_CTX(next.StlsContextID[0] - 1));
            assertEquals(STLS_CTX_INVALID, profile.getStlsAPIService().free_CTX(next.StlsContextID[0] - 2));
        }
    }

    @Test
    void sessionConnectsWithClientCertificateAndEchoes() throws Exception
    {
        try (Server server = new Server(serverCert, "echo");
                CtSTLSContext ctx = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile);
                CtSTLSSession s = new CtSTLSSession(ctx))
        {
            // The context asks for AES-256 but the session's own list asks for AES-128; the
            // server's record below shows that the session's setting wins.
            ctx.setCipherList(TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384);
            s.setCipherList(TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256);
            s.setTimeout(5);
            s.setVerificationMode(STLS_VERIFY_PEER);
            s.setProtocolVersion(CtSTLSSession.SES_STLS_VERSION_TLSV1_2);
            // The server certificate's DNS name is server.test, so this name check passes.
            s.enableDomainNameCheck("server.test".getBytes(StandardCharsets.US_ASCII));
            s.setSocket(4, 1, LOOPBACK, port(server));
            s.connect();

            // The test expects the echoed 10000 bytes to take two reads. The first gives 8190,
            // pending then reports the other 1810 (10000 - 8190) as ready, and the next read
            // returns them.
            byte[] data = new byte[10000];
            Arrays.fill(data, (byte) 'x');
            s.write(data);
            assertEquals(8190, s.read().length);
            assertEquals(1810, s.pending());
            assertEquals(1810, s.read().length);

            // getSession and secure renegotiation run on a live connection and must leave it
            // usable: the ping after them still echoes.
            s.getSession();
            s.useSecureRenegotiation();
            s.write("ping".getBytes(StandardCharsets.US_ASCII));
            assertEquals("ping", text(s.read()));
            assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", server.session.getCipherSuite());
            // getName gives the RFC 2253 form, here the device certificate's subject
            // CN=terminal01.
            assertEquals("CN=terminal01", ((X509Certificate) server.session.getPeerCertificates()[0])
                    .getSubjectX500Principal().getName());
            s.disconnect();
        }
    }

    @Test
    void contextSettingsReachTheWire() throws Exception
    {
        try (Server server = new Server(serverCert, "echo");
                CtSTLSContext ctx = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile))
        {
            ctx.setCipherList(TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384);
            ctx.setUseSNI("terminal.test".getBytes(StandardCharsets.US_ASCII));
            // The inner try closes the session before the asserts. server.session is set before
            // the server echoes, so once "hi" has come back it already holds this handshake's
            // session.
            try (CtSTLSSession s = session(ctx, 1, port(server)))
            {
                s.connect();
                s.write("hi".getBytes(StandardCharsets.US_ASCII));
                assertEquals("hi", text(s.read()));
            }
            // No session-level list was set, so the context's AES-256 suite and its SNI name are
            // what reach the server.
            assertEquals("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", server.session.getCipherSuite());
            assertEquals(List.of(new SNIHostName("terminal.test")),
                    ((ExtendedSSLSession) server.session).getRequestedServerNames());
        }
    }

    @Test
    void cleanupFreesContextsAndSessions() throws Exception
    {
        try (Server server = new Server(serverCert, "echo"))
        {
            CtSTLSContext ctx = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile);
            CtSTLSSession s = session(ctx, 1, port(server));
            s.connect();
            // cleanup runs while the session is still connected. Afterwards the service no longer
            // knows either the session or the context handle, although the Java objects remain.
            new CtSTLS().cleanup();
            assertCode(STLS_SES_INVALID, s::read);
            assertCode(STLS_CTX_INVALID, () -> ctx.setTimeout(1));
        }
    }

    @Test
    void serverCertificateAndNameAreChecked() throws Exception
    {
        try (Server foreign = new Server(foreignServerCert, "echo");
                Server server = new Server(serverCert, "echo");
                CtSTLSContext ctx = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile);
                CtSTLSSession notTrusted = session(ctx, 1, port(foreign));
                CtSTLSSession wrongName = session(ctx, 1, port(server)))
        {
            // The server's issuer is not the profile's CA, so the handshake fails with the generic
            // STLS_UNDEFINED_ERROR. The reason travels in the exception message.
            CtSTLSException e = assertThrows(CtSTLSException.class, notTrusted::connect);
            assertEquals(STLS_UNDEFINED_ERROR, e.getErrorCode());
            assertFalse(e.getMessage().isEmpty());

            // The server is trusted, but its certificate names server.test, so checking for
            // other.test fails.
            wrongName.enableDomainNameCheck("other.test".getBytes(StandardCharsets.US_ASCII));
            e = assertThrows(CtSTLSException.class, wrongName::connect);
            assertEquals(STLS_UNDEFINED_ERROR, e.getErrorCode());
            assertFalse(e.getMessage().isEmpty());

            // With verification off, the same untrusted server is accepted, which shows the
            // earlier failure came only from the trust check.
            notTrusted.setVerificationMode(STLS_VERIFY_NONE);
            notTrusted.connect();
        }
    }

    @Test
    void connectNeedsASocketAndAListeningPort() throws Exception
    {
        // The port was listening a moment ago and is now closed, so a TCP connect to it is
        // refused.
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = probe.getLocalPort();
        }
        try (CtSTLSContext ctx = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile);
                CtSTLSSession noSocket = new CtSTLSSession(ctx);
                CtSTLSSession refused = session(ctx, 1, closedPort))
        {
            // A session with no socket fails before any network use, while a refused TCP connect
            // has a code of its own.
            assertCode(STLS_SES_NOT_READY, noSocket::connect);
            assertCode(STLS_CREATE_SOCKET_FAIL, refused::connect);
        }
    }

    @Test
    void settingsOutsideTheTablesAreRefused() throws Exception
    {
        try (CtSTLSContext ctx = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile);
                CtSTLSSession s = new CtSTLSSession(ctx))
        {
            // The quoted string is the constant's name, which differs from its value, so it is
            // refused. The ECDSA CCM constant and mode 2 are refused as well.
            assertCode(STLS_INVALID_PARA, () -> ctx.setCipherList("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
            assertCode(STLS_INVALID_PARA, () -> s.setCipherList(TLS_ECDHE_ECDSA_WITH_AES_128_CCM));
            assertCode(STLS_INVALID_PARA, () -> ctx.setVerificationMode(2));
        }
    }

    @Test
    void readWaitsUpToTheTimeoutOnlyWhenBlocking() throws Exception
    {
        try (Server server = new Server(serverCert, "silent");
                CtSTLSContext ctx = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile);
                CtSTLSSession blocking = session(ctx, 1, port(server));
                CtSTLSSession nonBlocking = session(ctx, 0, port(server)))
        {
            // Against a silent server, a blocking read waits one second and then fails with
            // STLS_UNDEFINED_ERROR.
            blocking.setTimeout(1);
            blocking.connect();
            assertCode(STLS_UNDEFINED_ERROR, blocking::read);
            blocking.disconnect();

            nonBlocking.connect();
            // A non-blocking read on the same silent server returns at once with no data instead
            // of waiting.
            assertArrayEquals(new byte[0], nonBlocking.read());
        }
    }

    @Test
    void peerClosingEndsTheSession() throws Exception
    {
        try (Server server = new Server(serverCert, "close");
                CtSTLSContext ctx = new CtSTLSContext(CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile);
                CtSTLSSession s = session(ctx, 1, port(server)))
        {
            s.connect();
            // The server closes right after the handshake, so the first read reports
            // STLS_SESSION_IS_CLOSE, the code the example's read loop treats as a normal end.
            assertCode(STLS_SESSION_IS_CLOSE, s::read);
        }
    }
}
