package unnamed;

/**
 * One slice of road in RoadRenderer's ring: its world position and widths, its colours and
 * flags, and the screen coordinates render projects it to.
 */
public class Segment
{
    public int worldX, worldY, worldZ;
    public int roadWidth, leftSpan, rightSpan, leftShoulderWidth, rightShoulderWidth;
    public int colorLeft, colorRoad, colorShadow, colorEdge, colorRight;
    public int flags;
    public int centerX, leftRoadY, rightRoadY, leftOuterY, rightOuterY, leftShoulderX, rightShoulderX;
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
        leftShoulderWidth = lerp(a.leftShoulderWidth, b.leftShoulderWidth, t);
        rightShoulderWidth = lerp(a.rightShoulderWidth, b.rightShoulderWidth, t);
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
