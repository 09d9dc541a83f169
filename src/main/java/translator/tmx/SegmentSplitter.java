/*
 * Asks the user for two split positions, one for source segments and one for target segments, in a
 * modal dialog and hands them to the task view's splitTMXUnits. The layout is built once when the
 * dialog is constructed. OK shows an indeterminate progress bar, hides the dialog, runs the split
 * only when both fields are non-empty, then removes the bar and disposes the dialog. Cancel,
 * Escape and the window close box all end in dispose. Enter and Escape are routed to the OK and
 * Cancel buttons by doClick, so keyboard and mouse take the same path.
 */
package translator.tmx;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MainView;

public final class SegmentSplitter extends JDialog implements ActionListener {

   private JTextField sourcefield;
   private JTextField targetfield;
   private JButton jb1;
   private JButton jb2;
   private MainView parent;

   public SegmentSplitter(MainView parent, String title) {
      super(parent, title, true);
      this.parent = parent;
      // Turns on window events so processWindowEvent receives WINDOW_CLOSING even though no window
      // listener is registered.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      try {
         // An exception while building the layout is only printed; pack is then skipped, but the
         // dialog object is still returned to the caller.
         jbInit();

         pack();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /** component initialization. */
   private void jbInit() throws Exception {
      JPanel panel1 = new JPanel();
      panel1.setOpaque(false);
      // Two rows by two columns, filled in row order, so each label sits to the left of its text
      // field.
      panel1.setLayout(new GridLayout(2, 2, 5, 5));
      JLabel field = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPLIT POSITION IN THE SOURCE SEGMENT") + ":");
      field.setHorizontalAlignment(SwingConstants.LEFT);

      sourcefield = new JTextField();
      // Fixes the preferred width at 200 pixels while keeping the field's natural height.
      sourcefield.setPreferredSize(new Dimension(200,
            sourcefield.getPreferredSize().height));

      JLabel field2 = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPLIT POSITION IN THE TARGET SEGMENT") + ":");
      field2.setHorizontalAlignment(SwingConstants.LEFT);

      targetfield = new JTextField();
      targetfield.setPreferredSize(new Dimension(200,
                  targetfield.getPreferredSize().height));

      panel1.add(field);
      panel1.add(sourcefield);
      panel1.add(field2);
      panel1.add(targetfield);

      jb1 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
      jb2 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
      jb1.addActionListener(this);
      jb2.addActionListener(this);

      JPanel panel2 = new JPanel();
      panel2.setLayout(new GridLayout(0, 2, 10, 0));
      panel2.setOpaque(false);
      panel2.setBorder(new EmptyBorder(new Insets(10, 0, 5, 0)));

      JPanel panel3 = (JPanel) this.getContentPane();
      panel3.setBorder(new EmptyBorder(new Insets(10, 10, 0, 10)));
      panel3.setLayout(new BorderLayout());

      setResizable(false);

      panel2.add(jb1);
      panel2.add(jb2);

      panel3.add(panel1, BorderLayout.CENTER);
      panel3.add(panel2, BorderLayout.SOUTH);

      (panel3.getActionMap()).put("ENTER",
        new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
               jb1.doClick();
            }});
        (panel3.getActionMap()).put("ESC",
        new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
               jb2.doClick();
            }});

      // These bindings use the content pane's ancestor-of-focus map, so they can fire while focus
      // is on one of the pane's child components.
      panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
      panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
   }

   @Override
   protected void processWindowEvent(WindowEvent e) {
      // Disposing before super runs its default close handling gives closing the window the same
      // result as Cancel.
      if (e.getID() == WindowEvent.WINDOW_CLOSING)
         cancel();
      super.processWindowEvent(e);
   }

   private void cancel() {
      dispose();
   }

        @Override
   public void actionPerformed(ActionEvent e) {
    if (e.getSource() == jb2) {
        cancel();
    } else
    if (e.getSource() == jb1) {
       // The bar is fetched from the main view and handed back to removePretranslateProgressBar
       // once the split call returns, all on the same thread.
       JProgressBar bar = parent.getPretranslateProgressBar();
       bar.setIndeterminate(true);
       bar.setStringPainted(true);
       bar.setString("Splitting segments...");

       // The dialog is hidden before the split so the modal window is gone while the work runs.
       this.setVisible(false);

       String s = sourcefield.getText();
       String t = targetfield.getText();
       // If either field is empty nothing is split, but the progress bar is still removed and the
       // dialog disposed.
       if (s.length() > 0 && t.length() > 0)
          parent.getTaskView().splitTMXUnits(s, t);

       parent.removePretranslateProgressBar(bar);
       dispose();
    }
   }


   private void splitSegments(String sourceSep, String targetSep) {

   }
}
