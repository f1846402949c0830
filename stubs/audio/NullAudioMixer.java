/*
 * Gives Java Sound a provider whose mixers are each a new Device and whose lines are each a new
 * Output, and only Output keeps state: its format, frame count and open and running flags.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for the tests only: a Java Sound mixer with one output line that
 * discards what it is given at the pace a real card would play it. With it, MicroEmulator's MIDI
 * players open, start and stop on a machine with no audio device. Registered through
 * META-INF/services beside this file.
 */
public class NullAudioMixer extends MixerProvider
{
    private static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "discards audio", "1") { };
    private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
    public Mixer getMixer(Mixer.Info info) { return new Device(); }

    /** The mixer: it offers any number of output lines. */
    static final class Device implements Mixer
    {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
        public Line getLine(Line.Info info) { return new Output(); }
        public int getMaxLines(Line.Info info) { return -1; }
        /**
         * Always empty, even while lines are open, unlike a real mixer, which lists its open
         * source lines.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        /**
         * Always true, because open and close are ignored, whereas a real mixer reports closed
         * until it is opened.
         */
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** The output line: counts the frames written and sleeps for as long as they would play. */
    static final class Output implements SourceDataLine
    {
        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize = 4096;
        private long frames;
        private boolean open;
        private boolean running;

        public void open(AudioFormat f, int size) { format = f; bufferSize = size > 0 ? size : bufferSize; open = true; }
        public void open(AudioFormat f) { open(f, bufferSize); }
        public void open() { open = true; }
        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public int write(byte[] b, int off, int len)
        {
            // Ignores the bytes and does not throw when len is not a whole number of frames,
            // unlike SourceDataLine, which throws IllegalArgumentException; any part frame is
            // dropped from the count.
            int frameSize = Math.max(1, format.getFrameSize());
            frames += len / frameSize;
            try
            {
                Thread.sleep((long) (1000L * (len / frameSize) / format.getFrameRate()));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return len;
        }
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Always the full buffer, unlike a real line, where it shrinks as written data waits to
         * play.
         */
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1000000L / format.getFrameRate()); }
        public float getLevel() { return -1f; }
        public Line.Info getLineInfo() { return LINE; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
