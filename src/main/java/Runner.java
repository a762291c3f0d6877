/*
 * Moves one runner sprite each frame through a fixed-point world, keeps it between Y 0 and 36864,
 * and resolves its hits with pickups, ride partners, ramps, hazards and solid obstacles. move
 * first calls updateVelocity, which sets the horizontal velocity from speed and, for automatic
 * runners, a steering acceleration chosen from the obstacles ahead; it then moves X, Y and
 * altitude and resolves hits in up to three passes. updateMotion runs the timers, energy recovery
 * and animation, and setState does exit work for the old state before entry work for the new one.
 * The lead runner fixedSprites[0] and the partner fixedSprites[1] are shared, and several states
 * change each other's state.
 */
import javax.microedition.lcdui.Graphics;

/** 障害物コース上を走るゲーム内スプライト */
public class Runner extends SpriteManager {

	/**
	 * Checked on a pickup's target in move: a case 10/11 pickup enters state 5 only while its
	 * target's active2 is false and target2 is null.
	 */
	public boolean active2;

	/**
	 * Ride length in ms, copied from RIDE_TIMES[parentId] when a type 1 partner enters state 1.
	 */
	public int duration;
	
	/** このスプライトの現在のスピードメーターの値 */
	public int energy;
	
	/** スピードメーターの最大値 */
	public int maxEnergy;
	
	/**
	 * ダメージを受ける前のスピードメーターの値。
	 * 回復の上限として使われ、回復中でない場合は-1である。
	 */
	protected int peakEnergy;

	/**
	 * The animation this runner draws; the constructor also stores it in animation.
	 */
	public SpriteAnimation sprite;

	/**
	 * Set on entering state 1 unless coming from state 7, and cleared in states 0 (type 1 only)
	 * and 3.
	 */
	public boolean walking;

	/** X方向の速度 */
	protected int speed;

	/** Y方向（上下）の最大速度 */
	protected int maxSpeed;

	/** ジャンプ中の高さ方向の速度 */
	protected int verticalVel;

	/** スピードメーターが空の時のX方向の速度 */
	public int minSpeed;

	/** スピードメーターが満タン時のX方向の基本速度 */
	public int baseSpeed;

	/** 重力加速度 */
	private int gravityAccel;

	/** 障害物までの距離によるステアリング加速度の格納値 */
	private int steerCache;

	/**
	 * Reset to -1 on leaving state 7 and when a partner starts a ride.
	 */
	protected int lastFrame;
	
	private boolean boosted; // whether a jump changed the speed
	
	/** 自動走行時、次のステアリング判断までの残りフレーム数 */
	private int decisionTimer;
	
	/** velocity[0]=X方向, velocity[1]=Y方向の速度 */
	private int[] velocity = {
		0, 0};
	
	/**
	 * Current autonomous steer direction.
	 * <p>-1 : 上向き, 1 : 下向き, 0 : なし
	 */
	private short turnState;
	
	/** true : 自動走行中 */
	public boolean automatic;

	/**
	 * While non-null, case 10/11 pickups do not switch to state 5.
	 */
	protected static Runner target2;

	/** 被弾時の硬直時間 STUN_TIMES のインデックス */
	protected byte tier;

	/** 最後に当たったハザードのX位置。同じハザードで二重に被弾しないため */
	private int lastHazardX;

	/**
	 * While false, updateMotion stops advancing the animation; state 7 clears it to hold frame 3
	 * during the high part of a jump.
	 */
	protected boolean canAnimate;

	/**
	 * Set on entering state 7 and cleared on leaving it; a type 3 target also gets a random value
	 * from CHANCE_LIMITS when a pickup starts chasing it.
	 */
	protected boolean hasHit;

	/**
	 * Index into STEERING_DELAYS, JUMP_CHANCES and CHANCE_LIMITS, so it must stay within 0..4.
	 */
	private static int difficulty;

