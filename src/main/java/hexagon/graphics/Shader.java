package hexagon.graphics;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL20.*;

/**
 * A shader program built from res/shaders/NAME.vert and NAME.frag. The setUniform methods look the
 * name up in this program and set it in the program in use, so enable() comes first.
 */
public class Shader {

	public static Shader block, sky;

	private static final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);

	private final int programID;

	/**
	 * Builds the block and sky shaders; called again on reload, when the old programs are deleted.
	 */
	public static void init() {
		cleanUp();
		block = new Shader("block");
		sky = new Shader("sky");
	}

	public static void cleanUp() {
		if (block != null) {
			glDeleteProgram(block.programID);
		}
		if (sky != null) {
			glDeleteProgram(sky.programID);
		}
	}

	/**
	 * Hands each shader to the consumer, with that shader enabled.
	 */
	public static void forEachShader(Consumer<Shader> consumer) {
		for (Shader s : new Shader[] {block, sky}) {
			s.enable();
			consumer.accept(s);
		}
	}

	private Shader(String name) {
		programID = glCreateProgram();
		int vertexID = compile(name + ".vert", GL_VERTEX_SHADER);
		int fragmentID = compile(name + ".frag", GL_FRAGMENT_SHADER);
		glAttachShader(programID, vertexID);
		glAttachShader(programID, fragmentID);
		glLinkProgram(programID);
		if (glGetProgrami(programID, GL_LINK_STATUS) == GL_FALSE) {
			System.err.println("Shader " + name + " does not link:\n" + glGetProgramInfoLog(programID));
		}
		// The program keeps the compiled code, so the shader objects can go.
		glDeleteShader(vertexID);
		glDeleteShader(fragmentID);
	}

	private static int compile(String file, int type) {
		String source;
		try {
			source = new String(Files.readAllBytes(Paths.get("res/shaders/" + file)));
		} catch (IOException e) {
			e.printStackTrace();
			source = "";
		}
		int id = glCreateShader(type);
		glShaderSource(id, source);
		glCompileShader(id);
		if (glGetShaderi(id, GL_COMPILE_STATUS) == GL_FALSE) {
			System.err.println("Shader " + file + " does not compile:\n" + glGetShaderInfoLog(id));
		}
		return id;
	}

	public void enable() {
		glUseProgram(programID);
	}

	public void setUniform1i(String name, int value) {
		glUniform1i(glGetUniformLocation(programID, name), value);
	}

	public void setUniform1f(String name, float value) {
		glUniform1f(glGetUniformLocation(programID, name), value);
	}

	public void setUniform3f(String name, float x, float y, float z) {
		glUniform3f(glGetUniformLocation(programID, name), x, y, z);
	}

	public void setUniformMat4(String name, Matrix4f matrix) {
		glUniformMatrix4fv(glGetUniformLocation(programID, name), false, matrix.get(matrixBuffer));
	}
}
