/*
 * Supplies the TTX dialogs and the context menu for the main view. showProjectsDialog lists TTX
 * documents as buttons, each storing its document as a client property, and switching sets the
 * project's active TTX and restarts the workflow at step 0. It can also glue all documents.
 * showFilesDialog lists the Raw files of the active TTX in the same way. The popup menu is built
 * once, filled each time it opens according to its "type" property, and emptied whenever it
 * closes.
 */
package translator.ttx;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.MainView;
import translator.Project;
import translator.Workflow;
import translator.XMLElement;
import translator.XMLElementEditor;
import translator.ui.GridPanel;

public class TTXMenu 
{

	MainView topui;
	private JPopupMenu pop;
	Project project;


	/**
	 * Creator
	 */

	public TTXMenu(MainView parent , Project project) 
	{
		topui = parent;
		this.project = project;
	}

	/**
	 * files must hold TTX objects, since each entry is cast to TTX.
	 */
	public void showProjectsDialog(List files) 
	{
		final JDialog dialog = new JDialog(topui,
				ResourceBundle.getBundle(
						"translator/Bundle", 
						AppPreferences.getUserLocale()).getString("DOCUMENTS"));
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		dialog.setResizable(false);
		GridPanel panel = new GridPanel();
		panel.setBorder(new EmptyBorder(new Insets(10,20,10,20)));
		panel.setLayout(new GridLayout(0,1,0,2));
		JScrollPane scroll = new JScrollPane(panel);
		scroll.getVerticalScrollBar().setUnitIncrement(10);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		// With more than 20 entries the scroll pane is fixed at 800 by 800; otherwise it is sized
		// to its content.
		if (files.size() > 20) {
			scroll.setPreferredSize(new Dimension(800,800));
		}
		dialog.add(scroll);

		// Glue - in first Pane
		if (files.size() > 1) 
		{
			JButton menuGlueItem = new JButton(
					ResourceBundle.getBundle(
							"translator/Bundle", 
							AppPreferences.getUserLocale()).getString("GLUE ALL DOCUMENTS VIRTUALLY"));
			menuGlueItem.addActionListener(new ActionListener() 
			{
			    @Override
				public void actionPerformed(ActionEvent e) 
				{
					dialog.setVisible(false);
					dialog.dispose();
					if (!project.glue) {
						topui.getWorkflowView().getWorkflowManager().endTranslation();
						project.setGluedWorkflow(true);
						topui.getWorkflowView().next(0);
					}
				}
			});
			menuGlueItem.setFocusPainted(false);
			menuGlueItem.setOpaque(false);
			menuGlueItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuGlueItem.setFont(menuGlueItem.getFont().deriveFont(Font.BOLD));
			
			panel.add(menuGlueItem);
		}


		Iterator i = files.iterator();
		while(i.hasNext()) {
			TTX pfile = (TTX)i.next();
			String p = pfile.getPath();
			String name = p;
			// The name is whatever follows the last separator, trying AppPreferences.fs, then "/",
			// then "\". For example, "docs/a.ttx" gives idx 4 and the name "a.ttx".
			int idx = name.lastIndexOf(AppPreferences.fs);
			if(idx == -1) {
				idx = name.lastIndexOf("/");
				if(idx == -1) {
					idx = name.lastIndexOf("\\");
				}
			}
			if(idx != -1) {
				name = name.substring(idx+1);
			}
			Action action = new AbstractAction(name)
			{
				public void actionPerformed(ActionEvent evt)
				{
					dialog.setVisible(false);
					dialog.dispose();
					JButton menu = (JButton)evt.getSource();
					TTX file = (TTX)menu.getClientProperty("element");
					// The chosen document becomes active and is marked unsaved. A glued project is
					// unglued; otherwise the document's own workflow is cleared. Either way the
					// workflow restarts at step 0.
					project.setTTX(file);
					file.saved = false;
					String p = file.getPath();
					if(p != null) {
						project.setTitleForFile(p);
					}
					if (project.glue) {
						project.setGluedWorkflow(false);
					}
					else {
						file.setWorkflow(null);
					}
					
					topui.getWorkflowView().next(0);
				}
			};
			JButton menuFileItem = new JButton(action);
			TTX file = project.getTTX();
			// The active document is shown in bold red.
			if(file != null && file.equals(pfile)) {
				menuFileItem.setForeground(Color.RED);
				menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
			}
			menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
			menuFileItem.putClientProperty("element",pfile);
			menuFileItem.setToolTipText(p);
			panel.add(menuFileItem);
		}
		// Centres on the main view. For example, a 1000-wide frame and a 400-wide dialog give x =
		// 300 + loc.x.
		Dimension dlgSize = dialog.getPreferredSize();
		Dimension frmSize = topui.getSize();
		Point loc = topui.getLocation();
		dialog.setLocation(
				(frmSize.width - dlgSize.width) / 2 + loc.x, 
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dialog.pack();
		dialog.setVisible(true);
	}

	public void showFilesDialog() 
	{
		// No dialog is shown when the TTX has no file list.
		List files = project.getTTX().getFiles();
		if(files == null) {
			return;
		}
		final JDialog dialog = new JDialog(topui,
				ResourceBundle.getBundle(
						"translator/Bundle", 
						AppPreferences.getUserLocale()).getString("DOCUMENTS"));
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		dialog.setResizable(false);
		GridPanel panel = new GridPanel();
		panel.setBorder(new EmptyBorder(new Insets(10,20,10,20)));
		panel.setLayout(new GridLayout(0,1,0,2));
		JScrollPane scroll = new JScrollPane(panel);
		scroll.getVerticalScrollBar().setUnitIncrement(10);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		if (files.size() > 20) {
			scroll.setPreferredSize(new Dimension(800,800));
		}
		dialog.add(scroll);
		int no = 0;
		Iterator i = files.iterator();
		while(i.hasNext()) {
			Raw pfile = (Raw)i.next();
			// no is pre-incremented, so the labels count from 1 in list order.
			Action action = new AbstractAction(ResourceBundle.getBundle(
					"translator/Bundle", 
					AppPreferences.getUserLocale()).getString("FILE")+ " " 
					+ ++no)
			{
				public void actionPerformed(ActionEvent evt)
				{
					dialog.setVisible(false);
					dialog.dispose();
					JButton menu = (JButton)evt.getSource();
					Raw file = (Raw)menu.getClientProperty("element");
					// The chosen Raw becomes the current file of the active TTX.
					project.getTTX().setCurrentFile(file);
				}
			};
			JButton menuFileItem = new JButton(action);
			menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
			menuFileItem.putClientProperty("element",pfile);
			panel.add(menuFileItem);
		}
		Dimension dlgSize = dialog.getPreferredSize();
		Dimension frmSize = topui.getSize();
		Point loc = topui.getLocation();
		dialog.setLocation(
				(frmSize.width - dlgSize.width) / 2 + loc.x, 
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dialog.pack();
		dialog.setVisible(true);
	}

	/**
	 * Appends the bookmark and propagate items to the given menu for tu; it is called each time
	 * the popup opens.
	 */
	public void showTUPopupMenu(JPopupMenu menu,final TTXUnit tu)
	{

		JPopupMenu menuTU = menu;

		Action action = new AbstractAction(ResourceBundle.getBundle(
				"translator/Bundle", 
				AppPreferences.getUserLocale()).getString("BOOKMARK SEGMENT"))
		{
			public void actionPerformed(ActionEvent evt)
			{
				toggleBookmark(tu);
			}
		};
		JMenuItem menuBookmark = new JMenuItem(action);
		menuBookmark.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,AppPreferences.modifier));
		// The icon appears only on a bookmarked unit, so the item shows the current state.
		if(tu.bookmark)
		{
		 	FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BOOKMARK_PLUS,
		 			menuBookmark.getFont().getSize(), 
		 			menuBookmark.getForeground());
		 	menuBookmark.setIcon(ficon);
		}
		menuTU.add(menuBookmark);

