/*
 * Starts the program: it sets the native library path, opens a GLFW window with an OpenGL context,
 * builds a world with a camera and mouse picker, and then runs a fixed-rate loop until the window
 * closes. Each pass of the loop runs as many 60-per-second ticks as the elapsed time allows,
 * renders the world once, and writes fps, frame time and camera data to the window title. A tick
 * reads the cursor and keys, applies the key actions, and then updates the camera, the picker and
 * the world in that order. After the loop saves the world, destroy uses the static main reference
 * to release the window.
 */
package hexagon;

import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.model.Loader;
import hexagon.util.MousePicker;
import hexagon.world.World;
import hexagon.world.block.BlockType;

import static org.lwjgl.glfw.GLFW.*;

import java.io.File;

import org.joml.Vector2d;
import org.joml.Vector2i;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

public class Main {
	/**
	 * Window size in pixels at creation; windowSize starts at these values, and mousePos flips y
	 * against windowSize.y, so a cursor 100 px from the top of a 480 px window gives y = 380.
	 */
	public static final int width = 854, height = 480;
	public static MousePicker mousePicker;
	
	/**
	 * Set by the constructor; destroy reads its window, so destroy works only after a Main has
	 * been built.
	 */
	public static Main main;
	
	/** The GLFW window handle. */
	public long window;
	public boolean moveWithMouse = false;
	/** Cursor position in pixels, y measured from the window's bottom. */
	public Vector2d mousePos = new Vector2d(), prevMousePos = new Vector2d();
	public Vector2i windowSize = new Vector2i(width, height);
	
	private World world;
	
	public Camera camera;
	/**
	 * Each flag records that its key was already down on the previous tick, so the action runs
	 * once per press rather than on every tick the key is held.
	 */
	private boolean F3_down = false, L_down = false, B_down = false, M_down = false;
	private boolean T_down, C_down;
	/**
	 * Eight-bit mask with all bits set at start; keys 0 to 7 each set one bit, 8 sets all and 9
	 * clears all, so pressing 9 then 3 leaves 0b1000.
	 */
	public static int sides = 0b11111111;
	public BlockType currentType;
	
	public Main() {
		// initGL must run first, because the shaders and models built in initGame need the GL
		// context it makes current.
		main = this;
		initGL();
		initGame();
	}
	
	private void initGame() {
		HexagonModel.init();
		Shader.init();
		this.currentType = BlockType.grass;
		
		this.world = new World();
		this.world.setSaveFolder(this.getAppDataFile(".hexagon/saves/TempWorld/"));
		this.camera = new Camera(this.window, 70f, 16f/9f, 0.02f, 1000f, this.world);
		// Starts 3.5 units above the terrain at x = 0, z = 0, turned by -π/2 (-90°) about y.
		this.camera.position.y = this.world.getTerrainHeight(0, 0) + 3.5f;
		this.camera.rotation.y = -(float)Math.PI/2f;
		this.camera.loadProjMatrToShader(Shader.block);
		Shader.block.setUniform1i("blocksPerRow", 8);
		Shader.block.setUniform1f("radius", (float)World.radius);
		Shader.block.setUniform1f("totalSize", 4096f);
		mousePicker = new MousePicker(this.camera);
	}
	
