package unnamed;

/**
 * One slice of road in RoadRenderer's ring: its world position, widths and shoulder heights, its
 * colours and flags, and the screen coordinates render projects it to.
 */
public class Segment
{
    public int worldX, worldY, worldZ;
    public int roadWidth, leftSpan, rightSpan, leftShoulderHeight, rightShoulderHeight;
    public int colorLeft, colorRoad, colorShadow, colorEdge, colorRight;
    public int flags;
    public int centerY, leftRoadX, rightRoadX, leftOuterX, rightOuterX, leftShoulderY, rightShoulderY;
    public int clipY, depth;

    /**
     * Sets this to the slice at depth z on the straight line from a to b; colours and flags are
     * taken from a.
     */
    public void interpolate(Segment a, Segment b, int z)
    {
        int t = (int)(((long)(z - a.worldZ) << 12) / (b.worldZ - a.worldZ));
        worldX = lerp(a.worldX, b.worldX, t);
        worldY = lerp(a.worldY, b.worldY, t);
        worldZ = z;
        roadWidth = lerp(a.roadWidth, b.roadWidth, t);
        leftSpan = lerp(a.leftSpan, b.leftSpan, t);
        rightSpan = lerp(a.rightSpan, b.rightSpan, t);
        leftShoulderHeight = lerp(a.leftShoulderHeight, b.leftShoulderHeight, t);
        rightShoulderHeight = lerp(a.rightShoulderHeight, b.rightShoulderHeight, t);
        colorLeft = a.colorLeft;
        colorRoad = a.colorRoad;
        colorShadow = a.colorShadow;
        colorEdge = a.colorEdge;
        colorRight = a.colorRight;
        flags = a.flags;
    }

    /** The value a fraction t of the way from a to b, t having 12 fractional bits. */
    private static int lerp(int a, int b, int t)
    {
        return a + (int)((long)(b - a) * t >> 12);
    }
}
