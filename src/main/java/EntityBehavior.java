/**
 * Runs the state machine of the actor under control and reacts to the events and movement checks
 * raised against it. UpdateAI reads keys through MainCanvas and branches on actor.state. After the
 * state code it carries attached blocks, keeps a held target in step with the actor, clears the
 * flags set during the update and sets facing from the sector underneath. Notify changes state,
 * parent, linked, queued action and sliding from event codes, and UpdateAI reads those fields on
 * its next run; for example, event 100 sets Actor.liftHeight, which states 125 to 128 divide by.
 * CheckBlock applies a dx, dy step and tests for blocking against the sector at the edge of the
 * actor's bounds in its heading. Static fields on Actor, Sprite and Game are shared by every actor
 * these methods touch.
 */
public final class EntityBehavior {

    /**
     * Only the actor that is Game.controlledSprite runs the full state machine; any other actor just follows
     * its parent's height and returns, so no state-specific code below runs for it.
     */
    public static void UpdateAI(Actor actor) {
	// updated is set before either early return, so it is set for every actor passed in,
	// controlled or not.
	actor.updated = true;
	if (Game.controlledSprite != actor) {
	    // Kind 3 parents are skipped because Notify event 4 sets posZ from their landingHeight on
	    // landing, and that height must not be overwritten here.
	    if (actor.parent != null && actor.parent.kind != 3)
		actor.posZ = actor.parent.posZ;
	    return;
	}
	// debug free movement
	if (Game.freeMove && Game.debugMode && Game.controlledSprite == actor) {
	    // Only one key is honoured per update, checked in the order 3, 4, 1, 2, 5; each step moves
	    // 16 whole units through toFixed.
	    if (MainCanvas.keyHeld(3))
		actor.posX -= MainCanvas.toFixed(16);
	    else if (MainCanvas.keyHeld(4))
		actor.posX += MainCanvas.toFixed(16);
	    else if (MainCanvas.keyHeld(1))
		actor.posY -= MainCanvas.toFixed(16);
	    else if (MainCanvas.keyHeld(2))
		actor.posY += MainCanvas.toFixed(16);
	    else if (MainCanvas.keyHeld(5))
		actor.health = actor.maxHealth;
	    // The return skips the timer, the world tick and all state code while free movement is on.
	    actor.facing = Game.sectorAt(MainCanvas.fromFixed(actor.posX), MainCanvas.fromFixed(actor.posY));
	    return;
	}
	SpriteBehavior.updateTimer(actor);
	// inSpecial covers terrain 19 to 22; state 1 uses it to drop back to 0 instead of moving on to
	// 104.
	actor.inSpecial = actor.terrain == 19 || actor.terrain == 21 || actor.terrain == 20 || actor.terrain == 22;
	// A reset only takes effect on the ground; pendingReset is cleared near the end of every
	// update that gets that far, so an airborne actor does not keep the request.
	if (Actor.pendingReset && actor.posZ == 0)
	    actor.setState(0);
	Game.tickWorld();
	// The camera is centred only in the idle state and the walking state.
	if (actor.state == 0 || actor.state == 1)
	    Game.centerCamera();
	switch (actor.state) {
	case 0:
	case 5:
	case 129:
	    // Without a parent, the idle states force the actor back to ground level; with a parent,
	    // the copy after the switch sets posZ from the parent instead.
	    if (actor.parent == null && actor.posZ != 0)
		actor.posZ = 0;
	    // State 5 is entered from Notify event 0 when a hit leaves health above 0; while a target
	    // is held in it, all input here is skipped.
	    if (actor.state == 5 && actor.target != null)
		break;
	    Actor.globalTimer -= MainCanvas.frameTime;
	    actor.speed = 0;
	    // Any direction read starts walking in state 1; key 5 and the other keys are not checked
	    // on that update.
	    if (actor.readDirection(0)) {
		actor.setState(1);
		break;
	    }
	    if (MainCanvas.isKeyPressed(5)) {
		// When handled stays false, the fallback at the end of this block calls tryAcquireTarget.
		boolean handled = false;
		if (actor instanceof PlayerController)
		    handled = ((PlayerController) actor).tryInteract();
		else {
		    boolean acted = false;
		    // The two masks select which sprite kinds findNearby may return; clearing highMask
		    // when off the ground limits the search to the low mask only.
		    long highMask = -9223372035776839648L;
		    long lowMask = 0x400000000L;
		    if (actor.posZ != 0)
			highMask = 0L;
		    Sprite sprite;
		    if ((sprite = actor.findNearby(highMask, lowMask)) != null)
			if (sprite.kind == 30) {
			    // Sprite.temp holds the sprite looked up by params[7]; a kind 67 sprite in state
			    // 102 or 103 refuses the interaction and tryAcquireTarget runs instead.
			    if (sprite.state == 161 && (Sprite.temp = Game.findById(sprite.params[7])).kind == 67 && (Sprite.temp.state == 102 || Sprite.temp.state == 103))
				handled = false;
			    else {
				// The actor passes through state 136 before 138, so both state transitions run in
				// this order. linked is set only for the dispatch and cleared right after it.
				actor.setState(136);
				actor.linked = sprite;
				actor.setState(138);
				SpriteBehavior.dispatchAction(actor.linked, actor, 0, 0, 0, 0);
				actor.linked = null;
				acted = true;
				handled = acted;
			    }
			} else {
			    // Kind 5 sprites are used here only in state 19, and kind -1 sprites only outside
			    // state 0; other kind 5 sprites and idle kind -1 sprites go to the pick-up branch
			    // below.
			    if ((sprite.kind != 5 || sprite.state == 19) && (sprite.kind != -1 || sprite.state != 0)) {
				if (sprite.kind == 98 && sprite.state == 0) {
				    // Picking up a kind 98 sprite puts the actor in state 110 and places the
				    // target 10752 above the actor; any link the target had is cut on both sides.
				    actor.setState(110);
				    actor.target = sprite;
				    actor.target.setState(16);
				    actor.target.setSpawn(actor.posX, actor.posY, actor.posZ + 10752, 5);
				    actor.target.transform &= ~0x1000;
				    actor.target.counter = 4999;
				    if (actor.target.linked != null) {
					actor.target.linked.linked = null;
					actor.target.linked = null;
				    }
				    acted = true;
				} else if (sprite.kind == 22) {
				    // A params[7] of -1 skips the whole block, so acted stays false and
				    // tryAcquireTarget runs.
				    if (sprite.params[7] != -1) {
					Game.dialogLayout = Game.layoutFor(2);
					Game.setLayoutValue(Game.dialogLayout, 3, 1, sprite.params[7]);
					Game.setLayoutValue(Game.dialogLayout, 3, 2, 2);
					Game.startEffect((byte) 6, sprite.params[6]);
					SpriteBehavior.dispatchAction(actor, null, 26, 0, 0, 0);
					acted = true;
				    }
				} else if (sprite.kind == -1 && actor.bounds[1] < sprite.bounds[3] && Game.itemRef != null && (sprite.attached == null || sprite.idleTime >= 3000)) {
				    sprite.setState(222);
				    acted = true;
				}
				handled = acted;
			    } else if (sprite.state != 17) {
				// A sprite the actor is riding as parent cannot be picked up.
				if (actor.parent != sprite) {
				    actor.setState(110);
				    actor.target = sprite;
				    actor.target.setState(16);
				    // The offsets posY + 1 and posZ + 10752 match those the held-target sync after
				    // the switch applies on each later update.
				    actor.target.setSpawn(actor.posX, actor.posY + 1, actor.posZ + 10752, 5);
				    actor.target.transform &= ~0x1000;
				    acted = true;
				}
				handled = acted;
			    } else
				handled = acted;
			}
		}
		if (!handled)
		    actor.tryAcquireTarget();
	    } else if (MainCanvas.isKeyPressed(6)) {
		// Key 6 resets all actors and zeroes the global countdown together.
		Actor.resetAll();
		Actor.globalTimer = 0;
	    } else if (MainCanvas.isKeyPressed(16)) {
		if (Game.controlledSprite == Game.player)
		    actor.detach();
		// Kind 26 attachments with sequenceId 29 are kept, because they expire by their own counter in
		// the carry code after the switch.
		if (actor.attached != null && actor.attached.kind == 26 && actor.attached.sequenceId != 29) {
		    actor.attached.setState(-2);
		    actor.attached = null;
		}
		MainCanvas.clearKey(16);
	    }
	    break;

	case 1:
	case 130: {
	    // State 1 is entered again only when the heading changes; a direction held on the same
	    // heading leaves the state as it is.
	    int oldHeading = actor.heading;
	    // With no direction, the actor goes idle on special terrain, after 320 or less of idle
	    // time, or while Notify event 104 or 108 has queued an action; otherwise it goes to 104.
	    if (actor.readDirection(0)) {
		if (oldHeading != actor.heading) {
		    actor.setState(1);
		    break;
		}
	    } else if (actor.inSpecial || actor.idleTime <= 320 || actor.queuedAction != -1)
		actor.setState(0);
	    else
		actor.setState(104);
	    break;
	}

	case 22:
	case 142:
	    // States 22 and 142 are reached on death; the scene change runs only while Game.effectType
	    // is 0.
	    if (Game.effectType == 0)
		Audio.changeScene(12);
	    break;

	case 51:
	    // speed is copied back from baseSpeed on each update while in state 51.
	    actor.speed = actor.baseSpeed;
	    if (actor.stepMovement()) {
		int surface;
		// When the actor is ready, surface 23 leads to 155, 18 leads to 108, and anything else to
		// 52.
		if ((surface = actor.surfaceType()) == 23)
		    actor.setState(155);
		else if (surface == 18)
		    actor.setState(108);
		else
		    actor.setState(52);
	    }
	    break;

	case 106:
	    // Each pass costs 5 health; for example, health 12 drops to 7, sets timer 500 and returns
	    // the actor to its home position, while health 5 drops to 0 and ends in state 142 with
	    // transform bit 8 set.
	    if (!actor.dead) {
		actor.health -= 5;
		if (actor.health > 0) {
		    actor.timer = 500;
		    actor.posX = actor.homeX;
		    actor.posY = actor.homeY;
		    actor.setState(0);
		} else {
		    actor.linked = null;
		    actor.setState(142);
		    actor.transform |= 8;
		}
		Game.hudDirty = true;
	    }
	    break;

	case 108:
	    // State 108 lasts one update and then hands over to 106, which applies the health cost.
	    actor.setState(106);
	    break;

	case 111:
	    // In state 111 the held target stays still; readDirection(2) moves on to 112, and key 5
	    // throws the target through state 113, with counter keeping the target's kind.
	    if (actor.readDirection(2))
		actor.setState(112);
	    else if (MainCanvas.isKeyPressed(5) && actor.target != null) {
		actor.counter = actor.target.kind;
		// The heading goes through roundToNearest90 before state 113, which copies it to the
		// thrown target.
		actor.heading = SpriteBehavior.roundToNearest90(actor.heading);
		actor.setState(113);
		Game.playSound(1, 1500);
	    } else if (MainCanvas.isKeyPressed(16)) {
		if (Game.controlledSprite == Game.player)
		    actor.detach();
		if (actor.attached != null && actor.attached.kind == 26 && actor.attached.sequenceId != 29) {
		    actor.attached.setState(-2);
		    actor.attached = null;
		}
		MainCanvas.clearKey(16);
	    }
	    Game.hudDirty = true;
	    // This check runs after input on each update, so a target cleared elsewhere also ends
	    // holding.
	    if (actor.target == null)
		actor.setState(0);
	    break;

	case 112: {
	    int oldHeading = actor.heading;
	    if (actor.readDirection(2)) {
		if (oldHeading != actor.heading)
		    actor.setState(112);
	    } else
		actor.setState(111);
	    Game.hudDirty = true;
	    if (actor.target == null)
		actor.setState(0);
	    break;
	}

	case 113:
	    // Until the throw frame, the held target is not moved, because the sync after the switch
	    // skips state 113.
	    if (actor.target != null) {
		// The target is released only once frameIndex reaches 2. Kinds 5 and -1 use vSpeed 1024 at
		// the default speed; kind 98 also gets speed and baseSpeed 2560.
		if (actor.frameIndex >= 2)
		    if (actor.target.kind == 5 || actor.target.kind == -1) {
			actor.target.heading = actor.heading;
			// counter takes the sector at the actor's position before resetSprite and setState(17)
			// run on the target.
			actor.target.counter = Game.sectorAt(actor.posX >> 8, actor.posY >> 8);
			actor.target.resetSprite();
			actor.target.setState(17);
			actor.target.vSpeed = 1024;
			actor.target.refresh();
			actor.target.facing = Game.sectorAt(MainCanvas.fromFixed(actor.target.posX), MainCanvas.fromFixed(actor.target.posY));
			actor.target = null;
		    } else if (actor.target.kind == 98) {
			actor.target.heading = actor.heading;
			actor.target.setState(17);
			actor.target.speed = 2560;
			actor.target.baseSpeed = actor.target.speed;
			actor.target.vSpeed = 1024;
			actor.target.facing = Game.sectorAt(MainCanvas.fromFixed(actor.target.posX), MainCanvas.fromFixed(actor.target.posY));
			actor.target = null;
		    }
	    }
	    break;

	case 120:
	    if (actor.linked != null) {
		// Each press of key 5 while the linked sprite is idle adds 500, and frame time drains the
		// timer; for example, 2800 plus 500 minus a frame time of 50 gives 3250, which is above
		// 3000 and succeeds.
		if (actor.linked.state == 0 && MainCanvas.isKeyPressed(5))
		    Actor.holdTimer += 500;
		Actor.holdTimer -= MainCanvas.frameTime;
		actor.showProgress(Actor.holdTimer, 3000);
		if (Actor.holdTimer < 0) {
		    actor.setState(0);
		    actor.linked = null;
		    actor.finish();
		} else if (Actor.holdTimer > 3000) {
		    actor.setState(121);
		    // params[6] of 1 sends the linked sprite to 121 and 0 sends it to 102; any other value
		    // leaves its state unchanged.
		    if (actor.linked.params[6] == 1)
			actor.linked.setState(121);
		    else if (actor.linked.params[6] == 0)
			actor.linked.setState(102);
		    actor.linked = null;
		    actor.finish();
		}
	    }
	    break;

	case 125:
	case 126:
	case 127:
	case 128:
	    // States 125 and 126 share one animation pair and 127 and 128 share the other.
	    if (actor.state == 125 || actor.state == 126)
		actor.setAnim(125, 126, 3);
	    else
		actor.setAnim(127, 128, 3);
	    if (actor.linked != null && actor.linked.kind == 18) {
		// Lift falls as posZ approaches liftHeight. liftHeight is set from toFixed and can be 0, in
		// which case this division throws.
		actor.vSpeed = 2048 * (Actor.liftHeight - actor.posZ + Sprite.fluctuation(2048, 2000)) / Actor.liftHeight;
		actor.posZ += actor.vSpeed;
		actor.posX += Sprite.fluctuation(256, 1200) - 128;
	    }
	    break;

	case 134:
	case 135:
	    // States 134 and 135 need linked and linked.linked set; Notify event 103 sets linked
	    // before entering 134.
	    actor.aimAt(actor.linked.linked.posX, actor.linked.linked.posY);
	    actor.speed = 1280;
	    int offset = Math.abs(SpriteBehavior.approxDistance(actor.posX - actor.linked.posX, actor.posY - actor.linked.posY) - SpriteBehavior.approxDistance(actor.posX - actor.linked.linked.posX, actor.posY - actor.linked.linked.posY));
	    int span = SpriteBehavior.approxDistance(actor.linked.posX - actor.linked.linked.posX, actor.linked.posY - actor.linked.linked.posY);
	    // offset is the difference between the distances to the two ends and span is the distance
	    // from end to end; for example, span 1000 and offset 600 give 400 * 10 / 1000 + 5 = 9.
	    actor.linked.counter = (span - offset) * 10 / span + 5;
	    // Within twice the speed of the far end, the actor arrives: it takes the end's params[6]
	    // height offsets, the progress counter goes to 0, and the 0x800 bit set by event 103 is
	    // cleared.
	    if (actor.canReach(actor.linked.linked.posX, actor.linked.linked.posY, actor.speed << 1)) {
		actor.posY += MainCanvas.toFixed(actor.linked.linked.params[6]);
		actor.posZ = MainCanvas.toFixed(actor.linked.linked.params[6] - 30);
		actor.facing = Game.sectorAt(MainCanvas.fromFixed(actor.linked.linked.bounds[0]), MainCanvas.fromFixed(actor.linked.linked.bounds[1]));
		actor.setMotion(actor.facing, 2, actor.facing);
		actor.linked.counter = 0;
		actor.transform &= ~0x800;
		Game.flushEvents();
	    } else if (MainCanvas.keyHeld(5)) {
		actor.setState(135);
		actor.speed = 1536;
	    }
	    // stateMaskA and stateMaskB are static and are assigned right before each countDown call
	    // in this method.
	    if (actor.state == 135) {
		Sprite.stateMaskA = -9214362637502963712L;
		Sprite.stateMaskB = 0x3000000L;
		actor.countDown(actor.getAttackDamage());
	    }
	    break;

	case 143:
	    // State 143 keeps a kind 61 sprite 11776 above the actor and spawns a new one when linked
	    // is missing or of another kind.
	    if (actor.linked != null && actor.linked.kind == 61)
		actor.linked.setPosition(actor.posX, actor.posY, actor.posZ + 11776);
	    else {
		actor.linked = Game.spawnSprite(61, 6, actor.posX, actor.posY, actor.posZ + 11776);
		actor.linked.play(50, -1);
	    }
	    break;

	case 144:
	    // lastCheck is clamped so the countdown never exceeds frameCounter. A shot fires whenever
	    // (frameCounter - lastCheck) % 5 equals 1, and the state ends after three shots.
	    if (actor.lastCheck > MainCanvas.frameCounter)
		actor.lastCheck = MainCanvas.frameCounter;
	    // For example, with lastCheck 100 a shot fires at frameCounter 101, 106 and 111; counter
	    // counts the shots.
	    if ((MainCanvas.frameCounter - actor.lastCheck) % 5 == 1) {
		Sprite.stateMaskA = -9214362638576705536L;
		Sprite.stateMaskB = 0x3000000L;
		actor.countDown(40);
		Sprite.stateMaskA = -9214362638576705536L;
		Sprite.stateMaskB = 0x3000000L;
		Sprite nearest = SpriteBehavior.findNearestActor(45);
		// Sprite.temp holds the new kind 93 projectile for the rest of this block.
		Sprite.temp = Game.spawnSprite(93, 6, actor.offsetX(4352), actor.offsetY(768), actor.posZ + 6656);
		if (actor.heading == 90 || actor.heading == 270)
		    Sprite.temp.posX += 1536;
		if (nearest == null)
		    Sprite.temp.heading = actor.heading % 360;
		else {
		    // Both y values have their z subtracted, so height counts as vertical screen offset
		    // when aiming.
		    Sprite.temp.heading = MainCanvas.toDegrees(MainCanvas.angleOf(nearest.posX - actor.posX, nearest.posY - nearest.posZ - actor.posY + actor.posZ));
		    // The actor's heading snaps to a multiple of 45; for example, 67 gives 89 / 45 * 45 =
		    // 45 and 68 gives 90.
		    actor.heading = (Sprite.temp.heading + 22) / 45 * 45;
		    actor.setAnim(actor.hitsLeft);
		}
		// Frame examples: heading 30 gives (30 + 11) / 90 = 0, so frame 43 + 41 / 22 = 44; heading
		// 120 falls to the last branch, 43 + (90 - 30 + 11) / 22 = 46; headings 90 and 270 give
		// 47, and 180 gives 43.
		Sprite.temp.heading %= 360;
		// pick the projectile frame from its direction
		if (Sprite.temp.heading >= 79 && Sprite.temp.heading <= 101)
		    Sprite.temp.play(47, -1);
		else if (Sprite.temp.heading >= 169 && Sprite.temp.heading <= 191)
		    Sprite.temp.play(43, -1);
		else if (Sprite.temp.heading >= 259 && Sprite.temp.heading <= 281)
		    Sprite.temp.play(47, -1);
		else if ((Sprite.temp.heading + 11) / 90 == 0 || (Sprite.temp.heading + 11) / 90 == 2)
		    Sprite.temp.play(43 + (Sprite.temp.heading % 90 + 11) / 22, -1);
		else
		    Sprite.temp.play(43 + (90 - Sprite.temp.heading % 90 + 11) / 22, -1);
		Sprite.temp.counter = 1;
		Sprite.temp.speed = 2048;
		// Headings above 180 set transform bit 2, and headings strictly between 90 and 270 set bit
		// 1.
		if (Sprite.temp.heading < 0 || Sprite.temp.heading > 180)
		    Sprite.temp.transform |= 2;
		if (Sprite.temp.heading > 90 && Sprite.temp.heading < 270)
		    Sprite.temp.transform |= 1;
		if (nearest != null && nearest.posZ - actor.posZ != 0) {
		    int dist;
		    // Only the controlled sprite reaches this code, so dist is measured from this actor.
		    // Within 2560 the shot goes straight from the actor with heading 270 and counter 2.
		    if ((dist = SpriteBehavior.approxDistance(Game.controlledSprite.posX - nearest.posX, Game.controlledSprite.posY - nearest.posY)) <= 2560) {
			Sprite.temp.vSpeed = Sprite.temp.speed;
			Sprite.temp.speed = 0;
			Sprite.temp.heading = 270;
			Sprite.temp.posX = actor.posX;
			Sprite.temp.posY = actor.posY;
			Sprite.temp.counter = 2;
		    } else {
			// vSpeed scales the height gap by speed over distance; for example, a gap of 5120,
			// speed 2048 and dist 10240 give 1024.
			Sprite.temp.vSpeed = (nearest.posZ - Game.controlledSprite.posZ) * Sprite.temp.speed / dist;
			Sprite.temp.heading = MainCanvas.toDegrees(MainCanvas.angleOf(nearest.posX - Game.controlledSprite.posX, nearest.posY - Game.controlledSprite.posY));
		    }
		    Sprite.temp.baseSpeed = Sprite.temp.vSpeed;
		}
		Sprite.temp.baseSpeed = Sprite.temp.vSpeed;
		Sprite.temp.facing = Game.sectorAt(MainCanvas.fromFixed(actor.posX), MainCanvas.fromFixed(actor.posY));
		actor.counter++;
	    }
	    // The third shot brings counter to 3, which ends the state and resets counter for the next
	    // use.
	    if (actor.counter == 3) {
		actor.counter = 0;
		actor.setState(0);
	    }
	    break;

	case 145:
	    if (MainCanvas.keyHeld(5)) {
		// Key 5 lets go: depending on flipped and params[9] and params[10], the actor may turn
		// around first, then leaves with motion mode 8; Notify event 107 will not grab it again
		// for the same sprite.
		if ((!actor.linked.flipped && actor.linked.params[9] > 0 && actor.linked.params[10] - actor.linked.params[9] < 8192) || (actor.linked.flipped && actor.linked.params[9] < 0 && actor.linked.params[10] + actor.linked.params[9] < 8192))
		    actor.turnAround();
		actor.setMotion(actor.facing, 8, actor.facing);
		actor.setAnim(15);
		actor.linked = null;
	    } else {
		// Keys 3 and 4 steer the linked sprite to 180 or 0 rather than moving the actor.
		if (MainCanvas.keyHeld(3))
		    actor.linked.setDirection(180);
		else if (MainCanvas.keyHeld(4))
		    actor.linked.setDirection(0);
		// The actor rides 8 units below the linked sprite's bounds[1], with z built from params[6]
		// + 8 + params[3] minus the linked sprite's posY.
		int rideY = actor.linked.bounds[1] + MainCanvas.toFixed(8);
		int rideZ = MainCanvas.toFixed(actor.linked.params[6] + 8 + actor.linked.params[3]) - actor.linked.posY;
		actor.setPosition(actor.linked.posX, rideY, rideZ);
		// The actor faces 180 when the linked sprite is not flipped and 0 when it is.
		if ((!actor.linked.flipped && actor.heading != 180) || (actor.linked.flipped && actor.heading != 0))
		    actor.turnAround();
	    }
	    break;

	case 150:
	case 151:
	    // Notify event 0 ignores hits in states 150 to 152, so this transition cannot be cut short
	    // by damage.
	    if (actor.stepMovement())
		actor.setState(152);
	    break;

	case 155:
	    // baseSpeed decays by 7/8 per update while speed takes the previous value; for example,
	    // 2048 gives speed 2048 and base 1792, then speed 1792 and base 1568.
	    Game.endTriggered = true;
	    Game.startEffect((byte) 0, 0);
	    actor.speed = actor.baseSpeed;
	    actor.baseSpeed = actor.baseSpeed * 7 / 8;
	    actor.transform &= ~0x10;
	    // Subtracting -3072 adds 3072 to posY on each update until collides(40) succeeds.
	    actor.posY -= -3072;
	    if (actor.collides(40))
		actor.setState(20);
	    break;

	case 200:
	case 201:
	    // States 200 and 201 deal attack damage the same way as state 135.
	    Sprite.stateMaskA = -9214362637502963712L;
	    Sprite.stateMaskB = 0x3000000L;
	    actor.countDown(actor.getAttackDamage());
	    break;
	}
	if (actor.attached != null && actor.attached.kind == 26) {
	    if (actor.attached.sequenceId != 29) {
		// Held blocks ride 11776 + 5120 above the actor and are dropped at once unless
		// Game.carryEnabled is set; sequenceId 29 items sit 5120 behind and expire when their counter runs
		// out.
		actor.attached.setPosition(actor.posX, actor.posY, actor.posZ + 11776 + 5120);
		if (!Game.carryEnabled) {
		    actor.attached.setState(-2);
		    actor.attached = null;
		}
	    } else {
		actor.attached.setPosition(actor.posX, actor.posY - 5120, actor.posZ);
		// For example, a counter of 1000 with a frame time of 50 removes the item after 20
		// updates.
		actor.attached.counter -= MainCanvas.frameTime;
		if (actor.attached.counter <= 0) {
		    actor.attached.setState(-2);
		    actor.attached = null;
		}
	    }
	}
	// This repeats after the state code, because states and Notify may change parent or posZ
	// during the update.
	if (actor.parent != null && actor.parent.kind != 3)
	    actor.posZ = actor.parent.posZ;
	// States 110 and 113 are excluded; otherwise the held target copies transform bit 0x1 and the
	// heading, and sits 1 below and 10752 above the actor.
	if (actor.target != null && actor.state != 110 && actor.state != 113) {
	    actor.target.transform &= ~0x1;
	    actor.target.transform |= actor.transform & 0x1;
	    actor.target.heading = actor.heading;
	    actor.target.posX = actor.posX;
	    actor.target.posY = actor.posY + 1;
	    actor.target.posZ = actor.posZ + 10752;
	    actor.returnToBase();
	}
	// Clearing queuedAction and sliding here means values set by Notify events 104, 106 and 108
	// last only until the end of the next update that gets this far.
	actor.postUpdate();
	Actor.pendingReset = false;
	Actor.pendingRefresh = false;
	actor.clearQueue();
	actor.queuedAction = -1;
	actor.sliding = false;
	byte sector;
	// facing is updated only for sectors 0 to 15, and never in states 50 to 52.
	if (actor.state != 51 && actor.state != 50 && actor.state != 52 && (sector = Game.sectorAt(MainCanvas.fromFixed(actor.posX), MainCanvas.fromFixed(actor.posY))) >= 0 && sector <= 15)
	    actor.facing = sector;
    }

