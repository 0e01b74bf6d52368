/*
 * Runs one battle actor: a sprite that enters a lane, walks to its end point, attacks the scene's
 * morale, and reacts when hit. Kinds 0 to 4 are fighters whose timings and damage come from the
 * stats table, and higher kinds are pickups with fixed effects in activate. place sets the state
 * and animation and restarts the clock, update moves the state machine forward on elapsed time,
 * and draw advances the animation and saves its frame so isAtRest can tell when a loop has ended.
 * Each top-level actor owns a nested effect actor, which setPosition moves with it and draw
 * renders over it.
 */
import javax.microedition.lcdui.Graphics;

public final class Helper
{
	/**
	 * Rows are indexed by kind, so only kinds 0 to 4 have entries. Values are percentages, always
	 * used as base * value / 100.
	 */
	final private static int[][] stats = 
	{
//			урон морали	 при убийстве	задержка появления		скорость движения		задержка атаки
			{100,		   10,			100,					100,					100},
			{200,		   15,			150,					50,						130},
			{250,		   75,			150,					100,					100},
			{150,		   50,			100,					150,					150},
			{100,		   35,			50,						125,					50},
	};
	
	/**
	 * The scene whose morale, score, timers and lanes the actor reads and changes.
	 */
	private BattleScene game;
	/**
	 * The lane setup: level picks mirrored animations, and startX/startY/endX/endY bound the walk.
	 */
	private GameConfig target;
	Animation sprite;
	int layer;
	int animId;
	int kind;
	int posX;
	int posY;
	int velX;
	int velY;
	/**
	 * Stays -1 until computeVelocity sets it.
	 */
	int stepsLeft;
	/**
	 * -1 means idle and update skips it; 0 waits, 1 stands, 2 attacks, 3 is hit or finishing, and
	 * 4 walks.
	 */
	int state;
	/**
	 * True from place until the first draw, so a new animation whose frame and tick are still 0 is
	 * not taken as finished.
	 */
	boolean fresh;
	boolean extraVisible;
	Animation extraSprite;
	boolean stuck;
	
	private long elapsed;
	private long lastTime;
	/**
	 * Set once a hit has been handled, so later activate calls on a basic actor return early until
	 * reset clears it.
	 */
	private boolean armed;
	/**
	 * Frame and tick are kept per actor: they are loaded into the sprite before each draw and read
	 * back after it.
	 */
	private int animFrame;
	private int animTick;
	private Helper effect;
	private boolean effectActive;
	private int extraFrame;
	private int extraTick;
	
	Helper(BattleScene game, GameConfig target) {
		this(game, target, true);
	}

	/**
	 * Nested effects are built with hasEffect false, so the chain stops at one level instead of
	 * recursing forever.
	 */
	Helper(BattleScene game, GameConfig target, boolean hasEffect) {
		this.game = game;
		this.target = target;
		stepsLeft = -1;
		this.reset();
		
		if (hasEffect)
			effect = new Helper(game, target, false);
	}
	
	final void setPosition(int x, int y) {//переносит активатор вместе с дополнительным эффектом
		Helper activator = this;
		// The chain is at most two actors deep, because the nested effect has no effect of its
		// own.
		do {
			activator.posX = x;
			activator.posY = y;
			activator = activator.effect;
		} while (activator != null);
	}
	
	/**
	 * Scales the given step by the kind's speed percentage. For example, 4 at speed 150 gives
	 * 4*150/100 = 6, plus whatever MM.roundingCarry adds.
	 */
	final void computeVelocity(int originX, int originY) {
		velX = originX * stats[kind][3] / 100 + MM.roundingCarry(originX * stats[kind][3], 100);
		// A zero step is forced to ±1 so the actor still moves and the step counts below do not
		// divide by zero.
		if (velX == 0) {
			switch (target.level) {
			case 0:
			case 1: velX = 1; 
			break;
			case 2:
			case 3: velX = -1; 
			break;
			}
		}
		velY = originY * stats[kind][3] / 100 + MM.roundingCarry(originY * stats[kind][3], 100);
		if (velY == 0)
			velY = target.endY - target.startY >= 0 ? 1 : -1;
		int stepsX = Math.abs(target.endX - target.startX) / Math.abs(velX);
		int stepsY = Math.abs(target.endY - target.startY) / Math.abs(velY);
		// The slower axis decides the step count. For dx 120 at velX 4 and dy 30 at velY 2, that
		// is max(30, 15) = 30.
		stepsLeft = Math.max(stepsX, stepsY);
	}
	
