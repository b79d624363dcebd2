/*
 * Entry point that keeps its instance statically, creates the single Game screen on first start,
 * shows it, and passes pause on to hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JustMIDlet extends MIDlet
{
  public static JustMIDlet instance;
  public static Game mainScreen;

  //Here are init my object for MIDlet structure
  public JustMIDlet()
  {
     instance = this;
  }

  protected void startApp()
  {
      if (mainScreen == null)
        mainScreen = new Game();
      Display.getDisplay(this).setCurrent(mainScreen);
  }

  protected void destroyApp(boolean p)
  {
      notifyDestroyed();
  }

  protected void pauseApp()
  {
      mainScreen.hideNotify();
  }
}
