/**
 * Loads a level in four SceneLoader stages for the owner's stateIndex, raising the shared
 * LoadingScreen.progressTarget from 5 up to 100 as each stage finishes. A pending GameUtil setup
 * runs once, between stages one and two. Any exception stops the load and is reported through
 * Game.errorMessage and Game.hasError rather than thrown.
 */
class LoadTask implements Runnable {
  private final LoadingScreen owner;

  LoadTask(LoadingScreen owner) {
    this.owner = owner;
  }

  public void run() {
    try {
      LoadingScreen.progressTarget = 5;
      LoadingScreen.progressTarget = 15;
      SceneLoader.loadLevel(owner.stateIndex, 1, LoadingScreen.isNewGame);
      LoadingScreen.progressTarget = 40;
      if (GameUtil.pendingSetup) {
        GameUtil.runSetup();
        GameUtil.pendingSetup = false;
      }
      SceneLoader.loadLevel(owner.stateIndex, 2, LoadingScreen.isNewGame);
      LoadingScreen.progressTarget = 70;
      SceneLoader.loadLevel(owner.stateIndex, 3, LoadingScreen.isNewGame);
      LoadingScreen.progressTarget = 95;
      SceneLoader.loadLevel(owner.stateIndex, 4, LoadingScreen.isNewGame);
      System.gc();
      LoadingScreen.progressTarget = 100;
    } catch (Exception ex) {
      Game.errorMessage = ">>>>" + ex.toString() + ":loading";
      Game.hasError = true;
    }
  }
}
