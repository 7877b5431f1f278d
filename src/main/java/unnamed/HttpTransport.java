/*
 * Sends query-string requests to one base address for RankingClient and returns each reply as raw
 * bytes. open builds the URL, and readResponse drains the reply before closing the stream and
 * connection. Failures become GameException codes: -100 for connecting and -103 for reading. Both
 * methods return null once RankingClient.aborted is set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTransport {

    private String baseUrl;

    public HttpTransport(String baseAddress) {
        baseUrl = baseAddress;
    }

    // Connect to the server
    public final HttpConnection open(String request) throws GameException {
        HttpConnection connection;
       
        System.err.println("Connecting to " + baseUrl);

        try {
        	if (RankingClient.aborted)  return null;
                // The URL is the base address, "?" and the already-encoded query; the third
                // argument asks the platform to raise timeout exceptions.
                connection = (HttpConnection)Connector.open(
                        baseUrl + "?" 
                        + request, Connector.READ_WRITE, true
                );
                return connection;
        }
        catch (IOException err) {
            throw new GameException(
                -100
            );
        }
        catch (Exception err) {
            // Any other exception, such as a malformed URL, maps to the same code.
            throw new GameException(
                -100
            );
        }
    }

    // Open an input stream over an existing connection
    public final InputStream openInputStream(HttpConnection connection)
        throws GameException {
        InputStream inputStream = null;

        try {
            inputStream = connection.openInputStream();
            return inputStream;
        }        
        // Problems reading response from server
        catch (IOException err) {
            throw new GameException(
                -103
            );
        }
    }

    // Read an HTTP response, returning its raw bytes
    public final byte[] readResponse(HttpConnection connection)
            throws GameException {
        InputStream inputStream;
        ByteArrayOutputStream outputStream;
        int currentByte;
        
        // Initialize stuff
        inputStream = null;
        outputStream = null;
        if (RankingClient.aborted)  return null;
        // The stream is opened before the try, so a failure here throws -103 without passing
        // through the finally below.
        inputStream = openInputStream(connection);
        outputStream = new ByteArrayOutputStream();

        try {
            // Reads one byte at a time until end of stream, checking the abort flag after each
            // byte.
            while ((currentByte = inputStream.read()) != -1) {
            	if (RankingClient.aborted)  return null;
                outputStream.write(currentByte);
            }
        }
        // Problems reading response from server
        catch (IOException err) {
            throw new GameException(
                -103
            );
        }
        finally {
            // Cleanup our streams/connection
            try {
                if (inputStream != null)  inputStream.close();
                // Runs on every exit from the try, including an abort return, so the connection is
                // closed then too.
                if (connection  != null)  connection.close();
            }
            // There's nothing we can do about this
            catch (IOException err) { }
        }

        return outputStream.toByteArray();
    }
}