	private void tick() {
		double[] cursorX = new double[1], cursorY = new double[1];
		glfwGetCursorPos(window, cursorX, cursorY);
		mousePos.set(cursorX[0], windowSize.y - cursorY[0]);
		
		//reload textures and shaders
		if(glfwGetKey(window, GLFW_KEY_F3) == GLFW_PRESS) {
			// Repeats the shader setup from initGame after Shader.init, so a uniform change made
			// there must also be made here.
			if(!F3_down) {
				F3_down = true;
				Shader.init();
				this.camera.loadProjMatrToShader(Shader.block);
				Shader.block.setUniform1i("blocksPerRow", 8);
				Shader.block.setUniform1f("radius", (float)World.radius);
				Shader.block.setUniform1f("totalSize", 4096f);
				Loader.theLoader.reloadTextures();
				// The model takes the reloaded texture's id, which BlockRenderer binds.
				HexagonModel.init();
				System.out.println("Reloaded textures and shaders.");
			}
		}else F3_down = false;
		
		//debug actions while holding delete
		if(glfwGetKey(window, GLFW_KEY_DELETE) == GLFW_PRESS) {
			if(glfwGetKey(window, GLFW_KEY_P) == GLFW_PRESS) {
				this.camera.setPosition(0, this.world.getTerrainHeight(0, 0) + 3.5f, 0);
			}
			if(glfwGetKey(window, GLFW_KEY_R) == GLFW_PRESS) {
				this.camera.rotation.x = this.camera.rotation.z = this.camera.rotation.y = 0f;
			}
			if(glfwGetKey(window, GLFW_KEY_L) == GLFW_PRESS) {
				if(!this.L_down) {
					this.L_down = true;
					this.world.unloadWorld();
					// The camera and picker are rebuilt because the camera takes the world, and
					// the picker the camera, at construction; the new camera starts at y = 3.5,
					// not above the terrain.
					this.world = new World();
					this.camera = new Camera(this.window, 70f, 16f/9f, 0.02f, 1000f, this.world);
					this.camera.position.y = 3.5f;
					this.camera.loadProjMatrToShader(Shader.block);
					mousePicker = new MousePicker(this.camera);
					this.world.setSaveFolder(this.getAppDataFile(".hexagon/saves/TempWorld/"));
				}
			}else this.L_down = false;
			if(glfwGetKey(window, GLFW_KEY_C) == GLFW_PRESS) {
				if(!this.C_down) {
					this.C_down = true;
					// Chunk coordinates are the int-cast block coordinates shifted right by 4,
					// which is floor division by 16: 35 gives 2 and -1 gives -1.
					this.world.setNewChunk((int)this.camera.blockCoords.x >> 4, (int)this.camera.blockCoords.y >> 4, (int)this.camera.blockCoords.z >> 4, true);
				}
			}else this.C_down = false;
		}
		
		//set blocks
		if(glfwGetKey(window, GLFW_KEY_B) == GLFW_PRESS) {
			if(!this.B_down) {
				this.B_down = true;
				int x = (int)this.camera.blockCoords.x, y = (int)this.camera.blockCoords.y, z = (int)this.camera.blockCoords.z;
				this.world.setBlock(x, y, z, this.currentType);
			}
		}else this.B_down = false;
		
		//type
		if(glfwGetKey(window, GLFW_KEY_T) == GLFW_PRESS) {
			if(!this.T_down) {
				this.T_down = true;
				// Any type other than grass, not only sand, switches back to grass.
				if(this.currentType == BlockType.grass) {
					this.currentType = BlockType.sand;
				}else this.currentType = BlockType.grass;
			}
		}else this.T_down = false;
		
		//grab mouse
		if(glfwGetKey(window, GLFW_KEY_M) == GLFW_PRESS) {
			if(!this.M_down) {
				this.M_down = true;
				this.moveWithMouse = !this.moveWithMouse;
				glfwSetInputMode(window, GLFW_CURSOR, this.moveWithMouse ? GLFW_CURSOR_DISABLED : GLFW_CURSOR_NORMAL);
			}
		}else this.M_down = false;
		
		////////////////////sides////////////////////
		if(glfwGetKey(window, GLFW_KEY_0) == GLFW_PRESS)sides |= 0x1;
		if(glfwGetKey(window, GLFW_KEY_1) == GLFW_PRESS)sides |= 0x2;
		if(glfwGetKey(window, GLFW_KEY_2) == GLFW_PRESS)sides |= 0x4;
		if(glfwGetKey(window, GLFW_KEY_3) == GLFW_PRESS)sides |= 0x8;
		if(glfwGetKey(window, GLFW_KEY_4) == GLFW_PRESS)sides |= 0x10;
		if(glfwGetKey(window, GLFW_KEY_5) == GLFW_PRESS)sides |= 0x20;
		if(glfwGetKey(window, GLFW_KEY_6) == GLFW_PRESS)sides |= 0x40;
		if(glfwGetKey(window, GLFW_KEY_7) == GLFW_PRESS)sides |= 0x80;
		if(glfwGetKey(window, GLFW_KEY_8) == GLFW_PRESS)sides = 0xff;
		if(glfwGetKey(window, GLFW_KEY_9) == GLFW_PRESS)sides = 0x0;
		
		//view distance
		if(glfwGetKey(window, GLFW_KEY_EQUAL) == GLFW_PRESS)World.viewDistance += 0.01f;
		if(glfwGetKey(window, GLFW_KEY_MINUS) == GLFW_PRESS)World.viewDistance -= 0.01f;
		
		// The camera updates before the picker built on it and before the world tick, so both see
		// this tick's camera state.
		this.camera.update();
		mousePicker.update();
		this.world.tick(this.camera);
	}
	
