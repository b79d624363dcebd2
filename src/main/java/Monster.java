/*
 * Drives enemy actors through a tick-based state machine: think() dispatches on gridX (the state)
 * to a handler, and each handler reads gridY as a stage and moves on through startAction when a
 * timer from startTimer/isTimerDone or an animation runs out. Per-type behaviour is picked by
 * getType() switches, with tuning values read from statTable rows indexed by type minus 24 and from
 * GameUtil.getEntityInfo. Movement helpers (computeStep, chooseMove, findFreePosition) turn a goal
 * point into a fixed-point step that avoids solid tiles. checkPlayerHit sends hits to the target
 * and takeHit takes them in. Positions carry 8 fractional bits, so a shift by 8 gives pixels
 * and a shift by 12 gives tile indexes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * think() maps gridX 0, 1, 2, 3, 4, 5, 6, 98 and 99 to idleAnim, walkAnim, updateHurt,
 * updateDown, swipeAnim, approachAnim, retreatAnim, approachTarget and updateAttackState;
 * gridY is the stage within that state and is written both through setGrid and directly by the
 * stage handlers.
 */
public class Monster extends MovingActor {
    /**
     * When true, approachTarget sizes its goal offset from the run speed instead of the move
     * speed.
     */
    public boolean aggressive = false;
    int sightRange;
    int chaseRange;
    /**
     * Set when the stage-1 animation of state 3 ends; it keeps the blinking in draw going after
     * gridY has left 0.
     */
    boolean alerted;
    /**
     * Re-rolled on every incoming hit in takeHit; updateBounceState uses it to choose
     * animation 2 or 3.
     */
    boolean coinFlip;
    /**
     * Actor the monster chases and hits; setType and idleAnim both reassign it to Game.physics,
     * so any other target lasts only until the next idle tick.
     */
    MovingActor target;
    boolean enraged;
    /**
     * Per-tick displacement in fixed-point units, filled by computeStep and added to the position
     * on every tick of the charge, hop and slide stages.
     */
    public int[] moveOffset;
    /**
     * Goal point in pixels chosen by startAction on entering state 6 and followed by retreatAnim;
     * approachTarget instead adds wanderX as an extra horizontal offset.
     */
    public int wanderX;
    public int wanderY;
    /**
     * Read only by type 29: it selects the third setAnimation argument in attack stage 0 and
     * decides whether that stage goes on to stage 1 or falls back to idle.
     */
    public boolean awake = false;
    /**
     * Passed to chooseMove as the clockwise flag, so it fixes which way approachTarget turns along
     * walls.
     */
    public boolean preferVertical = true;
    /**
     * Heading used by chooseMove: 0 is -x, 1 is -y, 2 is +x, 3 is +y, the same codes as tryNudge's
     * dir.
     */
    public int moveDirection;
    short[][] animationFrames;
    /**
     * False until the target first comes within sightRange or the monster is hit; idleAnim only
     * reacts to the target once it is true.
     */
    boolean engaged;
    /**
     * State and stage in force when the monster entered state 2, recorded by setGrid so
     * updateBounceState can resume states 5, 6 or, for types 28 and 39, 99.
     */
    int savedGridX;
    int savedGridY;
    /**
     * Types 34 and 38 use [0] as the count of finished burst animations and [1] as the random
     * total to reach.
     */
    int[] burstCounters = new int[4];
    /**
     * One row per type starting at type 24; the getters below read columns 10 to 19, so a type
     * below 24 or past the last row throws.
     */
    public static short[][] statTable;
    final int maxSpeed = 20;
    final int stateIdle = 0;
    final int stateWalk = 1;
    final int stateRun = 2;
    final int stateAttack = 3;
    final int tileUnits = 2048;
    final int defaultRange = 15;
    final int threshold = 22;
    /**
     * Gravity of the landing bounce: the 384 units per tick that MovingActor.takeHit gives a
     * knocked-up actor.
     */
    final int bounceGravity = 384;
    public static final int[] monsterTypes = { 24, 25, 26, 28, 30, 35, 31, 32, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48 };
    /**
     * Read only by isSpecialType's linear scan.
     */
    public static final int[] specialTypes = { 26 };
    /**
     * Tick counter and its limit for isTimerDone; startTimer resets both.
     */
    int timer;
    int duration;
    /**
     * Hop result for types 26, 47 and 48: 0 means the leap has not hit, 1 means checkPlayerHit
     * landed during it.
     */
    byte attackChoice;
    /**
     * Slot in SceneLoader.animations that holds this type's frames (entity table column 0 plus
     * 24), set by setType; spawnEffect hands it to the effects the monster fires.
     */
    int spriteId;

    /**
     * Treats a point as blocked when its tile (x and y shifted by 12) passes GameUtil.isWallOrOutside,
     * or when camera bounds are set and the pixel x lies outside boundX to boundX + boundW. Only
     * the type 26 hop checks it, before raising the draw height.
     */
    public boolean isBlockedAt(int x, int y) {
        if (GameUtil.isWallOrOutside(Game.tileLayer.getTile(x >> 12, y >> 12))) {
            return true;
        }
        if (Game.boundsSet && ((x >> 8) < Game.boundX || (x >> 8) > (Game.boundX + Game.boundW))) {
            return true;
        }
        return false;
    }

    /**
     * Enters a state with an optional stage and timer: a zero delay leaves timer and duration as
     * they were, and stage -1 goes through enterState instead of setGrid. The switch then runs entry
     * side effects that can call startAction again, so the state finally set may differ from the
     * one asked for.
     */
    public void startAction(int state, int stage, int delay) {
        if (delay != 0)
            startTimer(delay);
        if (stage != -1)
            setGrid(state, stage);
        else
            enterState(state);
        switch (state) {
            case 4:
                // Types 28 and 39 turn a swipe straight into attack stage 0 with a 3-tick timer;
                // types 31 and 43 sometimes jump to attack stage 1 instead.
                if (getType() == 28 || getType() == 39) {
                    startDive();
                } else if (getType() == 31 || getType() == 43) {
                    if (GameUtil.rollChance(10, 5))
                        startAction(99, 1, 0);
                }
                break;
            case 5:
                // Entering state 5 runs the per-type decision at once, and several branches of
                // behaveByType replace state 5 in the same call.
                behaveByType();
                break;
            case 6:
                // When the monster is left of the target, offset becomes the target's pixel x
                // minus 140, so wanderX falls between 140 and 60 pixels to its left; otherwise
                // offset is the target's pixel x plus 60 and wanderX falls between 60 and 140
                // pixels to its right. Example: target at pixel 400 with the monster on its left
                // gives a range from 260 toward 340.
                int offset = (target.getPosX() >> 8) + 60;
                if (getPosX() < target.getPosX())
                    offset = (target.getPosX() >> 8) - 140;
                wanderX = Game.randomRange(offset, offset + 140 - 60);
                // wanderY ends up 20 to 60 pixels above or below the target, with the side picked
                // by a roll below 5.
                int jitter = Game.randomRange(20, 60);
                if (Game.randomRange(0, 10) < 5)
                    jitter = -jitter;
                wanderY = (target.getOffsetY() >> 8) + jitter;
                prepareWander();
                break;
        }
    }

    /**
     * State 98: runs until the timer expires, then hands over to state 5. Each tick it aims beside
     * the target; when isPathOpen reports the direct step as landing on a non-solid point it also
     * returns to state 5, otherwise it follows walls with chooseMove and settles the step with
     * findFreePosition.
     */
    public void approachTarget() {
        setAnimation(1, true, false);
        if (isTimerDone()) {
            startAction(5, -1, getIdleTime(getType()));
        } else {
            int facing = getPosX() < target.getPosX() ? 1 : 0;
            int dy = 0;
            int dx;
            // The goal sits speed - 20 + wanderX pixels from the target, and facing 1 (monster
            // left of target) negates it so the goal is on the monster's side. Example: speed 40,
            // wanderX 0, monster on the left gives goal x = target pixel x - 20.
            if (aggressive)
                dx = getRunSpeed(getType()) - 20 + wanderX;
            else
                dx = getMoveSpeed(getType()) - 20 + wanderX;
            if (facing != 0)
                dx = -dx;
            int goalX = (target.getPosX() >> 8) + dx;
            int goalY = (target.getOffsetY() >> 8) + dy;
            boolean pathOpen = isPathOpen(getPosX(), getPosY(), goalX << 8, goalY << 8, (512 * this.stepSize) >> 8, 1);
            if (pathOpen)
                startAction(5, -1, getIdleTime(getType()));
            else {
                // Step length is 2 * stepSize fixed-point units, because (512 * stepSize) >> 8
                // doubles it; chooseMove also updates moveDirection as a side effect.
                int[] step = chooseMove(getPosX(), getPosY(), (512 * this.stepSize) >> 8, preferVertical);
                int[] free = findFreePosition(getPosX() + step[0], getPosY() + step[1], step[0], step[1]);
                setPosX(free[0]);
                setPosY(free[1], true);
            }
        }
    }