	public final void draw(Graphics graphics)
	{
		if (sprite != null)
		{
			sprite.setFrame(animFrame, animTick);
			sprite.draw(graphics, posX, posY);
			animFrame = sprite.frame;
			animTick = sprite.tick;
			fresh = false;
			
			if (effect != null)
			{
				// A kind-20 effect started by place waits until the host reaches its originZ
				// frame. One started by startEffect is already active and shows at once.
				if (!effectActive && effect.kind == 20) {
					if (sprite.isAtFrame(sprite.originZ)) {
						effectActive = true;
					}
				}

				if (effectActive) {
					effect.draw(graphics);
					// The effect is dropped once its animation wraps back to frame 0, tick 0.
					if (effect.isAtRest()) {
						effect.reset();
						effectActive = false;
					}
				}
			}
			
			if (extraVisible)
			{
				extraSprite.setFrame(extraFrame, extraTick);
				// The extra sprite is drawn 20 pixels above the actor and keeps its own frame and
				// tick.
				extraSprite.draw(graphics, posX, posY - 20);
				extraFrame = extraSprite.frame;
				extraTick = extraSprite.tick;
			}
		}
	}
	
	public final void place(int state, int creatureKind, int layer, int animId) {//Устанавливает состояние, вид и анимацию, запускает эффект атаки
		this.state = state;
		kind = creatureKind;
		this.layer = layer;
		this.animId = animId;
		sprite = BattleScene.spriteAt(this.layer, this.animId);
		animFrame = 0;
		animTick = 0;
		// The clock restarts here, so update measures every delay from the last place call.
		lastTime = System.currentTimeMillis();
		elapsed = 0L;
		fresh = true;

		// Attack animations of basic kinds get a matching overlay, which is skipped while the
		// scene is shielded. Unlisted animations get none.
		if (this.isBasic() && !game.shielded) {
			effectActive = false;
			int eAnim = -1;
			switch (this.animId) {
			case 47:
			case 87:
			case 107:
				eAnim = 93;
				break;
			case 48:
			case 86:
			case 108:
				eAnim = 94;
				break;
			case 49:
			case 85:
			case 105:
				eAnim = 93;
				break;
			case 50:
			case 84:
			case 106:
				eAnim = 94;
				break;
			case 60:
			case 73:
			case 117:
				eAnim = 95;
				break;
			case 61:
			case 72:
			case 118:
				eAnim = 96;
				break;
			case 62:
			case 74:
			case 119:
				eAnim = 95;
				break;
			case 63:
			case 75:
			case 120:
				eAnim = 96;
				break;
			}
			if (eAnim != -1)
			{
				// spawn leaves the effect in state -1, so update never drives it and only draw
				// shows it.
				effect.spawn(20, 0, eAnim);
				effect.setPosition(posX + sprite.originX, posY + sprite.originY);
			}
		}
	}
	
	/**
	 * Plays an animation with state -1, so the actor is drawn but update never moves it on.
	 */
	public final void spawn(int creatureKind, int layer, int animId) {
		place(-1, creatureKind, layer, animId);
	}
	
	/**
	 * Position, velocity and animation frame are left alone, and place resets the frame on the
	 * next use.
	 */
	public final void reset() {//сбрасывает состояние
		armed = false;
		state = -1;
		kind = -1;
		animId = -1;
		sprite = null;
		effectActive = false;
		stuck = false;
		extraVisible = false;
		extraSprite = null;
	}

