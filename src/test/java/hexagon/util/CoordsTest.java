package hexagon.util;

import static org.junit.jupiter.api.Assertions.*;

import hexagon.Main;
import hexagon.TestGame;
import hexagon.model.HexagonModel;
import hexagon.world.Chunk;
import hexagon.world.World;
import hexagon.world.block.BlockType;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The block coordinate rules: real to block coordinates and back, the packed keys, z round the ring. */
class CoordsTest {
	private static final float y60 = HexagonModel.y60;

	@BeforeAll
	static void start() throws Exception {
		TestGame.start();
	}

	/** The block that the point (dx, dz) away from the middle of block (x, y, z) lies in. */
	private static Vector3f blockAt(int x, int y, int z, float dx, float dz) {
		Vector3f real = new Vector3f(1.5f * x + dx, y + 0.5f, (2 * z + x) * y60 + dz);
		return MathUtil.toBlockCoords(real, null, new Vector3f(), false);
	}

	@Test
	void toBlockCoordsFindsTheHexagonAPointLiesIn() {
		assertEquals(new Vector3f(7, 3, 5), blockAt(7, 3, 5, 0, 0));
		assertEquals(new Vector3f(7, 3, 5), blockAt(7, 3, 5, 0.95f, 0));
		assertEquals(new Vector3f(8, 3, 5), blockAt(7, 3, 5, 0.9f, 0.45f));
		assertEquals(new Vector3f(8, 3, 4), blockAt(7, 3, 5, 0.9f, -0.45f));
		assertEquals(new Vector3f(7, 3, 6), blockAt(7, 3, 5, 0, 0.9f));
		assertEquals(new Vector3f(6, 3, 5), blockAt(7, 3, 5, -0.9f, -0.45f));
		// Negative x and y stay, z wraps round the ring of 4096.
		assertEquals(new Vector3f(-5, -3, 4089), blockAt(-5, -3, -7, 0, 0));
	}

	@Test
	void fromBlockCoordsPutsBlocksRoundTheCameraAndClosesTheRing() throws Exception {
		TestGame.placeCamera(10, 900, 0);
		TestGame.tick(1);
		Vector3f zero = new Vector3f();
		Vector3f own = MathUtil.fromBlockCoords(new Vector3f(10, 900, 0), zero, null).getEucl();
		assertEquals(0, own.distance(0, -0.5f, 0), 1e-3);
		Vector3f ahead = MathUtil.fromBlockCoords(new Vector3f(10, 900, 1), zero, null).getEucl();
		assertEquals(0, ahead.distance(0, -0.5f, -2 * y60), 1e-2);
		Vector3f above = MathUtil.fromBlockCoords(new Vector3f(10, 901, 0), zero, null).getEucl();
		assertEquals(0, above.distance(0, 0.5f, 0), 1e-2);
		// Block z 4095 is the neighbour behind block z 0.
		Vector3f behind = MathUtil.fromBlockCoords(new Vector3f(10, 900, 4095), zero, null).getEucl();
		assertEquals(0, behind.distance(0, -0.5f, 2 * y60), 1e-2);
		// The camera one block before z 0 stands on block z 4095.
		TestGame.placeCamera(10, 900, -1);
		assertEquals(4095, Main.main.camera.blockCoords.z);
	}

	@Test
	void blockKeysDecodeToTheirCoordinatesAndZWrapsAt4096() throws Exception {
		World world = TestGame.world();
		int[][] blocks = {{0, 700, 0}, {-1, -1, 4095}, {-300, 70, 2049}, {12345, -2000, 17}, {-70000, 1000, 4000}};
		for (int[] b : blocks) {
			long key = World.encodeBlockCoords(b[0], b[1], b[2]);
			world.setBlock(key, BlockType.sand);
			assertSame(BlockType.sand, world.getBlock(b[0], b[1], b[2]));
			Chunk chunk = world.getChunk(key >>> 12);
			short inChunk = (short) (key & 0xFFF);
			assertArrayEquals(b, new int[] {chunk.bx(inChunk), chunk.by(inChunk), chunk.bz(inChunk)});
		}
		// Cluster z wraps at 16, chunk z at 256, block z at 4096.
		assertEquals(World.encodeClusterCoords(3, -2, 0), World.encodeClusterCoords(3, -2, 16));
		assertSame(BlockType.sand, world.getBlock(-1, -1, -1));
		assertSame(BlockType.sand, world.getBlock(12345, -2000, 17 + 4096));
		world.setBlock(4, 700, -2, BlockType.grass);
		assertSame(BlockType.grass, world.getBlock(4, 700, 4094));
	}
}
