/*
 * Checks which track MusicPlayer plays in play, in the room the level data marks, with the
 * congratulations and after the last life. It checks that nothing plays when music is off. It also
 * checks that pauseApp freezes the game and stops the music until a key press. throughTheGate
 * moves the hero to 600 by 260 and walks him right through the gate into the next room.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMusicTest
{
  private static boolean playing()
  {
    // State 400 is the MMAPI Player.STARTED value, so a player counts as playing only while
    // started.
    return MusicPlayer.players[0] != null && MusicPlayer.players[0].getState() == 400;
  }

  private static void throughTheGate() throws Exception
  {
    GameUtil.teleport(600, 260);
    GameHarness.game.keyPressed(-4);
    // The key stays held until the loading scene begins, so the hero keeps walking into the gate.
    GameHarness.untilScene(7, 40);
    GameHarness.game.keyReleased(-4);
    assertTrue(GameHarness.untilScene(4, 3000));
  }

  @Test
  public void musicFollowsTheScenes() throws Exception
  {
    GameHarness.start();
    GameUtil.musicOn = true;
    GameHarness.newGame();
    assertEquals("base.mid in play", 3, MusicPlayer.currentTrack());
    assertTrue(playing());

    throughTheGate();
    assertEquals("boss.mid in the room the level data marks", 6, MusicPlayer.currentTrack());

    for (int i = 0; i < GameUtil.trackedEntities.length; i++)
      if (GameUtil.trackedEntities[i] != null)
        GameUtil.trackedEntities[i].takeHit(GameUtil.createMove(0, 0, false, 0, 0, 9), 100000, 0, 0, 0, 0, 8);
    for (int i = 0; i < 300 && !Game.showingCongrats; i++)
      GameHarness.frame();
    assertEquals("win.mid with the congratulations", 0, MusicPlayer.currentTrack());

    GameHarness.newGame();
    Physics hero = Game.physics;
    // With one life left, the killing hit ends the game and brings the losing track; the final
    // wait returns the game to play before the test ends.
    hero.hitPoints = 1;
    hero.takeHit(GameUtil.createMove(0, 0, false, 0, 0, 9), 100000, 0, 0, 0, 0, 8);
    GameHarness.frames(40);
    assertEquals("lose.mid when the lives run out", 1, MusicPlayer.currentTrack());
    GameHarness.untilScene(4, 3000);
  }

  @Test
  public void noMusicWhenTheAnswerWasNo() throws Exception
  {
    GameHarness.start();
    GameUtil.musicOn = false;
    GameHarness.newGame();
    assertFalse(playing());
    throughTheGate();
    assertFalse(playing());
  }

  @Test
  public void hidingPausesAndAKeyResumes() throws Exception
  {
    GameHarness.start();
    GameUtil.musicOn = true;
    GameHarness.newGame();
    assertTrue(playing());
    JustMIDlet.instance.pauseApp();
    assertTrue(Game.hidden);
    assertFalse("the music stops", playing());
    Monster m = GameHarness.firstMonster();
    int x = m.getPosX();
    int frame = Game.frameCount;
    // Frames are still counted while hidden, 30 more here, yet the monster's x stays unchanged.
    GameHarness.frames(30);
    assertEquals("the game stands still", x, m.getPosX());
    assertEquals(frame + 30, Game.frameCount);

    // Pressing key 53 clears hidden and restarts the player.
    GameHarness.press(53);
    assertFalse(Game.hidden);
    assertTrue("the music resumes", playing());
    GameHarness.frames(40);
    assertEquals(4, SceneState.current);
  }
}