	/** 画面幅 */
	private static int screenWidth;
    
    
	/**
	 * Animation sequence per parentId for a partner in state 1; -1 falls back to sequence 0.
	 */
	private final static int[] PARTNER_SEQUENCES = {0, -1, 1, -1};
	/** (in ms) */
	public final static int[] RIDE_TIMES = {2000, 4000, 3000, -1};
	/** ジャンプの初速 */
	private final static int[] JUMP_SPEEDS = {59904, 64896, 59904, 74880, 93600};

	/** 被弾後の硬直時間(ms) */
	protected static final int[] STUN_TIMES = {500, 1500, 1000};
	/** ハザードごとのスピードメーター減少量 */
	private final static int[] HAZARD_LOSSES = {10240, 15360, 2560, 15360};

	/**
	 * Not read anywhere in this class.
	 */
	private static int maxSpeedBase = 12800;
	/**
	 * Indexed by parentId: the ride energy a partner gets in state 1, and the speed set by a case
	 * 15 ramp launch.
	 */
	private final static int[] SLIDE_SPEEDS = {45 * 1024, 40 * 1024, 35 * 1024, 50 * 1024, 75 * 1024};

    
	/** 難易度ごとのステアリング判断間隔(フレーム) */
	public final static int[] STEERING_DELAYS = {10, 8, 5, 2, 0};
	/** 難易度ごとのジャンプで回避する確率(%) */
	public final static int[] JUMP_CHANCES = {40, 50, 60, 75, 95};
	/** 難易度ごとの hasHit が立つ確率(%) */
	public final static int[] CHANCE_LIMITS = {20, 30, 40, 50, 60};


	// --- 基本メソッド---
	
	public Runner(int type, int subtype, int frame, boolean flip, boolean automatic) {
		// Energy, speed and animation below depend on type; a type 1 runner gets no maxEnergy
		// here, so its energy starts at 0.
		super(type, subtype, frame);
		if (this.type == 3) {
			maxEnergy = 30 * 1024;
			// screenWidth is static, so the latest type 3 runner sets it for all.
			screenWidth = game.width;
		} else if (this.type == 0) {
			maxEnergy = 25 * 1024;
		}
		energy = maxEnergy;
		peakEnergy = -1;
		if (type == 0) {
			baseSpeed = 30 * 1024;
			minSpeed = 30 * baseSpeed / 100;
			maxSpeed = 18 * 1024;
		} else {
			// Non-lead runners copy the lead's speeds, so fixedSprites[0] must be built before any
			// other runner.
			minSpeed = fixedSprites[0].minSpeed;
			baseSpeed = fixedSprites[0].baseSpeed;
			maxSpeed = 15360;
		}
		speed = baseSpeed;
		lastFrame = -1;
		// Applied as gravityAccel / 20 per move call, so each call lowers verticalVel by 10240
		// whatever deltaTime is.
		gravityAccel = -200 * 1024;

        this.automatic = automatic;
  		if (type == 1)
		{
			// Frame sets are built only for types 1, 0 and 3.
			sprite = new SpriteAnimation(ImageLoader.loadFrameSets(new int[]{
						65570, -1}, true), true);
		} else if (type == 0)
		{
			sprite = new SpriteAnimation(ImageLoader.loadFrameSets(new int[]{
						65593, 65593, 65594, 65589}, true), true);
		} else if (type == 3)
		{
			sprite = new SpriteAnimation(ImageLoader.loadFrameSets(new int[]{
						65587, 65587, 65588}, true), true);
		}
  		sprite.setSequence(0, -1, true);
		
		active2=false;
		setState(0);
		turnState = 0;
		// Outside game mode 2 a type 3 runner sets the shared difficulty to its top level, 4.
		if ((type == 3) && (GameScene.gameMode != 2)) {
			difficulty = 4;
		}
		tier = 0;
		canAnimate = true;
		lastHazardX = -1;
		hasHit = false;
		animation = sprite;
		// Taken from the sequence just set, so it is the width of sequence 0.
		frameWidth = animation.getFrameWidth();
	}
	
