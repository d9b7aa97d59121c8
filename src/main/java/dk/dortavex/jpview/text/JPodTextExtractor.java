/*
 * Builds the plain text of a content stream from glyph callbacks, keeping two parallel lists with
 * one char array and one rectangle per entry. Spaces and line separators are inserted by comparing
 * each glyph's offset from the previous one with thresholds that textSetFont and textSetTransform
 * derive from the font size and transform. Ligatures and some special code points are expanded to
 * plain letters, and isMultiGlyph drops a blank that directly follows them. addChar also prunes
 * repeated line separators near the same y. createTextAndRects must then be called to flatten the
 * lists, so that text index i maps to rectArr[i]; until then getText and getRectArray return null.
 */
package dk.dortavex.jpview.text;

import de.obvara.pdf.cos.COSName;
import de.obvara.pdf.font.PDFont;
import de.obvara.pdf.font.PDGlyphs;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extracts the text of a content stream character by character, together
 * with one bounding rectangle per extracted character.
 */
final class JPodTextExtractor extends JPodCharacterParser {

    /**
     * CHARS and RECTS stay index-aligned; an entry may hold several chars (an expanded ligature, a
     * line separator) or none.
     */
    private final List<char[]> CHARS = new ArrayList<char[]>(3000);
    private final List<Rectangle2D> RECTS = new ArrayList<Rectangle2D>(3000);
    /**
     * Use the platform-defined line separator.
     */
    private static final char[] LINE_SEP = System.getProperty("line.separator").toCharArray();
    /**
     * This value is set high enough such that this number can hold one line;
     * possibly it overflows into the next line.
     */
    private static final int BACKTRACK = 36;

    /** Average height of a character. */
    private double maxDY = 5;
    /** the average width of a blank */
    private double maxDX = 5;
    /** the current text */
    private String text;
    /** One rect per character */
    private Rectangle2D[] rectArr;
    /** # of characters - note char array is one-dimensional */
    private int numChars;
    /**
     * Set to true if a character with a pre-glyph start. This is true of 'ff',
     * for example.
     */
    private boolean isMultiGlyph;
    /**
     * When the previous glyph was a tab, no gap spaces are inserted before the next one.
     */
    private boolean isPrevTab;

    public JPodTextExtractor() {
        super();
    }

