/*
 * Keeps a ring of up to 100 road segments sampled from the SampledCurve tracks every 12288 units
 * of z, and drives a chase camera that follows a Car. reset fills the ring out to 204800 ahead of
 * the camera. Each update then ramps steering and pitch, moves the camera, appends segments at the
 * far end and drops passed ones at the near end. render first projects segments from near to far
 * to find a clip height for each one, then paints the sky and ground. It then paints segment pairs
 * from far to near, drawing the car and roadside sprites between them. layers, the curves,
 * segmentLengths and layerColors must all be set before reset, because addSegment reads them;
 * buildLayers is what fills layers.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Road renderer with camera state and segment generation. */
public class RoadRenderer {
    /**
     * Half of 4096, the 1.0 scale of the 12-bit fixed-point values used here; render keeps
     * cameraHeight at least twice this above the road.
     */
    private static final int HALF_SUBPIXEL = 2048;

    /**
     * Fixed pool of 100 segments used as a ring: addSegment overwrites slot tailIndex and update
     * moves headIndex past dropped slots, so segments are reused rather than allocated per frame.
     */
    public Segment[] segments;
    /**
     * headIndex is the nearest live slot, tailIndex the next slot addSegment writes, and
     * segmentCount the number of live slots, at most 100; live slots run forward from headIndex,
     * wrapping at 100.
     */
    public int headIndex, tailIndex, segmentCount;
    /**
     * cameraZ trails the car by 12288, one segment spacing; render keeps cameraHeight at least
     * 4096 above the road height at cameraZ.
     */
    public int cameraLateral, cameraHeight, cameraZ;
    /**
     * steer is the ramped steering input limited to ±184320; render recomputes yaw as steer / 45;
     * pitchFixed is pitch shifted up 12 bits so it can ramp smoothly.
     */
    public int steer, yaw, pitch, pitchFixed;
    /**
     * Top-left corner and size of the viewport on the Graphics; all projected coordinates are
     * relative to this corner.
     */
    public int originX, originY, viewWidth, viewHeight;
    /**
     * Indexed first by the low byte of a segment's flags, then by a scale step from 0 to 9 in
     * drawSpriteSegment; addEvent reads sprites[3][0].
     */
    public Sprite[][] sprites;
    public Image tileImage;
    /**
     * setBackground caches the tile size; render repeats tileImage across the view as a horizontal
     * strip starting at the sky fill height.
     */
    public int tileWidth, tileHeight, horizonOffset, skyColor, groundColor;
    /**
     * Five per-32768-z color tables built by buildLayers; addSegment reads them, in index order,
     * into colorLeft, colorRoad, colorShadow, colorEdge and colorRight.
     */
    public TableLookup[] layers;
    /**
     * Curves sampled by z: evaluate gives the value and derivative the slope. leftEdgeCurve and
     * rightEdgeCurve give the span outside each road edge, and the shoulder curves give the height
     * of that outer span.
     */
    public SampledCurve lateralCurve;
    public SampledCurve widthCurve;
    public SampledCurve leftEdgeCurve;
    public SampledCurve rightEdgeCurve;
    public SampledCurve heightCurve;
    public SampledCurve leftShoulderCurve;
    public SampledCurve rightShoulderCurve;
    /**
     * Holds the nearest segment, cut by render at cameraZ + 409. The back-to-front pass in render
     * always draws this object as its last entry.
     */
    public Segment splitSegment = new Segment();
    public int[] segmentLengths;
    public int sectionCount;
    /**
     * segmentStarts[i] is the z where section i begins; reset rebuilds it with one more entry than
     * segmentLengths, and that extra entry holds the total length.
     */
    public int[] segmentStarts;
    public int[] layerColors;
    /**
     * Index of the last section whose start addSegment has passed; reset sets it to -1, so the
     * segment at z 0 gets the first gate.
     */
    public int nextMarkerIndex;
    /**
     * z of the most recently added segment; segments are added while this is less than 204800
     * ahead of cameraZ.
     */
    public int nextSpawnZ;
    /**
     * Counts down by frameDt in update; while it is positive, getTractionScale returns 1024 for
     * zone 2.
     */
    public int penaltyTimer;
    public int baseScale;
    /**
     * In trackMode 0 addEvent does nothing; in trackMode 1 a penalty from car.update divides the
     * speed instead of starting penaltyTimer.
     */
    public int trackMode;
    /** Shoulder deceleration per second, set from RaceScreen.shoulderDrags. */
    public int shoulderDrag;
    public boolean walled;
    /**
     * Ring of up to 8 pending event positions. eventWriteIndex is the next slot to write and the
     * oldest entry sits at (eventWriteIndex - eventCount) & 7.
     */
    public int[] eventZ = new int[8];
    public int[] eventX = new int[8];
    public int eventCount, eventWriteIndex;