	/**
	 * 更新：移動と衝突処理
	 */
	public void move(int deltaTime, int direction)
	{
		// Velocities are per second: worldX grows by velocity[0] * deltaTime / 1000, so 30720 over
		// a 50 ms frame moves 1536.
		int collisionCount = 0;

		updateVelocity();

		int origX = worldX;
		int origY = worldY;
		int origZ = altitude;

		/* X軸方向に移動 */
		worldX += (velocity[0] * deltaTime) / 1000;

		// In tutorial step B of game mode 1, Y is frozen and only X and altitude change.
		if ((GameScene.gameMode != 1) || (GameScene.tutorialStep != GameScene.TUTORIAL_STEP_B)) {
			/* Y軸方向に移動 */
			worldY += ((velocity[1] + maxSpeed * direction) * deltaTime) / 1000;
		}

		/* 高さ方向に移動（鉛直投げ上げ運動） */
		verticalVel += gravityAccel / 20;
		// Once altitude reaches 0 the jump ends and state 7 returns to 1. Example: a launch at
		// 53913 drops to 43673 on the first call and rises by 2183.
		altitude += (verticalVel / 20);
		if (altitude <= 0) {
			altitude = 0;

			verticalVel = 0;
			if (state == 7) {
				setState(1);
			}
		}

		/* 当たり判定 */
		int bonus = 0;
		int maxCollisions = 3; // 1フレーム内での最大衝突回数
		// collectHits fills the shared collisionHits list, ended by -1 or after 10 entries; passes
		// repeat while it reports hits, at most three times, because a push-back can cause new
		// contacts.
		for (int collisions = maxCollisions; (collisions > 0) && SpriteManager.collectHits(this); --collisions) {
			for (int c = 0; (c < 10) && (SpriteManager.collisionHits[c] != -1); ++c) {
				SpriteManager sprite = sprites[SpriteManager.collisionHits[c]];
				int redirect = 0;
				int spriteType = sprite.type;

				switch (sprite.type) {

					case 8:
						// Falls through into case 9, so a type 8 pickup adds 5 - 4 = 1 point and a
						// type 9 pickup adds 5.
						bonus = -4;
					case 9:
						{
							if ((type <= 1) && (state != 5)) {
								/* スコア加算 */
								bonus += 5;
								game.score += bonus;
								bonus = 0;

								if (GameScene.gameMode != 1) {
									if (game.score < 10) {
										GameScene.scoreText = "00";
									} else if (game.score < 100) {
										GameScene.scoreText = "0";
									} else {
										GameScene.scoreText = "";
									}
									// Pads the score to three digits before the goal: a score of 7
									// shows as "007 / " and the level goal.
									GameScene.scoreText = GameScene.scoreText + game.score + " / " + GameScene.scoreGoals[GameScene.level];
								}

								SpriteManager.removeSprite(sprite);
							}
						}
						break;

					case 10:
					case 11:
						{
							// The break inside this block leaves the switch, so only a pickup that
							// was not just triggered can send its target into state 6.
							if ((type != 4) && (sprite.state == 0) && ((GameScene.gameMode != 1) || (GameScene.tutorialStep != GameScene.TUTORIAL_STEP_B) || (type != 0))) {
								sprite.target = (type == 3) ? fixedSprites[0] : fixedSprites[2];

								if ((GameScene.gameMode == 1) && (GameScene.tutorialStep == GameScene.TUTORIAL_STEP_A) && (index == 0)) {
									GameScene.visited[3] = true;
								}

								if (!sprite.target.active2 && (target2 == null))
								{
									sprite.setState(5);
									if ((sprite.target.type == 3) && (GameScene.gameMode != 1)) {
										int random = GameScene.nextRandom(100);
										sprite.target.hasHit = (random < CHANCE_LIMITS[difficulty]);
									}
								}
								break;
							}
							if ((this == sprite.target) && sprite.target.hasHit) {
								sprite.setState(6);
							}
						}
						break;

					case 12:
					case 13:
					case 14:
						if ((type <= 1) && (state != 3)) {
							Runner partner, rider;
							// Whichever of the lead or the partner touches the item, both end up
							// set up for the ride, with the partner taking parentId from the item
							// type (12 to 14 give 0 to 2).
							if (type == 1) {
								setState(4);
								partner = this;
								rider = fixedSprites[0];
							} else {
								partner = fixedSprites[1];
								rider = this;
							}
							partner.parentId = sprite.type - 12;
							partner.setState(2);
							rider.setState(2);
							// 表示順のリストにつなぎ直す
							SpriteManager.moveBefore(partner, sprite);
							SpriteManager.removeSprite(sprite);
						}
						break;

					case 15:
						{
							// Type 5 runners with parentId above 2 and partners with parentId 0 do
							// not launch; a partner with parentId 0 goes to state 4, which settles
							// in state 0.
							if ((type == 5) && (parentId > 2)) {
								break;
							}
							if ((type == 1) && (parentId == 0)) {
								setState(4);
								break;
							}
							// Launches only from the ground; boosted makes setState restore
							// baseSpeed when the jump ends.
							if (verticalVel == 0) {
								verticalVel = JUMP_SPEEDS[3];
								speed = SLIDE_SPEEDS[parentId];
								boosted = true;
								setState(7);
							}
						}
						break;

					case 20:
					case 21:
						{
							// Types 20 and 21 lift the runner to at least altitude 768, then fall
							// through to the shared hazard handling.
							if (altitude < 768) {
								altitude = 768;
							}
						}
					case 19:
					case 22:
						{
							// Hazards at or behind the last one hit are skipped, so one hazard met
							// again in later passes hurts only once.
							if (sprite.worldX > lastHazardX) {
								if (type == 1) {
									if (parentId != 2)
									{
										setState(4);
									}
								} else if (state == 1)
								{
									// Keeps the highest pre-damage energy as the recovery ceiling.
									// HAZARD_LOSSES is indexed by type minus 19.
									if (energy > peakEnergy) {
										peakEnergy = energy;
									}
									int hit = 1;
									if (type != 4) {
										// Example: at energy 25600 a type 20 hazard takes 15360,
										// leaving 10240, and peakEnergy stays 25600 for recovery.
										energy -= HAZARD_LOSSES[sprite.type - 19];
									}
									if (energy < 0) {
										energy = 0;
									}

									if (hit != 0) {
										lastHazardX = sprite.worldX;
										setState(6);
									}
								}

								// A type 19 hazard is used up on contact and a type 22 hazard is
								// set to state 3, even when this runner took no damage.
								if (sprite.type == 19) {
									SpriteManager.removeSprite(sprite);
								} else if (sprite.type == 22) {
									sprite.setState(3);
								}
							}
						}
						break;

					case 25:
						break;

					case 26:
						{
							if (type <= 1) {
								SpriteManager.removeSprite(sprite);
								game.advanceTutorial();
							}
						}
						break;

					default:
						{
							// Sprites with types below 8 block only runners of the same type.
							if ((sprite.type < 8) && (type != sprite.type)) {
								break;
							}

							if (origZ < sprite.hitDepth) // 物体の高さより低い位置にいる
							{
								// The runner was fully in front of the object before moving, so it
								// is set back against the object's near edge.
								if ((origX + width) <= sprite.worldX) // 物体の手前から当たった
								{
									worldX = sprite.worldX - width;
									if (((sprite.type >= 16) && (sprite.type <= 18)) || ((sprite.type >= 23) && (sprite.type <= 24))) {
										// Types 17 and 24 push 768 down, 18 and 23 push 768 up,
										// and 16 chooses the side from where the runner is.
										if ((sprite.type == 17) || (sprite.type == 24)) {
											worldY = origY + 768;
										} else if ((sprite.type == 18) || (sprite.type == 23)) {
											worldY = origY - 768;
										} else
										{
											// which direction to bump from?
											if ((((sprite.worldY / 24) >> 8) != 0)
													&& (worldY < (sprite.worldY + (sprite.height >> 1)))) {
												// bump up
												worldY = origY - 768;
											} else {
												// bump down
												worldY = origY + 768;
											}
										}
									}
								} else // 横から当たった
								{
									// A side hit snaps the runner flush above or below the object,
									// depending on where it started.
									if ((origY <= sprite.worldY) && ((origY + height) <= sprite.worldY)) {
										worldY = sprite.worldY - height;
									} else if ((origY >= (sprite.worldY + sprite.height)) && (origY >= sprite.worldY)) {
										worldY = sprite.worldY + sprite.height;
									}
								}
							} else
							{
								// The runner started at or above the object's height, so only its
								// altitude is set back.
								altitude = origZ;
							}
						}
						break;
				}
			}
		}

		/* 上下の移動制限 */
		if (worldY < 0) {
			worldY = 0;
		} else if ((worldY + height) > 36864) {
			worldY = 36864 - height;
		}

		// Called after all position changes in this move.
		SpriteManager.bubbleUp(this);
	}

