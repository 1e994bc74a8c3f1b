/*
 * Stand-in for the payment terminal's STLS service, which can't be had off the terminal. It is not
 * the terminal's service: it keeps the profiles, contexts and sessions in memory for the process
 * and does the real work on java.security, JSSE and BouncyCastle (bcpkix). It is a test source,
 * found by the SDK through META-INF/services/CTOS.IStlsAPIService.
 */
package stls;

import static CTOS.CtSTLSException.*;

import CTOS.CtSTLSContext;
import CTOS.IStlsAPIService;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class StlsService implements IStlsAPIService
{
    /** A failed member: its return code, and the reason that getErrorMessage gives. */
    private static final class Fail extends Exception
    {
        final int rc;

        Fail(int rc, String reason)
        {
            super(reason);
            this.rc = rc;
        }
    }

    private interface Body { void run() throws Exception; }

    private interface SessionBody { void run(Session s) throws Exception; }

    /** A key profile: its key pair, the request's subject, and the certificates as given. */
    private static final class Profile
    {
        final KeyPair keys;
        volatile X500Principal subject;
        volatile byte[] ca, crt;

        Profile(KeyPair keys) { this.keys = keys; }
    }

    /** What a context and a session both set; a session's own override its context's. */
    private static class Settings
    {
        volatile String protocol;
        volatile String[] ciphers;
        volatile Integer timeout, verify;
    }

    private static final class Context extends Settings
    {
        volatile int profileID = -1;
        volatile SNIHostName sni;
    }

    private static final class Session extends Settings
    {
        final Context ctx;
        volatile String domain, error = "";
        volatile InetSocketAddress address;
        volatile boolean blocking;
        volatile Socket tcp;
        volatile SSLSocket ssl;

        Session(Context ctx) { this.ctx = ctx; }
    }

    /** Accepts any server certificate, for STLS_VERIFY_NONE. */
    private static final X509TrustManager TRUST_ANY = new X509TrustManager()
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    private static final char[] KEY_PASSWORD = "stls".toCharArray();

    private final Map<Integer, Profile> profiles = new ConcurrentSkipListMap<>();
    private final Map<Integer, Context> contexts = new ConcurrentHashMap<>();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger handles = new AtomicInteger();

    /** CtSTLSContext's cipher strings, each to JSSE's name for it: the constant's own name. */
    private final Map<String, String> cipherTable = new HashMap<>();

    public StlsService()
    {
        for (Field f : CtSTLSContext.class.getFields())
        {
            if (f.getType() == String.class && Modifier.isStatic(f.getModifiers()))
            {
                try { cipherTable.put((String) f.get(null), f.getName()); }
                catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            }
        }
    }

    // ---- helpers ----

    private static int run(Body body)
    {
        try
        {
            body.run();
            return STLS_SUCCESS;
        }
        catch (Fail f)
        {
            return f.rc;
        }
        catch (Exception e)
        {
            return STLS_UNDEFINED_ERROR;
        }
    }

    /** Runs a session member; a failure keeps its reason for getErrorMessage. */
    private int runSession(int sessionID, SessionBody body)
    {
        Session s = sessions.get(sessionID);
        if (s == null)
            return STLS_SES_INVALID;
        try
        {
            body.run(s);
            return STLS_SUCCESS;
        }
        catch (Fail f)
        {
            s.error = Objects.toString(f.getMessage(), "");
            return f.rc;
        }
        catch (Exception e)
        {
            s.error = Objects.toString(e.getMessage(), e.toString());
            return STLS_UNDEFINED_ERROR;
        }
    }

    private static void check(boolean ok, int rc, String reason) throws Fail
    {
        if (!ok)
            throw new Fail(rc, reason);
    }

    private static void check(boolean ok, int rc) throws Fail
    {
        check(ok, rc, null);
    }

    private static void nonNull(Object... args) throws Fail
    {
        for (Object a : args)
            check(a != null, STLS_NULL_POINTER);
    }

    /** Writes data as CtSTLSProfile.parseOutputData reads it: a 2-byte big-endian length, then data. */
    private static void put(byte[] output, byte[] data) throws Fail
    {
        nonNull(output);
        check(data.length <= Math.min(output.length - 2, 0xFFFF), STLS_NO_MEM);
        output[0] = (byte) (data.length >> 8);
        output[1] = (byte) data.length;
        System.arraycopy(data, 0, output, 2, data.length);
    }

    private static <T> T pick(T own, T context, T fallback)
    {
        return own != null ? own : context != null ? context : fallback;
    }

    private static List<X509Certificate> certificates(byte[] pem) throws Fail
    {
        try
        {
            Collection<? extends Certificate> all = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem));
            check(!all.isEmpty(), STLS_ASN_INPUT_E);
            return all.stream().map(c -> (X509Certificate) c).toList();
        }
        catch (java.security.cert.CertificateException e)
        {
            throw new Fail(STLS_ASN_INPUT_E, e.getMessage());
        }
    }

    private Profile profile(int profileID) throws Fail
    {
        check(profileID >= 0 && profileID <= 0x7FFF, STLS_PROFILE_ID_INVALID, "profile ID out of range");
        Profile p = profiles.get(profileID);
        check(p != null, STLS_PROFILE_NOT_EXIST, "no profile " + profileID);
        return p;
    }

    private Context context(int contextID) throws Fail
    {
        Context c = contexts.get(contextID);
        check(c != null, STLS_CTX_INVALID);
        return c;
    }

    private Session session(int sessionID) throws Fail
    {
        Session s = sessions.get(sessionID);
        check(s != null, STLS_SES_INVALID);
        return s;
    }

    private static SSLSocket connected(Session s) throws Fail
    {
        SSLSocket ssl = s.ssl;
        check(ssl != null, STLS_SES_NOT_READY, "not connected");
        return ssl;
    }

    /** SES_STLS_VERSION_TLSV1, _1_1, _1_2 (1, 2, 3) to JSSE's protocol name. */
    private static String protocol(int version) throws Fail
    {
        check(version >= 1 && version <= 3, STLS_INVALID_PARA);
        return new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }[version - 1];
    }

    private String[] ciphers(byte[] list) throws Exception
    {
        nonNull(list);
        List<String> supported = Arrays.asList(
                SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
        String[] names = new String(list, StandardCharsets.UTF_8).split(":");
        for (int i = 0; i < names.length; i++)
        {
            names[i] = cipherTable.get(names[i]);
            check(names[i] != null && supported.contains(names[i]), STLS_INVALID_PARA);
        }
        return names;
    }

    private static int checkTimeout(int timeout) throws Fail
    {
        check(timeout >= 0, STLS_INVALID_PARA);
        return timeout;
    }

    private static int checkVerificationMode(int mode) throws Fail
    {
        check(mode == CtSTLSContext.STLS_VERIFY_NONE || mode == CtSTLSContext.STLS_VERIFY_PEER, STLS_INVALID_PARA);
        return mode;
    }

    /** The session's timeout in milliseconds; 0 waits for ever. */
    private static int timeoutMillis(Session s)
    {
        return (int) Math.min(Integer.MAX_VALUE, 1000L * pick(s.timeout, s.ctx.timeout, 0));
    }

    private static void close(Session s)
    {
        SSLSocket ssl = s.ssl;
        s.ssl = null;
        s.tcp = null;
        if (ssl != null)
        {
            try { ssl.close(); }
            catch (Exception e) { s.error = Objects.toString(e.getMessage(), e.toString()); }
        }
    }

    // ---- service ----

    public int init()
    {
        return STLS_SUCCESS;
    }

    public int cleanup()
    {
        sessions.values().forEach(StlsService::close);
        sessions.clear();
        contexts.clear();
        return STLS_SUCCESS;
    }

    // ---- profiles ----

    public int createProfile(int profileID, int exponent, int bits)
    {
        return run(() -> {
            check(profileID >= 0 && profileID <= 0x7FFF, STLS_PROFILE_ID_INVALID);
            check(!profiles.containsKey(profileID), STLS_PROFILE_NOT_OWNER);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            try
            {
                generator.initialize(new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(exponent)));
            }
            catch (InvalidAlgorithmParameterException e)
            {
                throw new Fail(STLS_INVALID_PARA, e.getMessage());
            }
            check(profiles.putIfAbsent(profileID, new Profile(generator.generateKeyPair())) == null,
                    STLS_PROFILE_NOT_OWNER);
        });
    }

    public int deleteProfile(int profileID)
    {
        return run(() -> {
            profile(profileID);
            profiles.remove(profileID);
        });
    }

    public int deleteAllProfile()
    {
        profiles.clear();
        return STLS_SUCCESS;
    }

    public int listProfile(int counter, byte[] output)
    {
        return run(() -> {
            ByteBuffer ids = ByteBuffer.allocate(2 * profiles.size());
            for (int id : profiles.keySet())
                ids.put((byte) id).put((byte) (id >> 8));
            put(output, Arrays.copyOf(ids.array(), ids.position()));
        });
    }

    public int setProfileCSRInfo(int profileID, byte[] csrInfo)
    {
        return run(() -> {
            nonNull(csrInfo);
            Profile p = profile(profileID);
            try
            {
                p.subject = new X500Principal(new String(csrInfo, StandardCharsets.UTF_8));
            }
            catch (IllegalArgumentException e)
            {
                throw new Fail(STLS_INVALID_PARA, e.getMessage());
            }
        });
    }

    public int getProfileCSR(int profileID, byte[] output, int type)
    {
        return run(() -> {
            nonNull(output);
            Profile p = profile(profileID);
            check(p.subject != null, STLS_INVALID_PARA);
            StringWriter pem = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(pem))
            {
                writer.writeObject(new JcaPKCS10CertificationRequestBuilder(p.subject, p.keys.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(p.keys.getPrivate())));
            }
            put(output, pem.toString().getBytes(StandardCharsets.US_ASCII));
        });
    }

    public int setProfileCA(int profileID, byte[] ca, int type)
    {
        return run(() -> {
            nonNull(ca);
            Profile p = profile(profileID);
            certificates(ca);
            p.ca = ca.clone();
        });
    }

    public int getProfileCA(int profileID, byte[] output, int type)
    {
        return run(() -> {
            nonNull(output);
            byte[] ca = profile(profileID).ca;
            check(ca != null, STLS_PROFILE_CA_CRT_NOT_FOUND);
            put(output, ca);
        });
    }

    public int setProfileCRT(int profileID, byte[] crt, int type)
    {
        return run(() -> {
            nonNull(crt);
            Profile p = profile(profileID);
            certificates(crt);
            p.crt = crt.clone();
        });
    }

    public int getProfileCRT(int profileID, byte[] output, int type)
    {
        return run(() -> {
            nonNull(output);
            byte[] crt = profile(profileID).crt;
            check(crt != null, STLS_PROFILE_DEV_CRT_NOT_FOUND);
            put(output, crt);
        });
    }

    public int privateEncrypt(int profileID, byte[] data, byte[] output)
    {
        return run(() -> {
            nonNull(data, output);
            Profile p = profile(profileID);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, p.keys.getPrivate());
            try
            {
                put(output, rsa.doFinal(data));
            }
            catch (IllegalBlockSizeException e)
            {
                throw new Fail(STLS_INVALID_PARA, e.getMessage());
            }
        });
    }

    // ---- contexts ----

    public int new_CTX(int method, int[] contextID)
    {
        return run(() -> {
            nonNull(contextID);
            Context c = new Context();
            c.protocol = protocol(method - CtSTLSContext.CTX_STLS_METHOD_CLIENT_TLS_V1 + 1);
            int id = handles.getAndIncrement();
            contexts.put(id, c);
            contextID[0] = id;
        });
    }

    public int loadFromProfile_CTX(int contextID, int profileID)
    {
        return run(() -> {
            Context c = context(contextID);
            profile(profileID);
            c.profileID = profileID;
        });
    }

    public int setCipherList_CTX(int contextID, byte[] list)
    {
        return run(() -> context(contextID).ciphers = ciphers(list));
    }

    public int useSNI_CTX(int contextID, byte[] hostName)
    {
        return run(() -> {
            Context c = context(contextID);
            nonNull(hostName);
            try
            {
                c.sni = new SNIHostName(new String(hostName, StandardCharsets.UTF_8));
            }
            catch (IllegalArgumentException e)
            {
                throw new Fail(STLS_INVALID_PARA, e.getMessage());
            }
        });
    }

    public int setTimeout_CTX(int contextID, int timeout)
    {
        return run(() -> context(contextID).timeout = checkTimeout(timeout));
    }

    public int setVerificationMode_CTX(int contextID, int mode)
    {
        return run(() -> context(contextID).verify = checkVerificationMode(mode));
    }

    public int free_CTX(int contextID)
    {
        return contexts.remove(contextID) != null ? STLS_SUCCESS : STLS_CTX_INVALID;
    }

    // ---- sessions ----

    public int new_SSL(int contextID, int[] sessionID)
    {
        return run(() -> {
            nonNull(sessionID);
            Session s = new Session(context(contextID));
            int id = handles.getAndIncrement();
            sessions.put(id, s);
            sessionID[0] = id;
        });
    }

    public int setCipherList_SSL(int sessionID, byte[] list)
    {
        return run(() -> session(sessionID).ciphers = ciphers(list));
    }

    public int setTimeout_SSL(int sessionID, int timeout)
    {
        return run(() -> session(sessionID).timeout = checkTimeout(timeout));
    }

    public int setVerificationMode_SSL(int sessionID, int mode)
    {
        return run(() -> session(sessionID).verify = checkVerificationMode(mode));
    }

    public int setProtocolVersion_SSL(int sessionID, int version)
    {
        return run(() -> session(sessionID).protocol = protocol(version));
    }

    public int enableDomainNameCheck_SSL(int sessionID, byte[] domainName)
    {
        return run(() -> {
            Session s = session(sessionID);
            nonNull(domainName);
            s.domain = new String(domainName, StandardCharsets.UTF_8);
        });
    }

    /** socketInfo: IP version (1), blocking (1), IP length (2), IP, port (4), big-endian. */
    public int setSocket(int sessionID, byte[] socketInfo)
    {
        return run(() -> {
            Session s = session(sessionID);
            nonNull(socketInfo);
            ByteBuffer info = ByteBuffer.wrap(socketInfo);
            int length = socketInfo.length;
            check(length >= 8 && length == 8 + (info.getShort(2) & 0xFFFF), STLS_INVALID_PARA);
            try
            {
                s.address = new InetSocketAddress(
                        InetAddress.getByAddress(Arrays.copyOfRange(socketInfo, 4, length - 4)),
                        info.getInt(length - 4));
            }
            catch (java.net.UnknownHostException | IllegalArgumentException e)
            {
                throw new Fail(STLS_INVALID_PARA, e.getMessage());
            }
            s.blocking = socketInfo[1] != 0;
        });
    }

    public int connect(int sessionID)
    {
        return runSession(sessionID, s -> {
            InetSocketAddress address = s.address;
            check(address != null, STLS_SES_NOT_READY, "no socket set");
            Profile p = profile(s.ctx.profileID);
            int verify = pick(s.verify, s.ctx.verify, CtSTLSContext.STLS_VERIFY_PEER);
            byte[] ca = p.ca, crt = p.crt;
            check(verify == CtSTLSContext.STLS_VERIFY_NONE || ca != null, STLS_PROFILE_CA_CRT_NOT_FOUND,
                    "no CA certificate in the profile");

            KeyManager[] keyManagers = null;
            if (crt != null)
            {
                KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
                keys.load(null, null);
                keys.setKeyEntry("device", p.keys.getPrivate(), KEY_PASSWORD,
                        certificates(crt).toArray(new Certificate[0]));
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, KEY_PASSWORD);
                keyManagers = factory.getKeyManagers();
            }
            TrustManager[] trustManagers = { TRUST_ANY };
            if (verify == CtSTLSContext.STLS_VERIFY_PEER)
            {
                KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
                trust.load(null, null);
                for (X509Certificate c : certificates(ca))
                    trust.setCertificateEntry("ca" + trust.size(), c);
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trust);
                trustManagers = factory.getTrustManagers();
            }
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers, trustManagers, null);

            Socket tcp = new Socket();
            try
            {
                tcp.connect(address, timeoutMillis(s));
            }
            catch (Exception e)
            {
                tcp.close();
                throw new Fail(STLS_CREATE_SOCKET_FAIL, Objects.toString(e.getMessage(), e.toString()));
            }
            String host = s.domain != null ? s.domain : address.getAddress().getHostAddress();
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(tcp, host, address.getPort(), true);
            try
            {
                SSLParameters params = ssl.getSSLParameters();
                params.setProtocols(new String[] { pick(s.protocol, s.ctx.protocol, null) });
                String[] ciphers = pick(s.ciphers, s.ctx.ciphers, null);
                if (ciphers != null)
                    params.setCipherSuites(ciphers);
                if (s.ctx.sni != null)
                    params.setServerNames(List.of(s.ctx.sni));
                if (s.domain != null)
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
                ssl.setSoTimeout(timeoutMillis(s));
                ssl.startHandshake();
            }
            catch (Exception e)
            {
                ssl.close();
                throw e;
            }
            close(s);
            s.tcp = tcp;
            s.ssl = ssl;
        });
    }

    public int pending(int sessionID, int[] length)
    {
        return runSession(sessionID, s -> {
            nonNull(length);
            length[0] = connected(s).getInputStream().available();
        });
    }

    public int read(int sessionID, byte[] output)
    {
        return runSession(sessionID, s -> {
            nonNull(output);
            SSLSocket ssl = connected(s);
            InputStream in = ssl.getInputStream();
            int n = 0;
            // Non-blocking: read only when something has arrived, decrypted or still on the wire.
            if (s.blocking || in.available() > 0 || s.tcp.getInputStream().available() > 0)
            {
                ssl.setSoTimeout(timeoutMillis(s));
                n = in.read(output, 2, Math.min(output.length - 2, 0xFFFF));
                check(n >= 0, STLS_SESSION_IS_CLOSE, "the peer closed the connection");
            }
            output[0] = (byte) (n >> 8);
            output[1] = (byte) n;
        });
    }

    public int write(int sessionID, byte[] data)
    {
        return runSession(sessionID, s -> {
            nonNull(data);
            OutputStream out = connected(s).getOutputStream();
            out.write(data);
            out.flush();
        });
    }

    public int disconnect(int sessionID)
    {
        return runSession(sessionID, s -> {
            SSLSocket ssl = connected(s);
            s.ssl = null;
            s.tcp = null;
            ssl.close();
        });
    }

    public int getErrorMessage(int sessionID, byte[] output)
    {
        return run(() -> put(output, session(sessionID).error.getBytes(StandardCharsets.UTF_8)));
    }

    public int getSession_SSL(int sessionID)
    {
        return runSession(sessionID, s -> check(connected(s).getSession().isValid(), STLS_UNDEFINED_ERROR,
                "no valid TLS session"));
    }

    public int useSecureRenegotiation(int sessionID)
    {
        return runSession(sessionID, s -> {
            SSLSocket ssl = s.ssl;
            if (ssl != null)
                ssl.startHandshake();
        });
    }

    public int free_SSL(int sessionID)
    {
        Session s = sessions.remove(sessionID);
        if (s == null)
            return STLS_SES_INVALID;
        close(s);
        return STLS_SUCCESS;
    }
}
