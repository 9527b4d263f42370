/*
 * Keeps a position in cylindrical form alongside its Euclidean form, and recomputes the Euclidean
 * vector whenever setCyl or updateEucl runs. Direct edits to the object from getCyl need a call to
 * updateEucl afterwards.
 */
package hexagon.util;

import hexagon.world.World;

import org.joml.Vector3f;

public class Vec3f {

	private Vector3f eucl;
	private CylVec3 cyl;

	public Vec3f() {
		cyl = new CylVec3();
		eucl = new Vector3f();
	}

	public Vec3f(CylVec3 vec) {
		// The passed object itself becomes cyl, so later changes to it are shared.
		cylToEuclCoords(cyl = vec, eucl = new Vector3f());
	}

	public void setCyl(CylVec3 src) {
		cyl.x = src.x;
		cyl.r = src.r;
		cyl.rv = src.rv;
		cylToEuclCoords(cyl, eucl);
	}

	public void setCyl(float x, double r, double v) {
		cyl.x = x;
		cyl.r = (float) r;
		v = MathUtil.superMod(v, 2 * Math.PI);
		// The angle is wrapped into [0, 2π) and stored as the arc length r * v.
		cyl.rv = (float) (r * v);
		cylToEuclCoords(cyl, eucl);
	}

	public Vector3f getEucl() {
		return eucl;
	}

	public CylVec3 getCyl() {
		return cyl;
	}

	public void updateEucl() {
		cyl.rv = (float) MathUtil.superMod(cyl.rv, 2 * Math.PI * cyl.r);
		cylToEuclCoords(cyl, eucl);
	}

	public static void cylToEuclCoords(CylVec3 src, Vector3f dest) {
		dest.x = src.x;
		// The angle is rv / r. Subtracting World.radius puts r = radius with rv = 0 at y 0.
		dest.y = (float) (src.r * Math.cos(src.rv / src.r) - World.radius);
		dest.z = -(float) (src.r * Math.sin(src.rv / src.r));
	}

}