	/** リソース解放 */
	protected void release() {
		// The animation is released only once and then nulled, so a second call does nothing.
		super.release();
		if (sprite != null) {
			sprite.release();
			sprite = null;
		}
	}


	// -------- 移動ロジック---------		
      /**
	 * 状態ごとの更新とアニメーション
	 *
	 * @param	deltaTime	このフレームのゲームループの経過時間:ms(ミリ秒)
	 */
	protected void updateMotion(int deltaTime)
	{
		int speedLevel;

		// States 9 and 10 freeze all timers and animation.
		if ((state != 10) && (state != 9))
		{
			if ((state != 0) && canAnimate) {
				sprite.advance(deltaTime);
			}

			if (state == 1) {

				/* 被弾後はスピードメーターを元の値まで回復させる */
				if ((type != 1) && (peakEnergy != -1)) {
					// Recovery is 25600 energy per second: a 50 ms frame adds 5000 << 8 / 1000 =
					// 1280, and reaching peakEnergy ends recovery.
					int newEnergy = ((deltaTime * 100) << 8) / 1000;
					energy += newEnergy;
					if (energy > peakEnergy) {
						energy = peakEnergy;
						peakEnergy = -1;
					}
				}    
				// energy >> 8 is a percentage for a type 0 runner, since its full 25600 gives 100.
				// At half energy, 12800, speed is 9216 + 21504 * 50 / 100 = 19968.
				speedLevel = minSpeed + (((baseSpeed - minSpeed) * (energy >> 8)) / 100);
				speed = speedLevel;
			} else if (state == 5) {
				// A runner in state 5 returns to state 0 once it leaves the screen on either side.
				if ((screenX < 0) || (screenX > game.width)) {
					setState(0);
				}
			} else if (state == 3) {
				// While riding (state 3) the partner's stateTimer counts down in ms; at 0 the
				// partner goes to state 4, which settles to 0.
				Runner runner = fixedSprites[1];
				runner.stateTimer -= deltaTime;
				if (runner.stateTimer <= 0) {
					runner.setState(4);
				} else {
					worldX = runner.worldX;
					worldY = runner.worldY;
					// The rider sits on top of the partner, raised by the partner's hitDepth.
					altitude = runner.altitude + runner.hitDepth;
				}
			} else if (state == 6) {
				stateTimer -= deltaTime; // used as hitAnimation time
				if (stateTimer <= 0) {
					stateTimer = 0;
					setState(1);
				}
			} else if (state == 7) {
				// At frame 3 the animation holds until altitude drops below a quarter of hitDepth,
				// so landing frames play near the ground.
				if (sprite.getFrameIndex() == 3) {
					canAnimate = (altitude < (hitDepth >> 2));
				}
			}

		}
	}
	
