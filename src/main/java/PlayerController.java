public final class PlayerController extends Actor
{
	public final void updateBehavior()
	{
		updated = true;
		
		if ((state == 116) && (target != null))
		{
			PlayerController l = this;
			int dist = SpriteBehavior.approxDistance(posX-target.posX, posY-target.posY);
			
			// Follows the target only beyond 7680, and at 1.5 times speed beyond 25600; closer, it
			// stands idle.
			if (dist > 7680)
			{
				l.speed = 1536;
				if (dist > 25600)
					l.speed += l.speed>>1;
				
				l.faceTowards(target.posX, target.posY);
				l.setAnim(3);
			}
			else
			{
				l.speed = 0;
				l.play(0, -1);
			}
			
			return;
		}
		
		// Non-player instances only copy the carrier height and skip input handling.
		if (Game.player != this)
		{
			if (carrier != null)
				if (carrier.type != 3)
					posZ = carrier.posZ;
			
			return;
		}
		
		if ((Game.debugMode) && (Game.freeMove) && (Game.player == this))
		{
			if (MathUtil.lastKey() != -1)
			{
				String str = "" + MathUtil.fromFixed(posX) + "," + MathUtil.fromFixed(posY);
			}
			
			if (MathUtil.keyHeld(3))
				posX -= MathUtil.toFixed(16);
			else if (MathUtil.keyHeld(4))
				posX += MathUtil.toFixed(16);
			else if (MathUtil.keyHeld(1))
				posY -= MathUtil.toFixed(16);
			else if (MathUtil.keyHeld(2))
				posY += MathUtil.toFixed(16);
			
			floor = Game.floorAt(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
			
			return;
		}
		
		int prevDirection;
		SpriteBehavior.updateTimer(this);
		
		switch (state)
		{
			case 0:
				if (readDirection(0))
					setState(1);
				else if (MathUtil.keyPressed(5))
					tryInteract();
				else if ((MathUtil.keyPressed(16)) && (Game.carryEnabled))
				{
					Game.overlay.close();
					MathUtil.clearKey(16);
					
					if ((carriedItem != null) && (carriedItem.type == 26))
					{
						carriedItem.setState(-2);
						carriedItem = null;
					}
				}
				
				break;
			
			case 1:
				prevDirection = angle;
				if (readDirection(0))
				{
					// Re-entering state 1 on a direction change restarts it for the new angle.
					if (prevDirection != angle)
						setState(1);
				}
				else
					setState(0);
				
				break;
			
			case 51:
				speed = baseSpeed;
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
				if (isDone())
				{
					turnAround();
					setState(101);
				}
				
				if ((frameIndex >= 3) && (MathUtil.keyHeld(5)))
				{
					moveToFloor(floor, 3, floor);
					setAnim(15);
				}
				
				break;
			
			case 102:
				if (MathUtil.keyHeld(5))
				{
					// When the target's rotation is within 8192 of its limit and facing against
					// it, the player turns before dropping off.
					if (!target.flipped && target.params[9] > 0 && target.params[10] - target.params[9] < 8192 && angle == 180)
						turnAround();
					if (target.flipped && target.params[9] < 0 && target.params[10] + target.params[9] < 8192 && angle == 0)
						turnAround();

					moveToFloor(floor, 4, floor);
					setAnim(15);
					target = null;
				}
				else
				{
					if (MathUtil.keyHeld(3))
						target.setDirection(180);
					else if (MathUtil.keyHeld(4))
						target.setDirection(0);
					
					int netY = target.extents[1] + MathUtil.toFixed(8);
					int netX = target.params[6] + 8;
					int distY = MathUtil.toFixed(netX + target.params[3]) - target.posY;
					
					setPosition(target.posX, netY, distY);
					
					int netDir = target.params[9];
					boolean flip = target.flipped;
					int hRot = 0x5A00;
					int vRot = 0x2D00;
					int d = (flip) ? (netDir + vRot) : (hRot - (netDir + vRot));
					// map the target's rotation onto animations 24..29
					int fidx = (d*5/hRot) + 24;
					
					if ((!target.flipped && angle != 180) || (target.flipped && angle != 0)) turnAround();
					
					setAnim(fidx);
				}
				
				break;
			
			case 108:
				if (target != null)
				{
					if (MathUtil.keyPressed(5))
						holdTimer += 500;
					
					holdTimer -= MathUtil.frameTime;
					showProgress(holdTimer, 3000);
					
					// Below zero the hold is lost; above 3000 the action fires, so pressing key 5
					// must outpace frame time.
					if (holdTimer < 0)
					{
						setState(0);
						target = null;
						releaseHold();
					}
					else if (holdTimer > 3000)
					{
						setState(109);
						SpriteBehavior.dispatchAction(target, this, 0, 0, 0, 0);
						target = null;
						releaseHold();
					}
				}
				
				break;
			
			case 110:
			case 111:
				cycleStates(110, 111, 3);
				if ((target != null) && (target.type == 18))
				{
					// Vertical speed shrinks as posZ nears liftHeight, easing the rise; liftHeight
					// must be nonzero.
					verticalSpeed = (((liftHeight-posZ)+fluctuation(2048, 2000))<<11)/liftHeight;
					posZ += verticalSpeed;
					posX += fluctuation(256, 1200)-128;
				}
				
				break;
			
			case 115:
				Game.endTriggered = true;
				Game.postEvent((byte)0, 0);
				
				speed = baseSpeed;
				baseSpeed = baseSpeed*7/8;
				
				transform &= 0xFFFFFFEF;
				
				// Subtracting a negative value moves the sprite up the Y axis each tick.
				posY -= -3072;
				
				if (hasFallen())
					setState(20);
				
				break;
			
			case 22:
				if (Game.audioMode == 0)
					Audio.play(12);
				break;
		}
		
		if (carriedItem != null && carriedItem.type == 26)
		{
			carriedItem.setPosition(posX, posY - 12800, posZ);
			
			if (!Game.carryEnabled)
			{
				carriedItem.setState(-2);
				carriedItem = null;
			}
		}
		
		if (carrier != null)
		{
			if (carrier.type != 3)
				posZ = carrier.posZ;
		}
		
		applyMotion();
		checkCollisions();
		
		// Contact flags are cleared after collisions run, so each is valid only for the next
		// update.
		contactValue = -1;
		contactFlag = false;
		linkFlag = false;
		linkedSprite = null;
		
		if (state != 51 && state != 50 && state != 52)
		{
			byte cell = Game.floorAt(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
			
			// Only cells 0..15 are taken as floors; other values keep the previous floor.
			if ((cell >= 0) && (cell <= 15))
				floor = cell;
		}
	}

	public final void onCollide(Sprite actor, int sendr, int x, int y, int z)
	{
		if (sendr == 4)
		{
			if (actor != null)
			{
				switch (actor.type)
				{
					case 3:
						return;
					
					case 55:
						if ((state == 1) || (state == 104))
						{
							// Boarding at ground level snaps the player to the contact point;
							// boarding at the raised height also needs contactFlag.
							if ((posZ == 0) && (actor.posZ == 0))
							{
								posZ = actor.posZ;
								carrier = actor;
								posX = x;
								posY = y;
								setState(0);
							}
							else if ((posZ == 0) && (actor.posZ == MathUtil.toFixed(actor.params[8]<<4)) && (contactFlag))
							{
								posZ = actor.posZ;
								posY += posZ;
								carrier = actor;
								
								setState(0);
							}
						}
						
						break;
				}
				
				return;
			}
		}
		else if (sendr == 104)
		{
			contactValue = z;
			contactX = x;
			contactKind = 0;
			return;
		}
		else if (sendr == 108)
		{
			contactValue = z;
			contactX = x;
			contactKind = 1;
			return;
		}
		else if (sendr == 0)
		{
			if (state == 51)
				return;
			
			if (Game.player != this)
				return;
			
			if (((state <= 22) && (state >= 20)) || (hurtTimer >= 0))
				return;
			
			reactToHit(actor.posX, actor.posY);
			health -= z;
			
			if (health > 0)
				setState(103);
			else
				setState(20);
			
			Game.healthChanged = true;
		}
		else if (sendr == 106)
		{
			contactFlag = true;
			return;
		}
		else if (sendr == 202)
		{
			linkFlag = true;
			linkedSprite = actor;
			return;
		}
		else if (sendr == 200)
		{
			if (state == 101)
				return;
			// lastTrigger stops the same trigger from capturing the player again until it is
			// cleared by command 0 or 52.
			if (lastTrigger == actor)
				return;
			
			int s = MathUtil.fromFixed(posZ);
			int bH = actor.params[6];
			
			// The player must be within 16 units of the trigger height.
			if (Math.abs(s - bH) >= 16)
				return;
			
			setState(101);
			int Y = MathUtil.toFixed(bH + 8);
			setPosition(actor.posX, actor.posY+Y, Y);
			lastTrigger = actor;
		}
		else if (sendr == 201)
		{
			if (state == 102)
				return;
			if (lastTrigger == actor)
				return;
			
			int s = MathUtil.fromFixed(posZ);
			int bH = actor.params[6];
			
			if (Math.abs(s - bH) >= 16)
				return;
			
			setState(102);
			int Y = MathUtil.toFixed(bH + 8);
			setPosition(actor.posX, actor.posY+Y, Y);
			lastTrigger = actor;
			
			target = actor;
			int dir = angle;
			target.grabAt(dir);
		}
		else if (sendr == 100)
		{
			if (actor.type == 18)
			{
				target = actor;
				
				// z is shifted by 4 and converted to fixed point, then raised by 4 more units.
				liftHeight = z<<4;
				liftHeight = MathUtil.toFixed(liftHeight);
				liftHeight += MathUtil.toFixed(4);
				
				setState(110);
				floor = Game.floorAt(MathUtil.fromFixed(homeX), MathUtil.fromFixed(homeY));
			}
		}
		else if (sendr == 101)
		{
			if (actor.type == 18)
			{
				targetFloor = Game.floorAt(MathUtil.fromFixed(actor.posX), MathUtil.fromFixed(actor.posY));
				
				moveToFloor(targetFloor, 2, targetFloor);
				target = null;

				return;
			}
			
			return;
		}
		else if (sendr == 5)
		{
			if (actor.type == 55)
			{
				if (actor.posZ != 0)
				{
					targetFloor = Game.floorAt(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
					
					if (targetFloor == actor.floor)
					{
						moveToFloor(floor, 1, floor);
					}
					else
					{
						posY -= posZ;
						// Each 16 units of height above ground counts as one floor when stepping
						// off at a different floor.
						floor += MathUtil.fromFixed(posZ)/16;
						posZ = 0;
					}
				}
				else
				{
					posZ=0;
				}

				carrier = null;
			}
		}
	}

	public final void onCommand(int sendr, int data)
	{
		switch (sendr)
		{
			case 10:
				switch (data)
				{
					case 0:
						// Rounds the angle to the nearest multiple of 90, e.g. 130 becomes 90.
						angle = ((angle+45)/90)*90;
						lastTrigger = null;
						break;
					
					case 1:
						break;
					
					case 51:
						setLayer(savedLayer);
						carrier = null;
						break;
					
					case 52:
						lastTrigger = null;
						break;
					
					case 103:
						hurtTimer = 500;
						break;
					
					case 22:
						Game.postEvent((byte)18, eventArg);
						break;
					
					case 116:
						transform &= 0xFFFFFFEF;
						break;
				}
				
				break;
			
			case 3:
				radius = Sprite.radiusFor(8);
				turnLocked = false;
				
				pathIndex = -1;
				pathStep = 1;
				pathLength = 4;
				break;
			
			case 18:
				switch (data)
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
		long range = 1073741824L;
		// While off the ground the search range is zero.
		if (posZ != 0) range = 0L;
		
		Sprite found = findNearby(range, 0L);
		
		if (found != null && found.type == 30)
		{
			if (found.state == 161)
			{
				int gid = found.params[7];
				Sprite.tempSprite = Game.findById(gid);
				
				// A linked sprite of type 67 in state 102 or 103 blocks the interaction.
				if (Sprite.tempSprite.type == 67)
				{
					if (Sprite.tempSprite.state == 102 || Sprite.tempSprite.state == 103)
						return false;
				}
			}
			
			setState(107);
			target = found;
			setState(109);
			SpriteBehavior.dispatchAction(target, this, 0, 0, 0, 0);
			target = null;
			
			if (found.state == 162 && linkFlag)
			{
				Game.companion.setState(0);
				
				Game.overlay.close();
				MathUtil.clearKey(16);

				if (carriedItem != null && carriedItem.type == 26)
				{
					carriedItem.setState(-2);
					carriedItem = null;
				}

				if (linkedSprite != null)
					linkedSprite.setState(-2);
			}
		}
		
		return false;
	}
	
	public final int getSpeedFor(int speed)
	{
		int result = this.speed;
		targetFloor = Game.floorAt(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
		
		// Speed argument 0 gives 1792 and 3 gives 512; anything else returns the current speed.
		if (speed == 0)
			result = 1792;
		else if (speed == 3)
			result = 512;
		
		return result;
	}
}
