/*
 * Splits a byte response into key and value strings, decoded in the given encoding or the platform
 * default, and wraps them in a ResponseData; null input gives an empty one. An '=' ends the
 * current key and a CRLF stores the bytes collected since as its value.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public final class PropertyParser
{
	private static final byte[] lineEnd = "\r\n".getBytes();

	public static final ResponseData parse(byte[] input, String encoding)
	{
		if(input == null) return new ResponseData();
		Hashtable table = new Hashtable();
		int i;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String key = "";
		byte[] t = null;
		// Stops one byte early so that input[i + 1] stays in range. The final byte is never
		// collected, so only values followed by CRLF are stored.
		for(i = 0; i < input.length - 1; i++)
		{
			// Every '=' starts a new key, so "a=b=c\r\n" stores "c" under "b".
			if(input[i] == '=')
			{
				t = baos.toByteArray();
				baos.reset();
				try { key = new String(t, encoding); } catch (java.io.UnsupportedEncodingException e) { key = new String(t); }
				System.err.println( "Parser: found key: " + key);
				continue;
			}

			if(input[i] == lineEnd[0] && input[i + 1] == lineEnd[1])
			{
				// An empty line clears the key and stores nothing.
				if(baos.size() == 0) { i++; key = ""; continue; }
				t = baos.toByteArray();
				baos.reset();
				String s;
				try { s = new String(t, encoding); } catch (java.io.UnsupportedEncodingException e) { s = new String(t); }
				System.err.println("Parser: found value: " + s);
				i++;
				table.put(key, s);
				key = "";
				continue;
			}

			baos.write(input[i]);
		}
		return new ResponseData(table);
	}
}
