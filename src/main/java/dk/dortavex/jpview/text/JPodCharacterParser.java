package dk.dortavex.jpview.text;

import de.obvara.pdf.content.CSDevice;
import de.obvara.pdf.cos.COSName;
import de.obvara.pdf.font.PDFont;
import de.obvara.pdf.font.PDGlyphs;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A device that reports every shown glyph with its box in device space, and keeps the baseline
 * points the subclass needs to tell word gaps and new lines.
 */
abstract class JPodCharacterParser extends CSDevice {

    /** The text state of the glyph being shown. */
    static final class TextState {
        /** The Tf size. */
        float fontSize;
        /** Text space to user space, without the font size. */
        AffineTransform globalTransform = new AffineTransform();
    }

    protected final TextState textState = new TextState();
    /** This glyph's origin on the baseline, device space turned to the baseline. */
    protected double lastStartX, lastStartY;
    /** The previous glyph's end on the baseline (origin plus advance), the same space. */
    protected double lastStopX, lastStopY;

    /**
     * Called once per shown glyph in content order.
     *
     * @param glyphs the glyph and its text
     * @param bbox the glyph box in device space
     */
    protected abstract void onCharacterFound(PDGlyphs glyphs, Rectangle2D bbox);

    @Override public void textSetFont(COSName name, PDFont font, float fontSize) {
        textState.fontSize = fontSize;
    }

    @Override public void textSetTransform(float a, float b, float c, float d, float e, float f) {
        textState.globalTransform = new AffineTransform(a, b, c, d, e, f);
    }

    @Override protected void textShowGlyph(PDGlyphs glyphs, Rectangle2D box) {
        AffineTransform at = (AffineTransform) getDeviceTransform().clone();
        at.concatenate(textState.globalTransform);
        // The points are turned so that the baseline runs along x, as on an upright page.
        AffineTransform turn = AffineTransform.getRotateInstance(at.getScaleX(), -at.getShearY());
        Point2D p = turn.transform(at.transform(new Point2D.Double(0, 0), null), null);
        lastStartX = p.getX();
        lastStartY = p.getY();
        onCharacterFound(glyphs, at.createTransformedShape(box).getBounds2D());
        p = turn.transform(at.transform(new Point2D.Double(box.getMaxX(), 0), null), null);
        lastStopX = p.getX();
        lastStopY = p.getY();
    }
}
