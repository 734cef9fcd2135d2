package unnamed;

/**
 * The keys held down: GameApp sets them from key events and hands each update a copy.
 */
public class KeyState
{
    public boolean left;
    public boolean right;
    public boolean up;
    public boolean down;
    public boolean fire;
    public boolean softLeft;
    public boolean softRight;

    public void copyFrom(KeyState other)
    {
        left = other.left;
        right = other.right;
        up = other.up;
        down = other.down;
        fire = other.fire;
        softLeft = other.softLeft;
        softRight = other.softRight;
    }

    public void reset()
    {
        left = right = up = down = fire = softLeft = softRight = false;
    }
}
