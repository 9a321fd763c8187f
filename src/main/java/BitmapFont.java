import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is used to draw a bitmapped font.
 */
public final class BitmapFont {
    private static final byte[] nibbleTable = new byte[256];

    /**
     * The font character widths.
     */
    private int[] charWidths;

    private static final int[] crcTable = new int[256];

    /**
     * The font characters.
     */
    private char[] chars;

    /**
     * The indexes of the first chars in the image.
     */
    private int[] charOffsets;

    /**
     * The height of the loaded image.
     */
    private int imageHeight;

    /**
     * The image with the glyphs.
     */
    private Image image;

    /**
     * The mode in which the font is drawn. 0: Not a bitmapped font. 1: Font is a
     * single bitmapped char. 2: Font has multiple char glyphs in a single
     * bitmap.
     */
    private int mode;

    /**
     * The space in pixels between different chars.
     */
    private int letterSpacing;

	private int spaceWidth;
    
    // Builds the CRC-32 and nibble lookup tables.
    static {
        int n, c;
        int k;

        for (n = 0; n < 256; ++n) {
            c = n;

            for (k = 8; --k >= 0;) { // => Shift_reg from 8 upto 1
                if ((c & 1) != 0) { // => if (c AND 0x00000001) /* feedback tap for bit 0 (xor) */
                    c = 0xedb88320 ^ (c >>> 1); /* merge bit 1 into bit0, bits 0-31 have now shifted 1 to the right */
                } else {
                    c >>>= 1; /* no feedback, shift bits 0-31 once to the right */
                }
            }

            crcTable[n] = c;
        }

        for (int i = 0; i < nibbleTable.length; i++) {
            // Each entry holds the low four bits of its index moved into the high four bits, e.g.
            // index 0x3A gives 0xA0.
            nibbleTable[i] = (byte) ((i % 16) << 4);
        }
    }

    /**
     * Creates a new object of this class.
     * 
     * @param image
     *            the image glyphs.
     */
    public BitmapFont(Image image, char[] chars, int[] charSizes) {
    	// Letter spacing is fixed at 3 pixels. The chars and widths must be listed in the order
    	// the glyphs appear in the image.
    	load(image, charSizes, chars, 3);
    }

    /**
     * Loads a font spritesheet.
     * 
     * @param img
     *            the image spritesheet.
     * @param charSizes
     *            an array of character widths.
     */
    private void load(Image img, int[] charSizes, char[] charset, int letterSpace) {
        // The width and char arrays are copied, so later changes to the caller's arrays do not
        // affect this font.
        this.image = img;
        this.imageHeight = img.getHeight();
        this.charWidths = new int[charSizes.length];
        for (int i = 0; i < charSizes.length; i++) {
            charWidths[i] = charSizes[i];
        }
        this.chars = new char[charset.length];
        for (int i = 0; i < charset.length; i++) {
            chars[i] = charset[i];
        }
        // A space, and any char the font lacks, is half the image height wide, e.g. 8 pixels for a
        // 16 pixel image.
        this.spaceWidth = this.imageHeight / 2;
        this.letterSpacing = letterSpace;
        charOffsets = new int[charSizes.length];

        // Offsets are running sums of widths in image order and must be built before sorting, e.g.
        // widths {4, 6, 5} give offsets {0, 4, 10}.
        for (int i = 1; i < charSizes.length; i++) {
            charOffsets[i] = charOffsets[i - 1] + charSizes[i - 1];
        }

        mode = 2;

        // Now, sort by this.chars.
        for (int i = 0; i < this.chars.length; i++) {
            for (int j = i + 1; j < this.chars.length; j++) {
                if (this.chars[j] < this.chars[i]) {
                    // Swap.
                    char tmpC = this.chars[i];
                    this.chars[i] = this.chars[j];
                    this.chars[j] = tmpC;

                    int tmpCS = this.charWidths[i];
                    this.charWidths[i] = this.charWidths[j];
                    this.charWidths[j] = tmpCS;

                    int tmpIO = this.charOffsets[i];
                    this.charOffsets[i] = this.charOffsets[j];
                    this.charOffsets[j] = tmpIO;
                }
            }
        }
    }

    private boolean isBitmap() {
        return mode != 0;
    }

    /**
     * Gets the font's base height.
     * 
     * @return the font's base height in pixels.
     */
    public final int getBaseHeight() {
        return imageHeight;
    }

