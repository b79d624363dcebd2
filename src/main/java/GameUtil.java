/*
 * Holds the game's global state and the handlers for scenes 0 to 8. A new game starts in
 * enterScene1: it reads the level, entity and text tables, then the art, sets level 0 and requests
 * scene 7, the loading screen. finishLoad records the loaded level and requests scene 4, whose
 * paintScene4 runs one frame of play per call. Walking through a gate calls leaveRoom, which saves
 * the room's living monsters and requests scene 7 again; checkRoomCleared ends a room or the game.
 * Almost all state is static and shared with Game, Physics and the loaders, so loadTables must run
 * before any cell or table lookup.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏逻辑管理器（由 Game 创建）：场景 0..8 的进入、退出与绘制处理，
 * 以及关卡表、实体表、资源、特效、跟随特效、伤害规则、分数、金钱、道具与 HUD 等全局状态。
 */
class GameUtil {
	/** 唯一实例；同时是 sceneHandler。 */
	static GameUtil instance;
	/**
	 * Both fields point at the one instance, set together in the constructor.
	 */
	static GameUtil sceneHandler;
	/** 启动画面与退出画面（LogoScreen）。 */
	static LogoScreen activeScreen;

	/** 音效与音乐开关（声音提示的回答）。 */
	static boolean soundOn;
	/**
	 * Set in paintScene0 from the same answer as soundOn, so the two always agree.
	 */
	static boolean musicOn;
	/** 本关的背景音乐（MusicPlayer 曲目：3 = base.mid，6 = boss.mid）。 */
	static int musicTrack = 3;

	/** Game.keyPressed 接受的键位。 */
	static int keyMask = 0x7fff;
	/** 退出场景：确认框显示中 / 已选择访问频道。 */
	static boolean promptActive;
	/**
	 * Once true, paintScene3 neither shows the dialog nor runs the more-games countdown.
	 */
	static boolean promptConfirmed;
	/** 脚本运行时摄像机仍按常规偏移跟随。 */
	static boolean lockCamera;

	// ---- 关卡状态 ----
	/** 存档槽（-1 = 新游戏）。 */
	static int saveSlot = -1;
	/** 要读取的关卡（stateTable 第 2 列的值）。 */
	static int lastState;
	/** 每关一行：关卡号、地图号、关卡序号。 */
	static int[][] stateTable;
	/**
	 * Copied from cell 0 of the loaded level in finishLoad.
	 */
	static int levelId;
	/** 新游戏的一次性设置是否待执行。 */
	static boolean pendingSetup;
	/**
	 * Index into cells, tables, storedMonsters and stateTable rows, not the level number held in
	 * cell 0.
	 */
	static int currentLevel;
	/** 0 = 主角站在起点标记，1 = 站在进入的门旁。 */
	static int mode;
	/** 0 = 每个房间的追踪怪物都要打倒。 */
	static int gameType;
	/** 每关的数值格（布局见 getValue）。 */
	static short[][] cells;
	/** 每关的表 3、4、6、7。 */
	static int[][][][] tables;
	/** 离开房间时存下的怪物：类型、能量、x、y、等级（类型 -1 = 空行）。 */
	static short[][][] storedMonsters;
	static Actor[] markerActors = new Actor[5];
	/**
	 * Physics.enterGate scans these; each gate's gateIndex picks cell 3 + gateIndex as the level
	 * it leads to.
	 */
	static Actor[] gateActors = new Actor[4];
	/**
	 * checkRoomCleared treats null slots as cleared and waits only on entries still enabled.
	 */
	static MovingActor[] trackedEntities = new MovingActor[20];
	/** 本房间的怪物（addEntity 登记）。 */
	static MovingActor[] roomEntities = new MovingActor[40];
	/**
	 * Filled slots of roomEntities; addEntity never lets it pass 40, and leaveRoom reads only this
	 * many.
	 */
	static int entityCount;
	static AnimationData markerAnim;
	/** 为 -1 时读取场景后重置摄像机。 */
	static int pendingCommand;
	/** 7 = 追踪怪物打完即过关的房间。 */
	static int stageType;
	/** 每张地图的触发脚本是否已演完。 */
	static boolean[] scriptDone;

	// ---- 只在读取关卡时清零的状态 ----
	static int eventIndex;
	static Object currentEvent;
	Image cachedImage;
	static String[] messageQueue;
	boolean scrolling;
	int scrollOffset;
	static int timer;
	static byte[] pathData;
	static int[] pathCosts;
	static int counter;
	static boolean locked;

