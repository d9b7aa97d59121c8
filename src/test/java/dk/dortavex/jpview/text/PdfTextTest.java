/*
 * Checks PdfText search on a two-page haystack: find ignores case, matchCase does not, and hits
 * carry their page.
 */
package dk.dortavex.jpview.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class PdfTextTest {
	private static PdfText twoPages() {
		PdfText text = new PdfText();
		text.setHaystack("Hello world\nsecond World");
		text.setPageOffset(new int[] { 12, 24 });
		return text;
	}

	@Test
	public void findIgnoresCaseAndMapsHitsToPages() {
		List<PdfSearchResult> hits = twoPages().find("WORLD");
		assertEquals(2, hits.size());
		assertEquals(0, hits.get(0).page);
		// The offsets mark page ends. "Hello world\n" is 12 characters, so "World" at index 19 is
		// on page 1, 7 into it, and that page starts at 12.
		assertEquals(6, hits.get(0).charPageBase);
		assertEquals(1, hits.get(1).page);
		assertEquals(7, hits.get(1).charPageBase);
		assertEquals(12, hits.get(1).charPageOffset);
	}

	@Test
	public void matchCaseKeepsCase() {
		List<PdfSearchResult> hits = twoPages().matchCase("World");
		assertEquals(1, hits.size());
		assertEquals(1, hits.get(0).page);
		assertNull(twoPages().matchCase("WORLD"));
	}
}
