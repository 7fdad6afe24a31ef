/**
 * Drives the player actor each frame and reacts to its collisions and commands. updateBehavior
 * first handles following a linked sprite in state 116, sprites not under player control, and
 * debug free move. It then runs a per-state input switch, carries an attached kind-26 sprite,
 * applies motion and collisions, and clears the flags onCollide set. onCollide stores flags and
 * queued actions that the next updateBehavior reads, and starts state changes for damage,
 * grabbing, lifting and boarding. onCommand adjusts fields for command codes 10, 3 and 18, and
 * tryInteract triggers a nearby kind-30 sprite.
 */
public final class PlayerController extends Actor
{
	public final void updateBehavior()
	{
		updated = true;
		
		// Beyond distance 7680 the player walks toward linked at speed 1536, raised by half to
		// 2304 beyond 25600. Within 7680 it stops and plays animation 0 endlessly.
		if ((state == 116) && (linked != null))
		{
			int dist = SpriteBehavior.approxDistance(posX-linked.posX, posY-linked.posY);
			
			if (dist > 7680)
			{
				speed = 1536;
				if (dist > 25600)
					speed += speed>>1;
				
				aimAt(linked.posX, linked.posY);
				setAnim(3);
			}
			else
			{
				speed = 0;
				play(0, -1);
			}
			
			return;
		}
		
		// Sprites not under player control only copy the parent's height (kind-3 parents excepted)
		// and skip input, motion and collisions.
		if (Game.controlledSprite != this)
		{
			if (parent != null)
				if (parent.kind != 3)
					posZ = parent.posZ;
			
			return;
		}
		
		// Free move shifts the position by 16 units per frame along one held axis, with left and
		// right taking priority over up and down, and returns before checkCollisions.
		if ((Game.debugMode) && (Game.freeMove) && (Game.controlledSprite == this))
		{
			if (MainCanvas.keyHeld(3))
				posX -= MainCanvas.toFixed(16);
			else if (MainCanvas.keyHeld(4))
				posX += MainCanvas.toFixed(16);
			else if (MainCanvas.keyHeld(1))
				posY -= MainCanvas.toFixed(16);
			else if (MainCanvas.keyHeld(2))
				posY += MainCanvas.toFixed(16);
			
			facing = Game.sectorAt(MainCanvas.fromFixed(posX), MainCanvas.fromFixed(posY));
			
			return;
		}
		
		int prevDirection;
		SpriteBehavior.updateTimer(this);
		
		switch (state)
		{
			case 0:
				// Idle: direction input switches to state 1 and key 5 tries an interaction. Key
				// 16, when carrying is enabled, closes the overlay and drops a carried kind-26
				// sprite by setting it to state -2.
				if (readDirection(0))
					setState(1);
				else if (MainCanvas.isKeyPressed(5))
					tryInteract();
				else if ((MainCanvas.isKeyPressed(16)) && (Game.carryEnabled))
				{
					Game.overlay.close();
					MainCanvas.clearKey(16);
					
					if ((attached != null) && (attached.kind == 26))
					{
						attached.setState(-2);
						attached = null;
					}
				}
				
				break;
			
			case 1:
				// State 1 is reissued only when the heading changes, and releasing all direction
				// keys returns to idle.
				prevDirection = heading;
				if (readDirection(0))
				{
					if (prevDirection != heading)
						setState(1);
				}
				else
					setState(0);
				
				break;
			
			case 51:
				speed = baseSpeed;
				// When stepMovement returns true the move ends: surface type 23 leads to state
				// 115, anything else to 52.
				if (stepMovement())
				{
					if (surfaceType()==23)
						setState(115);
					else
						setState(52);
				}
				
				break;
			
			case 52:
				if (readDirection(0))
					setState(1);
				break;
			
			case 101:
				// When the animation finishes the actor turns and re-enters 101. From frame 3 on,
				// holding key 5 leaves with motion 3 and animation 15.
				if (isDone())
				{
					turnAround();
					setState(101);
				}
				
				if ((frameIndex >= 3) && (MainCanvas.keyHeld(5)))
				{
					setMotion(facing, 3, facing);
					setAnim(15);
				}
				
				break;
			
			case 102:
				// On release the player may turn first. That depends on linked's flipped flag, the
				// sign of params[9], params[10] against 8192, and the current heading.
				if (MainCanvas.keyHeld(5))
				{
					if (!linked.flipped && linked.params[9] > 0 && linked.params[10] - linked.params[9] < 8192 && heading == 180)
						turnAround();
					if (linked.flipped && linked.params[9] < 0 && linked.params[10] + linked.params[9] < 8192 && heading == 0)
						turnAround();

					setMotion(facing, 4, facing);
					setAnim(15);
					linked = null;
				}
				else
				{
					// While key 5 is not held, left and right steer linked, and the player is
					// placed from linked's bounds and params each frame.
					if (MainCanvas.keyHeld(3))
						linked.setDirection(180);
					else if (MainCanvas.keyHeld(4))
						linked.setDirection(0);
					
					int netY = linked.bounds[1] + MainCanvas.toFixed(8);
					int netX = linked.params[6] + 8;
					int distY = MainCanvas.toFixed(netX + linked.params[3]) - linked.posY;
					
					setPosition(linked.posX, netY, distY);
					
					int netDir = linked.params[9];
					boolean flip = linked.flipped;
					int hRot = 0x5A00;
					int vRot = 0x2D00;
					// d runs from 0 to 0x5A00 and is mirrored when linked is not flipped. For
					// example, unflipped with netDir 0 gives d = 23040 - 11520 = 11520, so fidx =
					// 57600/23040 + 24 = 26.
					int d = (flip) ? (netDir + vRot) : (hRot - (netDir + vRot));
					// map the target's rotation onto animations 24..29
					int fidx = (d*5/hRot) + 24;
					
					// Keeps heading at 180 when linked is unflipped and at 0 when it is flipped.
					if ((!linked.flipped && heading != 180) || (linked.flipped && heading != 0)) turnAround();
					
					setAnim(fidx);
				}
				
				break;
			
			case 108:
				// Each key 5 press adds 500 to holdTimer while frame time drains it. Falling below
				// 0 cancels back to idle, and going above 3000 completes: the player enters state
				// 109 and the action is dispatched to linked.
				if (linked != null)
				{
					if (MainCanvas.isKeyPressed(5))
						holdTimer += 500;
					
					holdTimer -= MainCanvas.frameTime;
					showProgress(holdTimer, 3000);
					
					if (holdTimer < 0)
					{
						setState(0);
						linked = null;
						finish();
					}
					else if (holdTimer > 3000)
					{
						setState(109);
						SpriteBehavior.dispatchAction(linked, this, 0, 0, 0, 0);
						linked = null;
						finish();
					}
				}
				
				break;
			
			case 110:
			case 111:
				setAnim(110, 111, 3);
				if ((linked != null) && (linked.kind == 18))
				{
					// Vertical speed is the gap left to liftHeight plus a fluctuation term, times
					// 2048 and divided by liftHeight, so the rise slows as posZ nears liftHeight.
					vSpeed = (((liftHeight-posZ)+fluctuation(2048, 2000))<<11)/liftHeight;
					posZ += vSpeed;
					posX += fluctuation(256, 1200)-128;
				}
				
				break;
			
			case 115:
				// Each frame this flags the ending, cuts baseSpeed to 7/8, clears transform bit 16
				// (set by command 18 with argument 116) and adds 3072 to posY, until hasFallen
				// switches to state 20.
				Game.endTriggered = true;
				Game.startEffect((byte)0, 0);
				
				speed = baseSpeed;
				baseSpeed = baseSpeed*7/8;
				
				transform &= 0xFFFFFFEF;
				
				posY -= -3072;
				
				if (hasFallen())
					setState(20);
				
				break;
			
			case 22:
				if (Game.effectType == 0)
					Audio.changeScene(12);
				break;
		}
		
		// A carried kind-26 sprite is kept at posY minus 12800 and dropped to state -2 as soon as
		// carrying is disabled.
		if (attached != null && attached.kind == 26)
		{
			attached.setPosition(posX, posY - 12800, posZ);
			
			if (!Game.carryEnabled)
			{
				attached.setState(-2);
				attached = null;
			}
		}
		
		if (parent != null)
		{
			if (parent.kind != 3)
				posZ = parent.posZ;
		}
		
		applyMotion();
		checkCollisions();
		
		// tryInteract reads linkFlag and linkedSprite earlier in this pass, so clearing them here
		// limits them to contacts reported since the last update.
		queuedAction = -1;
		sliding = false;
		linkFlag = false;
		linkedSprite = null;
		
		// Outside states 50 to 52, facing follows the map sector under the player, and sector
		// values outside 0 to 15 are ignored.
		if (state != 51 && state != 50 && state != 52)
		{
			byte cell = Game.sectorAt(MainCanvas.fromFixed(posX), MainCanvas.fromFixed(posY));
			
			if ((cell >= 0) && (cell <= 15))
				facing = cell;
		}
	}

