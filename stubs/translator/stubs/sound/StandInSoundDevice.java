/*
 * Stand-in for a sound card, for machines without one: a Java Sound mixer provider (registered in
 * stubs/META-INF/services/javax.sound.sampled.spi.MixerProvider) with one mixer that has a
 * microphone (TargetDataLine) and a speaker (SourceDataLine) for 16-bit signed little-endian PCM
 * of any rate and channel count.
 *
 * The microphone plays the WAV file named by -Dstandin.microphone=FILE (converted to the line's
 * format), then silence; without the property it only hears silence. The speaker takes what is
 * written to it and, with -Dstandin.speaker=FILE, writes it to that WAV file when the line is
 * closed (each line overwrites it). Both run at the pace of real time: reading waits until the
 * samples are "captured", writing waits while the line's buffer is full, and drain() waits until
 * everything written has been "played".
 */
package translator.stubs.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInSoundDevice extends MixerProvider {

    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private static final AudioFormat PCM = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, false);
    private static final Line.Info[] SPEAKER = {new DataLine.Info(SourceDataLine.class, PCM)};
    private static final Line.Info[] MICROPHONE = {new DataLine.Info(TargetDataLine.class, PCM)};
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "translator stubs",
        "Microphone from a WAV file, speaker at the pace of real time", "1.0") {};
    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return MIXER;
    }

    static class StandInMixer implements Mixer {

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return SPEAKER.clone(); }
        public Line.Info[] getTargetLineInfo() { return MICROPHONE.clone(); }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(SPEAKER[0]) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(MICROPHONE[0]) ? getTargetLineInfo() : new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(SPEAKER[0]) || info.matches(MICROPHONE[0]); }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (info.matches(SPEAKER[0])) return new Speaker();
            if (info.matches(MICROPHONE[0])) return new Microphone();
            throw new IllegalArgumentException("line not supported: " + info);
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }
        /**
         * Both lists stay empty here, even while lines from getLine are open, whereas a Java Sound
         * mixer returns the lines currently open on it.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening and closing the mixer do nothing here, and isOpen always gives true, whereas a
         * Java Sound mixer reports itself closed until it is opened and again after close().
         */
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped here, so no LineEvent ever reaches them, unlike Java Sound, which
         * notifies a mixer's listeners of its open and close.
         */
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    /** What both lines share: the format, the state and a clock in frames since start(). */
    abstract static class StandInLine implements DataLine {
        AudioFormat format;
        int bufferSize;
        volatile boolean open, running;
        long frames;

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!format.matches(PCM)) {
                throw new IllegalArgumentException("format not supported: " + format);
            }
            this.format = format;
            // half a second unless the caller asks for a size; whole frames
            int size = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
            this.bufferSize = Math.max(size - size % format.getFrameSize(), format.getFrameSize());
            frames = 0;
            open = true;
        }

        public void open(AudioFormat format) throws LineUnavailableException { open(format, ANY); }
        public void open() throws LineUnavailableException { open(new AudioFormat(44100, 16, 2, true, false)); }
        public boolean isOpen() { return open; }
        public void close() { running = false; open = false; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        public float getLevel() { return ANY; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped, so the OPEN, CLOSE, START and STOP events that Java Sound lines
         * send to their listeners never arrive.
         */
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}

        long nanos(long frames) {
            return (long) (frames * 1e9 / format.getFrameRate());
        }

        static void sleep() {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The speaker: its clock ends when all that was written has been played. */
    static class Speaker extends StandInLine implements SourceDataLine {
        private long end;
        private final ByteArrayOutputStream played = new ByteArrayOutputStream();

        public DataLine.Info getLineInfo() { return (DataLine.Info) SPEAKER[0]; }

        public void start() {
            running = true;
        }

        /** The time at which all that is written so far has been played. */
        private long end() {
            return Math.max(end, System.nanoTime());
        }

        public int write(byte[] b, int off, int len) {
            if (len % format.getFrameSize() != 0) throw new IllegalArgumentException("not whole frames: " + len);
            int done = 0;
            while (done < len && open) {
                int n = Math.min(available(), len - done);
                if (n <= 0) {
                    sleep();
                    continue;
                }
                played.write(b, off + done, n);
                end = end() + nanos(n / format.getFrameSize());
                frames += n / format.getFrameSize();
                done += n;
            }
            return done;
        }

        public int available() {
            long queued = (end() - System.nanoTime()) * (long) format.getFrameRate() / 1_000_000_000L;
            return (int) (bufferSize - Math.min(queued * format.getFrameSize(), bufferSize)) / format.getFrameSize() * format.getFrameSize();
        }

        public long getLongFramePosition() {
            return frames - (end() - System.nanoTime()) * (long) format.getFrameRate() / 1_000_000_000L;
        }

        public void drain() {
            while (open && System.nanoTime() < end) sleep();
        }

        /**
         * In Java Sound, flush discards data that is queued but not yet played; here only the
         * clock is reset, so the flushed bytes stay in what close() writes to the standin.speaker
         * file.
         */
        public void flush() {
            end = System.nanoTime();
        }

        public void close() {
            if (!open) return;
            super.close();
            String to = System.getProperty("standin.speaker");
            byte[] b = played.toByteArray();
            played.reset();
            if (to != null) {
                try {
                    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / format.getFrameSize()),
                        AudioFileFormat.Type.WAVE, new File(to));
                } catch (Exception e) {
                    throw new IllegalStateException("cannot write " + to, e);
                }
            }
        }
    }

    /** The microphone: the WAV file of -Dstandin.microphone, then silence. */
    static class Microphone extends StandInLine implements TargetDataLine {
        private long origin;
        private AudioInputStream sound;

        public DataLine.Info getLineInfo() { return (DataLine.Info) MICROPHONE[0]; }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            super.open(format, bufferSize);
            String from = System.getProperty("standin.microphone");
            try {
                sound = from == null ? null : AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(from)));
            } catch (Exception e) {
                throw (LineUnavailableException) new LineUnavailableException("cannot read " + from).initCause(e);
            }
        }

        /** The clock goes on from the frames already read. */
        public void start() {
            origin = System.nanoTime() - nanos(frames);
            running = true;
        }

        public int available() {
            if (!running) return 0;
            long captured = (System.nanoTime() - origin) * (long) format.getFrameRate() / 1_000_000_000L - frames;
            return (int) Math.min(captured * format.getFrameSize(), bufferSize);
        }

        public int read(byte[] b, int off, int len) {
            len -= len % format.getFrameSize();
            int done = 0;
            try {
                while (done < len && running) {
                    int n = Math.min(available(), len - done);
                    if (n <= 0) {
                        sleep();
                        continue;
                    }
                    int got = sound == null ? 0 : sound.readNBytes(b, off + done, n);
                    Arrays.fill(b, off + done + got, off + done + n, (byte) 0);
                    frames += n / format.getFrameSize();
                    done += n;
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the microphone's file", e);
            }
            return done;
        }

        public long getLongFramePosition() { return frames; }
        public void drain() {}
        /**
         * Empty here: in Java Sound, flush discards captured data still queued in the line, but
         * this microphone keeps counting those frames as captured, so a later read still returns
         * them.
         */
        public void flush() {}

        public void close() {
            super.close();
            try {
                if (sound != null) sound.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }
}
