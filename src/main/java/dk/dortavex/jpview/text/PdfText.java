package dk.dortavex.jpview.text;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

/* This class holds all the text.
 * E.g. for search.
 * So this is containing a String which is our Haystack,
 * together with the per page offsets and character rectangles.
 */
public final class PdfText {
	/**
	 * Cumulative extractor character count at the end of each page; processResult maps match
	 * offsets to pages with it.
	 */
	private int[] pageOffset;
	private int[] stringOffset;

	private List<Rectangle2D[]> pageRects;

	// cumulative char count at the end of each page
	public void setPageOffset(int[] offset) {
		this.pageOffset = offset;
	}

	// cumulative string length at the end of each page
	public void setStringOffset(int[] offset) {
		this.stringOffset = offset;
	}

	public void setPageRects(List<Rectangle2D[]> rects) {
		this.pageRects = rects;
	}

	private String haystack;

	public void setHaystack(final String haystack) {
		this.haystack = haystack;
	}

	/**
	 * Case-sensitive search; returns null rather than an empty list when nothing matches.
	 */
	public List<PdfSearchResult> matchCase(String needle) {
		List<Integer> result = findAll(needle, haystack);
		if (result != null && !result.isEmpty()) {
			return processResult(result, needle);
		}
		return null;
	}

	/**
	 * Case-insensitive search over lowercased copies; returns null when nothing matches.
	 */
	public List<PdfSearchResult> find(String needle) {
		List<Integer> result = findAll(needle.toLowerCase(), haystack.toLowerCase());
		if (result != null && !result.isEmpty()) {
			return processResult(result, needle);
		}
		return null;
	}

	/**
	 * Turns haystack offsets into page-relative ranges. With pageOffset {100, 250} and a 4-char
	 * needle, a match at 120 gives page 1, start 20, end 24 (exclusive). A match that runs onto the
	 * next page ends at its own page's end. A match at or beyond the last page end finds no page
	 * and is dropped.
	 */
	private List<PdfSearchResult> processResult(List<Integer> result, String needle) {
		final int size1 = result.size();
		final int size2 = pageOffset.length;
		if (size1 > 0) {
			List<PdfSearchResult> searchList = new ArrayList<PdfSearchResult>(size1);
			int currentOffset;
			int previousOffset;
			int tmp;
			int needleLength = needle.toCharArray().length;
			for (int i = 0; i < size1; i++) {
				previousOffset = 0;
				currentOffset = result.get(i);
				for (int j = 0; j < size2; j++) {
					tmp = pageOffset[j];
					if (tmp > currentOffset) {
						// Exclusive end: start plus needle length, at most the page's end.
						tmp = Math.min(result.get(i) + needleLength, tmp) - previousOffset;
						searchList.add(new PdfSearchResult(j, result.get(i) - previousOffset, tmp));
						break;
					}
					// Remembers this page's end as the base of the next page.
					previousOffset = tmp;
				}
			}
			return searchList;
		}
		return null;
	}

	/**
	 * Converts a match to a screen rectangle. Page y grows upward, so y is flipped against the
	 * page height before scaling. A rotation other than 90, 180 or 270 leaves the rectangle
	 * unrotated.
	 */
	public Rectangle getDrawRect(PdfSearchResult dr, double scaleFactor, int rotation, double height, int maxWidth, int maxHeight) {
		Rectangle2D[] rects = pageRects.get(dr.page);
		// charPageOffset is exclusive, so the last character is one before it. The union of the first
		// and last boxes keeps the size positive for text that runs down or left, as on a rotated page.
		Rectangle2D startRect = rects[dr.charPageBase].createUnion(rects[dr.charPageOffset - 1]);
		Rectangle2D endRect = startRect;
		double newStartY = height - startRect.getMinY() - startRect.getHeight();
		int startX = (int) (startRect.getMinX() * scaleFactor);
		int startY = (int) (newStartY * scaleFactor);
		// The +1 keeps a single narrow glyph at least one pixel wide.
		int sizeX = (int) (((endRect.getMaxX() - startRect.getMinX()) * scaleFactor) + 1);
		int sizeY = (int) ((endRect.getMaxY() - startRect.getMinY()) * scaleFactor);
		if (rotation != 0) {
			switch (rotation) {
			case 90:
				int tmpX = startX;
				int tmpSizeX = sizeX;
				startX = maxWidth - startY - sizeY + 1;
				startY = tmpX;
				sizeX = sizeY;
				sizeY = tmpSizeX;
				break;
			case 180:
				startX = maxWidth - startX - sizeX + 1;
				startY = maxHeight - startY - sizeY + 1;
				break;
			case 270:
				tmpX = startX;
				tmpSizeX = sizeX;
				startX = startY;
				startY = maxHeight - tmpX - sizeX + 1;
				sizeX = sizeY;
				sizeY = tmpSizeX;
				break;
			}
		}
		return new Rectangle(startX, startY, sizeX, sizeY);
	}

