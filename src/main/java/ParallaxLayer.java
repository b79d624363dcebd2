/*
 * Draws one background tile layer, with an optional repeated backdrop image that scrolls more
 * slowly than the tiles. load builds a MIDP TiledLayer in one of two ways: from a named image
 * file, or, when a source animation set is present, from that set's frames packed into an atlas by
 * buildAtlas. load also derives the parallax divisors that draw uses. setOffset stores the scroll
 * position that draw reads, and release drops the images, so the layer must be loaded again before
 * it is drawn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class ParallaxLayer extends Layer {
    public Image backdrop;
    
    private TiledLayer tiles;
    private Image atlas_local;

    int repeatCount;
    int scale;
    int baseOffset;

    int direction;

    private int atlasWidth;
    private int atlasHeight;
    private int tilesPerRow;
    int frameCount;

    private int lastTileX;
    private int lastTileY;

    /**
     * A static switch shared by all layers. When it is false no backdrop is drawn, scale and
     * baseOffset are never set, and backdrop may stay null.
     */
    public static boolean parallaxEnabled;

    public ParallaxLayer() {
        this.repeatCount = 3;
        this.lastTileX = -1;
        this.lastTileY = -1;
    }

    void load(final byte[] data, final int offset, final int animationSet, final int direction) {
        super.load(data, offset);
        this.direction = direction;
        if (source == null) {
            try {
                atlas_local = Image.createImage("/" + imageName);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            tiles = new TiledLayer(columns, rows, atlas_local, tileWidth, tileHeight);
            int cellIndex = 0;
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    // Only the low 10 bits select a tile. TiledLayer numbers static tiles from 1
                    // and uses 0 for empty, so a stored 0 becomes tile 1, and a stored 1023 wraps
                    // to 0 and leaves the cell empty.
                    final int tile = tileData[cellIndex + j] & 0x3FF;
                    tiles.setCell(j, i, tile + 1 & 0x3FF);
                }
                cellIndex += columns;
            }
            final int rangeX = levelWidth - GameWorld.cellWidth;
            if (ParallaxLayer.parallaxEnabled) {
                final int backdropRangeX = backdrop.getWidth() * this.repeatCount - GameWorld.cellWidth;
                // scale maps tile scroll to backdrop scroll in 1/256 steps. A 960-wide level with
                // a 240-wide cell gives rangeX 720; a 160-wide backdrop repeated 3 times gives
                // 240; so scale is 768, and a full scroll of 720 moves the backdrop by 240. The
                // divisor is zero when the repeated backdrop is exactly one cell wide, which
                // throws ArithmeticException.
                scale = (rangeX << 8) / backdropRangeX;
                baseOffset = levelHeight * 3;
            }
        }
        else {
            source.prepare(animationSet);
            frameCount = source.frameTotal;
            if (atlas_local == null) {
                // Frames are packed at most 200 pixels wide. With 16-pixel tiles and 30 frames
                // this gives 12 per row and an atlas of 192 by 48, with the row count rounded up.
                tilesPerRow = 200 / tileWidth;
                if (frameCount < tilesPerRow) {
                    tilesPerRow = frameCount;
                }
                atlasWidth = tileWidth * tilesPerRow;
                atlasHeight = tileHeight * ((frameCount + tilesPerRow - 1) / tilesPerRow);

                // placeholder tile set until the real atlas is built
                atlas_local = Image.createImage(frameCount, 1);
                // One 1x1 tile per frame lets every cell index up to frameCount be set now.
                // setStaticTileSet keeps cell contents when the new set has at least as many
                // tiles, which the atlas does.
                tiles = new TiledLayer(columns, rows, atlas_local, 1, 1);
                int cellIndex = 0;
                for (int k = 0; k < rows; ++k) {
                    for (int l = 0; l < columns; ++l) {
                        final int tile = tileData[cellIndex + l] & 0x3FF;
                        tiles.setCell(l, k, tile + 1 & 0x3FF);
                    }
                    cellIndex += columns;
                }
                final int rangeX = levelWidth - GameWorld.cellWidth;
                if (ParallaxLayer.parallaxEnabled) {
                    final int backdropRangeX = backdrop.getWidth() * this.repeatCount - GameWorld.cellWidth;
                    scale = (rangeX << 8) / backdropRangeX;
                    baseOffset = levelHeight * 3;
                }
                // source is cleared only after buildAtlas has read its frames. With atlas_local
                // now set, a later load through this branch skips the rebuild.
                this.buildAtlas();
                source = null;
            }
        }
    }

    void buildAtlas() {
        final int pixelCount = atlasWidth * atlasHeight;
        final int[] pixels = new int[pixelCount];
        int cursor = 0;
        for (int i = 0; i < frameCount; ++i) {
            final int cellX = i % tilesPerRow * tileWidth;
            final int cellY = i / tilesPerRow * tileHeight;
            source.selectFrame(i, source.frameRows, false);
            int srcIndex = 0;
            // Frame i goes to cell i in row-major order, matching TiledLayer numbering, so tile
            // i+1 shows frame i. Each frame is copied one tileWidth-wide row at a time, with
            // source.pixels read as tightly packed rows.
            int dstIndex = cellX + cellY * atlasWidth;
            for (int j = 0; j < tileHeight; ++j) {
                System.arraycopy(source.pixels, srcIndex, pixels, dstIndex, tileWidth);
                srcIndex += tileWidth;
                dstIndex += atlasWidth;
            }
        }
        atlas_local = Image.createRGBImage(pixels, atlasWidth, atlasHeight, true);
        System.gc();
        tiles.setStaticTileSet(atlas_local, tileWidth, tileHeight);
    }

    void draw(final Graphics graphics, final int x, final int y) {
        if (ParallaxLayer.parallaxEnabled) {
            final int width = backdrop.getWidth();
            if (levelWidth > width) {
                for (int i = 0; i < this.repeatCount; ++i) {
                    // Vertical backdrop motion is scrollY * 256 / baseOffset, where baseOffset is
                    // three times the level height; layers with direction 20 to 22 follow the
                    // tiles one to one instead.
                    int backdropY = -(scrollY << 8) / baseOffset + y;
                    if (direction >= 20 && direction <= 22) {
                        backdropY = -scrollY + y;
                    }
                    if (direction == 0) {
                        int lift;
                        int top;
                        // Direction 0 ignores backdropY. With scrollY 100 the lift is 14 and the
                        // top edge sits at -28; with scrollY 20 the lift is 10 and it sits at -38.
                        if (scrollY > 30) {
                            lift = (382 - scrollY) / 20;
                            top = -14;
                        }
                        else {
                            lift = scrollY / 2;
                            top = -28;
                        }
                        graphics.drawImage(backdrop, x + i * width + -(scrollX << 8) / scale, top - lift, 0);
                    }
                    else {
                        graphics.drawImage(backdrop, x + i * width + -(scrollX << 8) / scale, backdropY, 0);
                    }
                }
            }
            else {
                // A backdrop at least as wide as the level is drawn once, at y 0.
                graphics.drawImage(backdrop, x + -(scrollX << 8) / scale, 0, 0);
            }
        }
        tiles.setPosition(x + -scrollX, y + -scrollY);
        tiles.paint(graphics);
        // Resets the clip to the whole screen for whatever is drawn next.
        graphics.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
    }

    void setOffset(final int scrollX, final int scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    void release() {
        super.release();
        this.backdrop = null;
        this.tiles = null;
        this.atlas_local = null;
    }
}
