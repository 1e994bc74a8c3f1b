/*
 * JUnit tests of CtSTLS and CtSTLSProfile against the service the SDK finds through ServiceLoader.
 * They cover profile creation, listing and deletion, certificate requests parsed and verified with
 * BouncyCastle, certificate storage, private-key encryption, and the error code for each misuse.
 * Before each test the service is initialised and every profile deleted, so each test starts from
 * an empty key store and may reuse IDs.
 */
package CTOS;

import static CTOS.CtSTLSException.*;
import static CTOS.Pki.assertCode;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CtSTLSProfileTest
{
    @BeforeEach
    void emptyKeyStore() throws Exception
    {
        new CtSTLS().init();
        new CtSTLSProfile().ProfileDeleteAll();
    }

    /**
     * Sets the subject, fetches the request and parses it as PEM. The prefix check fails the test
     * before parsing when the service returns anything other than a PEM certificate request.
     */
    private static PKCS10CertificationRequest csr(CtSTLSProfile profile, String subject) throws Exception
    {
        profile.setCSRInfo(subject.getBytes(StandardCharsets.UTF_8));
        byte[] pem = profile.getCSR();
        assertTrue(new String(pem, StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        return (PKCS10CertificationRequest) new PEMParser(new StringReader(new String(pem, StandardCharsets.US_ASCII)))
                .readObject();
    }

    @Test
    void initAndCleanupReachTheService() throws Exception
    {
        CtSTLS stls = new CtSTLS();
        stls.init();
        stls.cleanup();
    }

    @Test
    void profilesAreCreatedListedAndDeleted() throws Exception
    {
        // The constructor taking ID, exponent and size creates the profile. The no-argument
        // profile has no valid ID of its own (see profileIdRules), so it serves only for
        // ProfileCreate, listing and deletion.
        new CtSTLSProfile(261, 65537, 512);
        CtSTLSProfile profile = new CtSTLSProfile();
        profile.ProfileCreate(3, 3, 512);
        // The list comes back in ascending order, so 3 precedes 261 although 261 was created
        // first. Because 261 needs more than one byte, this also checks that both bytes of each ID
        // are read.
        assertArrayEquals(new short[] { 3, 261 }, profile.getProfileList());

        profile.ProfileDelete(261);
        assertArrayEquals(new short[] { 3 }, profile.getProfileList());
        // IDs 4 to 514 add 511 profiles, 512 with ID 3, and the test expects listing that many to
        // fail with STLS_NO_MEM.
        for (int id = 4; id <= 514; id++)
            profile.ProfileCreate(id, 3, 512);
        assertCode(STLS_NO_MEM, profile::getProfileList);
        profile.ProfileDeleteAll();
        // Once every profile is deleted, the list is a zero-length array rather than an error.
        assertArrayEquals(new short[0], profile.getProfileList());
    }

    @Test
    void csrHasTheSubjectAndIsSignedByTheProfileKey() throws Exception
    {
        PKCS10CertificationRequest csr = csr(new CtSTLSProfile(1, 65537, 1024), "CN=terminal01,O=Shop,C=TW");
        assertEquals(new X500Name("CN=terminal01,O=Shop,C=TW"), csr.getSubject());
        // The signature must verify under the public key the request carries, which is the key the
        // profile generated.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
    }

    @Test
    void certificatesAreStoredAsGiven() throws Exception
    {
        KeyPair ca = Pki.rsa(), device = Pki.rsa();
        // A self-signed CA (no DNS name) and a device certificate it issues, both encoded as PEM.
        byte[] caPem = Pki.pem(Pki.certificate("CN=CA", ca.getPublic(), "CN=CA", ca.getPrivate(), null));
        byte[] crtPem = Pki.pem(Pki.certificate("CN=dev", device.getPublic(), "CN=CA", ca.getPrivate(), "dev"));
        CtSTLSProfile profile = new CtSTLSProfile(2, 65537, 512);
        profile.setCA(caPem);
        profile.setCRT(crtPem);
        // The service must return the stored PEM byte for byte, not re-encoded.
        assertArrayEquals(caPem, profile.getCA());
        assertArrayEquals(crtPem, profile.getCRT());
    }

    @Test
    void privateEncryptIsUndoneByThePublicKey() throws Exception
    {
        CtSTLSProfile profile = new CtSTLSProfile(4, 65537, 1024);
        // The profile's own certificate request is the test's only way to reach its public key.
        PublicKey key = new JcaPKCS10CertificationRequest(csr(profile, "CN=t")).getPublicKey();
        byte[] data = "digest".getBytes(StandardCharsets.US_ASCII);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        // Decrypting with the public key under PKCS#1 v1.5 padding must give back the exact bytes
        // passed in, so private_encrypt pads and encrypts them without hashing first.
        assertArrayEquals(data, rsa.doFinal(profile.private_encrypt(data)));
    }

    @Test
    void profileIdRules() throws Exception
    {
        new CtSTLSProfile(5, 65537, 512);
        assertCode(STLS_PROFILE_NOT_OWNER, () -> new CtSTLSProfile(5, 65537, 512));
        // A no-argument profile has no ID, unlike an unknown but valid ID, which gives
        // STLS_PROFILE_NOT_EXIST.
        assertCode(STLS_PROFILE_ID_INVALID, () -> new CtSTLSProfile().getCSR());
        assertCode(STLS_PROFILE_NOT_EXIST, () -> new CtSTLSProfile().ProfileDelete(6));
    }

    @Test
    void keyAndCertificateRules() throws Exception
    {
        // A 256-bit key and an even exponent are both refused, and neither attempt occupies ID 7,
        // so the next line can create it.
        assertCode(STLS_INVALID_PARA, () -> new CtSTLSProfile(7, 65537, 256));
        assertCode(STLS_INVALID_PARA, () -> new CtSTLSProfile(7, 4, 512));

        CtSTLSProfile profile = new CtSTLSProfile(7, 65537, 512);
        // No subject has been set, so no request can be built.
        assertCode(STLS_INVALID_PARA, profile::getCSR);
        assertCode(STLS_ASN_INPUT_E, () -> profile.setCA("not a certificate".getBytes(StandardCharsets.US_ASCII)));
        // The malformed CA was not stored, and no device certificate was ever set, so both lookups
        // fail with their own codes.
        assertCode(STLS_PROFILE_CA_CRT_NOT_FOUND, profile::getCA);
        assertCode(STLS_PROFILE_DEV_CRT_NOT_FOUND, profile::getCRT);
    }
}
