/*
 * Checks monster behaviour in room 0, with every monster but one type 24 removed from the sprite
 * registry. It covers the approach and swipe at the hero, and the experience and flying pickups a
 * kill gives. It also checks where the wander goal lies, damage scaled by armor or attack power,
 * projectiles that hit only on their ground line, and burn and freeze effects that hurt over time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MonsterTest
{
  /** Room 0 with one type 24 monster left, placed dx pixels from the hero on his ground line. */
  private static Monster alone(int dx) throws Exception
  {
    GameHarness.newGame();
    Monster m = null;
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
    {
      if (!(SpriteRegistry.slots[i] instanceof Monster))
        continue;
      // The first type 24 monster is kept, and every other monster slot is set to null, so only
      // the kept one acts afterwards.
      if (m == null && SpriteRegistry.slots[i].getType() == 24)
        m = (Monster) SpriteRegistry.slots[i];
      else
        SpriteRegistry.slots[i] = null;
    }
    Physics hero = Game.physics;
    // dx is shifted into the 8-bit fixed point of positions, and the monster takes the hero's
    // ground line (offset Y), so both stand on one line.
    m.moveTo(hero.getPosX() + (dx << 8), hero.getOffsetY());
    return m;
  }

  @Test
  public void monsterApproachesAndLandsAHit() throws Exception
  {
    Monster m = alone(120);
    Physics hero = Game.physics;
    boolean idle = false;
    boolean swiped = false;
    // Runs until the hero's energy first drops, at most 2000 frames, reading gridX before each
    // frame to see state 0 and the swipe state 4 along the way.
    for (int i = 0; i < 2000 && hero.energy == hero.maxEnergy; i++)
    {
      idle |= m.gridX == 0;
      swiped |= m.gridX == 4;
      GameHarness.frame();
    }
    assertTrue(idle);
    assertTrue("the monster swipes", swiped);
    assertTrue("the hero is hit", hero.energy < hero.maxEnergy);
    assertTrue("it came close", BitUtil.abs(m.getPosX() - hero.getPosX()) >> 8 < 80);
    assertEquals("the hero staggers", 2, hero.gridX);
  }

  @Test
  public void killGivesExperienceAndAPickupThatFliesToTheHero() throws Exception
  {
    Monster m = alone(20);
    Physics hero = Game.physics;
    m.energy = 1;
    hero.energy = 100;
    int score = GameUtil.score;
    // -5 is fire; with the monster 20 pixels in front and at energy 1, the blow kills it within
    // the next 6 frames.
    GameHarness.press(-5);
    GameHarness.frames(6);
    assertEquals(0, m.energy);
    assertTrue(m.dying);
    assertEquals("level 1 gives 6 points", 6, hero.exp);
    assertTrue(hasMissile());
    // The pickups are Missile sprites; the loop waits up to 300 frames for all of them to leave
    // the registry.
    for (int i = 0; i < 300 && hasMissile(); i++)
      GameHarness.frame();
    assertFalse("the pickups reached the hero", hasMissile());
    // The health pickup adds 1000 to the score and heals at least a quarter of max energy on top
    // of the 100 set above.
    assertEquals("the health pickup scores", score + 1000, GameUtil.score);
    assertTrue("and heals", hero.energy >= 100 + hero.maxEnergy / 4);
    for (int i = 0; i < 200 && m.enabled; i++)
      GameHarness.frame();
    assertFalse("the dead monster is gone", m.enabled);
  }

  @Test
  public void wanderGoalLiesOnTheMonstersSideOfTheTarget() throws Exception
  {
    Monster m = alone(120);
    Physics hero = Game.physics;
    hero.moveTo(300 << 8, hero.getOffsetY());
    m.moveTo(hero.getPosX() + (120 << 8), hero.getOffsetY());
    // With the target at 300 and the monster 120 pixels to its right at 420, wanderX must fall in
    // 360..440; mirrored at 180, it must fall in 160..240.
    m.startAction(6, -1, 20);
    assertTrue("right of the target", m.wanderX >= 360 && m.wanderX <= 440);
    m.moveTo(hero.getPosX() - (120 << 8), hero.getOffsetY());
    m.startAction(6, -1, 20);
    assertTrue("left of the target", m.wanderX >= 160 && m.wanderX <= 240);
  }

  private static boolean hasMissile()
  {
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
      if (SpriteRegistry.slots[i] instanceof Missile)
        return true;
    return false;
  }

  @Test
  public void damageIsScaledByTheStatOfTheAttackType() throws Exception
  {
    Monster m = alone(200);
    int e = m.energy;
    // The two moves differ in their first and fourth arguments; the first is scored against
    // getArmor and the second against getAttackPower.
    m.takeHit(GameUtil.createMove(0, 0, false, 1, 0, 9), 100, 0, 0, 0, 0, 8);
    assertEquals("type 1 against armor", e - GameUtil.computeDamage(100, m.getArmor()), m.energy);
    e = m.energy;
    m.takeHit(GameUtil.createMove(1, 0, false, 0, 0, 9), 100, 0, 0, 0, 0, 8);
    assertEquals("type 0 against power", e - GameUtil.computeDamage(100, m.getAttackPower()), m.energy);
    assertTrue(GameUtil.computeDamage(100, 50) < GameUtil.computeDamage(100, 0));
    // A higher stat lowers computeDamage, yet a strength of 1 against 500 still yields 1.
    assertEquals("at least 1", 1, GameUtil.computeDamage(1, 500));
    // A hit of 100000 exceeds the monster's energy, so energy stops at 0 rather than going
    // negative, and the monster starts dying.
    m.takeHit(GameUtil.createMove(2, 0, false, 0, 0, 9), 100000, 0, 0, 0, 0, 8);
    assertEquals("energy stops at 0", 0, m.energy);
    assertTrue(m.dying);
  }

  @Test
  public void projectileHitsTheHeroOnHisGroundLine() throws Exception
  {
    Monster m = alone(200);
    m.enabled = false;
    Physics hero = Game.physics;
    // The shot starts 40 pixels left of and 24 pixels above the hero, on his ground line; it must
    // reach him and vacate its registry slot within 20 frames.
    ActorSprite shot = GameUtil.spawnEffect(1101, 0, 24, hero.getPosX() - (40 << 8), hero.getPosY() - (24 << 8), 2048, 0, 0, 0,
        24, 40, hero.getOffsetY(), m);
    assertSame(shot, SpriteRegistry.slots[shot.slot]);
    for (int i = 0; i < 20 && SpriteRegistry.slots[shot.slot] == shot; i++)
      GameHarness.frame();
    assertNull("the shot is gone", SpriteRegistry.slots[shot.slot]);
    assertTrue(hero.energy < hero.maxEnergy);

    shot = GameUtil.spawnEffect(1101, 0, 24, hero.getPosX() - (40 << 8), hero.getPosY() - (24 << 8), 2048, 0, 0, 0, 24, 40,
        hero.getOffsetY() + (30 << 8), m);
    int energy = hero.energy;
    GameHarness.frames(10);
    assertEquals("another ground line is missed", energy, hero.energy);
  }

  @Test
  public void burnAndFreezeHurtOverTime() throws Exception
  {
    Monster m = alone(20);
    Physics hero = Game.physics;
    int e = m.energy;
    // Key 49 lands a blow that sets the burn flag, effectActive[0], on the monster 20 pixels in
    // front; energy then falls below the plain blow's damage and falls again later.
    GameHarness.press(49);
    GameHarness.frames(4);
    assertTrue("burning", m.effectActive[0]);
    int afterBlow = e - GameUtil.computeDamage(hero.power, m.getAttackPower());
    assertTrue(m.energy < afterBlow);
    int burning = m.energy;
    GameHarness.frames(20);
    assertTrue("burns again", m.energy < burning);
    GameHarness.frames(80);
    assertFalse("the burn ends", m.effectActive[0]);

    // Starts the freeze, effectActive[1], directly; within 40 frames it costs energy and ends.
    m.startEffect(1, 36, 16);
    assertTrue("freezing", m.effectActive[1]);
    int frozen = m.energy;
    GameHarness.frames(40);
    assertTrue(m.energy < frozen);
    assertFalse(m.effectActive[1]);
  }
}
