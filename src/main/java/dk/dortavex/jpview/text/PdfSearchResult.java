/*
 * Immutable search hit: a page number plus two package-visible character positions, set only by
 * same-package code.
 */
package dk.dortavex.jpview.text;

public final class PdfSearchResult {
    public final int page;

    final int charPageBase;
    final int charPageOffset;

    PdfSearchResult(final int page, final int charPageBase, final int charPageOffset) {
        this.page = page;
        this.charPageBase = charPageBase;
        this.charPageOffset = charPageOffset;
    }
}
