/**
 * Places a temporary animated actor that either stays pinned to an anchor actor at fixed offsets
 * or drifts with its own velocity and per-frame acceleration, then retires it by one of three end
 * rules. setup supplies the frames and drawing options. start sets position, motion and the end
 * rule, registers the actor in SpriteRegistry and returns the slot handle. update runs each frame,
 * and onIdle clears the motion, frees that same handle and disables the actor.
 */
class Follower extends Actor {
    private Counter counter = new Counter();
    private Actor target;
    private int handle;
    /**
     * Three values [x, y, offsetY] added to the anchor's position; the caller's array is kept by
     * reference, so later changes to it move the follower.
     */
    private int[] offsets;
    /**
     * offX/offY are the per-frame velocity and stepX/stepY are added to them before each move,
     * e.g. offY -512 with stepY 64 moves by -448, then -384, and so on.
     */
    private int offX;
    private int offY;
    private int stepX;
    private int stepY;
    public static final int[] DEFAULT_OFFSETS = { 0, 0, 0 };

    public void setup(AnimationData frames, int anim, boolean loop, boolean noOffset, int layer, int drawFlags) {
        setFrames(frames);
        setAnimation(anim, loop, false);
        this.noOffset = noOffset;
        this.layer = layer;
        this.drawFlags = drawFlags;
    }

    public int start(int mode, int index, int[] offsets, Actor anchor, int[] steps) {
        // The mode is kept in gridX and picks the end rule in update: 0 ends when the animation
        // reaches its end, 1 needs the animation end and then the counter, 2 uses only the counter
        // restarted with index.
        this.gridX = mode;
        this.counter.restart(index);
        this.moveTo(offsets[0], offsets[1]);
        this.setOffsetY(offsets[2]);

        this.target = anchor;
        if (this.target != null) {
            this.offsets = offsets;
            this.followTarget();
        }

        // Without steps the previous velocity is kept; onIdle zeroes it, so a reused follower
        // starts still.
        if (steps != null) {
            this.offX = steps[0];
            this.offY = steps[1];
            this.stepX = steps[2];
            this.stepY = steps[3];
        }

        this.enabled = true;
        this.type = 2000;
        this.handle = SpriteRegistry.addSlot(this);
        return this.handle;
    }

    public void update() {
        if (this.target != null) {
            this.followTarget();
        } else {
            this.offX += this.stepX;
            this.offY += this.stepY;
            this.addPosX(this.offX);
            this.addPosY(this.offY);
        }

        switch (this.gridX) {
            case 0:
                if (this.isAtEnd()) {
                    this.onIdle();
                }
                break;
            case 1:
                // Short-circuit evaluation means the counter only ticks on frames after the
                // animation has ended.
                if (this.isAtEnd() && this.counter.tick()) {
                    this.onIdle();
                }
                break;
            case 2:
                if (this.counter.tick()) {
                    this.onIdle();
                }
        }

    }

    public void onIdle() {
        this.hasFired = false;
        this.offX = 0;
        this.offY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.setFrames(null);
        this.target = null;
        this.enabled = false;
        SpriteRegistry.removeSlot(this.handle);
    }

    private void followTarget() {
        this.moveTo(this.target.getPosX() + this.offsets[0], this.target.getPosY() + this.offsets[1]);
        this.setOffsetY(this.target.getOffsetY() + this.offsets[2]);
    }
}
