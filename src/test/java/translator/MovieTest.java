package translator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTabbedPane;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import org.junit.Test;

/**
 * Resources › Open movie opens the chosen video (a 3 s H.264 MP4 without sound) in a tab of
 * its own, where it plays (JavaFX media, over Debian's libavcodec and libavformat).
 */
public class MovieTest {

    /**
     * Depth first; gives the first MediaView under n, or null.
     */
    private static MediaView find(Node n) {
        if (n instanceof MediaView) {
            return (MediaView) n;
        }
        if (n instanceof Parent) {
            for (Node k : ((Parent) n).getChildrenUnmodifiable()) {
                MediaView v = find(k);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Seconds the tab's player has played, or -1 while it has none. */
    private static double played(JFXPanel panel) {
        CompletableFuture<Double> out = new CompletableFuture<>();
        // The scene and the player are read on the JavaFX thread; the result comes back through
        // the future.
        Platform.runLater(() -> {
            MediaView v = panel.getScene() == null ? null : find(panel.getScene().getRoot());
            MediaPlayer p = v == null ? null : v.getMediaPlayer();
            // Anything but PLAYING gives -1, so a paused or stalled player does not count as
            // playing.
            out.complete(p == null || p.getStatus() != MediaPlayer.Status.PLAYING ? -1 : p.getCurrentTime().toSeconds());
        });
        try {
            // A timeout or failure also gives -1, so the caller's poll just tries again.
            return out.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return -1;
        }
    }

    @Test(timeout = 90000)
    public void chosenMovieOpensInItsTabAndPlays() throws Exception {
        File movie = new File("src/test/resources/translator/movie.mp4").getAbsoluteFile();
        // try-with-resources closes the window even when a wait fails.
        try (ProjectUi ui = ProjectUi.start()) {
            // what the menu item does with the file its chooser returns, on the JavaFX thread
            Platform.runLater(() -> ui.topui.getResourceLoader().prepareVideoResource(movie));
            ProjectUi.waitFor("the movie's tab", () -> ProjectUi.find(ui.topui.getTabView(), JFXPanel.class) != null);
            JFXPanel panel = ProjectUi.find(ui.topui.getTabView(), JFXPanel.class);
            JTabbedPane tabs = ui.topui.getTabView().getTabbedPane();
            // The panel's parent is the tab's component, and the tab's title is the file name.
            assertEquals("movie.mp4", tabs.getTitleAt(tabs.indexOfComponent(panel.getParent())));
            // More than 1 s of a 3 s movie shows the playback has advanced.
            ProjectUi.waitFor("the movie to play", () -> played(panel) > 1);
        }
    }
}
