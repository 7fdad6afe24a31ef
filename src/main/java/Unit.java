/*
 * Runs the per-frame behavior, hit handling, notifications and health bar for several enemy kinds.
 * Each kind is a state machine chosen first by kind and then by state. update is the frame step:
 * it updates the timer through SpriteBehavior, runs the branch for kind -1, 13, 16, 53, 62 or 63,
 * then lowers timer by the frame time. onEvent takes incoming actions; action 0 subtracts damage
 * from health and may move the unit to a hit state or to death (state 20). handleMessage reacts to
 * commands 18, 10 and 3, where command 3 resets a unit and picks its animation. These paths share
 * counter, params, timer and the attached and linked companions, so a value written in one is read
 * by the others.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {

    /**
     * Lowered by onEvent action 0. A hit that leaves it at 0 or below sends the unit to state 20.
     * The health bar draws it as a fraction of maxHealth.
     */
    int health;
    /**
     * Kind 63 reads it for its phase thresholds (40 and 70 percent). draw skips the bar when it is
     * 0, which keeps the bar width division from dividing by zero.
     */
    int maxHealth;
    /**
     * Returned by getAttackDamage and passed to countDown by the contact-damage states.
     */
    int attackDamage;
    
    /**
     * Set in state 220 from canSee(player). It is cleared by releaseEngagement and by command 3.
     * When it is false, the player is null and the state is 2, tryAcquireTarget falls back to the
     * nearest enemy.
     */
    private boolean engaged;
    private long lastTick = -1L;
    
    /**
     * Lowered by the frame time at the end of every update and set to 400 after a surviving hit.
     * While it is 0 or more, onEvent ignores hits for most kinds. Kind 16 ignores them only while
     * it is above 100, and kind 53 never ignores them.
     */
    public int timer;
    /**
     * Cleared by release.
     */
    public Sprite target;
    /**
     * Chosen at random in boss states 100 and 106. Mode 0 fires a shot from in front of the boss.
     * Mode 1 drops a projectile onto the nearest enemy.
     */
    private int attackMode;

    /** Runs one frame of AI/physics logic depending on the sprite type and current state. */
    public void update() {
        updated=true;
        SpriteBehavior.updateTimer(this);
        // The label lets kind 63 states leave the whole kind switch at once, so only states that
        // use a plain break reach the shared tail after its state switch. The timer decrement
        // after the switch still runs on every path.
        typeSwitch:
        switch(kind) {
        case -1:
            // Thrown (state 17), it flies on and falls; once down it rests again (state 0).
            if(state == 17 && advanceAlong(false, -512))
                setState(0);
            break;

        // Kind 13 hovers over the player, dives, and then recovers or flies home. counter is
        // lowered by the frame time after the state switch, so states 5 and 143 use it as a
        // countdown.
        case 13:
            switch(state) {

            case 0:
                // The returned box is not used here. Elsewhere Sprite.rect is read right after
                // getHitBox, and the call still comes ahead of wasPressed.
                getHitBox();
                if(wasPressed())
                    setState(141);
                break;

            case 4:
            {
                // dist is an approximate horizontal distance. The numerator is the gap to the dive
                // level of 2048 above targetZ and is negative while above it. Example: targetZ
                // 2048, posZ 14336, nextRandom(3) returning 512 and dist 8192 give
                // (2048-14336+2048)*512/8192 = -640 per frame. Math.max keeps dist from being 0.
                int dist = SpriteBehavior.approxDistance(targetX - posX, targetY - posY);
                vSpeed = ((2048 - posZ + targetZ) * nextRandom(3)) / Math.max(dist, 1);
                posZ += vSpeed;
                // The sprite hands off to countDown only while it is still above 2048 and already
                // falling. Otherwise it is pinned at 2048 above the target and moves to the
                // recovery state 143.
                if(posZ > 2048 && vSpeed < 0)
                {
                    // The mask is set to this value before most countDown calls in this class.
                    stateMaskA = 536870914L;
                    countDown(getAttackDamage());
                    break;
                }
                posZ = 2048 + targetZ;
                setState(143);
                // Speed 512 loses 32 per frame in state 143, so the glide lasts 16 frames.
                // counter, taken from nextRandom(2), must drop below 0 before state 143 decides
                // what comes next.
                speed = 512;
                counter = nextRandom(2);
                break;
            }

            case 5:
                // While the countdown is still positive, state 143 is queued as the next action.
                if(counter > 0)
                    nextAction = 143;
                break;

            case 15:
            {
                // The home target is copied into locals. dx is the horizontal distance in pixels
                // (the approximate distance shifted right by 8), not an x difference. dz is the
                // height gap in pixels.
                int tx = targetX, ty = targetY, tz = targetZ;
                aimAt(tx, ty);
                int dist = SpriteBehavior.approxDistance(tx - posX, ty - posY);
                int dx = dist >> 8;
                int dz = (tz - posZ) >> 8;
                boolean arrived = false;
                if(dx != 0 || dz != 0)
                {
                    // The angle of the (distance, height) vector splits the step into a horizontal
                    // speed through cos and a vertical speed through sin. The >> 8 rescales each
                    // product.
                    int angle = MainCanvas.toDegrees(MainCanvas.angleOf(dx, dz));
                    int speedStep2 = nextRandom(3);
                    if(speedStep2 != 0)
                    {
                        speed = ((speedStep2 * Game.cos(angle)) >> 8);
                        vSpeed = ((speedStep2 * Game.sin(angle)) >> 8);
                    }
                    posZ += vSpeed;
                    // It snaps home when the x gap is smaller than one step or it has sunk to or
                    // below the target height. Only the x gap is compared with speed.
                    if(Math.abs(tx - posX) < speed || posZ <= tz)
                    {
                        posX = tx;
                        posY = ty;
                        posZ = tz;
                        arrived = true;
                    }
                }
                if(arrived)
                {
                    setState(0);
                }
                break;
            }

            case 141: 
                // The target follows the player's x while keeping its own y. Rising at 768 per
                // frame from the player's height takes 19 frames to pass 14336. On the 20th frame
                // it is clamped to exactly 14336 above the player and starts hovering.
                setTarget(Game.player.posX, posY);
                if(posZ < 14336 + Game.player.posZ)
                {
                    vSpeed = 768;
                    posZ += vSpeed;
                } else
                {
                    posZ = 14336 + Game.player.posZ;
                    vSpeed = 0;
                    setState(142);
                }
                break;

            case 142:
            {
                // If the player leaves the area from getHitBox, the sprite stops hovering and
                // flies home.
                if(!Sprite.hitTest(Game.player.posX, Game.player.posY, getHitBox()))
                {
                    returnToBase();
                    break;
                }
                Sprite player = Game.player;
                int speedStep = nextRandom(3);
                // It holds 12288 of horizontal distance from the player. It backs off with
                // negative speed when closer and closes in when farther. It stops when within one
                // step of that distance. Example: |dx| 10000 and step 512 give a gap of 2288, so
                // speed is -512 and result is 0. |dx| 12000 gives a gap of 288, so speed is 0 and
                // result is 2.
                int hoverOffset = 12288;
                int dx = player.posX - posX;
                boolean tooClose = Math.abs(dx) < hoverOffset;
                setTarget(player.posX, posY);
                int result;
                if(Math.abs(Math.abs(dx) - hoverOffset) >= speedStep)
                {
                    speed = tooClose ? -speedStep : speedStep;
                    result = tooClose ? 0 : 1;
                } else
                {
                    speed = 0;
                    result = 2;
                }
                // The dive starts only once age reaches nextRandom(2) and the sprite is not still
                // closing in (result 1). It aims 2048 above the player's current position and
                // enters the dive state 4.
                if(age >= nextRandom(2) && result != 1)
                {
                    targetX = Game.player.posX;
                    targetY = Game.player.posY;
                    targetZ = Game.player.posZ + 2048;
                    aimAt(targetX, targetY);
                    setState(4);
                }
                break;
            }

            case 143:
                // Speed falls by 32 per frame and stops at 0.
                speed -= 32;
                if(speed < 0)
                {
                    speed = 0;
                }
                // After the countdown runs out it rests in state 0 if isReady allows, otherwise it
                // flies home.
                if(counter < 0)
                {
                    getHitBox();
                    if(isReady())
                    {
                        setState(0);
                        break;
                    }
                    returnToBase();
                }
                break;

            case 145:
                // Command 3 enters this state directly when params[11] is 1. Each frame it
                // releases and applies contact damage with bit 2 added to the mask.
                release();
                stateMaskA |= 2L;
                countDown(getAttackDamage());
                break;
            }
            counter -= MainCanvas.frameTime;
            break;

        case 16:
            // The companion is looked up once, by the id in params[11]. It is then kept in state
            // 126 and made to follow this sprite at the end of each frame.
            if(attached == null && params[11] != -1)
            {
                // params[11] holds the companion's id, and -1 means none. The lookup result is
                // used without a null check. Flag 0x800 set here is cleared again when the
                // companion is set loose on death.
                attached = Game.findById(params[11]);
                attached.transform |= 0x800;
                attached.setState(126);
            }
            // While the boss is in states 20 to 22, this sprite goes dormant and skips both its
            // state logic and the companion update.
            if(Game.boss != null && Game.boss.state >= 20 && Game.boss.state <= 22)
            {
                setDormant(true);
                break;
            }
            switch(state) {

            case 0:
                getHitBox();
                // In state 0 the sprite waits until it is ready or flag 0x80000000 is set. Variant
                // 5 of params[10] then goes to its own patrol (220).
                if(!isReady() && (transform & 0x80000000) == 0)
                    break;
                if(params[10] == 5)
                {
                    setState(220);
                    break;
                }
                setState(1);
                break;

            case 1:
                // It walks at 256 and tries to lock on. Failing that, it faces the player, and
                // once its own position falls outside its getHitBox area it heads for home
                // (params[2], params[3]) in state 2.
                speed = 256;
                if(!tryAcquireTarget())
                {
                    aimAt(Game.player.posX, Game.player.posY);
                    if(!Sprite.hitTest(posX, posY, getHitBox()))
                    {
                        setState(2);
                        targetX = MainCanvas.toFixed(params[2]);
                        targetY = MainCanvas.toFixed(params[3]);
                    }
                }
                break;

            case 2:
                if(!tryAcquireTarget())
                {
                    // When it is more than one pixel from home, it steps by nextRandom(3) and
                    // snaps onto home once within a step plus one unit. Within 1536 of home, its
                    // next state comes from nextRandom(4).
                    int tx = targetX, ty = targetY;
                    aimAt(tx, ty);
                    if(SpriteBehavior.approxDistance(tx - posX, ty - posY) >> 8 != 0)
                    {
                        speed = nextRandom(3);
                        if(canReach(tx, ty, speed + MainCanvas.toFixed(1)))
                        {
                            posX = tx;
                            posY = ty;
                        }
                    }
                    if(canReach(targetX, targetY, 1536))
                        setState(nextRandom(4));
                }
                break;

            case 4:
                // frameIndex 0 or below, or a countDown that returns false, releases the hold.
                // counter counts finished animations; after the first one it is reset to 0 and the
                // unit moves to state 18, otherwise state 4 is set again.
                stateMaskA = 536870914L;
                if(frameIndex <= 0 || !countDown(getAttackDamage()))
                    release();
                if(kind == 16)
                {
                    if(isDone())
                        counter++;
                    if(counter >= 1)
                    {
                        counter = 0;
                        setState(18);
                        break;
                    }
                    setState(4);
                }
                break;

            case 5:
                // After the hit animation ends with nothing queued, it queues state 18 when
                // randomRange(0, 7) is below 1, otherwise a new attack in state 4.
                if(isDone() && nextAction == -1)
                {
                    if(MainCanvas.randomRange(0, 7) < 1)
                    {
                        nextAction = 18;
                        break;
                    }
                    nextAction = 4;
                }
                break;

            case 18:
                // It stands still. When nothing is queued, it picks state 202 when randomRange(0,
                // 3) is below 1, otherwise patrol state 1.
                if(speed != 0)
                    speed = 0;
                if(nextAction == -1)
                {
                    if(MainCanvas.randomRange(0, 3) < 1)
                    {
                        nextAction = 202;
                        break;
                    }
                    nextAction = 1;
                }
                break;

            case 201: 
                stateMaskA = 536870914L;
                countDown(getAttackDamage());
                break;

            case 202: 
                // State 202 only turns to face the nearest enemy.
                aimAt(Game.nearestEnemy.posX, Game.nearestEnemy.posY);
                break;

            case 204: 
                advanceAlong(false, -512);
                break;

            case 214: 
                // It moves at baseSpeed. When advanceAlong returns true it goes to state 215,
                // otherwise it applies contact damage this frame. This state sets no mask before
                // countDown.
                speed = baseSpeed;
                if(advanceAlong(false, -512))
                {
                    setState(215);
                    break;
                }
                countDown(getAttackDamage());
                break;

            case 217: 
                // It faces the player and starts attack 2. It falls back to the patrol state 220
                // as soon as isReady is false, and otherwise deals damage this frame.
                aimAt(Game.player.posX, Game.player.posY);
                startAttack(2);
                if(!isReady())
                {
                    setState(220);
                    break;
                }
                stateMaskA = 536870914L;
                countDown(getAttackDamage());
                break;

            case 220:
              // It patrols at 256. Seeing the player while ready starts attack state 217. When its
              // own position is outside the area, it aims at a random point inside Sprite.rect as
              // filled by getHitBox.
              speed = 256;
              getHitBox();
              engaged = canSee(Game.player);
              if(engaged && isReady()) {
                aimAt(Game.player.posX,
                      Game.player.posY);
                setState(217);
              } else if(!Sprite.hitTest(posX, posY, getHitBox()))
                aimAt(MainCanvas.randomRange(Sprite.rect[0], Sprite.rect[2]),
                      MainCanvas.randomRange(Sprite.rect[1], Sprite.rect[3]));
              break;
            }
            // Only a companion still in state 126 is carried along, so one set loose on death
            // (state 123) moves on its own.
            if(attached != null && attached.state == 126)
                attached.setPosition(posX, posY, posZ);
            break;

        case 53:
            switch(state) {

            case 0:
                getHitBox();
                // In perspective mode the press sends it walking to a firing spot in state 2;
                // otherwise it fires at once in state 4, facing the player.
                if(wasPressed())
                {
                    if(Game.perspectiveMode)
                    {
                        setState(2);
                    } else
                    {
                        setState(4);
                        aimAt(Game.player.posX, Game.player.posY);
                    }
                }
                break;

            case 2:
                // Positions below 40960 go to 24064 and the rest to 38656. Once within 1536 it
                // faces x 40960 and plays animation 14 + params[10] / 15, for example 16 when
                // params[10] is 30.
                if(posX < 40960)
                    moveTo(24064, posY, 0);
                else
                    moveTo(38656, posY, 0);
                aimAt(targetX, targetY);
                if(canReach(targetX, targetY, 1536))
                {
                    setState(4);
                    aimAt(40960, posY);
                    play(14 + params[10] / 15, -1);
                }
                break;

            case 4:
                if(Game.perspectiveMode)
                    break;
                // If frameCounter has gone back below lastCheck, the baseline is reset so the
                // difference below never goes negative.
                if(MainCanvas.frameCounter < lastCheck)
                    lastCheck = MainCanvas.frameCounter;
                // A shot goes out on one frame in every ten: the frame where the difference from
                // lastCheck leaves remainder 1.
                if((MainCanvas.frameCounter - lastCheck) % 10 == 1)
                {
                    stateMaskA = 536870914L;
                    stateMaskB = 0L;
                    countDown(10);
                    // Both masks are written again after countDown(10), leaving them at these
                    // values for the rest of the frame.
                    stateMaskA = 536870914L;
                    stateMaskB = 0L;
                    // Variant 100 re-aims before every shot, the others before every third one.
                    if(params[10] == 100 || counter % 3 == 0)
                        aimAt(Game.player.posX, Game.player.posY);
                    // The projectile spawns 768 ahead of the sprite and 5120 above it.
                    temp = Game.spawnSprite(93, 6, offsetX(768), offsetY(768), posZ + 5120);
                    if(params[10] == 100)
                    {
                        // Variant 100 sweeps from 45 or 225 degrees, depending on which half the
                        // current heading is in, by adding counter. Example: heading 100 with
                        // counter 30 gives 75.
                        heading = (heading > 180 ? 225 : 45) + counter;
                        temp.heading = heading % 360;
                    } else
                    {
                        // The target y is the player's y minus its height.
                        temp.heading = MainCanvas.toDegrees(MainCanvas.angleOf(Game.player.posX - temp.posX, Game.player.posY - Game.player.posZ - temp.posY));
                    }
                    temp.heading %= 360;
                    temp.counter = 0;
                    // Rounding the angle within its quadrant to steps of 22 degrees picks one of
                    // the direction frames from 43. Quadrants 0 and 2 count from the start of the
                    // quadrant, 1 and 3 from its end. Example: heading 30 gives (30+11)/22 = 1, so
                    // frame 44. Heading 100 gives (80+11)/22 = 4, so frame 47.
                    if(temp.heading / 90 == 0 || temp.heading / 90 == 2)
                        temp.play(43 + ((temp.heading % 90 + 11) / 22), -1);
                    else
                        temp.play(43 + ((90 - (temp.heading % 90) + 11) / 22), -1);
                    temp.speed = 2048;
                    // Bit 2 marks headings past 180 or negative, and bit 1 marks those strictly
                    // between 90 and 270.
                    if(temp.heading < 0 || temp.heading > 180)
                        temp.transform |= 2;
                    if(temp.heading > 90 && temp.heading < 270)
                        temp.transform |= 1;
                    if(Game.player.posZ > 0)
                    {
                        int dist = SpriteBehavior.approxDistance(temp.posX - Game.player.posX, temp.posY - Game.player.posY);
                        if(dist != 0)
                        {
                            // The vertical speed is scaled so the shot drops the player's height
                            // over the ground distance. Player Z 4096, speed 2048 and distance
                            // 8192 give a velocity of 1024. The dist check avoids dividing by zero
                            // when the shot spawns right above the player.
                            temp.vSpeed = (Game.player.posZ * temp.speed) / dist;
                            temp.baseSpeed = temp.vSpeed;
                            // The heading is recomputed toward the player's ground position, since
                            // vSpeed now covers the height.
                            temp.heading = MainCanvas.toDegrees(MainCanvas.angleOf(Game.player.posX - temp.posX, Game.player.posY - temp.posY));
                        }
                    }
                    // The tint comes from the sector at the shooter's pixel position.
                    temp.tint = Game.sectorAt(MainCanvas.fromFixed(posX), MainCanvas.fromFixed(posY));
                    // Variant 100 adds 30 to counter while frameIndex / 3 is 0 and subtracts 30
                    // otherwise. The other variants count shots one by one.
                    if(params[10] == 100)
                        counter += (frameIndex / 3 == 0 ? 1 : -1) * 30;
                    else
                        counter++;
                    if(params[10] == 100)
                    {
                        if(age >= 2000)
                        {
                            counter = 0;
                            setState(101);
                        }
                    } else
                    {
                        // Every third shot pauses in state 12. At the ninth shot both checks
                        // match, and state 101 is set last, so it wins.
                        if(counter % 3 == 0)
                            setState(12);
                        if(counter >= 9)
                        {
                            counter = 0;
                            setState(101);
                        }
                    }
                }
                break;

            case 12:
                getHitBox();
                if(wasPressed())
                {
                    // Resuming needs age of at least 1500 in perspective mode and 3000 otherwise.
                    if(Game.perspectiveMode && age >= 1500)
                    {
                        setState(4);
                        play(14 + params[10] / 15, -1);
                    } else
                    if(!Game.perspectiveMode && age >= 3000)
                    {
                        setState(4);
                        aimAt(Game.player.posX, Game.player.posY);
                    }
                }
                break;
            }
            break;

        case 62:
            // Types 4 to 7 follow a route. vSpeed is set again every frame: gravity minus 256 for
            // type 6, gravity plus 48 for the others.
            if(params[11] == 4 || params[11] == 7 || params[11] == 5 || params[11] == 6)
            {
                if(params[11] == 6)
                {
                    vSpeed = Racer.gravity - 256;
                } else
                {
                    vSpeed = Racer.gravity + 48;
                }
                switch(state) {

                case 0:
                    getHitBox();
                    // The route starts once the hit box overlaps the view. Game.routes[params[10]]
                    // is a flat list of x, z pairs, and counter indexes the next unread value. The
                    // first pair is the start position and the second the first waypoint. Type 6
                    // starts at the base's y, the others 14080 below it.
                    if(Sprite.rectsOverlap(Sprite.rect, Game.viewRect))
                    {
                        setState(108);
                        counter = 0;
                        counters[0] = 0;
                        int map[] = Game.routes[params[10]];
                        posX = MainCanvas.toFixed(map[counter++]);
                        posZ = MainCanvas.toFixed(map[counter++]);
                        if(params[11] == 6)
                        {
                            posY = Game.base.posY;
                        } else
                        {
                            posY = Game.base.posY - 14080;
                        }
                        speed = 2048;
                        targetX = MainCanvas.toFixed(map[counter++]);
                        targetZ = MainCanvas.toFixed(map[counter++]);
                        steerTo(targetX, targetZ);
                    }
                    break;

                case 108:
                    // A waypoint is reached within one step plus one unit. It is removed (-2) when
                    // the route is used up, otherwise it pauses in state 109.
                    if(SpriteBehavior.approxDistance(posX - targetX, posZ - targetZ) <= speed + MainCanvas.toFixed(1))
                    {
                        if(counter >= Game.routes[params[10]].length)
                        {
                            setState(-2);
                        } else
                        {
                            setState(109);
                        }
                    }
                    break;

                case 109:
                    // During the pause it targets the base's x and z.
                    targetX = Game.base.posX;
                    targetZ = Game.base.posZ;
                    if(age >= 0)
                    {
                        setState(110);
                    }
                    break;

                case 110:
                    // The pause lasts 15 frames. Types 4 and 7 fire toward the base on pause
                    // frames 0 and 10. Reading the next pair here relies on state 108, which only
                    // enters state 109 while counter is below the route length.
                    if(counters[0] < 15)
                    {
                        if((params[11] == 4 || params[11] == 7) && counters[0] % 10 == 0)
                        {
                            temp = Game.spawnSprite(94, 6, posX, posY, posZ);
                            temp.play(57, -1);
                            temp.fireAt(-1280, targetX, targetZ);
                        }
                        counters[0]++;
                    } else
                    {
                        counters[0] = 0;
                        setState(108);
                        
                        speed = 2048;
                        int[] map = Game.routes[params[10]];
                        targetX = MainCanvas.toFixed(map[counter++]);
                        targetZ = MainCanvas.toFixed(map[counter++]);
                        steerTo(targetX, targetZ);
                    }
                    break;
                }
            } else
            {
                // Height changes only while moving down and below cameraY.
                if(vSpeed > 0 && posY > MainCanvas.toFixed(Game.cameraY))
                {
                    posZ += vSpeed;
                }
                switch(state) {

                case 0:
                    // The other types drift at 256 on heading 270 and are removed once 172 pixels
                    // past cameraY. Type 0 fires at the player once every 8 frames after passing
                    // the 86-pixel line, and after 3 shots becomes type 1, which does not fire.
                    if(params[11] != 2 && params[11] != 3) {
                        speed = 256;
                        heading = 270;
                        if(posY > MainCanvas.toFixed(Game.cameraY + 172))
                        {
                            setState(-2);
                            break;
                        }
                        if(params[11] == 0 && posY > MainCanvas.toFixed(Game.cameraY + 86)
                        		 && (MainCanvas.frameCounter - lastCheck) % 8 == 1)
                        {
                            temp = Game.spawnSprite(94, 6, posX, posY, posZ);
                            temp.play(57, -1);
                            temp.fireAt(256, Game.player.posX, Game.player.posZ);
                            counter += 1;
                            if(counter >= 3)
                            {
                                counter = 0;
                                params[11] = 1;
                            }
                        }
                    }
                    else {
                    // Types 2 and 3 wait at speed 0 until past the 172-pixel line. Then they clear
                    // transform bit 8, set heading 270, speed 1536 and vSpeed 768, and enter state
                    // 1.
                    if (posY > MainCanvas.toFixed(Game.cameraY + 172)) {
                    		setState(1); 
                    				
                    		this.transform &= ~8;
                    		heading = 270;
                    		speed = 1536;
                    		vSpeed = 768;
                    		play(1, -1);
                     }
                    else
                    	speed = 0;
                }
                    break;

                case 1:
                    // Types 2 and 3 climb back above cameraY, then restart as type 0 from the X in
                    // params[2].
                    if((params[11] == 2 || params[11] == 3) && posY < MainCanvas.toFixed(Game.cameraY))
                    {
                        speed = 256;
                        vSpeed = -768;
                        heading = 270;
                        params[11] = 0;
                        posX = MainCanvas.toFixed(params[2]);
                        setState(0);
                    }
                    break;
                }
                // Past cameraY, params[12] turns types 0 and 1 sideways at speed 1280: value 1 to
                // heading 180, value 2 to heading 0 with mirror bit 1. This is reapplied every
                // frame while the condition holds.
                if((params[11] == 0 || params[11] == 1) && posY > MainCanvas.toFixed(Game.cameraY))
                {
                    switch(params[12]) {

                    case 1:
                        play(2, -1);
                        heading = 180;
                        speed = 1280;
                        vSpeed = 512;
                        break;

                    case 2:
                        play(2, -1);
                        transform |= 1;
                        heading = 0;
                        speed = 1280;
                        vSpeed = 512;
                        break;
                    }
                }
            }
            break;

        case 63:
            switch(state) {

            case 0:
                // counter -1 means not yet activated, and a press starts phase 1 in state 104.
                // Afterwards counter holds the phase from health: 1 at 70 percent or more, 2
                // between 40 and 70, 3 below 40. Example: maxHealth 100 and health 65 give phase
                // 2. The params[20] and params[21] events fire only on a step from the phase just
                // before. On that frame no state is chosen, so the next frame picks it. A drop
                // from phase 1 straight below 40 percent fires neither event.
                if(counter == -1)
                {
                    getHitBox();
                    if(wasPressed())
                    {
                        counter = 1;
                        setState(104);
                    }
                } else
                if(health < (maxHealth * 40) / 100)
                {
                    if(counter == 2 && params[21] != -1)
                    {
                        Game.triggerEvent(params[21]);
                        counter = 3;
                        break typeSwitch;
                    }
                    counter = 3;
                } else
                if(health < (maxHealth * 70) / 100)
                {
                    if(counter == 1 && params[20] != -1)
                    {
                        Game.triggerEvent(params[20]);
                        counter = 2;
                        break typeSwitch;
                    }
                    counter = 2;
                } else
                {
                    counter = 1;
                }
                // Each phase faces the player and opens with its own state: 100, 106 or 115.
                if(counter == 1)
                {
                    aimAt(Game.player.posX, Game.player.posY);
                    setState(100);
                    break typeSwitch;
                }
                if(counter == 2)
                {
                    aimAt(Game.player.posX, Game.player.posY);
                    setState(106);
                    break typeSwitch;
                }
                if(counter == 3)
                {
                    aimAt(Game.player.posX, Game.player.posY);
                    setState(115);
                }
                break typeSwitch;

            case 1:
                // The companion is carried at height 5888, one unit further down in y. After age
                // 2000 within 20480 of the player it goes to state 111; after age 5000 it goes to
                // state 112.
                if(attached != null)
                    attached.setPosition(posX, posY + 1, 5888);
                aimAt(Game.player.posX, Game.player.posY);
                speed = 768;
                if(age >= 2000 && canReach(Game.player.posX, Game.player.posY, 20480))
                    setState(111);
                else
                if(age >= 5000)
                    setState(112);
                break typeSwitch;

            case 5:
                // The hit reaction queues the phase's teleport state (104, 109 or 116), which
                // handleMessage carries out. A burst is emitted when effectMode is 0 or on a 5
                // percent roll.
                if(counter == 1)
                    nextAction = 104;
                else
                if(counter == 2)
                    nextAction = 109;
                else
                if(counter == 3)
                    nextAction = 116;
                if(Game.effectMode == 0 || MainCanvas.randomRange(0, 100) < 5)
                    Game.emitBurst(0, 1, posX, posY, posZ);
                break typeSwitch;

            case 100:
                if(age >= 500)
                {
                    aimAt(Game.player.posX, Game.player.posY);
                    // nextInt() % 2 is 0 for even values and 1 or -1 for odd ones, so each mode is
                    // picked for half of the values.
                    if(MainCanvas.random.nextInt() % 2 == 0)
                        attackMode = 0;
                    else
                        attackMode = 1;
                    setState(102);
                }
                break typeSwitch;
            
            case 102:
            case 112:
            case 118:
            {
                // State 118 fires every 8 ticks, states 102 and 112 every 2. Firing waits until
                // frameIndex reaches 3.
                int interval = state == 118 ? 8 : 2;
                          
                if(frameIndex >= 3)
                    if(MainCanvas.frameCounter % interval == 0)
                    {
                        // Mode 0 sends a shot along the boss's heading from 5120 ahead at speed
                        // 1024. Mode 1 drops one onto the nearest enemy from height 25600 with
                        // flags 0x8000 and 0x10.
                        if(attackMode == 0)
                        {
                            temp = Game.spawn(61, 6, offsetX(5120), offsetY(5120));
                            temp.heading = heading;
                            temp.speed = 1024;
                            temp.play(69, -1);
                            temp.counter = 1;
                            Game.playSound(3, 0);
                        } else
                        {
                            temp = Game.spawnSprite(61, 6, Game.nearestEnemy.posX, Game.nearestEnemy.posY, 25600);
                            temp.play(66, -1);
                            temp.transform |= 0x8000;
                            temp.transform |= 0x10;
                            Game.playSound(5, 0);
                        }
                    }
                break typeSwitch;
            }

            case 106:
                if(age >= 500)
                {
                    // The offsets are compared in pixels (n << 8). Within 48 by 32 it strikes in
                    // state 108. Within 64 by 64 it fires in state 118 with a random mode. Farther
                    // away it teleports in state 109.
                    int px = posX - Game.player.posX;
                    int py = posY - Game.player.posY;
                    if(Math.abs(px) < (48 << 8)
                    		&& Math.abs(py) < (32 << 8))
                        
                        setState(108);
                    else
                    if(Math.abs(px) < (64 << 8) && Math.abs(py) < (64 << 8))
                    {
                        if(MainCanvas.random.nextInt() % 2 == 0)
                            attackMode = 0;
                        else
                            attackMode = 1;
                        setState(118);
                    } else
                    {
                        setState(109);
                    }
                }
                break typeSwitch;

            case 108: 
                // Damage lands only on frame 2 of the strike.
                if(frameIndex == 2)
                {
                    stateMaskA = 536870914L;
                    countDown(getAttackDamage());
                }
                break typeSwitch;

            case 111: 
                // This plain break leaves only the state switch, so state 111 runs the shared tail
                // below.
                break;

            case 113: 
                // Transform bit 8 set on the companion here is cleared again by command 10 with
                // argument 1. The linked effect is spawned once, 11776 above the boss, and removed
                // by message 113.
                if(attached != null)
                    attached.transform |= 8;
                if(linked == null)
                {
                    linked = Game.spawnSprite(61, 6, posX, posY, posZ + 11776);
                    linked.play(50, -1);
                }
                break typeSwitch;
                
            case 115: 
                if(age >= 500)
                {
                    int choice;
                    // The choice comes from randomRange(0, 3): 0 faces the player and goes to
                    // state 111, 1 goes to state 112, anything else goes to state 116.
                    if((choice = MainCanvas.randomRange(0, 3)) == 0)
                    {
                        aimAt(Game.player.posX, Game.player.posY);
                        setState(111);
                    } else
                    if(choice == 1)
                        setState(112);
                    else
                        setState(116);
                }
                break;

            default:
                break typeSwitch;
            }
            // Only states 111 and 115 reach this point.
            transform |= 0x200;
            if(frameIndex == 2)
            {
                stateMaskA = 536870914L;
                countDown(getAttackDamage());
            }
            break;
        }
        // Every kind and every path reaches this line, including the labeled breaks.
        timer -= MainCanvas.frameTime;
    }

    /** Returns the damage that the unit deals to what its attack hits (countDown). */
    public int getAttackDamage() {
        return attackDamage;
    }

    /** Attempts to lock onto the player or the nearest enemy and start a charge.
        Returns true when a target was found and the sprite switched to the attack action. */
    public boolean tryAcquireTarget() {
        Sprite player = Game.player;
        // The nearest enemy is used only when there is no player, the unit is not engaged and its
        // state is 2. A lock needs age above 1000 and the target within 8192, and it starts attack
        // state 4.
        if(Game.player == null && !engaged && state == 2)
            player = Game.nearestEnemy;
        if(age > 1000 && player != null && canReach(player.posX, player.posY, 8192))
        {
            aimAt(player.posX, player.posY);
            setTarget(player.posX, player.posY);
            setState(4);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Lets go of what it holds. Its companion (attached: a rider, the boss's orb) stays with it,
     * for its death (state 20) to set loose or remove.
     */
    void release() {
        target = null;
    }

    /** Drops the current target lock; returns 2 if one was held, otherwise -1. */
    public final int releaseEngagement(boolean flag) {
        // It returns -1 when nothing is engaged. Otherwise it clears the target coordinates and
        // the engaged flag and returns 2.
        int i = -1;
        if(engaged)
        {
            i = 2;
            targetX = 0;
            targetY = 0;
            engaged = false;
        }
        return i;
    }

    /** Reacts to an event raised by another sprite, such as a hit. */
    public void onEvent(Sprite sender, int action, int x, int y, int damage) {
        switch(action) {

        // For kind 13, action 28 clears flag 0x8000 and action 25 sets it. Death in command 10
        // also clears it.
        case 28:
            if(kind == 13)
                transform &= ~0x8000;
            break;

        case 25:
            if(kind == 13)
                transform |= 0x8000;
            break;

        case 4:
            // For kind 16, variant 5 re-aims at a random point in its area. With no sender,
            // variants other than 2 jump to (x, y), then attack if the player is within 12288,
            // otherwise rest in state 0. A kind 5 sender in state 17 or 19 kills it unless it is
            // already in states 20 to 22. A sender of any kind other than 1 or 29 resets it to 0
            // unless it is dying.
            if(kind == 16)
            {
                if(params[10] == 5)
                {
                    getHitBox();
                    aimAt(MainCanvas.randomRange(Sprite.rect[0], Sprite.rect[2]), MainCanvas.randomRange(Sprite.rect[1], Sprite.rect[3]));
                }
                if(sender == null)
                {
                    if(params[10] != 2)
                    {
                        posX = x;
                        posY = y;
                    }
                    if(params[10] != 2)
                    {
                        if(canReach(Game.player.posX, Game.player.posY, 12288))
                        {
                            setState(4);
                            return;
                        }
                        setState(0);
                        return;
                    }
                } else
                {
                    if(sender.kind == 5 && (state < 20 || state > 22) && (sender.state == 17 || sender.state == 19))
                    {
                        setState(20);
                        return;
                    }
                    if(sender.kind != 1 && sender.kind != 29 && state != 20)
                    {
                        setState(0);
                        return;
                    }
                }
            }
            break;

        case 0:
            // Example: a surviving hit sets timer to 400. Kind 16 accepts hits again once timer is
            // at most 100, after 300 units of frame time; the other kinds need it to go below 0.
            if(timer >= 0 && (kind != 16 || timer > 100) && kind != 53)
                return;
            // A kind 94 sender destroys kind 13 outright, without touching health.
            if(kind == 13 && sender != null && sender.kind == 94)
            {
                setState(20);
                return;
            }
            if(kind == 16 && state == 221)
                return;
            // && binds tighter than ||, so the boss ignores a hit from a sender in phase 2 during
            // state 108, in phase 3 during state 111, or in any phase during state 116. A hit with
            // no sender always goes through.
            if(kind == 63 && sender != null && (counter == 2 && state == 108 || counter == 3 && state == 111 || state == 116))
                return;
            // The damage is taken before the death check, so a hit of exactly the remaining health
            // kills.
            health -= damage;
            if(Game.perspectiveMode && kind == 62)
            {
                // In perspective mode, kind 62 clamps x at 81920 and leaves an effect sprite at
                // each hit.
                if(posX > 81920)
                    posX = 81920;
                temp = Game.spawnSprite(61, 6, posX, posY, posZ);
                temp.play(54, 1);
                temp.transform |= 0x800;
            }
            if(health > 0)
            {
                // A surviving hit in perspective mode has no further effect. Otherwise it gives
                // 400 of timer, resets the attack timer and enters the hit state: 216 for kind 16
                // variant 5, 5 for the rest.
                if(Game.perspectiveMode)
                    break;
                if(kind == 16 && params[10] == 5)
                {
                    timer = 400;
                    this.resetTimerAttack();
                    setState(216);
                    return;
                }
                timer = 400;
                this.resetTimerAttack();
                setState(5);
                return;
            }
            // On death it releases unless in perspective mode. The sound is skipped for kinds 13
            // and 62 and for kind 98 senders.
            if(!Game.perspectiveMode)
                release();
            if(kind != 13 && kind != 62 && (sender == null || sender.kind != 98))
                Game.playSound(1, 1, 1, 100, 7);
            setState(20);
            break;
        }
    }

    /** Handles a notification of the given kind for the given state. */
    public void handleMessage(int cmd, int arg) {
        // Command 18 handles arguments 5, 20 and 215 first, then kind-specific arguments. Command
        // 10 does the same with its own switch. Command 3 resets the unit.
        if(cmd == 18) {
        switch(arg) {
        case 5:
            // The heading is snapped to a multiple of 90.
            heading = SpriteBehavior.roundToNearest90(heading);
            break;
        case 20:
            // Any death while a boss exists lowers activeCount. Kind 62 also sets wonFlag. Kind 63
            // with params[22] removes its companion and triggers that event. Each of these paths
            // counts one kill.
            if(Game.boss != null)
                Game.activeCount -= 1;
            if(kind == 62)
            {
                Game.wonFlag = true;
                Game.enemiesKilled += 1;
                break;
            }
            if(kind == 63 && params[22] != -1)
            {
                if(attached != null)
                {
                    attached.setState(-2);
                    attached = null;
                }
                Game.triggerEvent(params[22]);
            }
            Game.enemiesKilled += 1;
            break;
        case 215:
          Game.enemiesKilled++;
          break;
        }

        if(kind == 63) {
            // Message 113 removes the linked effect spawned in boss state 113, but only while it
            // is still a kind 61 sprite.
            if(arg == 113)
            {
                if(linked != null && linked.kind == 61)
                {
                    linked.setState(-2);
                    linked = null;
                    return;
                }
            } else
            if(arg == 114)
            {
                // It spawns item 1 at a random point in the boss area only while activeCount is
                // below 1. Raising activeCount makes later 114 messages spawn nothing until it
                // drops again.
                if(Game.activeCount < 1)
                {
                    getHitBox();
                    temp = Game.spawnItem(1, MainCanvas.randomRange(Sprite.rect[0], Sprite.rect[2]), MainCanvas.randomRange(Sprite.rect[1], Sprite.rect[3]), 0);
                    temp.play(2, -1);
                    Game.activeCount += 1;
                    return;
                }
            } else
            if(arg == 109 || arg == 116)
            {
                if(counter == 2 || counter == 3)
                {
                    int hop;
                    if(counter == 3)
                        hop = MainCanvas.randomRange(3, 7);
                    else
                        hop = MainCanvas.randomRange(1, 6);
                    // The boss teleports diagonally away from the player by hop times 16 pixels on
                    // each axis. hop of 3 gives 3<<12 = 12288, which is 48 pixels.
                    if(MainCanvas.randomRange(0, 2) % 2 == 0)
                        posX = Game.player.posX + (hop << 12);
                    else
                        posX = Game.player.posX - (hop << 12);
                    if(MainCanvas.randomRange(0, 2) % 2 == 0)
                        posY = Game.player.posY + (hop << 12);
                    else
                        posY = Game.player.posY - (hop << 12);
                    // x is clamped to the pixels from cameraX to cameraX + 161. Example: cameraX
                    // 0, player at 100 pixels and hop 5 give 180 pixels, which becomes 161. y is
                    // first raised to at least 192 pixels (49152) and then kept within the 172
                    // pixels from cameraY, so the camera limit wins.
                    if(posX >> 8 > Game.cameraX + 176)
                        posX = ((Game.cameraX + 176) - 15) << 8;
                    else
                    if(posX >> 8 < Game.cameraX)
                        posX = Game.cameraX << 8;
                    if(posY >> 8 < 192)
                        posY = 49152;
                    if(posY >> 8 > Game.cameraY + 172)
                    {
                        posY = (Game.cameraY + 172) << 8;
                        return;
                    }
                    if(posY >> 8 < Game.cameraY)
                    {
                        posY = Game.cameraY << 8;
                        return;
                    }
                }
            } else {
                if(arg == 104)
                {
                    if(counter == 1)
                    {
                        // Example: spot 2 reads params[27] and params[28].
                        int spot = MainCanvas.randomRange(0, 4);
                        // params[23..] hold (dx, dy) pairs of teleport spots relative to the home
                        // point in params[2] and params[3]; spot<<1 indexes a pair.
                        posX = MainCanvas.toFixed(params[2] + params[23 + (spot << 1)]);
                        posY = MainCanvas.toFixed(params[3] + params[24 + (spot << 1)]);
                        return;
                    }
                } else
                if(arg == 103)
                    return;
            }
        } else
            if(kind == 16)
            {
                // For kind 16, message 221 removes the sprite spawned by command 10 with the same
                // argument.
                if(arg == 221)
                {
                    if(linked != null)
                    {
                        linked.setState(-2);
                        linked = null;
                    }
                    return;
                }
                if(arg == 217)
                    return;
            }
        }
        else { if(cmd == 10) {
        switch(arg) {
        case 1:
        {
            // The boss clears bit 8 on its companion, which state 113 set. Every kind then faces
            // the player when there is one.
            if(kind == 63 && attached != null)
                attached.transform &= ~8;
            Sprite sprite = Game.player;
            if(sprite != null)
                aimAt(sprite.posX, sprite.posY);
            break;
        }

        case 2:
        {
            // Kind 53 walks to 24064 facing heading 0 unmirrored when below 40960, otherwise to
            // 38656 facing 180 mirrored.
            if(kind == 53)
            {
                if(posX < 40960)
                {
                    heading = 0;
                    moveTo(24064, posY, 0);
                    transform &= ~1;
                } else
                {
                    heading = 180;
                    moveTo(38656, posY, 0);
                    transform |= 1;
                }
                break;
            }
            int[] area = getHitBox();
            // Outside its area it walks to the area's center. Inside, it picks a random point in
            // the area clamped to 50 pixels (12800) of its current position. Example: posX 20000
            // and a random x of 40000 give 32800.
            if(!Sprite.hitTest(posX, posY, getHitBox()))
            {
                moveTo((area[0] + area[2]) / 2, (area[1] + area[3]) / 2, 0);
            } else
            {
                int rx = MainCanvas.randomRange(area[0], area[2]);
                int ry = MainCanvas.randomRange(area[1], area[3]);
                moveTo(Math.min(Math.max(rx, posX - (50 << 8)), posX + (50 << 8)), Math.min(Math.max(ry, posY - (50 << 8)), posY + (50 << 8)), 0);
            }
            aimAt(targetX, targetY);
            break;
        }
        
        case 20:
            transform &= ~0x8000;

            // A death burst is emitted unless in perspective mode, for kind 13 type 1, for kind 16
            // variant 2, for kind 16 with a companion, or for kind 63.
            boolean burst = true;
            if (Game.perspectiveMode)
                burst = false;

            if (kind == 13) {
                if (params[11] == 1)
                    burst = false;
            } else if (kind == 16 && params[10] == 2) {
                burst = false;
            } else if (kind == 16 && attached != null) {
                // The companion is set loose on a random heading with upward velocity. burst is
                // cleared so no extra burst is emitted for this death.
                attached.setState(123);
                attached.play(8, -1);
                attached.transform &= ~0x800;
                attached.vSpeed = 2560;
                attached.speed = 256;
                attached.heading = MainCanvas.randomRange(0, 360);
                burst = false;
            } else if (kind == 63) {
                burst = false;
            }
            if (burst)
                Game.emitBurst(0, 1, posX, posY, posZ);
            break;
			
        }

            
            // Kind 16 spawns its linked kind 26 sprite 11776 above itself for argument 221. This
            // is the sprite that message 18 with argument 221 removes.
            if(kind == 16)
            {
                if(arg == 221)
                {
                    linked = Game.spawnSprite(26, 4, posX, posY, posZ + 11776);
                    linked.counter = 2;
                    linked.play(13, -1);
                    return;
                }
                if(arg == 217)
                    return;
            } else
            if(kind == 63)
            {
                if(arg == 106)
                    return;
                // In states 106 or 108 with a companion, the boss fires a ring of 12 shots, one
                // every 30 degrees from 5120 out, then removes the companion. The ring therefore
                // fires only once.
                if(arg == 5 && (state == 106 || state == 108) && attached != null)
                {
                    for(int angle = 0; angle < 360; angle += 30)
                    {
                        temp = Game.spawn(61, 6, offsetX(angle, 5120), offsetY(angle, 5120));
                        temp.heading = angle;
                        temp.speed = 1024;
                        temp.play(69, -1);
                        temp.counter = 1;
                        temp.transform |= 0x10;
                    }

                    attached.setState(-2);
                    attached = null;
                    return;
                }
            }
        } else if(cmd == 3) {
        // The state is written directly, not through setState. Each kind then gets its animation.
        // Kind 13 type 1 goes straight to state 145, and kind 16 faces 0 or 180 by its mirror bit.
        engaged = false;
        state = 0;
        heading = 90;
        switch(kind) {
        case 13:
            animation = Sprite.animationFor(3);
            if(params[11] == 1)
            {
                setState(145);
                return;
            }
            break;

        case 16:
            animation = Sprite.animationFor(4);
            heading = (transform & 1) == 0 ? 0 : 180;
            return;

        case 53:
            animation = Sprite.animationFor(13);
            return;

        case 62:
            animation = Sprite.animationFor(14);
            break;

        case 63: 
            animation = Sprite.animationFor(15);
            return;
        }
    }}}

    /** Draws the sprite and, when shown, its health bar. */
    public void draw() {
        super.draw();
        // The bar needs flag 0x10000, no flag 0x40000000, a canvas state other than 2, 13 or 5, no
        // perspective mode, flag 6, a unit that is not dying and a nonzero maxHealth.
        if((transform & 0x10000) != 0 && (transform & 0x40000000) == 0 && MainCanvas.state != 2 && MainCanvas.state != 13 && MainCanvas.state != 5)
        {
            if(!Game.perspectiveMode && hasFlag(6) && state != 20 && maxHealth != 0)
            {
                 Graphics g=MainCanvas.graphics;
                 // A 30 by 4 outline is centered on x, 48 above y, and filled in proportion to
                 // health. Example: health 50 of 100 gives 29*50/100 = 14 pixels.
                 int barX=x-15;
                 int barY=y-48;
                 g.setColor(0);
                 g.drawRect(barX,barY,30,4);
                 g.setColor(0xFF0000);
                 MainCanvas.fillRect(barX+1, barY+1, 29*health/maxHealth, 3);

            }
        }
       
    }

	/**
	 * Sets the home point from params[2] and params[3] at ground level and enters state 15, which
	 * flies back there.
	 */
	private void returnToBase() {
		targetX = MainCanvas.toFixed(params[2]);
		targetY = MainCanvas.toFixed(params[3]);
		targetZ = 0;
		setState(15);
	}
}
