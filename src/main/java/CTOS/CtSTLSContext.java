package CTOS;

/**
* The class stands for the context of the provision
*/
public class CtSTLSContext extends CtSTLSObject implements AutoCloseable {

    private static final String TAG = "CtSTLSContext";

    /** Specify that it's using TLS version1.0 protocol.*/
    public static final int CTX_STLS_METHOD_CLIENT_TLS_V1 = 3;

    /** Specify that it's using TLS version1.1 protocol.*/
    public static final int CTX_STLS_METHOD_CLIENT_TLS_V1_1 = 4;

    /** Specify that it's using TLS version1.2 protocol.*/
    public static final int CTX_STLS_METHOD_CLIENT_TLS_V1_2 = 5;

    /** Specify the local won't need to verify the remote device's X509 certificate*/
    public static final int STLS_VERIFY_NONE = 0;

    /** Specify the local need to verify the remote device's X509 certificate*/
    public static final int STLS_VERIFY_PEER = 1;

    /**
     * Cipher names to be passed to setCipherList.
     * You can choose one of the following string:
     *     - TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384
     *     - TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256
     *     - TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384
     *     - TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256
     *     - TLS_RSA_WITH_AES_256_GCM_SHA384
     *     - TLS_RSA_WITH_AES_128_GCM_SHA256
     *     - TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384
     *     - TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256
     *     - TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384
     *     - TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256
     *     - TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256
     *     - TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256
     *     - TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256
     *     - TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256
     *     - TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256
     *     - TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256
     *     - TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256
     *     - TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384
     *     - TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384
     *     - TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384
     *     - TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384
     *     - TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
     *     - TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA
     *     - TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA
     *     - TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA
     *     - TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
     *     - TLS_ECDH_RSA_WITH_AES_256_CBC_SHA
     *     - TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA
     *     - TLS_ECDH_RSA_WITH_AES_128_CBC_SHA
     *     - TLS_ECDHE_ECDSA_WITH_AES_128_CCM
     *     - TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8
     *     - TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8
     *     - TLS_RSA_WITH_AES_128_CCM_8
     *     - TLS_RSA_WITH_AES_256_CCM_8
     *     - TLS_RSA_WITH_AES_256_CBC_SHA256
     *     - TLS_RSA_WITH_AES_128_CBC_SHA256
     *     - TLS_RSA_WITH_AES_256_CBC_SHA
     *     - TLS_RSA_WITH_AES_128_CBC_SHA
     *
     * That furtherly means, for instance:
     *    subject about :TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256:
     *    #         Ciphervector Protocol   Kx  Au  Enc    Mac
     *    # -------------------------------------------------
     *    # 1                 TLSv1.2  ECDHE ECDSA AESGCM  (128)  SHA256
     *    # <KEY Exchange> <Digital Signature Method> <Symmetric Encryption Algorithm> <Symmetric Encryption Algorithm Secret key Size>
     */	 
   public static final String TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = "ECDHE-ECDSA-AES256-GCM-SHA384";
   public static final String TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = "ECDHE-ECDSA-AES128-GCM-SHA256";
   public static final String TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = "ECDHE-RSA-AES256-GCM-SHA384";
   public static final String TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = "ECDHE-RSA-AES128-GCM-SHA256";
   /**
    * Suites with plain RSA key exchange have no prefix in their string form, so the value starts
    * with the cipher.
    */
   public static final String TLS_RSA_WITH_AES_256_GCM_SHA384 = "AES256-GCM-SHA384";
   public static final String TLS_RSA_WITH_AES_128_GCM_SHA256 = "AES128-GCM-SHA256";
   public static final String TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = "ECDH-ECDSA-AES256-GCM-SHA384";
   public static final String TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = "ECDH-ECDSA-AES128-GCM-SHA256";
   public static final String TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 = "ECDH-RSA-AES256-GCM-SHA384";
   public static final String TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 = "ECDH-RSA-AES128-GCM-SHA256";
   /**
    * The ChaCha20 strings leave out the SHA256 part of the constant name.
    */
   public static final String TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 = "ECDHE-ECDSA-CHACHA20-POLY1305";
   public static final String TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 = "ECDHE-RSA-CHACHA20-POLY1305";
   public static final String TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 = "DHE-RSA-CHACHA20-POLY1305";
   /**
    * The CBC suites drop the CBC word in their string form, so AES128-SHA256 here is AES-128 in
    * CBC mode with SHA256.
    */
   public static final String TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = "ECDHE-RSA-AES128-SHA256";
   public static final String TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = "ECDHE-ECDSA-AES128-SHA256";
   public static final String TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 = "ECDH-RSA-AES128-SHA256";
   public static final String TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = "ECDH-ECDSA-AES128-SHA256";
   public static final String TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = "ECDHE-RSA-AES256-SHA384";
   public static final String TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = "ECDHE-ECDSA-AES256-SHA384";
   public static final String TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 = "ECDH-RSA-AES256-SHA384";
   public static final String TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = "ECDH-ECDSA-AES256-SHA384";
   public static final String TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA = "ECDHE-ECDSA-AES256-SHA";
   public static final String TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA = "ECDH-ECDSA-AES256-SHA";
   public static final String TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA = "ECDHE-ECDSA-AES128-SHA";
   public static final String TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA = "ECDH-ECDSA-AES128-SHA";
   public static final String TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = "ECDHE-RSA-AES256-SHA";
   public static final String TLS_ECDH_RSA_WITH_AES_256_CBC_SHA = "ECDH-RSA-AES256-SHA";
   public static final String TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = "ECDHE-RSA-AES128-SHA";
   public static final String TLS_ECDH_RSA_WITH_AES_128_CBC_SHA = "ECDH-RSA-AES128-SHA";
   public static final String TLS_ECDHE_ECDSA_WITH_AES_128_CCM = "ECDHE-ECDSA-AES128-CCM";
   public static final String TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 = "ECDHE-ECDSA-AES128-CCM-8";
   public static final String TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 = "ECDHE-ECDSA-AES256-CCM-8";
   public static final String TLS_RSA_WITH_AES_128_CCM_8 = "AES128-CCM-8";
   public static final String TLS_RSA_WITH_AES_256_CCM_8 = "AES256-CCM-8";
   public static final String TLS_RSA_WITH_AES_256_CBC_SHA256 = "AES256-SHA256";
   public static final String TLS_RSA_WITH_AES_128_CBC_SHA256 = "AES128-SHA256";
   public static final String TLS_RSA_WITH_AES_256_CBC_SHA = "AES256-SHA";
   public static final String TLS_RSA_WITH_AES_128_CBC_SHA = "AES128-SHA";

