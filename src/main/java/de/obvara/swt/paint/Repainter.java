/*
 * Buffers the drawing of an EdgetCanvas so that slow rendering can finish off the UI thread. Each
 * SWT paint event cancels the previous task and reclaims its unfinished damage. It then lets the
 * client create a new task, hands it the current image and the accumulated invalid region, and
 * submits it to a shared executor. onPaint may wait briefly for the result, falls back to the
 * task's fast drawing, and copies the image to the widget. slowFinished later swaps the rendered
 * image in and redraws asynchronously. taskLock serialises task swaps, finish/cancel state, image
 * swaps and drawing between the UI thread and the render thread.
 */
package de.obvara.swt.paint;

import de.obvara.swt.control.edget.EdgetCanvas;
import de.obvara.tools.concurrent.SynchronousExecutorService;
import de.obvara.tools.concurrent.ThreadTools;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Something like a double buffer.
 * 
 * A Repainter will provide buffered background drawing.
 * 
 * This class adds itself as Listener to a certain (SWT) editor.
 * 
 * A Repainter will draw in its onPaint() request the contents provided by the
 * registered repaint functor. dependent on the time needed for renderering it
 * will finish the drawing of the background later in another thread. to
 * interwave the device independent drawing and device dependent drawing an area
 * keeps track of fast drawn regions and concurrently drawn regions.
 * 
 * fast regions will be drawn twice, because there is no other possibility to
 * preserve the devices dependent drawing (transparnete color regions for
 * instance)
 * 
 * Subclasses can override one of the onXXX() methods to customize function.
 */
public class Repainter {


    public static final int EVT_REPAINTFAST = 1026;

    public static final int EVT_REPAINTSLOW = 1027;

    /**
     * A repaint event sent to notify a listener that a temporary screen drawing
     * will be replaced.
     */
    public static final int EVT_REPAINTTRANSIENT = 1028;

    /**
     * Static, so it applies to every Repainter; it decides whether repaintExecutor is a
     * single-thread pool or a SynchronousExecutorService.
     */
    protected static boolean renderConcurrent;

    /**
     * Shared by all instances: with one worker and an unbounded queue, tasks of different
     * repainters run strictly one after another.
     */
    private static ExecutorService repaintExecutor;

    /**
     * Milliseconds onPaint waits for the submitted task; a clearing task waits ten times as long
     * (1000 ms).
     */
    public static final int MAX_WAITTASK = 100;

