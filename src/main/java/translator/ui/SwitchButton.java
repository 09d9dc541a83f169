package translator.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import translator.MainView;

/**
 * On/off switch: a rounded track with a round knob that slides right when on. The track takes
 * the background colour when on and grey when off. A click toggles it and tells the listeners.
 * <p>
 * In the main window it pauses the clipboard workflow: off stops listening to the clipboard, on
 * listens again.
 */
public class SwitchButton extends JComponent {

    private boolean selected = false;
    /** Knob position from 0 (off, left) to 1 (on, right). */
    private float location = 0f;
    private Timer timer;
    private final List<EventSwitchSelected> events = new ArrayList<EventSwitchSelected>();

    public SwitchButton() {
        setBackground(new Color(0, 174, 255));
        setForeground(Color.WHITE);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        timer = new Timer(10, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                float end = selected ? 1f : 0f;
                float step = 0.1f;
                if (Math.abs(end - location) <= step) {
                    location = end;
                    timer.stop();
                } else {
                    location += selected ? step : -step;
                }
                repaint();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && isEnabled() && contains(e.getPoint())) {
                    selected = !selected;
                    timer.start();
                    for (EventSwitchSelected event : events) {
                        event.onSelected(selected);
                    }
                }
            }
        });
    }

    /**
     * Sets the state without telling the listeners; the knob jumps to its place.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        timer.stop();
        location = selected ? 1f : 0f;
        repaint();
    }

    /**
     * Binds the switch to the clipboard listening of the main window's resource view.
     */
    public void setTopUI(final MainView topui) {
        events.add(new EventSwitchSelected() {
            @Override
            public void onSelected(boolean selected) {
                topui.getResourceView().setClipboardSensitive(selected);
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = getWidth();
        int height = getHeight();
        // A square track would leave no room to slide; the knob is the track height less 4 px.
        int knob = height - 4;
        g2.setColor(selected ? getBackground() : new Color(150, 150, 150));
        g2.fillRoundRect(0, 0, width, height, height, height);
        int x = 2 + Math.round(location * (width - knob - 4));
        g2.setColor(getForeground());
        g2.fillOval(x, 2, knob, knob);
        g2.dispose();
    }
}
