/*
 * Per-page record holding the PDF page, its display size with the page's own rotation applied, its
 * link targets, and two cached SWT images that the render worker fills and the flush methods
 * dispose.
 */
package dk.dortavex.jpview;

import de.obvara.pdf.pd.PDPage;

import dk.dortavex.jpview.text.PdfURI;

import java.awt.geom.Rectangle2D;

import org.eclipse.swt.graphics.Image;

public final class PdfPage {
	public final PDPage pdpage;
	public final double basePageWidth;	
	public final double basePageHeight;
	public PdfURI[] uri;
	
	Image image;
	/**
	 * A rendered image awaiting rotation; a type 1 job in the worker turns it into image and
	 * disposes it.
	 */
	Image tmpImage;
	
	PdfPage (PDPage pdpage) {
		this.pdpage = pdpage;
		Rectangle2D rect = 
			pdpage.getCropBox().toNormalizedRectangle();
		int rotation = pdpage.getRotate();
		// Any rotation other than 0 or 180 swaps the sides; e.g. a 612x792 crop box with rotate 90
		// gives width 792, height 612.
		if (rotation == 0 || rotation == 180) {
			basePageWidth = rect.getWidth();
			basePageHeight = rect.getHeight();
		} else {
			basePageWidth = rect.getHeight();
			basePageHeight = rect.getWidth();
		}
				
	}
	
	//disposes image
	void flush() {
		if (image!=null) {
			image.dispose();
			image = null;
		}
	}
	
	void flushTmp() {
		if (tmpImage!=null) {
			tmpImage.dispose();
			tmpImage = null;
		}
	}
	
	/**
	 * SWT images free native resources only through dispose, so both are released here.
	 */
	void flushAll() {
		if (tmpImage!=null) {
			tmpImage.dispose();
			tmpImage = null;
		}
		if (image!=null) {
			image.dispose();
			image = null;
		}
	}
}
