/*
 * Checks the chunk files that the world writes under user.home/.hexagon/saves/TempWorld/chunks:
 * one written when a chunk unloads, the file ignored when Delete and C regenerate a chunk, and
 * files with a wrong header refused. Each file is 8 bytes here: the letters H and X, a short, then
 * one block as a packed in-chunk coordinate and a type id. The tests use chunks far apart, so the
 * shared world's other chunks do not touch them.
 */
package hexagon.world;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import hexagon.TestGame;
import hexagon.world.block.BlockType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chunk files under the save folder that Main gives the world, in the test run's home folder. */
class SaveTest {
	@BeforeAll
	static void start() throws Exception {
		TestGame.start();
	}

	/**
	 * Files are named by chunk coordinates, which are block coordinates shifted right by 4.
	 */
	private static File chunkFile(int x, int y, int z) {
		return new File(System.getProperty("user.home"), ".hexagon/saves/TempWorld/chunks/" + x + "." + y + "." + z + ".dat");
	}

	@Test
	void aChunkIsSavedWhenItUnloadsAndLoadedBackFromItsFile() throws Exception {
		World world = TestGame.world();
		// Block (3000, 805, 1000) is block (8, 5, 8) of chunk (187, 50, 62).
		world.setBlock(3000, 805, 1000, BlockType.sand);
		TestGame.placeCamera(0, 800, 0);
		// Thirty ticks with the camera thousands of blocks away must unload the chunk, and
		// unloading writes its file.
		TestGame.tick(30);
		assertNull(world.getChunk(187, 50, 62));
		ByteBuffer expected = ByteBuffer.allocate(8).put((byte) 'H').put((byte) 'X').putShort((short) 1);
		expected.putShort(Chunk.encodeCoords(8, 5, 8)).putShort(BlockType.sand.id);
		assertArrayEquals(expected.array(), Files.readAllBytes(chunkFile(187, 50, 62).toPath()));

		// Loading the chunk again must read the sand back from the file.
		world.setNewChunk(187, 50, 62);
		assertSame(BlockType.sand, world.getBlock(3000, 805, 1000));
	}

	@Test
	void deleteCRegeneratesTheCameraChunkIgnoringItsFile() throws Exception {
		World world = TestGame.world();
		world.setBlock(-2000, 805, 100, BlockType.grass);
		// Saving first puts the grass in the chunk's file, so a null block afterwards shows the
		// file was skipped.
		world.saveWorld();
		TestGame.placeCamera(-2000, 805, 100);
		TestGame.tick(1);
		TestGame.keyDown(VK_DELETE, GLFW_KEY_DELETE);
		TestGame.key(VK_C, GLFW_KEY_C);
		TestGame.keyUp(VK_DELETE, GLFW_KEY_DELETE);
		assertNull(world.getBlock(-2000, 805, 100));
		// Without genNew the file is read again.
		world.setNewChunk(-2000 >> 4, 805 >> 4, 100 >> 4);
		assertSame(BlockType.grass, world.getBlock(-2000, 805, 100));
	}

	@Test
	void aChunkFileWithABadHeaderOrVersionIsRefused() throws Exception {
		World world = TestGame.world();
		// A chunk that holds the terrain's surface, which generating it would fill.
		int top = world.getTerrainHeight(5000, 0) - 2;
		int cx = 5000 >> 4, cy = top >> 4, cz = 0;
		// The three headers change the second letter, or give the short after H and X as 2 or
		// 0x0101 where a good file has 1.
		for (int header : new int[] {'H' << 24 | 'Y' << 16 | 1, 'H' << 24 | 'X' << 16 | 2, 'H' << 24 | 'X' << 16 | 0x0101}) {
			File file = chunkFile(cx, cy, cz);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), ByteBuffer.allocate(8).putInt(header).putShort(Chunk.encodeCoords(0, 0, 0))
					.putShort(BlockType.sand.id).array());
			Chunk chunk = world.setNewChunk(cx, cy, cz);
			// Every block being null shows that neither the file's sand nor generated terrain was
			// put in the chunk.
			for (short b = 0; b < Chunk.totalSize; b++)
				assertNull(chunk.getBlock(b), Integer.toHexString(header));
		}
	}
}
