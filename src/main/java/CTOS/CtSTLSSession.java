package CTOS;

import java.nio.ByteBuffer;

/**
 * Wraps one session handle held in StlsSessionID[0], where -1 means no live session. Every method
 * passes that handle to the service, rethrows any exception from the call as STLS_TAMPER_ERROR,
 * and throws the return code when it is not STLS_SUCCESS.
 */
public class CtSTLSSession extends CtSTLSObject implements java.lang.AutoCloseable
{
    // Debug pattern
    private static final String TAG = "CtSTLSSession";
    
    // Enumeration of TLS/SSL protocol version
    /** To use TLSV1.0 for TLS/SSL connection */
    public static final int SES_STLS_VERSION_TLSV1 = 0x01;
    /** To use TLSV1.1 for TLS/SSL connection */
    public static final int SES_STLS_VERSION_TLSV1_1 = 0x02;
    /** To use TLSV1.2 for TLS/SSL connection */
    public static final int SES_STLS_VERSION_TLSV1_2 = 0x03;
    
    // protected field
    // SSL Session ID
    protected int[] StlsSessionID;
    
    
    /**
     * Create session with the input CONTEXT ID ,The session ID will return to StlsSessionID
     * @param  stlscontext        The STLS context used to create STLS session 
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     * @see CtSTLSContext
     */ 
    public CtSTLSSession(CtSTLSContext stlscontext) throws CtSTLSException
    {
        StlsSessionID = new int[1];
        StlsSessionID[0] = -1;
        
        int rc = -1;
        try {
            // StlsSessionID is passed as an out-parameter for the new handle. It is preset to -1
            // so a failed call leaves the no-session marker unless the service writes over it.
            rc = super.getStlsAPIService().new_SSL(stlscontext.StlsContextID[0], StlsSessionID);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }

    /**
     * To set the cipher suite list
     * @param listString cipher suite list
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void setCipherList(String listString) throws CtSTLSException
    {
        int rc = -1;
        try {
            // getBytes() runs inside the try, so a null listString surfaces as STLS_TAMPER_ERROR rather
            // than a NullPointerException. The bytes use the platform default charset.
            rc = super.getStlsAPIService().setCipherList_SSL(StlsSessionID[0], listString.getBytes());
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }
    
    /**
     * To set the timeout value of session
     * @param timeout timeout value
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void setTimeout(int timeout) throws CtSTLSException
    {
        int rc = -1;
        try {
            rc = super.getStlsAPIService().setTimeout_SSL(StlsSessionID[0], timeout);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }
    
    /**
     * To set the verification mode of server certificate
     * @param verificationMode verification mode
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void setVerificationMode(int verificationMode) throws CtSTLSException
    {
        int rc = -1;
        try {
            rc = super.getStlsAPIService().setVerificationMode_SSL(StlsSessionID[0], verificationMode);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }

    /**
     * To set the version of TLS protocol
     * @param protocolVersion protocol version, all the version is declared with SES_STLS_VERSION_XX
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void setProtocolVersion(int protocolVersion) throws CtSTLSException
    {
        int rc = -1;
        try {
            rc = super.getStlsAPIService().setProtocolVersion_SSL(StlsSessionID[0], protocolVersion);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }

    /**
     * To enable the domain name check
     * @param domainName domain name
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void enableDomainNameCheck(byte[] domainName) throws CtSTLSException
    {
        int rc = -1;
        try {
            rc = super.getStlsAPIService().enableDomainNameCheck_SSL(StlsSessionID[0], domainName);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }

    /**
     * To adopt the specified socket  to establish the connection
     * @param  version     IP version
     * @param  blocking    blocking mode
     * @param  ip          Ip address
     * @param  port        port
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void setSocket(int version,int blocking,byte[] ip, int port) throws CtSTLSException
    {
        int rc = -1;
        
        // version(1) + blocking(1) + ip length(2) + ip + port(4)
        int size = 8 + ip.length;
        // The size assumes toBYTE gives 1 byte, toByteArray_USHORT 2 and toByteArray_UINT 4. A
        // 4-byte address gives 8 + 4 = 12 bytes; a 16-byte one gives 24. Longer pieces make put
        // throw BufferOverflowException, and a null ip throws NullPointerException before the
        // service is reached.
        ByteBuffer buf = ByteBuffer.allocate(size);
        
        // The field order version, blocking, ip length, ip, port must match what setSocket on the
        // service reads.
        buf.put(toBYTE(version));
        buf.put(toBYTE(blocking));
        buf.put(toByteArray_USHORT(ip.length));
        buf.put(ip);
        buf.put(toByteArray_UINT(port));
        
        try {
            rc = super.getStlsAPIService().setSocket(StlsSessionID[0], buf.array());
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }
    

    /**
     * Establish the TLS/SSL connection
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void connect() throws CtSTLSException
    {
        int rc = -1;
        try {
            rc = super.getStlsAPIService().connect(StlsSessionID[0]);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        if (rc != CtSTLSException.STLS_SUCCESS) {
            // The error text is fetched from the same session. If that lookup itself fails, its
            // exception replaces this one and rc is lost.
            throw new CtSTLSException(rc, getErrorMessage());
        }
    }

    /**
     * To get the amount of the bytes that can be read from STLS buffer
     * @return  amount of the bytes
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final int pending() throws CtSTLSException
    {
        int rc = -1;

        // The -1 preset is never returned: a nonzero rc throws before length[0] is read.
        int[] length = new int[1];
        length[0] = -1;
        
        try {
            rc = super.getStlsAPIService().pending(StlsSessionID[0], length);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
        return length[0];
    }

    /**
     * To receive the data from TLS/SSL connection
     * @return  the data received from TLS/SSL connection
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final byte[] read() throws CtSTLSException
    {
        int rc = -1;
        // A single read returns no more than this 8192-byte buffer can hold, so callers loop for
        // larger payloads.
        byte[] output = new byte[8192];
        
        try {
            rc = super.getStlsAPIService().read(StlsSessionID[0], output);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc, getErrorMessage());
        }

        // The raw buffer is passed through parseOutputData rather than returned as is.
        return CtSTLSProfile.parseOutputData(output);
    }
    
    /**
     * To send the data through the TLS/SSL connection to server
     * @param data the data to be sent
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void write(byte[] data) throws CtSTLSException
    {
        int rc = -1;
        
            try {
            rc = super.getStlsAPIService().write(StlsSessionID[0], data);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc, getErrorMessage());
        }
    }
    
    /**
     * To close the TLS/SSL connection
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void disconnect() throws CtSTLSException
    {
        int rc = -1;
            
        try {
            rc = super.getStlsAPIService().disconnect(StlsSessionID[0]);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc, getErrorMessage());
        }
    }
    
    /**
     * To get the error message
     * @return  error messages
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    private final String getErrorMessage() throws CtSTLSException
    {
        int rc = -1;
        // The error text is limited to what fits in 1024 bytes.
        byte[] output = new byte[1024];
        
        try {
            rc = super.getStlsAPIService().getErrorMessage(StlsSessionID[0], output);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }        
        
        // The parsed bytes are decoded with the platform default charset.
        return new String(CtSTLSProfile.parseOutputData(output));
    }
    
    /**
     * To get the session ID information
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void getSession() throws CtSTLSException { 
        int rc = -1;
        try {
            rc = super.getStlsAPIService().getSession_SSL(StlsSessionID[0]);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }

    /**
     * To use secure renegotiation
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    public final void useSecureRenegotiation() throws CtSTLSException 
    {
        int rc = -1;
        try {
            rc = super.getStlsAPIService().useSecureRenegotiation(StlsSessionID[0]);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
    }
    
    /**
     * To free the STLS session resource 
     * @exception CtSTLSException Exception thrown by STLS
     * @see CtSTLSException
     */
    @Override
    public final void close() throws CtSTLSException
    {
        int rc = -1;
        try {
            // On failure the handle is kept, so close can be called again. A second close after
            // success passes -1 to free_SSL.
            rc = super.getStlsAPIService().free_SSL(StlsSessionID[0]);
        } catch (Exception e) {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR,"Binder is incorrect or tamper");
        }
        
        if (rc != CtSTLSException.STLS_SUCCESS) {
            throw new CtSTLSException(rc);
        }
        
        // Reset only after free_SSL succeeds, marking the session as released.
        StlsSessionID[0] = -1;
    }
}
