package CTOS;

/**
* This class reflects the error code and status
*/
public class CtSTLSException extends Exception
{
    private static final String TAG = "CtSTLSException";
   
    /** There is no error while using provisioning jni. */
    public static final int STLS_SUCCESS = 0;

    /**
     * Error codes lie between 12033 and 12287, and only 0 means success. Every wrapper compares
     * the service return against STLS_SUCCESS and throws any other value unchanged.
     */
    public static final int STLS_INVALID_PARA = 12033;
    /** Generic failure. */
    public static final int STLS_FAILURE = 12034;

    /** Null point exception occurs. */
    public static final int STLS_NULL_POINTER = 12035;

    /** The embedded system doesn't have enough memory left. */
    public static final int STLS_NO_MEM = 12036;

    /** Failed at generating the request and the storage of the certificate and key reaches the limit. */
    public static final int STLS_REACHES_LIMIT = 12037;

    /** As the specified file type is incorrect. */
    public static final int STLS_BAD_FILETYPE = 12064;

    /** Indicate the File is incorrect. */
    public static final int STLS_BAD_FILE = 12065;

    /** The layer STLMALLOC failed to allocate memory. */
    public static final int STLS_MEMORY_E = 12066;

    /** Parsing error. */
    public static final int STLS_ASN_INPUT_E = 12067;

    /** Indicate the path is incorrect. */
    public static final int STLS_BAD_PATH_ERROR = 12068;

    /** Need the password by using PEM format while getting the private key, but the local didn't input it. */
    public static final int STLS_NO_PASSWORD = 12069;

    /** While generating the request, the file and corresponding folder are creating fail. */
    public static final int STLS_CREATE_FAIL = 12070;

    /** While generating the request, the file is reading fail. */
    public static final int STLS_READ_FAIL = 12071;

    /** While generating the request, the file is writing fail. */    
    public static final int STLS_WRITE_FAIL = 12072;

    public static final int STLS_SESSION_IS_CLOSE = 12073;


    /** CYASSL can't loading success. */
    public static final int STLS_CYASSL_LOADING_FAIL = 12080;

    /** CTX can't get CYASSL successfully in order to performing SSL action. */
    public static final int STLS_GET_CYASSL_FAIL = 12081;

    /** CTX can't guarantee it's the owner of the CYASSL. */
    public static final int STLS_CTX_NOT_OWNER = 12082;

    /** CTX hasn't been initialized or atomic action is failing. */
    public static final int STLS_CTX_NOT_READY = 12083;

    /** CTX is broken for some reasonss. */
    public static final int STLS_CTX_INVALID = 12084;

    /** SES can't guarantee it's the owner of the CTX. */
    public static final int STLS_SES_NOT_OWNER = 12085;

    /** SES hasn't been initialized or atomic action is failing. */
    public static final int STLS_SES_NOT_READY = 12086;

    /** SES is broken for some reasonss. */
    public static final int STLS_SES_INVALID = 12087;

    /** Current user can't own this specific identify. */
    public static final int STLS_PROFILE_NOT_OWNER = 12224;

    /** System resources is lack. */
    public static final int STLS_PROFILE_SYSTEM_ERROR = 12225;

    /** Indicate the profile ID doesn't exist. */
    public static final int STLS_PROFILE_NOT_EXIST = 12226;

    /** Indicate this profile ID is over range. */
    public static final int STLS_PROFILE_ID_INVALID = 12227;

    /** Indicate the CA certificate is corrupted. */
    public static final int STLS_PROFILE_CA_CRT_NOT_FOUND = 12228;

    /** Indicate the self certificate is corrupted. */
    public static final int STLS_PROFILE_DEV_CRT_NOT_FOUND = 12229;

    /** Indicate the system fail to load the private key. */
    public static final int STLS_PROFILE_LOAD_PRIV_KEY_FAIL = 12230;

    public static final int STLS_CREATE_SOCKET_FAIL = 12231;


    /** Indicate the path specified by the system is not available. */
    public static final int STLS_ERR_PATH_ILLEGAL = 12266;

    /** This instruction is unsupported in this system. */
    public static final int STLS_ERR_UNSUPPORTED = 12267;

    /** *
     * ftok fail, means this system doesn't have this file, or path is error.
     */
    public static final int STLS_ERR_FTOK_FAIL = 12268;

    /** it seems like this system didn't release shm yet and this will cause shmget failed */
    public static final int STLS_ERR_SHMGET_FAIL = 12269;

    /**there is not share mem slot available */
    public static final int STLS_ERR_SHMAT_FAIL = 12270;

    /** create stlsridge fail */
    public static final int STLS_ERR_IPC_FAIL = 12271;

    /** It occrus when there is no way to derterminiate what error happens. You could indicate as an fallback error. */
    public static final int STLS_UNDEFINED_ERROR = 12282;

     /** It occurs when binder is incorrect or tamper. */
    public static final int STLS_TAMPER_ERROR = 12287;
   
    /**
     * This stays null unless the two-argument constructor set it or the code was
     * STLS_UNDEFINED_ERROR.
     */
    private String   status;
    private int errorCode;
    /** *
    * Construct provisioning exception to describe the state returned by SR
    * 
    * @param   rc the returned error code
    */	
    public CtSTLSException(int rc)
    {
      
        // Only STLS_UNDEFINED_ERROR gets a message here. For any other code, status stays null, so
        // getMessage and toString both return null, and string concatenation prints "null".
        // Callers should branch on getErrorCode, not on the message.
        errorCode = rc;

        switch (rc)
        {
          case STLS_UNDEFINED_ERROR:   
              status = "SSL Fail";
              break;
          default:
              break;
        }
    }

     /**
      * The wrappers use this for STLS_TAMPER_ERROR with a fixed text. msg is stored as given, even
      * if it is null.
      */
     public CtSTLSException(int rc, String msg)
     {
      
        errorCode = rc;
        status = msg;

     }

    /** *
    * Return the error message.
    * 
    * @return status
    */	
    @Override
    public  String getMessage()
    {
        return status;
    }
    
    /** *
    * Return the error message.
    * 
    * @return status
    */	
    @Override
    public String toString()
    {
        // This returns null, not the class name, when no message was set.
        return  status;
    }
    
    /** *
    * Return the error code.
    * 
    * @return errorCode
    */
    public int getErrorCode()
    {
        return errorCode;
    }
        
}
