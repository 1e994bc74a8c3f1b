/*
 * Base of the SDK classes. It gives every subclass one process-wide service instance, found on
 * first use, and big-endian packers that turn ints into the byte fields passed to that service.
 */
package CTOS;

import java.util.ServiceLoader;

/**
* The base class of the SDK: it reaches the terminal's STLS service and packs the values sent to it.
*/
public abstract class CtSTLSObject
{
    private static final String TAG = "CtSTLSObject";

    /** The version of this SDK. */
    private static final String JAR_VERSION = "1.0.0";

    /** The process's one service, found at the first call and kept. */
    private static IStlsAPIService StlsAPIService;

    /** *
    * Get the terminal's STLS service, registered through java.util.ServiceLoader.
    *
    * @return      [out] the service
    * @exception   [out] java.util.NoSuchElementException when no service is registered
    */
    protected final IStlsAPIService getStlsAPIService()
    {
        // Locking on the class means concurrent first calls perform the lookup only once. Later
        // calls just return the cached instance.
        synchronized (CtSTLSObject.class)
        {
            if (StlsAPIService == null)
                StlsAPIService = ServiceLoader.load(IStlsAPIService.class).findFirst().orElseThrow();
            return StlsAPIService;
        }
    }

    /** *
    * Get the version of this SDK.
    *
    * @return      [out] the version string
    */
    protected final String getjarVersion()
    {
        return JAR_VERSION;
    }

    /** Pack the low 8 bits of value into 1 byte. */
    protected static byte[] toBYTE(int value)
    {
        return new byte[] { (byte) value };
    }

    /** Pack the low 16 bits of value into 2 bytes, big-endian. */
    protected static byte[] toByteArray_USHORT(int value)
    {
        // Example: 8080 (0x1F90) packs to {0x1F, 0x90}; bits above the low 16 are dropped.
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    /** Pack value into 4 bytes, big-endian. */
    protected static byte[] toByteArray_UINT(int value)
    {
        // Negative values keep their two's-complement bits, so -1 gives four 0xFF bytes.
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
