package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Road renderer with camera state and segment generation. */
public class RoadRenderer {
    /**
     * Half of 4096, the 1.0 scale of the 12-bit fixed-point values used here; render keeps
     * cameraLateral at least twice this above the road centreline.
     */
    private static final int HALF_SUBPIXEL = 2048;

    /**
     * Ring buffer of 100 reused segments: headIndex is the oldest live slot, tailIndex the next
     * slot to write, and segmentCount the live count.
     */
    public Segment[] segments;
    public int headIndex, tailIndex, segmentCount;
    public int cameraHeight, cameraLateral, cameraZ;
    public int steer, pitch, yaw, yawFixed;
    public int originX, originY, viewHeight, viewWidth;
    public Sprite[][] sprites;
    public Image tileImage;
    public int tileWidth, tileHeight, horizonOffset, skyColor, groundColor;
    public TableLookup[] layers;
    public SampledCurve heightCurve;
    public SampledCurve widthCurve;
    public SampledCurve leftEdgeCurve;
    public SampledCurve rightEdgeCurve;
    public SampledCurve lateralCurve;
    public SampledCurve leftShoulderCurve;
    public SampledCurve rightShoulderCurve;
    public Segment splitSegment = new Segment();
    public int[] segmentLengths;
    public int sectionCount;
    public int[] segmentStarts;
    public int[] layerColorIds;
    public int nextMarkerIndex;
    public int nextSpawnZ;
    public int penaltyTimer;
    public int baseScale;
    public int trackMode;
    /** Shoulder deceleration per second, set from RaceScreen.trackLengths. */
    public int zoneIndex;
    public boolean started;
    /**
     * Event queue of 8 slots indexed with "& 7", so its size must stay a power of two.
     */
    public int[] eventZ = new int[8];
    public int[] eventX = new int[8];
    public int eventCount, eventWriteIndex;

    public int[] scratchA = new int[3];
    public int[] scratchB = new int[3];
    public int[] scratchC = new int[3];

    private static final int ROAD_MASK = 0xff00;
    public static int clipBottom;

    public RoadRenderer(int originX, int originY, int viewHeight, int viewWidth) {
        this.originX = originX;
        this.originY = originY;
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        this.segments = new Segment[100];
        for (int i = 0; i < 100; i++) {
            this.segments[i] = new Segment();
        }
    }

    /**
     * While penaltyTimer runs, wheel 2 gets a fixed 1024 instead of baseScale.
     */
    public int getTractionScale(int speed, int slip, int wheelIndex) {
        if (penaltyTimer > 0 && wheelIndex == 2) {
            return 1024;
        }
        return baseScale;
    }

    /** Reset camera and prefill ahead segments until spawn horizon is ready. */
    public void reset(boolean raceTrack) {
        // Prefix sums of section lengths, e.g. lengths {100, 200} give starts {0, 100, 300}; the
        // last entry equals totalLength().
        if (segmentStarts == null || segmentStarts.length != segmentLengths.length + 1) {
            segmentStarts = new int[segmentLengths.length + 1];
        }
        segmentStarts[0] = 0;
        for (int i = 0; i < segmentLengths.length; i++) {
            segmentStarts[i + 1] = segmentStarts[i] + segmentLengths[i];
        }

        pitch = 0;
        yaw = 0;
        yawFixed = 0;
        steer = 0;
        cameraZ = 0;
        cameraHeight = heightCurve.evaluate(0);
        // 30 * 32 * 128 = 122880 to the side of the road centreline.
        cameraLateral = lateralCurve.evaluate(0) + 30 * 32 * 128;
        nextMarkerIndex = -1;
        headIndex = 0;
        tailIndex = 0;
        segmentCount = 0;
        eventCount = 0;
        penaltyTimer = 0;
        // Starting one spacing before zero makes the first segment land at z = 0; spawning stops
        // once the far end is 204800 ahead, giving 18 segments at 0..208896.
        nextSpawnZ = -12288;
        while (nextSpawnZ - cameraZ < 204800) {
            nextSpawnZ += 12288;
            addSegment(nextSpawnZ);
        }
        started = raceTrack;
    }

