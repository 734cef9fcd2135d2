package unnamed;

/**
 * A triangle mesh as Mesh3D draws it. Face vertex indices may be stored negated, and texture
 * coordinates are read as unsigned bytes. Without a palette every face takes Mesh3D.fillColor.
 */
public class LookupBase
{
    public byte[] vertexX;
    public byte[] vertexY;
    public byte[] vertexZ;
    public short[] faceVertexA;
    public short[] faceVertexB;
    public short[] faceVertexC;
    public short[] faceUvA;
    public short[] faceUvB;
    public short[] faceUvC;
    public byte[] texU;
    public byte[] texV;
    public int sizeX;
    public int sizeY;
    public int sizeZ;
    public int[] palette;
    public byte[] faceColorIndex;
}
