/**
 * Modes of Game.dialog: IDLE shows nothing; any other mode shows the message box.
 */
interface DialogMode
{
  int IDLE = 0;
}