    /**
     * State 99: one tick of the type's attack. Each branch reads gridY as the stage, advances it
     * on timer or animation end, and usually leaves through startAction(0, ...) with an idle
     * timer. minLevel is raised while an attack runs and set back when it ends.
     */
    public void updateAttackState() {
        int dy;
        int rnd;
        switch (getType()) {
            case 24:
            case 35:
            case 41:
            case 42:
                switch (gridY) {
                    case 0:
                        setAnimation(7, true, false);
                        // Testing frameTick == 0 fires the effect once, on the first tick of frame
                        // 2, rather than on every tick the frame is held.
                        if (frameIndex == 2 && frameTick == 0) {
                            int dx = 10240;
                            // Bit 0 of drawFlags marks facing -x, so the spawn offset is mirrored
                            // to that side.
                            if ((drawFlags & 1) != 0)
                                dx = -dx;
                            int spawnX = getPosX() + dx;
                            dy = getPosY() - 6144;
                            GameUtil.spawnEffect(1101, drawFlags, spriteId, spawnX, dy, 2048, 0, 0, 0, 24, 40, getOffsetY(), this);
                        }
                        if (isAtEnd()) {
                            // Ends by entering state 6 stage 1 with an attack delay; startAction's
                            // state-6 branch then picks a new wander point.
                            startAction(6, 1, getAttackDelay(getType()));
                            break;
                        }
                }
                break;
            case 25:
            case 45:
            case 46:
                switch (gridY) {
                    case 0:
                        this.minLevel = 1;
                        setAnimation(8, true, false);
                        // Stage 0 holds animation 8 until the timer set when the attack began runs
                        // out, then stage 1 plays the attack and spawns its effect on frame 5.
                        if (isTimerDone())
                            gridY = 1;
                        break;
                    case 1:
                        setAnimation(7, true, false);
                        if (frameIndex == 5 && frameTick == 0) {
                            int dx = 7168;
                            if ((drawFlags & 1) != 0)
                                dx = -dx;
                            int spawnX = getPosX() + dx;
                            dy = getOffsetY();
                            GameUtil.spawnEffect(1114, drawFlags, spriteId, spawnX, dy, 3328, 0, 0, 0, 28, 38, getOffsetY() + 768, this);
                        }
                        if (isAtEnd()) {
                            startAction(0, -1, getIdleTime(getType()));
                            this.minLevel = 0;
                        }
                        break;
                }
                break;
            case 26:
            case 47:
            case 48:
                switch (gridY) {
                    case 0:
                        this.minLevel = 1;
                        attackChoice = 0;
                        setAnimation(7, false, false);
                        // When the wind-up timer expires the hop is planned: moveOffset becomes a
                        // 2048-unit step toward the target (mode 3), the flight lasts 9 ticks, and
                        // faceTarget turns the monster to face the target.
                        if (isTimerDone()) {
                            this.moveOffset = computeStep(getPosX(), getPosY(), target.getPosX(),
                                    target.getOffsetY(), 2048, 3);
                            startTimer(9);
                            gridY = 1;
                            faceTarget();
                        }
                        break;
                    case 1:
                        // Animation 8 covers the first five ticks of the flight and animation 9
                        // the rest.
                        if (timer < 5)
                            setAnimation(8, false, false);
                        else
                            setAnimation(9, false, false);
                        GameUtil.placeActor(this, getPosX() + this.moveOffset[0], getOffsetY() + this.moveOffset[1], true);
                        // The draw height offset is dy * (4 - |timer - 4|): 0 at timer 0, -5120 at
                        // timer 4 (the peak), 0 again at timer 8 and +1280 at timer 9. The raise
                        // is skipped when isBlockedAt reports the raised point blocked.
                        dy = -1280;
                        // hop arc: rises then falls over the timer's course
                        if (!isBlockedAt(getPosX(), getOffsetY() + dy * (4 - BitUtil.abs(timer - 4))))
                            setPosY(getOffsetY() + dy * (4 - BitUtil.abs(timer - 4)), false);
                        if (isTimerDone()) {
                            clearVelocity();
                            gridY = 2;
                        }
                        // A landed hit records attackChoice 1, which makes stage 2 return to idle
                        // instead of entering the invincible rest of stage 3.
                        if (checkPlayerHit()) {
                            attackChoice = 1;
                            break;
                        }
                        break;
                    case 2:
                        setAnimation(9, false, false);
                        setOffsetY(getPosY());
                        if (isAtEnd()) {
                            clearVelocity();
                            // After a hop that hit nothing the monster stays invincible in stage 3
                            // for 18 plus Game.randomRange(8, 20) ticks; after a hit it goes idle
                            // at once.
                            if (attackChoice == 0) {
                                invincible = true;
                                gridY = 3;
                                startTimer(18 + Game.randomRange(8, 20));
                            } else {
                                this.minLevel = 0;
                                startAction(0, -1, getIdleTime(getType()));
                            }
                        }
                        break;
                    case 3:
                        this.minLevel = 1;
                        setAnimation(10, true, false);
                        if (isTimerDone()) {
                            invincible = false;
                            this.minLevel = 0;
                            startAction(0, -1, getIdleTime(getType()));
                        }
                        break;
                }
                break;
            case 27:
            case 49:
            case 50:
                switch (gridY) {
                    case 0:
                        setAnimation(7, true, false);
                        this.minLevel = 1;
                        if (isTimerDone()) {
                            // Types 27, 49 and 50 charge: after the wind-up, moveOffset aims at a
                            // point one move-speed value from the target on the monster's own
                            // side, the run lasts Game.randomRange(15, 22) ticks, and facing
                            // follows the sign of the step's x.
                            rnd = Game.randomRange(15, 22);
                            int moveDist = getMoveSpeed(getType());
                            dy = 0;
                            if (getPosX() < target.getPosX())
                                moveDist = -moveDist;
                            this.moveOffset = computeStep(getPosX(), getPosY(), target.getPosX() + moveDist,
                                    target.getOffsetY() + dy, 2048, 3);
                            if (this.moveOffset[0] < 0)
                                drawFlags |= 1;
                            else
                                drawFlags &= -2;
                            gridY = 1;
                            startTimer(rnd);
                        }
                        break;
                    case 1:
                        // Event 4 is only raised when Game.pendingEvent is -1, so an event
                        // already pending is not replaced.
                        if (Game.pendingEvent == -1)
                            Game.setEventId(4);
                        setAnimation(8, true, false);
                        GameUtil.placeActor(this, getPosX() + this.moveOffset[0], getOffsetY() + this.moveOffset[1], true);
                        setPosY(getOffsetY(), false);
                        checkPlayerHit();
                        if (isTimerDone()) {
                            clearVelocity();
                            startAction(0, -1, getIdleTime(getType()));
                            // Unlike the other branches, the charge sets minLevel to 5 on its way
                            // back to idle.
                            this.minLevel = 5;
                        }
                        break;
                }
                break;
            case 28:
            case 39:
                switch (gridY) {
                    case 0:
                        this.minLevel = 1;
                        setAnimation(1, true, false);
                        // Types 28 and 39: stage 0 adds 3072 to the draw y each tick until the
                        // timer ends, stage 1 attacks, and stage 2 subtracts 3072 per tick for 3
                        // ticks. Stage 3 subtracts 5120 per tick, and stage 4 restarts stage 3
                        // with a 3-tick timer.
                        setPosY(getPosY() + 3072, false);
                        if (isTimerDone())
                            gridY = 1;
                        break;
                    case 1:
                        setAnimation(5, true, false);
                        checkPlayerHit();
                        if (isAtEnd()) {
                            gridY = 2;
                            startTimer(3);
                            break;
                        }
                        break;
                    case 2:
                        setAnimation(1, true, false);
                        setPosY(getPosY() - 3072, false);
                        if (isTimerDone()) {
                            this.minLevel = 0;
                            startAction(0, -1, getIdleTime(getType()));
                        }
                        break;
                    case 3:
                        setAnimation(1, true, false);
                        setPosY(getPosY() - 5120, false);
                        if (isTimerDone()) {
                            startAction(0, -1, getIdleTime(getType()));
                            this.minLevel = 0;
                        }
                        break;
                    case 4:
                        startAction(99, 3, 3);
                        break;
                }
                break;
            case 29:
                switch (gridY) {
                    case 0:
                        // Type 29: stage 0 plays animation 1, with the third flag set while not
                        // awake; at its end an awake monster goes to stage 1, otherwise it returns
                        // to idle without a new timer.
                        if (awake)
                            setAnimation(1, false, false);
                        else
                            setAnimation(1, false, true);
                        if (isAtEnd())
                            if (awake)
                                gridY = 1;
                            else
                                startAction(0, -1, 0);
                        break;
                    case 1:
                        setAnimation(2, true, false);
                        // Stays in stage 1 while the target is within move-speed pixels in x and
                        // 40 in y; once it leaves and the animation ends, stage 0 restarts and
                        // awake is cleared.
                        if (!isNearTarget(getMoveSpeed(getType()), 40) &&
                                isAtEnd()) {
                            startAction(99, 0, 0);
                            awake = false;
                        }
                        break;
                }
                break;
            case 30:
            case 40:
                switch (gridY) {
                    case 0:
                        this.minLevel = 1;
                        setAnimation(7, true, false);
                        // Types 30 and 40 spawn their effect on frame 14, and after the attack
                        // engageIfClose may chain straight into stage 1, replacing the idle state
                        // just set.
                        if (frameIndex == 14 && frameTick == 0) {
                            int dx = 1024;
                            if ((drawFlags & 1) != 0)
                                dx = -dx;
                            int spawnX = getPosX() + dx;
                            dy = getPosY() - 4096;
                            GameUtil.spawnEffect(1108, drawFlags, spriteId, spawnX, dy, 2304, 0, 0, 0, 32, 32, getOffsetY() + 768, this);
                        }
                        if (isAtEnd()) {
                            this.minLevel = 0;
                            startAction(0, -1, getIdleTime(getType()));
                            engageIfClose();
                        }
                        break;
                    case 1:
                        this.minLevel = 1;
                        setAnimation(8, true, false);
                        if (isAtEnd()) {
                            gridY = 2;
                            // Stage 2 holds animation 9 for 36 ticks before returning to idle.
                            startTimer(36);
                        }
                        break;
                    case 2:
                        setAnimation(9, true, false);
                        if (isTimerDone()) {
                            startAction(0, -1, getIdleTime(getType()));
                            engageIfClose();
                            this.minLevel = 0;
                        }
                        break;
                }
                break;
            case 31:
            case 43:
                switch (gridY) {
                    case 1:
                        setAnimation(9, true, false);
                        checkPlayerHit();
                        if (isAtEnd())
                            startAction(0, -1, getIdleTime(getType()));
                        break;
                }
                break;
            case 32:
            case 44:
                switch (gridY) {
                    case 0:
                        this.minLevel = 1;
                        setAnimation(7, true, false);
                        // Stage 0 slides by moveOffset each tick (the step stored by patrolTurn)
                        // and hits anything it touches until the timer ends.
                        GameUtil.placeActor(this, getPosX() + moveOffset[0], getOffsetY() + moveOffset[1], true);
                        setPosY(getOffsetY(), false);
                        checkPlayerHit();
                        if (isTimerDone()) {
                            this.minLevel = 0;
                            clearVelocity();
                            startAction(0, -1, getIdleTime(getType()));
                        }
                        break;
                    case 1:
                        this.minLevel = 1;
                        setAnimation(8, true, false);
                        if (isAtEnd()) {
                            // Stage 1 ends by calling stopEffects and waiting 18 to 54 ticks in
                            // stage 2; during stages 2 and 3 draw skips the shadow and isActive
                            // reports false.
                            rnd = Game.randomRange(18, 54);
                            stopEffects();
                            startTimer(rnd);
                            gridY = 2;
                        }
                        break;
                    case 2:
                        setAnimation(11, true, false);
                        // When stage 2 ends the monster is placed on the target's position and
                        // waits another 18 to 54 ticks, then turns and strikes in stage 4.
                        if (isTimerDone()) {
                            gridY = 3;
                            startTimer(Game.randomRange(18, 54));
                            setPosX(target.getPosX());
                            setPosY(target.getOffsetY(), true);
                        }
                        break;
                    case 3:
                        this.minLevel = 0;
                        setAnimation(9, true, false);
                        if (isTimerDone()) {
                            faceTarget();
                            gridY = 4;
                        }
                        break;
                    case 4:
                        this.minLevel = 2;
                        setAnimation(10, true, false);
                        checkPlayerHit();
                        if (isAtEnd())
                            startAction(0, -1, getIdleTime(getType()));
                        break;
                }
                break;
            case 33:
            case 36:
            case 37:
                switch (gridY) {
                    case 0:
                        this.minLevel = 2;
                        setAnimation(7, true, false);
                        if (isTimerDone())
                            gridY = 1;
                        break;
                    case 1:
                        setAnimation(8, true, false);
                        if (frameIndex == 1 && frameTick == 0) {
                            int dx = 5120;
                            if ((drawFlags & 1) != 0)
                                dx = -dx;
                            int spawnX = getPosX() + dx;
                            dy = getPosY() - 512;
                            GameUtil.spawnEffect(1111, drawFlags, spriteId, spawnX, dy, 3584, 0, 0, 0, 64, 100, getOffsetY() + 256,
                                    this);
                        }
                        if (isAtEnd()) {
                            startAction(0, -1, getIdleTime(getType()));
                            this.minLevel = 0;
                        }
                        break;
                    case 2:
                        this.minLevel = 2;
                        setAnimation(10, true, false);
                        if (isTimerDone()) {
                            gridY = 3;
                            break;
                        }
                        break;
                    case 3:
                        setAnimation(11, true, false);
                        if (frameIndex == 2 && frameTick == 0) {
                            Game.setEventId(6);
                            // Frame 2 of stage 3 raises event 6 and launches a follower from a
                            // free slot at the monster's position; with no free slot the launch is
                            // skipped but the hit check below still runs.
                            Follower follower = GameUtil.acquireFollower();
                            if (follower != null) {
                                follower.setup(GameUtil.effectSheet, 13, true, false, 100, 0);
                                follower.start(0, -1, new int[] { getPosX(), getOffsetY(), getOffsetY() }, null,
                                        null);
                            }
                            // The area hit reaches the target only within 160 pixels on both axes
                            // and while target.isAirborne() is false; the subtraction binds before
                            // the shift, so the distances are in pixels.
                            if (!target.isAirborne()
                                    && BitUtil.abs(getPosX() - target.getPosX() >> 8) < 160
                                    && BitUtil.abs(getOffsetY() - target.getOffsetY() >> 8) < 160) {
                                int f = Physics.percentOf(getAttackPower(), 200);
                                Game.setEventId(2);
                                int extra = target.getPosX() > getPosX() ? 0 : 1;
                                target.takeHit(GameUtil.createMove(0, 0, false, 1, 1, 14), f, extra, 1280, -3328,
                                        -48, 12);
                            }
                        }
                        if (isAtEnd()) {
                            startAction(0, -1, getIdleTime(getType()));
                            gridY = 0;
                            this.minLevel = 0;
                        }
                        break;
                }
                break;
            case 34:
            case 38:
                switch (gridY) {
                    case 0:
                        this.minLevel = 2;
                        setAnimation(7, true, false);
                        if (isTimerDone())
                            gridY = 1;
                        break;
                    case 1:
                        setAnimation(8, true, false);
                        if (frameIndex == 3 && frameTick == 0)
                            Game.setEventId(4);
                        // Types 34 and 38: while getFrameRect(1) returns non-null, scratchRect is
                        // converted to x, y, width and height and tested against the target's box.
                        if (target.isActive() && getFrameRect(1) != null) {
                            int[] hitA = { scratchRect[0], scratchRect[1], scratchRect[2] - scratchRect[0],
                                    scratchRect[3] - scratchRect[1] };
                            int[] hitB = target.getBox();
                            // Moving the top down 30 and shrinking the height by 30 keeps the
                            // bottom edge, so only the lower part of the target's box can be hit.
                            hitB[1] += 30;
                            hitB[3] -= 30;
                            if (Game.overlaps(hitA, hitB)) {
                                int f = Physics.percentOf(getAttackPower(), 250);
                                int extra = target.getPosX() > getPosX() ? 0 : 1;
                                target.takeHit(GameUtil.createMove(0, 0, false, 1, 3, 21), f, extra, 1024, -3584, -48,
                                        12);
                            }
                        }
                        if (isAtEnd()) {
                            startAction(0, -1, getIdleTime(getType()));
                            this.minLevel = 0;
                        }
                        break;
                    case 2:
                        this.minLevel = 1;
                        setAnimation(9, true, false);
                        if (isAtEnd()) {
                            gridY = 3;
                            // Burst setup: [0] starts at zero and [1] takes a random total from
                            // Game.randomRange(4, 10).
                            this.burstCounters[0] = 0;
                            this.burstCounters[1] = Game.randomRange(4, 10);
                        }
                        break;
                    case 3:
                        setAnimation(10, true, false);
                        if (frameIndex == 1 && frameTick == 0) {
                            int dx = 2560 + (Game.randomRange(0, 4) << 8);
                            if ((drawFlags & 1) != 0)
                                dx = -dx;
                            int spawnX = getPosX() + dx;
                            // Each burst effect gets a small random offset in whole pixels
                            // (shifted by 8) on both axes.
                            dy = getOffsetY() - 4096 - (Game.randomRange(3, 8) << 8);
                            GameUtil.spawnEffect(1115, drawFlags, spriteId, spawnX, dy, 3328, 0, 0, 0, 42, 6, getOffsetY(),
                                    this);
                        }
                        if (isAtEnd()) {
                            // Each pass through animation 10 counts one shot; stage 4 follows once
                            // the count reaches the total.
                            this.burstCounters[0]++;
                            if (this.burstCounters[0] >= this.burstCounters[1])
                                gridY = 4;
                        }
                        break;
                    case 4:
                        setAnimation(11, true, false);
                        if (isAtEnd()) {
                            startAction(0, -1, getIdleTime(getType()));
                            this.minLevel = 0;
                        }
                        break;
                }
                break;
            default:
                // Types without a branch here leave state 99 at once.
                startAction(0, -1, getIdleTime(getType()));
                break;
        }
    }