	// ---- 特效 ----
	static AnimationData effectFrames;
	static AnimationData effectSheet;
	static Image shadowImage;
	static Image missileImage;
	/**
	 * Pool of 16, filled lazily by acquireFollower and reused once a follower is disabled.
	 */
	static Follower[] followers = new Follower[16];
	/** 最近被打的怪物（HUD 显示其能量）。 */
	static MovingActor hudTarget;
	/** 怪物挥击的全局间隔（canSwipe）。 */
	private int lastSwipe = -100;

	/** 普通击退：x 速度、y 速度、x 加速度、硬直帧数。 */
	static final int[] KNOCKBACK = { 768, 0, -64, 8 };
	/** 重击的击退参数。 */
	static final int[] HEAVY_KNOCKBACK = { 1024, -1536, -32, 12 };

	// ---- 分数与 HUD ----
	static int score;
	static int money;
	static int[] items = new int[8];
	static boolean hudVisible = true;
	static boolean scriptActive;
	/**
	 * Hero's pixel position, captured on the first frame a script runs in paintScene4.
	 */
	static int returnX;
	static int returnY;

	GameUtil() {
		instance = this;
		// Scene dispatch and the static helpers both reach this same object.
		sceneHandler = this;
	}

	// ==================== 资源与关卡表 ====================

	/** 读取 "/" + name，按 LZMA-alone 解压。 */
	static byte[] loadResource(String name) {
		try {
			// The empty string only supplies a Class for an absolute resource lookup; a missing
			// resource gives a null stream, whose read throws and ends in the null return below.
			InputStream in = "".getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 (or 0).
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			in.close();
			// The whole packed stream is decompressed at once; any failure here also returns null.
			return LzmaDecoder.decompress(out.toByteArray());
		} catch (Exception e) {
			return null;
		}
	}

