/**
 * Counts ticks toward a limit: after restart(3), tick returns true on its third call, and reset
 * also zeroes the limit, so isDone is then true.
 */
class Counter
{
  public int count;
  public int limit;

  public void restart(int limit)
  {
    this.count = 0;
    this.limit = limit;
  }

  public boolean tick()
  {
    this.count += 1;
    return this.count >= this.limit;
  }

  public boolean isDone() {
    return this.count >= this.limit;
  }

  public void reset() {
    this.count = 0;
    this.limit = 0;
  }
}
