// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import de.obvara.pdf.cos.COSRectangle;

/** A link annotation. */
public class PDLinkAnnotation extends PDAnnotation {
	private final PDExplicitDestination destination;

	/** Reads the link's URI action and its destination (/Dest, or /A /GoTo /D; named ones resolved). */
	PDLinkAnnotation(COSRectangle rect, PDAnnotationLink link, org.apache.pdfbox.pdmodel.PDDocument doc)
			throws IOException {
		super(rect, uriOf(link.getAction()));
		PDDestination dest = link.getDestination();
		if (dest == null && link.getAction() instanceof PDActionGoTo) {
			dest = ((PDActionGoTo) link.getAction()).getDestination();
		}
		if (dest instanceof PDNamedDestination) {
			dest = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
		}
		int index = dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
		destination = index < 0 ? null : new PDExplicitDestination(index);
	}

	private static PDActionURI uriOf(PDAction action) {
		String uri = action instanceof org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
				? ((org.apache.pdfbox.pdmodel.interactive.action.PDActionURI) action).getURI() : null;
		return uri == null ? null : new PDActionURI(uri);
	}

	/** The page the link jumps to, or null. */
	public Object getDestination() {
		return destination;
	}
}
