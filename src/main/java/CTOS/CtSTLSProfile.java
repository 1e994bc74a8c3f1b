package CTOS;

import java.util.Arrays;

/**
* This class stands for the profile of the provision
*/
public final class CtSTLSProfile extends CtSTLSObject
{
    private static final String TAG = "CtSTLSProfile";

    /** This specify that the file with the PEM format */
    public static final int STLS_TYPE_PEM = 0;

    /** Indicate the profile ID */
    protected  int StlsprofileID = -1;


    /**
     * Leaves the ID at -1. Call setProfileID before any method that uses the stored ID.
     */
    public CtSTLSProfile() {

    }

    /** *
    * To occupy the specific profile ID
    * 
    * @param   [in] profileID
    *             [in] exponent The factor of encryption
    *             [in] bits The size of the factor
    *                                  
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */   
    public CtSTLSProfile(int profileID,int exponent, int bits) throws CtSTLSException
    {
        int StlsRet = -1;
        // exponent and bits are forwarded to createProfile unchecked.
        this.StlsprofileID = profileID;
        try
        {
            StlsRet = super.getStlsAPIService().createProfile(profileID, exponent, bits);
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
    }
    
    
    /** *
    * To occupy the specific profile ID
    * 
    * @param   [in] profileID
    *             [in] exponent The factor of encryption
    *             [in] bits The size of the factor
    *                                  
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final void ProfileCreate(int profileID,int exponent, int bits) throws CtSTLSException
    {
        int StlsRet = -1;
        // The ID is stored before createProfile runs, so after a failed call this object still
        // holds the new ID.
        this.StlsprofileID = profileID;
        try
        {
            StlsRet = super.getStlsAPIService().createProfile(profileID, exponent, bits);
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
    }

    
   /** *
    * To de-occupy the specific profile ID
    * 
    * @param   [in] profileID
    *                                  
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final void ProfileDelete(int profileID) throws CtSTLSException
    {
        int StlsRet = -1;

        try
        {
            // Deletes by the argument, not by this object's ID. The stored ID is left unchanged
            // even when it is the one deleted.
            StlsRet = super.getStlsAPIService().deleteProfile(profileID);
        }
        catch (Exception e)
        {
           throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
    }

   /** *
    * To de-occupy the all profile ID
    * 
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final void ProfileDeleteAll()throws CtSTLSException
    {
        int StlsRet = -1;
        try
        {
            StlsRet = super.getStlsAPIService().deleteAllProfile();
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
    }
   /** *
    * To get the current profile list
    * 
    * @return      [out] profile list
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final short[] getProfileList() throws CtSTLSException
    {

        int StlsRet = -1;
        final int counter = 2;
        // The reply is a 2-byte length prefix followed by 2 bytes per ID, so this buffer holds at
        // most 511 IDs ((1024 - 2) / 2).
        byte[] input = new byte[1024];
        
        try
        {
            StlsRet = super.getStlsAPIService().listProfile(counter, input);
        }
        catch (Exception e)
        {
             throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);
        
        byte[] output = parseOutputData(input);
        // An odd payload length drops the last byte, so 5 bytes give 2 entries.
        short[] profileList = new short[output.length/2];
        int index = 0;

        // each entry is a little-endian 16-bit profile ID
        for (int i = 0; i < profileList.length; i++)
        {
            // The high byte is not masked, but the cast to short discards the sign-extended bits.
            // For example, bytes 0x05 and 0x01 give 0x0105 = 261.
            profileList[i] = (short)(output[index + 1] << 8 | (output[index] & 0xff));
            index += 2;
        }
        return profileList;
    }




   /** *
    * It's used for server/client while requesting the certification
    * 
    * @return      [out] CSR
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final byte[] getCSR() throws CtSTLSException
    {
        int StlsRet = -1;
        // The reply includes the 2-byte length prefix, so at most 4094 bytes of PEM data fit.
        byte[] input = new byte[4096];
        try
        {
            StlsRet = super.getStlsAPIService().getProfileCSR(StlsprofileID, input, CtSTLSProfile.STLS_TYPE_PEM);
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }
        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);

        return parseOutputData(input);
    }

   /** *
    * Get the CA certificate of the specific Profile
    * 
    * @return      [out] CA
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final byte[] getCA() throws CtSTLSException
    {

        int StlsRet = -1;
        // After the 2-byte prefix, this 40960-byte buffer leaves room for at most 40958 bytes of
        // PEM data.
        byte[] input = new byte[4096 * 10];
        try
        {
            StlsRet = super.getStlsAPIService().getProfileCA(StlsprofileID, input, CtSTLSProfile.STLS_TYPE_PEM);
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }
        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);

        return parseOutputData(input);

    }

   /** *
    * Get the certificate of the specific Profile
    * 
    * @return      [out] CRT
    * @exception   [out] CtSTLSException: the non-zero return code, or STLS_TAMPER_ERROR when the binder call fails
    */	 
    public final byte[] getCRT() throws CtSTLSException
    {

        int StlsRet = -1;
        byte[] input = new byte[4096 * 10];
        try
        {
            StlsRet = super.getStlsAPIService().getProfileCRT(StlsprofileID, input, CtSTLSProfile.STLS_TYPE_PEM);
	}
	catch (Exception e)
	{
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
            throw new CtSTLSException(StlsRet);

        return parseOutputData(input);
    }

    /**
     * Reads a big-endian 16-bit length from bytes 0 and 1 and returns that many following bytes.
     * For example, 0x01 0x2C gives 300, so data[2] through data[301] are copied. A zero length
     * returns an empty array. Data shorter than 2 bytes throws ArrayIndexOutOfBoundsException.
     * Arrays.copyOfRange pads with zero bytes when the length runs past the end of data.
     */
    protected static byte[] parseOutputData(byte[] data)
    {
        int index = 0;

        // big-endian 16-bit length prefix
        int outLen = ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
        index += 2;

        return Arrays.copyOfRange(data, index, index + outLen);
    }

    public final void setProfileID(int profileID)
    {
        this.StlsprofileID = profileID;
    }

    /** *
     * Public Function: setCA
     * To save the specific CA
     *
     * @param[IN]  ca
     * @exception CtSTLSException
     */	 
    public final void setCA(byte[] ca) throws CtSTLSException
    {
        int StlsRet = -1;
        try
        {
            // Always sent as PEM against the stored ID, so the ID must be set first.
            StlsRet = super.getStlsAPIService().setProfileCA(this.StlsprofileID, ca, CtSTLSProfile.STLS_TYPE_PEM);
        }
        catch (Exception e)
        {
            throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
        }    	

        if(StlsRet != CtSTLSException.STLS_SUCCESS)
        {
            throw new CtSTLSException(StlsRet);
        }
    }


     /** *
     * Public Function: setCRT
     * To save the specific CRT
     *
     * @param[IN]  crt
     * @exception CtSTLSException
     */	 
    public final void setCRT(byte[] crt) throws CtSTLSException
    {
	    int StlsRet = -1;
	    try
	    {
            StlsRet = super.getStlsAPIService().setProfileCRT(this.StlsprofileID, crt, CtSTLSProfile.STLS_TYPE_PEM);
	    }
	    catch (Exception e)
	    {
	        throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
	    }    	
	
	    if(StlsRet != CtSTLSException.STLS_SUCCESS)
	        throw new CtSTLSException(StlsRet);
    }
    
    
    /** *
     * Set the CSR information.
     *
     * @param[IN]  csrInfo
     * @exception CtSTLSException
     */	 
	    public final void setCSRInfo(byte[] csrInfo) throws CtSTLSException
    {
	    int StlsRet = -1;
	    try
	    {
            // Sent against the stored ID, which must be set first.
            StlsRet = super.getStlsAPIService().setProfileCSRInfo(this.StlsprofileID, csrInfo);
	    }
	    catch (Exception e)
	    {
	        throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
	    }    	
	
	    if(StlsRet != CtSTLSException.STLS_SUCCESS)
	        throw new CtSTLSException(StlsRet);
        }

    /** *
     * Public Function: private_encrypt
     * encrypt the plain text by Private key 
     *
     * @param[IN]  data
     * @return byte[] output
     * @exception CtSTLSException
     */	
    public final byte[] private_encrypt(byte[] data) throws CtSTLSException
    {
	    int StlsRet = -1;
	    // After the 2-byte length prefix, at most 4094 bytes of result fit in this buffer.
	    byte[] output = new byte[4096];
	    try
	    {
            StlsRet = super.getStlsAPIService().privateEncrypt(this.StlsprofileID, data, output);
	    }
	    catch (Exception e)
	    {
	        throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
	    }    	
	
	    if(StlsRet != CtSTLSException.STLS_SUCCESS)
	        throw new CtSTLSException(StlsRet);

	    return parseOutputData(output);
    }

    
}
