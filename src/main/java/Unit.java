import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {

    int health;
    int maxHealth;
    int actionCode;
    
    private boolean engaged;
    private long lastTick=(-1L);
    
    public int timer;
    public Sprite target;
    private int attackMode;

    /** Runs one frame of AI/physics logic depending on the sprite type and current state. */
    public void update() {
        dirty=true;
        SpriteBehavior.updateTimer(this);
        typeSwitch:
        switch(type) {
        case 13: // '\r'
            switch(state) {

            case 0: // '\0'
                getHitBox();
                if(wasPressed())
                    setAction(141);
                break;

            case 4: // '\004'
            {
                int dist = SpriteBehavior.approxDistance(targetX - worldX, targetY - worldY);
                // The climb speed is the height still to cover times the step, over the ground
                // distance. Height 2048, step 256 and distance 4096 give a velocity of 128 per
                // frame.
                velocity = ((2048 - worldZ + targetZ) * nextRandom(3)) / dist;
                worldZ += velocity;
                // The sprite hands off to perform only while it is still above 2048 and already
                // falling. Otherwise it is pinned at 2048 above the target and moves to the
                // recovery state 143.
                if(worldZ > 2048 && velocity < 0)
                {
                    eventMask = 536870914L;
                    perform(getActionCode());
                    break;
                }
                worldZ = 2048 + targetZ;
                setAction(143);
                speed = 512;
                counter = nextRandom(2);
                break;
            }

            case 5: // '\005'
                if(counter > 0)
                    nextAction = 143;
                break;

            case 15: // '\017'
            {
                int l1 = targetX, i2 = targetY, j2 = targetZ;
                aimAt(l1, i2);
                int dist = SpriteBehavior.approxDistance(l1 - worldX, i2 - worldY);
                int dx = dist >> 8;
                int dz = (j2 - worldZ) >> 8;
                boolean flag2 = false;
                if(dx != 0 || dz != 0)
                {
                    int angle = MathUtil.toDegrees(MathUtil.atan2(dx, dz));
                    int speedStep2 = nextRandom(3);
                    if(speedStep2 != 0)
                    {
                        speed = ((speedStep2 * Game.dirX(angle)) >> 8);
                        velocity = ((speedStep2 * Game.dirY(angle)) >> 8);
                    }
                    worldZ += velocity;
                    // The sprite snaps exactly onto the target once the remaining X gap is below
                    // one step, or once it has dropped to the target height, so it can never
                    // overshoot and oscillate.
                    if(Math.abs(l1 - worldX) < speed || worldZ <= j2)
                    {
                        worldX = l1;
                        worldY = i2;
                        worldZ = j2;
                        flag2 = true;
                    }
                }
                if(flag2)
                {
                    setAction(0);
                }
                break;
            }

            case 141: 
                // Only X follows the player; the sprite keeps its own Y while it climbs.
                setTarget(((Sprite) (Game.player)).worldX, worldY);
                // The sprite climbs 768 per frame until it is 14336 above the player, then clamps
                // there and starts hovering (state 142).
                if(worldZ < 14336 + ((Sprite) (Game.player)).worldZ)
                {
                    velocity = 768;
                    worldZ += velocity;
                } else
                {
                    worldZ = 14336 + ((Sprite) (Game.player)).worldZ;
                    velocity = 0;
                    setAction(142);
                }
                break;

            case 142: // '\216'
            {
                if(!Sprite.hitTest(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY, getHitBox()))
                {
                    returnToBase();
                    break;
                }
                Sprite player = Game.player;
                int speedStep = nextRandom(3);
                int d4 = 12288;
                int dx = player.worldX - worldX;
                // The hover tries to hold an X offset of exactly 12288 from the player. When
                // closer it backs away (negative speed), when farther it closes in. Inside one
                // step of that offset it stops, and result 2 lets the dive start.
                boolean leftOverRange = Math.abs(dx) < d4;
                setTarget(player.worldX, worldY);
                int result;
                if(Math.abs(Math.abs(dx) - d4) >= speedStep)
                {
                    speed = leftOverRange ? -speedStep : speedStep;
                    result = leftOverRange ? 0 : 1;
                } else
                {
                    speed = 0;
                    result = 2;
                }
                // A dive (state 4) starts only after the hover delay, and never while the sprite
                // is still outside the range (result 1). The dive aims 2048 above the player's
                // current position.
                if(elapsed >= nextRandom(2) && result != 1)
                {
                    targetX = ((Sprite) (Game.player)).worldX;
                    targetY = ((Sprite) (Game.player)).worldY;
                    targetZ = ((Sprite) (Game.player)).worldZ + 2048;
                    aimAt(targetX, targetY);
                    setAction(4);
                }
                break;
            }

            case 143: // '\217'
                speed -= 32;
                if(speed < 0)
                {
                    speed = 0;
                }
                if(counter < 0)
                {
                    getHitBox();
                    if(isReady())
                    {
                        setAction(0);
                        break;
                    }
                    returnToBase();
                }
                break;

            case 145: // '\221'
                release();
                eventMask |= 2L;
                perform(getActionCode());
                break;
            }
            // This runs for every state of type 13, so counter falls by the frame delta every
            // frame. State 143 waits for it to go negative, and state 5 stays on 143 while it is
            // still positive.
            counter -= MathUtil.tickDelta;
            break;

        case 16: // '\020'
            // The companion is looked up once, by the id in stats[11]. It is then kept in state
            // 126 and made to follow this sprite at the end of each frame.
            if(companion == null && stats[11] != -1)
            {
                companion = Game.findSprite(stats[11]);
                companion.flags |= 0x800;
                companion.setAction(126);
            }
            // While the boss is in states 20 to 22, this sprite goes dormant and skips its own
            // state logic.
            if(Game.boss != null && Game.boss.state >= 20 && Game.boss.state <= 22)
            {
                setDormant(true);
                break;
            }
            switch(state) {

            case 0: // '\0'
                getHitBox();
                // In state 0 the sprite waits until it is ready or flag 0x80000000 is set. Variant
                // 5 of stats[10] then goes to its own patrol (220).
                if(!isReady() && (flags & 0x80000000) == 0)
                    break;
                if(stats[10] == 5)
                {
                    setAction(220);
                    break;
                }
                setAction(1);
                break;

            case 1: // '\001'
                speed = 256;
                if(!tryAcquireTarget())
                {
                    aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                    if(!Sprite.hitTest(worldX, worldY, getHitBox()))
                    {
                        setAction(2);
                        targetX = MathUtil.toPixel(stats[2]);
                        targetY = MathUtil.toPixel(stats[3]);
                    }
                }
                break;

            case 2: // '\002'
                if(!tryAcquireTarget())
                {
                    int tx = targetX, ty = targetY;
                    aimAt(tx, ty);
                    if(SpriteBehavior.approxDistance(tx - worldX, ty - worldY) >> 8 != 0)
                    {
                        speed = nextRandom(3);
                        if(canReach(tx, ty, speed + MathUtil.toPixel(1)))
                        {
                            worldX = tx;
                            worldY = ty;
                        }
                    }
                    // Arrival is within 1536; the next state is then chosen at random.
                    if(canReach(targetX, targetY, 1536))
                        setAction(nextRandom(4));
                }
                break;

            case 4: // '\004'
                eventMask = 536870914L;
                if(hits <= 0 || !perform(getActionCode()))
                    release();
                // Within case 16 this test always holds. The attack repeats each frame, and once
                // an animation finishes, counter moves it to state 18.
                if(type == 16)
                {
                    if(isAnimationDone())
                        counter++;
                    if(counter >= 1)
                    {
                        counter = 0;
                        setAction(18);
                        break;
                    }
                    setAction(4);
                }
                break;

            case 5: // '\005'
                if(isAnimationDone() && nextAction == -1)
                {
                    if(MathUtil.randomRange(0, 7) < 1)
                    {
                        nextAction = 18;
                        break;
                    }
                    nextAction = 4;
                }
                break;

            case 18: // '\022'
                if(speed != 0)
                    speed = 0;
                if(nextAction == -1)
                {
                    if(MathUtil.randomRange(0, 3) < 1)
                    {
                        nextAction = 202;
                        break;
                    }
                    nextAction = 1;
                }
                break;

            case 201: 
                eventMask = 536870914L;
                perform(getActionCode());
                break;

            case 202: 
                aimAt(((Sprite) (Game.nearestEnemy)).worldX, ((Sprite) (Game.nearestEnemy)).worldY);
                break;

            case 204: 
                moveWithSpeed(false, -512);
                break;

            case 214: 
                speed = baseSpeed;
                if(moveWithSpeed(false, -512))
                {
                    setAction(215);
                    break;
                }
                perform(getActionCode());
                break;

            case 217: 
                aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                startAttack(2);
                if(!isReady())
                {
                    setAction(220);
                    break;
                }
                eventMask = 536870914L;
                perform(getActionCode());
                break;

            case 220:
              speed = 256;
              getHitBox();
              engaged = canSee(Game.player);
              if(engaged && isReady()) {
                aimAt(((Sprite) (Game.player)).worldX,
                      ((Sprite) (Game.player)).worldY);
                setAction(217);
              } else if(!Sprite.hitTest(worldX, worldY, getHitBox()))
                aimAt(MathUtil.randomRange(Sprite.hitBox[0], Sprite.hitBox[2]),
                      MathUtil.randomRange(Sprite.hitBox[1], Sprite.hitBox[3]));
              break;
            }
            if(companion != null && companion.state == 126)
                companion.setPosition(worldX, worldY, worldZ);
            break;

        case 53: // '5'
            switch(state) {

            case 0: // '\0'
                getHitBox();
                if(wasPressed())
                {
                    if(Game.paused)
                    {
                        setAction(2);
                    } else
                    {
                        setAction(4);
                        aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                    }
                }
                break;

            case 2: // '\002'
                if(worldX < 40960)
                    moveTo(24064, worldY, 0);
                else
                    moveTo(38656, worldY, 0);
                aimAt(targetX, targetY);
                if(canReach(targetX, targetY, 1536))
                {
                    setAction(4);
                    aimAt(40960, worldY);
                    play(14 + stats[10] / 15, -1);
                }
                break;

            case 4: // '\004'
                if(Game.paused)
                    break;
                // If tickCount has gone back below lastCheck, the baseline is reset so the
                // difference below never goes negative.
                if(MathUtil.tickCount < lastCheck)
                    lastCheck = MathUtil.tickCount;
                // A volley fires once every 10 ticks, on the tick where the difference mod 10 is
                // 1, not on every frame.
                if((MathUtil.tickCount - lastCheck) % 10 == 1)
                {
                    eventMask = 536870914L;
                    eventMaskExtra = 0L;
                    perform(10);
                    eventMask = 536870914L;
                    eventMaskExtra = 0L;
                    if(stats[10] == 100 || counter % 3 == 0)
                        aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                    spawned = Game.spawnSprite(93, 6, offsetX(768), offsetY(768), worldZ + 5120);
                    if(stats[10] == 100)
                    {
                        // In the patterned mode the heading alternates between the 45 and 225
                        // quadrants and is shifted by counter. counter moves in steps of 30, so
                        // the spread rotates from one volley to the next.
                        heading = (heading > 180 ? 225 : 45) + counter;
                        spawned.heading = heading % 360;
                    } else
                    {
                        int angle = MathUtil.toDegrees(MathUtil.atan2(((Sprite) (Game.player)).worldX - spawned.worldX, ((Sprite) (Game.player)).worldY - ((Sprite) (Game.player)).worldZ - spawned.worldY));
                        spawned.heading = angle;
                    }
                    spawned.heading %= 360;
                    spawned.counter = 0;
                    // One frame of 43 to 47 is picked by the angle inside the quadrant, in
                    // 22-degree buckets: heading 30 gives (30+11)/22 = 1, so frame 44. In the odd
                    // quadrants the angle is mirrored as 90 minus it, so the same frames serve all
                    // four quadrants.
                    if(spawned.heading / 90 == 0 || spawned.heading / 90 == 2)
                        spawned.play(43 + ((spawned.heading % 90 + 11) / 22), -1);
                    else
                        spawned.play(43 + ((90 - (spawned.heading % 90) + 11) / 22), -1);
                    spawned.speed = 2048;
                    // flag 2 is set for headings past 180 and flag 1 for headings between 90 and
                    // 270, so the chosen frame is mirrored into the right quadrant.
                    if(spawned.heading < 0 || spawned.heading > 180)
                        spawned.flags |= 2;
                    if(spawned.heading > 90 && spawned.heading < 270)
                        spawned.flags |= 1;
                    if(((Sprite) (Game.player)).worldZ > 0)
                    {
                        int d1 = SpriteBehavior.approxDistance(spawned.worldX - ((Sprite) (Game.player)).worldX, spawned.worldY - ((Sprite) (Game.player)).worldY);
                        if(d1 != 0)
                        {
                            // The vertical speed is scaled so the shot drops the player's height
                            // over the ground distance. Player Z 4096, speed 2048 and distance
                            // 8192 give a velocity of 1024. The d1 check avoids dividing by zero
                            // when the shot spawns right above the player.
                            spawned.velocity = (((Sprite) (Game.player)).worldZ * spawned.speed) / d1;
                            spawned.baseSpeed = spawned.velocity;
                            int angle = MathUtil.toDegrees(MathUtil.atan2(((Sprite) (Game.player)).worldX - spawned.worldX, ((Sprite) (Game.player)).worldY - spawned.worldY));
                            spawned.heading = angle;
                        }
                    }
                    spawned.tint = Game.colorAt(MathUtil.toFixed(worldX), MathUtil.toFixed(worldY));
                    if(stats[10] == 100)
                        counter += (hits / 3 == 0 ? 1 : -1) * 30;
                    else
                        counter++;
                    if(stats[10] == 100)
                    {
                        if(elapsed >= 2000)
                        {
                            counter = 0;
                            setAction(101);
                        }
                    } else
                    {
                        if(counter % 3 == 0)
                            setAction(12);
                        if(counter >= 9)
                        {
                            counter = 0;
                            setAction(101);
                        }
                    }
                }
                break;

            case 12: // '\f'
                getHitBox();
                if(wasPressed())
                {
                    if(Game.paused && elapsed >= 1500)
                    {
                        setAction(4);
                        play(14 + stats[10] / 15, -1);
                    } else
                    if(!Game.paused && elapsed >= 3000)
                    {
                        setAction(4);
                        aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                    }
                }
                break;
            }
            break;

        case 62: // '>'
            if(stats[11] == 4 || stats[11] == 7 || stats[11] == 5 || stats[11] == 6)
            {
                if(stats[11] == 6)
                {
                    velocity = Racer.gravity - 256;
                } else
                {
                    velocity = Racer.gravity + 48;
                }
                switch(state) {

                case 0: // '\0'
                    getHitBox();
                    if(Sprite.hitTest(Sprite.hitBox, Game.viewRect))
                    {
                        setAction(108);
                        counter = 0;
                        counters[0] = 0;
                        int map[] = Game.routes[stats[10]];
                        // Route arrays are read as (x, z) pairs in map units. counter always
                        // points at the next unread pair, so after setup it has read two pairs and
                        // holds 4.
                        worldX = MathUtil.toPixel(map[counter++]);
                        worldZ = MathUtil.toPixel(map[counter++]);
                        if(stats[11] == 6)
                        {
                            worldY = ((Sprite) (Game.base)).worldY;
                        } else
                        {
                            worldY = ((Sprite) (Game.base)).worldY - 14080;
                        }
                        speed = 2048;
                        targetX = MathUtil.toPixel(map[counter++]);
                        targetZ = MathUtil.toPixel(map[counter++]);
                        steerTo(targetX, targetZ);
                    }
                    break;

                case 108: // 'l'
                    if(SpriteBehavior.approxDistance(worldX - targetX, worldZ - targetZ) <= speed + MathUtil.toPixel(1))
                    {
                        // The route ends when counter has read every pair. After that the sprite
                        // removes itself with action -2 instead of reading past the array.
                        if(counter >= Game.routes[stats[10]].length)
                        {
                            setAction(-2);
                        } else
                        {
                            setAction(109);
                        }
                    }
                    break;

                case 109: // 'm'
                    targetX = ((Sprite) (Game.base)).worldX;
                    targetZ = ((Sprite) (Game.base)).worldZ;
                    if(elapsed >= 0)
                    {
                        setAction(110);
                    }
                    break;

                case 110: // 'n'
                    // The firing pause lasts 15 frames. Types 4 and 7 fire on frames 0 and 10, so
                    // two shots per stop.
                    if(counters[0] < 15)
                    {
                        // Types 5 and 6 pause for the same 15 frames without firing.
                        if((stats[11] == 4 || stats[11] == 7) && counters[0] % 10 == 0)
                        {
                            spawned = Game.spawnSprite(94, 6, worldX, worldY, worldZ);
                            spawned.play(57, -1);
                            spawned.fireAt(-1280, targetX, targetZ);
                        }
                        counters[0]++;
                    } else
                    {
                        counters[0] = 0;
                        setAction(108);
                        
                        speed = 2048;
                        int[] map = Game.routes[stats[10]];
                        targetX = MathUtil.toPixel(map[counter++]);
                        targetZ = MathUtil.toPixel(map[counter++]);
                        steerTo(targetX, targetZ);
                    }
                    break;
                }
            } else
            {
                if(velocity > 0 && worldY > MathUtil.toPixel(Game.mapTop))
                {
                    worldZ += velocity;
                }
                switch(state) {

                case 0: // '\0'
                    if(stats[11] != 2 && stats[11] != 3) {
                        speed = 256;
                        heading = 270;
                        if(worldY > MathUtil.toPixel(Game.mapTop + 172))
                        {
                            setAction(-2);
                            break;
                        }
                        // Only type 0 fires, once every 8 ticks while in the lower band, and it
                        // switches to type 1 after 3 shots. counter holds the shot count.
                        if(stats[11] == 0 && worldY > MathUtil.toPixel(Game.mapTop + 86)
                        		 && (MathUtil.tickCount - lastCheck) % 8 == 1)
                        {
                            spawned = Game.spawnSprite(94, 6, worldX, worldY, worldZ);
                            spawned.play(57, -1);
                            spawned.fireAt(256, ((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldZ);
                            counter += 1;
                            if(counter >= 3)
                            {
                                counter = 0;
                                stats[11] = 1;
                            }
                        }
                    }
                    else {
                    if (worldY > MathUtil.toPixel(Game.mapTop + 172)) {
                    		setAction(1); 
                    				
                    		this.flags &= ~8;
                    		heading = 270;
                    		speed = 1536;
                    		velocity = 768;
                    		play(1, -1);
                     }
                    else
                    	speed = 0;
                }
                    break;

                case 1: // '\001'
                    // Types 2 and 3 climb back above mapTop, then restart as type 0 from the X in
                    // stats[2].
                    if((stats[11] == 2 || stats[11] == 3) && worldY < MathUtil.toPixel(Game.mapTop))
                    {
                        speed = 256;
                        velocity = -768;
                        heading = 270;
                        stats[11] = 0;
                        worldX = MathUtil.toPixel(stats[2]);
                        setAction(0);
                    }
                    break;
                }
                if((stats[11] == 0 || stats[11] == 1) && worldY > MathUtil.toPixel(Game.mapTop))
                {
                    switch(stats[12]) {

                    case 1: // '\001'
                        play(2, -1);
                        heading = 180;
                        speed = 1280;
                        velocity = 512;
                        break;

                    case 2: // '\002'
                        play(2, -1);
                        flags |= 1;
                        heading = 0;
                        speed = 1280;
                        velocity = 512;
                        break;
                    }
                }
            }
            break;

        case 63: // '?'
            switch(state) {

            case 0: // '\0'
                if(counter == -1)
                {
                    getHitBox();
                    if(wasPressed())
                    {
                        counter = 1;
                        setAction(104);
                    }
                } else
                if(health < (maxHealth * 40) / 100)
                {
                    if(counter == 2 && stats[21] != -1)
                    {
                        Game.switchTo(stats[21]);
                        counter = 3;
                        // Leaving by break typeSwitch skips the action choice below for this
                        // frame, so the switch to the next phase happens first and the attack
                        // starts on a later frame. The timer decrement after the outer switch
                        // still runs.
                        break typeSwitch;
                    }
                    counter = 3;
                } else
                if(health < (maxHealth * 70) / 100)
                {
                    if(counter == 1 && stats[20] != -1)
                    {
                        Game.switchTo(stats[20]);
                        counter = 2;
                        break typeSwitch;
                    }
                    counter = 2;
                } else
                {
                    counter = 1;
                }
                if(counter == 1)
                {
                    aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                    setAction(100);
                    break typeSwitch;
                }
                if(counter == 2)
                {
                    aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                    setAction(106);
                    break typeSwitch;
                }
                if(counter == 3)
                {
                    aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                    setAction(115);
                }
                break typeSwitch;

            case 1: // '\001'
                if(companion != null)
                    companion.setPosition(worldX, worldY + 1, 5888);
                aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                speed = 768;
                if(elapsed >= 2000 && canReach(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY, 20480))
                    setAction(111);
                else
                if(elapsed >= 5000)
                    setAction(112);
                break typeSwitch;

            case 5: // '\005'
                if(counter == 1)
                    nextAction = 104;
                else
                if(counter == 2)
                    nextAction = 109;
                else
                if(counter == 3)
                    nextAction = 116;
                if(Game.effectMode == 0 || MathUtil.randomRange(0, 100) < 5)
                    Game.emitBurst(0, 1, worldX, worldY, worldZ);
                break typeSwitch;

            case 100: // 'd'
                if(elapsed >= 500)
                {
                    aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                    // nextInt()%2 can be -1, 0 or 1, so any non-zero remainder picks mode 1; the
                    // two modes are about equally likely.
                    if(MathUtil.random.nextInt() % 2 == 0)
                        attackMode = 0;
                    else
                        attackMode = 1;
                    setAction(102);
                }
                break typeSwitch;
            
            case 102: // 'f'
            case 112: // 'p'
            case 118: // 'v'
            {
                // State 118 fires every 8 ticks, states 102 and 112 every 2. Firing waits until
                // hits reaches 3.
                int i2 = state == 118 ? 8 : 2;
                          
                if(hits >= 3)
                    if(MathUtil.tickCount % i2 == 0)
                    {
                        if(attackMode == 0)
                        {
                            spawned = Game.createSprite(61, 6, offsetX(5120), offsetY(5120));
                            spawned.heading = heading;
                            spawned.speed = 1024;
                            spawned.play(69, -1);
                            spawned.counter = 1;
                            Game.playSound(3, 0);
                        } else
                        {
                            spawned = Game.spawnSprite(61, 6, ((Sprite) (Game.nearestEnemy)).worldX, ((Sprite) (Game.nearestEnemy)).worldY, 25600);
                            spawned.play(66, -1);
                            spawned.flags |= 0x8000;
                            spawned.flags |= 0x10;
                            Game.playSound(5, 0);
                        }
                    }
                break typeSwitch;
            }

            case 106: // 'j'
                if(elapsed >= 500)
                {
                    int px = worldX - ((Sprite) (Game.player)).worldX;
                    int py = worldY - ((Sprite) (Game.player)).worldY;
                    // Distances are in 1/256 pixel. Within 48x32 pixels of the player the boss
                    // does a close attack (108), within 64x64 a ranged attack (118), and farther
                    // out it moves (109).
                    if(Math.abs(px) < (48 << 8)
                    		&& Math.abs(py) < (32 << 8))
                        
                        setAction(108);
                    else
                    if(Math.abs(px) < (64 << 8) && Math.abs(py) < (64 << 8))
                    {
                        if(MathUtil.random.nextInt() % 2 == 0)
                            attackMode = 0;
                        else
                            attackMode = 1;
                        setAction(118);
                    } else
                    {
                        setAction(109);
                    }
                }
                break typeSwitch;

            case 108: 
                if(hits == 2)
                {
                    eventMask = 536870914L;
                    perform(getActionCode());
                }
                break typeSwitch;

            case 111: 
                break;

            case 113: 
                if(companion != null)
                    companion.flags |= 8;
                if(effect == null)
                {
                    effect = Game.spawnSprite(61, 6, worldX, worldY, worldZ + 11776);
                    effect.play(50, -1);
                }
                break typeSwitch;
                
            case 115: 
                if(elapsed >= 500)
                {
                    int d2;
                    if((d2 = MathUtil.randomRange(0, 3)) == 0)
                    {
                        aimAt(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY);
                        setAction(111);
                    } else
                    if(d2 == 1)
                        setAction(112);
                    else
                        setAction(116);
                }
                break;

            default:
                break typeSwitch;
            }
            // Only states 111 and 115 reach this point.
            flags |= 0x200;
            if(hits == 2)
            {
                eventMask = 536870914L;
                perform(getActionCode());
            }
            break;
        }
        timer -= MathUtil.tickDelta;
    }

    /** Returns the action code passed on when the unit performs its action. */
    public int getActionCode() {
        return actionCode;
    }

    /** Attempts to lock onto the player or the nearest enemy and start a charge.
        Returns true when a target was found and the sprite switched to the attack action. */
    public boolean tryAcquireTarget() {
        Sprite player = Game.player;
        // nearestEnemy is used only when there is no player, nothing is engaged and the state is
        // 2. In every other case a missing player means no target.
        if(Game.player == null && !engaged && state == 2)
            player = Game.nearestEnemy;
        // Charging needs more than 1000 elapsed in the current action and the target within 8192,
        // so the sprite cannot lock on again at once after a state change.
        if(elapsed > 1000 && player != null && canReach(((Sprite) (player)).worldX, ((Sprite) (player)).worldY, 8192))
        {
            aimAt(((Sprite) (player)).worldX, ((Sprite) (player)).worldY);
            setTarget(((Sprite) (player)).worldX, ((Sprite) (player)).worldY);
            setAction(4);
            return true;
        } else
        {
            return false;
        }
    }

    /** Drops the current target lock; returns 2 if one was held, otherwise -1. */
    public final int releaseEngagement(boolean flag) {
        int i = -1;
        if(false != engaged)
        {
            i = 2;
            targetX = 0;
            targetY = 0;
            engaged = false;
        }
        return i;
    }

    /** Reacts to an event raised by another sprite, such as a hit. */
    public void onEvent(Sprite s, int i, int j, int k, int l) {
        switch(i) {

        case 28: // '\034'
            if(type == 13)
                flags &= ~0x8000;
            break;

        case 25: // '\031'
            if(type == 13)
                flags |= 0x8000;
            break;

        case 4: // '\004'
            if(type == 16)
            {
                if(stats[10] == 5)
                {
                    getHitBox();
                    aimAt(MathUtil.randomRange(Sprite.hitBox[0], Sprite.hitBox[2]), MathUtil.randomRange(Sprite.hitBox[1], Sprite.hitBox[3]));
                }
                if(s == null)
                {
                    if(stats[10] != 2)
                    {
                        worldX = j;
                        worldY = k;
                    }
                    if(stats[10] != 2)
                    {
                        if(canReach(((Sprite) (Game.player)).worldX, ((Sprite) (Game.player)).worldY, 12288))
                        {
                            setAction(4);
                            return;
                        }
                        setAction(0);
                        return;
                    }
                } else
                {
                    if(s.type == 5 && (state < 20 || state > 22) && (s.state == 17 || s.state == 19))
                    {
                        setAction(20);
                        return;
                    }
                    if(s.type != 1 && s.type != 29 && state != 20)
                    {
                        setAction(0);
                        return;
                    }
                }
            }
            break;

        case 0: // '\0'
            // timer works as a hit-immunity window. A hit resets it to 400, and hits are ignored
            // while it is still non-negative. Type 16 is hit again once timer is 100 or less, and
            // type 53 is never protected.
            if(timer >= 0 && (type != 16 || timer > 100) && type != 53)
                return;
            if(type == 13 && s.type == 94)
            {
                setAction(20);
                return;
            }
            if(type == 16 && state == 221)
                return;
            // In its guarded poses the type-63 boss ignores hits from other sprites: state 108 in
            // phase 2, state 111 in phase 3, and state 116 in any phase.
            if(type == 63 && s != null && (counter == 2 && state == 108 || counter == 3 && state == 111 || state == 116))
                return;
            // Damage (l) is taken before the death check, so a hit of exactly the remaining health
            // kills.
            health -= l;
            if(Game.paused && type == 62)
            {
                // Before the effect spawns, X is clamped to 81920, so the effect cannot appear
                // past that point.
                if(worldX > 81920)
                    worldX = 81920;
                spawned = Game.spawnSprite(61, 6, worldX, worldY, worldZ);
                spawned.play(54, 1);
                spawned.flags |= 0x800;
            }
            if(health > 0)
            {
                if(Game.paused)
                    break;
                if(type == 16 && stats[10] == 5)
                {
                    timer = 400;
                    this.resetTimerAttack();
                    setAction(216);
                    return;
                }
                timer = 400;
                this.resetTimerAttack();
                setAction(5);
                return;
            }
            if(!Game.paused)
                release();
            if(type != 13 && type != 62 && s.type != 98)
                Game.showMessage(1, 1, 1, 100, 7);
            setAction(20);
            break;
        }
    }

    /** Handles a notification of the given kind for the given state. */
    public void handleMessage(int kind, int arg) {
        if(kind == 18) {
        switch(arg) {
        case 5: // '\005'
            heading = SpriteBehavior.roundToNearest90(heading);
            break;
        case 20: // '\024'
            // activeCount is also the limit on type-63 item drops (arg 114 spawns one only while
            // it is below 1).
            if(Game.boss != null)
                Game.activeCount -= 1;
            if(type == 62)
            {
                Game.wonFlag = true;
                Game.score += 1;
                break;
            }
            if(type == 63 && stats[22] != -1)
            {
                if(companion != null)
                {
                    companion.setAction(-2);
                    companion = null;
                }
                Game.switchTo(stats[22]);
            }
            Game.score += 1;
            break;
        case 215:
          Game.score++;
          break;
        }

        if(type == 63) {
            if(arg == 113)
            {
                if(effect != null && effect.type == 61)
                {
                    effect.setAction(-2);
                    effect = null;
                    return;
                }
            } else
            if(arg == 114)
            {
                if(Game.activeCount < 1)
                {
                    getHitBox();
                    spawned = Game.spawnItem(1, MathUtil.randomRange(Sprite.hitBox[0], Sprite.hitBox[2]), MathUtil.randomRange(Sprite.hitBox[1], Sprite.hitBox[3]), 0);
                    spawned.sequence.setSequence(2);
                    Game.activeCount += 1;
                    return;
                }
            } else
            if(arg == 109 || arg == 116)
            {
                if(counter == 2 || counter == 3)
                {
                    int i3;
                    if(counter == 3)
                        i3 = MathUtil.randomRange(3, 7);
                    else
                        i3 = MathUtil.randomRange(1, 6);
                    // The boss teleports diagonally away from the player by i3 times 16 pixels on
                    // each axis. i3 of 3 gives 3<<12 = 12288, which is 48 pixels.
                    if(MathUtil.randomRange(0, 2) % 2 == 0)
                        worldX = ((Sprite) (Game.player)).worldX + (i3 << 12);
                    else
                        worldX = ((Sprite) (Game.player)).worldX - (i3 << 12);
                    if(MathUtil.randomRange(0, 2) % 2 == 0)
                        worldY = ((Sprite) (Game.player)).worldY + (i3 << 12);
                    else
                        worldY = ((Sprite) (Game.player)).worldY - (i3 << 12);
                    // The position is then clamped into the visible map column and under the map
                    // top. The right edge is pulled in by 15 pixels so the sprite stays fully on
                    // screen.
                    if(worldX >> 8 > Game.mapLeft + 176)
                        worldX = ((Game.mapLeft + 176) - 15) << 8;
                    else
                    if(worldX >> 8 < Game.mapLeft)
                        worldX = Game.mapLeft << 8;
                    if(worldY >> 8 < 192)
                        worldY = 49152;
                    if(worldY >> 8 > Game.mapTop + 172)
                    {
                        worldY = (Game.mapTop + 172) << 8;
                        return;
                    }
                    if(worldY >> 8 < Game.mapTop)
                    {
                        worldY = Game.mapTop << 8;
                        return;
                    }
                }
            } else {
                if(arg == 104)
                {
                    if(counter == 1)
                    {
                        int spot = MathUtil.randomRange(0, 4);
                        // stats[23..] hold (dx, dy) pairs of teleport spots relative to the home
                        // point in stats[2] and stats[3]; spot<<1 indexes a pair.
                        worldX = MathUtil.toPixel(stats[2] + stats[23 + (spot << 1)]);
                        worldY = MathUtil.toPixel(stats[3] + stats[24 + (spot << 1)]);
                        return;
                    }
                } else
                if(arg == 103)
                    return;
            }
        } else
            if(type == 16)
            {
                if(arg == 221)
                {
                    if(effect != null)
                    {
                        effect.setAction(-2);
                        effect = null;
                    }
                    return;
                }
                if(arg == 217)
                    return;
            }
        }
        else { if(kind == 10) {
        switch(arg) {
        case 1: // '\001'
        {
            if(type == 63 && companion != null)
                companion.flags &= ~8;
            Sprite sprite = ((Sprite) (Game.player));
            if(sprite != null)
                aimAt(((Sprite) (sprite)).worldX, ((Sprite) (sprite)).worldY);
            break;
        }

        case 2: // '\002'
        {
            if(type == 53)
            {
                if(worldX < 40960)
                {
                    heading = 0;
                    moveTo(24064, worldY, 0);
                    flags &= ~1;
                } else
                {
                    heading = 180;
                    moveTo(38656, worldY, 0);
                    flags |= 1;
                }
                break;
            }
            int[] ai = getHitBox();
            if(!Sprite.hitTest(worldX, worldY, getHitBox()))
            {
                // Outside its area the sprite walks back to the area's centre. Inside it, the
                // sprite wanders to a random point in the area but no more than 50 pixels (12800)
                // from where it stands.
                moveTo((ai[0] + ai[2]) / 2, (ai[1] + ai[3]) / 2, 0);
            } else
            {
                int rx = MathUtil.randomRange(ai[0], ai[2]);
                int ry = MathUtil.randomRange(ai[1], ai[3]);
                moveTo(Math.min(Math.max(rx, worldX - (50 << 8)), worldX + (50 << 8)), Math.min(Math.max(ry, worldY - (50 << 8)), worldY + (50 << 8)), 0);
            }
            aimAt(targetX, targetY);
            break;
        }
        
        case 20: // '\024'
            flags &= ~0x8000;

            boolean b1 = true;
            if (Game.paused)
                b1 = false;

            if (type == 13) {
                if (stats[11] == 1)
                    b1 = false;
            } else if (type == 16 && stats[10] == 2) {
                b1 = false;
            } else if (type == 16 && companion != null) {
                // The companion is set loose on a random heading with upward velocity. b1 is
                // cleared so no extra burst is emitted for this death.
                companion.setAction(123);
                companion.play(8, -1);
                companion.flags &= ~0x800;
                companion.velocity = 2560;
                companion.speed = 256;
                ((Sprite) companion).heading = MathUtil.randomRange(0, 360);
                b1 = false;
            } else if (type == 63) {
                b1 = false;
            }
            if (b1)
                Game.emitBurst(0, 1, worldX, worldY, worldZ);
            break;
			
        }

            
            if(type == 16)
            {
                if(arg == 221)
                {
                    effect = Game.spawnSprite(26, 4, worldX, worldY, worldZ + 11776);
                    effect.counter = 2;
                    effect.play(13, -1);
                    return;
                }
                if(arg == 217)
                    return;
            } else
            if(type == 63)
            {
                if(arg == 106)
                    return;
                if(arg == 5 && (state == 106 || state == 108) && companion != null)
                {
                    // 12 projectiles are fired in a ring at 30-degree spacing. After that the
                    // companion is removed and dropped, so the ring happens only once.
                    for(int j1 = 0; j1 < 360; j1 += 30)
                    {
                        spawned = Game.createSprite(61, 6, offsetX(j1, 5120), offsetY(j1, 5120));
                        spawned.heading = j1;
                        spawned.speed = 1024;
                        spawned.play(69, -1);
                        spawned.counter = 1;
                        spawned.flags |= 0x10;
                    }

                    companion.setAction(-2);
                    companion = null;
                    return;
                }
            }
        } else if(kind == 3) {
        engaged = false;
        // Resets to the idle state and default heading. The per-type animation is then chosen, and
        // type 16 faces by flag 1.
        state = 0;
        heading = 90;
        switch(type) {
        case 13: // '\r'
            animation = Sprite.animationFor(3);
            if(stats[11] == 1)
            {
                setAction(145);
                return;
            }
            break;

        case 16: // '\020'
            animation = Sprite.animationFor(4);
            heading = (flags & 1) == 0 ? 0 : 180;
            return;

        case 53: // '5'
            animation = Sprite.animationFor(13);
            return;

        case 62: // '>'
            animation = Sprite.animationFor(14);
            break;

        case 63: 
            animation = Sprite.animationFor(15);
            return;
        }
    }}}

    /** Draws the sprite and, when shown, its health bar. */
    public void paintOverlay() {
        super.paintOverlay();
        if((flags & 0x10000) != 0 && (flags & 0x40000000) == 0 && MathUtil.screenState != 2 && MathUtil.screenState != 13 && MathUtil.screenState != 5)
        {
            if(!Game.paused && hasFlag(6) && state != 20 && maxHealth != 0)
            {
                 Graphics g=MathUtil.canvasGraphics;
                 int barX=screenX-15;
                 int barY=screenY-48;
                 g.setColor(0);
                 g.drawRect(barX,barY,30,4);
                 g.setColor(0xFF0000);
                 // The fill is scaled to the 29-pixel inside of the frame: health 50 of maxHealth
                 // 100 draws 14 pixels. maxHealth is checked for zero above, so the division is
                 // guarded.
                 MathUtil.fillRect(barX+1, barY+1, 29*health/maxHealth, 3);

            }
        }
       
    }

	/**
	 * Sets the home point from stats[2] and stats[3] at ground level and enters state 15, which
	 * flies back there.
	 */
	private void returnToBase() {
		targetX = MathUtil.toPixel(stats[2]);
		targetY = MathUtil.toPixel(stats[3]);
		targetZ = 0;
		setAction(15);
	}
}
