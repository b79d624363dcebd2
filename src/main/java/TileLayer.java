/*
 * A scrolling tile layer keeps an off-screen cache one tile larger than the view in each direction
 * and uses it as a wrap-around buffer. scrollTo works out which columns and rows the view covers.
 * It redraws the whole cache when needsRedraw is set, and otherwise renders only the newly exposed
 * columns or rows through fillCache, at positions taken modulo the cache size. drawTiles then
 * copies the view out of the cache in one to four clipped pieces, depending on whether the view
 * crosses the cache's right or bottom edge. loadMap has to come first, since it creates the static
 * cache and records its size.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileLayer extends TileMap {
  public static TileLayer instance = new TileLayer();

  /**
   * A static cache shared by all instances is created by the first loadMap, so a later map reuses
   * its size until release clears it.
   */
  private static Image tileCache;
  private static Graphics cacheGraphics;
  private int cacheWidth;
  private int cacheHeight;

  /**
   * The inclusive tile range that the cache currently holds; scrollTo compares it with the view to
   * find what is new.
   */
  private int firstCol;
  private int lastCol;
  private int firstRow;
  private int lastRow;

  int mapIndex;

  // parses map data, loads the tileset image when there is no animator and creates the tile cache
  void loadMap(byte[] data, int offset, int palette, int mapIndex) {
    super.load(data, offset);
    this.mapIndex = mapIndex;
    setPalette(palette);

    if (animator == null) {
      try {
        // The tileset is loaded as the resource "/" + name; a failure is only printed and loading
        // continues.
        tileImage = Image.createImage(new StringBuffer().append("/").append(name).toString());
        tilesetColumns = tileImage.getWidth() / tileWidth;
        tilesetRows = tileImage.getHeight() / tileHeight;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    if (tileCache == null) {
      // The cache holds ceil(view / tile) + 1 tiles per axis; for example, a 240-pixel view with
      // 16-pixel tiles gives 16 tiles, or 256 pixels, covering the partial tile of an unaligned
      // scroll.
      tileCache = Image.createImage(((Game.viewWidth + tileWidth - 1) / tileWidth + 1) * tileWidth,
          ((Game.viewHeight + tileHeight - 1) / tileHeight + 1) * tileHeight);
      cacheGraphics = tileCache.getGraphics();
    }
    cacheWidth = tileCache.getWidth();
    cacheHeight = tileCache.getHeight();
  }

  // selects the palette of the tile frames and builds them in it
  void setPalette(int palette) {
    if (animator == null) return;

    animator.setPalette(palette);
    // Old frames are cleared before they are rebuilt in the new palette.
    animator.clearFrames(-1, -1, -1);
    animator.buildFrames(palette, -1, -1);
  }

  // blits the map from the wrap-around tile cache to the passed screen coordinates
  void drawTiles(Graphics g, int x, int y) {
    int screenX = x + Game.instance.letterboxX;
    int screenY = y + Game.instance.letterboxY;
    int startX = scrollX;
    int startY = scrollY;
    int destX = screenX;
    int destY = screenY;
    // For example, with cacheWidth 256 and viewWidth 240, scrollX 10 gives srcX 10 and spanX 250
    // (one piece). scrollX 100 gives srcX 100 and spanX 84, so the view wraps: 156 pixels are
    // drawn from x 100 and 84 pixels from x 0.
    int srcX = startX % (cacheWidth);
    int srcY = startY % cacheHeight;
    int spanX = (startX + Game.viewWidth) % (cacheWidth);
    int spanY = (startY + Game.viewHeight) % (cacheHeight);
    if (spanX > srcX) {
      if (spanY > srcY) {
        drawTileRegion(g, srcX, srcY, Game.viewWidth, Game.viewHeight, destX, destY);
      } else {
        drawTileRegion(g, srcX, srcY, Game.viewWidth, Game.viewHeight - spanY, destX, destY);
        drawTileRegion(g, srcX, 0, Game.viewWidth, spanY, destX, destY + Game.viewHeight - spanY);
      }
    } else if (spanY > srcY) {
      drawTileRegion(g, srcX, srcY, Game.viewWidth - spanX, Game.viewHeight, destX, destY);
      drawTileRegion(g, 0, srcY, spanX, Game.viewHeight, destX + Game.viewWidth - spanX, destY);
    } else {
      drawTileRegion(g, srcX, srcY, Game.viewWidth - spanX, Game.viewHeight - spanY, destX, destY);
      drawTileRegion(g, srcX, 0, Game.viewWidth - spanX, spanY, destX, destY + Game.viewHeight - spanY);
      drawTileRegion(g, 0, srcY, spanX, Game.viewHeight - spanY, destX + Game.viewWidth - spanX, destY);
      drawTileRegion(g, 0, 0, spanX, spanY, destX + Game.viewWidth - spanX, destY + Game.viewHeight - spanY);
    }
  }

  void drawTileRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
    // The whole cache is drawn, offset so that srcX/srcY lands on destX/destY; the clip cuts it to
    // the region, and the full-screen clip is then restored.
    g.setClip(destX, destY, width, height);
    // The clip limits drawing to the destination region.
    g.drawImage(tileCache, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
  }

  // renders the tiles of the given column and row range into the wrap-around tile cache
  void fillCache(int scrollStartX, int scrollStartY, int colSpan, int rowSpan) {
    // colSpan and rowSpan are inclusive end indices. Cells outside the map are painted black, and
    // in-map cells are filled with a fixed color before the tile is drawn over them.
    int startX = (scrollStartX * (tileWidth)) % cacheWidth;
    int startY = (scrollStartY * (tileHeight)) % cacheHeight;
    int currentX = startX;
    int currentY = startY;
    int tileIndex = columns * scrollStartY + scrollStartX;
    for (int iy = scrollStartY; iy <= rowSpan; iy++) {

      for (int ix = scrollStartX; ix <= colSpan; ix++) {
        if (ix >= 0 && ix < columns && iy >= 0 && iy < rows) {
          cacheGraphics.setColor(0xD800D8);
          cacheGraphics.fillRect(currentX, currentY, tileWidth, tileHeight);
          // Cell layout: bits 0-9 hold the tile index, bits 10-13 a palette color index, and bits
          // 14-15 the flip. For example, 0x4805 gives tile 5, color 2 and flip 1.
          int tileIndexMasked = cells[tileIndex] & 0x03FF;

          // 1023 marks an empty cell; paused maps are drawn with palette colors only
          if (paused || tileIndexMasked == 1023) {
            if (tileIndexMasked != 1023) {
              int colorIndex = cells[tileIndex] >> 10 & 0x000F;
              cacheGraphics.setColor(palette[colorIndex]);
              cacheGraphics.fillRect(currentX, currentY, tileWidth, tileHeight);
            }
          } else {
            int flip = cells[tileIndex] >> 14 & 0x0003;

            if (animator != null) {
              animator.drawImage(cacheGraphics, tileIndexMasked, currentX, currentY, flip, false);
            } else if (tileImage != null) {
              // For example, with 8 tileset columns and 16-pixel tiles, tile 19 is taken from (48,
              // 32).
              int tilesetMapX = tileIndexMasked % tilesetColumns;
              tilesetMapX *= tileWidth;

              int tilesetMapY = tileIndexMasked / tilesetColumns;
              tilesetMapY *= tileHeight;

              // Flip bit 0 alone mirrors, bit 1 alone mirrors and rotates 180, and both bits
              // rotate 180.
              int xformCode = 0;
              if ((flip & 0x0001) != 0) {
                if ((flip & 0x0002) != 0) {
                  xformCode = Sprite.TRANS_ROT180;
                } else {
                  xformCode = Sprite.TRANS_MIRROR;
                }
              } else if ((flip & 0x0002) != 0) {
                xformCode = Sprite.TRANS_MIRROR_ROT180;
              }
              GameUtil.drawRegion(cacheGraphics, tileImage, tilesetMapX, tilesetMapY, tileWidth, tileHeight, xformCode, currentX, currentY, 0);
            }
          }
        } else {
          cacheGraphics.setColor(0);
          cacheGraphics.fillRect(currentX, currentY, tileWidth, tileHeight);
        }
        currentX += tileWidth;
        if (currentX >= cacheWidth) {
          currentX -= cacheWidth;
        }
        tileIndex++;
      }
      // The inner loop advanced the index by colSpan - scrollStartX + 1, so the net step is one
      // full map row. For example, with 40 columns and cells 5 to 10: +6 -1 +34 = 40, back at
      // column 5 of the next row.
      tileIndex--;
      tileIndex += columns - (colSpan - scrollStartX);
      currentX = startX;
      currentY += tileHeight;
      if (currentY >= cacheHeight) {
        currentY -= cacheHeight;
      }
    }
  }

  void scrollTo(int scrollX, int scrollY) {
    this.scrollX = scrollX;
    this.scrollY = scrollY;
    // Inclusive ranges give ceil(view / tile) + 1 tiles, matching the cache. For example, scrollX
    // 100 with 16-pixel tiles and a 240-pixel view covers columns 6 to 21.
    int tileCacheStartX = scrollX / tileWidth;
    int tileCacheEndX = tileCacheStartX + (Game.viewWidth + tileWidth - 1) / tileWidth;
    int tileCacheStartY = scrollY / tileHeight;
    int tileCacheEndY = tileCacheStartY + (Game.viewHeight + tileHeight - 1) / tileHeight;

    if (needsRedraw) {
      cacheGraphics.setColor(0);
      cacheGraphics.fillRect(0, 0, tileCache.getWidth(), tileCache.getHeight());
      fillCache(tileCacheStartX, tileCacheStartY, tileCacheEndX, tileCacheEndY);
      firstCol = tileCacheStartX;
      firstRow = tileCacheStartY;
      lastCol = tileCacheEndX;
      lastRow = tileCacheEndY;
      needsRedraw = false;
    }
    int y1;
    int y2;
    // Moving right fills from lastCol + 1 to the new end; moving left fills from the new start to
    // firstCol - 1. After a full redraw these ranges already match and nothing is filled.
    if (firstCol != tileCacheStartX || lastCol != tileCacheEndX) {
      int drawRows1;
      int drawRows2;
      if (firstCol < tileCacheStartX) {
        drawRows1 = lastCol + 1;
        drawRows2 = tileCacheEndX;
      } else {
        drawRows1 = tileCacheStartX;
        drawRows2 = firstCol - 1;
      }
      fillCache(drawRows1, tileCacheStartY, drawRows2, tileCacheEndY);
      firstCol = tileCacheStartX;
      lastCol = tileCacheEndX;
    }
    // Rows are filled across the column range just updated above, so corner tiles exposed by a
    // diagonal move are included.
    if (firstRow != tileCacheStartY || lastRow != tileCacheEndY) {
      if (firstRow < tileCacheStartY) {
        y1 = lastRow + 1;
        y2 = tileCacheEndY;
      } else {
        y1 = tileCacheStartY;
        y2 = firstRow - 1;
      }
      fillCache(tileCacheStartX, y1, tileCacheEndX, y2);
      firstRow = tileCacheStartY;
      lastRow = tileCacheEndY;
    }
  }

  void release() {
    super.release();
    // Dropping the static cache makes the next loadMap create a new one sized for its tiles.
    tileCache = null;
    cacheGraphics = null;
  }
}