    /**
     * Returns the first free point of: the full step, the step without its y part, the step
     * without its x part. When only the full point is solid and both partial points are free, the
     * larger axis of the step is kept. If every candidate is solid, (x - dx, y - dy) is returned,
     * which is the position before the step.
     */
    public int[] findFreePosition(int x, int y, int dx, int dy) {
        int[] pos = new int[2];
        if (!GameUtil.isSolidAt(x, y)) {
            pos[0] = x;
            pos[1] = y;
            return pos;
        }
        if (GameUtil.isSolidAt(x, y - dy) || GameUtil.isSolidAt(x - dx, y)) {
            if (!GameUtil.isSolidAt(x, y - dy)) {
                pos[0] = x;
                pos[1] = y - dy;
                return pos;
            }
            if (!GameUtil.isSolidAt(x - dx, y)) {
                pos[0] = x - dx;
                pos[1] = y;
                return pos;
            }
            pos[0] = x - dx;
            pos[1] = y - dy;
            return pos;
        }
        // Example: step (2048, 512) where only the full point is solid keeps x and drops y, so the
        // monster moves 2048 units along x.
        if (BitUtil.abs(dx) >= BitUtil.abs(dy)) {
            pos[0] = x;
            pos[1] = y - dy;
        } else {
            pos[0] = x - dx;
            pos[1] = y;
        }
        return pos;
    }

