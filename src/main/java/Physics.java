import javax.microedition.lcdui.Graphics;

/**
 * The hero (Game.physics): a MovingActor driven by Game's key flags, and the statics that the
 * other classes call on the hero. Positions are fixed point with 8 fractional bits.
 * gridX is the state: 0 walks, 1 attacks, 2 is hurt (set by MovingActor.takeHit), 3 is down.
 * Animations: 0 stand, 1 walk, 2 run, 3 attack (its second frame carries the attack box), 4 hurt.
 */
class Physics extends MovingActor
{
  /** Skill levels: [tree][skill]; each level takes 5 percent off what the skill reduces. */
  static int[][] skillLevels = new int[2][8];
  static byte[] collisionData;
  static int selectedIndex = -1;

  /** Gate the hero last left by: 0 left, 1 right, 2 top, 3 bottom. */
  int direction;
  /** True while a special move runs; monsters hold their attacks then. */
  boolean pendingSpecial;
  /** Registry slot of the monster hit last, -1 for none. */
  int offset = -1;
  int exp;
  int expLevel = 1;
  boolean running;
  /** Ticks left of the fall (state 3) or of the blinking after a new start. */
  int downTicks;
  /** MovingActor effect the running attack puts on what it hits: -1 none, 0 burn, 1 freeze. */
  int special = -1;

  Physics()
  {
    newGame();
  }

  /** Lives, level and stats as at the start of a game. */
  void newGame()
  {
    this.hitPoints = 3;
    this.exp = 0;
    this.expLevel = 1;
    this.power = 60;
    this.armor = 10;
    this.maxEnergy = 512;
    this.energy = this.maxEnergy;
    this.dying = false;
    this.downTicks = 0;
    this.gridX = 0;
  }

  static int percentOf(int value, int percent)
  {
    return value * percent / 100;
  }

  static int getSkillLevel(int tree, int skill)
  {
    return skillLevels[tree][skill];
  }

  static int getSkillBonus(int tree, int skill)
  {
    return skillLevels[tree][skill] * 5;
  }

  /** Gravity for thrown effects; one falling past its ground line has landed. */
  static void applyGravity(ActorSprite e)
  {
    e.accelY = 128;
    if (e.velocityY > 0)
      e.landed = true;
  }

  static void snapToGround(ActorSprite e)
  {
    e.setPosY(e.getOffsetY(), false);
    e.velocityY = 0;
    e.accelY = 0;
  }

  /** A coin picked up: its group is its value in money. */
  static void addCoin(int value, int slot)
  {
    GameUtil.money += value;
  }

  /** A health pickup restores a quarter of the energy. */
  void heal(int slot)
  {
    this.energy = Math.min(this.maxEnergy, this.energy + (this.maxEnergy >> 2));
  }

  /** Part of the damage dealt by the hero's blows comes back as energy. */
  void applyRegen(int dealt)
  {
    this.energy = Math.min(this.maxEnergy, this.energy + dealt / 10);
  }

  /** 100 experience points per level; each level adds energy and power and heals. */
  void gainExp(int amount)
  {
    this.exp += amount;
    while (this.exp >= this.expLevel * 100)
    {
      this.exp -= this.expLevel * 100;
      this.expLevel++;
      this.maxEnergy += 32;
      this.power += 6;
      this.energy = this.maxEnergy;
    }
  }

  public void think()
  {
    switch (this.gridX)
    {
      case 2:
        hurt();
        return;
      case 3:
        fall();
        return;
    }
    if (this.downTicks > 0 && --this.downTicks == 0)
      this.dying = false;
    if (ScriptRunner.instance.running)
    {
      clearVelocity();
      setAnimation(0, true, false);
      return;
    }
    if (this.gridX == 1)
    {
      clearVelocity();
      hitMonsters();
      if (isAtEnd())
      {
        setGrid(0, 0);
        this.pendingSpecial = false;
      }
      return;
    }
    // Fire attacks; 1 and 3 are the special blows that set monsters burning or freeze them.
    if (Game.isPressed(16384 | 2 | 8))
    {
      this.special = Game.isPressed(2) ? 0 : Game.isPressed(8) ? 1 : -1;
      this.pendingSpecial = this.special != -1;
      clearVelocity();
      setGrid(1, 0);
      setAnimation(3, false, false);
      return;
    }
    int keys = Game.realFlags;
    int dx = (keys & 64) != 0 ? 1 : (keys & 16) != 0 ? -1 : 0;
    int dy = (keys & 256) != 0 ? 1 : (keys & 4) != 0 ? -1 : 0;
    // A second press of left or right within 5 frames runs until the direction is let go.
    if ((Game.tappedFlags & (16 | 64)) != 0)
      this.running = true;
    if (dx == 0)
      this.running = false;
    if (dx < 0)
      this.drawFlags |= 1;
    else if (dx > 0)
      this.drawFlags &= ~1;
    setVelX(dx == 0 ? 0 : this.running ? 1536 : 768, 0);
    setVelY(dy * 512, 0);
    setVelZ(dy * 512, 0);
    // A step into a wall is not taken.
    if (GameUtil.isSolidAt(getPosX() + applyFacing(this.velX), getOffsetY()))
      clearVelX();
    if (GameUtil.isSolidAt(getPosX(), getOffsetY() + this.velZ))
    {
      clearVelY();
      clearVelZ();
    }
    setAnimation(dx == 0 && dy == 0 ? 0 : this.running ? 2 : 1, true, false);
    enterGate();
  }