	public final void onCollide(Sprite other, int event, int x, int y, int amount)
	{
		if (event == 4)
		{
			if (other != null)
			{
				switch (other.kind)
				{
					case 3:
						return;
					
					case 35:
						// On a moving platform until its action 5; Game.updatePhysics carries the rider.
						parent = other;
						return;
					
					case 55:
						// Only a player in state 1 or 104 boards a kind-55 sprite.
						if ((state == 1) || (state == 104))
						{
							// Boarding at ground level snaps the player to the contact point;
							// boarding at the raised height also needs sliding.
							if ((posZ == 0) && (other.posZ == 0))
							{
								posZ = other.posZ;
								parent = other;
								posX = x;
								posY = y;
								setState(0);
							}
							else if ((posZ == 0) && (other.posZ == MainCanvas.toFixed(other.params[8]<<4)) && (sliding))
							{
								posZ = other.posZ;
								posY += posZ;
								parent = other;
								
								setState(0);
							}
						}
						
						break;
				}
				
				return;
			}
		}
		else if (event == 104)
		{
			// Events 104 and 108 queue an action with its x coordinate, and queuedMode 0 or 1
			// tells them apart. The queue is cleared at the end of updateBehavior.
			queuedAction = amount;
			queuedX = x;
			queuedMode = 0;
			return;
		}
		else if (event == 108)
		{
			queuedAction = amount;
			queuedX = x;
			queuedMode = 1;
			return;
		}
		else if (event == 0)
		{
			// Damage is ignored in state 51, when the player is not controlled, in states 20 to
			// 22, or while timer is non-negative (command 10 with argument 103 sets it to 500).
			// Otherwise health drops, and the player goes to state 103, or to 20 at zero or below.
			if (state == 51)
				return;
			
			if (Game.controlledSprite != this)
				return;
			
			if (((state <= 22) && (state >= 20)) || (timer >= 0))
				return;
			
			if (other != null)
				reactToHit(other.posX, other.posY);
			health -= amount;
			
			if (health > 0)
				setState(103);
			else
				setState(20);
			
			Game.hudDirty = true;
		}
		else if (event == 106)
		{
			sliding = true;
			return;
		}
		else if (event == 202)
		{
			linkFlag = true;
			linkedSprite = other;
			return;
		}
		else if (event == 200)
		{
			if (state == 101)
				return;
			// lastTrigger blocks the same sprite from triggering again until command 10 with
			// argument 0 or 52 clears it. Example: with params[6] 40 and fromFixed(posZ) 30 the
			// gap is 10, below 16, so the player snaps on at height toFixed(48).
			if (lastTrigger == other)
				return;
			
			int s = MainCanvas.fromFixed(posZ);
			int height = other.params[6];
			
			if (Math.abs(s - height) >= 16)
				return;
			
			setState(101);
			int lift = MainCanvas.toFixed(height + 8);
			setPosition(other.posX, other.posY+lift, lift);
			lastTrigger = other;
		}
		else if (event == 201)
		{
			if (state == 102)
				return;
			if (lastTrigger == other)
				return;
			
			int s = MainCanvas.fromFixed(posZ);
			int height = other.params[6];
			
			if (Math.abs(s - height) >= 16)
				return;
			
			setState(102);
			int lift = MainCanvas.toFixed(height + 8);
			setPosition(other.posX, other.posY+lift, lift);
			lastTrigger = other;
			
			// Event 201 also links the sprite, which state 102 then steers and reads every frame.
			linked = other;
			linked.grabAt(heading);
		}
		else if (event == 100)
		{
			if (other.kind == 18)
			{
				linked = other;
				
				// amount is shifted by 4 and converted to fixed point, then raised by 4 more units.
				liftHeight = amount<<4;
				liftHeight = MainCanvas.toFixed(liftHeight);
				liftHeight += MainCanvas.toFixed(4);
				
				// facing is taken from the sector at prevX, prevY.
				setState(110);
				facing = Game.sectorAt(MainCanvas.fromFixed(prevX), MainCanvas.fromFixed(prevY));
			}
		}
		else if (event == 101)
		{
			if (other.kind == 18)
			{
				// Event 101 ends a lift with motion 2 toward the sector under the kind-18 sprite.
				terrain = Game.sectorAt(MainCanvas.fromFixed(other.posX), MainCanvas.fromFixed(other.posY));
				
				setMotion(terrain, 2, terrain);
				linked = null;

				return;
			}
			
			return;
		}
		else if (event == 5)
		{
			if (other.kind == 35)
				parent = null;
			if (other.kind == 55)
			{
				// When leaving a raised kind-55 sprite on its matching sector, the player moves
				// off with motion 1. Elsewhere the height is folded into posY, and facing shifts
				// by one for each 16 units of height.
				if (other.posZ != 0)
				{
					terrain = Game.sectorAt(MainCanvas.fromFixed(posX), MainCanvas.fromFixed(posY));
					
					if (terrain == other.facing)
					{
						setMotion(facing, 1, facing);
					}
					else
					{
						posY -= posZ;
						facing += MainCanvas.fromFixed(posZ)/16;
						posZ = 0;
					}
				}
				else
				{
					posZ=0;
				}

				parent = null;
			}
		}
	}