    @Override protected void onCharacterFound(PDGlyphs glyphs, Rectangle2D bbox) {
        char[] chArr = glyphs.getChars();

        // A glyph without a char mapping is dropped entirely and does not update the spacing
        // flags.
        if (chArr == null) {            
            return;
        }
        
        int uni = glyphs.getUnicode();
        
        // Maps this run of 26 code points onto 'a' through 'z': 0xF761 becomes 'a' and 0xF77A
        // becomes 'z'.
        if (uni >= 0xF761 && uni <= 0xF77A) {
            chArr = new char[] {(char) (uni - 0xF761 + 'a')};
        }
        
        final boolean isBlank = Character.isWhitespace(chArr[0]);

        if (isMultiGlyph && isBlank)  {
            // The esoteric ff and TH glyphs covered by the next char.
            return;
        }

        // stopX/Y is the right and top bbox. startX/Y is left and baseline.
        double deltaY = lastStopY - lastStartY;
        // Offsets between the previous glyph's start and stop positions, kept by the superclass;
        // only their sizes matter.
        double deltaX = lastStopX - lastStartX;

        if (deltaX < 0) {
            deltaX = -deltaX;
        }

        if (deltaY < 0) {
            deltaY = -deltaY;
        }
        
        // Nothing is inserted before the first entry. A small horizontal step with a large
        // vertical one gives a line break, and a large horizontal step on the same baseline gives
        // spaces. When both are large, a vertical step over three times maxDY gives two
        // separators, otherwise one. Small steps in both directions insert nothing.
        if (!CHARS.isEmpty()) {
            if (deltaX < maxDX) {
                if (deltaY > maxDY) {
                    // cond 1: horizontal new line
                    addChar(LINE_SEP, bbox);
                }
            }
            else if (deltaY < maxDY) {
                // cond 2: space
                if (!isMultiGlyph && !isBlank && !isPrevTab) {
                    // Space count by gap: more than 8*maxDX gives one, more than 4*maxDX gives
                    // two, and anything else gives one. For example, with maxDX 2, a gap of 10
                    // gives two spaces and a gap of 20 gives one.
                    if (deltaX > maxDX * 8) {
                    	addChar(new char[]{' '}, bbox);
                    }
                    else if (deltaX > (maxDX * 4)) {
                    	addChar(new char[]{' '}, bbox);
                    	addChar(new char[]{' '}, bbox);
                    }
                    else {
                        addChar(new char[]{' '}, bbox);
                    }
                }
            }
            else if(deltaY  > (maxDY * 3)) {
                //cond 4: vertical line
                //add line sep to reflect space
                Rectangle2D.Double rect = new Rectangle2D.Double(bbox.getX() +bbox.getWidth(), 0d, bbox.getWidth(), bbox.getHeight());                            
                // Both separators share a rectangle placed just right of the glyph with y set to
                // 0.
                addChar(LINE_SEP, rect);
                
                rect = new Rectangle2D.Double(bbox.getX() +bbox.getWidth(), 0d, bbox.getWidth(), bbox.getHeight());                            
                //add real line sep
                addChar(LINE_SEP, rect);
            }
            else {
                //cond 3: new line
                addChar(LINE_SEP, bbox);
            }
        }

        // Recorded before isMultiGlyph is reset so the next glyph can see it.
        isPrevTab = chArr[0] == '\t' || uni == 0x0009;

        // after checking etc, reset multiglyph
        isMultiGlyph = false;

        // the only reliable type of character check is glyph name
        final String glyphName = glyphs.getGlyphName();
        final int len = glyphName.length();

        // Only names of 2 to 5 chars are checked. A matching 'f' name is expanded and flagged as
        // multi-glyph, and a name starting with "T_h" becomes 'T' and 'h'. Names that match
        // nothing fall through to the code point checks below.
        if (len > 1 && len < 6) {
            if (glyphName.charAt(0) == 'f') {
                if ("".equals(glyphName) || "ff".equals(glyphName)) {
                    addChar(new char[]{'f', 'f'},  bbox);
                    isMultiGlyph = true;
                    return;
                }
                else if ("".equals(glyphName) || "".equals(glyphName)) {
                    addChar(new char[]{}, bbox);
                    isMultiGlyph = true;
                    return;
                }
                else if ("".equals(glyphName) || "".equals(glyphName)) {
                    addChar(new char[]{}, bbox);
                    isMultiGlyph = true;
                    return;
                }
                else if ("".equals(glyphName) || "".equals(glyphName)) {
                    addChar(new char[]{}, bbox);
                    isMultiGlyph = true;
                    return;
                }
                else if ("".equals(glyphName) || "".equals(glyphName)) {
                    addChar(new char[]{}, bbox);
                    isMultiGlyph = true;
                    return;

                }
                else if ("".equals(glyphName) || "".equals(glyphName)) {
                    addChar(new char[]{}, bbox);
                    isMultiGlyph = true;
                    return;
                }
            }
            else  if (glyphName.charAt(0) == 'T' && glyphName.charAt(1)=='_' && glyphName.charAt(2) == 'h') {
            	addChar(new char[]{'T', 'h'}, bbox);
                isMultiGlyph = true;
                return;
            }
        }

        // The range guard limits the switch to code points from '-' up to 0xFB06. U+2212 becomes a
        // hyphen, and U+FB00 to U+FB06 become their letter sequences. U+00DF, U+0132, U+0133 and
        // U+E70E are kept as they are but flagged, so a following blank is dropped.
        if (uni >= '-' && uni <= 0xFB06) {
            switch (uni) {
                case '-':
                    addChar(new char[]{'-'}, bbox);
                    return;

                case '\u2212':
                    addChar(new char[]{'-'}, bbox);
                    return;

                case '\u00C6':
                    addChar(new char[]{(char) uni}, bbox);
                    return;

                case '\u00DF':
                    addChar(new char[]{(char) uni}, bbox);
                    isMultiGlyph = true;
                    return;

                case '\u00E6':
                    addChar(new char[]{(char) uni}, bbox);
                    return;

                case '\u0132':
                    addChar(new char[]{(char) uni}, bbox);
                    isMultiGlyph = true;
                    return;

                case '\u0133':
                    addChar(new char[]{(char) uni}, bbox);
                    isMultiGlyph = true;
                    return;

                case '\u0152':
                    addChar(new char[]{(char) uni}, bbox);
                    return;

                case '\u0153':
                    addChar(new char[]{(char) uni}, bbox);
                    return;

                case '\uE70E':
                    addChar(chArr, bbox);
                    isMultiGlyph = true;
                    return;

                case '\uFB00':
                    addChar(new char[]{'f', 'f'}, bbox);
                    isMultiGlyph = true;
                    return;

                case '\uFB01':
                    addChar(new char[]{'f', 'i'}, bbox);
                    isMultiGlyph = true;
                    return;

                case '\uFB02':
                    addChar(new char[]{'f', 'l'}, bbox);
                    isMultiGlyph = true;
                    return;

                case '\uFB03':
                    addChar(new char[]{'f', 'f', 'i'}, bbox);
                    isMultiGlyph = true;
                    return;

                case '\uFB04':
                    addChar(new char[]{'f', 'f', 'l'}, bbox);
                    isMultiGlyph = true;
                    return;

                case '\uFB05':
                    addChar(new char[]{'s', 't'}, bbox);
                    isMultiGlyph = true;
                    return;
                    
                case '\uFB06':
                    addChar(new char[]{'s', 't'}, bbox);
                    isMultiGlyph = true;
                    return;
            }

        }
        
        // Any glyph not handled above is added with its own chars.
        addChar(chArr, bbox);
    }

