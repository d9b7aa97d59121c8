package de.obvara.swt.control.gedit;

/**
 * A guide line at a model coordinate: a y value if horizontal, an x value if vertical.
 */
public class GuideModel {
	private final float value;

	private final boolean horizontal;

	public GuideModel(float value, boolean horizontal) {
		super();
		this.value = value;
		this.horizontal = horizontal;
	}

	public float getValue() {
		return value;
	}

	public boolean isHorizontal() {
		return horizontal;
	}
}
