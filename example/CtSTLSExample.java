/*
 * Builds the SDK objects in the order each depends on the one before: CtSTLS is initialised, then
 * a profile, a context on that profile, and a session on that context. They are released in
 * reverse order. Every failure, including the end of the server's reply, arrives as a
 * CtSTLSException code. The code for a closed session ends the read loop normally, and any other
 * code stops the program with its code and message.
 */
import CTOS.CtSTLS;
import CTOS.CtSTLSContext;
import CTOS.CtSTLSException;
import CTOS.CtSTLSProfile;
import CTOS.CtSTLSSession;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A caller of the SDK: provisions profile 1, prints its CSR, then fetches "/" from HOST:PORT over
 * TLS 1.2, checking the server against the CA in CA.pem.
 *
 * Usage: CtSTLSExample HOST PORT CA.pem
 */
public class CtSTLSExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3)
        {
            System.err.println("usage: CtSTLSExample HOST PORT CA.pem");
            // Status 2 marks wrong usage, apart from status 1, which the handler below uses for
            // SDK errors.
            System.exit(2);
        }
        // getAddress gives 4 bytes for an IPv4 host and 16 for IPv6, and the setSocket call below
        // picks the IP version from that length.
        byte[] ip = InetAddress.getByName(args[0]).getAddress();
        int port = Integer.parseInt(args[1]);
        byte[] ca = Files.readAllBytes(Path.of(args[2]));
        try
        {
            CtSTLS stls = new CtSTLS();
            stls.init();

            CtSTLSProfile profile = new CtSTLSProfile(1, 65537, 2048);
            profile.setCSRInfo("CN=terminal01,O=Shop,C=TW".getBytes(StandardCharsets.UTF_8));
            // getCSR needs the subject set just before it; the profile tests show that without a
            // subject it fails with STLS_INVALID_PARA.
            System.out.print(new String(profile.getCSR(), StandardCharsets.US_ASCII));
            profile.setCA(ca);

            CtSTLSContext context = new CtSTLSContext(CtSTLSContext.CTX_STLS_METHOD_CLIENT_TLS_V1_2, profile);
            context.setVerificationMode(CtSTLSContext.STLS_VERIFY_PEER);
            CtSTLSSession session = new CtSTLSSession(context);
            // The first argument is the IP version, 4 or 6. The second, 1, is the blocking flag,
            // which the tests pass as 1 or 0.
            session.setSocket(ip.length == 4 ? 4 : 6, 1, ip, port);
            session.connect();
            session.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try
            {
                // Reads until the service reports that the peer closed the connection.
                // STLS_SESSION_IS_CLOSE ends the loop normally, and any other code is rethrown to
                // the outer handler.
                while (true)
                    System.out.print(new String(session.read(), StandardCharsets.UTF_8));
            }
            catch (CtSTLSException e)
            {
                if (e.getErrorCode() != CtSTLSException.STLS_SESSION_IS_CLOSE)
                    throw e;
            }
            session.disconnect();
            session.close();
            context.close();
            // Deleting profile 1 lets the next run create it again; the tests show that creating
            // an existing ID fails with STLS_PROFILE_NOT_OWNER.
            profile.ProfileDelete(1);
            stls.cleanup();
        }
        catch (CtSTLSException e)
        {
            System.err.println("CtSTLSException " + e.getErrorCode() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
