/*
 * Runs one battle round: start sets the round up, update advances it once per tick, and render
 * draws it. start picks the round's kind from mode and level and copies its spawn rates, limits
 * and backdrop from levelConfig or berserkConfig, or sets up the kind-2 duel. update reads the
 * mapped key, advances the seconds clock, ends timed states, lands attacks on the four lanes, and
 * asks checkEnd whether the round is over. The clock runs only while no message is open and the
 * scene is not paused, and resumeTimers restarts every reference time after a pause. Sprites live
 * in static arrays filled by loadSprites and loadFrames, which must run before start or render.
 * addKill, registerHit and setMorale change score, combo and morale and are not called inside this
 * class.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene
{
	/**
	 * One row per round, 14 columns: [0] kind, [1] backdrop index, [2] time limit in seconds, [3]
	 * kill target, [4..11] copied to spawnRateA..H, and [13] copied to danger. Mode 0 always reads
	 * row 0, because start forces level to 0. Mode 1 reads row level + 2, so level 3 reads row 5.
	 * Mode 1 level 8 (length - 3) becomes the duel and skips the table.
	 */
	int[][] levelConfig;
	/**
	 * Rows of {backdrop index, seconds added to the time limit, kill target}. start uses row 0.
	 * Each time checkEnd clears a stage, level moves to the next row. Moving past the last row
	 * wins the round.
	 */
	private int[][] berserkConfig;
	// remaining seconds at which the spawn intervals A and B are shortened, and by how much
	private int[][] timeSteps = new int[][] {
	{ 210, 100, 0 },
	{ 170, 100, 0 },
	{ 130, 100, 0 },
	{ 100, 100, 0 },
	{ 70, 100, 100 },
	{ 50, 100, 100 },
	{ 25, 200, 100 },
	{ 10, 200, 100 }
	    };
	/**
	 * Index of the next timeSteps row to apply, or -1 once every row has fired. start skips the
	 * rows whose time is above the limit: a 150 s limit starts at row 2 (130 s), and 240 s starts
	 * at row 0.
	 */
	private int stepIndex;

	private GameCanvas host;
	public boolean won;
	boolean messageShown;
	/**
	 * Indexed [set][animation]. Filled from /s0.bin to /s5.bin by loadSprites and shared by every
	 * scene, so code that changes an animation's frame restores it when other users depend on it.
	 */
	private static Animation[][] sprites;
	/**
	 * Source rectangles for each set. loadFrames later gives each of them the set's sheet image.
	 */
	public static Frame[][] frameSets;
	public static Image[] images = null;
	/**
	 * One frame per set that holds the sheet image and its size. It stays without an image when
	 * the sheet fails to load.
	 */
	public static Frame[] baseFrames;
	/**
	 * start places four lanes: lane 0 starts at the left edge and lane 3 at the right edge, both a
	 * quarter of topY below topY; lanes 1 and 2 start at the bottom-left and bottom-right corners.
	 */
	GameConfig[] lanes;
	Helper hero;
	private Animation panel;
	private Animation rightIcon;
	/**
	 * Index into sprites[4] of the current panel. update compares it with 5 and 6 to decide
	 * whether a finished panel falls back to 5.
	 */
	private int panelIndex;
	/**
	 * Height of the backdrop image. The hero, lanes and badges are placed relative to it.
	 */
	private int topY;
	private Image background;
	public int difficulty;
	/**
	 * The round clock. subSecMs collects the milliseconds since lastTick and turns each full 1000
	 * into one elapsed second.
	 */
	private int elapsedSec;
	private long subSecMs;
	private long lastTick;
	int mode, kind, level;
	/**
	 * Lane 0 to 3 of the current attack, or 4 for the strike on all lanes. It is read when the
	 * hero's attack animation reaches its origin frame.
	 */
	private int phase;
	/**
	 * An alert can fire once now is more than alertPeriod past this time, with alertChance percent
	 * per tick. start sets it 30 s ahead, so the first alert comes after 60 s. After an alert it
	 * is set 2 s ahead, so the next comes at least 32 s later.
	 */
	private long nextAlertTime;
	private int alertPeriod = 30000;
	private int alertChance = 30;
	/**
	 * Set when time runs out before the kill target is reached. render then fills a rectangle
	 * behind the timer and counter. The flag is cleared once the loss result is shown.
	 */
	private boolean showRed = false;
	public boolean contShown;
	/**
	 * Compared with the mapped key in mode 1. After all eight match, the raw code of the next key
	 * minus 48 picks a digit, and digits 2 to 9 restart at levels 1 to 8.
	 */
	private int[] keySequence = new int[] { 9, 9, 7, 7, 8, 8, 6, 6 };
	private int keyIndex = 0;
	/**
	 * While true, setMorale ignores every change.
	 */
	public static boolean locked = false;
	private static Image sharedImage = null;
	/**
	 * In mode 1 level 1, while flags[0] is 0, this is a random value between headLimit - 15 and
	 * headLimit - 5. In every other round it is 99999.
	 */
	int bonusTime;
	/**
	 * Largest gap in milliseconds between the last strike and a hit for registerHit to extend the
	 * combo.
	 */
	private int attackWindow = 1000;
	/**
	 * comboTier is (combo + 1) / 2, so 3 or 4 hits give tier 2. In the duel, comboScore holds the
	 * time bonus instead.
	 */
	private int combo;
	private int comboScore;
	private int comboTier;
	/**
	 * Effect animation ids for combo tiers 1 to 4, read as comboIds[comboTier - 1].
	 */
	private int[] comboIds = { 1, 2, 3, 4 };
	private Animation comboBadge;
	private int badgeFrame;
	private int badgeX;
	private int badgeY;
	/**
	 * Taken from levelConfig column 13. In mode 0 normal rounds it rises by one, up to 5, each
	 * time the score passes a penalty threshold.
	 */
	int danger;
	private boolean musicOn;
	/**
	 * Starts at 11 and moves to the next track at each danger or time milestone. playSound lets
	 * only ids 11 to 13 through while music is on.
	 */
	private int musicTrack;
	/**
	 * Elapsed seconds at one third and two thirds of the time limit. With a 150 s limit these are
	 * 50 and 100. Each is set to 0 once used, so it fires only once.
	 */
	private int warnTimeA, warnTimeB;
	private int timeLimit, headLimit;
	/**
	 * Spawn rates saved by boostLanes. update restores them when the rush ends.
	 */
	private int savedA, savedB, savedC, savedD, savedE;
	int spawnRateA, spawnRateB, spawnRateC, spawnRateD, spawnRateE, spawnRateF, spawnRateG, spawnRateH;
	private int savedF;
	/**
	 * Three hero attack animations per lane: [0] by default, [1] with a 20 % chance, and [2] when
	 * the lane already has an active sprite. Column 0 (9, 7, 8, 6) also gives the lane end points
	 * in start.
	 */
	private int[][] attackTable = { { 9, 14, 22 }, { 7, 12, 22 }, { 8, 13, 23 }, { 6, 11, 23 } };
	private long lastIdleMs, lastHitMs;
	int morale;
	int score, totalKills;
	/**
	 * In mode 0 normal rounds, passing nextPenaltyAt speeds up spawning and moves the threshold to
	 * score + penaltyStep. The constructor sets it, and start does not.
	 */
	private int nextPenaltyAt;
	private int penaltyStep;
	/**
	 * Timed states. update clears each one once now passes its end time, and closing a message
	 * pushes each end time back by the time the message was open.
	 */
	boolean slowed;
	long slowUntil;
	boolean shielded;
	long shieldUntil;
	boolean rushed;
	long rushUntil;
	private boolean warnVisible;
	private boolean blinkOn;
	private long blinkTime;
	private Animation popup;
	private int popupX, popupY;
	/**
	 * The sprites[0] animation drawn at the hero for each duel pick, indexed by pick.
	 */
	private int spriteIndex[] = { 127, 126, 125, 128 };
	/**
	 * Duel life from 0 to 100, shown in the right-hand bar. Each time it drops it is floored at 0,
	 * and 0 triggers the losing animation in checkEnd.
	 */
	private int lifeLeft;
	/**
	 * In the duel, pick is rerolled after this many ms without input. The delay shrinks by
	 * cooldownStep (200 ms) when morale lands exactly on 75, 50 or 25, so it goes 1000, 800, 600,
	 * 400.
	 */
	private int cooldownMs = 1000;
	private int cooldownStep;
	/**
	 * In the duel, after this many ms without an action the hero plays animation 18, which starts
	 * the thrown effect.
	 */
	private int idleMs = 5000;
	private int moraleDrop = 5;
	/**
	 * Subtracted from lifeLeft when a kind-18 effect finishes; attackDamage is subtracted when a
	 * kind-17 effect leaves the screen. In mode 1, start raises both with difficulty.
	 */
	private int hitDamage = 20;
	private int attackDamage = 10;
	/**
	 * Kills for each of the five types, reported in results and in statusText.
	 */
	private int[] killCounts;
	/**
	 * Duel lane 0 to 3 that must be answered. Keys 2, 4, 3 and 5 match picks 0, 1, 2 and 3.
	 */
	private int pick;
	long lastActionMs;
	private long lastCheckMs;
	/**
	 * Second Helper for effects. In the duel its kind selects the step that update runs.
	 */
	private Helper effect;
	/**
	 * Per-tick movement of a flying effect.
	 */
	private int effectDX, effectDY;
	/**
	 * True draws the effect before the hero; false draws it after the HUD.
	 */
	private boolean effectBehind;
	/**
	 * In the duel, true means input is awaited and the pick hint is drawn.
	 */
	private boolean actionReady;
	/**
	 * Holds checkEnd's result. While true the clock stops and the lanes update in their ending
	 * mode.
	 */
	private boolean paused;
	private int key;
	/**
	 * render offsets each frame for four steps, then clears shaking.
	 */
	private int shakeX = 0, shakeY = 0;
	private int shakeStep = 0;
	private boolean shaking = false;

	/**
	 * Wrapped text of the open message, or null. render draws the box whenever this is non-null.
	 */
	private Vector messageLines = null;
	private int boxY;

	private boolean messageOpen = false;
	private int boxH, boxX, pointerY;
	/**
	 * Set to one second after the strike on all lanes lands.
	 */
	long freezeUntil;
	/**
	 * Milliseconds added by each resumeTimers call, measured from lastTick.
	 */
	long playedMs;

	/**
	 * Builds the tables, the hero, the four lanes and the effect helper. Score and the first
	 * penalty threshold (500) are set only here, not in start.
	 */
	BattleScene(GameCanvas canvas) {
		this.levelConfig = new int[][] {
				// -- 0
				{ 0, 2, 0, 0, 2000, 800, 1000, 1300, 500, 2000, 5, 6000, 3000, 0 },
				// -- 1
				{ 1, 4, 0, 0, 600, 0, 0, 0, 0, 2000, 0, 0, 0, 0 },
				// -- 2
				{ 1, 0, 0, 25, 150, 0, 0, 0, 0, 1000, 0, 0, 0, 0 },
				// -- 3
				{ 0, 1, 0, 40, 1700, 1000, 800, 1500, 500, 2000, 4, 6000, 5000, 1 },
				// -- 4
				{ 1, 2, 35, 0, 300, 0, 0, 0, 0, 900, 0, 0, 0, 0 },
				// -- 5
				{ 0, 3, 80, 0, 1200, 600, 600, 600, 500, 1500, 5, 7000, 4000, 2 },
				// -- 6
				{ 0, 4, 90, 50, 1300, 500, 700, 600, 500, 2000, 6, 7000, 4000, 3 },
				// -- 7
				{ 1, 2, 35, 0, 300, 0, 0, 0, 0, 800, 0, 0, 0, 0 },
				// -- 8
				{ 0, 1, 150, 0, 1200, 500, 500, 600, 500, 2000, 6, 6000, 4000, 4 },
				// -- 9
				{ 0, 3, 240, 200, 1500, 600, 500, 500, 500, 2000, 7, 6000, 4000, 4 },
				// -- 10
				{ 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

		this.berserkConfig = new int[][] { { 0, 50, 50 }, { 1, 40, 50 }, { 2, 30, 36 },
				{ 3, 25, 32 }, { 4, 20, 28 }, { 3, 15, 25 }, { 2, 10, 20 }, { 1, 5, 50 } };
		this.host = canvas;
		this.hero = new Helper(this, null);
		this.lanes = new GameConfig[4];
		for (int i = 0; i < 4; ++i)
			this.lanes[i] = new GameConfig(this);
		this.killCounts = new int[5];
		this.effect = new Helper(this, null);
		this.score = 0;
		this.nextPenaltyAt = 500;
		this.penaltyStep = 750;
	}

	/**
	 * Resets the per-round state. It chooses the kind and loads the backdrop, limits and spawn
	 * rates. It lays out the hero and lanes below the backdrop, then opens the story (mode 1) or
	 * the brief menu (mode 0).
	 */
	public final void start(int newMode, int newLevel) {
		rushed = false;
		slowed = false;
		popup = null;
		won = false;
		paused = false;
		mode = newMode;
		level = newLevel;
		contShown = false;
		kind = 0;
		// The duel is mode 0 level 2 or mode 1 level 8 (levelConfig.length - 3).
		if (newMode == 0 && newLevel == 2 || newMode == 1 && newLevel == levelConfig.length - 3) {
			kind = 2;
		}
		lastActionMs = lastCheckMs = System.currentTimeMillis();

		if (kind == 2) {
			lifeLeft = 100;
			pick = MM.randomRange(0, 3);
			actionReady = true;
			cooldownMs = 1000;
			// 20 % of 1000, so 200 ms per morale milestone.
			cooldownStep = cooldownMs * 20 / 100;

			background = GameCanvas.loadImage("/back.pck", "back" + MM.randomRange(0, 4));

			hitDamage = 20;
			attackDamage = 10;
			if (newMode == 1) {
				switch (difficulty) {
				case 1:
					hitDamage = 25;
					attackDamage = 12;
					break;

				case 2:
					hitDamage = 30;
					attackDamage = 15;
				}
			}
		} else {
			// Mode 1 offsets the level by two rows. Mode 0 always uses row 0 and resets level to
			// 0.
			int row = newLevel;
			if (newMode == 1) {
				row += 2;
			} else {
				newLevel = level = 0;
			}
			// Drops the old backdrop and requests a collection before loading the next one.
			this.background = null;
			System.gc();
			this.kind = this.levelConfig[row][0];
			// Berserk in mode 0 takes its backdrop and limits from the first berserkConfig row
			// instead of the level row.
			if (newMode == 0 && this.kind == 1) {
				background = GameCanvas.loadImage("/back.pck",
						"back" + berserkConfig[0][0]);
				timeLimit = berserkConfig[0][1];
				headLimit = berserkConfig[0][2];
			} else {
				background = GameCanvas.loadImage("/back.pck",
						"back" + levelConfig[row][1]);
				timeLimit = levelConfig[row][2];
				headLimit = levelConfig[row][3];
			}
			spawnRateA = this.levelConfig[row][4];
			spawnRateB = levelConfig[row][5];
			spawnRateC = levelConfig[row][6];
			spawnRateD = levelConfig[row][7];
			spawnRateE = levelConfig[row][8];
			spawnRateF = levelConfig[row][9];
			spawnRateG = levelConfig[row][10];
			spawnRateH = levelConfig[row][11];
			danger = levelConfig[row][13];
			// bonusTime is set to a random point inside the kill target only for mode 1 level 1
			// while flags[0] is 0.
			if (newMode == 1 && newLevel == 1 && GameCanvas.flags[0] == 0) {
				bonusTime = MM.randomRange(headLimit - 15, headLimit - 5);
			} else {
				bonusTime = 99999;
			}
			musicOn = false;
			// Timed mode 1 normal rounds get the time-step table and two music milestones. For a
			// 90 s limit, stepIndex starts at 4 (70 s) and the milestones are 30 and 60.
			if (newMode == 1 && kind == 0 && timeLimit > 0) {
				stepIndex = 0;
				while (timeSteps[stepIndex][0] > this.timeLimit) {
					++stepIndex;
				}
				musicOn = true;
				warnTimeA = timeLimit / 3;
				warnTimeB = warnTimeA + timeLimit / 3;
			}
			if (newMode == 0 && kind == 0) {
				musicOn = true;
			}
			// A property can force music on for every non-duel round.
			if (GameCanvas.getIntProp("ONLYMUS", 0) == 1) {
				musicOn = true;
			}
			musicTrack = 11;
			// Music is dropped when track 11 is not available.
			if (musicOn && !GameCanvas.soundManager.isAvailable(musicTrack))
				musicOn = false;
		}

		// Centres the hero in the area below the backdrop. On a 176x208 screen with an 80-pixel
		// backdrop, the hero is at (88, 144), since (208 - 80) >> 1 = 64.
		topY = this.background.getHeight();
		hero.spawn(15, 0, 5);
		hero.posX = BaseCanvas.screenWidth >> 1;
		hero.posY = topY + (BaseCanvas.screenHeight - topY >> 1);
		effect.reset();

		// Each lane gets its index, a start point, and an end point at the hero's position plus
		// the origin of that lane's default attack animation (9, 7, 8, 6).
		lanes[0].reset(0, 0, topY + (topY >> 2), hero.posX
				+ sprites[0][9].originX, hero.posY + sprites[0][9].originY);
		lanes[1].reset(1, 0, BaseCanvas.screenHeight, hero.posX
				+ sprites[0][7].originX, hero.posY + sprites[0][7].originY);
		lanes[2].reset(2, BaseCanvas.screenWidth, BaseCanvas.screenHeight, hero.posX
				+ sprites[0][8].originX, hero.posY + sprites[0][8].originY);
		lanes[3].reset(3, BaseCanvas.screenWidth, topY + (topY >> 2), hero.posX
				+ sprites[0][6].originX, hero.posY + sprites[0][6].originY);

		this.selectPanel(5, false);
		rightIcon = sprites[4][4];
		rightIcon.looping = false;
		morale = 100;
		comboScore = 0;
		combo = 0;
		comboBadge = null;
		totalKills = 0;
		for (int i = 0; i < killCounts.length; ++i)
			killCounts[i] = 0;
		lastTick = lastIdleMs = System.currentTimeMillis();
		elapsedSec = 0;
		subSecMs = 0L;
		warnVisible = false;
		blinkOn = true;
		BaseCanvas.currentKey = BaseCanvas.noKeyCode();
		nextAlertTime = lastTick + alertPeriod;
		// Mode 1 shows the level's story. Mode 0 shows briefText wrapped to the screen width minus
		// 10.
		if (newMode == 1) {
			GameCanvas.updateSound(9, -1);
			host.showStory(newLevel);
		} else {
			host.showMenu(18, null, BaseCanvas.largeFont
					.wrapText(this.briefText(), BaseCanvas.screenWidth - 10), new int[] { 2 });
		}
	}

	public final void playSound(int id, int loops) {
		// while music plays, only ids 11 to 13 are passed on
		boolean muted = musicOn && (id < 11 || id > 13);
		if (!muted)
			GameCanvas.updateSound(id, loops);
	}

	/**
	 * Builds the brief from a property chosen by kind and by which of timeLimit and headLimit are
	 * set. For example, row 3 (time 0, 40 kills) gives HEADS_BRIEF with 40. It returns null when
	 * no branch matches, such as a normal mode 1 round with both limits 0.
	 */
	public final String briefText() {
		String text = null;

		switch (kind) {
		case 0: // normal
			if (mode == 1) {
				if (timeLimit > 0 && headLimit == 0) {
					text = Strings.format(host
							.getProp("TLIMIT_BRIEF"), new Object[] { new Integer(
							this.timeLimit) });
				} else if (this.timeLimit == 0 && this.headLimit > 0) {
					text = Strings.format(host
							.getProp("HEADS_BRIEF"), new Object[] { new Integer(
							headLimit) });
				} else if (this.timeLimit > 0 && this.headLimit > 0) {
					text = Strings.format(host
							.getProp("BOTH_BRIEF"), new Object[] { new Integer(
							this.timeLimit),
							new Integer(this.headLimit) });
				}
			} else {
				text = host.getProp("OVERKILL_BRIEF");
			}
			break;

		case 1: // berserk
			if (this.timeLimit > 0 && this.headLimit == 0) {
				text = Strings.format(host
						.getProp("SLTIME_BRIEF"), new Object[] { new Integer(
						this.timeLimit) });
			} else if (this.timeLimit == 0 && this.headLimit > 0) {
				text = Strings.format(host
						.getProp("HEADS_BRIEF"), new Object[] { new Integer(
						this.headLimit) });
			} else if (this.timeLimit > 0 && this.headLimit > 0) {
				if (mode == 1) {
					text = Strings.format(host
							.getProp("BOTH_BRIEF"), new Object[] { new Integer(
							this.timeLimit),
							new Integer(this.headLimit) });
				} else {
					text = Strings.format(host.getProp("BERSERK_BRIEF"),
							new Object[] { new Integer(berserkConfig[0][1]),
									new Integer(berserkConfig[0][2]),
									new Integer(berserkConfig[1][1]),
									new Integer(berserkConfig[1][2]), });
				}
			}
			break;

		case 2: // mumu
			text = host.getProp("MUMU_BRIEF");
			break;
		}

		return text;
	}

	/**
	 * Stops sound and marks the host as playing. When needed it renders the tiled backdrop once
	 * into a full-screen image, then restarts the timers.
	 */
	public final void prepareBackdrop() {
		GameCanvas.soundManager.stop();
		host.setPlaying(true);
		// Pre-renders only when the tile animation has fewer than 4 parts and the backdrop is
		// shorter than the screen. With more than 4 parts, render redraws the tiles every frame
		// instead.
		if (sprites[0][1].parts.length < 4 && background.getHeight() < BaseCanvas.screenHeight) {
			Image image = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			Graphics graphics = image.getGraphics();
			graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			drawBackdrop(graphics);
			this.background = image;
			System.gc();
		}

		resumeTimers();
	}

	/**
	 * One game tick. The alert and the clock always run. The pause keys, the non-duel flow (timed
	 * states, level-skip code, penalties, time steps, attacks, lanes) and the duel flow are then
	 * exclusive branches.
	 */
	public final void update(long now) {
		this.key = host.mapKeyCode(BaseCanvas.currentKey);
		// Fires at most once per qualifying tick, with alertChance percent. It also sets shaking,
		// so render shakes the next four frames.
		if (now - nextAlertTime > alertPeriod && MM.chance(alertChance)) {
			host.startEffect(MM.randomRange(800, 1200),
					MM.chance(50));
			nextAlertTime = now + 2000L;
			shaking = true;
		}

		if (!messageOpen && !paused)
		{
			// A tick of 1200 ms adds 1200, which turns into one second with 200 ms left over for
			// the next tick.
			subSecMs += now - lastTick;
			if (this.subSecMs > 1000L) {
				elapsedSec += 1;
				subSecMs -= 1000L;
			}
			lastTick = now;
		}

		// Keys 12 and 13 open the pause and consume the key, but not while a message is open or
		// the round is ending.
		if ((this.key == 12 || this.key == 13) && !messageOpen && !paused) {
			host.pauseGame();
			BaseCanvas.currentKey = BaseCanvas.noKeyCode();
		} else if (kind != 2) {
			// The popup shakes the screen at its origin frame and is dropped once it has no frame
			// left.
			if (popup != null) {
				if (popup.isAtFrame(popup.originZ)) {
					shaking = true;
				}
				if (!popup.hasFrame()) {
					popup = null;
				}
			}

			// Once a looping panel other than 5 or 6 runs out of frames, it falls back to panel 5.
			if (panel.looping && !panel.hasFrame()
					&& panelIndex != 5 && panelIndex != 6
					) {
				selectPanel(5, false);
			}

			if (messageOpen) {
				// a key press closes the message and shifts the running timers by the paused time
				if (BaseCanvas.currentKey != BaseCanvas.noKeyCode()) {
					host.pauseFor(100L);
					if (slowed) {
						// lastTick does not move while the message is open, so now - lastTick is
						// how long the message stayed up, and each running timer is pushed back by
						// that much.
						slowUntil += now - lastTick;
						selectPanel(6, true);
					} else {
						this.selectPanel(5, false);
					}
					if (shielded) {
						shieldUntil += now - lastTick;
					}
					if (this.rushed) {
						rushUntil += now - lastTick;
					}
					messageLines = null;
					messageOpen = false;
					effect.reset();
					System.gc();
					// Undoes the setFrozen(false) from showMessage. resumeTimers then stops the
					// open time counting as idle time.
					setFrozen(true);
					resumeTimers();
				}

				BaseCanvas.currentKey = BaseCanvas.noKeyCode();

				return;
			}

			// Each timed state ends on the first tick after its end time. Ending slow or rush sets
			// the normal panel back.
			if (slowed && now > slowUntil) {
				slowed = false;
				selectPanel(5, false);
			}

			if (shielded && now > shieldUntil) {
				shielded = false;
			}

			// Restores the rates saved by boostLanes and resets the lane speed scaling to 0.
			if (rushed && now > rushUntil) {
				spawnRateA = savedA;
				spawnRateB = this.savedB;
				spawnRateC = this.savedC;
				spawnRateD = this.savedD;
				spawnRateE = this.savedE;
				spawnRateF = this.savedF;
				for (int i = 0; i < 4; ++i) {
					lanes[i].scaleSpeeds(0);
				}

				rushed = false;
				selectPanel(5, false);
			}

			// During the last 10 s of a timed round, blinkOn toggles every 250 ms, and render
			// hides the timer while it is off.
			if (timeLimit > 0 && timeLimit - elapsedSec < 10) {
				warnVisible = true;
				if (now - this.blinkTime > 250L) {
					this.blinkOn = !this.blinkOn;
					blinkTime = now;
				}
			}

			// entering the key sequence followed by a digit jumps to another level
			if (this.mode == 1 && key != BaseCanvas.noKeyCode()) {
				// The key after a complete sequence is read either way, and the counter restarts.
				// Any key that breaks the sequence also resets it.
				if (keyIndex == keySequence.length) {
					keyIndex = 0;
					int digit = BaseCanvas.currentKey - 48;
					if (digit > 1 && digit <= 9) {
						start(this.mode, digit - 1);
						return;
					}
				} else if (keySequence[keyIndex] == key) {
					keyIndex++;
				} else {
					keyIndex = 0;
				}
			}

			// For example, a score of 520 against 500 raises danger, lowers D by 200 (floor 0) and
			// A and B by 200 (floor 200), and sets the next threshold to 1270.
			if (mode == 0 && kind == 0 && this.score > nextPenaltyAt) {
				if (danger < 5) {
					++danger;
				}

				spawnRateD = Math.max(0, spawnRateD - 200);
				spawnRateA = Math.max(200, spawnRateA - 200);
				spawnRateB = Math
						.max(200, spawnRateB - 200);

				nextPenaltyAt = this.score + penaltyStep;

				// The music steps up when danger reaches 2 or 4.
				if (danger == 2 || danger == 4) {
					++musicTrack;
					playSound(musicTrack, -1);
				}
			}

			// Fires when the remaining seconds equal the current row's time. For example, with 80
			// s and row 4, at 70 s left A and B each drop by 100. After the last row, stepIndex
			// becomes -1 and the table stops.
			if (mode == 1 && kind == 0 && timeLimit > 0 && stepIndex >= 0) {
				if (timeLimit - elapsedSec == timeSteps[stepIndex][0]) {
					spawnRateA -= timeSteps[stepIndex][1];
					spawnRateB -= timeSteps[stepIndex][2];
					++this.stepIndex;
					if (stepIndex == timeSteps.length) {
						this.stepIndex = -1;
					}
				}
				// The music steps up once at each milestone, and the milestone that fired is set
				// to 0.
				if (warnTimeA - elapsedSec == 0 || warnTimeB - elapsedSec == 0) {
					++musicTrack;
					playSound(musicTrack, -1);
					if (this.warnTimeA - elapsedSec == 0) {
						this.warnTimeA = 0;
					} else {
						warnTimeB = 0;
					}
				}
			}

			// A layer-2 effect (the combo effect) is cleared once its animation ends.
			if (effect.sprite != null && effect.layer == 2
					&& !effect.sprite.hasFrame()) {
				effect.reset();
			}

			// While the round is ending, lanes update with the ending flag and input is ignored.
			paused = checkEnd();
			if (paused) {
				for (int i = 0; i < 4; ++i) {
					lanes[i].update(now, true);
				}
				return;
			}

			// isHeroBusy is true for the idle animations 4 and 5 and the other ids it lists. Any
			// other animation means an attack is playing, and that attack is resolved here.
			if (!this.isHeroBusy()) {
				if (hero.animId != 3 && hero.animId != 2
						&& hero.animId != 26) {
					// The hit lands on the attack's origin frame. lastHitMs records it for
					// registerHit's combo window.
					if (hero.sprite.isAtFrame(hero.sprite.originZ)) {
						// phase 4 is the combo strike that hits every lane
						if (phase == 4) {
							lanes[1].activateSprite(now, true);
							lanes[3].activateSprite(now, true);
							lanes[0].activateSprite(now, true);
							lanes[2].activateSprite(now, true);
							panel.looping = true;
							spawnPopup(true);
							playSound(3, 1);
							freezeUntil = now + 1000L;
						} else {
							lanes[phase].activateSprite(now, false);
						}
						lastHitMs = now;
						// With a tier of 1 to 4 and no effect showing, the chance is (comboTier +
						// 1) << 3 percent: 16 % at tier 1 and 40 % at tier 4.
						if (comboTier > 0 && comboTier < 5
								&& this.effect.sprite == null
								&& MM.chance(comboTier + 1 << 3)) {
							effect.spawn(15, 2, comboIds[comboTier - 1]);
							effect.posX = BaseCanvas.screenWidth >> 1;
							effect.posY = topY + effect.sprite.height;
						}
					}
				}
			} else {
				// Keys 2 to 5 attack lanes 0, 2, 1 and 3. While slowed, lane 0 swaps with 2 and
				// lane 1 with 3.
				switch (this.key) {
				case 2:
					this.attack(slowed ? 2 : 0, now);
					break;

				case 3:
					this.attack(slowed ? 0 : 2, now);
					break;

				case 4:
					this.attack(slowed ? 3 : 1, now);
					break;

				case 5:
					this.attack(slowed ? 1 : 3, now);
					break;
				default:
					// With no key, an idle animation plays at a random interval of 5 to 10 s.
					if (now - lastIdleMs > MM
							.randomRange(5000, 10000)) {
						lastIdleMs = now;
						int idleAnim = remapAnim(MM.chance(50) ? 4 : 5);
						hero.spawn(15, 0, idleAnim);
					}
				}

				BaseCanvas.currentKey = BaseCanvas.noKeyCode();
			}

			// Once an animation ends, the hero goes back to the idle pose, shielded if the shield
			// is on.
			if (!hero.sprite.hasFrame() && !hero.fresh) {
				hero.spawn(15, 0, this.remapAnim(5));
			}

			for (int i = 0; i < 4; ++i) {
				lanes[i].update(now, false);
			}
		} else {
			// Duel flow. The effect kind drives a sequence: answered pick (0), thrown object (16),
			// hero's missile (17) and hand strike (18). After the effect steps come the idle
			// timeout and the key check.
			int anim = 0;
			// in this mode comboScore holds the time bonus
			if (elapsedSec > 0) {
				// For example, life 80 at 75 s gives 80000 - 15*15 - 10000*1 = 69775. The bonus
				// never goes below 500.
				comboScore = Math
						.max(500,
								lifeLeft
										* 1000
										- 15
										* (elapsedSec % 60)
										- 10000
										* (elapsedSec / 60));
			}

			switch (effect.kind) {
			// Answered pick. The hero reacts at the effect's origin frame. When the effect ends,
			// morale drops by 5, cooldown may shrink, and a new pick is drawn.
			case 0:
				if ((hero.animId == 19 || hero.animId == 20)
						&& !hero.sprite.hasFrame()) {
					hero.spawn(15, 0, 5);
				}
				if (effect.sprite.isAtFrame(effect.sprite.originZ)) {
					hero.spawn(15, 0, pick < 2 ? 19 : 20);
				}
				if (!effect.sprite.hasFrame()) {
					morale -= moraleDrop;
					morale = Math.max(0, morale);
					if (morale == 25) {
						cooldownMs -= cooldownStep;
					} else if (morale == 50) {
						cooldownMs -= cooldownStep;
					} else if (morale == 75) {
						cooldownMs -= cooldownStep;
					}

					effect.reset();
					lastActionMs = now;
					actionReady = true;
					hero.spawn(15, 0, 5);
					lastCheckMs = System.currentTimeMillis();
					pick = MM.randomRange(0, 3);
					break;
				}
				return;

			// The thrown object moves left and up while on the right half. On the left half it
			// moves left and down until it passes lane 0's end point, then lands in lane 0 as a
			// kind-16 sprite and shakes the screen.
			case 16:
				if (effect.posX <= BaseCanvas.screenWidth >> 1) {
					if (effect.posX > lanes[0].endX) {
						effect.posX -= effectDX;
						effect.posY += effectDY;
						return;
					}
					effect.reset();
					lastActionMs = now;
					lanes[0].spawn(false, 0, 16, 3, 21);
					shaking = true;
					return;
				}
				effect.posX -= effectDX;
				effect.posY -= effectDY;
				return;

			// The hero's missile moves right by its own width each tick. Once it leaves the
			// screen, attackDamage comes off lifeLeft.
			case 17:
				if (hero.animId == 10 && !hero.sprite.hasFrame()) {
					hero.spawn(15, 0, 5);
				}
				if (effect.posX < BaseCanvas.screenWidth) {
					effect.posX += effectDX;
					return;
				}
				if (hero.animId == 10) {
					hero.spawn(15, 0, 5);
				}

				rightIcon.looping = false;
				effect.reset();
				lastActionMs = now;
				actionReady = true;
				lifeLeft -= attackDamage;
				lifeLeft = Math.max(0, lifeLeft);
				break;

			// The hand strike costs hitDamage life once its animation ends.
			case 18:
				if (!effect.sprite.hasFrame()) {
					effect.reset();
					lastActionMs = now;
					actionReady = true;
					lifeLeft -= hitDamage;
					lifeLeft = Math.max(0, lifeLeft);
				} else {
					return;
				}
			}

			// While lane 0 holds the kind-16 sprite, input waits. Once that sprite rests, a hand
			// strike starts at a random lane's end point, and the sprite is cleared.
			if (lanes[0].mainSprites[0].kind == 16) {
				if (lanes[0].mainSprites[0].isAtRest()) {
					rightIcon.looping = false;
					int lane = MM.randomRange(0, 3);
					// Lanes 0 and 1 use animation 65, drawn behind the hero. Lanes 2 and 3 use 64,
					// drawn in front.
					int handAnim = lane != 0 && lane != 1 ? 64 : 65;
					effectBehind = handAnim == 65;
					effect.spawn(18, 0, handAnim);
					effect.posX = lanes[lane].endX;
					effect.posY = lanes[lane].endY;
					lanes[0].mainSprites[0].reset();
				}
				lastActionMs = now;
				return;
			}

			// When animation 18 ends, the thrown effect (kind 16) starts from the hero's origin
			// and moves half its own size each tick.
			if (hero.animId == 18) {
				if (!hero.sprite.hasFrame()) {
					selectPanel(5, false);
					rightIcon.looping = true;
					effect.spawn(16, 0, 92);
					effectBehind = false;
					effectDX = effect.sprite.width >> 1;
					effectDY = effect.sprite.height >> 1;
					effect.posX = hero.posX + hero.sprite.originX;
					effect.posY = hero.posY + hero.sprite.originY;
					hero.spawn(15, 0, 5);
				}
				return;
			}

			// At the origin frame of animation 10, the missile (kind 17) starts from the hero.
			if (hero.animId == 10) {
				if (hero.sprite.isAtFrame(hero.sprite.originZ)) {
					GameCanvas.updateSound(10, 1);
					selectPanel(5, false);
					rightIcon.looping = true;
					effect.spawn(17, 0, 42);
					effectBehind = false;
					effectDX = effect.sprite.width;
					effect.posX = hero.posX + hero.sprite.originX;
					effect.posY = hero.posY + hero.sprite.originY;
				}
				return;
			}

			paused = checkEnd();
			if (paused) {
				return;
			}

			// 1 = the key matches the hand to block, 2 = a wrong key
			int result = 0;
			// Same key-to-lane order as the attack keys in the other branch.
			switch (key) {
			case 2:
				result = pick == 0 ? 1 : 2;
				break;

			case 3:
				result = pick == 2 ? 1 : 2;
				break;

			case 4:
				result = pick == 1 ? 1 : 2;
				break;

			case 5:
				result = pick == 3 ? 1 : 2;
				break;
			}
			// Only a direction key is consumed, so other keys stay available.
			if (result > 0) {
				BaseCanvas.currentKey = BaseCanvas.noKeyCode();
			}

			switch (result) {
			// With no key, pick is rerolled after cooldownMs. After idleMs the hero throws. Past
			// half of idleMs, a random fidget may play.
			case 0:
				if (now - lastCheckMs > cooldownMs) {
					lastCheckMs = System.currentTimeMillis();
					pick = MM.randomRange(0, 3);
				}

				if (now - lastActionMs > idleMs) {
					actionReady = false;
					hero.spawn(15, 0, 18);
					selectPanel(9, true);
				}
				if (now - lastActionMs > idleMs >> 1 && MM.chance(20)) {
					hero.spawn(15, 0, MM.chance(50) ? 4 : 5);
					return;
				}
				break;

			// The answer plays at the picked lane's end point, using an alternative animation 10 %
			// of the time.
			case 1: {
				effect.posX = lanes[pick].endX;
				effect.posY = lanes[pick].endY;

				boolean alternate = MM.chance(10);
				switch (pick) {
				case 0:
					anim = alternate ? 63 : 50;
					break;
				case 1:
					anim = alternate ? 61 : 48;
					break;
				case 2:
					anim = alternate ? 62 : 49;
					break;
				case 3:
					anim = alternate ? 60 : 47;
					break;
				default:
					break;
				}
				effect.spawn(0, 0, anim);
				GameCanvas.updateSound(2, 1);
				actionReady = false;
				return;
			}

			// A wrong key plays animation 10, which launches the missile at its origin frame.
			case 2:
				hero.spawn(15, 0, 10);
				selectPanel(7, true);
				actionReady = false;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Clamps to 0..100. While shielded, only rises are accepted: morale 60 ignores 40, and 120
	 * becomes 100.
	 */
	public final void setMorale(int value) {
		if (locked)
			return;
		if (shielded && value < morale) {
			return;
		}
		morale = Math.max(0, value);
		morale = Math.min(100, morale);
	}

	public final void releaseBackground() {
		background = null;
		System.gc();
	}

	/**
	 * Restarts the idle, cooldown, action and tick references at the current time, so a pause does
	 * not count against the player. It also restarts the music track.
	 */
	public final void resumeTimers() {
		long now = System.currentTimeMillis();
		playedMs += now - lastTick;
		lastActionMs = now;
		lastCheckMs = now;
		lastIdleMs = now;
		lastTick = now;
		if (musicOn) {
			playSound(musicTrack, -1);
		}
	}

	/**
	 * Reads each set's layout from /sN.bin. The file holds a short frame count, then for each
	 * frame a short x, a short y and unsigned byte width and height. A short animation count
	 * follows, and each Animation reads its own record.
	 */
	public static void loadSprites() {
		baseFrames = new Frame[6];
		frameSets = new Frame[6][];
		sprites = new Animation[6][];

		for (int set = 0; set < 6; ++set) {
			String path = "/s" + set;

			baseFrames[set] = new Frame();

			try {
				DataInputStream in =
						new DataInputStream(
								MM.getResource(path + ".bin"));
				short frameCount = in.readShort();
				frameSets[set] = new Frame[frameCount];
				for (int i = 0; i < frameCount; ++i) {
					short srcX = in.readShort();
					short srcY = in.readShort();
					int w = in.readUnsignedByte();
					int h = in.readUnsignedByte();
					frameSets[set][i] =
							new Frame(srcX, srcY, w, h, baseFrames[set]);
				}

				short animCount = in.readShort();
				sprites[set] = new Animation[animCount];
				for (int i = 0; i < animCount; ++i) {
					sprites[set][i] =
							new Animation();
					sprites[set][i].load(set, in);
				}

				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the sheet for one set and shares its image with every frame of that set. It must run
	 * after loadSprites has created the frames.
	 */
	public static void loadFrames(int set) {
		Frame base = baseFrames[set];
		String path = "/s" + set;

		base.width = base.height = 0;
		try {
			// On failure the base stays at size 0 with no image, and the frames get none.
			base.image = Image.createImage(path + ".png");
			base.width = base.image.getWidth();
			base.height = base.image.getHeight();
		} catch (IOException e) {
			// a missing sheet leaves the set without an image
		}
		if (baseFrames[set].image == null) {
			return;
		}

		int count = frameSets[set].length;
		for (int i = 0; i < count; ++i) {
			frameSets[set][i].image = baseFrames[set].image;
		}
	}

	/**
	 * Draws in layers: backdrop, duel hint, lane 0, effect behind, hero, lanes 1, 3 and 2, HUD,
	 * effect in front, message box, popup. A shake wraps everything in a translate.
	 */
	public final void render(Graphics g) {
		// Clears the screen to black first, so the strip uncovered by the 5-pixel offset is not
		// left stale.
		if (shaking) {
			switch (shakeStep) {
			case 0:
				shakeX = 5;
				shakeY = 5;
				break;

			case 1:
				shakeX = -5;
				shakeY = 5;
				break;

			case 2:
				shakeX = -5;
				shakeY = -5;
				break;

			case 3:
				shakeX = -5;
				shakeY = 5;
			}
			g.setColor(0);
			g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			g.translate(shakeX, shakeY);
		}
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		// Tiles are redrawn live when the tile animation has more than 4 parts. Otherwise the
		// image from prepareBackdrop or start is used.
		if (sprites[0][1].parts.length > 4) {
			drawBackdrop(g);
		} else {
			g.drawImage(background, 0, 0, 20);
		}
		// Shows which lane the duel expects, drawn at the hero.
		if (kind == 2 && actionReady) {
			sprites[0][spriteIndex[pick]].draw(g,
					hero.posX, hero.posY);
		}
		lanes[0].paintSprites(g, false);
		if (effect != null && effectBehind && effect.sprite != null) {
			effect.draw(g);
		}
		hero.draw(g);
		lanes[1].paintSprites(g, true);
		lanes[3].paintSprites(g, false);
		lanes[2].paintSprites(g, true);
		if (kind == 2) {
			drawPanels(g, 0);
			drawPanels(g, 2);
			drawTimer(g, 10, 10, elapsedSec);
			if (mode == 1) {
				BaseCanvas.smallFont.drawText(g, "" + (score + comboScore), BaseCanvas.screenWidth - 10, 10, 24);
			}
		} else {
			// The centred morale bar shows in normal rounds, and in berserk only while a message
			// is open.
			if (kind != 1 || messageOpen) {
				drawPanels(g, 1);
			}
			int top = 10;
			if (BaseCanvas.screenHeight < 160) {
				top = 5;
			}
			if (showRed) {
				g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				g.setColor(16711680);
				g.fillRect(5, top - 5,
						10 + BaseCanvas.smallFont.getTextWidth("0") * 5, top
								+ 5 + BaseCanvas.smallFont.getLineHeight()
								+ BaseCanvas.smallFont.getLineHeight());
			}
			if (timeLimit > 0) {
				// the countdown blinks during the last seconds
				if (!warnVisible || warnVisible && blinkOn) {
					drawTimer(g, 10, top,
							timeLimit - elapsedSec);
				}
			} else {
				drawTimer(g, 10, top, elapsedSec);
			}
			// With a kill target the counter counts down the kills left, clamped at 0. Otherwise
			// it counts kills.
			if (headLimit > 0) {
				drawNumber(g, 10, top + 5 + BaseCanvas.smallFont.getLineHeight(), headLimit - totalKills);
			} else {
				drawNumber(g, 10, top + 5 + BaseCanvas.smallFont.getLineHeight(), totalKills);
			}
			BaseCanvas.smallFont.drawText(g, "" + score, BaseCanvas.screenWidth - 10, top, 24);
			// Shown from tier 2, for example 120x3 for comboScore 120 at tier 3.
			if (comboTier > 1) {
				BaseCanvas.smallFont.drawText(g, "" + comboScore + "x" + comboTier, BaseCanvas.screenWidth - 10, top
						+ 5 + BaseCanvas.smallFont.getLineHeight(), 24);
			}
			if (comboBadge != null) {
				// sprites[4] is shared, so the badge's frame is stored here. A draw that leaves
				// frame 0 does not overwrite badgeFrame, and the next render sets the frame back.
				comboBadge.frame = badgeFrame;
				comboBadge.draw(g, badgeX, badgeY);
				if (comboBadge.frame != 0) {
					badgeFrame = comboBadge.frame;
				}
			}
		}

		if (effect != null && !effectBehind && effect.sprite != null) {
			effect.draw(g);
		}

		// Rounded box across the screen with a triangle pointer at boxX. Each line is centred with
		// anchor 17 (top, horizontal centre).
		if (messageLines != null) {
			int borderColor = 7750938;
			int fillColor = 14394996;
			g.setColor(fillColor);
			g.fillRoundRect(3, boxY, BaseCanvas.screenWidth - 6, boxH, 10, 10);
			g.setColor(borderColor);
			g.drawRoundRect(3, boxY, BaseCanvas.screenWidth - 6, boxH, 10, 10);
			g.setColor(fillColor);
			g.fillTriangle(boxX, pointerY, boxX, boxY + boxH - 1, boxX + 10, boxY
					+ boxH - 1);
			g.setColor(borderColor);
			g.drawLine(boxX, pointerY, boxX, boxY + boxH);
			g.drawLine(boxX, pointerY, boxX + 10, boxY + boxH);
			int lineY = boxY + 2;

			for (int i = 0; i < messageLines.size(); ++i) {
				BaseCanvas.largeFont.drawText(g, (String) messageLines.elementAt(i), BaseCanvas.screenWidth >> 1, lineY, 17);
				lineY += BaseCanvas.largeFont.getLineHeight();
			}
		}

		if (popup != null) {
			popup.draw(g, popupX, popupY);
		}

		// Undoes the offset. After the fourth step the shake stops and the step resets.
		if (shaking) {
			g.translate(-shakeX, -shakeY);
			shakeStep++;
			if (shakeStep > 3) {
				shakeStep = 0;
				shaking = false;
			}

		}
	}

	/**
	 * Draws the ground row at topY across the width, then a grid of tiles from below it to the
	 * screen bottom.
	 */
	private void drawBackdrop(Graphics g) {
		g.drawImage(background, 0, 0, 20);
		// every copy of a tile is drawn from the same frame; the animation advances once per pass
		Animation ground = sprites[0][0];
		// For example, a 176-pixel screen with 32-pixel ground copies draws six copies at x 0, 32,
		// ... 160.
		int groundW = ground.width;
		int groundFrame = ground.frame;

		for (int x = 0; x < BaseCanvas.screenWidth; x += groundW) {
			ground.draw(g, x, topY);
			ground.frame = groundFrame;
		}

		ground.frame = ground.nextFrame(groundFrame);
		int startY = topY + ground.height;
		Animation tile = sprites[0][1];
		int tileW = tile.width;
		int tileH = tile.height;
		int tileFrame = tile.frame;

		for (int x = 0; x < BaseCanvas.screenWidth; x += tileW) {
			for (int y = startY; y < BaseCanvas.screenHeight;
					y += tileH) {
				tile.draw(g, x, y);
				tile.frame = tileFrame;
			}
		}

		tile.frame = tile.nextFrame(tileFrame);
	}

	/**
	 * Formats as m:ss with seconds clamped at 0, so 75 gives 1:15 and 65 gives 1:05. The text is
	 * drawn at x 10, top-left.
	 */
	private static void drawTimer(Graphics g, int x, int y, long seconds) {
		if (seconds < 0L) {
			seconds = 0L;
		}

		String text =
				new StringBuffer().append(seconds / 60L).append(seconds % 60L < 10L ? ":0" : ":").append(seconds % 60L).toString();
		BaseCanvas.smallFont.drawText(g, text, 10, y, 20);
	}

	/**
	 * Draws icon sprites[0][46] at frame 0, with its top-left corner at (10, y), then the value to
	 * its right with negatives shown as 0. The icon's shared frame is restored.
	 */
	private static void drawNumber(Graphics g, int x, int y, int value) {
		Animation icon = sprites[0][46];
		int savedFrame = icon.frame;

		icon.setFrame(0, 0);
		icon.draw(g, 10 + (icon.width >> 1), y
				+ (icon.height >> 1));

		icon.frame = savedFrame;
		if (value < 0) {
			value = 0;
		}

		BaseCanvas.smallFont.drawText(g, "" + value, 10 + icon.width, y,
				20);
	}

	/**
	 * Rush forces panel 10 and slow forces panel 6. Slow is checked last, so it wins when both
	 * hold. The panel restarts at frame 0.
	 */
	public final void selectPanel(int index, boolean looping) {
		if (rushed) {
			index = 10;
		}

		if (slowed) {
			index = 6;
		}

		Animation anim = sprites[4][index];
		panel = anim;
		anim.looping = looping;
		panelIndex = index;
		anim.setFrame(0, 0);
	}

	private void drawPanels(Graphics g, int type) { // type: 0 = left morale bar, 1 = centered morale bar, 2 = right life bar

		// Bars 0 and 1 show morale; bar 2 shows lifeLeft.
		int pct = type < 2 ? morale : lifeLeft;
		Animation anim = null;
		int border = type == 1 ? 2 : 0;

		Animation frame = sprites[4][border];
		int y = BaseCanvas.screenHeight - frame.height;
		int x = 0;
		switch (type) {
		case 0:
			anim = this.panel;
			x = 0;
			break;
		case 1:
			anim = this.panel;
			// Centres the frame, correcting by the panel's minX.
			int left = (BaseCanvas.screenWidth - frame.width >> 1);
			x = left - anim.minX;
			break;
		case 2:
			x = BaseCanvas.screenWidth;
			anim = this.rightIcon;
		default:
			break;
		}

		if (anim != null) {
			anim.draw(g, x, y);
		}

		// The right bar's icon sits at the screen edge, and its frame is placed one frame width to
		// the left of it.
		if (type == 2) {
			x -= frame.width;
		}

		frame.draw(g, x, y);

		int bar = type == 1 ? 3 : 1;
		Animation barAnim = sprites[4][bar];
		int sx = x + barAnim.minX;
		int sy = y + barAnim.minY;

		Frame barFrame;
		// The bar image is the third entry of the bar animation's first part, with the top bit of
		// the index cleared by & 0x7fff.
		if (barAnim.parts[0].length <= 2) {
			barFrame = null;
		} else {
			short part = barAnim.parts[0][2];
			barFrame = frameSets[barAnim.layer][part & 0x7fff];
		}
		// the bar is clipped to the percentage; the right bar empties towards the right
		if (type == 2) {
			// For a 60-pixel bar at 40 %, the left bars show the first 24 pixels, and the right
			// bar shows from 36 pixels in.
			g.setClip(sx + barFrame.width * (100 - pct) / 100, sy,
					barFrame.width, barFrame.height);
		} else {
			g.setClip(sx, sy, barFrame.width * pct
					/ 100, barFrame.height);
		}
		barFrame.draw(g, sx, sy, 0);

		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	/**
	 * In mode 1, difficulty 1 scales points by 1.5 and difficulty 2 doubles them, so 10 becomes 15
	 * or 20 before being added.
	 */
	public final void addKill(int type, int points) {
		++killCounts[type];
		++totalKills;
		if (mode == 1) {
			switch (difficulty) {
			case 1:
				points += points >> 1;
				break;

			case 2:
				points += points;
				break;
			}
		}
		score += points;
	}

	public static Animation spriteAt(int set, int index) {
		return sprites[set][index];
	}

	/**
	 * Returns true while the round is ending or a result or continue menu is up. It also starts
	 * the closing animations (hero 40 or 21, effect 57) whose end a later call turns into a
	 * result.
	 */
	private boolean checkEnd() {
		// Morale 0 starts animation 40 and returns false. Later calls then reach the animation-40
		// branches below.
		if (morale == 0 && hero.animId != 40) {
			// When the continue property is set and contShown is false, the continue menu is shown
			// before the hero's animation 40 is started.
			if (GameCanvas.getIntProp("CONTL_SMS_NUM", -1) != -1 && !contShown) {
				host.showMenu(30,
						null,
						BaseCanvas.largeFont.wrapText(
								Strings.format(
										host.getProp("CONTL_DENIED")
												+ "$"
												+ host.getProp("CONT_BUY_SMS"),
										new Object[] { host
												.getProp("CONTL_SMS_PR") }),
								BaseCanvas.screenWidth - 10),
						new int[] { 2, 6 });
				return true;
			}
			actionReady = false;
			hero.spawn(15, 0, 40);
			selectPanel(8, true);
			if (kind == 2) {
				GameCanvas.updateSound(4, 1);
			} else {
				GameCanvas.updateSound(5, 1);
			}
			return false;
		}

		// Duel: hero animation 40 ends as a win, effect 57 as a loss, and life 0 starts effect 57.
		if (kind == 2) {
			if (hero.animId == 40) {
				if (!hero.sprite.hasFrame()) {
					showResult("WIN_MUMU", new Object[] { new Integer(this.elapsedSec) });
					if (mode == 1) {
						score += comboScore;
					} else {
						// In mode 0 the result is stored as minus the seconds, so a faster duel
						// scores higher.
						score = -elapsedSec;
					}
					if (mode == 1) {
						won = true;
						GameCanvas.flags[5] = 0;
						GameCanvas.flags[3] = 1;
						GameCanvas.flags[4] = 9;
						for (int i = 8; i <= 17; ++i) {
							GameCanvas.flags[i] = 0;
						}
						host.saveProgress();
					}
					GameCanvas.updateSound(8, 1);
				}
				return true;
			}
			// Loss: mode 1 keeps the time bonus and takes one from flags[6], floored at 0. Mode 0
			// scores 0.
			if (effect.animId == 57) {
				if (!effect.sprite.hasFrame()) {
					if (mode == 1) {
						score += this.comboScore;
						GameCanvas.flags[6] = Math.max(0,
								GameCanvas.flags[6] - 1);
						host.saveProgress();
					} else {
						score = 0;
					}

					showResult("LOSE_MUMU", new Object[0]);
				}
				return true;
			}
			// Zero life plays effect 57 at lane 2's end point. It ends the round once that
			// animation finishes.
			if (lifeLeft == 0) {
				actionReady = false;
				effect.spawn(19, 0, 57);
				effect.posX = lanes[2].endX;
				effect.posY = lanes[2].endY;
				selectPanel(7, true);
				GameCanvas.updateSound(5, 1);

				return true;
			}
		} else {
			if (mode == 0) {
				switch (kind) {
				case 0:
					if (hero.animId == 40) {
						if (!hero.sprite.hasFrame()) {
							resetCombo();
							showResult(
									"GER_DIE", new Object[] { new Integer(killCounts[0]),
											new Integer(killCounts[1]),
											new Integer(killCounts[2]),
											new Integer(killCounts[3]),
											new Integer(killCounts[4]) });
						}
						return true;
					}
					break;

				// Berserk stage: running past the limit loses, and reaching the target in time
				// moves to the next berserkConfig row.
				case 1:
					if (elapsedSec > this.timeLimit) {
						GameCanvas.updateSound(5, 1);

						resetCombo();
						if (killCounts[0] == 0) {
							showResult("SL_LOSE0", new Object[0]);
						} else {
							showResult(
									"SL_LOSE1", new Object[] { new Integer(this.killCounts[0]) });
						}
						return true;
					}
					if (totalKills >= headLimit && elapsedSec < timeLimit) {
						GameCanvas.updateSound(4, 1);

						++level;
						resetCombo();
						if (level == berserkConfig.length) {
							showResult("SL_WIN1", new Object[] { new Integer(this.killCounts[0]) });
							return true;
						}

						lastTick = System.currentTimeMillis();

						// With live tiles the new backdrop replaces the image. Otherwise it is
						// drawn into the current backdrop image.
						if (sprites[0][1].parts.length > 4) {
							background = GameCanvas.loadImage("/back.pck",
									"back" + berserkConfig[level][0]);
						} else {
							Image image = GameCanvas.loadImage("/back.pck", "back" + berserkConfig[level][0]);
							Graphics graphics = background.getGraphics();
							graphics.drawImage(image, 0, 0, 20);
							System.gc();
						}

						// Unused seconds carry over. For example, 50 s with the stage cleared at
						// 40 s plus 40 for the next row gives a 50 s limit.
						timeLimit = timeLimit - elapsedSec
								+ berserkConfig[level][1];
						headLimit = berserkConfig[level][2];
						totalKills = 0;
						elapsedSec = 0;
						subSecMs = 0L;
						blinkOn = true;
						return true;
					}
				}
			} else {
				// Mode 1: when animation 40 ends the round is lost, when 21 ends it is won. The
				// win raises level and the saved level flags.
				if (hero.animId == 40) {
					if (!hero.sprite.hasFrame()) {
						host.pauseFor(2000L);
						resetCombo();
						showResult(
								morale == 0 ? "GER_DIE" : "GER_LOSE", new Object[] {
										new Integer(killCounts[0]),
										new Integer(killCounts[1]),
										new Integer(killCounts[2]),
										new Integer(killCounts[3]),
										new Integer(killCounts[4]) });
						showRed = false;
						GameCanvas.flags[6] = Math.max(0,
								GameCanvas.flags[6] - 1);
						if (level == 1) {
							GameCanvas.flags[0] = 1;
						}
						host.saveProgress();
					}
					return true;
				}
				if (hero.animId == 21) {
					if (!hero.sprite.hasFrame()) {
						host.pauseFor(2000L);
						resetCombo();
						showResult("GER_WIN", new Object[] { new Integer(killCounts[0]),
								new Integer(killCounts[1]),
								new Integer(killCounts[2]),
								new Integer(killCounts[3]),
								new Integer(killCounts[4]) });
						messageShown = true;
						if (level == 1) {
							GameCanvas.flags[1] = 1;
						}
						if (level == 4) {
							GameCanvas.flags[2] = 1;
						}
						++level;
						GameCanvas.flags[5] = this.level;
						if (GameCanvas.flags[4] < this.level) {
							++GameCanvas.flags[4];
						}
						host.saveProgress();
					}
					return true;
				}
				// 1 = time ran out before enough kills, 2 = goal reached
				int outcome = 0;
				// With both limits, the target wins even after time ran out, because it is checked
				// second. With only a time limit, surviving past it wins. For example, 80 s and 90
				// kills with 70 kills at 81 s loses.
				if (timeLimit > 0 && headLimit > 0) {
					if (elapsedSec > timeLimit && totalKills < headLimit) {
						outcome = 1;
					}

					if (totalKills >= headLimit) {
						outcome = 2;
					}

				} else if (headLimit > 0 && totalKills >= headLimit) {
					outcome = 2;
				} else if (timeLimit > 0 && elapsedSec > timeLimit) {
					outcome = 2;
				}

				switch (outcome) {
				case 1:
					GameCanvas.updateSound(5, 1);
					hero.spawn(15, 0, 40);
					showRed = true;
					break;

				case 2:
					GameCanvas.updateSound(4, 1);

					hero.spawn(15, 0, 21);
				}
			}
		}

		return false;
	}

	/**
	 * Shows the formatted property text in a wrapped result menu and clears messageShown.
	 */
	private void showResult(String propKey, Object[] args) {
		String text = Strings.format(host.getProp(propKey), args);
		host.showMenu(7, null, BaseCanvas.largeFont.wrapText(text, BaseCanvas.screenWidth - 10),
				new int[] { 2 });
		messageShown = false;
	}

	/**
	 * Needs the set-5 sheet. The popup is variant 0 or 1 at 50 % each, at a random x within the
	 * first three quarters of the width.
	 */
	public final void spawnPopup(boolean unused) {
		if (baseFrames[5].image == null) {
			return;
		}

		int variant = 0;

		if (MM.chance(50))
		{
			variant = 1;
		}

		popup = sprites[5][variant];
		popupX = MM.randomRange(0, BaseCanvas.screenWidth
				- (BaseCanvas.screenWidth >> 2));

		// Variant 0 appears between lane 0's and lane 2's end heights. Variant 1 appears just
		// below the screen bottom, up to a quarter of its height.
		if (variant == 0) {
			popupY = MM.randomRange(lanes[0].endY,
					lanes[2].endY);
			return;
		}
		popupY = MM.randomRange(BaseCanvas.screenHeight, BaseCanvas.screenHeight
				+ (popup.height >> 2));
	}

	/**
	 * True for the idle animations 4 and 5, their shielded forms 29 and 28, and 15, 16, 38, 39, 19
	 * and 20. update treats true as ready for input.
	 */
	protected final boolean isHeroBusy() {
		switch (this.hero.animId) {
		case 4:
		case 5:
		case 15:
		case 16:
		case 19:
		case 20:
		case 28:
		case 29:
		case 38:
		case 39:
			return true;
		default:
			return false;
		}
	}

	// maps an animation to its shielded variant while the shield is active
	public final int remapAnim(int anim) {
		if (!shielded) {
			return anim;
		}

		// For example, attack 9 becomes 33 and 17 becomes 27. Ids not listed, such as 10 or 18,
		// pass through unchanged.
		switch (anim) {
		case 4:
			return 29;

		case 5:
			return 28;

		case 6:
			return 30;

		case 7:
			return 31;

		case 8:
			return 32;

		case 9:
			return 33;

		case 11:
			return 34;

		case 12:
			return 35;

		case 13:
			return 36;

		case 14:
			return 37;

		case 15:
			return 38;

		case 16:
			return 39;

		case 17:
			return 27;

		case 22:
			return 24;

		case 23:
			return 25;

		default:
			return anim;
		}
	}

	/**
	 * Starts the hero's attack toward a lane and records it in phase. The hit itself lands later
	 * in update, at the animation's origin frame.
	 */
	private void attack(int lane, long now) {
		int anim = 0;
		boolean special = false;
		// a combo of more than 8 hits triggers the strike on all lanes
		if (combo > 8) {
			anim = remapAnim(17);
			phase = 4;
			special = true;
			resetCombo();
		}
		if (!special) {
			int base;
			// A lane that already has an active sprite always gets column 2 of attackTable.
			if (lanes[lane].anyActive()) {
				base = attackTable[lane][2];
			} else if (MM.chance(20)) {
				base = attackTable[lane][1];
			} else {
				base = attackTable[lane][0];
			}
			anim = remapAnim(base);
			phase = lane;
		}

		playSound(10, 1);

		hero.spawn(15, 0, anim);

		this.lastIdleMs = now;
	}

	/**
	 * Adds to the combo when the hit comes within attackWindow ms of the last strike, otherwise
	 * banks it. Hits from the strike on all lanes are ignored.
	 */
	public final void registerHit(long now, int points) {
		if (phase == 4)
			return;
		// In mode 1, difficulty scales points the same way as in addKill.
		if (now - this.lastHitMs <= this.attackWindow) {
			this.combo++;
			if (mode == 1) {
				switch (difficulty) {
				case 1:
					points += points >> 1;
					break;
				case 2:
					points += points;
				}
			}
			comboScore += points;
			// Combo 3 or 4 gives tier 2 and badge 12, combo 5 or 6 gives tier 3 and badge 13, and
			// combo 7 or 8 gives tier 4 and badge 14.
			comboTier = (combo + 1) / 2;
			int badgeIndex = -1;
			switch (comboTier) {
			case 2:
				badgeIndex = 12;
				break;
			case 3:
				badgeIndex = 13;
				break;
			case 4:
				badgeIndex = 14;
				break;
			}
			if (badgeIndex == -1)
				return;
			Animation badge = sprites[4][badgeIndex];
			// A badge restarts from frame 0 only when the tier's badge changes.
			if (badge == comboBadge)
				return;
			comboBadge = badge;
			badgeFrame = 0;
			badgeX = (BaseCanvas.screenWidth >> 1);
			badgeY = topY;

		} else
			resetCombo();
	}

	/**
	 * Combos above 2 add comboScore times (tier - 1) to score. For example, combo 4 with 200
	 * points at tier 2 adds 200.
	 */
	public final void resetCombo() {
		if (combo > 2) {
			this.score = this.score - this.comboScore + this.comboScore * this.comboTier;
		}
		this.combo = 0;
		comboScore = 0;
		comboTier = 0;
		comboBadge = null;
	}

	/**
	 * Saves rates A to F, raises A to D by half (1300 becomes 1950), halves E and F, and slows
	 * every lane by 50. update restores the saved rates once the rush ends.
	 */
	public final void boostLanes(int amount) {
		savedA = spawnRateA;
		savedB = spawnRateB;
		savedC = spawnRateC;
		savedD = spawnRateD;
		savedE = spawnRateE;
		savedF = spawnRateF;

		// Integer division rounds the half down, so 1201 becomes 1801.
		spawnRateA += spawnRateA * 50 / 100;
		spawnRateB += spawnRateB * 50 / 100;
		spawnRateC += spawnRateC * 50 / 100;
		spawnRateD += spawnRateD * 50 / 100;
		spawnRateE -= spawnRateE * 50 / 100;
		spawnRateF = spawnRateF * 50 / 100;

		for (int i = 0; i < 4;
				++i) {
			lanes[i].scaleSpeeds(-50);
		}

	}

	/**
	 * Passes one flag to the hero's looping and to each lane's setPaused. showMessage passes
	 * false, and closing the message passes true.
	 */
	private void setFrozen(boolean animating) {
		hero.sprite.looping = animating;
		for (int i = 0; i < 4;
				++i) {
			lanes[i].setPaused(animating);
		}

	}

	/**
	 * Opens a speech box above speaker sprite sprites[4][5]. The box is sized from the wrapped
	 * lines, and its pointer starts at boxX. It stops the animations and the clock until a key
	 * closes it.
	 */
	public final void showMessage(String key) {
		this.selectPanel(5, true);
		Animation speaker =
				sprites[4][5];
		messageOpen = true;
		messageLines =
				BaseCanvas.largeFont.wrapText(host.getProp(key), BaseCanvas.screenWidth - 10);
		// For example, 3 lines of 14 pixels give a 46-pixel box. Its bottom sits half the
		// speaker's height above pointerY, and the pointer tip is then raised a quarter of that
		// height.
		boxH = messageLines.size()
				* BaseCanvas.largeFont.getLineHeight() + 4;
		boxX = (BaseCanvas.screenWidth - speaker.width >> 1) + speaker.originX
				+ 15;
		pointerY = BaseCanvas.screenHeight + speaker.originY;
		boxY = pointerY - speaker.height / 2 - boxH;
		pointerY -= speaker.height / 4;
		setFrozen(false);
		host.saveProgress();
	}

	// maps a touch point relative to the hero to a numpad key code (50 up, 52 left, 54 right, 56 down)
	public final int dirKey(int x, int y) {
		int dx = x - this.hero.posX;
		int dy = y - this.hero.posY;
		// A tap at or above topY maps to the top key, and a tap while a message is open maps to 53
		// so it closes the message.
		if (y <= this.topY) {
			return BaseCanvas.topKey();
		}
		if (messageOpen)
		{
			return 53;
		}
		int dir;
		// Outside the duel the split is uneven. For example, a tap at dx -30 and dy -20 gives 15 >
		// 20 false, so up-left leans to 50. Below and to the right, |dx| must be more than four
		// times |dy| to give 54.
		if (kind != 2) {
			if (dy < 0) {
				if (dx < 0) {
					if (Math.abs(dx) / 2 > Math
							.abs(dy)) {
						dir = 52;
					} else
						dir = 50;
				} else if (Math.abs(dx) << 2 > Math
						.abs(dy)) {
					dir = 54;
				} else
					dir = 50;
			} else if (dx < 0) {
				if (Math.abs(dx) > Math
						.abs(dy)) {
					dir = 52;
				} else
					dir = 56;
			} else if (Math.abs(dx) / 4 > Math
					.abs(dy)) {
				dir = 54;
			} else {
				dir = 56;
			}
		} else {
			// The duel splits plainly along the diagonals.
			if (dy < 0) {
				if (dx < 0) {
					if (Math.abs(dx) > Math
							.abs(dy)) {
						dir = 52;
					} else
						dir = 50;
				} else if (Math.abs(dx) > Math
						.abs(dy)) {
					dir = 54;
				} else {
					dir = 50;
				}
			} else if (dx < 0) {
				if (Math.abs(dx) > Math
						.abs(dy)) {
					dir = 52;
				} else {
					dir = 56;
				}
			} else if (Math.abs(dx) > Math
					.abs(dy)) {
				dir = 54;
			} else {
				dir = 56;
			}
		}

		return dir;
	}

	/**
	 * For example, t95m3i0g2f1k4 for 95 s and kill counts 3, 0, 2, 1 and 4.
	 */
	public final String statusText() {
		return new StringBuffer("t").append(elapsedSec).append("m").append(killCounts[0])
				.append("i").append(killCounts[1]).append("g").append(killCounts[2]).append("f")
				.append(killCounts[3]).append("k").append(killCounts[4]).toString();
	}

	/**
	 * Spawns in lane 0 while its activeCount is set to 0, then restores the count and activates
	 * the main sprite at the current time.
	 */
	public final void refreshLane() {
		int saved = this.lanes[0].activeCount;
		this.lanes[0].activeCount = 0;
		this.lanes[0].spawn(false, 1, 10, 3,
				15);
		this.lanes[0].activeCount = saved;
		this.lanes[0].mainSprites[0].activate(
				System.currentTimeMillis(), true, false);
	}
}
