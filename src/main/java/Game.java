/*
 * Drives the game from one thread that repaints at a fixed interval, and each paint runs a whole
 * frame: the fade wait, the shake step and input edge detection, then either the pause screen, the
 * congratulations screen, the exit dialog or the current scene. Scene exit and enter handlers run
 * on the frame where the requested scene differs from the current one. Platform key events only
 * set bits in realFlags, and updateInput turns them into pressed, released and tapped sets once
 * per frame. Camera, shake, fade and bounds state lives in static fields that small helpers set
 * and that updateCamera and stepEffect read. Resource loading, actor depth sorting and overlap
 * tests are also kept here.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布与帧循环（Canvas + Runnable）。
 * <p>
 * 负责：帧循环、场景切换（SceneState 的 current/next + GameUtil.sceneHandler 分发）、
 *       按键输入处理、摄像机计算、精灵排序、屏幕抖动、淡出等待与帧间隔控制。
 * 每帧若 {@code SceneState.next != SceneState.current} 则先调用旧场景的退出处理、
 * 再调用新场景的进入处理，然后绘制当前场景。
 * </p>
 */
class Game extends Canvas implements Runnable {
	/** 画布单例引用。 */
	static Game instance;
	/** 渲染帧计数器。 */
	static int frameCount;
	/** 是否处于暂停状态（画布被隐藏后置 true）。 */
	static boolean hidden = false;
	/** 是否已请求退出。 */
	static boolean quitting;
	/** 屏幕宽。 */
	public static int screenWidth;
	/** 屏幕高。 */
	public static int screenHeight;
	/** 逻辑视图宽（摄像机计算使用）。 */
	public static int viewWidth;
	/** 逻辑视图高（摄像机计算使用）。 */
	public static int viewHeight;
	/** 公共标志字段（构造时置 0）。 */
	public static int pendingFlags = 0;
	/** 公共标志字段（构造时置 0）。 */
	public static int spareFlags = 0;
	/** 显示设备支持的 Alpha 级数。 */
	static int alphaLevels;
	/** 0 = 直接按键码映射，非 0 = 通过 getGameAction 映射。 */
	static int gameActionMode = 0;
	/** 当前按住的键集。 */
	public static int realFlags;
	/** 本帧新按下的键集。 */
	public static int pressedFlags;
	/** 本帧新抬起的键集。 */
	public static int releasedFlags;
	/** 连按键集（短时间内同一键再次按下时置位，下一帧清除）。 */
	public static int tappedFlags;
	/** 等待第二次按下的连按候选键集。 */
	private static int tapCandidate;
	/** 上一帧的按住键集（用于与 realFlags 做差计算 pressedFlags/releasedFlags）. */
	private static int prevFlags;
	/** 自上次按下以来的帧数（小于 5 帧内的再次按下视为连按）。 */
	private static int holdFrames;
	/** 已抬起但尚未从 realFlags 清除的键集（帧末统一清除）。 */
	public static int releasedHelperFlags;
	/** 图形上下文引用（paint 中存储）。 */
	static Graphics graphics;
	/** 绘制中标志 —— 防止 render 被重入。 */
	static boolean drawing;
	/** 物理引擎实例。 */
	public static Physics physics;
	/** 场景数据容器。 */
	public static SceneLoader stage;
	/** 摄像机 X（8 位定点）。 */
	static int camX;
	/** 摄像机 Y（8 位定点）。 */
	static int camY;
	/** 瓦片层引用。 */
	static TileLayer tileLayer = TileLayer.instance;
	/** 公共文本字段。 */
	public static String statusText;
	/** 公共标志字段。 */
	public static boolean exiting = false;
	/** 公共保留字段。 */
	public static int spare = 0;
	/** 退出确认对话框是否弹出。 */
	public static boolean showingExitDialog = false;
	/** 退出确认提示文本（默认 "确认退出?"）。 */
	public static String exitPrompt = "\u786e\u8ba4\u9000\u51fa?";
	/** 公共保留标志。 */
	public static boolean spareFlag = false;
	/** 是否正在播放通关画面。 */
	public static boolean showingCongrats = false;
	/** 通关画面计数器（每 3 帧闪烁一次，到 40 结束）。 */
	public static int congratsFrame = 1;
	/** 摄像机跟随的精灵 —— drawFlags bit0 决定横向偏移方向。 */
	static Actor focusActor;
	/** 摄像机滚动模式（1 = 平移到目标，2 = 静止，其他 = 跟随精灵）。 */
	static int scrollMode;
	/** 摄像机平移剩余帧数。 */
	static int scrollFrames;
	/** 是否启用摄像机平滑跟随（为 false 时本帧瞬移后置回 true）。 */
	static boolean smoothScroll = true;
	/** 摄像机平移终点 X。 */
	static int scrollTargetX;
	/** 摄像机平移终点 Y。 */
	static int scrollTargetY;
	/** 摄像机平移每帧步长 X。 */
	static int scrollStepX;
	/** 摄像机平移每帧步长 Y。 */
	static int scrollStepY;
	/** 是否启用了摄像机边界约束。 */
	static boolean boundsSet;
	/** 摄像机边界左边 X。 */
	static int boundX = 178;
	/** 摄像机边界顶边 Y。 */
	static int boundY = 0;
	/** 摄像机边界宽。 */
	static int boundW = 960;
	/** 摄像机边界高。 */
	static int boundH = 0;
	int[] viewRect = new int[4];
	int[] spriteRect = new int[4];
	/** 游戏逻辑管理器。 */
	GameUtil gameUtil;
	/** 横向边框宽度（像素）。 */
	int letterboxX;
	/** 纵向边框高度。 */
	int letterboxY;
	/** 是否正在等待淡出结束（期间不绘制）。 */
	static boolean fading;
	/** 淡出当前帧计数。 */
	static int fadeTick;
	/** 淡出总帧数。 */
	static int fadeLength;
	/** 淡出参数 A。 */
	static int fadeParamA;
	/** 淡出参数 B。 */
	static int fadeParamB;
	/** 屏幕抖动当前索引（-1 = 不在抖动中）。 */
	static int effectIndex = -1;
	/** 抖动总长度。 */
	static int effectLength;
	/** 抖动表标号（effectTables[] 的索引）。 */
	static int effectTable;
	/** 抖动当前 DX（从 effectTables 读取）。 */
	static int effectDx;
	/** 抖动当前 DY。 */
	static int effectDy;
	/**
	 * 抖动偏移表（每组为若干 {dx,dy} 对，按索引循环播放）。
	 */
	public static int[][] effectTables = {
		{0, -5, 0, 4, 0, -3, 0, 2, 0, -1, 0, 1}
	};
	/** 默认字体。 */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 默认字体的行高。 */
	public static final int FONT_HEIGHT = font.getHeight();
	/** 全局 Random 实例。 */
	public static Random random = new Random(System.currentTimeMillis());
	/** 帧循环 {@link #run()} 中使用的帧间隔毫秒数，通过 setFps 调整。 */
	static int frameDelay = 55; // 18 FPS
	/** 是否正在抖动。 */
	static boolean shaking = false;
	/** 抖动计时器。 */
	static Counter shakeCounter = new Counter();
	/** 是否正在振动（stopVibration 清除）。 */
	static boolean vibrating;
	/** 帧间计时器。 */
	static Counter frameTimer = new Counter();
	/** ByteQueue 写入值后清零的标志。 */
	static int resetFlag;
	/** 是否隐藏角色（非特效类型）。 */
	static boolean hideActors;
	/** 是否隐藏特效（类型 1000 及以上）。 */
	static boolean hideEffects;
	/** 读取画面的动画（转圈与进度条）。 */
	static AnimationData spinner;
	/** 出错信息与出错标志（读取或绘制失败时设置）。 */
	static String errorMessage;
	static boolean hasError;
	/** 脚本的对话框。 */
	static Dialog dialog = new Dialog();
	/** 公共忙标志（读取关卡时清除）。 */
	static boolean busy;
	/** 待处理的事件（-1 = 无）；play 场景按事件号抖动屏幕后清除。 */
	static int pendingEvent = -1;
	/** 打击停顿剩余帧数：大于 0 时本帧不更新角色。 */
	static int hitStop;

