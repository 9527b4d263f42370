package hexagon.util;

import hexagon.Camera;
import hexagon.Main;
import hexagon.model.HexagonModel;
import hexagon.world.Block;
import hexagon.world.World;
import hexagon.world.block.BlockType;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Steps along the mouse ray from the camera's block through neighbouring hexagonal prisms until it
 * reaches a block or leaves reach.
 */
public class MousePicker {
	private Vector4f tempVec4;
	private Vector3f currentRay;
	/**
	 * Read hoverBlockExists rather than testing this value against 0.
	 */
	private long hoverBlock; // ==0 if no hoverBlock
	private boolean hoverBlockExists = false;
	// the hovered block's face the ray enters by, numbered as Block.neighbourOffsets
	// Or -1 if the camera is inside the hovered block
	private int hoverSide;

	private Camera camera;

	private Vector3f[] points;

	public MousePicker(Camera camera) {
		this.camera = camera;
		tempVec4 = new Vector4f();
		currentRay = new Vector3f();
		points = new Vector3f[12];
		for (int i = 0; i < 12; i++) {
			points[i] = new Vector3f();
		}
	}

	public Vector3f getCurrentRay() {
		return currentRay;
	}

	public long getHoverBlock() {
		return hoverBlock;
	}

	public boolean hoverBlockExists() {
		return hoverBlockExists;
	}

	public int getHoverSide() {
		return hoverSide;
	}

	public void update() {
		currentRay = calculateMouseRay();
	}

	private Vector3f calculateMouseRay() {
		if (Main.main.moveWithMouse) {
			tempVec4.set(0, 0, -1, 1);
		} else {
			// Maps the pixel to [-1, 1]. mousePos.x = 0 gives -1 and windowSize.x gives 1.
			tempVec4.set((float) Main.main.mousePos.x * 2 / Main.main.windowSize.x - 1,
					(float) Main.main.mousePos.y * 2 / Main.main.windowSize.y - 1, -1f, 1f);
		}
		return toWorldCoords(toEyeCoords(tempVec4));
	}

	private Vector3f toWorldCoords(Vector4f eyeCoords) {
		eyeCoords.mul(camera.invViewMatr);
		currentRay.set(eyeCoords.x, eyeCoords.y, eyeCoords.z);
		currentRay.normalize();
		return currentRay;
	}

	private Vector4f toEyeCoords(Vector4f clipCoords) {
		clipCoords.mul(camera.invProjMatr);
		// z = -1 points forward. w = 0 makes it a direction, so the translation in invViewMatr has
		// no effect.
		clipCoords.set(clipCoords.x, clipCoords.y, -1f, 0f);
		return clipCoords;
	}


