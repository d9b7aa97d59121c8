/*
 * Extracts each page's text and character boxes on a background thread, finds links on each page,
 * and gives the gathered text to the canvas. For each page the interpreter feeds the extractor,
 * whose text, boxes and character count are added to running totals. Web and mail addresses found
 * in the text are merged with the page's link annotations and stored on the page. After the last
 * page a PdfText is built and passed to pdfCanvas.setText on the display thread. Setting STOP
 * through setState ends the loop before the next page, and no text is handed over.
 */
package dk.dortavex.jpview.text;

import de.obvara.pdf.content.CSDeviceBasedInterpreter;
import de.obvara.pdf.content.CSException;
import de.obvara.pdf.pd.PDActionURI;
import de.obvara.pdf.pd.PDAnnotation;
import de.obvara.pdf.pd.PDDocument;
import de.obvara.pdf.pd.PDExplicitDestination;
import de.obvara.pdf.pd.PDLinkAnnotation;
import de.obvara.pdf.pd.PDPage;
import de.obvara.pdf.tools.kernel.PDFGeometryTools;

import dk.dortavex.jpview.PdfCanvas;
import dk.dortavex.jpview.PdfPage;
import dk.dortavex.jpview.PdfPageArray;
import dk.dortavex.jpview.PdfViewer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;

public final class PdfTextWorker extends Thread {
	private static final Display DISPLAY = PdfViewer.DISPLAY;
	private static final int RUN = 0;
	private static final int STOP = 2;

	private final PdfCanvas pdfCanvas;
	private final PdfPageArray pageArray;
	/**
	 * Volatile because setState is called from another thread while run reads it; it is checked
	 * only at the start of each page.
	 */
	private volatile int state = RUN;

