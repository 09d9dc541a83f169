/*
 * Starts the JavaFX runtime at most once per non-null panel field by creating a Swing-embedded
 * JavaFX panel. It then queues a task on the JavaFX thread that turns off implicit exit, so the
 * runtime keeps running after its windows close. canImplicitExitSet turns true once that task has
 * run.
 */
package translator.javafx;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

public class FX {

    private static JFXPanel FXPanel;
    public static boolean canImplicitExitSet;

    static public void initJavaFX() {
        if (FXPanel == null) {
            FXPanel = new JFXPanel(); // starts JavaFX
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Platform.setImplicitExit(false);
                    canImplicitExitSet = true;
                }
            });

        }
    }

    /**
     * Reads the javafx.runtime.version property, keeps its first three characters and removes the
     * first dot, so "17.0.1" becomes "17." then 17. Returns -1 when the property is missing or has
     * at most two characters.
     */
    private static int checkJavaFXVersion() {

        String jfxversion = (String) System.getProperties().get("javafx.runtime.version");
        if (jfxversion != null && jfxversion.length() > 2) {
            String jfxver = jfxversion.substring(0, 3);
            jfxver = jfxver.replaceFirst("\\.", "");
            int ifxversion = Integer.parseInt(jfxver);
            return ifxversion;
        }
        return -1;

    }

}
