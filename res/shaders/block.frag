#version 330

in vec3 passTexCoords;
in vec3 passNormal;

uniform sampler2DArray textures;
uniform vec3 sunDirection;
// Only the hovered block is drawn with more.
uniform float glow = 1.0;

out vec4 colour;

void main() {
	float light = 0.4 + 0.6 * max(dot(normalize(passNormal), normalize(sunDirection)), 0.0);
	colour = vec4(texture(textures, passTexCoords).rgb * light * glow, 1.0);
}
