/*
 * Parses a tile map from a byte buffer at a given offset into tile size, grid size and a flat
 * array of cells, and then answers per-cell lookups. load must run before getTile, because it sets
 * the sizes and cells that getTile reads.
 */
import javax.microedition.lcdui.Image;

/**
 * TileMap - base class for tile maps loaded from a byte buffer: tile dimensions, layout cells and optional animation data.
 */
public abstract class TileMap 
{
  String name = "";

  int flags;

  int columns;

  int rows;

  short[] cells;

  Image tileImage;

  int tileWidth;

  int tileHeight;

  int frameCount;

  int pixelWidth;

  int pixelHeight;

  int tilesetColumns;

  int tilesetRows;

  boolean hasAnimation;

  int scrollX;

  int scrollY;

  boolean needsRedraw;

  boolean paused;

  AnimationData animator;

  int[] palette = {0, 16711680, 65280, 255, 16776960, 65535, 16777215, 16765136, 13696976, 13684991, 16777168, 16765183,
      13697023};

  int tileShift;

  void load(byte[] data, int offset) {
    try {
      animator = null;
      tileImage = null;
      name = "";
      // Starts as true, and only the zero-byte named form clears it, so an unnamed map is always
      // followed by animation data.
      this.hasAnimation = true;
      System.gc();
      ByteReader reader = new ByteReader();
      reader.setPosition(offset);
      // A leading zero byte means a named map without animation data
      int tw = reader.readByte(data) & 0xff;
      if (tw == 0) {
        int nlen = reader.readByte(data) & 0xff;
        byte[] nbytes = new byte[nlen];
        System.arraycopy(data, reader.getPosition(), nbytes, 0, nlen);
        reader.setPosition(reader.getPosition() + nlen);
        name = new String(nbytes);
        this.tileWidth = reader.readByte(data) & 0xff;
        this.hasAnimation = false;
      } else {
        this.tileWidth = tw;
      }
      this.tileHeight = reader.readByte(data) & 0xff;
      this.frameCount = reader.readByte(data) & 0xff;
      this.flags = reader.readByte(data) & 0xff;
      this.columns = reader.readShort(data) & 0xFFFF;
      this.rows = reader.readShort(data) & 0xFFFF;
      // For example, 40 columns of 16-pixel tiles give a pixelWidth of 640.
      this.pixelWidth = this.columns * this.tileWidth;
      this.pixelHeight = this.rows * this.tileHeight;
      // There is one short per cell, stored row by row, matching the col + row * columns index in
      // getTile.
      this.cells = new short[this.columns * this.rows];
      for (int i = 0; i < this.cells.length; i++) {
        this.cells[i] = (short)(reader.readShort(data) & 0xFFFF);
      }
      if (this.hasAnimation) {
        this.animator = new AnimationData();
        this.animator.load(data, reader.getPosition());
      }
      this.tileShift = BitUtil.shiftOf(getTileWidth());

    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  int getTile(int col, int row) {
    // Coordinates outside the grid return -1, the same as an empty cell.
    if (col < 0 || col >= this.columns || row < 0 || row >= this.rows) return -1;
    int idx = col + row * this.columns;
    // Low 10 bits all set marks an empty cell
    if ((this.cells[idx] & 0x3FF) == 1023) return -1;
    // Bits 10 to 13 hold the result. For example, cell 0x0C05 gives (3077 >> 10) & 0xF = 3.
    return this.cells[idx] >> 10 & 0xF;
  }

  void markDirty() {
    this.needsRedraw = true;
  }

  void release() {
    this.animator = null;
    this.cells = null;
  }

  int getTileWidth()
  {
    return this.tileWidth;
  }
}
