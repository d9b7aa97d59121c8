package dk.dortavex.jpview;

/**
 * A job record. PdfQueue reuses instances until take() hands one out; that one stays unchanged.
 */
final class PdfWork {
	int page;
	boolean fire;
	double scale;
	int rotation;
	int direction;
	int type;
}
