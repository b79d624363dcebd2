/*
 * Checks the hero's control in room 0 with the monsters disabled. It covers walking and turning
 * with the arrows and key 52, and running after a double tap. It checks the floor band and the
 * left wall as limits, and a fire blow that lands only in front. It also covers recovery onto the
 * floor after a blow taken at an edge, and the loss of a life and then of the game when energy
 * empties.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest
{
  /** Room 0 without its monsters, except the one a test places. */
  private static Physics emptyRoom() throws Exception
  {
    GameHarness.newGame();
    GameHarness.monstersAway();
    GameHarness.frame();
    return Game.physics;
  }

  @Test
  public void arrowsWalkAndTurnTheHero() throws Exception
  {
    Physics hero = emptyRoom();
    int x = hero.getPosX();
    GameHarness.hold(-4, 10);
    // Walking adds 768, 3 pixels, each frame, so 10 held frames move 7680; drawFlags bit 0 clear
    // means facing right.
    assertEquals("3 pixels a frame to the right", x + 10 * 768, hero.getPosX());
    assertEquals(0, hero.drawFlags & 1);
    assertEquals(0, hero.animId);

    int y = hero.getOffsetY();
    GameHarness.hold(-2, 5);
    assertEquals("down the ground line", y + 5 * 512, hero.getOffsetY());
    assertEquals(hero.getOffsetY(), hero.getPosY());

    x = hero.getPosX();
    GameHarness.game.keyPressed(52);
    GameHarness.frames(4);
    assertEquals(1, hero.drawFlags & 1);
    assertEquals("walk animation", 1, hero.animId);
    GameHarness.game.keyReleased(52);
    GameHarness.frame();
    // Key 52 walks left: 4 frames of 768 back, with drawFlags bit 0 set and walk animation 1; the
    // frame after release adds no movement.
    assertEquals(x - 4 * 768, hero.getPosX());
  }

  @Test
  public void doubleTapRuns() throws Exception
  {
    Physics hero = emptyRoom();
    // A full press followed by a second press of the right arrow is the double tap; after one
    // settling frame each frame adds 1536, 6 pixels, with run animation 2.
    GameHarness.press(-4);
    GameHarness.game.keyPressed(-4);
    GameHarness.frame();
    int x = hero.getPosX();
    GameHarness.frames(5);
    assertEquals("6 pixels a frame", x + 5 * 1536, hero.getPosX());
    assertEquals("run animation", 2, hero.animId);
    GameHarness.game.keyReleased(-4);
  }

  @Test
  public void theWallAndTheRoomEdgeStopTheHero() throws Exception
  {
    Physics hero = emptyRoom();
    GameHarness.hold(-1, 40);
    // Forty frames of up stop at the floor's first row, y 192, and forty frames of left stop
    // against the wall column at x 16 to 18.
    assertEquals("the floor's first row", 192, hero.getOffsetY() >> 8);
    GameHarness.hold(-3, 40);
    int x = hero.getPosX() >> 8;
    assertTrue("stopped by the wall column of the left edge at " + x, x >= 16 && x < 19);
  }

  @Test
  public void fireHitsAMonsterInFront() throws Exception
  {
    Physics hero = emptyRoom();
    Monster m = GameHarness.firstMonster();
    m.enabled = true;
    m.moveTo(hero.getPosX() + (20 << 8), hero.getOffsetY());
    int energy = m.energy;
    GameHarness.press(-5);
    GameHarness.frames(8);
    // The blow costs computeDamage(hero.power, monster attack power) and pushes the monster beyond
    // its 20-pixel distance; the same blow on a monster 20 pixels behind changes nothing.
    assertEquals(energy - GameUtil.computeDamage(hero.power, m.getAttackPower()), m.energy);
    assertTrue("knocked back", (m.getPosX() >> 8) > (hero.getPosX() >> 8) + 20);

    m.moveTo(hero.getPosX() - (20 << 8), hero.getOffsetY());
    energy = m.energy;
    GameHarness.press(-5);
    GameHarness.frames(8);
    assertEquals("the blow lands in front only", energy, m.energy);
  }

  /** A blow while he walks toward the floor's bottom or top edge: he lands on the floor line and walks again. */
  @Test
  public void aBlowWhileWalkingTowardAnEdgeEndsOnTheFloor() throws Exception
  {
    // Each pair walks 60 frames to one edge, steps 3 frames back with the other key, then takes a
    // blow while the first key is held again.
    int[][] walks = { { -2, -1 }, { -1, -2 } };
    for (int i = 0; i < walks.length; i++)
    {
      Physics hero = emptyRoom();
      GameHarness.hold(walks[i][0], 60);
      GameHarness.hold(walks[i][1], 3);
      GameHarness.game.keyPressed(walks[i][0]);
      GameHarness.frame();
      hero.takeHit(GameUtil.createMove(0, 0, false, 0, 0, 9), 10, 0, 768, 0, -64, 8);
      GameHarness.game.keyReleased(walks[i][0]);
      GameHarness.frames(40);
      int floor = hero.getOffsetY() >> 8;
      // After 40 frames his ground line must lie in the floor band 192..319, with posY on it,
      // gridX 0 and walking at 3 pixels a frame again.
      assertTrue("ground line " + floor + " on the floor", floor >= 192 && floor < 320);
      assertEquals("standing on it", hero.getOffsetY(), hero.getPosY());
      assertEquals(0, hero.gridX);
      int x = hero.getPosX();
      GameHarness.hold(-4, 4);
      assertEquals("walks again", x + 4 * 768, hero.getPosX());
    }
  }

  @Test
  public void emptyEnergyCostsALifeThenTheGame() throws Exception
  {
    Physics hero = emptyRoom();
    assertEquals(3, hero.hitPoints);
    // A 100000 hit empties energy and takes one of three lives; 40 frames later he is back at full
    // energy with gridX 0.
    hero.takeHit(GameUtil.createMove(0, 0, false, 0, 0, 9), 100000, 0, 0, 0, 0, 8);
    assertEquals(0, hero.energy);
    assertEquals(2, hero.hitPoints);
    assertFalse(hero.isActive());
    GameHarness.frames(40);
    assertEquals("starts again", hero.maxEnergy, hero.energy);
    assertEquals(0, hero.gridX);

    hero.hitPoints = 1;
    // dying is cleared so the second hit is taken; with one life left, it sends the game to scene
    // 1 and a new game with three lives.
    hero.dying = false;
    hero.takeHit(GameUtil.createMove(0, 0, false, 0, 0, 9), 100000, 0, 0, 0, 0, 8);
    assertTrue("no lives left: back to scene 1", GameHarness.untilScene(1, 60));
    assertTrue("and a new game", GameHarness.untilScene(4, 3000));
    assertEquals(3, Game.physics.hitPoints);
  }
}
