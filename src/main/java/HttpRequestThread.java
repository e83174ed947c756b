/*
 * Sends a query string as the body of an HTTP POST on a background thread, then passes the reply
 * text to GameCanvas.instance.setRankingReply. The constructor encodes spaces as underscores and
 * records the Content-Length. run calls fetchResponse, which opens the connection, writes the body
 * built by toUtfBody and reads the reply byte by byte. Any failure, including a status other than
 * 200, yields the text "error" in place of a reply.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Posts the query to the server over HTTP and hands the response text
 * to the main canvas.
 */

public final class HttpRequestThread extends Thread {

	private String query;
	private String contentLength;
	public HttpConnection connection;
	public InputStream input;
	public OutputStream output;

	public HttpRequestThread(String query) {
		// Spaces are sent as underscores.
		this.query = query.replace(' ', '_');
		contentLength = Integer.toString(query.length());
	}

	private static byte[] toUtfBody(String str) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			out.writeUTF(str);
			out.flush();
			bytes.flush();
		} catch (IOException ex) {}

		// strip the two-byte length prefix written by writeUTF
		byte[] utf = bytes.toByteArray();
		// writeUTF prefixes the bytes with a two-byte length, so "ab" gives 4 bytes and the body
		// keeps the last 2.
		byte[] body = new byte[utf.length - 2];

		System.arraycopy(utf, 2, body, 0, utf.length - 2);
		return body;
	}

	private String fetchResponse() {
		connection = null;
		input = null;
		output = null;
		String result = null;

		try {
			connection = (HttpConnection) Connector.open("http://games.example:8080/gamma/req?", Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("Content-Length", contentLength);

			output = connection.openOutputStream();
			byte[] buffer = toUtfBody(query);
			output.write(buffer);
			output.close();

			input = connection.openInputStream();

			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				DataInputStream dataInput = new DataInputStream(input);
				StringBuffer str = new StringBuffer();
				int character;

		        while ((character = dataInput.read()) != -1) {
		        	// Each byte becomes one char, so multi-byte UTF-8 sequences in the reply are
		        	// not combined.
		        	str.append((char)character);
		        }
		        result = str.toString();
			} else {
				// Throwing here sends a non-OK status to the catch block, so the result becomes
				// "error".
				throw new IOException(connection.getResponseMessage());
			}
        } catch (Exception ex) {
            result = "error";
        } finally {
        	// Runs on success and failure alike; output was already closed right after the body
        	// was written.
        	try {
        		if (input != null) {
        			input.close();
        		}

        		if (connection != null) {
        			connection.close();
        		}
        	}
        	catch (IOException ex) {}
        }

		return result;
	}

	public final void run() {
		// fetchResponse returns either the reply or "error", never null, so replace and trim are
		// always safe to call here.
		GameCanvas.instance.setRankingReply(fetchResponse().replace('_', ' ').trim());
	}
}