    /**
     * Gets the font's line height.
     * 
     * @return the font's line height.
     */
    public final int getLineHeight() {
        // load always sets mode to 2, so the line height is the image height.
        return isBitmap() ? imageHeight : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                imageHeight).getHeight();
    }

    /**
     * Gets the width of a single character in pixels, without letter spacing.
     */
    private int getCharWidth(char c) {
        if (c == ' ' || indexOf(c) < 0) { // a char the font lacks takes a space
            return spaceWidth;
        }

        switch (mode) {
        case 1: {
            // Single-glyph images are never loaded.
            Image glyph = null;
            return glyph.getWidth();
        }
        case 2:
            return charWidths[indexOf(c)];
        default:
            return 0;
        }
    }

    /**
     * Gets the width of a given string using this object's font. The function
     * returns the width the string would occupy (in pixels) were it to be
     * rendered using this object's font.
     * 
     * @param str
     *            the string to be measured.
     * @return the width of a string.
     */
    public final int stringWidth(String str) {
        if (!isBitmap()) {
            Font nonBitmap = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, imageHeight);
            return nonBitmap.stringWidth(str);
        } else {
            if (str.length() == 0) {
                return 0;
            }

            int ret = 0;

            for (int i = 0; i < str.length(); i++) {
                // Every char adds its width plus the spacing, and the trailing spacing is removed
                // afterwards. For "AB" with widths 4 and 6 and spacing 3, the result is 4 + 3 + 6
                // = 13.
                ret += (getCharWidth(str.charAt(i)) + letterSpacing);
            }

            if (str.length() > 0) {
                ret -= letterSpacing;
            }

            return ret;
        }
    }

    /**
     * Draws a string on the specified Graphics context using a specific font,
     * right-aligned at a particular (x, y) position.
     * 
     * @param g
     *            the Graphics context to be used for drawing operations.
     * @param str
     *            the string to be drawn.
     * @param xStart
     *            the x-position of the right edge of the string.
     * @param y
     *            the y-position.
     * @param xAdjust
     *            the "horizontal adjust" parameter for the drawing context. The
     *            x-position of the drawn text is adjusted by the value of this
     *            parameter before actual drawing.
     * @param scaleX
     *            not used.
     * @param scaleY
     *            not used.
     */
    public final void drawString(Graphics g, String str, int xStart, int y, int xAdjust, int scaleX, int scaleY) {
        // x is the right edge and only ever moves left as glyphs are drawn.
        int x = xStart + xAdjust;

        if (!isBitmap()) {
            // Create a non-bitmapped font.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, imageHeight));
            g.setColor(0x000000);
            g.drawString(str, x, y, Graphics.RIGHT);
        } else {
            int xOrig = 0, yOrig = 0, w = 0, h = 0;

            // The caller's clip is saved so it can be restored after each glyph is clipped.
            if (mode == 2) {
                xOrig = g.getClipX();
                yOrig = g.getClipY();
                w = g.getClipWidth();
                h = g.getClipHeight();
            }

            // Characters are drawn from the last one to the first one.
            for (int i = str.length() - 1; i >= 0; i--) {
                int width = 0;
                int idx = 0;

                if (str.charAt(i) != ' ' && indexOf(str.charAt(i)) >= 0) {
                    idx = indexOf(str.charAt(i));
                } else {
                    // Unknown chars advance by the same space width that stringWidth counts, which
                    // keeps measuring and drawing in step.
                    width = spaceWidth + letterSpacing;
                    x = x - width;
                    continue;
                }

                if (mode == 1) {
                    // Single-glyph images are never loaded.
                    Image glyph = null;
                    x = x - glyph.getWidth();
                    g.drawImage(glyph, x, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    x = (x - charWidths[idx]);

                    // Clip to one glyph cell, then draw the whole sheet shifted left by that
                    // glyph's offset so only that glyph shows through.
                    g.setClip(x, y, charWidths[idx], imageHeight);
                    g.drawImage(image, x - charOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
                    g.setClip(xOrig, yOrig, w, h);
                }

                // width is still 0 here, so this subtracts only the letter spacing.
                x = x - (width + letterSpacing);
            }
        }
    }

    /**
     * Binary search over the sorted chars. first and upto are exclusive bounds, and the loop ends
     * with upto at the first index whose char is not less than c. The result is that index, or -1
     * when c is absent or the array is empty. With duplicates the lowest copy is found.
     */
    private int indexOf(char c) {
        int first = -1;
        int upto = chars.length;

        while ((upto - first) > 1) {
            int mid = (first + upto) / 2;

            if (chars[mid] < c) {
                first = mid;
            } else {
                upto = mid;
            }
        }

        return ((upto == chars.length) || (chars[upto] != c)) ? -1 : upto;
    }
}
