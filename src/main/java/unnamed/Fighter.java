/*
 * Runs one of two fighters each frame as a state machine: onHurt(i) enters state i by setting
 * velocity, counters and animation, and stores i in currentState. lateUpdate first runs timers and
 * movement, then reads keys for an active, unpaused, unfrozen fighter, then think advances the
 * current state. planNormal adds the computer's random choices; planLimited only advances on
 * timing. onHit applies damage and fills the progress and rage meters, then either knocks the
 * fighter out or hands the reaction to attackUnit (grounded) or attackLight (airborne). Positions
 * and speeds are scaled by 1024, so a pixel distance is written as n<<10, and the two fighters
 * share state through findOpponent, target and blocked.
 */
package unnamed;

public final class Fighter extends Sprite {

	/**
	 * Moved onto this fighter by followParent at the end of every updateTimers call.
	 */
	public SpawnedActor behavior;
	/**
	 * Marker placed 90 pixels above the fighter; updateMarker shows it only in stage mode 4 while
	 * isInStrikeRange holds, and does nothing when this is null.
	 */
	public SpawnedActor companion;
	/**
	 * Set to 1 whenever a type 1–5 fighter enters or runs state 6.
	 */
	public int moveRequested;
	/**
	 * Static, so it applies to every fighter at once; while true, no keys are read and think runs
	 * planLimited.
	 */
	public static boolean paused=false;
	/**
	 * Set to 3 for types 1, 2 and 4, and to 2 for types 3 and 5, which spawn at ages 1 and 4 in
	 * fireThrow.
	 */
	public int throwCharges;
	/**
	 * Countdown for state 15, tested before it is decremented: starting from 7, the tested values
	 * run 7..0 and the fighter idles on the ninth tick, when -1 is tested.
	 */
	public int timer2;
	/**
	 * Set when a grounded hit comes from a type 0, 2, 3, 4 or 5 special (state 12) at age 23 or
	 * less; state 18 then spawns impact effect 10 on landing and clears it.
	 */
	public boolean pendingAttack;
	/**
	 * Ticks spent in state 16; the fighter returns to idle once this passes 30.
	 */
	private int waitTicks;
	/**
	 * Healing cycle driven by updatePhase in stage mode 3; onHit zeroes phaseTimer, which delays
	 * the switch to healing while phase is 0.
	 */
	public int phaseTimer,phase;
	/**
	 * Step in the 2-3-4-5 attack chain; it rises only while stunned is still set by a landed hit,
	 * and otherwise drops back to 0.
	 */
	public int comboCount;
	/**
	 * Jumps since the last reset, and the direction of the latest; key handling zeroes repeatCount
	 * before each grounded jump.
	 */
	public int repeatCount,lastDir;
	/**
	 * Per-mille chance per tick that the idle computer acts, indexed by GameCanvas.difficulty,
	 * which must be 0, 1 or 2.
	 */
	public static final int[] hitChances=new int[]{70,150,150};
	/**
	 * stage counts stored special charges, spent by states 10 and 11; it grows by one each time
	 * progress reaches 100, up to maxStage.
	 */
	public int stage,progress,maxStage=5;
	/**
	 * Read only here: if either is positive, isBusy is true and planNormal's far-range choice
	 * changes.
	 */
	public int armor,reserve;
	/**
	 * Grows by 1500 per hit taken and, while 1..10000, decays by 50 per tick; above 10000 it never
	 * decays, and the next qualifying hit knocks the fighter out. A value of -1, set by state 16,
	 * stops both growth and decay until state 0 resets it.
	 */
	public int rage;
	/**
	 * When true, keys drive this fighter and think uses planLimited; it also decides whether the
	 * attacker earns kill score in onHit.
	 */
	public boolean active;
	/**
	 * Damage this fighter deals: getLayer returns it and onHit subtracts it from the victim's
	 * health. updatePose sets it on each animation change.
	 */
	private int pose;
	/**
	 * Kept within 0..100 by the reset paths and the clamp at 0 in onHit.
	 */
	public int health;
	/**
	 * Becomes true at the first hit that leaves health under 50, which switches setAnimation to
	 * the unshifted ids and stops spawnEffect from repeating.
	 */
	public boolean guarded=false;
	/**
	 * Combo window: set for 8 ticks when a chain attack connects, and read by the attack keys to
	 * advance comboCount.
	 */
	public boolean stunned;
	public int stunTimer;
	/**
	 * Guard timer for state 14; onHurt(14) sets it to 5 and knockAwayEffect resets it to 0, which
	 * holds the guard for at least six more ticks after a deflection.
	 */
	public int waitCounter;
	/**
	 * Start position and signed distance of a computer charge; isClose ends the charge once the
	 * fighter has moved |moveSpan| from lastX.
	 */
	public int lastX,moveSpan;
	/**
	 * Hits taken in the air since the planners last zeroed it in state 0, 1 or 2; the sixth sets
	 * dead.
	 */
	public int idleTicks;
	/**
	 * Set partway through each special. Until then, a hit from that special can finish the victim
	 * neither at 0 health nor by rage; entering state 11 clears it.
	 */
	public boolean specialReady;
	/**
	 * Set on the victim by the grabbing fighter's special; when the victim lands from state 18, a
	 * set flag keeps dead false, and the flag is then cleared.
	 */
	public boolean blocked;
	/**
	 * Opponent held by the grab of state 11, or null if the grab missed.
	 */
	public Fighter target;
	/**
	 * Ticks to stay down in state 19 before getting up.
	 */
	public int cooldown;
	/**
	 * Per-fighter counterpart of paused: keys are ignored and planLimited runs.
	 */
	public boolean frozen;
	public Fighter()
	{
		// Kind 1 marks a fighter: onHit casts kind 1 attackers to Fighter and kind 2 attackers to
		// SpawnedActor to reach their parent.
		kind=1;
	}
	public final int getLayer() { return pose; }
	/**
	 * Example: stage 2, progress 90, v 20 gives 110, so progress becomes 0 and stage 3; the 10
	 * over is dropped. At maxStage nothing is added, and progress is only clamped to 100.
	 */
	private void addProgress(int v){
		if(stage<maxStage)
			progress+=v;
		if(progress>=100&&stage<maxStage)
		{
			progress=0;
			stage++;
		}
		else if(progress>100){ progress=100;}
	}
	private void updateMarker(){
		if(companion==null)
			return;
		// Outside stage mode 4 the marker stays hidden whatever the range.
		if(GameCanvas2.getInstance().state.stageMode!=4)
		{
			companion.invisible=true;
			return;
		}
		if(isInStrikeRange())
		{
			companion.posX=posX;
			companion.posY=posY-(90<<10);
			companion.invisible=false;
		}
		
		else
		{
			companion.invisible=true;
		}
	}
	private boolean isInStrikeRange()
	{
		// In range means: holding at least one charge, standing, walking or in a chain attack
		// (states 0–5), and within 80 pixels of a landed opponent.
		Fighter opp=findOpponent();
		if(stage==0)
			return false;
		if(!(currentState==0||currentState==1||currentState==3||currentState==4||currentState==5||currentState==2))
			return false;
		if(Math.abs(posX-opp.posX)<(80<<10)&&opp.landed)
			return true;
		return false;
	}
	/**
	 * Chooses the damage value for the state about to play. Types 2–5 always use 3; type 1 uses 10
	 * for state 12, and types 0 and 6 use 9 for state 10. Any other type, or a true result from
	 * GameCanvas.checkChecksum12(), leaves pose as it was.
	 */
	private void updatePose(final int i) {
		if (GameCanvas.checkChecksum12()) {
			return;
		}
		switch (type) {
			case 1:
				switch (i) {
					case 12:
						pose = 10;
						return;
				}
				pose = 3;
				return;
			
			case 2:
				pose = 3;
				return;
			
			case 3:
				pose = 3;
				return;
			
			case 4:
				pose = 3;
				return;
			
			case 6:
				switch (i) {
					case 10:
						pose = 9;
						return;
					default:
						pose = 3;
						return;
				}
			case 5:
				pose = 3;
				return;
			case 0:
				switch (i) {
					case 10:
						pose = 9;
						return;
					default:
						pose = 3;
						return;
				}
				
		}
	}
	/**
	 * updatePose receives the state id before the shift. Example: state 3 before guarded plays 24
	 * and after guarded plays 3; ids 42 and 43 from states 21 and 22 pass through unchanged.
	 */
	public final void setAnimation(final int id, final boolean continuous, final boolean cycle) {
		updatePose(id);
		int newId;
		// until guarded, ids up to 20 use the set that starts at 21
		if (id <= 20 && !guarded) {
			newId = 21 + id;
		} else {
			newId = id;
		}
		super.setAnimation(newId, continuous, cycle);
	}
	/**
	 * After the base reset, the fighter goes into state 22 (animation 43), with guard, hit, dead
	 * and rage cleared.
	 */
	public final void clearState() {
		super.clearState();
		guarded=false;
		onHurt(22);
		hit=false;
		dead=false;
		rage=0;
	}
	/**
	 * Mode 0 is a full reset of health and meters, mode 1 restores health only, and other values
	 * change nothing.
	 */
	public final void initState(final int i) {
		switch (i) {
			case 0:
				health =100;
				progress=0;
				stage=0;
				break;
			
			case 1:
				health =100;
				break;
			
			default:
		}
	}
	

