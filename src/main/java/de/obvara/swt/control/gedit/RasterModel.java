/*
 * Holds the grid, guide and ruler settings of the graphical editor and reports every effective
 * change to listeners registered through an EventDispatcher. Each setter returns early when the
 * value is unchanged (reference equality for objects and units, == for floats). Otherwise it
 * stores the value, recomputes the model-unit grid spacing when a raster delta or unit changed,
 * and then fires an AttributeChangedEvent carrying one of the ATTR_* keys plus the old and new
 * value. Guide lists are replaced by new arrays on add and remove instead of being edited in
 * place.
 */
package de.obvara.swt.control.gedit;

import de.obvara.tools.attribute.Attribute;
import de.obvara.tools.enumeration.common.EnumDistanceUnit;
import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.Event;
import de.obvara.tools.event.EventDispatcher;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;

import java.awt.geom.Rectangle2D;

/**
 * The raster, guide and ruler settings of the graphical editor.
 * <ul>
 * <li><code>horizontalGuides</code>: The guides to be drawn
 * <li><code>rasterDeltaX</code>: The geometric distances (in RasterUnit) between vertical lines
 * <li><code>rasterDeltaY</code>: The geometric distances (in RasterUnit) between horizontal lines
 * <li><code>modelRect</code>: A rectangle that represents the model coordinate system (used for drawing the ruler)
 * <li><code>rasterUnit</code>: The unit that <code>rasterDeltaX</code> and <code>rasterDeltaY</code> are defined in (
 * e.g. cm)
 * <li><code>modelUnit</code>: The geometric unit of the model (typically points)
 * <li><code>rulerUnit</code>: The geometric unit of the ruler (may differ from the raster, typically cm)
 * </ul>
 * 
 * Every change of a property is reported to the registered listeners.
 * <p>
 * The attribute <code>rulerDelta</code> scales the ruler relative to the <code>rulerUnit</code>. A scale of 1 will
 * correspond to <code>rulerUnit</code>.
 */

public class RasterModel {
	/**
	 * Attribute keys sent as the attribute of each change event; RulerControl tests them with ==,
	 * so listeners must compare against these exact instances.
	 */
	public static final Attribute ATTR_MODELRECT = new Attribute("modelRect");

	public static final Attribute ATTR_MODELUNIT = new Attribute("modelUnit");

	public static final Attribute ATTR_HORIZONTALGUIDE = new Attribute(
			"horizontalGuide");

	public static final Attribute ATTR_VERTICALGUIDE = new Attribute(
			"verticalGuide");

	public static final Attribute ATTR_RASTERDELTAX = new Attribute(
			"rasterDeltaX");

	public static final Attribute ATTR_RASTERDELTAY = new Attribute(
			"rasterDeltaY");

	public static final Attribute ATTR_RASTERUNIT = new Attribute("rasterUnit");

	public static final Attribute ATTR_RULERUNIT = new Attribute("rulerUnit");

	public static final Attribute ATTR_RULERDELTA = new Attribute("rulerDelta");

	/**
	 * Guide arrays start empty and are replaced wholesale by add/remove, so an array obtained
	 * earlier from a getter keeps its old contents.
	 */
	private GuideModel[] horizontalGuides = new GuideModel[0];

	private GuideModel[] verticalGuides = new GuideModel[0];

	/**
	 * Returned and replaced by reference; setModelRect ignores a call with the very same instance.
	 */
	private Rectangle2D modelRect = new Rectangle2D.Float();

	private EnumDistanceUnit modelUnit = EnumDistanceUnit.POINT;

	private EnumDistanceUnit rulerUnit = EnumDistanceUnit.CM;

	private EnumDistanceUnit rasterUnit = EnumDistanceUnit.CM;

	private float rasterDeltaX;

	private float rasterDeltaY;

	/**
	 * rasterDeltaX expressed in modelUnit, refreshed by computeDerivedAttributes; e.g. delta 1
	 * with raster unit CM and model unit POINT holds the length of 1 cm in points.
	 */
	private float rasterDeltaXModel;

