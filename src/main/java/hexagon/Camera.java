/*
 * Moves a first-person camera from keyboard and mouse input and keeps the matrices and uniforms
 * that render from it in step. Each update reads key state for the window, builds a velocity in
 * units per second relative to the yaw, adds gravity when not flying, asks a HexBox whether the
 * 1/60-second step would hit a world block, then moves, damps and turns. It then refreshes the
 * block coordinates and view matrix and passes view matrix and position to Shader.forEachShader.
 * The projection matrix is handled apart: updateProjMatrix rebuilds it after fov or aspect change,
 * and loadProjMatrToShader uploads it to a shader.
 */
package hexagon;

import static org.lwjgl.glfw.GLFW.*;

import hexagon.graphics.Shader;
import hexagon.model.Loader;
import hexagon.model.RawModel;
import hexagon.util.MathUtil;
import hexagon.util.Vec3f;
import hexagon.world.World;

import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public class Camera {
	public float fov;
	
	/**formatted as WIDTH/HEIGHT*/
	public float aspect;
	
	/**Near and far clipping planes*/
	public float near, far;

	/**
	 * Copies of position.x and position.y, refreshed at the end of each update.
	 */
	public float camX, camY;
	
	/**<ul><li>x:	left-right	<li>y:	up-down		<li>z:	back-forth*/
	public Vector3f position;
	
	public Vec3f realPosition;
	
	/**<ul><li>x:	pitch	<li>y:	yaw		<li>z:	roll*/
	public Vector3f rotation;
	
	/**<li>x:	x	<li>y:	y	<li>z:	z */
	public Vector3f blockCoords;
	
	/**<li>x:	x	<li>y:	y	<li>z:	z */
	public Vector3f placeInBlock;
	
	/**
	 * Collider of radius 0 and height 3.5 whose base sits 3.2 below the camera, so it spans from
	 * 3.2 below to 0.3 above the eye.
	 */
	private HexBox hexBox;
	public boolean fly = true;
	/**
	 * True while F was held at the previous update, so holding F flips fly once rather than every
	 * frame.
	 */
	public boolean F_down;
	/**
	 * Units per second; each update advances position by one sixtieth of it.
	 */
	public Vector3f playerVelocity;
	
	private World world;
	
	/**
	 * The inverses are filled at the start of update from the matrices left by the previous
	 * update.
	 */
	public Matrix4f projectionMatrix, viewMatrix, invProjMatr, invViewMatr;
	
	public RawModel crosshair;
	
	private long window;
	
	public Camera(long windowPointer, float fieldOfView, float aspectRatio, float nearClippingPlane, float farClippingPlane, World world_) {
		window = windowPointer;
		fov = fieldOfView;
		aspect = aspectRatio;
		near = nearClippingPlane;
		far = farClippingPlane;
		world = world_;
		
		position = new Vector3f();
		realPosition = new Vec3f();
		blockCoords = new Vector3f();
		placeInBlock = new Vector3f();
		rotation = new Vector3f();
		playerVelocity = new Vector3f();
		projectionMatrix = new Matrix4f();
		invProjMatr = new Matrix4f();
		invViewMatr = new Matrix4f();
		updateProjMatrix();
		viewMatrix = MathUtil.viewMatrix(this, null);
		hexBox = new HexBox(0f, 3.5f, new Vector3f(0, -3.2f, 0));
	}
	
	/**
	 * changes the camera's position based on the player's input
	 */
	public void update() {
		// Inverted before this frame's view matrix is rebuilt, so they describe the previous
		// frame's view.
		projectionMatrix.invert(invProjMatr);
		viewMatrix.invert(invViewMatr);
		
		// Left control gives 0.6, right control 60, otherwise 6; this is both the move impulse and
		// the horizontal speed cap.
		float speed = 
				(GLFW.glfwGetKey(window, GLFW_KEY_LEFT_CONTROL) == GLFW_PRESS) ? 0.6f :
					(GLFW.glfwGetKey(window, GLFW_KEY_RIGHT_CONTROL) == GLFW_PRESS) ? 60f :
						6f;	
		
		float rSpeed = 0.05f;
		
		// Flying keeps no vertical momentum, so the camera rises or sinks only while space or
		// shift is held.
		if (fly)	
			playerVelocity.y = 0;
		
		// Forward is (sin yaw, cos yaw) in x and z; at yaw 0 that is +z.
		if (GLFW.glfwGetKey(window, GLFW_KEY_W) == GLFW_PRESS) {
			playerVelocity.z += (float) (Math.cos(rotation.y)*speed);
			playerVelocity.x += (float) (Math.sin(rotation.y)*speed);
		}
		
		if (GLFW.glfwGetKey(window, GLFW_KEY_S) == GLFW_PRESS) {
			playerVelocity.z -= (float) (Math.cos(rotation.y)*speed);
			playerVelocity.x -= (float) (Math.sin(rotation.y)*speed);
		}
		// Strafe uses the perpendicular (cos yaw, -sin yaw); at yaw 0 D pushes +x and A pushes -x.
		if (GLFW.glfwGetKey(window, GLFW_KEY_D) == GLFW_PRESS) {
			playerVelocity.x += (float) (Math.cos(rotation.y)*speed);
			playerVelocity.z -= (float) (Math.sin(rotation.y)*speed);
		}
		if (GLFW.glfwGetKey(window, GLFW_KEY_A) == GLFW_PRESS) {
			playerVelocity.x -= (float) (Math.cos(rotation.y)*speed);
			playerVelocity.z += (float) (Math.sin(rotation.y)*speed);
		}
		if (GLFW.glfwGetKey(window, GLFW_KEY_SPACE) == GLFW_PRESS)
			if (fly)
				playerVelocity.y = speed;
			else
				if (playerVelocity.y == 0)
					playerVelocity.y = 7f;
		if (GLFW.glfwGetKey(window, GLFW_KEY_LEFT_SHIFT) == GLFW_PRESS)
			if (fly)
				playerVelocity.y = -speed;
		
		// Caps horizontal speed at speed: W and D together at yaw 0 with speed 6 give (6, 6),
		// hypot 8.49, factor 1.41, scaled to about (4.24, 4.24).
		float velocityFactor = (float) Math.hypot(playerVelocity.x, playerVelocity.z)/speed;
		if (velocityFactor > 1) {
			playerVelocity.x /= velocityFactor;
			playerVelocity.z /= velocityFactor;
		}
		
		if (!fly) {
			// Subtracted once per update; at 60 updates a second that is about 19.64 units per
			// second squared.
			playerVelocity.y -= 0.32733333f;	//gravity
		}
		
		// Landing zeroes only the vertical part first, so the full move below is tested with
		// horizontal velocity alone and the player can still walk on ground.
		if (playerVelocity.y < 0 && hexBox.willCollide(position, playerVelocity, 1f/60f, world))
			playerVelocity.y = 0;
		
		// On any hit the whole velocity is dropped and position stays put; there is no sliding
		// along walls.
		if (!hexBox.willCollide(position, playerVelocity, 1f/60f, world)) {
			position.x += playerVelocity.x/60f;
			position.y += playerVelocity.y/60f;
			position.z += playerVelocity.z/60f;
		} else {
			playerVelocity.x = 0;
			playerVelocity.y = 0;
			playerVelocity.z = 0;
		}
		
		// Only horizontal motion is damped, so falling speed keeps building under gravity.
		playerVelocity.x *= 0.75f;	//air friction
		playerVelocity.z *= 0.75f;
		
		// Pitch is clamped to [-pi/2, pi/2]; yaw and roll wrap back into [0, 2pi].
		if (GLFW.glfwGetKey(window, GLFW_KEY_UP) == GLFW_PRESS) {
			rotation.x -= rSpeed;
			if (rotation.x < -Math.PI/2) rotation.x = (float) (-Math.PI/2);
		}
		if (GLFW.glfwGetKey(window, GLFW_KEY_DOWN) == GLFW_PRESS) {
			rotation.x += rSpeed;
			if (rotation.x > Math.PI/2) rotation.x = (float) (Math.PI/2);
		}
		if (GLFW.glfwGetKey(window, GLFW_KEY_LEFT) == GLFW_PRESS) {
			rotation.y -= rSpeed;
			if (rotation.y < 0) rotation.y += (float) (Math.PI*2);
		}
		if (GLFW.glfwGetKey(window, GLFW_KEY_RIGHT) == GLFW_PRESS) {
			rotation.y += rSpeed;
			if (rotation.y > Math.PI*2) rotation.y -= (float) (Math.PI*2);
		}
		if (GLFW.glfwGetKey(window, GLFW_KEY_PAGE_UP) == GLFW_PRESS) {
			rotation.z -= rSpeed;
			if (rotation.z < 0) rotation.z += (float) (Math.PI*2);
		}
		if (GLFW.glfwGetKey(window, GLFW_KEY_PAGE_DOWN) == GLFW_PRESS) {
			rotation.z += rSpeed;
			if (rotation.z > Math.PI*2) rotation.z -= (float) (Math.PI*2);
		}
		
		// Mouse turning is 0.005 radians per pixel, so a 100-pixel move turns 0.5 radians.
		if (Main.main.moveWithMouse) {
			double dx = Main.main.mousePos.x - Main.main.prevMousePos.x;
			double dy = Main.main.mousePos.y - Main.main.prevMousePos.y;
			rotation.y += dx*rSpeed*0.1f;
			rotation.x -= dy*rSpeed*0.1f;
			
			if (rotation.x < -Math.PI/2) rotation.x = (float) (-Math.PI/2);
			else if (rotation.x > Math.PI/2) rotation.x = (float) (Math.PI/2);
			
			if (rotation.y < 0) rotation.y += (float) (Math.PI*2);
			else if (rotation.y > Math.PI*2) rotation.y -= (float) (Math.PI*2);
		}
		
		if (GLFW.glfwGetKey(window, GLFW_KEY_F) == GLFW_PRESS) {
			if (!F_down) {
				F_down = true;
				fly = !fly;
			}
		} else F_down = false;
		
		camX = position.x;
		camY = position.y;
		
		MathUtil.toBlockCoords(position, blockCoords, placeInBlock);
		
		MathUtil.viewMatrix(this, viewMatrix);
		
		Shader.forEachShader(updateUniforms);
		
		// Saving the position now makes the next update's delta count only movement since this
		// one.
		Main.main.prevMousePos.set(Main.main.mousePos);
	}
	
	public void setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
		// Clears momentum so a teleport does not carry velocity into the next collision test.
		playerVelocity.set(0,0,0);
		MathUtil.toBlockCoords(position, blockCoords, placeInBlock);
	}
	
	/**
	 * recalculates the projection matrix and the crosshair from the current aspect ratio
	 */
	public void updateProjMatrix() {
		MathUtil.projectionMatrix(fov, aspect, near, far, projectionMatrix);
		// Four vertices for a plus sign; the vertical arm is scaled by aspect so both arms look
		// equally long, e.g. aspect 16/9 gives about ±0.036 vertically against ±0.02 horizontally.
		// A new VAO is loaded on every call.
		crosshair = Loader.theLoader.loadToVAO(new float[] {
				 0,		+0.02f*aspect,
				 0,		-0.02f*aspect,
				-0.02f,	 0,
				 0.02f,	 0,
		});
	}
	
	/**
	 * Applied to each shader by update once the view matrix has been rebuilt.
	 */
	private Consumer<Shader> updateUniforms = (Shader s) -> {
		s.setUniformMat4("viewMatrix", viewMatrix);
		s.setUniform3f("cam", position.x, position.y, position.z);
	};
	
	private Consumer<Shader> setProjMatrix = (Shader s) -> {
		s.setUniformMat4("projectionMatrix", projectionMatrix);
	};
	
	/**
	 * used to load the projection matrix into a new shader; calling this method calls
	 * shader.enable() so subsequent uniform changes will be relative to that shader
	 * 
	 * <p>
	 * pre-cond:	shader is not null
	 */
	public void loadProjMatrToShader(Shader shader) {
		shader.enable();
		setProjMatrix.accept(shader);
	}
}
