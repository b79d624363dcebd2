/*
 * Runs logo scene 0 with a fresh LogoScreen until its sound prompt (stage 2) and answers it. The
 * left soft key must turn sound and music on, and the right soft key must turn both off, once
 * scene 0 hands over to scene 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LogoTest
{
  /** Runs scene 0 to its sound prompt, answers with the key, and follows it to scene 1. */
  private void answer(int key) throws Exception
  {
    Game game = GameHarness.start();
    GameUtil.activeScreen = new LogoScreen(JustMIDlet.instance, game);
    SceneState.request(0);
    for (int i = 0; i < 100 && GameUtil.activeScreen.stage != 2; i++)
      GameHarness.frame();
    assertEquals("the prompt shows after the title", 2, GameUtil.activeScreen.stage);
    GameHarness.frames(5);
    assertEquals("the prompt waits for an answer", 2, GameUtil.activeScreen.stage);
    GameHarness.press(key);
    // Scene 1 may already have been left again by now, so a previous scene of 1 also counts.
    assertTrue("scene 0 hands over to scene 1", GameHarness.untilScene(1, 200) || SceneState.previous == 1);
  }

  @Test
  public void leftSoftKeyTurnsSoundOn() throws Exception
  {
    answer(-6);
    assertTrue(GameUtil.soundOn);
    assertTrue(GameUtil.musicOn);
  }

  @Test
  public void rightSoftKeyTurnsSoundOff() throws Exception
  {
    answer(-7);
    assertFalse(GameUtil.soundOn);
    assertFalse(GameUtil.musicOn);
  }
}
