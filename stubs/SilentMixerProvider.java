/*
 * Stand-in for the audio device, which these machines do not have. It is not part of the game:
 * it offers Java Sound one mixer whose single SourceDataLine accepts audio and discards it at
 * real-time pace, so that Java's synthesizer opens and MicroEmulator's MIDI Player runs and
 * reports true media time. It is registered in META-INF/services and is found on the class path.
 */

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers Java Sound one mixer whose one output line counts the frames written and sleeps for their
 * playing time instead of sending them anywhere, so frame and microsecond positions advance as
 * they would on a real device.
 */
public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Discards audio at real-time pace", "1") {
    };

    private final SilentMixer mixer = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return mixer;
        }
        throw new IllegalArgumentException("Unknown mixer " + info);
    }

    /** Shared part of the mixer and its line: open state, no controls, no listeners. */
    abstract static class SilentLine implements Line {
        boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("No control " + type);
        }

        /**
         * Listeners are dropped, so unlike Java Sound lines, which report OPEN, CLOSE, START and
         * STOP events, this line never sends a LineEvent.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends SilentLine implements Mixer {
        private static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
                16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
        private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, ANY);

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Only a SourceDataLine is offered");
            }
            AudioFormat format = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
                    ? ((DataLine.Info) info).getFormats()[0] : null;
            return new DiscardingLine(format);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("No synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** Takes the bytes written and sleeps for as long as they would take to play. */
    static final class DiscardingLine extends SilentLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private boolean running;
        private long framesWritten;

        DiscardingLine(AudioFormat format) {
            this.format = format;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public void open() {
            open(format == null || format.getSampleRate() == AudioSystem.NOT_SPECIFIED
                    ? new AudioFormat(44100f, 16, 2, true, false) : format);
        }

        public void open(AudioFormat format) {
            open(format, (int) format.getSampleRate() * format.getFrameSize() / 10);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            framesWritten = 0;
            open = true;
        }

        public int write(byte[] data, int offset, int length) {
            int frames = length / format.getFrameSize();
            framesWritten += frames;
            try {
                // Unlike a real line, which returns once the bytes fit in its buffer, each write
                // blocks for the whole playing time: for example, 4410 frames at 44100 Hz sleep
                // for 4410 * 1000 / 44100 = 100 ms.
                Thread.sleep((long) (frames * 1000L / format.getSampleRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return frames * format.getFrameSize();
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            // Always gives the full buffer size, whereas a real line reports how much free space
            // is left in its buffer.
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) framesWritten;
        }

        public long getLongFramePosition() {
            return framesWritten;
        }

        public long getMicrosecondPosition() {
            return (long) (framesWritten * 1000000L / format.getSampleRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
