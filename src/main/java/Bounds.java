/**
 * Axis-aligned rectangle with a strict overlap test: rectangles sharing only an edge, such as
 * right 10 against other.left 10, don't intersect.
 */
public class Bounds
{
    public int left, top, right, bottom;

    public Bounds(int left, int top, int right, int bottom)
    {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
    }

    public boolean intersects(Bounds other)
    {
		boolean intersects = bottom > other.top && top < other.bottom &&
							 right > other.left && left < other.right;
		return intersects;
    }
}
