/*
 * A modal dialog that rebinds one named keyboard shortcut, backed by a static table of every
 * shortcut that the rest of the class fills, queries and saves. setKeyPreferences reads each id's
 * "keycode modifiers" string from the Preferences store, falling back to a built-in default, and
 * makeKeyStroke parses it into keyStrokesMap. getKeyStroke answers lookups from that map and
 * treats an unmodified Escape as "disabled". A dialog instance edits the entry named by its key,
 * may update a JMenuItem accelerator to match, and saveKeyPreferences writes the whole map back.
 * setKeyPreferences must run first: until then kprefs is null, so saving does nothing and every
 * lookup returns null.
 */
package translator;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public final class KeyPreferences extends JDialog implements ActionListener
{
   /**
    * Shows the captured key's display text; the numeric key code that OK actually uses is kept
    * separately as the "keycode" client property.
    */
   private JTextField field;
   /**
    * Two modifier selectors built from the same five labels. actionPerformed reads their indexes,
    * so index 0 means none, 1 Shift, 2 Ctrl, 3 Meta and 4 Alt.
    */
   private JComboBox modbox,modbox2;
   private JButton jb1,jb2,jb3;
   /**
    * Id of the shortcut being edited, such as "k1", used as the key into keyStrokesMap.
    */
   private String key;
   /**
    * Binding that the map held for key when the dialog opened, or null if it had none; OK restores
    * it if the new choice clashes with another shortcut.
    */
   private KeyStroke keystroke;
   /**
    * Static table from shortcut id to KeyStroke, shared by every dialog instance and every static
    * method here.
    */
   private static Map keyStrokesMap=new HashMap();
   /**
    * Optional target; when it is a JMenuItem, its accelerator is kept in step with the map on OK
    * and Disable.
    */
   private JComponent component;
   /**
    * Null until setKeyPreferences runs, which makes saveKeyPreferences a no-op before loading.
    */
   private static Preferences kprefs;
   /**
    * Read once, when the class is initialised, and used as the modifier for several defaults
    * below.
    */
   private static int menuShortcutMask=AppPreferences.getMenuShortcutKeyMask();
   private MainView parent;

   /**
    * Modal dialog for one shortcut id. Enabling window events lets processWindowEvent see the
    * close button, so closing the window acts like Cancel.
    */
   KeyPreferences(MainView parent,String title,String key,JComponent component)
   {
       super(parent,title,true);
       enableEvents(AWTEvent.WINDOW_EVENT_MASK);
       this.parent=parent;
       this.key=key;
       this.component=component;

       // Any exception while building the UI is only printed, so the dialog can still be returned
       // half built.
       try {
           init();
           pack();
		   // Puts the focus on the text field so the first key the user presses lands in its
		   // listener.
		   field.requestFocusInWindow();
       }
       catch(Exception ex) {
           ex.printStackTrace();
       }
   }

   /**
    * Builds the controls, fills them from the current binding for key, and lays out the modifier
    * and key row above the button row.
    */
   private void init() throws Exception
   {
       field=new JTextField();
       Font font=field.getFont();
       font=font.deriveFont(Font.BOLD);
       field.setFont(font);
       // Fixes the width at 160 pixels while keeping the font's natural height, so long key names
       // don't resize the dialog.
       field.setPreferredSize(new Dimension(160,field.getPreferredSize().height));
       // Captures the shortcut on key release. A release of a bare modifier key returns early, so
       // letting go of Ctrl does not overwrite a key that was already captured.
       field.addKeyListener(new KeyAdapter() {
           public void keyReleased(KeyEvent e) {
               int keyCode=e.getKeyCode();
               if (keyCode==KeyEvent.VK_SHIFT || keyCode==KeyEvent.VK_CONTROL ||
                       keyCode==KeyEvent.VK_ALT || keyCode==KeyEvent.VK_META) {
                    return;
               }
               // getKeyText gives locale-dependent display text that can't be turned back into a
               // code, which is why the code itself is stored as a client property.
               String keyString=KeyEvent.getKeyText(keyCode);
               field.setText(keyString);
               field.putClientProperty("keycode",Integer.valueOf(keyCode));
               // getKeyModifiersText joins modifier names with "+", so Ctrl and Shift held
               // together yield something like "Ctrl+Shift". Splitting at the first "+" gives
               // "Ctrl" and "Shift", which match the combo labels because both come from the same
               // method. With three modifiers the second part holds two names and matches no
               // single entry.
               int mod=e.getModifiers();
               String mods=KeyEvent.getKeyModifiersText(mod);
               if (mods==null || mods.length()==0) {
                   modbox.setSelectedIndex(0);
                   modbox2.setSelectedIndex(0);
               }
               else {
                   if (mods != null) {
                       int plus=mods.indexOf("+");
                       if (plus==-1) {
                           modbox.setSelectedItem(mods);
                           modbox2.setSelectedIndex(0);
                       }
                       else {
                           String m1=mods.substring(0,plus);
                           String m2=mods.substring(plus+1);
                           modbox.setSelectedItem(m1);
                           modbox2.setSelectedItem(m2);
                       }
                   }
               }
           }
       });
       // Label order fixes the index mapping that actionPerformed relies on. The labels use the
       // same getKeyModifiersText call as the listener, so captured text matches them.
       String[] keys=new String[5];
       keys[0]="";
       keys[1]=KeyEvent.getKeyModifiersText(InputEvent.SHIFT_MASK);
       keys[2]=KeyEvent.getKeyModifiersText(InputEvent.CTRL_MASK);
       keys[3]=KeyEvent.getKeyModifiersText(InputEvent.META_MASK);
       keys[4]=KeyEvent.getKeyModifiersText(InputEvent.ALT_MASK);
       // Each JComboBox builds its own model from the array, so the two boxes keep independent
       // selections.
       modbox=new JComboBox(keys);
       modbox2=new JComboBox(keys);
       font=modbox.getFont();
       font=font.deriveFont(Font.BOLD);
       modbox.setFont(font);
       modbox2.setFont(font);

       // Prefills the controls from the current binding. An unmodified Escape is the disabled
       // marker, so it leaves the field and boxes blank.
       keystroke=(KeyStroke)keyStrokesMap.get(key);
       if (keystroke != null) {
           int k=keystroke.getKeyCode();
           int m=keystroke.getModifiers();
           // Escape without modifiers marks a disabled shortcut
           if (k != KeyEvent.VK_ESCAPE || m != 0) {
               field.setText(KeyEvent.getKeyText(k));
               field.putClientProperty("keycode",Integer.valueOf(k));
               // Splits the modifier text exactly as the key listener does, filling the first box
               // and then the second.
               String mods=KeyEvent.getKeyModifiersText(m);
               if (mods==null || mods.length()==0) {
                   modbox.setSelectedIndex(0);
                   modbox2.setSelectedIndex(0);
               }
               else {
            	   if (mods != null) {
                       int plus=mods.indexOf("+");
                       if (plus==-1) {
                           modbox.setSelectedItem(mods);
                           modbox2.setSelectedIndex(0);
                       }
                       else {
                           String m1=mods.substring(0,plus);
                           String m2=mods.substring(plus+1);
                           modbox.setSelectedItem(m1);
                           modbox2.setSelectedItem(m2);
                       }
                   }
               }
           }
       }

       // Button labels come from the translator/Bundle resource in the user's locale: OK (jb1),
       // Cancel (jb2) and Disable (jb3). actionPerformed tells the three apart by source.
       jb1=new JButton(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("OK"));
       jb2=new JButton(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CANCEL"));
       jb3=new JButton(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("DISABLE"));
       jb1.addActionListener(this);
       jb2.addActionListener(this);
       jb3.addActionListener(this);

       JPanel content = (JPanel) getContentPane();
       content.setBorder(new EmptyBorder(new Insets(10, 10, 5, 10)));

       // Row reads first modifier, "+", second modifier, "+", key.
       JPanel panel1=new JPanel();
       setResizable(false);
       panel1.add(modbox);
       panel1.add(new JLabel("+"));
       panel1.add(modbox2);
       panel1.add(new JLabel("+"));
       panel1.add(field);
       JPanel panel2=new JPanel();
       panel2.setBorder(new EmptyBorder(new Insets(10, 0, 0, 0)));

       panel2.setLayout(new FlowLayout());
       // This right-aligned FlowLayout replaces the one set on the previous line.
       panel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
       // Buttons appear in the order OK, Disable, Cancel.
       panel2.add(jb1);
       panel2.add(jb3);
       panel2.add(jb2);

       // "Center" and "South" are BorderLayout constraints on the content pane.
       content.add(panel1,"Center");
       content.add(panel2,"South");
   }

   /**
    * Loads every shortcut id into keyStrokesMap, using the stored string when present and the
    * default otherwise. Calling it again overwrites entries with the same ids but leaves other
    * entries in place.
    */
   static void setKeyPreferences() {
       kprefs=AppPreferences.getPreferences();
       String k;

       // Each default is "code mods" from keyString. For example, VK_DOWN is 40, so k1 defaults to
       // "40 " followed by AppPreferences.modifier as a decimal number.
       k=kprefs.get("k1",keyString(KeyEvent.VK_DOWN,AppPreferences.modifier));
       makeKeyStroke("k1",k);
       k=kprefs.get("k2",keyString(KeyEvent.VK_RIGHT,AppPreferences.modifier));
       makeKeyStroke("k2",k);
       k=kprefs.get("k3",keyString(KeyEvent.VK_LEFT,AppPreferences.modifier));
       makeKeyStroke("k3",k);
       k=kprefs.get("k4",keyString(KeyEvent.VK_UP,AppPreferences.modifier));
       makeKeyStroke("k4",k);
       k=kprefs.get("k5",keyString(KeyEvent.VK_S,AppPreferences.modifier));
       makeKeyStroke("k5",k);
       k=kprefs.get("k6",keyString(KeyEvent.VK_D,AppPreferences.modifier));
       makeKeyStroke("k6",k);

       k=kprefs.get("k7",keyString(KeyEvent.VK_1,AppPreferences.modifier));
       makeKeyStroke("k7",k);
       k=kprefs.get("k8",keyString(KeyEvent.VK_2,AppPreferences.modifier));
       makeKeyStroke("k8",k);
       k=kprefs.get("k9",keyString(KeyEvent.VK_3,AppPreferences.modifier));
       makeKeyStroke("k9",k);
       k=kprefs.get("k10",keyString(KeyEvent.VK_4,AppPreferences.modifier));
       makeKeyStroke("k10",k);
       // Zero means no modifier: F2 is code 113, so this default is "113 0".
       k=kprefs.get("k11",keyString(KeyEvent.VK_F2,0));
       makeKeyStroke("k11",k);
       k=kprefs.get("k12",keyString(KeyEvent.VK_F1,0));
       makeKeyStroke("k12",k);
       k=kprefs.get("k13",keyString(KeyEvent.VK_I,AppPreferences.modifier));
       makeKeyStroke("k13",k);
       k=kprefs.get("k14",keyString(KeyEvent.VK_K,AppPreferences.modifier));
       makeKeyStroke("k14",k);
       k=kprefs.get("k15",keyString(KeyEvent.VK_J,AppPreferences.modifier));
       makeKeyStroke("k15",k);
       k=kprefs.get("k16",keyString(KeyEvent.VK_H,AppPreferences.modifier));
       makeKeyStroke("k16",k);
       k=kprefs.get("k17",keyString(KeyEvent.VK_F3,0));
       makeKeyStroke("k17",k);
       k=kprefs.get("k18",keyString(KeyEvent.VK_9,AppPreferences.modifier));
       makeKeyStroke("k18",k);
       k=kprefs.get("k19",keyString(KeyEvent.VK_R,AppPreferences.modifier));
       makeKeyStroke("k19",k);
       k=kprefs.get("k20",keyString(KeyEvent.VK_F4,0));
       makeKeyStroke("k20",k);
       k=kprefs.get("k21",keyString(KeyEvent.VK_P,AppPreferences.modifier));
       makeKeyStroke("k21",k);

       k=kprefs.get("k25",keyString(KeyEvent.VK_ENTER,AppPreferences.modifier));
       makeKeyStroke("k25",k);
       k=kprefs.get("k26",keyString(KeyEvent.VK_M,AppPreferences.modifier));
       makeKeyStroke("k26",k);
       k=kprefs.get("k27",keyString(KeyEvent.VK_G,AppPreferences.modifier));
       makeKeyStroke("k27",k);
       k=kprefs.get("k28",keyString(KeyEvent.VK_T,AppPreferences.modifier));
       makeKeyStroke("k28",k);
       k=kprefs.get("k29",keyString(KeyEvent.VK_N,AppPreferences.modifier));
       makeKeyStroke("k29",k);
       k=kprefs.get("k30",keyString(KeyEvent.VK_B,AppPreferences.modifier));
       makeKeyStroke("k30",k);

       // Defaults may combine extended masks. Shift (64) plus Alt (512) with O (79) gives "79
       // 576".
       k=kprefs.get("k32",keyString(KeyEvent.VK_O,KeyEvent.SHIFT_DOWN_MASK|KeyEvent.ALT_DOWN_MASK));
       makeKeyStroke("k32",k);

       k=kprefs.get("k33",keyString(KeyEvent.VK_S,KeyEvent.SHIFT_DOWN_MASK|KeyEvent.ALT_DOWN_MASK));
       makeKeyStroke("k33",k);

	   k=kprefs.get("k34",keyString(KeyEvent.VK_F,menuShortcutMask));
       makeKeyStroke("k34",k);

       k=kprefs.get("k35",keyString(KeyEvent.VK_F5,0));
       makeKeyStroke("k35",k);
       k=kprefs.get("k36",keyString(KeyEvent.VK_A,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k36",k);
       k=kprefs.get("k37",keyString(KeyEvent.VK_C,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k37",k);
       k=kprefs.get("k38",keyString(KeyEvent.VK_EQUALS,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k38",k);
       k=kprefs.get("k39",keyString(KeyEvent.VK_EQUALS,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k39",k);
       k=kprefs.get("k40",keyString(KeyEvent.VK_PERIOD,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k40",k);
       k=kprefs.get("k41",keyString(KeyEvent.VK_COMMA,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k41",k);
       k=kprefs.get("k42",keyString(KeyEvent.VK_SLASH,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k42",k);
       k=kprefs.get("k44",keyString(KeyEvent.VK_T,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k44",k);
       k=kprefs.get("k45",keyString(KeyEvent.VK_T,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k45",k);
	   k=kprefs.get("k46",keyString(KeyEvent.VK_N,menuShortcutMask));
       makeKeyStroke("k46",k);
	   k=kprefs.get("k47",keyString(KeyEvent.VK_O,menuShortcutMask));
       makeKeyStroke("k47",k);
       k=kprefs.get("k55",keyString(KeyEvent.VK_I,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k55",k);
	   k=kprefs.get("k48",keyString(KeyEvent.VK_D,menuShortcutMask));
       makeKeyStroke("k48",k);
	   k=kprefs.get("k49",keyString(KeyEvent.VK_END,AppPreferences.modifier));
       makeKeyStroke("k49",k);
	   k=kprefs.get("k50",keyString(KeyEvent.VK_S,menuShortcutMask));
       makeKeyStroke("k50",k);
	   k=kprefs.get("k51",keyString(KeyEvent.VK_Q,menuShortcutMask));
       makeKeyStroke("k51",k);
	   k=kprefs.get("k53",keyString(KeyEvent.VK_N,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k53",k);
	   k=kprefs.get("k56",keyString(KeyEvent.VK_P,menuShortcutMask));
       makeKeyStroke("k56",k);
	   k=kprefs.get("k52",keyString(KeyEvent.VK_ENTER,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k52",k);
	   k=kprefs.get("k57",keyString(KeyEvent.VK_W,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k57",k);
	   k=kprefs.get("k58",keyString(KeyEvent.VK_W,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k58",k);
	   k=kprefs.get("k59",keyString(KeyEvent.VK_PERIOD,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k59",k);
	   k=kprefs.get("k60",keyString(KeyEvent.VK_COMMA,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k60",k);
	   k=kprefs.get("k67",keyString(KeyEvent.VK_S,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k67",k);
	   k=kprefs.get("k62",keyString(KeyEvent.VK_SPACE,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k62",k);
	   // Escape with no modifier is also the disabled marker, so by default getKeyStroke returns
	   // null for k63.
	   k=kprefs.get("k63",keyString(KeyEvent.VK_ESCAPE,0));
       makeKeyStroke("k63",k);
	   k=kprefs.get("k64",keyString(KeyEvent.VK_F11,0));
       makeKeyStroke("k64",k);
	   k=kprefs.get("k65",keyString(KeyEvent.VK_R,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k65",k);
	   k=kprefs.get("k66",keyString(KeyEvent.VK_F3,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k66",k);
	   k=kprefs.get("k61",keyString(KeyEvent.VK_SPACE,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k61",k);
	   k=kprefs.get("k68",keyString(KeyEvent.VK_MINUS,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k68",k);
	   k=kprefs.get("k69",keyString(KeyEvent.VK_QUOTE,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k69",k);
	   k=kprefs.get("k70",keyString(KeyEvent.VK_DOWN,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k70",k);
	   k=kprefs.get("k71",keyString(KeyEvent.VK_CLOSE_BRACKET,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k71",k);
	   k=kprefs.get("k72",keyString(KeyEvent.VK_F1,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k72",k);
	   k=kprefs.get("k73",keyString(KeyEvent.VK_F2,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k73",k);
	   k=kprefs.get("k74",keyString(KeyEvent.VK_F3,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k74",k);
	   k=kprefs.get("k75",keyString(KeyEvent.VK_F4,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k75",k);
	   k=kprefs.get("k76",keyString(KeyEvent.VK_F5,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k76",k);
	   k=kprefs.get("k77",keyString(KeyEvent.VK_F6,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k77",k);
	   k=kprefs.get("k78",keyString(KeyEvent.VK_F7,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k78",k);
	   k=kprefs.get("k79",keyString(KeyEvent.VK_CLOSE_BRACKET,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k79",k);
	   k=kprefs.get("k80",keyString(KeyEvent.VK_F12,0));
       makeKeyStroke("k80",k);
	   k=kprefs.get("k81",keyString(KeyEvent.VK_ENTER,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k81",k);
	   k=kprefs.get("k82",keyString(KeyEvent.VK_BACK_SLASH,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k82",k);
	   k=kprefs.get("k83",keyString(KeyEvent.VK_F8,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k83",k);
	   k=kprefs.get("k84",keyString(KeyEvent.VK_SLASH,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k84",k);
	   k=kprefs.get("k85",keyString(KeyEvent.VK_F9,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k85",k);
	   k=kprefs.get("k86",keyString(KeyEvent.VK_U,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k86",k);
	   k=kprefs.get("k87",keyString(KeyEvent.VK_Y,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k87",k);
	   k=kprefs.get("k88",keyString(KeyEvent.VK_ENTER,KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k88",k);
	   k=kprefs.get("k89",keyString(KeyEvent.VK_F12,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k89",k);
       k=kprefs.get("k90",keyString(KeyEvent.VK_L,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k90",k);
	   k=kprefs.get("k92",keyString(KeyEvent.VK_L,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k92",k);
	   k=kprefs.get("k93",keyString(KeyEvent.VK_E,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k93",k);
       k=kprefs.get("k94",keyString(KeyEvent.VK_F10,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k94",k);
	   k=kprefs.get("k95",keyString(KeyEvent.VK_F,menuShortcutMask|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k95",k);
	   k=kprefs.get("k96",keyString(KeyEvent.VK_OPEN_BRACKET,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k96",k);
	   k=kprefs.get("k97",keyString(KeyEvent.VK_T,KeyEvent.CTRL_DOWN_MASK|KeyEvent.ALT_DOWN_MASK));
       makeKeyStroke("k97",k);
       k=kprefs.get("k98",keyString(KeyEvent.VK_Y,AppPreferences.modifier));
       makeKeyStroke("k98",k);
       k=kprefs.get("k99",keyString(KeyEvent.VK_B,menuShortcutMask));
       makeKeyStroke("k99",k);
       k=kprefs.get("k100",keyString(KeyEvent.VK_I,menuShortcutMask));
       makeKeyStroke("k100",k);
       // Keeps k101's string in kk so that k43 can be checked against it just below.
       String kk=kprefs.get("k101",keyString(KeyEvent.VK_U,menuShortcutMask));
       makeKeyStroke("k101",kk);

       // If the stored k43 equals k101's string, k43 falls back to its own default of
       // Ctrl+Shift+D, so the two ids don't end up with the same stroke.
       k=kprefs.get("k43",keyString(KeyEvent.VK_D,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       if (k !=null && k.equals(kk)) {
           k=keyString(KeyEvent.VK_D,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK);
       }
       makeKeyStroke("k43",k);

       // The same guard is applied to k91 against k102: a stored k91 equal to k102 reverts to
       // Ctrl+Shift+M.
       kk=kprefs.get("k102",keyString(KeyEvent.VK_B,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k102",kk);

       k=kprefs.get("k91",keyString(KeyEvent.VK_M,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       if (k!=null && k.equals(kk)) {
           k=keyString(KeyEvent.VK_M,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK);
       }
       makeKeyStroke("k91",k);

       k=kprefs.get("k103",keyString(KeyEvent.VK_P,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k103",k);

       // An empty default means the id is unbound. "".split(" ") yields one element, so
       // makeKeyStroke adds nothing and getKeyStroke returns null until the user sets a key.
       k=kprefs.get("k104","");
       makeKeyStroke("k104",k);

       k=kprefs.get("k105","");
       makeKeyStroke("k105",k);

       k=kprefs.get("k106",keyString(KeyEvent.VK_G,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k106",k);

       k=kprefs.get("k107",keyString(KeyEvent.VK_BACK_SPACE,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k107",k);

       k=kprefs.get("k108",keyString(KeyEvent.VK_F,menuShortcutMask|KeyEvent.ALT_DOWN_MASK));
       makeKeyStroke("k108",k);

       k=kprefs.get("k109",keyString(KeyEvent.VK_K,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k109",k);

       k=kprefs.get("k110",keyString(KeyEvent.VK_V,AppPreferences.modifier));
       makeKeyStroke("k110",k);

       k=kprefs.get("k111",keyString(KeyEvent.VK_E,AppPreferences.modifier));
       makeKeyStroke("k111",k);

       k=kprefs.get("k112",keyString(KeyEvent.VK_H,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k112",k);

       k=kprefs.get("k113",keyString(KeyEvent.VK_OPEN_BRACKET,KeyEvent.CTRL_DOWN_MASK));
       makeKeyStroke("k113",k);

       k=kprefs.get("k114","");
       makeKeyStroke("k114",k);

       k=kprefs.get("k115","");
       makeKeyStroke("k115",k);

       k=kprefs.get("k116",keyString(KeyEvent.VK_V,KeyEvent.CTRL_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK));
       makeKeyStroke("k116",k);

       k=kprefs.get("k117","");
       makeKeyStroke("k117",k);

       k=kprefs.get("k118",keyString(KeyEvent.VK_A,menuShortcutMask|KeyEvent.ALT_DOWN_MASK));
       makeKeyStroke("k118",k);

       k=kprefs.get("k119",keyString(KeyEvent.VK_R,menuShortcutMask|KeyEvent.ALT_DOWN_MASK));
       makeKeyStroke("k119",k);

       k=kprefs.get("k120",keyString(KeyEvent.VK_L,AppPreferences.modifier));
       makeKeyStroke("k120",k);

       k=kprefs.get("k121","");
       makeKeyStroke("k121",k);

       k=kprefs.get("k122",keyString(KeyEvent.VK_K,KeyEvent.CTRL_DOWN_MASK|KeyEvent.ALT_DOWN_MASK));
       makeKeyStroke("k122",k);
   }

   /**
    * Writes every entry in the map as "code mods", including the disabled marker "27 0". Ids never
    * loaded or set are not written. The modifier value saved is whatever KeyStroke.getModifiers
    * returns, and makeKeyStroke passes it back to KeyStroke.getKeyStroke on the next load.
    */
   static void saveKeyPreferences() {
       if (kprefs != null) {
           Set set=keyStrokesMap.keySet();
           Iterator it=set.iterator();
           while(it.hasNext()) {
               String s=(String)it.next();
               KeyStroke ks=(KeyStroke)keyStrokesMap.get(s);
               int kcode=ks.getKeyCode();
               int mcode=ks.getModifiers();
               kprefs.put(s,Integer.toString(kcode)+" "+Integer.toString(mcode));
           }
       }
   }

   /**
    * Parses "code mods" and stores the resulting stroke. A value that does not split into exactly
    * two parts is ignored, leaving any earlier entry for key unchanged. A non-numeric part throws
    * NumberFormatException, which is not caught here and leaves setKeyPreferences partway through.
    */
   private static void makeKeyStroke(String key,String value) {
       String[] arr=value.split(" ");
       if (arr.length==2) {
           int k=Integer.parseInt(arr[0]);
           int m=Integer.parseInt(arr[1]);
           KeyStroke ks=KeyStroke.getKeyStroke(k,m);
           keyStrokesMap.put(key,ks);
       }
   }

   /**
    * Format shared by defaults and saved values: key code, one space, modifier mask, both in
    * decimal. For example, (112, 0) gives "112 0".
    */
   private static String keyString(int key, int mod)
   {
       String s=Integer.toString(key)+" "+Integer.toString(mod);
       return s;
   }

   /**
    * Returns the bound stroke for an id, or null if the id is unknown or holds the disabled
    * marker, so callers can pass the result straight to setAccelerator.
    */
   public static KeyStroke getKeyStroke(String k)
   {
       KeyStroke s=(KeyStroke)keyStrokesMap.get(k);
       // Escape without modifiers marks a disabled shortcut
       if (s==null || (s.getKeyCode()==KeyEvent.VK_ESCAPE && s.getModifiers()==0)) {
           return null;
       }
       else {
           return s;
       }
   }

   /**
    * The close button goes through cancel, so closing the window discards the edit just as the
    * Cancel button does.
    */
   protected void processWindowEvent(WindowEvent e)
   {
       if (e.getID()==WindowEvent.WINDOW_CLOSING) {
           cancel();
       }
       super.processWindowEvent(e);
   }

   private void cancel()
   {
       dispose();
   }

   /**
    * Disable stores the Escape marker, Cancel only closes, and OK builds a stroke from the
    * captured key and the selected modifiers.
    */
   public void actionPerformed(ActionEvent e) {
       if (e.getSource()==jb3) {
           // Unmodified Escape is the marker that getKeyStroke and init read as "no shortcut".
           KeyStroke ks=KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
           keyStrokesMap.put(key,ks);
           if (component instanceof JMenuItem) {
               JMenuItem item=(JMenuItem)component;
               item.setAccelerator(null);
           }
           cancel();
       }
       else if (e.getSource()==jb2) {
           cancel();
       }
       else if (e.getSource()==jb1) {
           // The box indexes are turned into extended masks. If the first box is 0 the result is 0
           // and the second box is ignored. If both boxes hold the same index, only that one
           // modifier is used. For example, Ctrl (2) with Shift (1) gives 128|64 = 192.
           int mod1=modbox.getSelectedIndex();
           int mod2=modbox2.getSelectedIndex();
           Integer keycode=(Integer)field.getClientProperty("keycode");
           // With no key captured nothing is stored, but the dialog still closes at the end.
           if (keycode != null) {
               int k=keycode.intValue();
               int modcode=0;
               if (mod1==1) {
                   if (mod2==2) {
                       modcode=InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;
                   }
                   else if (mod2==3) {
                        modcode=InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK;
                   }
                    else if (mod2==4) {
                        modcode=InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
                   }
                   else {
                       modcode=InputEvent.SHIFT_DOWN_MASK;
                   }
               }
               else if (mod1==2) {
                   if (mod2==1) {
                       modcode=InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;
                   }
                   else if (mod2==3) {
                       modcode=InputEvent.CTRL_DOWN_MASK |  InputEvent.META_DOWN_MASK;
                   }
                   else if (mod2==4) {
                        modcode=InputEvent.CTRL_DOWN_MASK |  InputEvent.ALT_DOWN_MASK;
                   }
                   else {
                       modcode=InputEvent.CTRL_DOWN_MASK;
                   }
               }
               else if (mod1==3) {
                   if (mod2==1) {
                       modcode=InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK;
                   }
                   else if (mod2==2) {
                       modcode=InputEvent.CTRL_DOWN_MASK |  InputEvent.META_DOWN_MASK;
                   }
                   else if (mod2==4) {
                        modcode=InputEvent.META_DOWN_MASK |  InputEvent.ALT_DOWN_MASK;
                   }
                   else {
                       modcode=InputEvent.META_DOWN_MASK;
                   }
               }
               else if (mod1==4) {
                   if (mod2==1) {
                       modcode=InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
                   }
                   else if (mod2==2) {
                       modcode=InputEvent.CTRL_DOWN_MASK |  InputEvent.ALT_DOWN_MASK;
                   }
                   else if (mod2==3) {
                        modcode=InputEvent.META_DOWN_MASK |  InputEvent.ALT_DOWN_MASK;
                   }
                   else {
                       modcode=InputEvent.ALT_DOWN_MASK;
                   }
               }
               KeyStroke ks=KeyStroke.getKeyStroke(k,modcode);
               // Removing this id's own entry first means choosing the current binding again does
               // not count as a clash with itself.
               keyStrokesMap.remove(key);
               // Checks for the same stroke under any other id; KeyStroke compares by code and
               // modifiers, so an equal stroke created elsewhere still matches.
               if (keyStrokesMap.containsValue(ks)) {
                   // On a clash the old binding is restored (an id that had none stays absent),
                   // and the method returns without closing so the user can pick another key.
                   if (keystroke != null) {
                       keyStrokesMap.put(key,keystroke);
                   }
                   JOptionPane.showMessageDialog(this,ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("KEYBOARD SHORTCUT IN USE"));
                   return;
               }
               keyStrokesMap.put(key,ks);
               // The instanceof test alone already excludes null; for a menu item the accelerator
               // switches to the new stroke straight away.
               if (component != null && component instanceof JMenuItem) {
                   JMenuItem item=(JMenuItem)component;
                   item.setAccelerator(ks);
               }
           }
           cancel();
       }
   }
}