	/**
	 * 构造函数：
	 * <ol>
	 * <li>置屏幕与视图尺寸为 240×320。</li>
	 * <li>读取 {@code numAlphaLevels()} 保存，失败时取 2。</li>
	 * <li>创建物理引擎、游戏逻辑管理器与 LogoScreen。</li>
	 * <li>全屏模式 true，计算边框偏移。</li>
	 * <li>启动自身渲染线程。</li>
	 * <li>调用 SceneState.request(0) 进入第 0 个场景。</li>
	 * </ol>
	 */
	public Game() {
		super();
		Game.screenWidth = 240;
		Game.screenHeight = 320;
		Game.viewWidth = 240;
		Game.viewHeight = 320;
		Game.pendingFlags = 0;
		Game.spareFlags = 0;

		try {
			alphaLevels = Display.getDisplay(JustMIDlet.instance).numAlphaLevels();
		} catch (Exception ex) {
			alphaLevels = 2;
		}

		Game.instance = this;
		Game.physics = new Physics();
		gameUtil = new GameUtil();
		GameUtil.activeScreen = new LogoScreen(JustMIDlet.instance, this);
		this.setFullScreenMode(true);

		if (screenWidth > 240) {
			letterboxX = (screenWidth - screenWidth) / 2;
		}

		if (screenHeight > 320) {
			letterboxY = (screenHeight - screenHeight) / 2;
		}

		// The frame thread starts before the first scene is requested; render switches scenes only
		// when SceneState.next differs from current, so the request is picked up on a later paint.
		new Thread(this).start();
		SceneState.request(0);
	}

	/** 设置退出标志；已退出则直接调用 JustMIDlet.instance.notifyDestroyed()。 */
	void quit() {
		// Quitting takes two steps: the first call only sets the flag, which ends the loop in run,
		// and run then calls quit again, which destroys the MIDlet.
		if (!Game.quitting) {
			Game.quitting = true;
		} else {
			JustMIDlet.instance.notifyDestroyed();
		}

	}

	/** 画布隐藏：停止音乐，进入暂停状态。 */
	protected void hideNotify() {
		MusicPlayer.stop();
		// While hidden, keyPressed records every key and render shows the pause screen for scenes
		// above 2; drawPause clears the flag on the next new press.
		hidden = true;
	}

	/** 画布显示：停止音乐。 */
	protected void showNotify() {
		// Music is not restarted here; it resumes only from drawPause once a key is pressed.
		MusicPlayer.stop();
	}

