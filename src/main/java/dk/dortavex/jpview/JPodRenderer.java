/*
 * Content-stream interpreter that draws PDF content onto the given graphics context through a
 * platform device wrapping it. The constructor marks it interruptible and writes quality-first
 * rendering hints into that context before any drawing, so construction is the only setup needed
 * before process is called.
 */
package dk.dortavex.jpview;

import de.obvara.cwt.environment.IGraphicsContext;
import de.obvara.pdf.content.CSDeviceBasedInterpreter;
import de.obvara.pdf.platform.cwt.rendering.CSPlatformDevice;

import java.awt.RenderingHints;

/**
 * Interruptible content renderer that sets high-quality rendering hints.
 *
 */
@SuppressWarnings("restriction")
public final class JPodRenderer extends CSDeviceBasedInterpreter {
	
	public JPodRenderer(IGraphicsContext graphicsContext) {
		super(null, new CSPlatformDevice(graphicsContext));
		
		// PdfRenderWorker depends on this: an interrupt during processing ends the render with an
		// exception that the worker catches and then discards the image.
		setInterruptible(true);
		prepareRenderQuality(graphicsContext);
	}
	
	/**
	 * Every hint asks for quality over speed: antialiasing, bicubic image interpolation, pure
	 * stroke geometry and LCD horizontal-RGB subpixel text among them.
	 */
	private void prepareRenderQuality(IGraphicsContext graphicsContext) {
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_ALPHA_INTERPOLATION, 
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		// The LCD text contrast hint takes an Integer from 100 to 250; 120 is autoboxed.
		graphicsContext.setRenderingHint(
				RenderingHints.KEY_TEXT_LCD_CONTRAST,
				120);
	}
}
