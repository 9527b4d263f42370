/*
 * Drives the running game through TestGame with real key and cursor input, then checks camera
 * motion, turning, the side mask, view distance, shader reload, resets and the pixels drawn. All
 * tests share one Main, world and camera, so each test moves the camera with placeCamera first or
 * works at its own block coordinates. Tests that change static settings such as World.viewDistance
 * set them back.
 */
package hexagon;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.world.World;
import hexagon.world.block.BlockType;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that the player drives with keys, through Main.tick and Camera.update. */
class PlayTest {
	/**
	 * The Main can swap in a new Camera, as the Delete and L test shows, so this reads it again on
	 * each call.
	 */
	private static Camera camera() {
		return TestGame.main.camera;
	}

	@BeforeAll
	static void start() throws Exception {
		TestGame.start();
	}

	@Test
	void startOpensTheWindowWithTheCameraAboveTheTerrain() {
		int[] w = new int[1], h = new int[1];
		glfwGetWindowSize(TestGame.main.window, w, h);
		// The assertions expect an 854 by 480 window and a spawn 3.5 above the terrain at block
		// column (0, 0).
		assertEquals(854, w[0]);
		assertEquals(480, h[0]);
		assertEquals(0f, TestGame.spawn.x);
		assertEquals(TestGame.startWorld.getTerrainHeight(0, 0) + 3.5f, TestGame.spawn.y);
		assertEquals(0f, TestGame.spawn.z);
	}

	@Test
	void drawsTheBlocksAndTheSky() throws Exception {
		// Grass three blocks ahead along +z, where placeCamera aims the camera; the centre pixel
		// must be mostly green.
		TestGame.world().setBlock(60, 700, 3, BlockType.grass);
		TestGame.placeCamera(60, 700, 0);
		TestGame.tick(2);
		int[] block = TestGame.render(Main.width / 2, Main.height / 2);
		assertTrue(block[1] > block[0] && block[1] > block[2], "grass in the middle");
		// A pitch of minus half pi turns the camera straight up, so the centre pixel must be
		// mostly blue.
		camera().rotation.x = -(float) Math.PI / 2;
		TestGame.tick(2);
		int[] sky = TestGame.render(Main.width / 2, Main.height / 2);
		assertTrue(sky[2] > sky[0] && sky[2] > sky[1], "blue sky above");
	}

	@Test
	void wMovesForwardAndSpaceRises() throws Exception {
		TestGame.placeCamera(0, 600, 0);
		TestGame.keyDown(VK_W, GLFW_KEY_W);
		TestGame.tick(30);
		TestGame.keyUp(VK_W, GLFW_KEY_W);
		// Thirty ticks of W giving 3 means 0.1 a tick along +z with no drift on x.
		assertEquals(3f, camera().position.z, 0.2f);
		assertEquals(0f, camera().position.x, 1e-4f);
		TestGame.keyDown(VK_SPACE, GLFW_KEY_SPACE);
		TestGame.tick(10);
		TestGame.keyUp(VK_SPACE, GLFW_KEY_SPACE);
		// Ten ticks of Space giving 1.5 above 600 means 0.15 a tick upward.
		assertEquals(601.5f, camera().position.y, 0.01f);
	}

	@Test
	void walkingFallsOntoABlockAndStops() throws Exception {
		TestGame.world().setBlock(40, 600, 0, BlockType.grass);
		TestGame.placeCamera(40, 605, 0);
		// F turns flying off, so the camera falls from 605 onto the grass at 600 and its vertical
		// velocity must end at exactly zero.
		TestGame.key(VK_F, GLFW_KEY_F);
		assertFalse(camera().fly);
		TestGame.tick(120);
		// The box reaches 3.2 below the camera and the block's cell ends at 600.5.
		assertEquals(604.2f, camera().position.y, 0.2f);
		assertEquals(0f, camera().playerVelocity.y);
		// A second F turns flying back on, leaving the shared camera flying for the next tests.
		TestGame.key(VK_F, GLFW_KEY_F);
		assertTrue(camera().fly);
	}

	@Test
	void aWiderBoxHitsOnlyTheCellsItsHexagonOverlaps() throws Exception {
		// Radius 0.4 at (0.4, -0.4) cells from the middle of block (200, 1000, 300): it overlaps
		// block (201, 1000, 299) on x and z alone, and block (201, 1000, 300) on all three axes.
		HexBox box = new HexBox(0.4f, 1f, new Vector3f());
		// x and z follow placeCamera's formula with fractional cells 200.4 and 299.6, so (2 *
		// 299.6 + 200.4) * y60 becomes 2 * y60 * (299.6 + 200.4 / 2).
		Vector3f at = new Vector3f(1.5f * 200.4f, 1000.5f, 2 * HexagonModel.y60 * (299.6f + 200.4f / 2));
		TestGame.world().setBlock(201, 1000, 299, BlockType.grass);
		// With zero velocity and a step of one sixtieth, only the overlap at the box's current
		// place counts.
		assertFalse(box.willCollide(at, new Vector3f(), 1f / 60f, TestGame.world()));
		TestGame.world().setBlock(201, 1000, 300, BlockType.grass);
		assertTrue(box.willCollide(at, new Vector3f(), 1f / 60f, TestGame.world()));
	}