    public int totalLength() {
        int length = 0;
        for (int i = 0; i < segmentLengths.length; i++) {
            length += segmentLengths[i];
        }
        return length;
    }

    /** Runs one simulation step (input, camera smoothing, spawn/despawn). */
    public void update(int frameDt, KeyState keys, int inputTarget, Car car) {
        if (penaltyTimer > 0) {
            penaltyTimer -= frameDt;
        }
        // Kept so the camera height below can follow the terrain by the distance moved this step.
        int oldZ = car.posZ;
        if (car.update(frameDt, keys)) {
            if (trackMode == 1) {
                car.velocity /= 5;
            } else {
                penaltyTimer = 1300;
            }
        }
        int carHeight = car.posX;
        int carLateral = car.posY;
        int carZ = car.posZ;

        // Steering ramps toward the input at 200 per frameDt unit and is held within ±184320, so
        // pitch = steer / 45 in render stays within ±4096.
        if (inputTarget > steer) {
            steer += 200 * frameDt;
            if (steer > inputTarget) {
                steer = inputTarget;
            }
            if (steer > 30 * 6144) {
                steer = 30 * 6144;
            }
        } else if (inputTarget < steer) {
            steer -= 200 * frameDt;
            if (steer < inputTarget) {
                steer = inputTarget;
            }
            if (steer < -30 * 6144) {
                steer = -30 * 6144;
            }
        }

        int yawTarget = HALF_SUBPIXEL - lateralCurve.derivative(cameraZ);
        if (yawTarget > 4096) {
            yawTarget = 4096;
        } else if (yawTarget < -4096) {
            yawTarget = -4096;
        }
        // Shifted up 12 bits so the 2500-per-frameDt ramp has fractional precision; yaw drops the
        // shift again. 4096 << 12 still fits in an int.
        yawTarget <<= 12;
        if (yawTarget > yawFixed) {
            yawFixed += frameDt * 2500;
            if (yawFixed > yawTarget) {
                yawFixed = yawTarget;
            }
        } else if (yawTarget < yawFixed) {
            yawFixed -= frameDt * 2500;
            if (yawFixed < yawTarget) {
                yawFixed = yawTarget;
            }
        }
        yaw = yawFixed >> 12;

        // Moves halfway toward the car's lateral position plus 2048 each step.
        cameraLateral = (cameraLateral + carLateral + HALF_SUBPIXEL * 2) / 2;
        // The camera trails the car by one segment spacing, so the car sits at depth 12288.
        cameraZ = carZ - 12288;
        // Both factors are shifted down 6 bits before multiplying, which keeps the product in int
        // range; the net effect is slope times distance moved, over 4096.
        cameraHeight += (heightCurve.derivative(cameraZ) >> 6) * ((carZ - oldZ) >> 6);
        // Keeps the camera within 9216 of the car's height before blending.
        if (cameraHeight > carHeight + 9216) {
            cameraHeight = carHeight + 9216;
        } else if (cameraHeight < carHeight - 9216) {
            cameraHeight = carHeight - 9216;
        }
        // 2048/4096 weighting: a plain average of the clamped height and the car height minus a
        // pitch term.
        cameraHeight = (2048 * cameraHeight + (carHeight - (pitch * 409 >> 12)) * 2048) >> 12;

        // Oldest live event is at (eventWriteIndex - eventCount) & 7; e.g. write 2, count 3 gives
        // slot 7. Events are retired once the camera passes them.
        while (eventCount > 0 && eventZ[(eventWriteIndex - eventCount) & 7] < cameraZ) {
            eventCount--;
        }

        while (nextSpawnZ - cameraZ < 204800) {
            nextSpawnZ += 12288;
            addSegment(nextSpawnZ);
        }

        // Drop passed segments, always keeping the last one behind the camera
        int dropCount = -1;
        // The segment kept behind the camera is the one render interpolates from to build the
        // near-plane split.
        int index = headIndex;
        for (int remaining = segmentCount; remaining > 0; remaining--) {
            if (segments[index].worldZ - cameraZ <= 409) {
                dropCount++;
                index++;
                if (index >= 100) {
                    index = 0;
                }
            } else {
                remaining = 0;
            }
        }

        if (dropCount > 0) {
            segmentCount -= dropCount;
            headIndex += dropCount;
            if (headIndex >= 100) {
                headIndex -= 100;
            }
        }

    }

