// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.enumeration.common;

/** Units of length, each known by its size in points (1/72 inch). */
public enum EnumDistanceUnit {
	POINT(1.0), CM(72.0 / 2.54);

	private final double points;

	EnumDistanceUnit(double points) {
		this.points = points;
	}

	/** The value, given in this unit, expressed in target; 1 cm gives about 28.35 pt. */
	public double convertTo(EnumDistanceUnit target, double value) {
		return value * points / target.points;
	}
}