	private void setStunned(boolean value) {
	    stunned = value;
	    if (value) {
	        // With the timer at 8, tickStun clears the flag on its ninth call: eight decrements,
	        // then the call that finds 0.
	        stunTimer = 8; // how long stunned
	    }
	}

	/**
	 * Called once per tick from updateTimers; a fresh setStunned(true) restarts the count.
	 */
	private void tickStun() {
	    if (stunTimer > 0) {
	        stunTimer--;
	    } else {
	        setStunned(false);
	    }
	}
	/**
	 * Despite its name, this is the state transition used for every state. Each case sets what the
	 * state needs, and the last line stores i. Cases that return early leave currentState
	 * unchanged.
	 */
	public final void onHurt(final int i) {
		switch (i) {
			case 0:
				velocityX=0;
				if(rage<0)
					rage=0;
				// Resetting a rage of -1, left by state 16, lets rage grow and decay again.
				setAnimation(0,true,true);
				break;
			
			case 1:
				resetMove();
				setAnimation(1,true,true);
				break;
			
			case 2:
				velocityX=0;
				// Entering the first chain step always restarts the combo and closes the stun
				// window.
				comboCount=0;
				setStunned(false);
				setAnimation(2,false,true);
				break;
			
			case 3:
				velocityX=0;
				setStunned(false);
				setAnimation(3,false,true);
				break;
			
			case 4:
				velocityX=0;
				setStunned(false);
				setAnimation(4,false,true);
				break;
			
			case 5:
				velocityX=0;
				setStunned(false);
				setAnimation(5,false,true);
				break;
			// For types 1–5 the shot needs SpawnedActor.isSlot0Empty(this); when it is false the
			// method returns, so the fighter stays in its previous state.
			case 6:
				velocityX=0;
				switch(type)
				{
				case 1:{
					moveRequested=1;
					if(SpawnedActor.isSlot0Empty(this))
					{
						setAnimation(6,true,false);
						break;
					}
					return;
				}
				case 2:{
					moveRequested=1;
					if(SpawnedActor.isSlot0Empty(this))
					{
						setAnimation(6,true,false);
						break;
					}
					return;
				}
				case 3:{
					moveRequested=1;
					if(SpawnedActor.isSlot0Empty(this))
					{
						setAnimation(6,true,false);
						break;
					}
					return;
				}
				case 4:{
					moveRequested=1;
					if(SpawnedActor.isSlot0Empty(this))
					{
						setAnimation(6,true,false);
						break;
					}
					return;
				}
				case 5 :{
					moveRequested=1;
					if(SpawnedActor.isSlot0Empty(this))
					{
						setAnimation(6,true,false);
						break;
					}
					return;
				}
				default:
					setAnimation(6,true,false);;break;
				}
				break;
			case 7:
				// Types 4–6 lunge at 4000 in their facing direction; other types attack in place.
				if(type==4||type==5||type==6)
					velocityX=direction==-1?-4000:4000;
				else
					velocityX=0;
				setAnimation(7,true,false);
				break;
			case 8:
				resetMove();
				setAnimation(8,true,false);
				break;
			case 9:
				setAnimation(9,true,false);;break;
			
			case 10:
				velocityX=0;
				// Same rule as state 6, but using slot 1; the effect on timer starts only when the
				// state is entered.
				switch(type)
				{
					case 1:{
						throwCharges=3;
						if(SpawnedActor.isSlot1Empty(this))
						{
							setAnimation(10,true,false);
							GameCanvas2.getInstance().state.startEffect(timer);
							break;
						}
						return;
					}
					case 2:{
						throwCharges=3;
						if(SpawnedActor.isSlot1Empty(this))
						{
							setAnimation(10,true,false);
							GameCanvas2.getInstance().state.startEffect(timer);
							break;
						}
						return;
					}
					case 3:{
						throwCharges=2;
						if(SpawnedActor.isSlot1Empty(this))
						{
							setAnimation(10,true,false);
							GameCanvas2.getInstance().state.startEffect(timer);
							break;
						}
						return;
					}
					case 4:{
						throwCharges=3;
						if(SpawnedActor.isSlot1Empty(this))
						{
							setAnimation(10,true,false);
							GameCanvas2.getInstance().state.startEffect(timer);
							break;
						}
						return;
					}
					case 5:{
						throwCharges=2;
						if(SpawnedActor.isSlot1Empty(this))
						{
							setAnimation(10,true,false);
							GameCanvas2.getInstance().state.startEffect(timer);
							break;
						}
						return;
					}
					default:
					setAnimation(10,true,false);
					GameCanvas2.getInstance().state.startEffect(timer);;break;
				}
				break;
			case 11:
				velocityX=0;
				specialReady=false;
				// Clears specialReady so the special that follows the grab cannot finish the
				// victim until its own handler sets it again.
				GameCanvas2.getInstance().startSlowdown(1);
				setAnimation(11,true,false);
				break;
			
			case 12:
				velocityX=0;
				setAnimation(12,true,false);
				break;
			case 13:setAnimation(13,true,false);;break;
			case 14:
				velocityX=0;
				// Starting at 5 means the planners' first increment reaches 6, so the guard can
				// end as soon as its animation finishes.
				waitCounter=5;
				setAnimation(14,true,true);
				break;
			case 15:
				timer2=7;
				setAnimation(15,true,false);
				break;
			case 16:
				// Rage -1 stops both its decay and its growth until state 0 resets it.
				rage=-1;
				waitTicks=0;
				dead=false;
				setAnimation(16,false,true);
				break;
			case 17:setAnimation(17,true,false);;break;
			// States 18 and 19 play animations 19 and 18 respectively.
			case 18:setAnimation(19,true,false);;break;
			case 19:
				resetMove();
				if(cooldown==0)
					cooldown=0;
				setAnimation(18,true,false);
				break;
			case 20:setAnimation(20,true,false);;break;
			// Ids above 20 skip the shift in setAnimation.
			case 21:setAnimation(42,true,false);;break;
			case 22:setAnimation(43,true,false);;break;
			case 23:
				velocityX=0;
				setAnimation(15,true,false);;break;
			default:
		}
		currentState = i;
	}
	
