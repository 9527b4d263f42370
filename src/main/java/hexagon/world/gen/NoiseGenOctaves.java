/*
 * Sums several noise layers, all seeded from one Random, into fractal noise, so the same seed
 * yields the same values.
 */
package hexagon.world.gen;

import java.util.Random;

public class NoiseGenOctaves {
    private final int octaves;
    private final NoiseGen[] noises;

    public NoiseGenOctaves(Random random, int octaves) {
        this.octaves = octaves;
        this.noises = new NoiseGen[octaves];

        for (int i = 0; i < octaves; i++) {
            this.noises[i] = new NoiseGen(random);
        }
    }

    public double genNoiseOctaves(double x, double y, double z) {
        double amplitude = 1.0;

        double result = 0.0;
        for (int i = 0; i < octaves; i++) {
            // Octave i weighs 1/2^i and samples at 2^i times the base frequency.
            result += amplitude * noises[i].noise(x / amplitude, y / amplitude, z / amplitude);
            amplitude /= 2.0;
        }

        return result;
    }
}