	/**
	 * Updates value of 'hoverBlock' to correct value.
	 */
	public void updateBlockPointedAt(World world) {
		Vector3f camEucl = Main.main.camera.realPosition.getEucl();
		Vector3f current = new Vector3f(Main.main.camera.blockCoords);
		byte[] offsets = null;
		BlockType block = world.getBlock((int) current.x, (int) current.y, (int) current.z);

		// first checks if camera is under some block - if so, it is hovering block
		if (block != null) {
			hoverBlock = World.encodeBlockCoords((int) current.x, (int) current.y, (int) current.z);
			hoverBlockExists = true;
			hoverSide = -1;
			return;
		}

		// creates vectors used in algorithm
		Vector3f PA = new Vector3f();
		Vector3f PB = new Vector3f();
		Vector3f temp = new Vector3f();
		Vec3f tempVec3f = new Vec3f();

		int sideNum = -1;
		while (true) {
			// points for 'block at distance of 1 from camera'
			for (int i = 0; i < 12; i++) {
				// Points 0-5 take offset y = 1 and points 6-11 take y = 0 (integer division in 1 -
				// i / 6). z is divided by y60 to match the units fromBlockCoords uses for z.
				double v = (i % 6) / 3.d * Math.PI;
				// converts to real coordinates points
				temp.set((float) Math.cos(v), 1 - i / 6,
						(float) (Math.sin(v) / HexagonModel.y60));
				points[i].set(MathUtil.fromBlockCoords(current, temp, tempVec3f).getEucl());
			}

			// linear search with 'toTheRight' as list-search oracle
			// finds two points: 'last true' and 'first false'
			int index = 0;
			sideNum = -1;

			// Edges run vertically from points[i + 6] to points[i]. The search finds where the ray
			// changes side among the six edges.
			points[index + 6].sub(camEucl, PA);
			points[index].sub(camEucl, PB);
			boolean startRight = toTheRight(currentRay, PA, PB);
			if (startRight) {
				index = 6;
				while (--index != 0) {
					points[index + 6].sub(camEucl, PA);
					points[index].sub(camEucl, PB);
					if (!toTheRight(currentRay, PA, PB)) {
						break;
					}
				}
			} else {
				while (++index != 6) {
					points[index + 6].sub(camEucl, PA);
					points[index].sub(camEucl, PB);
					if (toTheRight(currentRay, PA, PB)) {
						break;
					}
				}
				// no edge changed side: should not happen
				if (index == 6) {
					System.err.println("Index == 6. This is a bug!\n" +
							"\tcurrent: " + current + "\n" +
							"\tcurrentRay: " + currentRay);
					return;
				}
				index--;
			}
			// 'index' is last true now, side is from (index+1) to index

			// determines to which of three sides point is mapped
			points[(index + 1) % 6].sub(camEucl, PA);
			points[index].sub(camEucl, PB);
			if (toTheRight(currentRay, PA, PB)) {
				points[index + 6].sub(camEucl, PA);
				points[(index + 1) % 6 + 6].sub(camEucl, PB);
				if (toTheRight(currentRay, PA, PB)) {
					// right
					sideNum = index + 2;
				} else {
					// top
					sideNum = 1;
				}
			} else {
				// left
				sideNum = 0;
			}

			// now finds point which 'side' and its side and
			// calculates distance between it and Camera along 'currentRay'
			if (sideNum == 0) {
				points[(index + 5) % 6].sub(points[index], PA);
				points[(index + 1) % 6].sub(points[index], PB);
			} else if (sideNum == 1) {
				points[(index + 1) % 6 + 6].sub(points[index + 6], PA);
				points[(index + 5) % 6 + 6].sub(points[index + 6], PB);
			} else {
				points[index].sub(points[index + 6], PA);
				points[(index + 1) % 6 + 6].sub(points[index + 6], PB);
			}
			Vector3f pointOnSide = points[(sideNum == 0 ? index : index + 6)];
			// v1 is the face normal, and the distance is the plane distance divided by the ray's
			// component along v1.
			Vector3f v1 = PA.cross(PB, new Vector3f());

			// stops when the ray hits the side from inside or the side is out of reach
			// A NaN distance fails the <= test, so a ray parallel to the face also ends the search
			// with no block.
			if ((currentRay.dot(v1) > 0)
					|| !(Math.abs(pointOnSide.sub(camEucl, new Vector3f()).dot(v1) /
							currentRay.dot(v1)) <= World.blockToCoordRatio * World.reachDistance)) {
				hoverBlock = 0L;
				hoverBlockExists = false;
				return;
			}


			offsets = Block.neighbourOffsets[sideNum];
			current.set(current.x + offsets[0], current.y + offsets[1],
					current.z + offsets[2]);

			block = world.getBlock((int) current.x, (int) current.y, (int) current.z);
			if (block != null) {
				break;
			}
		}
		hoverBlock = World.encodeBlockCoords((int) current.x, (int) current.y, (int) current.z);
		// Converts sideNum into the numbering of hoverSide. sideNum 0 gives 1, 1 gives 0, and 2
		// gives 5.
		hoverSide = (sideNum < 2 ? 1 - sideNum : ((sideNum + 1) % 6) + 2);
		hoverBlockExists = true;
	}

	/**
	 * Strictly positive only. A ray lying in the plane through PA and PB counts as not to the
	 * right.
	 */
	private boolean toTheRight(Vector3f ray, Vector3f PA, Vector3f PB) {
		return PA.dot(PB.cross(ray, new Vector3f())) > 0;
	}
}
