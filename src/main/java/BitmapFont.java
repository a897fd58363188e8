/*
 * Loads a glyph atlas image and a metrics stream, measures text in pixels, draws it through a clip
 * set for each glyph, and splits it into wrapped lines. load merges two sorted character lists
 * into one ascending code table. Each entry points either at an atlas glyph (positive index) or at
 * a spacing-only entry (negative index). glyphIndex looks codes up in that table, and charWidth,
 * drawCharsClipped and wrap all rely on this encoding. Codes 1 and 2 are handled before lookup as
 * zero-width and one-pixel spacers, both when measuring and when drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    /**
     * Distance from the top of a line to the baseline; drawCharsClipped subtracts it for baseline
     * alignment.
     */
    private int baseline;
    private int height;
    /**
     * Extra advance added after every atlas glyph, read as a signed byte.
     */
    private int spacing;
    private Sprite image;
    private int numChars;
    /**
     * Ascending merged character codes, parallel to charIndexes.
     */
    private int charCodes[];
    /**
     * Encoded lookup result for each code: k+1 for atlas glyph k and -(k+1) for spacing-only entry
     * k, which leaves 0 free to mean absent.
     */
    private int charIndexes[];
    /**
     * Top-left corner of each atlas glyph inside the atlas image.
     */
    private short x[];
    private short y[];
    private byte width[];
    private byte glyphHeight[];
    private byte xOfs[];
    private byte yOfs[];
    private byte glyphSpacing[];
    private byte packSpacing[];
    /**
     * Advance in pixels of each spacing-only entry, used without the extra font spacing.
     */
    private byte packWidth[];

    static
    {
        "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc".toCharArray();
    }

    /**
     * Stream layout: four skipped bytes, baseline, line height, signed spacing, one skipped byte
     * and two unsigned-short counts. Then come a UTF string of atlas codes with an 8-byte record
     * per atlas glyph, and a UTF string of spacing-only codes with a 2-byte record each.
     * Exceptions are caught and dropped, so a failed read leaves only the fields assigned up to
     * that point.
     */
    private void load(int resId1, int resId2)
    {
        try
        {
            image = new Sprite(ResourceUtil.loadResource(resId1));
            DataInputStream is = new DataInputStream(Strings.openStream(resId2));
            is.readUnsignedByte();
            is.readUnsignedByte();
            is.readUnsignedByte();
            is.readUnsignedByte();
            baseline = is.readUnsignedByte();
            height = is.readUnsignedByte();
            spacing = is.readByte();
            is.readByte();
            int nISO = is.readUnsignedShort();
            int nText = is.readUnsignedShort();
            numChars = nISO + nText;
            charCodes = new int[numChars];
            charIndexes = new int[numChars];
            x = new short[nISO];
            y = new short[nISO];
            width = new byte[nISO];
            glyphHeight = new byte[nISO];
            xOfs = new byte[nISO];
            yOfs = new byte[nISO];
            glyphSpacing = new byte[nISO];
            packSpacing = new byte[nText];
            packWidth = new byte[nText];
            // The merge below needs both code strings sorted ascending and at least as long as
            // their counts; otherwise indexing throws and the catch ends loading.
            char isoCharCodes[] = is.readUTF().toCharArray();
            for(int i = 0; i < nISO; i++)
            {
                x[i] = is.readShort();
                y[i] = is.readShort();
                width[i] = is.readByte();
                glyphHeight[i] = is.readByte();
                xOfs[i] = is.readByte();
                yOfs[i] = is.readByte();
                glyphSpacing[i] = is.readByte();
                // The eighth byte of each glyph record is read only to stay aligned with the
                // stream.
                is.readByte();
            }

            char textCharCodes[] = is.readUTF().toCharArray();
            for(int i = 0; i < nText; i++)
            {
                packSpacing[i] = is.readByte();
                packWidth[i] = is.readByte();
            }

            is.close();
            int im = 0;
            int isoIndex = 0;
            int it = 0;
            // Two-way merge: the atlas code is taken while it is smaller than the current
            // spacing-only code or the spacing list is used up. Example: atlas "AC" and spacing
            // "B" give codes A, B, C with indexes 1, -1, 2.
            while(im < numChars) 
            {
                if(it == nText || (isoIndex < nISO && isoCharCodes[isoIndex] < textCharCodes[it]))
                {
                    charIndexes[im] = isoIndex + 1;
                    charCodes[im++] = isoCharCodes[isoIndex++];
                } else
                {
                    charIndexes[im] = -it - 1;
                    charCodes[im++] = textCharCodes[it++];
                }
            }
        }
        catch(Exception e) { }
    }

    /**
     * Returns the encoded index from charIndexes, or 0 when the search result is negative; callers
     * treat 0 as a character with no width and nothing to draw.
     */
    private int glyphIndex(char c)
    {
        int i = RandomUtil.binarySearch(charCodes, c, -1, numChars - 1);
        if(i >= 0)
            return charIndexes[i];
        else
            return 0;
    }

    /**
     * The long packs two resource ids: the high 32 bits name the atlas image and the low 32 bits
     * the metrics stream, so (5L << 32) | 7 loads image 5 and stream 7.
     */
    public BitmapFont(long resId)
    {
        load((int)(resId >>> 32), (int)resId);
    }

    public final int getHeight()
    {
        return height;
    }

    public final int stringWidth(String s)
    {
        int result = 0;
        // A null string measures as 0.
        if(s != null)
        {
            int n = s.length();
            for(int i = 0; i < n; i++)
                result += charWidth(s.charAt(i));

        }
        return result;
    }

    /**
     * Atlas glyphs advance by their own spacing plus the font spacing, spacing-only entries by
     * packWidth alone, and unknown characters by 0. drawCharsClipped advances x by the same
     * amounts, so measured and drawn widths agree.
     */
    public final int charWidth(char ch)
    {
        int result = 0;
        switch(ch)
        {
        case 1:
            result = 0;
            break;

        case 2:
            result = 1;
            break;

        default:
            int i;
            if((i = glyphIndex(ch)) > 0)
                result = glyphSpacing[i - 1] + spacing;
            else
            if(i < 0)
                result = packWidth[-1 - i];
            break;
        }
        return result;
    }

    public final int charsWidth(char ch[], int i, int n)
    {
        int width = 0;
        // n is a count and is turned into an end index here, so ch must hold at least i + n
        // elements.
        n += i;
        while(i < n) 
            width += charWidth(ch[i++]);
        return width;
    }

    public final int measure(char text[])
    {
        return charsWidth(text, 0, text.length);
    }

    public final void drawString(Graphics g, String text, int x, int y)
    {
        // Alignment 33 combines bit 1, which centres horizontally, with bit 32, which treats y as
        // the bottom of the line box.
        drawCharsClipped(g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 33);
    }

    public final void drawChars(Graphics g, char text[], int x, int y, int alignment)
    {
        drawCharsClipped(g, text, 0, text.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), alignment);
    }

    /**
     * For horizontal alignment, bit 1 centres and otherwise bit 8 right-aligns. For vertical
     * alignment, bit 32 sets the bottom, else bit 64 the baseline, else bit 2 the middle. With
     * none of these bits set, x and y are the top-left corner. The clip rectangle passed in bounds
     * every glyph; a negative clipW or clipH leaves the right or bottom side open.
     */
    public final void drawCharsClipped(Graphics g, char text[], int ofs, int n, int x, int y,
        int clipX0, int clipY0, int clipW, int clipH, int alignment)
    {
        // The clip is pushed before the loop changes it for each glyph and popped after the try,
        // so the caller's clip comes back even when drawing throws an Exception.
        ClipStack.pushClip(g);
        try
        {
            int tsx = charsWidth(text, ofs, n);
            // Example: a 41-pixel string with bit 1 starts 20 pixels left of x.
            if((alignment & 1) != 0)
                x -= tsx >> 1;
            else
            if((alignment & 8) != 0)
                x -= tsx;

            if((alignment & 32) != 0)
                y -= height;
            else
            if((alignment & 64) != 0)
                y -= baseline;
            else
            if((alignment & 2) > 0)
                y -= height >> 1;

            for(n += ofs; ofs < n; ofs++)
            {
                switch(text[ofs])
                {
                case 1:
                    break;

                case 2:
                    x++;
                    break;

                default:
                    int i;
                    if((i = glyphIndex(text[ofs])) > 0)
                    {
                        i--;
                        int w = width[i];
                        int h = glyphHeight[i];
                        int ofsX = xOfs[i];
                        int ofsY = yOfs[i];
                        int chsx = glyphSpacing[i];
                        // The glyph's box on screen is intersected with the clip rectangle.
                        // Example: lft 10, w 8, clipX0 0 and clipW 14 give l 10 and r 14, so 4
                        // columns are drawn.
                        int lft = x + ofsX;
                        int top = y + ofsY;
                        int l = Math.max(lft, clipX0);
                        int u = Math.max(top, clipY0);
                        int r = clipW >= 0 ? Math.min(lft + w, clipX0 + clipW) : lft + w;
                        int dn = clipH >= 0 ? Math.min(top + h, clipY0 + clipH) : top + h;
                        w = r - l;
                        h = dn - u;
                        if(w > 0 && h > 0)
                        {
                            g.setClip(l, u, w, h);
                            // The whole atlas is placed so that this glyph's atlas cell lands on
                            // its screen box; the clip set just above hides every other glyph.
                            image.draw(g, (x + xOfs[i]) - this.x[i], (y + yOfs[i]) - this.y[i]);
                        }
                        // The pen still advances when a glyph is fully clipped, so later glyphs
                        // keep their places.
                        x += chsx + spacing;
                    } else
                    if(i < 0)
                        x += packWidth[-1 - i];
                    break;
                }
            }

        }
        catch(Exception e) { }
        ClipStack.popClip(g);
    }

    /**
     * Returns four arrays: the text's chars, then for each line its start offset, length and pixel
     * width. Each of these is stored as a char, so values must stay below 65536. A line ends at a
     * newline, or when the current character brings the width to w or more.
     */
    public final char[][] wrap(String text, int w)
    {
        int len = text.length();
        int xW = 0;
        int i0 = 0;
        int i1 = 0;
        StringBuffer linesBegin = new StringBuffer(200);
        StringBuffer linesLen = new StringBuffer(200);
        StringBuffer linesWidth = new StringBuffer(200);
        char chars[] = text.toCharArray();
        for(int i = 0; i < len;)
        {
            char ch = chars[i];
            switch(ch)
            {
            // Codes 3, 11 and 12 are dropped at the start of a line. Elsewhere they fall through
            // and, like a space, mark the latest break point i1.
            case 3: // '\003'
            case 11: // '\013'
            case 12: // '\f'
                if(xW == 0)
                {
                    i++;
                    continue;
                }
                // fall through

            case 32: // ' '
                i1 = i;
                break;

            // A newline closes the line without counting itself, and the next line starts right
            // after it.
            case 10: // '\n'
                linesBegin.append((char)i0);
                linesLen.append((char)(i - i0));
                linesWidth.append((char)xW);
                xW = 0;
                i++;
                i0 = i1 = i;
                continue;
            }
            int lastW = xW;
            xW += charWidth(ch);
            if(xW >= w)
            {
                linesBegin.append((char)i0);
                linesWidth.append((char)lastW);
                // With no break point on this line, the line is cut before the current character,
                // which then starts the new line.
                if(i0 == i1)
                {
                    linesLen.append((char)(i - i0));
                    i1 = i;
                    xW = charWidth(ch);
                } else
                {
                    linesLen.append((char)(i1 - i0));
                    if(chars[i1] == 32)
                        i1++;
                    xW = charsWidth(chars, i1, (i + 1) - i1);
                }
                i0 = i1;
            }
            i++;
        }

        // The remaining characters form the last line; a text ending in a newline adds no empty
        // line.
        if(len - i0 > 0)
        {
            linesBegin.append((char)i0);
            linesLen.append((char)(len - i0));
            linesWidth.append((char)charsWidth(chars, i0, len - i0));
        }
        char result[][] = new char[4][];
        result[0] = chars;
        result[1] = linesBegin.toString().toCharArray();
        result[2] = linesLen.toString().toCharArray();
        result[3] = linesWidth.toString().toCharArray();
        return result;
    }

}
