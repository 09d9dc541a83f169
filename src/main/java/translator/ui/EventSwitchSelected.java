package translator.ui;

/**
 * Listener for select panel or not
 *
 */
public interface EventSwitchSelected {

    /**
     * Called with the new selection state of a panel.
     */
    public void onSelected(boolean selected);
}
