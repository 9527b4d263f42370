package hexagon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import hexagon.model.HexagonModel;
import hexagon.world.World;

import java.awt.Robot;
import java.nio.ByteBuffer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

/**
 * Starts the real game once for the whole test run, with its home folder, and so its saves, in a
 * temporary folder, and drives it the way Main.loop does. Keys and mouse buttons go through the X
 * server with java.awt.Robot, so Main and Camera read them through GLFW as they do in play.
 */
public final class TestGame {
	public static Main main;
	static Robot robot;
	/** The world and camera position that Main started with. */
	static World startWorld;
	static Vector3f spawn;
	private static Method tick;
	private static Field world;
	private static int ticks;

	private TestGame() {
	}

	public static synchronized Main start() throws Exception {
		if (main == null) {
			System.setProperty("user.home", Files.createTempDirectory("hexagon-home").toString());
			new Main();
			main = Main.main;
			spawn = new Vector3f(main.camera.position);
			tick = Main.class.getDeclaredMethod("tick");
			tick.setAccessible(true);
			world = Main.class.getDeclaredField("world");
			world.setAccessible(true);
			startWorld = world();
			robot = new Robot();
			// Keys go to the window under the pointer.
			robot.mouseMove(Main.width / 2, Main.height / 2);
			World.viewDistance = 2;
		}
		return main;
	}

	public static World world() throws Exception {
		return (World) world.get(main);
	}

	/** Runs n ticks as Main.loop does: the loaded chunks are refreshed every 10 ticks. */
	public static void tick(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			glfwPollEvents();
			if (ticks % 10 == 0)
				world().updateLoadedChunks(main.camera);
			tick.invoke(main);
			ticks++;
		}
	}

	/** Presses the AWT key (VK_...) and waits until GLFW reports its key pressed. */
	public static void keyDown(int awtKey, int glfwKey) {
		robot.keyPress(awtKey);
		waitFor(() -> glfwGetKey(main.window, glfwKey) == GLFW_PRESS);
	}

	public static void keyUp(int awtKey, int glfwKey) {
		robot.keyRelease(awtKey);
		waitFor(() -> glfwGetKey(main.window, glfwKey) == GLFW_RELEASE);
	}

	/** Holds the key for one tick. */
	public static void key(int awtKey, int glfwKey) throws Exception {
		keyDown(awtKey, glfwKey);
		tick(1);
		keyUp(awtKey, glfwKey);
	}

	/** Clicks the mouse button (InputEvent.BUTTON1_DOWN_MASK, ...) for one tick. */
	public static void click(int awtMask, int glfwButton) throws Exception {
		robot.mousePress(awtMask);
		waitFor(() -> glfwGetMouseButton(main.window, glfwButton) == GLFW_PRESS);
		tick(1);
		robot.mouseRelease(awtMask);
		waitFor(() -> glfwGetMouseButton(main.window, glfwButton) == GLFW_RELEASE);
	}

	/**
	 * Puts the camera, flying, at the middle of block (x, y, z), looking along +z, with the mouse
	 * in the window's top left corner.
	 */
	public static void placeCamera(int x, int y, int z) {
		main.camera.setPosition(1.5f * x, y + 0.5f, (2 * z + x) * HexagonModel.y60);
		main.camera.rotation.set(0, 0, 0);
		main.camera.fly = true;
		main.moveWithMouse = false;
		glfwSetCursorPos(main.window, 0, 0);
		// As Main.tick will read it, so that turning mouse look on does not turn the camera.
		main.prevMousePos.set(0, Main.height);
	}

	/** Draws a frame as Main.loop does and returns the colour (r, g, b) at the window pixel. */
	public static int[] render(int x, int y) throws Exception {
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
		world().render(main.camera);
		assertEquals(0, glGetError());
		ByteBuffer pixel = BufferUtils.createByteBuffer(4);
		glReadPixels(x, y, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
		return new int[] {pixel.get(0) & 0xFF, pixel.get(1) & 0xFF, pixel.get(2) & 0xFF};
	}

	private static void waitFor(java.util.function.BooleanSupplier state) {
		long end = System.nanoTime() + 5_000_000_000L;
		while (!state.getAsBoolean()) {
			if (System.nanoTime() > end)
				throw new AssertionError("GLFW did not see the input");
			glfwPollEvents();
			Thread.onSpinWait();
		}
	}
}
