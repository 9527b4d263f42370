package hexagon.util;

/**
 * A point in cylinder coordinates: x along the axis, r the distance from it and rv the arc length
 * r * angle.
 */
public class CylVec3 {
	public float x, r, rv;
}