	public PdfTextWorker(PdfCanvas pdfCanvas, PdfPageArray pageArray) {
		this.pdfCanvas = pdfCanvas;
		this.pageArray = pageArray;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public void run() {
		Pattern uri = Pattern.compile("(https?://|www[.])([^\\s])*([^\\s^\\)^\\(^\\}^\\{^\\[^\\]^\\<^\\>^\\.^\\,^\\;^\\:^\"])", Pattern.CASE_INSENSITIVE);
		Pattern mail = Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,6}", Pattern.CASE_INSENSITIVE);
		StringBuilder sb = new StringBuilder();

		JPodTextExtractor extractor = new JPodTextExtractor();
		CSDeviceBasedInterpreter ip = new CSDeviceBasedInterpreter(null, extractor);
		String base;
		int currentOffset = 0;
		final PdfText text;
		final int MAX_PAGES = pdfCanvas.getNumPages();
		final int[] pageOffsetArray = new int[MAX_PAGES];
		final int[] stringOffsetArray = new int[MAX_PAGES];
		final List<Rectangle2D[]> rectsArrayList = new ArrayList<Rectangle2D[]>(MAX_PAGES);
		int charOffset = 0;
		Rectangle2D[] rectArray;
		PDPage pdpage;
		int mStart, mEnd;
		Matcher uriMatcher;
		Matcher mailMatcher;
		List<PdfURI> LINKS = new ArrayList<PdfURI>();
		List<PdfURI> textLinks = new ArrayList<PdfURI>();
		Rectangle2D startRect, endRect;
		AffineTransform t = new AffineTransform();
		PdfPage page;

		// Taken from the first page and used only to resolve explicit destinations to page
		// indices.
		PDDocument doc = pageArray.pdfPages[0].pdpage.getDoc();

		for (int i = 0; i < MAX_PAGES; i++) {
			if (state == STOP) {
				return;
			}
			page = pageArray.pdfPages[i];
			pdpage = page.pdpage;

			try {
				// The transform is reset and rebuilt for each page; the same t later maps this
				// page's annotation boxes, so text boxes and link boxes share coordinates.
				t.setToIdentity();
				PDFGeometryTools.adjustTransform(t, pdpage);
				extractor.setDeviceTransform(t);
				ip.process(pdpage.getContentStream(), pdpage.getResources());
			} catch (CSException e) {
				// After a parse error the page still gets entries from whatever the extractor
				// gathered, so the per-page arrays stay aligned with page indices.
				e.printStackTrace();
			}
			extractor.createTextAndRects();

			rectArray = extractor.getRectArray();
			rectsArrayList.add(rectArray);
			base = extractor.getText();
			// Both arrays hold running totals indexed by page. With per-page character counts of
			// 100 and 150, pageOffsetArray becomes {100, 250}.
			currentOffset += base.length();
			stringOffsetArray[i] = currentOffset;
			sb.append(base);
			charOffset += extractor.getNumChars();
			pageOffsetArray[i] = charOffset;

			if (base != null) {
				textLinks.clear();
				uriMatcher = uri.matcher(base);
				mailMatcher = mail.matcher(base);
				while (uriMatcher.find()) {
					mStart = uriMatcher.start(0);
					mEnd = uriMatcher.end(0);
					String match = base.substring(uriMatcher.start(0), uriMatcher.end(0));
					if (!match.startsWith("http")) {
						match = "http://" + match;
					}
					// Match positions in base are used directly as indexes into rectArray.
					startRect = rectArray[mStart];
					endRect = rectArray[mEnd - 1];
					// The end character can lie left of or below the start, as on a rotated page,
					// so the link covers the union of the first and last boxes.
					Rectangle2D rect = startRect.createUnion(endRect);
					// Type 0 is a web link and 1 a mail link; text links always carry destPage 0.
					textLinks.add(new PdfURI(match, rect, 0, 0));
				}

				while (mailMatcher.find()) {
					mStart = mailMatcher.start(0);
					mEnd = mailMatcher.end(0);
					String match = base.substring(mailMatcher.start(0), mailMatcher.end(0));
					if (!match.startsWith("mailto:")) {
						match = "mailto:" + match;
					}
					startRect = rectArray[mStart];
					endRect = rectArray[mEnd - 1];
					final Rectangle2D rect = startRect.createUnion(endRect);
					textLinks.add(new PdfURI(match, rect, 1, 0));
				}
			}

			// get data for hyperlink and goto annotations
			LINKS.clear();
			List<PDAnnotation> ans = page.pdpage.getAnnotations();
			if (ans != null) {
				for (PDAnnotation link : ans) {
					if (link instanceof PDLinkAnnotation) {
						PDLinkAnnotation linkAnnot = (PDLinkAnnotation) link;
						if (linkAnnot.getDestination() instanceof PDExplicitDestination) {
							PDExplicitDestination destination = (PDExplicitDestination) linkAnnot.getDestination();
							Rectangle2D rect = t.createTransformedShape(link.getNormalizedRectangle().toNormalizedRectangle()).getBounds2D();
							// Type 2 is a jump to the page index that the destination resolves to.
							int destPage = destination.getPage(doc).getNodeIndex();
							LINKS.add(new PdfURI(null, rect, 2, destPage));
						} else if (link.getAction() instanceof PDActionURI) {
							Rectangle2D rect = t.createTransformedShape(link.getNormalizedRectangle().toNormalizedRectangle()).getBounds2D();
							String match = ((PDActionURI) link.getAction()).getURI().trim();
							int type = 0;
							// A bare address without mailto: is still treated as mail and given
							// the prefix.
							if (match.startsWith("mailto:") || match.matches("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,6}")) {
								type = 1;
								if (!match.startsWith("mailto:")) {
									match = "mailto:" + match;
								}
							} else if (!match.startsWith("http")) {
								match = "http://" + match;
							}
							LINKS.add(new PdfURI(match, rect, type, 0));
						}
					}
				}
			}

			/* filter out links found in the text that overlap
			   a link annotation, keeping the annotation */
			List<PdfURI> links;
			// If either list is empty, the other is used as it is. Otherwise a text link is kept
			// only if its box intersects no annotation box, and all annotations are appended after
			// the kept text links.
			if (textLinks.isEmpty()) {
				links = LINKS;
			} else if (LINKS.isEmpty()) {
				links = textLinks;
			} else {
				links = new ArrayList<PdfURI>();
				boolean intersect;
				int size1 = textLinks.size();
				int size2 = LINKS.size();
				for (int j = 0; j < size1; j++) {
					final Rectangle2D textLinkRect = textLinks.get(j).rect;
					intersect = false;
					for (int k = 0; k < size2; k++) {
						if (textLinkRect.intersects(LINKS.get(k).rect)) {
							intersect = true;
							break;
						}
					}
					if (!intersect) {
						links.add(textLinks.get(j));
					}
				}
				links.addAll(LINKS);
			}

			// With no links, page.uri is left as it was.
			if (!links.isEmpty()) {
				page.uri = links.toArray(new PdfURI[links.size()]);
			}

			// Cleared so the next page starts with no leftover characters.
			extractor.clear();
		}

		text = new PdfText();
		text.setHaystack(sb.toString());
		text.setPageOffset(pageOffsetArray);
		text.setStringOffset(stringOffsetArray);
		text.setPageRects(rectsArrayList);

		if (DISPLAY.isDisposed()) {
			return;
		}

		// setText runs later on the UI thread, not on this worker.
		DISPLAY.asyncExec(new Runnable() {
			@Override
			public void run() {
				pdfCanvas.setText(text);
			}
		});

		sb.setLength(0);
	}
}
