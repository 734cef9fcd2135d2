/*
 * Draws a triangle mesh taken from a model. projectVertices scales each vertex, rotates it with a
 * fixed-point matrix, offsets it and applies a perspective divide into the screen and depth
 * arrays. computeFaceVisibility then culls faces by the winding of their screen triangle and packs
 * each kept face's average depth and index into a key. sortKeys orders the keys, and the draw
 * loops paint faces from the last key back to the first, either flat-filled with outlines or
 * texture-mapped. Projection must come before every draw, since every draw method reads the arrays
 * it fills; the image renders shift those arrays so the mesh starts at the image origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mesh3D
{
  /**
   * Source geometry: byte vertex coordinates, three vertex index arrays per face, and optional
   * palette, colour index and texture coordinate tables.
   */
  public LookupBase model;

  /**
   * Projected screen position of each vertex, written by projectVertices and shifted to
   * image-relative values by createBackBuffer; every draw method reads them.
   */
  public int[] screenX;
  public int[] screenY;
  /**
   * Camera-space depth of each vertex after cameraDistance is subtracted, averaged per face to
   * build the sort keys.
   */
  public int[] vertexDepth;
  public int faceCount;
  public int vertexCount;
  public int fillColor = -1;
  public int lineColor;
  public int unusedIndex = -1;
  public GameCanvas canvas;
  /**
   * Size factor where 128 leaves the model unchanged, since every use multiplies and shifts right
   * by 7; 256 doubles it.
   */
  public int scale;
  public int scaledSizeX;
  public int scaledSizeY;
  public int scaledSizeZ;
  /**
   * Subtracted from the rotated coordinates before the perspective divide, so they move the mesh
   * in camera space rather than in pixels.
   */
  public int offsetX;
  public int offsetY;
  public int cameraDistance = 1044480;
  public int yaw;
  public int pitch;
  public int unusedValue;
  /**
   * Start index for the backward scan in findNeighborFace; it must be set before that scan runs.
   */
  public short lastFaceIndex;
  /**
   * Number of leading sortKeys entries filled by the last computeFaceVisibility call.
   */
  public int visibleFaceCount;
  /**
   * Packed depth-and-face keys, sorted ascending; the face index must stay below 65536 so the
   * low-16-bit mask in the draw loops recovers it.
   */
  public long[] sortKeys;
  /**
   * Neighbour face across the edges A-B, B-C and C-A of each face, or faceCount when there is
   * none; used as an index into faceVisible. Null until the first drawFaces after setMesh.
   */
  public short[] edgeNeighborA;
  public short[] edgeNeighborB;
  public short[] edgeNeighborC;
  /**
   * One entry per face plus a final slot that is never written and so stays false, which makes an
   * edge without a neighbour count as bordering a hidden face.
   */
  public boolean[] faceVisible;
  /**
   * Shared by all meshes; drawFaces advances both on each call, wrapping polygonFrameCounter
   * through 0..255 and sortFrameCounter through 0..15.
   */
  public static int polygonFrameCounter;
  public static int sortFrameCounter;
  /**
   * Rows of the rotation matrix in fixed point where 4096 is 1.0: projectVertices takes rx from
   * the X row's a, b and c entries, ry from the Y row and rz from the Z row. The d entries are
   * turned along with the others by the rotate methods.
   */
  public int rotXa;
  public int rotXb;
  public int rotXc;
  public int rotXd;
  public int rotYa;
  public int rotYb;
  public int rotYc;
  public int rotYd;
  public int rotZa;
  public int rotZb;
  public int rotZc;
  public int rotZd;

  /**
   * GameCanvas.instance is read here, so it must exist before any mesh is built.
   */
  public Mesh3D(LookupBase mesh, int scale)
  {
    this.scale = scale;
    this.canvas = GameCanvas.instance;
    setMesh(mesh);
  }

  public void setMesh(LookupBase mesh) {
    this.model = mesh;
    this.faceCount = mesh.faceVertexA.length;
    this.vertexCount = mesh.vertexX.length;
    this.screenX = new int[this.vertexCount];
    this.screenY = new int[this.vertexCount];
    this.vertexDepth = new int[this.vertexCount];
    // Example: sizeX 50 with scale 256 gives 50*256>>7 = 100.
    this.scaledSizeX = (mesh.sizeX * this.scale >> 7);
    this.scaledSizeY = (mesh.sizeY * this.scale >> 7);
    this.scaledSizeZ = (mesh.sizeZ * this.scale >> 7);
    // The per-face arrays are sized for the old mesh; the next draw builds them anew.
    this.faceVisible = null;
    this.edgeNeighborA = null;
    resetRotation();
  }

  /**
   * Example with the identity rotation, scale 128, zero offsets, vertex x 64 and a resulting depth
   * of -1024: x stays 64, (64<<6)/-1024 is -4, so screenX lands 4 pixels left of centerX. The
   * depth must never come out as zero here, or the integer division throws.
   */
  public void projectVertices(int width, int height) {
    int centerX = width >> 1;
    int centerY = height >> 1;
    int xa = this.rotXa;
    int xb = this.rotXb;
    int xc = this.rotXc;
    int ya = this.rotYa;
    int yb = this.rotYb;
    int yc = this.rotYc;
    int za = this.rotZa;
    int zb = this.rotZb;
    int zc = this.rotZc;
    for (int v = this.vertexCount - 1; v >= 0; v--) {
      byte rawX = this.model.vertexX[v];
      byte rawY = this.model.vertexY[v];
      byte rawZ = this.model.vertexZ[v];
      int x = rawX * this.scale >> 7;
      int y = rawY * this.scale >> 7;
      int z = rawZ * this.scale >> 7;
      // Each row product carries the matrix's 4096 scale, which the shift by 12 removes.
      int rx = x * xa + y * xb + z * xc >> 12;
      int ry = x * ya + y * yb + z * yc >> 12;
      int rz = x * za + y * zb + z * zc >> 12;
      rx -= this.offsetX;
      ry -= this.offsetY;
      rz -= this.cameraDistance;
      this.vertexDepth[v] = rz;
      // perspective divide, screen Y grows downwards
      this.screenX[v] = ((rx << 6) / rz + centerX);
      this.screenY[v] = ((-ry << 6) / rz + centerY);
    }
  }

  public void computeEdgeNeighbors() {
    this.edgeNeighborA = new short[this.faceCount];
    this.edgeNeighborB = new short[this.faceCount];
    this.edgeNeighborC = new short[this.faceCount];
    // findNeighborFace reads this as the start of its scan, so it has to be set before the loop
    // below.
    this.lastFaceIndex = (short)(this.faceCount - 1);
    // Every face is compared against every other, so the cost grows with the square of the face
    // count; drawFaces runs this once per mesh.
    for (int face = 0; face < this.faceCount; face++) {
      this.edgeNeighborA[face] = findNeighborFace(face, this.model.faceVertexA[face], this.model.faceVertexB[face]);

      this.edgeNeighborB[face] = findNeighborFace(face, this.model.faceVertexB[face], this.model.faceVertexC[face]);

      this.edgeNeighborC[face] = findNeighborFace(face, this.model.faceVertexC[face], this.model.faceVertexA[face]);
    }
  }

  // Returns the other face sharing the given edge, or faceCount if there is none
  public short findNeighborFace(int face, int vertexA, int vertexB)
  {
    // Face arrays may hold negated vertex indices; matching and every lookup in this class use the
    // absolute value.
    if (vertexA < 0) {
      vertexA = -vertexA;
    }
    if (vertexB < 0) {
      vertexB = -vertexB;
    }
    // Scanning downward means that when more than two faces share an edge, the one with the
    // highest index is returned.
    for (short other = this.lastFaceIndex; other >= 0; other--) {
      if (other != face) {
        int va = this.model.faceVertexA[other];
        int vb = this.model.faceVertexB[other];
        int vc = this.model.faceVertexC[other];
        if (va < 0) {
          va = -va;
        }
        if (vb < 0) {
          vb = -vb;
        }
        if (vc < 0) {
          vc = -vc;
        }
        // Both vertices only need to appear somewhere in the other face, so an edge shared with
        // opposite winding still matches.
        if (((vertexA == va) || (vertexA == vb) || (vertexA == vc)) && ((vertexB == va) || (vertexB == vb) || (vertexB == vc)))
          return other;
      }
    }
    // This sentinel indexes the spare last slot of faceVisible.
    return (short)this.faceCount;
  }

  /**
   * Must run after projectVertices, since it reads the screen positions and depths.
   */
  public void computeFaceVisibility() {
    if (this.faceVisible == null) {
      // The extra slot holds the neighbour sentinel. Both arrays are allocated only on the first
      // call for each mesh.
      this.faceVisible = new boolean[this.faceCount + 1];
      this.sortKeys = new long[this.faceCount];
    }
    this.visibleFaceCount = 0;
    for (int face = 0; face < this.faceCount; face++) {
      int va = this.model.faceVertexA[face];
      if (va < 0) {
        va = -va;
      }
      int vb = this.model.faceVertexB[face];
      if (vb < 0) {
        vb = -vb;
      }
      int vc = this.model.faceVertexC[face];
      if (vc < 0) {
        vc = -vc;
      }
      // Cross product of the screen edges from B to A and from B to C. Example: A(0,0), B(10,0),
      // C(10,10) gives (0-10)*(10-0) - 0*0 = -100, so the face is hidden; the same points in
      // reverse order give +100 and the face is kept.
      int cross = (this.screenX[va] - this.screenX[vb]) * (this.screenY[vc] - this.screenY[vb]) - (this.screenY[va] - this.screenY[vb]) * (this.screenX[vc] - this.screenX[vb]);

      // Zero area counts as facing, so edge-on triangles are kept.
      if (cross >= 0) {
        this.faceVisible[face] = true;
        // Integer division truncates toward zero: depths -10, -10 and -11 sum to -31 and give -10.
        long depth = (this.vertexDepth[va] + this.vertexDepth[vb] + this.vertexDepth[vc]) / 3;
        // average depth in the upper bits, face index in the lower 16 bits
        this.sortKeys[(this.visibleFaceCount++)] = (depth << 16 | face);
      } else {
        this.faceVisible[face] = false;
      }
    }
  }

  public void render(Graphics g) {
    // Centres the projection on half the clip width and height.
    projectVertices(g.getClipWidth(), g.getClipHeight());
    drawFaces(g);
  }

  /**
   * A zero centre works because createBackBuffer then shifts every vertex to start at zero;
   * screenX and screenY stay image-relative until the next projection.
   */
  public Sprite renderToImage()
  {
    projectVertices(0, 0);
    Image image = createBackBuffer();
    drawFaces(image.getGraphics());
    return new Sprite(image, this);
  }

  /**
   * Same as renderToImage, but fills each face through Rasterizer.drawShadedTriangle with the
   * given texture.
   */
  public Sprite renderTexturedToImage(short[] texture) {
    projectVertices(0, 0);
    Image image = createBackBuffer();
    drawTexturedFaces(image.getGraphics(), texture);
    return new Sprite(image, this);
  }

  // Moves the projected vertices to the origin and creates an image just large enough to hold them
  private Image createBackBuffer() {
    // Example: x values from -5 to 7 are shifted by +5 to 0..12, and the image is 7-(-5)+1 = 13
    // pixels wide.
    int maxX = -Integer.MAX_VALUE;
    int minX = Integer.MAX_VALUE;
    int maxY = -Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    for (int v = this.vertexCount - 1; v >= 0; v--) {
      if (this.screenX[v] < minX) {
        minX = this.screenX[v];
      }
      if (this.screenX[v] > maxX) {
        maxX = this.screenX[v];
      }
      if (this.screenY[v] < minY) {
        minY = this.screenY[v];
      }
      if (this.screenY[v] > maxY) {
        maxY = this.screenY[v];
      }
    }
    for (int v = this.vertexCount - 1; v >= 0; v--) {
      this.screenX[v] -= minX;
      this.screenY[v] -= minY;
    }
    return this.canvas.createBuffer(maxX - minX + 1, maxY - minY + 1, 0);
  }

  /**
   * Builds the neighbour tables on the first draw after setMesh, then culls, sorts and paints the
   * faces; the outline colour is set before the loop.
   */
  public void drawFaces(Graphics g) {
    if (this.edgeNeighborA == null) {
      computeEdgeNeighbors();
    }
    g.setColor(this.lineColor);
    computeFaceVisibility();
    sortKeys(this.sortKeys, this.visibleFaceCount);
    sortFrameCounter++;

    if (sortFrameCounter >= 16) {
      sortFrameCounter = 0;
    }
    polygonFrameCounter++;

    if (polygonFrameCounter > 255) {
      polygonFrameCounter = 0;
    }
    // Keys are ascending, so walking from the top draws the larger depth values first and lets
    // later faces paint over them.
    for (int i = this.visibleFaceCount - 1; i >= 0; i--) {
      // The low 16 bits of the key hold the face index.
      int face = (int)(this.sortKeys[i] & 0xFFFF);
      int va = this.model.faceVertexA[face];

      if (va < 0) {
        va = -va;
      }
      int vb = this.model.faceVertexB[face];
      if (vb < 0) {
        vb = -vb;
      }
      int vc = this.model.faceVertexC[face];
      if (vc < 0) {
        vc = -vc;
      }
      int x0 = this.screenX[va];
      int x1 = this.screenX[vb];
      int x2 = this.screenX[vc];
      int y0 = this.screenY[va];
      int y1 = this.screenY[vb];
      int y2 = this.screenY[vc];
      // With a palette, each face takes its own colour. Without one, every face is filled with
      // fillColor.
      if (this.model.palette != null)
        this.canvas.fillTriangle(g, x0, y0, x1, y1, x2, y2, this.model.palette[this.model.faceColorIndex[face]]);
      else {
        this.canvas.fillTriangle(g, x0, y0, x1, y1, x2, y2, this.fillColor);
      }
      // outline only the edges whose neighbouring face is hidden
      if (!this.faceVisible[this.edgeNeighborA[face]]) {
        g.drawLine(x0, y0, x1, y1);
      }
      if (!this.faceVisible[this.edgeNeighborB[face]]) {
        g.drawLine(x1, y1, x2, y2);
      }
      if (!this.faceVisible[this.edgeNeighborC[face]])
        g.drawLine(x2, y2, x0, y0);
    }
  }

  /**
   * Neither projects nor builds neighbour tables; projectVertices must already have run, as
   * renderTexturedToImage ensures.
   */
  public void drawTexturedFaces(Graphics g, short[] texture)
  {
    computeFaceVisibility();
    sortKeys(this.sortKeys, this.visibleFaceCount);
    for (int i = this.visibleFaceCount - 1; i >= 0; i--) {
      int face = (int)(this.sortKeys[i] & 0xFFFF);
      int va = this.model.faceVertexA[face];

      if (va < 0) {
        va = -va;
      }
      int vb = this.model.faceVertexB[face];
      if (vb < 0) {
        vb = -vb;
      }
      int vc = this.model.faceVertexC[face];
      if (vc < 0) {
        vc = -vc;
      }
      int x0 = this.screenX[va];
      int x1 = this.screenX[vb];
      int x2 = this.screenX[vc];
      int y0 = this.screenY[va];
      int y1 = this.screenY[vb];
      int y2 = this.screenY[vc];
      // Each corner has its own index into the shared texU and texV tables.
      short uv0 = this.model.faceUvA[face];
      short uv1 = this.model.faceUvB[face];
      short uv2 = this.model.faceUvC[face];
      byte[] texU = this.model.texU;
      byte[] texV = this.model.texV;
      // Masking reads the signed bytes as 0..255, and the shift by 14 turns them into fixed point:
      // a byte of -1 becomes 255, then 255<<14 = 4177920.
      int u0 = (texU[uv0] & 0xFF) << 14;
      int u1 = (texU[uv1] & 0xFF) << 14;
      int u2 = (texU[uv2] & 0xFF) << 14;
      int v0 = (texV[uv0] & 0xFF) << 14;
      int v1 = (texV[uv1] & 0xFF) << 14;
      int v2 = (texV[uv2] & 0xFF) << 14;
      Rasterizer.drawShadedTriangle(g, texture, x0, y0, x1, y1, x2, y2, u0, v0, u1, v1, u2, v2);
    }
  }

  /**
   * Projects centred on the middle of the target, then rasterises straight into the short pixel
   * array.
   */
  public void projectAndRenderTextured(short[] target, int width, int height, short[] texture)
  {
    projectVertices(width, height);
    drawTexturedAt(target, width, height, texture);
  }

  /**
   * Like drawTexturedFaces, but writes into a width by height short array through
   * Rasterizer.drawTexturedTriangle instead of a Graphics.
   */
  public void drawTexturedAt(short[] target, int width, int height, short[] texture)
  {
    computeFaceVisibility();
    sortKeys(this.sortKeys, this.visibleFaceCount);
    for (int i = this.visibleFaceCount - 1; i >= 0; i--) {
      int face = (int)(this.sortKeys[i] & 0xFFFF);
      int va = this.model.faceVertexA[face];

      if (va < 0) {
        va = -va;
      }
      int vb = this.model.faceVertexB[face];
      if (vb < 0) {
        vb = -vb;
      }
      int vc = this.model.faceVertexC[face];
      if (vc < 0) {
        vc = -vc;
      }
      int x0 = this.screenX[va];
      int x1 = this.screenX[vb];
      int x2 = this.screenX[vc];
      int y0 = this.screenY[va];
      int y1 = this.screenY[vb];
      int y2 = this.screenY[vc];
      short uv0 = this.model.faceUvA[face];
      short uv1 = this.model.faceUvB[face];
      short uv2 = this.model.faceUvC[face];
      byte[] texU = this.model.texU;
      byte[] texV = this.model.texV;
      int u0 = (texU[uv0] & 0xFF) << 14;
      int u1 = (texU[uv1] & 0xFF) << 14;
      int u2 = (texU[uv2] & 0xFF) << 14;
      int v0 = (texV[uv0] & 0xFF) << 14;
      int v1 = (texV[uv1] & 0xFF) << 14;
      int v2 = (texV[uv2] & 0xFF) << 14;
      Rasterizer.drawTexturedTriangle(target, width, height, texture, x0, y0, x1, y1, x2, y2, u0, v0, u1, v1, u2, v2);
    }
  }

  /**
   * Turns the X and Z rows of the current matrix by the angle, composing with earlier rotations
   * rather than setting an absolute one; pitch only records the last angle passed. The products
   * are widened to long so they cannot overflow before the shift by 12 restores the matrix scale.
   */
  public void rotatePitch(int angle)
  {
    this.pitch = angle;
    int cos = FixedMath.cosineRadians(angle);
    int sin = FixedMath.sineRadians(angle);
    int newXa = (int)(((long)this.rotXa * cos + this.rotZa * sin) >> 12);
    int newXb = (int)(((long)this.rotXb * cos + this.rotZb * sin) >> 12);
    int newXc = (int)(((long)this.rotXc * cos + this.rotZc * sin) >> 12);
    int newXd = (int)(((long)this.rotXd * cos + this.rotZd * sin) >> 12);
    int newZa = (int)(((long)this.rotZa * cos - this.rotXa * sin) >> 12);
    int newZb = (int)(((long)this.rotZb * cos - this.rotXb * sin) >> 12);
    int newZc = (int)(((long)this.rotZc * cos - this.rotXc * sin) >> 12);
    int newZd = (int)(((long)this.rotZd * cos - this.rotXd * sin) >> 12);
    // Every new value is computed before any field is written, because each formula reads the old
    // X and Z rows.
    this.rotXd = newXd;
    this.rotXa = newXa;
    this.rotXb = newXb;
    this.rotXc = newXc;
    this.rotZd = newZd;
    this.rotZa = newZa;
    this.rotZb = newZb;
    this.rotZc = newZc;
  }

  /**
   * Same composition as rotatePitch, applied to the Y and Z rows.
   */
  public void rotateYaw(int angle)
  {
    this.yaw = angle;
    int cos = FixedMath.cosineRadians(angle);
    int sin = FixedMath.sineRadians(angle);
    int newYa = (int)(((long)this.rotYa * cos + this.rotZa * sin) >> 12);
    int newYb = (int)(((long)this.rotYb * cos + this.rotZb * sin) >> 12);
    int newYc = (int)(((long)this.rotYc * cos + this.rotZc * sin) >> 12);
    int newYd = (int)(((long)this.rotYd * cos + this.rotZd * sin) >> 12);
    int newZa = (int)(((long)this.rotZa * cos - this.rotYa * sin) >> 12);
    int newZb = (int)(((long)this.rotZb * cos - this.rotYb * sin) >> 12);
    int newZc = (int)(((long)this.rotZc * cos - this.rotYc * sin) >> 12);
    int newZd = (int)(((long)this.rotZd * cos - this.rotYd * sin) >> 12);
    this.rotYd = newYd;
    this.rotYa = newYa;
    this.rotYb = newYb;
    this.rotYc = newYc;
    this.rotZd = newZd;
    this.rotZa = newZa;
    this.rotZb = newZb;
    this.rotZc = newZc;
  }

  /**
   * Identity matrix: with 4096 as 1.0, a vertex x of 50 gives 50*4096>>12 = 50.
   */
  public void resetRotation()
  {
    this.rotXd = 0;
    this.rotXa = 4096;
    this.rotXb = 0;
    this.rotXc = 0;
    this.rotYd = 0;
    this.rotYa = 0;
    this.rotYb = 4096;
    this.rotYc = 0;
    this.rotZd = 0;
    this.rotZa = 0;
    this.rotZb = 0;
    this.rotZc = 4096;
  }

  // Median-of-three quicksort that leaves ranges of up to five elements for the insertion sort
  public void quickSortKeys(long[] keys, int low, int high) {
    // After these swaps keys[low] <= keys[middle] <= keys[high]; the median then moves to high-1
    // as the pivot, so keys[low] and the pivot slot bound the scans below.
    if (high - low > 4) {
      int middle = (high + low) / 2;
      if (keys[low] > keys[middle]) {
        swapKeys(keys, low, middle);
      }
      if (keys[low] > keys[high]) {
        swapKeys(keys, low, high);
      }
      if (keys[middle] > keys[high]) {
        swapKeys(keys, middle, high);
      }
      int right = high - 1;
      swapKeys(keys, middle, right);
      int left = low;
      long pivot = keys[right];
      while (true) {
        // left stops at the first key not below the pivot, right at the first key not above it; at
        // worst they stop at the pivot slot and at keys[low].
        left++; if (keys[left] < pivot)
          continue;
        do
        {
          right--; } while (keys[right] > pivot);
        if (right < left) {
          break;
        }
        swapKeys(keys, left, right);
      }

      // Puts the pivot between the two partitions before recursing on each side.
      swapKeys(keys, left, high - 1);
      quickSortKeys(keys, low, right);
      quickSortKeys(keys, left + 1, high);
    }
  }

  public void swapKeys(long[] keys, int first, int second) {
    long tmp = keys[first];
    keys[first] = keys[second];
    keys[second] = tmp;
  }

  /**
   * Shifts larger keys right one step at a time; after the quicksort pass each key lies within its
   * unsorted range of up to five, so this pass stays short.
   */
  public void insertionSortKeys(long[] keys, int low, int high) {
    for (int i = low + 1; i <= high; i++) {
      long key = keys[i];
      int j = i;
      while ((j > low) && (keys[(j - 1)] > key)) {
        keys[j] = keys[(j - 1)];
        j--;
      }
      keys[j] = key;
    }
  }

  /**
   * With an empty or single-entry list, both passes do nothing.
   */
  public void sortKeys(long[] keys, int count) {
    quickSortKeys(keys, 0, count - 1);
    insertionSortKeys(keys, 0, count - 1);
  }
}
