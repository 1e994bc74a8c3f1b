package CTOS;

    /**
    * This class stands for the SDK of provisioning 
    * */
public final class CtSTLS extends CtSTLSObject
{
    private static final String TAG = "CtSTLS";

    /** *
    * This function must be called before calling any other functions to initial this CtSTLSObject.
    * 
    * @exception   [out]CtSTLSException:STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final void init() throws CtSTLSException
    {
	try
	{
            // The version lookup runs before the service init, and its result is discarded. Any
            // exception from either call, not only a binder failure, is reported as
            // STLS_TAMPER_ERROR.
            super.getjarVersion();
            super.getStlsAPIService().init();
        }
        catch (Exception e)
    	{
	    throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    		
    }

    /** *
    * This function must be called to release the resouces while using CtSTLSObject
    * 
    * @exception   [out]CtSTLSException:STLS_TAMPER_ERROR when the binder call fails
    */
    public final void cleanup() throws CtSTLSException
    {
	try
	{
            // Any exception thrown here is reported as STLS_TAMPER_ERROR.
            super.getStlsAPIService().cleanup();
	}
	catch (Exception e)
	{
	    throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
	}    		
    }	

}