	/**
	 * Writes each page's text followed by a form feed between line separators. Empty pages add
	 * nothing. Errors are printed, not thrown.
	 */
	public void writeText(final String filePath) {
		final String text = this.haystack;
		FileWriter fw = null;
		File file = new File(filePath);
		try {
			fw = new FileWriter(file);
			int pos1, pos2 = 0;
			int max = stringOffset.length;
			String str;
			for (int i = 0; i < max; i++) {
				pos1 = stringOffset[i];
				str = text.substring(pos2, pos1);
				pos2 = pos1;
				fw.write(str);
				if (str.length() > 0) {
					fw.write(System.getProperty("line.separator"));
					fw.write("\f");
					fw.write(System.getProperty("line.separator"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (fw != null) {
					try {
						fw.flush();
					} finally {
						fw.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/* BM search */
	private static void preBmBc(char[] x, int[] bmBc) {
		int max = x.length;
		int xl = max - 1;
		for (int i = 0; i < bmBc.length; i++) {
			bmBc[i] = max;
		}
		// bmBc has 65536 entries, so any char value is a valid index.
		for (int i = 0; i < xl; i++)
			bmBc[x[i]] = xl - i;
	}

	/**
	 * suff[i] becomes the length of the longest substring ending at i that is also a suffix of the
	 * needle.
	 */
	private static void suffixes(char[] x, int[] suff) {
		int max = x.length;
		int xl = max - 1;
		int f = 0;
		int g;
		suff[xl] = max;
		g = xl;
		for (int i = xl - 1; i >= 0; i--) {
			if (i > g && suff[i + xl - f] < i - g)
				suff[i] = suff[i + xl - f];
			else {
				if (i < g) {
					g = i;
				}
				f = i;
				while (g >= 0 && x[g] == x[g + xl - f])
					--g;
				suff[i] = f - g;
			}
		}
	}

	/**
	 * Good-suffix table built from suffixes().
	 */
	private static void preBmGs(char[] x, int[] bmGs) {
		int max = x.length;
		int xl = max - 1;
		int[] suff = new int[max];
		suffixes(x, suff);
		for (int i = 0; i < max; i++) {
			bmGs[i] = max;
		}
		int j = 0;
		for (int i = xl; i >= 0; i--)
			if (suff[i] == i + 1) {
				for (; j < xl - i; j++) {
					if (bmGs[j] == max) {
						bmGs[j] = xl - i;
					}
				}
			}
		for (int i = 0; i <= max - 2; i++)
			bmGs[xl - suff[i]] = xl - i;
	}

	/**
	 * Returns every start offset, overlapping ones included, since a full match shifts only by
	 * bmGs[0]. The needle must be non-empty, as suffixes writes suff[max - 1].
	 */
	private static List<Integer> findAll(String needle, String hay) {
		char[] x = needle.toCharArray();
		char[] s = hay.toCharArray();
		int max = x.length;
		int ssl = s.length;
		List<Integer> list = new ArrayList<Integer>();
		int i;
		int[] bmGs = new int[max];
		int[] bmBc = new int[65536];
		preBmGs(x, bmGs);
		preBmBc(x, bmBc);
		int j = 0;
		while (j <= ssl - max) {
			for (i = max - 1; i >= 0 && x[i] == s[i + j]; i--) {
			}
			if (i < 0) {
				list.add(j);
				j += bmGs[0];
			} else
				j += Math.max(bmGs[i], bmBc[s[i + j]] - max + 1 + i);
		}
		return list;
	}
}