	public final void lateUpdate() {
		// Timers and movement run every tick even when paused or frozen; only key handling is
		// skipped.
		updateTimers();
		if (active && !paused && !frozen) {
			handleInput();
			pushAway();
		}
		think();
	}
	private void updateTimers() {
		// Movement and stun run before the timers below, and followParent runs last, so the
		// attached actor uses this tick's position.
		separateFromOthers();
		applyMove();
		tickStun();


		if (invulnerableTicks > 0) {
			invulnerableTicks--;
		}
		// Example: rage 1500 reaches 0 after 30 ticks; values above 10000 and the -1 marker are
		// left alone.
		if(rage<=10000&&rage>0)
		{
			rage-=50;
			if(rage<0)
				rage=0;
		}
		// Stage mode 3 keeps the charges full, clears progress and runs the healing cycle every
		// tick.
		if(GameCanvas2.getInstance().state.stageMode==3)
		{
			updatePhase();
			stage=maxStage;
			progress=0;
		}
		behavior.followParent(this);
	}
	private void handleInput() {
		// Reads one code from channel 0; each key acts only in the states listed in its case.
		switch (GameCanvas2.popKey(0)) {
			case 1:
				 if(currentState==0||currentState == 1){
					  repeatCount=0;
					 // Direction 2 changes no velocityX, so this jump keeps the current horizontal
					 // speed.
					 startDash(2);
				 }
				 else if(currentState==8&&repeatCount==1)
				 {
					 
				 }
				break;
			case 2:
				if (currentState == 0 || currentState == 1) {
					onHurt(7);
				}
				break;
				
			case 49:
				if (currentState == 0 || currentState == 1) {
					repeatCount=0;
					startDash(0);
				}
				break;
				
			case 51:
				 if(currentState==0||currentState == 1){
					  repeatCount=0;
					 startDash(1);
				 }
				 else if(currentState==8&&repeatCount==1)
				 {
				 }
				break;
			case 55:
				if (currentState == 0 || currentState == 1) {
					  
					  onHurt(6);
				  }
				break;
			case 53:
				// In a chain attack the next step is accepted only once the animation has finished
				// and has more than two frames. Example: a landed hit in state 2 leaves stunned
				// set, so the press makes comboCount 1 and enters state 3.
				if (currentState == 2 || currentState==3||currentState==4) {
					if(finished&&getFrameCount()>2)
					{
						if (stunned) {
							comboCount++;
						} else {
							comboCount = 0;
						}
	
						switch (comboCount) {
							case 1:
								onHurt(3);
								break;
							case 2:
								onHurt(4);
								break;
							case 3:
								onHurt(5);
								break;
							default:
								onHurt(2);
								break;
						}
					}
				} else if (currentState == 0 || currentState == 1) {
					if (stunned) {
						comboCount++;
					} else {
						comboCount = 0;
					}

					switch (comboCount) {
						case 1:
							onHurt(3);
							break;
						case 2:
							onHurt(4);
							break;
						case 3:
							onHurt(5);
							break;
						default:
							onHurt(2);
							break;
					}
				}
				else if (currentState == 8) {
					// A press during a jump becomes the air attack.
					onHurt(9);}
				break;
			// Same chain logic as code 53.
			case 5:
				if (currentState == 2 || currentState==3||currentState==4) {
					if(finished&&getFrameCount()>2)
					{
						if (stunned) {
							comboCount++;
						} else {
							comboCount = 0;
						}
	
						switch (comboCount) {
							case 1:
								onHurt(3);
								break;
							case 2:
								onHurt(4);
								break;
							case 3:
								onHurt(5);
								break;
							default:
								onHurt(2);
								break;
						}
					}
				} else if (currentState == 0 || currentState == 1) {
					if (stunned) {
						comboCount++;
					} else {
						comboCount = 0;
					}

					switch (comboCount) {
						case 1:
							onHurt(3);
							break;
						case 2:
							onHurt(4);
							break;
						case 3:
							onHurt(5);
							break;
						default:
							onHurt(2);
							break;
					}
				}
				if (currentState == 8) {
					onHurt(9);
				}
				break;
				
			case 57:
				// Spends one stored charge to enter state 10, but only from stand or walk.
				if(stage>0)
				{
					if(currentState == 0 || currentState == 1)
					{
						onHurt(10);
						stage--;
					}
				}
				break;
				
			case 48:
				// Spends one stored charge to enter the grab, state 11.
				if(stage>0)
				{
					if(currentState == 0 || currentState == 1)
					{
						onHurt(11);
						stage--;
					}
				}


				break;
		}
		// Channel 1 is read after channel 0 on every call.
		handleSecondary(GameCanvas2.popKey(1));
	}
	private void handleSecondary(final int keyCode) {
		switch (keyCode) {
			// Codes 3 and 4 stop a walk and return to idle.
			case 3:
				if(currentState==1)
					onHurt(0);
				break;
			case 4:
				if(currentState==1)
					onHurt(0);
				break;
		}
	}

	private void think() {
		// A fighter that is not active and neither paused nor frozen is run by the computer.
		if (!active && !paused && !frozen) {
			planNormal();
		} else {
			planLimited();
		}
	}

	// starts walking while one of the horizontal key states is set
	private void pushAway() {
		if (GameCanvas.checkChecksum13()) {
			return;
		}
		// keyStates[2] walks left and wins over keyStates[3]; because both branches first exclude
		// state 1, only state 0 starts a walk.
		GameCanvas2 canvas = GameCanvas2.getInstance();
		if (canvas.keyStates[2] != 0) {
			if (currentState != 1) {
				if (currentState == 0) {
					velocityX = -5120;
					onHurt(1);
					return;
				}
				if (currentState == 1) {
					velocityX = -5120;
					onHurt(1);
					return;
				}
			}
		} else if (canvas.keyStates[3] != 0 && currentState != 1) {
			if (currentState == 0) {
				velocityX = 5120;
				onHurt(1);
				return;
			}
			if (currentState == 1) {
				velocityX = 5120;
				onHurt(1);
			}
		}
	}
	
	/**
	 * Example: difficulty 0 acts on values below 70 of 0..1000, about 7% per tick; difficulties 1
	 * and 2 act about 15% of the time.
	 */
	private static boolean rollChance() {
		return GameUtils.randomInt(0, 1000)<hitChances[GameCanvas.difficulty];
	}

	private Fighter findOpponent() {
		// Expects two fighters: it returns units[0] unless that is this one, and then units[1].
		Fighter[] units=GameCanvas2.getInstance().state.units;
		if (0 < units.length) {
			if (units[0] != this) {
				return units[0];
			}
			return units[1];
		}

		return null;
	}

	private void faceTarget() {
		// At equal positions the fighter faces -1.
		if (posX < findOpponent().posX) {
			setDirection(1);
			return;
		}
		setDirection(-1);
	}

	private void startDash(final int dir) {
		// A second jump in a row is refused only when its direction differs from the first.
		if(repeatCount==1&&lastDir!=dir)
			return;
		lastDir=dir;
		repeatCount++;
		switch(dir)
		{
		case 0:
			velocityX = -6000;
			break;
		case 1:
			velocityX= 6000;
			break;
		}


		// Negative y is upward here: states 8 and 9 treat the fighter as landed only once
		// velocityY is at least 0.
		velocityY= -25000;
		landed = false;
		onHurt(8);
	}

	/**
	 * Counts chain, shot, lunge, air, throw and special states, or positive armor or reserve, as
	 * busy.
	 */
	private boolean isBusy() {
		return currentState == 2|| currentState == 3
			  || currentState == 4|| currentState == 5
			  || currentState == 6|| currentState == 7
			  || currentState == 9
			  || currentState == 10|| currentState == 12
		      || armor>0||reserve>0;
	}
	