    /**
     * Event 4 is contact, keyed on other.kind; event 5 is separation; event 0 is a hit. The other
     * codes queue actions or start the ride, lift and slide states. Only events 4 and 0 check
     * other for null.
     */
    public static void Notify(Actor actor, Sprite other, int event, int eventX, int eventY, int amount) {
	if (event == 4) {
	    if (other == null)
		return;
	    switch (other.kind) {
	    case 3:
		// Touching a kind 3 sprite while walking stops motion through setMotion mode 0.
		if (actor.state == 1) {
		    actor.setMotion(actor.facing, 0, actor.facing);
		    return;
		}
		// A falling actor (state 51 with negative vSpeed) lands on a kind 3 sprite, takes its
		// landing height and goes idle with it as parent.
		if (actor.state == 51 && actor.vSpeed < 0) {
		    actor.attachTo(other);
		    actor.posZ = other.landingHeight();
		    actor.parent = other;
		    actor.setState(0);
		    return;
		}
		break;

	    case 35:
		// On a moving platform until its action 5; Game.updatePhysics carries the rider.
		actor.parent = other;
		return;

	    case 12:
		// lureAllowed is spent on the first qualifying touch, which sends this sprite and a
		// qualifying linked sprite to state 124.
		if (other.params[6] == 2 && Actor.lureAllowed && (other.state == 0 || other.state == 123)) {
		    other.setState(124);
		    if (other.linked != null && (other.linked.state == 0 || other.linked.state == 123))
			other.linked.setState(124);
		    Actor.lureAllowed = false;
		    return;
		}
		break;

	    case 55:
		// Only the walking states 1 and 104 can mount a kind 55 sprite.
		if (actor.state != 1 && actor.state != 104)
		    break;
		// When both are on the ground, the actor snaps to the event position and rides the sprite.
		if (actor.posZ == 0 && other.posZ == 0) {
		    actor.posZ = other.posZ;
		    actor.parent = other;
		    actor.posX = eventX;
		    actor.posY = eventY;
		    actor.setState(0);
		    return;
		}
		// A sliding actor (event 106) joins a raised sprite at the height params[8] * 16, and posY
		// shifts by the same amount.
		if (actor.posZ == 0 && other.posZ == MainCanvas.toFixed(other.params[8] << 4) && actor.sliding) {
		    actor.posZ = other.posZ;
		    actor.posY += actor.posZ;
		    actor.parent = other;
		    actor.setState(0);
		}
		return;

	    case 61:
		if (other.sequenceId == 66) {
		    actor.setState(143);
		    return;
		}
		break;
	    }
	    // Any other kind, or a case that breaks out, does nothing.
	    return;
	}
	if (event == 26) {
	    // Event 26 returns the actor to idle unless transform bit 0x40000000 is set.
	    if ((actor.transform & 0x40000000) == 0)
		actor.setState(0);
	} else if (event == 28)
	    actor.setState(0);
	else if (event == 5) {
	    if (actor.state == 141)
		actor.setState(1);
	    // Leaving a kind 3 sprite starts motion mode 1 and drops the parent.
	    if (other.kind == 3) {
		actor.setMotion(actor.facing, 1, 2);
		actor.parent = null;
		return;
	    }
	    if (other.kind == 35)
		actor.parent = null;
	    if (other.kind == 55) {
		if (other.posZ != 0) {
		    // On leaving a raised kind 55 sprite, an actor over a sector equal to the sprite's
		    // facing falls if airborne; otherwise height becomes y offset and facing grows by
		    // height / 16, so a posZ of 32 units adds 2.
		    actor.terrain = Game.sectorAt(MainCanvas.fromFixed(actor.posX), MainCanvas.fromFixed(actor.posY));
		    if (actor.terrain == other.facing) {
			if (actor.posZ != 0)
			    actor.setMotion(actor.facing, 1, actor.facing);
		    } else {
			actor.posY -= actor.posZ;
			actor.facing += MainCanvas.fromFixed(actor.posZ) / 16;
			actor.posZ = 0;
		    }
		} else
		    actor.posZ = 0;
		actor.parent = null;
		return;
	    }
	} else if (event == 107) {
	    // lastTrigger stops the same sprite from catching the actor again straight after it lets go.
	    if (actor.state != 145 && actor.lastTrigger != other && Math.abs(MainCanvas.fromFixed(actor.posZ) - other.params[6]) < 16) {
		actor.setState(145);
		// lift is params[6] + 8 units, used as both the y offset and the height of the actor.
		int lift = MainCanvas.toFixed(other.params[6] + 8);
		actor.setPosition(other.posX, other.posY + lift, lift);
		actor.lastTrigger = other;
		actor.linked = other;
		actor.linked.grabAt(actor.heading);
	    }
	} else if (event == 100) {
	    if (other.kind == 18) {
		actor.linked = other;
		// liftHeight is set before state 125 starts, because that state divides by it.
		Actor.liftHeight = MainCanvas.toFixed(amount << 4);
		Actor.liftHeight += MainCanvas.toFixed(4);
		// The actor passes through state 0 before 125, so both state transitions run in that
		// order.
		actor.setState(0);
		actor.setState(125);
		actor.facing = Game.sectorAt(MainCanvas.fromFixed(actor.prevX), MainCanvas.fromFixed(actor.prevY));
	    }
	} else if (event == 101) {
	    if (other.kind == 18) {
		actor.terrain = Game.sectorAt(MainCanvas.fromFixed(other.posX), MainCanvas.fromFixed(other.posY));
		// Leaving a kind 18 sprite sends the actor off in motion mode 2 toward the sector under
		// it.
		actor.setMotion(actor.terrain, 2, actor.terrain);
		actor.linked = null;
	    }
	} else if (event == 103) {
	    // The test accepts a height within 16 units of params[6] - 30, the height that state 134
	    // sets on arrival.
	    if (actor.state != 134 && actor.state != 135 && Math.abs(MainCanvas.fromFixed(actor.posZ) - other.params[6] + 30) < 16) {
		actor.setState(134);
		actor.setPosition(other.posX, other.posY, 0);
		actor.linked = other;
		actor.transform |= 0x800;
	    }
	} else if (event == 104) {
	    // Events 104 and 108 queue the same action and differ only in queuedMode, 0 or 1.
	    actor.queuedAction = amount;
	    actor.queuedX = eventX;
	    actor.queuedMode = 0;
	} else if (event == 108) {
	    actor.queuedAction = amount;
	    actor.queuedX = eventX;
	    actor.queuedMode = 1;
	} else if (event == 106) {
	    actor.sliding = true;
	} else if (event == 0) {
	    // Falling, transition and lift-damage states ignore hits, and so does any actor that is
	    // not under control.
	    if (actor.state == 51 || actor.state == 150 || actor.state == 151 || actor.state == 152 || actor.state == 108 || actor.state == 106 || Game.controlledSprite != actor)
		return;
	    if (other != null && other.kind == 61 && other.sequence == Game.sprites[6]) {
		if (other.sequenceId == 66) {
		    actor.setState(143);
		    return;
		}
	    }
	    // During ride states, timer works as a grace period; for example, health 10 and amount 4
	    // leave 6 and set timer 500, while a lethal hit goes straight to 20.
	    if ((actor.state == 134 || actor.state == 135 || actor.state == 125 || actor.state == 126 || actor.state == 145) && actor.timer < 0) {
		actor.health -= amount;
		if (actor.health > 0)
		    actor.timer = 500;
		else {
		    actor.linked = null;
		    actor.setState(20);
		}
		Game.hudDirty = true;
		return;
	    }
	    // A moving kind 88 sprite hitting an actor that holds a kind -1 target is passed on to
	    // dispatchAction instead of dealing damage.
	    if (other != null && other.kind == 88 && other.vSpeed != 0 && actor.target != null && actor.target.kind == -1) {
		SpriteBehavior.dispatchAction(other, actor, 0, actor.posX, actor.posY, 0);
		return;
	    }
	    // Dying states 20 to 22 and a running timer block further hits.
	    if (actor.state >= 20 && actor.state <= 22 || actor.timer >= 0)
		return;
	    if (other != null)
		actor.reactToHit(other.posX, other.posY);
	    // reactToHit runs before this check, so knockback still applies while scripts run and bit
	    // 0x40000000 is set, but no health is lost.
	    if (Game.scriptsRunning > 0 && (actor.transform & 0x40000000) != 0)
		return;
	    actor.health -= amount;
	    if (actor.health > 0)
		actor.setState(5);
	    else {
		// On death, health is clamped at 0 and any held target is dropped the way state 113 throws
		// it, but without setting vSpeed.
		actor.health = 0;
		if (actor.target != null) {
		    actor.target.heading = actor.heading;
		    actor.target.counter = Game.sectorAt(actor.posX >> 8, actor.posY >> 8);
		    actor.target.resetSprite();
		    actor.target.setState(17);
		    actor.target.refresh();
		    actor.target.facing = Game.sectorAt(MainCanvas.fromFixed(actor.target.posX), MainCanvas.fromFixed(actor.target.posY));
		    actor.target = null;
		}
		actor.setState(20);
	    }
	    Game.hudDirty = true;
	}
    }

