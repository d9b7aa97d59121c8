/*
 * Translates SWT mouse and keyboard events on the PDF canvas into viewer actions: dragging scrolls
 * the page, hovering over a link switches the cursor and tooltip, clicking a link opens it, the
 * wheel pages or zooms, and keys navigate, zoom, rotate or open dialogs. Hover state lives in
 * mouseOver and pdfURI, which each move or enter refreshes from the canvas and which a later click
 * reads. All input is ignored while waiting, and mouse input and most keys are ignored until
 * setNotInitialized(false) is called. One shared timestamp throttles mouse presses, wheel turns
 * and key presses together.
 */
package dk.dortavex.jpview;

import dk.dortavex.jpview.text.PdfURI;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

final class SWTInputListener implements Listener, KeyListener {
	private static final Cursor CURSOR_DEFAULT = PdfViewer.CURSOR_DEFAULT;
	private static final Cursor CURSOR_HAND = PdfViewer.CURSOR_HAND;
	private static final Cursor CURSOR_HAND_CLOSED = PdfViewer.CURSOR_HAND_CLOSED;
	private static final Cursor CURSOR_HAND_POINTER = PdfViewer.CURSOR_HAND_POINTER;
	private static final Cursor CURSOR_WAIT = PdfViewer.CURSOR_WAIT;
	
	/**
	 * Link kinds compared directly against PdfURI.type; PDF is the extra state meaning the pointer
	 * is over the page rather than over a link.
	 */
	private static final int URL = 0;
	private static final int MAIL = 1;
	private static final int HREF = 2;
	
	private static final int PDF = 3;
	
	private final PdfViewer pdfViewer;
	private final PdfCanvas pdfCanvas;
	private final ScrollBar vBar;
	/**
	 * Starts true, so handleEvent drops every mouse event and keyPressed answers only F1 and
	 * Control+O until the owner clears it.
	 */
	private boolean isNotInitialized = true;
	private boolean isWaiting;
	
	private boolean mousePressed;
	private int startPosX;
	private int startPosY;
	/**
	 * Either PDF or the kind of link last found under the pointer; a left press starts a drag only
	 * while this is PDF.
	 */
	private int mouseOver = PDF;
	/**
	 * Shared by the mouse-down, wheel and key throttles, so a key press can cause a click that
	 * follows within 50 ms to be dropped.
	 */
	private long lastUpdate = System.currentTimeMillis();
	/**
	 * Link found at the last hover check; openURI acts on it without looking up the position
	 * again.
	 */
	private PdfURI pdfURI;
	
	/**
	 * Constructor.
	 * 
	 * @param pdfViewer PdfViewer panel
	 * @param pdfCanvas the PdfCanvas panel
	 * @param vBar vertical scroll bar
	 */
	SWTInputListener(final PdfViewer pdfViewer, 
			final PdfCanvas pdfCanvas, 
			final ScrollBar vBar) {
		this.pdfViewer = pdfViewer;
		this.pdfCanvas = pdfCanvas;
		this.vBar = vBar;
	}
	
	/**
	 * Set busy cursor.
	 * 
	 * @param isWaiting true = the busy cursor, false = normal cursor
	 */
	public void setWaiting(final boolean isWaiting) {
		this.isWaiting = isWaiting;
		if (isWaiting) {
			pdfCanvas.setCursor(CURSOR_WAIT);
		} else {
			// Leaving the busy state always shows the open hand, even over a link, until the next
			// move or enter resets it.
			pdfCanvas.setCursor(CURSOR_HAND);
		}
	}
	
	/**
	 * Set not initialized.
	 * 
	 * @param isNotInitialized true or false
	 */
	public void setNotInitialized(final boolean isNotInitialized) {
		this.isNotInitialized = isNotInitialized;
	}
	
