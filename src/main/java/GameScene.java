/*
 * Runs a game session as numbered states held in sceneState, among them staged loading (0), the
 * level menu (2), the results board (4), the countdown box before play (5), play (6), the closing
 * box after a run (7) and level progression (8). The host passes elapsed milliseconds to tick, key
 * events to onKey and a Graphics to paint. tick commits a state queued by setNext before any other
 * logic, so most changes take effect one call later. enterSection starts loading: while sceneState
 * is 0, each tick runs one numbered step of runSection until stepLimit + 1 steps are done, and the
 * section number then becomes the next state. Static layer arrays hold positioned text and sprite
 * rows that the results board and the target label shown in play both use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {

	/**
	 * When non-null this box is painted over every state, and tick only updates or dismisses it
	 * until it is gone.
	 */
	public static MenuScreen popup = null;
	private static GameScreen game = null;
	/**
	 * While true, tick returns 0 at once. The pause key in play and halt set it; resume, retry and
	 * start clear it.
	 */
	public boolean halted = false;
	public static boolean pendingReset = false;
	/**
	 * Bit mask of held keys built by onKey from the bits 1, 2, 4, 8, 16 and 32. Bit 16 (0x10) is
	 * tested as a confirm key throughout tick, and reset clears the whole mask.
	 */
	public int keyState;
	public int score;

	public static String scoreText;
	public int shift;
	// Current mode
	public static int gameMode;

	// Game state machine byte member
	public byte phase;

	/**
	 * Code of the last key event of type 3, or -1 when none is pending. reset puts it back to -1
	 * after input is handled.
	 */
	private int keyCode = -1;
	/**
	 * Active scene state. -1 means none, and 0 means a loading step runs on each tick.
	 */
	public static int sceneState = -1;
	public int prevState = -1;

	/**
	 * State requested by setNext, or -1 when nothing is queued. tick commits it before running any
	 * other logic.
	 */
	private int nextState = -1;

	public MenuScreen menu;
	public int slot;
	public static String title = "";
	private int selectedIndex = -1;
	private int selectedCount = -1;
	private static int scoreX = 0;
	private static int scoreY = 0;

	private int rowIndex = -1;
	private int colIndex = -1;
	public static final int MAX_LEVELS = 10;
	public static int level;
	public static int bonusCount = 0;
	public static final byte[] digits = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private String message;
	public boolean finalStage = false;
	public boolean idle = false;
	public boolean[] unlocked;
	public boolean[] cleared;
	/**
	 * Milliseconds received by tick that no 50 ms logic step has used yet.
	 */
	private int tickAccum;
	/**
	 * Stage data ids, one per level, loaded in mode 0 through digits[level].
	 */
	private static final int[] levelDataIds = new int[] { 65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545,
			65546 };
	private static final int[] tutorialDataIds = new int[] { 65547, 65548, 65549, 65550, 65551, 65552, 65553 };
	private static final int[] textIds = new int[] { 178, 179, 180, 181, 182, 183, 184, 185, 186, 187 };
	public static final int[] levelIds = new int[] { 135, 136, 137, 138, 139 };

	public boolean dirty;
	public boolean pendingClose;
	private boolean redraw;
	public ShadowedText font;
	private ShadowedText smallFont;
	/**
	 * Loading step about to run, compared against the last step number. drawProgress turns their
	 * ratio into a percentage.
	 */
	private int stepCount;
	private int stepLimit;
	private int stage;
	private boolean blocked;
	private String[] labelTexts;
	private int labelCount;
	private ShadowedText hintFont;
	private String hintText;
	public int width;
	public int halfWidth;
	public int height;
	public int halfHeight;
	private Runner player;
	private Runner partner;
	private Runner rival;
	private Image tileImage;
	private static Image shadowImage;
	public int camX;
	public int camY;
	private int lastCamX;
	public static int spawnOffset;
	private static int scrollPos;
	private static int tileColumns;
	private static int tileRemainder;
	private static int horizonY;
	private static int groundY;
	private SpriteAnimation warningAnim;
	/**
	 * When index 0 is set, drawHud draws warningAnim over the player. setupSection(0) allocates
	 * the array.
	 */
	public boolean[] incomingWarning;
	private static int barY;
	private static int barWidth;
	private static int knobWidth;
	private int barHeight;
	private int spawnTicks = 0;
	public static ShadowedText hudFont;
	private static int digitWidth;
	private static int lineH;
	private static int randomValue = 0;
	/**
	 * Starting position in randomState, taken from bits 8 to 11 of the clock, so it lies in 0 to
	 * 15.
	 */
	private static int randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
	private static int[] randomState = new int[] { 440777937, 1385877358, -210086711, 541049956, 838251821 };
	private int slideOffset;
	private int menuSel;
	private String[] menuLabels;
	private int boxY;
	private int targetState;
	private int delayTimer;
	private int labelX;
	private int labelIndex;
	private int boxHeight;
	public static ShadowedText[] fonts;
	public static String[] texts;
	private static SpriteAnimation[] anims;
	private static int[] slotIds;
	private static int[] layerSizes;
	private static int layerCount;
	private static int[] layerTypes;
	private static int[] layerRefs;
	private static int[] layerTextIdx;
	private static int[] layerX;
	public static int[] layerY;
	public static int[][][] layerFrames;
	private static int[] layerFrameCount;
	private static boolean[] layerVisible;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	public static final byte TUTORIAL_STEP_A = 5;
	public static final byte TUTORIAL_STEP_B = 6;
	public static final int TUTORIAL_FLAG_COUNT = 6;
	private static int[] tutorialTextIds = new int[] { 158, 159, 160, 161, 163, 164, 165, 166 };
	public static final boolean[] unlockFlags = new boolean[] { false, false, false, true, false, true, true, false };
	public static final byte[] tutorialMap = new byte[] { 0, 0, 0, 1, 2, 3, 5, 6 };
	public static final byte[] tutorialSteps = new byte[] { 0, 3, 0, TUTORIAL_STEP_A, 0, TUTORIAL_STEP_B, 0 };
	public static boolean skipTutorial = false;
	public static boolean tutorialDone = false;
	// Tutorial progression state
	public static int tutorialStep;
	public static boolean inputLocked;
	public static boolean[] visited;
	private static final int[] tutorialLineIds = new int[] { 429, 430, 431, 432, 433, 441 };
	/**
	 * Medal thresholds: row r holds, for each level column, the points needed for medal r. Row 0
	 * also fills the pre-play target text, and row 3 caps the score counted on the results board.
	 */
	private static final int[][] scoreTable = new int[][] {
			{ 800, 1400, 1600, 2000, 2200, 2300, 2500, 2700, 2800, 2900 },
			{ 1200, 1600, 1850, 2100, 2300, 2400, 2600, 2800, 2900, 3000 },
			{ 1600, 1850, 2050, 2250, 2450, 2550, 2750, 2950, 3050, 3150 },
			{ 1900, 2100, 2200, 2400, 2600, 2700, 2900, 3100, 3200, 3300 } };
	private int[] touchStart = new int[] { 0, 0, 0 };
	private int[] touchEnd = new int[] { 0, 0, 0 };

	// Best scores per level
	public static int[] bestScores;
	/**
	 * Stars per level: 0 for none, otherwise the best medal earned plus one, as written by
	 * buildResults.
	 */
	public static byte[] levelStars;
	public static int targetScore;
	public static int pendingScore;
	/**
	 * Goal per level, shown after the score in the form current / goal.
	 */
	public static final int[] scoreGoals = new int[] { 160, 180, 190, 210, 230, 240, 260, 280, 290, 300 };
	public static final int[] menuTextIds = new int[] { 97, 99, 100, 102, 104, 105, 107, 109, 110, 111 };
	public static boolean fastMode = false;
	public static boolean allDone = false;
	public static boolean bonusSeen = false;
	public static int[] highlights = new int[5];
	public static int multiplier = 1;

	/**
	 * Caches the screen size and its halves. normalFont is kept for popups, and hintFontRef
	 * becomes both font and the static hudFont; titleFont is not stored. digitWidth and lineH feed
	 * the HUD bar layout in setupSection.
	 */
	public GameScene(GameScreen screen, ShadowedText titleFont, ShadowedText normalFont, ShadowedText hintFontRef) {
		game = screen;
		this.width = Device.getScreenWidth();
		this.height = Device.getScreenHeight();
		this.halfWidth = this.width >> 1;
		this.halfHeight = this.height >> 1;
		this.smallFont = normalFont;
		this.font = hintFontRef;
		hudFont = this.font;
		digitWidth = hudFont.textWidth("1");
		lineH = hudFont.lineHeight();
	}

	public int delay() {
		return 8;
	}

	/**
	 * Runs one loading step whatever the state; deltaTime is not read.
	 */
	public void update(int deltaTime) {
		advance();
	}

	// Loading state machine.
	private void enterSection(int section, boolean forceLoad) {
		this.setNext(0);
		this.stepLimit = (section == this.TUTORIAL_STEP_A ? 36 : 8);
		this.stepCount = 0;
		this.stage = section;
		this.blocked = false;
	}

	/**
	 * Runs the current step. Once stepCount has just passed stepLimit (for section 5, stepCount
	 * reaches 37 after steps 0 to 36), it leaves state 0 and queues the section number, so the
	 * following tick commits it.
	 */
	private void advance() {
		this.runSection();

		if (blocked) {
		}

		if (this.stepCount == this.stepLimit + 1) {
			sceneState = -1;
			this.setNext(this.stage);
			this.redraw = true;
		}
	}

	/**
	 * Does the work of one loading step: stage 2 builds the level menu at step 1, stage 5 sets up
	 * play, and stage 4 passes each step to buildResults. Other steps and stages only count.
	 * Exceptions from any step are dropped and stepCount still advances, so loading always reaches
	 * its end.
	 */
	private void runSection() {
		try {
			if (this.stage == 2) {
				if (this.stepCount == 0) {
				}
				if (this.stepCount == 1) {
					this.buildLevelMenu();
				}
			} else if (this.stage == this.TUTORIAL_STEP_A) {
				if (this.stepCount == 0) {
					// Step 0 drops the level menu and frees the previous run's sprites, images and
					// layers.
					if (this.menu != null) {
						this.menu.clearItems();
						this.menu = null;
					}
					this.unload();
				} else if (this.stepCount != 1) {
					if (this.stepCount == 2) {
						// Step 2 loads the ground images and fills the box labels: indices 0 to 2
						// are the numerals and 3 to 5 come from strings. setupBox(0, 6) opens on
						// the first label and targets play.
						this.loadAssets();
						this.phase = 0;
						this.menuLabels = new String[6];
						this.menuLabels[0] = "3";
						this.menuLabels[1] = "2";
						this.menuLabels[2] = "1";
						this.menuLabels[3] = Device.loadString(66);
						this.menuLabels[4] = Device.loadString(64);
						this.menuLabels[5] = Device.loadString(65);
						this.menuSel = 0;
						this.setupBox(0, 6);
					} else if (this.stepCount >= 3 && this.stepCount < 7) {
						// Steps 3 to 6 hand sub-steps 0 to 3 to SpriteManager.
						SpriteManager.initStep(this, this.stepCount - 3);
					} else if (this.stepCount >= 7 && this.stepCount < 17) {
						// Steps 7 to 16 load stage data in ten sub-steps. Mode 1 uses the tutorial
						// id list and other modes use the single id of the chosen level. Score and
						// tutorial state are reset on each of these steps.
						int i = this.stepCount - 7;
						this.score = 0;
						this.shift = 0;
						this.tutorialStep = -1;
						if (this.gameMode == 1) {
							this.tutorialStep = -1;
							visited = new boolean[TUTORIAL_FLAG_COUNT];
							for (int j = 0; j < TUTORIAL_FLAG_COUNT; j++) {
								this.visited[j] = false;
							}
							SpriteManager.loadStage(tutorialDataIds, i);
						} else {
							// digits maps each value to itself, so this picks levelDataIds[level].
							// level must be 0..9.
							SpriteManager.loadStage(new int[] { levelDataIds[digits[level]] }, i);
						}
					} else if (this.stepCount != 17) {
						if (this.stepCount >= 18 && this.stepCount < 26) {
							// Steps 18 to 25 set up sprite slots 0 to 7; step 17 does nothing.
							SpriteManager.initSpriteSlots(this.stepCount - 18);
						} else if (this.stepCount == 26) {
							// Step 26 takes the first three fixed sprites as player, partner and
							// rival, and stores the negated spawn distance in spawnOffset.
							this.player = SpriteManager.fixedSprites[0];
							this.partner = SpriteManager.fixedSprites[1];
							this.rival = SpriteManager.fixedSprites[2];
							spawnOffset = -SpriteManager.spawnDistance;
						} else {
							if (this.stepCount == 27) {
							}
							if (this.stepCount == 28) {
								// Step 28 parks tutorial sprites in mode 1, then fixes the ground
								// line and places the camera with dt 0. scrollCamera reads player,
								// which step 26 set.
								if (this.gameMode == 1) {
									this.resetLevel();
								}
								this.computeCamera();
								this.scrollCamera(0);
							} else if (this.stepCount != 29 && this.stepCount != 30 && this.stepCount != 31
									&& this.stepCount >= 32 && this.stepCount < 36) {
								// Steps 32 to 35 run setupSection 0 to 3 in order. Section 3 reads
								// scoreX and scoreY, which section 2 writes.
								this.setupSection(this.stepCount - 32);
							}
						}
					}
				}
			} else if (this.stage == 4) {
				this.buildResults(this.stepCount, true);
			}
		} catch (Exception e) {
		}

		// Counted even when the step threw.
		this.stepCount++;
	}

	/**
	 * Frees sprites, ground images, box labels and the layer table. Called before a new run is
	 * loaded and before the results board is built.
	 */
	public void unload() {
		SpriteManager.releaseAll();
		this.unloadAssets();
		this.menuLabels = null;
		clearLayers();
	}

	private void setNext(int nextStage) {
		this.nextState = nextStage;
	}

	/**
	 * Applies the state queued by setNext. It runs the entry work for the new state, records the
	 * old state in prevState and clears hint lines when leaving loading. It then empties the
	 * queue, clears keys so input from the old state does not carry over, and rebuilds the soft
	 * keys.
	 */
	private void commitTransition() {
		switch (this.nextState) {
		case 5:
			if (GameScreen.simpleRender) {
				GameScreen.simpleRender = false;
			}
			break;
		case 6:
			// Entering play: SpriteManager starts the runners, with the flag false in mode 1, and
			// phase 1 marks a run in progress.
			SpriteManager.activatePlayers(this.gameMode != 1);
			this.lastCamX = this.camX;
			this.redraw = true;
			this.phase = 1;
			break;
		case 7:
			// In mode 0 the closing box shows label 4 when phase is 2 and label 5 otherwise, and
			// it then leads to the results board (state 4).
			if (this.gameMode == 0) {
				int i = 5;
				if (this.phase == 2) {
					if (this.skipTutorial) {
						this.skipTutorial = false;
					}
					i = 4;
				}
				this.setupBox(i, 4);
			} else if (this.gameMode == 1) {
				if (this.phase == 2 && this.skipTutorial) {
					this.skipTutorial = false;
				}
			}
			break;
		case 8:
			// Level progression after the results board. Example: finishing level 3 with stars
			// while level 4 is still locked moves level to 4 and unlocks it. If level 4 was
			// already unlocked, level stays at 3. Finishing the last level with stars wraps level
			// to 0.
			GameScreen.saveRequested = true;
			if (this.gameMode != 0) {
				break;
			}
			if (level == MAX_LEVELS - 1 && this.gameMode == 0) {
				if (levelStars[MAX_LEVELS - 1] > 0) {
					level = 0;
				}
				break;
			}
			if (this.unlocked[level + 1] || this.gameMode != 0 || levelStars[level] <= 0) {
				break;
			}
			level++;
			if (level < this.unlocked.length) {
				this.unlocked[level] = true;
				break;
			}
			level = 0;
			break;
		case 11:
			message = Device.loadString(427);
			break;
		default:
			break;
		}

		this.prevState = sceneState;
		if (this.prevState == 0) {
			this.clearLines();
		}
		sceneState = this.nextState;
		this.nextState = -1;

		this.game.updateSoundState(30);
		this.reset();
		this.updateSoftkeys();
	}

	/**
	 * Counts levels from 0 that have at least one star and stops at the first one without. Returns
	 * true only when all ten have stars.
	 */
	private boolean allCleared() {
		int i;
		for (i = 0; i < 10 && levelStars[i] > 0; ++i) {
		}
		return i == 10;
	}

	/**
	 * Advances the scene by at most one 50 ms logic step per call and returns a code: 0 for
	 * nothing, 1 when play is paused with key 9, 2 for key 5 in the level menu, and 3 when leaving
	 * from the menu, results, message or finishLevel. Order matters: a halt overrides everything,
	 * loading runs before queued transitions, and a queued transition uses up the whole call.
	 */
	public int tick(int dt) {
		if (this.halted) {
			return 0;
		}
		if (sceneState == 0) {
			this.advance();
			return 0;
		}
		if (this.nextState != -1) {
			this.commitTransition();
			return 0;
		}
		if (this.redraw) {
			this.updateSoftkeys();
			this.redraw = false;
		}

		// Logic advances in fixed 50 ms steps
		this.tickAccum += dt;
		// Example: dt 30 returns at once with 30 stored. A further dt 30 makes 60, so one step
		// runs and 10 carries over. Only one step runs per call, so large dt values build up in
		// tickAccum.
		if (this.tickAccum < 50) {
			return 0;
		}
		int adjustedDt = 50;
		if (adjustedDt > 333) {
			adjustedDt = 333;
		}
		this.tickAccum -= adjustedDt;

		// While a popup is open, keyCode 1 or the confirm bit closes it. Otherwise only the popup
		// animates and the scene below stays frozen.
		if (popup != null) {
			if (this.keyCode == 1 || (this.keyState & 0x10) != 0) {
				this.reset();
				this.dismissPopup();
				this.redraw = true;
			} else {
				popup.update(adjustedDt);
			}
			return 0;
		}

		// Update sprites during gameplay (states 6-7)
		if (sceneState >= 6 && sceneState <= 7) {
			// In mode 1 with inputLocked set, the runners and the camera stay still.
			if (this.gameMode != 1 || !inputLocked) {
				SpriteManager.updateSprites(adjustedDt);
				this.scrollCamera(adjustedDt);
			}
		}

		switch (sceneState) {
		case 2:
			int result = 0;
			if (popup == null) {
				this.menu.update(adjustedDt);
			}
			// Any code other than 0 without the confirm bit counts as a menu key: 5 returns 2 and
			// 13 returns 3. No input (-1) also lands here and does nothing. Code 0 or the confirm
			// bit picks the focused level.
			if ((this.keyCode != 0 && (this.keyState & 0x10) == 0) || result != 0) {
				if (this.keyCode == 5) {
					return 2;
				}
				if (this.keyCode == 13) {
					return 3;
				}
			} else {
				// A locked level opens a popup (string 70 in mode 4, otherwise 69) and stays in
				// the menu. An unlocked level starts loading play.
				level = this.menu.getSelectedIndex();
				if (!this.unlocked[level]) {
					if (this.gameMode == 4) {
						this.showDialog(null, Device.loadString(70), true);
					} else {
						this.showDialog(null, Device.loadString(69), true);
					}
					this.reset();
					return 0;
				}
				this.enterSection(this.TUTORIAL_STEP_A, true);
			}
			// Keys are cleared on every menu tick, so only input that arrived since the previous
			// step is seen.
			this.reset();
			break;
		case 4:
			this.menu.update(adjustedDt);
			this.scrollLayers(adjustedDt);
			boolean backPressed = false;
			// The confirm bit or codes 14, 1 or 13 leave the results board, and commitTransition
			// runs the state-8 progression at once. Code 13 also clears the state and returns 3.
			// The other keys carry on to state 8 on the next tick.
			if (this.keyCode == 13) {
				backPressed = true;
			}
			if ((this.keyState & 0x10) != 0 || this.keyCode == 14 || this.keyCode == 1 || backPressed) {
				this.closeMenu();
				this.setNext(8);
				this.commitTransition();
				this.reset();
				if (backPressed) {
					sceneState = -1;
					return 3;
				}
			}
			break;
		case 5:
			// When the countdown box finishes, its targetState (play) is queued. The camera and
			// layers keep moving in the meantime.
			if (this.advanceBox(adjustedDt)) {
				this.setNext(this.targetState);
			}
			this.scrollCamera(adjustedDt);
			this.scrollLayers(adjustedDt);
			break;
		case 6:
			// Code 9 pauses and returns 1. In mode 1, code 14 ends the tutorial through
			// finishLevel.
			boolean allowInput = (this.keyState & 0x10) != 0;
			if (this.keyCode != -1 || allowInput) {
				int pressed = this.keyCode;
				this.reset();
				if (pressed == 9) {
					this.halted = true;
					return 1;
				}
				if (this.gameMode == 1 && pressed == 14) {
					result = this.finishLevel();
					if (result != 0) {
						return result;
					}
				}
			}
			// Phase 2 or 3 is set once the player reaches the boss sprite, and the closing box is
			// queued next.
			if (this.phase == 2 || this.phase == 3) {
				this.setNext(7);
				break;
			}
			result = 0;
			if (SpriteManager.bossSprite != null) {
				if (this.gameMode == 1) {
					// In mode 1, reaching the boss position ends the level. In other modes, the
					// phase becomes 2 if the player is also past rival and 3 otherwise, which
					// then moves play to state 7.
					if (this.player.worldX >= SpriteManager.bossSprite.worldX) {
						int finished = this.finishLevel();
						if (finished != 0) {
							return finished;
						}
					}
					break;
				}
				if (this.player.worldX >= SpriteManager.bossSprite.worldX) {
					this.phase = (this.player.worldX >= this.rival.worldX) ? (byte) 2 : (byte) 3;
					result = 1;
				}
			}
			break;
		case 7:
			if (this.advanceBox(adjustedDt)) {
				// After the closing box, loading of its targetState starts, which is the results
				// board in mode 0.
				this.enterSection(this.targetState, false);
			}
			break;
		case 8:
			// The bonus message (state 11) appears once, when level wrapped to 0 after the last
			// level was starred. After it has been seen, level points back at the last level, and
			// the next tick falls through to the level menu.
			if (level == 0 && !bonusSeen && this.unlocked[MAX_LEVELS - 1]
					&& levelStars[MAX_LEVELS - 1] > 0) {
				bonusSeen = true;
				GameScreen.saveRequested = true;
				this.setNext(11);
			} else if (level == 0 && bonusSeen && this.unlocked[MAX_LEVELS - 1]
					&& levelStars[MAX_LEVELS - 1] > 0) {
				level = MAX_LEVELS - 1;
			} else {
				// Otherwise the scene returns to the level menu, and completion is flagged once
				// every level has a star.
				this.enterSection(2, false);
				if (this.allCleared()) {
					allDone = true;
					this.finalStage = true;
					GameScreen.saveRequested = true;
				}
			}
			break;
		case 10:
		case 11:
			// States 10 and 11 wait for the confirm bit or code 1, then return 3.
			if ((this.keyState & 0x10) != 0 || this.keyCode == 1) {
				return 3;
			}
			break;
		}
		return 0;
	}

	/**
	 * Drops the hint font, label texts and hint text, and clears blocked. Called when leaving the
	 * loading state.
	 */
	private void clearLines() {
		this.hintFont = null;
		for (int i = 0; i < this.labelCount; ++i) {
			this.labelTexts[i] = null;
		}
		this.labelTexts = null;
		this.hintText = null;
		this.blocked = false;
	}

	/**
	 * Clears the screen and draws a centred bar half the screen wide, filled to op percent after
	 * clamping op to 0..100. op -1 derives it as 25 + stepCount * 75 / stepLimit. Example: a
	 * 240x320 screen at step 18 of 36 gives op 62 and a 120 by 8 bar (h >> 6 is 5, raised to 8).
	 * The fill is then (120 - 4) * 62 / 100 = 71 pixels inside a 2-pixel inset.
	 */
	public void drawProgress(Graphics g, int op) {
		if (op == -1) {
			op = 25 + this.stepCount * (100 - 25) / this.stepLimit;
		}
		if (op > 100) {
			op = 100;
		} else if (op < 0) {
			op = 0;
		}
		int w = this.width;
		int h = this.height;

		g.setColor(16777215);
		g.fillRect(0, 0, w, h);

		int barW = w >> 1;
		int barH = Math.max(h >> 6, 8);

		int barX = (w - barW) >> 1;
		int barY = (h - barH) >> 1;
		int fillW = (barW - 4) * op / 100;

		if (this.blocked) {
		}

		g.setColor(0);
		g.drawRect(barX, barY, barW - 1, barH - 1);
		g.setColor(797025);
		g.fillRect(barX + 2, barY + 2, fillW, barH - 4);
	}

	/**
	 * Draws the current state, then any popup on top. States 5 to 7 share the ground, the sprites
	 * and the HUD. The HUD is left out when phase is 4. The box is drawn during the countdown and,
	 * outside mode 4, in the closing state.
	 */
	public void paint(Graphics g) {
		switch (sceneState) {
		case 0:
			this.drawProgress(g, 25 + this.stepCount * 75 / this.stepLimit);
			break;
		case 2:
			this.menu.paint(g);
			break;
		case 4:
			g.setClip(0, 0, this.width, this.height);
			this.menu.paint(g, 0, 0);
			if (this.menu.mode != 16) {
				paintLayers(g);
			}
			break;
		case 5:
		case 6:
		case 7:
			this.drawBackground(g);
			if (this.phase != 4) {
				this.drawHud(g);
			}
			if (sceneState == 5 || (sceneState == 7 && this.gameMode != 4)) {
				this.drawBox(g);
			}
			break;
		case 11:
			// State 11 centres the message loaded in commitTransition over a flat fill.
			Draw.fillGradient(g, 0, 0, this.width, this.height, 16777215, 16777215, 3);
			int msgX = (this.width - this.font.textWidth(this.message)) / 2;
			int msgY = (this.height - this.font.lineHeight()) / 2;
			this.font.drawText(g, this.message, msgX, msgY, 20);
			break;
		}

		if (popup != null) {
			popup.paint(g);
		}
	}

	/**
	 * Event 0 (press) sets and event 1 (release) clears one keyState bit for six mapped keys; any
	 * other key changes no bit. Press and release also go to the popup, or to the menu when no
	 * popup is open. Event 3 stores the raw code in keyCode for tick.
	 */
	public void onKey(int keyCode, int keyEvent) {
		if (keyEvent == 0 || keyEvent == 1) {
			if (popup != null) {
				popup.handleKey(keyCode, keyEvent);
			}
			if (this.menu != null && popup == null) {
				this.menu.handleKey(keyCode, keyEvent);
			}
			int mapped = Device.mapKeyCode(keyCode);
			int bit = 0;
			switch (mapped) {
			case 52:
				bit = 1;
				break;
			case 50:
				bit = 4;
				break;
			case 54:
				bit = 2;
				break;
			case 48:
				bit = 32;
				break;
			case 56:
				bit = 8;
				break;
			case 53:
				bit = 16;
				break;
			default:
				break;
			}
			if (keyEvent == 0) {
				this.keyState |= bit;
			} else {
				this.keyState &= ~bit;
			}
		} else if (keyEvent == 3) {
			this.keyCode = keyCode;
		}
	}

	public void markDirty() {
		this.dirty = true;
	}

	/**
	 * Clears stale input, requests a soft key redraw and resets GameMidlet timing before letting
	 * tick run again.
	 */
	public void resume() {
		this.reset();
		this.redraw = true;
		GameMidlet.getInstance().resetTiming();
		this.halted = false;
	}

	/**
	 * Mode 1 without skipTutorial reloads play and sets state 0 directly, so loading begins on the
	 * next tick without a commit. Mode 0 goes back to play setup when skipTutorial is set and to
	 * the level menu when it is not. Any other mode reloads play.
	 */
	public void retry() {
		sceneState = -1;
		this.halted = false;
		if (this.gameMode == 1 && !this.skipTutorial) {
			this.enterSection(this.TUTORIAL_STEP_A, true);
			sceneState = 0;
		} else if (this.gameMode == 0) {
			if (this.skipTutorial) {
				this.enterSection(this.TUTORIAL_STEP_A, true);
			} else {
				this.enterSection(2, false);
			}
		} else {
			this.enterSection(this.TUTORIAL_STEP_A, true);
		}
	}

	/**
	 * Begins the scene in loading. Mode 5 loads section 9, which has no steps of its own and ends
	 * in state 9. Every other mode loads play.
	 */
	public void start() {
		this.redraw = true;
		sceneState = 0;
		if (this.gameMode == 5) {
			this.enterSection(9, true);
		} else {
			this.enterSection(this.TUTORIAL_STEP_A, true);
		}
		this.halted = false;
	}

	public void halt() {
		this.halted = true;
	}

	/**
	 * Joins two bytes into a big-endian 16-bit value, treating each byte as unsigned. Example:
	 * high 0x12 and low 0x34 give 0x1234. High -1 with low 0 gives 0xFF00, which the cast turns
	 * into -256.
	 */
	public short packShort(byte high, byte low) {
		return (short) (((high & 0xFF) << 8) | (low & 0xFF));
	}

	/**
	 * Drops pending input. Called after handling keys and on every transition.
	 */
	private void reset() {

		this.keyCode = -1;
		this.keyState = 0;
	}

	public void refresh() {
		this.updateSoftkeys();
	}

	/**
	 * Rebuilds the soft keys from scratch, either for the popup or for the current state. In state
	 * 6, mode 1 adds key 14 and then falls through into the state-9 case, which adds key 9 as
	 * well.
	 */
	private void updateSoftkeys() {
		int result = 0;
		Device.reset();
		if (popup != null) {
			popup.setCommandKey(1, 1);
			popup.refresh();
		} else {
			switch (sceneState) {
			case 2:
				if (this.menu != null) {
					this.menu.setCommandKey('\r', 1);
					this.menu.setCommandKey(0, 0);
					this.menu.refresh();
				}
				break;
			case 6:
				if (this.gameMode == 1) {
					Device.setSoftKey(14, result);
				}
			case 9:
				Device.setSoftKey(9, result);
				break;
			case 4:
				Device.setSoftKey(1, 1);
				break;
			case 11:
				Device.setSoftKey(1, result);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Loads the ground tile and shadow images and precomputes tiling for 48-pixel tiles:
	 * tileColumns is width / 48 plus one, and tileRemainder is the overhang past the right edge.
	 * Example: width 240 gives 6 columns and a remainder of 48. The camera restarts at 0.
	 */
	private void loadAssets() {
		scrollPos = 0;
		this.tileImage = Device.loadImage(65557);
		tileColumns = this.width / 48;
		if (tileColumns % 48 != 0) {
			++tileColumns;
		}
		tileRemainder = tileColumns * 48 - this.width;
		this.lastCamX = (this.camX = (this.camY = 0));
		shadowImage = Device.loadImage(65558);
	}

	private void unloadAssets() {
		this.tileImage = null;
		shadowImage = null;
	}

	/**
	 * Fills the screen and tiles the ground on a slope of 24 pixels up for every 48 across. The
	 * tiles are shifted left by scrollPos mod 48 and down by half that, so the strip slides along
	 * its own slope. Six shadow images are drawn next to a visible boss sprite, and the sprites
	 * are painted last on top.
	 */
	private void drawBackground(Graphics g) {
		g.setColor(32768);
		g.fillRect(0, 0, this.width, this.height);

		int shiftValue = scrollPos % 48;
		int cols = tileColumns;
		// One extra tile covers the right edge once the shift exceeds the overhang.
		if (shiftValue > tileRemainder) {
			++cols;
		}

		int startX = -shiftValue;
		int startY = groundY + (shiftValue >> 1);

		for (int col = 0; col < cols; ++col) {
			g.drawImage(this.tileImage, startX + col * 48, startY - col * 24, 20);
		}

		if (SpriteManager.bossSprite != null && SpriteManager.bossSprite.visible) {
			for (int index = 0; index < 6; ++index) {
				g.drawImage(shadowImage, SpriteManager.bossSprite.screenX + index * 12,
						SpriteManager.bossSprite.screenY + (index - 1) * 6, 20);
			}
		}

		SpriteManager.paintSprites(g);
	}

	/**
	 * Sets horizonY to two thirds of the screen height. groundY, the row where ground tiles start,
	 * is then derived from where the world origin lands when world point (12288, 18432) is centred
	 * horizontally on the horizon row.
	 */
	private void computeCamera() {
		horizonY = 2 * this.height / 3;
		int targetX = SpriteManager.toScreenX(12288, 18432);
		targetX -= this.halfWidth;
		int targetY = SpriteManager.toScreenY(12288, 18432);
		targetY -= horizonY;
		int originX = SpriteManager.toScreenX(0, 0);
		originX -= targetX;
		groundY = SpriteManager.toScreenY(0, 0) - targetY + (originX >> 1) - 30;
	}

	/**
	 * Before the player reaches worldX 0, the camera holds at world x 12288. While the player is
	 * behind the boss, or no boss exists, it follows player.worldX + 12288, and once the player is
	 * level with or past the boss it stops. Each horizontal move is kept even, and only moves made
	 * while following add to scrollPos for the ground tiles. The viewport is pushed to
	 * SpriteManager on every call.
	 */
	private void scrollCamera(int dt) {
		this.lastCamX = this.camX;
		int pos = -1;

		if (this.player.worldX < 0) {
			pos = 12288;
		} else if (SpriteManager.bossSprite == null || this.player.worldX < SpriteManager.bossSprite.worldX) {
			pos = this.player.worldX + 12288;
		}

		if (pos != -1) {
			this.camX = SpriteManager.toScreenX(pos, 18432) - this.halfWidth;
			if ((this.camX - this.lastCamX) % 2 != 0) {
				this.camX++;
			}
			this.camY = SpriteManager.toScreenY(pos, 18432) - horizonY;
			if (pos != 12288) {
				scrollPos += (this.camX - this.lastCamX) % 48;
			}
		}

		SpriteManager.updateViewport(this.camX, this.camY);
	}

	/**
	 * Runs one part of the play setup, steps 32 to 35 in order.
	 */
	private void setupSection(int section) {
		if (section == 0) {
			this.warningAnim = new SpriteAnimation(ImageLoader.loadFrameSets(new int[] { 65584 }, true), false);
			this.incomingWarning = new boolean[2];
			int count = 1;
			fonts = new ShadowedText[count];
			fonts[0] = this.font;
			texts = new String[count];
			this.setupLayers(count, 0, 0, this.width, this.height);
			texts[0] = Device.formatMessage(Device.loadString(462), new String[] { "" + scoreTable[0][level] });
			// Flag 17 centres the text in a box width - 4 wide that sits 3 pixels below the
			// countdown box.
			this.addTextLayer(0, 0, 0, 2, this.boxY + this.boxHeight + 3, this.width - 4, this.font.lineHeight(), 17);
		} else if (section == 1) {
		} else if (section == 2) {
			if (this.gameMode == 0 || this.gameMode == 2) {
				// Shows the score as zeros over the level goal, right-aligned 2 pixels from the
				// edge. Other modes get empty text.
				scoreText = "000 / " + scoreGoals[level];
				scoreX = this.width - hudFont.textWidth(scoreText) - 2;
			} else {
				scoreText = "";
			}
			scoreY = 0;
		} else if (section == 3) {
			// Bar geometry comes from the HUD line height, and knobWidth is always odd and at
			// least 3. Example: lineH 16 gives pad 4 and knob 1, which becomes 3. The bar stops 4
			// pixels left of the score text.
			int pad = lineH >> 2;
			barY = scoreY + pad;
			knobWidth = pad / 4;
			if (knobWidth == 0) {
				knobWidth = 1;
			}
			knobWidth = knobWidth * 2 + 1;
			barWidth = scoreX - 4;
			this.barHeight = digitWidth * 8;
		}
	}

	/**
	 * Draws the level progress bar (except in modes 1 and 2) and the incoming warning over the
	 * player. It adds a timer bar above the player while its state is 3, and the score text in
	 * mode 0.
	 */
	private void drawHud(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		int op = 0;

		if (this.gameMode != 1 && this.gameMode != 2) {
			// Example: worldX 25600 gives 100 + 40 = 140. With scrollX 400, barWidth 200 and
			// knobWidth 3, the knob starts at 2 + 140 * 197 / 400 = 70.
			op = (this.player.worldX >> 8) + 40;
			if (op > SpriteManager.scrollX) {
				op = SpriteManager.scrollX;
			} else if (op < 0) {
				op = 0;
			}

			g.setColor(16777215);
			g.fillRect(2, barY, barWidth, 1);
			g.setColor(16711680);
			g.fillRect(2 + op * (barWidth - knobWidth) / SpriteManager.scrollX, barY - (knobWidth >> 1), knobWidth,
					knobWidth);
		}

		if (this.incomingWarning[0]) {
			this.warningAnim.setSequence(0, 0, true);
			this.warningAnim.draw(g, this.player.screenX, this.player.screenY);
		}
		if (this.player.state == 3) {
			this.drawBar(g, this.player.screenX, this.player.screenY, this.player.sprite.getFrameHeight(),
					this.partner.stateTimer, this.partner.duration);
		}
		if (this.gameMode == 0) {
			int unusedRow = 0;
			hudFont.drawText(g, scoreText, scoreX, scoreY, 20);
		}
	}

	/**
	 * Draws an outlined 24 by 3 pixel bar whose bottom sits offset pixels above y. It is filled in
	 * proportion to value / max, and the rest is filled with colour 0. Example: value 300 of 1000
	 * gives fill 7, which is 29 percent, so the 35-percent threshold picks the first colour.
	 */
	private void drawBar(Graphics g, int x, int y, int offset, int value, int max) {
		int barH = 3;
		int barW = 24;
		int barX = x;
		int top = y - barH - offset;

		g.setColor(16777215);
		g.drawRect(barX - 1, top - 1, barW + 1, barH + 1);

		int fill;

		fill = scale(value, max, barW);

		if (fill < 0) {
			fill = 0;
		}

		int pct = scale(fill, barW, 100);
		int color = (pct <= 35) ? 16711680 : 14672384;

		g.setColor(color);
		g.fillRect(barX, top, fill, barH);

		g.setColor(0);
		g.fillRect(barX + fill, top, barW - fill, barH);
	}

	/**
	 * Integer Newton iteration that returns the square root of x scaled by 256. It solves y * y =
	 * x << 16, starting from half of x << 8 (or 256 if that is 0), over ten fixed rounds. Example:
	 * x 4 gives a = 1024 and a start of y = 512, and each round keeps 512, which is 2 * 256.
	 */
	public static int sqrt(int x) {
		if (x == 0) {
			return 0;
		}
		int a = x << 8;
		int y = a >> 1;
		if (y == 0) {
			y = 256;
		}
		for (int i = 0; i < 10; ++i) {
			y = y + (a / y << 8) >> 1;
		}
		return y;
	}

	/**
	 * XORs the state word at the current index with the next one and moves the index on, back to 0
	 * once past 23. It then takes 8 bits of the new word, shifted right by the index, and scales
	 * them by maxValue / 256. For a positive maxValue the result lies in 0 to maxValue - 1, since
	 * 255 * maxValue >> 8 is below maxValue.
	 */
	public static int nextRandom(int maxValue) {
		randomState[randomIndex % 5] ^= randomState[++randomIndex % 5];
		if (randomIndex > 23) {
			randomIndex = 0;
		}
		randomValue = ((randomState[randomIndex % 5] >> randomIndex) & 255) * maxValue >> 8;
		return randomValue;
	}

	/**
	 * Maps value from 0..fromMax onto 0..toMax, multiplying first so small ratios are not lost to
	 * truncation. The product must fit in an int.
	 */
	public static int scale(int value, int fromMax, int toMax) {
		return value * toMax / fromMax;
	}

	/**
	 * Prepares the slide-open box, closed at the screen centre, with a full height of 1.5 text
	 * lines. It shows label index and moves to stateAfter when done. delayTimer 50 paces the
	 * opening.
	 */
	private void setupBox(int index, int stateAfter) {
		this.slideOffset = 0;
		this.boxHeight = 3 * this.font.lineHeight() / 2;
		this.boxY = this.height / 2;
		this.labelIndex = index;
		this.targetState = stateAfter;
		this.delayTimer = 50;
		this.labelX = (this.width - this.font.textWidth(this.menuLabels[index])) / 2;
	}

	/**
	 * delayTimer drops by twice dt, so a 50 ms step takes off 100. While opening, each expiry
	 * grows the box by 2 pixels and keeps it centred. Once fully open, the timer is set to 3000,
	 * or 4000 for labels 0 to 3. Those labels then follow the timer: 0 until below 3000, then 1,
	 * 2, and 3 below 1000. Returns true at 0 or less, which takes 40 steps from 4000.
	 */
	private boolean advanceBox(int dt) {
		this.delayTimer -= dt << 1;
		if (this.slideOffset < this.boxHeight) {
			if (this.delayTimer <= 0) {
				this.delayTimer = 50;
				this.slideOffset += 2;
				this.boxY = (this.height - this.slideOffset) / 2;
				if (this.slideOffset >= this.boxHeight) {
					this.delayTimer = 3000;
					if (this.labelIndex <= 3) {
						this.delayTimer += 1000;
					}
				}
			}
			return false;
		}

		if (this.labelIndex <= 3) {
			if (this.delayTimer < 1000) {
				this.labelIndex = 3;
			} else if (this.delayTimer < 2000) {
				this.labelIndex = 2;
			} else if (this.delayTimer < 3000) {
				this.labelIndex = 1;
			}
			this.labelX = (this.width - this.font.textWidth(this.menuLabels[this.labelIndex])) / 2;
		}

		return this.delayTimer <= 0;
	}

	private void drawBox(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.fillRect(0, this.boxY - 2, this.width, 2);
		g.fillRect(0, this.boxY + this.slideOffset, this.width, 2);
		g.setColor(16711680);
		g.fillRect(0, this.boxY, this.width, this.slideOffset);

		if (this.slideOffset > 0) {
			this.font.drawText(g, this.menuLabels[this.labelIndex], this.labelX,
					this.boxY + (this.slideOffset - this.font.lineHeight() >> 1), 20);
		}

		// During the countdown into play in mode 0, layer 0 (the target text) is drawn just under
		// the box.
		if (this.gameMode == 0 && this.targetState == 6) {
			paintLayer(g, 0, layerX[0], this.boxY + this.slideOffset + 3);
		}
	}

	/**
	 * Replaces any popup with a one-item message box. Screens under 100 pixels tall get a
	 * full-screen box. Larger screens get a box 4 pixels narrower than the screen, centred
	 * vertically. Its height comes from getPreferredHeight, given the larger of four text lines
	 * plus padding and half the height left after two line heights.
	 */
	private void showMessage(String title, String body) {
		this.dismissPopup();
		popup = new MenuScreen();
		popup.init(1, 1, 3);
		if (title != null) {
			popup.setTitle(title, (SpriteAnimation) null, 1);
		}
		popup.setStyle(5);
		popup.setItem(0, 1, body, (SpriteAnimation) null, 0);
		if (Device.getScreenHeight() < 100) {
			popup.setBounds(0, 0, this.width - 1, this.height - 2);
		} else {
			int availableH = (Device.getScreenHeight() - (Device.getLineHeight() << 1)) / 2;
			int max = Math.max(this.smallFont.lineHeight() * 4 + popup.verticalPadding * 2, availableH);
			int boxH = popup.getPreferredHeight(this.width - 4, max);
			popup.setBounds(2, (Device.getScreenHeight() - boxH) / 2, this.width - 4, boxH);
		}
		GameMidlet.getInstance().resetTiming();
		this.redraw = true;
	}

	/**
	 * With overlay set this is the same as showMessage. Otherwise the box height comes from the
	 * number of lines the body wraps into at width - 12, plus four paddings.
	 */
	private void showDialog(String title, String body, boolean overlay) {
		if (overlay) {
			this.showMessage(title, body);
		} else {
			this.dismissPopup();
			popup = new MenuScreen();
			popup.init(1, 1, 3);
			if (title != null) {
				popup.setTitle(title, (SpriteAnimation) null, 1);
			}
			popup.setStyle(5);
			popup.setItem(0, 1, body, (SpriteAnimation) null, 0);
			int dialogHeight = Draw.wrapText(body, this.smallFont, this.width - 12).length
					* this.smallFont.lineHeight() + popup.verticalPadding * 4;
			popup.setBounds(2, (Device.getScreenHeight() - dialogHeight) / 2, this.width - 6, dialogHeight);
			GameMidlet.getInstance().resetTiming();
			this.redraw = true;
		}
	}

	/**
	 * Clears and drops the popup, then updates the sound state. Does nothing when no popup is
	 * open.
	 */
	private void dismissPopup() {
		if (popup != null) {
			popup.clearItems();
			popup = null;
			this.game.updateSoundState(30);
		}
	}

	/**
	 * Allocates the shared resource arrays, releasing any earlier set first: types[0] sizes fonts,
	 * types[1] texts and types[2] animations. types needs at least three entries.
	 */
	public static void initLayers(int[] types) {
		if (layerSizes != null) {
			releaseLayers();
		}
		layerSizes = new int[3];
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				fonts = new ShadowedText[types[i]];
			} else if (i == 1) {
				texts = new String[types[i]];
			} else if (i == 2) {
				anims = new SpriteAnimation[types[i]];
			}
			layerSizes[i] = types[i];
		}
	}

	/**
	 * Releases every animation and drops the resource arrays. The per-layer arrays are left to
	 * clearLayers.
	 */
	public static void releaseLayers() {
		fonts = null;
		texts = null;
		if (anims != null) {
			for (int i = 0; i < anims.length; ++i) {
				if (anims[i] != null) {
					anims[i].release();
				}
			}
			anims = null;
		}
		slotIds = null;
		layerSizes = null;
	}

	/**
	 * Sets the clip rectangle used by paintLayers and creates count empty layers, dropping any
	 * earlier layer table.
	 */
	public static void setupLayers(int count, int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		if (layerCount > 0) {
			clearLayers();
		}
		layerCount = count;
		layerTypes = new int[count];
		layerRefs = new int[count];
		layerTextIdx = new int[count];
		layerX = new int[count];
		layerY = new int[count];
		layerFrames = new int[count][][];
		layerFrameCount = new int[count];
		layerVisible = new boolean[count];
	}

	public static void clearLayers() {
		layerTypes = null;
		layerRefs = null;
		layerTextIdx = null;
		layerX = null;
		layerY = null;
		layerFrames = (int[][][]) null;
		layerFrameCount = null;
		layerVisible = null;
		layerCount = 0;
	}

	/**
	 * Registers a type-1 (text) layer, then measures and aligns it.
	 */
	public static void addTextLayer(int layerIdx, int fontIdx, int textIdx, int x, int y, int offsetX, int offsetY,
			int scroll) {
		setLayer(layerIdx, 1, fontIdx, textIdx, x, y);
		setTextLayer(layerIdx, textIdx, x, y, offsetX, offsetY, scroll);
	}

	/**
	 * Places text textIdx in a box offsetX wide and offsetY tall at x, y, where offsetY -1 means
	 * one line high. A scroll segment is attached only when the text is wider than the box.
	 * Otherwise flag 1 centres the text and flag 8 right-aligns it. When the box is taller than a
	 * line, flag 2 centres vertically and flag 32 aligns to the bottom. Example: a 100-wide box,
	 * 60-wide text and flag 1 move x by 20.
	 */
	public static void setTextLayer(int layerIdx, int textIdx, int x, int y, int offsetX, int offsetY, int scroll) {
		int type = fonts[layerRefs[layerIdx]].textWidth(texts[textIdx]);
		int size = fonts[layerRefs[layerIdx]].lineHeight();
		if (offsetY == -1) {
			offsetY = size;
		}
		layerFrames[layerIdx] = (int[][]) null;
		setLayerFrames(layerIdx, new int[][] { makeSegment(offsetX, type) });
		if (offsetX >= type) {
			if ((scroll & 1) != 0) {
				x += offsetX - type >> 1;
			} else if ((scroll & 8) != 0) {
				x += offsetX - type;
			}
		}
		if ((scroll & 2) != 0) {
			if (offsetY > size) {
				y += offsetY - size >> 1;
			}
		} else if ((scroll & 32) != 0 && offsetY > size) {
			y += offsetY - size;
		}
		layerX[layerIdx] = x;
		layerY[layerIdx] = y;
	}

	/**
	 * Type-2 layer; spriteIdx selects the animation in anims.
	 */
	public static void addSpriteLayer(int layerIdx, int spriteIdx, int fontIdx, int x, int y) {
		setLayer(layerIdx, 2, spriteIdx, fontIdx, x, y);
	}

	/**
	 * Fills one layer slot and makes it visible. paintLayer draws type 1 as text and type 2 as an
	 * animation.
	 */
	public static void setLayer(int layerIdx, int layerType, int refIdx, int textIdx, int x, int y) {
		layerTypes[layerIdx] = layerType;
		layerRefs[layerIdx] = refIdx;
		layerTextIdx[layerIdx] = textIdx;
		layerX[layerIdx] = x;
		layerY[layerIdx] = y;
		layerVisible[layerIdx] = true;
	}

	/**
	 * Stores the scroll segments of a layer. For a text layer that already has segments, the old
	 * first segment is kept in front with its active flag cleared.
	 */
	public static void setLayerFrames(int layerIdx, int[][] frames) {
		int[][] frames1;
		if (layerTypes[layerIdx] == 1 && layerFrames[layerIdx] != null) {
			frames1 = new int[frames.length + 1][];
			if (layerFrames[layerIdx][0] != null) {
				layerFrames[layerIdx][0][1] = 0;
			}
			frames1[0] = layerFrames[layerIdx][0];
			for (int i = 0; i < frames.length; ++i) {
				frames1[i + 1] = frames[i];
			}
			frames = frames1;
		}
		layerFrames[layerIdx] = frames;
		layerFrameCount[layerIdx] = frames.length;
	}

	public static void scrollLayers(int dt) {
		for (int i = 0; i < layerCount; ++i) {
			animateLayer(dt, i);
		}
	}

	/**
	 * Clips to the layer region, then draws each visible layer in index order.
	 */
	public static void paintLayers(Graphics g) {
		g.setClip(clipX, clipY, clipW, clipH);
		for (int i = 0; i < layerCount; ++i) {
			if (layerVisible[i]) {
				paintLayer(g, i, layerX[i], layerY[i]);
			}
		}
	}

	/**
	 * Text layers lying wholly above the clip top are skipped, and ones crossing it get a lower
	 * clip. A scroll segment narrows the clip to the box width and shifts the text by the
	 * segment's current offset, after which the layer clip is restored.
	 */
	private static void paintLayer(Graphics g, int layerIdx, int x, int y) {
		if (layerTypes[layerIdx] == 1) {
			int textH = fonts[layerRefs[layerIdx]].lineHeight();
			int top = y;
			if (y + textH < clipY) {
				return;
			}
			if (y < clipY) {
				textH -= clipY - y;
				top = clipY;
			}
			int offsetX = 0;
			boolean hasClip = layerFrames[layerIdx] != null && layerFrames[layerIdx][0] != null
					&& layerFrames[layerIdx][0][0] == 0;
			if (hasClip) {
				offsetX = layerFrames[layerIdx][0][6];
				g.setClip(x, top, layerFrames[layerIdx][0][3], textH);
			}
			fonts[layerRefs[layerIdx]].drawText(g, texts[layerTextIdx[layerIdx]], x + offsetX, y, 20);
			if (hasClip) {
				g.setClip(clipX, clipY, clipW, clipH);
			}
		} else if (layerTypes[layerIdx] == 2) {
			anims[layerRefs[layerIdx]].draw(g, x, y);
		}
	}

	private static int[] makeIntArray(int size, int a, int b, int c) {
		int[] arr = new int[size];
		arr[0] = a;
		arr[1] = b;
		arr[2] = c;
		return arr;
	}

	/**
	 * Builds a nine-entry scroll segment when the box (start) is narrower than the text (end).
	 * Entries 0 to 4 hold kind 0, active 1, -1, the box width and the text width. Entries 5 to 8
	 * hold direction, pixel offset, fine offset and pause, all starting at 0. Returns null when
	 * the text fits.
	 */
	private static int[] makeSegment(int start, int end) {
		if (start < end) {
			int[] seg = makeIntArray(9, 0, 1, -1);
			seg[3] = start;
			seg[4] = end;
			return seg;
		}
		return null;
	}

	/**
	 * Moves active scroll segments back and forth; a segment still pausing counts seg[8] down and
	 * returns from the method. Otherwise dt is capped at 100 ms and seg[7] moves 27 units per ms
	 * in direction seg[5], starting leftward. seg[6] = seg[7] >> 10 gives whole pixels, so dt 50
	 * adds 1350 units, 1 pixel. It turns with a 2000 ms pause at the box edge and back at 0.
	 */
	private static void animateLayer(int dt, int layerIdx) {
		int count = layerFrameCount[layerIdx];
		if (count > 0) {
			for (int i = 0; i < count; ++i) {
				int[] seg = layerFrames[layerIdx][i];
				if (seg != null && seg[1] == 1) {
					int progress;
					if (seg[0] == 0) {
						if (seg[8] > 0) {
							seg[8] -= dt;
							return;
						}
						if (dt > 100) {
							dt = 100;
						}
						if (seg[5] == 0) {
							seg[5] = -1;
						}
						seg[7] += seg[5] * dt * 27;
						seg[6] = seg[7] >> 10;
						if (seg[6] == 0 && seg[5] == 1) {
							seg[5] = -1;
							seg[8] = 2000;
						} else if (Math.abs(seg[6]) >= seg[4] - seg[3] && seg[5] == -1) {
							seg[5] = 1;
							seg[8] = 2000;
						}
					}
				}
			}
		}
	}

	/**
	 * Clears tutorial progress and parks every fixed sprite from index 2 on, the rival included,
	 * at worldX -614400 with walking off. activeIndex is set to -1.
	 */
	public void resetLevel() {
		tutorialStep = -1;
		for (int i = 2; i < SpriteManager.fixedCount; ++i) {
			if (SpriteManager.fixedSprites[i] == null) {
				continue;
			}
			SpriteManager.fixedSprites[i].worldX = -614400;
			SpriteManager.fixedSprites[i].walking = false;
		}
		SpriteManager.activeIndex = -1;
	}

	/**
	 * Ends the run: it clears tutorial state, forces mode 0 and leaves the current state. With
	 * skipTutorial set it clears the flag, requests a save and loads the level menu, returning 0.
	 * Otherwise it returns 3 to the caller.
	 */
	public int finishLevel() {
		inputLocked = false;
		visited = null;
		tutorialStep = -1;
		GameScreen.simpleRender = false;
		gameMode = 0;
		sceneState = -1;
		if (this.skipTutorial) {
			this.skipTutorial = false;
			GameScreen.saveRequested = true;
			this.enterSection(2, false);
			return 0;
		}
		return 3;
	}

	/**
	 * Shows the text for the next tutorial step in a popup and applies that step. Step 0 makes the
	 * player the active sprite, and step 3 clears its last frame. STEP_A places the rival one
	 * spawn distance ahead at worldY 6144. STEP_B moves the rival to a lane. In both, the rival
	 * stops acting on its own until step 7.
	 */
	public void advanceTutorial() {
		++tutorialStep;
		this.showMessage(null, Device.loadString(this.tutorialTextIds[tutorialStep]));
		this.reset();
		if (tutorialStep == 0) {
			SpriteManager.activeIndex = this.player.index;
			this.player.lastFrame = 0;
		} else if (tutorialStep == 3) {
			this.player.lastFrame = -1;
		} else if (tutorialStep == this.TUTORIAL_STEP_A || tutorialStep == this.TUTORIAL_STEP_B) {
			if (tutorialStep == this.TUTORIAL_STEP_A) {
				this.rival.worldX = this.player.worldX + SpriteManager.spawnDistance;
				this.rival.worldY = 6144;
			} else {
				int laneDiff1 = Math.abs(this.player.worldY - 6144);
				int laneDiff2 = Math.abs(this.player.worldY - 18432);
				// Example: a player at worldY 18000 is 11856 from 6144 and 432 from 18432, so the
				// rival goes to 6144, the lane farther from the player.
				this.rival.worldY = (laneDiff1 > laneDiff2) ? 6144 : 18432;
			}
			this.rival.automatic = false;
			this.rival.setState(1);
		} else if (tutorialStep == this.TUTORIAL_STEP_B + 1) {
			this.rival.automatic = true;
		}
	}

	// Scoreboard generation.
	private void buildResults(int step, boolean async) {
		if (step == 0) {
			this.menu = null;
			this.menu = new MenuScreen();
			this.menu.init(0, 0, 2);
			this.menu.setTitle(Device.loadString(434), (SpriteAnimation) null, 3);
			this.menu.setStyle(3);
			this.menu.setMode(30);
			this.menu.setSize(this.width, this.height);
		} else if (step == 1) {
			int menuBottom = this.menu.headerHeight;
			int bottomGap = Device.getLineHeight();
			int freeHeight = this.height - menuBottom - bottomGap;
			// targetScore is the top medal threshold. The counted score is capped there before
			// being multiplied by 10 into points.
			targetScore = scoreTable[3][level];

			int shownScore = this.score > targetScore ? targetScore : this.score;

			if (async) {
				this.unload();
			}
			initLayers(new int[] { 1, 8, 1 });
			int points = shownScore * 10;
			int rows = 3;

			// Phase 2 adds 300 points and an extra row for them.
			if (this.phase == 2) {
				points += 300;
				rows++;
			}

			int best = bestScores[level];
			if (points > best) {
				best = points;
				bestScores[level] = points;
			}

			fonts[0] = this.font;
			texts[0] = Device.loadString(440);
			texts[1] = "300";
			texts[2] = Device.loadString(439);
			texts[3] = "" + this.score + "/" + scoreGoals[level];
			texts[4] = Device.loadString(113);
			texts[5] = "" + points;
			texts[6] = Device.loadString(435);
			texts[7] = "" + best;

			int rowH = this.font.lineHeight();
			int rowsHeight = rows * rowH;
			int rowSpacing = rows * 2;

			// Picks the highest row of scoreTable that points reach. Example: level 0, score 150
			// and phase 2 give 1500 + 300 = 1800, which passes 1600 but not 1900, so medal 2.
			int medal = -1;
			if (points >= scoreTable[3][level]) {
				medal = 3;
			} else if (points >= scoreTable[2][level]) {
				medal = 2;
			} else if (points >= scoreTable[1][level]) {
				medal = 1;
			} else if (points >= scoreTable[0][level]) {
				medal = 0;
			}

			if (medal > -1) {
				anims[0] = new SpriteAnimation(ImageLoader.loadFrames(65592, true), true);
				anims[0].setFrame(medal);
				rowsHeight += anims[0].getFrameHeight();
				rowSpacing++;
				rows++;
			}

			// Stars only ever rise: medal 2 stores 3 unless the level already had 3 or more.
			if (levelStars[level] - 1 < medal) {
				levelStars[level] = (byte) (medal + 1);
			}

			// One layer per text cell, two per row, plus one for the medal sprite.
			setupLayers(rowSpacing, 0, menuBottom, this.width, this.height);

			// The spare height is split evenly into gaps above, between and below the rows.
			// Example: a free height of 200, three 16-pixel rows and no medal give a gap of (200 -
			// 48) / 5 = 30.
			rows += 2;
			int gap = (freeHeight - rowsHeight) / rows;
			int index = 0;
			int y = menuBottom + gap;
			int margin = 2;

			if (this.phase == 2) {
				int w = this.font.textWidth(texts[1]);
				int x = this.width - w - margin;
				addTextLayer(index++, 0, 1, x, y, w, rowH, 20);
				addTextLayer(index++, 0, 0, margin, y, x - margin * 2, rowH, 20);
				y += rowH + gap;
			}

			// Label and value rows
			for (int pair = 2; pair <= 6; pair += 2) {
				int w = fonts[0].textWidth(texts[pair + 1]);
				int x = this.width - margin - w;
				addTextLayer(index++, 0, pair, margin, y, x - (margin << 1), rowH, 20);
				addTextLayer(index++, 0, pair + 1, x, y, w, rowH, 20);
				y += rowH + gap;
			}

			if (medal > -1) {
				// The medal sprite takes the last layer, centred horizontally below the rows.
				addSpriteLayer(rowSpacing - 1, 0, 0, this.halfWidth,
						y + (anims[0].getFrameHeight() >> 1) + 3);
			}
		} else if (step == 2) {
			this.redraw = true;
		}
	}

	/**
	 * Drops the menu and the whole layer table, both the per-layer arrays and the shared
	 * resources.
	 */
	private void closeMenu() {
		this.menu.clearItems();
		this.menu = null;
		clearLayers();
		releaseLayers();
	}

	/**
	 * Rebuilds the level menu with one item per level from menuTextIds, focused on the current
	 * level.
	 */
	private void buildLevelMenu() {
		if (this.menu != null) {
			this.menu.clearItems();
			this.menu = null;
		}
		this.menu = new MenuScreen();
		this.menu.setMode(30);
		this.menu.init(0, MAX_LEVELS, 2);
		this.menu.setTitle(Device.loadString(43), (SpriteAnimation) null, 3);
		for (int index = 0; index < MAX_LEVELS; ++index) {
			this.menu.addItem(index, 0, Device.loadString(menuTextIds[index]), (Image[]) null, 0);
		}
		this.menu.setStyle(3);
		this.menu.setSize(this.width, this.height);
		this.menu.focusItem(level);
		this.menu.initIcons();
		GameMidlet.getInstance().resetTiming();
	}
}
