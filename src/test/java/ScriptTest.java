/*
 * Exercises room 0's scripts and gates. A trigger the hero walks into runs a script that shows
 * dialog texts and pans the camera. The script also moves the character in slot 5 and pays money
 * and score while input does not reach the hero. The gates lead to room 1 and back, restoring the
 * surviving monsters. Op 0x29 ends a script and starts loading, and killing each tracked entity in
 * the last room brings the congratulations and then a new game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest
{
  @Test
  public void triggerRunsItsScriptWithTheDialog() throws Exception
  {
    GameHarness.newGame();
    GameHarness.monstersAway();
    ShadowSprite npc = (ShadowSprite) SpriteRegistry.slots[5];
    int npcX = npc.getPosX();
    GameHarness.hold(-4, 20);
    // Twenty frames of the right arrow carry the hero onto the trigger, and the script then holds
    // Dialog.texts[0] until fire is pressed.
    assertTrue("the trigger starts the script", ScriptRunner.instance.running);
    assertTrue(Game.dialog.isBusy());
    assertEquals(Dialog.texts[0], Game.dialog.text);
    GameHarness.frames(10);
    assertEquals("the message waits for fire", Dialog.texts[0], Game.dialog.text);
    int heroX = Game.physics.getPosX();

    // Fire closes the first message; within 8 frames scrollMode 1 pans camX past 100 pixels, 100
    // << 8 in fixed point.
    GameHarness.press(-5);
    assertFalse(Game.dialog.isBusy());
    GameHarness.frames(8);
    assertEquals("the camera pans", 1, Game.scrollMode);
    assertTrue(Game.camX > 100 << 8);
    // Waits up to 100 frames for the next message, texts[2]; by then the character has moved 20
    // pixels right and the hero has not moved.
    for (int i = 0; i < 100 && !Game.dialog.isBusy(); i++)
      GameHarness.frame();
    assertEquals(Dialog.texts[2], Game.dialog.text);
    assertEquals("the script moved the character", npcX + (20 << 8), npc.getPosX());
    assertEquals("no input reaches the hero", heroX, Game.physics.getPosX());
    GameHarness.press(-5);
    GameHarness.frames(2);
    // After this press money reads 50 and score 100, and texts[3] is shown.
    assertEquals(50, GameUtil.money);
    assertEquals(100, GameUtil.score);
    assertEquals(Dialog.texts[3], Game.dialog.text);
    GameHarness.press(-5);
    GameHarness.frames(2);
    assertFalse("the script ended", ScriptRunner.instance.running);
    // When the script ends, focus returns to Game.physics and scrollMode to 0; 30 frames later the
    // character stands at x 300 again, and the trigger has not restarted.
    assertEquals("the camera follows the hero again", Game.physics, Game.focusActor);
    assertEquals(0, Game.scrollMode);
    GameHarness.frames(30);
    assertEquals("the character walks back (op 0x6b)", 300, npc.getPosX() >> 8);
    assertFalse("the trigger fires once", ScriptRunner.instance.running);
  }

  @Test
  public void gateLeadsToRoomOneAndBack() throws Exception
  {
    GameHarness.newGame();
    Monster kept = GameHarness.firstMonster();
    kept.energy = 123;
    // The marker energy 123 and the spot 400 by 280 let this monster be found after the round
    // trip; monstersAway only disables it and leaves it in the registry.
    kept.moveTo(400 << 8, 280 << 8);
    int type = kept.getType();
    GameHarness.monstersAway();
    // With scriptDone[0] set, the trigger record of type 255 is left out when room 0 loads again,
    // while records after it, such as the character in slot 5, still load.
    GameUtil.scriptDone[0] = true;
    GameUtil.teleport(600, 260);
    GameHarness.game.keyPressed(-4);
    assertTrue("through the right gate", GameHarness.untilScene(7, 40));
    GameHarness.game.keyReleased(-4);
    assertTrue(GameHarness.untilScene(4, 3000));
    assertEquals(1, GameUtil.currentLevel);
    assertEquals(1, Game.physics.direction);
    // Arriving through the right gate puts the hero at x 58 facing direction 1, and coming back
    // puts him at x 582.
    assertEquals("beside the left gate", 58, Game.physics.getPosX() >> 8);
    assertEquals("room 1's monsters", 3, countMonsters());

    GameHarness.monstersAway();
    GameHarness.game.keyPressed(-3);
    assertTrue("back through the left gate", GameHarness.untilScene(7, 40));
    GameHarness.game.keyReleased(-3);
    assertTrue(GameHarness.untilScene(4, 3000));
    assertEquals(0, GameUtil.currentLevel);
    assertEquals("beside the right gate", 582, Game.physics.getPosX() >> 8);
    Monster back = null;
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
      if (SpriteRegistry.slots[i] instanceof Monster && ((Monster) SpriteRegistry.slots[i]).energy == 123)
        back = (Monster) SpriteRegistry.slots[i];
    assertNotNull("the surviving monster is back", back);
    assertEquals(type, back.getType());
    assertEquals(400, back.getPosX() >> 8);
    assertEquals(280, back.getOffsetY() >> 8);
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
      assertFalse("the played trigger is left out", SpriteRegistry.slots[i] != null && SpriteRegistry.slots[i].type == 255);
    assertTrue("the records after it still load", SpriteRegistry.slots[5] instanceof ShadowSprite);
    assertEquals(300, SpriteRegistry.slots[5].getPosX() >> 8);
  }

  @Test
  public void loadingOpcodeEndsTheScriptAndLoadsTheRoom() throws Exception
  {
    GameHarness.newGame();
    GameHarness.monstersAway();
    // A three-byte script of op 0x29 and two zero bytes; within 10 frames scene 7 is current and
    // the script has stopped.
    ScriptRunner.instance.start(new byte[] { 0x29, 0, 0 });
    assertTrue("op 0x29 hands over to the loading scene", GameHarness.untilScene(7, 10));
    assertFalse(ScriptRunner.instance.running);
    assertTrue(GameHarness.untilScene(4, 3000));
  }

  private static int countMonsters()
  {
    int n = 0;
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
      if (SpriteRegistry.slots[i] instanceof Monster)
        n++;
    return n;
  }

  @Test
  public void beatingTheLastRoomShowsTheCongratulations() throws Exception
  {
    GameHarness.newGame();
    GameHarness.monstersAway();
    GameUtil.teleport(600, 260);
    GameHarness.game.keyPressed(-4);
    GameHarness.untilScene(7, 40);
    GameHarness.game.keyReleased(-4);
    assertTrue(GameHarness.untilScene(4, 3000));
    // Room 1 has stage type 7; a 100000 hit on each tracked entity brings the congratulations
    // within 300 frames, gone 45 frames later, then scene 1 or already loading scene 7.
    assertEquals(7, GameUtil.stageType);
    for (int i = 0; i < GameUtil.trackedEntities.length; i++)
    {
      MovingActor m = GameUtil.trackedEntities[i];
      if (m != null)
        m.takeHit(GameUtil.createMove(0, 0, false, 0, 0, 9), 100000, 0, 0, 0, 0, 8);
    }
    for (int i = 0; i < 300 && !Game.showingCongrats; i++)
      GameHarness.frame();
    assertTrue(Game.showingCongrats);
    GameHarness.frames(45);
    assertFalse(Game.showingCongrats);
    assertTrue("then a new game", GameHarness.untilScene(1, 5) || SceneState.current == 7);
  }
}