	/**
	 * Open a hyper-text reference or an e-mail.
	 */
	private void openURI() {
		if (pdfURI != null) {
			if (pdfViewer.isFullScreenMode()) {
				// Full screen is left before any link is followed, whatever its kind.
				pdfViewer.exitFullScreen();
			}
			switch (pdfURI.type) {
			case URL:
				// Any failure from parsing the URI or from the desktop call is caught and dropped,
				// so the click simply has no effect.
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(new URI(pdfURI.uri));
					}
				} catch (Exception ex) {
				}
				break;
			case MAIL:
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().mail(new URI(pdfURI.uri));
					}
				} catch (Exception ex) {
				}
				break;
			case HREF:
				// Internal links jump to a page in the same document instead of handing the
				// address to the desktop.
				pdfCanvas.hyperRef(pdfURI.destPage);
			default:
				break;
			}
		}
	}

	@Override
	public void handleEvent(final Event event) {
		if (isNotInitialized || isWaiting) {
			return;
		}
		switch (event.type) {
		case SWT.MouseDown:
			// prevent very fast mouse events
			if (System.currentTimeMillis() - lastUpdate < 50L) {
				return;
			}
			lastUpdate = System.currentTimeMillis();
			// start scrolling a pdf file or open a hyper-linked web page
			if (event.button == 1) {
				if (mouseOver == PDF) {
					mousePressed = true;
					startPosX = event.x;
					startPosY = event.y;
					pdfCanvas.setCursor(CURSOR_HAND_CLOSED);
				} else {
					// open the web page
					openURI();
				}
			}
			// Focus is taken for every button, not just the left one.
			pdfCanvas.setFocus();
			break;
		case SWT.MouseUp:
			if (mouseOver == PDF) {
				pdfCanvas.setCursor(CURSOR_HAND);
			} else if (mouseOver == HREF) {
				// remove hand pointer cursor
				pdfURI = pdfCanvas.getMouseOverURI(event.x, event.y);
				if (pdfURI == null) {
					mouseOver = PDF;
					pdfCanvas.setCursor(CURSOR_HAND);
					pdfCanvas.setToolTipText(null);
				} else {
					// Any type other than MAIL or HREF is treated as a web URL.
					int linkType = URL;
					if (pdfURI.type == MAIL) {
						linkType = MAIL;
					} else if (pdfURI.type == HREF) {
						linkType = HREF;
					}
					if (linkType != mouseOver) {
						mouseOver = linkType;
						pdfCanvas.setCursor(CURSOR_HAND_POINTER);
						// Only web and mail links, whose types are below HREF, get their address
						// as a tooltip.
						if (pdfURI.type < HREF) {
							pdfCanvas.setToolTipText(pdfURI.uri);
						}
					}
				}
			}
			mousePressed = false;
			break;
		case SWT.MouseMove:
			if (mousePressed) {
				// Deltas are old minus new position: moving from (100,200) to (90,230) scrolls by
				// (10,-30); the start is then moved so each event scrolls only by its own step.
				pdfCanvas.scrollDeltaXY((startPosX - event.x), (startPosY - event.y));
				startPosX = event.x;
				startPosY = event.y;
				return;
			}
			pdfURI = pdfCanvas.getMouseOverURI(event.x, event.y);
			if (pdfURI == null) {
				if (mouseOver != PDF) {
					mouseOver = PDF;
					pdfCanvas.setCursor(CURSOR_HAND);
					pdfCanvas.setToolTipText(null);
				}
			} else {
				int linkType = URL;
				if (pdfURI.type == MAIL) {
					linkType = MAIL;
				} else if (pdfURI.type == HREF) {
					linkType = HREF;
				}
				// Cursor and tooltip change only when the kind under the pointer changes, so
				// moving from one link to another of the same kind keeps the earlier tooltip.
				if (linkType != mouseOver) {
					mouseOver = linkType;
					pdfCanvas.setCursor(CURSOR_HAND_POINTER);
					if (pdfURI.type < HREF) {
						pdfCanvas.setToolTipText(pdfURI.uri);
					}
				}
			}
			break;
		case SWT.MouseEnter:
			mouseOver = PDF;
			pdfURI = pdfCanvas.getMouseOverURI(event.x, event.y);
			if (pdfURI == null) {
				pdfCanvas.setCursor(CURSOR_HAND);
				pdfCanvas.setToolTipText(null);
			} else {
				mouseOver = URL;
				if (pdfURI.type == MAIL) {
					mouseOver = MAIL;
				} else if (pdfURI.type == HREF) {
					mouseOver = HREF;
				}
				pdfCanvas.setCursor(CURSOR_HAND_POINTER);
				// Here the tooltip is set for every link kind, internal links included.
				pdfCanvas.setToolTipText(pdfURI.uri);
			}
			break;
		case SWT.MouseExit:
			// restore the default cursor
			pdfCanvas.setCursor(CURSOR_DEFAULT);
			break;
		case SWT.MouseDoubleClick:
			// Double click acts only when the canvas is at its minimum scale.
			if (pdfCanvas.isScaleMin()) {
				pdfCanvas.doubleClickRestore(event.x, event.y);
			}
			break;
		case SWT.MouseWheel:
			// Control plus wheel zooms with a 20 ms throttle; a plain wheel pages with a 50 ms
			// one.
			if ((event.stateMask & SWT.CONTROL) != 0) {
				// prevent very fast mouse wheel events
				if (System.currentTimeMillis() - lastUpdate < 20L) {
					return;
				}
				lastUpdate = System.currentTimeMillis();
				if (event.count > 0) {
					pdfCanvas.zoomIn();
				} else {
					pdfCanvas.zoomOut();
				}
			} else {
				// prevent very fast mouse wheel events
				if (System.currentTimeMillis() - lastUpdate < 50L) {
					return;
				}
				lastUpdate = System.currentTimeMillis();
				if (event.count > 0) {
					// page up
					if (vBar.isEnabled()) {
						// With the bar enabled, a wheel up changes page only once the bar is at
						// its top; otherwise this listener does nothing more.
						if (vBar.getSelection() <= 0) {
							pdfCanvas.scrollToPreviousPage();
						}
					} else {
						// Each notch selects the neighbouring page directly when the bar is
						// disabled.
						pdfCanvas.selectPreviousPage();
					}
				} else {
					// page down
					if (vBar.isEnabled()) {
						// Bottom test: selection 120, thumb 80, maximum 200 gives 200 >= 200, so
						// the next page is shown.
						if (vBar.getSelection() + vBar.getThumb() >= vBar.getMaximum()) {
							pdfCanvas.scrollToNextPage();
						}
					} else {
						pdfCanvas.selectNextPage();
					}
				}
			}
			break;
		default:
		}
	}

	@Override
	public void keyPressed(final KeyEvent event) {
		if (isWaiting) {
			return;
		}
		if (isNotInitialized) {
			// only help and open file are available before a document is loaded
			if (event.keyCode == SWT.F1) {
				pdfViewer.showHelp();
			} else if ((event.stateMask & SWT.CONTROL) != 0 && (event.stateMask & SWT.SHIFT) != 0) {
				
			} else if (event.stateMask == SWT.CONTROL && event.keyCode == 'o') {
				pdfViewer.openFileDialog();
			}
			return;
		}
		// prevent very fast key pressed events
		if (System.currentTimeMillis() - lastUpdate < 20L) {
			return;
		}
		lastUpdate = System.currentTimeMillis();
		// single key operations
		switch (event.keyCode) {
			// move page left/move picture left
			case SWT.ARROW_LEFT:
				pdfCanvas.keyLeft();
				break;
			// move page up/move picture up
			case SWT.ARROW_UP:
				pdfCanvas.keyUp();
				break;
			// move page right/move picture right
			case SWT.ARROW_RIGHT:
				pdfCanvas.keyRight();
				break;
			// move down a page/move picture down
			case SWT.ARROW_DOWN:
				pdfCanvas.keyDown();
				break;
			// view previous page
			case SWT.PAGE_UP:
				pdfCanvas.keyPageUp();
				break;
			// Falls through so this key behaves exactly like Page Down.
			case 0x20:
			// view next page
			case SWT.PAGE_DOWN:
				pdfCanvas.keyPageDown();
				break;
			// view first page
			case SWT.HOME:
				pdfCanvas.keyHome();
				break;
			// view last page
			case SWT.END:
				pdfCanvas.keyEnd();
				break;
			case SWT.F5:
				pdfViewer.reload();
				break;
			case SWT.F1:
				pdfViewer.showHelp();
				break;
			case SWT.BS: // Backspace
				pdfCanvas.keyBackspace();
				break;
			case SWT.CR: // Enter
				pdfCanvas.keyEnter();
				break;
			case SWT.ESC: // Escape
				if (pdfViewer.isFullScreenMode()) {
					pdfViewer.exitFullScreen();
				}
				break;
			default:
		}
		// control + shift key operations
		if ((event.stateMask & SWT.CONTROL) != 0 && (event.stateMask & SWT.SHIFT) != 0) {
			switch (event.keyCode) {
				case 0x2d: // page counterclockwise rotation
					pdfCanvas.rotateCounterclockwise();
					break;
				case 0x2b: // page clockwise rotation
					pdfCanvas.rotateClockwise();
					break;
				case 0x6b:
					pdfViewer.showKeysHelp();
					break;
				default:
			}
		}
		// Exact match: Control with any other modifier held, such as Shift, skips this block.
		if (event.stateMask == SWT.CONTROL) {
			switch (event.keyCode) {
				case 'f':
					pdfViewer.openFind();
					break;
				case 'g':
					pdfViewer.openGoToPage();
					break;
				case 'l':
					if (pdfViewer.isFullScreenMode()) {
						pdfViewer.exitFullScreen();
					} else {
						pdfViewer.enterFullScreen();
					}
					break;
				case 'p':
					pdfViewer.openPrint();
					break;
				case '+':
					pdfCanvas.zoomIn();
					break;
				case '-':
					pdfCanvas.zoomOut();
					break;
				case '1':
					pdfCanvas.zoomThumbnail();
					break;
				case '2':
					pdfCanvas.zoomDefault();
					break;
				case '3':
					pdfCanvas.fitWidth();
					break;
				case '4':
					pdfCanvas.fitHeight();
					break;
				case 'o':
					pdfViewer.openFileDialog();
					break;
				default:
			}
		}
	}
	
	@Override
	public void keyReleased(final KeyEvent event) {
	}
	
}
