/*
 * Runs the startup screens as a stage machine that the caller steps once per frame through
 * runStep. Stage 0 loads images and music, stages 1 and 2 show a title band with a rating icon and
 * then a sound prompt, and stage 3 plays the logo animation laid out in frameTable. The end of the
 * sequence releases every resource, sets done and requests scene 1 through SceneState. Separately,
 * the class loads and draws an exit dialog and a more-games screen with soft key images. Loaders
 * swallow exceptions, so a failed load leaves that field and the later ones in its block unset.
 */
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class LogoScreen
{
  JustMIDlet midlet;
  Game game;
  public Image splashImage = null;
  public Image mainImage = null;
  public Image soundAskImage = null;
  public Image lastImage = null;
  public Image gradeImage = null;
  public Image confirmImage = null;
  public Image exitImage = null;
  public Image backImage = null;
  public Image extraImage = null;
  public Image bgImage = null;
  public Image spareImage = null;
  public Image[] logoImages = null;
  public Image logo51Image = null;
  public Image logo52Image = null;
  public boolean ready = false;
  public boolean confirmShown = false;
  public boolean done = false;
  public boolean paused = false;
  /**
   * Stage 2 moves on only while this is true; stage 1 clears it, so leaving stage 2 depends on it
   * being set again elsewhere.
   */
  public boolean holdFrame;
  /** Set by the right soft key (no), read and cleared by the scene that shows this screen. */
  public boolean cancelled = false;
  /** Set by the left soft key (yes). */
  public boolean busy = false;
  final int MODE_ZERO = 0;
  final int MODE_ONE = 1;
  final int MODE_TWO = 2;
  public static String SPACER = "  ";
  int frameTick = 0;
  /**
   * runStep adds one to this after every case, so a case that must repeat subtracts one first.
   */
  int stage = 0;
  int frameIndex = 0;
  int screenWidth;
  int screenHeight;
  Player music;
  private long lastTime = 0L;
  /**
   * This is the minimum milliseconds between stage 3 steps and the delay of most frameTable rows.
   * It and the offset arrays must stay declared above frameTable, which reads them during
   * initialisation and would otherwise see 0 or null.
   */
  public int frameDelay = 40;

  /**
   * Pixel x of the three logo slots; kinds 3 and 4 reuse the first and third.
   */
  int[] logoX = { 67, 120, 172 };
  int logoY = 56;
  int offsetX = 0;
  int[] offsetsA = { 16, 14, 5, 1, -3, -2, 2 };
  int[] offsetsB = { 18, 15, -2, 0 };
  int[] offsetsC = { 16, 12, 2, -8, -12 };
  int baseY = 72;

  /**
   * Each row holds three pairs of image kind and y offset, one per slot, then a delay in
   * milliseconds at index 6. Kind -1 leaves a slot empty, and kind 5 picks its image by the offset
   * value. Row 0 is never drawn; only its delay is used before row 1.
   */
  int[][] frameTable = {
    {2, offsetsA[6], 0, offsetsA[6], 1, offsetsA[6], frameDelay}, 
    {2, offsetsA[2], 0, offsetsA[2], 1, offsetsA[2], 200}, 
    {2, offsetsA[1], 0, offsetsA[1], 1, offsetsA[1], frameDelay}, 
    {2, offsetsA[0], 0, offsetsA[0], 1, offsetsA[0], frameDelay, 2}, 


    {-1, offsetsB[0], -1, offsetsB[0], -1, offsetsB[0], frameDelay},

    {-1, offsetsB[0], 5, offsetsB[0], -1, offsetsB[0], frameDelay}, 
    {-1, offsetsB[0], 5, offsetsB[1], -1, offsetsB[0], frameDelay}, 
    {-1, offsetsB[0], 5, offsetsB[2], -1, offsetsB[0], frameDelay}, 
    {-1, offsetsB[0], 5, offsetsB[3], -1, offsetsB[0], frameDelay}, 
    {-1, offsetsB[0], 5, offsetsB[0], -1, offsetsB[0], frameDelay}, 

    {-1, offsetsB[0], 5, offsetsB[1], 5, offsetsB[0], frameDelay, 1}, 
    {-1, offsetsB[0], 5, offsetsB[2], 5, offsetsB[1], frameDelay}, 
    {5, offsetsB[0], 5, offsetsB[3], 5, offsetsB[2], frameDelay}, 
    {5, offsetsB[1], 5, offsetsB[0], 5, offsetsB[3], frameDelay}, 
    {5, offsetsB[2], 5, offsetsB[1], 5, offsetsB[0], frameDelay}, 
    {5, offsetsB[3], 5, offsetsB[2], 5, offsetsB[1], frameDelay}, 
    {5, offsetsB[0], 5, offsetsB[3], 5, offsetsB[2], frameDelay}, 
    {5, offsetsB[1], 5, offsetsB[0], 5, offsetsB[3], frameDelay}, 


    {5, offsetsB[2], 2, offsetsA[0], 5, offsetsB[0], frameDelay}, 
    {5, offsetsB[3], 2, offsetsA[1], 5, offsetsB[1], frameDelay}, 
    {5, offsetsB[0], 2, offsetsA[2], 5, offsetsB[2], frameDelay}, 
    {5, offsetsB[1], 2, offsetsA[3], 5, offsetsB[3], frameDelay}, 
    {5, offsetsB[2], 2, offsetsA[4], 5, offsetsB[0], frameDelay}, 
    {5, offsetsB[3], 2, offsetsA[5], 5, offsetsB[1], frameDelay}, 


    {3, offsetsA[0], 2, offsetsA[6], 5, offsetsB[2], frameDelay}, 
    {3, offsetsA[1], 2, offsetsA[6], 5, offsetsB[3], frameDelay}, 
    {3, offsetsA[2], 2, offsetsA[6], 5, offsetsB[0], frameDelay}, 
    {3, offsetsA[3], 2, offsetsA[6], 5, offsetsB[1], frameDelay}, 
    {3, offsetsA[4], 2, offsetsA[6], 5, offsetsB[2], frameDelay}, 
    {3, offsetsA[5], 2, offsetsA[6], 5, offsetsB[3], frameDelay}, 


    {4, offsetsA[0], 2, offsetsA[6], 3, offsetsA[6], frameDelay}, 
    {4, offsetsA[1], 2, offsetsA[6], 3, offsetsA[6], frameDelay}, 
    {4, offsetsA[2], 2, offsetsA[6], 3, offsetsA[6], frameDelay}, 
    {4, offsetsA[6], 2, offsetsA[6], 3, offsetsA[6], 1000}
  };
  boolean extraFlag = false;
  boolean spareFlag = false;

  public LogoScreen(JustMIDlet midlet, Game game) {
    this.midlet = midlet;
    this.game = game;
    this.screenWidth = Game.screenWidth;
    this.screenHeight = Game.screenHeight;
  }

  public void loadImages()
  {
    try
    {
      loadMusic();

      this.mainImage = Image.createImage("/zhujuedatu.png");

      this.gradeImage = Image.createImage("/gplus_gameGrade.png");

      this.soundAskImage = Image.createImage("/gplus_soundAsk.png");

      this.logoImages = new Image[6];
      for (int i = 0; i < this.logoImages.length; i++) {
        this.logoImages[i] = null;
      }
      this.bgImage = Image.createImage("/gplus_bg.png");
      // The loop builds names for slots 0 to 2 from the index, and the lines below fill slots 3 to
      // 5.
      for (int k = 0; k < this.logoImages.length - 3; k++) {
        this.logoImages[k] = Image.createImage(new StringBuffer().append("/gplus_logo").append(k).append(".png").toString());
      }
      this.logoImages[3] = Image.createImage("/gplus_logo3.png");
      this.logoImages[4] = Image.createImage("/gplus_logo4.png");
      this.logoImages[5] = Image.createImage("/gplus_logo5.png");
      this.logo51Image = Image.createImage("/gplus_logo51.png");
      this.logo52Image = Image.createImage("/gplus_logo52.png");

      // stage is set to 0 because runStep adds one after this returns, which moves on to stage 1.
      this.stage = 0;
      this.frameIndex = 0;
      this.done = false;
      this.holdFrame = true;
      this.frameTick = 0;
      this.paused = false;
    }
    catch (Exception localException)
    {
    }
  }

  public void loadMusic()
  {
    try
    {
      // If this fails, music stays null and playMusic does nothing.
      this.music = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound1.mid")), "audio/midi");
      this.music.realize();
    }
    catch (Exception localException)
    {
    }
  }

  public void playMusic()
  {
    // Music plays once, and only while GameUtil.soundOn is set.
    if ((GameUtil.soundOn) && (this.music != null))
    {
      try {
        this.music.prefetch();
        this.music.setLoopCount(1);
        this.music.start();
      }
      catch (Exception localException) {
      }
    } else {
      return;
    }
  }

  public void drawTitle(Graphics g)
  {
    g.setColor(0);
    // Needs mainImage, which stage 3 drops on its first step, so this only works in stages 1 and
    // 2.
    g.fillRect(0, 0, 640, 640);

    int sx = 0;
    int sy = 192;

    int w = this.mainImage.getWidth();
    int h = 80;
    int rotate = 0;
    int x = 0;
    int y = 20;

    GameUtil.drawRegion(g, this.mainImage, sx, sy, w, h, rotate, x, y, 0);
  }

  public void drawGradeIcon(Graphics g)
  {
    g.setClip(0, 0, 640, 640);

    int x = Game.screenWidth / 2;
    int y = Game.screenHeight / 2;
    // The icon's top edge sits at mid screen.
    g.drawImage(this.gradeImage, x, y, Graphics.HCENTER | Graphics.TOP);
  }

  public void drawSoundAsk(Graphics g)
  {
    g.setClip(0, 0, 640, 640);
    int x = Game.screenWidth / 2;
    int y = Game.screenHeight;
    // The prompt is pinned to the bottom edge.
    g.drawImage(this.soundAskImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
  }


  public void drawFrame(Graphics g, int index)
  {
    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
    g.setColor(0);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    // logoY centres the background vertically and is recomputed each frame; a clip 320 tall and a
    // background 200 tall give 60, and every logo y is measured from it.
    this.logoY = ((g.getClipHeight() - this.bgImage.getHeight()) / 2);
    g.drawImage(this.bgImage, this.screenWidth / 2, this.logoY, Graphics.HCENTER | Graphics.TOP);
    for (int i = 0; i < 3; i++)
      if (this.frameTable[index][(i * 2)] != -1) {
        int posX = this.logoX[i];
        // Kinds 3 and 4 draw their own image at the first or third slot's x instead of this
        // slot's.
        if (this.frameTable[index][(i * 2)] == 3) posX = this.logoX[0];
        else if (this.frameTable[index][(i * 2)] == 4) {
          posX = this.logoX[2];
        }
        // offsetsB[0] draws logo51Image with its top 73 below logoY, offsetsB[1] draws
        // logoImages[5] centred 100 below, and offsetsB[2] draws logo52Image with its top 72
        // below. offsetsB[3] matches none of these, so nothing is drawn. xOffsets moves slots 1
        // and 2 one pixel left.
        if (this.frameTable[index][(i * 2)] == 5) {
          int[] xOffsets = { 0, -1, -1 };
          if (this.frameTable[index][(i * 2 + 1)] == this.offsetsB[0])
          {
            g.drawImage(this.logo51Image, posX + xOffsets[i] + this.offsetX + Game.effectDx, 73 + this.logoY, Graphics.HCENTER | Graphics.TOP);
          }
          else if (this.frameTable[index][(i * 2 + 1)] == this.offsetsB[1])
          {
            g.drawImage(this.logoImages[this.frameTable[index][(i * 2)]], posX + this.offsetX + Game.effectDx, 100 + this.logoY, Graphics.HCENTER | Graphics.VCENTER);
          }
          else if (this.frameTable[index][(i * 2 + 1)] == this.offsetsB[2])
          {
            g.drawImage(this.logo52Image, posX + xOffsets[i] + this.offsetX + Game.effectDx, 72 + this.logoY, Graphics.HCENTER | Graphics.TOP);
          }
        } else {
          // The image is centred; the table offset is added to a base of 100 below the
          // background top, so an offset of 16 puts the centre 116 pixels down.
          g.drawImage(this.logoImages[this.frameTable[index][(i * 2)]], posX + this.offsetX + Game.effectDx, this.frameTable[index][(i * 2 + 1)] + 100 + this.logoY, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
  }

  private void collectGarbage()
  {
    System.gc();
  }

  public void loadDialogImages()
  {
    try
    {
      // Each image loads only while its field is null, so repeated calls reuse what is already
      // loaded.
      if (this.confirmImage == null) this.confirmImage = Image.createImage("/gplus_confirm.png");
      if (this.backImage == null) this.backImage = Image.createImage("/gplus_back.png");
      if (this.lastImage == null) this.lastImage = Image.createImage("/gplus_last.png");
    }
    catch (Exception localException) {
    }
  }

  /**
   * Needs confirmImage and backImage from loadDialogImages; without them drawImage throws, and the
   * catch records the error in Game.hasError and Game.errorMessage.
   */
  public void drawExitDialog(Graphics g) {
    try {
      g.setClip(0, 0, 640, 640);
      g.setColor(0);
      g.fillRect(0, 0, 640, 640);

      g.setColor(16777215);

      if (this.lastImage != null)
      {
        // The image is centred vertically, so a screen 320 tall with an image 120 tall puts its
        // top at 100.
        int py = (Game.screenHeight - this.lastImage.getHeight()) / 2;
        g.drawImage(this.lastImage, Game.screenWidth / 2, py, Graphics.HCENTER | Graphics.TOP);
      }

      g.drawString("访问游戏频道", Game.screenWidth / 2, this.screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
      g.drawString("并退出游戏吗?", Game.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);


      // Soft key images are placed along the bottom edge.
      g.drawImage(this.confirmImage, 0, Game.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
      // Subtracting the width under a LEFT anchor right-aligns the image on the screen edge.
      g.drawImage(this.backImage, Game.screenWidth - this.backImage.getWidth(), Game.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    }
    catch (Exception e)
    {
      Game.hasError = true;
      Game.errorMessage = e.toString();
    }
  }

  public void loadExitImages()
  {
    collectGarbage();
    // releaseImages also closes the music and drops the logo images, so every check below finds
    // null and loads afresh; the startup screens cannot be drawn again until loadImages runs.
    releaseImages();
    try {
      if (this.confirmImage == null) this.confirmImage = Image.createImage("/gplus_confirm.png");
      if (this.exitImage == null) this.exitImage = Image.createImage("/gplus_exit.png");
      if (this.lastImage == null) this.lastImage = Image.createImage("/gplus_last.png");
    } catch (Exception localException) {
    }
  }

  public void drawMoreGames(Graphics g) {
    g.setClip(0, 0, 640, 640);
    g.setColor(0);
    g.fillRect(0, 0, 640, 640);

    // Every image is checked for null, so this draws even if loadExitImages failed partway.
    if (this.lastImage != null)
    {
      int py = (Game.screenHeight - this.lastImage.getHeight()) / 2;
      g.drawImage(this.lastImage, Game.screenWidth / 2, py, Graphics.HCENTER | Graphics.TOP);
    }
    g.setColor(16777215);
    g.drawString("更多精彩游戏", Game.screenWidth / 2, this.screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
    g.drawString("尽在游戏频道", Game.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
    g.drawString("   ", Game.screenWidth / 2, this.screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
    if (this.confirmImage != null) g.drawImage(this.confirmImage, 0, Game.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    if (this.exitImage != null) g.drawImage(this.exitImage, Game.screenWidth - this.exitImage.getWidth(), Game.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
  }

  private void sleep(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (Exception localException) {
    }
  }

  public void openUrl(String url) {
    try {
      this.midlet.platformRequest(url);
    } catch (ConnectionNotFoundException e) {
    }
  }

  public void releaseImages() {
    this.splashImage = null;
    this.mainImage = null;
    this.soundAskImage = null;
    this.lastImage = null;
    this.gradeImage = null;
    this.confirmImage = null;
    this.exitImage = null;
    this.backImage = null;
    this.extraImage = null;
    this.bgImage = null;
    this.spareImage = null;

    if (this.logoImages != null) {
      for (int i = 0; i < this.logoImages.length; i++) {
        this.logoImages[i] = null;
      }
      this.logoImages = null;
    }
    this.logo51Image = null;
    this.logo52Image = null;
    try
    {
      if (this.music != null) {
        // A playing player is stopped and deallocated before close, others are closed directly.
        if (this.music.getState() == Player.STARTED) {
          this.music.stop();
          this.music.deallocate();
          this.music.close();
          this.music = null;
        } else {
          this.music.close();
          this.music = null;
        }
      }
    }
    catch (Exception localException)
    {
    }

    System.gc();
  }

  public void runStep(Graphics g)
  {
    switch (this.stage)
    {
    case 0:
      loadImages();
      break;
    case 1:
    case 2:
      drawTitle(g);
      drawGradeIcon(g);
      // Stage 1 holds for 16 calls. frameTick counts from 0 to 14 while the stage stays at 1, and
      // the call that finds 15 resets it, clears holdFrame and lets the stage move to 2.
      if (this.stage == 1) {
        if (this.frameTick >= 15) {
          this.frameTick = 0;
          this.holdFrame = false;
        } else {
          this.frameTick += 1;
          this.stage -= 1;
        }
      } else {
        drawSoundAsk(g);
        // The sound prompt repeats while holdFrame is false, and the stage moves to 3 once it is
        // true.
        if (this.holdFrame) break;
        this.stage -= 1; break;
      }
      break;
    case 3:
      // The sleep uses the delay of the row drawn last, so each row stays up for its delay plus 30
      // ms: the first step waits 70, row 1's 200 gives 230, and the last row's 1000 gives 1030
      // before the sequence ends.
      sleep(this.frameTable[this.frameIndex][6] + 30);
      // The first step only records the time; later steps top the wait up to frameDelay
      // milliseconds since the previous step.
      if (this.lastTime == 0L) {
        this.lastTime = System.currentTimeMillis();
      } else {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - this.lastTime;
        if (elapsed < this.frameDelay) {
          sleep((int)(this.frameDelay - elapsed));
        }
        this.lastTime = System.currentTimeMillis();
      }
      this.frameIndex += 1;
      // When the first row is drawn the music starts and the title images are dropped, since the
      // title stages are over.
      if (this.frameIndex == 1) {
        playMusic();
        this.splashImage = null;
        this.mainImage = null;
        this.soundAskImage = null;
        System.gc();
      }
      // Drawing a row and subtracting one keeps stage at 3. After the last row, the resources are
      // released, done is set, scene 1 is requested and the stage moves to 4.
      if (this.frameIndex < this.frameTable.length) {
        drawFrame(g, this.frameIndex);
        this.stage -= 1;
      }
      else
      {
        this.frameIndex = 0;
        releaseImages();
        this.done = true;
        SceneState.request(1);
        System.gc();
      }
      break;
    // Any call after the sequence ends lands here, clearing the screen and repeating the end
    // steps.
    default:
      g.setColor(0);
      g.fillRect(0, 0, 640, 640);
      this.done = true;
      SceneState.request(1);
      releaseImages();
      System.gc();
    }

    this.stage += 1;
  }
}
