/*
 * Paints a screen capture behind a Swing label so the area looks see-through, sharing one image
 * through the main view's TransparentBackgroundListener. The constructor registers with that
 * listener, takes its current image and asks every registered component to repaint. A left-button
 * release with no popup showing takes a fresh capture. A popup trigger instead lists the open web
 * resources that have no tabbed or transparent view of their own, and choosing one closes that
 * resource.
 */
package translator;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.browser.WebResourceFX;

public class TransparentBackground extends JLabel implements ComponentListener,
		MouseListener {

	/**
	 * Drawn unscaled at the origin, and replaced by the constructor, setTransparentBackgroud and a
	 * left-click capture.
	 */
	private BufferedImage _background;
	MainView frame;
	/**
	 * Kept so that mouseReleased can skip the capture while a popup menu is showing.
	 */
	JPopupMenu pop;

	public TransparentBackground(MainView frame) {
		this.frame = frame;
		TransparentBackgroundListener tbl=frame.getTransparentBackgroundListener();
		tbl.addBackgroundComp(this);
		_background = tbl.getBackground();						
		tbl.repaintAll();
		addMouseListener(this);
		setToolTipText("Click to update screen capture");
		
	}

	/**
	 * Called by the listener's refresh to hand every component the same new capture.
	 */
	protected void setTransparentBackgroud(BufferedImage image) {
		_background = image;				
		repaint();
	}

	/**
	 * Does not call the superclass, so the label's own text and icon are never painted; only the
	 * image is shown.
	 */
	protected void paintComponent(Graphics g) {		
		Graphics2D g2 = (Graphics2D) g;		
		g2.drawImage(_background, 0, 0, null);	
	}


	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}


	public void mouseClicked(MouseEvent e) {
		
	}

	/**
	 * The popup trigger is checked on both press and release because platforms report it on
	 * different events.
	 */
	public void mousePressed(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			showPopUp(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	public void mouseReleased(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			showPopUp(evt.getComponent(), evt.getX(), evt.getY());
		}
		if (pop == null || !pop.isShowing()) {
			if (evt.getButton() == MouseEvent.BUTTON1) {// left button
				TransparentBackgroundListener tbl=frame.getTransparentBackgroundListener();
				// Hides the frames for about 400 ms and then captures the whole screen.
				tbl.updateBackground();							
				_background = tbl.getBackground();						
				tbl.repaintAll();
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	private void showPopUp(Component comp, int x, int y) {
		pop = new JPopupMenu();
		boolean hasItems = false;
		FontIcon ficon = null;
		List list = frame.getResourceView().getWebResources();
		if (list != null) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Object object = it.next();
				JMenuItem item = null;
				if (object instanceof Resource) {// Resource handles both
												 // WebResource and
												 // WebResourceFX
					Resource wr = (Resource) object;
					if (wr instanceof WebResourceFX) {
						WebResourceFX wrr = (WebResourceFX) wr;
						if (wrr.hasTransparentTab()) {// only include those that
													  // don't have the
													  // transparent tab
													  // available
							continue;
						}
					} else if (wr instanceof WebResource) {
						WebResource wrr = (WebResource) wr;
						if (wrr.hasTabbedView()) {
							continue;
						}
					}
					String name = wr.getLocation();
					item = new JMenuItem(name);
					// One icon is built from the first item's font size and colour and shared by
					// every item.
					if (ficon == null) {
						ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, item
								.getFont().getSize(), item.getForeground());
					}
					item.setIcon(ficon);
					// The resource travels on the item, so the single action listener can find
					// what to close.
					item.putClientProperty("resource", wr);
					hasItems = true;
				}
				if (item != null) {
					item.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							JMenuItem item = (JMenuItem) e.getSource();
							Resource wr = (Resource) item
									.getClientProperty("resource");
							if (wr != null) {
								wr.closeResource();
							}
						}

					});
					pop.add(item);
				}
			}
			// An empty or fully filtered list shows no menu at all.
			if (hasItems) {
				pop.show(comp, x, y);
			}
		}
	}
}