	public final void onCommand(int cmd, int arg)
	{
		switch (cmd)
		{
			case 10:
				switch (arg)
				{
					case 0:
						// Rounds heading to the nearest multiple of 90. For example, 135 gives
						// (180/90)*90 = 180, and 315 gives 360 % 360 = 0.
						heading = ((heading+45)/90)*90%360;
						lastTrigger = null;
						break;
					
					case 1:
						break;
					
					case 51:
						setLayer(savedLayer);
						parent = null;
						break;
					
					case 52:
						lastTrigger = null;
						break;
					
					case 103:
						timer = 500;
						break;
					
					case 22:
						Game.startEffect((byte)18, eventArg);
						break;
					
					case 116:
						transform &= 0xFFFFFFEF;
						break;
				}
				
				break;
			
			case 3:
				// Command 3 restores animation 8 and resets the path counters to index -1, step 1
				// and length 4.
				animation = Sprite.animationFor(8);
				turnLocked = false;
				
				pathIndex = -1;
				pathStep = 1;
				pathLength = 4;
				break;
			
			case 18:
				switch (arg)
				{
					case 1:
						break;
					
					case 116:
						transform |= 16;
						break;
				}
				
				break;
			
			default:
				break;
		}
	}
	
	public final boolean tryInteract()
	{
		long kindMask = 1073741824L;
		// While off the ground no kind is searched for.
		if (posZ != 0) kindMask = 0L;
		
		Sprite found = findNearby(kindMask, 0L);
		
		// A kind-30 sprite in state 161 is refused when the sprite named by its params[7] is kind
		// 67 in state 102 or 103.
		if (found != null && found.kind == 30)
		{
			if (found.state == 161)
			{
				int gid = found.params[7];
				Sprite.temp = Game.findById(gid);
				
				if (Sprite.temp.kind == 67)
				{
					if (Sprite.temp.state == 102 || Sprite.temp.state == 103)
						return false;
				}
			}
			
			// linked is set only for the dispatch, which triggers the found sprite immediately
			// through state 109.
			setState(107);
			linked = found;
			setState(109);
			SpriteBehavior.dispatchAction(linked, this, 0, 0, 0, 0);
			linked = null;
			
			// If the found sprite is now in state 162 and a link contact was reported this frame,
			// the partner is reset, the overlay closed, a carried kind-26 sprite dropped, and
			// linkedSprite set to state -2.
			if (found.state == 162 && linkFlag)
			{
				Game.partner.setState(0);
				
				Game.overlay.close();
				MainCanvas.clearKey(16);

				if (attached != null && attached.kind == 26)
				{
					attached.setState(-2);
					attached = null;
				}

				if (linkedSprite != null)
					linkedSprite.setState(-2);
			}
		}
		
		// Returns false on every path, including after a successful trigger.
		return false;
	}
	
	public final int getSpeedFor(int speed)
	{
		// Returns 1792 for argument 0, 512 for argument 3, and otherwise the current speed. It
		// also refreshes terrain from the sector under the player.
		int result = this.speed;
		terrain = Game.sectorAt(MainCanvas.fromFixed(posX), MainCanvas.fromFixed(posY));
		
		if (speed == 0)
			result = 1792;
		else if (speed == 3)
			result = 512;
		
		return result;
	}
}
