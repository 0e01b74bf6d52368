import javax.microedition.lcdui.Graphics;

// Manages spawning and updating of Helper sprites
public final class GameConfig {
	// Size of the sprite pools
	static int spriteCount = 5;
	int startX;      // Spawn start X
	int startY;      // Spawn start Y
	int endX;        // Target X
	int endY;        // Target Y
	private int speedX; // Horizontal step toward target
	private int speedY; // Vertical step toward target
	Helper[] mainSprites; // Primary sprite pool
	private Helper[] auxSprites; // Secondary pool for sprites launched from the target point
	int activeCount; // Number of currently active entries in mainSprites
	private BattleScene game; // Back-reference to battle logic
	int level; // Lane number, 0 to 3: lanes 0 and 1 come from the left, 2 and 3 from the right
	private int spawnGap; // Step-count threshold used to space out spawns
	private int targetFrame; // Current frame of the target-point animation
	public static int reachSteps = 10; // Max remaining steps for an approaching sprite to be activatable

	// Initialize pools and allocate Helper objects
	public GameConfig(final BattleScene game) {
		this.game = game;
		this.mainSprites = new Helper[GameConfig.spriteCount];
		this.auxSprites = new Helper[GameConfig.spriteCount];
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			this.mainSprites[i] = new Helper(game, this);
			this.auxSprites[i] = new Helper(game, this, false);
		}
		this.targetFrame = 0;
	}

	// Draw the target-point animation and all helper sprites (in forward or reverse order)
	public final void paintSprites(final Graphics g, final boolean direction) {
		if (this.game.kind != 2 && (this.game.mode != 1 || this.game.difficulty != 2)) {
			final Animation targetAnim = BattleScene.spriteAt(0, 129);
			targetAnim.frame = this.targetFrame;
			targetAnim.draw(g, this.endX, this.endY);
			this.targetFrame = targetAnim.nextFrame(this.targetFrame);
		}
		if (direction) {
			for (int i = 0; i < GameConfig.spriteCount; ++i) {
				this.mainSprites[i].draw(g);
			}
		} else {
			for (int i = GameConfig.spriteCount - 1; i >= 0; --i) {
				this.mainSprites[i].draw(g);
			}
		}
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			if (this.auxSprites[i].sprite != null) {
				this.auxSprites[i].draw(g);
			}
		}
	}

	// Reset pool and recalculates per-frame approach velocities for current level geometry
	public final void reset(final int level, final int startX, final int startY, final int endX, final int endY) {
		this.endX = endX;
		this.endY = endY;
		this.level = level;
		if (this.game.kind == 2 || this.game.kind == 1) {
			// Non-standard spawn patterns for special kinds
			this.startX = startX;
			this.startY = startY;
			this.spawnGap = 0;
		} else {
			final int spr = (GameConfig.spriteCount < 5) ? 5 : GameConfig.spriteCount;
			final int stepCount = this.game.spawnRateC * (spr - 1) / 60 + MM.roundingCarry(this.game.spawnRateC * (spr - 1), 60);
			// Distance-based speed split: speed = delta / stepCount, rounded
			this.speedX = (endX - startX) / stepCount + MM.roundingCarry(endX - startX, stepCount);
			this.speedY = (endY - startY) / stepCount + MM.roundingCarry(endY - startY, stepCount);
			this.startX = startX;
			this.startY = startY;
			this.spawnGap = 2 * this.game.spawnRateC / 60 + MM.roundingCarry(this.game.spawnRateC, 60);
		}
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			this.mainSprites[i].reset();
		}
		this.activeCount = 0;
	}

	// Allocate / initialize a new main sprite entry
	public final void spawn(final boolean stuck, final int state, final int kind, final int layer, final int anim) {
		this.mainSprites[this.activeCount].stuck = stuck;
		this.mainSprites[this.activeCount].place(state, kind, layer, anim);
		if (stuck) {
			this.mainSprites[this.activeCount].setPosition(this.startX, this.startY);
			this.mainSprites[this.activeCount].computeVelocity(this.speedX, this.speedY);
		} else {
			// Non-approaching (stationary) entity: place at end coords
			this.mainSprites[this.activeCount].stepsLeft = 0;
			this.mainSprites[this.activeCount].setPosition(this.endX, this.endY);
		}
	}

	// Frame update: moves sprites and decides on new spawns
	public final void update(final long currentTime, final boolean isPauseState) {
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			if (this.mainSprites[i].sprite != null && (!isPauseState || this.mainSprites[i].state == 3)) {
				this.mainSprites[i].update(currentTime);
			}
			if (this.auxSprites[i].sprite != null) {
				// Move secondary sprite under gravity; drop it once it leaves the screen horizontally
				final Helper fx = this.auxSprites[i];
				fx.posX += fx.velX;
				fx.posY += fx.velY;
				++fx.velY;
				if (fx.posX < 0 || fx.posX > BaseCanvas.screenWidth) {
					fx.reset();
				}
			}
		}
		if (isPauseState) {
			return;
		}
		this.activeCount = 0;
		int minStepsLeft = 9999;
		int secondMinStepsLeft = 9999;
		int steps = 9999;
		Helper nearest = null;
		// Compact active sprites to the front and track the two smallest step counts
		for (int k = 0; k < GameConfig.spriteCount; ++k) {
			if (this.mainSprites[k].sprite != null) {
				if ((steps = this.mainSprites[k].stepsLeft) < minStepsLeft) {
					nearest = this.mainSprites[k];
					secondMinStepsLeft = minStepsLeft;
					minStepsLeft = steps;
				} else if (steps < secondMinStepsLeft) {
					secondMinStepsLeft = steps;
				}
				if (k > this.activeCount) {
					final Helper hTmp = this.mainSprites[this.activeCount];
					this.mainSprites[this.activeCount] = this.mainSprites[k];
					this.mainSprites[k] = hTmp;
				}
				++this.activeCount;
			}
		}
		if (this.activeCount > 1 && nearest != null && !nearest.isBasic() && secondMinStepsLeft < this.spawnGap >> 1) {
			nearest.reset();
		}
		if (this.activeCount == GameConfig.spriteCount) {
			return;
		}
		// Periodic spawn of a regular sprite
		if (currentTime - this.game.freezeUntil > this.game.spawnRateA && MM.chance(25)) {
			if (this.game.kind == 1) {
				if (this.mainSprites[0].sprite == null) {
					this.spawn(false, 0, 0, 0, (this.level < 2) ? 52 : 51);
					this.game.freezeUntil = currentTime;
				}
			} else {
				final int rand = MM.randomRange(0, this.game.danger);
				switch (rand) {
				case 0: {
					if (minStepsLeft > this.spawnGap) {
						this.spawn(false, 0, rand, 0, (this.level < 2) ? 52 : 51);
						this.game.freezeUntil = currentTime;
						break;
					}
					this.spawn(true, 0, rand, 0, (this.level < 2) ? 46 : 45);
					this.game.freezeUntil = currentTime;
					break;
				}
				case 1: {
					this.spawn(true, 0, rand, 0, (this.level < 2) ? 89 : 88);
					this.game.freezeUntil = currentTime;
					break;
				}
				case 2: {
					this.spawn(true, 0, rand, 0, (this.level < 2) ? 116 : 115);
					this.game.freezeUntil = currentTime;
					break;
				}
				case 3: {
					this.spawn(true, 0, rand, 0, (this.level < 2) ? 69 : 68);
					this.game.freezeUntil = currentTime;
					break;
				}
				case 4: {
					this.spawn(true, 0, rand, 0, (this.level < 2) ? 100 : 99);
					this.game.freezeUntil = currentTime;
					break;
				}
				}
			}
		}
		// Timed extra spawn, only when the nearest sprite is still far enough away
		if (this.game.kind != 1 && currentTime - this.game.playedMs > this.game.spawnRateH && MM.chance(25) && minStepsLeft > this.spawnGap && this.mainSprites[this.activeCount].sprite == null) {
			final int rand = MM.randomRange(5, 14);
			// Map the random value to an animation index and starting state
			int state = 0;
			int anim = 0;
			switch (rand) {
			case 5: {
				anim = 4;
				break;
			}
			case 6: {
				anim = ((this.level < 2) ? 8 : 7);
				break;
			}
			case 7: {
				anim = 11;
				break;
			}
			case 8: {
				anim = 13;
				break;
			}
			case 9: {
				anim = 2;
				break;
			}
			case 10: {
				anim = 15;
				break;
			}
			case 11: {
				anim = 17;
				break;
			}
			case 12: {
				anim = 19;
				break;
			}
			case 13: {
				state = 1;
				anim = 0;
				break;
			}
			case 14: {
				state = 1;
				anim = 1;
				break;
			}
			}
			this.spawn(false, state, rand, 3, anim);
			this.game.playedMs = currentTime;
		}
	}

	// Activate an eligible sprite, or reset the combo if there is none
	public final void activateSprite(final long currentTime, final boolean pauseFlag) {
		int idx = -1;
		// Prefer a sprite in mid animation, else take the first eligible one
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			if (this.mainSprites[i].sprite != null && (!this.mainSprites[i].stuck || this.mainSprites[i].stepsLeft <= GameConfig.reachSteps) && (this.mainSprites[i].isBasic() || (this.mainSprites[i].state != 3 && !pauseFlag))) {
				if (this.mainSprites[i].isMidAnimation()) {
					idx = i;
					break;
				}
				if (idx == -1) {
					idx = i;
				}
			}
		}
		if (idx == -1) {
			this.game.resetCombo();
			return;
		}
		if (this.mainSprites[idx].isBasic() && !pauseFlag) {
			this.game.playSound(1, 1);
		}
		this.mainSprites[idx].activate(currentTime, true, !pauseFlag);
	}

	// Propagate the looping flag to all contained sprite animations
	public final void setPaused(final boolean flag) {
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			if (this.mainSprites[i].sprite != null) {
				this.mainSprites[i].sprite.looping = flag;
			}
			if (this.auxSprites[i].sprite != null) {
				this.auxSprites[i].sprite.looping = flag;
			}
			if (this.mainSprites[i].extraVisible) {
				this.mainSprites[i].extraSprite.looping = flag;
			}
		}
	}

	// Scale velocities of active approaching sprites by a percentage
	public final void scaleSpeeds(final int value) {
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			if (this.mainSprites[i].sprite != null && this.mainSprites[i].stuck) {
				this.mainSprites[i].velX += this.mainSprites[i].velX * value / 100;
				this.mainSprites[i].velY += this.mainSprites[i].velY * value / 100;
			}
		}
	}

	// Launch a secondary sprite from the target point towards the left or right screen edge
	public final void spawnFromEdge(final int anim) {
		int slot = 0;
		// First free secondary slot; slot 0 if none is free
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			if (this.auxSprites[i].sprite == null) {
				slot = i;
				break;
			}
		}
		final Helper fx = this.auxSprites[slot];
		fx.spawn(20, 0, anim);
		fx.setPosition(this.endX, this.endY);
		fx.velY = -12;
		// Low levels fly to the left edge, others to the right edge
		if (this.level < 2) {
			fx.velX = -this.endX / 20 - MM.roundingCarry(this.endX, 20);
		} else {
			fx.velX = (BaseCanvas.screenWidth - this.endX) / 20 + MM.roundingCarry(BaseCanvas.screenWidth - this.endX, 20);
		}
	}

	// True if at least one main sprite plays out a mid animation
	public final boolean anyActive() {
		for (int i = 0; i < GameConfig.spriteCount; ++i) {
			if (this.mainSprites[i].isMidAnimation()) {
				return true;
			}
		}
		return false;
	}
}
