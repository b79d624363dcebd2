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

  /** What the MIDlet asked of the device: platform requests and notifyDestroyed. */
  static final java.util.Vector requests = new java.util.Vector();
  static boolean destroyed;

  static synchronized Game start() throws Exception
  {
    if (game != null)
      return game;
    Thread emulator = new Thread()
    {
      public void run()
      {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
            "JustMIDlet", "--propertiesjad", "JustMIDlet.jad" });
      }
    };
    emulator.setDaemon(true);
    emulator.start();
    for (int i = 0; i < 200 && (JustMIDlet.mainScreen == null || !JustMIDlet.mainScreen.isShown()); i++)
      Thread.sleep(50);
    game = JustMIDlet.mainScreen;
    final org.microemu.MicroEmulator device = org.microemu.MIDletBridge.getMicroEmulator();
    org.microemu.MIDletBridge.setMicroEmulator(new org.microemu.MicroEmulator()
    {
      public org.microemu.RecordStoreManager getRecordStoreManager() { return device.getRecordStoreManager(); }
      public org.microemu.app.launcher.Launcher getLauncher() { return device.getLauncher(); }
      public String getAppProperty(String key) { return device.getAppProperty(key); }
      public java.io.InputStream getResourceAsStream(String name) { return device.getResourceAsStream(name); }
      public void notifyDestroyed(org.microemu.MIDletContext context) { destroyed = true; device.notifyDestroyed(context); }
      public void destroyMIDletContext(org.microemu.MIDletContext context) { device.destroyMIDletContext(context); }
      public int checkPermission(String permission) { return device.checkPermission(permission); }
      public boolean platformRequest(String url) { requests.addElement(url); return false; }
    });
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
    // A load still running finishes first.
    if (SceneState.current == 1 || SceneState.current == 7 || SceneState.next == 7)
      untilScene(4, 3000);
    SceneState.request(1);
    if (!untilScene(7, 60) || !untilScene(4, 3000))
      throw new AssertionError("no play scene after loading, scene " + SceneState.current);
  }

  /** The room's monsters disabled. */
  static void monstersAway()
  {
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
      if (SpriteRegistry.slots[i] instanceof Monster)
        SpriteRegistry.slots[i].enabled = false;
  }

  static Monster firstMonster()
  {
    for (int i = 0; i < SpriteRegistry.slots.length; i++)
      if (SpriteRegistry.slots[i] instanceof Monster)
        return (Monster) SpriteRegistry.slots[i];
    return null;
  }
}
