/*
 * Follows a new game from the request for scene 1 through loading scene 7 into play scene 4, then
 * inspects what room 0 leaves behind. It checks the hero in registry slot 0 at the start position,
 * the monsters and the one tracked entity, and the tile layer's size and contents.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoadTest
{
  /** Scene 1 sets up a new game, scene 7 loads room 0 from 0 to 100 %, and play shows it. */
  @Test
  public void newGameLoadsRoomZero() throws Exception
  {
    GameHarness.start();
    SceneState.request(1);
    int maxProgress = 0;
    boolean loadingSeen = false;
    // Up to 3000 frames; only while scene 7 is current does the loop sample LoadingScreen.progress
    // and sleep 5 ms between frames.
    for (int i = 0; i < 3000 && SceneState.current != 4; i++)
    {
      GameHarness.frame();
      if (SceneState.current == 7)
      {
        loadingSeen = true;
        maxProgress = Math.max(maxProgress, LoadingScreen.progress);
        Thread.sleep(5);
      }
    }
    assertTrue(loadingSeen);
    assertEquals(4, SceneState.current);
    assertTrue("progress climbs towards 100, got " + maxProgress, maxProgress >= 90);
    assertEquals(0, GameUtil.currentLevel);

    Physics hero = Game.physics;
    assertSame(hero, SpriteRegistry.slots[0]);
    // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels: 20480 reads back as
    // 80.
    assertEquals("hero start of the scene file", 80, hero.getPosX() >> 8);
    assertEquals(260, hero.getOffsetY() >> 8);

    // Room 0's tables: two type 24 roaming, one type 25 tracked, all level 1, energy from the entity table.
    int type24 = 0;
    int type25 = 0;
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
    {
      if (!(SpriteRegistry.slots[i] instanceof Monster))
        continue;
      Monster m = (Monster) SpriteRegistry.slots[i];
      if (m.getType() == 24)
        type24++;
      if (m.getType() == 25)
        type25++;
      assertEquals(GameUtil.getEntityInfo(m.getType(), 2), m.energy);
      assertEquals(m.maxEnergy, m.energy);
      int x = m.getPosX() >> 8;
      // Accepted x values are 200, 257, 314 and so on up to 599, a step of 57 pixels from 200.
      assertTrue("monster on a type-18 spot, x " + x, x >= 200 && x <= 600 && (x - 200) % 57 == 0);
    }
    assertEquals(2, type24);
    assertEquals(1, type25);
    assertSame(GameUtil.trackedEntities[0], findType(25));

    // The map: wall backdrop above the floor band, 40 x 20 tiles of 16 pixels.
    assertEquals(640, Game.tileLayer.pixelWidth);
    assertEquals(320, Game.tileLayer.pixelHeight);
    assertEquals(1, Game.tileLayer.getTile(5, 5));
    assertEquals(0, Game.tileLayer.getTile(5, 15));
    // Column 40 lies just past the 40 columns of the map, where getTile answers -1.
    assertEquals(-1, Game.tileLayer.getTile(40, 15));
  }

  private static Monster findType(int type)
  {
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
      if (SpriteRegistry.slots[i] instanceof Monster && SpriteRegistry.slots[i].getType() == type)
        return (Monster) SpriteRegistry.slots[i];
    return null;
  }
}
