/*
 * Integer rectangle given by its top-left corner and size; contains, tl and br treat it as
 * half-open, covering columns x to x+width-1 and rows y to y+height-1.
 */
package com.google.zxing.qrcode.detector;

public class Rect {
    public int x, y, width, height;

    public Rect() {
        this(0, 0, 0, 0);
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(double[] vals) {
        set(vals);
    }

    public Rect(Point p1, Point p2) {
        // Takes the smaller coordinates as the corner and the differences as the size, casting to
        // int by truncation: (5,2) and (1,7) give x 1, y 2, width 4, height 5.
        x = (int) (p1.x < p2.x ? p1.x : p2.x);
        y = (int) (p1.y < p2.y ? p1.y : p2.y);
        width = (int) (p1.x > p2.x ? p1.x : p2.x) - x;
        height = (int) (p1.y > p2.y ? p1.y : p2.y) - y;
    }

    public double area() {
        // The product is formed in int and only then widened to double.
        return width * height;
    }

    public Point br() {
        // Corner just past the rectangle, the exclusive end matching contains.
        return new Point(x + width, y + height);
    }

    @Override
    public Rect clone() {
        return new Rect(x, y, width, height);
    }

    public boolean contains(Point p) {
        return x <= p.x && p.x < x + width && y <= p.y && p.y < y + height;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Rect))
            return false;

        Rect it = (Rect) obj;
        return x == it.x && y == it.y && width == it.width && height == it.height;
    }

    @Override
    public int hashCode() {
        // Each int field is widened to double and its bits folded to an int before the
        // multiply-by-31 mixing.
        long heightBits = Double.doubleToLongBits(height);
        long widthBits = Double.doubleToLongBits(width);
        long xBits = Double.doubleToLongBits(x);
        long yBits = Double.doubleToLongBits(y);
        return ((((int) (heightBits ^ (heightBits >>> 32)) + 31) * 31
                + (int) (widthBits ^ (widthBits >>> 32))) * 31
                + (int) (xBits ^ (xBits >>> 32))) * 31
                + (int) (yBits ^ (yBits >>> 32));
    }

    public void set(double[] vals) {
        if (vals != null) {
            // Values are truncated toward zero; entries beyond the array's length, or a null
            // array, give 0.
            x = vals.length > 0 ? (int) vals[0] : 0;
            y = vals.length > 1 ? (int) vals[1] : 0;
            width = vals.length > 2 ? (int) vals[2] : 0;
            height = vals.length > 3 ? (int) vals[3] : 0;
        } else {
            x = 0;
            y = 0;
            width = 0;
            height = 0;
        }
    }

    public Point tl() {
        return new Point(x, y);
    }

    @Override
    public String toString() {
        return "{" + x + ", " + y + ", " + width + "x" + height + "}";
    }
}