    /**
     * Tests the one point dist units away in direction dir; when it is not solid, writes that
     * offset to out and returns true. out is left untouched otherwise, and a dir outside 0 to 3
     * returns false.
     */
    public boolean tryNudge(int x, int y, int dist, int dir, int[] out) {
        switch (dir) {
            case 0:
                if (!GameUtil.isSolidAt(x - dist, y)) {
                    out[0] = -dist;
                    out[1] = 0;
                    return true;
                }
                break;
            case 1:
                if (!GameUtil.isSolidAt(x, y - dist)) {
                    out[0] = 0;
                    out[1] = -dist;
                    return true;
                }
                break;
            case 2:
                if (!GameUtil.isSolidAt(x + dist, y)) {
                    out[0] = dist;
                    out[1] = 0;
                    return true;
                }
                break;
            case 3:
                if (!GameUtil.isSolidAt(x, y + dist)) {
                    out[0] = 0;
                    out[1] = dist;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Wall following for approachTarget: from the current moveDirection it tries three directions
     * in an order set by clockwise, takes the first free one and updates moveDirection when that
     * is not the current heading. When none is free, out stays (0, 0) and the heading is kept.
     */
    public int[] chooseMove(int x, int y, int dist, boolean clockwise) {
        int[] out = new int[2];
        switch (this.moveDirection) {
            // Heading -x: clockwise tries -y, then -x, then +y; the other way tries +y, then -x,
            // then -y.
            case 0:
                if (clockwise) {
                    if (tryNudge(x, y, dist, 1, out)) {
                        this.moveDirection = 1;
                    } else if (!tryNudge(x, y, dist, 0, out) && tryNudge(x, y, dist, 3, out)) {
                        this.moveDirection = 3;
                    }
                } else if (tryNudge(x, y, dist, 3, out)) {
                    this.moveDirection = 3;
                } else if (!tryNudge(x, y, dist, 0, out) && tryNudge(x, y, dist, 1, out)) {
                    this.moveDirection = 1;
                }
                // Headings 0 and 2 also set the facing bit to match, whether or not a step was
                // found.
                if ((drawFlags & 0x1) == 0)
                    drawFlags |= 1;
                break;
            case 1:
                if (clockwise) {
                    if (tryNudge(x, y, dist, 2, out)) {
                        this.moveDirection = 2;
                        break;
                    }
                    if (!tryNudge(x, y, dist, 1, out))
                        if (tryNudge(x, y, dist, 0, out))
                            this.moveDirection = 0;
                    break;
                }
                if (tryNudge(x, y, dist, 0, out)) {
                    this.moveDirection = 0;
                    break;
                }
                if (!tryNudge(x, y, dist, 1, out))
                    if (tryNudge(x, y, dist, 3, out))
                        this.moveDirection = 3;
                break;
            case 2:
                if (clockwise) {
                    if (tryNudge(x, y, dist, 3, out)) {
                        this.moveDirection = 3;
                    } else if (!tryNudge(x, y, dist, 2, out) && tryNudge(x, y, dist, 1, out)) {
                        this.moveDirection = 1;
                    }
                } else if (tryNudge(x, y, dist, 1, out)) {
                    this.moveDirection = 1;
                } else if (!tryNudge(x, y, dist, 2, out) && tryNudge(x, y, dist, 3, out)) {
                    this.moveDirection = 3;
                }
                if ((drawFlags & 0x1) != 0)
                    drawFlags &= 0xFFFFFFFE;
                break;
            case 3:
                if (clockwise) {
                    if (tryNudge(x, y, dist, 0, out)) {
                        this.moveDirection = 0;
                        break;
                    }
                    if (!tryNudge(x, y, dist, 3, out))
                        if (tryNudge(x, y, dist, 2, out))
                            this.moveDirection = 2;
                    break;
                }
                if (tryNudge(x, y, dist, 2, out)) {
                    this.moveDirection = 2;
                    break;
                }
                if (!tryNudge(x, y, dist, 3, out))
                    if (tryNudge(x, y, dist, 0, out))
                        this.moveDirection = 0;
                break;
        }
        return out;
    }

    /**
     * Returns true when the step computeStep makes toward the target lands on a non-solid point,
     * so the direct path is open; approachTarget then stops wall following.
     */
    public boolean isPathOpen(int x, int y, int targetX, int targetY, int dist, int mode) {
        int[] step = computeStep(x, y, targetX, targetY, dist, mode);
        if (!GameUtil.isSolidAt(x + step[0], y + step[1]))
            return true;
        return false;
    }

    /**
     * Turns a goal into a step of length dist fixed-point units. range is dist in pixels. With the
     * goal within range on both axes, modes 2 and 3 return a random diagonal of ±dist per axis and
     * other modes return (0, 0). Within range on one axis only, the step runs along the other
     * axis; otherwise the pixel difference is scaled to length dist. Mode 2 reverses the step to
     * move away.
     */
    public int[] computeStep(int x, int y, int targetX, int targetY, int dist, int mode) {
        int range = dist >> 8;
        int[] step = { 0, 0 };
        if (BitUtil.abs((targetX >> 8) - (x >> 8)) < range &&
                BitUtil.abs((targetY >> 8) - (y >> 8)) < range) {
            if (mode == 2) {
                step[0] = ((Game.randomRange(0, 2) < 1) ? 1 : -1) * dist;
                step[1] = ((Game.randomRange(0, 2) < 1) ? 1 : -1) * dist;
            } else if (mode == 3) {
                step[0] = ((Game.randomRange(0, 2) < 1) ? 1 : -1) * dist;
                step[1] = ((Game.randomRange(0, 2) < 1) ? 1 : -1) * dist;
            }
            return step;
        }
        // Example: dist 2048 gives range 8 pixels; a goal 5 pixels off in x and 30 pixels below
        // yields (0, 2048).
        if (BitUtil.abs((targetX >> 8) - (x >> 8)) < range) {
            if (targetY > y)
                step[1] += dist;
            else
                step[1] -= dist;
            if (mode == 2)
                step[1] = -step[1];
            return step;
        }
        if (BitUtil.abs((targetY >> 8) - (y >> 8)) < range) {
            if (targetX > x)
                step[0] += dist;
            else
                step[0] -= dist;
            if (mode == 2)
                step[0] = -step[0];
            return step;
        }
        // Example: dist 2048 and an offset of (30, 40) pixels give len 50 and step (1228, 1638)
        // after integer division. len is held at 1 or more so the division cannot be by zero.
        int dxs = targetX - x >> 8;
        int dys = targetY - y >> 8;
        int len = BitUtil.sqrt((dxs * dxs) + (dys * dys));
        if (len < 1)
            len = 1;
        step[0] += dist * dxs / len;
        step[1] += dist * dys / len;
        if (mode == 2) {
            step[0] = -step[0];
            step[1] = -step[1];
        }
        return step;
    }

    /**
     * The stat getters index statTable by type - 24, each reading one column from 10 to 19.
     */
    public static int getAttackRange(int type) {
        return statTable[type - 24][10];
    }

    public static int getIdleTime(int type) {
        // Idle wait in ticks is 10 plus column 11 plus Game.randomRange(0, 15); with column 11 at 5
        // the wait starts at 15.
        return 10 + statTable[type - 24][11] + Game.randomRange(0, 15);
    }

    public static int getAttackDelay(int type) {
        // Attack delay follows the same pattern with base 15, column 12 and
        // Game.randomRange(0, 25).
        return 15 + statTable[type - 24][12] + Game.randomRange(0, 25);
    }

    public static int getHitDelay(int type) {
        return 10 + statTable[type - 24][13] + Game.randomRange(0, 15);
    }

    public static int getMoveSpeed(int type) {
        return statTable[type - 24][14];
    }

    public static int getRunSpeed(int type) {
        return statTable[type - 24][15];
    }

    public static int getAggression(int type) {
        return statTable[type - 24][16];
    }

    public static int getNoticeChance(int type) {
        return statTable[type - 24][17];
    }

    public static int getAttackChance(int type) {
        return statTable[type - 24][18];
    }

    public static int getFleeThreshold(int type) {
        return statTable[type - 24][19];
    }

    /**
     * Linear scan of specialTypes.
     */
    public static boolean isSpecialType(int type) {
        for (int i = 0; i < specialTypes.length; i++) {
            if (type == specialTypes[i])
                return true;
        }
        return false;
    }

    /**
     * Incoming hit. mode is the top byte of source. Types 31 and 43, unless in stage 9 or in stage
     * 4 at level 0, cut damage with percentOf(damage, 70) and damp knockback for modes 22 and 0.
     * Type 29, and types 28 and 39 in stage 4 above level 0, only lose energy through
     * consumeEnergy and skip the inherited knockback handling.
     */
    public int takeHit(int source, int damage, int knockX, int knockY, int knockZ, int flags, int extra) {
        int mode = source >> 24 & 0xFF;
        this.engaged = true;
        if ((getType() == 31 || getType() == 43) && gridY != 9 && !(gridY == 4 && this.level == 0)) {
            damage = Physics.percentOf(damage, 70);
            if (mode == 22) {
                knockZ = 0;
                knockY = 512;
                flags = -48;
            } else if (mode == 0) {
                knockZ = 0;
                knockY = 0;
                flags = 0;
            }
        }
        this.coinFlip = (Game.randomRange(0, 100) < 50);
        int moved = 0;
        if (getType() == 29) {
            moved = consumeEnergy(source, damage, knockX);
            if (Game.randomRange(0, 100) < 40)
                GameUtil.spawnSparks(1000, Game.randomRange(1, 3), 0, this, Game.randomRange(0, 360), Game.randomRange(2, 4),
                        -20);
        } else if ((getType() == 28 || getType() == 39) && gridY == 4 && this.level >= 1) {
            moved = consumeEnergy(source, damage, knockX);
        } else {
            moved = super.takeHit(source, damage, knockX, knockY, knockZ, flags, extra);
        }
        // For modes 0 and 22 the amount returned by the hit is passed to
        // Game.physics.applyRegen.
        if (mode == 0 || mode == 22)
            Game.physics.applyRegen(moved);
        if (!this.dying) {
            // Types 28 and 39 react after surviving: at level 0 with isAirborne true they get a
            // 54-tick cooldown, and with isAirborne false they are forced into stage 4 at level 1
            // with velocity cleared.
            if ((getType() == 28 || getType() == 39) &&
                    isAirborne() && this.level == 0) {
                this.cooldownMax = 54;
                this.cooldownTimer = 0;
            }
            if ((getType() == 28 || getType() == 39) &&
                    !isAirborne()) {
                gridY = 4;
                this.level = 1;
                clearVelocity();
            }
        }
        return moved;
    }

    public Monster() {
    }

    public void setState(int type) {
        setType(type, 1);
    }

    /**
     * Sets the type and its level (kept in monsterLevel), then scales each stat as base + perLevel *
     * (level - 1) from GameUtil.getEntityInfo columns 2 to 9. Example: base 100, per-level 10 and
     * level 3 give 120. Energy starts full, and stepSize takes the type's attack range, which also
     * sets the approach step size.
     */
    public void setType(int type, int monsterLevel) {
        super.setType(type);
        this.spriteId = GameUtil.getEntityInfo(getType(), 0) + 24;
        this.monsterLevel = monsterLevel;
        this.maxEnergy = GameUtil.getEntityInfo(getType(), 2) +
                GameUtil.getEntityInfo(getType(), 3) * (this.monsterLevel - 1);
        this.power = GameUtil.getEntityInfo(getType(), 4) +
                GameUtil.getEntityInfo(getType(), 5) * (this.monsterLevel - 1);
        this.armor = GameUtil.getEntityInfo(getType(), 6) +
                GameUtil.getEntityInfo(getType(), 7) * (this.monsterLevel - 1);
        this.moveSpeed = GameUtil.getEntityInfo(getType(), 8) +
                GameUtil.getEntityInfo(getType(), 9) * (this.monsterLevel - 1);
        this.energy = this.maxEnergy;
        this.animData[6] = (short) GameUtil.getEntityInfo(getType(), 20);
        this.animData[7] = (short) GameUtil.getEntityInfo(getType(), 21);
        this.dying = false;
        this.stepSize = getAttackRange(getType());
        this.baseStepSize = this.stepSize;
        // Start-up delay of Game.randomRange(12, 24) ticks, or none for GameUtil.isSpecialSpawn;
        // with 0, startAction leaves the timer as it was.
        int delay = Game.randomRange(12, 24);
        if (GameUtil.isSpecialSpawn(this))
            delay = 0;
        startAction(0, 1, delay);
        this.sightRange = 184;
        this.chaseRange = 320;
        // Targets Game.physics and faces it before the first tick.
        this.target = Game.physics;
        faceTarget();
    }

    // Turns the monster to face its target.
    void faceTarget() {
        // Bit 0 is cleared when the monster is left of the target and set otherwise, including
        // when both share an x.
        if (getPosX() < this.target.getPosX()) {
            if ((this.drawFlags & 0x1) != 0)
                this.drawFlags &= 0xFFFFFFFE;
        } else if ((this.drawFlags & 0x1) == 0) {
            this.drawFlags |= 1;
        }
    }

    /**
     * Types 28 and 39 are lifted 20480 units in draw height after loading, the same offset
     * approachAnim and retreatAnim keep while they move.
     */
    void loadData() {
        super.loadData();
        switch (getType()) {
            case 28:
            case 39:
                setPosY(getOffsetY() - 20480, false);
                break;
        }
    }

    /**
     * Draws a shadow under the feet, then the sprite unless it is blinking. Types 28 and 39 get no
     * shadow in two scene id ranges, and types 32 and 44 get none during attack stages 2 and 3.
     */
    public void draw(Graphics graphics) {
        int drawShadow = 1;
        if (getType() == 28 || getType() == 39) {
            if ((GameUtil.levelId >= 10026 && GameUtil.levelId <= 10031) || (GameUtil.levelId >= 10039 && GameUtil.levelId <= 10043))
                drawShadow = 0;
        } else if ((getType() == 32 || getType() == 44) && gridX == 99 &&
                gridY >= 2 && gridY <= 3) {
            drawShadow = 0;
        }
        if (drawShadow != 0) {
            int sx = getPosX() >> 8;
            int sy = (getOffsetY() >> 8) - 14;
            // The shadow image is centered on the pixel x and placed 14 pixels above the foot y,
            // both shifted into screen space by the camera.
            graphics.drawImage(GameUtil.shadowImage, sx - (GameUtil.shadowImage.getWidth() >> 1) - (Game.camX >> 8),
                    sy - (Game.camY >> 8), 0);
        }
        // While down, ticks with cooldownTimer % 4 equal to 0 or 1 are skipped, so the sprite
        // shows on two ticks out of four; type 29 never blinks, and no blinking happens while
        // ScriptRunner.instance is running.
        int skipDraw = 0;
        switch (getType()) {
            case 29:
                break;
            default:
                // blink while knocked down
                if (gridX == 3 && (gridY == 0 || this.alerted) &&
                        !ScriptRunner.instance.running)
                    if (this.cooldownTimer % 4 < 2)
                        skipDraw = 1;
                break;
        }
        if (skipDraw == 0)
            super.draw(graphics);
    }

    public void update() {
        super.update();
    }

    /**
     * timer is post-incremented, so with duration 3 the calls return false, false, false, then
     * true, and stay true until startTimer; with duration 0 the first call is already true.
     */
    public boolean isTimerDone() {
        if (this.timer++ >= this.duration)
            return true;
        return false;
    }

    public void startTimer(int duration) {
        this.timer = 0;
        this.duration = duration;
    }

    /**
     * True when the target is closer than rangeX pixels in x and rangeY pixels between this
     * monster's draw y and the target's y; false when there is no target.
     */
    public boolean isNearTarget(int rangeX, int rangeY) {
        if (this.target == null)
            return false;
        if (Math.abs(getPosX() - this.target.getPosX()) >> 8 < rangeX) {
            if (Math.abs(getPosY() - this.target.getOffsetY()) >> 8 < rangeY)
                return true;
        }
        return false;
    }

    /**
     * Builds a box r pixels wide ahead of the monster (to the left when bit 0 of drawFlags is set)
     * and 14 pixels tall centered on its foot y, then tests it against the target's getBox2 box
     * with the vertical band replaced the same way, so only a 14-pixel depth band counts. Example:
     * facing +x at pixel 100 with r 30 covers x 100 to 130.
     */
    public boolean isOverlappingTarget(int range) {
        int offset = 0;
        int r = range;
        if ((this.drawFlags & 0x1) != 0)
            offset = r;
        int[] box = { (getPosX() >> 8) - offset, (getOffsetY() >> 8) - 7, r, 14 };
        int[] targetBox = this.target.getBox2();
        targetBox[1] = (this.target.getOffsetY() >> 8) - 7;
        targetBox[3] = 14;
        if (Game.overlaps(box, targetBox))
            return true;
        return false;
    }

    /**
     * Runs only outside stage 1: type 29 wakes and attacks when the target is near, types 30 and
     * 40 may start their stage-1 attack.
     */
    void checkTargetNearby() {
        if (gridY != 1)
            switch (getType()) {
                case 29:
                    if (isNearTarget(getMoveSpeed(getType()), 40)) {
                        startAction(99, 0, 0);
                        this.awake = true;
                    }
                    break;
                case 30:
                case 40:
                    engageIfClose();
                    break;
            }
    }

    /**
     * Decision when the idle timer ends. With the target in reach and
     * Game.physics.pendingSpecial false, a roll below 4 swipes when GameUtil.instance.canSwipe()
     * is true, rolls 4 to 6 reposition, higher rolls idle again. Out of reach, a target within 200
     * pixels may be noticed by a roll below the notice chance and cause a reposition; otherwise
     * the monster approaches.
     */
    void reactToPlayer() {
        switch (getType()) {
            case 29:
                break;
            default:
                if (isOverlappingTarget(getMoveSpeed(getType())) && !Game.physics.pendingSpecial) {
                    int roll = Game.randomRange(0, 10);
                    if (roll < 4) {
                        if (GameUtil.instance.canSwipe()) {
                            startAction(4, -1, 0);
                        } else {
                            startAction(0, -1, getIdleTime(getType()));
                        }
                    } else if (roll < 7) {
                        startAction(6, -1, getHitDelay(getType()));
                    } else {
                        startAction(0, -1, getIdleTime(getType()));
                    }
                } else {
                    boolean acted = false;
                    if (Math.abs(getPosX() - this.target.getPosX()) >> 8 < 200 && Game.randomRange(0, 10) < getNoticeChance(getType())) {
                        acted = true;
                        startAction(6, -1, getHitDelay(getType()));
                    }
                    if (!acted) {
                        startAction(5, -1, getAttackDelay(getType()));
                    }
                }
                break;
        }
    }

    /**
     * Runs on every tick of state 5 from approachAnim. A target in reach may cause a swipe or
     * reposition by rolls against the attack chance; approachOrAlert then adds type-specific
     * attacks, and when the timer ends behaveAggressive makes the timed choice. A later
     * startAction in the same tick replaces an earlier one.
     */
    void behaveCautious() {
        switch (getType()) {
            default:
                if (isOverlappingTarget(getMoveSpeed(getType()))) {
                    int chance = getAttackChance(getType());
                    if (Game.randomRange(0, 10) < chance) {
                        if (GameUtil.instance.canSwipe()) {
                            startAction(4, -1, 0);
                        } else {
                            if (Game.randomRange(0, 10) < 3) {
                                startAction(6, -1, getHitDelay(getType()));
                            } else {
                                startAction(0, -1, getIdleTime(getType()));
                            }
                        }
                    }
                }
                approachOrAlert();
                if (isTimerDone())
                    behaveAggressive();
                break;
        }
    }

    /**
     * Timed choice for state 6, called from behaveWalking; types without a branch go idle.
     */
    void behaveFleeing() {
        switch (getType()) {
            case 26:
            case 47:
            case 48:
                attackIfInRange();
                break;
            case 27:
            case 49:
            case 50:
                wanderRandomly();
                break;
            case 34:
            case 38:
                randomIdle();
                break;
            case 33:
            case 36:
            case 37:
                rollAction(true);
                break;
            default:
                startAction(0, -1, getIdleTime(getType()));
                break;
        }
    }

    /**
     * Called on entry to state 5 from startAction: type 29 attacks when the target is near or
     * drops to idle stage 0, and other listed types may start their attack at once; unlisted types
     * simply stay in state 5.
     */
    void behaveByType() {
        switch (getType()) {
            case 29:
                if (isNearTarget(getMoveSpeed(getType()), 40)) {
                    startAction(99, 0, 0);
                    this.awake = true;
                    break;
                }
                startAction(0, 0, 0);
                break;
            case 25:
            case 45:
            case 46:
                if (Game.randomRange(0, 100) < 5)
                    startAction(99, 0, 26);
                break;
            case 27:
            case 49:
            case 50:
                wanderRandomly();
                break;
            case 32:
            case 44:
                patrolTurn();
                break;
            case 34:
            case 38:
                randomIdle();
                break;
            case 33:
            case 36:
            case 37:
                rollAction(false);
                break;
            case 35:
            case 42:
                if (isOverlappingTarget(GameUtil.getEntityInfo(getType(), 15)))
                    startAction(99, 0, 0);
                break;
            case 30:
            case 40:
                // Types 30 and 40 only use this attack from level 20 up.
                if (this.monsterLevel >= 20 && isOverlappingTarget(GameUtil.getEntityInfo(getType(), 15)))
                    startAction(99, 0, 0);
                break;
            case 26:
            case 47:
            case 48:
                attackIfInRange();
                break;
        }
    }

    /**
     * Every tick of state 6 from retreatAnim: type-specific attacks unless in stage 1, then the
     * timed choice when the timer ends.
     */
    void behaveWalking() {
        switch (getType()) {
            default:
                if (gridY != 1)
                    approachOrAlert();
                if (isTimerDone())
                    behaveFleeing();
                break;
        }
    }

    void prepareWander() {
    }

    /**
     * Timed choice at the end of state 5; unlisted types fall back to idle.
     */
    void behaveAggressive() {
        switch (getType()) {
            case 27:
            case 49:
            case 50:
                wanderRandomly();
                break;
            case 32:
            case 44:
                patrolTurn();
                break;
            case 34:
            case 38:
                randomIdle();
                break;
            case 33:
            case 36:
            case 37:
                rollAction(true);
                break;
            case 35:
            case 42:
                if (isOverlappingTarget(GameUtil.getEntityInfo(getType(), 15)))
                    startAction(99, 0, 0);
                break;
            case 30:
            case 40:
                if (this.monsterLevel >= 20 && isOverlappingTarget(GameUtil.getEntityInfo(getType(), 15)))
                    startAction(99, 0, 0);
                break;
            case 26:
            case 47:
            case 48:
                attackIfInRange();
                break;
            default:
                startAction(0, -1, getIdleTime(getType()));
                break;
        }
    }

    /**
     * Called when a downed monster gets up: clears minLevel and invincibility, then, on a roll
     * below the column-22 chance with the target in reach, turns and swipes.
     */
    void onGetUp() {
        this.minLevel = 0;
        this.invincible = false;
        switch (getType()) {
            default:
                int chance = GameUtil.getEntityInfo(getType(), 22);
                if (Game.randomRange(0, 10) < chance && isOverlappingTarget(getMoveSpeed(getType()))) {
                    faceTarget();
                    startAction(4, -1, 0);
                }
                break;
        }
    }

    /**
     * End of a swipe: types 35 and 42 move to state 6 stage 1 with an attack delay, all others go
     * idle.
     */
    void attackOrIdle() {
        int type = getType();
        switch (type) {
            case 35:
            case 42:
                startAction(6, 1, getAttackDelay(type));
                return;
        }
        startAction(0, -1, getIdleTime(type));
    }

    /**
     * Types 25, 45 and 46 start their stage-0 attack with a 26-tick wind-up when the aggression
     * roll passes, the target is farther than the column-14 distance in pixels along x, and it
     * lies inside the column-15 reach box.
     */
    void approachOrAlert() {
        int type = getType();
        switch (type) {
            case 25:
            case 45:
            case 46:
                if (Game.randomRange(0, 100) < getAggression(getType()) &&
                        BitUtil.abs(this.target.getPosX() - getPosX()) > GameUtil.getEntityInfo(type, 14) << 8) {
                    if (isOverlappingTarget(GameUtil.getEntityInfo(type, 15)))
                        startAction(99, 0, 26);
                }
                break;
            case 30:
            case 40:
                engageIfClose();
                break;
        }
    }

    /**
     * On GameUtil.rollChance(100, 10) starts attack stage 2; failing that, on
     * GameUtil.rollChance(100, 15) starts stage 0 with a 36-tick wind-up; otherwise nothing
     * changes.
     */
    void randomIdle() {
        if (GameUtil.rollChance(100, 10)) {
            startAction(99, 2, 0);
        } else if (GameUtil.rollChance(100, 15)) {
            startAction(99, 0, 36);
        }
    }

    /**
     * A roll below 1 starts state 99 through enterState (stage -1) with an 18 plus Game.randomRange(0,
     * 6) tick timer, so gridY is not reset here.
     */
    void wanderRandomly() {
        int delay = 18 + Game.randomRange(0, 6);
        if (Game.randomRange(0, 10) < 1)
            startAction(99, -1, delay);
    }

    /**
     * On GameUtil.rollChance(10, 4) the monster winds up for 14 to 26 ticks, stores a 1792-unit
     * step toward a point beside the target for stage 0's slide and faces along it; otherwise it
     * starts stage 1, which leads to the move onto the target.
     */
    void patrolTurn() {
        if (GameUtil.rollChance(10, 4)) {
            startAction(99, 0, Game.randomRange(14, 26));
            int moveDist = getMoveSpeed(getType());
            int dy = 0;
            if (getPosX() < target.getPosX())
                moveDist = -moveDist;
            this.moveOffset = computeStep(getPosX(), getPosY(), target.getPosX() + moveDist, target.getOffsetY() + dy,
                    1792, 3);
            if (this.moveOffset[0] < 0)
                this.drawFlags |= 1;
            else
                this.drawFlags &= -2;
        } else {
            startAction(99, 1, 0);
        }
    }

    /**
     * Starts attack stage 1 when the target is within 66 pixels in x and 46 in y (16896 and 11776
     * fixed-point units).
     */
    void engageIfClose() {
        if (BitUtil.abs(getPosX() - this.target.getPosX()) < 16896) {
            if (BitUtil.abs(getOffsetY() - this.target.getOffsetY()) < 11776)
                startAction(99, 1, 0);
        }
    }

    /**
     * After the aggression roll passes, attacks only at a middle distance, more than 80 and less
     * than 120 pixels in x and under 60 in y, with a 16-tick wind-up; at any other distance it
     * goes idle.
     */
    void attackIfInRange() {
        if (Game.randomRange(0, 100) < getAggression(getType())) {
            if (BitUtil.abs(getPosX() - this.target.getPosX()) < 30720
                    && BitUtil.abs(getPosX() - this.target.getPosX()) > 20480
                    && BitUtil.abs(getOffsetY() - this.target.getOffsetY()) < 15360) {
                startAction(99, 0, 0);
                startTimer(16);
            } else {
                startAction(0, -1, getIdleTime(getType()));
            }
        }
    }

    void startDive() {
        startAction(99, 0, 3);
    }

    /**
     * A roll below 6 does nothing, or goes idle when retry is set. Otherwise a second roll below 6
     * with the target in reach starts the 18-tick wind-up; failing that, a target within 200
     * pixels with no pending special gets stage 2 with 36 ticks, and a farther one makes the
     * monster approach.
     */
    void rollAction(boolean retry) {
        if (Game.randomRange(0, 10) < 6) {
            if (retry)
                startAction(0, -1, getIdleTime(getType()));
            return;
        }
        boolean idle = true;
        if (Game.randomRange(0, 10) < 6)
            if (isOverlappingTarget(GameUtil.getEntityInfo(getType(), 15))) {
                idle = false;
                startAction(99, 0, 18);
            }
        if (idle) {
            if (Math.abs(getPosX() - this.target.getPosX()) >> 8 < 200 && !Game.physics.pendingSpecial) {
                startAction(99, 2, 36);
            } else {
                startAction(5, -1, getAttackDelay(getType()));
            }
        }
    }

    /**
     * Power, like armor below, is reduced through Physics.getSkillBonus(1, 6) whenever
     * Physics.getSkillLevel(1, 6) is above 0.
     */
    public int getAttackPower() {
        int power = this.power;
        if (Physics.getSkillLevel(1, 6) > 0) {
            power = Physics.percentOf(power,
                    100 - Physics.getSkillBonus(1, 6));
        }
        return power;
    }

    public int getArmor() {
        int armor = this.armor;
        if (Physics.getSkillLevel(1, 6) > 0) {
            armor = Physics.percentOf(armor,
                    100 - Physics.getSkillBonus(1, 6));
        }
        return armor;
    }

    /**
     * After the base handler, picks a death reaction, adds effects and loot, and grants
     * experience. offsetX is (5 + r) << 8 because + binds before <<, giving 5 pixels plus
     * Game.randomRange(0, 3); offsetY is -(13 + r) << 8 in the same way.
     */
    public void onKilled(int damage) {
        super.onKilled(damage);
        int offsetX = 5 + Game.randomRange(0, 3) << 8;
        int offsetY = -(13 + Game.randomRange(0, 2)) << 8;
        int flip = 0;
        if (velX == 0)
            flip = 1;
        int tickPos = GameUtil.computeVelX(offsetX, damage, this);
        this.dying = true;
        switch (getType()) {
            case 29:
                startAction(3, 0, 0);
                break;
            default:
                // Knocked away into state 2 stage 9 (which resets level) when the flee roll
                // reaches the threshold and velX is not 0, or whenever isAirborne is true;
                // otherwise the monster drops in place into state 3 stage 1.
                if (Game.randomRange(0, 10) >= getFleeThreshold(getType()) && flip == 0 || isAirborne()) {
                    setVelocity(tickPos, 0, offsetY, 512);
                    startAction(2, 9, 0);
                } else {
                    clearVelocity();
                    startAction(3, 1, 0);
                    this.alerted = false;
                }
                setCooldown(10);
                break;
        }
        GameUtil.addEffect(this);
        GameUtil.dropLoot(this);
        // Experience is level * 6, four times that when enraged: level 5 gives 30, or 120.
        int experience = this.monsterLevel * 6;
        if (this.enraged)
            experience *= 4;
        Game.physics.gainExp(experience);
    }

    public boolean isGroundBouncing() {
        return gridX == 2 && gridY == 4 && this.level >= 1;
    }

    /**
     * Does nothing during state 2 stage 4, leaving the landing logic's cooldown as it is.
     */
    void setCooldown(int time) {
        if (gridX == 2 && gridY == 4) {
            return;
        }
        this.cooldownMax = time;
        this.cooldownTimer = 0;
    }

    public boolean canAttack() {
        return false;
    }

    /**
     * Inactive when disabled, dying, or for types 32 and 44 during attack stages 2 and 3.
     */
    public boolean isActive() {
        int enabledFlag = 1;
        if ((getType() == 32 || getType() == 44) && gridX == 99 &&
                gridY >= 2 && gridY <= 3)
            enabledFlag = 0;
        return (this.enabled && !this.dying && enabledFlag != 0);
    }

    /**
     * While at level 0 in state 2 stage 4 with isAirborne true, the box moves down by half its
     * width (bounds[2] >> 1).
     */
    public int[] getBox() {
        int offsetY = 0;
        if (isAirborne() && gridX == 2 && gridY == 4 && this.level == 0)
            offsetY = this.bounds[2] >> 1;
        return new int[] { (getPosX() >> 8) + this.bounds[0],
                (getPosY() >> 8) + offsetY + this.bounds[1],
                this.bounds[2], this.bounds[3] };
    }

    /**
     * Per-tick entry: runs the handler for gridX, then common upkeep.
     */
    public void think() {
        switch (this.gridX) {
            case 0:
                idleAnim();
                break;
            case 1:
                walkAnim();
                break;
            case 2:
                updateHurt();
                break;
            case 3:
                updateDown();
                break;
            case 4:
                swipeAnim();
                break;
            case 5:
                approachAnim();
                break;
            case 6:
                retreatAnim();
                break;
            case 98:
                approachTarget();
                break;
            case 99:
                updateAttackState();
                break;
        }
        // lockedId is cleared on frames where frameCount % 10 is 5, once every ten frames.
        if (Game.frameCount % 10 == 5)
            this.lockedId = -1;
        // While moving horizontally in states 2 or 4, probes the tile at the next x pulled 2048
        // units (8 pixels) back toward the current position; a GameUtil.isWallOrOutside tile stops the
        // horizontal motion.
        if (this.gridX == 2 || this.gridX == 4) {
            if (this.velX != 0) {
                int tileY = getOffsetY() >> 12;
                int tileX;
                if (this.velX < 0)
                    tileX = getPosX() + this.velX + 2048 >> 12;
                else
                    tileX = getPosX() + this.velX - 2048 >> 12;
                if (GameUtil.isWallOrOutside(Game.tileLayer.getTile(tileX, tileY))) {
                    this.accelX = 0;
                    this.velX = 0;
                }
            }
        }
    }

    /**
     * State 0. Before engagement the monster only watches: when the timer ends and the target is
     * within sightRange pixels in x it engages and starts approaching. Once engaged it runs
     * checkTargetNearby every tick and reactToPlayer when the timer ends. Types other than 28 and
     * 39 are held on the ground by setOffsetY.
     */
    void idleAnim() {
        setAnimation(0, true, false);
        this.target = Game.physics;
        faceTarget();
        if (!this.engaged) {
            if (isTimerDone() && this.target != null) {
                if (Math.abs(getPosX() - this.target.getPosX()) >> 8 < this.sightRange) {
                    this.engaged = true;
                    startAction(5, -1, getAttackDelay(getType()));
                }
            }
        } else {
            checkTargetNearby();
            if (isTimerDone())
                reactToPlayer();
        }
        if (getType() != 28 && getType() != 39)
            setOffsetY(getPosY());
    }

    public void approachAnim() {
        setAnimation(1, true, false);
        int facing = getPosX() < target.getPosX() ? 1 : 0;
        if (facing != 0) {
            if ((this.drawFlags & 0x1) != 0)
                this.drawFlags &= 0xFFFFFFFE;
        } else if ((this.drawFlags & 0x1) == 0) {
            this.drawFlags |= 1;
        }
        int dy = 0;
        // Aims half the move speed in pixels beside the target on the monster's side, moving 2 *
        // stepSize units per tick.
        int halfRun = getMoveSpeed(getType()) >> 1;
        if (facing != 0)
            halfRun = -halfRun;
        int goalX = (target.getPosX() >> 8) + halfRun;
        int goalY = target.getOffsetY() >> 8;
        int[] step = computeStep(getPosX(), getOffsetY(), goalX << 8, goalY << 8,
                (512 * this.stepSize) >> 8, 1);
        int[] free = findFreePosition(getPosX() + step[0], getOffsetY() + step[1], step[0],
                step[1]);
        setPosX(free[0]);
        // Types 28 and 39 keep their ground y and are drawn 20480 units higher.
        if (getType() == 28 || getType() == 39) {
            setOffsetY(free[1]);
            setPosY(getOffsetY() - 20480, false);
        } else {
            setPosY(free[1], true);
        }
        behaveCautious();
    }

    /**
     * State 6: walks toward the wander point picked on entry, then runs behaveWalking.
     */
    public void retreatAnim() {
        setAnimation(1, true, false);
        if (getPosX() < this.target.getPosX()) {
            if ((this.drawFlags & 0x1) != 0) {
                this.drawFlags &= 0xFFFFFFFE;
            }
        } else if ((this.drawFlags & 0x1) == 0) {
            this.drawFlags |= 1;
        }
        int[] step = computeStep(getPosX(), getOffsetY(), this.wanderX << 8, this.wanderY << 8,
                (512 * this.stepSize) >> 8, 1);
        int[] free = findFreePosition(getPosX() + step[0], getOffsetY() + step[1], step[0],
                step[1]);
        setPosX(free[0]);
        if (getType() == 28 || getType() == 39) {
            setOffsetY(free[1]);
            setPosY(getOffsetY() - 20480, false);
        } else {
            setPosY(free[1], true);
        }
        behaveWalking();
    }

    /**
     * State 4: checks for hits every tick and picks the follow-up at the end of animation 5.
     */
    public void swipeAnim() {
        setAnimation(5, true, false);
        checkPlayerHit();
        if (isAtEnd())
            attackOrIdle();
    }

    public void walkAnim() {
        setAnimation(1, true, false);
    }

    /**
     * Tests the current attack frame against the target and, on contact, sends it a hit; returns
     * true only when a hit was sent.
     */
    boolean checkPlayerHit() {
        if (getFrameRect(1) != null && target.isActive()) {
            int hitIndex = 13;
            // Skips a target for which target.hasState reports this frame index with hit index 13.
            if (false == target.hasState(this.frameIndex, hitIndex)) {
                int[] box = getDepthBand();
                // The hit box is the getDepthBand depth band followed by scratchRect converted
                // to x, y, width and height.
                if (GameUtil.intersects(
                        new int[] { box[0], box[1], this.scratchRect[0], this.scratchRect[1],
                        this.scratchRect[2] - this.scratchRect[0],
                        this.scratchRect[3] - this.scratchRect[1] },
                        target)) {
                    Game.setHitStop(1);
                    int savedFlags = this.drawFlags;
                    int[] knockback = GameUtil.KNOCKBACK;
                    boolean special = false;
                    int extraFlag = 0;
                    int extraX = 0;
                    int damage = getAttackPower();
                    // Per-type finishers: some animations scale damage with percentOf (130, 200 or
                    // 250), set extraX and use their own knockback values.
                    switch (getType()) {
                        case 26:
                        case 47:
                        case 48:
                            if (this.animId == 9) {
                                extraX = 1;
                                damage = Physics.percentOf(damage, 130);
                                knockback = new int[] { 512, -2816, 0, 12 };
                            }
                            break;
                        case 27:
                        case 49:
                        case 50:
                            if (this.animId == 8) {
                                Game.setEventId(4);
                                extraX = 1;
                                damage = Physics.percentOf(damage, 200);
                                knockback = new int[] { 1024, -3328, 0, 16 };
                            }
                            break;
                        case 31:
                        case 43:
                            if (this.animId == 9) {
                                extraX = 1;
                                damage = Physics.percentOf(damage, 130);
                                knockback = new int[] { 512, -2816, 0, 12 };
                            }
                            break;
                        case 32:
                        case 44:
                            if (this.animId == 7) {
                                knockback = GameUtil.HEAVY_KNOCKBACK;
                            } else if (this.animId == 10) {
                                Game.setEventId(4);
                                Game.setHitStop(1);
                                extraX = 1;
                                damage = Physics.percentOf(damage, 250);
                                knockback = new int[] { 512, -4096, 0, 14 };
                            }
                            break;
                        case 33:
                        case 36:
                        case 37:
                            Game.setEventId(4);
                            extraX = 1;
                            knockback = new int[] { 768, -2816, 0, 12 };
                            break;
                        case 34:
                        case 38:
                            Game.setEventId(4);
                            extraX = 1;
                            knockback = new int[] { 1024, -3072, 0, 12 };
                            break;
                    }
                    // On GameUtil.rollChance(1000, getMaxHealth()), or when the target is
                    // invincible, the hit is marked special and damage goes through capDamage.
                    if (GameUtil.rollChance(1000, getMaxHealth()) || this.target.isInvincible()) {
                        special = true;
                        damage = capDamage(damage);
                    }
                    int anim = GameUtil.createMove(this.frameIndex, this.animId, special, extraFlag, extraX,
                            hitIndex);
                    // knockback supplies the last four arguments of the target's takeHit,
                    // with the drawFlags saved before the hit as the third.
                    this.target.takeHit(anim, damage, savedFlags, knockback[0],
                            knockback[1],
                            knockback[2], knockback[3]);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends stage 2 to updateBounceState, stage 4 to updateLandingState and stage 9 to
     * updateLaunchState; other stages do nothing.
     */
    void updateHurt() {
        switch (gridY) {
            case 2:
                updateBounceState();
                break;
            case 4:
                updateLandingState();
                break;
            case 9:
                updateLaunchState();
                break;
        }
    }

    /**
     * Type 29 waits out its cooldown and then attacks. Others play the hit animation until
     * horizontal speed drops below 32, then clear hit tracking and resume: states 5 and 6, and 99
     * for types 28 and 39, come back from savedGridX; anything else becomes idle with cooldownMax
     * as its timer.
     */
    public void updateBounceState() {
        switch (getType()) {
            case 29:
                setAnimation(3, true, false);
                if (tickCooldown(99))
                    startAction(99, 1, 0);
                break;
            default:
                if (getType() == 31 || getType() == 43)
                    setAnimation(7, true, false);
                else if (!this.coinFlip)
                    setAnimation(2, false, false);
                else
                    setAnimation(3, false, false);
                int action = 0;
                if (this.savedGridX == 6 || this.savedGridX == 5 ||
                        ((getType() == 28 || getType() == 39) && this.savedGridX == 99))
                    action = this.savedGridX;
                if (BitUtil.abs(this.velX) < 32) {
                    this.lockedId = -1;
                    this.hitCount = 0;
                    enterState(action);
                    if (action == 0)
                        startTimer(this.cooldownMax);
                    clearVelocity();
                }
                break;
        }
    }

    /**
     * Stage 9 clears minLevel and invincibility, though types 31 and 43 are invincible while
     * rising. Once velY >> 8 is positive the stage becomes 4.
     */
    public void updateLaunchState() {
        this.minLevel = 0;
        this.invincible = false;
        switch (getType()) {
            default:
                if (getType() == 31 || getType() == 43) {
                    this.invincible = true;
                    setAnimation(8, true, false);
                } else {
                    playAnim(2);
                }
                if (this.velY >> 8 > 0)
                    gridY = 4;
                break;
        }
    }

    /**
     * Stage 4 checks whether the draw y reaches the foot y with this tick's velY. At level 0 the
     * monster bounces once and level becomes 1; at level 1 or more it settles and, after its
     * cooldown, gets up or, when dying, waits a further 20 ticks.
     */
    public void updateLandingState() {
        switch (getType()) {
            default:
                if ((getType() == 28 || getType() == 39) && !this.dying) {
                    setAnimation(7, true, false);
                    this.invincible = true;
                } else if (getType() == 31 || getType() == 43) {
                    setAnimation(8, true, false);
                } else {
                    setAnimation(4, true, false);
                }
                if (getPosY() + this.velY >= getOffsetY()) {
                    if (this.level >= 1) {
                        if (getType() == 31 || getType() == 43)
                            this.invincible = false;
                        clearVelocity();
                        if (this.dying) {
                            if (tickCooldown(3))
                                setCooldown(20);
                        } else if (tickCooldown(0)) {
                            if (GameUtil.rollChance(100, 60))
                                startAction(6, -1, getHitDelay(getType()));
                            this.hitCount = 0;
                            onGetUp();
                            // Types 28 and 39 go straight back into attack stage 3, rising for 3
                            // ticks with minLevel 1.
                            if (getType() == 28 || getType() == 39) {
                                this.level = 0;
                                this.minLevel = 1;
                                this.invincible = false;
                                startAction(99, 3, 3);
                            }
                        }
                    } else {
                        // bounce back up with reduced speed
                        this.accelY = -(BitUtil.abs(this.velY) * 4 / 10);
                        // Example: velY 2560 gives accelY -1024, an upward speed of 40 percent of
                        // the landing speed.
                        setVelY(this.accelY, this.bounceGravity);
                        this.level++;
                        if (getType() == 33 || getType() == 36 || getType() == 37 ||
                                getType() == 27 || getType() == 49 || getType() == 50 ||
                                getType() == 34 || getType() == 38)
                            Game.setEventId(4);
                    }
                    setPosY(getOffsetY(), false);
                }
                break;
        }
    }

    /**
     * State 3. Type 29 is disabled when animation 4 ends; others are disabled after the cooldown
     * in stage 0, or after animation 6 and the cooldown in stage 1, where alerted is set.
     */
    public void updateDown() {
        switch (getType()) {
            case 29:
                switch (gridY) {
                    case 0:
                        setAnimation(4, false, false);
                        if (isAtEnd())
                            this.enabled = false;
                        break;
                }
                break;
            default:
                switch (gridY) {
                    case 0:
                        setAnimation(4, false, false);
                        if (tickCooldown(-1))
                            this.enabled = false;
                        break;
                    case 1:
                        setAnimation(6, false, false);
                        if (isAtEnd()) {
                            this.alerted = true;
                            if (tickCooldown(-1))
                                this.enabled = false;
                        }
                        break;
                }
                break;
        }
        // In stage type 7, when a monster is disabled and the cell flag at GameUtil.currentLevel is
        // 1, stage timers are checked and every enabled type-9 sprite restarts the animation
        // matching its own gridY.
        if (GameUtil.stageType == 7 && !this.enabled && GameUtil.cells[GameUtil.currentLevel][8] == 1) {
            GameUtil.checkRoomCleared();
            for (int i = 0; i < SpriteRegistry.slots.length; i++) {
                if (SpriteRegistry.slots[i] != null && SpriteRegistry.slots[i].enabled &&
                        SpriteRegistry.slots[i].type == 9)
                    SpriteRegistry.slots[i].setAnimation(SpriteRegistry.slots[i].gridY, true, false);
            }
        }
    }

    /**
     * Adds monster rules around the base setGrid: entering state 0 clears stateFlags and velocity;
     * entering state 2 from another state saves the previous state and stage for
     * updateBounceState; state 4 may raise minLevel by the column-24 chance, except for types 28
     * and 39, whose minLevel is left alone; stage 9 resets the bounce level.
     */
    void setGrid(int state, int stage) {
        if (state == 0) {
            this.stateFlags = 0;
            clearVelocity();
        }
        if (this.gridX != 2 && state == 2) {
            this.savedGridX = this.gridX;
            this.savedGridY = this.gridY;
        }
        super.setGrid(state, stage);
        if (getType() != 28 && getType() != 39) {
            if (state == 4 && GameUtil.rollChance(10,
                    GameUtil.getEntityInfo(getType(), 24)))
                this.minLevel = 1;
            else
                this.minLevel = 0;
        }
        if (stage == 9)
            this.level = 0;
    }
}