	private void loop() {
		long prevTime = System.nanoTime();
		long realPrevTime = prevTime;
		long currentTime;
		double tps = 60;
		int delta;
		String debugInfo;
		long realDeltaTime = 0;
		int ticks = 0;
		int frames = 0, fps = 0;
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		while(!glfwWindowShouldClose(window)) {
			currentTime = System.nanoTime();
			// Whole ticks owed since prevTime at 60 per second: 50 ms gives (int)(0.05*60) = 3,
			// while 10 ms gives 0 and carries over, since prevTime only advances per tick run.
			delta = (int)((currentTime-prevTime)*1e-9*tps);
			realPrevTime = currentTime;
			
			for(int i = 0; i < delta; i++) {
				// Runs on ticks 0, 10, 20 and so on, six times per second at the target rate.
				if(ticks%10 == 0) this.world.updateLoadedChunks(this.camera);
				this.tick();
				ticks++;
				// Every 60 ticks, about one second, the frames counted since the last reset become
				// the shown fps.
				if(ticks%(int)tps == 0) {
					fps = frames;
					frames = 0;
				}
				// The compound assignment truncates 1e9/60 to a long, so each tick advances
				// prevTime by 16,666,666 ns.
				prevTime += 1000000000d/tps;
			}
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			
			this.world.render(this.camera);
			
			int error = GL11.glGetError();
			if(error != GL11.GL_NO_ERROR) {
				System.out.println("OpenGL error: " + error);
			}
			glfwSwapBuffers(window);
			glfwPollEvents();
			frames++;
			// Measured from the start of this pass and includes the buffer swap, which waits for
			// vertical sync with swap interval 1.
			realDeltaTime = System.nanoTime() - realPrevTime;
			
			// View distance is cut to two decimals, so 1.237 shows as 1.23; the mask is shown only
			// when some bit is clear.
			debugInfo = "    P: ("+this.camera.position.x+", "+this.camera.position.y+", "+this.camera.position.z+")"+
					"    C: ("+((int)this.camera.blockCoords.x >> 4)+", "+((int)this.camera.blockCoords.y >> 4)+", "+((int)this.camera.blockCoords.z >> 4)+")"+
					"    R: ("+(float)(this.camera.rotation.x*180f/Math.PI)+", "+(float)(this.camera.rotation.y*180f/Math.PI)+", "+(float)(this.camera.rotation.z*180f/Math.PI)+")"+
					"    v="+((int)(World.viewDistance*100f))/100f + ((sides != 0xff) ? "    s="+Integer.toBinaryString(sides) : "");
			// Milliseconds under 10 get a leading zero, so 7 ms shows as 07.
			glfwSetWindowTitle(window, fps + " fps   ms: " + ((int)(realDeltaTime*1e-6) < 10 ? "0":"") + (int)(realDeltaTime*1e-6) + debugInfo);
		}
		// Runs once, after the window is asked to close and before main calls destroy.
		this.world.saveWorld();
	}


	public File getAppDataFile(String name) {
		String dir;
		String OS = System.getProperty("os.name").toLowerCase();
		// On Windows the base is the APPDATA environment variable; every other system uses the
		// home directory, giving home/.hexagon/saves/TempWorld/ for the save folder.
		if (OS.contains("win")) {
			dir = System.getenv("appdata");
		} else if (OS.contains("mac")) {
			dir = System.getProperty("user.home");
		} else {
			dir = System.getProperty("user.home");
		}
		return new File(dir, name);
	}

	private void initGL() {
		try {
			glfwInit();
			// Requests a 3.3 context with 2x multisampling and a 24-bit depth buffer. A failure is
			// printed and ends the program. The crosshair is drawn with program 0, which needs the
			// compatibility profile.
			glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
			glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
			glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_COMPAT_PROFILE);
			glfwWindowHint(GLFW_SAMPLES, 2);
			glfwWindowHint(GLFW_DEPTH_BITS, 24);
			window = glfwCreateWindow(width, height, "hexagon", 0, 0);
			glfwMakeContextCurrent(window);
			GL.createCapabilities();
			glfwSwapInterval(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		GL11.glClearColor(0f, 0f, 0f, 1f);
		GL11.glEnable(GL13.GL_MULTISAMPLE);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		// LEQUAL lets a fragment at the same depth as the stored one pass, not only closer ones.
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		System.out.println(GL11.glGetInteger(GL12.GL_MAX_ELEMENTS_VERTICES));
	}
	
	public static void destroy() {
		Loader.theLoader.cleanUp();
		Shader.cleanUp();
		glfwDestroyWindow(main.window);
		glfwTerminate();
	}

	public static void main(String[] args) {
		File file = new File("lib/natives");
		if(!file.exists()) {
			file = new File("lib/natives-" + (System.getProperty("os.name").toLowerCase().contains("win") ? "windows" : "linux"));
		}
		// Must be set before the first GLFW call in the constructor so LWJGL loads its natives
		// from this folder: lib/natives if present, else a Windows or Linux folder chosen by
		// os.name.
		System.setProperty("org.lwjgl.librarypath", file.getAbsolutePath());
		new Main().loop();
		// Runs after loop returns, freeing loader and shader resources before the window and GLFW
		// are destroyed.
		destroy();
	}
}