		action = new AbstractAction(ResourceBundle.getBundle(
				"translator/Bundle", 
				AppPreferences.getUserLocale()).getString("PROPAGATE"))
		{
			public void actionPerformed(ActionEvent evt)
			{
				// invokeLater defers propagation until the menu event has finished.
				SwingUtilities.invokeLater(new Runnable() {
	    			public void run() 
	    			{
	    				propagate();
	    			}
				});
			}
		};

		JMenuItem menuPropagate = new JMenuItem(action);;
		menuTU.add(menuPropagate);
	}

	/**
	 * Display the TTX Editor
	 */

	public void showTTX() 
	{
		// TTXEditor is modal, so setVisible below blocks until it closes; its cancelled flag is
		// not read here.
		TTXEditor dlg = new TTXEditor(topui,this,project,
				ResourceBundle.getBundle(
						"translator/Bundle", 
						AppPreferences.getUserLocale()).getString("TTX PROJECT"));
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = topui.getSize();
		Point loc = topui.getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
	}

	/**
	 * Shows the element editor dialog for the given element and returns
	 * its status.
	 */
	public int showXMLElement(XMLElement elem)
	{
		XMLElementEditor dlg = new XMLElementEditor(topui,elem);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = topui.getSize();
		Point loc = topui.getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
		// The status is read right after setVisible returns.
		return dlg.getStatus();
	}

	/**
	 * This method shows a popup menu at the specified location on the GUI obj.
	 * @param comp UI where this menu is applied to.
	 * @param px Horizontal location relative to the upper-left corner of comp,
	 * 			where this menu should be displayed.
	 * @param py Vertical location relative to the upper-left corner of comp,
	 * 			where this menu should be displayed.
	 */
	public void showPopUp(Component comp,int px,int py, Object o) 
	{
		// Built lazily on the first request. The "type" property carries o to the listener, and
		// only a TTXUnit adds any items.
		if(pop == null) 
		{
			createPopupMenu();
		}
		pop.putClientProperty("type",o);
		pop.show(comp,px,py);
	}

	/**
	 * Creating PopupMenu
	 *
	 */
	private void createPopupMenu() 
	{
		pop = new JPopupMenu();

		pop.addPopupMenuListener(new PopupMenuListener() 
		{
			public void popupMenuWillBecomeVisible(final PopupMenuEvent e) 
			{
				Object o = pop.getClientProperty("type");
				if(o instanceof TTXUnit) 
				{
					TTXUnit tu = (TTXUnit)o;
					showTUPopupMenu(pop,tu);
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
			{
				// Emptying the menu on hide and on cancel keeps the next show from duplicating
				// items.
				pop.removeAll();
			}

			public void popupMenuCanceled(PopupMenuEvent e) 
			{
				pop.removeAll();
			}
		});
	}

	void toggleBookmark(TTXUnit tu)
	{
		// Flips the unit's bookmark flag.
		if(!tu.bookmark)
		{
			tu.bookmark = true;
		}
		else
		{
			tu.bookmark = false;
		}
	}

	private void propagate() 
	{
		// Takes the source and replacement from the current workflow and does nothing when there
		// is none. A message appears only when at least one segment changed.
		Workflow process = topui.getWorkflowView().getWorkflowManager().getWorkflow();
		if(process != null)
		{
			
			String source = process.getSource();
			String replacement = process.getTarget();
			int i = this.project.getTTX().propagate(source,replacement);
			if(i > 0) {
				JOptionPane.showMessageDialog(topui,
					ResourceBundle.getBundle(
						"translator/Bundle", 
						AppPreferences.getUserLocale()).getString("PROPAGATION TO SEGMENTS:") + " " + i);
                            
			}
		}
	}
}
