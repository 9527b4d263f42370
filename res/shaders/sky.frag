#version 330

in vec3 viewDir;

uniform vec3 sun;

out vec4 colour;

void main() {
	vec3 dir = normalize(viewDir);
	vec3 sunDir = normalize(sun);
	// Darker the lower the sun stands.
	float day = clamp(sunDir.y + 0.5, 0.1, 1.0);
	vec3 sky = mix(vec3(0.75, 0.85, 1.0), vec3(0.25, 0.45, 0.9), max(dir.y, 0.0)) * day;
	if (dot(dir, sunDir) > 0.998) {
		sky = vec3(1.0, 0.95, 0.7);
	}
	colour = vec4(sky, 1.0);
}
