/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk.measure;

/** One point of a reading: x is its time in seconds, y its value. */
public class MeasDataPoint {
    private final double x;
    private final double y;

    public MeasDataPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