    /**
     * Three-component vectors reused by every buildLayers iteration for cross products and
     * normals; their contents only mean something within one iteration.
     */
    public int[] scratchA = new int[3];
    public int[] scratchB = new int[3];
    public int[] scratchC = new int[3];

    /**
     * Selects bits 8 to 15 of a segment's flags, which pick the case in drawSpriteSegment: 0x100
     * and 0x200 are roadside sprites, 0x300 is a gate.
     */
    private static final int ROAD_MASK = 0xff00;
    /**
     * Static, so one value is shared by every RoadRenderer; each render resets it to viewHeight
     * and then lowers it as segments are projected.
     */
    public static int clipBottom;

    public RoadRenderer(int originX, int originY, int viewWidth, int viewHeight) {
        this.originX = originX;
        this.originY = originY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.segments = new Segment[100];
        // All 100 slots are created here, so addSegment only overwrites fields and never
        // allocates.
        for (int i = 0; i < 100; i++) {
            this.segments[i] = new Segment();
        }
    }

    /**
     * While penaltyTimer runs, zone 2 (the road) gets a fixed 1024 instead of baseScale.
     */
    public int getTractionScale(int x, int z, int zone) {
        // Any other zone, or zone 2 once penaltyTimer has reached 0 or below, gets baseScale.
        if (penaltyTimer > 0 && zone == 2) {
            return 1024;
        }
        return baseScale;
    }

