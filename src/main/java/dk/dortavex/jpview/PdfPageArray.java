/*
 * Builds a PdfPage for each page of a document and keeps the base sizes with their averages and
 * maxima, then frees cached page images by range or all at once. init must run before either flush
 * method, since they index pdfPages without a null check; empty tolerates no init and drops the
 * pages.
 */
package dk.dortavex.jpview;

import de.obvara.pdf.pd.PDDocument;
import de.obvara.pdf.pd.PDPageTree;

public final class PdfPageArray {
	public PdfPage[] pdfPages;
	double avgBasePageWidth;	
	double avgBasePageHeight;
	double maxBasePageWidth;	
	double maxBasePageHeight;
	double[] basePageWidths;
	double[] basePageHeights;
	
	void init(PDDocument pdfDoc) {
		PDPageTree pages = pdfDoc.getPageTree();
		int numPages = pages.getCount();
		pdfPages = new PdfPage[numPages];
		basePageWidths = new double[numPages];
		basePageHeights = new double[numPages];
		double sumBasePageWidth = 0;	
		double sumBasePageHeight = 0;
		double maxWidth = 0;	
		double maxHeight = 0;
		// One pass from last page to first fills the size arrays, the running sums and the maxima
		// together.
		for (int i = numPages-1;i>=0;--i) {
			PdfPage pdfPage = new PdfPage(pages.getPageAt(i));
			basePageWidths[i] = pdfPage.basePageWidth;
			basePageHeights[i] = pdfPage.basePageHeight;
			sumBasePageWidth += pdfPage.basePageWidth;
			sumBasePageHeight += pdfPage.basePageHeight;
			pdfPages[i] = pdfPage; 
			if (pdfPage.basePageWidth>maxWidth) 
				maxWidth = pdfPage.basePageWidth;
			if (pdfPage.basePageHeight>maxHeight) 
				maxHeight = pdfPage.basePageHeight;
			
		}
		// For a document with no pages both averages become 0/0, that is NaN, and the maxima stay
		// 0.
		avgBasePageWidth = sumBasePageWidth/numPages;	
		avgBasePageHeight = sumBasePageHeight/numPages;
		maxBasePageWidth = maxWidth;	
		maxBasePageHeight = maxHeight;
	}
	
	// flushes every page outside firstPage..lastPage
	void flush(int firstPage, int lastPage) {
		// Only pages outside the range lose their image; temporary images stay. E.g. with 10 pages
		// and range 3..5, pages 0-2 and 6-9 are flushed.
		for (int i=firstPage-1;i>=0;--i) {
			pdfPages[i].flush();
		}
		for (int i=pdfPages.length-1;i>lastPage;--i) {
			pdfPages[i].flush();
		}
	}
	
	void flush() {
		for (int i=pdfPages.length-1;i>=0;--i) {
			pdfPages[i].flush();
		}
	}
	
	void empty() {
		if (pdfPages==null) return;
		for (int i=pdfPages.length-1;i>=0;--i) {
			pdfPages[i].flushAll();
		}
		// After this, init must run again before any flush call.
		pdfPages = null;
	}
}
