import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Starts JustMIDlet in MicroEmulator's headless device, then takes the screen away from the game
 * so that its own thread stops painting, and drives its frames from the test: key events go to
 * Game.keyPressed/keyReleased and each frame is Game.paint into an Image's Graphics.
 */
class GameHarness
{
  static Game game;
  static Image screen = null;

  static synchronized Game start() throws Exception
  {
    if (game != null)
      return game;
    Thread emulator = new Thread()
    {
      public void run()
      {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
            "JustMIDlet" });
      }
    };
    emulator.setDaemon(true);
    emulator.start();
    for (int i = 0; i < 200 && (JustMIDlet.mainScreen == null || !JustMIDlet.mainScreen.isShown()); i++)
      Thread.sleep(50);
    game = JustMIDlet.mainScreen;
    Display.getDisplay(JustMIDlet.instance).setCurrent(new Form("test"));
    for (int i = 0; i < 100 && !Game.hidden; i++)
      Thread.sleep(20);
    Thread.sleep(200);
    Game.hidden = false;
    screen = Image.createImage(240, 320);
    return game;
  }

  static void frame()
  {
    game.paint(screen.getGraphics());
  }

  static void frames(int n)
  {
    for (int i = 0; i < n; i++)
      frame();
  }

  /** Frames until the scene is current, at most limit frames; true when it is. */
  static boolean untilScene(int scene, int limit) throws Exception
  {
    for (int i = 0; i < limit && SceneState.current != scene; i++)
    {
      frame();
      if (SceneState.current == 7)
        Thread.sleep(5);
    }
    return SceneState.current == scene;
  }

  /** A key held for the given frames. */
  static void hold(int key, int n)
  {
    game.keyPressed(key);
    frames(n);
    game.keyReleased(key);
    frame();
  }

  static void press(int key)
  {
    hold(key, 1);
  }

  /** A new game through scene 1 and the loading scene, into play. */
  static void newGame() throws Exception
  {
    start();
    SceneState.request(1);
    if (!untilScene(7, 10) || !untilScene(4, 3000))
      throw new AssertionError("no play scene after loading, scene " + SceneState.current);
  }

  static Monster firstMonster()
  {
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
      if (SpriteRegistry.slots[i] instanceof Monster)
        return (Monster) SpriteRegistry.slots[i];
    return null;
  }
}
