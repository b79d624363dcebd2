/**
 * Numbers into the loading screen's animation (Game.spinner): frame 0 is the spinner, frame 1 the
 * bar, and barFrame is also the palette the bar is drawn in.
 */
class Assets
{
  static final int barFrame = 1;
}
