package dk.dortavex.jpview.text;

import de.obvara.pdf.content.CSDevice;
import de.obvara.pdf.font.PDGlyphs;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Device that reports each shown glyph with its box in device space.
 */
abstract class JPodCharacterParser extends CSDevice {

    /** The text state of the content stream. */
    protected static class TextState {
        /** The Tf size. */
        protected float fontSize;
        /** Text space to user space. */
        protected AffineTransform globalTransform = new AffineTransform();
    }

    protected final TextState textState = new TextState();
    /** Origin of the current glyph, device space. */
    protected double lastStartX, lastStartY;
    /** End of the previous glyph on its baseline, device space. */
    protected double lastStopX, lastStopY;

    /** Called once per shown glyph, in content order. */
    protected abstract void onCharacterFound(PDGlyphs code, Rectangle2D bbox);
}
