/*
 * Checks the shared world as the game runs it: chunks load round the camera and unload far away,
 * the view distance limits loading, a chunk's side mask follows its neighbours, and the picker,
 * clicks and keys break and place blocks. Each test works at its own block coordinates, far apart,
 * so blocks left by other tests do not meet its checks. Input goes through TestGame, so Main.tick
 * handles it as in play.
 */
package hexagon.world;

import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import hexagon.Main;
import hexagon.TestGame;
import hexagon.util.MathUtil;
import hexagon.world.block.BlockType;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chunk streaming, block updates, pointing, breaking and placing in the started game's world. */
class WorldTest {
	@BeforeAll
	static void start() throws Exception {
		TestGame.start();
	}

	/** Chunks loaded in the 13x13x13 chunks round the camera's chunk. */
	private static int loadedChunksRound(Vector3f blockCoords) throws Exception {
		// The shift turns block coordinates into chunk coordinates, and chunk z is taken modulo
		// 256 because the ring of 4096 blocks holds 256 chunks of 16.
		int cx = (int) blockCoords.x >> 4, cy = (int) blockCoords.y >> 4, cz = (int) blockCoords.z >> 4, n = 0;
		for (int x = -6; x <= 6; x++)
			for (int y = -6; y <= 6; y++)
				for (int z = -6; z <= 6; z++)
					if (TestGame.world().getChunk(cx + x, cy + y, MathUtil.superMod(cz + z, 256)) != null)
						n++;
		return n;
	}

	@Test
	void chunksAreGeneratedRoundTheCameraAndDroppedWhenItIsFarAway() throws Exception {
		World world = TestGame.world();
		int top = world.getTerrainHeight(-3000, 1000) - 1;
		TestGame.placeCamera(-3000, top + 3, 1000);
		// Sixty ticks let the loader bring in the camera's chunk and the one below it, which holds
		// the surface under the camera.
		TestGame.tick(60);
		Vector3f at = new Vector3f(Main.main.camera.blockCoords);
		assertNotNull(world.getChunk((int) at.x >> 4, (int) at.y >> 4, (int) at.z >> 4));
		assertNotNull(world.getChunk((int) at.x >> 4, ((int) at.y >> 4) - 1, (int) at.z >> 4));
		// The generated surface: a block at the height ChunkGen gives, none above it.
		assertNotNull(world.getBlock(-3000, top - 1, 1000));
		assertNull(world.getBlock(-3000, top, 1000));

		TestGame.placeCamera(3000, top + 3, 1000);
		// 6000 blocks away is 375 chunks, far outside the 13 by 13 by 13 chunks counted round the
		// old place.
		TestGame.tick(100);
		assertEquals(0, loadedChunksRound(at));
	}

	@Test
	void aSmallerViewDistanceLoadsFewerChunks() throws Exception {
		TestGame.placeCamera(-1000, 900, 500);
		// Each count is taken at its own place, 2000 blocks apart, so chunks still loaded from the
		// first place are not counted at the second.
		TestGame.tick(100);
		int near = loadedChunksRound(Main.main.camera.blockCoords);
		World.viewDistance = 1;
		TestGame.placeCamera(1000, 900, 500);
		TestGame.tick(100);
		int nearer = loadedChunksRound(Main.main.camera.blockCoords);
		// Set back before the assertion so that a failure does not leave the shared world at
		// distance 1.
		World.viewDistance = 2;
		assertTrue(nearer > 0 && nearer < near, nearer + " < " + near);
	}

	@Test
	void aClusterThatNeverHadAChunkRemovesAndSavesNothing() throws Exception {
		// A cluster made fresh here holds no chunks, so removing one must give null and saving
		// must not throw.
		Cluster cluster = new Cluster(90, 9, 9, TestGame.world());
		assertNull(cluster.removeChunk(1, 2, 3));
		assertDoesNotThrow(cluster::saveChunks);
	}

