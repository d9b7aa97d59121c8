// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.platform.cwt.rendering;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.rendering.RenderDestination;

import de.obvara.cwt.environment.IGraphicsContext;
import de.obvara.pdf.content.CSContent;
import de.obvara.pdf.content.CSDevice;
import de.obvara.pdf.content.CSException;

/** Renders a page with PDFBox onto a graphics context, under the context's transform and hints. */
public class CSPlatformDevice extends CSDevice {
	private final IGraphicsContext context;

	public CSPlatformDevice(IGraphicsContext context) {
		this.context = context;
	}

	@Override
	protected void process(CSContent content, boolean interruptible) throws CSException {
		Graphics2D g = context.createGraphics();
		try {
			org.apache.pdfbox.pdmodel.PDDocument doc = content.getDoc().getPDFBoxDocument();
			PDFRenderer renderer = new Renderer(doc, g, interruptible);
			renderer.setRenderingHints(g.getRenderingHints());
			// PDFBox's own scale, rotation and clearing go to a scratch graphics; the page itself
			// is drawn onto g.
			Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
			renderer.renderPageToGraphics(doc.getPages().indexOf(content.getPDFBoxPage()), scratch, 1, 1,
					RenderDestination.VIEW);
			scratch.dispose();
		} catch (IOException e) {
			throw new CSException(e);
		} finally {
			g.dispose();
		}
	}

	private static final class Renderer extends PDFRenderer {
		private final Graphics2D target;
		private final boolean interruptible;

		Renderer(org.apache.pdfbox.pdmodel.PDDocument doc, Graphics2D target, boolean interruptible) {
			super(doc);
			this.target = target;
			this.interruptible = interruptible;
		}

		@Override
		protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
			return new PageDrawer(parameters) {
				@Override
				public void drawPage(Graphics2D g, PDRectangle box) throws IOException {
					// Undoes PageDrawer's y flip and crop box shift, so that target's transform is
					// the whole mapping from user space to pixels.
					target.translate(box.getLowerLeftX(), box.getLowerLeftY() + box.getHeight());
					target.scale(1, -1);
					super.drawPage(target, box);
				}

				@Override
				protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
					if (interruptible && Thread.currentThread().isInterrupted()) {
						throw new IOException("interrupted");
					}
					super.processOperator(operator, operands);
				}
			};
		}
	}
}