	/**
	 * True when the right key state is 4 while facing -1, or the left key state is 3 while not
	 * facing -1. A right key state of 4 decides the result without checking the left key; a true
	 * checksum result returns false.
	 */
	private boolean canCounter() {
		if (GameCanvas.checkChecksum13()) {
			return false;
		}
		if (GameCanvas2.getInstance().keyStates[3] == 4) {
			if (direction == -1) {
				return true;
			}
			return false;
		}

		if (GameCanvas2.getInstance().keyStates[2] == 3) {
			if (direction == -1) {
				return false;
			}
			return true;
		}


		return false;
	}

	private void spawnProjectiles() {
		if (GameCanvas.checkChecksum12()) {
			return;
		}
		// Effects 11 and 12 are placed at body height on opposite sides and face opposite ways: 10
		// pixels ahead and 20 pixels behind in the fighter's facing.
		Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(11);
		Sprite fx2 = GameCanvas2.getInstance().state.imageBank.acquire(12);
		if (direction == 1) {
			fx.setDirection(-1);
			fx.posX = posX + (10 << 10);
			fx.posY = posY - (height << 10);
			fx2.setDirection(1);
			fx2.posX = posX - (20 << 10);
			fx2.posY = posY - (height << 10);
		} else {
			fx.setDirection(1);
			fx.posX = posX - (10 << 10);
			fx.posY = posY - (height << 10);
			fx2.setDirection(-1);
			fx2.posX = posX + (20 << 10);
			fx2.posY = posY - (height << 10);
		}
	}
	