	private float rasterDeltaYModel;

	private float rulerDelta;

	private EventDispatcher dispatcher = new EventDispatcher(this);

	/**
	 * The float fields start at 0, so setting 1.0f passes each setter's equality check and also
	 * fills the derived model-unit spacings.
	 */
	public RasterModel() {
		super();
		setRasterDeltaX(1.0f);
		setRasterDeltaY(1.0f);
		setRulerDelta(1.0f);
	}

	/**
	 * Grows the array by one and appends, so duplicate positions are accepted; the flag true marks
	 * the guide as horizontal, and the event has null as old value and the new guide as new value.
	 */
	public void addHorizontalGuide(float value) {
		GuideModel[] newGuides = new GuideModel[horizontalGuides.length + 1];
		System.arraycopy(horizontalGuides, 0, newGuides, 0,
				horizontalGuides.length);
		GuideModel newGuide = new GuideModel(value, true);
		newGuides[horizontalGuides.length] = newGuide;
		horizontalGuides = newGuides;
		triggerChanged(ATTR_HORIZONTALGUIDE, null, newGuide);
	}

	public void addNotificationListener(EventType eventType,
			INotificationListener listener) {
		dispatcher.addNotificationListener(eventType, listener);
	}

	public void addVerticalGuide(float value) {
		GuideModel[] newGuides = new GuideModel[verticalGuides.length + 1];
		System.arraycopy(verticalGuides, 0, newGuides, 0,
				verticalGuides.length);
		GuideModel newGuide = new GuideModel(value, false);
		newGuides[verticalGuides.length] = newGuide;
		verticalGuides = newGuides;
		triggerChanged(ATTR_VERTICALGUIDE, null, newGuide);
	}