    /**
     * Returns whether movement is blocked and may move the actor by dx, dy; a non-null blocker
     * returns false with only terrain changed.
     */
    public static boolean CheckBlock(Actor actor, Sprite blocker, int mode, int dx, int dy) {
	boolean blocked = false;
	// terrain is taken first from the previous position; terrain 19 or 21 returns at once with no
	// movement.
	actor.terrain = Game.sectorAt(MainCanvas.fromFixed(actor.prevX), MainCanvas.fromFixed(actor.prevY));
	if (actor.terrain == 19 || actor.terrain == 21)
	    return false;
	if (blocker == null) {
	    int x1 = MainCanvas.fromFixed(actor.bounds[0]);
	    int y1 = MainCanvas.fromFixed(actor.bounds[1]);
	    int x2 = MainCanvas.fromFixed(actor.bounds[2]);
	    int y2 = MainCanvas.fromFixed(actor.bounds[3]);
	    int width = x2 - x1;
	    int height = y2 - y1;
	    // For example, x bounds 10 to 30 give width 20 and cx 20.
	    int cx = x1 + (width >> 1);
	    int cy = y1 + (height >> 1);
	    int sx = 0;
	    int sy = 0;
	    // probe the edge of the bounds in the heading direction
	    if (actor.heading == 180) {
		sx = x1;
		sy = cy;
	    } else if (actor.heading == 0) {
		sx = x2;
		sy = cy;
	    } else if (actor.heading == 270) {
		sx = cx;
		sy = cy;
	    } else if (actor.heading == 90) {
		sx = cx;
		sy = y2;
	    }
	    actor.terrain = Game.sectorAt(sx, sy);
	    // A sliding actor moves unless the probed terrain is 16; one riding a kind 55 parent not
	    // in state 102 moves only below 16 units of height; otherwise a right-angle heading moves
	    // and any other heading reverts to the previous position.
	    if (actor.state != 51 && !actor.isFixed()) {
		if (actor.sliding && actor.state != 112) {
		    if (actor.terrain != 16) {
			actor.posX += dx;
			actor.posY += dy;
		    }
		} else if (actor.parent != null && actor.parent.kind == 55 && actor.parent.state != 102) {
		    if (actor.posZ < MainCanvas.toFixed(16)) {
			actor.posX += dx;
			actor.posY += dy;
		    }
		} else if (actor.heading % 90 == 0) {
		    actor.posX += dx;
		    actor.posY += dy;
		} else {
		    actor.posX = actor.prevX;
		    actor.posY = actor.prevY;
		}
	    }
	    // Bounds are refreshed after the move, so the blocking tests see the new position.
	    actor.refresh();
	    actor.pathClear = true;
	    if (actor.state != 51 && !actor.isFixed()) {
		// Only walking actors that are not sliding and not on a kind 55 parent test for blocking;
		// kind 1 actors also update onGround here.
		if (!actor.sliding && (actor.parent == null || actor.parent.kind != 55)) {
		    if (actor.kind == 1)
			actor.onGround = actor.posZ == 0;
		    if (actor.heading == 270 || actor.heading == 90)
			blocked = actor.blockedAlongY(actor.heading);
		    else if (actor.heading == 180 || actor.heading == 0)
			blocked = actor.blockedAlongX(actor.heading);
		}
	    } else {
		// In state 51 or when fixed, the flip tests decide blocking instead of the blockedAlong
		// tests.
		if (actor.heading == 270 || actor.heading == 90)
		    blocked = actor.flipVertical(actor.heading);
		else if (actor.heading == 180 || actor.heading == 0)
		    blocked = actor.flipHorizontal(actor.heading);
		// pathClear was set to true just above, so this branch always applies dx and dy a second time.
		if (actor.pathClear) {
		    actor.posX += dx;
		    actor.posY += dy;
		}
	    }
	}
	return blocked;
    }
}