	/** 读取表：行数、列数，然后按行存放的 short。 */
	static short[][] readTable(ByteReader r) {
		// Layout is row count, column count, then rows times columns shorts; for 2 and 3 six
		// shorts follow, stored row by row.
		int rows = r.readShort();
		int cols = r.readShort();
		short[][] t = new short[rows][cols];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				t[i][j] = r.readShort();
			}
		}
		return t;
	}

	/** 读取关卡表 "lv"、实体表 "et" 与文本 "tx"，关卡状态从头开始。 */
	static void loadTables() {
		// Resources are read in a fixed order: "lv" for levels, "et" for monster stats, "tx" for
		// texts.
		ByteReader r = new ByteReader(loadResource("lv"));
		int levels = r.readShort();
		cells = new short[levels][];
		tables = new int[levels][4][][];
		stateTable = new int[levels][];
		for (int l = 0; l < levels; l++) {
			// Each level starts with its cell count followed by that many cells (layout in
			// getValue).
			cells[l] = new short[r.readShort()];
			for (int i = 0; i < cells[l].length; i++) {
				cells[l][i] = r.readShort();
			}
			for (int t = 0; t < 4; t++) {
				short[][] s = readTable(r);
				// A table with no rows stays null in tables, which getTable then returns; the
				// column count comes from the first row.
				if (s.length > 0) {
					tables[l][t] = new int[s.length][s[0].length];
					for (int i = 0; i < s.length; i++) {
						for (int j = 0; j < s[i].length; j++) {
							tables[l][t][i][j] = s[i][j];
						}
					}
				}
			}
			// Row of stateTable: level number (cell 0), map number (cell 2), and this level's
			// index.
			stateTable[l] = new int[] { cells[l][0], cells[l][2], l };
		}
		// Twenty rows per level, matching the most monsters leaveRoom can store.
		storedMonsters = new short[levels][20][5];
		scriptDone = new boolean[levels];
		Monster.statTable = readTable(new ByteReader(loadResource("et")));
		r = new ByteReader(loadResource("tx"));
		Dialog.texts = new String[r.readShort()];
		for (int i = 0; i < Dialog.texts.length; i++) {
			// Each text is a length short followed by that many raw bytes, copied straight from
			// the reader's buffer, so position must be advanced by hand.
			byte[] b = new byte[r.readShort()];
			System.arraycopy(r.buffer, r.position, b, 0, b.length);
			r.position += b.length;
			try {
				Dialog.texts[i] = new String(b, "UTF-8");
			} catch (Exception e) {
				// Falls back to the platform's default encoding if UTF-8 decoding throws.
				Dialog.texts[i] = new String(b);
			}
		}
	}

	/** 读取画面、阴影、特效与标记的图像（只读一次）。 */
	static void loadArt() {
		// A spinner already present means all of this art was loaded before, so a second new game
		// skips it.
		if (Game.spinner != null) {
			return;
		}
		Game.spinner = new AnimationData();
		Game.spinner.load(loadResource("ld"), 0);
		Game.spinner.buildFrames(0, -1, -1);
		Game.spinner.buildFrames(Assets.barFrame, -1, -1);
		effectFrames = new AnimationData();
		effectFrames.load(loadResource("fx"), 0);
		effectFrames.buildFrames(0, -1, -1);
		// Both names refer to one object; followers and loot draw from the same sheet.
		effectSheet = effectFrames;
		markerAnim = new AnimationData();
		markerAnim.load(loadResource("mk"), 0);
		markerAnim.buildFrames(0, -1, -1);
		shadowImage = Game.loadImage("shadow.png");
		missileImage = Game.loadImage("missile.png");
	}

	/**
	 * 关卡数值格：[0] 关卡号，[1] 标记数，[2] 地图号，[3..6] 从门 0..3 通往的关卡（-1 无），
	 * [7] 怪物位置是否已存，[8] 为 1 时本房间的追踪怪物打完即过关，[9 + 4i ..] 标记 i（类型、种类、x、y）。
	 */
	static int getValue(int level, int k) {
		return cells[level][k];
	}

	/** 表 1（标记，来自数值格）、3、4、6、7；没有行时为 null。 */
	static int[][] getTable(int level, int k) {
		if (k == 1) {
			// The marker table is rebuilt from the cells on each call, four cells per marker from
			// cell 9; with two markers it reads cells 9 to 16, and marker 1's type is cell 13.
			int n = cells[level][1];
			if (n == 0) {
				return null;
			}
			int[][] t = new int[n][4];
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < 4; j++) {
					t[i][j] = cells[level][9 + i * 4 + j];
				}
			}
			return t;
		}
		// k of 3, 4 and 6 map to slots 0, 1 and 2; 7, and any other k but 1, maps to slot 3.
		return tables[level][k == 3 ? 0 : k == 4 ? 1 : k == 6 ? 2 : 3];
	}

	/** stateTable 中第 col 列等于 value 的第一行，找不到时为 0。 */
	static int resolveState(int value, int col) {
		// Linear scan returning the first match; a miss returns 0, the same as a match in row 0.
		for (int i = 0; i < stateTable.length; i++) {
			if (stateTable[i][col] == value) {
				return i;
			}
		}
		return 0;
	}

	/** 怪物表：type 从 24 开始，每种一行。 */
	static int getEntityInfo(int type, int col) {
		// Type 24 is row 0 of the stat table, so type 30 reads row 6.
		return Monster.statTable[type - 24][col];
	}

	/** 动画槽 24..47 属于会移动的怪物。 */
	static boolean isMovingType(int type) {
		return type >= 24 && type < 48;
	}

	/** 触发器（255）的脚本在本地图演完后不再出现。 */
	static boolean shouldSpawn(int type, int mapId) {
		// Only the trigger type is filtered; every other type spawns on every visit.
		return type != 255 || !scriptDone[mapId];
	}

	static void addEntity(MovingActor entity) {
		// Past 40 entities further monsters are not registered, so leaveRoom will not save them.
		if (entityCount < roomEntities.length) {
			roomEntities[entityCount++] = entity;
		}
	}

	/** 新游戏的一次性设置：分数、金钱、道具与主角的成长从头开始。 */
	static void runSetup() {
		score = 0;
		money = 0;
		// Restores the hero's lives, level, stats and energy.
		Game.physics.newGame();
	}

	/** 读取完成：记下本关，缓存主角的图像，进入 play 场景。 */
	static void finishLoad(int level) {
		// Frame 0 of the hero's animation is built before play starts.
		Game.physics.frames.buildFrames(0, -1, -1);
		currentLevel = level;
		lastState = level;
		levelId = cells[level][0];
		// Cell 8 equal to 1 makes a boss room with its own music; once cleared the cell holds 2,
		// so a later load plays the normal track.
		stageType = cells[level][8] == 1 ? 7 : 0;
		musicTrack = stageType == 7 ? 6 : 3;
		Game.tileLayer.markDirty();
		SceneState.request(4);
	}

	/** 主角从门离开：存下本房间活着的怪物，读取相邻关卡。 */
	static void leaveRoom(int next) {
		short[][] box = storedMonsters[currentLevel];
		// Every row is first marked empty (type -1) so monsters saved on an earlier visit do not
		// come back.
		for (int i = 0; i < box.length; i++) {
			box[i][0] = -1;
		}
		int k = 0;
		// At most 20 monsters fit; living ones that are not already dying are kept in registry
		// order.
		for (int i = 0; i < entityCount && k < box.length; i++) {
			MovingActor e = roomEntities[i];
			if (e.energy > 0 && !e.dying) {
				// Stored minus 24 so the type matches a stat-table row.
				box[k][0] = (short) (e.getType() - 24);
				box[k][1] = (short) e.energy;
				// Positions are kept in pixels; a fixed-point x of 0x1400 is stored as 20.
				box[k][2] = (short) (e.getPosX() >> 8);
				box[k][3] = (short) (e.getOffsetY() >> 8);
				box[k][4] = (short) e.monsterLevel;
				k++;
			}
		}
		currentLevel = next;
		lastState = next;
		// Mode 1 places the hero beside the gate he came through instead of at the start marker.
		mode = 1;
		// The loading screen is given the map number from cell 2 of the next level.
		LoadingScreen.instance.stateIndex = getValue(next, 2);
		SceneState.request(7);
	}

	/** 追踪的怪物都已倒下时过关；最后一关过关显示通关画面，然后回到场景 1。 */
	static void checkRoomCleared() {
		// Any tracked monster still enabled keeps the room open; if all slots are null the room
		// clears at once.
		for (int i = 0; i < trackedEntities.length; i++) {
			if (trackedEntities[i] != null && trackedEntities[i].enabled) {
				return;
			}
		}
		// Marks the room cleared so finishLoad no longer treats it as a boss room.
		cells[currentLevel][8] = 2;
		stageType = 0;
		// The last row of cells is the final level; clearing it shows the congratulations and
		// returns to scene 1.
		if (currentLevel == cells.length - 1) {
			Game.showingCongrats = true;
			MusicPlayer.play(0, false);
			SceneState.request(1);
		}
	}

	// ==================== 读取时的各项重置 ====================

	/** 跟随特效全部空闲，HUD 不再显示怪物。 */
	static void clearState() {
		// Followers stay in the pool, only disabled, so acquireFollower reuses them.
		for (int i = 0; i < followers.length; i++) {
			if (followers[i] != null) {
				followers[i].enabled = false;
			}
		}
		hudTarget = null;
	}

	/** 本房间的怪物名单清空。 */
	static void clearRoomEntities() {
		for (int i = 0; i < roomEntities.length; i++) {
			roomEntities[i] = null;
		}
		entityCount = 0;
	}

	/** 摄像机回到地图左上角并取消边界。 */
	static void resetCamera() {
		Game.camX = 0;
		Game.camY = 0;
		Game.clearBounds();
	}

	/** 对话框回到 IDLE。 */
	static void closeDialog() {
		Game.dialog.setMode(DialogMode.IDLE);
		Game.dialog.text = null;
		Game.dialog.waiting = false;
	}

	static void resetItems() {
		for (int i = 0; i < items.length; i++) {
			items[i] = 0;
		}
	}

	/** 显示标志回到默认。 */
	static void resetFlags() {
		Game.hideActors = false;
		Game.hideEffects = false;
		hudVisible = true;
		lockCamera = false;
	}

	/** 脚本状态清除。 */
	static void resetScriptState() {
		scriptActive = false;
		returnX = 0;
		returnY = 0;
	}

	// ==================== 场景 ====================

	void enterScene0() {
		keyMask = 0x7fff;
	}

	/** 声音提示显示时，左软键（是）或右软键（否）决定音效与音乐，然后继续启动画面。 */
	void paintScene0(Graphics g) {
		LogoScreen s = activeScreen;
		// Stage 2 is the sound question: busy means yes and cancelled means no.
		if (s.stage == 2 && (s.busy || s.cancelled)) {
			// One answer sets both sound and music.
			soundOn = s.busy;
			musicOn = s.busy;
			s.busy = false;
			s.cancelled = false;
			s.holdFrame = true;
		}
		s.runStep(g);
	}

	void exitScene0() {
	}

	/** 新游戏：读取关卡表，从第 0 关开始，然后读取。 */
	void enterScene1() {
		// Reloading tables on each new game also resets every level's cells, stored monsters and
		// played scripts.
		loadTables();
		loadArt();
		saveSlot = -1;
		currentLevel = 0;
		lastState = 0;
		mode = 0;
		// Marks the one-time new-game setup as pending.
		pendingSetup = true;
		LoadingScreen.instance.stateIndex = getValue(0, 2);
		SceneState.request(7);
	}

	void paintScene1(Graphics g) {
	}

	void exitScene1() {
	}

	void enterScene2() {
	}

	void paintScene2(Graphics g) {
	}

	void exitScene2() {
	}

	/** 退出：确认框问是否访问游戏频道；否则显示“更多精彩游戏”片刻后退出。 */
	void enterScene3() {
		activeScreen.loadExitImages();
		activeScreen.loadDialogImages();
		activeScreen.busy = false;
		activeScreen.cancelled = false;
		promptActive = true;
		promptConfirmed = false;
		// Frames the more-games screen stays up when the player declines.
		timer = 20;
		Game.clearInput();
	}

	void paintScene3(Graphics g) {
		LogoScreen s = activeScreen;
		if (promptActive) {
			s.drawExitDialog(g);
			// Yes opens the channel address from the application properties and quits;
			// promptConfirmed keeps the more-games screen from showing.
			if (s.busy) {
				promptActive = false;
				promptConfirmed = true;
				s.openUrl(JustMIDlet.instance.getAppProperty("Channel-URL"));
				Game.quitting = true;
			} else if (s.cancelled) {
				promptActive = false;
			}
		} else if (!promptConfirmed) {
			s.drawMoreGames(g);
			// Counts down the 20 frames set in enterScene3, then quits.
			if (--timer <= 0) {
				Game.quitting = true;
			}
		}
	}

	void exitScene3() {
	}

	/** play：所有键有效，摄像机直接对准主角并限制在地图内。 */
	void enterScene4() {
		keyMask = 0x7fff;
		Game.focusActor = Game.physics;
		Game.scrollMode = 0;
		Game.smoothScroll = false;
		// Bounds are the map's full pixel size, so the camera never shows past its edges.
		Game.setBounds(0, 0, Game.tileLayer.pixelWidth, Game.tileLayer.pixelHeight);
	}

	/**
	 * play 的一帧：右软键问是否退出；对话框与事件；脚本运行时执行脚本；更新角色
	 * （打击停顿时跳过）；摄像机、地图、按地面线排序的角色、HUD 与对话框。
	 */
	void paintScene4(Graphics g) {
		if (Game.isPressed(8192)) {
			Game.showingExitDialog = true;
		}
		Game.dialog.update();
		// Event n starts effect 2n; event 3 starts effect 6.
		if (Game.pendingEvent != -1) {
			Game.startEffect(Game.pendingEvent * 2);
			Game.pendingEvent = -1;
		}
		if (ScriptRunner.instance.running) {
			// The return position is taken once, on the first frame of a script, not on each frame
			// it runs.
			if (!scriptActive) {
				scriptActive = true;
				returnX = Game.physics.getPosX() >> 8;
				returnY = Game.physics.getOffsetY() >> 8;
			}
			ScriptRunner.instance.run();
		}
		// While hitStop is positive it counts down one per frame and the flush is skipped.
		if (Game.hitStop > 0) {
			Game.hitStop--;
		} else {
			SpriteRegistry.flushAll();
		}
		// Camera first, then the tile layer scrolled to its pixel position, then sprites, then
		// HUD, with the dialog drawn last so it covers everything.
		Game.instance.updateCamera();
		Game.tileLayer.scrollTo(Game.camX >> 8, Game.camY >> 8);
		Game.tileLayer.drawTiles(g, 0, 0);
		SpriteRegistry.updateAll();
		ScriptRunner.instance.renderSprites();
		Actor.drawQueued(g);
		drawHud(g);
		Game.dialog.draw(g);
	}

	/** 离开 play 时停止音乐，换房间读取时除外。 */
	void exitScene4() {
		// A move to scene 7 is a room change, so the music keeps playing through the load.
		if (SceneState.next != 7) {
			MusicPlayer.stop();
		}
	}

	void enterScene5() {
	}

	void paintScene5(Graphics g) {
	}

	void exitScene5() {
	}

	void enterScene6() {
	}

	void paintScene6(Graphics g) {
	}

	void exitScene6() {
	}

	/** 读取中不接受按键。 */
	void enterScene7() {
		// A mask of 0 makes Game.keyPressed accept no key while loading.
		keyMask = 0;
		Game.clearInput();
	}

	void paintScene7(Graphics g) {
		LoadingScreen.instance.draw(g);
	}

	void exitScene7() {
	}

	void enterScene8() {
	}

	void paintScene8(Graphics g) {
	}

	void exitScene8() {
	}

	/** 主角能量条、命数、分数、金钱，以及最近被打的怪物的能量条。 */
	static void drawHud(Graphics g) {
		if (!hudVisible) {
			return;
		}
		Physics hero = Game.physics;
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// Hero bar at (4, 4), 100 pixels wide; the lives count at x 108 sits just right of it.
		drawBar(g, 4, 4, hero.energy, hero.maxEnergy, 0xff2020);
		g.setColor(16777215);
		g.drawString("x" + hero.hitPoints, 108, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(score + "", Game.screenWidth - 4, 1, Graphics.TOP | Graphics.RIGHT);
		// Money goes one font line below the score.
		g.drawString("$" + money, Game.screenWidth - 4, 1 + Game.FONT_HEIGHT, Graphics.TOP | Graphics.RIGHT);
		// The monster's bar vanishes as soon as its energy reaches zero.
		if (hudTarget != null && hudTarget.energy > 0) {
			drawBar(g, 4, 14, hudTarget.energy, hudTarget.maxEnergy, 0xffc000);
		}
	}

	static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
		g.setColor(0x400000);
		g.fillRect(x, y, 100, 6);
		g.setColor(color);
		// Fill is proportional: energy 256 of 512 gives 50 pixels; max of at least 1 keeps a zero
		// max from dividing by zero.
		g.fillRect(x, y, value * 100 / Math.max(1, max), 6);
	}

	// ==================== 绘制与输入 ====================

	static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/** 打击停顿时动画不前进。 */
	static boolean isAdvancing() {
		return Game.hitStop == 0;
	}

	/** hideActors 隐藏角色（类型 1000 以下），hideEffects 隐藏特效。 */
	static boolean isHiddenType(int type) {
		// && binds before ||, so each flag hides only its own range of types.
		return Game.hideActors && type < 1000 || Game.hideEffects && type >= 1000;
	}

	/**
	 * 把角色留在房间的地面上：脚下是墙时推回地面（下方一格是地面时向下，否则向房间中间），
	 * 并不超出地图。
	 */
	static void keepOnFloor(MovingActor a) {
		TileLayer t = Game.tileLayer;
		// Clamped to the map, then divided by 16 for the tile under the actor's feet.
		int x = Math.max(0, Math.min(t.pixelWidth - 1, a.getPosX() >> 8));
		int y = Math.max(0, Math.min(t.pixelHeight - 1, a.getOffsetY() >> 8));
		int col = x >> 4;
		int row = y >> 4;
		if (isBlocked(t.getTile(col, row))) {
			// A free tile below snaps the actor to the top edge of that row.
			if (!isBlocked(t.getTile(col, row + 1))) {
				y = (row + 1) << 4;
			} else if (x < t.pixelWidth >> 1) {
				// In the left half the actor goes to the first pixel of the next tile right; x 40
				// (column 2) becomes 48. In the right half it goes to the last pixel of the tile
				// to the left.
				x = (col + 1) << 4;
			} else {
				x = (col << 4) - 1;
			}
		}
		// Only changed coordinates are written back, leaving unmoved actors untouched.
		if (x != a.getPosX() >> 8) {
			a.setPosX(x << 8);
		}
		if (y != a.getOffsetY() >> 8) {
			a.setOffsetY(y << 8);
		}
	}

	// ==================== 地形 ====================

	/** 地面格（0）以外都挡路：墙（1）和地图外（-1）。 */
	static boolean isBlocked(int tile) {
		return tile != 0;
	}

	/** 数值为 ±1 的格：墙或地图外。 */
	static boolean isWallOrOutside(int tile) {
		return tile == 1 || tile == -1;
	}

	/** 定点坐标所在的格是否挡路。 */
	static boolean isSolidAt(int x, int y) {
		// Shifting by 12 drops the 8 fraction bits and the 4 bits of a 16-pixel tile.
		return isBlocked(Game.tileLayer.getTile(x >> 12, y >> 12));
	}

	/**
	 * 把角色移到 (x, 地面线 y)；blockSolid 时目标处挡路则只走不挡路的一个方向，两个方向都挡路时不动。
	 */
	static void placeActor(MovingActor a, int x, int y, boolean blockSolid) {
		// Tries keeping the old y, then the old x; if both half-moves land in walls the actor
		// stays put.
		if (blockSolid && isSolidAt(x, y)) {
			if (!isSolidAt(x, a.getOffsetY())) {
				y = a.getOffsetY();
			} else if (!isSolidAt(a.getPosX(), y)) {
				x = a.getPosX();
			} else {
				return;
			}
		}
		a.setPosX(x);
		a.setOffsetY(y);
	}

	// ==================== 伤害规则 ====================

	/** 命中数据：低 8 位帧、8..15 位动画、16 位格挡、17..19 攻击类型、20..23 强度、24..31 命中号。 */
	static int createMove(int frame, int anim, boolean special, int attackType, int intensity, int hitIndex) {
		// Hit index 15, intensity 1, anim 3, frame 2 packs to 252707586; a hit index of 128 or
		// more makes the result negative.
		return frame & 255 | (anim & 255) << 8 | (special ? 1 << 16 : 0) | (attackType & 7) << 17 | (intensity & 15) << 20
				| (hitIndex & 255) << 24;
	}

	/** 伤害 = 基础伤害按受击者的属性减少，至少 1。 */
	static int computeDamage(int base, int stat) {
		// Base 60 against stat 10 gives 6000 / 110 = 54; stat 0 leaves the base unchanged.
		return Math.max(1, base * 100 / (100 + stat));
	}

	/** 受击：怪物显示在 HUD 上，主角受击时屏幕抖动。 */
	static void applyDamage(MovingActor target, int amount, boolean blocking) {
		if (target == Game.physics) {
			// The hero gets effect 2 when blocking and 6 otherwise; the monster hit becomes the
			// HUD's target.
			Game.startEffect(blocking ? 2 : 6);
		} else {
			hudTarget = target;
		}
	}

	/** 格挡的一击让受击者在下一击前处于无敌标志下。 */
	static void setBlocking(MovingActor target, boolean blocking) {
		target.invincible = blocking;
	}

	/** 击退速度：攻击者朝向（dir 的 bit0）与受击者朝向不同则取反，使其离开攻击者。 */
	static int computeVelX(int vel, int dir, MovingActor target) {
		// Compares bit 0 of both facings: attacker 1 and target 0 differ, so the velocity is
		// negated.
		return ((dir ^ target.drawFlags) & 1) == 0 ? vel : -vel;
	}

	static int computeAccel(int accel, int dir, MovingActor target) {
		return computeVelX(accel, dir, target);
	}

	/** range 次中有 chance 次为真。 */
	static boolean rollChance(int range, int chance) {
		return Game.randomRange(0, range) < chance;
	}

	/** 攻击的深度区间与框（[起点, 长度, x, y, w, h]）是否碰到目标的深度区间与框。 */
	static boolean intersects(int[] hit, MovingActor target) {
		int[] band = target.getDepthBand();
		int[] box = target.getBox();
		// The target's band and box are packed into the same six-element layout as hit.
		return Game.overlapsOffset(hit, new int[] { band[0], band[1], box[0], box[1], box[2], box[3] });
	}

	/** 特殊类型的怪物出场没有等待。 */
	static boolean isSpecialSpawn(MovingActor m) {
		return Monster.isSpecialType(m.getType());
	}

	/** 怪物挥击的全局间隔：距上次不到 18 帧时为假，否则记下这一帧。 */
	boolean canSwipe() {
		// Shared by every monster through the one instance: with lastSwipe 100, frame 110 is
		// refused and frame 118 succeeds and records 118.
		if (Game.frameCount - this.lastSwipe < 18) {
			return false;
		}
		this.lastSwipe = Game.frameCount;
		return true;
	}

	static void addScore(int points, int slot, int kind) {
		score += points;
	}

	static void giveItem(int id) {
		items[id]++;
	}

	static void takeItem(int id) {
		// Counts never drop below zero.
		if (items[id] > 0) {
			items[id]--;
		}
	}

	/** 主角移到像素位置 (x, y)。 */
	static void teleport(int x, int y) {
		// Pixels become fixed point with 8 fraction bits.
		Game.physics.moveTo(x << 8, y << 8);
	}

	/** 脚本结束：本地图的触发器不再出现，HUD 与摄像机恢复。 */
	static void onScriptEnd(int id) {
		// Indexed by map number, the same index shouldSpawn receives, so the trigger is skipped on
		// later visits.
		scriptDone[getValue(currentLevel, 2)] = true;
		hudVisible = true;
		Game.scrollMode = 0;
		Game.focusActor = Game.physics;
	}

	// ==================== 特效 ====================

	/** 空闲的跟随特效，没有时为 null。 */
	static Follower acquireFollower() {
		for (int i = 0; i < followers.length; i++) {
			// Slots are created on first use; the first disabled follower is returned and stays
			// free until the caller starts it, and null comes back only when all 16 are enabled.
			if (followers[i] == null) {
				followers[i] = new Follower();
			}
			if (!followers[i].enabled) {
				return followers[i];
			}
		}
		return null;
	}

	static void releaseFollower(int handle) {
		// The handle is a registry slot; negative handles and non-follower slots are ignored.
		if (handle >= 0 && SpriteRegistry.slots[handle] instanceof Follower) {
			((Follower) SpriteRegistry.slots[handle]).onIdle();
		}
	}

	/** 怪物倒下的烟。 */
	static void addEffect(MovingActor m) {
		Follower fx = acquireFollower();
		if (fx != null) {
			fx.setup(effectSheet, 6, false, false, 100, 0);
			// The smoke starts 4096, that is 16 pixels, above the monster's position, on its
			// ground line.
			fx.start(0, -1, new int[] { m.getPosX(), m.getPosY() - 4096, m.getOffsetY() }, null, null);
		}
	}

	/** count 个火花从 owner 身上 lift 像素处按 angle 方向、speed 像素每帧飞出。 */
	static void spawnSparks(int type, int count, int anim, MovingActor owner, int angle, int speed, int lift) {
		for (int i = 0; i < count; i++) {
			Follower fx = acquireFollower();
			if (fx == null) {
				return;
			}
			// Sparks fan out 40 degrees apart; angle 0 with three sparks gives 0, 40 and 80.
			int a = angle + i * 40;
			fx.setup(effectSheet, anim, false, false, 100, 0);
			// sin and cos return 256 for 1.0, matching the 8 fraction bits, so speed * sin is
			// speed pixels per frame.
			fx.start(0, -1, new int[] { owner.getPosX(), owner.getPosY() + (lift << 8), owner.getOffsetY() }, null,
					new int[] { speed * BitUtil.sin(a), speed * BitUtil.cos(a), 0, 0 });
		}
	}

	/** 怪物倒下时掉落：一个回复球（动画 73），一半机会再掉一枚金币（74，值 10）。 */
	static void dropLoot(MovingActor m) {
		// Two drops half the time: i 0 is the health orb (73), i 1 the coin (74).
		int count = rollChance(2, 1) ? 2 : 1;
		for (int i = 0; i < count; i++) {
			Missile loot = new Missile();
			loot.setFrames(effectFrames);
			loot.setAnimation(73 + i, true, false);
			loot.init(m.getPosX() >> 8, m.getOffsetY() >> 8, Game.randomRange(0, 360), 10, 1, -24, -6, 1, i, 0);
			loot.enabled = true;
			// The registry slot is kept so the pickup can be found again.
			loot.actorIndex = SpriteRegistry.addSlot(loot);
		}
	}

	/**
	 * 怪物的飞行道具：类型的动作由 onCommand 选定；x 速度朝前（ActorSprite 按朝向镜像），
	 * 框宽高放入 bounds，groundY 为阴影所在的地面线，owner 为发射者。
	 */
	static ActorSprite spawnEffect(int type, int drawFlags, int framesSlot, int x, int y, int velX, int velY,
			int accelX, int accelY, int width, int height, int groundY, MovingActor owner) {
		ActorSprite fx = new ActorSprite();
		fx.setFrames(SceneLoader.animations[framesSlot]);
		fx.type = type;
		fx.onCommand(type);
		fx.drawFlags = drawFlags;
		fx.moveTo(x, y);
		fx.setOffsetY(groundY);
		fx.velocityX = velX;
		fx.velocityY = velY;
		fx.accelX = accelX;
		fx.accelY = accelY;
		fx.bounds[2] = width;
		fx.bounds[3] = height;
		// Stored as the target; updateEffect reads the attack power from it.
		fx.target = owner;
		fx.enabled = true;
		// Registered only after every field is set, so the first update sees a complete
		// projectile.
		fx.slot = SpriteRegistry.addSlot(fx);
		return fx;
	}

	/** 飞行道具在主角的地面线上碰到主角时，以发射者的攻击力打中他并消失。 */
	static void updateEffect(ActorSprite e) {
		MovingActor hero = Game.physics;
		// No owner, an inactive hero, or more than 12 pixels between ground lines means no hit.
		if (e.target == null || !hero.isActive() || BitUtil.abs(hero.getOffsetY() - e.getOffsetY()) > 12 << 8) {
			return;
		}
		if (Game.overlaps(e.getBox(), hero.getBox())) {
			// Damage comes from the owner's attack power, with the projectile's facing and the
			// normal knockback.
			hero.takeHit(createMove(0, e.type & 255, false, 0, 1, 15), e.target.getAttackPower(), e.drawFlags,
					KNOCKBACK[0], KNOCKBACK[1], KNOCKBACK[2], KNOCKBACK[3]);
			// Going idle right after the hit keeps one projectile from striking twice.
			e.onIdle();
		}
	}
}
