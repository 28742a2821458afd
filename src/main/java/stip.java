/*
 * Draws a stippled picture from an image: each frame spawns particles near the screen centre, and
 * they push each other apart while settling with more mass where the source image is darker.
 * Particles are binned into a grid of square cells of side CELL_SIZE, and each particle's
 * repulsion is summed only over its own cell and its eight neighbours. Each frame runs plan over
 * every cell before move, so all forces come from the same positions, and then draw. Particles
 * that leave their cell are placed in the grid again, and those that leave the grid are dropped.
 * The shared imageswap flag switches new particles to a second image once the fill alpha fades to
 * near zero.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class stip extends PApplet {

	/**
	 * Returning true asks Processing to run the sketch full screen.
	 */
	public boolean sketchFullScreen() {
		return true;
	}
	/**
	 * Only Particle.draw sets this, when the alpha wave first nears zero, and nothing clears it,
	 * so the swap happens once.
	 */
	boolean imageswap = false;
	  
	class Particle {

	  PVector origin;
	  PVector forces;
	  PVector velocity;

	  float mass;
	  float age;
	  /**
	   * -1 matches no frame, so a new particle moves on its first pass.
	   */
	  int movedFrame = -1;
	  PImage img;

	  Particle(float x, float y, PImage img) {
	    this.origin = new PVector(x, y);
	    this.mass = 1.0f;
	    this.age = 0.0f;
	    this.velocity = new PVector(0, 0);
	    this.img = img;
	  }

	  /**
	   * The damping factor swings between 0.98 and 1.0 over time. Forces are divided by mass, so
	   * heavy, dark-region particles are pushed less, and the passed vector is changed in place.
	   */
	  public void plan(PVector forces) {
	    this.velocity.mult(0.99f - 0.01f * sin(millis() * 0.001f));
	    forces.div(this.mass);
	    this.velocity.add(forces);
	    this.age += 1.0f;
	  }
	  
	  public void move() {
	    this.origin.add(this.velocity);
	    
	    // Returning before sampling keeps the pixel index inside the image; Cell.move then finds
	    // the particle outside its cell and places it again or drops it.
	    if (outOfBounds()) {
	    	return;
	    }
	    
	    int x = floor(map(this.origin.x, 0, width, 0, this.img.width));
	    int y = floor(map(this.origin.y, 0, height, 0, this.img.height));
	    int c = this.img.pixels[y * this.img.width + x];
	    // norm(b, 256, 0) is (256 - b) / 256, so darker pixels give larger targets: brightness 0
	    // gives 10 and brightness 128 gives 5.
	    float targetMass = CELL_SIZE * norm(brightness(c), 256, 0);
	    // Mass changes by at most 10% per move and stops at the target: from 1 toward 5 it goes
	    // 1.1, 1.21 and so on, until it is capped at 5.
	    if (targetMass > this.mass) {
	      this.mass = min(this.mass * 1.1f, targetMass);
	    } else {
	      this.mass = max(this.mass * 0.9f, targetMass);
	    }
	  }
	  
	  public boolean outOfBounds() {
		    if (this.origin.x < 0 || this.origin.x >= width) {
		        return true;
		    }  
		    if (this.origin.y < 0 || this.origin.y >= height) {
		        return true;
		    }  
		    return false;
	  }
	  
	  public void draw() {
	    float relativeMass = norm(this.mass, 0, CELL_SIZE);
	    // Diameter grows with the square of relative mass: mass 5 gives relativeMass 0.5 and diam 2.5.
	    float diam = CELL_SIZE * relativeMass * relativeMass;
	    int x = floor(map(this.origin.x, 0, width, 0, this.img.width));
	    int y = floor(map(this.origin.y, 0, height, 0, this.img.height));
	    int c = this.img.pixels[y * this.img.width + x];
	   
	   if(imageswap) c += millis()*0.02f;
	    
	    // Alpha follows |sin| of time, rising from 0 to 128 and back over about 39 seconds.
	    float waveamp = abs(sin(millis()*0.00008f)*128.0f);
	    float l = random(32.0f, 192.0f);
	    
	    fill(c,waveamp);
	    
	    // Only the image used for new particles changes; existing particles keep sampling the
	    // image they were created with.
	    if(waveamp < 1 && !imageswap) 
	    {
	    	imageswap = true;
	    	particles.setImage(image2);
	    	
	    }
    
	    float w = random(0.1f, 1.1f);
	    
	    // Heights start between 25.6 and 153.6, lose 5 pixels per elapsed second and never go
	    // below 4.
	    l *= 0.8f;
	    l -= millis()*0.005f;
	    
	    if (l < 4.0f)
	    {
	    	l = 4.0f;
	    }
	    
	    
	    // The centre circles the particle at a 4-pixel radius, at a speed set by diam, and heavier
	    // particles get narrower ellipses.
	    ellipse(this.origin.x + cos(diam*millis()*0.00010f)*4.0f, this.origin.y + sin(diam*millis()*0.00010f)*4.0f, w * 12.0f - diam * 1.5f , l);
	    
	  }
	}

	class Cell {

	  ParticleSystem sys;
	  ArrayList<Particle> particles;
	  Cell[] neighbors;
	  PVector origin;

	  Cell(ParticleSystem sys, float col, float row) {
	    this.sys = sys;
	    this.particles = new ArrayList<Particle>();
	    this.origin = new PVector(CELL_SIZE * col, CELL_SIZE * row);
	  }

	  public void plan() {
	    for (Particle p : this.particles) {
	      PVector forces = this.repel(p);

	      for (Cell neighbor : this.neighbors) {
	        if (neighbor == null) {
	          continue;
	        }

	        forces.add(neighbor.repel(p));
	      }

	      // No single frame's push can exceed length 1.1 before it is divided by mass.
	      forces.limit(1.1f);
	      p.plan(forces);
	    }
	  }

	  public void move() {
	    // Walking backwards lets remove drop the current entry without skipping the next one.
	    for (int i = this.particles.size() - 1; i >= 0; --i) {
	      Particle p = this.particles.get(i);
	      // A particle handed on to a cell that comes later in this frame has already moved.
	      if (p.movedFrame == frameCount) continue;
	      p.movedFrame = frameCount;
	      p.move();

	      if (!this.contains(p.origin.x, p.origin.y)) {
	        // Re-placing drops the particle from every cell and from particleDump when it lands
	        // outside the grid, so it stops moving and drawing.
	        this.remove(p);
	        this.sys.place(p);
	      }
	    }
	  }

	  public void draw() {
	    for (Particle p : this.particles) {
	    	p.draw();
	    }

	    debugDraw();
	  }

	  public void debugDraw() {
	    // Calling stroke here also turns stroke on for later ellipses, overriding the noStroke
	    // from setup.
	    if (!DEBUG) 
	    {
	    	return;
	    }

	    noFill();
	    stroke(255, 0, 0);
	    strokeWeight(1.0f);
	    rect(this.origin.x, this.origin.y, CELL_SIZE, CELL_SIZE);
	  }

	  public void add(Particle p) {
	    this.particles.add(p);
	  }

	  public void remove(Particle p) {
	    this.particles.remove(p);
	  }

	  /* inverse-square repulsion from the other particles in this cell */
	  public PVector repel(Particle p) {
	    PVector force = new PVector(0, 0);

	    for (Particle other : this.particles) {
	      if (other == p) continue;

	      float d = PVector.dist(p.origin, other.origin);

	      // relativeDistance is d / CELL_SIZE, so with unit masses d = 5 gives a push of 1 / 0.25 = 4.
	      if (d > CELL_SIZE) continue;

	      PVector r = PVector.sub(p.origin, other.origin);
	      r.normalize();

	      float relativeDistance = norm(d, 0, CELL_SIZE);
	      // Masses scale the push: masses 2 and 3 at d = 10 give 6.
	      r.mult( p.mass * other.mass / (relativeDistance * relativeDistance));
	      force.add( r );
	    }

	    return force;
	  }

	  public boolean contains(float x, float y) {
	    x -= this.origin.x;
	    // Both edges count as inside, so a point exactly on a shared edge is contained by both
	    // cells.
	    if (x < 0 || x > CELL_SIZE) return false; 

	    y -= this.origin.y;
	    if (y < 0 || y > CELL_SIZE) return false; 

	    return true;
	  }
	}

	public class ParticleSystem {

	  Cell[][] cells;
	  ArrayList<Particle> particleDump;
	  PImage img;
	  PImage img2;
	  int cellWidth;
	  int cellHeight;

	  ParticleSystem(PApplet parent, PImage img) {
	    // Integer division drops any partial strip: a width of 1248 gives 124 columns covering 0
	    // to 1240, and place drops particles beyond that.
	    this.cellWidth = width / (int) CELL_SIZE;
	    this.cellHeight = height / (int) CELL_SIZE;
	    this.img = img;
	    this.particleDump = new ArrayList<Particle>();
	    this.cells = new Cell[this.cellWidth][this.cellHeight];

	    for (int i = 0; i < this.cellWidth; ++i) {
	      for (int j = 0; j < this.cellHeight; ++j) {
	        this.cells[i][j] = new Cell(this, i, j);
	      }
	    }

	    // Neighbours are linked in a second pass because getCell must find every cell already
	    // built.
	    for (int i = 0; i < this.cellWidth; ++i) {
	      for (int j = 0; j < this.cellHeight; ++j) {
	        this.cells[i][j].neighbors = this.neighbors(i, j);
	      }
	    }
	  }
	  
	  public void setImage(PImage img)
	  {
		  this.img = img;
	  }

	  public void plan() {
	    for (int i = 0; i < this.cellWidth; ++i) {
	      for (int j = 0; j < this.cellHeight; ++j) {
	        this.cells[i][j].plan();
	      }
	    }
	  }

	  public void move() {
	    for (Cell[] arr : this.cells) {
	      for (Cell c : arr) {
	        c.move();
	      }
	    }
	  }

	  public void draw() {
	    for (Cell[] arr : this.cells) {
	      for (Cell c : arr) {
	        c.draw();
	      }
	    }
	  }

	  public void add(float x, float y) {
	    Particle p = new Particle(x, y, this.img);
	    // particleDump holds each particle that is added; place removes it again once it leaves
	    // the grid.
	    this.particleDump.add(p);
	    this.place(p);
	  }

	  public void place(Particle p) {
	    // For example, x = 57.3 gives column 5.
	    int cx = floor(p.origin.x / CELL_SIZE);
	    int cy = floor(p.origin.y / CELL_SIZE);

	    if (cx < 0 || cx >= this.cellWidth) 
	    {
	    	this.particleDump.remove(p);
	    	return;
	    }

	    if (cy < 0 || cy >= this.cellHeight) 
	    {
	    	this.particleDump.remove(p);
	    	return;
	    }
	    
	    this.cells[cx][cy].add(p);
	  }

	  /**
	   * Off-grid positions come back as null entries, which Cell.plan skips.
	   */
	  public Cell[] neighbors(int i, int j) {
	    return new Cell[] {
	      this.getCell(i - 1, j - 1), // Top left
	      this.getCell(i, j - 1), // Top center
	      this.getCell(i + 1, j - 1), // Top right
	      this.getCell(i - 1, j), // Middle left
	      this.getCell(i + 1, j), // Middle right
	      this.getCell(i - 1, j + 1), // Bottom left
	      this.getCell(i, j + 1), // Bottom center
	      this.getCell(i + 1, j + 1) // Bottom right
	    };
	  }

	  public Cell getCell(int i, int j) {
	    if (i < 0 || i >= this.cellWidth) {
	      return null;
	    }

	    if (j < 0 || j >= this.cellHeight) {
	      return null;
	    }

	    return this.cells[i][j];
	  }

	  public int getColor(float x, float y) {
	    // Scales screen coordinates to image pixels: with a 1248-wide screen and a 624-wide image,
	    // x = 100 samples column 50.
	    x = floor(map(x, 0, width, 0, this.img.width));
	    y = floor(map(y, 0, height, 0, this.img.height));
	    return this.img.pixels[(int)y * this.img.width + (int)x];
	  }
	}

	float CELL_SIZE = 10.0f;
	boolean DEBUG = false;

	PImage image;
	PImage image2;
	ParticleSystem particles;

	public void setup() {
	  // The background is painted only here, so each frame draws over the ones before it.
	  size((int) (displayWidth * 0.65f), displayHeight);
	  image = loadImage("face.jpg");
	  image2 = loadImage("sick.jpg");
	  particles = new ParticleSystem(this, image);
	  background(255);
	  noStroke();  
	}



	public void draw() {
	  // Processing resets the transform each frame, so the tilt swings within ±0.1 radians about
	  // the top-left corner instead of building up.
	  rotate(0.1f*cos(millis()*0.0001f));
	  // Two particles spawn each frame, each within 2 pixels of the centre.
	  particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
	  particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
	  particles.plan();
	  particles.move();
	  particles.draw();
	}

	static public void main(String[] passedArgs) {
		// The class name tells PApplet.main which sketch to launch, and any passed arguments
		// follow it.
		String[] appletArgs = new String[] { "stip" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
