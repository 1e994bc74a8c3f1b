package CTOS;

/**
* The terminal's STLS service, as the SDK classes call it. Every member returns
* CtSTLSException.STLS_SUCCESS or a CtSTLSException code. An output buffer is filled with a
* 2-byte big-endian length followed by the data, as CtSTLSProfile.parseOutputData reads it.
*/
public interface IStlsAPIService
{
    /** Initial the service. */
    int init();

    /** Release every context and session of the service. */
    int cleanup();

    /** Occupy profileID with a new RSA key pair of the given exponent and bits. */
    int createProfile(int profileID, int exponent, int bits);

    /** De-occupy profileID. */
    int deleteProfile(int profileID);

    /** De-occupy every profile ID. */
    int deleteAllProfile();

    /** Write every profile ID, counter bytes each, into output. */
    int listProfile(int counter, byte[] output);

    /** Set the subject of the profile's certificate request. */
    int setProfileCSRInfo(int profileID, byte[] csrInfo);

    /** Write the profile's certificate request, in the given type, into output. */
    int getProfileCSR(int profileID, byte[] output, int type);

    /** Save the CA certificate of the profile. */
    int setProfileCA(int profileID, byte[] ca, int type);

    /** Write the CA certificate of the profile into output. */
    int getProfileCA(int profileID, byte[] output, int type);

    /** Save the certificate of the profile. */
    int setProfileCRT(int profileID, byte[] crt, int type);

    /** Write the certificate of the profile into output. */
    int getProfileCRT(int profileID, byte[] output, int type);

    /** Encrypt data by the profile's private key into output. */
    int privateEncrypt(int profileID, byte[] data, byte[] output);

    /** Create a context of the TLS method and write its ID into contextID[0]. */
    int new_CTX(int method, int[] contextID);

    /** Load the profile's key and certificates into the context. */
    int loadFromProfile_CTX(int contextID, int profileID);

    /** Set the cipher list of the context. */
    int setCipherList_CTX(int contextID, byte[] list);

    /** Set the server name that the context's sessions indicate (SNI). */
    int useSNI_CTX(int contextID, byte[] hostName);

    /** Set the timeout of the context, in seconds. */
    int setTimeout_CTX(int contextID, int timeout);

    /** Set whether the context verifies the server's certificate. */
    int setVerificationMode_CTX(int contextID, int mode);

    /** Release the context. */
    int free_CTX(int contextID);

    /** Create a session on the context and write its ID into sessionID[0]. */
    int new_SSL(int contextID, int[] sessionID);

    /** Set the cipher list of the session. */
    int setCipherList_SSL(int sessionID, byte[] list);

    /** Set the timeout of the session, in seconds. */
    int setTimeout_SSL(int sessionID, int timeout);

    /** Set whether the session verifies the server's certificate. */
    int setVerificationMode_SSL(int sessionID, int mode);

    /** Set the TLS protocol version of the session. */
    int setProtocolVersion_SSL(int sessionID, int version);

    /** Check the server's certificate against domainName at connect. */
    int enableDomainNameCheck_SSL(int sessionID, byte[] domainName);

    /** Set the socket of the session, as CtSTLSSession.setSocket packs it. */
    int setSocket(int sessionID, byte[] socketInfo);

    /** Establish the TLS connection of the session. */
    int connect(int sessionID);

    /** Write the number of bytes that can be read at once into length[0]. */
    int pending(int sessionID, int[] length);

    /** Receive data from the connection into output. */
    int read(int sessionID, byte[] output);

    /** Send data through the connection. */
    int write(int sessionID, byte[] data);

    /** Close the connection of the session. */
    int disconnect(int sessionID);

    /** Write the reason of the session's last failure into output. */
    int getErrorMessage(int sessionID, byte[] output);

    /** Check that the session holds a valid TLS session. */
    int getSession_SSL(int sessionID);

    /** Use secure renegotiation on the session. */
    int useSecureRenegotiation(int sessionID);

    /** Release the session. */
    int free_SSL(int sessionID);
}
