// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import de.obvara.tools.enumeration.common.EnumIconSize;

public class SWTTools {
	private static final Map<Display, Map<String, Image>> IMAGES = new HashMap<>();

	/** "Ctrl+A" gives SWT.CTRL | 'A'; unknown text gives 0. */
	public static int convertAccelerator(String text) {
		return LegacyActionTools.convertAccelerator(text);
	}

	/** Spacing as JFace dialogs have it; margins only for top-level panels. */
	public static void configureLayout(GridLayout layout, boolean margins) {
		layout.marginWidth = margins ? LayoutConstants.getMargins().x : 0;
		layout.marginHeight = margins ? LayoutConstants.getMargins().y : 0;
		layout.horizontalSpacing = LayoutConstants.getSpacing().x;
		layout.verticalSpacing = LayoutConstants.getSpacing().y;
	}

	/** Common setup of the application's shells. */
	public static void configureShell(Shell shell) {
		// nothing is shared by the shells of this library
	}

	/**
	 * The image "name_SIZE.png", looked up relative to base and its superclasses, then to
	 * the class path root. Images are shared per display and disposed with it.
	 */
	public static Image getImage(String name, Class<?> base, Object unused, EnumIconSize size, Display display,
			boolean shared) {
		if (name == null) {
			return null;
		}
		String file = name + "_" + size.getPixels() + ".png";
		Map<String, Image> images;
		synchronized (IMAGES) {
			images = IMAGES.get(display);
			if (images == null) {
				images = new HashMap<>();
				IMAGES.put(display, images);
				display.disposeExec(() -> {
					synchronized (IMAGES) {
						IMAGES.remove(display).values().forEach(Image::dispose);
					}
				});
			}
		}
		for (Class<?> c = base; ; c = c.getSuperclass()) {
			String path = c == null ? "/" + file : file;
			Class<?> loader = c == null ? SWTTools.class : c;
			String key = c == null ? path : c.getPackageName() + "/" + file;
			synchronized (IMAGES) {
				if (images.containsKey(key)) {
					return images.get(key);
				}
			}
			try (InputStream in = loader.getResourceAsStream(path)) {
				if (in != null) {
					Image image = new Image(display, in);
					synchronized (IMAGES) {
						images.put(key, image);
					}
					return image;
				}
			} catch (Exception e) {
				// try the next place
			}
			if (c == null) {
				return null;
			}
		}
	}
}