    static {
        renderConcurrent = true;
        repaintExecutor = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                ThreadTools.newThreadFactoryDaemon("repaint thread", 10));
    }

    /**
     * Replaces the shared executor; shutdown lets tasks already submitted to the old one complete,
     * but it accepts no new ones.
     */
    public static void setRenderConcurrent(boolean pRenderConcurrent) {
        // Returning on an unchanged value keeps a working executor from being shut down and
        // rebuilt.
        if (renderConcurrent == pRenderConcurrent) {
            return;
        }
        renderConcurrent = pRenderConcurrent;
        if (repaintExecutor != null) {
            repaintExecutor.shutdown();
        }
        if (renderConcurrent) {
            repaintExecutor = new ThreadPoolExecutor(1, 1, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    ThreadTools.newThreadFactoryDaemon("repaint thread", 10));
        } else {
            // getExecutorQueueSize reports 2 for this executor, so isWaitRepaint is false and
            // onPaint never blocks on the future.
            repaintExecutor = new SynchronousExecutorService();
        }
    }

    protected EdgetCanvas editor;

    /**
     * Volatile because slowFinished replaces it from the render thread while the UI thread reads
     * it.
     */
    protected volatile Image currentImage;

    /**
     * Geometry of the last painted task, copied in onPaint; clear, onPaintError, debugDrawRegion
     * and drawImg size themselves from it.
     */
    protected int currentX = 0;

    protected int currentY = 0;

    protected int currentWidth = 0;

    /**
     * Set by clear(), handed to the next task and reset in taskInitialize, and restored in
     * taskUninitialize if that task did not finish.
     */
    protected boolean clear = false;

    protected int currentHeight = 0;

    /**
     * Damage collected between paints, kept in step with invalidArea; both stay null until the
     * first invalidate and are given away to a task in taskInitialize.
     */
    protected volatile Region invalidRegion;

    protected volatile Area invalidArea;

    protected final IRepaintClient repaintClient;

    private Future repaintFuture;

    private RepaintTask repaintTask;

    /**
     * Guards repaintTask, task finish/cancel state, the currentImage swap and every drawImg call.
     */
    private Object taskLock = new Object();

    private boolean disposed = false;

    private BusyIndicator busyIndicator;

    /**
     * Create a new repaint "double buffer"
     * 
     * @param editor
     *            The widget we are drawing on
     * @param repaintClient
     *            A method to perform drawing
     */
    public Repainter(EdgetCanvas editor, IRepaintClient repaintClient) {
        super();
        if (editor == null) {
            throw new NullPointerException("composite can't be null");
        }
        if (repaintClient == null) {
            throw new NullPointerException("repaint functor can't be null");
        }
        this.editor = editor;
        this.repaintClient = repaintClient;
        init(editor);
    }

    /**
     * Before the first paint the current size is 0x0, so only the clear flag has an effect until a
     * paint sets the geometry.
     */
    public void clear() {
        if (isDisposed()) {
            return;
        }
        clear = true;
        invalidate(0, 0, currentWidth, currentHeight);
    }

    /**
     * Overlays the region in translucent red (alpha 50 of 255) over the whole current area, with
     * the transform reset so region coordinates are used as is.
     */
    protected void debugDrawRegion(GC gc, Region region) {
        if (region == null) {
            return;
        }
        gc.setTransform(null);
        gc.setAlpha(50);
        Color color = new Color(gc.getDevice(), 200, 0, 0);
        gc.setBackground(color);
        gc.setClipping(region);
        gc.fillRectangle(0, 0, currentWidth, currentHeight);
        color.dispose();
    }

    /**
     * Composes through an offscreen buffer: it copies drawRect from img, lets task listeners paint
     * transient overlays unclipped on the buffer, then copies that rectangle to gc. drawRect is
     * clamped to the image in place, e.g. x=-10, width=50 on a 30-pixel-wide image becomes x=0,
     * width=40, then width=30. A rectangle starting past the image returns early, and the finally
     * block still disposes the buffer.
     */
    protected void drawImg(RepaintTask repaintTask, GC gc, Image img) {
        Image bufImg = new Image(getDisplay(), currentWidth, currentHeight);
        GC bufGC = new GC(bufImg);
        try {
            Rectangle drawRect = repaintTask.drawRect;
            Rectangle imgRect = img.getBounds();
            if (drawRect.x >= imgRect.width || drawRect.y >= imgRect.height) {
                return;
            }
            if (drawRect.x < 0) {
                drawRect.width += drawRect.x;
                drawRect.x = 0;
            }
            if (drawRect.y < 0) {
                drawRect.height += drawRect.y;
                drawRect.y = 0;
            }
            if (drawRect.x + drawRect.width > imgRect.width) {
                drawRect.width = imgRect.width - drawRect.x;
            }
            if (drawRect.y + drawRect.height > imgRect.height) {
                drawRect.height = imgRect.height - drawRect.y;
            }
            bufGC.drawImage(img, drawRect.x, drawRect.y, drawRect.width,
                    drawRect.height, drawRect.x, drawRect.y, drawRect.width,
                    drawRect.height);
            bufGC.setClipping((Rectangle) null);
            repaintTask.notifyListeners(bufGC, EVT_REPAINTTRANSIENT);
            gc.drawImage(bufImg, drawRect.x, drawRect.y, drawRect.width,
                    drawRect.height, drawRect.x, drawRect.y, drawRect.width,
                    drawRect.height);
        } finally {
            bufGC.dispose();
            bufImg.dispose();
        }
    }

    /**
     * Marks the task finished under the lock so onPaint sees it and shows no busy indicator, then
     * releases it and notifies the client.
     */
    protected void emptyFinished(RepaintTask task) {
        synchronized (taskLock) {
            task.setFinished();
        }
        task.release();
        repaintClient.repaintFinished(task);
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public int getCurrentWidth() {
        return currentWidth;
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    public Display getDisplay() {
        return editor.getDisplay();
    }

    public EdgetCanvas getEditor() {
        return editor;
    }

    /**
     * Counts only queued tasks, not the running one; any other executor reports 2, which disables
     * waiting in isWaitRepaint.
     */
    protected int getExecutorQueueSize() {
        if (repaintExecutor instanceof ThreadPoolExecutor) {
            return ((ThreadPoolExecutor) repaintExecutor).getQueue().size();
        }
        return 2;
    }

    /**
     * Runtime exceptions from painting are printed instead of propagating into the SWT event loop.
     */
    private final Listener listenPaint = new Listener() {
        @Override
        public void handleEvent(Event event) {
            try {
                Repainter.this.onPaint(event);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    };

    private final PaintListener listenPaintError = new PaintListener() {
        @Override
        public void paintControl(PaintEvent e) {
            onPaintError(e);
        }
    };

    private final DisposeListener listenDispose = new DisposeListener() {
        @Override
        public void widgetDisposed(DisposeEvent e) {
            onDispose();
        }
    };

    /**
     * Registers only the paint and dispose listeners.
     */
    private void init(Composite pComposite) {
        pComposite.addListener(SWT.Paint, listenPaint);
        pComposite.addDisposeListener(listenDispose);
    }

    /**
     * Region and Area get the same rectangle so SWT clipping and AWT geometry describe identical
     * damage; after dispose calls are ignored.
     */
    public void invalidate(int x, int y, int width, int height) {
        if (isDisposed()) {
            return;
        }

        if (invalidRegion == null) {
            invalidRegion = new Region(editor.getDisplay());
            invalidArea = new Area();
        }
        invalidRegion.add(x, y, width, height);
        invalidArea.add(new Area(new Rectangle2D.Float(x, y, width, height)));
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Depending on the platform, wait for the repaint to finish
     * 
     * @return true, if we wait for the repaint
     */
    protected boolean isWaitRepaint() {
        // On gtk it never waits; elsewhere it waits only while at most one task is queued, which
        // can be the one just submitted.
        return !SWT.getPlatform().equals("gtk")
                && getExecutorQueueSize() <= 1;
    }

    protected void onDispose() {
        // prevent any asnychronous access to released resources
        disposed = true;
        // Cancels the running task and folds its unfinished damage back into invalidRegion, which
        // is disposed just below.
        synchronized (taskLock) {
            taskUninitialize();
        }
        if (busyIndicator != null) {
            busyIndicator.dispose();
            busyIndicator = null;
        }
        if (currentImage != null) {
            currentImage.dispose();
            currentImage = null;
        }
        if (invalidRegion != null) {
            invalidRegion.dispose();
            invalidRegion = null;
            invalidArea = null;
        }
    }

    protected void onPaint(Event e) {
        synchronized (taskLock) {
            // Cancelling first returns the old task's unfinished region and clear flag to the
            // fields, so taskInitialize hands all pending damage to the new task.
            taskUninitialize();
            repaintTask = repaintClient.createRepaintTask(this, e);
            taskInitialize();
        }
        repaintTask.doScroll();
        // When taskInitialize switched to a new image because the size changed, the previous image
        // is no longer referenced; if the sizes match, fastImage equals sourceImage and is kept.
        if (repaintTask.sourceImage != null
                && repaintTask.fastImage != repaintTask.sourceImage) {
            repaintTask.sourceImage.dispose();
        }
        currentX = repaintTask.x;
        currentY = repaintTask.y;
        currentWidth = repaintTask.width;
        currentHeight = repaintTask.height;
        if (!repaintTask.invalidRegion.isEmpty()) {
            repaintTask.doPrepare();
            repaintFuture = repaintExecutor.submit(repaintTask);
            boolean renderingReady = false;
            try {
                // A timeout, interruption, render failure or cancellation all end in the catch and
                // leave renderingReady false, e.g. 100 ms normally and 1000 ms for a clearing
                // task.
                if (isWaitRepaint()) {
                    long wait = MAX_WAITTASK;
                    if (repaintTask.clear) {
                        wait *= 10;
                    }
                    repaintFuture.get(wait, TimeUnit.MILLISECONDS);
                    renderingReady = true;
                }
            } catch (Exception ex) {
                // timeout
            }
            if (!renderingReady) {
                // Checked under the lock because slowFinished may mark the task finished
                // concurrently; a finished task needs no fast drawing.
                synchronized (taskLock) {
                    if (!repaintTask.isFinished()) {
                        repaintTask.doFast();
                    }
                }
            }
        } else {
            repaintTask.doEmpty();
        }
        // Under the lock slowFinished cannot swap currentImage mid-draw; the image drawn is either
        // the fast image or the slow result.
        synchronized (taskLock) {
            if (busyIndicator != null) {
                busyIndicator.dispose();
                busyIndicator = null;
            }
            drawImg(repaintTask, e.gc, currentImage);
            // renderOffline tells slowFinished to redraw on the UI thread later; the busy
            // indicator shows until then.
            if (!repaintTask.isFinished()) {
                repaintTask.renderOffline = true;
                busyIndicator = new BusyIndicator(getEditor());
            }
        }
    }

    protected void onPaintError(PaintEvent event) {
        if (currentWidth == 0 || currentHeight == 0) {
            return;
        }
        // Fills with the gc's current background over the last painted area; nothing is drawn
        // before the first paint set a size.
        event.gc.fillRectangle(0, 0, currentWidth, currentHeight);
    }

    protected void slowCancelled(RepaintTask task) {
        task.release();
        repaintClient.repaintCancelled(task);
    }

    /**
     * Logs, releases the task, removes the busy indicator on the display thread because SWT
     * widgets must be touched there, then notifies the client on the calling thread.
     */
    protected void slowError(final RepaintTask task, Throwable t) {
        PACKAGE.Log
                .log(Level.WARNING, "error while repainting", t);
        // we should mark the image as corrupted!!
        task.release();
        getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                if (busyIndicator != null) {
                    busyIndicator.dispose();
                    busyIndicator = null;
                }
            }
        });
        repaintClient.repaintError(task, t);
    }

    /**
     * Runs on the thread that rendered the task. Under the lock a non-cancelled task hands
     * resultImage to currentImage and drops its own reference, so the Repainter now owns the
     * image.
     */
    protected void slowFinished(final RepaintTask task) {
        Image oldImage = null;
        Image newImage = null;
        boolean cancelled;
        synchronized (taskLock) {
            cancelled = task.isCancelled();
            if (!cancelled) {
                oldImage = currentImage;
                currentImage = task.resultImage;
                newImage = currentImage;
                task.resultImage = null;
                task.setFinished();
            }
        }
        task.release();
        if (cancelled) {
            slowCancelled(task);
            return;
        }
        // save this, because draw may be invoked very often with the same task
        Rectangle invalidRect = task.invalidRegion.getBounds();
        task.invalidRegion.dispose();
        task.invalidRegion = null;
        // extend the draw rect by the invalid region's bounds
        task.drawRect.add(invalidRect);
        if (oldImage != null) {
            // this Image is now obsolete (offscreen render switched)
            if (oldImage != newImage) {
                oldImage.dispose();
            }
        }
        // onDispose may have run while rendering, so the image swapped in here would otherwise
        // never be disposed. onDispose may also have disposed and nulled it already; disposing
        // twice does nothing.
        if (isDisposed()) {
            newImage.dispose();
            return;
        }
        // Only a task that onPaint drew before it finished is redrawn, through asyncExec with a
        // fresh GC on the editor.
        if (task.renderOffline) {
            getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (isDisposed()) {
                        return;
                    }
                    if (busyIndicator != null) {
                        busyIndicator.dispose();
                        busyIndicator = null;
                    }
                    GC canvasGC = new GC(editor);
                    try {
                        synchronized (taskLock) {
                            drawImg(task, canvasGC, currentImage);
                        }
                    } finally {
                        canvasGC.dispose();
                    }
                }
            });
        }
        // everything done already - notify the client
        repaintClient.repaintFinished(task);
    }

    /**
     * Must run under taskLock right after createRepaintTask. It moves image, damage and clear flag
     * into the task, and a size change or missing image makes a new fast image that becomes
     * current at once.
     */
    protected void taskInitialize() {
        repaintTask.sourceImage = currentImage;
        repaintTask.sourceRegion = invalidRegion;
        repaintTask.sourceArea = invalidArea;
        repaintTask.clear = clear;
        repaintTask.fastImage = repaintTask.sourceImage;
        repaintTask.invalidRegion = repaintTask.sourceRegion;
        repaintTask.invalidArea = repaintTask.sourceArea;
        // do we have to switch images
        if (repaintTask.fastImage == null
                || repaintTask.width != currentWidth
                || repaintTask.height != currentHeight) {
            repaintTask.fastImage = new Image(getDisplay(), repaintTask.width,
                    repaintTask.height);
            currentImage = repaintTask.fastImage;
        }
        // do we have to create something to keep track of invalid areas
        if (repaintTask.invalidRegion == null) {
            repaintTask.invalidRegion = new Region(editor.getDisplay());
            repaintTask.invalidArea = new Area();
        }
        // The result starts as the fast image; slowFinished later swaps whatever the task left
        // here into currentImage.
        repaintTask.resultImage = repaintTask.fastImage;
        // make sure the task has the ownership of these resources
        invalidRegion = null;
        invalidArea = null;
        clear = false;
    }

    /**
     * Cancels the future with interruption and the task itself. For an unfinished task its damage
     * comes back: it is adopted when nothing is pending, or merged and then disposed when another
     * region has collected meanwhile. A task region already disposed ends the method early without
     * restoring clear. Finished tasks return nothing, because slowFinished disposed their region.
     */
    protected void taskUninitialize() {
        if (repaintFuture != null) {
            repaintFuture.cancel(true);
            repaintFuture = null;
        }
        if (repaintTask != null) {
            try {
                repaintTask.cancel();
                // do not reuse a cancelled task - it's fast image may not be
                // completely painted
                if (!repaintTask.isFinished()) {
                    if (invalidRegion == null) {
                        if (repaintTask.invalidRegion.isDisposed()) {
                            return;
                        }
                        invalidRegion = repaintTask.invalidRegion;
                        invalidArea = repaintTask.invalidArea;
                    } else if (invalidRegion != repaintTask.invalidRegion) {
                        // normal case - definitely copy over invalid region
                        invalidRegion.add(repaintTask.invalidRegion);
                        invalidArea.add(repaintTask.invalidArea);
                        repaintTask.invalidRegion.dispose();
                        repaintTask.invalidRegion = null;
                    }
                    // mark the image partially invalid
                    clear = clear || repaintTask.clear;
                }
            } finally {
                // Reached on every path, including the early return, so the cancelled task is
                // never reused.
                repaintTask = null;
            }
        }
    }
}
