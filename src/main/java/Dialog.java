import javax.microedition.lcdui.Graphics;

/**
 * The scripts' message box. Texts come from the resource "tx"; a message or choice keeps the box
 * busy until the fire key closes it, a prompt only shows its text.
 */
class Dialog
{
  static String[] texts;

  int mode = DialogMode.IDLE;
  String text;
  boolean waiting;

  void setMode(int mode)
  {
    this.mode = mode;
  }

  boolean isBusy()
  {
    return this.waiting;
  }

  void showMessage(int id)
  {
    show(id, true);
  }

  void showPrompt(int id)
  {
    show(id, false);
  }

  void showChoice(int id)
  {
    show(id, true);
  }

  private void show(int id, boolean wait)
  {
    this.text = texts[id];
    this.waiting = wait;
  }

  /** Fire closes a waiting box and sets the mode back to IDLE. */
  void update()
  {
    if (this.waiting && Game.isPressed(16384))
    {
      this.waiting = false;
      this.text = null;
      this.mode = DialogMode.IDLE;
    }
  }

  void draw(Graphics g)
  {
    if (this.mode == DialogMode.IDLE || this.text == null)
      return;
    int top = Game.screenHeight - 70;
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(0x202040);
    g.fillRect(4, top, Game.screenWidth - 8, 62);
    g.setColor(16777215);
    g.drawRect(4, top, Game.screenWidth - 9, 61);
    g.drawString(this.text, Game.screenWidth >> 1, top + 8, Graphics.HCENTER | Graphics.TOP);
  }
}
