package translator;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Owns the single Robot capture shared by every TransparentBackground and decides when to retake
 * it.
 */
public class TransparentBackgroundListener implements ComponentListener,
		WindowFocusListener {

	private MainView frame;
	private BufferedImage _background;
	/**
	 * Static, so the 2 second throttle is shared by every instance.
	 */
	private static long _lastUpdate = 0;
	private boolean _refreshRequested = true;
	private Robot _robot;
	private Rectangle _screenRect;
	private ArrayList comps;
	public boolean refresh = true;// will be false when showing diferent frames
								  // for resources adding.
								  // set it it false to prevent screen flashing
								  // behaviour.

	public TransparentBackgroundListener(MainView frame) {
		this.frame = frame;
		// Without a Robot, comps stays null and _screenRect is unset, so any later add or capture
		// call throws NullPointerException.
		try {
			_robot = new Robot();
		} catch (AWTException e) {
			e.printStackTrace();
			return;
		}

		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Covers only the default screen size from the origin, so other monitors are not captured.
		_screenRect = new Rectangle(dim.width, dim.height);
		comps = new ArrayList();
	}

	public void addBackgroundComp(TransparentBackground comp) {
		comps.add(comp);
	}

	public void removeBackgroundComp(TransparentBackground comp) {
		comps.remove(comp);
		// The last removal tells the frame to drop this listener.
		if (comps.size() == 0) {
			frame.removeTransparentBackgroundListener();// informs the mainFrame
														// that we have no more
		}
	}

	public void updateBackground() {

		frame.setVisible(false);// hides the window so the screenshot refresh
								// won't capture it.
		JFrame resFrame = frame.getExtendedFrame();
		if (resFrame != null) {
			resFrame.setVisible(false);
		}
		try {
			// Gives the windows time to disappear before capture. The interrupt is swallowed, and
			// the capture runs even if it happens.
			Thread.sleep(400);// need time for repaint.
		} catch (InterruptedException e1) {
		}

		_background = _robot.createScreenCapture(_screenRect);
		frame.setVisible(true);
		if (resFrame != null) {
			resFrame.setVisible(true);
		}
	}

	BufferedImage getBackground() {
		return _background;
	}

	protected void refresh() {
		long now = System.currentTimeMillis();
		// _refreshRequested is true again on every exit from this block, so only the 2 second
		// interval limits captures.
		if (_refreshRequested && (now - _lastUpdate) > 2000) {// only update
															  // after at least
															  // 2 seconds from
															  // last capture &
															  // nothing else is
															  // going on
			if (frame.isVisible()) {// don't want to update on the transparent
									// tab without main frame active, it
									// captures itsef !
				updateBackground();
				_refreshRequested = false;
				Iterator it = comps.iterator();
				while (it.hasNext()) {
					TransparentBackground jcomp = (TransparentBackground) it
							.next();
					jcomp.setTransparentBackgroud(_background);
				}
				repaintAll();
				
			}
			_refreshRequested = true;
			// The time is stamped even when the frame was hidden and nothing was captured, which
			// delays the next try as well.
			_lastUpdate = System.currentTimeMillis();
		}
	}

	protected void repaintAll() {
		// Repaints are posted to the event thread because refresh may be called from elsewhere.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				Iterator it = comps.iterator();
				while (it.hasNext()) {
					TransparentBackground jcomp = (TransparentBackground) it
							.next();
					jcomp.repaint();
				}

			}
		});
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void windowGainedFocus(WindowEvent e) {
		refresh = true;
	}

	public void windowLostFocus(WindowEvent e) {
		// Check if any of the fames are visible...
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				Window[] activeframes = frame.getOwnedWindows();
				for (int i = 0; i < activeframes.length; i++) {
					if (activeframes[i].isShowing()) {
						refresh = false;
						break;
					}
				}
			}
		});

	}

}
