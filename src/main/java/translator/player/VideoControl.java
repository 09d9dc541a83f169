/*
 * Builds a black JavaFX pane that shows a MediaPlayer's video, scaled to fit, above a control bar
 * with a play/pause button, a position slider, a time label and a volume slider. Player callbacks
 * and a current-time listener keep the button text and the bar in step with playback. Slider drags
 * go back to the player through seek and setVolume. updateTimeValues is the one routine that
 * refreshes the label and both sliders, always on the JavaFX Application Thread, and it uses
 * formatTimeValue to render times. The flags stopRequest and atEnd carry end-of-media state from
 * the end handler to the play button and onPlaying.
 */
package translator.player;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import translator.AppPreferences;

public class VideoControl extends BorderPane {

    /**
     * The same player as the constructor argument, kept so updateTimeValues can read it later.
     */
    private MediaPlayer player;
    private MediaView mediaView;
    private final boolean repeat = false;
    /**
     * Set at end of media; the next onPlaying callback turns into a pause and clears it.
     */
    private boolean stopRequest = false;
    /**
     * Tells the play button to seek back to the start time before playing again.
     */
    private boolean atEnd = false;
    /**
     * Filled in onReady; serves as the 100 percent point of the time slider and as the total shown
     * in the label.
     */
    private Duration duration;
    private Slider timeSlider;
    private Label playTimeLabel;
    private Slider volumeSlider;
    private HBox mediaBar;