	private void chooseAction()
	{
		// Near, with no charges: about 30% start the chain; of the rest, about half shoot, a
		// quarter lunge and a quarter do nothing. With charges, a 30% roll first spends one on the
		// grab.
		if(isNear())
		{
			if(GameUtils.randomInt(0, 100)<30)
			{
				onHurt(2);
			}
			else {
				if(stage>0&&GameUtils.randomInt(0, 100)<30)
				{
					onHurt(11);
					stage--;
				}
				else if( GameUtils.randomInt(0, 100)>=50)
				{
					if( GameUtils.randomInt(0, 100)<50)
					{
						onHurt(7);
					} 
				}
				else {
				onHurt(6);
				}
			}		
		}
		else
		{
			// far combat 
			if( GameUtils.randomInt(0, 100)<70)
			{
				if( GameUtils.randomInt(0, 100)<80)
				{
					startCharge(50<<10);
				}
				else {
					if(direction==-1)
					{
						startDash(0);
					}
					else {
						startDash(1);
					}
				}
			}
			else
			{
				if(stage>0&&GameUtils.randomInt(0, 100)>=50)
				{
					stage--;
					onHurt(10);
				}
				else {
					onHurt(6);
				}
			}
		}
	}
	private void planNormal() {
		switch (currentState) {
			case 0:
				// Zeroing the opponent's lifeTime while this fighter is neutral means lifeTime
				// counts only the hits it lands in a run, since attackUnit and attackLight add one
				// per hit.
				findOpponent().lifeTime=0;
				idleTicks=0;
				faceTarget();

				// rollChance gates every idle decision, so higher difficulty acts more often.
				if (rollChance()) {	
					if (isNear()) {
						if(findOpponent().isBusy()&&GameUtils.randomInt(0, 100)<20)	
							onHurt(14);
						else 
							chooseAction();
					}
					else {	
						// far combat 
						if((findOpponent().armor>0||findOpponent().reserve>0)&&GameUtils.randomInt(0, 100)<30)
						{
							if (GameUtils.randomInt(0, 100)<50)
							{
								if(direction==-1)
									startDash(0);
								else {
									startDash(1);
								}
							}
							else
							{
								onHurt(14);
							}
						} 
						else
							chooseAction();
					}
				}
				break;
				
			case 1:
				idleTicks=0;
				findOpponent().lifeTime=0;
				faceTarget();
				// While walking, guarding comes first when the opponent is busy and canCounter
				// holds.
				if(findOpponent().isBusy()&&canCounter())
				{
					onHurt(14);
				}
				else if(rollChance()&&findOpponent().isBusy())
				{
						if (GameUtils.randomInt(0, 100)<20)
							onHurt(14);
						else
						{
							if(direction==-1)
								startDash(0);
							else {
								startDash(1);
							}
						}
				}
				else if(isClose())
				{
					if(isNear())
						onHurt(0);
					else if (GameUtils.randomInt(0, 100)<20)
					{
						if(direction==-1)
							startDash(0);
						else {
							startDash(1);
						}
					}
					else if(GameUtils.randomInt(0, 100)<20)
						onHurt(0);
				}
				
				break;
		    case 2:
				idleTicks=0;
				findOpponent().lifeTime=0;
				faceTarget();
				// The computer chains on its own: 2 goes to 3, 4, 5, and then to idle, one step
				// each time an animation finishes.
				if(finished)
					onHurt(3);
				// A landed contact opens the stun window that lets key presses advance comboCount.
				if(checkCollisions())
				{
					setStunned(true);
				}
				break;
			case 3:
				faceTarget();
				if(finished)
					onHurt(4);
				if(checkCollisions())
				{
					setStunned(true);
				}
				break;
			case 4:
				faceTarget();
				if(finished)
					onHurt(5);
				if(checkCollisions())
				{
					setStunned(true);
				}
				break;
			case 5:
				faceTarget();
				if(finished)
					onHurt(0);
				if(checkCollisions())
				{
					setStunned(true);
				}
				break;
			case 6:
				fireShot();
				break;
			case 7:
				checkCollisions();
				// hit is cleared at these ages during the lunge.
				if(age==1||age==3||age==5||age==7||age==9||age==10||age==12||age==14)
					hit=false;
				if (finished) {
					onHurt(0);
				} 
				break;
			case 8:{
						// The computer sometimes turns a jump into an air attack at age 5.
						if (age == 5&&GameUtils.randomInt(0, 100)<50) {
							onHurt(9);
						}
						if (landed&&velocityY>=0)
							onHurt(0);
				}
				break;
		
			case 9:
				checkCollisions();
				if (landed&&velocityY>=0)
					onHurt(0);
				break;
			case 10:
				 fireThrow();break;
			case 11:
				if(finished)
				{

					Fighter opponent=findOpponent();
					
					if(Math.abs(posX-opponent.posX)<(80<<10)&&opponent.landed&&!opponent.dead&&opponent.invulnerableTicks<=0)
					{
						target=opponent;
						target.onHurt(23);
						target.posX=posX+(direction==1?(20<<10):-(20<<10));
						if((target.posX>>10)-(width>>1)<TileMap.camera.getX())
							target.posX=(TileMap.camera.getX()+(width>>1))<<10;
						
						if((target.posX>>10)+(width>>1)>TileMap.camera.getX()+240)
							target.posX=(TileMap.camera.getX()+240-(width>>1))<<10;
						target.resetMove();
					}
					else {
						target=null;
					}
					onHurt(12);
				} 
				break;
			case 12:
				checkCollisions();
				// Each type runs its own special timeline through its end handler.
				switch (type) {
	
				case 0:
					endAttack();
					break;
				case 1:
					endSpecial();
					break;
				case 2:
					endSpin();
					break;
				case 3:
					endGuard();
					break;
				case 4:
					endCounter();
					break;
				case 5:
					endRanged();
					break;
				case 6:
					endDash();
					break;
				
			}
				break;
	        case 14:
	        	 	waitCounter++;
					faceTarget();
	            // The guard ends after the timer passes 5 and the animation finishes, once the
	            // opponent is neither busy nor has both armor and reserve positive.
	            if (waitCounter>5&&finished&&!findOpponent().isBusy()&&(findOpponent().armor<=0||findOpponent().reserve<=0)&&!findOpponent().isBusy()) {
	                    onHurt(0);
	                
	            }
	            break;
	        case 15:
					if(timer2--<0)
						{onHurt(0);}
	            break;
			case 16:
				waitTicks++;
				if (waitTicks > 30) {
						onHurt(0);
				}
				break;
	        case 17:
	            if (velocityY>=0&&landed) {
	            	velocityX=0;
	                onHurt(19);
	            }
	            break;
	        case 18:
	            if (landed) {
	                // On landing the fighter halves its horizontal speed and bounces once more via
	                // state 17; dead is set unless the grabber's special marked the fighter
	                // blocked.
	                velocityX >>=1;
	                velocityY=-14000;
	                if(pendingAttack)
	                {
	                	Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(10);
	        	         fx.posX=posX;
	        	         fx.posY=posY;
	        	         pendingAttack=false;
	                }
	                onHurt(17);
	                if(!blocked)
	                	dead=true;
	                else
	                	dead=false;
	                blocked=false;
	            }
	            
	            break;
	        case 19:
					if(cooldown>0)
					{
						cooldown--;
						break;
					}
	        	// A fighter with no health stays in this state.
	        	if(health>0)
	        	{
	        		invulnerableTicks=3;
	        		onHurt(20);
	        	}
	            break;
	        case 20:
	        if(finished){
	        	// Getting up leads to state 16 when rage is above 10000, otherwise to idle, with 3
	        	// ticks of invulnerability either way.
	        	if(rage>10000)
	        	{
	        		dead=false;
		            invulnerableTicks=3;
	        		onHurt(16);
	        	}
	        	else
	        	{
	        		dead=false;
		            invulnerableTicks=3;
		            onHurt(0);
	        	}
	        }
	            break;
	        case 23:
	            // Held until the grabbing opponent leaves its special.
	            if (findOpponent().currentState!=12) {
	                onHurt(0);
	            }
	            break;
		}
	}
	/**
	 * Like planNormal without the computer's choices: chain steps return to idle when finished, so
	 * the next step must come from a key press, and jumps get no automatic air attack.
	 */
	private void planLimited() {
		updateMarker();
		switch (currentState) {
			case 0:
				findOpponent().lifeTime=0;
				idleTicks=0;
				faceTarget();
				break; 
			case 1:
				findOpponent().lifeTime=0;
				idleTicks=0;
				faceTarget();
				if(findOpponent().isBusy()&&canCounter())
				{
					onHurt(14);
				}
				break;
			case 2:
				findOpponent().lifeTime=0;
				idleTicks=0;
				faceTarget();
				if(finished)
					onHurt(0);
				if(checkCollisions())
				{
					setStunned(true);
					break;
				}
				break;
			case 3:
				faceTarget();
				if(finished)
					onHurt(0);
				if(checkCollisions())
				{
					setStunned(true);
				}
				break;
			case 4:
				faceTarget();
				if(finished)
					onHurt(0);
				if(checkCollisions())
				{
					setStunned(true);
				}
				break;
			case 5:
				faceTarget();
				if(finished)
					onHurt(0);
				if(checkCollisions())
				{
					setStunned(true);
				}
				break;
			case 6:
				 fireShot();
				 break;
					
			case 7:
				checkCollisions();
				if(age==1||age==3||age==5||age==7||age==9||age==10||age==12||age==14)
					hit=false;
				if (finished) {
					onHurt(0);
				} 
				break;
			case 8:{
						if (landed&&velocityY>=0)
							onHurt(0);
				}
				break;
			case 9:
				checkCollisions();
				if (landed&&velocityY>=0)
					onHurt(0);
				break;
			case 10:
				 fireThrow();break;
			case 11:
				if(finished)
				{

					Fighter opponent=findOpponent();
					
					if(Math.abs(posX-opponent.posX)<(80<<10)&&opponent.landed&&!opponent.dead&&opponent.invulnerableTicks<=0)
					{
						target=opponent;
						target.onHurt(23);
						target.posX=posX+(direction==1?(20<<10):-(20<<10));
						if((target.posX>>10)-(width>>1)<TileMap.camera.getX())
							target.posX=(TileMap.camera.getX()+(width>>1))<<10;
						
						if((target.posX>>10)+(width>>1)>TileMap.camera.getX()+240)
							target.posX=(TileMap.camera.getX()+240-(width>>1))<<10;
						target.resetMove();
					}
					else {
						target=null;
					}
					onHurt(12);
				} 
				break;
			case 12:
				checkCollisions();
				switch (type) {
	
				case 0:
					endAttack();
					break;
				case 1:
					endSpecial();
					break;
				case 2:
					endSpin();
					break;
				case 3:
					endGuard();
					break;
				case 4:
					endCounter();
					break;
				case 5:
					endRanged();
					break;
				case 6:
					endDash();
					break;
				
			}
				break;
	        case 14:
	        	 	waitCounter++;
					faceTarget();
	            if (waitCounter>5&&!findOpponent().isBusy()&&(findOpponent().armor<=0||findOpponent().reserve<=0)&&finished&&!findOpponent().isBusy()) {
	                    onHurt(0);
	                
	            }
	            break;
	        case 15:
				if(timer2--<0)
					{onHurt(0);}
	            break;
			case 16:
				waitTicks++;
				if (waitTicks > 30) {
						onHurt(0);
				}
				break;
	        case 17:
	            if (velocityY>=0&&landed) {
	            	velocityX=0;
	                onHurt(19);
	            }
	            break;
	        case 18:
	            if (landed) {
	                velocityX >>=1;
	                velocityY= -14000;
	                if(pendingAttack)
	                {
	                	Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(10);
	        	         fx.posX=posX;
	        	         fx.posY=posY;
	        	         pendingAttack=false;
	                }
	                onHurt(17);
	                if(!blocked)
	                	dead=true;
	                else
	                	dead=false;
	               blocked=false;
	            }
	            break;
	        case 19:
					if(cooldown>0)
					{
						cooldown--;
						break;
					}
		        	if(health>0)
		        	{
		        		invulnerableTicks=3;
		        		onHurt(20);
		        	}
	            break;
	        case 20:
	        if(finished){
	        	if(rage>10000)
	        	{
	        		dead=false;
		            invulnerableTicks=3;
	        		onHurt(16);
	        	}
	        	else
	        	{
	        		dead=false;
		            invulnerableTicks=3;
		            onHurt(0);
	        	}
	        }
	            break;
	        case 23:
	            if (findOpponent().currentState!=12) {
	                onHurt(0);
	            }
	            break;
		
		}
	}
	
