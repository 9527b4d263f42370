#version 330

// Per vertex: the prism's corner, its texture coordinates and normal. Per instance: the block's
// coordinates and its texture (row << 16 | column in res/blocks.png).
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 texCoords;
layout(location = 2) in vec3 normal;
layout(location = 3) in ivec3 blockCoords;
layout(location = 4) in int tex;

uniform mat4 projectionMatrix;
uniform mat4 viewMatrix;
uniform vec3 cam;
uniform float radius;
uniform float totalSize;
uniform int blocksPerRow;

out vec3 passTexCoords;
out vec3 passNormal;

const float y60 = sqrt(3.0) / 2.0;
const float PI = 3.14159265358979;

void main() {
	// Bends the world round the cylinder as MathUtil.fromBlockCoords does, relative to the camera.
	vec3 off = vec3(position.xy, position.z / y60);
	float mult = exp((blockCoords.y + off.y - cam.y) / radius);
	float x = (1.5 * blockCoords.x + off.x - cam.x) * mult;
	float r = radius * mult;
	float v = (blockCoords.x + 2.0 * blockCoords.z + off.z - cam.z / y60) * 2.0 * PI / (2.0 * totalSize);
	gl_Position = projectionMatrix * viewMatrix * vec4(x, r * cos(v) - radius, -r * sin(v), 1.0);

	passTexCoords = vec3(texCoords, (tex >> 16) * blocksPerRow + (tex & 0xFFFF));
	passNormal = normal;
}
