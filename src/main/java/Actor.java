/*
 * Places an animated actor from its animData record and runs the per-frame draw list that every
 * actor shares. Each frame, callers empty the static queue and push sprite indices with queueDraw.
 * drawQueued then sorts the queue with Game.sortActors, maps each index to a registry slot or a
 * script sprite, culls it against the view, and draws and advances it. update handles two kinds of
 * actor by type: type 13 switches animations as the player comes near or moves away, and type 255
 * is a trigger zone that starts its script once. Positions are fixed point with 8 fractional bits.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends AnimationPlayer {
    int gridX;
    int gridY;
    int frameCount;
    int lastFrame;
    int spawnDelay;
    int hitPoints;
    boolean visible;
    private int cachedX;
    int animFrame = -1;
    boolean enabled;
    int layer;
    int type;
    /**
     * Script bytes of a trigger actor; update hands the whole array to ScriptRunner, and skips it
     * when the first byte is 101.
     */
    byte[] data;
    int[] bounds = new int[4];
    boolean hasFired;
    /**
     * Shared by every actor and sized for 128 indices. Entries fill from 0 up to drawCount, so
     * resetDrawQueue must run before each frame's queueing or the count keeps growing.
     */
    static int[] drawQueue = new int[128];
    static int drawCount;
    int[] scratchRect = new int[4];
    int[] offset = new int[2];
    /** Gate slot 0..3 of a type 9 actor (0 left, 1 right, 2 top, 3 bottom), -1 for others. */
    int gateIndex = -1;
    /** Marker table row of a marker actor. */
    int group;
    /** Script movement (op 0x1E): step per tick, fixed point, for moveTicks ticks. */
    int stepX;
    int stepY;
    int moveTicks;

    /**
     * animData layout: [3] flags, [4] anim, [5] frame, [8],[9] position, [10] enabled, [11]
     * layer, [6],[7] size.
     */
    void loadData() {
        this.setDrawFlags(this.animData[3]);
        this.setAnimation(this.animData[4], true, false);
        this.animFrame = this.animData[5];
        // Pixel coordinates are shifted into fixed point. offsetY starts equal to posY, so the
        // actor begins with no height.
        this.moveTo(this.animData[8] << 8, this.animData[9] << 8);
        this.setOffsetY(this.getPosY());
        this.enabled = this.animData[10] == 1;
        this.layer = this.animData[11];
        this.hasFired = false;

        // Type 255 stores an absolute world box, because update tests it directly through
        // getBounds. Other types store a box relative to the anchor, centred on x and rising above
        // y, which getBox offsets. For size 20x30 at (100,200), type 255 gets (90,170,20,30) and
        // others get (-10,-30,20,30).
        switch (this.type) {
            case 255:
                this.bounds[0] = this.animData[8] - (this.animData[6] >> 1);
                this.bounds[1] = this.animData[9] - this.animData[7];
                break;
            default:
                this.bounds[0] = -this.animData[6] / 2;
                this.bounds[1] = -this.animData[7];
        }
        this.bounds[2] = this.animData[6];
        this.bounds[3] = this.animData[7];

    }

    void setFlags(int flags) {
        this.drawFlags |= flags;
    }

    void clearFlags(int flags) {
        this.drawFlags &= ~flags;
    }

    void setCachedX(int x) {
        this.cachedX = x;
    }

    void queueDraw(int index) {
        // Disabled actors and actors without frames are left out of the draw list.
        if (this.enabled && this.frames != null) {
            drawQueue[drawCount++] = index;
        }

    }

    static void resetDrawQueue() {
        drawCount = 0;
    }

    static void drawQueued(Graphics g) {
        Actor sprite = null;
        if (drawCount > 0) {
            // The queue is sorted in place, so drawing order follows Game.sortActors, not queueing
            // order.
            Game.sortActors(drawQueue, 0, drawCount - 1);
        }

        for (int i = 0; i < drawCount; ++i) {
            boolean visible = false;
            int index = drawQueue[i];
            // Indices at or above 65535 point into ScriptRunner.sprites at index minus 65535;
            // lower indices are SpriteRegistry slots.
            if (index < 65535) {
                sprite = SpriteRegistry.slots[index];
            } else {
                sprite = ScriptRunner.sprites[index - 65535];
            }

            // The view rectangle is rebuilt on each pass because viewRect and spriteRect are
            // scratch arrays shared on the game instance.
            Game.instance.viewRect[0] = 0;
            Game.instance.viewRect[1] = 0;
            Game.instance.viewRect[2] = Game.viewWidth;
            Game.instance.viewRect[3] = Game.viewHeight;
            // Subtraction binds before the shift, so the camera is removed in fixed point and the
            // result is in screen pixels.
            int x = sprite.getPosX() - Game.camX >> 8;
            int y = sprite.getPosY() - Game.camY >> 8;
            int halfW = sprite.animData[6];
            int halfH = sprite.animData[7];
            // A zero size counts as a box as large as the view, so such a sprite is drawn whenever
            // its anchor lies within one view width or height of the screen.
            if (halfW == 0) {
                halfW = Game.viewWidth;
            }

            if (halfH == 0) {
                halfH = Game.viewHeight;
            }

            // The culling box is centred on the anchor with half sizes taken from animData; for
            // example, size 16 at x 50 spans 34 to 66.
            Game.instance.spriteRect[0] = x - halfW;
            Game.instance.spriteRect[1] = y - halfH;
            Game.instance.spriteRect[2] = halfW * 2;
            Game.instance.spriteRect[3] = halfH * 2;
            if (Game.overlaps(Game.instance.viewRect, Game.instance.spriteRect)) {
                visible = true;
            }

            // The hidden-type check reads the type of the sprite itself, registry or script sprite.
            if ((Game.hideActors || Game.hideEffects) && GameUtil.isHiddenType(sprite.type)) {
                visible = false;
            }

            if (visible) {
                sprite.draw(g);
            }

            // Culled sprites still advance, so off-screen animation keeps its timing.
            if (GameUtil.isAdvancing()) {
                sprite.advance();
            }
        }

    }

    void update() {
        ++this.frameCount;
        if (!this.enabled) {
            return;
        }

        switch (this.type) {
            case 13:
                // Outside animations 12, 13, 14 and 29 nothing happens here. Inside them the actor
                // faces the player: drawFlags is cleared when the player is to the left, and bit 1
                // is set otherwise.
                if (this.animId >= 12 && this.animId <= 14 || this.animId == 29) {
                    if (Game.physics.getPosX() < this.getPosX()) {
                        this.drawFlags = 0;
                    } else {
                        this.drawFlags |= 1;
                    }

                    // Idle 12 loops until the player is under 100 pixels away on both axes. 13
                    // then plays once into looping 29, which holds until the player is 105 or more
                    // away on either axis. 14 then plays once back to 12. The 5 pixel gap stops
                    // the actor switching back and forth at a single distance.
                    switch (this.animId) {
                        case 12:
                            this.setAnimation(12, true, false);
                            if (BitUtil.abs(Game.physics.getPosX() - this.getPosX()) >> 8 < 100 && BitUtil.abs(Game.physics.getPosY() - this.getPosY()) >> 8 < 100) {
                                this.setAnimation(13, false, false);
                            }
                            break;
                        case 13:
                            this.setAnimation(13, false, false);
                            if (this.isAtEnd()) {
                                this.setAnimation(29, true, false);
                            }
                            break;
                        case 14:
                            this.setAnimation(14, false, false);
                            if (this.isAtEnd()) {
                                this.setAnimation(12, true, false);
                            }
                            break;
                        case 29:
                            this.setAnimation(29, true, false);
                            if (BitUtil.abs(Game.physics.getPosX() - this.getPosX()) >> 8 >= 105 || BitUtil.abs(Game.physics.getPosY() - this.getPosY()) >> 8 >= 105) {
                                this.setAnimation(14, false, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 255:
                // A trigger fires once per loadData, which clears hasFired; a first data byte of
                // 101 never fires.
                if (Game.overlaps(Game.physics.getBox(), this.getBounds()) && this.data[0] != 101 && !this.hasFired) {
                    this.hasFired = true;
                    ScriptRunner.instance.start(this.data);
                    return;
                }
            default:
        }

    }

    void enterState(int state) {
        this.setGrid(state, 0);
    }

    void setGrid(int gridX, int gridY) {
        this.gridX = gridX;
        this.gridY = gridY;
    }

    void setActive(boolean active) {
        // Makes this actor the scroll target in mode 0; switching to non-smooth scrolling also
        // marks the tile layer dirty.
        Game.focusActor = this;
        Game.scrollMode = 0;
        Game.smoothScroll = active;
        if (!active) {
            Game.tileLayer.markDirty();
        }

    }

    void move() {
        // The current frame's anchor offset, in pixels, is written into offset and added to the
        // position in fixed point; reverse playback moves the opposite way.
        this.getFrames().getAnchorOffset(this.animId, this.frameIndex, this.drawFlags, this.offset);
        if (this.reverse) {
            this.offset[0] = -this.offset[0];
            this.offset[1] = -this.offset[1];
        }

        this.setPosX(this.getPosX() + (this.offset[0] << 8));
        this.setPosY(this.getPosY() + (this.offset[1] << 8), false);
    }

    int[] getFrameRect(int mode) {
        // Fills the shared scratchRect, whose width is [2] minus [0], so it holds corner
        // coordinates. Callers get that same array back and must copy it before the next call. A
        // zero width or height yields null.
        this.frames.getSequenceFrameRect(this.scratchRect, this.animId, this.frameIndex, this.getPosX() >> 8, this.getPosY() >> 8, this.drawFlags, mode);
        if (this.scratchRect[2] - this.scratchRect[0] == 0 || this.scratchRect[3] - this.scratchRect[1] == 0) {
            return null;
        }

        return this.scratchRect;
    }

    public int[] getBox() {
        // Returns a fresh world-pixel box, the relative bounds offset by the pixel position; type
        // 255 bounds are already absolute.
        return new int[]{(this.getPosX() >> 8) + this.bounds[0], (this.getPosY() >> 8) + this.bounds[1], this.bounds[2], this.bounds[3]};
    }

    public int[] getBounds() {
        return this.bounds;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void onIdle() {
    }

    public int applyFacing(int value) {
        // Negates a horizontal value when draw flag bit 1 is set; for example, 5 becomes -5.
        return (this.drawFlags & 1) != 0 ? -value : value;
    }

    public int[] getDepthBand() {
        // A 14 pixel band centred on the vertical offset; for example, offsetY at 100 pixels gives
        // top 93 and height 14.
        int top = (this.getOffsetY() >> 8) - 7;
        return new int[]{top, 14};
    }
}