    public VideoControl(MediaPlayer mp) {

        // The font is two points below the toolbar button size; for example, a size of 12 gives
        // "10pt".
        String cstyle = "-fx-background-color: black; -fx-font-size: " + Integer.toString(AppPreferences.toolBarButtonsFontSize-2) + "pt; ";
        
        player = mp;
        setStyle(cstyle);

        mediaView = new MediaView(mp);
        mediaView.setPreserveRatio(true);
        mediaView.setSmooth(true);
        Pane mvPane = new Pane();
        mvPane.getChildren().add(mediaView);
        mvPane.setStyle("-fx-background-color: black;");
        // Binding the fit size to the pane, with the ratio preserved, scales the video to the
        // largest size that fits the pane without distortion.
        mediaView.fitWidthProperty().bind(mvPane.widthProperty());
        mediaView.fitHeightProperty().bind(mvPane.heightProperty());
        setCenter(mvPane);

        mediaBar = new HBox();
        mediaBar.setAlignment(Pos.CENTER);
        mediaBar.setPadding(new Insets(5, 10, 5, 10));
        BorderPane.setAlignment(mediaBar, Pos.CENTER);

        final Button playButton = new Button("\u25B6"); // start, resume, play symbol
        playButton.setStyle("-fx-pref-width: 50px; -fx-background-color: black; -fx-text-fill: white; -fx-font-weight: bold;");
        playButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                MediaPlayer.Status status = mp.getStatus();

                // Presses are ignored while the player has no usable media: before it is ready
                // (UNKNOWN) or after an error (HALTED).
                if (status == MediaPlayer.Status.UNKNOWN || status == MediaPlayer.Status.HALTED) {
                    // don't do anything in these states
                    return;
                }

                // From paused, ready or stopped the button starts playback; in any other status,
                // such as PLAYING, it pauses.
                if (status == MediaPlayer.Status.PAUSED
                        || status == MediaPlayer.Status.READY
                        || status == MediaPlayer.Status.STOPPED) {
                    // rewind the movie if we're sitting at the end
                    if (atEnd) {
                        mp.seek(mp.getStartTime());
                        atEnd = false;
                    }
                    mp.play();
                } else {
                    mp.pause();
                }
            }
        });

        // This listener is registered before the sliders and label exist, which is why
        // updateTimeValues checks them for null.
        mp.currentTimeProperty().addListener(new InvalidationListener() {

            @Override
            public void invalidated(Observable ov) {
                updateTimeValues();
            }
        });

        mp.setOnPlaying(new Runnable() {

            @Override
            public void run() {
                // A pending stop request from end of media converts this play into a pause and is
                // then cleared, so it applies only once.
                if (VideoControl.this.stopRequest) {
                    // on stop
                    mp.pause();
                    VideoControl.this.stopRequest = false;
                } else {
                    // on play
                    playButton.setText("||"); // pause symbol
                }
            }
        });

        mp.setOnPaused(new Runnable() {

            @Override
            public void run() {
                playButton.setText("\u25B6"); // play, resume symbol
            }
        });

        mp.setOnReady(new Runnable() {

            @Override
            public void run() {
                // The media length is known only once the player is ready, so it is read here and
                // the bar is refreshed straight away.
                duration = mp.getMedia().getDuration();
                updateTimeValues();
            }
        });

        // Because repeat is false, the cycle count is 1 and the media plays once.
        if (repeat) {
            mp.setCycleCount(MediaPlayer.INDEFINITE);
        } else {
            mp.setCycleCount(1);
        }

        mp.setOnEndOfMedia(new Runnable() {

            @Override
            public void run() {
                // At the end, the button goes back to the play symbol and both flags are set for
                // the play button and onPlaying.
                if (!repeat) {
                    playButton.setText("\u25B6"); // play, resume symbol
                    stopRequest = true;
                    atEnd = true;
                }
            }
        });
        mediaBar.getChildren().add(playButton);

        // wide space
        Label spacer = new Label("   ");
        mediaBar.getChildren().add(spacer);

        // Time slider
        timeSlider = new Slider();
        // The time slider takes all spare width in the bar; its default range of 0 to 100 is
        // treated as a percentage of the duration.
        HBox.setHgrow(timeSlider, Priority.ALWAYS);
        timeSlider.setMinWidth(50);
        timeSlider.setMaxWidth(Double.MAX_VALUE);
        timeSlider.valueProperty().addListener(new InvalidationListener() {

            @Override
            public void invalidated(Observable ov) {
                // isValueChanging is true only while the user drags, so setValue calls from
                // updateTimeValues never cause a seek; for example, 25 with a 200 s duration seeks
                // to 50 s.
                if (timeSlider.isValueChanging()) {
                    // multiply duration by percentage calculated by slider position
                    mp.seek(duration.multiply(timeSlider.getValue() / 100.0));
                }
            }
        });
        mediaBar.getChildren().add(timeSlider);

        playTimeLabel = new Label();
        playTimeLabel.setStyle("-fx-text-fill: rgb(200, 200, 200);");
        playTimeLabel.setPrefWidth(150);
        playTimeLabel.setMinWidth(50);
        mediaBar.getChildren().add(playTimeLabel);

        // Volume label
        Label volumeLabel = new Label("Vol: ");
        volumeLabel.setStyle("-fx-text-fill: rgb(200, 200, 200);");
        mediaBar.getChildren().add(volumeLabel);

        volumeSlider = new Slider();
        volumeSlider.setPrefWidth(70);
        // The volume slider stays at its 70-pixel preferred width while the time slider grows.
        volumeSlider.setMaxWidth(Region.USE_PREF_SIZE);
        volumeSlider.setMinWidth(30);
        volumeSlider.valueProperty().addListener(new InvalidationListener() {

            @Override
            public void invalidated(Observable ov) {
                // Maps 0 to 100 onto the player's 0.0 to 1.0, for example 40 to 0.4; the
                // comparison skips setVolume when updateTimeValues has just copied the player's
                // own volume into the slider.
                if (mp.getVolume() != volumeSlider.getValue() / 100.0) {
                    mp.setVolume(volumeSlider.getValue() / 100.0);
                }
            }
        });
        mediaBar.getChildren().add(volumeSlider);

        setBottom(mediaBar);
    }

    private void updateTimeValues() {
        // The null checks cover calls from the current-time listener that arrive before the
        // constructor has created these controls.
        if (playTimeLabel != null && timeSlider != null && volumeSlider != null) {
            // Posts the work to the JavaFX Application Thread so the controls are changed only
            // there.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    Duration currentTime = player.getCurrentTime();
                    playTimeLabel.setText(formatTimeValue(currentTime));
                    // Seeking is disabled while the media length is unknown.
                    timeSlider.setDisable(duration.isUnknown());
                    if (!timeSlider.isDisabled()
                            && duration.greaterThan(Duration.ZERO)
                            && !timeSlider.isValueChanging()) {
                        // divide yields a Duration whose millisecond value is the ratio; for
                        // example, 50 s of 200 s gives 0.25, and the slider is set to 25.
                        timeSlider.setValue(currentTime.divide(duration).toMillis()
                                * 100.0);
                    }
                    // Skipped while the user drags; the volume is rounded to a whole percent, for
                    // example 0.456 to 46.
                    if (!volumeSlider.isValueChanging()) {
                        volumeSlider.setValue((int) Math.round(player.getVolume()
                                * 100));
                    }
                }
            });
        }
    }

    private String formatTimeValue(Duration elapsedTime) {
        // Fractions are dropped, so 59.9 s displays as 59 seconds.
        int intElapsedTime = (int) Math.floor(elapsedTime.toSeconds());
        int hours = intElapsedTime / 3600;
        if (hours > 0) {
            intElapsedTime -= hours * 60 * 60;
        }
        int minutes = intElapsedTime / 60;
        // The hours were already subtracted above, so only the minutes are removed here. For
        // example, 3725 s gives 125 left after the first step, then 2
        // minutes.
        int seconds = intElapsedTime - minutes * 60;

        // add total duration
        if (duration.greaterThan(Duration.ZERO)) {
            // The total is split the same way as the elapsed time, and the total's hours pick the
            // format: "1:02:05 / 1:30:00" when it reaches an hour, otherwise "01:35 / 03:20".
            int durationTime = (int) Math.floor(duration.toSeconds());
            int durationHours = durationTime / 3600;
            if (durationHours > 0) {
                durationTime -= durationHours * 60 * 60;
            }
            int durationMinutes = durationTime / 60;
            int durationSeconds = durationTime - durationMinutes * 60;
            if (durationHours > 0) {
                return String.format("%d:%02d:%02d / %d:%02d:%02d",
                        hours, minutes, seconds, durationHours, durationMinutes, durationSeconds);
            } else {
                return String.format("%02d:%02d / %02d:%02d",
                        minutes, seconds, durationMinutes, durationSeconds);
            }
        } else {
            // Without a positive duration only the elapsed time is shown, for example 3725 s as
            // "1:02:05" or 95 s as "01:35".
            if (hours > 0) {
                return String.format("%d:%02d:%02d", hours, minutes, seconds);
            } else {
                return String.format("%02d:%02d", minutes, seconds);
            }
        }
    }
}
