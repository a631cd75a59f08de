/*
 * Moves a position toward a target on each axis with a step that grows every tick, keeps it inside
 * set bounds, and adds an optional shake offset in getX and getY. Targets are clamped against the
 * bounds in place when setTargetX or setTargetY runs, so setBounds should come first. update is
 * meant to run once per tick and returns true once both axes sit on their targets.
 */
package unnamed;

public final class Scroller {
	
	private int sizeX;
	private int sizeY;
	private int speedX;
	private int speedY;
	private int accelX;
	private int accelY;
	private int targetX;
	private int targetY;
	private int easeX = 30;
	private int easeY = 30;
	private int posX;
	private int posY;
	private int marginX;
	private int marginY;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	
	private boolean shaking = false;
	private int shakeTime;
	private int shakeIndex;
	private int shakeAmount = 2;
	private byte shakeOffsetX;
	private byte shakeOffsetY;
	private int[][] shakePattern = new int[][] {
			new int[] {0, shakeAmount},
			new int[] {shakeAmount, 0},
			new int[] {shakeAmount, -shakeAmount}
	};
	
	public Scroller(int px, int py, int sx, int sy, int mx, int my) {
		sizeX = sx;
		sizeY = sy;
		marginX = mx;
		marginY = my;
		setTargetX(px, 0, 0, true);
		setTargetY(py, 0, 0, true);
	}
	
	public final void setBounds(int x1, int y1, int x2, int y2) {
		minX = x1;
		minY = y1;
		maxX = x2;
		maxY = y2;
	}
	
	public final void setTargetX(int target, int speed, int accel, boolean move) {
		// The stored target is the requested point minus the margin, so the requested point ends
		// up marginX inside the view.
		targetX = target - marginX;
		speedX = Math.abs(speed);
		accelX = Math.abs(accel);
		if (move) {
			posX = target - marginX;
			if (posX < minX)
				posX = minX;
		}
		if (targetX < minX) {
			targetX = minX;
		} else {
			// Keeps the view, of width sizeX, inside minX..maxX by capping its left edge at maxX -
			// sizeX.
			if (targetX >= maxX - sizeX) {
				targetX = maxX - sizeX;
			}
		}
		// When both speed and acceleration are zero, a default step of 4 with acceleration 1 is
		// used.
		if (speed + accel == 0) {
			speedX = 4;
			accelX = 1;
		}
	}
	
	public final void setTargetY(int target, int speed, int accel, boolean move) {
		targetY = target - marginY;
		speedY = Math.abs(speed);
		accelY = Math.abs(accel);
		if (move) {
			posY = target - marginY;
			if (posY < minY)
				posY = minY;
		}
		if (targetY < minY) {
			targetY = minY;
		} else {
			if (targetY >= maxY - sizeY) {
				targetY = maxY - sizeY;
			}
		}
		if (speed + accel == 0) {
			speedY = 4;
			accelY = 1;
		}
	}
	
	public final boolean update() {
		
		boolean stopX = false;
		if (posX < targetX) {
			// The step is speed plus an acceleration that grows by 1 each tick and wraps to 0 at
			// easeX (30). Starting from speed 4 and acceleration 1, the steps are 5, 6, 7 and so
			// on.
			posX += speedX + accelX;
			accelX = (accelX + 1) % easeX;
			if (posX > targetX) {
				posX = targetX;
				accelX = 0;
			}
		} else if (posX > targetX) {
			posX -= speedX + accelX;
			accelX = (accelX + 1) % easeX;
			if (posX < targetX) {
				posX = targetX;
				accelX = 0;
				speedX = 0;
			}
		} else {
			posX = targetX;
			accelX = 0;
			speedX = 0;
		}
		
		// Bounds are applied after the step, so an unreachable target leaves the position pinned
		// at the edge and the axis never reports stopped.
		if (posX <= minX) {
			posX = minX;
		} else if (posX >= maxX - sizeX) {
			posX = maxX - sizeX;
		}
		
		// Hitting the target exactly clears the motion, which also covers the increasing case
		// where speed was left set.
		if (posX == targetX) {
			accelX = 0;
			speedX = 0;
			stopX = true;
		}
		
		boolean stopY = false;
		if (posY < targetY) {
			posY += speedY + accelY;
			accelY = (accelY + 1) % easeY;
			if (posY > targetY) {
				posY = targetY;
				accelY = 0;
			}
		} else if (posY > targetY) {
			posY -= speedY + accelY;
			accelY = (accelY + 1) % easeY;
			if (posY < targetY) {
				posY = targetY;
				accelY = 0;
				speedY = 0;
			}
		} else {
			posY = targetY;
			accelY = 0;
			speedY = 0;
		}
		
		if (posY <= minY) {
			posY = minY;
		} else if (posY >= maxY - sizeY) {
			posY = maxY - sizeY;
		}
		
		if (posY == targetY) {
			accelY = 0;
			speedY = 0;
			stopY = true;
		}
		
		// While shaking, the offset moves by the pattern entry with its sign flipping every tick,
		// until shakeTime drops below 0.
		if (shaking) {
			shakeTime--;
			shakeOffsetX += (shakeTime % 2 == 0) ? shakePattern[shakeIndex][0] : -shakePattern[shakeIndex][0];
			shakeOffsetY += (shakeTime % 2 == 0) ? shakePattern[shakeIndex][1] : -shakePattern[shakeIndex][1];
			if (shakeTime < 0) {
				shakeTime = 0;
				shaking = false;
			}
		}
		
		if (stopX && stopY) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The shake offset is added only here, so bounds and targets never include it.
	 */
	public final int getX() { return posX + shakeOffsetX; }
	public final int getY() { return posY + shakeOffsetY; }
	
}
