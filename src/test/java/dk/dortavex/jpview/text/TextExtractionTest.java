/*
 * Builds a two-page PDF with PDFBox and reopens it with the de.obvara.pdf library.
 * JPodTextExtractor then runs over each page through CSDeviceBasedInterpreter. The per-page texts,
 * the page end offsets and one rectangle per character go into a shared static PdfText. The tests
 * then check the extracted words, the search hits and the highlight rectangles, on both the plain
 * page and the page with /Rotate 90.
 */
package dk.dortavex.jpview.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.obvara.pdf.content.CSDeviceBasedInterpreter;
import de.obvara.pdf.pd.PDDocument;
import de.obvara.pdf.pd.PDPage;
import de.obvara.pdf.tools.kernel.PDFGeometryTools;
import de.obvara.tools.locator.FileLocator;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text extraction as PdfTextWorker runs it, page by page, and Find on its result. */
public class TextExtractionTest {
	private static final List<String> TEXTS = new ArrayList<String>();
	private static PdfText text;
	private static PDDocument doc;

	/** Page 0: a TJ word gap, a hyphen, an "fi" glyph, two lines; page 1: /Rotate 90. */
	@BeforeClass
	public static void extract() throws Exception {
		File f = File.createTempFile("text", ".pdf");
		f.deleteOnExit();
		try (org.apache.pdfbox.pdmodel.PDDocument d = new org.apache.pdfbox.pdmodel.PDDocument()) {
			PDType1Font helv = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			COSDictionary enc = new COSDictionary();
			enc.setItem(COSName.BASE_ENCODING, COSName.WIN_ANSI_ENCODING);
			COSArray diff = new COSArray();
			diff.add(COSInteger.get(1));
			diff.add(COSName.getPDFName("fi"));
			// Differences map code 1 to the glyph "fi", so the ligature below is shown as a single
			// glyph.
			enc.setItem(COSName.DIFFERENCES, diff);
			COSDictionary fd = new COSDictionary();
			fd.setItem(COSName.TYPE, COSName.FONT);
			fd.setItem(COSName.SUBTYPE, COSName.TYPE1);
			fd.setName(COSName.BASE_FONT, "Helvetica");
			fd.setItem(COSName.ENCODING, enc);
			PDType1Font lig = new PDType1Font(fd);
			for (int i = 0; i < 2; i++) {
				org.apache.pdfbox.pdmodel.PDPage p = new org.apache.pdfbox.pdmodel.PDPage(PDRectangle.LETTER);
				p.setRotation(i * 90);
				d.addPage(p);
				try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
					cs.beginText();
					cs.setFont(helv, 12);
					cs.newLineAtOffset(72, 700);
					// A TJ adjustment of -300 moves 0.3 em right, 3.6 points at size 12, which the
					// extractor must turn into the space in "Apple pie".
					cs.showTextWithPositioning(new Object[] { "Apple", -300f, "pie, state-of-the-art pro" });
					cs.setFont(lig, 12);
					cs.showText("\uFB01");
					cs.setFont(helv, 12);
					cs.showText("le");
					cs.newLineAtOffset(0, -14.4f);
					cs.showText(i == 0 ? "next apple" : "rotated APPLE");
					cs.endText();
				}
			}
			d.save(f);
		}
		doc = PDDocument.createFromLocator(new FileLocator(f.getPath()));
		JPodTextExtractor extractor = new JPodTextExtractor();
		StringBuilder sb = new StringBuilder();
		List<Rectangle2D[]> rects = new ArrayList<Rectangle2D[]>();
		// Each entry is the length of the joined text after that page, the page end form that
		// PdfText expects.
		int[] offsets = new int[2];
		for (int i = 0; i < 2; i++) {
			process(extractor, i);
			extractor.createTextAndRects();
			TEXTS.add(extractor.getText());
			// One rectangle per character, including spaces and the line break.
			assertEquals(extractor.getText().length(), extractor.getRectArray().length);
			sb.append(extractor.getText());
			rects.add(extractor.getRectArray());
			offsets[i] = sb.length();
			// Cleared so that the same extractor starts the next page empty.
			extractor.clear();
		}
		text = new PdfText();
		text.setHaystack(sb.toString());
		text.setPageOffset(offsets);
		text.setPageRects(rects);
	}

	private static void process(JPodTextExtractor extractor, int pageIndex) throws Exception {
		PDPage page = doc.getPageTree().getPageAt(pageIndex);
		AffineTransform t = new AffineTransform();
		PDFGeometryTools.adjustTransform(t, page);
		extractor.setDeviceTransform(t);
		new CSDeviceBasedInterpreter(null, extractor).process(page.getContentStream(), page.getResources());
	}

	@Test
	public void findsWordsOnSeveralPagesAndHighlightsThem() {
		List<PdfSearchResult> hits = text.find("apple");
		// "Apple" and the second-line word on each page: two hits per page. Index 1 is "next
		// apple" and index 3 is "rotated APPLE".
		assertEquals(4, hits.size());
		assertEquals(0, hits.get(1).page);
		assertEquals(1, hits.get(3).page);
		assertEquals(1, text.matchCase("APPLE").size());
		// "next apple": second line on letter paper (792 high), at scale 1.
		Rectangle r = text.getDrawRect(hits.get(1), 1, 0, 792, 612, 792);
		// The baseline is at 700 - 14.4 = 685.6, so from the top it is 792 - 685.6 = 106.4; the
		// glyphs rise above that, to about y 97.
		assertTrue(r.toString(), r.x > 72 && r.x < 120 && r.y > 92 && r.y < 110 && r.width > 25 && r.height > 8);
		// "apple" ending page 0 runs into "Apple" starting page 1: highlighted up to the page end.
		assertEquals(r, text.getDrawRect(text.find("appleapple").get(0), 1, 0, 792, 612, 792));
	}

	@Test
	public void extractorsInUseAtOnceKeepTheirOwnText() throws Exception {
		// As when a document is opened while the text of the last one is still being extracted.
		JPodTextExtractor first = new JPodTextExtractor();
		JPodTextExtractor second = new JPodTextExtractor();
		process(first, 0);
		// Processing the second page in between must not change what the first extractor collected
		// for page 0.
		process(second, 1);
		first.createTextAndRects();
		assertEquals(TEXTS.get(0), first.getText());
	}

	@Test
	public void keepsWordGapsHyphensLigaturesAndLines() {
		// The TJ gap becomes a space, the hyphens stay, the fi glyph becomes two letters, and the
		// new line becomes "\n".
		assertEquals("Apple pie, state-of-the-art profile\nnext apple", TEXTS.get(0));
		assertEquals(2, text.find("state-of-the-art profile").size());
		// No hit gives null, not an empty list.
		assertEquals(null, text.find("banana"));
	}

	@Test
	public void rotatedPageGivesWordsAndBoxesInTheDisplayedPage() {
		assertEquals("Apple pie, state-of-the-art profile\nrotated APPLE", TEXTS.get(1));
		PdfSearchResult hit = text.matchCase("APPLE").get(0);
		// The page shows 792 x 612; the text runs downwards near its top right.
		for (int rot = 0; rot < 360; rot += 90) {
			// The page is turned 90 degrees, so at display rotation 0 or 180 it is 792 wide and
			// 612 high.
			int w = rot % 180 == 0 ? 792 : 612;
			int h = rot % 180 == 0 ? 612 : 792;
			Rectangle r = text.getDrawRect(hit, 1, rot, 612, w, h);
			// At every display rotation the box stays inside the displayed page and keeps the
			// shape of a short word.
			assertTrue(rot + " " + r, Math.min(r.width, r.height) > 5 && Math.max(r.width, r.height) > 25 && r.x >= 0 && r.y >= 0 && r.x + r.width <= w && r.y + r.height <= h);
		}
		Rectangle r = text.getDrawRect(hit, 1, 0, 612, 792, 612);
		// With /Rotate 90 a point at x across and y up on the unrotated page shows at x' = y, y' =
		// x. The baseline at 685.6 lands near x' 686, and APPLE follows "rotated " from x 72, so
		// y' is over 72.
		assertTrue(r.toString(), r.x > 680 && r.x < 720 && r.y > 72);
	}
}