	@Test
	void settingAndRemovingBlocksUpdatesTheSidesToRender() throws Exception {
		World world = TestGame.world();
		world.setBlock(-50, 800, -50, BlockType.grass);
		world.setBlock(-50, 801, -50, BlockType.sand);
		TestGame.tick(1);
		assertSame(BlockType.sand, world.getBlock(-50, 801, -50));
		// Every side but the covered top, and every side but the covered bottom.
		assertEquals((byte) 0b11111110, sides(-50, 800, -50));
		assertEquals((byte) 0b11111101, sides(-50, 801, -50));

		world.removeBlock(-50, 801, -50);
		TestGame.tick(1);
		assertNull(world.getBlock(-50, 801, -50));
		// With the sand gone, the grass shows all eight sides again.
		assertEquals((byte) 0b11111111, sides(-50, 800, -50));
	}

	private static byte sides(int x, int y, int z) throws Exception {
		long coords = World.encodeBlockCoords(x, y, z);
		// The key's bits above the low 12 pick the chunk, and the low 12 bits, one of 4096 = 16 *
		// 16 * 16, index the block within it.
		return TestGame.world().getChunk(coords >>> 12).sidesToRender[(int) (coords & 0xFFF)];
	}

	@Test
	void thePickerFindsTheBlockUnderTheCrosshairOrTheMouse() throws Exception {
		World world = TestGame.world();
		world.setBlock(100, 800, 3, BlockType.grass);
		world.setBlock(100, 801, 3, BlockType.grass);
		TestGame.placeCamera(100, 800, 0);
		// With mouse look on, the picker aims along the view through the middle of the screen.
		Main.main.moveWithMouse = true;
		TestGame.tick(2);
		assertTrue(Main.mousePicker.hoverBlockExists());
		assertEquals(World.encodeBlockCoords(100, 800, 3), Main.mousePicker.getHoverBlock());
		// The face towards the camera, at -z.
		assertArrayEquals(new byte[] {0, 0, -1}, Block.neighbourOffsets[Main.mousePicker.getHoverSide()]);

		// The mouse in the upper part of the window points at the upper block.
		Main.main.moveWithMouse = false;
		// GLFW counts cursor y from the top, so a quarter of the height is above the middle and
		// aims at the block at height 801.
		glfwSetCursorPos(Main.main.window, Main.width / 2, Main.height / 4);
		TestGame.tick(1);
		assertEquals(World.encodeBlockCoords(100, 801, 3), Main.mousePicker.getHoverBlock());
	}

	@Test
	void leftClickBreaksThePointedBlock() throws Exception {
		World world = TestGame.world();
		world.setBlock(120, 800, 3, BlockType.grass);
		TestGame.placeCamera(120, 800, 0);
		// Picking needs a tick to find the block before the click can break it.
		Main.main.moveWithMouse = true;
		TestGame.tick(2);
		TestGame.click(BUTTON1_DOWN_MASK, GLFW_MOUSE_BUTTON_LEFT);
		assertNull(world.getBlock(120, 800, 3));
	}

	@Test
	void rightClickPlacesTheCurrentTypeOnThePointedFaceAndBAtTheCamera() throws Exception {
		World world = TestGame.world();
		world.setBlock(140, 800, 3, BlockType.grass);
		TestGame.placeCamera(140, 800, 0);
		Main.main.moveWithMouse = true;
		// T must switch the current type from grass to sand; a second T switches it back, as the B
		// check shows.
		TestGame.key(VK_T, GLFW_KEY_T);
		assertSame(BlockType.sand, Main.main.currentType);
		TestGame.tick(1);
		TestGame.click(BUTTON3_DOWN_MASK, GLFW_MOUSE_BUTTON_RIGHT);
		// The pointed face is the -z side, so the new sand goes one block nearer the camera, at z
		// 2.
		assertSame(BlockType.sand, world.getBlock(140, 800, 2));

		TestGame.key(VK_T, GLFW_KEY_T);
		TestGame.key(VK_B, GLFW_KEY_B);
		// B places the current type in the camera's own block, (140, 800, 0).
		assertSame(BlockType.grass, world.getBlock(140, 800, 0));
	}
}