    public void render(Graphics graphics, DirectGraphics directGraphics, Car car) {
        // Resets any previous translation so drawing is relative to originX, originY.
        graphics.translate(originX - graphics.getTranslateX(), originY - graphics.getTranslateY());
        graphics.setColor(0);
        int index = headIndex;
        int centerline = lateralCurve.evaluate(cameraZ);
        // Applied here as well as in update, so the projection below uses the clamped value.
        if (cameraLateral < 4096 + centerline) {
            cameraLateral = 4096 + centerline;
        }
        pitch = steer / 45;

        clipBottom = viewWidth;

        for (int i = 0; i < segmentCount; i++) {
            Segment seg = segments[index];
            // A segment nearer than the 409 near plane is replaced by one interpolated exactly at
            // the plane, so depth is at least 409 and the divisions below never see zero.
            if (i == 0 && seg.worldZ - cameraZ < 409) {
                splitSegment.interpolate(seg, segments[(index + 1) % 100], cameraZ + 409);
                seg = splitSegment;
            }

            int width = seg.roadWidth;
            int depth = seg.worldZ - cameraZ;
            // The yaw shift is zero at depth 11879 and grows linearly with depth.
            int worldLocalX = seg.worldX - cameraLateral + (((depth - 11879) * yaw) >> 12);
            int worldLocalY = seg.worldY - cameraHeight + (((depth - 11879) * pitch) >> 12);

            // Projection uses a focal factor of 64: e.g. an offset of 4096 at depth 4096 lands 64
            // pixels from centre. The *X fields use viewWidth / 2 and the *Y fields viewHeight /
            // 2; the *Y fields are passed as x coordinates when drawing.
            seg.centerX = (-worldLocalX << 6) / depth + viewWidth / 2;
            seg.leftRoadY = ((worldLocalY - width / 2) << 6) / depth + viewHeight / 2;
            seg.rightRoadY = ((width / 2 + worldLocalY) << 6) / depth + viewHeight / 2;
            seg.rightOuterY = (((width / 2 + seg.rightSpan) + worldLocalY) << 6) / depth + viewHeight / 2;
            seg.leftOuterY = (((-width / 2 - seg.leftSpan) + worldLocalY) << 6) / depth + viewHeight / 2;
            seg.rightShoulderX = ((-worldLocalX - seg.rightShoulderWidth) << 6) / depth + viewWidth / 2;
            seg.leftShoulderX = ((-worldLocalX - seg.leftShoulderWidth) << 6) / depth + viewWidth / 2;

            // clipBottom is a running minimum, moving away from the camera, of each segment's
            // largest projected coordinate. It starts at viewWidth, so nearer rises hide farther
            // road.
            int clip = seg.leftShoulderX;
            if (seg.rightShoulderX > clip) {
                clip = seg.rightShoulderX;
            }
            if (seg.centerX > clip) {
                clip = seg.centerX;
            }
            if (clip < clipBottom) {
                clipBottom = clip;
            }
            seg.clipY = clipBottom;
            seg.depth = depth;

            index++;
            if (index >= 100) {
                index = 0;
            }
        }

        graphics.setClip(0, 0, viewHeight, clipBottom);
        int skyFillHeight = viewWidth / 2 - horizonOffset - ((yaw << 6) >> 12);
        int skyOffset = (-cameraHeight + (pitch << 6)) >> 12;
        if (skyFillHeight > 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0, 0, viewHeight, skyFillHeight);
        }
        if (skyFillHeight + tileHeight < clipBottom) {
            graphics.setColor(groundColor);
            graphics.fillRect(0, skyFillHeight + tileHeight, viewHeight, clipBottom - (skyFillHeight + tileHeight));
        }

