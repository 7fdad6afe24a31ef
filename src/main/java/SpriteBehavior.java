/**
 * Per-kind behaviour of plain sprites: {@link #dispatchAction} handles
 * actions sent to a sprite, {@link #updateActor} runs its per-frame update.
 * Racer, PlayerController, Actor and Unit handle both themselves.
 */
public final class SpriteBehavior {

    /**
     * Handles action {@code action} sent to {@code me} by {@code sender}.
     * p1 and p2 usually carry a position, p3 an extra value.
     */
    public static void dispatchAction(Sprite me, Sprite sender, int action, int p1, int p2, int p3) {
        // These class checks run in this order, and each one returns. A sprite that is an instance
        // of more than one of these classes goes to the first match. None of the kind-based
        // handling below runs for Racer, PlayerController, Actor or Unit sprites.
        if (me instanceof Racer) {
            ((Racer)me).onCollide(sender, action, p1, p2, p3);
            return;
        }
        if (me instanceof PlayerController) {
            ((PlayerController)me).onCollide(sender, action, p1, p2, p3);
            return;
        }
        if (me instanceof Actor) {
            // Actor sprites are handed to EntityBehavior.Notify with the same arguments, not to a
            // method on the actor itself.
            EntityBehavior.Notify((Actor)me, sender, action, p1, p2, p3);
            return;
        }
        if (me instanceof Unit) {
            ((Unit)me).onEvent(sender, action, p1, p2, p3);
            return;
        }
        // Actions 28 and 25 skip the handlers for actions 0, 4, 7 and 20 and drop to the final
        // action 6/29 block. Neither matches there, so for a plain sprite these two actions have
        // no effect.
        if (action != 28 && action != 25) {
            if (action == 0) {
                switch (me.kind) {
                    // Kind 30 is a two-position switch that flips between states 161 and 162. It
                    // reacts only once its age is at least 800. updateTimer adds 40 per update, so
                    // starting from age 0 that takes 20 updates.
                    case 30:
                        if (me.age >= 800) {
                            // Before the flip, any sprite held in linked is sent to state -2 and
                            // the reference is dropped, so the switch never keeps a pointer to a
                            // removed sprite.
                            if (me.linked != null) {
                                me.linked.setState(-2);
                                me.linked = null;
                            }
                            // The controlled sprite is looked up by the id in params[7] and kept
                            // in the shared Sprite.temp. Both branches below then set it according
                            // to its kind: 18, 55 or 67.
                            Sprite.temp = Game.findById(me.params[7]);
                            if (me.state == 161) {
                                // Flipping from 161 to 162 puts a kind-18 target in 171 and a
                                // kind-55 target in state 102 with counter 0. A kind-67 target is
                                // scheduled with 600 in both directions.
                                me.setState(162);
                                if (Sprite.temp.kind == 18) {
                                    Sprite.temp.setState(171);
                                } else if (Sprite.temp.kind == 55) {
                                    Sprite.temp.setState(102);
                                    Sprite.temp.counter = 0;
                                } else if (Sprite.temp.kind == 67) {
                                    Game.scheduleSprite(Sprite.temp, 600);
                                }
                            } else if (me.state == 162) {
                                // Flipping back from 162 to 161 puts a kind-18 target in state 0
                                // and only sets counter 1 on a kind-55 target. The kind-55 update
                                // reads that counter when it reaches its start height.
                                me.setState(161);
                                if (Sprite.temp.kind == 18) {
                                    Sprite.temp.setState(0);
                                } else if (Sprite.temp.kind == 55) {
                                    Sprite.temp.counter = 1;
                                } else if (Sprite.temp.kind == 67) {
                                    Game.scheduleSprite(Sprite.temp, 600);
                                }
                            }
                            // Every flip spawns a kind-61 effect at the switch's position, plays
                            // sequence 19 once and sets transform flag 0x800 on it.
                            FrameAnimator effect;
                            (effect = Game.spawn(61, 6, me.posX, me.posY)).play(19, 1);
                            effect.transform |= 0x800;
                        }
                        break;
                    // Kind 41 becomes a moving object when hit by a kind-1 sender: state 1, speed
                    // 2560, and the sender's heading. A hit from any other sender sends it
                    // straight to state 19.
                    case 41:
                        if (sender.kind == 1) {
                            me.setState(1);
                            me.speed = 2560;
                            me.heading = sender.heading;
                            break;
                        }
                        me.setState(19);
                        break;
                    case 88:
                    case 89:
                        // A hit or a blast breaks it (state 182 ends in its removal).
                        if (me.state != 182) {
                            // Entering 182 only once keeps a repeated hit during the breaking
                            // phase from restarting that state.
                            me.setState(182);
                        }
                        break;
                    default:
                        break;
                }
            } else if (action == 4) {
                // For action 4, p1 and p2 are a position. Kinds 5, 93 and 98 also test p3 with
                // isSlope, so p3 carries a terrain code here.
                switch (me.kind) {
                    // Kinds 3 and 36 just snap to the given position (p1, p2).
                    case 3:
                    case 36:
                        me.posX = p1;
                        me.posY = p2;
                        break;
                    case 5:
                        // Kind 5 reacts to contact only in state 17. A slope code in p3 makes it
                        // ignore the contact completely.
                        if (me.state == 17) {
                            if (isSlope(p3)) {
                                return;
                            }
                            // pathClear is set to true just before the flip. It can only read
                            // false afterwards if the flip call cleared it. Headings 90 and 270
                            // use flipVertical, 0 and 180 flipHorizontal, and any other heading
                            // calls neither, so pathClear stays true.
                            me.pathClear = true;
                            if (me.heading != 270 && me.heading != 90) {
                                if (me.heading == 180 || me.heading == 0) {
                                    me.flipHorizontal(me.heading);
                                }
                            } else {
                                me.flipVertical(me.heading);
                            }
                            // With a clear path, kind 5 plays a sound and ends in state 19. With a
                            // blocked path it ends in 19 only when a sender was given. A blocked
                            // contact with a null sender leaves it in state 17.
                            if (me.pathClear) {
                                Game.playSound(1, -1, 1, 100, 7);
                                me.setState(19);
                            } else if (sender != null) {
                                if (sender.state != 20) {
                                    dispatchAction(me, me, 0, me.posX, me.posY, 40);
                                }
                                me.setState(19);
                            }
                        }
                        break;
                    // The operator << binds tighter than &, so this tests whether bit (sector
                    // code) is set in 0xf870000. That mask covers sector codes 16 to 18 and 23 to
                    // 27. Int shifts use only the low five bits, so codes of 32 or more wrap
                    // around.
                    case 27:
                        if ((1 << Game.sectorAt(MainCanvas.fromFixed(me.posX), MainCanvas.fromFixed(me.posY)) & 0xf870000) != 0) {
                            // Inside one of those sectors, kind 27 turns toward the player's
                            // current position and moves at speed 256.
                            me.aimAt(Game.player.posX, Game.player.posY);
                            me.speed = 256;
                        }
                        break;
                    case 41:
                        // A kind-41 sprite that is moving (state 1, set by a kind-1 hit) stops
                        // into state 19 on contact.
                        if (me.state == 1) {
                            me.setState(19);
                        }
                        break;
                    case 61:
                        // A kind-61 effect plays several sequences, and only the one on sequence
                        // 69 is removed on contact.
                        if (me.sequenceId == 69) {
                            me.setState(-2);
                        }
                        break;
                    case 88:
                        // Unlike action 0, contact with kind 88 always restarts state 182, and
                        // first clears transform bit 0x10.
                        me.transform &= ~0x10;
                        me.setState(182);
                        break;
                    case 93:
                        // Kind 93 reacts only if neither the contact's terrain code nor its own
                        // terrain is a slope. Otherwise it returns at once. The same flip test
                        // then decides between two outcomes. A clear path spawns effect 53 at
                        // offsetX/offsetY(6144). A blocked path with a sender spawns it at the
                        // sprite's own position. Either way the sprite is removed.
                        if (!isSlope(p3) && !isSlope(me.terrain)) {
                            me.pathClear = true;
                            if (me.heading != 270 && me.heading != 90) {
                                if (me.heading == 180 || me.heading == 0) {
                                    me.flipHorizontal(me.heading);
                                }
                            } else {
                                me.flipVertical(me.heading);
                            }
                            if (me.pathClear) {
                                Game.spawnSprite(61, 6, me.offsetX(6144), me.offsetY(6144),
                                                 me.posZ).play(53, 1);
                                me.setState(-2);
                                break;
                            }
                            if (sender != null) {
                                Game.spawnSprite(61, 6, me.posX, me.posY, me.posZ).play(53, 1);
                                me.setState(-2);
                            }
                            break;
                        }
                        return;
                    case 98:
                        // Kind 98 reacts only to senderless contact in state 17. On a slope code
                        // it calls stepBlocked(p3) instead. Otherwise, if the flip leaves the path
                        // clear, it snaps to (p1, p2).
                        if (sender == null && me.state == 17) {
                            if (isSlope(p3)) {
                                me.stepBlocked(p3);
                                return;
                            }
                            me.pathClear = true;
                            if (me.heading != 270 && me.heading != 90) {
                                if (me.heading == 180 || me.heading == 0) {
                                    me.flipHorizontal(me.heading);
                                }
                            } else {
                                me.flipVertical(me.heading);
                            }
                            if (me.pathClear) {
                                me.posX = p1;
                                me.posY = p2;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (action != 104) {
                // Action 104 is excluded just above, so for a plain sprite it only reaches the
                // final 6/29 block, where it matches nothing.
                if (action == 7) {
                    // Action 7 resets a kind-8 camera zone to state 0. If it is the active camera,
                    // it first sends itself action 20 while still active. Only then does it clear
                    // Game.activeCamera and set cameraLocked to 2.
                    if (me.kind == 8) {
                        me.setState(0);
                        if (Game.activeCamera == me) {
                            dispatchAction(me, me, 20, 0, 0, 0);
                            Game.activeCamera = null;
                            Game.cameraLocked = 2;
                        }
                    } else if (me.kind == 11 && me.params[7] == 3) {
                        Game.fire(me.params[12], false);
                    }
                } else if (action == 20 && me.kind == 8 && (me.transform & 0x20000000) != 0) {
                    // Re-clamp the scroll limits on the edges this camera zone released.
                    short edges = me.params[11];
                    // Each edge bit restores one map limit. The right and bottom limits are the
                    // map size in cells times 16, minus the view size of 176 by 172. For example,
                    // cellX 40 gives maxScrollX = 640 - 176 = 464.
                    if ((edges & 1) != 0) {
                        Game.minScrollX = 0;
                    }
                    if ((edges & 4) != 0) {
                        Game.maxScrollX = (Game.cellX << 4) - 176;
                    }
                    if ((edges & 2) != 0) {
                        Game.minScrollY = 0;
                    }
                    if ((edges & 8) != 0) {
                        Game.maxScrollY = (Game.cellY << 4) - 172;
                    }
                    // The camera is clamped into the restored limits at once. Then bit 0x20000000
                    // is cleared (the mask 0xdfffffff clears only that bit), so the limits are
                    // restored once until the bit is set again.
                    Game.cameraX = Game.clampScroll(Game.cameraX, Game.minScrollX, Game.maxScrollX);
                    Game.cameraY = Game.clampScroll(Game.cameraY, Game.minScrollY, Game.maxScrollY);
                    me.transform &= 0xdfffffff;
                }
            }
        }
        if (action == 6) {
            if (me.kind == 8) {
                return;
            }
        } else if (action == 29) {
            // Action 29 is checked for every plain sprite that gets this far, including those sent
            // actions 28 or 25, since those only skip the earlier block.
            switch (me.kind) {
                case 18:
                    // For kind 18, a kind-3 sender only counts if its position lies inside this
                    // sprite's bounds; counter 1 is the resulting flag.
                    if (sender.kind == 3) {
                        // Setting counter to 1 blocks the kind-18 update: that update only looks
                        // for the controlled sprite in state 171 while counter is 0, and it resets
                        // counter to 0 at the end of each update. So the block lasts one frame per
                        // action 29.
                        if (Sprite.hitTest(sender.posX, sender.posY, me.bounds)) {
                            me.counter = 1;
                            return;
                        }
                        break;
                    }
                    // A kind-98 sender is captured only if it is not already finishing (state 19)
                    // or captured (state 101). This sprite becomes its partner.
                    if (sender.kind == 98 && sender.state != 19 && sender.state != 101) {
                        // Capture gives the kind-98 sprite this one as its attached partner. In
                        // state 101 the kind-98 update then steers toward the partner and climbs
                        // toward a height derived from the partner's params[6].
                        sender.attached = me;
                        sender.setState(101);
                        return;
                    }
                    break;
                case 96:
                    // Kind 96 locks onto a kind-27 sender only when that sender's counter is 8
                    // and it is not in state 126. It then keeps the sender in linked.
                    if (sender.kind == 27 && sender.counter == 8 && sender.state != 126) {
                        me.setState(102);
                        me.linked = sender;
                        return;
                    }
                    // A kind-30 sender is in the switch family. Action 0 flips it between 161 and
                    // 162, but only if its age has reached 800.
                    if (sender.kind == 30) {
                        me.setState(102);
                        // A kind-30 sender is toggled by sending it action 0 as if it had hit
                        // itself.
                        dispatchAction(sender, sender, 0, 0, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Camera zone update: takes over the camera while the player is inside. */
    public static void updateCameraZone(Sprite camera) {
        // Zones without transform bit 0x10000 do nothing. updateActor uses the same bit to skip
        // inactive plain sprites.
        if ((camera.transform & 0x10000) == 0) {
            return;
        }
        // Bounds are computed once on first use. Everything below reads camera.bounds directly, as
        // [left, top, right, bottom] in fixed-point units.
        if (camera.bounds == null) {
            camera.getBox();
        }
        // params[7] selects the zone type. It decides whether the takeover sends action 19 and how
        // the camera is steered in state 111.
        short zoneType = camera.params[7];
        switch (camera.state) {
            case 0:
                // A waiting zone takes over when the controlled sprite lacks flag 0x40000000, is
                // in range, and is at or below the zone's top edge. Any other active zone is first
                // reset to 0 and released, so at most one zone holds Game.activeCamera.
                if ((Game.controlledSprite.transform & 0x40000000) == 0 && camera.isInRange()
                        && Game.controlledSprite.posY >= camera.bounds[1]) {
                    if (Game.activeCamera != null) {
                        Game.activeCamera.setState(0);
                        Game.activeCamera = null;
                        Game.cameraLocked = 2;
                    }
                    Game.activeCamera = camera;
                    camera.state = 111;
                    if (zoneType != 2) {
                        dispatchAction(camera, camera, 19, 0, 0, 0);
                        return;
                    }
                }
                break;
            case 111:
                {
                    // Type 4 zones keep control even after the controlled sprite leaves range.
                    // Other types release: if still active, they clear Game.activeCamera, set
                    // cameraLocked to 2 and send themselves action 20, then reset to state 0.
                    if (zoneType != 4 && !camera.isInRange()) {
                        if (Game.activeCamera == camera) {
                            Game.activeCamera = null;
                            Game.cameraLocked = 2;
                            dispatchAction(camera, camera, 20, 0, 0, 0);
                        }
                        camera.setState(0);
                        return;
                    }
                    short edges = camera.params[11];
                    int[] box = camera.bounds;
                    switch (zoneType) {
                        case 2:
                            // While bit 0x20000000 is clear, a type 2 zone eases the view toward
                            // its own centre. The centre is the box midpoint in screen units minus
                            // 88 and 86, half of the 176 by 172 view, so the zone's centre lands
                            // mid-screen.
                            if ((camera.transform & 0x20000000) == 0) {
                                int centerX = MainCanvas.fromFixed((camera.bounds[0] + camera.bounds[2]) / 2) - 88;
                                int centerY = MainCanvas.fromFixed((camera.bounds[1] + camera.bounds[3]) / 2) - 86;
                                // The view rectangle counts as inside once its top-left and
                                // bottom-right corners, each pulled in by 1, are both inside the
                                // zone.
                                if (camera.containsPoint(Game.viewRect[0] + 1, Game.viewRect[1] + 1)
                                        && camera.containsPoint(Game.viewRect[2] - 1, Game.viewRect[3] - 1)) {
                                    // 15 sets all four edge bits (1, 2, 4 and 8), so a later
                                    // action 20 restores every map limit.
                                    camera.params[11] = 15;
                                    dispatchAction(camera, camera, 19, 0, 0, 0);
                                    return;
                                }
                                Game.cameraLocked = 2;
                                Game.targetScrollX = centerX;
                                Game.targetScrollY = centerY;
                                return;
                            }
                            // Once bit 0x20000000 is set, a type 2 zone follows the controlled
                            // sprite through centerCamera, shifted by the offsets in params[8] and
                            // params[9].
                            Game.centerCamera();
                            Game.targetScrollX += camera.params[8];
                            Game.targetScrollY += camera.params[9];
                            return;
                        case 3:
                            {
                                // Keep both the player and the focus sprite in view.
                                Sprite focus = Game.findById(camera.params[10]);
                                // The focus sprite counts as lost when it is inactive (bit 0x10000
                                // clear) or has bit 0x8000000 or 0x20000 set. A kind-5 sprite sets
                                // 0x8000000 on its linked sprite each frame. Losing the focus
                                // releases the camera fully and deactivates the zone.
                                boolean lost = !((focus.transform & 0x10000) != 0 && (focus.transform & 0x8020000) == 0);
                                if (lost) {
                                    Game.activeCamera = null;
                                    Game.cameraLocked = 2;
                                    camera.setState(0);
                                    dispatchAction(camera, camera, 20, 0, 0, 0);
                                    camera.deactivate(false);
                                    return;
                                }
                                Sprite player = Game.controlledSprite;
                                int dx = MainCanvas.fromFixed(focus.posX - player.posX);
                                int dy = MainCanvas.fromFixed(focus.posY - player.posY);
                                // If the player and the focus are more than 160 apart horizontally
                                // or 124 vertically, the offset is scaled along its own direction.
                                // One component is pinned to ±160 or ±124, chosen by the angle
                                // sector. For example, in the right sector dx 320 and dy 64 become
                                // dx 160 and dy 32.
                                if (Math.abs(dx) > 160 || Math.abs(dy) > 124) {
                                    int angle;
                                    if ((angle = MainCanvas.angleOf(dx, dy)) <= 315 && angle >= 45) {
                                        if (angle > 225) {
                                            dx = dx * -124 / dy;
                                            dy = -124;
                                        } else if (angle > 135) {
                                            dy = dy * -160 / dx;
                                            dx = -160;
                                        } else {
                                            dx = dx * 124 / dy;
                                            dy = 124;
                                        }
                                    } else {
                                        dy = dy * 160 / dx;
                                        dx = 160;
                                    }
                                }
                                // The camera aims at the point halfway to the focus. After
                                // clamping, that is at most 80 across and 62 down from the player
                                // in the pinned component, within the 88 by 86 half-view. The zone
                                // offsets in params[8] and params[9] are then added.
                                int midX = MainCanvas.fromFixed(player.posX) + (dx >> 1);
                                int midY = MainCanvas.fromFixed(player.posY) + (dy >> 1);
                                Game.targetScrollX = midX - 88 + camera.params[8];
                                Game.targetScrollY = midY - 86 + camera.params[9];
                                Game.cameraLocked = 2;
                                return;
                            }
                        // Types 5 and 6 hold the zone in state 111 but do not move the scroll
                        // target.
                        case 5:
                            return;
                        case 6:
                            return;
                        default:
                            // The default type follows the controlled sprite. It then keeps the
                            // view inside the zone on each edge whose bit is set in params[11]: 1
                            // left, 4 right, 2 top, 8 bottom. For example, a right edge at 600
                            // limits targetScrollX to 600 - 176 = 424.
                            Game.centerCamera();
                            Game.targetScrollX += camera.params[8];
                            Game.targetScrollY += camera.params[9];
                            if ((edges & 1) != 0 && Game.targetScrollX < MainCanvas.fromFixed(box[0])) {
                                Game.targetScrollX = MainCanvas.fromFixed(box[0]);
                            }
                            if ((edges & 4) != 0 && Game.targetScrollX > MainCanvas.fromFixed(box[2]) - 176) {
                                Game.targetScrollX = MainCanvas.fromFixed(box[2]) - 176;
                            }
                            if ((edges & 2) != 0) {
                                // With the top bit set, while the controlled sprite is less than
                                // 32 units below the zone's top, the method returns before
                                // applying the top and bottom clamps.
                                if (Game.controlledSprite.posY < box[1] + MainCanvas.toFixed(32)) {
                                    return;
                                }
                                if (Game.targetScrollY < MainCanvas.fromFixed(box[1])) {
                                    Game.targetScrollY = MainCanvas.fromFixed(box[1]);
                                }
                            }
                            if ((edges & 8) != 0 && Game.targetScrollY > MainCanvas.fromFixed(box[3]) - 172) {
                                Game.targetScrollY = MainCanvas.fromFixed(box[3]) - 172;
                            }
                            return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Gives the sprite a vertical speed and the horizontal speed needed to
     * reach the target when the vertical motion gets there.
     */
    public static void moveToward(Sprite actor, int vSpeed, int targetY, int targetX, int targetZ, int targetVSpeed) {
        // vSpeed is set first, because the horizontal speed is derived from it. frames is the
        // vertical gap divided by the closing speed, which is this sprite's vSpeed minus the
        // target's. If the closing speed converts to zero, speed keeps its previous value.
        actor.vSpeed = vSpeed;
        if (MainCanvas.fromFixed(actor.vSpeed - targetVSpeed) != 0) {
            // Integer division here, in screen units. For example, a gap of 25600 with a closing
            // speed that converts to 10 gives 2560 frames. If that converts to 10 and dist is
            // 5000, speed becomes 500.
            int frames = (targetY - actor.posY) / MainCanvas.fromFixed(actor.vSpeed - targetVSpeed);
            // The horizontal distance uses the X and Z axes, the same pair passed to setTarget
            // below, so speed covers the whole ground distance.
            int dist = approxDistance(actor.posX - targetX, actor.posZ - targetZ);
            // When frames converts to zero, speed is set to 0, which avoids dividing by zero.
            if (MainCanvas.fromFixed(frames) != 0) {
                actor.speed = dist / MainCanvas.fromFixed(frames);
            } else {
                actor.speed = 0;
            }
        }
        // setTarget is called even when the closing speed was zero, so the heading target is
        // always updated.
        actor.setTarget(targetX, targetZ);
    }

    /** Moves a shot; homing shots follow their target. Removes it on hit or off screen. */
    private static void updateShot(Sprite me) {
        // The nearest-target masks depend on the shot type. Plain shots (counter 0) and homing
        // shots (counter 1 or 2) enable different kinds for countDown.
        if (me.counter != 1 && me.counter != 2) {
            // stateMaskA is assigned here, not ORed, so any bits set earlier in the frame are
            // dropped for a shot's countDown.
            Sprite.stateMaskA = 140737488363520L;
        } else {
            Sprite.stateMaskA = 4611686018427387904L;
            if (me.linked != null) {
                // A homing shot is removed as soon as its target's Y is no less than the shot's
                // own. The linked reference is cleared first, so a removed shot never keeps its
                // target.
                if (me.linked.posY >= me.posY) {
                    me.linked = null;
                    me.setState(-2);
                    return;
                }
                // The target's motion is passed as the closing term: its vSpeed when its
                // params[11] is 4 or more, otherwise its speed. Calling moveToward every update
                // re-aims the shot at the target's current position.
                if (me.linked.params[11] >= 4) {
                    moveToward(me, Racer.gravity - 1024, me.linked.posY,
                            me.linked.posX, me.linked.posZ, me.linked.vSpeed);
                } else {
                    moveToward(me, Racer.gravity - 1024, me.linked.posY,
                            me.linked.posX, me.linked.posZ, me.linked.speed);
                }
            }
        }
        // counter 2 never expires through countDown. counter 1 uses 50 and counter 0 uses 10.
        // Every shot is removed once it leaves the 172-high view vertically.
        if (me.counter != 2 && me.countDown(me.counter == 1 ? 50 : 10)
                || MainCanvas.fromFixed(me.posY) > Game.cameraY + 172 || MainCanvas.fromFixed(me.posY) < Game.cameraY) {
            // The test reads as (counter != 2 && countDown(...)) || off-screen, because && binds
            // tighter than ||. So countDown is not even called for counter 2, and the vertical
            // view runs from cameraY to cameraY + 172.
            me.setState(-2);
        }
    }

    /** Ages the sprite and switches state when its timed or animated phase ends. */
    public static void updateTimer(Sprite me) {
        boolean expired = false;
        // Each call adds 40 to age. Age thresholds elsewhere therefore count 40 per update: 800
        // takes 20 updates and 6000 takes 150.
        me.age += 40;
        // When the sprite has a state row and nextRandom(2) is non-zero, it acts as the phase
        // length. The value 10000 also ends the phase early once speed is 0. Without a state row,
        // or with a zero length, the phase ends when the animation sequence reports isDone.
        if (me.stateRow != -1 && me.nextRandom(2) != 0) {
            if (me.age >= me.nextRandom(2)) {
                expired = true;
            } else {
                if (me.nextRandom(2) == 10000) {
                    if (me.speed == 0) expired = true;
                }
            }
        } else if (me.sequence != null) {
            if (me.isDone()) expired = true;
        }
        // An explicit nextAction takes priority over the timed phase's nextRandom(4) follow-up, and
        // nextRandom(4) of -1 means stay.
        if (expired && me.nextAction != -1) {
            me.setState(me.nextAction);
            return;
        }
        // The timed follow-up state is read through nextRandom(4), and -1 there means the sprite
        // stays in its state.
        if (expired && me.stateRow != -1) {
            if (me.nextRandom(4) != -1) me.setState(me.nextRandom(4));
        }
    }

    /** Per-frame update, chosen by class and then by Sprite.kind. */
    public static void updateActor(Sprite sprite) {
        if (sprite instanceof Racer) {
            Racer racer;
            // The Racer branch runs updateTimer, then the state logic, then updatePhysics, then
            // firing. State changes made this frame therefore affect the same frame's physics.
            updateTimer(racer = (Racer) sprite);
            switch (racer.state) {
                case 0:
                    // The posZ thresholds 25600 and 68266 split the depth into three bands. Idle
                    // uses sequences 5, 4 and 3 from near to far, moving uses 2, 1 and 0, and
                    // headings 270 and 90 override with 6 and 7.
                    if (racer.posZ < 25600) racer.play(5, -1);
                    else if (racer.posZ > 68266) racer.play(3, -1);
                    else racer.play(4, -1);
                    racer.speed = 0;
                    // readDirection(0) returning true means directional input this frame, so the
                    // racer starts moving. Key 5 is checked as well in the same frame.
                    if (racer.readDirection(0)) racer.setState(1);
                    // Each press of key 5 toggles Racer.firing, which turns the shots on and off.
                    if (MainCanvas.isKeyPressed(5)) Racer.firing = !Racer.firing;
                    break;
                case 1: {
                    // dir keeps the heading from before readDirection. A changed heading re-enters
                    // state 1 through setState, while this frame's animation and flag still use
                    // the old heading.
                    int dir = racer.heading;
                    if (racer.readDirection(0)) {
                        if (dir != racer.heading) racer.setState(1);
                    } else racer.setState(0);
                    if (dir == 270) racer.play(6, -1);
                    else if (dir == 90) racer.play(7, -1);
                    else if (racer.posZ < 25600) racer.play(2, -1);
                    else if (racer.posZ > 68266) racer.play(0, -1);
                    else racer.play(1, -1);
                    // Headings from 90 to 270 inclusive clear transform bit 1 and all others set
                    // it, so the bit tracks which half of the circle the heading is in.
                    if (dir >= 90 && dir <= 270) {
                        racer.transform &= ~1;
                        break;
                    }
                    racer.transform |= 1;
                    break;
                }
                case 20:
                    // State 20 lowers posZ by 768 per update. From 25600 that takes 34 updates to
                    // reach zero or below. Then an effect is spawned, Racer.gravity is zeroed and
                    // the racer moves to state 21.
                    racer.posZ -= 768;
                    if (racer.posZ <= 0) {
                        (Sprite.temp = Game.spawnSprite(61, 6, racer.posX, racer.posY,
                                racer.posZ)).play(54, 1);
                        Sprite.temp.transform |= 0x800;
                        Racer.gravity = 0;
                        racer.setState(21);
                    }
                    break;
                case 22:
                    // Scene 12 is requested only while no screen effect runs (effectType 0).
                    // Otherwise state 22 waits.
                    if (Game.effectType == 0) Audio.changeScene(12);
                    break;
                default:
                    break;
            }
            racer.updatePhysics();
            // Shots fire in pairs every 10th frame tick while firing, offset 6144 to either side.
            // This matches the ±24 screen offset below, which uses 8 fractional bits.
            if (Racer.firing && MainCanvas.frameCounter % 10 == 0) {
                // Fire a pair of shots, aimed at the locked target if there is one.
                for (int i = 0; i < 2; i++) {
                    (Sprite.temp = Game.spawnSprite(94, 6, racer.posX + (i == 0 ? -6144 : 6144),
                            racer.posY, racer.posZ)).play(42, -1);
                    // Without a locked target (Racer.lockedTarget), the shot flies a straight path toward
                    // (Racer.aimScreenX, Racer.aimScreenY) as counter 2. With one, it homes as counter
                    // 1.
                    if (Racer.lockedTarget == null) {
                        // The screen position is offset by the same ±24 as the fixed-point spawn
                        // offset, so both coordinate sets start from the same point.
                        Sprite.temp.x = racer.x + (i == 0 ? -24 : 24);
                        Sprite.temp.y = racer.y;
                        Sprite shot = Sprite.temp;
                        // A straight shot targets a point 102400 above the racer in Y, at the
                        // aim's screen coordinates. Its horizontal speed uses the same
                        // frames-over-distance rule as moveToward, but measures the distance in
                        // screen units converted back to fixed.
                        int aimY = racer.posY - 102400;
                        int aimX = Racer.aimScreenX;
                        int aimZ = Racer.aimScreenY;
                        shot.vSpeed = Racer.gravity - 1024;
                        if (MainCanvas.fromFixed(shot.vSpeed) != 0) {
                            int frames = (aimY - shot.posY) / MainCanvas.fromFixed(shot.vSpeed);
                            int dist = approxDistance(MainCanvas.toFixed(shot.x - aimX), MainCanvas.toFixed(shot.y - aimZ));
                            if (MainCanvas.fromFixed(frames) != 0) {
                                shot.speed = dist / MainCanvas.fromFixed(frames);
                            } else {
                                shot.speed = 0;
                            }
                        }
                        int dx = aimX - shot.x;
                        int dy = aimZ - shot.y;
                        // The heading is set only when the shot is not already on the aim point.
                        // angleOf(0, 0) is never asked for.
                        if (dx != 0 || dy != 0) {
                            shot.heading = MainCanvas.toDegrees(MainCanvas.angleOf(dx, dy));
                        }
                        Sprite.temp.nextX = Racer.aimScreenX;
                        Sprite.temp.nextY = Racer.aimScreenY;
                        // path holds the start and end of the straight flight as [startX, endX,
                        // startY, endY] in screen units.
                        Sprite.temp.path = new int[4];
                        Sprite.temp.path[0] = Sprite.temp.x;
                        Sprite.temp.path[1] = Sprite.temp.nextX;
                        Sprite.temp.path[2] = Sprite.temp.y;
                        Sprite.temp.path[3] = Sprite.temp.nextY;
                        // Counter 2 means updateShot never removes this shot through countDown.
                        // Only leaving the view vertically does.
                        Sprite.temp.counter = 2;
                    } else {
                        // A homing shot stores its target in linked. updateShot then calls
                        // moveToward every update with the same arguments as here.
                        Sprite.temp.linked = Racer.lockedTarget;
                        if (Racer.lockedTarget.params[11] >= 4) {
                            moveToward(Sprite.temp, Racer.gravity - 1024, Racer.lockedTarget.posY,
                                    Racer.lockedTarget.posX, Racer.lockedTarget.posZ, Racer.lockedTarget.vSpeed);
                        } else {
                            moveToward(Sprite.temp, Racer.gravity - 1024, Racer.lockedTarget.posY,
                                    Racer.lockedTarget.posX, Racer.lockedTarget.posZ, Racer.lockedTarget.speed);
                        }
                        Sprite.temp.counter = 1;
                    }
                    // Each spawned shot decrements shotTimer once, so a pair takes 2 off per
                    // volley, with 0 as the floor.
                    if (--Racer.shotTimer < 0) Racer.shotTimer = 0;
                }
            }
            return;
        }
        if (sprite instanceof PlayerController) {
            ((PlayerController) sprite).updateBehavior();
            return;
        }
        if (sprite instanceof Actor) {
            EntityBehavior.UpdateAI((Actor) sprite);
            return;
        }
        if (sprite instanceof Unit) {
            ((Unit) sprite).update();
            return;
        }
        Sprite me = sprite;
        // updated is set even for inactive sprites, before the active check returns.
        me.updated = true;
        // Inactive plain sprites, without bit 0x10000, stop here, before updateTimer, so their age
        // does not grow.
        if ((me.transform & 0x10000) == 0) return;
        updateTimer(me);
        // The label behavior lets inner switches leave the whole kind switch. In the kind-28 case
        // that skips the removal after its inner switch.
        behavior: switch (me.kind) {
            case 5: {
                // In state 0 with a link id in params[6], the linked sprite is looked up once and
                // then gets bit 0x8000000 every update. A type 3 camera zone treats that bit as a
                // lost focus.
                if (me.state == 0 && me.params[6] != -1) {
                    if (me.linked == null) {
                        me.linked = Game.findById(me.params[6]);
                    }
                    if (me.linked != null) {
                        me.linked.transform |= 0x8000000;
                    }
                }
                if (me.state == 16) {
                    // While held (state 16), kind 5 reports terrain -1 through setHeldTerrain.
                    // Kind 98 uses 23 in the same state.
                    me.setHeldTerrain(-1);
                    break;
                }
                if (me.state == 17) {
                    me.speed = 2560;
                    // Landing in zone 23 keeps the current speed in baseSpeed for the fall in
                    // state 24.
                    if (me.terrain == 23) {
                        me.baseSpeed = me.speed;
                        me.setState(24);
                        break;
                    }
                    // When advanceAlong reports true, the landing sector decides the outcome.
                    // Sector 18 hands over to a new kind-80 sprite linked back to this one and
                    // removes this sprite. Any other sector ends in state 19.
                    if (me.advanceAlong(false, -512)) {
                        me.terrain = Game.sectorAt(MainCanvas.fromFixed(me.posX), MainCanvas.fromFixed(me.posY));
                        if (me.terrain == 18) {
                            (Sprite.temp = Game.spawn(80, 6, me.posX, me.posY)).linked = me;
                            me.setState(-2);
                            break;
                        }
                        me.setState(19);
                        break;
                    }
                    // Bit 13 is ORed into the mask rather than assigned, so bits set earlier in
                    // this frame remain enabled for this countDown(1000).
                    Sprite.stateMaskA |= 0x2000L;
                    if (me.countDown(1000)) {
                        me.setState(-2);
                        break;
                    }
                } else if (me.state == 24) {
                    // In the fall (state 24), horizontal speed takes the saved baseSpeed, which
                    // then decays to 7/8 per update: 2560, 2240, 1960 and so on. vSpeed drops by
                    // 512 per update, floored at -3072. Subtracting vSpeed from posY moves the
                    // sprite down the screen faster each update.
                    me.speed = me.baseSpeed;
                    me.baseSpeed = me.baseSpeed * 7 / 8;
                    me.transform &= ~0x10;
                    me.vSpeed -= 512;
                    if (me.vSpeed < -3072) me.vSpeed = -3072;
                    me.posY -= me.vSpeed;
                    if (me.collides(16 + MainCanvas.fromFixed(me.posZ))) me.setState(-2);
                }
                return;
            }
            case 8:
                // The zone that owns the camera is driven from elsewhere, so only waiting zones
                // run updateCameraZone here.
                if (Game.activeCamera == sprite) return;
                updateCameraZone(sprite);
                break;
            case 9: {
                // Door: moves the hero to the linked door or to another level.
                Actor hero = Game.player;
                // getBox on the door fills me.bounds, which the proportional mapping below uses,
                // while the hero's box is taken from the return value.
                me.getBox();
                boolean inside = Sprite.rectsOverlap(hero.getBox(), me.bounds);
                short targetDoor = me.params[7];
                // The destination in params[11] and params[12] is in screen units and is converted
                // to fixed here. For a room move it is used only when no linked exit door is
                // found.
                int destX = MainCanvas.toFixed(me.params[11]);
                int destY = MainCanvas.toFixed(me.params[12]);
                short level = me.params[14];
                // The door does nothing when it has neither a target door nor a full destination
                // and its level is not -1. It also does nothing while bit 0x20000000 is set, or
                // when the hero is outside it. Bit 0x20000000 marks an exit the hero just arrived
                // through. Leaving the box clears it, so the hero is not sent straight back.
                if (targetDoor <= 0 && (destX <= 0 || destY <= 0) && level != -1
                        || (me.transform & 0x20000000) != 0 || !inside) {
                    if (!inside) {
                        me.transform &= 0xdfffffff;
                    }
                } else {
                    short trigger = me.params[9];
                    // params[9] is the trigger type. Type 0 goes through immediately, and other
                    // types only while effect 5 or 16 is running.
                    if (Game.effectType == 5 || trigger == 0 || Game.effectType == 16) {
                        // A non-negative params[15] is passed on as Game.entryIndex, and any
                        // negative value becomes -1.
                        if (me.params[15] >= 0) {
                            Game.entryIndex = me.params[15];
                        } else {
                            Game.entryIndex = -1;
                        }
                        short heading = me.params[13];
                        // A level above -2 means a scene change rather than a move within the
                        // room. Level -1 keeps the game mode, and other values switch it through
                        // Audio.setGameMode. The spawn point and heading are stored in Game before
                        // scene 4 is requested.
                        if (level > -2) {
                            me.deactivate(false);
                            Game.setTag(me.tag);
                            int spawnX = MainCanvas.fromFixed(destX);
                            int spawnY = MainCanvas.fromFixed(destY);
                            Game.startEffect((byte) 0, 0);
                            if (level != -1) {
                                // On deviceType 2 the pending track is cleared to -1. On other
                                // device types the current track is kept for after the change.
                                if (MainCanvas.deviceType == 2) {
                                    Game.pendingTrack = -1;
                                } else {
                                    Game.pendingTrack = Game.currentTrack;
                                }
                                Audio.setGameMode(level);
                            }
                            Game.spawnX = spawnX;
                            Game.spawnY = spawnY;
                            Game.spawnHeading = heading;
                            Audio.changeScene(4);
                            break;
                        }
                        // Level -2 or below is a move within the level. A non-negative params[13]
                        // sets the hero's heading, and that heading picks the mapping below.
                        if (heading >= 0) {
                            hero.heading = heading;
                        }
                        short fromRoom = me.params[8];
                        short toRoom = -1;
                        Sprite exit;
                        if ((exit = Game.findById(targetDoor)) != null) {
                            toRoom = exit.params[8];
                            int[] exitBox = exit.getBox();
                            // For vertical headings, X keeps the hero's proportion across the
                            // door. For example, at 300 into a 1000-wide entry, an exit from 5000
                            // to 7000 gives 5000 + 2000 * 300 / 1000 = 5600. Y lands on the exit's
                            // top edge for heading 270 and on the bottom edge otherwise.
                            // Horizontal headings mirror this with X on the left or right edge.
                            if (hero.heading != 180 && hero.heading != 0) {
                                destX = exitBox[0] + (exitBox[2] - exitBox[0]) * (hero.posX - me.bounds[0])
                                        / (me.bounds[2] - me.bounds[0]);
                                destY = exitBox[hero.heading == 270 ? 1 : 3];
                            } else {
                                destX = exitBox[hero.heading == 180 ? 0 : 2];
                                destY = exitBox[1] + (exitBox[3] - exitBox[1]) * (hero.posY - me.bounds[1])
                                        / (me.bounds[3] - me.bounds[1]);
                            }
                            // The exit gets bit 0x20000000, so the hero landing inside it does not
                            // trigger it until they step out.
                            exit.transform |= 0x20000000;
                        }
                        hero.posX = destX;
                        hero.posY = destY;
                        // The hero's screen coordinates are rebuilt from the new position through
                        // offsetX and offsetY with 10 converted to fixed.
                        hero.x = hero.offsetX(MainCanvas.toFixed(10));
                        hero.y = hero.offsetY(MainCanvas.toFixed(10));
                        if (hero.target != null) {
                            FrameAnimator carried = hero.target;
                            carried.x = hero.posX;
                            carried.y = hero.posY;
                        }
                        hero.setState(0);
                        // An active camera zone whose tag differs from the destination room is
                        // deactivated.
                        if (Game.activeCamera != null && Game.activeCamera.tag != toRoom) {
                            Game.activeCamera.deactivate(false);
                        }
                        // Crossing between rooms deactivates the room sprite with the source id in
                        // params[8]. The destination room, taken from the exit door's params[8],
                        // is detached and updated at once through a recursive updateActor call.
                        // Ids of 0 or less are skipped.
                        if (fromRoom != toRoom) {
                            if (fromRoom > 0) {
                                Game.findById(fromRoom).deactivate(false);
                            }
                            if (toRoom > 0) {
                                Sprite room = Game.findById(toRoom);
                                room.detach();
                                updateActor(room);
                            }
                        }
                        // Trigger type 0 only locks the camera. Other types also reload the room,
                        // mark it changed, update the camera and refresh the display.
                        if (trigger == 0) {
                            Game.cameraLocked = 2;
                            break;
                        }
                        Game.reloadRoom();
                        Game.roomChanged = true;
                        Game.updateCamera();
                        Game.refresh(false);
                        break;
                    }
                    // Trigger type 0 always takes the branch above, so in practice this only holds
                    // back type 7. Any other type starts effect 4 with the door's tag and acts on
                    // a later frame, while effect 5 or 16 runs.
                    if (trigger != 7 && trigger != 0) {
                        Game.startEffect((byte) 4, me.tag);
                        break;
                    }
                }
                return;
            }
            case 11: {
                // Trigger: checks its condition and fires its targets once met.
                if ((me.transform & 0x10000) != 0 && (Game.lastCheckpoint != Game.checkpoint || Game.lastCheckpoint == -1)) {
                    boolean fired = false;
                    switch (me.params[7]) {
                        case 0:
                            // Type 0 fires as soon as the controlled sprite is in range and lacks
                            // flag 0x40000000.
                            if ((Game.controlledSprite.transform & 0x40000000) == 0 && me.isInRange()) {
                                fired = true;
                                me.deactivate(true);
                            }
                            break;
                        case 1: {
                            boolean touched = false;
                            // Type 1 watches up to three sprite ids in params[9] to params[11]. A
                            // watched kind-1 sprite counts only while the player has health and is
                            // not in state 134, 51 or 52.
                            for (int slot = 0; slot < 3; slot++) {
                                Sprite other;
                                if ((other = Game.findById(me.params[slot + 9])) != null && (other.kind != 1 || Game.player.health > 0
                                        && Game.player.state != 134 && Game.player.state != 51 && Game.player.state != 52)
                                        && Sprite.hitTest(other.posX, other.posY, me.getBox())) {
                                    touched = true;
                                    break;
                                }
                            }
                            if (touched) {
                                // Unless params[15] is 5, params[8] is decremented on every update
                                // with contact, and the trigger fires only once it drops below
                                // zero. For example, 2 means the third touching update fires.
                                // Since this counts updates and not entries, it is a dwell time.
                                if (me.params[15] != 5 && --me.params[8] >= 0) {
                                    break;
                                }
                                fired = true;
                                me.deactivate(true);
                            }
                            break;
                        }
                        case 4: {
                            boolean allGone = true;
                            // Type 4 fires when every listed slot is empty. A slot is empty if its
                            // id is 0 or less, the sprite is not found, or the sprite has bit
                            // 0x80000000 or 0x20000. It uses the same params[8] countdown as type
                            // 1.
                            for (int slot = 0; slot < 3; slot++) {
                                short id;
                                FrameAnimator other;
                                if ((id = me.params[slot + 9]) > 0 && (other = Game.findById(id)) != null
                                        && (other.transform & 0x80000000) == 0 && (other.transform & 0x20000) == 0) {
                                    allGone = false;
                                }
                            }
                            if (allGone) {
                                if (me.params[15] != 5 && --me.params[8] >= 0) {
                                    break;
                                }
                                fired = true;
                                me.deactivate(true);
                            }
                            break;
                        }
                        case 6:
                            // Type 6 watches the state of the sprite in params[9]. The first
                            // update only records it. It fires on a change only if the recorded
                            // state was non-zero, and always records the new one. For example, 0
                            // to 5 just records, then 5 to 7 fires.
                            if (me.linked == null) {
                                me.linked = Game.findById(me.params[9]);
                                me.counter = me.linked.state;
                                break;
                            }
                            if (me.linked.state != me.counter) {
                                if (me.counter != 0) {
                                    fired = true;
                                    me.deactivate(true);
                                }
                                me.counter = me.linked.state;
                            }
                            break;
                        case 7:
                            // Type 7 follows an active quest. It completes when quest value 3
                            // reaches quest value 2 with no screen effect running, which triggers
                            // event params[13] and clears the quest. Past 20000 (more than 500
                            // frames at 40 each) it keeps triggering event params[12] on every
                            // update.
                            if (me.isActivated() && Game.activeQuest == me.params[8] && Game.questValue(Game.activeQuest, 0) == 0) {
                                if (Game.effectType == 0 && Game.questValue(Game.activeQuest, 3) >= Game.questValue(Game.activeQuest, 2)) {
                                    Game.triggerEvent(me.params[13]);
                                    Game.activeQuest = -1;
                                    me.deactivate(true);
                                    break;
                                }
                                if ((MainCanvas.frameCounter - Game.timerStart) * 40 > 20000) {
                                    Game.triggerEvent(me.params[12]);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    short action;
                    // params[15] chooses what firing does. Types 4, 5 and 7 do nothing more. Type
                    // 0 triggers the events in params[12] to params[14]. Type 6 does nothing for
                    // each slot. Any other type fires those ids through Game.fire, passing true
                    // only for type 2, and marks each returned sprite with 0x80.
                    if (fired && (action = me.params[15]) != 4 && action != 5 && action != 7) {
                        for (int slot = 0; slot < 3; slot++) {
                            short targetId = me.params[slot + 12];
                            if (action == 0) {
                                Game.triggerEvent(targetId);
                            } else {
                                FrameAnimator target;
                                if (action != 6 && (target = Game.fire(targetId, action == 2)) != null) {
                                    target.transform |= 0x80;
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 12:
                // The link id in params[7] is resolved once, and lookups stop after the first
                // success.
                if (me.params[7] != -1 && me.linked == null) {
                    me.linked = Game.findById(me.params[7]);
                }
                // The controlled character touching it gets its contact (action 4).
                if (me.isInRange()) {
                    dispatchAction(Game.controlledSprite, me, 4, me.posX, me.posY, 0);
                }
                return;
            case 18:
                // counter is reset at the end of every update, so entering range requires a fresh
                // flag each frame.
                if (me.state == 171 && me.counter == 0) {
                    // The controlled sprite is only caught while not rising (vSpeed 0 or less).
                    // Action 100 passes this sprite's position and its params[6] as p3.
                    if (me.isInRange() && Game.controlledSprite.vSpeed <= 0) {
                        dispatchAction(Game.controlledSprite, me, 100, me.posX, me.posY, me.params[6]);
                        me.setState(172);
                    }
                } else if (me.state == 172) {
                    // In state 172 the sprite waits for the controlled sprite to leave range, then
                    // releases it with action 101. If the controlled sprite's linked field no
                    // longer points here, it just returns to 171.
                    if (Game.controlledSprite.linked == me) {
                        if (!me.isInRange()) {
                            dispatchAction(Game.controlledSprite, me, 101, me.posX, me.posY, 0);
                            me.setState(171);
                        }
                    } else {
                        me.setState(171);
                    }
                }
                me.counter = 0;
                return;
            case 20:
            case 48:
                return;
            case 25:
                // In state 0 with params[10] non-zero, the sprite refreshes and waits for
                // Sprite.inputActive. Then it clears transform bit 8, sets 0x10 and moves to 101.
                if (me.state == 0 && me.params[10] != 0) {
                    me.refreshSprite();
                    if (Sprite.inputActive()) {
                        me.transform &= ~8;
                        me.transform |= 0x10;
                        me.setState(101);
                        break;
                    }
                } else if (me.state == 101) {
                    // The sound is requested on every update in state 101, including those spent
                    // waiting out the params[12] delay.
                    Game.playSound(4, 800);
                    // params[12] is a delay consumed by frameTime before the choice between states
                    // 104 and 102.
                    if (me.params[12] > 0) {
                        me.params[12] -= MainCanvas.frameTime;
                        break;
                    }
                    if (Game.perspectiveMode) {
                        me.setState(104);
                    } else {
                        me.setState(102);
                    }
                    // When the launch starts, the sprite in linked is removed.
                    if (me.linked != null) {
                        me.linked.setState(-2);
                        break;
                    }
                } else {
                    if (me.state == 102 || me.state == 103 || me.state == 104) {
                        // In the moving states the speed comes from params[11] in screen units.
                        // Outside perspective mode the mask gets bit 1 for countDown(10), then bit
                        // 16 on top of it for countDown(1000). Since the bits are ORed, the second
                        // call sees both plus any earlier bits.
                        me.speed = MainCanvas.toFixed(me.params[11]);
                        if (me.hitsLine(64, me.heading)) me.setState(-2);
                        if (Game.perspectiveMode) {
                            Sprite.stateMaskA |= 0x800000000000L;
                            me.countDown(10);
                            break;
                        }
                        Sprite.stateMaskA |= 2L;
                        me.countDown(10);
                        Sprite.stateMaskA |= 0x10000L;
                        me.countDown(1000);
                        break;
                    }
                    // Type 3 cycles through timed states. 106 goes to 107 at age params[12] and
                    // 108 goes to 105 at params[13]. In 107 the mask is replaced and countDown(20)
                    // runs from frame index 3 on.
                    if (me.params[10] == 3) {
                        switch (me.state) {
                            case 106:
                                if (me.age >= me.params[12]) me.setState(107);
                                break;
                            case 108:
                                if (me.age >= me.params[13]) me.setState(105);
                                break;
                            default:
                                break;
                        }
                        if (me.state == 107) {
                            if (me.frameIndex >= 3) {
                                Sprite.stateMaskA = 536870914L;
                                me.countDown(20);
                            }
                        }
                    }
                }
                return;
            case 26:
                // A null params array or counter 2 skips the input handling and only runs the
                // sequence-12 follow below.
                if (me.params != null && me.counter != 2) {
                    me.refreshSprite();
                    // counter values: 0 idle, 1 held, 2 skipped, 3 released and aging out after
                    // 300.
                    if (me.counter == 0 && Sprite.inputActive()) {
                        me.counter = 1;
                        if (me.linked != null) {
                            me.transform &= ~8;
                        }
                    } else if (me.sequenceId == 16) {
                        if (Game.controlledSprite != Game.player) {
                            me.counter = 0;
                            me.setState(-2);
                        }
                    } else if (me.counter == 1 && !Sprite.inputActive()) {
                        // Releasing input while held does one of two things. Unlinked, the sprite
                        // goes to counter 3 with age reset. Because updateTimer adds 40 before
                        // this test, it is removed on the 8th later update, when age is 320.
                        // Linked, it goes back to idle and restores transform bit 8.
                        if (me.linked == null) {
                            me.counter = 3;
                            me.age = 0;
                        } else {
                            me.counter = 0;
                            me.transform |= 8;
                        }
                    } else if (me.counter == 3 && me.age >= 300) {
                        me.setState(-2);
                        break;
                    }
                    if (me.sequenceId == 16) {
                        // Sequence 16 rides above Game.player, 11776 + 5120 = 16896 fixed units
                        // higher in Y, using the player's Z.
                        me.setPosition(Game.player.posX, Game.player.posY - 11776 - 5120, Game.player.posZ);
                        break;
                    }
                } else if (me.sequenceId == 12) {
                    me.setPosition(Game.player.posX, Game.player.posY - 11776 - 5120, Game.player.posZ);
                    // The sequence-12 variant also follows the player and is removed as soon as
                    // key 6 is pressed.
                    if (MainCanvas.isKeyPressed(6)) {
                        me.setState(-2);
                    }
                }
                return;
            case 27: {
                // Pickups are skipped once removed (-2) or already being collected (125 or 126),
                // and while the controlled sprite is hidden.
                if (me.state != -2 && me.state != 125 && me.state != 126 && !Game.controlledSprite.isHidden()) {
                    boolean done = false;
                    if (me.counter == 0) {
                        // The aimed actor's rect is copied out before getHitBox on this sprite,
                        // since both use shared scratch rectangles.
                        System.arraycopy(Game.controlledSprite.getHitBox(), 0, Sprite.scratchBox, 0, 4);
                        me.getHitBox();
                        // Only counter-0 pickups use the precise hit boxes. Other types rely on
                        // the bounds overlap on the next line.
                        if (Sprite.rectsOverlap(Sprite.rect, Sprite.scratchBox)) done = true;
                    }
                    if (!done && !Sprite.rectsOverlap(Game.controlledSprite.bounds, me.bounds)) {
                        // When advanceAlong reports true and the sprite has stopped, it picks a
                        // random heading from 0 to 180, enters 124 and plays the sequence numbered
                        // by its counter.
                        if (me.advanceAlong(true, -512) && me.speed == 0) {
                            me.heading = MainCanvas.randomRange(0, 180);
                            me.setState(124);
                            me.play(me.counter, -1);
                        }
                        // A pickup resting on the ground (posZ 0, no vertical speed) has any
                        // leftover horizontal speed zeroed.
                        if (me.posZ == 0 && me.vSpeed == 0 && me.speed != 0) me.speed = 0;
                        if (me.counter == 0) {
                            // A counter-0 pickup with bit 0x80000000 deactivates at age 6000,
                            // which is 150 updates after its age started. It is drawn toward the
                            // controlled sprite at speed 768 while canReach with 12800 succeeds.
                            if (me.age >= 6000 && (me.transform & 0x80000000) != 0) {
                                me.deactivate(true);
                            }
                            if (me.canReach(Game.controlledSprite.posX, Game.controlledSprite.posY, 12800)) {
                                me.speed = 768;
                                me.aimAt(Game.controlledSprite.posX, Game.controlledSprite.posY);
                            }
                        }
                    } else {
                        // Picked up: the item type is held in counter.
                        me.setState(125);
                        // The collect animation uses sequence counter + 1, played once.
                        me.play(me.counter + 1, 1);
                        // counter 6, 10 and 13 switch the actor mode. Types 10 and 13 only do so
                        // for a kind-1 collector, in which case the actor moves to state 118.
                        if (me.counter == 6) {
                            Game.playSound(1, 0, 1, 100, 7);
                            if (Game.controlledSprite.kind == 1) {
                                Game.startEffect((byte) 21, 0);
                                Actor.setMode(1);
                                Game.controlledSprite.setState(118);
                            } else {
                                Actor.setMode(3);
                            }
                        } else if (me.counter == 10) {
                            // Types 10 and 13 break out early for a collector that is not kind 1.
                            // The pickup still enters 125, but no sound, effect or mode change
                            // happens.
                            if (Game.controlledSprite.kind != 1) {
                                break;
                            }
                            Game.playSound(1, 0, 1, 100, 7);
                            Game.startEffect((byte) 21, 0);
                            Actor.setMode(2);
                            Game.controlledSprite.setState(118);
                        } else if (me.counter == 8) {
                            Game.playSound(1, 0, 1, 100, 15);
                            // Type 8 starts effect 13 only the first time, because
                            // Actor.introShown stays true afterwards.
                            if (!Actor.introShown) Game.startEffect((byte) 13, 3);
                            Actor.introShown = true;
                        } else if (me.counter == 13) {
                            if (Game.controlledSprite.kind != 1) {
                                break;
                            }
                            Game.playSound(1, 0, 1, 100, 7);
                            Game.startEffect((byte) 21, 0);
                            Actor.setMode(0);
                            Game.controlledSprite.setState(118);
                        } else {
                            // Non-zero types that reach here only play the sound. Type 0 also adds
                            // to Game.itemsCollected and marks the HUD for redraw.
                            if (me.counter != 0) {
                                Game.playSound(1, 0, 1, 100, 15);
                                break;
                            }
                            Game.playSound(1, 0, 1, 100, 15);
                            Game.itemsCollected++;
                            Game.hudDirty = true;
                        }
                    }
                }
                return;
            }
            case 28:
                // Script trigger: a plain break removes it, break behavior keeps it.
                switch (me.params[7]) {
                    case 0:
                        if (me.isInRange()) {
                            // Type 0 sets the game tag to this trigger's tag before requesting
                            // scene 15, then deactivates.
                            Game.setTag(me.tag);
                            Audio.changeScene(15);
                            me.deactivate(true);
                            break behavior;
                        }
                        return;
                    case 1:
                        if ((Game.controlledSprite.transform & 0x40000000) == 0 && ((Actor) Game.controlledSprite).health > 0 && me.isInRange()) {
                            me.deactivate(true);
                            Game.setTag(me.tag);
                            break behavior;
                        }
                        return;
                    case 2:
                        // Type 2 plays sound params[8] with params[9] on every update while
                        // activated, and stays.
                        if (me.isActivated()) {
                            Game.playSound(me.params[8], me.params[9]);
                            break behavior;
                        }
                        return;
                    case 3:
                        // Type 3 repeats every params[8] + params[9] of age by resetting age. For
                        // example, 400 and 600 give a reset every 1000, which is 25 updates. Type
                        // 4 does the same with params[8] alone.
                        if (me.age >= me.params[9] + me.params[8]) {
                            me.age = 0;
                            break behavior;
                        }
                        return;
                    case 4:
                        if (me.age >= me.params[8]) {
                            me.age = 0;
                            break behavior;
                        }
                        return;
                    case 5:
                        if (Game.perspectiveMode && Sprite.rectsOverlap(me.getBox(), Game.viewRect)) {
                            // Type 5 sets Racer.gravity to minus params[8] in fixed units, but
                            // only in perspective mode while its box overlaps the view.
                            Racer.gravity = -MainCanvas.toFixed(me.params[8]);
                            me.deactivate(true);
                            break behavior;
                        }
                        return;
                    case 6:
                        if (Game.inZone(me.bounds)) {
                            Game.steer = me.params[8];
                            // maxY is taken from params[3], and minY lies params[9] below it.
                            Game.minY = (Game.maxY = me.params[3]) - me.params[9];
                            me.deactivate(true);
                            break behavior;
                        }
                        return;
                    case 9:
                        // Bursts appear on roughly one update in eleven (randomRange(0, 10) == 5) at
                        // a random point in the params[5] by params[6] area, in screen
                        // coordinates.
                        if (!Game.paused && Sprite.rectsOverlap(Game.viewRect, me.bounds) && MainCanvas.randomRange(0, 10) == 5) {
                            Game.spawnBurst(25, 25,
                                            me.params[2] - Game.cameraX
                                            + MainCanvas.randomRange(0, me.params[5]) - 25,
                                            me.params[3] - Game.cameraY
                                            + MainCanvas.randomRange(0, me.params[6]) - 25, 50, 50, true);
                            break behavior;
                        }
                        return;
                    case 12:
                        // Type 12 sets Game.overlayRequested on every update while its conditions
                        // hold. The HUD is marked dirty only when overlayShown changes, in either
                        // direction. Neither path removes the trigger.
                        if (Game.player != null && Game.partner != null && me.isActivated() && me.isFacing()) {
                            if (!Game.overlayShown) {
                                Game.hudDirty = true;
                                Game.overlayShown = true;
                            }
                            Game.overlayRequested = true;
                            break behavior;
                        }
                        if (Game.overlayShown) {
                            Game.hudDirty = true;
                            Game.overlayShown = false;
                            break behavior;
                        }
                        return;
                    case 13:
                        // Type 13 waits for the sprite in params[8] to reach state 162, which is
                        // the state a kind-30 switch uses after flipping from 161. It then gives
                        // the partner a new kind-26 sprite playing sequence 16 with flag 0x800.
                        // The plain break then removes the trigger.
                        if ((Sprite.temp = Game.findById(me.params[8])) != null && Sprite.temp.state == 162) {
                            Game.partner.attached = Game.spawn(26, 4, 0, 0);
                            Game.partner.attached.play(16, -1);
                            Game.partner.attached.transform |= 0x800;
                            break;
                        }
                        return;
                    case 14:
                        if (me.isActivated()) {
                            Audio.changeScene(11);
                            me.deactivate(true);
                            break behavior;
                        }
                        return;
                    case 15:
                        if (me.isInRange()) {
                            Audio.cancelScript();
                            Game.lastCheckpoint = Game.checkpoint;
                            me.deactivate(true);
                            break behavior;
                        }
                        return;
                    case 16:
                        if (Game.controlledSprite == Game.player && me.isActivated()) {
                            // Type 16 does the same for Game.player once activated, but sets flag
                            // 0x400 on the new sprite instead of 0x800, and is removed.
                            Game.player.attached = Game.spawn(26, 4, 0, 0);
                            Game.player.attached.play(16, -1);
                            Game.player.attached.transform |= 0x400;
                            break;
                        }
                        return;
                    case 17:
                        if (Game.controlledSprite == Game.player && me.isActivated() && Game.partner != null) {
                            // Type 17 makes the partner link to the player and enter state 116,
                            // and is removed.
                            Game.partner.linked = Game.player;
                            Game.partner.setState(116);
                            break;
                        }
                        return;
                    case 18:
                        if (Game.controlledSprite == Game.partner && me.isInRange()) {
                            // Type 18 sends action 202 to the partner while the partner is
                            // controlled and in range, and stays.
                            dispatchAction(Game.partner, me, 202, 0, 0, 0);
                            break behavior;
                        }
                        return;
                    case 19:
                        if (Game.controlledSprite == Game.player && me.isActivated()) {
                            // Type 19 detaches the sprite in params[8], attaches it to the player
                            // with counter params[9], and moves the trigger up by 5120. The plain
                            // break removes the trigger even when that sprite is not found.
                            if ((Sprite.temp = Game.findById(me.params[8])) != null) {
                                Sprite.temp.detach();
                                Game.player.attached = Game.findById(me.params[8]);
                                Game.player.attached.counter = me.params[9];
                                me.setPosition(me.posX, me.posY - 5120, me.posZ);
                            }
                            break;
                        }
                        return;
                    case 20:
                        // Type 20 is kept while in range and idles otherwise. Nothing else happens
                        // for it here.
                        if (me.isInRange()) {
                            break behavior;
                        }
                        return;
                    default:
                        // Unknown trigger types return and idle without being removed.
                        return;
                }
                // Only the plain breaks above reach this removal.
                me.setState(-2);
                return;
            case 30:
                if (me.state == 0) {
                    // The partner id in params[9] is resolved once and linked in both directions.
                    if (me.params[9] != -1 && me.linked == null) {
                        me.linked = Game.findById(me.params[9]);
                        me.linked.linked = me;
                    }
                    // The initial sequence decides the switch's starting position: 4 gives 161 and
                    // 5 gives 162. Other sequences stay in state 0.
                    switch (me.sequenceId) {
                        case 4:
                            me.setState(161);
                            break;
                        case 5:
                            me.setState(162);
                            break;
                        default:
                            break;
                    }
                    // A kind-67 target still in state 0 is started to match the switch: 101 for
                    // 161, otherwise 102.
                    if ((Sprite.temp = Game.findById(me.params[7])) != null && Sprite.temp.kind == 67 && Sprite.temp.state == 0) {
                        Sprite.temp.setState(me.state == 161 ? 101 : 102);
                    }
                    if (Sprite.temp != null && Sprite.temp.kind == 67 && Sprite.temp.params[8] > 0) {
                        // A kind-67 target with a timer in params[8] gets this switch as linked.
                        // Its own update can then flip the switch back to 161 after the timer runs
                        // out.
                        Sprite.temp.linked = me;
                        break;
                    }
                } else if (me.state == 161) {
                    // After setup, the switch follows its kind-67 target. It shows 162 while the
                    // target is in 102 or 103, and 161 while the target is in 101 or 104.
                    if ((Sprite.temp = Game.findById(me.params[7])) != null &&
                            Sprite.temp.kind == 67 && (Sprite.temp.state == 102 || Sprite.temp.state == 103)) {
                        me.setState(162);
                        break;
                    }
                } else if (me.state == 162 && (Sprite.temp = Game.findById(me.params[7])) != null &&
                        Sprite.temp.kind == 67 && (Sprite.temp.state == 101 || Sprite.temp.state == 104)) {
                    me.setState(161);
                }
                return;
            case 31:
                if (Game.partner != null && Game.controlledSprite == Game.partner && me.isFacing()) {
                    // While the partner is controlled and this sprite is facing, the partner gets
                    // action 200 on every update.
                    dispatchAction(Game.partner, me, 200, 0, 0, 0);
                }
                return;
            case 33: {
                // Pendulum swinging around (params[11], params[12]) with radius params[7].
                if (Game.controlledSprite == Game.partner && me.isFacing()) {
                    dispatchAction(Game.partner, me, 201, 0, 0, 0);
                }
                // The swing amplitude in params[10] shrinks by 64 per update, down to a floor of
                // params[8] << 8. For example, 10064 becomes 10000.
                me.params[10] = (short) (me.params[10] - 64);
                if (me.params[10] < me.params[8] << 8) {
                    me.params[10] = (short) (me.params[8] << 8);
                }
                if (me.swingForward) {
                    // The angle in params[9] moves by amplitude * 83 / 1000 per update and
                    // reverses at ± half the amplitude. With 10000, it steps 830 and turns at
                    // ±5000.
                    me.params[9] += me.params[10] * 83 / 1000;
                } else {
                    me.params[9] -= me.params[10] * 83 / 1000;
                }
                if (me.params[9] >= me.params[10] >> 1) {
                    me.params[9] = (short) (me.params[10] >> 1);
                    me.swingForward = !me.swingForward;
                } else if (me.params[9] <= -(me.params[10] >> 1)) {
                    me.params[9] = (short) -(me.params[10] >> 1);
                    me.swingForward = !me.swingForward;
                }
                // params[9] >> 8 is the table angle for Game.sin and Game.cos. The product with
                // the radius params[7] is shifted right 8 before the pivot is added, and the
                // result in screen units is converted to fixed.
                int swingX = me.params[11] + (Game.sin(me.params[9] >> 8) * me.params[7] >> 8);
                int swingY = me.params[12] + (Game.cos(me.params[9] >> 8) * me.params[7] >> 8);
                me.posX = MainCanvas.toFixed(swingX);
                me.posY = MainCanvas.toFixed(swingY);
                return;
            }
            case 34:
                // Setup and interaction only run for type 0. The attached sprite from params[9]
                // gets a back link, and while activated the player receives action 103 with this
                // sprite's position.
                if (me.params[7] == 0) {
                    if (me.linked == null) {
                        me.linked = Game.findById(me.params[8]);
                    }
                    if (me.attached == null && me.params[9] != -1) {
                        me.attached = Game.findById(me.params[9]);
                        me.attached.linked = me;
                    }
                    if (me.isActivated()) {
                        dispatchAction(Game.player, me, 103, me.posX, me.posY, 0);
                    }
                }
                return;
            case 35:
                // Moving platform between its start and start + (params[9..11]).
                if (me.state == 101 || me.state == 102) {
                    // A purely vertical move (params[9] and params[10] both 0) uses the speed as
                    // vSpeed, with the sign of params[11]. Otherwise vSpeed scales params[11] by
                    // speed over the ground distance. For example, offsets 30 and 40 give
                    // approxDistance 50, so params[11] 10 at speed 2560 gives vSpeed 512.
                    me.speed = MainCanvas.toFixed(me.params[8]);
                    if (me.params[9] == 0 && me.params[10] == 0) {
                        if (me.params[11] > 0) me.vSpeed = me.speed;
                        else if (me.params[11] < 0) me.vSpeed = -me.speed;
                        else me.vSpeed = 0;
                        me.speed = 0;
                    } else {
                        me.vSpeed = me.params[11] * me.speed / approxDistance(me.params[9], me.params[10]);
                    }
                    // State 102 is the return trip, so the vertical direction is reversed.
                    if (me.state == 102) me.vSpeed = -me.vSpeed;
                }
                if (me.state == 101) {
                    if (me.params[9] == 0 && me.params[10] == 0) {
                        // At the end height, params[6] + params[11], the platform snaps to it,
                        // enters 103 by direct assignment and loads the wait time from params[12]
                        // into counter.
                        if (me.params[11] > 0 && me.posZ >= MainCanvas.toFixed(me.params[6] + me.params[11]) ||
                                me.params[11] < 0 && me.posZ <= MainCanvas.toFixed(me.params[6] + me.params[11])) {
                            me.posZ = MainCanvas.toFixed(me.params[6] + me.params[11]);
                            me.state = 103;
                            me.counter = me.params[12];
                        }
                    } else {
                        // params[2], params[3] and params[6] are the start position in screen
                        // units, and the end is the start plus params[9] to params[11].
                        me.aimAt(MainCanvas.toFixed(me.params[2] + me.params[9]),
                                MainCanvas.toFixed(me.params[3] + me.params[10]));
                        // The platform snaps onto the end point once it is within one step of it,
                        // then waits params[12] in counter.
                        if (me.canReach(MainCanvas.toFixed(me.params[2] + me.params[9]),
                                MainCanvas.toFixed(me.params[3] + me.params[10]), me.speed)) {
                            me.posX = MainCanvas.toFixed(me.params[2] + me.params[9]);
                            me.posY = MainCanvas.toFixed(me.params[3] + me.params[10]);
                            me.posZ = MainCanvas.toFixed(me.params[6] + me.params[11]);
                            me.state = 103;
                            me.counter = me.params[12];
                        }
                    }
                } else if (me.state == 102) {
                    if (me.params[9] == 0 && me.params[10] == 0) {
                        if (me.params[11] > 0 && me.posZ <= MainCanvas.toFixed(me.params[6]) ||
                                me.params[11] < 0 && me.posZ >= MainCanvas.toFixed(me.params[6])) {
                            me.posZ = MainCanvas.toFixed(me.params[6]);
                            me.state = 104;
                            me.counter = me.params[12];
                        }
                    } else {
                        me.aimAt(MainCanvas.toFixed(me.params[2]), MainCanvas.toFixed(me.params[3]));
                        if (me.canReach(MainCanvas.toFixed(me.params[2]),
                                MainCanvas.toFixed(me.params[3]), me.speed)) {
                            me.posX = MainCanvas.toFixed(me.params[2]);
                            me.posY = MainCanvas.toFixed(me.params[3]);
                            me.posZ = MainCanvas.toFixed(me.params[6]);
                            me.state = 104;
                            me.counter = me.params[12];
                        }
                    }
                } else if (me.state == 103 || me.state == 104) {
                    // While waiting, the platform stands still. counter drains by frameTime, then
                    // 103 (at the end) heads back as 102, and 104 (at the start) heads out as 101.
                    me.speed = 0;
                    me.vSpeed = 0;
                    me.counter -= MainCanvas.frameTime;
                    if (me.counter <= 0) me.state = me.state == 103 ? 102 : 101;
                }
                // posZ is advanced in every state, so the vertical move in 101 and 102 happens
                // here. In 103 and 104, vSpeed is 0.
                me.posZ += me.vSpeed;
                // Boarding and leaving are reported to the controlled sprite. Action 4 carries the
                // base height params[6] as p3 when it comes into range without riding. Action 5 is
                // sent when it rides but is out of range.
                if (((Actor) Game.controlledSprite).parent != me && me.isInRange()) {
                    dispatchAction(Game.controlledSprite, me, 4, me.posX, me.posY, me.params[6]);
                    break;
                }
                if (((Actor) Game.controlledSprite).parent == me && !me.isInRange()) {
                    dispatchAction(Game.controlledSprite, me, 5, me.posX, me.posY, 0);
                }
                return;
            case 36:
                me.recalc();
                if (Sprite.boxValid(Sprite.rect)) {
                    // When recalc leaves a valid rectangle in Sprite.rect, the controlled sprite
                    // gets action 104 with p1 768 and this sprite's params[6] as p3.
                    dispatchAction(Game.controlledSprite, me, 104, 768, 0, me.params[6]);
                }
                if (me.params[7] != -1 && me.linked == null) {
                    me.linked = Game.findById(me.params[7]);
                }
                if (me.linked != null) {
                    System.arraycopy(me.linked.getBox(), 0, Sprite.scratchBox, 0, 4);
                    // The linked sprite's box is raised by its posZ before the overlap test, so
                    // its height counts. A plain linked sprite ignores action 104.
                    Sprite.scratchBox[1] -= me.linked.posZ;
                    Sprite.scratchBox[3] -= me.linked.posZ;
                    if (Sprite.rectsOverlap(Sprite.rect, Sprite.scratchBox)) {
                        dispatchAction(me.linked, me, 104, 0, 0, 0);
                    }
                }
                return;
            case 41:
                switch (me.state) {
                    case 1:
                        // Both masks are replaced, not ORed. In state 1, a true countDown(0) ends
                        // the motion in 19.
                        Sprite.stateMaskA = -9214362637502963712L;
                        Sprite.stateMaskB = 50331648L;
                        if (me.countDown(0)) {
                            me.setState(19);
                            break behavior;
                        }
                        break;
                    case 19:
                        // In state 19 the sprite keeps running countDown(100) until it is removed
                        // at age 3000, which is 75 updates.
                        if (me.age >= 3000) me.setState(-2);
                        Sprite.stateMaskA = -9214362637502963712L;
                        Sprite.stateMaskB = 50331648L;
                        me.countDown(100);
                        break;
                    default:
                        break;
                }
                return;
            case 42:
                if (me.params[7] != -1 && me.linked == null) {
                    me.linked = Game.findById(me.params[7]);
                }
                switch (me.state) {
                    case 0:
                        // A linked sprite holds the first change until age reaches params[8].
                        // params[6] picks the branch: 90 uses 215, 211 and 213, while 0 and 180
                        // use 216, 212 and 214. Any other value never leaves the current state.
                        if (me.linked != null && me.age < me.params[8]) {
                            break;
                        }
                        if (me.params[6] == 90) {
                            me.setState(215);
                            break behavior;
                        }
                        if (me.params[6] != 0 && me.params[6] != 180) {
                            break;
                        }
                        me.setState(216);
                        break behavior;
                    case 211:
                    case 212:
                        // The wait in 211 and 212 comes from the linked sprite's params[9] and the
                        // wait in 213 and 214 from its params[8]. Without a linked sprite, both
                        // waits are 2000.
                        if (me.linked != null && me.age >= me.linked.params[9] ||
                                me.linked == null && me.age >= 2000) {
                            if (me.params[6] == 90) {
                                me.setState(215);
                                break behavior;
                            }
                            if (me.params[6] != 0 && me.params[6] != 180) {
                                break;
                            }
                            me.setState(216);
                        }
                        break;
                    case 213:
                    case 214:
                        Sprite.stateMaskA = -9214362636966092798L;
                        Sprite.stateMaskB = 50331648L;
                        me.countDown(20);
                        if (me.linked != null && me.age >= me.linked.params[8] ||
                                me.linked == null && me.age >= 2000) {
                            if (me.params[6] == 90) {
                                me.setState(211);
                                break behavior;
                            }
                            if (me.params[6] != 0 && me.params[6] != 180) {
                                break;
                            }
                            me.setState(212);
                            break behavior;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 44: {
                // Beam: switches on and off and hits the player when crossing its box.
                if (me.params[9] != -1) {
                    // With a clock sprite in params[9], the beam is on while the clock's age is in
                    // [params[10], params[11]). Otherwise path[0] cycles with period params[10] +
                    // params[11] and is on for the first params[10]. For example, 1000 and 500
                    // give on from 0 to 1000, off until 1500, then a reset.
                    me.path[0] += MainCanvas.frameTime;
                    Sprite clock;
                    if ((clock = Game.findById(me.params[9])).age >= me.params[10] && clock.age < me.params[11]) {
                        // Being on means state 102, or 103 while touching. Switching on never
                        // restarts a beam already in 102 or 103.
                        if (me.state != 103 && me.state != 102) me.setState(102);
                    } else me.setState(101);
                } else {
                    me.path[0] += MainCanvas.frameTime;
                    if (me.path[0] >= me.params[10] + me.params[11]) me.path[0] = 0;
                    if (me.path[0] <= me.params[10]) {
                        if (me.state != 103 && me.state != 102) me.setState(102);
                    } else me.setState(101);
                }
                if (me.state != 101) {
                    int x1 = me.posX;
                    int y1 = me.posY;
                    // The beam runs from the sprite's position by (params[6], params[7]) in screen
                    // units. Both it and the controlled sprite's box are shifted right 8 before
                    // testing against the box's four edges.
                    int x2 = me.posX + MainCanvas.toFixed(me.params[6]);
                    int y2 = me.posY + MainCanvas.toFixed(me.params[7]);
                    int[] r2 = Game.controlledSprite.bounds;
                    int x3 = r2[0] >> 8;
                    int y3 = r2[1] >> 8;
                    int x4 = r2[2] >> 8;
                    int y4 = r2[3] >> 8;
                    // The || chain stops at the first edge crossed, so Sprite.hitPoint holds that
                    // edge's crossing. A crossing also needs isNear to count as a hit.
                    boolean hit = (segmentsCross(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3, y3, x4, y3) ||
                            segmentsCross(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3, y3, x3, y4) ||
                            segmentsCross(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x4, y4, x4, y3) ||
                            segmentsCross(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x4, y4, x3, y4)) &&
                            me.isNear(Game.controlledSprite);
                    if (me.state == 102) {
                        // A new contact moves the beam to 103, sets path[1] to 800 and sends the
                        // player action 0 with p3 10. It keeps the crossing point in nextX and
                        // nextY. Dropping back to 102 only when contact ends gives one action 0
                        // per continuous contact.
                        if (hit) {
                            me.setState(103);
                            me.path[1] = 800;
                            dispatchAction(Game.player, me, 0, me.posX, me.posY, 10);
                            me.nextX = Sprite.hitPoint[0];
                            me.nextY = Sprite.hitPoint[1];
                        }
                    } else if (me.state == 103 && !hit) {
                        me.setState(102);
                    }
                }
                me.counter -= MainCanvas.frameTime;
                me.path[1] -= MainCanvas.frameTime;
                return;
            }
            case 55:
                // Lift: rises to params[8] tiles and carries the player standing on it.
                switch (me.state) {
                    case 102:
                        me.posZ += me.vSpeed;
                        // The lift stops at params[8] tiles (params[8] << 4 units, scaled) on the
                        // way up, or at zero on the way down. It then waits, or rests in 101 when
                        // back at startZ with counter set.
                        if (me.vSpeed > 0 && me.posZ >= MainCanvas.toFixed(me.params[8] << 4) || me.vSpeed < 0 && me.posZ <= 0) {
                            // The top is params[8] tiles, shifted left 4 and converted to fixed.
                            // For example, params[8] 3 stops at 48 converted.
                            me.posZ = me.vSpeed > 0 ? MainCanvas.toFixed(me.params[8] << 4) : 0;
                            if (me.counter != 0 && me.startZ == me.posZ) {
                                me.setState(101);
                                break;
                            }
                            me.setState(103);
                        }
                        break;
                    case 103:
                        // At a stop the lift waits until age reaches params[10], then enters 102
                        // again without changing vSpeed here.
                        if (me.age >= me.params[10]) {
                            me.setState(102);
                        }
                        break;
                    default:
                        break;
                }
                if (me.state != 102 && me.posZ == MainCanvas.toFixed(me.params[8] << 4)) {
                    me.getBox();
                    int leftInset = 0;
                    int rightInset = 0;
                    int topInset = 0;
                    int bottomInset = 0;
                    // The deck rectangle is adjusted by the controlled sprite's heading. Heading
                    // 180 pulls the right edge in by 2560 and 0 pulls the left edge in by 2560.
                    // Heading 270 raises the bottom edge by 1280 and 90 raises the top edge by
                    // 1280. Both top and bottom are also raised by posZ.
                    if (Game.controlledSprite.heading == 180) {
                        rightInset = -2560;
                    } else if (Game.controlledSprite.heading == 0) {
                        leftInset = -2560;
                    } else if (Game.controlledSprite.heading == 270) {
                        bottomInset = 1280;
                    } else if (Game.controlledSprite.heading == 90) {
                        topInset = 1280;
                    }
                    Sprite.rect[0] = me.bounds[0] - leftInset;
                    Sprite.rect[2] = me.bounds[2] + rightInset;
                    Sprite.rect[1] = me.bounds[1] - topInset - me.posZ;
                    Sprite.rect[3] = me.bounds[3] - bottomInset - me.posZ;
                    if (Sprite.rectsOverlap(Game.controlledSprite.bounds, Sprite.rect)) {
                        // Any overlap with the adjusted deck sends the controlled sprite action
                        // 106 while the lift is stopped at the top.
                        dispatchAction(Game.controlledSprite, me, 106, 0, 0, 0);
                    }
                }
                // A rider is dropped with action 5 in one of two cases: while the lift moves (102)
                // and the rider leaves range, or while it is stopped and its bounds no longer
                // overlap the rider's.
                if (((Actor) Game.controlledSprite).parent == me) {
                    if (me.state == 102) {
                        if (!me.isInRange()) {
                            dispatchAction(Game.controlledSprite, me, 5, me.posX, me.posY, 0);
                            break;
                        }
                    } else if (!me.overlaps(Game.controlledSprite.bounds)) {
                        dispatchAction(Game.controlledSprite, me, 5, me.posX, me.posY, 0);
                        break;
                    }
                } else if (me.state != 102 && me.posZ == MainCanvas.toFixed(me.params[8] << 4)) {
                    me.getBox();
                    Sprite.rect[0] = me.bounds[0];
                    Sprite.rect[2] = me.bounds[2];
                    Sprite.rect[1] = me.bounds[1] - me.posZ;
                    Sprite.rect[3] = me.bounds[3] - me.posZ;
                    // A character whose box overlaps the deck of a stopped raised lift boards it.
                    if (Sprite.inputActive()) {
                        dispatchAction(Game.controlledSprite, me, 4, 0, 0, 0);
                    }
                }
                return;
            case 61:
                // Finished effects are removed. The check block exempts sequence 13 from the
                // collision removal, and removes sequence 71 once Game.ally no longer links to it.
                if (me.isDone()) me.setState(-2);
                check: {
                    if (me.sequence == Game.sprites[6] && me.sequenceId == 13) {
                        break check;
                    }
                    if (me.sequence == Game.sprites[6] && me.sequenceId == 71) {
                        if (Game.ally.linked != me) {
                            me.setState(-2);
                        }
                        break check;
                    }
                    if (me.collides(128)) me.setState(-2);
                }
                if (me.sequence == Game.sprites[6]) {
                    switch (me.sequenceId) {
                        case 15:
                        case 69:
                        case 71:
                            // Sequences 15, 69 and 71 choose their masks by counter, and counters
                            // other than 0 and 1 keep the current masks. break behavior skips
                            // nothing after this switch. It only leaves the kind switch.
                            if (me.counter == 0) {
                                Sprite.stateMaskA = -9214362636966092798L;
                                Sprite.stateMaskB = 50331648L;
                            } else if (me.counter == 1) {
                                Sprite.stateMaskA = 536870914L;
                                Sprite.stateMaskB = 0L;
                            }
                            me.countDown(15);
                            break behavior;
                        case 28:
                            // Sequence 28 runs two countDown passes in one update: first with a
                            // wide mask and 1000, then with the mask replaced for 15.
                            Sprite.stateMaskA = 9009399351812096L;
                            me.countDown(1000);
                            Sprite.stateMaskA = 536870914L;
                            me.countDown(15);
                            break;
                        case 66:
                            // Sequence 66 resets its age while advanceAlong reports true, and is
                            // removed once it rests at posZ 0.
                            if (me.advanceAlong(false, -128)) me.age = 0;
                            else if (me.posZ == 0) me.setState(-2);
                            Sprite.stateMaskA = 536870914L;
                            me.countDown(15);
                            break behavior;
                        default:
                            break;
                    }
                }
                return;
            case 66:
                if (me.linked == null) {
                    // A new kind-98 sprite is spawned as soon as counter reaches 1, linked both
                    // ways, and carried at this sprite's position afterwards.
                    me.counter += MainCanvas.frameTime;
                    if (me.counter >= 1) {
                        me.counter = 0;
                        me.linked = Game.spawn(98, 6, me.posX, me.posY);
                        // The new kind-98 sprite gets flag 0x10, its current sector as facing,
                        // state 0 and a back link. Kind-98 sprites in state 0 are exempt from
                        // their own timed expiry.
                        me.linked.transform |= 0x10;
                        me.linked.facing = Game.sectorAt(MainCanvas.fromFixed(me.linked.posX),
                                MainCanvas.fromFixed(me.linked.posY));
                        me.linked.setState(0);
                        me.linked.linked = me;
                        break;
                    }
                } else {
                    // While linked, the sprite is detached and placed at this sprite's position on
                    // every update.
                    me.linked.detach();
                    me.linked.setPosition(me.posX, me.posY, me.posZ);
                }
                return;
            case 67:
                // Kind 67 in state 102 with a timer in params[8] waits until age exceeds it. It
                // then sets its linked switch to 161, moves itself to 104 and schedules itself
                // with 600.
                if (me.state == 102 && me.params[8] > 0 && me.age > me.params[8] && me.linked != null) {
                    me.linked.setState(161);
                    me.setState(104);
                    Game.scheduleSprite(me, 600);
                }
                break;
            case 80:
                // With a kind-1 link, this sprite enters 131 once and lasts while
                // Game.player.grabbing holds. A finished animation also clears grabbing. Both
                // exits drop the link and deactivate.
                if (me.linked.kind == 1) {
                    if (me.state == 0) {
                        me.setState(131);
                        break;
                    }
                    if (!Game.player.grabbing) {
                        me.linked = null;
                        me.deactivate(true);
                        break;
                    }
                    if (me.isDone()) {
                        Game.player.grabbing = false;
                        me.linked = null;
                        me.deactivate(true);
                        break;
                    }
                } else {
                    // With any other link, the sprite enters 131 and deactivates as soon as it is
                    // in any state other than 131.
                    if (me.state == 0) {
                        me.setState(131);
                        break;
                    }
                    if (me.state != 131) {
                        me.deactivate(true);
                        me.linked = null;
                    }
                }
                return;
            case 88:
                return;
            case 89:
                return;
            case 90:
                // The sprite lasts exactly as long as its animation sequence.
                if (me.isDone()) {
                    me.setState(-2);
                    return;
                }
                break;
            case 93: {
                // In perspective mode, kind 93 moves by the shot rules. Otherwise it moves at
                // speed 2048, or at its own speed for counter 2, with vSpeed taken from baseSpeed.
                // It only advances while vSpeed is non-zero, and it is removed once its hit box
                // leaves the zone.
                if (Game.perspectiveMode) {
                    updateShot(me);
                    break;
                }
                if (me.counter != 2) me.speed = 2048;
                me.vSpeed = me.baseSpeed;
                if (me.vSpeed != 0) me.advanceAlong(false, -512);
                if (!Game.inZone(me.getHitBox())) me.setState(-2);
                boolean done = false;
                // A counter-0 kind 93 hits the player with action 0 and p3 10 when its focusBox
                // overlaps the player, unless the player is in state 5, and is then removed.
                if (me.counter == 0) {
                    Sprite.stateMaskA = 536870914L;
                    Sprite.stateMaskB = 0L;
                    me.updateBoxes();
                    Sprite hero;
                    if ((hero = Game.player).state != 5 && Sprite.rectsOverlap(hero.bounds, me.focusBox)) {
                        dispatchAction(hero, me, 0, me.posX, me.posY, 10);
                        done = true;
                    }
                } else if (me.counter == 1 || me.counter == 2) {
                    // Counters 1 and 2 only add positive vSpeed to posZ, so they can rise but not
                    // sink here. They are removed when countDown(40) reports true.
                    if (me.vSpeed > 0) me.posZ += me.vSpeed;
                    Sprite.stateMaskA = -9214358239456452608L;
                    Sprite.stateMaskB = 50331648L;
                    done = me.countDown(40);
                }
                if (done) me.setState(-2);
                return;
            }
            case 94:
                updateShot(me);
                return;
            case 98:
                // counter drains by half of frameTime. When it runs out, in any state other than 0
                // or 19, the sprite ends in 19. If the player holds it, the player is released and
                // sent action 0 with p3 40. Otherwise, bit 1 is ORed into the mask and
                // countDown(40) runs.
                me.counter -= MainCanvas.frameTime / 2;
                if (me.counter <= 0 && me.state != 19 && me.state != 0) {
                    if (Game.player.target == me) {
                        Game.player.target = null;
                        dispatchAction(Game.player, me, 0, me.posX, me.posY, 40);
                    } else {
                        Sprite.stateMaskA |= 0x2L;
                        me.countDown(40);
                    }
                    me.setState(19);
                    break;
                }
                if (me.state == 16) {
                    // While held, the sprite reports terrain 23 through setHeldTerrain.
                    me.setHeldTerrain(23);
                    break;
                }
                if (me.state == 17) {
                    me.speed = me.baseSpeed;
                    // When advanceAlong reports true, a sprite with vertical motion keeps half its
                    // baseSpeed, for example 2048 to 1024, and a still one stops. The landing
                    // sector then decides the rest: 18 hands over to a new kind-80 sprite and
                    // removes this one, and any other sector gives state 19.
                    if (me.advanceAlong(true, -512)) {
                        if (me.vSpeed == 0) {
                            me.speed = 0;
                            me.baseSpeed = 0;
                        } else {
                            me.baseSpeed >>= 1;
                            me.speed = me.baseSpeed;
                        }
                        me.terrain = Game.sectorAt(MainCanvas.fromFixed(me.posX), MainCanvas.fromFixed(me.posY));
                        if (me.terrain == 18) {
                            (Sprite.temp = Game.spawn(80, 6, me.posX, me.posY)).linked = me;
                            me.setState(-2);
                        } else me.setState(19);
                    } else {
                        // A sprite resting flat on a slope code is reset. The mask is replaced,
                        // then ANDed with -1073741825, which as a long clears only bit 30.
                        // countDown uses 1000 without an ally and 40 with one.
                        if (me.vSpeed == 0 && me.posZ == 0 && isSlope(me.terrain)) me.resetSprite();
                        Sprite.stateMaskA = -9214362637502963712L;
                        Sprite.stateMaskB = 50331648L;
                        Sprite.stateMaskA &= -1073741825;
                        if (me.countDown(Game.ally == null ? 1000 : 40)) me.setState(19);
                    }
                    // Reaching a floor-level code from 0 to 15 calls finish instead of the state
                    // 17 handling.
                    if (isFloorLevel(me.terrain)) {
                        me.finish();
                        break;
                    }
                } else {
                    if (me.state == 101) {
                        // Captured by a kind-18 sprite (state 101), it moves toward the partner at
                        // speed 512. vSpeed is 2048 times the remaining climb plus jitter, divided
                        // by the full height. It shrinks as posZ nears the height and is applied
                        // at once. Without a partner it falls back to state 17.
                        if (me.attached != null) {
                            me.aimAt(me.attached.posX, me.attached.posY);
                            me.speed = 512;
                            int height = MainCanvas.toFixed(me.attached.params[6]) << 4;
                            // The vertical speed scales with the remaining climb to the partner's
                            // height, plus jitter. The divisor height comes from the partner's
                            // params[6].
                            me.vSpeed = 2048 * (height - me.posZ + Sprite.fluctuation(2048, 2000)) / height;
                            me.posZ += me.vSpeed;
                            break;
                        }
                        me.setState(17);
                        break;
                    }
                    if (me.state == 19) {
                        // State 19 removes the sprite, leaving a kind-61 effect playing sequence
                        // 28 and sound 3 in its place.
                        me.setState(-2);
                        (Sprite.temp = Game.spawnSprite(61, 6, me.posX, me.posY, me.posZ)).play(28, 1);
                        Game.playSound(3, 0);
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Nearest sprite enabled in the state masks that lies within 45 degrees of
     * the player's heading, or is airborne and close.
     */
    public static Sprite findNearestActor(int maxDist) {
        int minDist = 0;
        Sprite found = null;
        for (int i = 0; i < Game.activeSprites.size(); i++) {
            // Kinds 0 to 63 are tested against bits of stateMaskA and kinds 64 to 127 against
            // stateMaskB, at kind minus 64. The scan overwrites Sprite.temp as it goes.
            if ((Sprite.temp = (Sprite) Game.activeSprites.elementAt(i)).kind < 64 && (1L << Sprite.temp.kind & Sprite.stateMaskA) != 0L
                    || Sprite.temp.kind >= 64 && (1L << Sprite.temp.kind - 64 & Sprite.stateMaskB) != 0L) {
                int dist = approxDistance(Game.controlledSprite.posX - Sprite.temp.posX,
                        Game.controlledSprite.posY - Sprite.temp.posY);
                int th = MainCanvas.toDegrees(MainCanvas.angleOf(Sprite.temp.posX - Game.controlledSprite.posX,
                        Sprite.temp.posY - Game.controlledSprite.posY));
                // The angle test takes the wrap at 360 into account. For example, heading 350 and
                // bearing 10 differ by 340, and 360 - 340 = 20 passes. Any airborne sprite (posZ
                // non-zero) within 2560 passes regardless of angle.
                if (Math.abs(th - Game.controlledSprite.heading) <= 45
                        || 360 - Math.abs(th - Game.controlledSprite.heading) <= 45
                        || Sprite.temp.posZ != 0 && dist <= 2560) {
                    if (found == null) {
                        found = Sprite.temp;
                        minDist = dist;
                    } else if (dist < minDist) {
                        minDist = dist;
                        found = Sprite.temp;
                    }
                }
            }
        }
        return found;
    }

    /** Fast approximate distance. */
    public static int approxDistance(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int small;
        int large;
        if (x < y) {
            small = x;
            large = y;
        } else {
            small = y;
            large = x;
        }
        // The shifts make 246 times the larger component plus 102 times the smaller, divided by
        // 256. For example, (30, 40) gives (9840 + 3060) >> 8 = 50, and (3, 4) gives 5. Components
        // above 2^23 in magnitude overflow large << 8.
        return (large << 8) + (large << 3) - (large << 4) - (large << 1) +
                (small << 7) - (small << 5) + (small << 3) - (small << 1) >> 8;
    }

    /** True for the slope codes 19 to 22. */
    public static boolean isSlope(int t) {
        if (t >= 19 && t <= 22) return true;
        return false;
    }

    /** True for the floor-level codes 0 to 15. */
    public static boolean isFloorLevel(int mapCode) {
        if (mapCode >= 0 && mapCode <= 15) return true;
        return false;
    }

    /** Segment-vs-segment intersection, out[0/1] = hit point. */
    public static final boolean intersectSegment(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int[] out) {
        // s and t are the crossing parameters along each segment, scaled by denom. Both must lie
        // within denom in magnitude for the crossing to be inside both segments. For example,
        // (0,0)-(10,0) and (5,-5)-(5,5) give denom -100 and s -50, so out is (5, 0).
        int denom = -(x1 - x0) * (y3 - y2) + (y1 - y0) * (x3 - x2);
        int s = -(x2 - x0) * (y3 - y2) + (y2 - y0) * (x3 - x2);
        int t = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
        if (!MainCanvas.valid(denom, s)) return false;
        if (Math.abs(s) > Math.abs(denom)) return false;
        if (!MainCanvas.valid(denom, t)) return false;
        if (Math.abs(t) > Math.abs(denom)) return false;
        out[0] = x0 + s * (x1 - x0) / denom;
        out[1] = y0 + s * (y1 - y0) / denom;
        return true;
    }

    /** Segment intersection test; stores the hit point in Sprite.hitPoint. */
    private static boolean segmentsCross(int rayX1, int rayY1, int rayX2, int rayY2, int rayX3, int rayY3, int rayX4, int rayY4) {
        int denom = -(rayX2 - rayX1) * (rayY4 - rayY3) + (rayY2 - rayY1) * (rayX4 - rayX3);
        // Parallel or collinear segments give a zero denom and count as no crossing.
        if (denom == 0) return false;
        int s = -(rayX3 - rayX1) * (rayY4 - rayY3) + (rayY3 - rayY1) * (rayX4 - rayX3);
        int t = (rayX2 - rayX1) * (rayY3 - rayY1) - (rayY2 - rayY1) * (rayX3 - rayX1);
        if (!MainCanvas.valid(denom, s)) return false;
        if (Math.abs(s) > Math.abs(denom)) return false;
        if (!MainCanvas.valid(denom, t)) return false;
        if (Math.abs(t) > Math.abs(denom)) return false;
        // The crossing point is written to the shared Sprite.hitPoint, so the caller must read it
        // before another segmentsCross call overwrites it.
        Sprite.hitPoint[0] = rayX1 + s * (rayX2 - rayX1) / denom;
        Sprite.hitPoint[1] = rayY1 + s * (rayY2 - rayY1) / denom;
        return true;
    }

    /** Rounds an angle to the nearest multiple of 90 degrees. */
    public static int roundToNearest90(int angle) {
        // Integer division rounds toward zero. For example, 44 gives 0, 45 gives 90, and 315 or
        // more gives 0.
        return (angle + 45) / 90 * 90 % 360;
    }
}
