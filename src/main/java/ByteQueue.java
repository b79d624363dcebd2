/**
 * Keeps a current value and a stack of bytes packed into one long: setting a value pushes
 * lastValue, setValue(-1) pops into currentValue, and every call zeroes Game.resetFlag.
 */
public class ByteQueue
{
    public static long queueBits;

    public static int mode = -1;
    public static int lastValue = -1;
    public static int currentValue = -1;

    public static final void setValue ( int value )
    {
        if ( value == -1 )
        {
            currentValue = popByte();
        }
        else
        {
            currentValue = value;
            pushByte( lastValue );
        }

        Game.resetFlag = 0;
    }

    private static final void pushByte ( int value )
    {
        // The newest byte sits lowest; a ninth push shifts the oldest out.
        queueBits = queueBits << 8 | ( value & 255 );
    }

    private static final int popByte ()
    {
        int ret = (int) ( queueBits & 255L );
        queueBits >>>= 8;
        return ret;
    }

}
