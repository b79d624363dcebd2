/**
 * Integer maths: angles are in degrees and sin/cos return 256 for 1.0. Headings follow the
 * game's convention, sin for x and cos for y, so heading 0 points down the screen.
 */
class BitUtil
{
  static int abs(int v)
  {
    return v < 0 ? -v : v;
  }

  static int sqrt(int v)
  {
    return v <= 0 ? 0 : (int) Math.sqrt(v);
  }

  static int sin(int deg)
  {
    double r = Math.sin(Math.toRadians(deg)) * 256;
    return (int) (r < 0 ? r - 0.5 : r + 0.5);
  }

  static int cos(int deg)
  {
    return sin(deg + 90);
  }

  /**
   * For the offset (dx, dy) of a point from an origin, returns the heading from that point back
   * to the origin, less 90 degrees (the caller adds the 90 back).
   */
  static int angle(int dy, int dx)
  {
    int best = 0;
    long bestDot = Long.MIN_VALUE;
    for (int d = 0; d < 360; d++)
    {
      long dot = -(long) dx * sin(d) - (long) dy * cos(d);
      if (dot > bestDot)
      {
        bestDot = dot;
        best = d;
      }
    }
    return best - 90;
  }

  /**
   * Ground point (x, y) at height z, in 4-bit fixed point, to a pixel position on the map; a
   * negative z lifts the point up the screen.
   */
  static int[] project(int x, int y, int z)
  {
    return new int[] { x >> 4, (y + z) >> 4 };
  }

  /**
   * The shift that turns pixels into tiles of this size (16 gives 4).
   */
  static int shiftOf(int size)
  {
    int key = 0;
    while ((1 << key) < size)
      key++;
    return key;
  }
}
