/*
 * Loads numbered strings from a binary resource into static arrays, then serves lookups, '%'
 * substitution and wrapping to a pixel width. The resource holds a string count, the highest
 * index, then that many index and modified-UTF-8 pairs, so indexes can be sparse. Because the
 * fields are static, each new StringTable replaces the strings that every instance returns, and
 * both wrap methods share one 100-slot line buffer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
	public static int stringCount;
	public static int maxIndex;
	public static String[] strings;

	/**
	 * Scratch lines for the wrap methods; text that wraps to more than 100 lines overflows it.
	 */
	public static String[] wordBuffer = new String[100];

	public StringTable(String path)
	{
		try
		{
			load(getClass().getResourceAsStream(path));
			System.gc();
			System.out.println("Done.");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void load(InputStream is)
		throws IOException
	{
		try
		{
			DataInputStream in = new DataInputStream(is);

			stringCount = in.readShort();

			maxIndex = in.readShort();

			// Slots whose index never appears stay null, and getString returns that null. An index
			// above maxIndex makes the store throw, which surfaces as the IOException below.
			strings = new String[maxIndex + 1];

			for(int i = 0; i < stringCount; i++)
			{
				int idx = in.readShort();
				strings[idx] = in.readUTF();
			}
			
			in.close();
			in = null;
		}
		catch(Exception e)
		{
			throw new IOException("not strings load: " + e);
		}
	}

	public final String getString(int idx)
	{
		if(idx < 0 || idx > maxIndex) return "";
		return strings[idx];
	}

	public final String[] getStrings(int idx, int count)
	{
		String[] ret = new String[count];
		for(int i = 0; i < count; i++)
		{
			ret[i] = getString(idx + i);
		}
		return ret;
	}

	public final String[] wrapText(int idx, BitmapFont myFont, int maxWidth)
	{
		String sx = getString(idx);
		int lineCounter = 0;
		String word = "";
		String line = "";
		// A word gathers characters through its trailing space. At each space or newline the word
		// joins the line unless the two together exceed maxWidth; in that case the line is emitted
		// and the word starts the next one. With 5 px per character and maxWidth 50, "aaaa bbbb
		// cccc" wraps to "aaaa bbbb " and "cccc".
		for(int i = 0; i < sx.length(); i++)
		{
			char c = sx.charAt(i);
			if(c != '\n') word += c;

			if(c == ' ' || c == '\n')
			{
				if(myFont.stringWidth(word) + myFont.stringWidth(line) > maxWidth)
				{
					// A word wider than maxWidth is never split; if the line is still empty, an
					// empty line is emitted before it.
					wordBuffer[lineCounter] = line;
					lineCounter++;
					line = word;
					word = "";
				}
				else
				{
					line += word;
					word = "";
				}
			}

			if(c == '\n')
			{
				wordBuffer[lineCounter] = line;
				lineCounter++;
				line = "";
			}
		}

		// The trailing word gets the same width test. The last line is then always emitted, so the
		// result has at least one line, even for "".
		if(myFont.stringWidth(word) + myFont.stringWidth(line) > maxWidth)
		{
			wordBuffer[lineCounter] = line;
			lineCounter++;
			line = word;
		}
		else line += word;

		wordBuffer[lineCounter] = line;
		lineCounter++;

		String[] r = new String[lineCounter];
		for(int i = 0; i < lineCounter; i++)
		{
			r[i] = wordBuffer[i];
			wordBuffer[i] = null;
		}
		System.gc();
		return r;
	}

	public final String[] wrapFormatted(int idx, Object[] args, BitmapFont myFont, int maxWidth)
	{
		// Wraps exactly like wrapText, but on the text after '%' substitution.
		String sx = getFormatted(idx, args);
		int lineCounter = 0;
		String word = "";
		String line = "";
		for(int i = 0; i < sx.length(); i++)
		{
			char c = sx.charAt(i);
			if(c != '\n') word += c;

			if(c == ' ' || c == '\n')
			{
				if(myFont.stringWidth(word) + myFont.stringWidth(line) > maxWidth)
				{
					wordBuffer[lineCounter] = line;
					lineCounter++;
					line = word;
					word = "";
				}
				else
				{
					line += word;
					word = "";
				}
			}

			if(c == '\n')
			{
				wordBuffer[lineCounter] = line;
				lineCounter++;
				line = "";
			}
		}

		if(myFont.stringWidth(word) + myFont.stringWidth(line) > maxWidth)
		{
			wordBuffer[lineCounter] = line;
			lineCounter++;
			line = word;
		}
		else line += word;

		wordBuffer[lineCounter] = line;
		lineCounter++;

		String[] r = new String[lineCounter];
		for(int i = 0; i < lineCounter; i++)
		{
			r[i] = wordBuffer[i];
			wordBuffer[i] = null;
		}
		System.gc();
		return r;
	}

	public final String getFormatted(int idx, Object[] args)
	{
		return format(getString(idx), args);
	}

	/**
	 * Only the '%' itself is replaced, and the character after it stays: "x%sy" with argument 5
	 * gives "x5sy". "%%" gives one '%' and uses no argument. Every other '%', including a final
	 * one, takes the next argument, so args needs one entry for each.
	 */
	public final String format(String format, Object[] args)
	{
		String ret = "";
		int lastPos = 0;
		int argPos = 0;
		int len = format.length();
		for(int i = 0; i < len; i++)
		{
			if(format.charAt(i) == '%')
			{
				i++;
				// Append previous chars
				ret += format.substring(lastPos, i - 1);
				lastPos = i;
				if(i >= len || (format.charAt(i) != '%'))
				{
					ret += args[argPos].toString();
					argPos++;
				}
			}
		}
		ret += format.substring(lastPos);
		return ret;
	}
}
