/*
 * Tests whether a vertical hexagonal prism, moved from a position plus offset by velocity times
 * timeStep, would overlap any block the world reports as non-null. willCollide finds the moved
 * point's cell, then scans every layer from the box's bottom to its top across that cell and its
 * six neighbours. intersect checks overlap on y, x, z and the z - x diagonal.
 */
package hexagon;

import hexagon.util.MathUtil;
import hexagon.world.World;

import org.joml.Vector3f;

public class HexBox {
	private final float radius;
	private final float height; 
	private final Vector3f offset;
	
	public HexBox(float radius, float height, Vector3f offset) {
		this.radius = radius;
		this.height = height;
		this.offset = offset;
	}
	
	public boolean willCollide(Vector3f _position, Vector3f velocity, float timeStep, World world) {
		// add with a new destination leaves the caller's position unchanged.
		Vector3f placeInBlock = _position.add(offset, new Vector3f());
		placeInBlock.x += velocity.x * timeStep;
		placeInBlock.y += velocity.y * timeStep;
		placeInBlock.z += velocity.z * timeStep;
		Vector3f blockCoords = MathUtil.toBlockCoords(placeInBlock, null, placeInBlock, false);
		Vector3f position = blockCoords.add(placeInBlock, new Vector3f());
		
		int xx = (int) (blockCoords.x);
		int zz = (int) (blockCoords.z);
		
		// Rounds to the nearest layer; a base at y = 10.2 with height 3.5 scans layers 10 to 14.
		for (int y = (int) Math.floor(position.y + 0.5f); y <= (int) Math.floor(position.y + 0.5f + height); y++)
			for (int x = -1; x <= 1; x++)
				for (int z = -1; z <= 1; z++) {
					// Skips the (1, 1) and (-1, -1) offsets, leaving seven cells: the centre and
					// its six hex neighbours.
					if (x*z != 1)
						if (intersect(position, xx + x, y, zz + z))
							if (world.getBlock(xx + x, y, zz + z) != null)
								return true;
				}
		
		return false;
	}
	
	private boolean intersect(Vector3f position, int x, int y, int z) {
		boolean intY = y+0.5f > position.y				&&		y-0.5f < position.y + height;
		boolean intX = x+0.5f > position.x - radius		&&		x-0.5f < position.x + radius;
		boolean intZ = z+0.5f > position.z - radius		&&		z-0.5f < position.z + radius;
		// Overlap on the z - x diagonal axis.
		boolean intW = z-x+0.5f > position.z - position.x - radius		&&		z-x-0.5f < position.z - position.x + radius;
		
		return intY && intX && intZ && intW;
	}
}
