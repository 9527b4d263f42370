/*
 * Checks that terrain heights depend only on the seed and vary by more than 10, and that NoiseGen
 * gives values that change little for tiny moves and stay within -1 to 1. Heights come from
 * ChunkGen at 200 points along a line of steps (7, 3).
 */
package hexagon.world.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

class NoiseGenTest {
	private static int[] heights(long seed) {
		ChunkGen gen = new ChunkGen(null, new Random(seed));
		int[] h = new int[200];
		for (int i = 0; i < h.length; i++)
			h[i] = gen.getHeight(i * 7, i * 3);
		return h;
	}

	@Test
	void theSeedDecidesTheTerrainAndItHasHills() {
		int[] a = heights(42);
		assertArrayEquals(a, heights(42));
		assertFalse(java.util.Arrays.equals(a, heights(43)));
		int min = java.util.Arrays.stream(a).min().getAsInt(), max = java.util.Arrays.stream(a).max().getAsInt();
		assertTrue(max - min > 10, "from " + min + " to " + max);
	}

	@Test
	void noiseIsSmoothAndBetweenMinusOneAndOne() {
		NoiseGen noise = new NoiseGen(new Random(7));
		Random r = new Random(1);
		// Starting both at 0 means the range check only passes if the samples really fall below
		// -0.3 and rise above 0.3.
		double min = 0, max = 0;
		for (int i = 0; i < 10000; i++) {
			double x = r.nextDouble() * 50 - 25, y = r.nextDouble() * 50 - 25, z = r.nextDouble() * 50 - 25;
			double n = noise.noise(x, y, z);
			min = Math.min(min, n);
			max = Math.max(max, n);
			// A move of 0.0001 on x and z must change the value by less than 0.001, so there are
			// no jumps across cell edges.
			assertEquals(n, noise.noise(x + 1e-4, y, z - 1e-4), 1e-3);
		}
		assertTrue(min >= -1 && max <= 1 && min < -0.3 && max > 0.3, min + " to " + max);
	}
}
