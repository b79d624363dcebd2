/*
 * Runs one thrown shot that arcs out under gravity, lands, waits for the player to come close,
 * then speeds toward the player and pays out its score on arrival. update moves a phase field
 * through flight, waiting and homing. draw projects the world position to the screen and writes
 * the projected ground point into position, which the next update reads for its range tests and
 * its wall probe. initialize must run before the first update, since it sets the fixed-point state
 * and the landing anchor sentinel; finish frees the shot's slot in Sprites.entries.
 */
import javax.microedition.lcdui.Graphics;

public class HomingShot extends Sprite {
    int kind;
    int heading;
    int speed;
    int scale;
    int altitude;
    int verticalVelocity;
    int ownerId;
    int score;
    int slotIndex;
    boolean active2;
    int phase;
    int[] position;
    int anchorX;
    int anchorY;

    public HomingShot() {
        // A slotIndex of -1 marks the shot as holding no slot in Sprites.entries.
        this.slotIndex = -1;
        this.position = new int[2];
        this.layer = 128;
    }

    // phase 0: flying out, 1: landed and waiting for the player, 2: homing in on the player, 99: landed for good
    void update() {
        Player player = GameWorld.player;
        if (this.phase == 0) {
            // Gravity adds 768 per update to the vertical speed, which is 3 whole units once
            // shifted right by 8.
            this.verticalVelocity += 768;
            this.altitude += this.verticalVelocity;
            // Altitude is negative while airborne. Once its whole part turns positive the shot is
            // on the ground and is clamped to zero. A kind of -1 lands in phase 99, which update
            // never leaves, so such a shot never homes.
            if ((this.altitude >> 8) > 0) {
                this.altitude = 0;
                this.phase = 1;
                if (this.kind == -1) {
                    this.phase = 99;
                }
            } else {
                // The probe shifts by 24 rather than the 16 used for the move, so it lands in the
                // same pixel units as position. When that tile is blocked the move is skipped, not
                // shortened.
                int nextX = this.position[0] + (((this.speed * Trig.sin(this.heading)) * this.scale) >> 24);
                int nextY = this.position[1] + (((this.speed * Trig.cos(this.heading)) * this.scale) >> 24);
                if (!Game.isBlocked(GameWorld.map.tileAt(nextX >> 4, nextY >> 4))) {
                    setRawX(getX() + (((this.speed * Trig.sin(this.heading)) * this.scale) >> 16));
                    setRawY(getY() + (((this.speed * Trig.cos(this.heading)) * this.scale) >> 16), false);
                }
            }
        } else if (this.phase == 1) {
            int range = 68;
            if (this.animation == 73) {
                range = 68;
            }
            // A player inside a 68-pixel box around the shot, on x and z, starts homing; scale
            // restarts at 256 as the base for the growing speed.
            if (Math.abs(this.position[0] - (player.getX() >> 8)) < range && Math.abs(this.position[1] - (player.getZ() >> 8)) < range) {
                this.phase = 2;
                this.scale = 256;
            }
        } else if (this.phase == 2) {
            int absDx = Math.abs(this.position[0] - (player.getX() >> 8));
            int absDy = Math.abs(this.position[1] - (player.getY() >> 8));
            // The step is proportional to scale, so each tick it grows: from 256 to 304 is about
            // 19 percent faster.
            this.scale += 48;
            int targetX = player.getX() >> 8;
            int targetY = player.getY() >> 8;
            // The +90 offset adapts angleTo's result to the sin-for-x, cos-for-y stepping used
            // below.
            int angle = Trig.angleTo(this.position[1] - targetY, this.position[0] - targetX) + 90;
            int stepX = ((2048 * Trig.sin(angle)) * this.scale) >> 16;
            int stepY = ((2048 * Trig.cos(angle)) * this.scale) >> 16;
            setRawX(getX() + stepX);
            setRawY(getY() + stepY, false);
            // While homing, the shot climbs 8 whole units per tick (2048 >> 8) until it is capped
            // at -7680, 30 units above ground.
            this.altitude -= 2048;
            if (this.altitude < -7680) {
                this.altitude = -7680;
            }
            // Arrival uses the distances measured before this tick's step and needs the shot to be
            // within 12 pixels on both axes.
            if (absDx < 12 && absDy < 12) {
                finish();
            }
        }
    }

    /**
     * Pays out the score, then frees the slot. slotIndex must still hold the index set for
     * Sprites.entries, because after the reset to -1 a second call would index entries[-1].
     */
    public void finish() {
        if (this.animation == 73) {
            GameWorld.player.addScore(this.score);
            Game.awardScore(1000, this.score, 1);
        } else {
            Rewards.record(this.ownerId, this.score);
        }
        Sprites.entries[this.slotIndex] = null;
        this.slotIndex = -1;
        this.active2 = false;
    }

    void draw(Graphics graphics) {
        int tileX = getX() >> 4;
        int tileY = getY() >> 4;
        // The sprite is projected with its altitude and the shadow point with altitude 0, so the
        // gap between them shows the height.
        int[] cell = Trig.toScreen(tileX, tileY, this.altitude >> 4);
        this.position = Trig.toScreen(tileX, tileY, 0);
        int screenX = cell[0];
        int screenY = cell[1];
        setRawZ(this.position[1]);
        if (this.phase == 99 || this.phase == 1) {
            // once landed, the shot stays where it first touched down
            if (this.anchorX == -999) {
                this.anchorX = screenX;
                this.anchorY = screenY;
            }
            screenX = this.position[0] = this.anchorX;
            setRawZ(this.anchorY);
            screenY = this.position[1] = getZ();
        }
        int drawX = screenX + (GameWorld.cameraX - (GameWorld.scrollX >> 8));
        int drawY = screenY + (GameWorld.cameraY - (GameWorld.scrollY >> 8));
        // position ends up as the shadow's top-left corner, centred and 2 pixels lower, and update
        // reads that adjusted value on its next call.
        this.position[0] = this.position[0] - (Game.shadowImage.getWidth() >> 1);
        this.position[1] = (this.position[1] - (Game.shadowImage.getHeight() >> 1)) + 2;
        graphics.drawImage(Game.shadowImage, (this.position[0] + GameWorld.cameraX) - (GameWorld.scrollX >> 8), (this.position[1] + GameWorld.cameraY) - (GameWorld.scrollY >> 8), 0);
        Animations.draw(graphics, this.animation, this.frame, drawX, drawY, this.flags);
    }

    void addToDrawList(int index) {
        // Queues the shot unconditionally, unlike Sprite.addToDrawList, which checks active and
        // animData.
        drawQueue[drawCount++] = index;
    }

    public void initialize(int x, int y, int heading, int ownerId, int scale, int altitude, int verticalVelocity, int speed, int startScore, int kind) {
        setRawX(x << 8);
        setRawY(y << 8, false);
        // Speed, scale, vertical speed and altitude are kept in 1/256 units, so callers pass whole
        // values.
        this.speed = speed << 8;
        this.heading = heading;
        this.ownerId = ownerId;
        this.scale = scale << 8;
        this.verticalVelocity = verticalVelocity << 8;
        this.altitude = altitude << 8;
        this.score = startScore;
        this.kind = kind;
        this.phase = 0;
        this.anchorX = -999;
    }

    public int getType() {
        return 1001;
    }
}