	/**
	 * Called by every setter that changes a raster delta or the raster or model unit, before its
	 * event fires, so listeners already see the updated model-unit spacing.
	 */
	protected void computeDerivedAttributes() {
		rasterDeltaXModel = (float) rasterUnit.convertTo(modelUnit,
				rasterDeltaX);
		rasterDeltaYModel = (float) rasterUnit.convertTo(modelUnit,
				rasterDeltaY);
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public GuideModel[] getHorizontalGuides() {
		return horizontalGuides;
	}

	public Rectangle2D getModelRect() {
		return modelRect;
	}

	public EnumDistanceUnit getModelUnit() {
		return modelUnit;
	}

	public float getRasterDeltaX() {
		return rasterDeltaX;
	}

	public float getRasterDeltaXModel() {
		return rasterDeltaXModel;
	}

	public float getRasterDeltaY() {
		return rasterDeltaY;
	}

	public float getRasterDeltaYModel() {
		return rasterDeltaYModel;
	}

	public EnumDistanceUnit getRasterUnit() {
		return rasterUnit;
	}

	public float getRulerDelta() {
		return rulerDelta;
	}

	public EnumDistanceUnit getRulerUnit() {
		return rulerUnit;
	}

	public GuideModel[] getVerticalGuides() {
		return verticalGuides;
	}

	/**
	 * Matches by reference and copies every other guide into an array one shorter. If the guide is
	 * absent, the last kept element finds no free slot (k equals the new length) and the method
	 * returns with no change and no event; e.g. [a,b] minus c copies a, then stops at b. With an
	 * empty array the new length is -1 and array creation throws NegativeArraySizeException.
	 */
	public void removeHorizontalGuide(GuideModel guide) {
		GuideModel[] newGuides = new GuideModel[horizontalGuides.length - 1];
		int k = 0;
		for (int i = 0; i < horizontalGuides.length; i++) {
			GuideModel g = horizontalGuides[i];
			if (g == guide) {
				continue;
			}
			if (k == newGuides.length) {
				// guide not in array
				return;
			}
			newGuides[k++] = g;
		}
		horizontalGuides = newGuides;
		triggerChanged(ATTR_HORIZONTALGUIDE, guide, null);
	}

	public void removeNotificationListener(EventType eventType,
			INotificationListener listener) {
		dispatcher.removeNotificationListener(eventType, listener);
	}

	/**
	 * Same removal scheme as removeHorizontalGuide, applied to the vertical guides.
	 */
	public void removeVerticalGuide(GuideModel guide) {
		GuideModel[] newGuides = new GuideModel[verticalGuides.length - 1];
		int k = 0;
		for (int i = 0; i < verticalGuides.length; i++) {
			GuideModel g = verticalGuides[i];
			if (g == guide) {
				continue;
			}
			if (k == newGuides.length) {
				// guide not in array
				return;
			}
			newGuides[k++] = g;
		}
		verticalGuides = newGuides;
		triggerChanged(ATTR_VERTICALGUIDE, guide, null);
	}

	/**
	 * Only identity is checked, so a distinct but equal rectangle still replaces the old one and
	 * fires an event.
	 */
	public void setModelRect(Rectangle2D rect) {
		Rectangle2D oldValue = modelRect;
		if (oldValue == rect) {
			return;
		}
		modelRect = rect;
		triggerChanged(ATTR_MODELRECT, oldValue, rect);
	}

	/**
	 * The derived spacings are recomputed before the event so listeners read values consistent
	 * with the new unit.
	 */
	public void setModelUnit(EnumDistanceUnit modelUnit) {
		if (this.modelUnit == modelUnit) {
			return;
		}
		EnumDistanceUnit oldValue = this.modelUnit;
		this.modelUnit = modelUnit;
		computeDerivedAttributes();
		triggerChanged(ATTR_MODELUNIT, oldValue, modelUnit);
	}

	/**
	 * Plain float ==, so NaN never equals itself and setting NaN always stores and fires.
	 */
	public void setRasterDeltaX(float delta) {
		if (rasterDeltaX == delta) {
			return;
		}
		float oldValue = this.rasterDeltaX;
		this.rasterDeltaX = delta;
		computeDerivedAttributes();
		triggerChanged(ATTR_RASTERDELTAX, oldValue, delta);
	}

	public void setRasterDeltaY(float delta) {
		if (rasterDeltaY == delta) {
			return;
		}
		float oldValue = this.rasterDeltaY;
		this.rasterDeltaY = delta;
		computeDerivedAttributes();
		triggerChanged(ATTR_RASTERDELTAY, oldValue, delta);
	}

	public void setRasterUnit(EnumDistanceUnit rasterUnit) {
		if (this.rasterUnit == rasterUnit) {
			return;
		}
		EnumDistanceUnit oldValue = this.rasterUnit;
		this.rasterUnit = rasterUnit;
		computeDerivedAttributes();
		triggerChanged(ATTR_RASTERUNIT, oldValue, rasterUnit);
	}

	/**
	 * Boxed so the old value can be passed as an Object; no derived values depend on the ruler
	 * delta, so nothing is recomputed.
	 */
	public void setRulerDelta(float rulerDelta) {
		if (this.rulerDelta == rulerDelta) {
			return;
		}
		Float oldValue = this.rulerDelta;
		this.rulerDelta = rulerDelta;
		triggerChanged(ATTR_RULERDELTA, oldValue, rulerDelta);
	}

	public void setRulerUnit(EnumDistanceUnit rulerUnit) {
		if (this.rulerUnit == rulerUnit) {
			return;
		}
		EnumDistanceUnit oldValue = this.rulerUnit;
		this.rulerUnit = rulerUnit;
		triggerChanged(ATTR_RULERUNIT, oldValue, rulerUnit);
	}

	/**
	 * The event's source is this model; dispatching is left to triggerEvent.
	 */
	protected void triggerChanged(Object attribute, Object oldValue,
			Object newValue) {
		AttributeChangedEvent event = new AttributeChangedEvent(this, attribute,
				oldValue, newValue);
		triggerEvent(event);
	}

	protected void triggerEvent(Event event) {
		dispatcher.triggerEvent(event);
	}
}