	/** 清空所有按键状态字段。 */
	static void clearInput() {
		holdFrames = 0;
		prevFlags = 0;
		tapCandidate = 0;
		tappedFlags = 0;
		releasedFlags = 0;
		pressedFlags = 0;
		realFlags = 0;
		releasedHelperFlags = 0;
	}

	/**
	 * 帧级输入更新：基于 realFlags/prevFlags 计算本帧的 pressed/released，
	 * 并通过 tapCandidate/holdFrames 识别 5 帧内的连按。
	 */
	static void updateInput() {
		// holdFrames counts frames since the press that opened a tap window, and a second press of
		// exactly the same key set within four frames sets tappedFlags. Example: a press at frame
		// 10 resets holdFrames to 0; after a release, a press at frame 13 gives holdFrames 3 and a
		// tap, while a press at frame 15 gives 5 and opens a new window instead.
		++holdFrames;
		// Edges come from comparing with the previous frame's held set, so a key held across
		// frames counts as pressed only on its first frame.
		pressedFlags = (~prevFlags) & realFlags;
		releasedFlags = prevFlags & (~realFlags);
		prevFlags = realFlags;
		if (pressedFlags != 0) {
			if (tapCandidate != 0 && holdFrames < 5 && tapCandidate == pressedFlags) {
				tappedFlags = pressedFlags;
				tapCandidate = 0;
			} else {
				holdFrames = 0;
				tappedFlags = 0;
				tapCandidate = pressedFlags;
			}
		} else if (tappedFlags != 0) {
			// A tap lasts one frame: the next frame without a new press clears it.
			tappedFlags = 0;
		}
	}

	/** 当前帧 {@code code} 位是否被按住。 */
	static boolean isHeld(int code) {
		return (realFlags & code) != 0;
	}

	/** 本帧是否有新的按键按下（pressedFlags != 0）。 */
	static boolean hasNewPress() {
		return pressedFlags != 0;
	}

	/** 本帧 {@code code} 位是否新按下。 */
	static boolean isPressed(int code) {
		return (pressedFlags & code) != 0;
	}

	/**
	 * 键盘按下分发：
	 * <ul>
	 * <li>LogoScreen 存在且处于场景 0（或场景 3 中提示激活/已确认）时，键码 -7/-6 交给 LogoScreen。</li>
	 * <li>暂停中所有键都记入 realFlags；否则仅当该位在 GameUtil.keyMask 内才记入。</li>
	 * </ul>
	 */
	protected void keyPressed(int key) {
		// In scene 0, or in scene 3 while a prompt is active or confirmed, keys go only to the
		// active screen and never reach realFlags; other codes are ignored.
		if (GameUtil.activeScreen != null
				&& (SceneState.current == 0 || SceneState.current == 3 && (GameUtil.promptActive || GameUtil.promptConfirmed))) {
			switch (key) {
				case -7:
					GameUtil.activeScreen.cancelled = true;
					break;
				case -6:
					GameUtil.activeScreen.busy = true;
			}
		} else if (hidden) {
			// While hidden, every mapped key is recorded regardless of keyMask, so any key can end
			// the pause.
			Game.realFlags |= this.keyToFlags(key);
		} else if ((this.keyToFlags(key) & GameUtil.keyMask) != 0) {
			Game.realFlags |= this.keyToFlags(key);
		}
	}

	/**
	 * 按键抬起分发：若上一帧已记录该键则立即清除；否则记入 releasedHelperFlags，
	 * 在帧末清除，保证短按至少被处理一帧。
	 */
	protected void keyReleased(int key) {
		if ((this.keyToFlags(key) & GameUtil.keyMask) != 0) {
			// If updateInput has not yet seen the key as held, clearing it now would lose a quick
			// tap, so the release is deferred to the end of the frame.
			if ((prevFlags & this.keyToFlags(key)) != 0) {
				Game.realFlags &= ~this.keyToFlags(key);
			} else {
				Game.releasedHelperFlags |= this.keyToFlags(key);
			}
		}

	}

