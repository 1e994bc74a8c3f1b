/*
 * Test helpers on the JDK and BouncyCastle: RSA key pairs, short-lived X.509 certificates, PEM
 * encoding, and an assertion that a call throws CtSTLSException with a given code. Tests chain
 * them in that order: make keys, issue a certificate, then encode it as PEM for a profile or a
 * server.
 */
package CTOS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.function.Executable;

/** Test helpers: keys, certificates and PEM made with bcpkix, and the code a call fails with. */
final class Pki
{
    static KeyPair rsa() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Every key the helpers make is 1024-bit RSA.
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** A certificate for key, signed by issuerKey; a CA when dnsName is null, else for that name. */
    static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            String dnsName) throws Exception
    {
        long now = System.currentTimeMillis();
        // The current time in milliseconds is the serial number, so two certificates made in the
        // same millisecond share one. Validity starts a minute back, so a certificate is already
        // valid when checked at once, and ends an hour ahead.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 3_600_000), new X500Name(subject), key);
        // Basic constraints are critical and mark a CA exactly when no DNS name is given; only
        // end-entity certificates get a subjectAltName.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(dnsName == null));
        if (dnsName != null)
            b.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        return new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    static byte[] pem(Object... objects) throws Exception
    {
        StringWriter out = new StringWriter();
        // Closing the writer flushes it, so the string is taken only after the try. Several
        // objects give PEM blocks one after another, such as a device certificate followed by its
        // CA.
        try (JcaPEMWriter w = new JcaPEMWriter(out))
        {
            for (Object o : objects)
                w.writeObject(o);
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static void assertCode(int code, Executable call)
    {
        // assertThrows fails the test when nothing, or another exception type, is thrown;
        // otherwise the error code must match exactly.
        assertEquals(code, assertThrows(CtSTLSException.class, call).getErrorCode());
    }
}
