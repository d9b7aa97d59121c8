/*
 * Background thread that takes render jobs from the shared queue and produces each page's SWT
 * image, then asks the canvas to redraw on the UI thread when the job sets fire. A type 1 job with
 * a pending temporary image turns it a quarter turn; every other job renders the page content at
 * the job's scale and added rotation. A new image replaces pdfPage.image only when the thread was
 * not interrupted meanwhile, otherwise it is disposed. init must give the canvas first, and Stop
 * ends the loop only after take next returns.
 */
package dk.dortavex.jpview;

import de.obvara.cwt.environment.IGraphicsContext;
import de.obvara.cwt.swt.environment.CwtSwtGraphicsContext;
import de.obvara.pdf.content.CSContent;
import de.obvara.pdf.tools.kernel.PDFGeometryTools;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

final class PdfRenderWorker extends Thread {
	private final static Display DISPLAY = PdfViewer.DISPLAY;
	private final static PdfQueue PDF_QUEUE = PdfCanvas.PDF_QUEUE;
	private final static PdfPageArray PAGE_ARRAY = PdfCanvas.PAGE_ARRAY;
	/**
	 * Static scratch objects reused for every job, shared by all instances of this class.
	 */
	final static AffineTransform transform = new AffineTransform();
	final static AffineTransform imgTransform = new AffineTransform();
	final static double[] extent = new double[2];
	private PdfCanvas pdfCanvas;
	
	private boolean run = true;
	private boolean running = true;
	public boolean isRunning() {
		return running;
	}
	
	public void init(PdfCanvas pdfCanvas) {
		this.pdfCanvas = pdfCanvas;
	}

	public void Stop() {
		this.run=false;
	}
	
