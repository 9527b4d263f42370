/*
 * Gathers static helpers that build JOML model, projection and view matrices and convert between
 * the block grid and world positions. Each matrix builder resets a passed matrix to identity, or
 * allocates a new one when it is null. The block conversions read the live camera in Main.main.
 * fromBlockCoords scales horizontal distance from the camera, and the radius, by an exponential of
 * the height above the camera, and toBlockCoords divides that factor back out before snapping a
 * point to its hexagon. Chunk z wraps modulo 256 and block z modulo 4096 through superMod.
 */
package hexagon.util;

import hexagon.Camera;
import hexagon.Main;
import hexagon.model.HexagonModel;
import hexagon.world.World;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class MathUtil {

	/**
	 * These shared axes are passed to every rotate call here, so mutating them would change every
	 * matrix built afterwards.
	 */
	public static final Vector3f unitX = new Vector3f(1, 0, 0), unitY = new Vector3f(0, 1, 0),
			unitZ = new Vector3f(0, 0, 1);

	private MathUtil() {
	}

	// creates transformation matrix relative to given parameters and
	// stores it in 'matr'. If 'matr' is null, creates new matrix
	public static Matrix4f transformationMatrix(Vector2f pos, Vector2f scale, Matrix4f matr) {
		if (matr == null) {
			matr = new Matrix4f();
		} else {
			matr.identity();
		}
		// Because translation comes before scale, vertices are scaled first. With pos (0.5, 0.5)
		// and scale (0.25, 0.25), point (1, 0) maps to (0.75, 0.5).
		matr.translate(new Vector3f(pos.x, pos.y, 0));
		matr.scale(new Vector3f(scale.x, scale.y, 1f));
		return matr;
	}

	public static Matrix4f transformationMatrix(Vector3f pos, Vector3f rotation, float scale, float globalScale,
			Matrix4f matr) {
		if (matr == null) {
			matr = new Matrix4f();
		} else {
			matr.identity();
		}
		// globalScale is applied outermost, so it scales the translation too. The same vector is
		// reused below for the per-object scale.
		Vector3f tempVec = new Vector3f(globalScale, globalScale, globalScale);
		if (globalScale != 1f) {
			matr.scale(tempVec);
		}
		matr.translate(pos);
		// Vertices are scaled, then rotated about Z, then Y, then about X by a quarter turn minus
		// rotation.x, and finally translated.
		matr.rotate((float) Math.PI / 2f - rotation.x, unitX);
		matr.rotate(rotation.y, unitY);
		matr.rotate(rotation.z, unitZ);
		tempVec.set(scale, scale, scale);
		matr.scale(tempVec);
		return matr;
	}

	public static Matrix4f projectionMatrix(float fov, float aspect, float near, float far, Matrix4f matr) {
		if (matr == null) {
			matr = new Matrix4f();
		} else {
			matr.identity();
		}
		// JOML expects the vertical field of view in radians.
		matr.setPerspective(fov, aspect, near, far);
		return matr;
	}

	public static Matrix4f viewMatrix(Camera camera, Matrix4f matr) {
		if (matr == null) {
			matr = new Matrix4f();
		} else {
			matr.identity();
		}
		// Applies only rotations, in the order Z, X, Y, with no translation.
		matr.rotate(camera.rotation.z, unitZ);
		matr.rotate(camera.rotation.x, unitX);
		matr.rotate(camera.rotation.y, unitY);
		return matr;
	}

	public static void chunkCoordsToReal(Vector3f chunkCoords, Vector3f dest) {
		// Columns are x60 + 1 apart, about 1.5 units. z gets half of x added and then wraps into
		// [0, 256): x 2 and z 255 give 256, which wraps to 0.
		float xx = chunkCoords.x * (HexagonModel.x60 + 1);
		dest.z = superMod((chunkCoords.z + chunkCoords.x * .5f), 256f) * World.blockToCoordRatio;
		dest.x = xx;
		dest.y = chunkCoords.y;
	}

	public static void realCoordsToChunk(Vector3f realCoords, Vector3f dest) {
		float xx = realCoords.x / (HexagonModel.x60 + 1);
		dest.z = superMod((realCoords.z / HexagonModel.y60 - xx) / 2, 256f);
		dest.x = xx;
		dest.y = realCoords.y;
	}

	public static float hypot(float a, float b, float c) {
		return (float) Math.sqrt(a * a + b * b + c * c);
	}

	public static float clamp(float a, float low, float high) {
		return (a < low) ? low : ((a > high) ? high : a);
	}

	// super-Modulus operator == always >= 0
	public static int superMod(int x, int m) {
		// Java's % keeps the sign of x, so -1 % 256 is -1, and adding m gives 255. For a positive
		// m the result lies in [0, m).
		x %= m;
		if (x < 0)
			x += m;
		return x;
	}

	public static float superMod(float x, float m) {
		x %= m;
		if (x < 0)
			x += m;
		// A tiny negative remainder plus m can round to exactly m in float, as -1e-6f + 256f does.
		// Folding that to 0 keeps the result below m.
		if (x == m)
			x = 0;
		return x;
	}

	public static double superMod(double x, double m) {
		x %= m;
		if (x < 0)
			x += m;
		if (x == m)
			x = 0;
		return x;
	}

	public static int fitChunkZ(int z) {
		return superMod(z, 256);
	}

	public static float fitChunkZ(float z) {
		return superMod(z, 256f);
	}

	/**
	 * Converts coordinates from real (xyz, known from OpenGL) to Block coordinates
	 * using rounding to nearest 6 neighbours on plane z=0. minDelta: (equal length)
	 * (-0.5, -0.5, -0.5) to (0.5, 0.5, 0.5). In result.xz - blockCoords, in
	 * result.y - 'integer' part of xyz.y and in offset - minDelta is stored. If
	 * offset is null, result holds the unrounded coordinates.
	 */
	public static Vector3f toBlockCoords(Vector3f vec, Vector3f result, Vector3f offset) {
		return toBlockCoords(vec, result, offset, true);
	}

	public static Vector3f toBlockCoords(Vector3f vec, Vector3f result, Vector3f offset, boolean useCameraY) {
		if (result == null)
			result = new Vector3f();
		float camX = Main.main.camera.camX;
		// finds the closest hexagonal coords to given in 3D real coordinates
		double y = vec.y;
		// convert logarithmic coordinate to Euclidean
		double mult = (!useCameraY) ? 1 : (Math.exp((y - Main.main.camera.camY) / World.radius));

		double x = ((vec.x - camX) / mult + camX) / (HexagonModel.x60 + 1);
		// Axial z is the real z in block units minus half the column, as in chunkCoordsToReal.
		double z = (vec.z / World.blockToCoordRatio - x / 2);

		int xInt = (int) Math.round(x);
		int zInt = (int) Math.round(z);

		// moves to the neighbouring cell until the point lies inside the hexagon
		while (true) {
			double xx = x - xInt, zz = z - zInt;
			double xp = xx + .5 * zz;
			if (Math.abs(xp) > .5) {
				if (xp > 0) {
					xInt++;
				} else {
					xInt--;
				}
				continue;
			}
			double zp = zz + .5 * xx;
			if (Math.abs(zp) > .5) {
				if (zp > 0) {
					zInt++;
				} else {
					zInt--;
				}
				continue;
			}
			double wp = zp - xp;
			if (!(Math.abs(wp) > .5)) {
				break;
			}
			if (wp > 0) {
				zInt++;
				xInt--;
			} else {
				zInt--;
				xInt++;
			}
		}
		double xx = x - xInt, zz = z - zInt;
		double xp = (xx + .5 * zz), zp = (zz + .5 * xx);
		// Only the snapped z is wrapped, to [0, 4096). The unrounded branch below keeps z as
		// computed.
		zInt = superMod(zInt, 4096);
		if (offset != null) {
			result.set(xInt, (float) Math.floor(y), zInt);
			// offset.y is the part of y above its floor, shifted into [-0.5, 0.5).
			offset.set((float) xp, (float) y - result.y - .5f, (float) zp);
		} else {
			result.set((float) x, (float) y, (float) z);
		}

		return result;
	}

	public static Vec3f fromBlockCoords(Vector3f vec, Vector3f offset, Vec3f result) {
		if (result == null)
			result = new Vec3f();
		float camX = Main.main.camera.camX;
		// Uses the same exponential factor as toBlockCoords, with the height including the offset.
		double mult = (Math.exp((vec.y + offset.y - Main.main.camera.camY) / World.radius));
		// The cylinder x is measured from camX and scaled by mult, and the radius is World.radius
		// times mult. The angle is x plus twice z plus offset.z, minus camera.position.z / y60,
		// times angleHalfHexagon, and setCyl wraps it into [0, 2π).
		result.setCyl((float) (((HexagonModel.x60 + 1) * vec.x + offset.x - camX) * mult), World.radius * mult,
				(vec.x + vec.z * 2 + offset.z - Main.main.camera.position.z / HexagonModel.y60)
				* World.angleHalfHexagon);
		return result;
	}

	public static void floorAll(Vector3f vec) {
		vec.x = (float) Math.floor(vec.x);
		vec.y = (float) Math.floor(vec.y);
		vec.z = (float) Math.floor(vec.z);
	}
}
