/*
 * Draws a shadow 14 pixels above the actor's y before the actor itself. While walking, update
 * moves two pixels per call, faces by drawFlags bit 0 and plays animation 1, snapping to the
 * target once it is within two pixels.
 */
import javax.microedition.lcdui.Graphics;

class ShadowSprite extends Actor
{
  /** Set by script op 0x6b: 1 walks to the pixel x in behaviorArg, then stands again (0). */
  int behavior;
  int behaviorArg;

  public void draw(Graphics g)
  {
    int x = getPosX() >> 8;
    int y = (getPosY() >> 8) - 14;
    x += Game.effectDx;
    y += Game.effectDy;
    g.drawImage(GameUtil.shadowImage, x - (GameUtil.shadowImage.getWidth() >> 1) - (Game.camX >> 8), y - (Game.camY >> 8), 0);
    super.draw(g);
  }

  public void update()
  {
    super.update();
    if (this.behavior == 1)
    {
      // behaviorArg 100 becomes 25600 in fixed point, and 512 is two pixels.
      int dx = (this.behaviorArg << 8) - getPosX();
      if (BitUtil.abs(dx) <= 512)
      {
        setPosX(this.behaviorArg << 8);
        this.behavior = 0;
        setAnimation(0, true, false);
      }
      else
      {
        setPosX(getPosX() + (dx < 0 ? -512 : 512));
        this.drawFlags = dx < 0 ? 1 : 0;
        setAnimation(1, true, false);
      }
    }
  }
}
