// Stand-in for the outside library de.obvara.cwt: only the members this project calls.
package de.obvara.cwt.swt.environment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;

import de.obvara.cwt.environment.IGraphicsContext;

/**
 * A graphics context on an SWT GC: drawing goes into an AWT image the size of the GC's clipping,
 * which dispose() draws with the GC.
 */
public class CwtSwtGraphicsContext implements IGraphicsContext {
	private final GC gc;
	private final Device device;
	private final RenderingHints hints = new RenderingHints(null);
	private AffineTransform transform = new AffineTransform();
	private BufferedImage image;
	private Rectangle clip;

	public CwtSwtGraphicsContext(GC gc, Device device) {
		this.gc = gc;
		this.device = device;
	}

	@Override
	public void setRenderingHint(RenderingHints.Key key, Object value) {
		hints.put(key, value);
	}

	@Override
	public void setTransform(AffineTransform transform) {
		this.transform = new AffineTransform(transform);
	}

	@Override
	public Graphics2D createGraphics() {
		clip = gc.getClipping();
		image = new BufferedImage(Math.max(clip.width, 1), Math.max(clip.height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.addRenderingHints(hints);
		g.translate(-clip.x, -clip.y);
		g.transform(transform);
		return g;
	}

	@Override
	public void dispose() {
		if (image == null) {
			return;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		ImageData data = new ImageData(w, h, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			image.getRGB(0, y, w, 1, row, 0, w);
			data.setPixels(0, y, w, row, 0);
		}
		image = null;
		Image swtImage = new Image(device, data);
		gc.drawImage(swtImage, clip.x, clip.y);
		swtImage.dispose();
	}
}
