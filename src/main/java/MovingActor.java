/*
 * Base for actors that move under velocity and take damage. update runs Actor.update, then the
 * subclass think, then burn and freeze effects, floor clamping and velocity integration.
 * Acceleration is added before each step, and a per-axis lock mask, cleared each tick before
 * think, can hold an axis still. Energy drops through takeDamage, consumeEnergy and takeHit, is
 * clamped at 0, and calls onKilled at 0. takeHit also applies knockback and sets the grid state
 * unless the hit is too weak. velY moves posY and velZ moves offsetY, and the actor counts as
 * airborne while the two differ.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MovingActor extends Actor {
    int monsterLevel;
    int maxHealth;
    int power;
    int armor;
    int moveSpeed;
    byte minLevel;
    int maxEnergy = 512;
    int energy;
    /**
     * Packed hit flags: hasState matches bits 0-7 and 24-31, bit 16 means blocking, bits 17-19
     * pick the attack type and bits 20-23 the intensity.
     */
    int stateFlags;
    int prevStateFlags;
    MovingActor linked;
    int savedOffset;
    int cooldownCounter;
    int level;
    /**
     * Per-effect slots, five of each; index 0 is burn and index 1 is freeze.
     */
    boolean[] effectActive;
    Counter[] effects;
    int[] effectIds;
    int burnRate;
    int freezeRate;
    int baseStepSize;
    int stepSize;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int velZ;
    int accelZ;
    int lockedId;
    /**
     * Axis locks for this tick: bit 1 holds x, bit 2 holds posY and bit 4 holds offsetY.
     */
    int lockMask;
    boolean dying;
    boolean skipMove;
    int palette;
    boolean invincible;
    int hitCount;
    int cooldownTimer;
    int cooldownMax;
    /** Extra spawn triples from the level tables 6 and 7, or null. */
    short[][] subEntries;

    public MovingActor() {
        this.energy = this.maxEnergy;
        this.effectActive = new boolean[5];
        this.effects = new Counter[5];
        this.effectIds = new int[5];
        this.lockedId = -1;
    }

    public void draw(Graphics g) {
        this.frames.setPalette(this.palette);
        super.draw(g);
    }

    public void startEffect(int index, int duration, int param) {
        Follower fx = null;
        // Calling again restarts the counter, which extends a running effect without taking a
        // second follower. If no follower is free, the effect stays inactive and deals no damage.
        if (this.effects[index] == null) {
            this.effects[index] = new Counter();
        }

        this.effects[index].restart(duration);
        int[] pos = null;
        if (!this.effectActive[index]) {
            fx = GameUtil.acquireFollower();
            if (fx != null) {
                this.effectActive[index] = true;
                if (index == 0) {
                    this.burnRate = param;
                    // Burning caps stepSize at 50. The update loop later restores it from baseStepSize
                    // when the burn expires.
                    this.stepSize = Math.min(this.stepSize, 50);
                    // Follower offsets above the actor in fixed point: 46 pixels for burn and 24
                    // for freeze; other indices pass null.
                    pos = new int[]{0, -11776, 512};
                } else if (index == 1) {
                    this.freezeRate = param;
                    pos = new int[]{0, -6144, 512};
                }

                fx.setup(GameUtil.effectSheet, index + 14, true, false, 128, 0);
                // The returned id is kept so stopEffects can release this follower.
                this.effectIds[index] = fx.start(2, duration, pos, this, null);
            }
        }

    }

    void update() {
        super.update();
        if (!this.enabled) {
            return;
        }

        // Locks and skipMove are cleared before think, so only this tick's think can set them.
        this.lockMask = 0;
        this.skipMove = false;
        this.think();
        if (!this.dying) {
            for(int i = 0; i < this.effectActive.length; ++i) {
                if (this.effectActive[i]) {
                    switch (i) {
                        case 0:
                            // Damage lands on each tick where the effect counter is a multiple of
                            // 18.
                            if (this.effects[i].count % 18 == 0) {
                                this.takeDamage(this.burnRate);
                            }
                            break;
                        case 1:
                            if (this.effects[i].count % 18 == 0) {
                                this.takeDamage(this.freezeRate);
                            }
                            break;
                        default:
                    }

                    if (this.effects[i].tick()) {
                        this.effectActive[i] = false;
                        if (i == 0) {
                            // Only burn changes speed, so only its end restores stepSize.
                            this.stepSize = this.baseStepSize;
                        }
                    }
                }
            }
        }

        if ((this.getTotalVelX() != 0 || this.getTotalVelZ() != 0) && !this.skipMove) {
            int oldOffset = this.getOffsetY();
            GameUtil.keepOnFloor(this);
            // shift the position by however much clamping moved the offset
            if (this.getTotalVelZ() != 0) {
                this.setPosY(this.getOffsetY() - (oldOffset - this.getPosY()), false);
            }
        }

        // Acceleration is added before moving, so a velX of 256 with an accelX of -32 moves 224,
        // under one pixel, on the first tick. Draw flag bit 1 mirrors x.
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.velZ += this.accelZ;
        if ((this.lockMask & 1) == 0) {
            if ((this.drawFlags & 1) == 0) {
                this.setPosX(this.getPosX() + this.velX);
            } else {
                this.setPosX(this.getPosX() - this.velX);
            }
        }

        if ((this.lockMask & 2) == 0) {
            this.setPosY(this.getPosY() + this.velY, false);
        }

        if ((this.lockMask & 4) == 0) {
            this.setOffsetY(this.getOffsetY() + this.velZ);
        }
    }

    /**
     * Animation slots that only effects draw (ActorSprite 1111, 1115), with whatever palette is
     * current, so they keep their pixel data instead of caching the palettes in use.
     */
    static boolean isLocked(int slot) {
        return slot == 33 || slot == 34;
    }

    void resetEnergy() {
        this.energy = this.maxEnergy;
    }

    void addLock(int mask) {
        this.lockMask |= mask;
    }

    void setVelX(int vel, int accel) {
        this.velX = vel;
        this.accelX = accel;
    }

    void setVelY(int vel, int accel) {
        this.velY = vel;
        this.accelY = accel;
        this.savedOffset = vel;
    }

    void setVelZ(int vel, int accel) {
        this.velZ = vel;
        this.accelZ = accel;
    }

    void setVelocity(int velX, int accelX, int velY, int accelY) {
        this.setVelX(velX, accelX);
        this.setVelY(velY, accelY);
    }

    void clearVelX() {
        this.velX = 0;
        this.accelX = 0;
    }

    void clearVelY() {
        this.velY = 0;
        this.accelY = 0;
    }

    void clearVelZ() {
        this.velZ = 0;
        this.accelZ = 0;
    }

    void clearVelocity() {
        this.clearVelX();
        this.clearVelY();
        this.clearVelZ();
    }

    int getTotalVelX() {
        return this.velX + this.accelX;
    }

    int getTotalVelZ() {
        return this.velZ + this.accelZ;
    }

    public int getMoveSpeed() {
        return this.moveSpeed;
    }

    public abstract void think();

    public void onKilled(int dir) {
        // A frozen actor leaves effect 7 at its position, raised 24 pixels, before all effects
        // stop.
        if (true == this.effectActive[1]) {
            int[] box = new int[]{this.getPosX() >> 8, (this.getPosY() >> 8) - 24, 54, 48};
            int[] pos = new int[]{box[0] << 8, box[1] << 8, box[1] << 8};
            Follower fx = GameUtil.acquireFollower();
            if (fx != null) {
                fx.setup(GameUtil.effectSheet, 7, true, false, 100, 0);
                fx.start(0, -1, pos, null, null);
            }
        }

        this.stopEffects();
    }

    public void stopEffects() {
        // Releases the follower of every running effect and marks each effect off.
        for(int i = 0; i < this.effectActive.length; ++i) {
            if (this.effectActive[i]) {
                this.effectActive[i] = false;
                GameUtil.releaseFollower(this.effectIds[i]);
            }
        }

    }

    public void setStateFlags(int flags) {
        this.prevStateFlags = this.stateFlags;
        this.stateFlags = flags;
    }

    public int getType() {
        return this.type;
    }

    public int[] getBox2() {
        return this.getBox();
    }

    /**
     * Returns true once the timer passes cooldownMax. It then enters the state and clears
     * velocity. State 0 also clears state flags.
     */
    boolean tickCooldown(int state) {
        if (this.cooldownTimer > this.cooldownMax) {
            this.enterState(state);
            if (state == 0) {
                this.stateFlags = 0;
            }

            this.clearVelocity();
            return true;
        } else {
            ++this.cooldownTimer;
            return false;
        }
    }

    /**
     * With a max of 3, tickCooldown returns false four times while the timer counts 0 to 3, and
     * true on the fifth call.
     */
    void setCooldown(int max) {
        this.cooldownMax = max;
        this.cooldownTimer = 0;
    }

    boolean isAirborne() {
        // An actor is grounded when offsetY equals posY; any difference is height.
        return this.getOffsetY() != this.getPosY();
    }

    public boolean isActive() {
        return this.enabled && !this.dying;
    }

    public int getAttackPower() {
        return this.power;
    }

    public int getArmor() {
        return this.armor;
    }

    public boolean isInvincible() {
        return this.invincible;
    }

    public boolean hasState(int low, int high) {
        // Both the low byte and the top byte of the flags must match exactly.
        if ((this.stateFlags & 255) == low && (this.stateFlags >> 24 & 255) == high) {
            return true;
        }

        return false;
    }

    public static void setRenderFlag(MovingActor actor, int flags) {
        // Replaces all draw flags with the given ones, with bit 0 toggled.
        actor.drawFlags = flags ^ 1;
    }

    public int getMaxHealth() {
        return this.maxHealth;
    }

    public int capDamage(int value) {
        // Caps damage at 200; for example, 350 becomes 200.
        return Math.min(value, 200);
    }

    public void takeDamage(int amount) {
        // Flat damage with no stat scaling or knockback. Energy stops at 0, which triggers
        // onKilled with the inverted draw flags as the direction.
        this.energy -= amount;
        if (this.energy < 0) {
            this.energy = 0;
        }

        GameUtil.applyDamage(this, amount, false);
        if (this.energy == 0) {
            this.velX = 0;
            this.onKilled(~this.drawFlags);
        }

    }

    public int consumeEnergy(int stateFlags, int baseDamage, int dir) {
        this.setStateFlags(stateFlags);
        // Attack type 0 scales damage by attack power, 1 by armor, and any other type by 0.
        boolean isBlocking = (stateFlags >> 16 & 1) == 1;
        int attackType = stateFlags >> 17 & 7;
        int intensity = stateFlags >> 20 & 15;
        int duration = stateFlags >> 24 & 255;
        int scaleStat = 0;
        if (attackType == 0) {
            scaleStat = this.getAttackPower();
        } else if (attackType == 1) {
            scaleStat = this.getArmor();
        }

        int damage = GameUtil.computeDamage(baseDamage, scaleStat);
        this.energy -= damage;
        if (this.energy < 0) {
            this.energy = 0;
        }

        GameUtil.setBlocking(this, isBlocking);
        GameUtil.applyDamage(this, damage, isBlocking);
        ++this.hitCount;
        if (this.energy == 0) {
            this.onKilled(dir);
        }

        return damage;
    }

    public boolean canAttack() {
        // True only in grid state (2,4) with level 1 or more, and never for types 28 and 39.
        return this.gridX == 2 && this.gridY == 4 && this.level >= 1 && this.getType() != 28 && this.getType() != 39;
    }

    public int takeHit(int stateFlags, int baseDamage, int dir, int velX, int velY, int accelX, int cooldownTicks) {
        this.setStateFlags(stateFlags);

        // Knockback velocity and acceleration are worked out from the hit direction through
        // GameUtil before damage is applied.
        int knockX = GameUtil.computeVelX(velX, dir, this);
        int knockAccelX = GameUtil.computeAccel(accelX, dir, this);

        boolean isBlocking = (stateFlags >> 16 & 1) == 1;
        int attackType = stateFlags >> 17 & 7;
        int intensity = stateFlags >> 20 & 15;
        int duration = stateFlags >> 24 & 255;

        int scaleStat = 0;
        if (attackType == 0) scaleStat = this.getAttackPower();
        else if (attackType == 1) scaleStat = this.getArmor();

        int damage = GameUtil.computeDamage(baseDamage, scaleStat);
        this.energy -= damage;
        if (this.energy < 0) this.energy = 0;

        GameUtil.setBlocking(this, isBlocking);
        GameUtil.applyDamage(this, damage, isBlocking);
        this.hitCount++;

        // A killing hit skips knockback. Otherwise knockback needs an intensity other than 5 and
        // at least minLevel.
        if (this.energy == 0) {
            this.onKilled(dir);
        } else if (intensity != 5 && intensity >= this.minLevel) {
            // Actors in grid row 4 with level 1 or more take no cooldown and are pinned at the
            // end.
            if (!(this.gridY == 4 && this.level >= 1)) {
                this.setCooldown(cooldownTicks);
            }

            int finalAccelY = 0;
            int finalVelZ = 0;
            int cappedVelX;
            // Same-sign velocities, with zero counting as positive, keep the larger magnitude,
            // while opposite signs take the knockback. For example, knockX 300 with velX 500 keeps
            // 500, and knockX -300 with velX 500 gives -300.
            if ((knockX >= 0 || this.velX < 0) && (knockX < 0 || this.velX >= 0)) {
                if (Math.max(BitUtil.abs(knockX), BitUtil.abs(this.velX)) == BitUtil.abs(knockX)) {
                    cappedVelX = knockX;
                } else {
                    cappedVelX = this.velX;
                }
            } else {
                cappedVelX = knockX;
            }

            int knockY;
            // The vertical knock merges the same way against velY.
            if ((velY >= 0 || this.velY < 0) && (velY < 0 || this.velY >= 0)) {
                if (Math.max(BitUtil.abs(velY), BitUtil.abs(this.velY)) == BitUtil.abs(velY)) {
                    knockY = velY;
                } else {
                    knockY = this.velY;
                }
            } else {
                knockY = velY;
            }

            // An upward knock gives grid (2,9). An airborne actor goes to (2,4) and, with no
            // vertical knock, is popped up by -768 with its x speed capped at 50. A grounded actor
            // outside the pinned case gets (2,2) and no vertical motion.
            if (knockY < 0) {
                knockAccelX = 0;
                this.setGrid(2, 9);
            } else if (this.isAirborne()) {
                knockAccelX = 0;
                if (velY == 0) {
                    cappedVelX = Math.min(cappedVelX, 50);
                    knockY = -768;
                }

                this.setGrid(2, 4);
            } else if (!(this.gridY == 4 && this.level >= 1)) {
                knockY = 0;
                this.setGrid(2, 2);
            }

            this.setVelX(cappedVelX, knockAccelX);
            // Any vertical knock gets an acceleration of 384 per tick against an upward push.
            if (knockY == 0) {
                this.setVelY(0, 0);
            } else {
                this.setVelY(knockY, 384);
            }
        }

        // Pinned actors lose all velocity and posY snaps to offsetY, even on a killing hit.
        if (this.gridY == 4 && this.level >= 1) {
            this.clearVelocity();
            this.setPosY(this.getOffsetY(), false);
        }

        return damage;
    }
}
