/*
 * Short-lived effect actor whose command code picks its frames and animation. Each update adds
 * acceleration to velocity, runs applyRules, then moves in fixed point at 256 units per pixel.
 * Horizontal motion is mirrored while drawFlags bit 0 is set. Depending on type, applyRules
 * retires the actor through onIdle when it drifts too far outside the camera, lands, or ends its
 * animation. onIdle clears its SpriteRegistry slot, target and frames.
 */
import javax.microedition.lcdui.Graphics;

class ActorSprite extends Actor
{
  int slot;
  boolean landed;
  int cooldown;
  MovingActor target;
  int velocityX;
  int velocityY;
  int accelX;
  int accelY;

  public void loadData()
  {
  }

  /**
   * Codes not listed change nothing, and 1101 keeps the current frames while replaying animation
   * 0.
   */
  public void onCommand(int command) { switch (command)
    {
    case 1101:
      setAnimation(0, true, false);
      break;
    case 1105:
      setFrames(Game.physics.frames);
      setAnimation(37, true, false);
      break;
    case 1106:
      setFrames(GameUtil.effectFrames);
      setAnimation(5, true, false);
      break;
    case 1107:
      setFrames(GameUtil.effectFrames);
      setAnimation(8, true, false);
      break;
    case 1108:
      setFrames(GameUtil.effectFrames);
      setAnimation(16, true, false);
      break;
    case 1111:
      setFrames(SceneLoader.animations[33]);
      setAnimation(9, true, false);
      break;
    case 1113:
      setFrames(GameUtil.effectFrames);
      setAnimation(17, true, false);
      break;
    case 1114:
      setFrames(SceneLoader.animations[25]);
      setAnimation(9, true, false);
      break;
    case 1115:
      setFrames(SceneLoader.animations[34]);
      setAnimation(12, true, false);
    }
  }

  public void update() {
    this.velocityX += this.accelX;
    this.velocityY += this.accelY;
    applyRules();
    // A velocityX of 512 moves the actor two pixels right while bit 0 is clear and two pixels left
    // while it is set.
    if ((this.drawFlags & 0x1) == 0)
      setPosX(getPosX() + this.velocityX);
    else {
      setPosX(getPosX() - this.velocityX);
    }
    setPosY(getPosY() + this.velocityY, false);
  }

  public void draw(Graphics g)
  {
    int flip = 0;

    if ((this.drawFlags & 0x1) != 0) {
      if ((this.drawFlags & 0x2) != 0)
      {

        flip = 3;
      }
      else
      {
        flip = 2;
      }
    }
    else if ((this.drawFlags & 0x2) != 0)
    {

      flip = 1;
    }

    // For these types the shadow is centred under the actor, 14 pixels above offsetY, and drawn
    // first so the sprite covers it; posX 25600 with a 20 pixel wide shadow puts its left edge at
    // 90 minus the camera's pixel x.
    if ((this.type == 1105) || (this.type == 1108) || (this.type == 1101) || (this.type == 1114) || (this.type == 1115))
    {
      int x = getPosX() >> 8;
      int y = (getOffsetY() >> 8) - 14;
      x += Game.effectDx;
      y += Game.effectDy;
      g.drawImage(GameUtil.shadowImage, x - (GameUtil.shadowImage.getWidth() >> 1) - (Game.camX >> 8), y - (Game.camY >> 8), 0);
    }

    super.draw(g);
  }

  void queueDraw(int drawType) {
    this.drawQueue[(this.drawCount++)] = drawType;
  }

  public int[] getDepthBand()
  {
    // The band's row sits 7 pixels above offsetY and its width is fixed at 14, so offsetY 12800
    // gives row 43.
    int barY = (getOffsetY() >> 8) - 7;


    int narrowWidth = 14;

    return new int[] { barY, narrowWidth };
  }

  public void applyRules()
  {
    int filter = 0;
    int limit = 0;
    // limit is a fixed-point margin past each camera edge: 40960 is 160 pixels, 7680 is 30 and
    // 10240 is 40. Type 1113 sets no filter and is retired only by landing below offsetY.
    if ((this.type == 1101) || (this.type == 1108) || (this.type == 1111) || (this.type == 1114) || (this.type == 1115))
    {
      filter = 1;
      limit = 40960;
      GameUtil.updateEffect(this);
    } else if (this.type == 1105)
    {
      Physics.applyGravity(this);
      filter = 1;
      limit = 40960;
    } else if (this.type == 1106)
    {
      Physics.applyGravity(this);
      filter = 1;
      limit = 7680;
    } else if (this.type == 1107)
    {
      Physics.applyGravity(this);
      filter = 1;
      limit = 10240;
    } else if (this.type == 1113)
    {
      Physics.applyGravity(this);
      if ((this.landed) && (getPosY() > getOffsetY())) {
        Physics.snapToGround(this);
        onIdle();
      }
    }
    switch (getType())
    {
    case 1104:
      if (isAtEnd()) onIdle();
      break;
    }

    // With camX 0 and viewWidth 240, limit 40960 retires the actor once posX drops below -40960 or
    // passes 102400.
    if ((filter != 0) && (
      (getPosX() + limit < Game.camX) || (getPosX() - limit > Game.camX + (Game.viewWidth << 8))))
    {
      onIdle();
    }
  }

  public int[] getBox()
  {
    return computeBounds();
  }

  public int[] computeBounds()
  {
    // The box is centred on the x pixel with its bottom on the y pixel, so posX 25600, posY 12800
    // and bounds width 16, height 24 give {92, 26, 16, 24}.
    int left = (getPosX() >> 8) - (this.bounds[2] >> 1);
    int top = (getPosY() >> 8) - this.bounds[3];
    int width = this.bounds[2];
    int height = this.bounds[3];
    return new int[] { left, top, width, height };
  }

  public void onIdle()
  {
    this.landed = false;
    SpriteRegistry.slots[this.slot] = null;
    this.target = null;
    setFrames(null);
  }
}