	/**
	 * 键码到逻辑标志位的映射：
	 * <ul>
	 * <li>数字键 0..9 → 0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x4000, 0x0040, 0x0080, 0x0100, 0x0200；
	 *     # → 0x0800，* → 0x0400。</li>
	 * <li>gameActionMode 为 0 时：-1 → 0x0004, -2 → 0x0100, -3 → 0x0010, -4 → 0x0040, -5 → 0x4000,
	 *     -6 → 0x1000, -7 → 0x2000。</li>
	 * <li>否则按 getGameAction 映射方向与开火键，键码 ±21 → 0x1000，±22 → 0x2000。</li>
	 * </ul>
	 */
	int keyToFlags(int key) {
		// Codes -1 to -7 map directly in this mode; any other code falls through to the digit
		// mapping below.
		if (Game.gameActionMode == 0) {
			switch (key) {
				case -7:
					return 8192;
				case -6:
					return 4096;
				case -5:
					return 16384;
				case -4:
					return 64;
				case -3:
					return 16;
				case -2:
					return 256;
				case -1:
					return 4;
			}
		} else {
			// Game actions share flags with the digit keys, e.g. UP and KEY_NUM2 both give 4, so
			// both forms of input read the same.
			switch (this.getGameAction(key)) {
				case Canvas.UP:
					return 4;
				case Canvas.LEFT:
					return 16;
				case Canvas.RIGHT:
					return 64;
				case Canvas.DOWN:
					return 256;
				case Canvas.FIRE:
					return 16384;
			}

            // Codes 21 and 22 are matched by magnitude, so either sign maps.
            if (key < 0) {
                key = -key;
            }

            switch (key) {
                case 21:
                    return 4096;
                case 22:
                    return 8192;
            }

        }

        // Digits 2, 4, 5, 6 and 8 reuse the direction and fire flags, while 0, 1, 3, 7, 9, # and *
        // each get a bit of their own.
        switch(key) {
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 16384;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
	}

	/**
	 * Canvas.paint 覆盖 —— 拿到 Graphics 后调用渲染主逻辑并忽略异常。
	 */
	public void paint(Graphics g) {
		graphics = g;

		// An exception from render is swallowed here and not reported.
		try {
			this.render(graphics);
		} catch (Exception e) {
		}
	}

	/**
	 * 每帧渲染：
	 * <ol>
	 * <li>若 drawing=true 直接返回（重入防护）。</li>
	 * <li>淡出等待中：递增 fadeTick；达到 fadeLength 清除 fading 与 drawing，直接返回。</li>
	 * <li>填充黑屏，推进屏幕抖动，递增帧计数，更新输入，清空绘制队列。</li>
	 * <li>暂停中（场景编号大于 2）：绘制暂停画面后返回。</li>
	 * <li>通关画面：闪烁显示文本。</li>
	 * <li>退出确认对话框：0x1000 确认，0x2000 取消。</li>
	 * <li>场景变化时调用旧场景的退出处理与新场景的进入处理。</li>
	 * <li>绘制当前场景并填充边框。</li>
	 * <li>帧末清除已抬起的键。</li>
	 * </ol>
	 */
	protected void render(Graphics g) {
		if (Game.drawing) {
			return;
		}

		// During a fade nothing is drawn and input is not updated; each paint only advances
		// fadeTick, so fadeLength 10 skips ten paints and fadeLength 0 still skips one.
		if (Game.fading) {
			++Game.fadeTick;
			if (Game.fadeTick >= Game.fadeLength) {
				Game.fading = false;
				Game.drawing = false;
			}
			return;
		}

		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		// effectDx and effectDy for this frame are updated before any scene painting.
		Game.stepEffect();
		Game.drawing = true;
		++Game.frameCount;
		// Input edges are computed once per frame, before any screen logic, so every check in this
		// frame sees the same pressed set.
		this.updateInput();
		Actor.resetDrawQueue();

		// Only scenes above 2 pause; in scenes 0 to 2 a hidden canvas keeps running normally.
		if (hidden && SceneState.current > 2) {
			// Each early return repeats the end-of-frame release step; otherwise deferred releases
			// would stay held.
			Game.realFlags &= ~releasedHelperFlags;
			Game.releasedHelperFlags = 0;
			this.drawPause(g);
			Game.drawing = false;
			return;
		}

		if (Game.showingCongrats) {
			g.setColor(0);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			// The pre-increment hides the text whenever the counter is 4, 7, 10 and so on, and the
			// screen closes once the counter reaches 40, after 39 paints.
			if (++Game.congratsFrame % 3 != 1) {
				g.setColor(65280);
				g.drawString("恭喜通关", Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
			}

			if (Game.congratsFrame >= 40) {
				Game.congratsFrame = 1;
				Game.showingCongrats = false;
			}
			Game.drawing = false;
			return;
		}

		if (Game.showingExitDialog) {
			g.setColor(0);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			g.setColor(65280);
			g.drawString("是", 3, Game.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
			g.setColor(16711680);
			g.drawString("否", Game.screenWidth - 3, Game.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
			g.setColor(16777215);
			g.drawString(Game.exitPrompt, Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
			// Confirming in scene 3 marks the prompt confirmed and clears input so the key is not
			// seen again, and elsewhere it requests scene 3; cancelling only closes the dialog.
			if (isPressed(4096)) {
				if (SceneState.current == 3) {
					GameUtil.promptConfirmed = true;
					Game.clearInput();
				} else {
					SceneState.request(3);
				}
				Game.showingExitDialog = false;
			} else if (isPressed(8192)) {
				Game.showingExitDialog = false;
			}

			Game.realFlags &= ~releasedHelperFlags;
			Game.releasedHelperFlags = 0;
			Game.drawing = false;
			return;
		}

		// ---- GameUtil.sceneHandler scene dispatch ----
		if (SceneState.next != SceneState.current) {
			switch (SceneState.current) {
				case 0:
					GameUtil.sceneHandler.exitScene0();
					break;
				case 1:
					GameUtil.sceneHandler.exitScene1();
					break;
				case 2:
					GameUtil.sceneHandler.exitScene2();
					break;
				case 3:
					GameUtil.sceneHandler.exitScene3();
					break;
				case 4:
					GameUtil.sceneHandler.exitScene4();
					break;
				case 5:
					GameUtil.sceneHandler.exitScene5();
					break;
				case 6:
					GameUtil.sceneHandler.exitScene6();
					break;
				case 7:
					GameUtil.sceneHandler.exitScene7();
					break;
				case 8:
					GameUtil.sceneHandler.exitScene8();
			}
			SceneState.previous = SceneState.current;
			SceneState.current = SceneState.next;

			switch (SceneState.current) {
				case 0:
					GameUtil.sceneHandler.enterScene0();
					break;
				case 1:
					GameUtil.sceneHandler.enterScene1();
					break;
				case 2:
					GameUtil.sceneHandler.enterScene2();
					break;
				case 3:
					GameUtil.sceneHandler.enterScene3();
					break;
				case 4:
					GameUtil.sceneHandler.enterScene4();
					break;
				case 5:
					GameUtil.sceneHandler.enterScene5();
					break;
				case 6:
					GameUtil.sceneHandler.enterScene6();
					break;
				case 7:
					GameUtil.sceneHandler.enterScene7();
					break;
				case 8:
					GameUtil.sceneHandler.enterScene8();
			}
		}

		switch (SceneState.current) {
			case 0:
				GameUtil.sceneHandler.paintScene0(g);
				break;
			case 1:
				GameUtil.sceneHandler.paintScene1(g);
				break;
			case 2:
				GameUtil.sceneHandler.paintScene2(g);
				break;
			case 3:
				GameUtil.sceneHandler.paintScene3(g);
				break;
			case 4:
				GameUtil.sceneHandler.paintScene4(g);
				break;
			case 5:
				GameUtil.sceneHandler.paintScene5(g);
				break;
			case 6:
				GameUtil.sceneHandler.paintScene6(g);
				break;
			case 7:
				GameUtil.sceneHandler.paintScene7(g);
				break;
			case 8:
				GameUtil.sceneHandler.paintScene8(g);
		}

		// The clip is reset before the bars are filled, so a clip left by the scene painter cannot
		// cut them off.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(65280);
		g.fillRect(0, 0, Game.screenWidth, this.letterboxY);
		g.fillRect(0, 0, this.letterboxX, Game.screenHeight);
		g.fillRect(Game.screenWidth - this.letterboxX, 0, this.letterboxX, Game.screenHeight);
		g.fillRect(0, Game.screenHeight - this.letterboxY, Game.screenWidth, this.letterboxY);
		// Releases deferred by keyReleased are applied only now, after all of this frame's logic
		// has seen the key held.
		Game.realFlags &= ~releasedHelperFlags;
		Game.releasedHelperFlags = 0;
		Game.drawing = false;
	}

	/**
	 * 暂停画面绘制：白色文本，每 10 帧中 5 帧显示"任意键继续"；
	 * 按任意键则恢复音乐（若 musicOn）、退出暂停并清空输入。
	 */
	public void drawPause(Graphics g) {
		g.setColor(-1);
		g.drawString("游戏暂停", Game.screenWidth / 2, Game.screenHeight / 3, Graphics.HCENTER | Graphics.BOTTOM);
		if (frameCount % 10 < 5) {
			g.drawString("任意键继续", Game.screenWidth / 2, Game.screenHeight * 2 / 3, Graphics.HCENTER | Graphics.BOTTOM);
		}

		// Because keyPressed records any key while hidden, any key resumes; clearInput then drops
		// that key so the scene does not react to it.
		if (this.hasNewPress()) {
			if (GameUtil.musicOn) {
				MusicPlayer.resume();
			}

			Game.hidden = false;
			Game.clearInput();
		}

	}

	/**
	 * 设置摄像机边界并置 boundsSet = true。
	 */
	static void setBounds(int x, int y, int w, int h) {
		boundsSet = true;
		boundX = x;
		boundY = y;
		boundW = w;
		boundH = h;
	}

	/**
	 * 清除摄像机边界约束。
	 */
	static void clearBounds() {
		boundsSet = false;
	}

	/**
	 * 摄像机每帧更新：
	 * <ul>
	 * <li>模式 1：每帧按步长平移，直到剩余帧数用完。</li>
	 * <li>模式 2：静止。</li>
	 * <li>其他：跟随 focusActor（按 drawFlags bit0 选择横向偏移，脚本运行且未锁定时居中），
	 *   smoothScroll 为 true 时平滑追逐，否则瞬移；若设置了边界则限制在边界内。</li>
	 * </ul>
	 * 最后限制摄像机不超出地图范围。
	 */
	void updateCamera() {
		int scrollOffsetX = 0;
		int scrollOffsetY = 0;
		// The camera's vertical view is 30 pixels shorter than viewHeight, and all vertical bounds
		// and clamps use maxCamY.
		int maxCamY = Game.viewHeight - 30;

		switch (Game.scrollMode) {
			case 1:
				// Mode 1 moves by fixed steps and ignores bounds and the focus actor; once the
				// frames run out the camera stays put until scrollMode changes.
				if (Game.scrollFrames > 0) {
					Game.camX += Game.scrollStepX;
					Game.camY += Game.scrollStepY;
					--Game.scrollFrames;
				}
				break;
			case 2:
				break;
			default:
				int focusOffsetX;
				int offsetY;
				int dx;
				int dy;

				// Camera values are 8-bit fixed point. With viewWidth 240 the actor is held 156 px
				// from the left when drawFlags bit 0 is set and 84 px otherwise, because the shift
				// binds after the subtraction, giving (240-156)<<8. Vertically it is held 203 px
				// from the top with maxCamY 290.
				focusOffsetX = Game.viewWidth * 13 / 20 << 8;
				scrollOffsetX = Game.viewWidth - Game.viewWidth * 13 / 20 << 8;
				offsetY = maxCamY * 14 / 20 << 8;

				if (ScriptRunner.instance.running && !GameUtil.lockCamera) {
					// A running, unlocked script centres the actor horizontally, at 120 px for a
					// 240 px view.
					focusOffsetX = Game.viewWidth >> 1 << 8;
					scrollOffsetX = Game.viewWidth >> 1 << 8;
					offsetY = maxCamY * 14 / 20 << 8;
				}

				int focusX = Game.focusActor.getPosX();
				// Vertical tracking uses the actor's offsetY.
				int focusY = Game.focusActor.getOffsetY();
				if ((Game.focusActor.drawFlags & 1) != 0) {
					dx = (focusX - focusOffsetX) - Game.camX;
				} else {
					dx = (focusX - scrollOffsetX) - Game.camX;
				}

				dy = (focusY - offsetY) - Game.camY;

				// Each axis moves 14 px per frame when more than 28 px away, half the distance
				// when more than 1 px away, and snaps otherwise; e.g. dx of 10 px (2560) moves 5
				// px (1280).
				if (Game.smoothScroll) {
					// 平滑追逐（<<8 = *256）
					if (Math.abs(dx) > 28 << 8) {
						Game.camX += dx < 0 ? (0 - 14 << 8) : (14 << 8);
					} else if (Math.abs(dx) > 1 << 8) {
						Game.camX += dx >> 1;
					} else {
						Game.camX += dx;
					}

					if (Math.abs(dy) > 28 << 8) {
						Game.camY += dy < 0 ? (0 - 14 << 8) : (14 << 8);
					} else if (Math.abs(dy) > 1 << 8) {
						Game.camY += dy >> 1;
					} else {
						Game.camY += dy;
					}
				} else {
					Game.camX += dx;
					Game.camY += dy;
					Game.smoothScroll = true;
				}

				if (Game.boundsSet) {
					// A bound applies only on an axis where it is larger than the view, keeping
					// the near edge at or past the bound start and the far edge inside the bound
					// end.
					if (Game.boundW > Game.viewWidth) {
						if (Game.camX >> 8 <= Game.boundX) {
							Game.camX = (Game.boundX << 8);
						} else if ((Game.camX >> 8) + Game.viewWidth > Game.boundX + Game.boundW) {
							Game.camX = (Game.boundX + Game.boundW - Game.viewWidth) << 8;
						}
					}

					if (Game.boundH > maxCamY) {
						if (Game.camY >> 8 <= Game.boundY) {
							Game.camY = (Game.boundY << 8);
						} else if ((Game.camY >> 8) + maxCamY > Game.boundY + Game.boundH) {
							Game.camY = (Game.boundY + Game.boundH - maxCamY) << 8;
						}
					}
				}
		}

		int mapPixelW = Game.tileLayer.pixelWidth;
		int mapPixelH = Game.tileLayer.pixelHeight;

		// 最终地图边界约束
		if (Game.camX < 0) Game.camX = 0;
		// Map clamps run after the bounds and after mode 1 scrolling, so map edges take
		// precedence; the upper clamp runs after the lower one, so it decides the result when the
		// map is smaller than the view.
		if (Game.camX + (Game.viewWidth << 8) > mapPixelW << 8) Game.camX = mapPixelW - Game.viewWidth << 8;
		if (Game.camY < 0) Game.camY = 0;
		if (Game.camY + (maxCamY << 8) > mapPixelH << 8) Game.camY = mapPixelH - maxCamY << 8;
	}

	/**
	 * 启动摄像机平移：设 scrollMode=1，并按帧数计算从当前位置到终点的每帧步长。
	 */
	void startScroll(int destX, int destY, int frames) {
		Game.scrollTargetX = (destX << 8);
		Game.scrollTargetY = (destY << 8);
		// Zero frames is treated as 1, which avoids dividing by zero and makes a one-frame jump.
		if (frames == 0) {
			frames = 1;
		}
		Game.scrollFrames = frames;

		// Steps are truncated, so after all frames the camera can sit up to frames-1 fixed-point
		// units short of the target; e.g. 100 px from 0 over 3 frames gives steps of 8533 and ends
		// at 25599, not 25600.
		Game.scrollStepX = (Game.scrollTargetX - Game.camX) / frames;
		Game.scrollStepY = (Game.scrollTargetY - Game.camY) / frames;
		Game.scrollMode = 1;
	}

	/**
	 * 从打包资源文件读取指定项（不解码）。
	 * 文件格式：4 字节项数 n，随后 n+1 个 4 字节小端偏移，再接数据本体。
	 */
	static byte[] loadBytes(String name, int index) {
		return loadBytes(name, index, false);
	}

	/**
	 * 从打包资源文件读取指定项，可选择是否经 ResourceCodec.decode 处理。
	 */
	static byte[] loadBytes(String name, int index, boolean decode) {
		byte[] result = null;
		InputStream in = null;

		try {
			in = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
			int offCount = in.read() & 255;
			offCount |= (in.read() & 255) << 8;
			offCount |= (in.read() & 255) << 16;
			offCount |= (in.read() & 255) << 24;
			int[] offsets = new int[offCount + 1];

			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = in.read() & 255;
				offsets[i] |= (in.read() & 255) << 8;
				offsets[i] |= (in.read() & 255) << 16;
				offsets[i] |= (in.read() & 255) << 24;
			}

			int length = offsets[index + 1] - offsets[index];
			// skip counts from the current position just past the offset table, so offsets are
			// relative to the data after it. Example: with n 3 the table ends at byte 20, and item
			// 1 starts at 20 + offsets[1] and is offsets[2] - offsets[1] bytes long.
			in.skip(offsets[index]);
			result = new byte[length];
			// readFully is used because a single read may return fewer bytes than requested.
			new DataInputStream(in).readFully(result);
			in.close();
			in = null;
		} catch (IOException e) {
			in = null;
		}

		if (decode) {
			// The raw item bytes are passed to LzmaDecoder.decompress, and its result is returned
			// in their place.
			result = LzmaDecoder.decompress(result);
		}

		return result;
	}

	/**
	 * 快速排序（Hoare 分区 + 递归），按排序键升序排列精灵索引。
	 * 索引小于 65535 取 SpriteRegistry.slots，否则取 ScriptRunner.sprites。
	 * 排序键 = ((255 - actor.layer) << 16) + (actor.getOffsetY() >> 8)。
	 */
	static void sortActors(int[] sprites, int first, int last) {
		int i = first;
		int j = last;
		// The pivot is the middle position, and its actor p is read once, so the pivot value stays
		// fixed while entries around it are swapped.
		int pivotIndex = first + last >> 1;
		Actor a;
		if (sprites[i] < 65535) {
			a = SpriteRegistry.slots[sprites[i]];
		} else {
			a = ScriptRunner.sprites[sprites[i] - 65535];
		}

		Actor b;
		if (sprites[j] < 65535) {
			b = SpriteRegistry.slots[sprites[j]];
		} else {
			b = ScriptRunner.sprites[sprites[j] - 65535];
		}

		Actor p;
		if (sprites[pivotIndex] < 65535) {
			p = SpriteRegistry.slots[sprites[pivotIndex]];
		} else {
			p = ScriptRunner.sprites[sprites[pivotIndex] - 65535];
		}

		do {
			// The key puts the layer in the high half and screen Y in the low half, so a higher
			// layer sorts first and, within a layer, a smaller offsetY sorts first; e.g. layer 10
			// with offsetY 0x5000 gives (245 << 16) + 80.
			while ((255 - a.layer << 16) + (a.getOffsetY() >> 8) < (255 - p.layer << 16) + (p.getOffsetY() >> 8)) {
				++i;
				if (sprites[i] < 65535) {
					a = SpriteRegistry.slots[sprites[i]];
				} else {
					a = ScriptRunner.sprites[sprites[i] - 65535];
				}
			}

			while ((255 - b.layer << 16) + (b.getOffsetY() >> 8) > (255 - p.layer << 16) + (p.getOffsetY() >> 8)) {
				--j;
				if (sprites[j] < 65535) {
					b = SpriteRegistry.slots[sprites[j]];
				} else {
					b = ScriptRunner.sprites[sprites[j] - 65535];
				}
			}

			if (i <= j) {
				int tmp = sprites[i];
				sprites[i] = sprites[j];
				sprites[j] = tmp;
				++i;
				--j;
				if (sprites[i] < 65535) {
					a = SpriteRegistry.slots[sprites[i]];
				} else {
					a = ScriptRunner.sprites[sprites[i] - 65535];
				}

				// After a swap at the start of the range j can drop to -1, so b is re-read only
				// while j is still a valid index.
				if (j >= 0) {
					if (sprites[j] < 65535) {
						b = SpriteRegistry.slots[sprites[j]];
					} else {
						b = ScriptRunner.sprites[sprites[j] - 65535];
					}
				}
			}
		} while (i <= j);

		// first and last are inclusive indices, and each side is sorted recursively.
		if (first < j) {
			sortActors(sprites, first, j);
		}

		if (i < last) {
			sortActors(sprites, i, last);
		}

	}

	/**
	 * 启动淡出等待，委托到 startFade(duration, -1, 0)。
	 */
	static void fade(int duration) {
		startFade(duration, -1, 0);
	}

	/**
	 * 启动淡出等待：设置参数与总帧数，fadeTick 归零，标记 fading = true。
	 */
	static void startFade(int duration, int p2, int p3) {
		Game.fading = true;
		Game.fadeTick = 0;
		Game.fadeLength = duration;
		Game.fadeParamA = p2;
		Game.fadeParamB = p3;
	}

	/** 默认帧间隔 55ms（约 18 FPS）。 */
	public static int defaultFrameDelay() {
		return 55;
	}

	/**
	 * 线程主循环：直到 quitting=true，每轮调用 repaint() 并休眠剩余的帧间隔；
	 * 退出循环后调用 quit()。
	 */
	public void run() {
		long now = 0L;
		long elapsed = 0L;

		while (!Game.quitting) {
			now = System.currentTimeMillis();
			// With frameDelay 55 and 10 ms measured, the thread sleeps 45 ms; when the time
			// measured exceeds the delay it does not sleep at all.
			this.repaint();

			try {
				elapsed = System.currentTimeMillis() - now;
				if (elapsed <= frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				}
			} catch (Exception e) {
			}

			Thread.yield();
		}

		// quitting is already true here, so this call goes straight to notifyDestroyed.
		this.quit();
	}

	/**
	 * 2D 轴对齐矩形相交检测（边界接触也算相交）。
	 * 数组格式：[x, y, w, h]。
	 */
	public static boolean overlaps(int[] a, int[] b) {
		// Touching edges count as overlap: a=[0,0,10,10] and b=[10,0,5,5] share x=10 and return
		// true.
		if (b[1] + b[3] >= a[1] && b[1] <= a[1] + a[3]) {
			return b[0] + b[2] >= a[0] && b[0] <= a[0] + a[2];
		} else {
			return false;
		}
	}

	/**
	 * 先检测区间 a1/b1（格式 [起点, 长度]）是否相交，
	 * 再检测矩形 a2/b2（格式 [x, y, w, h]）是否相交。
	 */
	public static boolean overlapsPair(int[] a1, int[] b1, int[] a2, int[] b2) {
		if (b1[0] + b1[1] >= a1[0] && b1[0] <= a1[0] + a1[1]) {
			return b2[1] + b2[3] >= a2[1] && b2[1] <= a2[1] + a2[3] ? b2[0] + b2[2] >= a2[0] && b2[0] <= a2[0] + a2[2] : false;
		} else {
			return false;
		}
	}

	/**
	 * 与 overlapsPair 相同的检测，但数据在单个数组内：
	 * [区间起点, 区间长度, x, y, w, h]。
	 */
	public static boolean overlapsOffset(int[] a, int[] b) {
		if (b[0] + b[1] >= a[0] && b[0] <= a[0] + a[1]) {
			// Indices 0 and 1 hold the interval, then x, y, w and h sit at 2 to 5, so the
			// rectangle test reads y from 3 and height from 5.
			return b[3] + b[5] >= a[3] && b[3] <= a[3] + a[5] ? b[2] + b[4] >= a[2] && b[2] <= a[2] + a[4] : false;
		} else {
			return false;
		}
	}

	/**
	 * 启动屏幕抖动（使用 effectTables[tableId]，持续 length 帧）。
	 */
	static void startEffect(int length, int tableId) {
		Game.effectIndex = 0;
		Game.effectLength = length;
		Game.effectTable = tableId;
	}

	/** 脚本用：启动抖动，并振动 vibrateFrames 帧（最后一个参数保留）。 */
	static void startEffect(int length, int tableId, int vibrateFrames, int reserved) {
		startEffect(length, tableId);
		shake(vibrateFrames);
	}

	/** 记下一个事件，play 场景的下一帧处理它。 */
	static void setEventId(int id) {
		Game.pendingEvent = id;
	}

	/** 启动 frames 帧的打击停顿。 */
	static void setHitStop(int frames) {
		Game.hitStop = frames;
	}

	/** 清除待处理事件与打击停顿。 */
	static void clearEvents() {
		Game.pendingEvent = -1;
		Game.hitStop = 0;
	}

	/** 停止屏幕抖动并清零偏移。 */
	static void clearEffects() {
		Game.effectIndex = -1;
		Game.effectDx = 0;
		Game.effectDy = 0;
	}

	/** 摄像机回到跟随模式，下一帧直接对准焦点，并取消边界。 */
	static void resetScene() {
		Game.scrollMode = 0;
		Game.smoothScroll = false;
		clearBounds();
	}

	/** 快捷函数：用第 0 组抖动表启动抖动。 */
	static void startEffect(int length) {
		startEffect(length, 0);
	}

	/**
	 * 抖动每帧处理：按 effectIndex 循环读取当前表的 DX/DY，
	 * 达到 effectLength 后结束并清零偏移。
	 */
	static void stepEffect() {
		if (Game.effectIndex >= 0) {
			// The index wraps over the table's pairs. With the 12-value table (6 pairs) and length
			// 8, index 6 reuses pair 0, and index 7's values are cleared at once because the
			// effect ends on that same call, so the last frame draws no offset.
			int table = Game.effectIndex % (effectTables[Game.effectTable].length / 2);
			Game.effectDx = effectTables[Game.effectTable][table * 2];
			Game.effectDy = effectTables[Game.effectTable][table * 2 + 1];
			++Game.effectIndex;
			if (Game.effectIndex >= Game.effectLength) {
				Game.effectIndex = -1;
				Game.effectDx = 0;
				Game.effectDy = 0;
			}
		}

	}

	/**
	 * 启动抖动计时，并置 shaking = true。
	 */
	public static void shake(int timeout) {
		Game.shakeCounter.restart(timeout);
		Game.shaking = true;
	}

	/** 停止振动。 */
	public static void stopVibration() {
		Game.vibrating = false;
	}

	/** 按帧率设置帧间隔 (ms)。 */
	public static void setFps(int fps) {
		// Integer division: 18 fps gives 55 ms and 20 gives 50; an fps of 0 throws
		// ArithmeticException.
		Game.frameDelay = 1000 / fps;
	}

	/** 复位到默认帧间隔。 */
	public static void resetFrameDelay() {
		Game.frameDelay = defaultFrameDelay();
	}

	/**
	 * 区间随机整数 [min, max)。
	 * Random.nextInt 返回负数时取反；区间为空时返回 0。
	 */
	public static int randomRange(int min, int max) {
		int r = random.nextInt();
		if (r < 0) {
			r = -r;
		}

		try {
			// Example: min 3 and max 7 give r % 4 + 3, so 3 to 6; max equal to min divides by
			// zero, and the catch turns that into 0.
			return r % (max - min) + min;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 将两个 16 位数打包为一个 32 位 int（高位 x，低位 y）。
	 */
	public static int pack(int x, int y) {
		// Each part is cut to 16 bits, so negative values lose their sign: pack(1, -1) is
		// 0x0001FFFF.
		return (x & 0xffff) << 16 | y & 0xffff;
	}

	/**
	 * 图片资源加载：路径为 "/" + path，读取失败返回 null。
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage((new StringBuffer()).append("/").append(path).toString());
		} catch (Exception e) {
			return null;
		}
	}
}
