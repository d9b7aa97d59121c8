/*
 * Checks that BorderLayout gives a "North" child the full width and its preferred height. A child
 * with any other layout data, here GridData, gets the rest below it.
 */
package dk.dortavex.jpview;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class BorderLayoutTest {
	@Test
	public void northTakesItsHeightCenterOrAnyOtherDataTheRest() {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new BorderLayout(0, 2));
		Composite center = new Composite(shell, SWT.NONE);
		center.setLayoutData(new GridData());
		Composite north = new Composite(shell, SWT.NONE);
		north.setLayoutData("North");
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		// The north composite has no children, so its preferred height is just this 1-pixel bottom
		// margin.
		gl.marginBottom = 1;
		north.setLayout(gl);
		shell.setSize(300, 200);
		shell.layout();
		Rectangle area = shell.getClientArea();
		assertEquals(new Rectangle(0, 0, area.width, 1), north.getBounds());
		// The centre starts at y 3: the north height of 1 plus the gap of 2 from the layout's
		// second constructor argument; its height is what remains.
		assertEquals(new Rectangle(0, 3, area.width, area.height - 3), center.getBounds());
		shell.dispose();
	}
}