	public final void update(long now) {
		if (state == -1 || sprite == null)
			return;
		// Time is measured from lastTime, which place resets.
		this.elapsed += now - lastTime;
		lastTime = now;
		switch (state) {
		case 0:
			if (isBasic()) {
				// Kinds 0 and 4 go straight to standing while in their first two frames unless
				// stuck. Otherwise they walk once the spawn delay has passed, for example
				// spawnRateB 1000 at kind 1 gives 1500 ms.
				if ((kind == 0 || kind == 4) && !stuck && animFrame < 2) {
					final int idle = (kind == 0) 
							? ((target.level < 2) ? 46 : 45) 
							: ((target.level < 2) ? 100 : 99);
					place(1, kind, 0, idle);
				} else if (elapsed >= game.spawnRateB * stats[kind][2] / 100) {
					int anim = -1;
					switch (kind) {
					case 0: anim = ((target.level < 2) 
							? 44 : 43); break;
					case 1: anim = ((target.level < 2) 
							? 91 : 90); break;
					case 2: anim = ((target.level < 2) 
							? 114 : 113); break;
					case 3: anim = ((target.level < 2) 
							? 71 : 70); break;
					case 4: anim = ((target.level < 2) 
							? 103 : 104); break;
					}
					place(4, kind, 0, anim);
				}
			} else if (isAtRest()) {
				int targetY = -1;
				switch (kind) {
				case 5: targetY = 5; break;
				case 6: targetY = (target.level < 2 
						? 10 : 9); break;
				case 7: targetY = 12; break;
				case 8: targetY = 14; break;
				case 9: targetY = 3; break;
				case 10: targetY = 16; break;
				case 11: targetY = 18; break;
				case 12: targetY = 20; break;
				}
				if (targetY != -1) {
					place(1, kind, 3, targetY);
				}
			}
			break;
		case 1:
			if (isBasic()) {
				// When game.kind is 1, an actor waits spawnRateF and then acts. Otherwise it needs
				// its own attack delay and the shared spawnRateE cooldown since game.lastActionMs.
				if (game.kind != 1 || elapsed >= game.spawnRateF) {
					int anim = -1;
					if (game.kind != 1 && (elapsed < game.spawnRateD * stats[kind][4] / 100 
							|| now - game.lastActionMs < game.spawnRateE)) {
						break;
					}
					// Setting the shared timestamp here makes every other actor wait out
					// spawnRateE before it can attack.
					game.lastActionMs = now;
					switch (kind) {
					case 0:
						if (game.kind == 1) {
							place(3, kind, 0, (target.level < 2) ? 53 : 54);
							return;
						}
						// A 10% roll picks the alternative attack animation.
						boolean double_ = MM.chance(10);
						switch (target.level) {
						case 0: anim = (double_) 
								? 63 : 50; break;
						case 1: anim = (double_) 
								? 61 : 48; break;
						case 2: anim = (double_) 
								? 62 : 49; break;
						case 3: anim = (double_) 
								? 60 : 47; break;
						}
						break;
					case 1:
						switch (target.level) {
						case 0: anim = 84; break;
						case 1: anim = 86; break;
						case 2: anim = 85; break;
						case 3: anim = 87; break;
						}
						break;
					case 2:
						switch (target.level) {
						case 0: anim = 120; break;
						case 1: anim = 118; break;
						case 2: anim = 119; break;
						case 3: anim = 117; break;
						}
						break;
					case 3:
						switch (target.level) {
						case 0: anim = 75; break;
						case 1: anim = 72; break;
						case 2: anim = 74; break;
						case 3: anim = 73; break;
						}
						break;
					case 4:
						switch (target.level) {
						case 0: anim = 106; break;
						case 1: anim = 108; break;
						case 2: anim = 105; break;
						case 3: anim = 107; break;
						}
						break;
					}
					place(2, kind, 0, anim);
				}
			} else {
				// Pickups that are not taken vanish after spawnRateF ms.
				if (elapsed >= game.spawnRateF && kind >= 5 && kind <= 14) {
					state = -1;
					sprite = null;
				}
			}
			break;
		case 2:
			// Skipped until drawn once, since isAtRest is meaningless before then.
			if (fresh)
				return;
			if (isAtRest()) {
				reset();
				return;
			}
			// Damage lands on the impact frame and is blocked by the shield. For example,
			// spawnRateG 10 at kind 2 costs 10*250/100 = 25 morale.
			if (sprite.isAtFrame(sprite.originZ) && !game.shielded) {
				if (game.isHeroBusy()) {
					int bonkReact = (target.level < 2) 
							? 19 : 20;
					game.hero.spawn(15, 0, bonkReact);
				}
				game.selectPanel(9, true);
				int newMorale = game.morale - game.spawnRateG * stats[kind][0] / 100;
				game.setMorale(newMorale);
			}
			break;
		case 3:
			// The extra sprite is hidden once its animation wraps back to frame 0.
			if (extraFrame == 0 && !fresh) {
				extraVisible = false;
			}
			if (isAtRest()) {
				reset();
			}
			break;
		case 4:
			boolean done = false;
			// Each axis snaps to the end point once it is within one step, and its velocity drops
			// to zero so it stops.
			if (velX != 0 && Math.abs(target.endX - posX) <= Math.abs(velX)) {
				posX = target.endX;
				velX = 0;
			}
			if (velY != 0 && Math.abs(target.endY - posY) <= Math.abs(velY)) {
				posY = target.endY;
				velY = 0;
			}
			if (velX == 0 && velY == 0) {
				done = true;
				stepsLeft = 0;
			} else {
				setPosition(posX + velX, posY + velY);
				stepsLeft--;
			}
			if (done) {
				stuck = false;
				int anim = 0;
				int newState = 1;
				switch (kind) {
				case 0:
					anim = (target.level < 2 ? 46 : 45);
					break;
				case 1:
					anim = (target.level < 2 ? 89 : 88);
					break;
				case 2:
					anim = (target.level < 2 ? 116 : 115);
					break;
				case 3:
					anim = (target.level < 2 ? 69 : 68);
					break;
				case 4:
					anim = (target.level < 2 ? 101 : 102);
					// Kind 4 goes back to state 0, and on the next update its frame is below 2, so
					// it moves on to state 1 with its standing animation.
					newState = 0;
					break;
				}
				place(newState, kind, 0, anim);
			}
			break;
		}
	}

