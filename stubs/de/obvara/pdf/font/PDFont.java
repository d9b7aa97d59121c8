// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.font;

/** A font of the document. */
public class PDFont {
}
