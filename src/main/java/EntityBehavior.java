/**
 * Per-frame behaviour for an actor: UpdateAI steps its state machine, Notify reacts to events from
 * other sprites, CheckBlock applies a movement step and reports whether it was blocked.
 */
public final class EntityBehavior {

    /**
     * Only the actor that is Game.player runs the full state machine; any other actor just follows
     * its parent's height and returns, so no state-specific code below runs for it.
     */
    public static void UpdateAI(Actor actor) {
	actor.updated = true;
	if (Game.player != actor) {
	    // Parents of kind 3 are skipped here, so an actor standing on one keeps its own z instead
	    // of copying the parent's.
	    if (actor.parent != null && actor.parent.kind != 3)
		actor.z = actor.parent.z;
	    return;
	}
	// debug free movement
	if (Game.cheatMode && Game.debugMode && Game.player == actor) {
	    if (MathUtil.readInput() != -1)
		new StringBuffer().append(MathUtil.toGrid(actor.x)).append(",").append(MathUtil.toGrid(actor.y));
	    if (MathUtil.isBusyState(3))
		actor.x -= MathUtil.randomBelow(16);
	    else if (MathUtil.isBusyState(4))
		actor.x += MathUtil.randomBelow(16);
	    else if (MathUtil.isBusyState(1))
		actor.y -= MathUtil.randomBelow(16);
	    else if (MathUtil.isBusyState(2))
		actor.y += MathUtil.randomBelow(16);
	    else if (MathUtil.isBusyState(5))
		actor.health = actor.maxHealth;
	    // Facing is recomputed from the grid cell after the debug move, because the normal facing
	    // update at the end is skipped by the return.
	    actor.facing = Game.sectorAt(MathUtil.toGrid(actor.x), MathUtil.toGrid(actor.y));
	    return;
	}
	// The timer is advanced before the state switch, so states that test actor.timer see this
	// frame's value.
	SpriteBehavior.updateTimer(actor);
	// inSpecial is recomputed each frame from terrain; state 1 reads it to decide between
	// returning to 0 and moving on to 104.
	actor.inSpecial = actor.terrain == 19 || actor.terrain == 21 || actor.terrain == 20 || actor.terrain == 22;
	// A pending reset only applies while the actor is at z 0; the flag is cleared at the end of
	// every full update whether or not it was used.
	if (Actor.pendingReset && actor.z == 0)
	    actor.setState(0);
	Game.tickWorld();
	// The camera is ticked only in states 0 and 1, so it stays still during every other state.
	if (actor.state == 0 || actor.state == 1)
	    Game.tickCamera();
	switch (actor.state) {
	case 0:
	case 5:
	case 129:
	    // With no parent, these states always snap the actor to ground level.
	    if (actor.parent == null && actor.z != 0)
		actor.z = 0;
	    // In state 5 while holding a target, the rest of the idle handling (timer, input) is
	    // skipped for this frame.
	    if (actor.state == 5 && actor.target != null)
		break;
	    Actor.globalTimer -= MathUtil.tickDelta;
	    actor.speed = 0;
	    // Engagement is checked before any button press, so moving takes priority over interacting
	    // on the same frame.
	    if (actor.hasEngagement(0)) {
		actor.setState(1);
		break;
	    }
	    if (MathUtil.isPressed(5)) {
		Actor candidate = actor;
		boolean handled = false;
		if (candidate instanceof PlayerController)
		    handled = ((PlayerController) candidate).tryInteract();
		else {
		    boolean acted = false;
		    // The two masks select which sprite kinds findCandidate may return; clearing highMask
		    // when off the ground limits the search to the low mask only.
		    long highMask = -9223372035776839648L;
		    long lowMask = 0x400000000L;
		    if (candidate.z != 0)
			highMask = 0L;
		    Sprite sprite;
		    if ((sprite = candidate.findCandidate(highMask, lowMask)) != null)
			if (sprite.kind == 30) {
			    // This one combination leaves the press unhandled, so the code falls through to
			    // tryAcquireTarget instead of starting the interaction.
			    if (sprite.state == 161 && (Sprite.tempSprite = Game.findSprite(sprite.params[7])).kind == 67 && (Sprite.tempSprite.state == 102 || Sprite.tempSprite.state == 103))
				handled = false;
			    else {
				// The actor passes through state 136 before 138, so both state transitions run in
				// this order. partner is set only for the dispatch and cleared right after it.
				candidate.setState(136);
				candidate.partner = sprite;
				candidate.setState(138);
				SpriteBehavior.dispatchAction(candidate.partner, candidate, 0, 0, 0, 0);
				candidate.partner = null;
				acted = true;
				handled = acted;
			    }
			} else {
			    // Kind 5 only counts when in state 19, and kind -1 only when not in state 0;
			    // anything else goes to the pick-up branch below.
			    if ((sprite.kind != 5 || sprite.state == 19) && (sprite.kind != -1 || sprite.state != 0)) {
				if (sprite.kind == 98 && sprite.state == 0) {
				    candidate.setState(110);
				    candidate.target = sprite;
				    candidate.target.setState(16);
				    // 10752 is the height offset used for a carried target; the same offset is
				    // applied each frame further down while the target is held.
				    candidate.target.setSpawn(candidate.x, candidate.y, candidate.z + 10752, 5);
				    candidate.target.flags &= ~0x1000;
				    // Kind 98 targets also get counter 4999 and lose any partner link in both
				    // directions, so no stale pairing survives the pick-up.
				    candidate.target.counter = 4999;
				    if (candidate.target.partner != null) {
					candidate.target.partner.partner = null;
					candidate.target.partner = null;
				    }
				    acted = true;
				} else if (sprite.kind == 22) {
				    if (sprite.params[7] != -1) {
					Game.lastSprite = Game.newSprite(2);
					Game.configureSprite(Game.lastSprite, 3, 1, sprite.params[7]);
					Game.configureSprite(Game.lastSprite, 3, 2, 2);
					Game.setRule((byte) 6, sprite.params[6]);
					SpriteBehavior.dispatchAction(candidate, null, 26, 0, 0, 0);
					acted = true;
				    }
				} else if (sprite.kind == -1 && candidate.bounds[1] < sprite.bounds[3] && Game.itemRef != null && (sprite.attached == null || sprite.idleTime >= 3000)) {
				    sprite.setState(222);
				    acted = true;
				}
				handled = acted;
			    } else if (sprite.state != 17) {
				// An actor cannot pick up the sprite it is standing on.
				if (candidate.parent != sprite) {
				    candidate.setState(110);
				    candidate.target = sprite;
				    candidate.target.setState(16);
				    // The y offset of +1 matches the per-frame carry position set later, so the
				    // target stays drawn just in front of the actor.
				    candidate.target.setSpawn(candidate.x, candidate.y + 1, candidate.z + 10752, 5);
				    candidate.target.flags &= ~0x1000;
				    acted = true;
				}
				handled = acted;
			    } else
				handled = acted;
			}
		}
		// Any press that did not start an interaction falls back to acquiring a target.
		if (!handled)
		    actor.tryAcquireTarget();
	    } else if (MathUtil.isPressed(6)) {
		// Resetting also zeroes the shared global timer.
		Actor.resetAll();
		Actor.globalTimer = 0;
	    } else if (MathUtil.isPressed(16)) {
		if (Game.player == Game.mainPlayer)
		    actor.detach();
		// Kind 26 attachments with code 29 are kept, because they expire by their own counter in
		// the carry code after the switch.
		if (actor.attached != null && actor.attached.kind == 26 && actor.attached.code != 29) {
		    actor.attached.setState(-2);
		    actor.attached = null;
		}
		MathUtil.consume(16);
	    }
	    break;

	case 1:
	case 130: {
	    // State 1 goes back to state 1 only when the heading changed, which restarts the move in
	    // the new direction.
	    int oldHeading = actor.heading;
	    if (actor.hasEngagement(0)) {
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
	    // The overlay is opened only if none is showing, so the same overlay is not opened again
	    // each frame.
	    if (Game.overlayState == 0)
		Overlay.show(12);
	    break;

	case 51:
	    actor.speed = actor.baseSpeed;
	    if (actor.isReady()) {
		int substate;
		// When the actor is ready, substate 23 leads to 155, 18 leads to 108, and anything else to
		// 52.
		if ((substate = actor.getSubstate()) == 23)
		    actor.setState(155);
		else if (substate == 18)
		    actor.setState(108);
		else
		    actor.setState(52);
	    }
	    break;

	case 106:
	    if (!actor.dead) {
		// Each time this state runs, health drops by 5. Above 0 the actor is sent back to its home
		// point with a 500 timer; otherwise it moves to 142 with flag 8 set.
		actor.health -= 5;
		if (actor.health > 0) {
		    actor.timer = 500;
		    actor.x = actor.homeX;
		    actor.y = actor.homeY;
		    actor.setState(0);
		} else {
		    actor.partner = null;
		    actor.setState(142);
		    actor.flags |= 8;
		}
		Game.dirty = true;
	    }
	    break;

	case 108:
	    actor.setState(106);
	    break;

	case 111:
	    if (actor.hasEngagement(2))
		actor.setState(112);
	    else if (MathUtil.isPressed(5) && actor.target != null) {
		// The target kind is saved in counter, and the heading snaps to a multiple of 90 before
		// the throw state starts.
		actor.counter = actor.target.kind;
		actor.heading = SpriteBehavior.roundToNearest90(actor.heading);
		actor.setState(113);
		Game.playTimed(1, 1500);
	    } else if (MathUtil.isPressed(16)) {
		if (Game.player == Game.mainPlayer)
		    actor.detach();
		if (actor.attached != null && actor.attached.kind == 26 && actor.attached.code != 29) {
		    actor.attached.setState(-2);
		    actor.attached = null;
		}
		MathUtil.consume(16);
	    }
	    // Losing the target always ends the carry state at the end of the frame.
	    Game.gameRefresh = true;
	    if (actor.target == null)
		actor.setState(0);
	    break;

	case 112: {
	    int oldHeading = actor.heading;
	    if (actor.hasEngagement(2)) {
		if (oldHeading != actor.heading)
		    actor.setState(112);
	    } else
		actor.setState(111);
	    Game.gameRefresh = true;
	    if (actor.target == null)
		actor.setState(0);
	    break;
	}

	case 113:
	    if (actor.target != null) {
		Actor candidate1 = actor;
		// The target is released only once hitCount reaches 2. Kinds 5 and -1 use velocity 1024 at
		// the default speed; kind 98 also gets speed and baseSpeed 2560.
		if (actor.hitCount >= 2)
		    if (actor.target.kind == 5 || actor.target.kind == -1) {
			actor.target.heading = actor.heading;
			actor.target.counter = Game.sectorAt(actor.x >> 8, actor.y >> 8);
			actor.target.resetSprite();
			actor.target.setState(17);
			actor.target.velocity = 1024;
			actor.target.refresh();
			actor.target.facing = Game.sectorAt(MathUtil.toGrid(actor.target.x), MathUtil.toGrid(actor.target.y));
			actor.target = null;
		    } else if (actor.target.kind == 98) {
			actor.target.heading = actor.heading;
			actor.target.setState(17);
			actor.target.speed = 2560;
			actor.target.baseSpeed = actor.target.speed;
			actor.target.velocity = 1024;
			actor.target.facing = Game.sectorAt(MathUtil.toGrid(actor.target.x), MathUtil.toGrid(actor.target.y));
			actor.target = null;
		    }
	    }
	    break;

	case 120:
	    if (actor.partner != null) {
		if (actor.partner.state == 0 && MathUtil.isPressed(5))
		    Actor.timeLeft += 500;
		Actor.timeLeft -= MathUtil.tickDelta;
		actor.approach(Actor.timeLeft, 3000);
		if (Actor.timeLeft < 0) {
		    actor.setState(0);
		    actor.partner = null;
		    actor.finish();
		} else if (Actor.timeLeft > 3000) {
		    actor.setState(121);
		    if (actor.partner.params[6] == 1)
			actor.partner.setState(121);
		    else if (actor.partner.params[6] == 0)
			actor.partner.setState(102);
		    actor.partner = null;
		    actor.finish();
		}
	    }
	    break;

	case 125:
	case 126:
	case 127:
	case 128:
	    // Both sides of this test are the same, so state 126 goes to the 127/128 animation branch.
	    if (actor.state == 125 || actor.state == 125)
		actor.setAnim(125, 126, 3);
	    else
		actor.setAnim(127, 128, 3);
	    if (actor.partner != null && actor.partner.kind == 18) {
		// Lift falls as z approaches timeLimit. timeLimit is set from randomBelow and can be 0, in
		// which case this division throws.
		actor.velocity = 2048 * (Actor.timeLimit - actor.z + Sprite.randomRange(2048, 2000)) / Actor.timeLimit;
		actor.z += actor.velocity;
		actor.x += Sprite.randomRange(256, 1200) - 128;
	    }
	    break;

	case 134:
	case 135:
	    actor.lookAt(actor.partner.partner.x, actor.partner.partner.y);
	    actor.speed = 1280;
	    // counter grows from 5 toward 15 as the distances to the two ends even out. For example
	    // span 1000 and offset 0 give 15, offset 1000 gives 5. A span of 0 makes the division
	    // throw.
	    int offset = Math.abs(SpriteBehavior.approxDistance(actor.x - actor.partner.x, actor.y - actor.partner.y) - SpriteBehavior.approxDistance(actor.x - actor.partner.partner.x, actor.y - actor.partner.partner.y));
	    int span = SpriteBehavior.approxDistance(actor.partner.x - actor.partner.partner.x, actor.partner.y - actor.partner.partner.y);
	    actor.partner.counter = (span - offset) * 10 / span + 5;
	    // Reaching within twice the speed of the far end finishes the crossing and clears the
	    // 0x800 flag set when it began.
	    if (actor.isInRange(actor.partner.partner.x, actor.partner.partner.y, actor.speed << 1)) {
		actor.y += MathUtil.randomBelow(actor.partner.partner.params[6]);
		actor.z = MathUtil.randomBelow(actor.partner.partner.params[6] - 30);
		actor.facing = Game.sectorAt(MathUtil.toGrid(actor.partner.partner.bounds[0]), MathUtil.toGrid(actor.partner.partner.bounds[1]));
		actor.setMotion(actor.facing, 2, actor.facing);
		actor.partner.counter = 0;
		actor.flags &= ~0x800;
		Game.flushEvents();
	    } else if (MathUtil.isBusyState(5)) {
		actor.setState(135);
		actor.speed = 1536;
	    }
	    if (actor.state == 135) {
		Sprite.maskHigh = -9214362637502963712L;
		Sprite.maskLow = 0x3000000L;
		actor.runAction(actor.getActionCode());
	    }
	    break;

	case 143:
	    if (actor.partner != null && actor.partner.kind == 61)
		actor.partner.place(actor.x, actor.y, actor.z + 11776);
	    else {
		actor.partner = Game.spawnSprite(61, 6, actor.x, actor.y, actor.z + 11776);
		actor.partner.playSequence(50, -1);
	    }
	    break;

	case 144:
	    // ticks is clamped so the countdown never exceeds maxValue. A shot fires whenever
	    // (maxValue - ticks) % 5 equals 1, and the state ends after three shots.
	    if (actor.ticks > MathUtil.maxValue)
		actor.ticks = MathUtil.maxValue;
	    if ((MathUtil.maxValue - actor.ticks) % 5 == 1) {
		Sprite.maskHigh = -9214362638576705536L;
		Sprite.maskLow = 0x3000000L;
		actor.runAction(40);
		Sprite.maskHigh = -9214362638576705536L;
		Sprite.maskLow = 0x3000000L;
		Sprite nearest = SpriteBehavior.findNearestActor(45);
		Sprite.tempSprite = Game.spawnSprite(93, 6, actor.spawnX(4352), actor.spawnY(768), actor.z + 6656);
		if (actor.heading == 90 || actor.heading == 270)
		    Sprite.tempSprite.x += 1536;
		if (nearest == null)
		    Sprite.tempSprite.heading = actor.heading % 360;
		else {
		    Sprite.tempSprite.heading = MathUtil.toAngle(MathUtil.angleOf(nearest.x - actor.x, nearest.y - nearest.z - actor.y + actor.z));
		    // The actor's heading snaps to the nearest multiple of 45. For example a shot heading
		    // of 100 gives (122/45)*45 = 90.
		    actor.heading = (Sprite.tempSprite.heading + 22) / 45 * 45;
		    Actor releaser = actor;
		    actor.setDelay(actor.hitsLeft);
		}
		Sprite.tempSprite.heading %= 360;
		// pick the projectile frame from its direction
		if (Sprite.tempSprite.heading >= 79 && Sprite.tempSprite.heading <= 101)
		    Sprite.tempSprite.playSequence(47, -1);
		else if (Sprite.tempSprite.heading >= 169 && Sprite.tempSprite.heading <= 191)
		    Sprite.tempSprite.playSequence(43, -1);
		else if (Sprite.tempSprite.heading >= 259 && Sprite.tempSprite.heading <= 281)
		    Sprite.tempSprite.playSequence(47, -1);
		else if ((Sprite.tempSprite.heading + 11) / 90 == 0 || (Sprite.tempSprite.heading + 11) / 90 == 2)
		    Sprite.tempSprite.playSequence(43 + (Sprite.tempSprite.heading % 90 + 11) / 22, -1);
		else
		    Sprite.tempSprite.playSequence(43 + (90 - Sprite.tempSprite.heading % 90 + 11) / 22, -1);
		Sprite.tempSprite.counter = 1;
		Sprite.tempSprite.speed = 2048;
		if (Sprite.tempSprite.heading < 0 || Sprite.tempSprite.heading > 180)
		    Sprite.tempSprite.flags |= 2;
		if (Sprite.tempSprite.heading > 90 && Sprite.tempSprite.heading < 270)
		    Sprite.tempSprite.flags |= 1;
		// For a target at another height, a player within 2560 makes the shot drop straight down;
		// otherwise vertical velocity scales as height difference times speed divided by distance,
		// which is at least 2561 here.
		if (nearest != null && nearest.z - actor.z != 0) {
		    int dist;
		    if ((dist = SpriteBehavior.approxDistance(Game.player.x - nearest.x, Game.player.y - nearest.y)) <= 2560) {
			Sprite.tempSprite.velocity = Sprite.tempSprite.speed;
			Sprite.tempSprite.speed = 0;
			Sprite.tempSprite.heading = 270;
			Sprite.tempSprite.x = actor.x;
			Sprite.tempSprite.y = actor.y;
			Sprite.tempSprite.counter = 2;
		    } else {
			Sprite.tempSprite.velocity = (nearest.z - Game.player.z) * Sprite.tempSprite.speed / dist;
			Sprite.tempSprite.heading = MathUtil.toAngle(MathUtil.angleOf(nearest.x - Game.player.x, nearest.y - Game.player.y));
		    }
		    Sprite.tempSprite.baseSpeed = Sprite.tempSprite.velocity;
		}
		Sprite.tempSprite.baseSpeed = Sprite.tempSprite.velocity;
		Sprite.tempSprite.facing = Game.sectorAt(MathUtil.toGrid(actor.x), MathUtil.toGrid(actor.y));
		Sprite.tempSprite.facing = Game.sectorAt(MathUtil.toGrid(actor.x), MathUtil.toGrid(actor.y));
		actor.counter++;
	    }
	    if (actor.counter == 3) {
		actor.counter = 0;
		actor.setState(0);
	    }
	    break;

	case 145:
	    if (MathUtil.isBusyState(5)) {
		// Dismounting flips the actor when it is near the partner's params[10] limit in its travel
		// direction, so it faces away from the edge.
		if ((!actor.partner.mirrored && actor.partner.params[9] > 0 && actor.partner.params[10] - actor.partner.params[9] < 8192) || (actor.partner.mirrored && actor.partner.params[9] < 0 && actor.partner.params[10] + actor.partner.params[9] < 8192))
		    actor.flip();
		actor.setMotion(actor.facing, 8, actor.facing);
		actor.setDelay(15);
		actor.partner = null;
	    } else {
		if (MathUtil.isBusyState(3))
		    actor.partner.turn(180);
		else if (MathUtil.isBusyState(4))
		    actor.partner.turn(0);
		int rideY = actor.partner.bounds[1] + MathUtil.randomBelow(8);
		// The riding height is randomised within the partner's params[6] + 8 + params[3] and
		// measured relative to the partner's y.
		int rideZ = MathUtil.randomBelow(actor.partner.params[6] + 8 + actor.partner.params[3]) - actor.partner.y;
		actor.place(actor.partner.x, rideY, rideZ);
		if ((!actor.partner.mirrored && actor.heading != 180) || (actor.partner.mirrored && actor.heading != 0))
		    actor.flip();
	    }
	    break;

	case 150:
	case 151:
	    if (actor.isReady())
		actor.setState(152);
	    break;

	case 155:
	    Game.stopped = true;
	    Game.setRule((byte) 0, 0);
	    actor.speed = actor.baseSpeed;
	    // baseSpeed decays by 1/8 per frame, for example 1024 becomes 896, so the speed applied
	    // the next frame keeps falling.
	    actor.baseSpeed = actor.baseSpeed * 7 / 8;
	    actor.flags &= ~0x10;
	    // Subtracting -3072 moves the actor 3072 down in y each frame.
	    actor.y -= -3072;
	    if (actor.tryCollide(40))
		actor.setState(20);
	    break;

	case 200:
	case 201:
	    Sprite.maskHigh = -9214362637502963712L;
	    Sprite.maskLow = 0x3000000L;
	    actor.runAction(actor.getActionCode());
	    break;
	}
	if (actor.attached != null && actor.attached.kind == 26) {
	    Sprite carried;
	    if ((carried = actor.attached).code != 29) {
		// Held blocks ride 11776 + 5120 above the actor and are dropped at once unless
		// Game.keepBlock is set; code 29 items sit 5120 behind and expire when their counter runs
		// out.
		actor.attached.place(actor.x, actor.y, actor.z + 11776 + 5120);
		if (!Game.keepBlock) {
		    actor.attached.setState(-2);
		    actor.attached = null;
		}
	    } else {
		actor.attached.place(actor.x, actor.y - 5120, actor.z);
		actor.attached.counter -= MathUtil.tickDelta;
		if (actor.attached.counter <= 0) {
		    actor.attached.setState(-2);
		    actor.attached = null;
		}
	    }
	}
	if (actor.parent != null && actor.parent.kind != 3)
	    actor.z = actor.parent.z;
	// While a target is held outside states 110 and 113, it copies the actor's mirror flag and
	// heading and sits at the carry offset.
	if (actor.target != null && actor.state != 110 && actor.state != 113) {
	    actor.target.flags &= ~0x1;
	    actor.target.flags |= actor.flags & 0x1;
	    actor.target.heading = actor.heading;
	    actor.target.x = actor.x;
	    actor.target.y = actor.y + 1;
	    actor.target.z = actor.z + 10752;
	    actor.returnToBase();
	}
	actor.postUpdate();
	// The one-frame flags and the queued action are cleared here, after the switch has read them,
	// so Notify events act only on the next update.
	Actor.pendingReset = false;
	Actor.pendingRefresh = false;
	actor.clearQueue();
	actor.queuedAction = -1;
	actor.sliding = false;
	byte sector;
	// States 50 to 52 keep their facing; otherwise facing comes from the cell, and only if it is
	// between 0 and 15.
	if (actor.state != 51 && actor.state != 50 && actor.state != 52 && (sector = Game.sectorAt(MathUtil.toGrid(actor.x), MathUtil.toGrid(actor.y))) >= 0 && sector <= 15)
	    actor.facing = sector;
    }

    public static void Notify(Actor actor, Sprite other, int event, int eventX, int eventY, int amount) {
	// Event 4 is contact with another sprite; a null sprite ignores the event.
	if (event == 4) {
	    if (other == null)
		return;
	    switch (other.kind) {
	    case 3:
		if (actor.state == 1) {
		    actor.setMotion(actor.facing, 0, actor.facing);
		    return;
		}
		if (actor.state == 51 && actor.velocity < 0) {
		    actor.attachTo(other);
		    actor.z = other.getDelay();
		    actor.parent = other;
		    actor.setState(0);
		    return;
		}
		break;

	    case 12:
		// lureAllowed lets only one lure trigger until it is set again.
		if (other.params[6] == 2 && Actor.lureAllowed && (other.state == 0 || other.state == 123)) {
		    other.setState(124);
		    if (other.partner != null && (other.partner.state == 0 || other.partner.state == 123))
			other.partner.setState(124);
		    Actor.lureAllowed = false;
		    return;
		}
		break;

	    case 55:
		if (actor.state != 1 && actor.state != 104)
		    break;
		if (actor.z == 0 && other.z == 0) {
		    actor.z = other.z;
		    actor.parent = other;
		    actor.x = eventX;
		    actor.y = eventY;
		    actor.setState(0);
		    return;
		}
		// Boarding a raised kind 55 platform needs the sliding flag from event 106, which is
		// cleared at the end of every update.
		if (actor.z == 0 && other.z == MathUtil.randomBelow(other.params[8] << 4) && actor.sliding) {
		    actor.z = other.z;
		    actor.y += actor.z;
		    actor.parent = other;
		    actor.setState(0);
		}
		return;

	    case 61:
		Sprite pickup;
		if ((pickup = other).code == 66) {
		    actor.setState(143);
		    return;
		}
		break;
	    }
	    return;
	}
	if (event == 26) {
	    if ((actor.flags & 0x40000000) == 0)
		actor.setState(0);
	} else if (event == 28)
	    actor.setState(0);
	else if (event == 5) {
	    if (actor.state == 141)
		actor.setState(1);
	    // Event 5 reads other.kind without a null check, so callers must pass a sprite.
	    if (other.kind == 3) {
		actor.setMotion(actor.facing, 1, 2);
		actor.parent = null;
		return;
	    }
	    if (other.kind == 55) {
		if (other.z != 0) {
		    actor.terrain = Game.sectorAt(MathUtil.toGrid(actor.x), MathUtil.toGrid(actor.y));
		    if (actor.terrain == other.facing) {
			if (actor.z != 0)
			    actor.setMotion(actor.facing, 1, actor.facing);
		    } else {
			actor.y -= actor.z;
			actor.facing += MathUtil.toGrid(actor.z) / 16;
			actor.z = 0;
		    }
		} else
		    actor.z = 0;
		actor.parent = null;
		return;
	    }
	} else if (event == 107) {
	    int depthDiff;
	    // lastHit stops the same sprite from catching the actor again straight after it lets go.
	    if (actor.state != 145 && actor.lastHit != other && Math.abs(depthDiff = MathUtil.toGrid(actor.z) - other.params[6]) < 16) {
		actor.setState(145);
		int lift = MathUtil.randomBelow(other.params[6] + 8);
		actor.place(other.x, other.y + lift, lift);
		actor.lastHit = other;
		actor.partner = other;
		actor.partner.faceAngle(actor.heading);
	    }
	} else if (event == 100) {
	    if (other.kind == 18) {
		actor.partner = other;
		// timeLimit is set before state 125 starts, because that state divides by it.
		Actor.timeLimit = MathUtil.randomBelow(amount << 4);
		Actor.timeLimit += MathUtil.randomBelow(4);
		actor.setState(0);
		actor.setState(125);
		actor.facing = Game.sectorAt(MathUtil.toGrid(actor.prevX), MathUtil.toGrid(actor.prevY));
	    }
	} else if (event == 101) {
	    if (other.kind == 18) {
		actor.terrain = Game.sectorAt(MathUtil.toGrid(other.x), MathUtil.toGrid(other.y));
		actor.setMotion(actor.terrain, 2, actor.terrain);
		actor.partner = null;
	    }
	} else if (event == 103) {
	    int depthDiff;
	    if (actor.state != 134 && actor.state != 135 && Math.abs(depthDiff = MathUtil.toGrid(actor.z) - other.params[6] + 30) < 16) {
		actor.setState(134);
		actor.place(other.x, other.y, 0);
		actor.partner = other;
		actor.flags |= 0x800;
	    }
	} else if (event == 104) {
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
	    // Damage is ignored during these states, and for any actor that is not the player.
	    if (actor.state == 51 || actor.state == 150 || actor.state == 151 || actor.state == 152 || actor.state == 108 || actor.state == 106 || Game.player != actor)
		return;
	    if (other != null && other.kind == 61 && other.sequenceRef == Game.patternIds[6]) {
		Sprite pickup = other;
		if (other.code == 66) {
		    actor.setState(143);
		    return;
		}
	    }
	    // While riding or being carried, the negative timer lets the hit land; it then sets 500
	    // frames of invulnerability.
	    if ((actor.state == 134 || actor.state == 135 || actor.state == 125 || actor.state == 126 || actor.state == 145) && actor.timer < 0) {
		actor.health -= amount;
		if (actor.health > 0)
		    actor.timer = 500;
		else {
		    actor.partner = null;
		    actor.setState(20);
		}
		Game.dirty = true;
		return;
	    }
	    if (other.kind == 88 && other.velocity != 0 && actor.target != null && actor.target.kind == -1) {
		SpriteBehavior.dispatchAction(other, actor, 0, actor.x, actor.y, 0);
		return;
	    }
	    // States 20 to 22 and a running timer make the actor invulnerable.
	    if (actor.state >= 20 && actor.state <= 22 || actor.timer >= 0)
		return;
	    actor.faceToward(other.x, other.y);
	    if (Game.timerX > 0 && (actor.flags & 0x40000000) != 0)
		return;
	    actor.health -= amount;
	    if (actor.health > 0)
		actor.setState(5);
	    else {
		actor.health = 0;
		if (actor.target != null) {
		    actor.target.heading = actor.heading;
		    // On death the held target is dropped in the same way as a throw release, but without
		    // velocity.
		    actor.target.counter = Game.sectorAt(actor.x >> 8, actor.y >> 8);
		    actor.target.resetSprite();
		    actor.target.setState(17);
		    actor.target.refresh();
		    actor.target.facing = Game.sectorAt(MathUtil.toGrid(actor.target.x), MathUtil.toGrid(actor.target.y));
		    actor.target = null;
		}
		actor.setState(20);
	    }
	    Game.dirty = true;
	}
    }

    /**
     * CheckBlock does nothing when blocker is non-null and returns false.
     */
    public static boolean CheckBlock(Actor actor, Sprite blocker, int mode, int dx, int dy) {
	boolean blocked = false;
	actor.terrain = Game.sectorAt(MathUtil.toGrid(actor.prevX), MathUtil.toGrid(actor.prevY));
	// On terrain 19 or 21 the actor is never blocked.
	if (actor.terrain == 19 || actor.terrain == 21)
	    return false;
	if (blocker == null) {
	    int x1 = MathUtil.toGrid(actor.bounds[0]);
	    int y1 = MathUtil.toGrid(actor.bounds[1]);
	    int x2 = MathUtil.toGrid(actor.bounds[2]);
	    int y2 = MathUtil.toGrid(actor.bounds[3]);
	    int width = x2 - x1;
	    int height = y2 - y1;
	    // Centre point using half extents; for example x1 2 and x2 7 give cx 4.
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
		// Heading 270 probes the centre row instead of the top edge y1.
		sx = cx;
		sy = cy;
	    } else if (actor.heading == 90) {
		sx = cx;
		sy = y2;
	    }
	    actor.terrain = Game.sectorAt(sx, sy);
	    if (actor.state != 51 && !actor.isFixed()) {
		if (actor.sliding && actor.state != 112) {
		    if (actor.terrain != 16) {
			actor.x += dx;
			actor.y += dy;
		    }
		} else if (actor.parent != null && actor.parent.kind == 55 && actor.parent.state != 102) {
		    if (actor.z < MathUtil.randomBelow(16)) {
			actor.x += dx;
			actor.y += dy;
		    }
		} else if (actor.heading % 90 == 0) {
		    actor.x += dx;
		    actor.y += dy;
		} else {
		    actor.x = actor.prevX;
		    actor.y = actor.prevY;
		}
	    }
	    actor.refresh();
	    actor.moved = true;
	    if (actor.state != 51 && !actor.isFixed()) {
		if (!actor.sliding && (actor.parent == null || actor.parent.kind != 55)) {
		    if (actor.kind == 1)
			actor.onGround = actor.z != 0;
		    if (actor.heading == 270 || actor.heading == 90)
			blocked = actor.canMoveZ(actor.heading);
		    else if (actor.heading == 180 || actor.heading == 0)
			blocked = actor.canMoveX(actor.heading);
		}
	    } else {
		if (actor.heading == 270 || actor.heading == 90)
		    blocked = actor.canMoveAngle(actor.heading);
		else if (actor.heading == 180 || actor.heading == 0)
		    blocked = actor.canMoveY(actor.heading);
		// moved was set to true just above, so this branch always applies dx and dy a second time.
		if (actor.moved) {
		    actor.x += dx;
		    actor.y += dy;
		}
	    }
	}
	return blocked;
    }
}
