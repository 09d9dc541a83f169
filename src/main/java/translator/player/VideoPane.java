/*
 * Embeds the JavaFX player in a Swing panel. A JFXPanel fills the panel, and the scene holding a
 * VideoControl for the given media URL is built later on the JavaFX Application Thread, where
 * playback starts automatically. disposeComponent releases the player and clears the scene on that
 * same thread.
 */
package translator.player;

import java.awt.BorderLayout;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import javax.swing.JPanel;

public class VideoPane extends JPanel {

    private final JFXPanel jfxPanel;
    private MediaPlayer mediaPlayer;

    public VideoPane(final String url) {

        super(new BorderLayout());
        // Creating the JFXPanel first also starts the JavaFX runtime that Platform.runLater needs.
        jfxPanel = new JFXPanel();

        // executes onto the JavaFX Application Thread
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                BorderPane pane = new BorderPane();
                Scene scene = new Scene(pane);
                try {

                    // If the URL cannot be turned into media, the exception message is printed,
                    // the scene is never set and mediaPlayer stays null.
                    Media media = new Media(url);
                    mediaPlayer = new MediaPlayer(media);
                    mediaPlayer.setAutoPlay(true);

                  VideoControl mediaControl = new VideoControl(mediaPlayer);

                    pane.setCenter(mediaControl);
                    jfxPanel.setScene(scene);

                } catch (Exception ex) {
                    String m = ex.getMessage();
                    System.out.println(m);
                }
            }
        });
        // The panel is added at once; its content appears when the queued task sets the scene.
        add("Center", jfxPanel);
    }

    public void disposeComponent() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // mediaPlayer is null when creating the media failed, so there is nothing to
                // release.
                if (mediaPlayer != null) {
                    mediaPlayer.dispose();
                }
                jfxPanel.setScene(null);
            }
        });
    }

    void goBack() {
    }

    void goForward() {
    }

    void zoomUp() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void takeFocus() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    void zoomDown() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

}
