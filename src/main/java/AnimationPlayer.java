/*
 * Plays one sequence from an AnimationData set. setAnimation chooses a sequence and its start
 * frame, advance steps through frames by each frame's delay, isAtEnd reports the final tick of the
 * final frame, and draw renders the current frame. Positions are fixed point at 256 units per
 * pixel. offsetY is a separate y that follows posY only when a setter is told to.
 */
import javax.microedition.lcdui.Graphics;

public class AnimationPlayer
{
  short[] animData = new short[12];

  public AnimationData frames;

  int animId = -1;
  int frameIndex;
  int frameTick;
  private boolean loop;
  boolean reverse;
  int drawFlags;
  private int posX;
  private int posY;
  private int offsetY;
  private int stateBits;
  /**
   * When true, draw ignores the camera but still applies the shake offsets.
   */
  boolean noOffset = false;

  public AnimationPlayer() {
  }

  public AnimationPlayer(AnimationData animFile) {
    setFrames(animFile);
  }
  AnimationData getFrames() {
    return this.frames;
  }
  void setFrames(AnimationData frames) {
    this.frames = frames;
    // Resetting the id makes the next setAnimation restart from its first frame even if it passes
    // the same id.
    this.animId = -1;
  }
  void setPosition(int x, int y, boolean pos) {
    this.posX = x;
    this.posY = y;
    this.stateBits |= 1;
    this.stateBits |= 2;
    if (pos)
      setOffsetY(this.posY);
  }
  void moveTo(int x, int y)
  {
    this.posX = x;
    this.posY = y;
    setOffsetY(this.posY);
  }
  void setPosY(int y, boolean pos) {
    this.posY = y;
    if (pos)
      setOffsetY(this.posY);
  }
  void addPosX(int x)
  {
    this.posX += x;
  }
  void addPosY(int y)
  {
    this.posY += y;
  }

  void setOffsetY(int y)
  {
    this.offsetY = y;
  }

  void setPosX(int x)
  {
    this.posX = x;
  }
  int getPosX() {
    return this.posX; }

  int getPosY() { return this.posY; }

  int getOffsetY()
  {
    return this.offsetY;
  }

  void playAnim(int animId)
  {
    setAnimation(animId, false, false);
  }

  void setAnimation(int animId, boolean loop, boolean playReverse)
  {
    this.loop = loop;
    this.reverse = playReverse;

    // Loop and direction update on every call, but the frame resets only on a new id, so calling
    // this every update with one id keeps the animation running. Reversed play starts at length
    // minus one.
    if (animId != this.animId) {
      this.animId = animId;
      this.frameIndex = (this.reverse ? this.frames.getSequenceLength(this.animId) - 1 : 0);
      this.frameTick = 0;
    }
  }

  boolean isAtEnd()
  {
    if (this.frameIndex != (this.reverse ? 0 : this.frames.getSequenceLength(this.animId) - 1)) return false;

    int frameWidth = this.frames.getFrameDelay(this.animId, this.frameIndex);

    // With delay 3 on the last frame this turns true at tick 2, and a zero delay counts as ended
    // at once.
    return (frameWidth == 0) || (this.frameTick == frameWidth - 1);
  }

  void advance()
  {
    if (this.frames == null) {
      return;
    }
    if (this.frameTick < 0) return;

    int frameWidth = this.frames.getFrameDelay(this.animId, this.frameIndex);

    // A zero delay holds the frame indefinitely. With delay 3, the first two calls only raise the
    // tick, and the third resets it to 0 and steps the frame.
    if (frameWidth == 0) return;

    this.frameTick += 1;

    if (frameWidth > this.frameTick)
      return;

    this.frameTick = 0;

    if (this.reverse)
      this.frameIndex -= 1;
    else {
      this.frameIndex += 1;
    }

    if ((this.reverse) && (this.frameIndex <= -1) || ((!this.reverse) && (this.frameIndex >= this.frames.getSequenceLength(this.animId))))
    {
      if (this.loop)
      {
        this.frameIndex = (this.reverse ? this.frames.getSequenceLength(this.animId) - 1 : 0);
      }
      else
      {
        // Without looping the player parks on the last frame with its tick at delay minus one, so
        // isAtEnd stays true on every later call.
        this.frameIndex = (this.reverse ? 0 : this.frames.getSequenceLength(this.animId) - 1);
        this.frameTick = (this.frames.getFrameDelay(this.animId, this.frameIndex) - 1);
      }
    }
  }

  void draw(Graphics g)
  {
    int x = 0 + (this.posX >> 8);
    int y = 0 + (this.posY >> 8);
    x += Game.effectDx;
    y += Game.effectDy;
    // With posX 25600 and camX 5120 the frame is drawn at pixel x 80, plus the shake offset.
    int snapX = Game.camX >> 8;
    int snapY = Game.camY >> 8;
    if (this.noOffset) {
      snapX = 0;
      snapY = 0;
    }
    this.frames.drawSequenceFrame(g, this.animId, this.frameIndex, x - snapX, y - snapY, this.drawFlags);
  }

  void setDrawFlags(int flags)
  {
    this.drawFlags = flags;
  }
}
