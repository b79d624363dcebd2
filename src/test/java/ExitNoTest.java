import static org.junit.Assert.*;

import org.junit.Test;

public class ExitNoTest
{
  /** F2 at scene 3's prompt shows the more-games screen, then closes without a request. */
  @Test
  public void noClosesWithoutVisiting() throws Exception
  {
    GameHarness.newGame();
    SceneState.request(3);
    assertTrue(GameHarness.untilScene(3, 5));
    GameHarness.press(-7);
    assertFalse(GameUtil.promptActive);
    GameHarness.frames(10);
    assertFalse("the more-games screen shows a while", Game.quitting);
    GameHarness.frames(15);
    assertTrue(Game.quitting);
    for (int i = 0; i < 50 && !GameHarness.destroyed; i++)
      Thread.sleep(20);
    assertTrue(GameHarness.destroyed);
    assertTrue(GameHarness.requests.isEmpty());
  }
}
