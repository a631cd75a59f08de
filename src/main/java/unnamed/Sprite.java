/*
 * Game object whose position and velocity are fixed-point with 10 fractional bits, so shifting
 * right by 10 gives pixels. advance adds acceleration to velocity and lets moveAndCollide clamp it
 * against the camera's 240-pixel window and the ground zone. It then moves the sprite and steps
 * the animation. moveTo and applyMove drive target-based horizontal moves, and tryMove applies
 * one-off shifts under the same limits. separateFromOthers and checkCollisions compare this sprite
 * with SpriteManager's active list.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Sprite extends AnimationState {
	public int velocityX;
	public int velocityY;
	public int velocityZ;

	//在精灵每次下降时随着时间增加y向速度（加速度增加y坐标）
	public int accelY = 3000;

	public int accelX;
	public int accelZ;

	//x轴目标位置
	public int targetX;

	//x轴速度  y轴速度
	public int moveSpeedX;
	public int moveSpeedY;

	//是否移动
	public boolean moving;

	//是否死亡  是否命中
	public boolean dead;
	public boolean hit;

	//精灵宽度和高度
	public int width = 30;
	public int height = 40;

	//绘制排序优先级
	public byte priority;

	//是否在使用
	public boolean inUse;

	//是否隐藏
	public boolean invisible;
	//是否降落
	public boolean landed;
	public int timer;

	//精灵是否有方向
	public boolean directed;

	//精灵行进方向
	public int direction;



	//精灵运动时间
	public short age;
	public int currentState;

	//精灵类型
	public int type;
	//精灵存在时间（寿命）
	public int lifeTime;
	public int invulnerableTicks;
	//精灵种类：1 为武将（Fighter），2 为派生精灵（SpawnedActor）
	public int kind;
	//停止移动
	public final void resetMove() {
		moving = false;
		moveSpeedX = (moveSpeedY = 0);
	}
	//精灵按偏移量移动
	public final void moveTo(int targetX, int targetY, int speedX, int speedY) {
		// The X offset and speed are both doubled, and the offset is added to posX unscaled, so it
		// is in fixed-point units. moveTo(10, 0, 3, 0) sets targetX to posX + 20, moveSpeedX to 6
		// and moveSpeedY to 0. No Y target is kept; a zero targetY only zeroes the vertical speed.
		speedX *= 2;
		this.targetX = (posX + targetX * 2);
		if (targetX * 2 == 0) {
			speedX = 0;
		}
		if (targetY == 0) {
			speedY = 0;
		}
		moveSpeedX = speedX;
		moveSpeedY = speedY;
		moving = true;
	}
	//移动
	public final void applyMove() {
		// Once posX reaches or passes targetX in the direction of moveSpeedX, it snaps to the
		// target and stops moving. The X speed is zeroed if the next step would put either
		// half-width edge outside the camera window. Y has no target and keeps going at
		// moveSpeedY.
		if (!moving) {
			return;
		}
		if (moveSpeedX < 0) {
			if (posX <= targetX) {
				posX = targetX;
				moving = false;
			}
		} else if (moveSpeedX > 0 &&
		           posX >= targetX) {
			posX = targetX;
			moving = false;
		}
		// Addition binds tighter than the shift, so this is the next position in pixels. posX
		// 102400 is pixel 100, which gives a left edge of 85 with width 30. That edge is out if
		// the camera X is 90.
		if ((posX + moveSpeedX >> 10) - (width >> 1) <
		    TileMap.camera.getX() ||
		    (posX + moveSpeedX >> 10) +
		    (width >> 1) >
		    TileMap.camera.getX() + 240) {
			moveSpeedX = 0;
		}
		posX += moveSpeedX;
		posY += moveSpeedY;
	}
	//设置精灵方向
	public final void setDirection(int d) {
		// A direction of -1 means no facing; directed is the flag paint passes to draw.
		direction = d;
		if (direction == -1)
			directed = false;
		else {
			directed = true;
		}
	}
	//设置动画
	public void setAnimation(int type, boolean loop, boolean trigger) {
		// Resets the tick counter and clears hit, so each new animation starts with no recorded
		// hit.
		age = 0;
		super.setAnimation(type, loop, trigger);
		hit = false;
	}
	//移动参数改变 动画更新
	public final void advance() {
		// accelY starts at 3000, about 2.9 pixels per tick added to the vertical speed.
		// moveAndCollide clamps the velocities before they are added, so a falling sprite stops on
		// the ground instead of sinking past it. posZ is never clamped.
		age = ((short)(age + 1));
		velocityX += accelX;
		velocityY += accelY;
		velocityZ += accelZ;
		moveAndCollide();
		posX += velocityX;
		posY += velocityY;
		posZ += velocityZ;
		super.advance();
	}
	//动画更新
	public final void updateBase() {
		super.advance();
	}
	//处于活跃状态
	public final void activate() {
		inUse = true;
	}
	//使失活
	public void deactivate() {
		inUse = false;
	}
	//空函数 可用子类覆盖
	public void lateUpdate() {}
	//清除状态
	public void clearState() {
		// Called by SpriteManager.acquire when a pooled sprite is reused. Facing, hit, dead and
		// visibility reset here; position and velocity do not.
		setDirection(-1);
		invisible = (this.hit = this.dead = false);
	}
	//传入需要加载的资源id（最后一个为动画数据），返回是否加载成功。
	public final boolean loadImages(int[] ids) {
		// With {2, 0, 3}, images come from ids 2 and 0 and the animation table from id 3. At the
		// first missing image it returns false and leaves the current images untouched.
		Image[] loaded = new Image[ids.length - 1];
		for (int i = 0; i < loaded.length; i++) {
			loaded[i] = (Image)SpriteManager.getResource(ids[i]);
			if (loaded[i] == null) {
				return false;
			}
		}
		images = loaded;
		table = ((AnimationData)SpriteManager.getResource(ids[(ids.length - 1)]));
		return true;
	}

	//调用父类方法
	public final void unload() {
		clearImages();
	}
	//传入SpriteRenderer p
	public final void paint(SpriteRenderer p) {
		if(invisible) return;
		// Converts to screen space: pixel position minus camera plus map offset. The height posZ
		// is added to y, along with a fixed 5-pixel drop.
		draw(p,(posX >> 10) - TileMap.getCameraX() + TileMap.offsetX ,(posY >> 10) + (posZ >> 10) - TileMap.getCameraY() + TileMap.offsetY + 5 ,this.directed,false);
	}
	//类似paint（），但按屏幕坐标绘制
	public final void paintOnScreen(SpriteRenderer p) {
		if(invisible) return;
		draw(p,posX >> 10 ,(posY >> 10) + (posZ >> 10) ,directed,false);
	}
	/**
	 * When both velocities are zero it returns before clearing landed, so a resting sprite keeps
	 * its landed state. The local tile names hold the next position in pixels.
	 */
	public void moveAndCollide(){
		//如果x y速度均为 0 则函数不起作用
		if (velocityX == 0 && velocityY == 0) {
			return;
		}

		//该函数用于检查速度或位移，以防止从地图上掉下来、进入碰撞瓦片，
		//或移出屏幕。它还会更新landed标志。
		landed = false;

		//获取精灵中点瓦片坐标
		int tileX = posX + velocityX >> 10;
		int tileY = posY + velocityY >> 10;

		int yFlag = 0;

		//碰撞检测1
		if (tileX - (width >> 1) < TileMap.camera.getX() ||
		    tileX + (width >> 1) >
		    TileMap.camera.getX() + 240) {
			velocityX = 0;
		}
		// The ground test uses the current x and the next y. A downward move into zone 1 stops,
		// sets landed and snaps posY to the horizon line.
		if ((
		     yFlag = TileMap.zoneAt(posX >> 10, tileY)
		     ) == 1) {
			if (velocityY > 0) {
				velocityY = 0;
				landed = true;

				posY = (TileMap.horizonY << 10);
			}
		}
	}


	//分开冲突的精灵
	public final void separateFromOthers() {
		// When both or neither sprite move in X, each is shifted 5 pixels away from the other.
		// Otherwise both shift by half the mover's speed: a mover at 2048 pushes itself and the
		// other 1 pixel apart. tryMove may block any of these shifts.
		SpriteManager sm = GameCanvas2.getInstance().state.imageBank;

		for (int i = sm.activeCount - 1; i >= 0; i--)
		{

			Sprite curActiveSprite;

			if (((curActiveSprite = sm.activeSprites[i]) == this) ||
			    (!GameCanvas2.overlapsBounds(this, curActiveSprite))) {
				continue;
			}
			if (((this.velocityX == 0) && (curActiveSprite.velocityX == 0)) ||
			    ((this.velocityX != 0) && (curActiveSprite.velocityX != 0))) {
				if (posX >> 10 <= curActiveSprite.posX >> 10) {
					tryMove(-5 * 1024, 0);
					curActiveSprite.tryMove(5 * 1024, 0);
				}
				else {
					tryMove(5 * 1024, 0);
					curActiveSprite.tryMove(-5 * 1024, 0);
				}
			}
			else if (velocityX == 0) {
				if (posX >> 10 <= curActiveSprite.posX >> 10) {
					tryMove(-Math.abs(curActiveSprite.velocityX >> 1), 0);
					curActiveSprite.tryMove(Math.abs(curActiveSprite.velocityX >> 1), 0);
				}
				else {
					tryMove(Math.abs(curActiveSprite.velocityX >> 1), 0);
					curActiveSprite.tryMove(-(Math.abs(curActiveSprite.velocityX) >> 1), 0);
				}
			}
			else if (curActiveSprite.velocityX == 0) {
				if (posX >> 10 <= curActiveSprite.posX >> 10) {
					curActiveSprite.tryMove(Math.abs(velocityX) >> 1, 0);
					tryMove(-(Math.abs(velocityX) >> 1), 0);
				}
				else {
					curActiveSprite.tryMove(-(Math.abs(velocityX) >> 1), 0);
					tryMove(Math.abs(velocityX) >> 1, 0);
				}
			}
		}
	}

	//碰撞检测
	public boolean checkCollisions() {
		// Calls onHit on every other active sprite that collidesWith reports, passing this sprite,
		// and sets hit. It does not stop at the first match.
		boolean collided = false;

		SpriteManager sm = GameCanvas2.getInstance().state.imageBank;

		for (int l = sm.activeCount - 1; l >= 0; l--) {
			Sprite curActiveSprite;
			//如果为精灵自己或者不重叠则继续
			if (((curActiveSprite = sm.activeSprites[l]) == this) ||
			    ((!GameCanvas2.collidesWith(this, curActiveSprite)))) {
				continue;
			}

			curActiveSprite.onHit(this);

			collided = true;
			hit = true;
		}

		return collided;
	}

	public void onHit(Sprite other){}

	//传入精灵移动的xy距离
	public final boolean tryMove(int x, int y) {
		// The shift goes through the velocity fields. X is zeroed if the new x is in zone 1 or -1
		// or leaves the camera window. Y is zeroed only when moving down into such a zone, which
		// also snaps posY to the horizon. Saved velocities are restored afterward. It returns
		// false when nothing was left to apply, including a (0, 0) call.
		boolean flag = true;
		//保存精灵移动速度
		int i = velocityX;
		int j = velocityY;
		velocityX = x;
		velocityY = y;

		if (velocityX != 0 || velocityY != 0) {
			int k = (this.posX + velocityX) >> 10;
			int l = (this.posY + velocityY) >> 10;
			int nextZone = 0;

			if (((nextZone = TileMap.zoneAt(k, this.posY >> 10))
				    == 1) ||
				((nextZone == -1)))
			{
				velocityX = 0;
			}
			if (k - (width >> 1) <
				TileMap.camera.getX() ||
				k + (width >> 1) >
				TileMap.camera.getX() + 240)
			{
				velocityX = 0;
			}
			if ((((nextZone = TileMap.zoneAt(this.posX >> 10, l))
				    == 1) ||
				((nextZone == -1))) && velocityY > 0)
			{
				velocityY = 0;
				this.posY = (TileMap.horizonY << 10);
			}
		}

		if (velocityX == 0 && velocityY == 0) {
			flag = false;
		}
		this.posX += velocityX;
		this.posY += velocityY;
		velocityX = i;
		velocityY = j;
		return flag;
	}

	//getEdgeDistance方法用于获取精灵与屏幕边界的距离。
	//参数为true时返回到屏幕左边界的距离，否则返回到右边界的距离。
	public final int getEdgeDistance(boolean leftEdge) {
		// Example: pixel x 100, width 30 and camera X 0 give 85 to the left edge and 125 to the
		// right.
		return
		leftEdge ?
		(posX >> 10) - (width >> 1) - TileMap.camera.getX() :
		TileMap.camera.getX() + 240 - ((posX >> 10) + (width >> 1));
	}

	//受到伤害
	public void onHurt(int hp){};

	//获取动画状态的位置layer
	public int getLayer() {return 3;}
}
