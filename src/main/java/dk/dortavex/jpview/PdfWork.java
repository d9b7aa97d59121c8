package dk.dortavex.jpview;

/**
 * A job record. PdfQueue reuses instances, so its fields change on later add() calls.
 */
final class PdfWork {
	int page;
	boolean fire;
	double scale;
	int rotation;
	int direction;
	int type;
}
