/*
 * Mutable 2D point with double coordinates; equals compares both coordinates exactly and hashCode
 * mixes their bit patterns with the multiply-by-31 scheme.
 */
package com.google.zxing.qrcode.detector;

public class Point {
    public double x;
    public double y;

    public Point() {
        this(0, 0);
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point(double[] vals) {
        this();
        set(vals);
    }

    @Override
    public Point clone() {
        return new Point(x, y);
    }

    public double dot(Point p) {
        return x * p.x + y * p.y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Point))
            return false;

        Point it = (Point) obj;

        return x == it.x && y == it.y;
    }

    @Override
    public int hashCode() {
        long xBits = Double.doubleToLongBits(x);
        long yBits = Double.doubleToLongBits(y);
        return ((int) (xBits ^ (xBits >>> 32)) + 31) * 31
                + (int) (yBits ^ (yBits >>> 32));
    }

    /**
     * Uses Rect's half-open bounds, so a point on the right or bottom edge is outside.
     */
    public boolean inside(Rect r) {
        return r.contains(this);
    }

    public void set(double[] vals) {
        if (vals != null) {
            // A null array or missing entries leave zeros: {5} sets (5, 0), an empty array (0, 0).
            x = vals.length > 0 ? vals[0] : 0;
            y = vals.length > 1 ? vals[1] : 0;

        } else {
            x = 0;
            y = 0;
        }
    }

    @Override
    public String toString() {
        return "{" + x + ", " + y + "}";
    }
}