    /**
     * Recomputes the gap thresholds: maxDX is 20% and maxDY is 60% of the font size, each times
     * the scale of the device transform combined with the text transform along that axis. For
     * example, a font size of 10 at unit scale gives maxDX 2 and maxDY 6; a negative font size is
     * made positive below.
     */
    @Override public void textSetFont(COSName name, PDFont font, float fontSize) {
        super.textSetFont(name, font, fontSize);
        AffineTransform at = (AffineTransform) getDeviceTransform().clone();
        at.concatenate(textState.globalTransform);
        maxDX = textState.fontSize * 0.20D * Math.hypot(at.getScaleX(), at.getShearY());
        maxDY = textState.fontSize * 0.60D * Math.hypot(at.getShearX(), at.getScaleY());

        if (maxDX < 0) {
            maxDX = -maxDX;
        }

        if (maxDY < 0) {
            maxDY = -maxDY;
        }
    }

    /**
     * Same thresholds as in textSetFont, refreshed because a new text matrix changes the scale.
     */
    @Override public void textSetTransform(float ta, float tb, float tc, float td, float te, float tf) {
        super.textSetTransform(ta, tb, tc, td, te, tf);
        AffineTransform at = (AffineTransform) getDeviceTransform().clone();
        at.concatenate(textState.globalTransform);
        maxDX = textState.fontSize * 0.20D * Math.hypot(at.getScaleX(), at.getShearY());
        maxDY = textState.fontSize * 0.60D * Math.hypot(at.getShearX(), at.getScaleY());

        if (maxDX < 0) {
            maxDX = -maxDX;
        }

        if (maxDY < 0) {
            maxDY = -maxDY;
        }
    }

    /**
     * numChars counts chars rather than entries, so createTextAndRects can size the rectangle
     * array exactly.
     */
    private void addChar(final char[] chArr,  final Rectangle2D bbox) {
        CHARS.add(chArr);
        RECTS.add(bbox);
        numChars += chArr.length;

        /*********************************************************************
         * A new line in the PDF can come in various guises (see above). The
         * following does a search for duplicate line separators across the
         * last BACKTRACK entries and removes them.
         *********************************************************************/

        if (CHARS.size() < BACKTRACK) {
            // Pruning starts only once the list holds at least BACKTRACK entries.
            return;
        }

        // only continue if the third last entry is a line separator
        final int last = CHARS.size() - 1;

        if (!Arrays.equals(CHARS.get(last - 2), LINE_SEP)) {
            return;
        }

        // y values are truncated to int, so entries match when their integer y equals that of the
        // last or previous entry.
        final int lastY = (int) RECTS.get(last).getY();
        final int prevY = (int) RECTS.get(last - 1).getY();
        double deltaY;
        boolean isDupLine;
        final int min = last - BACKTRACK;

        // Walks backward over 33 entries, from last - 3 down to last - 35. Removing entries while
        // walking downward leaves the indices of the entries still to be visited unchanged. A
        // removed separator also lowers numChars by its length.
        for (int j = last - 3; j > min; j--) {
            final int anotherY = (int)RECTS.get(j).getY();

            if (anotherY != prevY && anotherY != lastY) {
                continue;
            }

            // we have either a repeat of prev or last y
            deltaY = anotherY - bbox.getY();
            if (deltaY < 0) {
                deltaY = -deltaY;
            }

            isDupLine = Arrays.equals(CHARS.get(j), LINE_SEP);
            
            if (isDupLine && deltaY < maxDY) {
                numChars -= CHARS.get(j).length;
                CHARS.remove(j);
                RECTS.remove(j);
            }
        }
    }

    /**
     * Every char of an entry gets that entry's rectangle, so an "ffi" entry puts three chars with
     * one shared rectangle, and a two-char separator gives two; empty entries add nothing.
     */
    void createTextAndRects() {
        rectArr = new Rectangle2D[numChars];
        final StringBuilder sb = new StringBuilder();
        int rectIndex = 0;
        char[] chArr;
        int len;
        int i;
        final int size = CHARS.size();

        for(int j = 0; j < size; j++) {
            final Rectangle2D rect = RECTS.get(j);
            chArr = CHARS.get(j);
            len = chArr.length;
            sb.append(chArr);

            for(i = 0; i < len; i++) {
                rectArr[rectIndex] = rect;
                rectIndex++;
            }
        }

        text = sb.toString();
    }
    
    /**
     * Resets only the collected text; the gap thresholds and the isMultiGlyph and isPrevTab flags
     * keep their values.
     */
    void clear() {
        if (CHARS != null) {
            CHARS.clear();
        }
        
        if (RECTS != null) {
            RECTS.clear();
        }
        
        rectArr = null;
        text = null;
        numChars = 0;
    }

    public String getText() {
        return text;
    }

    public Rectangle2D[] getRectArray() {
        return rectArr;
    }

    /**
     * Returns the int char count widened to long.
     */
    public long getNumChars() {
        return numChars;
    }
}
