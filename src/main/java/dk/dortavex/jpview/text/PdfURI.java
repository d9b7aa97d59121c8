package dk.dortavex.jpview.text;

import java.awt.geom.Rectangle2D;

/* A link on a page: a web or mail address, or a jump to another page. */
public final class PdfURI {
	public final String uri;
	public final Rectangle2D rect;
	/**
	 * 0 web, 1 mail, 2 jump to destPage, which is otherwise 0.
	 */
	public final int type;
	public final int destPage;

	PdfURI(String uri, Rectangle2D rect, int type, int destPage) {
		this.uri = uri;
		this.rect = rect;
		this.type = type;
		this.destPage = destPage;
	}
}
