/*
 * Shows a PDF document in an SWT canvas, either as one continuous vertical strip of pages
 * (scroll-page mode) or one page at a time, and feeds page rendering to background worker threads.
 * Opening a document fills the shared page array, builds the zoom steps, lays out every page in
 * pixels in calculatePageDimensions, and then updateModel picks a render window around the current
 * page for execMotion to queue on PDF_QUEUE. The paint listeners draw whatever images the workers
 * have put into PAGE_ARRAY. While a zoom is in progress they stretch older images, and otherwise
 * they fill white placeholders. Scroll bars, keys and the input listener move originX/originY and
 * currentPage, while zoom and rotation go through execScale and execRotation, which redo the
 * layout and requeue. Almost every handler returns early while isNotInitialized is true, which
 * holds from the start of an open until its layout is complete.
 */
package dk.dortavex.jpview;

import de.obvara.pdf.pd.PDDocument;

import dk.dortavex.jpview.text.PdfSearchResult;
import dk.dortavex.jpview.text.PdfText;
import dk.dortavex.jpview.text.PdfTextWorker;
import dk.dortavex.jpview.text.PdfURI;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Layout, scroll position, zoom steps and render range are all held in instance fields shared by
 * the paint, scroll and key handlers. They must be recomputed in order: calculatePageDimensions,
 * then updateModel, then execMotion or execScale.
 */
public final class PdfCanvas extends Canvas {

	//STATIC, FINAL
	public static final PdfPageArray PAGE_ARRAY = new PdfPageArray();
	/**
	 * Static render queue. Every requeue clears it first, so requests made at an older scale or
	 * rotation never stay ahead of new ones.
	 */
	final static PdfQueue PDF_QUEUE = new PdfQueue();
	private final static Display DISPLAY = PdfViewer.DISPLAY;
	private final static Shell SHELL = PdfViewer.SHELL;
	private final static Color COLOR_WHITE = PdfViewer.COLOR_WHITE;
	/**
	 * MOTION, SCALE and ROTATE are the values stored in lastExec. execMotion reads ROTATE to limit
	 * which pages it passes to PAGE_ARRAY.flush.
	 */
	private final static int MOTION = 0;
	private final static int SCALE = 1;
	private final static int ROTATE = 2;
	/**
	 * Passed only to the text worker's setState, never compared with lastExec.
	 */
	private final static int STOP = 2;
	/**
	 * Gap above the first page and margin at the page edge. It is also added to the vertical
	 * selection when finding the top page, so a page whose top sits within 4 px of the view top
	 * already counts as current.
	 */
	private final static int INSET_HEIGHT = 4;
	/**
	 * Gap between pages in the strip, and the padding added to a single page's scrollable size.
	 */
	private final static int BETWEEN_HEIGHT = 8;
	/**
	 * execMotion calls that arrive within this many ms of the previous one are deferred to
	 * updateTimer instead of queuing.
	 */
	private final static int UPDATE_TIMEOUT = 16;//ms
	/**
	 * Delay after a zoom or rotation before updateTimer requeues the pages around the view.
	 */
	private final static int DIMENSION_TIMEOUT = 256;//ms
	/**
	 * Minimum spacing of key presses that change the page. KEY_UPDATE_TIME spaces page-up/down
	 * scrolling inside the document.
	 */
	private final static int PAGE_UPDATE_TIME = 128;//ms
	private final static int KEY_UPDATE_TIME = 64;//ms
	/**
	 * Passed to syncScrollBars to keep the current vertical selection. Any negative value acts the
	 * same, since it only tests prevSelection >= 0.
	 */
	private final static int NO_MOVE = -1;
	/**
	 * Indexed by ridx. The rotate methods wrap the index, so rotate always holds one of these four
	 * values.
	 */
	private final static int[] ROTATE_VALUES = new int[] { 0, 90, 180, 270 };
	private final static int SCREEN_WIDTH = PdfViewer.SCREEN_WIDTH;

	private final ScrollBar hBar = getHorizontalBar();
	private final ScrollBar vBar = getVerticalBar();
	private final PdfUpdateTimer updateTimer;
	private final SWTInputListener inputListener;

	/**
	 * The thread currently started. tmpWorker is a spare, already initialised but not yet started,
	 * that startWorker promotes when this one has ended.
	 */
	private PdfRenderWorker renderWorker;//has pointer to this pane
	private PdfRenderWorker tmpWorker; //has pointer to this pane
	private PdfTextWorker textWorker; //has pointer to this pane
	private PDDocument doc;
	private PdfText text;
	private List<PdfSearchResult> searchResult;
	private PdfSearchResult hitResult;
	/**
	 * Equal to DPI/72 + 0.01. getScaleText divides scale by it, so that 100% means one PDF unit
	 * per 1/72 inch on screen.
	 */
	private double scaleFactor;//DPI factor, set in initScale()
	/**
	 * Screen pixels per PDF unit in use now. It may lie between the entries of scalingValues after
	 * a fit or scaleTo.
	 */
	private double scale;
	/**
	 * Ascending zoom steps. Index 0 is the thumbnail scale computed in initScale.
	 */
	private double[] scalingValues;
	/**
	 * Index into scalingValues for the next zoom step. After a free scale it names the first step
	 * above the current scale.
	 */
	private int sidx;//changed by zoom in and out methods
	private int defaultScaleIdx;
	/**
	 * baseHeights[p] is the y of page p's top in the strip, and offsetHeights[p] is the y just
	 * past the gap after page p, which is equal to baseHeights[p + 1].
	 */
	private int[] baseHeights;
	private int[] offsetHeights;
	/**
	 * Page sizes in pixels at the current scale, with width and height swapped for 90 and 270
	 * degrees.
	 */
	private int[] pageHeights;
	private int[] pageWidths;
	private double[] basePageWidths;
	private double[] basePageHeights;
	private String prevNeedle;
	private Image imgSearchMark;
	private int hitPage;
	private int originX;
	private int originY;
	private int currentPage;
	private int numPages;
	private int renderFromPage; //lowest page of the render range
	private int renderToPage; //highest page of the render range
	/**
	 * Count of pages that cover the canvas height, starting at currentPage, as set by updateModel.
	 * paintScrollPage uses it to decide when a zoom has finished.
	 */
	private int pageCover;
	private int dlimit; //dlimit = renderFromPage - 1
	private int ulimit; //ulimit = renderToPage + 1
	private int maxPageCover; //calculated in updateModel(), used for painting
	/**
	 * Page currentPage + pageCover, clamped to the top of the render range. execScale queues it
	 * with the flag set to true.
	 */
	private int firePage;
	/**
	 * Exclusive upper page index, from calcThumbCover. Up to this index, a zoom moves images to
	 * tmpImage so that even the thumbnail view finds placeholders.
	 */
	private int thumbCover;
	private int docWidth; //swt docWidth and docHeight, same as scDocWidth and scDocHeight in scrollPage
	private int docHeight;
	private int scDocWidth;
	private int scDocHeight;
	/**
	 * ridx indexes ROTATE_VALUES, rotate holds the resulting degrees, and rotateDirection is 90 or
	 * 270 by the last rotate call and is passed to the queue.
	 */
	private int ridx; //index into ROTATE_VALUES
	private int rotate;
	private int rotateDirection;
	/**
	 * Full canvas height including any horizontal bar. fitHeight uses it when the bar is about to
	 * appear or vanish.
	 */
	private int boundsHeight; //set on construction and resize event
	private int clientHeight;
	private int clientWidth;
	/**
	 * Last vertical selection. Each scroll compares it with the new one to set direction.
	 */
	private int prevSelection;
	/**
	 * Kind of the last exec* call, one of MOTION, SCALE or ROTATE.
	 */
	private int lastExec;
	private long lastMotionUpdate = System.currentTimeMillis();
	private long lastPageUpdate = lastMotionUpdate;
	private long lastRotate = lastMotionUpdate;
	private int nextResult; //index of the current search result
	/**
	 * True from the start of any open or close until the layout exists. Paint, resize, scroll and
	 * key handlers check it, and the input listener is given the same state.
	 */
	private boolean isNotInitialized = true;
	/**
	 * The canvas starts in scroll-page mode. Single-page mode is entered through
	 * selectSinglePageMode.
	 */
	private boolean scrollPageMode = true;
	private boolean searchMode;
	private boolean fullScreenMode;
	private boolean useUpdateTimer;
	/**
	 * True when the view last moved down. updateModel extends the render window further in that
	 * direction.
	 */
	private boolean direction;
	/**
	 * While true, painting stretches an old image or tmpImage for pages not yet rendered at the
	 * new size. A paint that finds enough pages drawn at the right width clears it.
	 */
	private boolean scaleMode;
	private boolean prevMatchCase;
	/**
	 * Set by setScale when the scale reaches the second-largest step or beyond. Like
	 * useUpdateTimer, it limits updateModel to a window around the current page.
	 */
	private boolean maxScale;
	/**
	 * Prevents the maximised-window refit from being repeated on every resize until the shell is
	 * restored.
	 */
	private boolean isFitToMaximized;
	/**
	 * True from an open until a page image of the right width has been painted. Meanwhile
	 * interruptWorker leaves a live worker alone and painting does not flush wrong-sized images.
	 */
	private boolean startup;
	private double maxBasePageWidth;
	private double maxBasePageHeight;
	private double avgBasePageWidth;
	private double avgBasePageHeight;



	/**
	 * A Java thread can be started only once, so the spare thread is started and a fresh spare is
	 * built and initialised for the next time.
	 */
	private void startWorker() {
		renderWorker = tmpWorker;
		renderWorker.start();
		tmpWorker = new PdfRenderWorker();
		tmpWorker.setPriority(Thread.MAX_PRIORITY);
		tmpWorker.init(this);
	}



	/**
	 * A live worker is interrupted, except during startup. A worker that has ended is replaced
	 * through startWorker.
	 */
	private void interruptWorker() {
		if (renderWorker.isAlive()) {
			if (!startup) {
				renderWorker.interrupt();
			}
		} else {
			startWorker();
		}
	}