	// --- アニメーション ---

	/** グラフィックを描画する */
	protected void paint(Graphics g) {
		// A partner with parentId 1 is never drawn.
		if (type == 1 && parentId == 1)
			return;

		sprite.draw(g, screenX, screenY);
	}
	/** スプライトの状態設定 */
	protected void setState(int S)
	{
		int oldState = state;

		// Setting the current state again does nothing; the entry work for S == 4 and S == 2 calls
		// setState again, so one call can pass through several states.
		if (oldState != S)
		{
			/* 状態に応じた終了作業 */
			if (state == 3)
			{
				// Leaving the ride puts the rider on top of the partner's last position.
				SpriteManager other = fixedSprites[1];

				altitude = other.altitude + other.hitDepth;
			}
			else if (state == 7)
			{
				if (boosted)
				{
					speed = baseSpeed;
				}
				canAnimate = true;
				lastFrame = -1;
				baseAltitude = 0;
				hasHit = false;
			}
			else if (state == 6)
			{
			}

			state = S;
			
			/* 状態の初期化 */
			if (S == 4)
			{
				// State 4 always ends in state 0 at once.
				setState(0);
			}
			else if (S == 5)
			{
				// Doubles the speed; full type 0 speed 30720 becomes 61440.
				speed = baseSpeed << 1;

				fixedSprites[0].setState(1);
			}
			else if (S == 0)
			{
				sprite.setFrame(0);
				if (type == 1)
				{
					stateTimer = 0;

					visible = false;
					// Hides the partner one screen width to the left; unless it came from state 5,
					// the lead goes back to normal running.
					worldX = -game.width << 8;
					walking = false;
					if (oldState != 5)
					{
						fixedSprites[0].setState(1);
					}
				}
			}
			else if (S == 1)
			{
				int subframe;
				if (type == 1)
				{
					if (PARTNER_SEQUENCES[parentId] > -1)
					{
						subframe = PARTNER_SEQUENCES[parentId];
					}
					else
					{
						subframe = 0;
					}
				}
				else
				{
					subframe = 0;
				}
				sprite.setSequence(subframe, -1, true);
				// A landing from a jump keeps the current timers and ride data; only new entries
				// start a ride.
				if (oldState != 7)
				{
					if (type <= 1)
					{
						SpriteManager.activeIndex = index;
					}
					walking = true;

					if (type == 1)
					{
						energy = SLIDE_SPEEDS[parentId];
						maxSpeed = fixedSprites[0].maxSpeed;
						lastFrame = -1;

						// A parentId of 3 gives -1, so the state 3 countdown ends the ride on the
						// next update.
						duration = RIDE_TIMES[parentId];
						stateTimer = duration;

						SpriteManager lead = fixedSprites[0];
						if ((parentId == 0) || (parentId == 1))
						{
							// Partners with parentId 0 or 1 are resized and placed on the lead,
							// with 1 or 5 as setSize's third argument.
							int sizeChange = (parentId == 1) ? 1 : 5;
							setSize(24, 24, sizeChange);
							worldX = lead.worldX;
							worldY = lead.worldY;
							altitude = lead.altitude;
						}
					}
				}
			}
			else if (S == 2)
			{
				if (type == 0)
				{
					Runner other = fixedSprites[1];
					// The lead mounts only partners with parentId 0 or 1; otherwise it stays in
					// state 2, while non-lead runners go to state 1.
					if ((other.parentId == 0) || (other.parentId == 1))
					{
						other.verticalVel = 0;
						setState(3);
					}
				}
				else
				{
					setState(1);
				}
			}
			else if (S == 3)
			{
				int seq = 0;
				if (fixedSprites[1].parentId == 1)
				{
					seq = 0;
				}
				else
				{
					seq = 3;
				}
				sprite.setSequence(seq, -1, true);
				walking = false;

				energy = maxEnergy; // ゲージ最大に
			}
			else if (S == 6)
			{
				sprite.setSequence(2, -1, true);
				if (type != 5)
				{
					// Type 5 runners keep their speed while stunned.
					speed = minSpeed;
				}
				// stateTimer serves as the stun timer in ms, counted down in updateMotion.
				stateTimer = STUN_TIMES[tier];
			}
			else if (S == 7)
			{
				if (type == 0)
				{
					sprite.setSequence(1, 0, false);
				}

				// A runner already rising keeps its vertical speed; otherwise partners use
				// JUMP_SPEEDS[parentId] and all other types use 53913.
				if ((verticalVel <= 0)) // not already in the air
				{
					verticalVel = (type == 1) ? JUMP_SPEEDS[parentId] : 53913;
					baseAltitude = altitude;
				}

				hasHit = true;
			}
			else if (S == 8)
			{
				// Slows a type 3 runner to a quarter of the normal 30720, with minSpeed 2304.
				baseSpeed = 30 * 256;
				minSpeed = 30 * baseSpeed / 100;
				speed = baseSpeed;
			}
		}
	}
	
