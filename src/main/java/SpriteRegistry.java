/**
 * Fixed table of 255 Actor slots with static passes over them. Each pass visits slots in index
 * order, skips empty ones, and calls loadData, update or queueDraw with the slot index. addSlot
 * takes the lowest empty slot and returns -1 when all are full; removeSlot nulls the given index.
 */
public class SpriteRegistry
{
    static Actor[] slots;

    static
    {
        slots = new Actor[255];
    }

    public SpriteRegistry()
    {
    }

    public static void clearSlots()
    {
        for(int i = 0; i < 255; ++i)
        {
            slots[i] = null;
        }
    }

    public static void stepAll()
    {
        for(int i = 0; i < 255; ++i)
        {
            if(slots[i] == null)
                continue;

            slots[i].loadData();
        }
    }

    public static void flushAll()
    {
        for(int i = 0; i < 255; ++i)
        {
            if(slots[i] == null)
                continue;

            slots[i].update();
        }
    }

    public static void updateAll()
    {
        for(int i = 0; i < 255; ++i)
        {
            if(slots[i] == null)
                continue;

            slots[i].queueDraw(i);
        }
    }

    public static void removeSlot(int slot)
    {
        slots[slot] = null;
    }

    public static int addSlot(Actor actor)
    {
        for(int i = 0; i < 255; ++i)
        {
            if(slots[i] != null)
                continue;

            slots[i] = actor;
            return i;
        }

        return -1;
    }
}