	@SuppressWarnings("restriction")
	public void run() {
		Image newImage = null;
		GC gc = null;
		while (run) {
			PdfWork work;
			if ((work = PDF_QUEUE.take())!=null) {
				// Clears any interrupt left from earlier, so only one arriving during this job
				// cancels it.
				Thread.interrupted();
				PdfPage pdfPage=PAGE_ARRAY.pdfPages[work.page];
				// type 1: rotate the already rendered temporary image
				if (work.type==1 && pdfPage.tmpImage!=null) {
					//rotate image
					ImageData imgData = pdfPage.tmpImage.getImageData();
					newImage = null;
					if (imgData!=null) {
						// The new image data gets a palette built from the source's masks when
						// direct or its colour table when indexed.
						PaletteData palette = imgData.palette;
						PaletteData newPalette=null;
						if (palette.isDirect) {
							newPalette = new PaletteData(
								palette.redMask, 
								palette.greenMask, 
								palette.blueMask);
						} else {
							RGB [] rgbs = palette.getRGBs();
							newPalette = new PaletteData(rgbs);
						}
						ImageData newImgData;
						// Direction 90 turns clockwise: source (x,y) goes to (h-1-y, x), so in a
						// 4x3 image pixel (0,0) lands at (2,0), the top-right.
						if (work.direction==90) {
							int height = imgData.height-1;
							newImgData = new ImageData(imgData.height, imgData.width,  imgData.depth, newPalette);
							for (int col=imgData.width-1;col>=0;--col) {							
								for (int row=height;row>=0;--row) {
									newImgData.setPixel(height-row, col, imgData.getPixel(col, row));
								}
							}
						} else {
							// Any other direction turns counter-clockwise: source (x,y) goes to
							// (y, w-1-x), so top-left lands bottom-left.
							int width = imgData.width-1;
							newImgData = new ImageData(imgData.height, imgData.width,  imgData.depth, newPalette);
							for (int row=width;row>=0;--row) {
								for (int col=imgData.height-1;col>=0;--col) {							
									newImgData.setPixel(col, width-row, imgData.getPixel(row, col));
								}
							}
						}
						newImage = new Image(DISPLAY, newImgData);
					}
					// Testing and clearing the interrupt here decides whether the rotated image is
					// kept.
					if (!Thread.interrupted()) {
						Image tmp = pdfPage.image;
						pdfPage.image = newImage;
						if (tmp!=null) tmp.dispose();
						if (pdfPage.tmpImage!=null) {
							pdfPage.tmpImage.dispose();
							pdfPage.tmpImage = null;
						}
						if (work.fire) {
							// Once the display is gone no redraw can be queued, so the worker
							// leaves its loop.
							if (DISPLAY.isDisposed()) break;
							DISPLAY.asyncExec(new Runnable() {
								public void run() {pdfCanvas.redraw();}
							});
						}
					} else {
						if (newImage!=null) {
							newImage.dispose(); newImage=null;
						}
					}
				} else {
					//render original orientation
					Rectangle2D rect = 
						pdfPage.pdpage.getCropBox().toNormalizedRectangle();
					// Adds the job's turn to the page's own; e.g. 270 + 180 = 450 becomes 90.
					int rotation = pdfPage.pdpage.getRotate()+work.rotation;
					if (rotation>=360) rotation = rotation-360;
					newImage = null;
					gc = null;
					IGraphicsContext ctx = null;
					boolean rendered = false;
					try {
						imgTransform.setToIdentity();
						PDFGeometryTools.adjustTransform(
							imgTransform,
							PDFGeometryTools.normalizeRotate(rotation),
							rect);
						
						// The crop box size goes through the rotation-only part of the transform
						// to get the turned extent; signs are dropped because a turn can negate
						// them. E.g. 612x792 turned 90 gives 792x612.
						extent[0] = rect.getWidth();
						extent[1] = rect.getHeight();
						imgTransform.deltaTransform(extent, 0, extent, 0, 1);
						if (extent[0]<0) extent[0] = -extent[0];
						if (extent[1]<0) extent[1] = -extent[1];
						// Pixel size is the extent times scale, truncated; scale 1.5 on 612x792
						// gives 918x1188.
						newImage = new Image(
							DISPLAY,
							(int) (extent[0]*work.scale), 
							(int) (extent[1]*work.scale));
						gc = new GC(newImage);
						ctx = new CwtSwtGraphicsContext(gc, newImage.getDevice());
						transform.setToIdentity();
						// PDF y grows upward and image rows downward; with the translate applied
						// first, y' = scale*(height - y), so the page top maps to row 0.
						transform.scale(work.scale, -work.scale);
						transform.translate(0, -extent[1]);
						
						transform.concatenate(imgTransform);			
						ctx.setTransform(transform);										

						CSContent content = pdfPage.pdpage.getContentStream();
						if (content !=null) {
							JPodRenderer renderer = new JPodRenderer(ctx);
							renderer.process(content, pdfPage.pdpage.getResources());
						}
						// Reached only when processing returns normally, so a thrown render counts
						// as failed.
						rendered = true;
					} catch (Exception err) {
						// An interrupt also ends here; only a real failure is reported.
						if (!isInterrupted()) err.printStackTrace();
					} finally {
						// The wrapper context is disposed before the GC beneath it.
						if (ctx!=null) ctx.dispose();ctx=null;
						if (gc!=null) gc.dispose();gc=null;
					}
					// A failed render, like an interrupted one, is disposed and the page keeps its
					// old image.
					if (!Thread.interrupted() && rendered) {
						Image tmp = pdfPage.image;
						pdfPage.image = newImage;
						if (tmp!=null) tmp.dispose();
						if (work.fire) {
							if (DISPLAY.isDisposed()) break;
							DISPLAY.asyncExec(new Runnable() {
								public void run() {pdfCanvas.redraw();}
							});
						}
					} else {
						if (newImage!=null) {
							newImage.dispose(); newImage=null;
						}
					}
				}
			}
		}
		// Lets isRunning report that the thread has finished.
		running=false;
	}
}
