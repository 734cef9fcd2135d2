/*
 * Builds a flat w-by-h rectangle in LookupBase's model fields. Vertex 0 is a movable anchor, and
 * vertices 1 to 4 are the corners, joined as the triangles 1-2-3 and 3-4-1 with per-corner texture
 * coordinates. The face and texture tables are static and shared, while each instance gets its own
 * vertex arrays; coordinates are bytes, so halves must stay within -128..127.
 */
package unnamed;

public class RectShape extends LookupBase {
    public static final short[] facesA = {1, 3};
    public static final short[] facesB = {2, 4};
    public static final short[] facesC = {3, 1};
    public static final short[] uvIndexA = {0, 2};
    public static final short[] uvIndexB = {1, 3};
    public static final short[] uvIndexC = {2, 0};
    public static final byte[] cornerU = {0, 0, -1, -1};
    public static final byte[] cornerV = {0, -1, -1, 0};


    public RectShape(int w, int h) {
        super.sizeX = w;
        super.sizeY = h;
        super.sizeZ = 0;
        super.vertexX = new byte[]{0, (byte) (-w / 2), (byte) (-w / 2), (byte) (w / 2), (byte) (w / 2)};
        super.vertexY = new byte[]{0, (byte) (h / 2), (byte) (-h / 2), (byte) (-h / 2), (byte) (h / 2)};
        super.vertexZ = new byte[5];
        super.faceVertexA = facesA;
        super.faceVertexB = facesB;
        super.faceVertexC = facesC;
        super.faceUvA = uvIndexA;
        super.faceUvB = uvIndexB;
        super.faceUvC = uvIndexC;
        super.texU = cornerU;
        super.texV = cornerV;
    }

    /**
     * Bit 1 or 2 moves the anchor to the left or right edge, and bit 4 or 8 to the top or bottom
     * edge. The lower bit wins, and no bit leaves it centred.
     */
    public void setFacing(int facing) {
        if ((facing & 1) != 0) {
            super.vertexX[0] = super.vertexX[1];
        } else if ((facing & 2) != 0) {
            super.vertexX[0] = super.vertexX[3];
        } else {
            super.vertexX[0] = 0;
        }

        if ((facing & 4) != 0) {
            super.vertexY[0] = super.vertexY[1];
        } else if ((facing & 8) != 0) {
            super.vertexY[0] = super.vertexY[2];
        } else {
            super.vertexY[0] = 0;
        }

    }
}