   /**
    * A one-element array, so new_CTX can write the context handle back into it. Index 0 is the
    * handle that every later call passes, and -1 means no context is held. It is reset to -1 only
    * after a successful free_CTX.
    */
   protected int [] StlsContextID = {-1};


   /** *
   * Initial the context of provision with the corresponding TLS version and profile 
   * 
   * @param   [in] method : TLS version 1.0, 1.1 or 1.2
   * @param   [in] profile : the profile to load
   *                                  
   * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
   public CtSTLSContext(int method, CtSTLSProfile profile) throws CtSTLSException
   {
       // Two steps in a fixed order: new_CTX fills StlsContextID[0], then the profile is loaded
       // into that context. A non-zero return code from either step is thrown as is. Any
       // exception, including a NullPointerException from a null profile, becomes
       // STLS_TAMPER_ERROR. When the load fails, the created context is freed first.
       int StlsRet = -1;
       try
       {
           StlsRet = super.getStlsAPIService().new_CTX(method,StlsContextID);
       }
       catch (Exception e)
       {
           throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
       }    	

       // Stop here, so that the profile is never loaded into a context that new_CTX did not report
       // as created.
       if(StlsRet != CtSTLSException.STLS_SUCCESS)
           throw new CtSTLSException(StlsRet);

       try
       {
           // This reads the profile's ID field directly. A profile built with the no-argument
           // constructor and never given an ID passes -1.
           StlsRet = super.getStlsAPIService().loadFromProfile_CTX(StlsContextID[0], profile.StlsprofileID);
       }
       catch (Exception e)
       {
	   throw freeAfterFailedLoad(new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper"));
       }    	

       if(StlsRet != CtSTLSException.STLS_SUCCESS)
           throw freeAfterFailedLoad(new CtSTLSException(StlsRet));

   }

      /** *
   * Initial the context of provision with the corresponding TLS version and profile ID 
   * 
   * @param   [in] method : TLS version 1.0, 1.1 or 1.2
   * @param   [in] profileID
   *                                  
   * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
   public CtSTLSContext(int method, int profileID) throws CtSTLSException
   
   {
       // The same two steps as the profile constructor, but the profile ID is passed straight
       // through with no range check here.
       int StlsRet = -1;

       try
       {
           StlsRet = super.getStlsAPIService().new_CTX(method,StlsContextID);
       }
       catch (Exception e)
       {
           throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
       }    	


       if(StlsRet != CtSTLSException.STLS_SUCCESS)
           throw new CtSTLSException(StlsRet);

       try
       {
           StlsRet = super.getStlsAPIService().loadFromProfile_CTX(this.StlsContextID[0],profileID);
       }
       catch (Exception e)
       {
           throw freeAfterFailedLoad(new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper"));
       }    	

       if(StlsRet != CtSTLSException.STLS_SUCCESS)
           throw freeAfterFailedLoad(new CtSTLSException(StlsRet));

   }

   /**
    * Free the context that new_CTX created when loading the profile then fails, as the constructor
    * returns no object to close. The load failure is the one reported.
    */
   private CtSTLSException freeAfterFailedLoad(CtSTLSException failure)
   {
       try
       {
           close();
       }
       catch (CtSTLSException e)
       {
           // the handle is kept, but no object is returned to retry with
       }
       return failure;
   }


	
    /** *
    * Set a string to specify which kind of algorithm to be used.
    * Plese refert the optiona of the encrytion algorithm to the example shown above
    * 
    * @param   [in] the algorithm to be used
    *                                  
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final void setCipherList(String listString) throws CtSTLSException
    {
        int StlsRet = -1;
        try
        {
            // Pass the string values of the constants above, such as
            // "ECDHE-ECDSA-AES128-GCM-SHA256", not the constant names. getBytes uses the platform
            // default charset and adds no terminator. A null listString throws inside the try and
            // is reported as STLS_TAMPER_ERROR.
            StlsRet = super.getStlsAPIService().setCipherList_CTX(this.StlsContextID[0],listString.getBytes());
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	
        
        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
    }

      /** *
    * Server Name Indication (SNI) is an extension to the Transport Layer Security (TLS) computer networking protocol.
    * It allows a client to indicate which hostname it is attempting to connect to at the start of the handshaking process. 
	* This allows a server to present multiple certificates on the same IP address and TCP port number and hence allows multiple secure (HTTPS) websites to be served off the same IP address 
    * without requiring all those sites to use the same certificate.
    * It is the conceptual equivalent to HTTP/1.1 name-based virtual hosting, but for HTTPS.
    * 
    * @param   [in] the name of the server.
    *                                  
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 

    public final void setUseSNI(byte[] hostName) throws CtSTLSException
    {
        int StlsRet = -1;
        try
        {
            // The host name is forwarded as raw bytes, with no encoding or length check here. A
            // null array is passed on as is.
            StlsRet = super.getStlsAPIService().useSNI_CTX(this.StlsContextID[0],hostName);
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
    }

	
    /** *
    * Set a timeout by TLS 
    * 
    * @param   [in] the timeout value to be set.
    *                                  
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final void setTimeout(int timeout) throws CtSTLSException
    {
        int StlsRet = -1;
        try
        {
            // The value is forwarded unchanged, with no range check here.
            StlsRet = super.getStlsAPIService().setTimeout_CTX(this.StlsContextID[0],timeout);
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
    }

   
    /** *
    * Choose should the local needs to veridy the remote device or not 
    * 
    * @param   [in] verificationMode:STLS_VERIFY_NONE;STLS_VERIFY_PEER
    *                                  
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 

    public final void setVerificationMode(int verificationMode) throws CtSTLSException
    {
        int StlsRet = -1;
        try
        {
            // The mode is not checked against STLS_VERIFY_NONE or STLS_VERIFY_PEER here, so any
            // int is forwarded.
            StlsRet = super.getStlsAPIService().setVerificationMode_CTX(this.StlsContextID[0], verificationMode);
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
    }

		

    /** *
    * Release the context with the TLS
    * 
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 

    @Override
    public final void close() throws CtSTLSException
    {
        int StlsRet = -1;
        try
        {
            // The stored handle is used even when it is already -1, so the service's return code
            // for -1 decides whether a second close throws.
            StlsRet = super.getStlsAPIService().free_CTX(this.StlsContextID[0]);
        }
        catch (Exception e)
        {
             throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);

        // Cleared only after a successful free. If free_CTX fails or throws, the handle is kept
        // and close can be called again.
        this.StlsContextID[0] = -1;
    }

   
  
}
