/*
 * Checks how RasterModel converts raster deltas to model units, and that it fires one
 * AttributeChangedEvent for each real change of unit, delta or guide list.
 */
package de.obvara.swt.control.gedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.obvara.tools.enumeration.common.EnumDistanceUnit;
import de.obvara.tools.event.AttributeChangedEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RasterModelTest {
	@Test
	public void deltasInModelUnitsAndOneEventPerChange() {
		RasterModel model = new RasterModel();
		List<AttributeChangedEvent> events = new ArrayList<AttributeChangedEvent>();
		model.addNotificationListener(AttributeChangedEvent.ID, e -> events.add((AttributeChangedEvent) e));
		// By default deltaX reads as 28.35 model units; setting it to 2 doubles this to 56.69.
		assertEquals(28.35f, model.getRasterDeltaXModel(), 0.01f);
		model.setRasterDeltaX(2f);
		assertEquals(56.69f, model.getRasterDeltaXModel(), 0.01f);
		model.setRasterUnit(EnumDistanceUnit.POINT);
		// Once the unit is points, the model value equals the set value: 2 for x and the default 1
		// for y.
		assertEquals(2f, model.getRasterDeltaXModel(), 0f);
		assertEquals(1f, model.getRasterDeltaYModel(), 0f);
		model.setRasterUnit(EnumDistanceUnit.POINT);
		// Setting the same unit again fires nothing, so only the delta change and the first unit
		// change are counted.
		assertEquals(2, events.size());
		assertSame(RasterModel.ATTR_RASTERUNIT, events.get(1).getAttribute());

		events.clear();
		model.addHorizontalGuide(10f);
		model.addVerticalGuide(20f);
		GuideModel guide = model.getHorizontalGuides()[0];
		model.removeHorizontalGuide(guide);
		assertEquals(0, model.getHorizontalGuides().length);
		assertEquals(1, model.getVerticalGuides().length);
		// Each add and each removal fires one event: an add has null as old value and the guide as
		// new value, and a removal the reverse.
		assertEquals(3, events.size());
		assertSame(RasterModel.ATTR_HORIZONTALGUIDE, events.get(0).getAttribute());
		assertNull(events.get(0).getOldValue());
		assertSame(guide, events.get(0).getNewValue());
		assertSame(RasterModel.ATTR_VERTICALGUIDE, events.get(1).getAttribute());
		assertSame(guide, events.get(2).getOldValue());
		assertNull(events.get(2).getNewValue());
	}

	@Test
	public void removingAnAbsentGuideChangesNothing() {
		RasterModel model = new RasterModel();
		model.addVerticalGuide(1f);
		GuideModel[] guides = model.getVerticalGuides();
		List<Object> events = new ArrayList<Object>();
		model.addNotificationListener(AttributeChangedEvent.ID, events::add);
		// A new guide with the same value 1 is not taken for the stored one: the array stays equal
		// and no event fires.
		model.removeVerticalGuide(new GuideModel(1f, false));
		assertArrayEquals(guides, model.getVerticalGuides());
		assertEquals(0, events.size());
	}
}
