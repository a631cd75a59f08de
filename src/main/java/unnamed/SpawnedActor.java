/*
 * Drives short-lived actors spawned for a Fighter owner. Types 14 to 18 deactivate on their first
 * contact. Types 19 to 25 fall, bounce off the screen edges and deactivate after a landing
 * animation. Types 26 and 27 have no update logic, and other types expire when their animation
 * ends or they leave the screen. trySpawn takes actors from the shared sprite pool and raises one
 * of the owner's two counters, armor or reserve, chosen by subtype; deactivate lowers the same
 * counter. Each frame, moveAndCollide handles terrain and screen edges, and lateUpdate dispatches
 * on type.
 */
package unnamed;

/**
 * Entidad transitoria creada por otros sprites.
 */
public final class SpawnedActor extends Sprite {
    /** Sprite padre que creó esta entidad (lleva los contadores de límite). */
    public Sprite parent;
    /** Contador del padre que ocupa esta entidad: 0=armor, 1=reserve. */
    public int subtype;

    public SpawnedActor() {
        this.kind = 2;
    }

    public final void lateUpdate() {
        this.updateByState();
    }

    private void updateByState() {
        // Types 26 and 27 do nothing here. Any type outside 14 to 27 ends as soon as its animation
        // finishes.
        switch (this.type) {
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                this.updateAttack();
                return;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                this.updateWander();
                return;
            case 26:
                return;
            case 27:
                return;
            default:
                this.updateIdle();
        }

    }

    private void updateIdle() {
        if(this.finished) {
            this.deactivate();
        }

    }

    private void updateAttack() {
        if(this.checkCollisions()) {
            this.deactivate();
        }

    }

    /**
     * State 0 is airborne; on landing, onHurt(1) switches to the non-looping animation 44. In
     * state 1 the actor is removed once that animation has finished on the ground.
     */
    private void updateWander() {
        switch(this.currentState) {
            case 0:
                if(this.landed) {
                    this.onHurt(1);
                }
                break;
            case 1:
                if(this.landed && this.finished) {
                    this.deactivate();
                    return;
                }
        }

    }

    /**
     * For types 19 to 25 this only sets the state and its animation, restarting it: state 0 loops
     * animation 42, and state 1 plays animation 44 once. Any other state value sets currentState
     * without changing the animation. Other types ignore the call.
     */
    public final void onHurt(int state) {
        switch(this.type) {
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                switch(state) {
                    case 0:
                        this.setAnimation(42, true, true);
                        break;
                    case 1:
                        this.setAnimation(44, true, false);
                }

                this.currentState = state;
                return;
            default:
        }
    }

    public final void clearState() {
        super.clearState();
        switch(this.type) {
            case 10:
                this.priority = 100;
                this.accelY = 0;
                this.setAnimation(0, true, false);
                return;
            case 11:
                this.priority = 101;
                this.accelY = 0;
                this.setAnimation(1, true, false);
                return;
            case 12:
                this.priority = 101;
                this.accelY = 0;
                this.setAnimation(2, true, false);
                return;
            case 13:
                this.priority = 101;
                this.accelY = 0;
                return;
            case 14:
                this.priority = 100;
                this.accelY = 0;
                this.setAnimation(0, true, true);
                return;
            case 15:
                this.priority = 100;
                this.accelY = 0;
                this.setAnimation(1, true, true);
                return;
            case 16:
                this.priority = 100;
                this.accelY = 0;
                this.setAnimation(2, true, true);
                return;
            case 17:
                this.priority = 100;
                this.accelY = 0;
                this.setAnimation(3, true, true);
                return;
            case 18:
                this.priority = 100;
                this.accelY = 0;
                this.setAnimation(4, true, true);
                return;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                this.priority = 102;
                // These types fall under acceleration 3000 and start in the airborne state.
                this.accelY = 3000;
                this.onHurt(0);
                return;
            case 26:
                this.priority = -1;
                this.accelY = 0;
                this.setAnimation(1, true, true);
                return;
            case 27:
                this.accelY = 0;
                // Type 27 is hidden, and both its update and its movement skip it.
                this.invisible = true;
            default:
        }
    }

    /**
     * True when the owner's armor counter is 0 or below.
     */
    public static boolean isSlot0Empty(Sprite sprite) {
        return ((Fighter)sprite).armor > 0 ? false : true;
    }

    public static boolean isSlot1Empty(Sprite sprite) {
        return ((Fighter)sprite).reserve > 0 ? false : true;
    }

