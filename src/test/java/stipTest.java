/*
 * JUnit tests for the stip sketch. One test runs the real sketch in a window and checks its size,
 * cell grid, particle spread and painted pixels. The others build a sketch by hand through
 * sketch(), using the Clocked subclass whose millis() returns a value the test sets. They then
 * call single methods (draw, getColor, repel, plan, move, neighbors) on particles that particle()
 * has put into the system's cells.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;
import processing.core.PImage;
import processing.core.PVector;

public class stipTest {

	/** The sketch with its clock in the test's hands. */
	static class Clocked extends stip {
		/**
		 * Returned by millis(), so a test can move the alpha wave to any point without waiting.
		 */
		int now;

		public int millis() {
			return now;
		}
	}

	static PImage flat(int w, int h, int color) {
		PImage img = new PImage(w, h);
		Arrays.fill(img.pixels, color);
		return img;
	}

	/** A sketch set up as setup() does, but with the given window size and pictures. */
	static Clocked sketch(int w, int h, PImage img, PImage img2) {
		Clocked s = new Clocked();
		s.width = w;
		s.height = h;
		// Drawing goes to an offscreen Java2D buffer. beginDraw() must come before any drawing,
		// and noSmooth() keeps outlines on exact pixels for the get() checks.
		s.g = new PGraphicsJava2D();
		s.g.setParent(s);
		s.g.setSize(w, h);
		s.g.beginDraw();
		s.g.noSmooth();
		s.g.background(255);
		s.image = img;
		s.image2 = img2;
		// Built last because the system samples img, and as an inner-class instance it needs the
		// sketch.
		s.particles = s.new ParticleSystem(s, img);
		return s;
	}

	static Clocked sketch(int w, int h) {
		return sketch(w, h, flat(w, h, 0xFF808080), flat(w, h, 0xFF404040));
	}

	static stip.Particle particle(stip s, float x, float y, float vx, float vy) {
		stip.Particle p = s.new Particle(x, y, s.image);
		p.velocity.set(vx, vy);
		// place() files the particle into its cell, so cell-level plan and move can see it.
		s.particles.place(p);
		return p;
	}

	@Test
	public void startsAndPaintsTheStipple() throws Exception {
		stip s = new stip();
		PApplet.runSketch(new String[] { "stip" }, s);
		try {
			// Waits at most 300 × 100 ms = 30 s for 30 frames.
			for (int i = 0; i < 300 && s.frameCount < 30; i++) {
				Thread.sleep(100);
			}
			// Stops the loop and lets the last frame finish before sizes and pixels are read.
			s.noLoop();
			Thread.sleep(500);
			assertTrue("frames drawn: " + s.frameCount, s.frameCount >= 30);
			assertEquals((int) (s.displayWidth * 0.65f), s.width);
			assertEquals(s.displayHeight, s.height);
			assertNotNull(s.image);
			assertNotNull(s.image2);
			assertEquals(s.width / 10, s.particles.cells.length);
			assertEquals(s.height / 10, s.particles.cells[0].length);
			assertTrue(s.particles.particleDump.size() >= 60);
			PVector centre = new PVector(s.width / 2, s.height / 2);
			assertTrue(s.particles.particleDump.stream().anyMatch(p -> p.origin.dist(centre) > 20));
			s.loadPixels();
			assertTrue(Arrays.stream(s.pixels).anyMatch(c -> (c & 0xFFFFFF) != 0xFFFFFF));
		} finally {
			s.dispose();
			s.frame.dispose();
		}
	}

	@Test
	public void swapsThePictureOnceWhenTheAlphaWaveFades() {
		Clocked s = sketch(100, 100);
		stip.Particle before = particle(s, 50, 50, 0, 0);
		s.now = 20000; // the wave is near its top
		before.draw();
		assertFalse(s.imageswap);
		assertSame(s.image, s.particles.img);

		// 39270 ≈ π / 0.00008 = 39269.9.
		s.now = 39270; // pi / 0.00008: the wave is at zero
		before.draw();
		assertTrue(s.imageswap);
		// After the swap, new particles take image2 while existing ones keep the first picture.
		s.particles.add(50, 50);
		assertSame(s.image2, s.particles.particleDump.get(0).img);
		assertSame(s.image, before.img);
	}

	@Test
	public void debugGridOutlinesEachCellInRed() {
		Clocked s = sketch(40, 40);
		stip.Cell cell = s.particles.cells[1][1];
		cell.draw();
		// Pixel (15,10) lies on the top edge of cell [1][1], which spans 10..20.
		assertEquals(0xFFFFFFFF, s.g.get(15, 10));

		s.DEBUG = true;
		cell.draw();
		assertEquals(0xFFFF0000, s.g.get(15, 10));
		assertEquals(0xFFFF0000, s.g.get(10, 15));
		assertEquals(0xFFFFFFFF, s.g.get(15, 15));
	}

	@Test
	public void getColorMapsTheWindowOntoThePicture() {
		PImage img = new PImage(4, 3);
		for (int i = 0; i < img.pixels.length; i++) {
			img.pixels[i] = 0xFF000000 | i;
		}
		Clocked s = sketch(8, 6, img, img);
		// An 8×6 window over a 4×3 picture halves the coordinates. (5,3) maps to (2,1), giving
		// index 1·4+2 = 6, and (7.9,5.9) truncates to (3,2), giving index 11.
		assertEquals(0xFF000000 | (1 * 4 + 2), s.particles.getColor(5, 3));
		assertEquals(0xFF000000 | (2 * 4 + 3), s.particles.getColor(7.9f, 5.9f));
	}

	@Test
	public void repelIsInverseSquareAndSkipsItselfAndFarParticles() {
		Clocked s = sketch(100, 100);
		stip.Cell cell = s.particles.cells[1][1];
		stip.Particle p = s.new Particle(11, 11, s.image);
		cell.add(p);
		cell.add(s.new Particle(16, 11, s.image));
		cell.add(s.new Particle(20, 20, s.image)); // 12.7 away, beyond CELL_SIZE
		// Only the particle 5 px away along x counts, giving (-4,0). p itself and the one about
		// 12.7 px off add nothing.
		PVector f = cell.repel(p);
		assertEquals(-4, f.x, 1e-4);
		assertEquals(0, f.y, 1e-4);
	}

	@Test
	public void planSumsCellAndNeighboursCapsAndDividesByMass() {
		Clocked s = sketch(100, 100);
		stip.Particle p = particle(s, 8, 5, 0, 1);
		p.mass = 2;
		particle(s, 13, 5, 0, 0); // next cell to the right: push (-4, 0)
		particle(s, 8, 0, 0, 0); // same cell, above: push (0, 4)
		s.particles.cells[0][0].plan();
		// The pushes sum to (-4,4), which is capped to length 1.1 (1.1/√2 per axis) and halved by
		// mass 2. The starting y speed of 1 becomes 0.99 before the push is added.
		float capped = 1.1f / (float) Math.sqrt(2) / 2;
		assertEquals(-capped, p.velocity.x, 1e-4);
		assertEquals(0.99f + capped, p.velocity.y, 1e-4);
	}

	@Test
	public void moveEasesMassTowardThePictureDarkness() {
		Clocked s = sketch(100, 100, flat(10, 10, 0xFF000000), flat(10, 10, 0xFFFFFFFF));
		stip.Particle dark = particle(s, 50, 50, 0, 0);
		// Over a black picture one step raises mass from 1 to 1.1, and from 9.5 it reaches 10.
		// Over white it drops to 0.9. A particle pushed out of the window keeps mass 1.
		dark.move();
		assertEquals(1.1f, dark.mass, 1e-4);
		dark.mass = 9.5f;
		dark.move();
		assertEquals(10f, dark.mass, 1e-4);

		stip.Particle light = s.new Particle(50, 50, s.image2);
		light.move();
		assertEquals(0.9f, light.mass, 1e-4);

		stip.Particle out = particle(s, 5, 5, -10, 0);
		out.move();
		assertEquals(1f, out.mass, 0);
	}

	@Test
	public void cellsHoldMoveAndDropTheirParticles() {
		Clocked s = sketch(35, 35);
		stip.ParticleSystem sys = s.particles;
		stip.Cell[][] c = sys.cells;
		// 35/10 gives 3 cells per side, so the last 5 px strips belong to no cell.
		assertEquals(3, c.length);
		assertTrue(c[1][1].contains(10, 10));
		assertTrue(c[1][1].contains(20, 20));
		assertFalse(c[1][1].contains(9.9f, 15));
		assertFalse(c[1][1].contains(15, 20.1f));

		sys.add(32, 5); // the leftover strips at the right and bottom
		sys.add(5, 32);
		stip.Particle crossing = particle(s, 5, 15, 6, 0);
		stip.Particle leaving = particle(s, 5, 5, -10, 0);
		sys.move();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// After one move only the particle that went from x 5 to 11 sits in [1][1].
				// Particles in the strips and the one that left the window are in no cell.
				assertEquals(i == 1 && j == 1 ? Arrays.asList(crossing) : Arrays.asList(), c[i][j].particles);
			}
		}
		assertTrue(leaving.outOfBounds());

		// Eight slots ordered by row, then column, with null where a neighbour would fall off the
		// grid.
		assertEquals(Arrays.asList(c[0][0], c[1][0], c[2][0], c[0][1], c[2][1], c[0][2], c[1][2], c[2][2]),
				Arrays.asList(sys.neighbors(1, 1)));
		assertEquals(Arrays.asList(null, null, null, null, c[1][0], null, c[0][1], c[1][1]),
				Arrays.asList(sys.neighbors(0, 0)));
	}
}
