/*
 * Loads a proportional bitmap font from two resources and draws text by clipping a glyph atlas to
 * one glyph at a time. The first resource is a PNG glyph atlas, with two palette colours
 * optionally replaced. The second is a binary descriptor of per-glyph offsets and sizes. Glyphs
 * sit side by side in one row of the atlas, so a glyph's atlas x is the sum of the widths before
 * it, and characters map to glyphs by subtracting firstChar. The drawing methods advance by width
 * minus one, or by 4 for a space, and stringWidth uses the same rule so aligned text matches what
 * is drawn.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public Image image;
    public byte[] widths;
    public byte[] heights;
    public byte[] xOffsets;
    public byte[] yOffsets;
    public short[] atlasOffsets;
    public int firstChar;
    public int glyphCount;
    public int height;

    /**
     * CRC-32 lookup table shared by all instances; it must be filled by initCrcTable before
     * remapPngPalette runs, which the constructor does on every font load.
     */
    public static long[] crcTable = new long[256];
    /**
     * Each row is a pair of 0xRRGGBB colours; the constructor replaces any palette colour found in
     * row 0 with the colour at the same index in row 1.
     */
    public int[][] paletteColors = {{0xD9DAAE, 0xA9AA70},{0xE9EACE, 0xCFD0A0}};
    public byte[] fontData = null;   

    public BitmapFont(String fileId, int startChar, boolean remapPalette) {
       initCrcTable();
       try {
        firstChar = startChar;
        InputStream is = getClass().getResourceAsStream("/res/" + fileId + ".fnt");
        // The .fnt resource starts with a little-endian 16-bit length followed by that many PNG
        // bytes; a length above 32767 reads as negative, fails the array allocation and lands in
        // the catch below.
        short fntsize = readShort(is);
        fontData = new byte[fntsize];
        new java.io.DataInputStream(is).readFully(fontData);
        // The palette is patched in the raw bytes before decoding, because an Image created from
        // bytes cannot be altered afterwards.
        if (remapPalette) remapPngPalette(fontData, 0, paletteColors[0], paletteColors[1]);
        image = Image.createImage(fontData, 0, fntsize);
        // The PNG buffer is dropped once decoded so only the Image stays in memory.
        fontData=null;
        is.close();
        is = getClass().getResourceAsStream("/res/" + fileId + ".nfo");

        // Skip tagged blocks until the sprite block (tag 21) is found
        for(;;){
           int tag = is.read();
           short blockSize = readShort(is);
           // readShort returns -1 when both bytes hit end of stream, which is how running past the
           // last block is detected.
           if(blockSize==-1) throw new Exception("not found PNG_SPR_TAG");
           if(tag==21){
               // Inside the sprite block one byte is skipped, the next is the line height, and a
               // nested header with tag 30 must follow; its size is read but not used.
               is.read();
               height = is.read();
               tag = is.read();
               blockSize = readShort(is);
               if(tag!=30) throw new Exception("not found descriptor tag");
               break;
           }
          is.skip(blockSize);
        }

        // Four arrays of glyphCount bytes follow, in the order x offsets, y offsets, widths,
        // heights; glyphCount is a single byte, so at most 255 glyphs.
        glyphCount = is.read();
        widths = new byte[glyphCount];
        heights = new byte[glyphCount];
        xOffsets = new byte[glyphCount];
        yOffsets = new byte[glyphCount];
        atlasOffsets = new short[glyphCount];
        is.read(xOffsets);
        is.read(yOffsets);
        is.read(widths);
        is.read(heights);
        int totalWidth = 0;
        for(int i = 0; i < glyphCount; i++){  
            // Prefix sum of widths, e.g. widths 3, 5, 4 give atlas offsets 0, 3, 8.
            atlasOffsets[i] = (short)totalWidth;
            totalWidth += widths[i];
        }
        is.close();
        System.gc(); 
       } catch(Exception ex){System.out.println("font <"+fileId+"> not load: "+ex);}
   }
   
   // When drawing a string at the given (x, y) location, 'x' corresponds to either:
   //   Left edge of string if no justification is specified
   //   Center of string if HCENTER justification flag is set
   //   Right edge of string if RIGHT justification flag is set
   // and 'y' corresponds to either:
   //   Top edge of string if no justification is specified
   //   Bottom edge of string if BOTTOM justification flag is set
   //   Center of string if BASELINE justification flag is set

   public final void drawString(Graphics gfx, String message, int x, int y) {
	  // As we don't support kerning we can treat each character
	  // individually.
	  int length = message.length();
	  for (int i = 0; i < length; i++) {
		// The character must lie between firstChar and firstChar+glyphCount-1, otherwise the
		// arrays are indexed out of range.
		int glyphIndex = message.charAt(i) - firstChar;
		// The clip limits drawing to this glyph's box, and the whole atlas is drawn shifted left
		// by the glyph's atlas offset so only that glyph falls inside it.
		gfx.setClip(x + xOffsets[glyphIndex], y + yOffsets[glyphIndex], widths[glyphIndex], heights[glyphIndex]);
		gfx.drawImage(image, x + xOffsets[glyphIndex] - atlasOffsets[glyphIndex], y + yOffsets[glyphIndex], 0);
                // A space always advances 4 pixels whatever its glyph width; other glyphs overlap
                // the next one by one pixel.
                if (message.charAt(i)==' ') x += 4; else
                x += widths[glyphIndex] - 1;
	  } gfx.setClip(0,0,Layout.screenWidth,Layout.screenHeight);
   }

   public final void drawAligned(Graphics gfx, String message, int x, int y, int justification) {
      int deltaX = 0;
      int deltaY = 0;
      // deltaX and deltaY shift every glyph; e.g. for a string 9 pixels wide, HCENTER gives deltaX
      // = -(9>>1) = -4.
      if ((justification & Graphics.RIGHT) != 0) {
          deltaX = -stringWidth(message);
      } else if ((justification & Graphics.HCENTER) != 0) {
          deltaX = -(stringWidth(message) >> 1);
      }
      // Vertical flags are tested independently of horizontal ones, so RIGHT|BOTTOM shifts on both
      // axes.
      if ((justification & Graphics.BASELINE) != 0) {
          deltaY = -(height >> 1);
      } else if ((justification & Graphics.BOTTOM) != 0) {
          deltaY = -height;
      }
      // As we don't support kerning we can treat each character
	  // individually.
      int length = message.length();
      for (int i = 0; i < length; i++) {
		int glyphIndex = message.charAt(i) - firstChar;
		gfx.setClip(x + xOffsets[glyphIndex] + deltaX, y + yOffsets[glyphIndex] + deltaY, widths[glyphIndex], heights[glyphIndex]);
		gfx.drawImage(image, x + xOffsets[glyphIndex] - atlasOffsets[glyphIndex] + deltaX, y + yOffsets[glyphIndex] + deltaY, 0);
                if (message.charAt(i)==' ') x += 4; else
                x += widths[glyphIndex] - 1;
      }
      // The clip is restored to the full screen so later drawing on the same Graphics is not
      // confined to the last glyph.
      gfx.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
   }

   /**
    * Draws one glyph without returning an advance; the caller positions the next character.
    */
   public final void drawChar(Graphics gfx, char ch, int x, int y) {
     int glyphIndex = ch - firstChar;
     gfx.setClip(x + xOffsets[glyphIndex], y + yOffsets[glyphIndex], widths[glyphIndex], heights[glyphIndex]);
     gfx.drawImage(image, x + xOffsets[glyphIndex] - atlasOffsets[glyphIndex], y + yOffsets[glyphIndex], 0);
     gfx.setClip(0,0,Layout.screenWidth,Layout.screenHeight);
   }

   public final int charWidth(char ch) {
      int glyphIndex = ch - firstChar;
      // Returns the raw glyph width, without the one-pixel overlap or the fixed space advance that
      // stringWidth applies.
      return widths[glyphIndex];
   }

   public final int stringWidth(String message) {
      int width=0;
      // Sums the same advances the drawing loops use, e.g. "AB" with widths 6 and 5 gives 5 + 4 =
      // 9.
      for (int i=message.length()-1; i>=0; i--) {
          if (message.charAt(i)==' ') width+=4; else
          width+=widths[message.charAt(i)-firstChar]-1;
      }
      return width;
   }
   
   private short readShort(InputStream bin) throws Exception {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (short) ((bin.read() | (bin.read() << 8)));
   }      

    // Replaces colours in the PNG palette (PLTE chunk) and recomputes the chunk's CRC32
    public static final void remapPngPalette(byte[] png, int offset, int[] oldCol, int[] newCol){
       int doffset=0, dsize=0, col=0;
       // In the PNG layout the 8-byte signature and 25-byte IHDR chunk end at byte 33, so bytes 33
       // to 36 hold the next chunk's length; only the low three bytes are read, and that chunk is
       // taken to be PLTE without checking its type.
       col= (png[offset+34]&0xff)<<16;
       col+=(png[offset+35]&0xff)<<8;
       col+=(png[offset+36]&0xff);
       // Chunk data starts after the 4-byte length and 4-byte type, at 41, and each palette entry
       // is three bytes, so dsize is the entry count.
       doffset= offset+41;
       dsize= col/3;
       for (int i=0; i<dsize; i++) {
          boolean flag=false;
          col= (png[doffset+i*3]&0xff)<<16;
          col+=(png[doffset+1+i*3]&0xff)<<8;
          col+=(png[doffset+2+i*3]&0xff);
          // oldCol and newCol pair up by index, the first equal entry wins, and oldCol must be at
          // least as long as newCol; unmatched colours stay as they are.
          int len=newCol.length;
          for (int j=0; j<len; j++)
             if ((oldCol[j]==col)) {col=newCol[j];flag=true;break;}
          if (!flag) continue;
          png[doffset+i*3]  =(byte)((col>>16)&0xff);
          png[doffset+1+i*3]=(byte)((col>>8)&0xff);
          png[doffset+2+i*3]=(byte)(col&0xff);
       }
       long crc = 0xffffffffL;
       // The PNG CRC covers the 4-byte chunk type plus the data, hence the start at 37 and the
       // length dsize*3+4; the result is stored big-endian right after the data.
       for (int i=0; i<dsize*3+4; i++)   
          crc=(crcTable[((int)((crc ^ ((long)(png[offset+37+i]&0xff))) & 0xff))] ^ (crc >> 8));
       crc^=0xffffffffL;
       png[doffset+dsize*3]  =(byte)((crc>>24) & 0xff);
       png[doffset+1+dsize*3]=(byte)((crc >>16) & 0xff);
       png[doffset+2+dsize*3]=(byte)((crc >>8) & 0xff);
       png[doffset+3+dsize*3]=(byte)(crc & 0xff);
    }

    /**
     * Fills the reflected CRC-32 table with polynomial 0xEDB88320 as used by PNG; rerunning it
     * rebuilds the same table.
     */
    public static final void initCrcTable(){
       long c;
       for (int n =0; n<256; n++) {
          c = n;
          for (int k = 0; k<8; k++)
             if ((c & 1L)==1L) 
                c=0xedb88320L^(c>>1);
             else
                c>>=1;
          crcTable[n] = c;
       }
    }
}