    /**
     * The cap is tested once, before the loop. Subtype 0 is refused when armor has reached
     * moveRequested, and subtype 1 when reserve has reached throwCharges; any other subtype is
     * neither limited nor counted. When isPlayer is true, three actors are taken and the counter
     * rises by three; otherwise one.
     */
    public static boolean trySpawn(boolean isNpc, int x, int y, int type, boolean isPlayer, Sprite owner, int subtype) {
        switch(subtype) {
            case 0:
                if(((Fighter)owner).armor >= ((Fighter)owner).moveRequested) {
                    return false;
                }
                break;
            case 1:
                if(((Fighter)owner).reserve >= ((Fighter)owner).throwCharges) {
                    return false;
                }
        }

        SpawnedActor[] spawned = new SpawnedActor[(isPlayer ? 3 : 1)];

        for(int i = 0; i < spawned.length; ++i) {
            spawned[i] = (SpawnedActor)GameCanvas2.getInstance().state.imageBank.acquire(type);
            switch(subtype) {
                case 0:
                    spawned[i].subtype = 0;
                    ((Fighter)owner).armor += 1;
                    break;
                case 1:
                    spawned[i].subtype = 1;
                    ((Fighter)owner).reserve += 1;
            }

            // Positions and speeds carry 10 fractional bits (they are shifted right by 10 to get
            // pixels), so 10000 is about 9.8 pixels. isNpc selects leftward motion and facing.
            spawned[i].velocityX = isNpc ? -10000 : 10000;
            spawned[i].parent = owner;
            if(!isNpc) {
                spawned[i].direction = 1;
                spawned[i].directed = true;
            } else {
                spawned[i].direction = -1;
                spawned[i].directed = false;
            }
        }

        spawned[0].posX = x;
        spawned[0].posY = y;
        // The two extra actors spread out ahead of the first. With isNpc false, one sits 10000
        // ahead and 13000 less in y, the other 16000 ahead and 7000 more in y, in the same
        // fixed-point units.
        if(isPlayer) {
            spawned[1].posX = x + (isNpc ? -10000 : 10000);
            spawned[1].posY = y - 13000;
            spawned[2].posX = x + (isNpc ? -16000 : 16000);
            spawned[2].posY = y + 7000;
        }

        return true;
    }

    public final void moveAndCollide() {
        switch(this.type) {
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                if(this.velocityX != 0 || this.velocityY != 0) {
                    this.landed = false;
                    // Addition binds tighter than the shift, so this is (posX + velocityX) >> 10,
                    // the next position in pixels. The position itself is not changed here.
                    int nextX = this.posX + this.velocityX >> 10;
                    int nextY = this.posY + this.velocityY >> 10;
                    int zone = TileMap.zoneAt(nextX, this.posY >> 10);
                    // Zone 1 at the next x stops horizontal motion.
                    if(zone == 1) {
                        this.velocityX = 0;
                    }

                    // Rebota a media velocidad contra los bordes de la pantalla
                    if(nextX - (this.width >> 1) < TileMap.camera.getX() || nextX + (this.width >> 1) > TileMap.camera.getX() + 240) {
                        // Example: a velocityX of 10000 becomes -5000.
                        this.velocityX = -(this.velocityX >> 1);
                    }

                    zone = TileMap.zoneAt(this.posX >> 10, nextY);
                    // Only a downward move into zone 1 lands the actor. It is then snapped to the
                    // horizon line, converted back to fixed point.
                    if(zone == 1 && this.velocityY > 0) {
                        this.velocityY = 0;
                        this.landed = true;
                        this.posY = TileMap.horizonY << 10;
                    }
                }
                break;
            case 27:
                return;
            default:
                // Other types are removed once they are wholly outside the 240-pixel span from the
                // camera's x, with a margin of their own width.
                int nextX = this.posX + this.velocityX >> 10;
                if(nextX + this.width < TileMap.camera.getX() || nextX - this.width > TileMap.camera.getX() + 240) {
                    this.deactivate();
                    return;
                }

                int zone = TileMap.zoneAt(nextX, this.posY >> 10);
                switch(zone) {
                    // Zone -1 falls through to zone 1, so either one removes the actor.
                    case -1:
                    case 1:
                        this.deactivate();
                    default:
                }
        }

    }

    public final boolean checkCollisions() {
        boolean collided = false;
        SpriteManager manager;
        Sprite other;
        // Scans the active sprites from last to first, skipping this actor and its owner. Every
        // overlapping sprite receives onHit, not just the first one found.
        for(int i = (manager = GameCanvas2.getInstance().state.imageBank).activeCount - 1; i >= 0; --i) {
            if((other = manager.activeSprites[i]) != this && other != this.parent && GameCanvas2.collidesWith(this, other)) {
                other.onHit(this);
                collided = true;
                this.hit = true;
            }
        }

        return collided;
    }

    public final void deactivate() {
        // Undoes the counter increase made in trySpawn, which frees room for another spawn.
        // Subtype 0 lowers armor, and subtype 1 lowers reserve.
        super.deactivate();
        if(this.parent != null) {
            switch(this.subtype) {
                case 0:
                    ((Fighter)this.parent).armor -= 1;
                    return;
                case 1:
                    ((Fighter)this.parent).reserve -= 1;
                default:
            }
        }
    }

    /**
     * True exactly for the types that lateUpdate sends to updateAttack.
     */
    public static boolean isFlyingType(int type) {
        return type == 14 || type == 15 || type == 16 || type == 17 || type == 18;
    }

    /**
     * Keeps the actor at the unit's x on the horizon line. The animation is set only when it
     * changes, because setAnimation with forceReset true would restart it on every call.
     */
    public final void followParent(Fighter unit) {
        this.posX = unit.posX;
        this.posY = TileMap.horizonY << 10;
        if(unit.landed) {
            if(this.getAnimation() != 0) {
                this.setAnimation(0, true, false);
            }
        } else if(this.getAnimation() != 1) {
            this.setAnimation(1, true, false);
        }

    }
}