	@Test
	void arrowKeysAndMouseLookTurnTheCamera() throws Exception {
		TestGame.placeCamera(0, 600, 0);
		TestGame.keyDown(VK_RIGHT, GLFW_KEY_RIGHT);
		TestGame.tick(10);
		TestGame.keyUp(VK_RIGHT, GLFW_KEY_RIGHT);
		// Ten ticks of the right arrow giving 0.5 radians means 0.05 a tick.
		assertEquals(0.5f, camera().rotation.y, 1e-4f);

		TestGame.key(VK_M, GLFW_KEY_M);
		assertTrue(TestGame.main.moveWithMouse);
		assertEquals(GLFW_CURSOR_DISABLED, glfwGetInputMode(TestGame.main.window, GLFW_CURSOR));
		double[] x = new double[1], y = new double[1];
		glfwGetCursorPos(TestGame.main.window, x, y);
		// 100 pixels right and 40 up: 0.005 radians a pixel.
		glfwSetCursorPos(TestGame.main.window, x[0] + 100, y[0] - 40);
		TestGame.tick(1);
		// 0.5 from the arrow key plus 100 pixels at 0.005 gives 1.0 yaw, and 40 pixels up gives
		// -0.2 pitch.
		assertEquals(1f, camera().rotation.y, 1e-4f);
		assertEquals(-0.2f, camera().rotation.x, 1e-4f);
		TestGame.key(VK_M, GLFW_KEY_M);
		assertFalse(TestGame.main.moveWithMouse);
		assertEquals(GLFW_CURSOR_NORMAL, glfwGetInputMode(TestGame.main.window, GLFW_CURSOR));
	}

	@Test
	void numberKeysSetTheSideMask() throws Exception {
		// Key 9 clears the mask, then keys 0 and 3 leave bits 0 and 3 set, and 8 sets all eight
		// bits.
		TestGame.key(VK_9, GLFW_KEY_9);
		assertEquals(0, Main.sides);
		TestGame.key(VK_0, GLFW_KEY_0);
		TestGame.key(VK_3, GLFW_KEY_3);
		assertEquals(0b1001, Main.sides);
		TestGame.key(VK_8, GLFW_KEY_8);
		assertEquals(0xFF, Main.sides);
	}

	@Test
	void equalsAndMinusChangeTheViewDistance() throws Exception {
		TestGame.keyDown(VK_EQUALS, GLFW_KEY_EQUAL);
		TestGame.tick(10);
		TestGame.keyUp(VK_EQUALS, GLFW_KEY_EQUAL);
		// Ten ticks of Equals raise the distance from 2 to 2.1, 0.01 a tick, and ten of Minus
		// bring it back.
		assertEquals(2.1f, World.viewDistance, 1e-4f);
		TestGame.keyDown(VK_MINUS, GLFW_KEY_MINUS);
		TestGame.tick(10);
		TestGame.keyUp(VK_MINUS, GLFW_KEY_MINUS);
		assertEquals(2f, World.viewDistance, 1e-4f);
		// Set back to the value TestGame.start gives, so other tests load the same amount of
		// world.
		World.viewDistance = 2;
	}

	@Test
	void f3ReloadsShadersAndTextureAndTheBlocksStayTextured() throws Exception {
		TestGame.world().setBlock(80, 700, 3, BlockType.grass);
		TestGame.placeCamera(80, 700, 0);
		TestGame.tick(2);
		int[] before = TestGame.render(Main.width / 2, Main.height / 2);
		Shader block = Shader.block;
		TestGame.key(VK_F3, GLFW_KEY_F3);
		// F3 must build new Shader objects, yet the same pixel must come out, so textures stay
		// bound after the reload.
		assertNotSame(block, Shader.block);
		assertArrayEquals(before, TestGame.render(Main.width / 2, Main.height / 2));
	}

	@Test
	void deleteKeysResetTheCameraAndMakeANewWorld() throws Exception {
		TestGame.placeCamera(20, 600, 20);
		camera().rotation.set(0.3f, 1f, 0.2f);
		TestGame.keyDown(VK_DELETE, GLFW_KEY_DELETE);
		// With Delete held, P and R together must return the camera to the spawn over the current
		// world's terrain with zero rotation.
		TestGame.key(VK_P, GLFW_KEY_P);
		TestGame.key(VK_R, GLFW_KEY_R);
		assertEquals(0f, camera().position.x);
		assertEquals(TestGame.world().getTerrainHeight(0, 0) + 3.5f, camera().position.y);
		assertEquals(0f, camera().position.z);
		assertEquals(0f, camera().rotation.length());

		World old = TestGame.world();
		Camera oldCamera = camera();
		// Delete with L must replace both the world and the camera, and the new camera starts at
		// height 3.5.
		TestGame.key(VK_L, GLFW_KEY_L);
		TestGame.keyUp(VK_DELETE, GLFW_KEY_DELETE);
		assertNotSame(old, TestGame.world());
		assertNotSame(oldCamera, camera());
		assertEquals(3.5f, camera().position.y);
	}
}
