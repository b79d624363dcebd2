/**
 * Scene numbers: the scene shown, the one asked for and the one before. Game.render leaves the
 * current scene and enters the next one when they differ.
 */
class SceneState
{
  static int current = -1;
  static int next = -1;
  static int previous = -1;

  static void request(int scene)
  {
    next = scene;
  }
}