  /** Knocked back or up: falls back to the ground line, then stands when the cooldown is over. */
  void hurt()
  {
    // The walk's depth motion stays behind.
    clearVelZ();
    setAnimation(4, true, false);
    if (getPosY() >= getOffsetY() && this.velY > 0)
    {
      setPosY(getOffsetY(), false);
      clearVelY();
    }
    if (getPosY() >= getOffsetY())
      tickCooldown(0);
  }

  /** Down after the energy ran out: then a new start with a life less, or the game is lost. */
  void fall()
  {
    clearVelocity();
    setPosY(getOffsetY(), false);
    setAnimation(4, false, false);
    if (--this.downTicks > 0)
      return;
    if (this.hitPoints > 0)
    {
      this.energy = this.maxEnergy;
      this.downTicks = 36;
      setGrid(0, 0);
    }
    else
    {
      MusicPlayer.play(1, false);
      SceneState.request(1);
    }
  }

  public void onKilled(int dir)
  {
    super.onKilled(dir);
    this.hitPoints--;
    this.dying = true;
    this.downTicks = 36;
    setGrid(3, 0);
  }

  /** Hits every monster on the ground line that the attack box touches, once per attack frame. */
  void hitMonsters()
  {
    int[] box = getFrameRect(1);
    if (box == null)
      return;
    int[] hit = { box[0], box[1], box[2] - box[0], box[3] - box[1] };
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
    {
      if (!(SpriteRegistry.slots[i] instanceof MovingActor) || SpriteRegistry.slots[i] == this)
        continue;
      MovingActor m = (MovingActor) SpriteRegistry.slots[i];
      if (!m.isActive() || m.hasState(this.frameIndex, 11) || BitUtil.abs(m.getOffsetY() - getOffsetY()) > 12 << 8)
        continue;
      if (Game.overlaps(hit, m.getBox()))
      {
        int[] knock = GameUtil.KNOCKBACK;
        m.takeHit(GameUtil.createMove(this.frameIndex, this.animId, false, 0, 0, 11), this.power,
            this.drawFlags, knock[0], knock[1], knock[2], knock[3]);
        if (this.special != -1)
          m.startEffect(this.special, 72, 16);
        this.offset = i;
        Game.setHitStop(1);
      }
    }
  }

  /** Walking into a gate that leads somewhere leaves the room by it. */
  void enterGate()
  {
    for (int i = 0; i < GameUtil.gateActors.length; i++)
    {
      Actor gate = GameUtil.gateActors[i];
      if (gate == null || !Game.overlaps(getBox(), gate.getBox()))
        continue;
      int next = GameUtil.getValue(GameUtil.currentLevel, 3 + gate.gateIndex);
      if (next >= 0)
      {
        this.direction = gate.gateIndex;
        GameUtil.leaveRoom(next);
        return;
      }
    }
  }

  /** A shadow under the feet; the hero blinks while he starts again. */
  public void draw(Graphics g)
  {
    int x = (getPosX() >> 8) + Game.effectDx;
    int y = (getOffsetY() >> 8) - 14 + Game.effectDy;
    g.drawImage(GameUtil.shadowImage, x - (GameUtil.shadowImage.getWidth() >> 1) - (Game.camX >> 8), y - (Game.camY >> 8), 0);
    if (this.gridX == 3 || this.downTicks % 4 < 2)
      super.draw(g);
  }
}
