#version 330

// A corner of the full-screen strip, in clip space.
layout(location = 0) in vec2 position;

uniform mat4 invProjMatr;
uniform mat4 invViewMatr;

out vec3 viewDir;

void main() {
	vec4 eye = invProjMatr * vec4(position, 1.0, 1.0);
	viewDir = (invViewMatr * vec4(eye.xy, -1.0, 0.0)).xyz;
	gl_Position = vec4(position, 0.0, 1.0);
}
