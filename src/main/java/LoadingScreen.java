/*
 * Draws the loading screen and starts loading the level on a background thread the first time it
 * is drawn. Each draw moves the shown percentage toward progressTarget. At exactly 100 it finishes
 * the load and starts the level music.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen {
    public static final LoadingScreen instance = new LoadingScreen();
    public static int progressTarget = 0;
    public static int progress = 0;
    int stateIndex = 0;
    int counter;
    public static boolean isNewGame;
    public static int dataValue;
    static int barX;
    public boolean loading = false;

    private LoadingScreen() {
    }


    void draw(Graphics g) {
        if (!this.loading) {
            isNewGame = false;
            // A save slot of -1 marks a new game, whose state index is resolved from the last
            // state before the data value is read.
            if (GameUtil.saveSlot == -1) {
                isNewGame = true;
            }

            SceneLoader.loadLevel(this.stateIndex, 0, isNewGame);
            int state = this.stateIndex;
            if (isNewGame) {
                state = GameUtil.resolveState(GameUtil.lastState, 2);
            }

            dataValue = GameUtil.stateTable[state][2];
            this.startLoading();
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        Game.spinner.drawImage(g, 0, Game.screenWidth / 2 - 16, 60, 0, true);
        // Progress climbs 2 per frame from 0, so it stays even and reaches exactly 100 once
        // progressTarget is 98 or more.
        if (progress <= progressTarget) {
            progress += 2;
        }

        g.setColor(16777215);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawString(progress + "%", Game.screenWidth >> 1, 30, Graphics.HCENTER | Graphics.BASELINE);
        Game.spinner.setPalette(Assets.barFrame);
        Game.spinner.drawImage(g, Assets.barFrame, 26, 204, 0, true);
        if (progress == 100) {
            progress = 0;
            GameUtil.finishLoad(dataValue);
            MusicPlayer.play(GameUtil.musicTrack, true);
            this.loading = false;
        }

    }

    public void startLoading() {
        // loading is set before the thread starts, so later draws do not load the level again.
        this.loading = true;
        progressTarget = 0;
        Thread thread = new Thread(new LoadTask(this));
        thread.start();
    }
}