	/**
	 * Type 0 special timeline: age 1 marks the held target blocked, age 18 lifts it 40 pixels and
	 * pulls it back 20, and age 20 throws it into state 18 with a 20-tick downtime. Later ages
	 * spawn effect 13 and hop the fighter forward, then finishing stops the effect, returns to
	 * idle and unblocks the target.
	 */
	private void endAttack() {
		if (age == 1) {
			if(target!=null)
				target.blocked=true;
			GameCanvas2.getInstance().state.startEffect(timer);
		}
		 

		if(age==6||age==10||age==14||age==20)
			hit=false;
		if(age==18&&target!=null)
		{
			if(direction==1)
				target.posX-=(20<<10);
			else {
				target.posX+=(20<<10);
			}
			target.posY-=(40<<10);
		}
		 if(age==20&&target!=null)
		 {
			 target.accelY=3000;
			 target.velocityY=30000;
			 if(target.direction==1)
			 {
				 target.velocityX=-5000;
			 }
			 else {
				 target.velocityX=5000;
			}
			target.cooldown=20;
			target.onHurt(18);
		 }
		
		
		 if (age == 23) {
			Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(13);
	         fx.posX=posX;
	         fx.posY=posY-(height<<10);
		 }
		 if(age==25)
		 {
			 // From here a hit from this special can finish the victim in onHit.
			 specialReady=true;
			 if(direction==1)
				 velocityX=3000;
			 else 
				 velocityX=-3000;
			 velocityY=-15000; 
		 }
		
		if (finished) {
			GameCanvas2.getInstance().state.stopEffect(timer);
			onHurt(0);
			if(target!=null)
				target.blocked=false;
		}
	}
	/**
	 * Type 1 special: the same lift and throw as type 0 at ages 3 and 4, and from age 10 every
	 * tick clears hit and allows a finish.
	 */
	private void endSpecial() {
		if (age == 1) {
			if(target!=null)
				target.blocked=true;
			GameCanvas2.getInstance().state.startEffect(timer);
		}
		
		if(age>=10)
		{
			hit=false;
			specialReady=true;
		}
		
		if (age == 3&&target!=null) {
			if(direction==1)
				target.posX-=(20<<10);
			else {
				target.posX+=(20<<10);
			}
			target.posY-=(40<<10);
		}
		
		if (age == 4&&target!=null) {
			 target.accelY=3000;
			 target.velocityY=30000;
			 if(target.direction==1)
			 {
				 target.velocityX=-5000;
			 }
			 else {
				 target.velocityX=5000;
			}
				target.onHurt(18);
		}
		
		if (age == 23) {
			Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(13);
	         fx.posX=posX;
	         fx.posY=posY-(height<<10);
		}
		if(age==25)
		{
			// The target is marked blocked again at age 25.
			if(target!=null)
				target.blocked=true;
			if(direction==1)
				 velocityX=3000;
			 else 
				 velocityX=-3000;
			velocityY=-15000;
		}
		 
		if (finished) {
			GameCanvas2.getInstance().state.stopEffect(timer);
			onHurt(0);
		}
	}
	/**
	 * Type 2 shares type 6's timeline.
	 */
	private void endSpin() {
		 endDash();
	}

