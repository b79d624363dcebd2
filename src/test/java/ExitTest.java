import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
  /** F2 in play asks, F2 goes back, F2 then F1 leaves for scene 3, where F1 visits the channel and quits. */
  @Test
  public void yesVisitsTheChannelAndCloses() throws Exception
  {
    GameHarness.newGame();
    GameHarness.press(-7);
    GameHarness.frame();
    assertTrue(Game.showingExitDialog);
    GameHarness.press(-7);
    assertFalse(Game.showingExitDialog);
    GameHarness.frames(3);
    assertEquals("back in the game", 4, SceneState.current);

    GameHarness.press(-7);
    GameHarness.frame();
    GameHarness.press(-6);
    assertTrue(GameHarness.untilScene(3, 5));
    assertTrue(GameUtil.promptActive);
    GameHarness.frames(3);
    assertFalse(Game.quitting);
    GameHarness.press(-6);
    assertEquals("the channel address from the MIDlet's properties", "http://127.0.0.1:8080/channel",
        GameHarness.requests.elementAt(0));
    assertTrue(Game.quitting);
    // Waits up to 50 × 20 ms, one second, for notifyDestroyed to reach the harness.
    for (int i = 0; i < 50 && !GameHarness.destroyed; i++)
      Thread.sleep(20);
    assertTrue("the MIDlet is destroyed", GameHarness.destroyed);
  }
}