	/**
	 * Handles a hit on this actor. hasEffect starts the hit overlay, and showHint allows the
	 * one-time hint message for the kind.
	 */
	public final void activate(long now, boolean hasEffect, boolean showHint) {
		// An attack past its impact frame can no longer be interrupted.
		if (state == 2 && animFrame > sprite.originZ) {
			return;
		}
		String hintKey = null;
		if (isBasic()) {
			// A basic actor ignores hits once armed, or once in state 3 past 40% of its frames.
			// With 10 parts, that is beyond frame 4.
			if ((state == 3 && sprite.frame > (sprite.parts.length * 2) / 5) || armed) {
				return;
			}
			game.addKill(kind, stats[kind][1]);
			game.registerHit(now, stats[kind][1]);
			// When total kills pass bonusTime while morale is above zero, the hit zeroes morale
			// and plays the state-3 animation 21 instead of a normal kill.
			if (game.totalKills > game.bonusTime && game.morale > 0) {
				game.morale = 0;
				place(3, kind, 3, 21);
				game.selectPanel(9, true);
				GameCanvas.flags[6]++;
				game.showMessage("BH_LVL2");
				return;
			}
			game.selectPanel(7, true);
			extraVisible = true;
			extraSprite = BattleScene.spriteAt(2, 0);
			extraFrame = 0;
		} else if (state == 3) {
			return;
		} else {
			game.resetCombo();
		}
		int anim;
		switch (kind) {
		case 0:
			// Each hint shows once, recorded in its GameCanvas.flags slot. hintKey is shown only
			// after the kind's effects have run.
			if (GameCanvas.flags[18] == 0 && showHint) {
				GameCanvas.flags[18] = 1;
				hintKey = "BH_MUMU";
			}
			// A hit during the attack windup hands the animation to target.spawnFromEdge and
			// clears this actor. Kind 1 instead also plays its hit animation.
			if (isMidAnimation()) {
				anim = (target.level < 2) ? 41 : 42;
				target.spawnFromEdge(anim);
				reset();
				break;
			} else if (MM.chance(50)) {
				anim = (target.level < 2) ? 56 : 55;
			} else {
				anim = (target.level < 2) ? 58 : 59;
			}
			place(3, kind, 0, anim);
			if (hasEffect) {
				startEffect();
			}
			armed = true;
			break;
		case 1:
			if (GameCanvas.flags[19] == 0 && showHint) {
				GameCanvas.flags[19] = 1;
				hintKey = "BH_IRON";
			}
			if (isMidAnimation()) {
				int sfx = (target.level < 2) ? 78 : 80;
				target.spawnFromEdge(sfx);
				anim = (target.level < 2) ? 81 : 79;
			} else {
				anim = (target.level < 2) ? 82 : 83;
			}
			place(3, kind, 0, anim);
			if (hasEffect) {
				startEffect();
			}
			armed = true;
			break;
		case 2:
			if (GameCanvas.flags[20] == 0 && showHint) {
				GameCanvas.flags[20] = 1;
				hintKey = "BH_GAD";
			}
			if (isMidAnimation()) {
				anim = (target.level < 2) ? 122 : 121;
				target.spawnFromEdge(anim);
				reset();
				break;
			} else if (MM.chance(50)) {
				anim = (target.level < 2) ? 124 : 123;
			} else {
				anim = (target.level < 2) ? 112 : 111;
			}
			place(3, kind, 0, anim);
			if (hasEffect) {
				startEffect();
			}
			armed = true;
			break;
		case 3:
			if (GameCanvas.flags[21] == 0 && showHint) {
				GameCanvas.flags[21] = 1;
				hintKey = "BH_FISH";
			}
			if (isMidAnimation()) {
				anim = (target.level < 2) ? 66 : 67;
				target.spawnFromEdge(anim);
				reset();
				break;
			} else {
				anim = (target.level < 2) ? 76 : 77;
			}
			place(3, kind, 0, anim);
			if (hasEffect) {
				startEffect();
			}
			armed = true;
			break;
		case 4:
			if (GameCanvas.flags[22] == 0 && showHint) {
				GameCanvas.flags[22] = 1;
				hintKey = "BH_KAM";
			}
			if (isMidAnimation()) {
				anim = (target.level < 2) 
						? 98 : 97;
				target.spawnFromEdge(anim);
				reset();
				break;
			} else if (MM.chance(50)) {
				anim = (target.level < 2) ? 110 : 109;
			} else {
				anim = (target.level < 2) ? 58 : 59;
			}
			place(3, kind, 0, anim);
			if (hasEffect) {
				startEffect();
			}
			armed = true;
			break;
		case 5:
			if (GameCanvas.flags[8] == 0 && showHint) {
				GameCanvas.flags[8] = 1;
				hintKey = "BH_HOL";
			}
			game.playSound(6, 1);
			// Lane boost applies only on the first rush, but each pickup extends rushUntil to 5
			// seconds from now.
			if (!game.rushed) {
				game.boostLanes(50);
			}
			game.rushed = true;
			game.rushUntil = now + 5000L;
			reset();
			for (int i2 = 0; i2 < 4; i2++)
			{
				int savedCount = game.lanes[i2].activeCount;
				if (game.lanes[i2].mainSprites[0].isBasic())
				{
					// Chained activations pass false twice, so they start no overlay and show no
					// hint.
					game.lanes[i2].mainSprites[0].activate(now, false, false);
				}
				// activeCount is zeroed only for this spawn call and then restored.
				game.lanes[i2].activeCount = 0;
				game.lanes[i2].spawn(false, 3, 10, 3, 6);
				game.lanes[i2].activeCount = savedCount;
			}
			break;
		case 6:
			if (GameCanvas.flags[9] == 0 && showHint) {
				GameCanvas.flags[9] = 1;
				hintKey = "BH_VOD";
			}
			game.playSound(6, 1);
			// While shielded, place starts no attack overlays and state 2 deals no morale damage.
			game.shielded = true;
			game.shieldUntil = now + 7000L;
			place(3, kind, 3, 28);
			game.selectPanel(7, true);
			game.hero.spawn(15, 0, 26);
			armed = true;
			break;
		case 7:
			if (GameCanvas.flags[10] == 0 && showHint) {
				GameCanvas.flags[10] = 1;
				hintKey = "BH_UTKA";
			}
			game.playSound(6, 1);
			game.score += 100;
			place(3, kind, 3, 26);
			armed = true;
			break;
		case 8:
			if (GameCanvas.flags[11] == 0 && showHint) {
				GameCanvas.flags[11] = 1;
				hintKey = "BH_BIO";
			}
			game.playSound(7, 1);
			game.setMorale(game.morale - 30);
			place(3, kind, 3, 21);
			game.selectPanel(8, true);
			game.hero.spawn(15, 0, 2);
			armed = true;
			break;
		case 9:
			if (GameCanvas.flags[12] == 0 && showHint) {
				GameCanvas.flags[12] = 1;
				hintKey = "BH_SKAT";
			}
			game.playSound(7, 1);
			game.slowed = true;
			// The slow timer is counted from lastTime, the last update or place, not from now.
			game.slowUntil = lastTime + 4000L;
			game.setMorale(game.morale - 10);
			game.hero.spawn(15, 0, 3);
			place(3, kind, 3, 21);
			game.selectPanel(6, true);
			armed = true;
			break;
		case 10:
			if (GameCanvas.flags[13] == 0 && showHint) {
				GameCanvas.flags[13] = 1;
				hintKey = "BH_TRAN";
			}
			game.playSound(3, 1);
			reset();
			int laneAnim = 0;
			for (int laneIdx = 0; laneIdx < 4; laneIdx++)
			{
				int helperIdx = 0;
				// Every basic actor in every lane is hit, and then each lane plays an animation
				// chosen by its level.
				while (helperIdx < GameConfig.spriteCount)
				{
					if (game.lanes[laneIdx].mainSprites[helperIdx].isBasic())
					{
						game.lanes[laneIdx].mainSprites[helperIdx].activate(now, false, false);
					}
					++helperIdx;
				}
				// A lane level outside 0 to 3 keeps the previous lane's animation.
				switch (game.lanes[laneIdx].level)
				{
				case 0:
					laneAnim = 24;
					break;
				case 1:
					laneAnim = 22;
					break;
				case 2:
					laneAnim = 25;
					break;
				case 3:
					laneAnim = 23;
					break;
				}
				game.lanes[laneIdx].activeCount = 0;
				game.lanes[laneIdx].spawn(false, 3, 10, 3, laneAnim);
			}
			game.selectPanel(7, true);
			game.spawnPopup(true);
			break;
		case 11:
			if (GameCanvas.flags[14] == 0 && showHint) {
				GameCanvas.flags[14] = 1;
				hintKey = "BH_MINA";
			}
			game.setMorale(0);
			place(3, kind, 3, 21);
			game.selectPanel(9, true);
			armed = true;
			break;
		case 12:
			if (GameCanvas.flags[15] == 0 && showHint) {
				GameCanvas.flags[15] = 1;
				hintKey = "BH_BABA";
			}
			game.playSound(6, 1);
			game.score += 500;
			place(3, kind, 3, 27);
			game.selectPanel(7, true);
			armed = true;
			break;
		case 13:
			if (GameCanvas.flags[16] == 0 && showHint) {
				GameCanvas.flags[16] = 1;
				hintKey = "BH_SAM";
			}
			game.playSound(6, 1);
			game.setMorale(100);
			game.hero.spawn(15, 0, game.remapAnim(16));
			game.selectPanel(7, true);
			reset();
			break;
		case 14:
			if (GameCanvas.flags[17] == 0 && showHint) {
				GameCanvas.flags[17] = 1;
				hintKey = "BH_777";
			}
			game.playSound(6, 1);
			game.setMorale(game.morale + 20);
			game.hero.spawn(15, 0, game.remapAnim(15));
			game.selectPanel(7, true);
			reset();
			break;
		}

		if (hintKey != null) {
			game.showMessage(hintKey);
		}
	}
	
	/**
	 * Places the hit overlay at the lane end and marks it active, so draw shows it at once without
	 * waiting for originZ.
	 */
	private void startEffect() {
		int anim = 0;
		switch (target.level) {
		case 0:
		case 1: anim = 96; break;
		case 2:
		case 3: anim = 95; break;
		}
		effect.spawn(20, 0, anim);
		effect.setPosition(target.endX, target.endY);
		effectActive = true;
	}

	public final boolean isBasic() {
		// Only kinds 0 to 4 have stats rows.
		return kind >= 0 && kind < 5;
	}
	
	public final boolean isMidAnimation()
	{
		// True between frame 2 and the impact frame of an attack, the window in which activate
		// redirects the actor.
		if (state == 2 && animFrame > 1 && animFrame < sprite.originZ)
			return true;
		return false;
	}

	public final boolean isAtRest() {
		// True once the animation has wrapped to frame 0, tick 0, after at least one draw.
		return animFrame == 0 && animTick == 0 && !fresh;
	}
}