	/**
	 * One worker is started at once and a spare is prepared. The listeners are registered, and
	 * both bars stay hidden until syncScrollBars finds something to scroll.
	 */
	PdfCanvas(Composite parent, PdfViewer viewer) {
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
		boundsHeight = getBounds().height;
		renderWorker = new PdfRenderWorker();
		renderWorker.setPriority(Thread.MAX_PRIORITY);
		renderWorker.init(this);
		renderWorker.start();
		tmpWorker = new PdfRenderWorker();
		tmpWorker.setPriority(Thread.MAX_PRIORITY);
		tmpWorker.init(this);
		updateTimer = new PdfUpdateTimer();
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// Before any document is laid out, the paint only clears the client area.
				if (isNotInitialized) {
					Rectangle b = getClientArea();
					e.gc.setClipping(b);
					e.gc.fillRectangle(b);
				} else if (scrollPageMode) {
					paintScrollPage(e.gc);
				} else {
					paintSinglePage(e.gc);
				}
			}
		});
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				// The height is stored before the initialisation check, so it is current when a
				// document is opened later.
				boundsHeight = getBounds().height;
				if (isNotInitialized) return;
				syncScrollBars(NO_MOVE);
				calcThumbCover();
				// Only a windowed single-page view is refitted. Maximising fits the page height
				// once, after this event, and isFitToMaximized blocks repeats until the shell is
				// no longer maximised.
				if (scrollPageMode || fullScreenMode) return;
				if (SHELL.getMaximized()) {
					if (isFitToMaximized || DISPLAY.isDisposed()) return;
					isFitToMaximized = true;
					DISPLAY.asyncExec(new Runnable() {
						public void run() {
							fitHeightSinglePageMode(true);
						}
					});
				} else {
					isFitToMaximized = false;
				}
			}
		});
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				// Handlers are disabled first and the timer, worker and queue are stopped. The
				// listener then waits until the worker reports it is no longer running, and only
				// after that are the pages emptied and the document closed.
				isNotInitialized = true;
				inputListener.setNotInitialized(true);
				updateTimer.stop();
				renderWorker.Stop();
				PDF_QUEUE.clear();
				renderWorker.interrupt();
				if (textWorker != null) {
					textWorker.setState(STOP);
				}
				while (renderWorker.isRunning()) {
					try {
						Thread.sleep(1);
					} catch (Exception e2) {
					}
				}
				PAGE_ARRAY.empty();
				if (doc != null) {
					try {
						doc.close();
					} catch (Exception e2) {
					}
				}
			}
		});
		// The listener is created after the other listeners but before the constructor returns, so
		// the dispose listener always finds it set.
		inputListener = new SWTInputListener(viewer, this, vBar);
		addKeyListener(inputListener);
		addListener(SWT.MouseDown, inputListener);
		addListener(SWT.MouseWheel, inputListener);
		addListener(SWT.MouseDoubleClick, inputListener);
		addListener(SWT.MouseUp, inputListener);
		addListener(SWT.MouseMove, inputListener);
		addListener(SWT.MouseEnter, inputListener);
		addListener(SWT.MouseExit, inputListener);
		// Setup horizontal scrollbar
		hBar.setEnabled(true);
		hBar.setVisible(false);
		hBar.setIncrement(15);
		hBar.setMinimum(0);
		SelectionAdapter hBarListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isNotInitialized) return;
				// originX is kept as the negative of the selection. For example, moving the
				// selection from 0 to 45 gives scroll(-45, ...), which shifts the drawn pixels
				// left, and SWT repaints the exposed strip.
				int newOffsetX_maybePositive = -hBar.getSelection();
				scroll(
						newOffsetX_maybePositive - originX,//horizontal scroll only
						0,
						0, 0, clientWidth, clientHeight, false);
				originX = newOffsetX_maybePositive;//save as negative
			}
		};
		hBar.addSelectionListener(hBarListener);

		// Setup vertical scrollbar
		vBar.setEnabled(true);
		vBar.setVisible(false);
		vBar.setIncrement(15);
		vBar.setMinimum(0);
		SelectionAdapter vBarListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isNotInitialized) return;
				int selection = vBar.getSelection();
				int newOffsetY_maybePositive = -selection;
				scroll(0,
						newOffsetY_maybePositive - originY,//vertical scroll only
						0,
						0, clientWidth, clientHeight, false);
				originY = newOffsetY_maybePositive;
				// The top page is the first one whose offsetHeights entry exceeds selection +
				// INSET_HEIGHT. With 792 px pages, offsetHeights[0] is 804, so selection 799 gives
				// page 0 and selection 800 gives page 1, whose top at 804 then sits 4 px below the
				// view top.
				if (scrollPageMode) {
					direction = selection > prevSelection;
					prevSelection = selection;
					int limit = selection + INSET_HEIGHT;
					int totalPages = numPages;
					int[] heights = offsetHeights;
					int page = 0;
					while (page < totalPages) {
						if (heights[page] > limit) {
							break;
						}
						++page;
					}
					// The render window is rebuilt only when the top page actually changes, not on
					// every pixel of scroll.
					if (currentPage != page) {
						currentPage = page;
						updateModel();
						execMotion();
						calcThumbCover();
					}
				}
			}
		};
		vBar.addSelectionListener(vBarListener);
	}



	public boolean isNotInitialized() {
		return isNotInitialized;
	}



	/**
	 * The image is drawn from its 1x1 source area stretched over the hit rectangle, so any
	 * one-pixel image gives a solid mark.
	 */
	public void setImgSearchMark(Image imgSearchMark) {
		this.imgSearchMark = imgSearchMark;
	}



	public void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
	}

	public PdfText getText() {
		return text;
	}



	/**
	 * Dropping the text worker reference means stopWork and dispose no longer signal it.
	 */
	public void setText(PdfText text) {
		this.text = text;
		textWorker = null;
	}



	public boolean isScrollPageMode() {
		return scrollPageMode;
	}



	/**
	 * The bars are hidden at once. Later, syncScrollBars keeps their visibility equal to
	 * !fullScreenMode.
	 */
	public void setFullScreenMode(boolean fullScreenMode) {
		this.fullScreenMode = fullScreenMode;
		if (fullScreenMode) {
			vBar.setVisible(false);
			hBar.setVisible(false);
		}
	}



	public PdfPageArray getPageArray() {
		return PAGE_ARRAY;
	}



	public SWTInputListener getInputListener() {
		return inputListener;
	}



	public int getCurrentPage() {
		return currentPage;
	}



	public int getNumPages() {
		return numPages;
	}

	/**
	 * call after setting the document dimensions
	 * @param prevSelection new vertical selection, or NO_MOVE to keep it
	 */
	private void syncScrollBars(int prevSelection) {
		// Page increments follow the client area, so page-up and page-down move by one screen.
		if (isNotInitialized) return;
		//document page size
		Rectangle b = getClientArea();
		if (hBar.getPageIncrement() != b.width) {
			hBar.setPageIncrement(b.width);
		}
		if (vBar.getPageIncrement() != b.height) {
			vBar.setPageIncrement(b.height);
		}

		// Each thumb is the smaller of view and document, so a short document shows a full-length
		// thumb.
		hBar.setMaximum(docWidth);
		vBar.setMaximum(docHeight);
		//thumb is limited by the document size
		int u = b.width;
		if (docWidth < u) u = docWidth;
		int v = b.height;
		if (docHeight < v) v = docHeight;
		if (hBar.getThumb() != u) {
			hBar.setThumb(u);
		}
		if (vBar.getThumb() != v) {
			vBar.setThumb(v);
		}
		int max_x = docWidth - b.width;
		int max_y = docHeight - b.height;
		// The selection is read after the maximum and thumb are set, since SWT clamps it then.
		// When it sits at or past the last scroll position the origin is re-synced to it, and a
		// document no larger than the view pins it to 0.
		u = hBar.getSelection();
		v = vBar.getSelection();
		//adjust the origin when the selection is too big
		if (u >= max_x) {
			if (max_x <= 0) max_x = u = 0;
			originX = -u;
		}
		if (v >= max_y) {
			if (max_y <= 0) max_y = v = 0;
			originY = -v;
		}
		if (max_x > 0) {
			hBar.setEnabled(true);
			//set hidden while in fullscreen mode
			if (hBar.getVisible() == fullScreenMode) {
				hBar.setVisible(!fullScreenMode);
			}
		} else {
			hBar.setEnabled(false);
			if (hBar.getVisible()) {
				hBar.setVisible(false);
			}
		}
		// Unlike the horizontal bar, a vertical bar with nothing to scroll stays visible but
		// disabled outside full-screen mode.
		if (max_y > 0) {
			vBar.setEnabled(true);
			//set hidden while in fullscreen mode
			if (vBar.getVisible() == fullScreenMode) {
				vBar.setVisible(!fullScreenMode);
			}
			// A requested selection is clamped to maximum minus thumb. For example, maximum 2000
			// and thumb 600 turn a request of 1500 into 1400, with originY -1400.
			if (prevSelection >= 0) {
				int max_and_thumb = vBar.getMaximum() - vBar.getThumb();
				if (prevSelection > max_and_thumb) {
					prevSelection = max_and_thumb;
				}
				originY = -prevSelection;
				vBar.setSelection(prevSelection);
				//affect page direction for ScrollPage mode
				if (scrollPageMode) {
					direction = prevSelection > this.prevSelection;
					this.prevSelection = prevSelection;
				}
			}
		} else {
			vBar.setEnabled(false);
			//set hidden while in fullscreen mode
			if (vBar.getVisible() == fullScreenMode) {
				vBar.setVisible(!fullScreenMode);
			}
		}
		// Read last, because showing or hiding a bar just above changes the client area.
		Rectangle client = getClientArea();
		clientWidth = client.width;
		clientHeight = client.height;
	}

	private void scrollToX(int nextSelection) {
		// The target is clamped to 0..maximum-thumb, and the pixels are shifted by the difference
		// from the old origin.
		if (!hBar.isEnabled()) return;
		int limit = hBar.getMaximum() - hBar.getThumb();
		if (nextSelection < 0) {
			nextSelection = 0;
		} else if (nextSelection > limit) {
			nextSelection = limit;
		}
		scroll(-nextSelection - originX,
				0,
				0, 0, clientWidth, clientHeight, false);
		originX = -nextSelection;
		hBar.setSelection(nextSelection);
	}

	private void scrollToY(int nextSelection) {
		if (!vBar.isEnabled()) return;
		int limit = vBar.getMaximum() - vBar.getThumb();
		if (nextSelection < 0) {
			nextSelection = 0;
		} else if (nextSelection > limit) {
			nextSelection = limit;
		}
		scroll(0, -nextSelection - originY,
				0, 0, clientWidth, clientHeight, false);
		originY = -nextSelection;
		vBar.setSelection(nextSelection);
		//affect page direction for ScrollPage mode
		if (scrollPageMode) {
			direction = nextSelection > prevSelection;
			prevSelection = nextSelection;
		}
	}

	/**
	 * Same clamping as scrollToY but without scroll(), so nothing moves on screen until the caller
	 * redraws, as gotoNext does.
	 */
	private void moveToY(int nextSelection) {
		if (!vBar.isEnabled()) return;
		int limit = vBar.getMaximum() - vBar.getThumb();
		if (nextSelection < 0) {
			nextSelection = 0;
		} else if (nextSelection > limit) {
			nextSelection = limit;
		}
		originY = -nextSelection;
		vBar.setSelection(nextSelection);
		//affect page direction for ScrollPage mode
		if (scrollPageMode) {
			direction = nextSelection > prevSelection;
			prevSelection = nextSelection;
		}
	}

	/**
	 * Scrolls in both directions at once; a direction that would leave the
	 * scroll range is not moved.
	 * @param deltaX_maybePositive
	 * @param deltaY_maybePositive
	 */
	void scrollDeltaXY(int deltaX_maybePositive, int deltaY_maybePositive) {
		// Each axis moves only if its target lies in 0..maximum-thumb. Otherwise its delta becomes
		// 0 and that axis keeps its selection; for example, selection 10 with delta -15 leaves x
		// unmoved.
		if (!hBar.isEnabled() && !vBar.isEnabled()) return;
		int curX_maybeNegative = hBar.getSelection();
		int curY_maybeNegative = vBar.getSelection();
		int nextX_maybeNegative = deltaX_maybePositive + curX_maybeNegative;
		int nextY_maybeNegative = deltaY_maybePositive + curY_maybeNegative;
		int scroll_x = 0;
		int scroll_y = 0;
		if (hBar.isEnabled()
				&& nextX_maybeNegative >= 0
				&& nextX_maybeNegative <= (hBar.getMaximum() - hBar.getThumb())) {
			scroll_x = -nextX_maybeNegative - originX;
		} else {
			deltaX_maybePositive = 0;
		}
		if (vBar.isEnabled()
				&& nextY_maybeNegative >= 0
				&& nextY_maybeNegative <= (vBar.getMaximum() - vBar.getThumb())) {
			scroll_y = -nextY_maybeNegative - originY;
		} else {
			deltaY_maybePositive = 0;
		}
		if (scroll_x == 0 && scroll_y == 0) return;
		scroll(scroll_x,
				scroll_y,
				0, 0, clientWidth, clientHeight, false);
		// The targets are recomputed after out-of-range deltas were zeroed, so a blocked axis
		// stays where it was.
		nextX_maybeNegative = deltaX_maybePositive + curX_maybeNegative;
		nextY_maybeNegative = deltaY_maybePositive + curY_maybeNegative;
		originX = -nextX_maybeNegative;
		originY = -nextY_maybeNegative;
		hBar.setSelection(nextX_maybeNegative);
		vBar.setSelection(nextY_maybeNegative);
		if (scrollPageMode) {
			direction = nextY_maybeNegative > prevSelection;
			prevSelection = nextY_maybeNegative;//might be in the middle of a page
			updateCurrentPage();
		}
	}



	/**
	 * Each call creates and starts a new worker over the shared page array, replacing the
	 * reference to any previous one.
	 */
	void startTextWorker() {
		textWorker = new PdfTextWorker(this, PAGE_ARRAY);
		textWorker.start();
	}



	/**
	 * Pending requests are dropped, the text worker is signalled, and the render worker is
	 * interrupted or, if it has ended, replaced.
	 */
	private void stopWork() {
		PDF_QUEUE.clear();
		if (textWorker != null) {
			textWorker.setState(STOP);
		}
		interruptWorker();
	}



	public PDDocument getDoc() {
		return doc;
	}



	/**
	 * The old document is closed and the new one stored, but no layout happens here, so the canvas
	 * stays uninitialised until one of the open methods runs.
	 */
	public void setDoc(PDDocument doc) {
		isNotInitialized = true;
		inputListener.setNotInitialized(true);
		if (this.doc != null) {
			try {
				this.doc.close();
			} catch (Exception e) {
			}
		}
		this.doc = doc;
	}



	/**
	 * Replaces the document while keeping the position, zoom steps and scale. If the new document
	 * has at least maxPageCover pages, the images on screen become tmpImage placeholders for the
	 * same page numbers.
	 */
	void reloadDoc(PDDocument doc) {
		isNotInitialized = true;
		inputListener.setNotInitialized(true);
		updateTimer.stop();
		startup = true;
		PDDocument tmpDoc = this.doc;
		int maxCover = maxPageCover;
		if (doc.getPageTree().getCount() >= maxCover) {
			//keep the visible images as placeholders while the new document renders
			scaleMode = true;
			// maxPageCover is at most currentPage + pageCover + 1, so the pages from currentPage
			// up to it fit in pageCover + 1 slots.
			int arraySize = pageCover + 1;
			if (arraySize > ulimit) {
				arraySize = ulimit;
			}
			Image[] ia = new Image[arraySize];
			int kdx = 0;
			int maxPage = currentPage;
			int limit = maxCover;
			while (maxPage < limit) {
				PdfPage p = PAGE_ARRAY.pdfPages[maxPage];
				if (p.image == null) {
					ia[kdx] = null;
					++kdx;
				} else {
					ia[kdx] = p.image;
					++kdx;
					p.image = null;//don't flush, the image is reused as tmpImage
				}
				++maxPage;
			}
			stopWork();
			PAGE_ARRAY.empty();
			this.doc = doc;
			numPages = this.doc.getPageTree().getCount();
			double docSize = 0d;
			try {
				// File length in MiB, as 0x100000 is 1,048,576 bytes. If the length cannot be
				// read, it stays 0.
				docSize = (double) doc.getLocator().getRandomAccess().getLength() / 0x100000;
			} catch (Exception e) {
			}
			// A large document (over 100 pages, over 10 MiB, or over 0.5 MiB a page) throttles
			// motion and renders only a window of pages. For example, 40 pages of 8 MiB average
			// 0.2 MiB a page, so all 40 pages are kept in range, while 40 pages of 30 MiB use the
			// window.
			if (numPages > 100 || docSize < 0
					|| docSize / numPages > .5 || docSize > 10) {
				useUpdateTimer = true;
				PDF_QUEUE.init(100);
			} else {
				useUpdateTimer = false;
				PDF_QUEUE.init(numPages);
			}
			PAGE_ARRAY.init(this.doc);
			basePageWidths = PAGE_ARRAY.basePageWidths;
			basePageHeights = PAGE_ARRAY.basePageHeights;
			maxBasePageWidth = PAGE_ARRAY.maxBasePageWidth;
			maxBasePageHeight = PAGE_ARRAY.maxBasePageHeight;
			avgBasePageWidth = PAGE_ARRAY.avgBasePageWidth;
			avgBasePageHeight = PAGE_ARRAY.avgBasePageHeight;
			kdx = 0;
			maxPage = currentPage;
			limit = maxCover;
			while (maxPage < limit) {
				// Each saved image goes back to the same page index it came from, and null slots
				// leave pages without a placeholder.
				PAGE_ARRAY.pdfPages[maxPage].tmpImage = ia[kdx];
				++kdx;
				++maxPage;
			}
		} else {
			stopWork();
			PAGE_ARRAY.empty();
			this.doc = doc;
			numPages = this.doc.getPageTree().getCount();
			double docSize = 0d;
			try {
				docSize = (double) doc.getLocator().getRandomAccess().getLength() / 0x100000;
			} catch (Exception e) {
			}
			if (numPages > 100 || docSize < 0
					|| docSize / numPages > .5 || docSize > 10) {
				useUpdateTimer = true;
				PDF_QUEUE.init(100);
			} else {
				useUpdateTimer = false;
				PDF_QUEUE.init(numPages);
			}
			PAGE_ARRAY.init(this.doc);
			basePageWidths = PAGE_ARRAY.basePageWidths;
			basePageHeights = PAGE_ARRAY.basePageHeights;
			maxBasePageWidth = PAGE_ARRAY.maxBasePageWidth;
			maxBasePageHeight = PAGE_ARRAY.maxBasePageHeight;
			avgBasePageWidth = PAGE_ARRAY.avgBasePageWidth;
			avgBasePageHeight = PAGE_ARRAY.avgBasePageHeight;
			// A shorter document cannot hold the old position, so it starts at the top of page 0.
			currentPage = 0;
			direction = true;
			originY = 0;
			vBar.setSelection(0);
		}
		text = null;
		searchMode = false;
		searchResult = null;
		// The layout arrays are sized for the new page count before calculatePageDimensions fills
		// them.
		baseHeights = new int[numPages];
		pageWidths = new int[numPages];
		pageHeights = new int[numPages];
		offsetHeights = new int[numPages];
		calculatePageDimensions();
		updateModel();
		execMotion();
		setFocus();
		// The canvas is marked initialised before syncScrollBars, which returns at once otherwise.
		isNotInitialized = false;
		inputListener.setNotInitialized(false);
		if (scrollPageMode) {
			docWidth = scDocWidth;
			docHeight = scDocHeight;
			syncScrollBars(NO_MOVE);
		} else {
			docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
			syncScrollBars(NO_MOVE);
		}
		// The old document is closed only after the new one is laid out and its work is queued.
		if (tmpDoc != null) {
			try {
				tmpDoc.close();
			} catch (Exception e2) {
			}
		}
	}



	/**
	 * Opens a document with a fresh position, rotation and zoom. Unlike openDoc, it neither stops
	 * work nor empties PAGE_ARRAY.
	 */
	void openDocFirst(PDDocument doc) {
		isNotInitialized = true;
		inputListener.setNotInitialized(true);
		updateTimer.stop();
		originX = 0;
		originY = 0;
		hBar.setSelection(0);
		vBar.setSelection(0);
		rotate = 0;
		ridx = 0;
		currentPage = 0;
		prevSelection = 0;
		startup = true;
		searchMode = false;
		scaleMode = false;
		prevMatchCase = false;
		direction = true;
		maxScale = false;
		text = null;
		searchResult = null;
		prevNeedle = null;
		PDDocument tmpDoc = this.doc;
		this.doc = doc;
		numPages = this.doc.getPageTree().getCount();
		double docSize = 0d;
		try {
			docSize = (double) doc.getLocator().getRandomAccess().getLength() / 0x100000;
		} catch (Exception e) {
		}
		// Same size rule as in reloadDoc: over 100 pages, over 10 MiB or over 0.5 MiB a page
		// selects the throttled, windowed mode.
		if (numPages > 100 || docSize < 0
				|| docSize / numPages > .5 || docSize > 10) {
			useUpdateTimer = true;
			PDF_QUEUE.init(100);
		} else {
			useUpdateTimer = false;
			PDF_QUEUE.init(numPages);
		}
		PAGE_ARRAY.init(this.doc);
		basePageWidths = PAGE_ARRAY.basePageWidths;
		basePageHeights = PAGE_ARRAY.basePageHeights;
		maxBasePageWidth = PAGE_ARRAY.maxBasePageWidth;
		maxBasePageHeight = PAGE_ARRAY.maxBasePageHeight;
		avgBasePageWidth = PAGE_ARRAY.avgBasePageWidth;
		avgBasePageHeight = PAGE_ARRAY.avgBasePageHeight;
		// The zoom steps must exist before the single-page fit, which compares against
		// scalingValues[0]. The fit only sets scale here, and the layout below applies it.
		initScale();
		if (!scrollPageMode) {
			Rectangle b = getClientArea();
			clientWidth = b.width;
			clientHeight = b.height;
			fitHeightSinglePageMode(false);
		}
		// Layout, then render window, then queue: updateModel reads pageHeights, and execMotion
		// reads the range updateModel sets.
		baseHeights = new int[numPages];
		pageWidths = new int[numPages];
		pageHeights = new int[numPages];
		offsetHeights = new int[numPages];
		calculatePageDimensions();
		updateModel();
		execMotion();
		// calcThumbCover and syncScrollBars both return early while the flag is still true, so it
		// is cleared before them.
		isNotInitialized = false;
		inputListener.setNotInitialized(false);
		if (scrollPageMode) {
			docWidth = scDocWidth;
			docHeight = scDocHeight;
		} else {
			docWidth = pageWidths[0] + BETWEEN_HEIGHT;
			docHeight = pageHeights[0] + BETWEEN_HEIGHT;
		}
		syncScrollBars(NO_MOVE);
		redraw();
		calcThumbCover();
		setFocus();
		if (tmpDoc != null) {
			try {
				tmpDoc.close();
			} catch (Exception e2) {
			}
		}
	}



	/**
	 * Like openDocFirst, but it first stops all queued and running work and empties the shared
	 * page array left by the previous document.
	 */
	void openDoc(PDDocument doc) {
		isNotInitialized = true;
		inputListener.setNotInitialized(true);
		updateTimer.stop();
		stopWork();
		PAGE_ARRAY.empty();
		originX = 0;
		originY = 0;
		hBar.setSelection(0);
		vBar.setSelection(0);
		rotate = 0;
		ridx = 0;
		currentPage = 0;
		prevSelection = 0;
		startup = true;
		searchMode = false;
		scaleMode = false;
		prevMatchCase = false;
		direction = true;
		maxScale = false;
		text = null;
		searchResult = null;
		prevNeedle = null;
		PDDocument tmpDoc = this.doc;
		this.doc = doc;
		numPages = this.doc.getPageTree().getCount();
		double docSize = 0d;
		try {
			docSize = (double) doc.getLocator().getRandomAccess().getLength() / 0x100000;
		} catch (Exception e) {
		}
		// Large documents (over 100 pages, over 10 MiB, or over 0.5 MiB a page) get the update
		// timer and a render window, and small ones keep every page in range.
		if (numPages > 100 || docSize < 0
				|| docSize / numPages > .5 || docSize > 10) {
			useUpdateTimer = true;
			PDF_QUEUE.init(100);
		} else {
			useUpdateTimer = false;
			PDF_QUEUE.init(numPages);
		}
		PAGE_ARRAY.init(this.doc);
		basePageWidths = PAGE_ARRAY.basePageWidths;
		basePageHeights = PAGE_ARRAY.basePageHeights;
		maxBasePageWidth = PAGE_ARRAY.maxBasePageWidth;
		maxBasePageHeight = PAGE_ARRAY.maxBasePageHeight;
		avgBasePageWidth = PAGE_ARRAY.avgBasePageWidth;
		avgBasePageHeight = PAGE_ARRAY.avgBasePageHeight;
		// New zoom steps are built from the new document's average page size, and the default step
		// becomes the scale.
		initScale();
		if (!scrollPageMode) {
			Rectangle b = getClientArea();
			clientWidth = b.width;
			clientHeight = b.height;
			fitHeightSinglePageMode(false);
		}
		baseHeights = new int[numPages];
		pageWidths = new int[numPages];
		pageHeights = new int[numPages];
		offsetHeights = new int[numPages];
		calculatePageDimensions();
		updateModel();
		execMotion();
		isNotInitialized = false;
		inputListener.setNotInitialized(false);
		// The scrollable size is the whole strip in scroll-page mode, or page 0 plus padding in
		// single-page mode.
		if (scrollPageMode) {
			docWidth = scDocWidth;
			docHeight = scDocHeight;
		} else {
			docWidth = pageWidths[0] + BETWEEN_HEIGHT;
			docHeight = pageHeights[0] + BETWEEN_HEIGHT;
		}
		syncScrollBars(NO_MOVE);
		redraw();
		calcThumbCover();
		setFocus();
		if (tmpDoc != null) {
			try {
				tmpDoc.close();
			} catch (Exception e2) {
			}
		}
	}



	/**
	 * With the size set to zero while still initialised, syncScrollBars disables the bars before
	 * handlers are turned off.
	 */
	public void closeDoc() {
		//gui update first
		docWidth = 0;
		docHeight = 0;
		syncScrollBars(NO_MOVE);
		redraw();

		isNotInitialized = true;
		inputListener.setNotInitialized(true);
		updateTimer.stop();
		hBar.setVisible(false);
		vBar.setVisible(false);
		stopWork();
		// The worker is stopped and waited for, so no page of this document is still rendering
		// when the pages and the document go. The next document starts a new worker.
		renderWorker.Stop();
		renderWorker.interrupt();
		try {
			renderWorker.join();
		} catch (InterruptedException e) {
		}
		// doc is set to null only when close succeeds. If close throws, the reference stays.
		PAGE_ARRAY.empty();
		if (doc != null) {
			try {
				doc.close();
				doc = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * number of pages covering the view at the smallest scale, starting at the current page
	 */
	private void calcThumbCover() {
		// Uses the thumbnail scale, scalingValues[0], so the result covers the view at the
		// smallest zoom. For example, with view 700, thumbnail scale 0.2 and 792-unit pages, each
		// page adds 158, the sum passes 700 at currentPage + 4, and thumbCover becomes currentPage
		// + 6.
		if (isNotInitialized) return;
		final int viewHeight = boundsHeight;
		final int curPage = currentPage;
		final int pages = numPages;
		final double refScale = scalingValues[0];
		int viewed = 0;//track up to view area
		int i = curPage;
		// Rotated by 90 or 270 degrees, a page's on-screen height is its base width.
		final double[] dimensions = (rotate == 0 || rotate == 180)
				? basePageHeights
				: basePageWidths;
		while (i < pages) {
			viewed = (int) (viewed + dimensions[i] * refScale);
			if (viewed > viewHeight) {
				break;
			}
			++i;
		}
		// Two pages beyond the one that crossed the view bottom are included, and the result is
		// clamped to the page count.
		thumbCover = i + 2;
		if (thumbCover > pages) {
			thumbCover = pages;
		}
	}

	/**
	 * need to call after scale or rotation change
	 */
	private void calculatePageDimensions() {
		// Example at scale 1.0 with 612x792 pages and no rotation: page 0 gets top 4, height 792
		// and offset 804, page 1 gets top 804 and offset 1604, and the strip is 1600 high and 620
		// wide. Sizes are truncated to whole pixels.
		final int rd = rotate;
		final int upage = numPages;
		final double s = scale;
		final int[] bh = baseHeights;
		final int[] ph = pageHeights;
		final int[] oh = offsetHeights;
		final int[] pw = pageWidths;
		final double[] heights = basePageHeights;
		final double[] widths = basePageWidths;
		int h = INSET_HEIGHT;
		int w = 0;
		int p = 0;
		int ival;//template var
		if (rd == 0 || rd == 180) {
			while (p < upage) {
				bh[p] = h;
				ival = (int) (heights[p] * s);
				ph[p] = ival;
				h += ival + BETWEEN_HEIGHT;
				oh[p] = h;
				pw[p] = (int) (widths[p] * s);
				++p;
			}
			// The strip width follows the widest page, so narrower pages get centred when painted.
			w = (int) (maxBasePageWidth * s);
		} else {
			while (p < upage) {
				bh[p] = h;
				ival = (int) (widths[p] * s);
				ph[p] = ival;
				h += ival + BETWEEN_HEIGHT;
				oh[p] = h;
				pw[p] = (int) (heights[p] * s);
				++p;
			}
			w = (int) (maxBasePageHeight * s);
		}
		// The INSET_HEIGHT added at the start is removed from the height, while the gap after the
		// last page is kept.
		scDocWidth = w + BETWEEN_HEIGHT;
		scDocHeight = h - INSET_HEIGHT;
	}

	/**
	 * finds the page at the top of the view from the vertical selection
	 */
	private void updateCurrentPage() {
		// Same top-page search as the vertical bar listener. For example, selection 800 over 792
		// px pages gives page 1.
		int selection = vBar.getSelection(),
		limit = selection + INSET_HEIGHT,
		totalPages = numPages,
		page = 0;
		final int[] oh = offsetHeights;
		while (page < totalPages) {
			if (oh[page] > limit) {
				break;
			}
			++page;
		}
		if (currentPage != page) {
			currentPage = page;
			updateModel();
			execMotion();
			calcThumbCover();
		}
	}

	/**
	 * Computes the pages covering the view and the range of pages kept rendered
	 * around the current page, weighted towards the scroll direction.
	 */
	private void updateModel() {
		// The local numPages shadows the field for the rest of this method.
		final int canvasHeight = boundsHeight,
		curPage = currentPage,
		numPages = this.numPages,
		lastPage = numPages - 1;
		final int[] ph = pageHeights;
		int bottomPage = curPage + 1;
		int ph_sum = 0;
		// Pages below the current one are summed until the total passes the canvas height. With
		// 792 px pages and a 700 px canvas the loop stops at the first page, and cover is 2.
		while (bottomPage < numPages) {
			ph_sum += ph[bottomPage];
			if (ph_sum > canvasHeight) {
				break;
			}
			++bottomPage;
		}
		final int cover = bottomPage - curPage + 1;
		int renderingPage;
		int topPage;
		// Moving down keeps 2 covers above and 3 below, and moving up keeps the reverse. For
		// example, current page 1 and cover 2 moving down gives -3..7, which shifts to 0..10 and
		// is then clipped to the last page.
		if (useUpdateTimer || maxScale) {
			if (direction) {
				renderingPage = curPage - 2 * cover;
				topPage = curPage + 3 * cover;
			} else {
				renderingPage = curPage - 3 * cover;
				topPage = curPage + 2 * cover;
			}
			if (renderingPage < 0) {
				topPage -= renderingPage;
				renderingPage = 0;
				//now we have clipped the bottom recheck the top
				if (topPage > lastPage) {
					topPage = lastPage;
				}
			}
			if (topPage > lastPage) {
				renderingPage -= topPage - lastPage;
				//now we have clipped the top recheck the bottom
				if (renderingPage < 0) {
					renderingPage = 0;
				}
				topPage = lastPage;
			}
		} else {
			// Small documents below maxScale keep every page in the render range.
			renderingPage = 0;
			topPage = lastPage;
		}
		// dlimit and ulimit are exclusive bounds, one outside the range, as sync expects.
		dlimit = renderingPage - 1;
		ulimit = topPage + 1;
		firePage = curPage + cover;
		maxPageCover = firePage + 1;
		// Near the end of the document the visible pages are cut at ulimit, and the fire page
		// becomes the last page in range.
		if (maxPageCover > ulimit) {
			maxPageCover = ulimit;
			firePage = topPage;
		}
		pageCover = cover;
		renderFromPage = renderingPage;
		renderToPage = topPage;
	}

	/**
	 * queues the visible pages first, then the neighbouring pages
	 */
	private void execMotion() {
		PDF_QUEUE.clear();
		interruptWorker();
		//throttle up down motion by time check
		if (useUpdateTimer) {
			// A pending deferred run is cancelled first. lastMotionUpdate is updated on every
			// call, so a burst of scrolling less than 16 ms apart keeps deferring until it pauses.
			updateTimer.stop();
			long time = System.currentTimeMillis();
			long elapsed = time - lastMotionUpdate;
			lastMotionUpdate = time;
			if (elapsed < UPDATE_TIMEOUT) {
				updateTimer.start(UPDATE_TIMEOUT);
				return;
			}
		}
		final int curPage = currentPage;
		final int maxPageCover = this.maxPageCover;
		// After a rotation only the visible pages are passed to flush, and otherwise the whole
		// render range is.
		if (lastExec == ROTATE) {
			PAGE_ARRAY.flush(curPage, maxPageCover - 1);
		} else {
			PAGE_ARRAY.flush(renderFromPage, renderToPage);
		}
		final double scaling = scale;
		final int rotation = rotate;
		int page = curPage;
		// Visible pages without an image are queued first with the flag set to true, then sync
		// adds the neighbours with it false.
		while (page < maxPageCover) {
			if (PAGE_ARRAY.pdfPages[page].image == null) {
				PDF_QUEUE.add(page, true, scaling, rotation, 0, 0);
			}
			++page;
		}
		sync(curPage - 1, maxPageCover, scaling, rotation);
		lastExec = MOTION;
	}

	/**
	 * queues missing pages alternating above and below, out to the render limits
	 */
	private void sync(int lowIdx, int highIdx, double scaling, int rotation) {
		// Works outward from both edges, queuing the upper side before the lower at each step. For
		// example, lowIdx 2, highIdx 5, dlimit -1 and ulimit 8 queue pages 5, 2, 6, 1, 7, 0, and
		// pages that already have an image are skipped.
		final int dlimit = this.dlimit;
		final int ulimit = this.ulimit;
		boolean up = highIdx < ulimit;
		boolean down = lowIdx > dlimit;
		while (down || up) {
			if (up && PAGE_ARRAY.pdfPages[highIdx].image == null) {
				PDF_QUEUE.add(highIdx, false, scaling, rotation, 0, 0);
			}
			if (down && PAGE_ARRAY.pdfPages[lowIdx].image == null) {
				PDF_QUEUE.add(lowIdx, false, scaling, rotation, 0, 0);
			}
			--lowIdx;
			++highIdx;
			down = lowIdx > dlimit;
			up = highIdx < ulimit;
		}
	}

	/**
	 * Puts newTopPage at the top of the view at the current scale and queues it and the pages
	 * below it first.
	 */
	private void execScale(int newTopPage) {
		PDF_QUEUE.clear();
		interruptWorker();
		updateTimer.stop();
		currentPage = newTopPage;
		double scaling = scale;
		int rotation = rotate;
		calculatePageDimensions();
		if (scrollPageMode) {
			docWidth = scDocWidth;
			docHeight = scDocHeight;
			//selection and thumb for vBar
			syncScrollBars(baseHeights[newTopPage] - INSET_HEIGHT);
			updateModel();
			//this must come after update model
			final int fPage = firePage;
			final int maxPageCover = this.maxPageCover;
			calcThumbCover();
			final int cpagebot = thumbCover;
			int page = newTopPage;
			// Images up to thumbCover become tmpImage placeholders, after flushTmp on the old
			// placeholder. Only pages below maxPageCover are queued here, and sync adds the rest.
			while (page < cpagebot) {
				PdfPage pdfPage = PAGE_ARRAY.pdfPages[page];
				if (pdfPage.image != null) {
					pdfPage.flushTmp();
					pdfPage.tmpImage = pdfPage.image;
					pdfPage.image = null;
				}
				if (page < maxPageCover) {
					if (page == fPage) {
						PDF_QUEUE.add(page, true, scaling, rotation, 0, 0);
					} else {
						PDF_QUEUE.add(page, false, scaling, rotation, 0, 0);
					}
				}
				++page;
			}
			// flush is called with no range after the current images were moved aside. scaleMode
			// is set before redraw, so the paint stretches placeholders.
			PAGE_ARRAY.flush();
			scaleMode = true;
			redraw();
			sync(newTopPage - 1, maxPageCover, scaling, rotation);
		} else {
			docWidth = pageWidths[newTopPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[newTopPage] + BETWEEN_HEIGHT;
			// In single-page mode the view returns to the page top, and neighbours are queued from
			// newTopPage-1 and newTopPage+1 outward.
			syncScrollBars(0);
			updateModel();
			PdfPage pdfPage = PAGE_ARRAY.pdfPages[currentPage];
			if (pdfPage.image != null) {
				pdfPage.flushTmp();
				pdfPage.tmpImage = pdfPage.image;
				pdfPage.image = null;
			}
			PDF_QUEUE.add(newTopPage, true, scaling, rotation, 0, 0);
			PAGE_ARRAY.flush();
			scaleMode = true;
			redraw();
			sync(newTopPage - 1, newTopPage + 1, scaling, rotation);
		}
		lastExec = SCALE;
	}

	/**
	 * Rescales around the point at the top of the view. With isExact the neighbours are queued at
	 * once, and otherwise the timer requeues them after DIMENSION_TIMEOUT through updateModel and
	 * execMotion.
	 */
	private void execScale(boolean isExact) {
		PDF_QUEUE.clear();
		interruptWorker();
		updateTimer.stop();
		final int rotation = rotate;
		double scaling = scale;
		final int curPage = currentPage;
		//relative position within the current page
		int shiftY = vBar.getSelection();
		// In single-page mode the selection is page-local, the page's top at INSET_HEIGHT.
		int bh = scrollPageMode ? baseHeights[curPage] : INSET_HEIGHT;
		int ph = pageHeights[curPage];
		// Measured at selection + INSET_HEIGHT, the point the current-page rule reads, so a page
		// shown at the top stays current. For example, page top 804, height 792 and selection 1196
		// give 0.5. At scale 1.5 the page starts at 1200 and is 1188 high: new selection 1790.
		double percentPage = (double) (shiftY + INSET_HEIGHT - bh) / ph;
		calculatePageDimensions();
		//same relative position in the rescaled page
		final int newTopPage;
		// baseHeights and pageHeights here already hold the new sizes, since
		// calculatePageDimensions ran above.
		int offsetHeight = (int) ((scrollPageMode ? baseHeights[curPage] : INSET_HEIGHT)
				+ percentPage * pageHeights[curPage]) - INSET_HEIGHT;
		if (scrollPageMode) {
			docWidth = scDocWidth;
			docHeight = scDocHeight;
			//selection and thumb for vBar
			syncScrollBars(offsetHeight);
			// The selection was clamped by syncScrollBars, which can put a different page at the
			// top, so the top page is found again from the clamped value.
			shiftY = vBar.getSelection() + INSET_HEIGHT;
			int i = 0;
			int max = numPages;
			while (i < max) {
				if (offsetHeights[i] > shiftY) {
					break;
				}
				++i;
			}
			newTopPage = i;
			currentPage = newTopPage;
			updateModel();
			//this must come after update model
			final int lowIdx = newTopPage;
			final int maxPageCover = this.maxPageCover;
			final int fPage = firePage;
			calcThumbCover();
			int page = lowIdx;
			final int cpagebot = thumbCover;
			while (page < cpagebot) {
				PdfPage pdfPage = PAGE_ARRAY.pdfPages[page];
				if (pdfPage.image != null) {
					pdfPage.flushTmp();
					pdfPage.tmpImage = pdfPage.image;
					pdfPage.image = null;
				}
				if (page < maxPageCover) {
					if (page == fPage) {
						PDF_QUEUE.add(page, true, scaling, rotation, 0, 0);
					} else {
						PDF_QUEUE.add(page, false, scaling, rotation, 0, 0);
					}
				}
				++page;
			}
			PAGE_ARRAY.flush();
			scaleMode = true;
			redraw();
			if (isExact) {
				sync(lowIdx - 1, maxPageCover, scaling, rotation);
			} else {
				updateTimer.start(DIMENSION_TIMEOUT);
			}
		} else {
			newTopPage = curPage;
			docWidth = pageWidths[curPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[curPage] + BETWEEN_HEIGHT;
			syncScrollBars(offsetHeight);
			updateModel();
			PdfPage pdfPage = PAGE_ARRAY.pdfPages[currentPage];
			if (pdfPage.image != null) {
				pdfPage.flushTmp();
				pdfPage.tmpImage = pdfPage.image;
				pdfPage.image = null;
			}
			PDF_QUEUE.add(newTopPage, true, scaling, rotation, 0, 0);
			PAGE_ARRAY.flush();
			scaleMode = true;
			redraw();
			if (isExact) {
				sync(newTopPage - 1, newTopPage + 1, scaling, rotation);
			} else {
				updateTimer.start(DIMENSION_TIMEOUT);
			}
		}
		lastExec = SCALE;
	}

	/**
	 * Rotates around the point at the top of the view. scaleMode is cleared, so pages not yet
	 * rendered show white instead of stretched old images.
	 */
	private void execRotation() {
		scaleMode = false;
		PDF_QUEUE.clear();
		interruptWorker();
		updateTimer.stop();
		double scaling = scale;
		final int rotation = rotate;
		final int rotationDirection = rotateDirection;
		final int curPage = currentPage;
		//relative position within the current page
		int shiftY = vBar.getSelection();
		// In single-page mode the selection is page-local, the page's top at INSET_HEIGHT.
		int bh = scrollPageMode ? baseHeights[curPage] : INSET_HEIGHT;
		int ph = pageHeights[curPage];
		double percentPage = (double) (shiftY + INSET_HEIGHT - bh) / ph;
		calculatePageDimensions();
		//same relative position in the rotated page
		final int renderTopPage;
		int offsetHeight = (int) ((scrollPageMode ? baseHeights[curPage] : INSET_HEIGHT)
				+ percentPage * pageHeights[curPage]) - INSET_HEIGHT;
		if (scrollPageMode) {
			docWidth = scDocWidth;
			docHeight = scDocHeight;
			//selection and thumb for vBar
			syncScrollBars(offsetHeight);
			shiftY = vBar.getSelection() + INSET_HEIGHT;
			int i = 0;
			int max = numPages;
			while (i < max) {
				if (offsetHeights[i] > shiftY) {
					break;
				}
				++i;
			}
			renderTopPage = i;
			currentPage = renderTopPage;
			updateModel();
			//this must come after update model
			final int lowIdx = renderTopPage;
			final int fPage = firePage;
			final int maxPageCover = this.maxPageCover;
			int page = lowIdx;
			// Only the pages covering the view are queued, with the rotation direction. When the
			// timer fires, execMotion sees lastExec == ROTATE and queues the rest.
			while (page < maxPageCover) {
				PdfPage pdfPage = PAGE_ARRAY.pdfPages[page];
				if (pdfPage.image != null) {
					pdfPage.flushTmp();
					pdfPage.tmpImage = pdfPage.image;
					pdfPage.image = null;
				}
				if (page == fPage) {
					PDF_QUEUE.add(page, true, scaling, rotation, rotationDirection, 1);
				} else {
					PDF_QUEUE.add(page, false, scaling, rotation, rotationDirection, 1);
				}
				++page;
			}
			PAGE_ARRAY.flush();
			redraw();
			updateTimer.start(DIMENSION_TIMEOUT);
		} else {
			renderTopPage = curPage;
			docWidth = pageWidths[curPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[curPage] + BETWEEN_HEIGHT;
			syncScrollBars(offsetHeight);
			updateModel();
			PdfPage pdfPage = PAGE_ARRAY.pdfPages[currentPage];
			if (pdfPage.image != null) {
				pdfPage.flushTmp();
				pdfPage.tmpImage = pdfPage.image;
				pdfPage.image = null;
			}
			PDF_QUEUE.add(renderTopPage, true, scaling, rotation, rotationDirection, 1);
			PAGE_ARRAY.flush();
			redraw();
			updateTimer.start(DIMENSION_TIMEOUT);
		}
		// Computed after the layout so the thumbnail cover uses the new orientation.
		calcThumbCover();
		lastExec = ROTATE;
	}

	/**
	 * paints the current page centred; while scaling, a stretched older image is drawn,
	 * otherwise a white placeholder until the page is rendered
	 */
	private void paintSinglePage(GC g) {
		// The page is centred in any direction where it is smaller than the client area. Otherwise
		// it sits INSET_HEIGHT from the edge, shifted by the scroll origin.
		final Rectangle b = g.getClipping();
		g.fillRectangle(b);
		final int curPage = currentPage;
		final int clipWidth = pageWidths[curPage];
		final int clipHeight = pageHeights[curPage];
		final PdfPage pdfPage = PAGE_ARRAY.pdfPages[curPage];
		Image image = pdfPage.image;
		int y = originY + INSET_HEIGHT;
		//centre the page when it is smaller than the client area
		if (clientHeight > clipHeight) {
			y = originY + (clientHeight - clipHeight) / 2;
		}
		int x = originX + INSET_HEIGHT;
		if (clientWidth > clipWidth) {
			x = originX + (clientWidth - clipWidth) / 2;
		}
		// An image counts as current only when its width equals the layout width, which means it
		// was rendered at the current scale and rotation.
		if (image != null && image.getBounds().width == clipWidth) {
			if (x == b.x
					&& y == b.y
					&& clipWidth == b.width
					&& clipHeight == b.height) {
				g.drawImage(
						image,
						0, 0, clipWidth, clipHeight,
						x, y, clipWidth, clipHeight);
			} else {
				// Only the overlap of page and clip is copied. For example, a page at (10,-100) of
				// 600x800 with clip (0,0,500,400) copies 490x400 from source (0,100) to (10,0).
				int drX = (x > b.x) ? x : b.x;
				int drY = (y > b.y) ? y : b.y;
				int ulX = x + clipWidth;
				int ulY = y + clipHeight;
				int bounds = b.x + b.width;
				int drawXEnd = (ulX < bounds) ? ulX : bounds;
				bounds = b.y + b.height;
				int drawYEnd = (ulY < bounds) ? ulY : bounds;
				//page and clipping do not overlap
				boolean paintFrame = (drawXEnd < drX || drawYEnd < drY);
				drX = paintFrame ? 0 : drX;
				drY = paintFrame ? 0 : drY;
				int w = paintFrame ? 0 : drawXEnd - drX;
				int h = paintFrame ? 0 : drawYEnd - drY;
				if (w > 0 && h > 0) {
					g.drawImage(
							image,
							drX - x, drY - y, w, h,
							drX, drY, w, h);
				}
			}
			scaleMode = false;
			startup = false;
			pdfPage.flushTmp();
		} else if (scaleMode) {
			// An image whose orientation matches the layout is stretched to the new size, and
			// otherwise the older tmpImage is used.
			if (image != null
					&& (image.getBounds().height > image.getBounds().width) == (clipHeight > clipWidth)) {
				g.drawImage(
						image,
						0, 0, image.getBounds().width, image.getBounds().height,
						x, y, clipWidth, clipHeight);
				pdfPage.flushTmp();
			} else if (pdfPage.tmpImage != null) {
				g.drawImage(
						pdfPage.tmpImage,
						0, 0, pdfPage.tmpImage.getBounds().width, pdfPage.tmpImage.getBounds().height,
						x, y, clipWidth, clipHeight);
			} else {
				g.setBackground(COLOR_WHITE);
				if (x == b.x
						&& y == b.y
						&& clipWidth == b.width
						&& clipHeight == b.height) {
					g.fillRectangle(
							x, y, clipWidth, clipHeight);
				} else {
					int drX = (x > b.x) ? x : b.x;
					int drY = (y > b.y) ? y : b.y;
					int ulX = x + clipWidth;
					int ulY = y + clipHeight;
					int bounds = b.x + b.width;
					int drawXEnd = (ulX < bounds) ? ulX : bounds;
					bounds = b.y + b.height;
					int drawYEnd = (ulY < bounds) ? ulY : bounds;
					//page and clipping do not overlap
					boolean paintFrame = (drawXEnd < drX || drawYEnd < drY);
					drX = paintFrame ? 0 : drX;
					drY = paintFrame ? 0 : drY;
					int w = paintFrame ? 0 : drawXEnd - drX;
					int h = paintFrame ? 0 : drawYEnd - drY;
					if (w > 0 && h > 0) {
						g.fillRectangle(
								drX, drY, w, h);
					}
				}
			}
		} else {
			g.setBackground(COLOR_WHITE);
			if (x == b.x
					&& y == b.y
					&& clipWidth == b.width
					&& clipHeight == b.height) {
				g.fillRectangle(
						x, y, clipWidth, clipHeight);
			} else {
				int drX = (x > b.x) ? x : b.x;
				int drY = (y > b.y) ? y : b.y;
				int ulX = x + clipWidth;
				int ulY = y + clipHeight;
				int bounds = b.x + b.width;
				int drawXEnd = (ulX < bounds) ? ulX : bounds;
				bounds = b.y + b.height;
				int drawYEnd = (ulY < bounds) ? ulY : bounds;
				//page and clipping do not overlap
				boolean paintFrame = (drawXEnd < drX || drawYEnd < drY);
				drX = paintFrame ? 0 : drX;
				drY = paintFrame ? 0 : drY;
				int w = paintFrame ? 0 : drawXEnd - drX;
				int h = paintFrame ? 0 : drawYEnd - drY;
				if (w > 0 && h > 0) {
					g.fillRectangle(
							drX, drY, w, h);
				}
			}
			// A wrong-sized image is released once startup is over, so the page paints white until
			// its new image arrives.
			if (image != null && !startup) {
				pdfPage.flush();
			}
		}
		//draw the search result mark on top of page image
		if (searchMode) {
			if (curPage == hitPage) {
				// The hit rectangle is in page pixels, so it is offset by the page position.
				Rectangle r = text.getDrawRect(hitResult, scale, rotate, pdfPage.basePageHeight, clipWidth, clipHeight);
				g.drawImage(
						imgSearchMark,
						0, 0, 1, 1,
						x + r.x, y + r.y, r.width, r.height);
			}
		}
	}

	/**
	 * True once a correctly sized page has been painted since the last open.
	 */
	public boolean isRunning() {
		return !startup;
	}

	/**
	 * paints the pages from the current page up to maxPageCover
	 */
	private void paintScrollPage(GC g) {
		final int clientWidth = this.clientWidth;
		final int clientHeight = this.clientHeight;
		final int curPage = currentPage;
		final int scDocWid = docWidth;
		final int scDocHei = docHeight;
		final int maxPageCover = this.maxPageCover;
		int page = curPage;
		int drawnPages = 0;
		final Rectangle b = g.getClipping();
		g.fillRectangle(b);
		while (page < maxPageCover) {
			final int clipWidth = pageWidths[page];
			final int clipHeight = pageHeights[page];
			int y = originY + baseHeights[page];
			// A strip shorter than the view is centred vertically as a whole.
			if (clientHeight > scDocHei) {
				y += (clientHeight - scDocHei) / 2;
			}
			int x = originX + INSET_HEIGHT;
			// When the view is wider than the strip, each page is centred in the view. Otherwise a
			// page narrower than the strip is centred within the strip width.
			if (clientWidth > scDocWid) {
				x = originX + (clientWidth - clipWidth) / 2;
			} else if (scDocWid > clipWidth) {
				x = originX + (scDocWid - clipWidth) / 2;
			}
			final PdfPage pdfPage = PAGE_ARRAY.pdfPages[page];
			Image image = pdfPage.image;
			if (image != null && image.getBounds().width == clipWidth) {
				if (x == b.x
						&& y == b.y
						&& clipWidth == b.width
						&& clipHeight == b.height) {
					g.drawImage(
							image,
							0, 0, clipWidth, clipHeight,
							x, y, clipWidth, clipHeight);
				} else {
					int drX = (x > b.x) ? x : b.x;
					int drY = (y > b.y) ? y : b.y;
					int ulX = x + clipWidth;
					int ulY = y + clipHeight;
					int bounds = b.x + b.width;
					int drawXEnd = (ulX < bounds) ? ulX : bounds;
					bounds = b.y + b.height;
					int drawYEnd = (ulY < bounds) ? ulY : bounds;
					//page and clipping do not overlap
					boolean paintFrame = (drawXEnd < drX || drawYEnd < drY);
					drX = paintFrame ? 0 : drX;
					drY = paintFrame ? 0 : drY;
					int w = paintFrame ? 0 : drawXEnd - drX;
					int h = paintFrame ? 0 : drawYEnd - drY;
					if (w > 0 && h > 0) {
						g.drawImage(
								image,
								drX - x, drY - y, w, h,
								drX, drY, w, h);
					}
				}
				// Only pages drawn at the current width count toward ending scaleMode.
				startup = false;
				++drawnPages;
				pdfPage.flushTmp();
			} else if (scaleMode) {
				if (image != null
						&& (image.getBounds().height > image.getBounds().width) == (clipHeight > clipWidth)) {
					g.drawImage(
							image,
							0, 0, image.getBounds().width, image.getBounds().height,
							x, y, clipWidth, clipHeight);
					pdfPage.flushTmp();
				} else if (pdfPage.tmpImage != null) {
					g.drawImage(
							pdfPage.tmpImage,
							0, 0, pdfPage.tmpImage.getBounds().width, pdfPage.tmpImage.getBounds().height,
							x, y, clipWidth, clipHeight);
				} else {
					g.setBackground(COLOR_WHITE);
					if (x == b.x
							&& y == b.y
							&& clipWidth == b.width
							&& clipHeight == b.height) {
						g.fillRectangle(
								x, y,
								clipWidth, clipHeight);
					} else {
						int drX = (x > b.x) ? x : b.x;
						int drY = (y > b.y) ? y : b.y;
						int ulX = x + clipWidth;
						int ulY = y + clipHeight;
						int bounds = b.x + b.width;
						int drawXEnd = (ulX < bounds) ? ulX : bounds;
						bounds = b.y + b.height;
						int drawYEnd = (ulY < bounds) ? ulY : bounds;
						//page and clipping do not overlap
						boolean paintFrame = (drawXEnd < drX || drawYEnd < drY);
						drX = paintFrame ? 0 : drX;
						drY = paintFrame ? 0 : drY;
						int w = paintFrame ? 0 : drawXEnd - drX;
						int h = paintFrame ? 0 : drawYEnd - drY;
						if (w > 0 && h > 0) {
							g.fillRectangle(
									drX, drY, w, h);
						}
					}
				}
			} else {
				g.setBackground(COLOR_WHITE);
				if (x == b.x
						&& y == b.y
						&& clipWidth == b.width
						&& clipHeight == b.height) {
					g.fillRectangle(
							x, y, clipWidth, clipHeight);
				} else {
					int drX = (x > b.x) ? x : b.x;
					int drY = (y > b.y) ? y : b.y;
					int ulX = x + clipWidth;
					int ulY = y + clipHeight;
					int bounds = b.x + b.width;
					int drawXEnd = (ulX < bounds) ? ulX : bounds;
					bounds = b.y + b.height;
					int drawYEnd = (ulY < bounds) ? ulY : bounds;
					//page and clipping do not overlap
					boolean paintFrame = (drawXEnd < drX || drawYEnd < drY);
					drX = paintFrame ? 0 : drX;
					drY = paintFrame ? 0 : drY;
					int w = paintFrame ? 0 : drawXEnd - drX;
					int h = paintFrame ? 0 : drawYEnd - drY;
					if (w > 0 && h > 0) {
						g.fillRectangle(
								drX, drY, w, h);
					}
				}
				if (image != null && !startup) {
					pdfPage.flush();
				}

			}
			//draw the search result mark on top of page image
			if (searchMode) {
				if (page == hitPage) {
					Rectangle r = text.getDrawRect(hitResult, scale, rotate, pdfPage.basePageHeight, clipWidth, clipHeight);
					g.drawImage(
							imgSearchMark,
							0, 0, 1, 1,
							x + r.x, y + r.y, r.width, r.height);
				}
			}
			++page;
		}
		//scale mode ends once all covering pages are drawn at the new size
		if (drawnPages >= pageCover) {
			scaleMode = false;
		}
	}



	/**
	 * Returns the first link whose rectangle lies under the mouse, using the same page placement
	 * as painting, or null when no link matches.
	 */
	PdfURI getMouseOverURI(int mouseX, int mouseY) {
		if (scrollPageMode) {
			final int curPage = currentPage;
			final int clientWidth = this.clientWidth;
			final int clientHeight = this.clientHeight;
			final int scDocHeight = this.docHeight;
			final int scDocWidth = this.docWidth;
			final int maxPageCover = this.maxPageCover;
			int viewPage = curPage;
			while (viewPage < maxPageCover) {
				PdfPage page = PAGE_ARRAY.pdfPages[viewPage];
				if (page.uri != null) {
					int clipWidth = pageWidths[viewPage];
					int clipHeight = pageHeights[viewPage];
					int y = originY + baseHeights[viewPage];
					if (clientHeight > scDocHeight) {
						y += (clientHeight - scDocHeight) / 2;
					}
					int x = originX + INSET_HEIGHT;
					if (clientWidth > scDocWidth) {
						x = originX + (clientWidth - clipWidth) / 2;
					} else if (scDocWidth > clipWidth) {
						x = originX + (scDocWidth - clipWidth) / 2;
					}
					if (mouseX >= x
							&& mouseX < x + clipWidth
							&& mouseY >= y
							&& mouseY < y + clipHeight) {
						PdfURI[] uriArray = page.uri;
						double scale = this.scale;
						int rot = this.rotate;
						int len = uriArray.length;
						int i = 0;
						while (i < len) {
							PdfURI uri = uriArray[i];
							Rectangle2D rect = uri.rect;
							int w = (int) (rect.getWidth() * scale + 1.0);
							int h = (int) (rect.getHeight() * scale);
							int cx = (int) (rect.getX() * scale);
							// PDF rectangles count y upward from the page bottom, so the y is
							// flipped against the base page height before scaling.
							int cy = (int) ((page.basePageHeight - rect.getY() - rect.getHeight()) * scale);
							int storeX = cx;
							int storeW = w;
							int storeH = h;
							// Remaps the link box into rotated page pixels. At 90 degrees with
							// clipWidth 792, a box at (100,50) of 200x20 becomes (723,100) of
							// 20x200.
							switch (rot) { //rotate using local coordinate transform
							case 90:
								cx = clipWidth - cy - h + 1;
								cy = storeX;
								w = storeH;
								h = storeW;
								break;
							case 180:
								cx = clipWidth - cx - w + 1;
								cy = clipHeight - cy - h + 1;
								break;
							case 270:
								cx = cy;
								cy = clipHeight - storeX - storeW + 1;
								w = storeH;
								h = storeW;
								break;
							default:
								break;
							}
							if (mouseX >= cx + x
									&& mouseX < cx + x + w
									&& mouseY >= cy + y
									&& mouseY < cy + y + h) {
								return uri;
							}
							++i;
						}
					}
				}
				++viewPage;
			}
		} else {
			final int curPage = currentPage;
			PdfPage pg = PAGE_ARRAY.pdfPages[curPage];
			if (pg.uri != null) {
				int clipWidth = pageWidths[curPage];
				int clipHeight = pageHeights[curPage];
				// Placement here matches paintSinglePage: centred when smaller than the client
				// area, otherwise at INSET_HEIGHT from the origin.
				int y = originY + INSET_HEIGHT;
				if (clientHeight > clipHeight) {
					y = originY + (clientHeight - clipHeight) / 2;
				}
				int x = originX + INSET_HEIGHT;
				if (clientWidth > clipWidth) {
					x = originX + (clientWidth - clipWidth) / 2;
				}
				if (mouseX >= x
						&& mouseX < x + clipWidth
						&& mouseY >= y
						&& mouseY < y + clipHeight) {
					PdfURI[] uriArray = pg.uri;
					double scale = this.scale;
					int rot = this.rotate;
					int len = uriArray.length;
					int i = 0;
					while (i < len) {
						PdfURI uri = uriArray[i];
						Rectangle2D rect = uri.rect;
						int w = (int) (rect.getWidth() * scale + 1.0);
						int h = (int) (rect.getHeight() * scale);
						int cx = (int) (rect.getX() * scale);
						// PDF rectangles count y upward from the page bottom, so the y is flipped
						// against the base page height before scaling.
						int cy = (int) ((pg.basePageHeight - rect.getY() - rect.getHeight()) * scale);
						int storeX = cx;
						int storeW = w;
						int storeH = h;
						switch (rot) { //rotate using local coordinate transform
						case 90:
							cx = clipWidth - cy - h + 1;
							cy = storeX;
							w = storeH;
							h = storeW;
							break;
						case 180:
							cx = clipWidth - cx - w + 1;
							cy = clipHeight - cy - h + 1;
							break;
						case 270:
							cx = cy;
							cy = clipHeight - storeX - storeW + 1;
							w = storeH;
							h = storeW;
							break;
						default:
							break;
						}
						if (mouseX >= cx + x
								&& mouseX < cx + x + w
								&& mouseY >= cy + y
								&& mouseY < cy + y + h) {
							return uri;
						}
						++i;
					}
				}
			}
		}
		return null;
	}



	/**
	 * Resets to the default zoom with the page under the point placed at the top of the view. A
	 * point outside every page does nothing.
	 */
	void doubleClickRestore(int x, int y) {
		if (scrollPageMode) {
			final int curPage = currentPage;
			final int clientWidth = this.clientWidth;
			final int clientHeight = this.clientHeight;
			final int scDocHeight = this.docHeight;
			final int scDocWidth = this.docWidth;
			//search by position for the first page we are over
			final int maxPageCover = this.maxPageCover;
			int viewPage = curPage;
			while (viewPage < maxPageCover) {
				int clipWidth = pageWidths[viewPage];
				int clipHeight = pageHeights[viewPage];
				int cy = originY + baseHeights[viewPage];
				if (clientHeight > scDocHeight) {
					cy += (clientHeight - scDocHeight) / 2;
				}
				int cx = originX + INSET_HEIGHT;
				if (clientWidth > scDocWidth) {
					cx = originX + (clientWidth - clipWidth) / 2;
				} else if (scDocWidth > clipWidth) {
					cx = originX + (scDocWidth - clipWidth) / 2;
				}
				if (x >= cx
						&& x < cx + clipWidth
						&& y >= cy
						&& y < cy + clipHeight) {
					sidx = defaultScaleIdx;
					setScale(scalingValues[sidx]);
					execScale(viewPage);
					return;
				}
				++viewPage;
			}
		} else {
			final int curPage = currentPage;
			int clipWidth = pageWidths[curPage];
			int clipHeight = pageHeights[curPage];
			int cy = originY + INSET_HEIGHT;
			if (clientHeight > clipHeight) {
				cy = originY + (clientHeight - clipHeight) / 2;
			}
			int cx = originX + INSET_HEIGHT;
			if (clientWidth > clipWidth) {
				cx = originX + (clientWidth - clipWidth) / 2;
			}
			if (x >= cx
					&& x < cx + clipWidth
					&& y >= cy
					&& y < cy + clipHeight) {
				sidx = defaultScaleIdx;
				setScale(scalingValues[sidx]);
				execScale(curPage);
			}
		}
	}



	/**
	 * The scrollable size shrinks to the current page plus padding, and the selection is kept.
	 */
	void selectSinglePageMode() {
		scrollPageMode = false;
		if (!isNotInitialized) {
			docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
			syncScrollBars(NO_MOVE);
			redraw();
		}
	}



	void selectScrollingMode() {
		scrollPageMode = true;
		if (!isNotInitialized) {
			docWidth = scDocWidth;
			docHeight = scDocHeight;
			// The current page is placed at the top, and the top page is then derived from the
			// clamped selection.
			syncScrollBars(baseHeights[currentPage] - INSET_HEIGHT);
			redraw();
			updateCurrentPage();
		}
	}

	/**
	 * The request is ignored when it equals the current page or is out of range.
	 */
	public void selectPage(int newCurrentPage) {
		if (isNotInitialized
				|| newCurrentPage == currentPage) return;
		if (newCurrentPage < 0
				|| newCurrentPage >= numPages) return;
		if (scrollPageMode) {
			// The selection is the page top minus INSET_HEIGHT, so the page shows 4 px below the
			// view top and the top-page search picks it.
			scrollToY(baseHeights[newCurrentPage] - INSET_HEIGHT);//this will set direction
			updateCurrentPage();
		} else {
			direction = newCurrentPage > currentPage;
			currentPage = newCurrentPage;
			updateModel();
			execMotion();
			docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
			syncScrollBars(0);
			redraw();
		}
	}



	void hyperRef(int newCurrentPage) {
		if (isNotInitialized) return;
		if (newCurrentPage < 0
				|| newCurrentPage >= numPages) return;
		if (scrollPageMode) {
			// Without subtracting INSET_HEIGHT the page top lands at the view top. selection + 4
			// still passes offsetHeights of the page before it, so this page becomes current.
			scrollToY(baseHeights[newCurrentPage]);//this will set direction
			updateCurrentPage();
		} else {
			direction = newCurrentPage > currentPage;
			currentPage = newCurrentPage;
			updateModel();
			execMotion();
			docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
			syncScrollBars(0);
			redraw();
		}
	}



	void selectNextPage() {
		if (isNotInitialized) return;
		// At the last page nothing happens, because there is no next page to select.
		if (currentPage < numPages - 1) {
			if (scrollPageMode) {
				scrollToY(baseHeights[currentPage + 1] - INSET_HEIGHT);//this will set direction
				updateCurrentPage();
			} else {
				direction = true;
				++currentPage;
				updateModel();
				execMotion();
				docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
				docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
				syncScrollBars(0);
				redraw();
			}
		}
	}



	void selectPreviousPage() {
		if (isNotInitialized) return;
		if (currentPage > 0) {
			if (scrollPageMode) {
				scrollToY(baseHeights[currentPage - 1] - INSET_HEIGHT);//this will set direction
				updateCurrentPage();
			} else {
				direction = false;
				--currentPage;
				updateModel();
				execMotion();
				docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
				docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
				syncScrollBars(0);
				redraw();
			}
		}
	}

	void scrollToPreviousPage() {
		if (isNotInitialized) return;
		if (!scrollPageMode && currentPage > 0) {
			//single-page mode: go to the bottom of the previous page
			direction = false;
			--currentPage;
			updateModel();
			execMotion();
			docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
			// The new page's height, past its range, is clamped to its bottom inside
			// syncScrollBars.
			syncScrollBars(docHeight);
			redraw();
		}
	}

	void scrollToNextPage() {
		if (isNotInitialized) return;
		if (!scrollPageMode && currentPage < numPages - 1) {
			//single-page mode: go to the top of the next page
			direction = true;
			++currentPage;
			updateModel();
			execMotion();
			docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
			docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
			syncScrollBars(0);
			redraw();
		}
	}





	void keyEnter() {
		if (isNotInitialized) return;
		// Enter and Backspace are limited to one page change per PAGE_UPDATE_TIME.
		if (System.currentTimeMillis() - lastPageUpdate >= PAGE_UPDATE_TIME) {
			lastPageUpdate = System.currentTimeMillis();
			selectNextPage();
		}
	}



	void keyBackspace() {
		if (isNotInitialized) return;
		if (System.currentTimeMillis() - lastPageUpdate >= PAGE_UPDATE_TIME) {
			lastPageUpdate = System.currentTimeMillis();
			selectPreviousPage();
		}
	}



	void keyPageDown() {
		if (isNotInitialized) return;
		if (scrollPageMode) {
			// Scrolls one client height at most every KEY_UPDATE_TIME, and only while not at the
			// bottom.
			if (vBar.isEnabled() && (vBar.getSelection() + vBar.getThumb()) < vBar.getMaximum()) {
				if (System.currentTimeMillis() - lastPageUpdate < KEY_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				scrollToY(vBar.getSelection() + vBar.getPageIncrement());
				updateCurrentPage();
			}
		} else {
			if (vBar.isEnabled()) {
				// In single-page mode, page-down at the bottom of a page moves to the top of the
				// next page, and otherwise it scrolls within the page. A page that fits the view
				// steps to the next page.
				if ((vBar.getSelection() + vBar.getThumb()) >= vBar.getMaximum()) {
					if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
					lastPageUpdate = System.currentTimeMillis();
					scrollToNextPage();
				} else {
					if (System.currentTimeMillis() - lastPageUpdate < KEY_UPDATE_TIME) return;
					lastPageUpdate = System.currentTimeMillis();
					scrollToY(vBar.getSelection() + vBar.getPageIncrement());
				}
			} else {
				if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				selectNextPage();
			}
		}
	}



	public void keyUp() {
		if (isNotInitialized) return;
		if (scrollPageMode) {
			if (vBar.isEnabled() && vBar.getSelection() > 0) {
				// Moves three line increments (3 x 15 = 45 px) without throttling.
				scrollToY(vBar.getSelection() - (vBar.getIncrement() * 3));
				updateCurrentPage();
			}
		} else {
			if (vBar.isEnabled()) {
				if (vBar.getSelection() > 0) {
					scrollToY(vBar.getSelection() - (vBar.getIncrement() * 3));
				}
			} else {
				if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				selectPreviousPage();
			}
		}
	}



	void keyDown() {
		if (isNotInitialized) return;
		if (scrollPageMode) {
			if (vBar.isEnabled() && (vBar.getSelection() + vBar.getThumb()) < vBar.getMaximum()) {
				scrollToY(vBar.getSelection() + (vBar.getIncrement() * 3));
				updateCurrentPage();
			}
		} else {
			if (vBar.isEnabled()) {
				if ((vBar.getSelection() + vBar.getThumb()) < vBar.getMaximum()) {
					scrollToY(vBar.getSelection() + (vBar.getIncrement() * 3));
				}
			} else {
				if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				selectNextPage();
			}
		}
	}



	void keyLeft() {
		if (isNotInitialized) return;
		// With no horizontal scroll, left and right turn pages instead, and are throttled like the
		// other page keys.
		if (scrollPageMode) {
			if (hBar.isEnabled()) {
				if (hBar.getSelection() > 0) {
					scrollToX(hBar.getSelection() - (hBar.getIncrement() * 3));
				}
			} else {
				if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				selectPreviousPage();
			}
		} else {
			if (hBar.isEnabled()) {
				if (hBar.getSelection() > 0) {
					scrollToX(hBar.getSelection() - (hBar.getIncrement() * 3));
				}
			} else {
				if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				selectPreviousPage();
			}
		}
	}



	public void keyRight() {
		if (isNotInitialized) return;
		if (scrollPageMode) {
			if (hBar.isEnabled()) {
				if ((hBar.getSelection() + hBar.getThumb()) < hBar.getMaximum()) {
					scrollToX(hBar.getSelection() + (hBar.getIncrement() * 3));
				}
			} else {
				if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				selectNextPage();
			}
		} else {
			if (hBar.isEnabled()) {
				if ((hBar.getSelection() + hBar.getThumb()) < hBar.getMaximum()) {
					scrollToX(hBar.getSelection() + (hBar.getIncrement() * 3));
				}
			} else {
				if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				selectNextPage();
			}
		}
	}



	public void keyPageUp() {
		if (isNotInitialized) return;
		if (scrollPageMode) {
			if (vBar.isEnabled() && vBar.getSelection() > 0) {
				if (System.currentTimeMillis() - lastPageUpdate < KEY_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				scrollToY(vBar.getSelection() - vBar.getPageIncrement());
				updateCurrentPage();
			}
		} else {
			if (vBar.isEnabled()) {
				if (vBar.getSelection() <= 0) {
					if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
					lastPageUpdate = System.currentTimeMillis();
					scrollToPreviousPage();
				} else {
					if (System.currentTimeMillis() - lastPageUpdate < KEY_UPDATE_TIME) return;
					lastPageUpdate = System.currentTimeMillis();
					scrollToY(vBar.getSelection() - vBar.getPageIncrement());
				}
			} else {
				if (System.currentTimeMillis() - lastPageUpdate < PAGE_UPDATE_TIME) return;
				lastPageUpdate = System.currentTimeMillis();
				selectPreviousPage();
			}
		}
	}



	public void keyHome() {
		if (isNotInitialized) return;
		// Goes to page 0 if not on it, and otherwise to the top of the current page.
		if (currentPage > 0) {
			selectPage(0);
		} else if (vBar.isEnabled()) {
			scrollToY(0);
		}
	}



	public void keyEnd() {
		if (isNotInitialized) return;
		// Goes to the last page if not on it, and otherwise to the bottom of the scroll range.
		if (currentPage < numPages - 1) {
			selectPage(numPages - 1);
		} else if (vBar.isEnabled()) {
			scrollToY(vBar.getMaximum() - vBar.getThumb());
		}
	}





	/**
	 * Searches anew when needle or case matching changed, otherwise steps to the next or previous hit.
	 */
	public void findNext(String needle, boolean match, boolean forward) {
		// Search stays off and a message is shown when no text has been extracted yet.
		searchMode = true;
		if (text == null) {
			searchMode = false;
			hitPage = -1;
			hitResult = null;
			searchResult = null;
			msgNotReady();
			return;
		}
		if (!needle.equals(prevNeedle) ||
				match != prevMatchCase ||
				searchResult == null || searchResult.size() <= 0) {
			prevNeedle = needle;
			prevMatchCase = match;
			if (match) {
				searchResult = text.matchCase(needle);
			} else {
				searchResult = text.find(needle);
			}
			if (searchResult == null || searchResult.size() <= 0) {
				searchMode = false;
				hitPage = -1;
				hitResult = null;
				searchResult = null;
				msgCannotFind(needle);
				return;
			}
			//local copy
			List<PdfSearchResult> l = new ArrayList<>(searchResult.size());
			for (int i = 0; i < searchResult.size(); ++i) {
				l.add(searchResult.get(i));
			}
			searchResult = l;
			if (searchResult.isEmpty()) {
				searchMode = false;
				hitPage = -1;
				hitResult = null;
				searchResult = null;
				msgCannotFind(needle);
				return;
			}
			//start at the first hit on or after the current page
			nextResult = 0;
			for (int i = 0; i < searchResult.size(); ++i) {
				PdfSearchResult result = searchResult.get(i);
				nextResult = i;
				if (result.page >= currentPage) {
					break;
				}
			}
			if (!forward) {
				--nextResult;
				if (nextResult < 0) {
					nextResult = searchResult.size() - 1;
				}
			}
			gotoNext(searchResult.get(nextResult));
			return;
		}
		//get next
		if (forward) {
			++nextResult;
		} else {
			--nextResult;
		}
		// Stepping past either end wraps to the other end.
		if (nextResult > searchResult.size() - 1) {
			nextResult = 0;
		} else if (nextResult < 0) {
			nextResult = searchResult.size() - 1;
		}
		gotoNext(searchResult.get(nextResult));
	}

	/**
	 * Scrolls so the hit becomes visible. A hit within the first screen of its page shows the page
	 * top, and a hit outside the view is centred vertically.
	 */
	public void gotoNext(PdfSearchResult result) {
		hitResult = result;
		hitPage = result.page;
		int thePage = result.page;
		if (thePage < 0 || thePage >= numPages) {
			return;
		}
		Rectangle r = text.getDrawRect(
				hitResult,
				scale,
				rotate,
				basePageHeights[thePage],
				pageWidths[thePage],
				pageHeights[thePage]);
		if (scrollPageMode) {
			final int pageHeight = clientHeight;
			int seek_position = r.y + r.height;//bottom of r
			if (seek_position >= pageHeight) {
				int minY = r.y;
				// Roughly the view top relative to the page top. Example: client height 600, page
				// top 804, hit at y 900 with height 20, and selection 800 give -8, so 920 is past
				// 592 and the view moves to 804 - 4 + 620 = 1420.
				int R_topMaxY = vBar.getSelection() - baseHeights[thePage] - INSET_HEIGHT;
				if (seek_position >= R_topMaxY + pageHeight
						|| (minY <= R_topMaxY
								&& R_topMaxY >= 0)) {
					seek_position -= pageHeight / 2;
					moveToY(
							baseHeights[thePage]
									- INSET_HEIGHT
									+ seek_position);
				}
			} else {
				moveToY(baseHeights[thePage] - INSET_HEIGHT);
			}
			updateCurrentPage();
			redraw();
		} else {
			// Direction follows the page jump, so updateModel weights the render window toward it.
			if (currentPage > thePage) {
				direction = false;
			} else if (currentPage < thePage) {
				direction = true;
			}
			int pageHeight = clientHeight;
			int seek_position = r.y + r.height;//bottom of r
			if (seek_position >= pageHeight) {
				int minY = r.y;
				// View top relative to the page top, which sits at INSET_HEIGHT in single-page
				// mode. A hit that ends past the view bottom, or starts above the view top, is
				// centred.
				int R_topMaxY = vBar.getSelection() - INSET_HEIGHT;
				if (seek_position >= R_topMaxY + pageHeight
						|| (minY <= R_topMaxY
								&& R_topMaxY >= 0)) {
					seek_position -= pageHeight / 2;
					moveToY(-INSET_HEIGHT + seek_position);
				}
			} else if (docHeight > pageHeight) {
				moveToY(0);
			}
			// The page is switched after the selection is set, and syncScrollBars(NO_MOVE) then
			// re-clamps it for the new page size.
			if (currentPage != thePage) {
				currentPage = thePage;
				updateModel();
				execMotion();
				docWidth = pageWidths[currentPage] + BETWEEN_HEIGHT;
				docHeight = pageHeights[currentPage] + BETWEEN_HEIGHT;
				syncScrollBars(NO_MOVE);
			}
			redraw();
		}
	}





	public int getRotation() {
		return rotate;
	}



	public void rotateClockwise() {
		// Rotations closer than 100 ms apart are ignored, and ridx wraps from 3 back to 0.
		if (isNotInitialized
				|| System.currentTimeMillis() - lastRotate < 100) return;
		lastRotate = System.currentTimeMillis();
		++ridx;
		if (ridx > ROTATE_VALUES.length - 1) {
			ridx = 0;
		}
		rotate = ROTATE_VALUES[ridx];
		rotateDirection = 90;
		execRotation();
	}



	public void rotateCounterclockwise() {
		// Rotations closer than 100 ms apart are ignored, and ridx wraps from 0 back to 3.
		if (isNotInitialized
				|| System.currentTimeMillis() - lastRotate < 100) return;
		lastRotate = System.currentTimeMillis();
		--ridx;
		if (ridx < 0) {
			ridx = ROTATE_VALUES.length - 1;
		}
		rotate = ROTATE_VALUES[ridx];
		rotateDirection = 270;
		execRotation();
	}



	/**
	 * Builds the zoom steps for the screen DPI. The first step is the thumbnail
	 * scale, steps too wide for the maximum width are dropped.
	 */
	public void initScale() {
		// At 96 DPI, f is 1.3433, so step 1.0 draws one PDF unit per 1/72 inch.
		double f = DISPLAY.getDPI().x / 72.0 + 0.01;
		double[] toolSet = new double[] {
				0.0833 * f,
				0.1250 * f,
				0.1800 * f,
				0.3333 * f,
				0.5000 * f,
				0.6667 * f,
				0.7500 * f,
				1.0000 * f,
				1.2500 * f,
				1.5000 * f,
				1.7500 * f,
				2.0000 * f,
				2.5000 * f,
				3.0000 * f,
				4.0000 * f,
				5.0000 * f,
				6.0000 * f,
				7.0000 * f,
				8.0000 * f,
		};
		int idx = 8;
		final int max_scale = 3000;
		int j = 0;
		// Steps are cut from the first whose average page width exceeds 3000 px. For a 612-unit
		// width at f 1.3433 the limit is about 3.65 x f, so steps up to 3.0 x f stay and 14 steps
		// remain.
		while (j < toolSet.length) {
			if (toolSet[j] * avgBasePageWidth > max_scale) break;
			++j;
		}
		if (j != toolSet.length) {
			double[] wd_a = new double[j];
			int c = j - 1;
			while (c >= 0) {
				wd_a[c] = toolSet[c];
				--c;
			}
			toolSet = wd_a;
		}
		//thumbnail scale depending on screen width
		double h = 0;
		// The thumbnail scale fits the page's longer side to 133, 150 or 170 px by screen width.
		// For example, a portrait page 612 units wide on a screen up to 1440 px gives 133/612 =
		// 0.2173.
		if (avgBasePageWidth > avgBasePageHeight) {
			if (SCREEN_WIDTH > 1920) {
				h = 170 / avgBasePageHeight;
			} else if (SCREEN_WIDTH > 1440) {
				h = 150 / avgBasePageHeight;
			} else {
				h = 133 / avgBasePageHeight;
			}
		} else {
			if (SCREEN_WIDTH > 1920) {
				h = 170 / avgBasePageWidth;
			} else if (SCREEN_WIDTH > 1440) {
				h = 150 / avgBasePageWidth;
			} else {
				h = 133 / avgBasePageWidth;
			}
		}
		// Steps up to 1.25 times the thumbnail scale are dropped. With 0.2173 the limit is 0.2717,
		// so the first step above it (0.4477) gives k = 3, then 2 after the decrement, and steps
		// 0..2 are replaced by the thumbnail.
		double trap = h * 1.25;
		int k = 0;
		while (k < toolSet.length) {
			if (trap < toolSet[k]) break;
			++k;
		}
		--k;
		//drop the steps below the thumbnail scale and shift the default index
		double[] new_toolSet = new double[toolSet.length - k];
		//first element is the thumbnail scale
		new_toolSet[0] = h;
		// The kept steps shift down by k and idx follows them. With k = 2 the default idx 8
		// becomes 6, which is still the 1.25 x f step, shown as 125%.
		int z = k + 1;
		while (z < toolSet.length) {
			new_toolSet[z - k] = toolSet[z];
			++z;
		}
		toolSet = new_toolSet;
		idx = idx - k;
		// If the default step was dropped, or would be the last step, the middle step is used
		// instead.
		if (idx < 0 || idx >= toolSet.length - 1) {
			idx = toolSet.length / 2;
		}
		sidx = idx;
		defaultScaleIdx = idx;
		scale = toolSet[idx];
		scalingValues = toolSet;
		scaleFactor = f;
	}



	public String getScaleText() {
		// The percentage is relative to the DPI factor, so 1.25 x f shows as 125%.
		int i = (int) Math.round(scale / scaleFactor * 100);
		return Integer.toString(i) + "%";
	}



	private void setScale(double scl) {
		scale = scl;
		// Reaching the second-largest step limits rendering to a window, since each page then is
		// large. updateModel runs at once so the window matches the new scale.
		maxScale = scl >= scalingValues[scalingValues.length - 2];
		updateModel();
	}



	public void zoomIn() {
		if (isNotInitialized) return;
		if (scale < scalingValues[scalingValues.length - 1]) {
			// After a fit or a free scale, sidx already names the next larger step.
			if (sidx < scalingValues.length - 1 && scale >= scalingValues[sidx]) {
				++sidx;
			}
			setScale(scalingValues[sidx]);
			execScale(false);
		}
	}



	public void zoomOut() {
		if (isNotInitialized) return;
		// After a fit or free scale, sidx names the next larger step, so the decrement lands on
		// the step at or below the current scale.
		if (scale > scalingValues[0]) {
			if (sidx > 0) {
				--sidx;
			}
			setScale(scalingValues[sidx]);
			execScale(false);
		}
	}



	public void zoomDefault() {
		if (isNotInitialized) return;
		// Does nothing when already at the default step. Otherwise it zooms there and defers the
		// neighbours to the timer.
		double amt = scale - scalingValues[defaultScaleIdx];
		if (amt < 0) {
			amt = -amt;
		}
		if (amt > 0.0000001) {
			sidx = defaultScaleIdx;
			setScale(scalingValues[sidx]);
			execScale(false);
		}
	}

	public double getScale() {
		return scale;
	}



	public void zoomThumbnail() {
		if (isNotInitialized) return;
		// Thumbnail zoom queues the neighbours at once, since at that size many pages are on
		// screen.
		double amt = scale - scalingValues[0];
		if (amt < 0) {
			amt = -amt;
		}
		if (amt > 0.0000001) {
			sidx = 0;
			setScale(scalingValues[sidx]);
			execScale(true);
		}
	}



	public void zoomRestore() {
		if (isNotInitialized) return;
		// Same as zoomDefault, but the neighbours are queued at once instead of through the timer.
		double amt = scale - scalingValues[defaultScaleIdx];
		if (amt < 0) {
			amt = -amt;
		}
		if (amt > 0.0000001) {
			sidx = defaultScaleIdx;
			setScale(scalingValues[defaultScaleIdx]);
			execScale(true);
		}
	}



	/**
	 * scales to the given value if not above the largest zoom step
	 */
	public void scaleTo(double s) {
		// Values above the largest step are ignored and smaller values are not checked. sidx
		// becomes the first step above s past index 0, or the last step; for example, steps 0.22,
		// 0.45, 0.67 and s = 0.5 give sidx 2.
		if (isNotInitialized) return;
		if (s <= scalingValues[scalingValues.length - 1]) {
			setScale(s);
			double[] tmpScalingValues = scalingValues;
			sidx = tmpScalingValues.length - 1;
			int i = 0;
			while (i < tmpScalingValues.length) {
				if (scale < tmpScalingValues[i] && i > 0) {
					sidx = i;
					break;
				}
				++i;
			}
			execScale(false);
		}
	}





	public void fitWidth() {
		if (isNotInitialized) return;
		final int curPage = currentPage;
		double width = basePageWidths[curPage];
		if (rotate == 90 || rotate == 270) {
			width = basePageHeights[curPage];
		}
		// For example, a client width of 820 and a 612-unit page give (820 - 8) / 612 = 1.327.
		double scl = (clientWidth - 2 * INSET_HEIGHT) / width;
		double diff = scl - scale;
		// setScale runs before the change test, so even an unchanged scale rebuilds the render
		// window.
		setScale(scl);
		if (diff < 0) {
			diff = -diff;
		}
		if (diff < 0.0000001) return;
		double[] tmpScalingValues = scalingValues;
		sidx = tmpScalingValues.length - 1;
		int i = 0;
		while (i < tmpScalingValues.length) {
			if (scale < tmpScalingValues[i] && i > 0) {
				sidx = i;
				break;
			}
			++i;
		}
		execScale(false);
	}





	void fitHeight() {
		if (isNotInitialized) return;
		final int curPage = currentPage;
		double width = basePageWidths[curPage];
		double height = basePageHeights[curPage];
		if (rotate == 90 || rotate == 270) {
			width = basePageHeights[curPage];
			height = basePageWidths[curPage];
		}
		double scl = (clientHeight - 2 * INSET_HEIGHT) / height;
		//account for the horizontal scroll bar appearing or disappearing
		if (hBar.isEnabled() && width * scl < clientWidth) {
			scl = (boundsHeight - 2 * INSET_HEIGHT) / height;
		} else if (!hBar.isEnabled() && width * scl > clientWidth) {
			scl = (boundsHeight - 2 * INSET_HEIGHT - hBar.getSize().y) / height;
		}
		double diff = scl - scale;
		setScale(scl);
		if (diff < 0) {
			diff = -diff;
		}
		if (diff < 0.0000001) return;
		double[] tmpScalingValues = scalingValues;
		sidx = tmpScalingValues.length - 1;
		int i = 0;
		while (i < tmpScalingValues.length) {
			if (scale < tmpScalingValues[i] && i > 0) {
				sidx = i;
				break;
			}
			++i;
		}
		execScale(false);
	}



	/**
	 * Like fitHeight but for single-page mode. A fit below the thumbnail scale is refused, and
	 * scale is set without updateModel. Without isExact the caller must lay out and queue, as the
	 * open methods do.
	 */
	void fitHeightSinglePageMode(boolean isExact) {
		final int curPage = currentPage;
		double width = basePageWidths[curPage];
		double height = basePageHeights[curPage];
		if (rotate == 90 || rotate == 270) {
			width = basePageHeights[curPage];
			height = basePageWidths[curPage];
		}
		double scl = (clientHeight - 2 * INSET_HEIGHT) / height;
		//account for the horizontal scroll bar appearing or disappearing
		if (hBar.isEnabled() && width * scl < clientWidth) {
			scl = (boundsHeight - 2 * INSET_HEIGHT) / height;
		} else if (!hBar.isEnabled() && width * scl > clientWidth) {
			scl = (boundsHeight - 2 * INSET_HEIGHT - hBar.getSize().y) / height;
		}
		if (scl < scalingValues[0]) return;
		double diff = scl - scale;
		scale = scl;//set directly, without updating the model
		maxScale = scl >= scalingValues[scalingValues.length - 2];
		if (diff < 0) {
			diff = -diff;
		}
		if (diff < 0.0000001) return;
		double[] tmpScalingValues = scalingValues;
		sidx = tmpScalingValues.length - 1;
		int i = 0;
		while (i < tmpScalingValues.length) {
			if (scale < tmpScalingValues[i] && i > 0) {
				sidx = i;
				break;
			}
			++i;
		}
		if (isExact) {
			execScale(curPage);
		}
	}



	/**
	 * True at or below the thumbnail step.
	 */
	public boolean isScaleMin() {
		if (scale <= scalingValues[0]) return true;

		return false;
	}



	private void msgCannotFind(String string) {
		final MessageBox msgBox = new MessageBox(SHELL, SWT.OK | SWT.ICON_INFORMATION);
		msgBox.setText("JPview");
		msgBox.setMessage("Cannot find literal text:\n'" + string + "'" + "\n ");
		msgBox.open();
	}

	private void msgNotReady() {
		final MessageBox msgBox = new MessageBox(SHELL, SWT.OK | SWT.ICON_INFORMATION);
		msgBox.setText("JPview");
		msgBox.setMessage("String searching is not ready yet.\n");
		msgBox.open();
	}





	/**
	 * Runs on the SWT timer, then posts updateModel and execMotion to the UI thread with
	 * asyncExec. This completes motion deferred by execMotion and requeues neighbours after a zoom
	 * or rotation.
	 */
	private final class PdfUpdateTimer implements Runnable {

		PdfUpdateTimer() {
		}

		public void run() {
			// The display may be disposed before a scheduled run fires, so the run exits without
			// posting work.
			if (DISPLAY.isDisposed()) return;
			DISPLAY.asyncExec(new Runnable() {
				public void run() {
					updateModel();
					execMotion();
				}
			});
		}

		public void start(int millis) {
			// The same Runnable is passed each time, so stop can find and cancel the pending run.
			DISPLAY.timerExec(millis, this);
		}

		public void stop() {
			// A negative delay makes SWT cancel a pending timerExec of this runnable.
			DISPLAY.timerExec(-1, this);
		}
	};
}