	// --- 内部処理 ---

	/** 速度を計算する。自動走行時は前方の障害物を調べて上下どちらに避けるかを決める */
	private void updateVelocity() {
		int deltaY = 0;
		int accel = 0;

		// velocity starts from speed and is reduced to whole units by >> 8 below before the
		// vertical part is scaled.
		velocity[0] = speed;
		velocity[1] = 0;

		if (type == 3) {
			// A type 3 runner more than 12288 behind the lead and off the left edge speeds up;
			// past the right edge it slows with state 8; otherwise it goes back to 30720.
			if ((tier != 1) && (worldX - fixedSprites[0].worldX < -12288) && ((screenX + 48) < 0) && (worldX > 0)) {
				if (GameScene.gameMode == 1) {
					baseSpeed = 38400;
					minSpeed = baseSpeed;
				} else {
					baseSpeed = 46080;
					minSpeed = 13824;
				}
				speed = baseSpeed;
			} else if (screenX > screenWidth) {
				setState(8);
			} else if (((state == 8) && (screenX <= screenWidth)) || ((GameScene.gameMode != 1) && (baseSpeed != 30720))) {
				setState(1); // return to normal
				baseSpeed = 30720;
				minSpeed = 13824;
				speed = baseSpeed;
			}
		}

		if (automatic && (state != 7)) // simulated player
		{
			// decisionTimer counts calls; at difficulty 4 the delay is 0, so it decides on every
			// call.
			decisionTimer--;
			if (decisionTimer <= 0) {
				int random = GameScene.nextRandom(100);
				int MAX_DISTANCE = 43008;
				decisionTimer = STEERING_DELAYS[difficulty];

				if (baseSpeed > 30720)
				{
					baseSpeed = 30720;
					minSpeed = 30 * baseSpeed / 100;
					speed = baseSpeed;
				}

				int xPos = 0;
				if (speed > 0) {
					// The look-ahead grows with speed and shrinks at low difficulty: at full
					// speed, difficulty 4 looks 86016 ahead and difficulty 0 looks 86016 / 5 =
					// 17203.
					xPos = (speed * MAX_DISTANCE) / baseSpeed;
				}
				xPos += MAX_DISTANCE;
				xPos /= (5 - difficulty);

				// 前方の障害物を集める
				int tempI = nextId;
				int obsCount = 0;
				// Walks the sprite list from this sprite's nextId and stops at the first sprite
				// past the look-ahead. It reuses the shared collisionHits, which move fills again
				// afterwards for collisions.
				while (active && (tempI != -1) && (obsCount < 10)) {
					SpriteManager temp = sprites[tempI];
					if (temp.worldX > (worldX + xPos)) {
						break;
					}
					if ((index != tempI) && temp.active && (temp.type >= 16) && (temp.type <= 24) && (temp.state == 0) && ((temp.worldX + temp.width) >= worldX) && ((altitude < temp.hitDepth))
							&& (((temp.worldY - 512) <= (worldY + height)) && ((temp.worldY + temp.height + 512) >= worldY))) {
						collisionHits[obsCount++] = tempI;
					}
					tempI = temp.nextId;
				}

				if (obsCount < 10) {
					collisionHits[obsCount] = -1; // これ以上障害物はないことを知らせる
				}

				if (collisionHits[0] != -1) 
				{
					// skyY and skyGroundY become the top and bottom of the band all found
					// obstacles cover; groundY holds the first one's worldX.
					int skyY = SpriteManager.sprites[collisionHits[0]].worldY; 
					int groundY = SpriteManager.sprites[collisionHits[0]].worldX;
					int skyGroundY = SpriteManager.sprites[collisionHits[0]].worldY + SpriteManager.sprites[collisionHits[0]].height;

					for (int i = 1; i < 10 && SpriteManager.collisionHits[i] != -1; i++) 
					{
						SpriteManager spr = SpriteManager.sprites[SpriteManager.collisionHits[i]];
						if (spr.worldY < skyY) 
						{
							skyY = spr.worldY;
						}
						if (skyGroundY < spr.worldY + spr.height) 
						{
							skyGroundY = spr.worldY + spr.height;
						}
					}

					int roomV = skyGroundY - skyY;
					int yPos = Math.abs(groundY - worldX);

					// Jumps only on a roll below JUMP_CHANCES[difficulty], within two widths
					// of the nearest obstacle, and when the runner's band lies inside the span the
					// obstacles cover.
					if ((random < JUMP_CHANCES[difficulty]) && (yPos <= (width << 1)) && (worldY >= skyY) && ((worldY + height) <= (skyY + roomV))) {
						setState(7); // jump over
						turnState = 0;
					} else 
					{
						// potential runs from 256 at the edge of the look-ahead to 512 at the
						// obstacle. Example: yPos half of xPos gives 384.
						int potential = 256 + (((xPos - yPos) << 8) / xPos);

						// A chosen direction holds between decisions and flips only when the band
						// lies within 6144 of the top or bottom limit.
						switch (turnState) 
						{
							case 0: if (skyY < 6144) 
									{
										turnState = 1; // force down
									} else if ((36864 - (skyY + roomV)) < 6144) 
									{
										turnState = -1; // force up
									} else if (worldY > (skyY + (roomV >> 1))) 
									{
										turnState = 1; // down
									} else 
									{
										turnState = -1; // up
									}
									break;
							case -1: if (skyY < 6144) 
							{
								turnState = 1; // force down
							}
								break;
							case 1:
								if ((36864 - (skyY + roomV)) < 6144) 
								{
									turnState = -1; // force up
								}
								break;
							default:
								break;
						}
						
						if (turnState == 1) {
							// The push grows with the gap to the band edge times potential, plus
							// the full maxSpeed in the turning direction.
							accel = ((((skyY + roomV) - worldY) >> 8) * potential) + (maxSpeed << 8);
						} else
						{
							accel = ((((skyY - (worldY + height)) >> 8) * potential)) - (maxSpeed << 8);
						}
					}
				} else
				{
					turnState = 0;
				}
				// Kept so calls without a decision reuse the same steering.
				steerCache = accel;
				
			} else // recycle old acceleration
			{
				// Between decisions the last acceleration is reused, so steering holds for
				// STEERING_DELAYS[difficulty] calls.
				accel = steerCache;
			}
		}

		velocity[1] += (accel * (100 - deltaY)) / 100;
		velocity[0] >>= 8;
		velocity[1] >>= 8;

		int resultant = 0;
		if (velocity[0] == 0)
		{
			// Two of the three branches use a direct value instead of a square root.
			resultant = velocity[1] << 8;
		} else if (velocity[1] == 0)
		{
			resultant = velocity[0] << 8;
		} else
		{
			resultant = GameScene.sqrt((velocity[0] * velocity[0]) + (velocity[1] * velocity[1]));
		}

		if (resultant == 0)
		{
			velocity[0] <<= 8;
			velocity[1] <<= 8;

			velocity[0] = 0;
			velocity[1] = 0;
		} else
		{
			// normalize the velocities
			velocity[0] <<= 8;
			// The vertical part is scaled by maxSpeed / resultant and then clamped to plus or
			// minus maxSpeed.
			velocity[1] = ((velocity[1] * maxSpeed) / resultant) << 8;

			velocity[1] = Math.abs(velocity[1]) > maxSpeed ? velocity[1] < 0 ? -maxSpeed : maxSpeed : velocity[1];
		}

		// The horizontal velocity never exceeds speed.
		if (velocity[0] > speed) {
			velocity[0] = speed;
		}
	}
}