    /** Reset camera and prefill ahead segments until spawn horizon is ready. */
    public void reset(boolean walled) {
        // Prefix sums of the section lengths; the array is reallocated only when the number of
        // sections changes. For example, lengths {100, 200} give {0, 100, 300}.
        if (segmentStarts == null || segmentStarts.length != segmentLengths.length + 1) {
            segmentStarts = new int[segmentLengths.length + 1];
        }
        segmentStarts[0] = 0;
        for (int i = 0; i < segmentLengths.length; i++) {
            segmentStarts[i + 1] = segmentStarts[i] + segmentLengths[i];
        }

        yaw = 0;
        pitch = 0;
        pitchFixed = 0;
        steer = 0;
        cameraZ = 0;
        cameraLateral = lateralCurve.evaluate(0);
        // 30 * 32 * 128 = 122880 above the road.
        cameraHeight = heightCurve.evaluate(0) + 30 * 32 * 128;
        nextMarkerIndex = -1;
        headIndex = 0;
        tailIndex = 0;
        segmentCount = 0;
        eventCount = 0;
        penaltyTimer = 0;
        // Starting one spacing below zero makes the first segment land at z 0. The loop tests the
        // value before adding, so it adds z = 0, 12288, …, 208896: 18 segments, because 16 * 12288
        // = 196608 is still under 204800.
        nextSpawnZ = -12288;
        while (nextSpawnZ - cameraZ < 204800) {
            nextSpawnZ += 12288;
            addSegment(nextSpawnZ);
        }
        this.walled = walled;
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
        // Kept so the camera's lateral position below can follow the bends by the distance moved.
        int oldZ = car.posZ;
        // When car.update returns true, trackMode 1 cuts the speed to a fifth, so 5000 becomes
        // 1000. Other modes start penaltyTimer at 1300 instead.
        if (car.update(frameDt, keys)) {
            if (trackMode == 1) {
                car.velocity /= 5;
            } else {
                penaltyTimer = 1300;
            }
        }
        int carLateral = car.posX;
        int carHeight = car.posY;
        int carZ = car.posZ;

        // Steering ramps toward the input at 200 per frameDt unit and is held within ±184320, so
        // yaw = steer / 45 in render stays within ±4096.
        if (inputTarget > steer) {
            steer += 200 * frameDt;
            // The target is clamped first, so an input beyond ±184320 still stops at the limit.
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

        // The target pitch is 2048 where heightCurve.derivative is 0 and falls by the derivative
        // from there, held within ±4096.
        int pitchTarget = HALF_SUBPIXEL - heightCurve.derivative(cameraZ);
        if (pitchTarget > 4096) {
            pitchTarget = 4096;
        } else if (pitchTarget < -4096) {
            pitchTarget = -4096;
        }
        // Shifted up 12 bits so the 2500-per-frameDt ramp has fractional precision; pitch drops the
        // shift again. 4096 << 12 still fits in an int.
        pitchTarget <<= 12;
        if (pitchTarget > pitchFixed) {
            pitchFixed += frameDt * 2500;
            if (pitchFixed > pitchTarget) {
                pitchFixed = pitchTarget;
            }
        } else if (pitchTarget < pitchFixed) {
            pitchFixed -= frameDt * 2500;
            if (pitchFixed < pitchTarget) {
                pitchFixed = pitchTarget;
            }
        }
        pitch = pitchFixed >> 12;

        // Moves halfway toward the car's height plus 4096 each step.
        cameraHeight = (cameraHeight + carHeight + HALF_SUBPIXEL * 2) / 2;
        // cameraZ is set outright, not smoothed, so the car always projects at depth 12288.
        cameraZ = carZ - 12288;
        // Moves the camera sideways by the curve's slope times the z distance the car moved. Both
        // factors are shifted down 6 bits, so the product drops 12 bits: a slope of 2048 and a
        // move of 4096 give 32 * 64 = 2048.
        cameraLateral += (lateralCurve.derivative(cameraZ) >> 6) * ((carZ - oldZ) >> 6);
        // Keeps the camera within 9216 of the car's lateral position before blending.
        if (cameraLateral > carLateral + 9216) {
            cameraLateral = carLateral + 9216;
        } else if (cameraLateral < carLateral - 9216) {
            cameraLateral = carLateral - 9216;
        }
        // 2048/4096 weighting: a plain average of the clamped position and the car's position minus
        // a yaw term.
        cameraLateral = (2048 * cameraLateral + (carLateral - (yaw * 409 >> 12)) * 2048) >> 12;

        // Expires events oldest first. They are added in the order addSegment creates segments, so
        // z increases along the ring and the loop can stop at the first event still ahead of
        // cameraZ.
        while (eventCount > 0 && eventZ[(eventWriteIndex - eventCount) & 7] < cameraZ) {
            eventCount--;
        }

        // Same fill rule as reset, keeping segments out to at least 204800 ahead; addSegment
        // ignores the call while all 100 slots are live.
        while (nextSpawnZ - cameraZ < 204800) {
            nextSpawnZ += 12288;
            addSegment(nextSpawnZ);
        }

        // Drop passed segments, always keeping the last one behind the camera
        int dropCount = -1;
        int index = headIndex;
        for (int remaining = segmentCount; remaining > 0; remaining--) {
            if (segments[index].worldZ - cameraZ <= 409) {
                dropCount++;
                index++;
                if (index >= 100) {
                    index = 0;
                }
            } else {
                // Setting remaining to 0 ends the scan at the first segment that lies beyond the
                // near distance.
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
        // Translates so that (0, 0) is the viewport's top-left corner, whatever translation the
        // caller left; the last line of render sets the translation back to zero.
        graphics.translate(originX - graphics.getTranslateX(), originY - graphics.getTranslateY());
        graphics.setColor(0);
        int index = headIndex;
        int groundHeight = heightCurve.evaluate(cameraZ);
        // Keeps the camera at least 4096 above the road height directly under cameraZ.
        if (cameraHeight < 4096 + groundHeight) {
            cameraHeight = 4096 + groundHeight;
        }
        // yaw is derived from steer here on each frame; update's lateral blend uses the value from
        // the previous render.
        yaw = steer / 45;

        clipBottom = viewHeight;

        for (int i = 0; i < segmentCount; i++) {
            Segment seg = segments[index];
            // The head segment may lie closer than 409 or behind the camera. A depth of 0 would
            // throw on division and a negative depth would mirror the projection, so the head is
            // replaced by a point interpolated 409 ahead, using the next slot (wrapping at 100).
            if (i == 0 && seg.worldZ - cameraZ < 409) {
                splitSegment.interpolate(seg, segments[(index + 1) % 100], cameraZ + 409);
                seg = splitSegment;
            }

            int width = seg.roadWidth;
            int depth = seg.worldZ - cameraZ;
            // The pitch shift is zero at depth 11879 and grows linearly with depth.
            int worldLocalY = seg.worldY - cameraHeight + (((depth - 11879) * pitch) >> 12);
            int worldLocalX = seg.worldX - cameraLateral + (((depth - 11879) * yaw) >> 12);

            // Projection uses a focal factor of 64: e.g. an offset of 4096 at depth 4096 lands 64
            // pixels from centre. The *X fields use viewWidth / 2 and the *Y fields viewHeight / 2.
            seg.centerY = (-worldLocalY << 6) / depth + viewHeight / 2;
            seg.leftRoadX = ((worldLocalX - width / 2) << 6) / depth + viewWidth / 2;
            seg.rightRoadX = ((width / 2 + worldLocalX) << 6) / depth + viewWidth / 2;
            // The outer X values add rightSpan or leftSpan beyond the road edges, and the shoulder
            // Y values raise the projected point by each shoulder height.
            seg.rightOuterX = (((width / 2 + seg.rightSpan) + worldLocalX) << 6) / depth + viewWidth / 2;
            seg.leftOuterX = (((-width / 2 - seg.leftSpan) + worldLocalX) << 6) / depth + viewWidth / 2;
            seg.rightShoulderY = ((-worldLocalY - seg.rightShoulderHeight) << 6) / depth + viewHeight / 2;
            seg.leftShoulderY = ((-worldLocalY - seg.leftShoulderHeight) << 6) / depth + viewHeight / 2;

            // clipBottom is a running minimum, moving away from the camera, of each segment's
            // largest projected coordinate. It starts at viewHeight, so nearer rises hide farther
            // road.
            int clip = seg.leftShoulderY;
            if (seg.rightShoulderY > clip) {
                clip = seg.rightShoulderY;
            }
            if (seg.centerY > clip) {
                clip = seg.centerY;
            }
            if (clip < clipBottom) {
                clipBottom = clip;
            }
            // Each segment keeps the limit reached so far, so the second pass can clip its strip
            // to that height.
            seg.clipY = clipBottom;
            seg.depth = depth;

            index++;
            if (index >= 100) {
                index = 0;
            }
        }

        // Sky, tile strip and ground are clipped at clipBottom; the area below it is left to the
        // segment strips.
        graphics.setClip(0, 0, viewWidth, clipBottom);
        // The horizon moves by pitch / 64 pixels, so a pitch of 2048 lifts the sky fill edge by 32
        // pixels.
        int skyFillHeight = viewHeight / 2 - horizonOffset - ((pitch << 6) >> 12);
        // Scrolls the tiles against the camera's lateral position at 4096 world units per pixel,
        // plus a yaw term.
        int skyOffset = (-cameraLateral + (yaw << 6)) >> 12;
        if (skyFillHeight > 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0, 0, viewWidth, skyFillHeight);
        }
        // Ground is filled from the bottom of the tile strip down to clipBottom, and only if that
        // band has positive height.
        if (skyFillHeight + tileHeight < clipBottom) {
            graphics.setColor(groundColor);
            graphics.fillRect(0, skyFillHeight + tileHeight, viewWidth, clipBottom - (skyFillHeight + tileHeight));
        }

        // Aligns the first tile at or left of x 0. Java's % keeps the sign, so an offset of 10
        // with 64-wide tiles starts at -54, while -10 stays -10.
        int tile = skyOffset % tileWidth;
        if (tile > 0) {
            tile -= tileWidth;
        }
        for (; tile < viewWidth; tile += tileWidth) {
            graphics.drawImage(tileImage, tile, skyFillHeight, Graphics.TOP | Graphics.LEFT);
        }

        // Holds the car's depth while the car waits to be drawn; -Integer.MAX_VALUE means nothing
        // is pending.
        int nearZ = -Integer.MAX_VALUE;
        int carDepth = car.posZ - cameraZ;
        // The car is projected only between the near distance 409 and the 204800 horizon, using
        // the same formulas as the segments.
        if (carDepth < 204800 && carDepth > 409) {
            car.active = true;
            int worldLocalY = car.posY - cameraHeight + (((carDepth - 11879) * pitch) >> 12);
            int worldLocalX = car.posX - cameraLateral + (((carDepth - 11879) * yaw) >> 12);
            car.screenY = (-worldLocalY << 6) / carDepth + viewHeight / 2;
            car.screenX = (worldLocalX << 6) / carDepth + viewWidth / 2;
            if (carDepth > nearZ) {
                nearZ = carDepth;
            }
        } else {
            car.active = false;
        }

        Segment prev = null;
        // Walks from the farthest slot toward the head so nearer strips paint over farther ones.
        // The nearest entry is always splitSegment, not segments[headIndex].
        int farIndex = tailIndex - 1;
        if (farIndex < 0) {
            farIndex = 99;
        }
        for (int i = 0; i < segmentCount; i++) {
            Segment current = (i == segmentCount - 1) ? splitSegment : segments[farIndex--];
            // Clipping each strip to its own clipY lets nearer rises hide the road behind them.
            graphics.setClip(0, 0, viewWidth, current.clipY);
            if (prev != null) {
                // current is the nearer segment of the pair; prev, taken in the previous
                // iteration, is the farther one.
                drawSegmentPair(graphics, directGraphics, current, prev);
            }
            prev = current;

            // The car is drawn once, when the pass reaches segments at least 6144 nearer than the
            // car, half a segment spacing, so those are painted over it.
            if (car.active && current.depth + 6144 <= nearZ) {
                car.render(graphics);
                nearZ = -Integer.MAX_VALUE;
            }
            if (farIndex < 0) {
                farIndex = 99;
            }

            // Sprites are skipped for the nearest entry and are drawn after the strip, so they sit
            // on top of their own segment's road.
            if (i != segmentCount - 1) {
                if (current.flags != 0) {
                    drawSpriteSegment(graphics, this, current);
                }
            }
        }

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    private void drawSegmentPair(Graphics graphics, DirectGraphics directGraphics, Segment near, Segment far) {
        // Distance shading. 204391 is 204800 - 409, so the shift rises from 0 at the near distance
        // to 220 at the horizon; depth 102600 gives 109. The clamp keeps the value within one
        // byte.
        int colorShift = (220 * (near.depth - 409)) / 204391;
        if (colorShift < 0) {
            colorShift = 0;
        } else if (colorShift > 255) {
            colorShift = 255;
        }
        // The shift is OR-ed into the low byte, and this copy into bits 8 to 15; OR only sets bits
        // and never clears them.
        int colorShiftHigh = colorShift << 8;

        // Left shoulder strip
        if (near.leftShoulderY > far.leftShoulderY) {
            int color = near.colorLeft | colorShift;
            // Two triangles reaching to the screen edge follow a slanted outer edge. Otherwise a
            // rectangle from x 0 to the larger outer X covers the strip.
            if (near.rightRoadX > far.rightRoadX && (near.leftShoulderHeight > 0 || far.leftShoulderHeight > 0)) {
                directGraphics.fillTriangle(0, far.leftShoulderY, 0, near.leftShoulderY, near.leftOuterX, near.leftShoulderY, color);
                directGraphics.fillTriangle(near.leftOuterX, near.leftShoulderY, far.leftOuterX, far.leftShoulderY, 0, far.leftShoulderY, color);
            } else {
                int x = near.leftOuterX > far.leftOuterX ? near.leftOuterX : far.leftOuterX;
                graphics.setColor(color);
                graphics.fillRect(0, far.leftShoulderY, x, near.leftShoulderY - far.leftShoulderY);
            }
        }

        // Right shoulder strip
        if (near.rightShoulderY > far.rightShoulderY) {
            int color = near.colorRight | colorShift;
            if (near.rightRoadX < far.rightRoadX && (near.rightShoulderHeight > 0 || far.rightShoulderHeight > 0)) {
                directGraphics.fillTriangle(viewWidth - 1, far.rightShoulderY, viewWidth - 1, near.rightShoulderY, near.rightOuterX, near.rightShoulderY, color);
                directGraphics.fillTriangle(near.rightOuterX, near.rightShoulderY, far.rightOuterX, far.rightShoulderY, viewWidth - 1, far.rightShoulderY, color);
            } else {
                int x = near.rightOuterX < far.rightOuterX ? near.rightOuterX : far.rightOuterX;
                graphics.setColor(color);
                graphics.fillRect(x, far.rightShoulderY, viewWidth - x, near.rightShoulderY - far.rightShoulderY);
            }
        }

        // Road body (only if front face is visible)
        int roadColor = near.colorRoad | colorShiftHigh | colorShift;
        // Each band triangle is filled only if the 2D cross product of two of its edges is
        // positive, meaning its screen winding faces the camera. The left band between leftOuterX
        // and leftRoadX uses colorRoad.
        if ((near.leftOuterX - far.leftRoadX) * (far.centerY - near.centerY)
                - (far.centerY - near.leftShoulderY) * (near.leftRoadX - far.leftRoadX) > 0) {
            directGraphics.fillTriangle(near.leftOuterX, near.leftShoulderY, near.leftRoadX, near.centerY, far.leftRoadX, far.centerY, roadColor);
        }
        if ((near.leftOuterX - far.leftOuterX) * (far.leftShoulderY - far.centerY)
                - (far.leftShoulderY - near.leftShoulderY) * (far.leftRoadX - far.leftOuterX) > 0) {
            directGraphics.fillTriangle(near.leftOuterX, near.leftShoulderY, far.leftRoadX, far.centerY, far.leftOuterX, far.leftShoulderY, roadColor);
        }

        // The right band between rightRoadX and rightOuterX uses colorEdge and the same winding
        // test.
        int edgeColor = near.colorEdge | colorShiftHigh | colorShift;
        if ((near.rightOuterX - near.rightRoadX) * (near.centerY - far.centerY)
                - (near.centerY - near.rightShoulderY) * (far.rightRoadX - near.rightRoadX) > 0) {
            directGraphics.fillTriangle(near.rightOuterX, near.rightShoulderY, far.rightRoadX, far.centerY, near.rightRoadX, near.centerY, edgeColor);
        }
        if ((near.rightOuterX - far.rightRoadX) * (far.centerY - far.rightShoulderY)
                - (far.centerY - near.rightShoulderY) * (far.rightOuterX - far.rightRoadX) > 0) {
            directGraphics.fillTriangle(near.rightOuterX, near.rightShoulderY, far.rightOuterX, far.rightShoulderY, far.rightRoadX, far.centerY, edgeColor);
        }

        // The surface between the two road edges is drawn as two triangles, and only when the near
        // centre line lies below the far one on screen.
        if (near.centerY > far.centerY) {
            int seamColor = near.colorShadow | colorShift;
            directGraphics.fillTriangle(near.leftRoadX, near.centerY, near.rightRoadX, near.centerY, far.rightRoadX, far.centerY, seamColor);
            directGraphics.fillTriangle(far.rightRoadX, far.centerY, far.leftRoadX, far.centerY, near.leftRoadX, near.centerY, seamColor);
        }
    }

    public void addSegment(int z) {
        // While all 100 slots are live the call does nothing.
        if (segmentCount >= 100) {
            return;
        }

        // Samples each curve at z into the slot at tailIndex, overwriting the slot's old contents
        // and rebuilding its flags from 0.
        Segment segment = segments[tailIndex];
        segment.worldX = lateralCurve.evaluate(z);
        segment.worldY = heightCurve.evaluate(z);
        segment.worldZ = z;
        segment.roadWidth = widthCurve.evaluate(z);
        segment.flags = 0;

        segment.leftSpan = leftEdgeCurve.evaluate(z);
        segment.rightSpan = rightEdgeCurve.evaluate(z);
        segment.leftShoulderHeight = leftShoulderCurve.evaluate(z);
        segment.rightShoulderHeight = rightShoulderCurve.evaluate(z);

        segment.colorLeft = layers[0].lookup(z);
        segment.colorRoad = layers[1].lookup(z);
        segment.colorShadow = layers[2].lookup(z);
        segment.colorEdge = layers[3].lookup(z);
        segment.colorRight = layers[4].lookup(z);

        // The sprite pattern follows the slot index. The side is left (0x10000) for slots 0–14 of
        // each 30 and right for the rest. By tailIndex % 15: 1–5 get no sprite, 6–10 get 0x101,
        // 11–14 get 0x100, 0 gets 0x102, and 7 may become an event. Because 100 is not a multiple
        // of 30, the pattern restarts when tailIndex wraps.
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
        if (tailIndex % 15 == 7) {
            addEvent(segment, side);
        }

        // When z reaches the next section's start, flags become 0x300 alone, replacing any sprite
        // or event bits. Only starts up to the last section are checked, so the total-length entry
        // of segmentStarts never triggers a gate.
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
        // When skipped, the segment keeps the 0x101 flags that addSegment already set for slot 7.
        if (trackMode == 0 || eventCount >= 8) {
            return;
        }

        // 0x203 selects case 512 in drawSpriteSegment with sprite table 3, drawn just inside the
        // road edge.
        segment.flags = 0x203 | side;
        eventZ[eventWriteIndex] = segment.worldZ;
        eventX[eventWriteIndex] = segment.worldX;
        // Moves the event x from the road centre toward the chosen side, inset by half of sprite
        // 3's bounds width. Road width 20000 and bounds width 4000 give a shift of 8000.
        if (side == 0x10000) {
            eventX[eventWriteIndex] -= (segment.roadWidth - sprites[3][0].boundsWidth) / 2;
        } else if (side == 0x20000) {
            eventX[eventWriteIndex] += (segment.roadWidth - sprites[3][0].boundsWidth) / 2;
        }

        eventCount++;
        // & 7 wraps the write index within the 8 slots.
        eventWriteIndex = (eventWriteIndex + 1) & 7;
    }

    public void setBackground(Image image, int horizonY, int topColor, int bottomColor) {
        horizonOffset = horizonY;
        skyColor = topColor;
        groundColor = bottomColor;
        tileImage = image;
        // Tile size is read from the image, so image must not be null; render subtracts horizonY
        // from half the view height to place the tile strip.
        tileWidth = tileImage.getWidth();
        tileHeight = tileImage.getHeight();
    }

    public void buildLayers(int trackLength) {
        layers = new TableLookup[5];
        for (int i = 0; i < layers.length; i++) {
            // One entry per 0x8000 (32768) of z, rounded up. trackLength 100000 gives (100000 +
            // 32767) >> 15 = 4 entries, for z 0, 32768, 65536 and 98304.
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
            // Alternating between layerColors[0..4] and [5..9] gives striped entries, so
            // layerColors needs at least 10 values.
            int colorBase = toggle ? 5 : 0;
            toggle = !toggle;

            int c0 = layerColors[colorBase++]; // outer shoulder
            int c1 = layerColors[colorBase++]; // right edge
            int c2 = layerColors[colorBase++]; // road underlay
            int c3 = layerColors[colorBase++]; // left edge
            int c4 = layerColors[colorBase++]; // right shoulder 2

            int leftEdge0 = leftEdgeCurve.evaluate(z);
            int rightEdge0 = rightEdgeCurve.evaluate(z);
            int leftShoulder0 = leftShoulderCurve.evaluate(z);
            int rightShoulder0 = rightShoulderCurve.evaluate(z);
            int lateral0 = lateralCurve.evaluate(z);
            int height0 = heightCurve.evaluate(z);
            int width0 = widthCurve.evaluate(z);

            // Each quantity is also sampled one segment spacing ahead, at z + 12288, to form
            // along-track vectors for the edge normals.
            int leftEdge1 = leftEdgeCurve.evaluate(z + 12288);
            int rightEdge1 = rightEdgeCurve.evaluate(z + 12288);
            int leftShoulder1 = leftShoulderCurve.evaluate(z + 12288);
            int rightShoulder1 = rightShoulderCurve.evaluate(z + 12288);
            int lateral1 = lateralCurve.evaluate(z + 12288);
            int height1 = heightCurve.evaluate(z + 12288);
            int width1 = widthCurve.evaluate(z + 12288);

            // The road normal comes from the height slope: (0, 4096·4096/m, slope·4096/m), where m
            // is FixedMath.sqrt of 4096 plus the slope squared shifted down 12 bits. The light
            // vector has three components of -2365, each about 4096/√3.
            int slope = heightCurve.derivative(z);
            int invMagSlope = FixedMath.sqrt(4096 + ((slope * slope) >> 12));
            roadUnder.values[layerIndex] = Rasterizer.computeLighting(
                c2, 0x202020, 0, (1 << 24) / invMagSlope, (slope << 12) / invMagSlope, -2365, -2365, -2365, 0xFFFFFF, 0x606060);

            // scratchB[0] doubles as a flag: it stays 0 unless a right span exists at z or at z +
            // 12288. The result goes to layers[3], which addSegment stores as colorEdge and
            // drawSegmentPair uses for the right band.
            scratchB[0] = 0;
            if (rightEdge0 > 0) {
                scratchB[0] = -rightEdge0;
                scratchB[1] = -rightShoulder0;
                scratchB[2] = 0;
                scratchA[0] = lateral1 + (width1 >> 1) + rightEdge1 - (lateral0 + (width0 >> 1) + rightEdge0);
                scratchA[1] = height1 + rightShoulder1 - (height0 + rightShoulder0);
                scratchA[2] = -12288;
            } else if (rightEdge1 > 0) {
                scratchB[0] = rightEdge1;
                scratchB[1] = rightShoulder1;
                scratchB[2] = 0;
                scratchA[0] = lateral0 + (width0 >> 1) - (lateral1 + (width1 >> 1));
                scratchA[1] = height0 - height1;
                scratchA[2] = 12288;
            }
            if (scratchB[0] != 0) {
                Rasterizer.crossProduct(scratchA, 0, scratchB, 0, scratchC, 0);
                Rasterizer.normalizeVector(scratchC, 0);
                leftEdgeBand.values[layerIndex] = Rasterizer.computeLighting(
                    c3, 0x202020, scratchC[0], scratchC[1], scratchC[2], -2365, -2365, -2365, 0xFFFFFF, 0x606060);
            }

            // Same scheme for the left side, with scratchA[0] as the flag. The result goes to
            // layers[1], which is read as colorRoad and used for the left band.
            scratchA[0] = 0;
            if (leftEdge0 > 0) {
                scratchA[0] = leftEdge0;
                scratchA[1] = -leftShoulder0;
                scratchA[2] = 0;
                scratchB[0] = lateral1 - (width1 >> 1) - leftEdge1 - (lateral0 - (width0 >> 1) - leftEdge0);
                scratchB[1] = height1 + leftShoulder1 - (height0 + leftShoulder0);
                scratchB[2] = -12288;
            } else if (leftEdge1 > 0) {
                scratchA[0] = -leftEdge1;
                scratchA[1] = leftShoulder1;
                scratchA[2] = 0;
                scratchB[0] = lateral0 - (width0 >> 1) - (lateral1 - (width1 >> 1));
                scratchB[1] = height0 - height1;
                scratchB[2] = 12288;
            }
            if (scratchA[0] != 0) {
                Rasterizer.crossProduct(scratchA, 0, scratchB, 0, scratchC, 0);
                Rasterizer.normalizeVector(scratchC, 0);
                rightEdgeBand.values[layerIndex] = Rasterizer.computeLighting(
                    c1, 0x202020, scratchC[0], scratchC[1], scratchC[2], -2365, -2365, -2365, 0xFFFFFF, 0x606060);
            }

            // Shoulder tables are lit from the road slope plus the shoulder height slope;
            // layers[4] feeds colorRight and layers[0] feeds colorLeft.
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
     * The road parameter is the renderer whose sprite table is used.
     */
    private static final void drawSpriteSegment(Graphics graphics, RoadRenderer road, Segment segment) {
        // depth is written by render's projection pass, so this must run after that pass within
        // the same frame.
        int depth = segment.depth;
        switch (segment.flags & ROAD_MASK) {
            case 256:
            case 512: {
                // roadside sprite, scaled by distance
                boolean rightSide = (segment.flags & ROAD_MASK) == 512;
                // Sprites are shown only between depths 8192 and 136533 (8192 + 128341).
                int progress = depth - 8192;
                if (progress < 0 || progress > 128341) return;

                // scaleStep selects one of 10 sprite images, clamped to 0..9. A null entry at that
                // step means nothing is drawn.
                int scaleStep = (9 * FixedMath.sineDegrees(90 * progress / 31)) >> 12;
                if (scaleStep < 0) {
                    scaleStep = 0;
                } else if (scaleStep >= 10) {
                    scaleStep = 9;
                }

                Sprite sprite = road.sprites[segment.flags & 0xFF][scaleStep];
                if (sprite == null) {
                    return;
                }

                int drawX;
                // drawY defaults to centerY plus half the image height. For kind 0x100, a side
                // sprite moves to the outer corner at the shoulder height, and an unsided one uses
                // centerY.
                int drawY = segment.centerY + sprite.image.getHeight() / 2;
                if ((segment.flags & 0xFF0000) == 0x10000) { // left side
                    if(rightSide){
                        drawX = segment.leftRoadX + sprite.image.getWidth() / 2;
                    } else {
                        drawX = segment.leftOuterX;
                        drawY = segment.leftShoulderY;
                    }
                } else if ((segment.flags & 0xFF0000) == 0x20000) { // right side
                    if(rightSide){
                        drawX = segment.rightRoadX - sprite.image.getWidth() / 2;
                    } else {
                        drawX = segment.rightOuterX;
                        drawY = segment.rightShoulderY;
                    }
                } else { // centered on the road
                    drawX = (segment.leftRoadX + segment.rightRoadX) / 2;
                    if (!rightSide) {
                        drawY = segment.centerY;
                    }
                }
                sprite.draw(graphics, drawX, drawY);
                return;
            }
            case 768: { // gate at a section start
                graphics.setColor(-7319504);
                // Pillar size shrinks with depth: at depth 4096 a pillar is 32 wide and 256 tall.
                // One pillar sits just outside the left road edge, the other starts at the right
                // road edge, and a bar pillarWidth thick joins them at the top.
                int pillarWidth = 131072 / depth;
                int pillarHeight = 1048576 / depth;
                int outerLeft = segment.leftRoadX - pillarWidth;
                int innerLeft = segment.rightRoadX;
                graphics.fillRect(outerLeft, segment.centerY - pillarHeight, pillarWidth, pillarHeight);
                graphics.fillRect(innerLeft, segment.centerY - pillarHeight, pillarWidth, pillarHeight);
                graphics.fillRect(outerLeft + pillarWidth, segment.centerY - pillarHeight, innerLeft - outerLeft - pillarWidth, pillarWidth);
                return;
            }
            default:
                return;
        }
    }

}