        // Java % keeps the dividend's sign; this brings the first tile into (-tileWidth, 0], e.g.
        // 70 % 32 = 6 becomes -26, so the row starts at or left of the edge.
        int tile = skyOffset % tileWidth;
        if (tile > 0) {
            tile -= tileWidth;
        }
        for (; tile < viewHeight; tile += tileWidth) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(tileImage, tile, skyFillHeight, 20);
        }

        int nearZ = -2147483647;
        int carDepth = car.posZ - cameraZ;
        // The car is projected only inside the same depth range as the road (near plane to spawn
        // horizon).
        if (carDepth < 204800 && carDepth > 409) {
            car.active = true;
            int worldLocalX = car.posY - cameraLateral + (((carDepth - 11879) * yaw) >> 12);
            int worldLocalY = car.posX - cameraHeight + (((carDepth - 11879) * pitch) >> 12);
            car.screenY = (-worldLocalX << 6) / carDepth + viewWidth / 2;
            car.screenX = (worldLocalY << 6) / carDepth + viewHeight / 2;
            if (carDepth > nearZ) {
                nearZ = carDepth;
            }
        } else {
            car.active = false;
        }

        Segment prev = null;
        // Draws from the newest, farthest segment toward the camera so nearer geometry paints over
        // farther.
        int carIdx = tailIndex - 1;
        if (carIdx < 0) {
            carIdx = 99;
        }
        for (int i = 0; i < segmentCount; i++) {
            Segment current = (i == segmentCount - 1) ? splitSegment : segments[carIdx--];
            graphics.setClip(0, 0, viewHeight, current.clipY);
            if (prev != null) {
                drawSegmentPair(graphics, directGraphics, current, prev);
            }
            prev = current;

            // The car is drawn once, when the pass reaches segments at least 6144 nearer than the
            // car, half a segment spacing, so those are painted over it.
            if (car.active && current.depth + 6144 <= nearZ) {
                car.render(graphics);
                nearZ = -2147483647;
            }
            if (carIdx < 0) {
                carIdx = 99;
            }

            if (i != segmentCount - 1) {
                if (current.flags != 0) {
                    drawSpriteSegment(graphics, this, current);
                }
            }
        }

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    private void drawSegmentPair(Graphics graphics, DirectGraphics directGraphics, Segment near, Segment far) {
        // Distance fog: 0 at the near plane, up to 220 at depth 204800. It is ORed into the low
        // byte (and the next byte for road colours), then clamped to 0..255.
        int colorShift = (220 * (near.depth - 409)) / 204391;
        if (colorShift < 0) {
            colorShift = 0;
        } else if (colorShift > 255) {
            colorShift = 255;
        }
        int colorShiftHigh = colorShift << 8;

        // Left shoulder strip
        if (near.leftShoulderX > far.leftShoulderX) {
            int color = near.colorLeft | colorShift;
            if (near.rightRoadY > far.rightRoadY && (near.leftShoulderWidth > 0 || far.leftShoulderWidth > 0)) {
                directGraphics.fillTriangle(0, far.leftShoulderX, 0, near.leftShoulderX, near.leftOuterY, near.leftShoulderX, color);
                directGraphics.fillTriangle(near.leftOuterY, near.leftShoulderX, far.leftOuterY, far.leftShoulderX, 0, far.leftShoulderX, color);
            } else {
                int y = near.leftOuterY > far.leftOuterY ? near.leftOuterY : far.leftOuterY;
                graphics.setColor(color);
                graphics.fillRect(0, far.leftShoulderX, y, near.leftShoulderX - far.leftShoulderX);
            }
        }

        // Right shoulder strip
        if (near.rightShoulderX > far.rightShoulderX) {
            int color = near.colorRight | colorShift;
            if (near.rightRoadY < far.rightRoadY && (near.rightShoulderWidth > 0 || far.rightShoulderWidth > 0)) {
                directGraphics.fillTriangle(viewHeight - 1, far.rightShoulderX, viewHeight - 1, near.rightShoulderX, near.rightOuterY, near.rightShoulderX, color);
                directGraphics.fillTriangle(near.rightOuterY, near.rightShoulderX, far.rightOuterY, far.rightShoulderX, viewHeight - 1, far.rightShoulderX, color);
            } else {
                int y = near.rightOuterY < far.rightOuterY ? near.rightOuterY : far.rightOuterY;
                graphics.setColor(color);
                graphics.fillRect(y, far.rightShoulderX, viewHeight - y, near.rightShoulderX - far.rightShoulderX);
            }
        }

        // Road body (only if front face is visible)
        int roadColor = near.colorRoad | colorShiftHigh | colorShift;
        // Each cross-product sign test draws a triangle only when its winding is positive.
        if ((near.leftOuterY - far.leftRoadY) * (far.centerX - near.centerX)
                - (far.centerX - near.leftShoulderX) * (near.leftRoadY - far.leftRoadY) > 0) {
            directGraphics.fillTriangle(near.leftOuterY, near.leftShoulderX, near.leftRoadY, near.centerX, far.leftRoadY, far.centerX, roadColor);
        }
        if ((near.leftOuterY - far.leftOuterY) * (far.leftShoulderX - far.centerX)
                - (far.leftShoulderX - near.leftShoulderX) * (far.leftRoadY - far.leftOuterY) > 0) {
            directGraphics.fillTriangle(near.leftOuterY, near.leftShoulderX, far.leftRoadY, far.centerX, far.leftOuterY, far.leftShoulderX, roadColor);
        }

        int edgeColor = near.colorEdge | colorShiftHigh | colorShift;
        if ((near.rightOuterY - near.rightRoadY) * (near.centerX - far.centerX)
                - (near.centerX - near.rightShoulderX) * (far.rightRoadY - near.rightRoadY) > 0) {
            directGraphics.fillTriangle(near.rightOuterY, near.rightShoulderX, far.rightRoadY, far.centerX, near.rightRoadY, near.centerX, edgeColor);
        }
        if ((near.rightOuterY - far.rightRoadY) * (far.centerX - far.rightShoulderX)
                - (far.centerX - near.rightShoulderX) * (far.rightOuterY - far.rightRoadY) > 0) {
            directGraphics.fillTriangle(near.rightOuterY, near.rightShoulderX, far.rightOuterY, far.rightShoulderX, far.rightRoadY, far.centerX, edgeColor);
        }

        // The band between the two road edge lines is drawn only while the near row lies below the
        // far one.
        if (near.centerX > far.centerX) {
            int seamColor = near.colorShadow | colorShift;
            directGraphics.fillTriangle(near.leftRoadY, near.centerX, near.rightRoadY, near.centerX, far.rightRoadY, far.centerX, seamColor);
            directGraphics.fillTriangle(far.rightRoadY, far.centerX, far.leftRoadY, far.centerX, near.leftRoadY, near.centerX, seamColor);
        }
    }

    public void addSegment(int z) {
        // When the buffer is full the new segment is silently skipped.
        if (segmentCount >= 100) {
            return;
        }

        Segment segment = segments[tailIndex];
        segment.worldY = heightCurve.evaluate(z);
        segment.worldX = lateralCurve.evaluate(z);
        segment.worldZ = z;
        segment.roadWidth = widthCurve.evaluate(z);
        segment.flags = 0;

        segment.leftSpan = leftEdgeCurve.evaluate(z);
        segment.rightSpan = rightEdgeCurve.evaluate(z);
        segment.leftShoulderWidth = leftShoulderCurve.evaluate(z);
        segment.rightShoulderWidth = rightShoulderCurve.evaluate(z);

        segment.colorLeft = layers[0].lookup(z);
        segment.colorRoad = layers[1].lookup(z);
        segment.colorShadow = layers[2].lookup(z);
        segment.colorEdge = layers[3].lookup(z);
        segment.colorRight = layers[4].lookup(z);

        // Flags hold the sprite row in bits 0-7, the kind in bits 8-15 (0x100/0x200 roadside,
        // 0x300 gate) and the side in bits 16-23. The side flips every 15 slots.
        int side = (tailIndex % 30 < 15) ? 0x10000 : 0x20000;
        if (tailIndex % 15 > 5) {
            segment.flags = side | 0x101;
        }
        if (tailIndex % 15 > 10) {
            segment.flags = side | 0x100;
        }
        if (tailIndex % 15 == 0) {
            segment.flags = side | 0x102;
        }
        // Slot 7 already carries 0x101; addEvent overwrites it unless the event is skipped.
        if (tailIndex % 15 == 7) {
            addEvent(segment, side);
        }

        // At most one section start is marked per segment; the gate flags replace any roadside
        // flags and side bits.
        if (nextMarkerIndex < segmentLengths.length - 1 && segmentStarts[nextMarkerIndex + 1] <= z) {
            nextMarkerIndex++;
            segment.flags = 0x300;
        }

        tailIndex++;
        if (tailIndex >= 100) {
            tailIndex = 0;
        }
        segmentCount++;
    }

    private void addEvent(Segment segment, int side) {
        // Events are never queued in trackMode 0, or when all 8 slots are in use.
        if (trackMode == 0 || eventCount >= 8) {
            return;
        }

        segment.flags = 0x203 | side;
        eventZ[eventWriteIndex] = segment.worldZ;
        eventX[eventWriteIndex] = segment.worldY;
        if (side == 0x10000) {
            // Offsets the event to the road edge on its side, less the sprite width from
            // sprites[3][0].
            eventX[eventWriteIndex] -= (segment.roadWidth - sprites[3][0].boundsWidth) / 2;
        } else if (side == 0x20000) {
            eventX[eventWriteIndex] += (segment.roadWidth - sprites[3][0].boundsWidth) / 2;
        }

        eventCount++;
        eventWriteIndex = (eventWriteIndex + 1) & 7;
    }

    public void setBackground(Image image, int horizonY, int topColor, int bottomColor) {
        horizonOffset = horizonY;
        skyColor = topColor;
        groundColor = bottomColor;
        tileImage = image;
        tileWidth = tileImage.getWidth();
        tileHeight = tileImage.getHeight();
    }

    public void buildLayers(int trackLength) {
        layers = new TableLookup[5];
        for (int i = 0; i < layers.length; i++) {
            // One entry per 32768 of track, rounded up; e.g. length 100000 gives 4 entries, for z
            // = 0, 32768, 65536 and 98304.
            layers[i] = new TableLookup(new int[(trackLength + 0x8000 - 1) >> 15]);
        }

        TableLookup outerShoulder = layers[0];
        TableLookup rightEdgeBand = layers[1];
        TableLookup roadUnder = layers[2];
        TableLookup leftEdgeBand = layers[3];
        TableLookup outerShoulder2 = layers[4];

        boolean toggle = false;
        int layerIndex = 0;
        for (int z = 0; z < trackLength; z += 0x8000) {
            // Alternating between layerColorIds[0..4] and [5..9] gives striped entries, so
            // layerColorIds needs at least 10 values.
            int colorBase = toggle ? 5 : 0;
            toggle = !toggle;

            int c0 = layerColorIds[colorBase++]; // outer shoulder
            int c1 = layerColorIds[colorBase++]; // right edge
            int c2 = layerColorIds[colorBase++]; // road underlay
            int c3 = layerColorIds[colorBase++]; // left edge
            int c4 = layerColorIds[colorBase++]; // right shoulder 2

            int leftEdge0 = leftEdgeCurve.evaluate(z);
            int rightEdge0 = rightEdgeCurve.evaluate(z);
            int leftShoulder0 = leftShoulderCurve.evaluate(z);
            int rightShoulder0 = rightShoulderCurve.evaluate(z);
            int height0 = heightCurve.evaluate(z);
            int lateral0 = lateralCurve.evaluate(z);
            int width0 = widthCurve.evaluate(z);

            int leftEdge1 = leftEdgeCurve.evaluate(z + 12288);
            int rightEdge1 = rightEdgeCurve.evaluate(z + 12288);
            int leftShoulder1 = leftShoulderCurve.evaluate(z + 12288);
            int rightShoulder1 = rightShoulderCurve.evaluate(z + 12288);
            int height1 = heightCurve.evaluate(z + 12288);
            int lateral1 = lateralCurve.evaluate(z + 12288);
            int width1 = widthCurve.evaluate(z + 12288);

            int slope = lateralCurve.derivative(z);
            // The surface normal is (0, 4096/m, slope/m), both scaled by 4096, where m is
            // FixedMath.sqrt of 4096 plus slope squared over 4096.
            int invMagSlope = FixedMath.sqrt(4096 + ((slope * slope) >> 12));
            roadUnder.values[layerIndex] = Rasterizer.computeLighting(
                c2, 0x202020, 0, (1 << 24) / invMagSlope, (slope << 12) / invMagSlope, -2365, -2365, -2365, 0xFFFFFF, 0x606060);

            // A zero in scratchB[0] means no band here; the entry then keeps its previous value,
            // zero in a fresh table.
            scratchB[0] = 0;
            if (rightEdge0 > 0) {
                scratchB[0] = -rightEdge0;
                scratchB[1] = -rightShoulder0;
                scratchB[2] = 0;
                scratchA[0] = height1 + (width1 >> 1) + rightEdge1 - (height0 + (width0 >> 1) + rightEdge0);
                scratchA[1] = lateral1 + rightShoulder1 - (lateral0 + rightShoulder0);
                scratchA[2] = -12288;
            } else if (rightEdge1 > 0) {
                scratchB[0] = rightEdge1;
                scratchB[1] = rightShoulder1;
                scratchB[2] = 0;
                scratchA[0] = height0 + (width0 >> 1) - (height1 + (width1 >> 1));
                scratchA[1] = lateral0 - lateral1;
                scratchA[2] = 12288;
            }
            if (scratchB[0] != 0) {
                // The normal of the edge band is the cross product of its across-edge vector and
                // the 12288-long step along the track.
                Rasterizer.crossProduct(scratchA, 0, scratchB, 0, scratchC, 0);
                Rasterizer.normalizeVector(scratchC, 0);
                leftEdgeBand.values[layerIndex] = Rasterizer.computeLighting(
                    c3, 0x202020, scratchC[0], scratchC[1], scratchC[2], -2365, -2365, -2365, 0xFFFFFF, 0x606060);
            }

            scratchA[0] = 0;
            if (leftEdge0 > 0) {
                scratchA[0] = leftEdge0;
                scratchA[1] = -leftShoulder0;
                scratchA[2] = 0;
                scratchB[0] = height1 - (width1 >> 1) - leftEdge1 - (height0 - (width0 >> 1) - leftEdge0);
                scratchB[1] = lateral1 + leftShoulder1 - (lateral0 + leftShoulder0);
                scratchB[2] = -12288;
            } else if (leftEdge1 > 0) {
                scratchA[0] = -leftEdge1;
                scratchA[1] = leftShoulder1;
                scratchA[2] = 0;
                scratchB[0] = height0 - (width0 >> 1) - (height1 - (width1 >> 1));
                scratchB[1] = lateral0 - lateral1;
                scratchB[2] = 12288;
            }
            if (scratchA[0] != 0) {
                Rasterizer.crossProduct(scratchA, 0, scratchB, 0, scratchC, 0);
                Rasterizer.normalizeVector(scratchC, 0);
                rightEdgeBand.values[layerIndex] = Rasterizer.computeLighting(
                    c1, 0x202020, scratchC[0], scratchC[1], scratchC[2], -2365, -2365, -2365, 0xFFFFFF, 0x606060);
            }

            int rightBlend = slope + rightShoulderCurve.derivative(z);
            int invRightBlend = FixedMath.sqrt(4096 + ((rightBlend * rightBlend) >> 12));
            outerShoulder2.values[layerIndex] = Rasterizer.computeLighting(
                c4, 0x202020, 0, (1 << 24) / invRightBlend, (rightBlend << 12) / invRightBlend, -2365, -2365, -2365, 0xFFFFFF, 0x606060);

            int leftBlend = slope + leftShoulderCurve.derivative(z);
            int invLeftBlend = FixedMath.sqrt(4096 + ((leftBlend * leftBlend) >> 12));
            outerShoulder.values[layerIndex] = Rasterizer.computeLighting(
                c0, 0x202020, 0, (1 << 24) / invLeftBlend, (leftBlend << 12) / invLeftBlend, -2365, -2365, -2365, 0xFFFFFF, 0x606060);

            layerIndex++;
        }
    }

    /**
     * The car parameter is the renderer whose sprite table is used.
     */
    private static final void drawSpriteSegment(Graphics graphics, RoadRenderer car, Segment segment) {
        int depth = segment.depth;
        switch (segment.flags & ROAD_MASK) {
            case 256:
            case 512: {
                // roadside sprite, scaled by distance
                boolean rightSide = (segment.flags & ROAD_MASK) == 512;
                int progress = depth - 8192;
                if (progress < 0 || progress > 128341) return;

                // Picks one of ten scale steps, 0..9, for the sprite row.
                int scaleStep = (9 * FixedMath.sineDegrees(90 * progress / 31)) >> 12;
                if (scaleStep < 0) {
                    scaleStep = 0;
                } else if (scaleStep >= 10) {
                    scaleStep = 9;
                }

                Sprite sprite = car.sprites[segment.flags & 0xFF][scaleStep];
                if (sprite == null) {
                    return;
                }

                int drawX;
                int drawY = segment.centerX + sprite.image.getHeight() / 2;
                if ((segment.flags & 0xFF0000) == 0x10000) { // left side
                    if(rightSide){
                        drawX = segment.leftRoadY + sprite.image.getWidth() / 2;
                    } else {
                        drawX = segment.leftOuterY;
                        drawY = segment.leftShoulderX;
                    }
                } else if ((segment.flags & 0xFF0000) == 0x20000) { // right side
                    if(rightSide){
                        drawX = segment.rightRoadY - sprite.image.getWidth() / 2;
                    } else {
                        drawX = segment.rightOuterY;
                        drawY = segment.rightShoulderX;
                    }
                } else { // centered on the road
                    drawX = (segment.leftRoadY + segment.rightRoadY) / 2;
                    if (!rightSide) {
                        drawY = segment.centerX;
                    }
                }
                sprite.draw(graphics, drawX, drawY);
                return;
            }
            case 768: { // gate at a section start
                graphics.setColor(-7319504);
                // These are world sizes 2048 and 16384 projected with the same factor 64 as the
                // road (2048 << 6 = 131072). The crossbar spans between the two pillars.
                int pillarWidth = 131072 / depth;
                int pillarHeight = 1048576 / depth;
                int outerLeft = segment.leftRoadY - pillarWidth;
                int innerLeft = segment.rightRoadY;
                graphics.fillRect(outerLeft, segment.centerX - pillarHeight, pillarWidth, pillarHeight);
                graphics.fillRect(innerLeft, segment.centerX - pillarHeight, pillarWidth, pillarHeight);
                graphics.fillRect(outerLeft + pillarWidth, segment.centerX - pillarHeight, innerLeft - outerLeft - pillarWidth, pillarWidth);
                return;
            }
            default:
                return;
        }
    }

}
