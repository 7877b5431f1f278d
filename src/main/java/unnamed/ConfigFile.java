/*
 * Reads a key=value text resource from /res/ into a hashtable once, in the constructor, and the
 * getters then read that table. Lines end at a carriage return, and any read error, including end
 * of stream, ends the loop. An unreadable file leaves the table empty. getString falls back to the
 * key itself and getInt to the caller's default.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ConfigFile
{
	private Hashtable p = null;

	public ConfigFile(String fileName)
	{
		p = new Hashtable();

		try
		{
			DataInputStream l_mbStream = new DataInputStream(getClass().getResourceAsStream("/res/" + fileName));
			boolean fileEnd = false;
			while (!fileEnd)
			{
				StringBuffer l_bufLine = new StringBuffer();
				int l_pos = 0;
				int l_delimiterPos = -1;

				try
				{
					byte l_readByte;

					while ((l_readByte = l_mbStream.readByte()) != '\r')
					{
						// the last '=' on the line splits key and value
						if (l_readByte == '=')
						{
							l_delimiterPos = l_pos;
						}
						l_bufLine.append((char) (l_readByte & 0xFF));
						l_pos++;
					}

					// Drops the byte after '\r' without checking it, so lines are expected to end
					// in CRLF.
					l_readByte = l_mbStream.readByte();
					
					if (l_delimiterPos == -1)
					{
						System.out.println("Delimiter not found in '" + fileName + "'");
						// A line without '=' is stored under the key "" with its first character
						// cut off: "abc" gives the value "bc".
						l_delimiterPos = 0;
					}
				}
				catch (Exception e)
				{
					fileEnd = true;
				}

				// Still runs after the catch, so a last line that hits end of stream before '\r'
				// is stored; the delimiter check above was skipped for it, hence the -1 test next.
				if (l_bufLine.length() > 0)
				{
					String l_resource = l_bufLine.toString();
					if (l_delimiterPos == -1) l_delimiterPos = 0;
					
					// Splits at the last '=': "a=b=c" gives key "a=b" and value "c". A repeated
					// key replaces the earlier value.
					p.put(l_resource.substring(0, l_delimiterPos), l_resource.substring(l_delimiterPos + 1));
				}
			}

			try
			{
				l_mbStream.close();
				l_mbStream = null;
				System.gc();
			}
			catch (IOException ioe)
			{
				System.out.println("Can't close file: '" + fileName + "': " + ioe);
			}

		}
		catch (Exception e)
		{
			System.out.println("Can't open file '" + fileName + "': " + e);
		}
	}

	public final String getString(String key)
	{
		String v = (String) p.get(key);
		if(v == null) return key;
		else return v;
	}

	/**
	 * Returns defaultValue when the key is missing or the value is not a decimal integer.
	 */
	public final int getInt(String key, int defaultValue)
	{
		String v = (String) p.get(key);
		if(v == null) return defaultValue;
		int ret;
		try
		{
			ret = Integer.parseInt(v);
		}
		catch(Exception e)
		{
			ret = defaultValue;
		}
		return ret;
	}
}
