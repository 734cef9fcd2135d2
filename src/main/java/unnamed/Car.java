/*
 * Simulates one car on the track held by a RoadRenderer. update reads the key state and works out
 * steering, gear and speed in 12-bit fixed point, where 4096 is 1. It then moves the car along z
 * and x and pins it to the road, the shoulders or the limits. updateZone is the shared step: it
 * copies the road edges, limits, shoulder heights and road slope at posZ into fields and sorts
 * posX into zones 0 to 4, which the rest of update reads. render chooses a sprite frame from
 * screenX, screenY and the heading; this class never sets screenX or screenY itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Car {
    public RoadRenderer track;
    public Sprite[] sprites;
    public boolean active;
    public int posX;
    public int posY;
    public int posZ;
    public int screenX;
    public int screenY;
    public int throttle;
    public int velocity;
    /**
     * Degrees shifted left by 12, so heading >> 12 is whole degrees; update clamps it to ±327680,
     * which is ±80 degrees.
     */
    public int heading;
    /**
     * Direction of travel in whole degrees. It copies heading >> 12 while the car grips and stays
     * frozen while slipping.
     */
    public int tilt;
    public boolean slipping;
    public boolean running;
    public boolean braking;
    public boolean onGround;
    public boolean inAir;
    /**
     * Added to heading on each moving update. It is clamped to ±24576, which is ±6 degrees per
     * update.
     */
    public int steering;
    /**
     * 1 after an up shift, -1 after a down shift and 0 when neither key is held. A repeat shift in
     * the same direction needs timer above 400.
     */
    public int gearDirection;
    public int gear;
    /**
     * Milliseconds since the last gear change. It grows on every update and is zeroed by each
     * shift.
     */
    public int timer;
    public int[] cosTable;
    public int halfHeight;
    public int midX;
    public int roadWidth;
    public int leftEdge;
    public int rightEdge;
    public int leftLimit;
    public int rightLimit;
    public int leftShoulderHeight;
    public int rightShoulderHeight;
    /**
     * Slope of the road centre line at posZ. It is compared with the tangent of the heading to
     * tell whether the car points further out than the road runs.
     */
    public int midAngle;
    /**
     * Set by updateZone: 0 at or past leftLimit, 1 on the left shoulder, 2 on the road, 3 on the
     * right shoulder and 4 at or past rightLimit.
     */
    public int zone;

    public Car(RoadRenderer track, Sprite[] sprites) {
        this.track = track;
        this.sprites = sprites;
        // update adds this to posY on top of the road and shoulder height.
        this.halfHeight = this.sprites[0].boundsHeight >> 1;
        // One entry per whole degree from 0 to 90. This matches the slip angle in update, which
        // is clamped to 0..90. For example, entry 30 holds FixedMath.cosineDegrees(122880).
        this.cosTable = new int[91];

        for (int degree = 0; degree <= 90; ++degree) {
            this.cosTable[degree] = FixedMath.cosineDegrees(degree << 12);
        }

        // reset leaves timer, zone and the edge fields as they are; update recomputes the edge
        // fields through updateZone before it reads them.
        this.reset(0, 0, 0);
    }

    /**
     * Places the car at rest at the given point in gear 0, running and active, with heading, tilt
     * and steering zeroed.
     */
    public void reset(int x, int y, int z) {
        this.throttle = 0;
        this.velocity = 0;
        this.slipping = false;
        this.braking = false;
        this.running = true;
        this.heading = 0;
        this.tilt = 0;
        this.active = true;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.steering = 0;
        this.gearDirection = 0;
        this.gear = 0;
    }

    /**
     * Advances the car by delta milliseconds. Steering and gear input are handled even when delta
     * is negative, but the car moves only when delta >= 0. Returns true if the forward move
     * crossed a recent track event within a sprite width of its x.
     */
    public boolean update(int delta, KeyState keys) {
        this.timer += delta;
        int oldZ = this.posZ;
        int oldX = this.posX;
        // Refreshes the edges and zone at the position before the move, for the steering nudge and
        // the traction lookup.
        this.updateZone();
        int tangent = FixedMath.tangent(this.heading);
        // Off the road on the left, a heading whose tangent is below the road slope gets steering
        // pushed right by 4096 per second; the right side does the mirror. At delta 50 each nudge
        // is 4096 * 50 / 1000 = 204.
        switch (this.zone) {
            case 0:
            case 1:
                if (tangent < this.midAngle) {
                    this.steering += 4096 * delta / 1000;
                }
                break;
            case 3:
            case 4:
                if (tangent > this.midAngle) {
                    this.steering -= 4096 * delta / 1000;
                }
        }

        // Keys steer only on the ground. Reversing direction first snaps steering to ±4096 instead
        // of working through the old value; otherwise each update adds 12288, or 3 degrees, before
        // the clamp below.
        if (keys.left && this.onGround) {
            this.steering = this.steering > 0 ? -4096 : this.steering - 12288;
        } else if (keys.right && this.onGround) {
            this.steering = this.steering < 0 ? 4096 : this.steering + 12288;
        } else if (this.zone == 2) {
            // on the road: turn the heading towards the road direction
            int target = FixedMath.arcTangent(this.midAngle) * 46080 / FixedMath.FP_PI << 4;
            if (this.heading > target) {
                // Turns at most 61440 per second, which is 15 degrees per second, and stops
                // exactly on the target instead of overshooting it.
                this.heading -= 61440 * delta / 1000;
                if (this.heading < target) {
                    this.heading = target;
                }
            } else if (this.heading < target) {
                this.heading += 61440 * delta / 1000;
                if (this.heading > target) {
                    this.heading = target;
                }
            }

            // With no key on the road, steering is zeroed so that the homing above is the only
            // turn.
            this.steering = 0;
        }

        if (this.steering > 24576) {
            this.steering = 24576;
        } else if (this.steering < -24576) {
            this.steering = -24576;
        }

        if (this.onGround) {
            // Gears run from 0 to 5, and each shift sets throttle to that many fifths of 172032;
            // gear 3 gives 103219. Holding a key repeats a shift only once timer passes 400 ms,
            // while a release or the other key allows an instant shift.
            if (keys.up) {
                if


(this.gearDirection != 1 || this.timer > 400) {
                    if (this.gear < 5) {
                        ++this.gear;
                        this.gearDirection = 1;
                        this.throttle = 172032 * this.gear / 5;
                        this.timer = 0;
                    }
                }
            } else if (keys.down) {
                if (this.gearDirection != -1 || this.timer > 400) {
                    if (this.gear > 0) {
                        --this.gear;
                        this.gearDirection = -1;
                        this.throttle = 172032 * this.gear / 5;
                        this.timer = 0;
                    }
                }
            } else {
                this.gearDirection = 0;
            }

            if (this.throttle < 0) {
                this.throttle = 0;
            } else if (this.throttle > 172032) {
                this.throttle = 172032;
            }
        }

        // Brakes when fire is held on the ground, when inAir is set while off the ground, or in
        // gear 0, where throttle is 0.
        this.braking = this.onGround && keys.fire || !this.onGround && this.inAir || this.throttle == 0;
        int oldVelocity = this.velocity;
        if (delta >= 0) {
            // Traction is read at the position before the move. It scales the braking force, the
            // low-speed push, the drag and the lateral loss.
            int traction = this.track.getTractionScale(this.posX, this.posZ, this.zone);
            int drive = 0;
            // Braking gives -20 * traction below the 172032 cap. Otherwise the car pushes while
            // slower than the throttle target: traction * 32 below (4096 - traction) * 20, and
            // 4096 * 32 above it. With traction 2048 the switch is at 40960, giving 65536 and then
            // 131072.
            if (this.running && this.braking && oldVelocity < 172032) {
                drive -= traction * 20;
            } else if (this.running && !this.slipping && oldVelocity < this.throttle) {
                drive += (oldVelocity < (4096 - traction) * 20 ? traction : 4096) * 32;
            }

            if (oldVelocity > 4096) {
                // slope resistance, normalized to the range -4096..4096
                int slope = this.track.heightCurve.derivative(this.posZ);
                int slopeFactor;
                // Clamping to ±40960 keeps slope * slope within int range before the square root.
                if (slope < -40960) {
                    slopeFactor = -4096;
                } else if (slope > 40960) {
                    slopeFactor = 4096;
                } else {
                    slopeFactor = (slope << 12) / FixedMath.sqrt(4096 + (slope * slope >> 12));
                }

                drive -= 10 * slopeFactor;
            }

            int resistance = oldVelocity * 4096 >> 12;
            // Drag is speed times the average of 4096 and traction: with traction 4096 it equals
            // the speed, and with 0 it is half.
            int drag = resistance * ((4096 + traction) / 2) >> 12;
            int accel = drive - drag;
            // Heading turns only while moving, so steering held at a standstill changes nothing.
            if (oldVelocity > 0) {
                this.heading += this.steering;
                if (this.heading > 327680) {
                    this.heading = 327680;
                } else if (this.heading < -327680) {
                    this.heading = -327680;
                }
            }

            // Degrees between the travel direction (tilt) and the heading, kept in 0..90 so that
            // 90 - slip indexes cosTable.
            int slip = this.tilt - (this.heading >> 12);
            if (slip < 0) {
                slip = -slip;
            }

            if (slip > 90) {
                slip = 90;
            }

            // The cosine of 90 - slip is the sine of slip, so the loss is 0 when tilt matches the
            // heading and reaches the full traction at 90 degrees.
            int grip = this.cosTable[90 - slip];
            int lateralLoss = grip * traction >> 12;
            lateralLoss = lateralLoss * 4096 >> 12;
            accel -= lateralLoss;
            // Once slipping, tilt stops following the heading, and the drive push above stops
            // until grip recovers.
            if (oldVelocity > 4096 && oldVelocity * grip >> 12 > 4096 + ((traction * traction >> 12) * 163840 >> 12)) {
                this.slipping = true;
            } else {
                this.tilt = this.heading >> 12;
                this.slipping = false;
            }

            // Applies the per-second acceleration over delta ms, then keeps the result in
            // 0..172032.
            int newVelocity = oldVelocity + accel * delta / 1000;
            if (newVelocity < 0) {
                newVelocity = 0;
            } else if (newVelocity > 172032) {
                newVelocity = 172032;
            }

            // For tilts within ±45 degrees the division makes the z advance equal moveDelta and x
            // advance moveDelta * tan(tilt). Past 45 the divisor stays at cos 45, so z shrinks.
            int angle = this.tilt;
            if (angle < -45) {
                angle = -45;
            } else if (angle > 45) {
                angle = 45;
            }

            int cosA = FixedMath.cosineDegrees(angle << 12);
            // Smooths speed with two thirds of the old value and one third of the new, since 2731
            // + 1365 = 4096. From 0 toward 3000 this gives 999.
            this.velocity = (this.velocity * 2731 + newVelocity * 1365) >> 12;
            int moveDelta = this.velocity * delta / 1000;
            int zDelta = moveDelta * FixedMath.cosineDegrees(this.tilt << 12) / cosA;
            int xDelta = moveDelta * FixedMath.sineDegrees(this.tilt << 12) / cosA;
            this.posZ += zDelta;
            this.posX += xDelta;
            // Zone and edges are refreshed at the moved position for the pinning below.
            this.updateZone();
            tangent = FixedMath.tangent(this.heading);


            this.posY = 0;
            switch (this.zone) {
                case 0:
                    // Beyond the left limit with a shoulder present (leftShoulderHeight >= 0) and
                    // the track not walled, the car is pinned to leftLimit at full shoulder
                    // height. Otherwise it is pinned to the road edge.
                    if (this.leftShoulderHeight >= 0 && !this.track.walled) {
                        if (this.leftEdge - this.leftLimit > 0) {
                            this.posY = this.leftShoulderHeight;
                        }

                        this.posX = this.leftLimit;
                    } else {
                        this.posX = this.leftEdge;
                    }

                    // Still pointing outward above speed 4096, the car loses 245760 per second,
                    // but speed never drops below 4096 from this.
                    if (tangent < this.midAngle && this.velocity > 4096) {
                        this.velocity -= 245760 * delta / 1000;
                        if (this.velocity < 4096) {
                            this.velocity = 4096;
                        }
                    }
                    break;
                case 1:
                    if (this.leftShoulderHeight >= 0 && !this.track.walled) {
                        int offset = this.posX - this.leftLimit;
                        if (this.leftEdge - this.leftLimit > 0) {
                            // Height falls linearly from leftShoulderHeight at leftLimit to 0 at
                            // leftEdge. For a height of 800 halfway across, this gives 400. The
                            // width check avoids dividing by zero.
                            this.posY = this.leftShoulderHeight - this.leftShoulderHeight * offset / (this.leftEdge - this.leftLimit);
                        }
                    } else {
                        this.posX = this.leftEdge;
                    }

                    if (tangent < this.midAngle && this.velocity > 4096) {
                        // The track's shoulderDrag is the per-second deceleration on the shoulders.
                        this.velocity -= this.track.shoulderDrag * delta / 1000;
                        if (this.velocity < 4096) {
                            this.velocity = 4096;
                        }
                    }
                    break;
                case 3:
                    if (this.rightShoulderHeight >= 0 && !this.track.walled) {
                        int offset = this.posX - this.rightEdge;
                        if (this.rightLimit - this.rightEdge > 0) {
                            // Height rises linearly from 0 at rightEdge to rightShoulderHeight at
                            // rightLimit.
                            this.posY = this.rightShoulderHeight * offset / (this.rightLimit - this.rightEdge);
                        }
                    } else {
                        this.posX = this.rightEdge;
                    }

                    if (tangent > this.midAngle && this.velocity > 4096) {
                        this.velocity -= this.track.shoulderDrag * delta / 1000;
                        if (this.velocity < 4096) {
                            this.velocity = 4096;
                        }
                    }
                    break;
                case 4:
                    if (this.rightShoulderHeight >= 0 && !this.track.walled) {
                        if (this.rightLimit - this.rightEdge > 0) {
                            this.posY = this.rightShoulderHeight;
                        }

                        this.posX = this.rightLimit;
                    } else {
                        this.posX = this.rightEdge;
                    }

                    if (tangent > this.midAngle && this.velocity > 4096) {
                        this.velocity -= 245760 * delta / 1000;
                        if (this.velocity < 4096) {
                            this.velocity = 4096;
                        }
                    }
            }

            // The road height at posZ is added on top of any shoulder height set above.
            this.posY += this.track.heightCurve.evaluate(this.posZ) + this.halfHeight;
        }

        // check the recent track events (ring buffer of 8) crossed during this step
        int z = this.posZ - oldZ;
        // Starts at the oldest of eventCount entries. With eventWriteIndex 2 and eventCount 3 it
        // starts at 7 and visits 7, 0 and 1.
        int evt = this.track.eventWriteIndex - this.track.eventCount & 7;

        while (z > 0 && evt != this.track.eventWriteIndex) {
            int zStart = this.track.eventZ[evt];
            if (zStart >= oldZ && zStart < this.posZ) {
                int xStart = this.track.eventX[evt];
                // Walks back from the new position along the move to estimate x where it crossed
                // the event's z. The product is taken in long so that it cannot overflow.
                int x = (int) ((long) (this.posX - oldX) * (this.posZ - zStart) / z);
                x = this.posX - x;
                // A hit is any x within one width of sprites[3][0] on either side of the event x.
                if (x >= xStart - this.track.sprites[3][0].boundsWidth && x <= xStart + this.track.sprites[3][0].boundsWidth) {
                    return true;
                }
            }

            evt = evt + 1 & 7;
        }

        return false;
    }

    public void render(Graphics g) {
        // A logistic of the car's distance from the clip centre, 16777216 / (4096 +
        // exponential(-dx * 32)), is scaled to 0..180 and taken from 90, so the angle swings
        // across the screen. The heading and the track's steer in degrees are added before
        // clamping to ±35.
        int viewAngle = -(16777216 / (4096 + FixedMath.exponential(-(this.screenX - g.getClipWidth() / 2 << 6 >> 1))) * 180 >> 12) + 90 + (this.heading >> 12) + (this.track.steer >> 12);
        if (viewAngle < -35) {
            viewAngle = -35;
        }

        if (viewAngle > 35) {
            viewAngle = 35;
        }

        // Stretches ±35 to ±90 degrees in degrees << 12. For viewAngle 35 this gives 368640, a
        // sine of 4096, half 4096 and frame 20; 0 gives frame 10.
        int angle = 368640 * viewAngle / 35;
        int half = 2048 + (FixedMath.sineDegrees(angle) >> 1);
        // Over ±90 degrees half runs 0..4096: left of centre takes frames 0 to 10, right of centre
        // 10 to 20, and sprites needs at least 21 entries.
        int frame = 20 * half >> 12;
        this.sprites[frame].draw(g, this.screenX, this.screenY);
    }

    /**
     * Fills the edge, limit, shoulder and slope fields from the track curves at posZ and returns
     * the zone. A side whose limit equals its edge has no shoulder zone, so the car goes from zone
     * 2 straight to 0 or 4. For example, with midX 0, width 200 and a left edge curve of 50,
     * leftEdge is -100, leftLimit is -150 and x = -120 is zone 1.
     */
    public int updateZone() {
        this.midX = this.track.lateralCurve.evaluate(this.posZ);
        this.roadWidth = this.track.widthCurve.evaluate(this.posZ);
        this.leftEdge = this.midX - this.roadWidth / 2;
        this.leftLimit = this.leftEdge - this.track.leftEdgeCurve.evaluate(this.posZ);
        this.rightEdge = this.midX + this.roadWidth / 2;
        this.rightLimit = this.rightEdge + this.track.rightEdgeCurve.evaluate(this.posZ);
        this.leftShoulderHeight = this.track.leftShoulderCurve.evaluate(this.posZ);
        this.rightShoulderHeight = this.track.rightShoulderCurve.evaluate(this.posZ);
        this.midAngle = this.track.lateralCurve.derivative(this.posZ);
        if (this.posX <= this.leftLimit) {
            this.zone = 0;
        } else if (this.posX <= this.leftEdge && this.leftEdge != this.leftLimit) {
            this.zone = 1;
        } else if (this.posX < this.rightEdge) {
            this.zone = 2;
        } else if (this.posX < this.rightLimit && this.rightEdge != this.rightLimit) {
            this.zone = 3;
        } else {
            this.zone = 4;
        }

        return this.zone;
    }
}
