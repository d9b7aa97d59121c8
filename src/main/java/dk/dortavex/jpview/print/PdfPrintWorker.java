/*
 * Prints the loaded PDF pages on a background thread. It first fixes the paper orientation, either
 * from the user's choice or by a vote over page shapes. Then, for each page in the printer's
 * range, it renders the page to an off-screen image at a resolution that keeps both sides at most
 * 4000 pixels, scales that image into the printable area according to the sizing mode, and draws
 * it centred. Every Printer call is sent to the UI thread through syncCall or syncExec, and
 * progress updates go through asyncExec. The workDone flag is shared with the UI thread:
 * workDone() sets it, and the page loop checks it before each page so it can cancel the job.
 */
package dk.dortavex.jpview.print;

import de.obvara.cwt.environment.IGraphicsContext;
import de.obvara.cwt.swt.environment.CwtSwtGraphicsContext;
import de.obvara.pdf.content.CSContent;
import de.obvara.pdf.content.CSException;
import de.obvara.pdf.pd.PDPage;
import de.obvara.pdf.tools.kernel.PDFGeometryTools;

import dk.dortavex.jpview.JPodRenderer;
import dk.dortavex.jpview.PdfCanvas;
import dk.dortavex.jpview.PdfPage;
import dk.dortavex.jpview.PdfPageArray;
import dk.dortavex.jpview.PdfViewer;
import dk.dortavex.jpview.gui.SWTPrintProgressBar;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class PdfPrintWorker extends Thread {
    private final static Display DISPLAY = PdfViewer.DISPLAY;
    /**
     * Shared page list; run indexes it with zero-based page numbers, for both the orientation vote
     * and the printed pages.
     */
    private final static PdfPageArray pageArray = PdfCanvas.PAGE_ARRAY;
    private final SWTPrintProgressBar progressBar;
    /**
     * User rotation in degrees; run only distinguishes 0 or 180 from any other value and tests for
     * 90 or 270 exactly.
     */
    private final int rotation;
    private final String jobName;
    /**
     * 0 selects automatic orientation, 1 forces portrait and 2 forces landscape; other values
     * leave printerData.orientation as passed in.
     */
    private final int paperOrientation;
    /**
     * 2 shrinks a page only when it overflows the printable area, 0 always scales it to fill the
     * area, and any other value prints it at its native size.
     */
    private final int pageSizing;
    /**
     * Volatile because workDone() writes it from another thread while run reads it once per page.
     */
    private volatile boolean workDone;
    /**
     * Its orientation is overwritten in run, and startPage and endPage are read as a one-based
     * inclusive page range.
     */
    private PrinterData printerData;
    /** Kept so that a failed job can still be cancelled and its printer disposed. */
    private Printer printer;

    public PdfPrintWorker(final SWTPrintProgressBar progressBar, final int rotation, final PrinterData printerData, final String jobName, final int paperOrientation, final int pageSizing) {
        this.progressBar = progressBar;
        this.rotation = rotation;
        this.printerData = printerData;
        this.jobName = jobName;
        this.paperOrientation = paperOrientation;
        this.pageSizing = pageSizing;
    }

    
    /**
     * Requests cancellation. It takes effect only at the start of the next page iteration, so a
     * page already being rendered or drawn still finishes.
     */
    public void workDone() {
        workDone = true;
    }

    @Override public void run() {
        // automatischer Modus, der die Ausdruckrichtung an die anzuzeigenden PDF-Seiten anpasst
        int autoOrientation = 0;
        

        // ermitteln, ob Seiten im Portrait oder Landscape ausgedruckt werden
        if (paperOrientation == 0) {
            autoOrientation = 1;
        }
        
        // Vote: k counts pages that already look upright under the current rotation. That means
        // taller than wide at 0 or 180 degrees, and wider than tall otherwise, because a quarter
        // turn swaps the sides. Portrait needs a strict majority of all loaded pages, not just the
        // printed range. With integer division, 3 of 5 pages gives 3 > 2 and portrait, while 2 of
        // 4 gives 2 > 2 false and landscape, so ties and square pages go to landscape.
        if (autoOrientation != 0) {
            int k = 0;
            int pageCount = pageArray.pdfPages.length;
    
            for (int j = 0; j < pageCount; j++) {
                PdfPage pdfPage = pageArray.pdfPages[j];
    
                if (rotation == 0 || rotation == 180) {
                    if (pdfPage.basePageHeight > pdfPage.basePageWidth) {
                        k++;
                    }
                }
                else {
                    if (pdfPage.basePageHeight < pdfPage.basePageWidth) {
                        k++;
                    }
                }

            }

            if (k > pageCount / 2) {
               printerData.orientation = PrinterData.PORTRAIT;
            }
            else {
               printerData.orientation = PrinterData.LANDSCAPE;
            }
        }        
        
        // An explicit choice always wins; autoOrientation is only nonzero for mode 0, so the vote
        // above never runs in these cases.
        if (paperOrientation == 1) {
           printerData.orientation = PrinterData.PORTRAIT;
        }
        else if (paperOrientation == 2) {
           printerData.orientation = PrinterData.LANDSCAPE;
        }
    
        try {
            // GTK printing is not thread-safe: the Printer is used on the UI thread only.
            printer = DISPLAY.syncCall(() -> new Printer(printerData));
            // If startJob returns false, control goes to the else branch at the end, which cancels
            // and disposes the printer without showing a message.
            if (DISPLAY.syncCall(() -> printer.startJob(jobName))) {
                Point dpi = DISPLAY.syncCall(printer::getDPI);
                Rectangle clientArea = DISPLAY.syncCall(printer::getClientArea);
                // The x and y of this trim rectangle are subtracted from the centring offsets when
                // the target rectangle is built.
                Rectangle trim = DISPLAY.syncCall(() -> printer.computeTrim(0, 0, 0, 0));
                Image image;

                // Counts the one-based inclusive range; for example, pages 3 to 5 give 3. The loop
                // below runs zero-based indices from startPage - 1 to endPage - 1.
                final int numPagesToPrint = (printerData.endPage - printerData.startPage + 1);
                int numPrinted = 0;
    
                for (int currentPdfPage = printerData.startPage - 1; currentPdfPage < printerData.endPage; currentPdfPage++) {
                    numPrinted++;
    
                    // A cancel request stops the job before this page is rendered, and returns
                    // without closing the progress bar.
                    if (workDone) {
                        try {
                            DISPLAY.syncExec(() -> { printer.cancelJob(); printer.dispose(); });
    
                            return;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
    
                        return;
                    }
    
                    // Copied into a final local so the anonymous Runnable can capture this page's
                    // count.
                    final int currentPage = numPrinted;
    
                    // Once the display is disposed, no further UI calls can be made, so the worker
                    // just returns.
                    if (DISPLAY.isDisposed()) {
                        return;
                    }
    
                    // Queued asynchronously so the progress update never makes the worker wait for
                    // the UI thread.
                    DISPLAY.asyncExec(new Runnable() {
                            public void run() {
                                if (progressBar != null && progressBar.isVisible()) {
                                    progressBar.setProgress(currentPage, numPagesToPrint);
                                }
                            }
                        });
    
                    PdfPage pdfPage = pageArray.pdfPages[currentPdfPage];
                    // In auto mode, a page whose shape disagrees with the chosen orientation gets
                    // an extra quarter turn. Portrait adds 270 degrees and landscape adds 90. For
                    // example, at rotation 0 a 792x612 page in a portrait job becomes rotate 270,
                    // and rotation 180 plus 270 wraps from 450 to 90.
                    int rotate = rotation;
    
                    if (autoOrientation != 0) {
                        if (printerData.orientation == PrinterData.PORTRAIT) {
                            if (rotation == 0 || rotation == 180) {
                                if (pdfPage.basePageWidth > pdfPage.basePageHeight) {
                                    rotate += 270;
                                    
                                    if (rotate >= 360) {
                                        rotate -= 360;
                                    }
                                }
                            }
                            else {
                                if (pdfPage.basePageHeight > pdfPage.basePageWidth) {
                                    rotate += 270;
    
                                    if (rotate >= 360) {
                                        rotate -= 360;
                                    }
                                }
                            }
                        }
                        else {
                            if (rotation == 0 || rotation == 180) {
                                if (pdfPage.basePageHeight > pdfPage.basePageWidth) {
                                    rotate += 90;
    
                                    if (rotate >= 360) {
                                        rotate -= 360;
                                    }
                                }
                            }
                            else {
                                if (pdfPage.basePageWidth > pdfPage.basePageHeight) {
                                    rotate += 90;
    
                                    if (rotate >= 360) {
                                        rotate -= 360;
                                    }
                                }
                            }
                        }
                    }
                    
                    // Tries 300 pixels per inch first, since PDF units are 1/72 inch, which makes
                    // about 4.17 pixels per unit. dpiRatio turns image pixels into printer dots,
                    // so a 600 dpi printer gives 2.0. A 612x792 page gives 2550x3300 pixels, which
                    // fits.
                    double scale = 300.0d / 72.0d;
                    double dpiRatio = dpi.x / 300.0d;

                    int j = (int) (pdfPage.basePageWidth * scale);
                    int k = (int) (pdfPage.basePageHeight * scale);
    
                    // j and k become the rendered image's width and height after a quarter turn;
                    // the 4000 test treats both sides alike.
                    if (rotate == 90 || rotate == 270) {
                        int _j = j;
                        j = k;
                        k = _j;
                    }
                    
                    // Falls back from 300 to 180, then 110, then 72 pixels per inch, and the first
                    // level that keeps both sides at or below 4000 is used. For example, an
                    // 842x1191 page needs 3508x4962 pixels at 300, which is too tall, but
                    // 2105x2977 at 180.
                    if (j > 4000 || k > 4000) {
                        // 180 / 72
                        scale = 2.5d;
                        dpiRatio = dpi.x / 180.0d;

                        j = (int) (pdfPage.basePageWidth * scale);
                        k = (int) (pdfPage.basePageHeight * scale);
        
                        if (rotate == 90 || rotate == 270) {
                            int _j = j;
                            j = k;
                            k = _j;
                        }
                        
                        if (j > 4000 || k > 4000) {
                            // 110 / 72
                            scale = 110.0d / 72.0d;
                            dpiRatio = dpi.x / 110.0d;

                            j = (int) (pdfPage.basePageWidth * scale);
                            k = (int) (pdfPage.basePageHeight * scale);
            
                            if (rotate == 90 || rotate == 270) {
                                int _j = j;
                                j = k;
                                k = _j;
                            }
                            
                            if (j > 4000 || k > 4000) {
                                scale = 1.0d;
                                dpiRatio = dpi.x / 72.0d;

                                j = (int) (pdfPage.basePageWidth * scale);
                                k = (int) (pdfPage.basePageHeight * scale);
                
                                if (rotate == 90 || rotate == 270) {
                                    int _j = j;
                                    j = k;
                                    k = _j;
                                }
                                
                                // Even at 72 pixels per inch, one side is over 4000, which means a
                                // page side larger than about 55.5 inches. The whole job is
                                // cancelled, and the message shows the one-based page number.
                                if (j > 4000 || k > 4000) {                    
                                    workDone = true;
                                    final int tooLarge = currentPdfPage + 1;
    
                                    try {
                                        DISPLAY.syncExec(() -> { printer.cancelJob(); printer.dispose(); stopped("Page " + tooLarge + " is too large to print."); });

                                        return;
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return;
                                }
                            }
                        }
                    }
                    
                    // The renderer also adds the page's own rotation, so the image bounds, not j
                    // and k, are used from here on.
                    image = renderPageToImage(pdfPage.pdpage, scale, rotate);
    
                    int imgDpiX;
                    int imgDpiY;

                    // Native printed size in printer dots; for example, 2550 image pixels at a
                    // ratio of 2.0 give 5100 dots.
                    imgDpiX = (int)(dpiRatio * image.getBounds().width);
                    imgDpiY = (int)(dpiRatio * image.getBounds().height);

                    // Aspect-preserving fit. The longer image side is first set to fill the area,
                    // and if the other side still overflows, the fit is redone from that side. For
                    // example, a 4800x6600 area and a 5100x6600 native size: the image is tall, so
                    // height becomes 6600 and width 5100, which is still too wide, so width
                    // becomes 4800 and height 4800/5100*6600, about 6211.
                    if (pageSizing == 2) {
                        if (imgDpiX > clientArea.width || imgDpiY > clientArea.height) {
                            if (image.getBounds().width > image.getBounds().height) {
                                imgDpiX = clientArea.width;
                                imgDpiY = (int)(clientArea.width / (dpiRatio * image.getBounds().width) * (dpiRatio * image.getBounds().height));
                                
                                if (imgDpiY > clientArea.height) {
                                    imgDpiY = clientArea.height;
                                    imgDpiX = (int)(clientArea.height / (dpiRatio * image.getBounds().height) * (dpiRatio * image.getBounds().width));
                                }                        
                            }
                            else {
                                imgDpiY = clientArea.height;
                                imgDpiX = (int)(clientArea.height / (dpiRatio * image.getBounds().height) * (dpiRatio * image.getBounds().width));
                                
                                if (imgDpiX > clientArea.width) {
                                    imgDpiX = clientArea.width;
                                    imgDpiY = (int)(clientArea.width / (dpiRatio * image.getBounds().width) * (dpiRatio * image.getBounds().height));
                                }                        
                            }
                        }
                    }
                    
                    // Same fit as mode 2, but applied unconditionally, so small pages are enlarged
                    // to fill the printable area as well.
                    if (pageSizing == 0) {
                        if (image.getBounds().width > image.getBounds().height) {
                            imgDpiX = clientArea.width;
                            imgDpiY = (int)(clientArea.width / (dpiRatio * image.getBounds().width) * (dpiRatio * image.getBounds().height));
                            
                            if (imgDpiY > clientArea.height) {
                                imgDpiY = clientArea.height;
                                imgDpiX = (int)(clientArea.height / (dpiRatio * image.getBounds().height) * (dpiRatio * image.getBounds().width));
                            }                        
                        }
                        else {
                            imgDpiY = clientArea.height;
                            imgDpiX = (int)(clientArea.height / (dpiRatio * image.getBounds().height) * (dpiRatio * image.getBounds().width));
                            
                            if (imgDpiX > clientArea.width) {
                                imgDpiX = clientArea.width;
                                imgDpiY = (int)(clientArea.width / (dpiRatio * image.getBounds().width) * (dpiRatio * image.getBounds().height));
                            }                        
                        }
                    }
                    
                    // Centres the image; with native sizing, an image larger than the area gives
                    // negative offsets and overflows both edges equally.
                    int iTrimX = (int)((clientArea.width - imgDpiX) / 2.0d);
                    int iTrimY = (int)((clientArea.height - imgDpiY) / 2.0d);                    
    
                    // If the printer refuses a new page, the rendered image is freed and the job
                    // is cancelled. The method then returns without a message and without closing
                    // the progress bar.
                    if (!DISPLAY.syncCall(printer::startPage)) {
                        workDone = true;
                        image.dispose();

                        try {
                            DISPLAY.syncExec(() -> { printer.cancelJob(); printer.dispose(); });
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        return;
                    }
    
                    final Image pageImage = image;
                    final Rectangle target = new Rectangle(iTrimX - trim.x, iTrimY - trim.y, imgDpiX, imgDpiY);
                    // SWT images belong to the device they were created on, so the display-side
                    // image is copied into a printer image through its ImageData. The copy is
                    // drawn stretched to the target, then freed, and the page is closed in the
                    // same UI-thread call.
                    DISPLAY.syncExec(() -> {
                        GC gc = new GC(printer);
                        Image printImage = new Image(printer, pageImage.getImageData());
                        gc.drawImage(printImage, 0, 0, pageImage.getBounds().width, pageImage.getBounds().height, target.x, target.y, target.width, target.height);
                        printImage.dispose();
                        gc.dispose();
                        printer.endPage();
                    });
                    // The display-side image is freed after each page, so only one rendered page
                    // is held at a time.
                    image.dispose();
                }
    
                // Finishes normally only after every page in the range has been drawn.
                DISPLAY.syncExec(() -> { printer.endJob(); printer.dispose(); });

                if (DISPLAY.isDisposed()) {
                    return;
                }

                DISPLAY.asyncExec(new Runnable() {
                        public void run() {
                            if (progressBar == null) {
                                return;
                            }

                            progressBar.close();
                        }
                    });
            }
            else {
                workDone = true;
    
                try {
                    DISPLAY.syncExec(() -> { printer.cancelJob(); printer.dispose(); });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            // Catches failures from any step, including constructing the Printer, which is why
            // printer may still be null. The isDisposed check avoids disposing a printer twice.
            e.printStackTrace();

            if (!DISPLAY.isDisposed()) {
                DISPLAY.syncExec(() -> {
                    if (printer != null && !printer.isDisposed()) {
                        printer.cancelJob();
                        printer.dispose();
                    }

                    stopped("JPview could not print the document.");
                });
            }
        }
    }

    /**
     * Closes the progress bar and tells the user why printing stopped. Runs on the UI thread.
     */
    private void stopped(final String message) {
        // Creates a MessageBox, so it must run on the UI thread; all callers invoke it inside
        // syncExec. open() blocks until the user dismisses the box, which also holds the worker
        // inside that syncExec.
        if (progressBar != null && progressBar.isVisible()) {
            progressBar.close();
        }

        final MessageBox mb = new MessageBox(PdfViewer.SHELL, SWT.ICON_INFORMATION | SWT.OK);
        mb.setText("JPview");
        mb.setMessage(message);
        mb.open();
    }

    /**
     * Renders one page's content stream into a new display image and returns it; the caller must
     * dispose it. The page's own rotation is added to the requested one, and the crop box defines
     * the area drawn. If the content stream throws CSException, the stack trace is printed and the
     * image is still returned, possibly partly drawn.
     */
    private Image renderPageToImage(PDPage pdpage, final double scale, int rotation) {
        Rectangle2D region = pdpage.getCropBox().toNormalizedRectangle();
        int pageRotate = pdpage.getRotate();
        Image image = null;
        GC gc = null;
        IGraphicsContext ctx = null;

        // Wraps only once, for example 270 + 180 = 450 becomes 90; normalizeRotate then maps the
        // sum for adjustTransform.
        rotation = pageRotate + rotation;
        
        if (rotation >= 360) {
            rotation -= 360;
        }
        
        try {
            AffineTransform at = new AffineTransform();
            at.setToIdentity();
            PDFGeometryTools.adjustTransform(at, PDFGeometryTools.normalizeRotate(rotation), region);

            // Transforming the crop box size through the rotation gives the rotated extents, whose
            // components can come out negative, so they are made absolute below.
            double[] pts = new double[] { region.getWidth(), region.getHeight() };
            at.deltaTransform(pts, 0, pts, 0, 1);

            if (pts[0] < 0) {
                pts[0] = -pts[0];
            }

            if (pts[1] < 0) {
                pts[1] = -pts[1];
            }

            image = new Image(DISPLAY, (int) (pts[0] * scale), (int) (pts[1] * scale));
            gc = new GC(image);
            ctx = new CwtSwtGraphicsContext(gc, image.getDevice());

            AffineTransform gat = new AffineTransform();
            gat.setToIdentity();
            // Applied in reverse order: first the page transform, then a shift by the rotated
            // height, then scaling with y negated. A point at y = 0 lands at scale*height (the
            // image bottom), and y = height lands at 0, which flips PDF's upward y axis into the
            // image's downward one.
            gat.scale(scale, -scale);
            gat.translate(0, -pts[1]);
            gat.concatenate(at);

            ctx.setTransform(gat);

            CSContent content = pdpage.getContentStream();

            if (content != null) {
                JPodRenderer renderer = new JPodRenderer(ctx);
                renderer.process(content, pdpage.getResources());
            }
        }
        catch (CSException e) {
            e.printStackTrace();
        }
        finally {
            if (ctx != null) {
                ctx.dispose();
            }

            if (gc != null) {
                gc.dispose();
            }
        }

        return image;
    }
}