	/**
	 * Type 3 special: age 22 allows a finish, and age 23 knocks the target away only if it is
	 * still held in state 23.
	 */
	private void endGuard() {
		if (age == 1) {
			GameCanvas2.getInstance().state.startEffect(timer);
		}
		 

		if(age==6||age==10||age==14||age==16||age==22)
			hit=false;
		if(age==22)
			specialReady=true;
		 if(age==23&&target!=null&&target.currentState==23)
		 {
			 target.accelY=3000;
			 target.knockAway(this);
		 }
		
		if (finished) {
			GameCanvas2.getInstance().state.stopEffect(timer);
			onHurt(0);
		}
	}
	/**
	 * Type 4 special: at age 18 a still-held target pops straight up (velocityX 0) into state 18
	 * with 5 ticks down, and a finish becomes allowed.
	 */
	private void endCounter() {
		if (age == 1) {
			GameCanvas2.getInstance().state.startEffect(timer);
		}
		 

		if(age==6||age==10||age==14||age==16||age==18||age==20||age==22)
			hit=false;
		 if(age==18&&target!=null&&target.currentState==23)
		 {
			 if(target!=null) {
				 target.accelY=3000;
				 target.velocityY=-15000;
				 if(target.direction==1) {}
				 target.velocityX=0;
				 target.cooldown=5;
				 target.onHurt(18);
			 }
			 specialReady=true;
		 }
		
		if (finished) {
			GameCanvas2.getInstance().state.stopEffect(timer);
			onHurt(0);
		}
	}
	/**
	 * Type 5 special: age 16 launches the target whether or not it is still held; effect 13 spawns
	 * at age 23 only if the bank returns one.
	 */
	private void endRanged() {
		 
		if (age == 1) {
			GameCanvas2.getInstance().state.startEffect(timer);
		}
		 

		if(age==6||age==10||age==14||age==16||age==22)
			hit=false;
		 if(age==16&&target!=null)
		 {
			 target.accelY=3000;
			 target.velocityY=-10000;
			 target.cooldown=5;
			 target.onHurt(18);
		 }
		
		 if (age == 23) {
			Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(13);
			if(fx!=null)
			{
		         fx.posX=posX;
		         fx.posY=posY-(height<<10);
			}
		 }
		 if(age==25)
			 {
				 specialReady=true;
				 if(direction==1)
					 velocityX=3000;
				 else 
					 velocityX=-3000;
				 velocityY=-15000; 
			 }
		if (finished) {
			GameCanvas2.getInstance().state.stopEffect(timer);
			onHurt(0);
		}
	}
	/**
	 * Types 2 and 6: hit is cleared and a finish allowed on many even ages, and at age 14 a
	 * still-held target is thrown back opposite its facing at 10000.
	 */
	private void endDash() {
		if (age == 1) {
			GameCanvas2.getInstance().state.startEffect(timer);
		}
		 

		if(age==6||age==2||age==4||age==10||age==14||age==16||age==18||age==20||age==22)
		{
			hit=false;
			specialReady=true;
		}
		if(age==14&&target!=null&&target.currentState==23)
		 {
			 target.accelY=3000;
			 target.velocityY=-16000;
			 if(target.direction==1)
				 target.velocityX=-10000;
			 else
				 target.velocityX=10000;
			 target.cooldown=5;
			 target.onHurt(18);
		 }
		if (finished) {
			GameCanvas2.getInstance().state.stopEffect(timer);
			onHurt(0);
		}
	}
	/**
	 * Types 1–5 fire their own projectile once, at age 1, into slot 0; other types hit with their
	 * body. Every type returns to idle when the animation finishes.
	 */
	private void fireShot() {
		switch(type)
		{
			case 1:{
				moveRequested=1;
				if(age==1)
					SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 14, false, this,0);
				break;
			}
			case 2:{
				moveRequested=1;
				if(age==1)
					SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 18, false, this,0);
				break;
			}
			case 3:{
				moveRequested=1;
				if(age==1)
					SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 17, false, this,0);
				break;
			}
			case 4:{
				moveRequested=1;
				 if(age==1)
					SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 15, false, this,0);
				break;
			}
			case 5 :{
				moveRequested=1;
				 if(age==1)
					 SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 16, false, this,0);
				break;
			}
			default:checkCollisions();break;
		}
		
		if (finished) {
			onHurt(0);
		}
	}
	/**
	 * Throw version in slot 1: the effect starts only when trySpawn reports success, and types 3
	 * and 5 try twice, at ages 1 and 4.
	 */
	private void fireThrow() {
		switch(type)
		{
			case 1:{
				throwCharges=3;
				if(age==1)
					if(SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 14, true, this,1))
						GameCanvas2.getInstance().state.startEffect(timer);
				break;
			}
			case 2:{
				throwCharges=3;
				if(age==1)
					if(SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 18, true, this,1))
						GameCanvas2.getInstance().state.startEffect(timer);
				break;
			}
			case 3:{
				throwCharges=2;
				if(age==1||age==4)
					if(SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 17, false, this,1))
						GameCanvas2.getInstance().state.startEffect(timer);
				break;
			}
			case 4:{
				throwCharges=3;
				if(age==1)
					if(SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 15, true, this,1))
						GameCanvas2.getInstance().state.startEffect(timer);
				break;
			}
			case 5:{
				throwCharges=2;
				if(age==1||age==4)
					if(SpawnedActor.trySpawn(direction==-1, posX+(direction==-1?-10000:30000), posY-30000, 16, false, this,1))
						GameCanvas2.getInstance().state.startEffect(timer);
				break;
			}
			default:checkCollisions();break;
		}
		if (finished) {
			GameCanvas2.getInstance().state.stopEffect(timer);
			onHurt(0);
		}
	}

	
	
	/**
	 * Grounded hit reaction. It credits the attacker, or a projectile's parent, with a hit, places
	 * impact effect 10 at the collision point and picks the reaction by the attacker's state.
	 */
	private void attackUnit(final Sprite src) {
		if(SpawnedActor.isFlyingType(src.type))
		{
			((SpawnedActor)src).parent.lifeTime++;
		}
		else
			src.lifeTime++;
		final boolean flag = src.direction != -1;
		Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(10);
         fx.posX=GameCanvas2.collisionX<<10;
         fx.posY=GameCanvas2.collisionY<<10;
         // Chain attacks 2–4 and the air attack 9 do not shake the screen.
         if(!(src.currentState == 2 || src.currentState==3||src.currentState==4||src.currentState==9))
 		GameCanvas2.getInstance().tileMap.startShake();
         if(src.currentState == 2)
        {
        	GameCanvas2.getInstance().startSlowdown(5);
        	circleAround(src);
			onHurt(15);
			 switch(src.type)
        	 {
        	 case 5:
        		 spawnProjectiles();
        		 break;
        	 }
         } 
         else if(src.currentState == 3)
        {
        	GameCanvas2.getInstance().startSlowdown(5);
        	circleAround(src);
			spawnProjectiles(); 
			onHurt(15);
         }
         else if(src.currentState == 4)
		{	
			GameCanvas2.getInstance().startSlowdown(5);
			circleAround(src);
			spawnProjectiles();
			onHurt(15);
			circleAround(src);
		}
		else if(src.currentState == 5)
		{
			GameCanvas2.getInstance().startSlowdown(0);
			circleAround(src);
			spawnProjectiles();
			// The fifth chain hit launches the victim into state 18, forward along the attacker's
			// facing.
			setBounds(flag ? 8000 : -8000, -20000);
		}
		else if(src.currentState == 6)
		{
			switch(src.type)
			{
			case 6:
				GameCanvas2.getInstance().startSlowdown(0);
				onHurt(15);
				setBounds(flag ? 8000 : -8000, -20000);
				break;
			default:
				GameCanvas2.getInstance().startSlowdown(0);
				circleAround(src);
				onHurt(15);
				break;
			}
		}
		else if(src.currentState == 7)
		{
			GameCanvas2.getInstance().startSlowdown(0);
			circleAround(src);
			onHurt(15);
			spawnProjectiles();
			 switch(src.type)
        	 {
	        	case 4:
					if(src.age>10)
						knockAway(src);
					break;
				case 6:
					if(src.age>5)
					{
						knockAway(src);
					}
					break;
        	 }
		}
		else if(src.currentState == 9)
		{
			GameCanvas2.getInstance().startSlowdown(0);
			circleAround(src);
			onHurt(15);
			 switch(src.type)
        	 {
    		 case 5:
    			 spawnProjectiles(); 	
    			 break;
        	 }
		}
		else if(src.currentState == 10)
		{
			GameCanvas2.getInstance().startSlowdown(0);
			onHurt(15);
			setBounds(flag ? 8000 : -8000, -20000);
		}
		else if(src.currentState == 11)
		{
			((Fighter)src).target=this;
			onHurt(23);
			posX=src.posX+(src.direction==1?(20<<10):-(20<<10));
			src.onHurt(12);
		}
		else if(src.currentState == 12)
		{
			
			// A special whose grab missed knocks the victim away; the other specials are handled
			// by type.
			if(findOpponent().target==null)
			{
				GameCanvas2.getInstance().startSlowdown(0);
				spawnProjectiles();
				knockAway(src);
			}
			else
			{
				switch (src.type) {
					case 1:
						GameCanvas2.getInstance().startSlowdown(0);
						spawnProjectiles();
						knockAway(src);
						break;
					case 6:
						GameCanvas2.getInstance().startSlowdown(0);
						circleAround(src);
						spawnProjectiles();
						break;
					default:
						GameCanvas2.getInstance().startSlowdown(0);
						spawnProjectiles();
						// Late hits of a held special bounce the victim at once; earlier ones set
						// pendingAttack for the landing effect in state 18.
						if(src.age>23)
						{
						velocityX=0;
						velocityY= -10000;
						cooldown=5;
						onHurt(17);
						}
						else
							pendingAttack=true;
						break;
				}
			}
		}
		else
		{
			GameCanvas2.getInstance().startSlowdown(0);
			circleAround(src);
			onHurt(15);
			
		}
	}
	/**
	 * Sets the launch velocity and enters the airborne state 18.
	 */
	private void setBounds(int x,int y)
	{
		velocityX=x;
		velocityY=y;
		onHurt(18);
	}
	/**
	 * Airborne hit reaction; each call adds to idleTicks, so the sixth air hit without returning
	 * to a neutral state sets dead.
	 */
	private void attackLight(final Sprite src) {
		if(SpawnedActor.isFlyingType(src.type))
		{
			((SpawnedActor)src).parent.lifeTime++;
		}
		else
		src.lifeTime++;
		idleTicks++;
		if(idleTicks>=6)
		{
			dead=true;
		}
		final boolean flag = src.direction != -1;
		Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(10);
         fx.posX=GameCanvas2.collisionX<<10;
         fx.posY=GameCanvas2.collisionY<<10;
         if(!(src.currentState == 2 || src.currentState==3||src.currentState==4||src.currentState==9))
         		GameCanvas2.getInstance().tileMap.startShake();
		switch (src.currentState){
		case 12:
			{
				switch (src.type) {
				case 5:
					GameCanvas2.getInstance().startSlowdown(0);
					circleAround(src);
					spawnProjectiles();
					// A type 5 special before age 23 pops the victim straight up; after that,
					// forward.
					if(src.age>22)
						setBounds(flag ? 8000 : -8000, -20000);
					else {
						setBounds(0, -20000);
					}
					break;
				default:
					GameCanvas2.getInstance().startSlowdown(0);
					circleAround(src);
					spawnProjectiles();
					setBounds(flag ? 8000 : -8000	, -20000);
					break;
				}	
			}
			break;
		default:
			{
				GameCanvas2.getInstance().startSlowdown(0);
				circleAround(src);
				spawnProjectiles();
				setBounds(flag ? 8000 : -8000, -20000);
			}
			break;
		}
	}
	

	

	
	/**
	 * A positive span walks the fighter toward its facing, a negative one away; isClose compares
	 * the distance moved with |span|.
	 */
	private void startCharge(final int span) {
		lastX = posX;
		moveSpan = span;

		if (span > 0) {
			velocityX = (direction != -1) ?  5120:-5120;
		} else {
			velocityX = (direction == -1) ?  5120:-5120;
		}

		onHurt(1);
	}
	private boolean isNear() {
		// The difference is shifted to pixels before the test. Example: a gap of 51200 gives 50,
		// which is not near; 40960 gives 40, which is.
		return Math.abs((posX - findOpponent().posX) >> 10)<50;
	}
	private boolean isClose() {
		// True once the charge has covered its span or the opponent is within 50 pixels.
		return Math.abs(posX - lastX) >= Math.abs(moveSpan) || isNear();
	}
	/**
	 * Damage entry point. A guard deflects the hit; otherwise health, score, meters and rage are
	 * updated, then a knockout or rage finish is checked, and only then the grounded or airborne
	 * reaction.
	 */
	@Override
	public final void onHit(final Sprite src) {
		
	// Guarding takes no damage: both sides gain 4 progress (for a projectile, its parent does) and
	// the guard timer restarts.
	if(currentState==14)
	{
			knockAwayEffect(src);
			addProgress(4);
			if(src.kind==1)
				((Fighter)src).addProgress(4);
			else
				if(src.kind==2)
					((Fighter)((SpawnedActor)src).parent).addProgress(4);
			return;
			
	}
		GameCanvas2.getInstance().state.stopEffect(timer);
		// Example: health 5 hit with pose 3 becomes 2; hit with pose 10 becomes -5, and the clamp
		// below makes it 0.
		health-=src.getLayer();
		if(src.kind==1)
		{if(((Fighter)src).active)
			GameCanvas2.getInstance().state.addKillScore(((Fighter)src));
		}
		else if(src.kind==2)
		{
			if(((Fighter)((SpawnedActor)src).parent).active)
			GameCanvas2.getInstance().state.addKillScore((((Fighter)((SpawnedActor)src).parent)));
		}
			
		phaseTimer=0;
		// The attacker gains 20 unless the hit came from its throw or special, or from a subtype 1
		// projectile; the victim always gains 10.
		if(src.kind==1)
		{
			if(src.currentState!=12&&src.currentState!=10)
				((Fighter)src).addProgress(20);
		}
		else
		if(src.kind==2&&((SpawnedActor)src).subtype!=1)
		{
			((Fighter)((SpawnedActor)src).parent).addProgress(20);
		}
		addProgress(10);
		if (health<0) {
			health=0;
		}
		if(rage<100000&&rage>=0)
			rage+=1500;
		// Runs once per round, because spawnEffect sets guarded.
		if(health<50&&!guarded)
		{
			spawnEffect();
		}
		// In stage mode 3 health never ends the round. A special hit before specialReady does not
		// finish, and with health 0 it falls through to the normal reaction.
		if(GameCanvas2.getInstance().state.stageMode!=3&&health == 0) {
			boolean finisher=true;
			if(src.kind==1&&src.currentState==12&&!((Fighter)src).specialReady)
				finisher=false;
			if(finisher)
			{
				if(SpawnedActor.isFlyingType(src.type))
				{
					((SpawnedActor)src).parent.lifeTime++;
				}
				else
				src.lifeTime++;
					Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(10);
			         fx.posX=GameCanvas2.collisionX<<10;
			         fx.posY=GameCanvas2.collisionY<<10;
			         GameCanvas2.getInstance().startSlowdown(3);
			         GameCanvas2.getInstance().state.startFlash();
					GameCanvas2.getInstance().state.beginOutro();
					findOpponent().lifeTime=0;
					if(findOpponent().currentState==1)
							findOpponent().onHurt(0);
				accelY=3000;
				spawnProjectiles();
				knockAway(src);
				GameCanvas2.getInstance().tileMap.startShake();
				return;
			}
		} 
		// Rage above 10000 turns a qualifying hit into a knockdown with dead set, even with health
		// left.
		if (rage>10000) {
			boolean finisher=true;
			if(src.kind==1&&src.currentState==12&&!((Fighter)src).specialReady)
				finisher=false;
			if (finisher) {
				if(SpawnedActor.isFlyingType(src.type))
				{
					((SpawnedActor)src).parent.lifeTime++;
				}
				else
				src.lifeTime++;
					Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(10);
			         fx.posX=GameCanvas2.collisionX<<10;
			         fx.posY=GameCanvas2.collisionY<<10;
				GameCanvas2.getInstance().startSlowdown(0);
				accelY=3000;
				spawnProjectiles();
				knockAway(src);
				dead=true;
				GameCanvas2.getInstance().tileMap.startShake();
				return;
			} 
		}
		// Projectile types 14–18 always get a reaction; other hits react only in the listed
		// states, and the damage above has already been applied either way.
		if(src.type==14||src.type==15||src.type==16||src.type==17||src.type==18)
		{
			if(landed)
				
				attackUnit(src);
			else
				attackLight(src);
			return;
		}
			if (landed) 
			{
				switch (currentState) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 10:
				case 11:
				case 12:
				case 15:
				case 16:
				case 19:
				case 23:
					attackUnit(src);
					break;
		        }
				return;
			} 
				switch (currentState) {
					case 8:
					case 9:
					case 12:
					case 18:
						attackLight(src);
					break;
					}
		}

	/**
	 * Separates the two fighters by 3 pixels in all: this one moves up to 3, and the attacker
	 * takes the rest. Example: getEdgeDistance gives 2, which counts as 0 below 5, so the attacker
	 * moves 3; with 10, this fighter moves 3 and the attacker stays.
	 */
	private void circleAround(final Sprite src) {
		velocityX = 0;

		if (src.direction == -1) {
			int canRight = getEdgeDistance(true);
			if (canRight < 5) canRight = 0;
			int rightDist   = 3 < canRight ? 3 : canRight;
			int remaining   = 3 - rightDist;
			int leftDist    = remaining > 0 ? remaining : 0;

			moveTo(-rightDist << 10, 0, -2048, 0);
			if (leftDist > 0) {
				src.moveTo(leftDist << 10, 0, 2048, 0);
			}

		} else {
			int canLeft = getEdgeDistance(false);
			if (canLeft < 5) canLeft = 0;
			int leftDist    = 3 < canLeft ? 3 : canLeft;
			int remaining   = 3 - leftDist;
			int rightDist   = remaining > 0 ? remaining : 0;

			moveTo(leftDist << 10, 0, 2048, 0);
			if (rightDist > 0) {
				src.moveTo(-rightDist << 10, 0, -2048, 0);
			}
		}
	}

	
	private void knockAway(final Sprite src) {
		if (GameCanvas.checkChecksum13()) {
			return;
		}
		// Launches away from the attacker: rightward at 8000 when the attacker is to the left,
		// otherwise leftward.
		final boolean flag = src.posX < posX;
		setBounds(flag ? 8000 : -8000, -20000);
	}
	/**
	 * Deflection feedback for the guard: impact effect, small push-apart, slowdown, and a restart
	 * of the guard timer.
	 */
	private void knockAwayEffect(final Sprite src) {
		Sprite fx = GameCanvas2.getInstance().state.imageBank.acquire(10);
         fx.posX=GameCanvas2.collisionX<<10;
         fx.posY=GameCanvas2.collisionY<<10;
		circleAround(src);
		GameCanvas2.getInstance().startSlowdown(0);
		waitCounter=0;
	}

	

	/**
	 * Throws the type's effect up and in the opponent's facing direction, with slowdown and a
	 * white flash, and sets guarded, which switches setAnimation to the unshifted animations.
	 */
	private void spawnEffect()
	{
		Sprite sa=GameCanvas2.getInstance().state.imageBank.acquire(getEffectId(type));
		sa.posX=posX;	
		sa.posY=posY-25000;
		sa.setDirection(findOpponent().direction);
		sa.velocityY=-27000;
		GameCanvas2.getInstance().startSlowdown(4);
		GameCanvas2.getInstance().state.startWhiteFlash();
		sa.velocityX=sa.direction==-1?-10000:10000;
		guarded=true;
	}
	public static int getEffectId(final int t)
	{
		// Example: type 3 gives 22; any type outside 0..6 gives -1.
		switch(t)
		{
			case 0: return 19;
			case 1: return 20;
			case 2: return 21;
			case 3: return 22;
			case 4: return 23;
			case 5: return 24;
			case 6: return 25;
		}
		
		return -1;
	}
	/**
	 * Stage mode 3 cycle: wait more than 30 ticks, then heal 3 per tick until health reaches 100,
	 * then wait again. Example: 98 heals to 101, because the test is health < 100.
	 */
	private void updatePhase() {
		phaseTimer++;
		switch (phase)
		{
			case 0:
				if(phaseTimer > 30) {

					phase = 1;
				}
				break;
			case 1:
				if(health < 100) {

					health += 3; // restore over time
				} else {
					phase = 0;
					phaseTimer = 0;
				}
				break;
		}
		
}
}
