import javax.microedition.lcdui.Graphics;

/**
 * Actor drawn with a ground shadow beneath it; positions are fixed point with 8 fractional bits.
 */
class ShadowSprite extends Actor
{

  public void draw(Graphics g)
  {
    int x = getPosX() >> 8;
    // The shadow sits 14 pixels above the actor's y anchor.
    int y = (getPosY() >> 8) - 14;
    x += Game.cameraX;
    y += Game.cameraY;
    g.drawImage(GameUtil.shadowImage, x - (GameUtil.shadowImage.getWidth() >> 1) - (Game.scrollX >> 8), y - (Game.scrollY >> 8), 0);
    super.draw(g);
  }

  public void update()
  {
    super.update();
  }
}
