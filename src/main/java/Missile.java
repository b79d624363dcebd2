/*
 * Moves a pickup through an arc to the ground, waits for the player, then flies to the player to
 * be collected. update runs a state machine: 0 is flight under gravity, 1 waits on the ground, 2
 * homes in, and 99 lies on the ground with nothing further to do in update. draw projects the
 * position to the screen and writes targetPos, which update reads as the ground point on the next
 * tick. Collection either heals and scores for anim 73 or adds money, then frees the registry
 * slot.
 */
import javax.microedition.lcdui.Graphics;

public class Missile extends Actor {
    int lifeSpan;
    int heading;
    int speed;
    int scale;
    int height;
    int fallSpeed;
    int groupId;
    int slot;
    int actorIndex = -1;
    boolean active;
    int state;
    /**
     * Ground point in screen pixels, written by draw and read by update for tile checks and player
     * distance.
     */
    int[] targetPos = new int[2];
    /**
     * Screen position latched on the first draw after landing; -999 means not yet latched.
     */
    int initX;
    int initY;

    public Missile() {
        this.layer = 128;
    }

    void update() {
        MovingActor player = Game.physics;

        if (this.state == 0) {
            // Height is negative above the ground, and fall speed grows by 768, or 3 pixels, per
            // tick. The missile lands once height turns positive in whole pixels. A lifeSpan of -1
            // lands into state 99, which never homes.
            this.fallSpeed += 768;
            this.height += this.fallSpeed;
            int nx;
            int ny;
            if (this.height >> 8 > 0) {
                this.height = 0;
                this.state = 1;
                if (this.lifeSpan == -1) this.state = 99;
            } else {
                // The next ground point is checked against the tile map first; a blocked tile
                // stops the sideways drift but not the fall.
                nx = this.targetPos[0] + ((this.speed * BitUtil.sin(this.heading)) * this.scale >> 24);
                ny = this.targetPos[1] + ((this.speed * BitUtil.cos(this.heading)) * this.scale >> 24);
                if (!GameUtil.isBlocked(Game.tileLayer.getTile(nx >> 4, ny >> 4))) {
                    this.setPosX(this.getPosX() + ((this.speed * BitUtil.sin(this.heading)) * this.scale >> 16));
                    this.setPosY(this.getPosY() + ((this.speed * BitUtil.cos(this.heading)) * this.scale >> 16), false);
                }
            }
        } else {
            int absDx;
            int absDy;
            if (this.state == 1) {
                int threshold = 68;
                if (this.animId == 73) threshold = 68;

                // Homing starts when the ground point is within 68 pixels of the player on both
                // axes, with scale reset to 256.
                if (Math.abs(this.targetPos[0] - (player.getPosX() >> 8)) < threshold && Math.abs(this.targetPos[1] - (player.getOffsetY() >> 8)) < threshold) {
                    this.state = 2;
                    this.scale = 256;
                }
            } else if (this.state == 2) {
                absDx = Math.abs(this.targetPos[0] - (player.getPosX() >> 8));
                absDy = Math.abs(this.targetPos[1] - (player.getPosY() >> 8));
                // Scale grows by 48 per tick, so each homing step is longer than the last. The
                // direction comes from the angle between the ground point and the player, turned
                // by 90.
                this.scale += 48;
                int px = player.getPosX() >> 8;
                int py = player.getPosY() >> 8;
                int angle = BitUtil.angle(this.targetPos[1] - py, this.targetPos[0] - px) + 90;
                int stepX = (2048 * BitUtil.sin(angle) * this.scale) >> 16;
                int stepY = (2048 * BitUtil.cos(angle) * this.scale) >> 16;
                this.setPosX(this.getPosX() + stepX);
                this.setPosY(this.getPosY() + stepY, false);
                // While homing, height rises 2048, or 8 pixels, per tick, up to 7680, or 30
                // pixels, above the ground.
                this.height -= 2048;
                if (this.height < -7680) {
                    this.height = -7680;
                }

                // The missile is collected within 12 pixels of the player on both axes, measured
                // before this tick's step.
                if (absDx < 12 && absDy < 12) {
                    this.release();
                }
            }
        }

    }

    /**
     * Anim 73 heals the hero and scores 1000; any other anim adds its group, its value, to the money.
     * In both cases the registry entry is cleared, so actorIndex must be valid here.
     */
    public void release() {
        if (this.animId == 73) {
            Game.physics.heal(this.slot);
            GameUtil.addScore(1000, this.slot, 1);
        } else {
            Physics.addCoin(this.groupId, this.slot);
        }

        SpriteRegistry.slots[this.actorIndex] = null;
        this.actorIndex = -1;
        this.active = false;
    }

    void draw(Graphics g) {
        int tx = this.getPosX() >> 4;
        int ty = this.getPosY() >> 4;
        int[] pos = BitUtil.project(tx, ty, this.height >> 4);
        // Positions are taken down to 4 fractional bits for BitUtil.project; the projection with
        // zero height is the ground point.
        this.targetPos = BitUtil.project(tx, ty, 0);

        int flyX = pos[0];
        int flyY = pos[1];
        this.setOffsetY(this.targetPos[1]);

        // after landing the missile stays where it first came down
        if (this.state == 99 || this.state == 1) {
            if (this.initX == -999) {
                this.initX = flyX;
                this.initY = flyY;
            }

            flyX = this.targetPos[0] = this.initX;
            this.setOffsetY(this.initY);
            flyY = this.targetPos[1] = this.getOffsetY();
        }

        flyX += Game.instance.letterboxX - (Game.camX >> 8);
        flyY += Game.instance.letterboxY - (Game.camY >> 8);

        // The ground image is centred on the ground point and lowered 2 pixels, while the sequence
        // frame is drawn at the raised point.
        this.targetPos[0] -= GameUtil.missileImage.getWidth() >> 1;
        this.targetPos[1] -= GameUtil.missileImage.getHeight() >> 1;
        this.targetPos[1] += 2;
        g.drawImage(GameUtil.missileImage, this.targetPos[0] + (Game.instance.letterboxX - (Game.camX >> 8)), this.targetPos[1] + (Game.instance.letterboxY - (Game.camY >> 8)), 0);
        this.frames.drawSequenceFrame(g, this.animId, this.frameIndex, flyX, flyY, this.drawFlags);
    }

    /**
     * Unlike Actor.queueDraw, this queues the missile without checking enabled or frames.
     */
    void queueDraw(int index) {
        drawQueue[drawCount++] = index;
    }

    public void init(int x, int y, int heading, int groupId, int scale, int height, int fallSpeed, int speed, int slot, int lifeSpan) {
        // Pixel arguments are shifted into fixed point. Scale is shifted too, so an init scale of
        // 1 equals the 256 that homing resets to.
        this.setPosX(x << 8);
        this.setPosY(y << 8, false);
        this.speed = speed << 8;
        this.heading = heading;
        this.groupId = groupId;
        this.scale = scale << 8;
        this.fallSpeed = fallSpeed << 8;
        this.height = height << 8;
        this.slot = slot;
        this.lifeSpan = lifeSpan;
        this.state = 0;
        this.initX = -999;
    }

    public int getType() {
        // Reports a fixed type of 1001, whatever the type field holds.
        return 1001;
    }
}
