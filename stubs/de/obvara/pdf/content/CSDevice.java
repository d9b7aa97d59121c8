// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.content;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorName;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.contentstream.operator.text.EndText;
import org.apache.pdfbox.contentstream.operator.text.MoveText;
import org.apache.pdfbox.contentstream.operator.text.MoveTextSetLeading;
import org.apache.pdfbox.contentstream.operator.text.NextLine;
import org.apache.pdfbox.contentstream.operator.text.SetCharSpacing;
import org.apache.pdfbox.contentstream.operator.text.SetFontAndSize;
import org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling;
import org.apache.pdfbox.contentstream.operator.text.SetTextLeading;
import org.apache.pdfbox.contentstream.operator.text.SetTextRenderingMode;
import org.apache.pdfbox.contentstream.operator.text.SetTextRise;
import org.apache.pdfbox.contentstream.operator.text.SetWordSpacing;
import org.apache.pdfbox.contentstream.operator.text.ShowText;
import org.apache.pdfbox.contentstream.operator.text.ShowTextAdjusted;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLine;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import de.obvara.pdf.cos.COSName;
import de.obvara.pdf.font.PDFont;
import de.obvara.pdf.font.PDGlyphs;

/** A device the interpreter drives with the content of a page. */
public abstract class CSDevice {
	private AffineTransform deviceTransform = new AffineTransform();

	/**
	 * Processes the content onto this device; called with the document's lock held. An
	 * interruptible device stops when the thread's interrupt flag is set. This default drives the
	 * text hooks from PDFBox's text engine, in content order.
	 */
	protected void process(CSContent content, boolean interruptible) throws CSException {
		try {
			new TextEngine().processPage(content.getPDFBoxPage());
		} catch (IOException e) {
			throw new CSException(e);
		}
	}

	/** Called on every Tf. */
	public void textSetFont(COSName name, PDFont font, float fontSize) {
	}

	/**
	 * Called whenever the text matrix changes, with the text matrix joined with the CTM (text space
	 * to user space, without the font size).
	 */
	public void textSetTransform(float a, float b, float c, float d, float e, float f) {
	}

	/**
	 * Called once per shown glyph. box is the glyph's box in the text space of the last
	 * textSetTransform: its origin on the baseline at (0, 0), x up to its advance, y from descent
	 * to ascent (text rise included).
	 */
	protected void textShowGlyph(PDGlyphs glyphs, Rectangle2D box) {
	}

	/** The transform from user space to device space. */
	public AffineTransform getDeviceTransform() {
		return deviceTransform;
	}

	public void setDeviceTransform(AffineTransform transform) {
		deviceTransform = transform;
	}

	/** PDFBox's content engine with the text and graphics state operators. */
	private final class TextEngine extends PDFStreamEngine {
		private Matrix lastTransform;

		TextEngine() {
			addOperator(new BeginText(this));
			addOperator(new EndText(this));
			addOperator(new SetFontAndSize(this));
			addOperator(new SetMatrix(this));
			addOperator(new MoveText(this));
			addOperator(new MoveTextSetLeading(this));
			addOperator(new NextLine(this));
			addOperator(new SetCharSpacing(this));
			addOperator(new SetWordSpacing(this));
			addOperator(new SetTextHorizontalScaling(this));
			addOperator(new SetTextLeading(this));
			addOperator(new SetTextRenderingMode(this));
			addOperator(new SetTextRise(this));
			addOperator(new ShowText(this));
			addOperator(new ShowTextAdjusted(this));
			addOperator(new ShowTextLine(this));
			addOperator(new ShowTextLineAndSpace(this));
			addOperator(new Save(this));
			addOperator(new Restore(this));
			addOperator(new Concatenate(this));
			addOperator(new SetGraphicsStateParameters(this));
			addOperator(new DrawObject(this));
		}

		@Override
		protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
			super.processOperator(operator, operands);
			if (OperatorName.SET_FONT_AND_SIZE.equals(operator.getName())) {
				PDTextState ts = getGraphicsState().getTextState();
				COSBase name = operands.isEmpty() ? null : operands.get(0);
				textSetFont(new COSName(name instanceof org.apache.pdfbox.cos.COSName
						? ((org.apache.pdfbox.cos.COSName) name).getName() : ""),
						new PDFont(ts.getFont()), ts.getFontSize());
			}
		}

		@Override
		protected void showGlyph(Matrix trm, org.apache.pdfbox.pdmodel.font.PDFont font, int code, Vector w)
				throws IOException {
			Matrix g = getTextMatrix().multiply(getGraphicsState().getCurrentTransformationMatrix());
			if (!g.equals(lastTransform)) {
				lastTransform = g;
				textSetTransform(g.getValue(0, 0), g.getValue(0, 1), g.getValue(1, 0), g.getValue(1, 1),
						g.getValue(2, 0), g.getValue(2, 1));
			}
			PDTextState ts = getGraphicsState().getTextState();
			float fs = ts.getFontSize();
			// Ascent and descent in thousandths of an em (glyph space for Type 3), from the
			// descriptor or else the font box.
			PDFontDescriptor fd = font.getFontDescriptor();
			float ascent = fd == null ? 0 : fd.getAscent();
			float descent = fd == null ? 0 : fd.getDescent();
			if (ascent == 0) {
				ascent = font.getBoundingBox().getUpperRightY();
				descent = font.getBoundingBox().getLowerLeftY();
			}
			float sy = (font instanceof PDType3Font ? font.getFontMatrix().getScaleY() : 0.001f) * fs;
			textShowGlyph(new PDGlyphs(font, code), new Rectangle2D.Float(0, ts.getRise() + descent * sy,
					w.getX() * fs * ts.getHorizontalScaling() / 100, (ascent - descent) * sy));
		}
	}
}
