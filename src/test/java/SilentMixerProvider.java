/*
 * Supplies Java Sound with one mixer whose only kind of line is a SourceDataLine. Each write
 * throws the samples away while sleeping for the time they would take to play. getMixer and
 * getLine hand out a new SilentLine on each call, acting as both mixer and line. Each line counts
 * the frames written to report its position.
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
 * Test stand-in for a sound card: one mixer whose output line takes the samples at the pace of
 * its format and discards them, so that the emulator's MIDI players can start on a machine
 * without audio.
 */
public class SilentMixerProvider extends MixerProvider
{
  /**
   * The empty braces make an anonymous subclass because Mixer.Info's constructor is protected.
   */
  static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "no sound card", "1") { };

  public Mixer.Info[] getMixerInfo()
  {
    return new Mixer.Info[] { INFO };
  }

  /**
   * Any info, even one from another provider, gets a new mixer, so nothing is shared between
   * calls.
   */
  public Mixer getMixer(Mixer.Info info)
  {
    return new SilentLine();
  }

  static class SilentLine implements Mixer, SourceDataLine
  {
    /**
     * The format until open(format) is 44100 Hz, 16-bit, stereo, signed and little-endian, which
     * gives 4 bytes a frame.
     */
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private boolean open;
    private boolean running;
    private long frames;

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { getLineInfo() }; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    /**
     * Only source data lines are claimed, and getTargetLineInfo lists none.
     */
    public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
    /**
     * Whatever info is asked for, the answer is a fresh SilentLine with its own format and frame
     * count.
     */
    public Line getLine(Line.Info info) { return new SilentLine(); }
    public int getMaxLines(Line.Info info) { return NOT_SPECIFIED; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { }
    public void unsynchronize(Line[] lines) { }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, this.format); }
    public void open() { this.open = true; }
    public void open(AudioFormat format) { this.format = format; this.open = true; }
    public void open(AudioFormat format, int bufferSize) { open(format); }
    public void close() { this.open = false; this.running = false; }
    public boolean isOpen() { return this.open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    /**
     * No controls exist, so asking for one fails with IllegalArgumentException.
     */
    public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }

    public int write(byte[] b, int off, int len)
    {
      // Frames are bytes divided by frame size, floored at 1 so a size of 0 or -1 cannot divide by
      // zero or go negative. For example, 4410 bytes at 4 bytes a frame are 1102 frames, and 1102
      // × 1000 / 44100 gives a sleep of 24 ms.
      int frameCount = len / Math.max(1, this.format.getFrameSize());
      this.frames += frameCount;
      try
      {
        Thread.sleep((long) (frameCount * 1000L / this.format.getFrameRate()));
      }
      catch (InterruptedException e)
      {
        // The interrupt status is set again rather than lost, and the full length is still
        // reported as written.
        Thread.currentThread().interrupt();
      }
      return len;
    }

    public void drain() { }
    public void flush() { }
    public void start() { this.running = true; }
    public void stop() { this.running = false; }
    public boolean isRunning() { return this.running; }
    public boolean isActive() { return this.running; }
    public AudioFormat getFormat() { return this.format; }
    /**
     * Buffer size and available space are both fixed at 8192 bytes, so a writer never sees a full
     * buffer.
     */
    public int getBufferSize() { return 8192; }
    public int available() { return 8192; }
    public int getFramePosition() { return (int) this.frames; }
    public long getLongFramePosition() { return this.frames; }
    /**
     * Converts counted frames at the current frame rate into microseconds: 44100 frames give
     * 1000000.
     */
    public long getMicrosecondPosition() { return (long) (this.frames * 1000000L / this.format.getFrameRate()); }
    public float getLevel() { return 0; }

    /**
     * Matches AudioSystem.NOT_SPECIFIED, -1, so getMaxLines reports no limit.
     */
    private static final int NOT_SPECIFIED = -1;
  }
}
