/*
 * Runs the game's screens and its per-frame play step as static routines over state kept on Game
 * and MainCanvas: the level list, options, difficulty and intro menus, the HUD, status bars and
 * message panels, the end-of-level tally, sprite draw order, timed scripts, and level loading and
 * teardown. Every screen moves on by calling changeScene, which does per-scene setup, stores the
 * old state in previousState, resets frameCounter and sets inputDelay to -1. The menu routines
 * share one input rule: a press arms inputDelay at 3 and returns, the selected row blinks while it
 * counts down, and the choice takes effect on the first frame it reads 0 with no key held. During
 * play, updateFrame advances the active effect, the sprites, physics and runScriptTick;
 * buildDrawList projects and orders the visible sprites; loadActors, finishLevel and unloadLevel
 * build, reset and drop a level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Declares no fields in this code; each routine is static and reaches shared state through Game,
 * MainCanvas and the sprite classes, so calls from different screens see and change the same
 * values.
 */
public final class Audio extends Game
{

    /**
     * Runs one frame of the level-select list: works out how many entries are open, repaints the
     * three visible rows when needed, then handles Back and select through the inputDelay
     * countdown and finally starts the chosen level or returns to previousState.
     */
    public static void updateLevelList()
    {
        // A positive delay counts down once per frame. changeScene leaves it at -1, which this
        // decrement skips, so a negative value means no press is waiting to be acted on.
        if (Game.inputDelay > 0)
            Game.inputDelay--;
        int levelCount;

        // With everything unlocked the list always has 10 entries. Otherwise a save byte holds the
        // highest level index reached and the count is that plus one, so a stored 3 opens entries
        // 0 to 3.
        if (Game.allLevelsUnlocked)
        {
            levelCount = 10;
        }
        else
        {
            // Byte 7 tracks hard-difficulty progress and is read only when hard mode is unlocked
            // and difficulty is 1; every other case reads byte 6.
            if (Game.hardModeUnlocked && (Game.difficulty == 1))
                levelCount = MainCanvas.readByte(Game.saveData, 7) + 1;
            else
                levelCount = MainCanvas.readByte(Game.saveData, 6) + 1;
        }
        // The rows are repainted only when flagged or while the delay runs, because the blinking
        // of the selected row needs a fresh frame each tick; at other times the previous pixels
        // stay on screen.
        if (Game.redrawMenu || (Game.inputDelay > 0))
        {
            int row;

            Game.menuBackground.paintFrame(MainCanvas.graphics, 0, 88, 110, 0);
            Game.menuLogo.paintFrame(MainCanvas.graphics, 0, 30, 55, 0);
            row = 0;
            // At most three rows show, starting at listScroll, and the loop stops early when the
            // list is shorter. With levelCount 5 and listScroll 3 only rows 0 and 1 appear,
            // holding entries 3 and 4.
            while ((row < 3) && ((row + Game.listScroll) < levelCount))
            {
                // The selected row gets a bar 18 px tall starting 10 px above its text baseline:
                // row 1 has baseline 127, so the bar covers y 117 to 134.
                if (Game.selection == (row + Game.listScroll))
                {
                    MainCanvas.graphics.setColor(0xF8F8A8);
                    MainCanvas.fillRect(26, ((row * 30) + 97) - 17 + 7, 117, 18);
                    // The cursor icon is centred vertically on the row baseline and then lifted 6
                    // px, using the height of menuIcons frame 4.
                    Game.menuIcons.paintFrame(MainCanvas.graphics, 4, 18, ((row * 30) + 97) - (Game.menuIcons.frameHeight(4) / 2) - 6, 0);
                }
                String name;

                if (Game.allLevelsUnlocked)
                {
                    // In the unlocked list the slot goes through levelForSlot before the name
                    // lookup, so list order and level order can differ.
                    name = Game.getText(1, Game.levelNameIds[Game.levelForSlot(row + Game.listScroll)]);
                    // Groups holding two levels get a "-n" suffix, where n is the position at
                    // which the slot number is found in levelGroups; with a group {4, 5} slot 5
                    // reads "Name-1".
                    if (Game.levelGroups[Game.levelForSlot(row + Game.listScroll)].length == 2)
                        name = new StringBuffer().append(name).append("-").append(findLevelIndex(row + Game.listScroll)).toString();
                }
                else
                    name = Game.getText(1, Game.levelNameIds[row + Game.listScroll]);
                // Palette 0 and no extra spacing are set for every row, since the font objects are
                // shared and other screens change both.
                Game.fonts[0].setPalette(0);
                Game.fonts[0].setExtraSpacing(0);
                // the selected entry blinks while the input delay runs
                if ((Game.softkeyChoice == Game.softkeyBack) || (Game.selection != (row + Game.listScroll)) || (Game.inputDelay <= 0) || (MainCanvas.frameCounter % 2 == 0))
                {
                    // Capitalises the first character; the name must hold at least one character,
                    // since substring(0, 1) throws on an empty string.
                    String label = new StringBuffer().append(name.substring(0, 1).toUpperCase()).append(name.substring(1)).toString();
                    // Names wrap to 90 px and are drawn from x 48 at the row baseline.
                    String wrapped = Game.fonts[0].wrapText(label, 90);
                    Game.fonts[0].drawWrapped(MainCanvas.graphics, wrapped, 48, ((row * 30) + 97), 6);
                    // Numbers are one-based: the unlocked list shows levelForSlot(slot) + 1 and
                    // the normal list shows the slot plus one, so slot 0 reads "1.".
                    if (Game.allLevelsUnlocked)
                        Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append(Game.levelForSlot(row + Game.listScroll) + 1).append(".").toString(), 41, ((row * 30) + 97), 3);
                    else
                        Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append(row + Game.listScroll + 1).append(".").toString(), 41, ((row * 30) + 97), 3);
                }
                Game.fonts[0].resetStyle();
                row++;
            }
            // Softkey labels are texts 1 and 0 of table 1, set again on each repaint.
            Game.setSoftkeys(Game.getText(1, 1), Game.getText(1, 0));
            MainCanvas.graphics.setColor(0xFFFFFF);
            // The up arrow (frame 6, y 77) shows when rows are hidden above; the down arrow (frame
            // 5, y 177) shows when more than three entries remain from listScroll. With levelCount
            // 5 and listScroll 1, 1 < 2, so the down arrow shows.
            if (Game.listScroll > 0)
                Game.menuIcons.paintFrame(MainCanvas.graphics, 6, 88, 77, 0);
            if (Game.listScroll < (levelCount - 3))
                Game.menuIcons.paintFrame(MainCanvas.graphics, 5, 88, 177, 0);
            // Clearing the flag stops the repaint on later frames until something sets it again or
            // a press starts the delay.
            Game.redrawMenu = false;
        }
        // Key 19 picks Back. The first press arms the delay at 3 and returns; the scene change
        // happens later, when the delay reaches 0 with no key held.
        if (MainCanvas.isKeyPressed(19))
        {
            Game.softkeyChoice = Game.softkeyBack;
            if (Game.inputDelay <= 0)
            {
                // If the key is still held when the delay reaches 0, this branch arms it again, so
                // holding a key keeps the row blinking instead of acting.
                Game.inputDelay = 3;
                return;
            }
        }
        else
        {
            // Keys 18 and 5 both pick the selected entry, with softkeyChoice 0, through the same
            // delay.
            if (MainCanvas.isKeyPressed(18) || MainCanvas.isKeyPressed(5))
            {
                Game.softkeyChoice = 0;
                if (Game.inputDelay <= 0)
                {
                    Game.inputDelay = 3;
                    return;
                }
            }
            else
            {
                // Exactly 0 means an armed press has run down and every key is up; this block
                // always returns, so list movement below runs only with a negative delay.
                if (Game.inputDelay == 0)
                {
                    if (Game.softkeyChoice == Game.softkeyBack)
                    {
                        // Back returns to whatever scene opened the list.
                        Audio.changeScene(Game.previousState);
                        return;
                    }
                    if (Game.allLevelsUnlocked)
                    {
                        // startMode keeps the mode the run began in; finishLevel and loadActors
                        // compare it with gameMode to decide whether stats and enemy counts apply.
                        Audio.setGameMode(Game.levelForSelection(Game.selection));
                        Game.startMode = Game.gameMode;
                    }
                    else
                    {
                        // In the normal list the entry starts the first mode of its group.
                        Audio.setGameMode(Game.levelGroups[Game.selection][0]);
                        Game.startMode = Game.gameMode;
                    }
                    // The level is unloaded before scene 9, whose setup in changeScene loads level
                    // assets and starts loading, so the new level starts from empty level state.
                    Game.currentLevel = Game.levelNumberOf(Game.gameMode);
                    Audio.unloadLevel();
                    Audio.changeScene(9);
                    return;
                }
                // Arrow keys move the cursor only while no press is pending; handleListInput gets
                // the entry count and the 3 visible rows.
                if (Game.inputDelay <= 0)
                    Game.handleListInput(levelCount, 3, false);
            }
        }
    }

    /**
     * Searches every group in order and returns the position inside the first group that contains
     * the value, or 0 when no group does. With groups {{0}, {4, 5}} and value 5 the result is 1.
     */
    private static int findLevelIndex(int level)
    {
        int group;
        int index;

        group = 0;
        while (group < Game.levelGroups.length)
        {
            index = 0;
            while (index < Game.levelGroups[group].length)
            {
                if (Game.levelGroups[group][index] == level)
                    return index;
                index++;
            }
            group++;
        }
        return 0;
    }

    /**
     * Runs one frame of the options screen: draws it from a layout table with music and sound
     * states filled in, toggles those settings, opens the reset confirmation, and leaves on Back
     * after the delay.
     */
    public static void updateOptionsMenu()
    {
        int layout;
        int toggleRow;
        int rowCount;

        if (Game.inputDelay > 0)
            Game.inputDelay--;
        // Outside states 2 and 27 the screen is cleared to black and layout 5 is used with 2
        // selectable rows, its toggle items starting at item 2.
        if (Game.previousState != 2 && Game.previousState != 27)
        {
            MainCanvas.graphics.setColor(0);
            MainCanvas.fillRect(0, 0, 176, 220);
            layout = 5;
            rowCount = 2;
            toggleRow = 2;
        }
        else
        {
            // From states 2 and 27 layout 4 is drawn over the menu background and its toggle items
            // start at item 3.
            Game.menuBackground.paintFrame(MainCanvas.graphics, 0, 88, 110, 0);
            layout = 4;
            toggleRow = 3;
            // The third row appears only once save byte 6 is above 0 or hard mode is unlocked. Its
            // item type in field 0 becomes 6, a text item in renderLayout, or -1, which
            // renderLayout skips through its default case.
            if ((MainCanvas.readByte(Game.saveData, 6) <= 0) && !Game.hardModeUnlocked)
            {
                rowCount = 2;
                Game.setLayoutValue(4, 2, 0, -1);
            }
            else
            {
                rowCount = 3;
                Game.setLayoutValue(4, 2, 0, 6);
            }
        }

        // The clip is opened to the full screen first, since the confirmation box and other
        // screens leave it narrowed.
        MainCanvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (Game.optionsBackground != null)
            Game.optionsBackground.paintFrame(MainCanvas.graphics, 0, 88, 118, 0);
        else
            Game.menuLogo.paintFrame(MainCanvas.graphics, 0, 30, 40, 0);
        // Field 7, the palette of text items in renderLayout, is reset to 0 for every item on each
        // frame.
        int item = 0;
        while (item < Game.layouts[layout].length)
        {
            Game.setLayoutValue(layout, item, 7, 0);
            item++;
        }
        MainCanvas.graphics.setColor(0xF8F8A8);
        // The highlight follows field 4 (the y) of the selected item: with y 120 the bar spans 116
        // to 130 and the cursor icon sits at 108.
        MainCanvas.fillRect(49, (Game.getLayoutValue(layout, Game.selection, 4) + 3) - 7, 85, 15);
        Game.menuIcons.paintFrame(MainCanvas.graphics, 4, 42, Game.getLayoutValue(layout, Game.selection, 4) - 12, 0);
        // Field 1 is the text id of a text item, so the toggle rows show text 10 when on and 11
        // when off. Music is the item at toggleRow and sound the one after it.
        Game.setLayoutValue(layout, toggleRow, 1, Game.musicOn ? 10 : 11);
        Game.setLayoutValue(layout, toggleRow + 1, 1, Game.soundOn ? 10 : 11);
        renderLayout(layout);
        Game.setSoftkeys(Game.getText(1, 1), Game.getText(1, 273));
        // While the confirmation is open, updateConfirmBox draws and steers it. The answer is taken
        // once the delay reaches 0 with select released; Yes runs onConfirmYes and resets the
        // selection.
        if (Game.isConfirmOpen())
        {
            updateConfirmBox();
            if (!MainCanvas.isKeyPressed(5) && !MainCanvas.isKeyPressed(18))
            {
                if (Game.inputDelay == 0)
                {
                    if (Game.softkeyChoice == 0)
                    {
                        Game.onConfirmYes();
                        Game.selection = 0;
                    }
                    // Whatever the answer, the box closes on the same frame the answer is taken.
                    Game.showConfirm(false, Game.softkeyBack);
                    return;
                }
            }
            else if (Game.inputDelay <= 0)
            {
                Game.inputDelay = 3;
                return;
            }
        }
        else
        {
            // Row 0 toggles music and row 1 toggles sound; other rows do nothing in this switch.
            if (MainCanvas.isKeyPressed(5) || MainCanvas.isKeyPressed(18))
            {
                switch (Game.selection)
                {
                    case 0:
                        Game.musicOn = !Game.musicOn;
                        // Turning music on plays sound 1 as a preview.
                        if (Game.musicOn)
                        {
                            if (Game.soundOn)
                            {
                                Game.playSound(1, 0, 1, 100, 7);
                            }
                            else
                            {
                                // When sound is off, soundOn is raised only around the playSound
                                // call and put back, so the sound setting itself does not change.
                                Game.soundOn = true;
                                Game.playSound(1, 0, 1, 100, 7);
                                Game.soundOn = false;
                            }
                        }
                        else
                        {
                            // Turning music off stops whatever is playing.
                            Game.stopSound();
                        }
                        break;
                    case 1:
                        Game.soundOn = !Game.soundOn;
                        if (Game.soundOn)
                        {
                            Game.playSound(1, 0, 1, 100, 7);
                        }
                        else if (FrameAnimator.invalidIndex(1) == 0)
                        {
                            FrameAnimator.noop(1);
                        }
                        break;
                    default:
                        break;
                }
            }
            // A second check on the same press opens the confirmation for row 2 with text 274; it
            // runs after the toggles and sees the same key state.
            if (MainCanvas.isKeyPressed(5) || MainCanvas.isKeyPressed(18))
            {
                switch (Game.selection)
                {
                    case 2:
                        Game.confirmTextId = 274;
                        Game.showConfirm(true, Game.softkeyBack);
                        break;
                    default:
                        break;
                }
            }
            // The row count of 2 or 3 keeps the cursor off the reset row when that row is hidden.
            Game.handleListInput(rowCount, 0, true);
            // Key 19 is the only key here that arms the delay, so the exit below follows a Back
            // press that has counted down.
            if (MainCanvas.isKeyPressed(19))
            {
                Game.softkeyChoice = Game.softkeyBack;
                if (Game.inputDelay <= 0)
                {
                    Game.inputDelay = 3;
                    return;
                }
            }
            else if (Game.inputDelay == 0)
            {
                // Leaving from state 27 goes to scene 2 rather than back to 27; every other origin
                // is restored directly.
                if (Game.previousState == 27)
                {
                    Audio.changeScene(2);
                    return;
                }
                Audio.changeScene(Game.previousState);
            }
        }
    }

    /**
     * Rebuilds drawList from activeSprites each frame and draws it. The list has three bands:
     * sprites flagged 0x1000 in [0, frontCount), ordinary sprites in [frontCount, layeredCount)
     * ordered by drawsBefore, and sprites flagged 0x800 after layeredCount, sorted by posY.
     * Sprites flagged 0x4000 are drawn at once and never join the list.
     */
    public static void buildDrawList()
    {
        int index;
        int position;
        int visible;
        Sprite actor;
        int frontCount;
        int layeredCount;

        // The list is cleared first, since it is rebuilt from scratch each frame and the band
        // counters start again at 0.
        Game.drawList.removeAllElements();
        frontCount = 0;
        layeredCount = 0;
        index = 0;
        while (index < Game.activeSprites.size())
        {
            actor = (Sprite) Game.activeSprites.elementAt(index);
            // Sprites with bit 0x8 or 0x8000000 set in transform are skipped outright;
            // runScriptTick clears bit 8 when a script takes a sprite over.
            if ((actor.transform & 0x8000008) == 0)
            {
                visible = 0;
                // The controlled sprite and kinds 33, 34, 44 and 67 always count as visible. Other
                // sprites need a sequence and one of: being on screen, perspective mode, or flag
                // 0x8000 together with a visible map cell.
                if ((actor != Game.controlledSprite) && (actor.kind != 34) && (actor.kind != 33) && (actor.kind != 44) && (actor.kind != 67))
                {
                    if (actor.sequence != null)
                        if (actor.isOnScreen())
                        {
                            visible = 1;
                        }
                        else if (Game.perspectiveMode)
                        {
                            visible = 1;
                        }
                        else if (((actor.transform & 0x8000) != 0) && Game.isCellVisible(actor.cellIndex()))
                        {
                            visible = 1;
                        }
                }
                else
                {
                    visible = 1;
                }
                if (visible != 0)
                {
                    // In perspective mode only sprites whose world y lies from cameraY to cameraY
                    // + 172 are kept; with cameraY 100 a sprite at y 150 passes and one at 300
                    // does not.
                    if (!Game.perspectiveMode || (MainCanvas.fromFixed(actor.posY) <= (Game.cameraY + 172)) && MainCanvas.fromFixed(actor.posY) >= Game.cameraY)
                    {
                        // Projection fills in the screen x and y that draw uses; a kind-34 sprite
                        // also projects its attached sprite, since that one is not handled through
                        // its own entry here.
                        projectActor(actor);
                        if (actor.kind == 34)
                            if (actor.attached != null)
                                projectActor(actor.attached);
                        // The unprojected posY is kept for the y sort of the back band.
                        int actorY = actor.posY;

                        if ((actor.transform & 0x4000) != 0)
                            actor.draw();
                        else if ((actor.transform & 0x800) != 0)
                        {
                            // sorted by y behind the layered sprites
                            position = layeredCount;
                            // Each new sprite goes after the last back-band entry whose posY is
                            // not greater than its own, so equal y keeps arrival order: with
                            // entries at 10 and 30, a new 30 goes after both.
                            while (position < Game.drawList.size())
                            {
                                if (actorY >= ((Sprite) Game.drawList.elementAt(position)).posY)
                                    position++;
                                else
                                    break;
                            }
                            Game.drawList.insertElementAt(actor, position);
                        }
                        else if ((actor.transform & 0x1000) != 0)
                        {
                            // Front-band sprites go before the first front entry they draw before.
                            // Both counters grow, because inserting here shifts the middle and
                            // back bands right by one.
                            position = 0;
                            while (position < frontCount)
                            {
                                if (!Game.drawsBefore(actor, (Sprite) Game.drawList.elementAt(position)))
                                    position++;
                                else
                                    break;
                            }
                            Game.drawList.insertElementAt(actor, position);
                            frontCount++;
                            layeredCount++;
                        }
                        else
                        {
                            // Middle-band sprites go before the first middle entry they draw
                            // before, or at the end of the band; only layeredCount grows.
                            position = frontCount;
                            for (; position < layeredCount; position++)
                            {
                                if (Game.drawsBefore(actor, (Sprite) Game.drawList.elementAt(position)))
                                    break;
                            }

                            Game.drawList.insertElementAt(actor, position);
                            layeredCount++;
                        }
                    }
                }
            }
            index++;
        }
        // Drawing runs in list order, front band first; the companion is left out of this pass.
        int size = Game.drawList.size();
        index = 0;
        while (index < size)
        {
            actor = (Sprite) Game.drawList.elementAt(index);
            if (actor != Game.companion)
                actor.draw();
            index++;
        }
    }

    /**
     * Paints the black letterbox: a top bar 47 px tall while tallTopBar is set, 32 px otherwise,
     * and a 16 px bottom bar. During a cutscene text 270 is centred in the bottom bar.
     */
    public static void drawHud()
    {
        MainCanvas.graphics.setColor(0);
        int topHeight = (Game.tallTopBar) ? 47 : 32;
        MainCanvas.fillRect(0, 0, MainCanvas.screenWidth, topHeight);
        MainCanvas.fillRect(0, MainCanvas.screenHeight - 16, MainCanvas.screenWidth, 16);
        if (Game.cutsceneActive)
        {
            Game.fonts[1].setPalette(0);
            Game.fonts[1].drawString(MainCanvas.graphics, Game.getText(1, 270), 88, 212, 3);
        }
    }

    /**
     * Repaints the status panel only when hudDirty is set or the health bar is blinking, and
     * paints the boss bar on every call.
     */
    public static void drawStatusBars()
    {
        // A dirty HUD first clears the top 32 px and the bottom 16 px to black under a full-screen
        // clip.
        if (Game.hudDirty)
        {
            MainCanvas.setClip(0, 0, 176, 220);
            MainCanvas.graphics.setColor(0);
            MainCanvas.fillRect(0, 0, 176, 32);
        }
        if (Game.hudDirty)
        {
            MainCanvas.graphics.setColor(0);
            MainCanvas.fillRect(0, 204, 176, 16);
        }
        // Dialog layouts 2 and 8 cover the panel, so it is not repainted while either is showing;
        // hudDirty stays set until a later frame can repaint.
        if (Game.dialogLayout != 2 && Game.dialogLayout != 8 && (Game.hudDirty || (Game.healthBlink > 0)))
        {
            Game.hudDirty = false;
            int portrait = 0;
            int nameId = 0;
            int weaponIcon = -1;
            // Mounted mode shifts the name and health bar 20 px right to make room for the extra
            // portrait frames drawn below.
            int offsetX = Game.mountedMode ? 20 : 0;
            // Portrait and name follow whoever is controlled: the player uses portrait 2 and name
            // 90 and also shows weapon icon 0 or 1 for weapon types 0 and 1; the partner uses 3
            // and 91; the companion uses 4 and name 90, shifted 5 px more.
            if (Game.controlledSprite == Game.player)
            {
                portrait = 2;
                nameId = 90;
                switch (Actor.weaponType)
                {
                    case 0:
                        weaponIcon = 0;
                        break;
                    case 1:
                        weaponIcon = 1;
                        break;
                    default:
                        break;
                }
            }
            else if (Game.controlledSprite == Game.partner)
            {
                portrait = 3;
                nameId = 91;
            }
            else if (Game.controlledSprite == Game.companion)
            {
                portrait = 4;
                nameId = 90;
                offsetX += 5;
            }
            Game.sprites[19].paintFrame(MainCanvas.graphics, portrait, Game.mountedMode ? -3 : 0, 0, 0);
            if (Game.mountedMode)
            {
                Game.sprites[19].paintFrame(MainCanvas.graphics, 5, -4, 0, 0);
                Game.sprites[19].paintFrame(MainCanvas.graphics, (Game.controlledSprite == Game.player) ? 7 : 6, -5, 0, 0);
            }
            // The bar scales health to 56 px, so 75 of 100 draws 42 px; maxHealth must be
            // non-zero.
            int maxHealth = ((Actor) Game.controlledSprite).maxHealth;
            int health = ((Actor) Game.controlledSprite).health;
            int barWidth = (health * 56) / maxHealth;
            Game.fonts[0].setPalette(0);
            Game.fonts[0].drawStringOutlined(MainCanvas.graphics, Game.getText(1, nameId), offsetX + 27, 6, 20, true);
            MainCanvas.graphics.setColor(0xFFBF00);
            // An amber 60x7 frame with a dark red 58x5 inside, then the fill 2 px in from the
            // frame's left edge.
            MainCanvas.fillRect(offsetX + 26, 19, 60, 7);
            MainCanvas.graphics.setColor(0x920000);
            MainCanvas.fillRect((offsetX + 26) + 1, 20, 58, 5);
            // While healthBlink is positive it drops by one per repaint and the fill is drawn only
            // when the new value is even: from 4 the fill is hidden, shown, hidden, shown, and
            // then the blink ends.
            if ((Game.healthBlink <= 0) || (--Game.healthBlink % 2 == 0))
            {
                MainCanvas.graphics.setColor(0xFF3D3D);
                MainCanvas.fillRect((offsetX + 26) + 2, 21, barWidth, 3);
                MainCanvas.graphics.setColor(0xEA9292);
                MainCanvas.fillRect((offsetX + 26) + 2, 22, barWidth, 1);
            }
            if (weaponIcon != -1)
                Game.sprites[19].paintFrame(MainCanvas.graphics, weaponIcon, 53, 0, 0);
            // The right-hand counter shows items collected with an icon from sprite 3 in normal
            // play, and enemies killed with frame 9 of sprite 19 in perspective mode.
            if (!Game.perspectiveMode)
            {
                Game.sprites[3].paintAnimFrame(MainCanvas.graphics, 0, 0, 142, 16, 0);
                Game.fonts[0].drawNumber(MainCanvas.graphics, Game.itemsCollected, 3, 160, 17, 3);
            }
            else
            {
                Game.sprites[19].paintFrame(MainCanvas.graphics, 9, 118, 5, 0);
                Game.fonts[0].drawNumber(MainCanvas.graphics, Game.enemiesKilled, 3, 160, 17, 3);
            }
        }
        // The boss bar appears only while the boss is alive. Each entry of bossBarColors draws one
        // horizontal line from y 197 down, 174 * health / maxHealth px long, so 50 of 200 draws 43
        // px.
        if (Game.boss != null && Game.boss.health > 0)
        {
            Game.sprites[19].paintFrame(MainCanvas.graphics, 8, 0, 187, 0);
            MainCanvas.graphics.setColor(0xFFBF00);
            MainCanvas.graphics.drawRect(0, 196, 175, 7);
            int line = 0;
            while (line < Game.bossBarColors.length)
            {
                MainCanvas.graphics.setColor(Game.bossBarColors[line]);
                MainCanvas.drawLine(1, line + 197, (Game.boss.health * 174) / Game.boss.maxHealth, line + 197);
                line++;
            }
        }
        // The overlay is drawn last so it stays on top of both bars.
        Game.drawOverlay(MainCanvas.graphics);
    }

    /**
     * Interprets the items of a layout as drawing commands: field 0 picks the command and the
     * other fields are read through getLayoutValue. Translations are summed and undone at the end,
     * so each call, nested ones included, leaves the graphics origin as it found it.
     */
    public static void renderLayout(int layout)
    {
        int translateX;
        int translateY;

        translateX = 0;
        translateY = 0;
        int item = 0;
        while (item < Game.layouts[layout].length)
        {
            switch (Game.getLayoutValue(layout, item, 0))
            {
                // Types 1 and 9 both set the current colour from field 1 for later fill items.
                case 1:
                {
                    MainCanvas.graphics.setColor(Game.getLayoutValue(layout, item, 1));
                    break;
                }
                // Fills a rectangle with x, y, width and height from fields 1 to 4.
                case 4:
                    MainCanvas.fillRect(Game.getLayoutValue(layout, item, 1), Game.getLayoutValue(layout, item, 2), Game.getLayoutValue(layout, item, 3), Game.getLayoutValue(layout, item, 4));
                    break;
                case 6:
                {
                    // A text item with a negative text id in field 1 draws nothing; this is how
                    // optional rows are hidden. Field 2 is the text table, 3 and 4 the position, 5
                    // the anchor, 6 the font and 7 its palette.
                    if (Game.getLayoutValue(layout, item, 1) >= 0)
                    {
                        Game.fonts[Game.getLayoutValue(layout, item, 6)].setPalette(Game.getLayoutValue(layout, item, 7));
                        Game.fonts[Game.getLayoutValue(layout, item, 6)].drawString(MainCanvas.graphics, Game.getText(Game.getLayoutValue(layout, item, 2), Game.getLayoutValue(layout, item, 1)), Game.getLayoutValue(layout, item, 3), Game.getLayoutValue(layout, item, 4), Game.getLayoutValue(layout, item, 5));
                    }
                    break;
                }
                case 7:
                {
                    // A sprite item is skipped when its sprite, animation or frame index (fields 1
                    // to 3) is negative; fields 4 and 5 place it and 6 holds flags.
                    if ((Game.getLayoutValue(layout, item, 1) < 0) || (Game.getLayoutValue(layout, item, 2) < 0) || (Game.getLayoutValue(layout, item, 3) < 0))
                        break;
                    Game.sprites[Game.getLayoutValue(layout, item, 1)].paintAnimFrameEx(MainCanvas.graphics, Game.getLayoutValue(layout, item, 2), Game.getLayoutValue(layout, item, 3), Game.getLayoutValue(layout, item, 4), Game.getLayoutValue(layout, item, 5), Game.getLayoutValue(layout, item, 6), 0, 0);
                    break;
                }
                case 9:
                {
                    MainCanvas.graphics.setColor(Game.getLayoutValue(layout, item, 1));
                    break;
                }
                case 12:
                {
                    // Wrapped text: field 8 is the wrap width, 9 and 10 go to drawLines, and field
                    // 11 times the camera offset is subtracted, so 0 pins the text to the screen
                    // and 1 moves it with the world.
                    String text = Game.getText(Game.getLayoutValue(layout, item, 2), Game.getLayoutValue(layout, item, 1));
                    Game.fonts[Game.getLayoutValue(layout, item, 6)].setPalette(Game.getLayoutValue(layout, item, 7));
                    Game.fonts[Game.getLayoutValue(layout, item, 6)].drawLines(MainCanvas.graphics, text, Game.fonts[Game.getLayoutValue(layout, item, 6)].wrapLines(text, Game.getLayoutValue(layout, item, 8)), Game.getLayoutValue(layout, item, 3) - (Game.getLayoutValue(layout, item, 11) * Game.cameraX), Game.getLayoutValue(layout, item, 4) - (Game.getLayoutValue(layout, item, 11) * Game.cameraY), Game.getLayoutValue(layout, item, 9), Game.getLayoutValue(layout, item, 10), Game.getLayoutValue(layout, item, 5));
                    break;
                }
                case 17:
                {
                    // The offset is applied now and also summed, so the inverse translate at the
                    // end can cancel every shift this call made.
                    short dx = Game.getLayoutValue(layout, item, 1);
                    short dy = Game.getLayoutValue(layout, item, 2);
                    MainCanvas.graphics.translate(dx, dy);
                    translateX += Game.getLayoutValue(layout, item, 1);
                    translateY += Game.getLayoutValue(layout, item, 2);
                    break;
                }
                case 19:
                    // Draws another layout inside this one; it restores its own translation, so
                    // the outer totals stay correct.
                    renderLayout(Game.layoutFor(Game.getLayoutValue(layout, item, 1)));
                    break;
                case 26:
                {
                    // One line per script choice, spaced by the font's line height; choice texts
                    // sit at every choiceStride-th entry of scriptChoices.
                    for (int choice = 0; choice < Game.scriptChoiceCount; choice++)
                    {
                        Game.fonts[0].drawString(MainCanvas.graphics, Game.choiceText(Game.scriptChoices[choice * Game.choiceStride]), Game.getLayoutValue(layout, item, 1), Game.getLayoutValue(layout, item, 2) + choice * Game.fonts[0].lineHeight(), Game.getLayoutValue(layout, item, 3));
                    }
                    // An 80 px box outlines the line at index selection, 2 px left of the text.
                    int boxX = Game.getLayoutValue(layout, item, 1) - 2;
                    int boxY = Game.getLayoutValue(layout, item, 2) + Game.selection * Game.fonts[0].lineHeight();
                    int boxHeight = Game.fonts[0].lineHeight() - 1;
                    MainCanvas.graphics.drawRect(boxX, boxY, 80, boxHeight);
                    break;
                }
                case 41:
                {
                    // speech bubble with a pointer towards the speaker
                    Game.hudDirty = true;
                    // The bubble marks the HUD dirty, so drawStatusBars repaints the panel on its
                    // next call.
                    MainCanvas.graphics.setColor(0xFFFFFF);
                    short maxLines = Game.getLayoutValue(layout, item, 6);
                    short[] info = Game.fonts[1].wrapLines(Game.getText(Game.getLayoutValue(layout, item, 2), Game.getLayoutValue(layout, item, 1)), 90);
                    // Lines are capped at field 6, which callers fill with the text's wrapped line
                    // count.
                    short lines = (info[0] > maxLines) ? maxLines : info[0];

                    // A one-line bubble fits its text (info[2] + 4); longer ones use field 5 + 6.
                    // Either way the width is at least 30, so a 20 px line gives 24 and is raised
                    // to 30.
                    int width = info[0] == 1 ? info[2] + 4 : (Game.getLayoutValue(layout, item, 5) + 4 + 2);

                    if (width < 30)
                        width = 30;
                    // The bubble is centred on the anchor x in screen space and rises above the
                    // anchor by the text height, except in perspective mode, where its top sits 2
                    // px above the anchor.
                    int sx = Game.getLayoutValue(layout, item, 3) - Game.cameraX - (width >> 1) - 1;
                    int sy;
                    if (Game.perspectiveMode)
                        sy = Game.getLayoutValue(layout, item, 4) - Game.cameraY - 2;
                    else
                        sy = Game.getLayoutValue(layout, item, 4) - Game.cameraY - (lines * (Game.fonts[1].lineHeight() + Game.fonts[1].lineGap())) - 2;
                    // Height is the lines times (line height + gap) plus 8 px of padding.
                    int height = (lines * (Game.fonts[1].lineHeight() + Game.fonts[1].lineGap())) + 8;
                    MainCanvas.graphics.fillRoundRect(sx, sy, width, height, 4, 4);
                    // The pointer triangle has corners at (x+8, y+6), (x+2, y+6) and (x, y+12)
                    // from the anchor, since subtracting -6 adds 6.
                    int x1 = Game.getLayoutValue(layout, item, 3) - Game.cameraX + 8;
                    int y1 = Game.getLayoutValue(layout, item, 4) - Game.cameraY - -6;
                    int x2 = Game.getLayoutValue(layout, item, 3) - Game.cameraX + 2;
                    int y2 = Game.getLayoutValue(layout, item, 4) - Game.cameraY - -6;
                    int x3 = Game.getLayoutValue(layout, item, 3) - Game.cameraX;
                    int y3 = (Game.getLayoutValue(layout, item, 4) - Game.cameraY + 6) - -6;
                    MainCanvas.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                    break;
                }
                case 42:
                {
                    MainCanvas.graphics.setColor(0xFFFFFF);
                    // Field 1 of 0 gives a narrower box from x 36 with an arrow icon at its left;
                    // any other value gives a box across the screen. Both end with the same
                    // animated icon at the lower right.
                    if (Game.getLayoutValue(layout, item, 1) == 0)
                    {
                        MainCanvas.graphics.fillRoundRect(36, 4, 136, 42, 9, 9);
                        Game.menuIcons.paintFrame(MainCanvas.graphics, 5, 33, 19, 4);
                    }
                    else
                        MainCanvas.graphics.fillRoundRect(3, 3, 169, 42, 9, 9);
                    Game.sprites[4].paintAnimFrame(MainCanvas.graphics, 9, 1, 165, 50, 3);
                    break;
                }
                default:
                    break;
            }
            item++;
        }
        if ((translateX != 0) || (translateY != 0))
            MainCanvas.graphics.translate(-translateX, -translateY);
    }

    /**
     * Draws the overlay of the current effect: the message panel for effect 13, the spotlight for
     * effects 18 and 19, and nothing for any other effect.
     */
    public static void drawMessageBox()
    {
        if ((Game.effectType != 18) && (Game.effectType != 19))
        {
            if (Game.effectType == 13)
            {
                // screenRedraw is set to 2 on every call while a panel or spotlight shows.
                Game.screenRedraw = 2;
                String body = "";
                String header = "";
                String title = "";
                // effectParam picks the title and body texts.
                switch (Game.effectParam)
                {
                    case 0:
                        title = Game.getText(1, 102);
                        // For style 0 pendingMessage holds 0, -1 or -2, so 74 - pendingMessage
                        // picks text 74, 75 or 76 for the "$$$" slot and 103 - pendingMessage
                        // picks text 103 to 105; the four blank lines leave room for the icon
                        // drawn below.
                        header = Game.replace(Game.getText(1, 87), "$$$", Game.getText(1, 74 - Game.pendingMessage));
                        body = new StringBuffer().append(header).append("\n\n\n\n").append(Game.getText(1, 103 - Game.pendingMessage)).toString();
                        break;
                    case 1:
                        title = Game.getText(1, 106);
                        // Style 1 puts the timer value into text 88 as three digits.
                        body = Game.replace(Game.getText(1, 88), "$$$", new StringBuffer().append("").append(Game.formatDigits(Game.timerValue, 3)).toString());
                        break;
                    case 2:
                        // Style 2 titles the final message with text 101 and any other with 100;
                        // its body comes from table 2.
                        if (Game.pendingMessage == Game.finalMessage)
                            title = Game.getText(1, 101);
                        else
                            title = Game.getText(1, 100);
                        body = Game.getText(2, Game.pendingMessage);
                        break;
                    case 3:
                        title = Game.getText(1, 106);
                        body = Game.replace(Game.getText(1, 87), "$$$", Game.getText(1, 77));
                        break;
                    case 4:
                        title = Game.getText(1, 102);
                        body = Game.getText(1, 73);
                        break;
                    case 5:
                        title = Game.getText(1, 102);
                        body = Game.getText(2, Game.pendingMessage);
                        break;
                    default:
                        break;
                }
                int offsetX;
                // Style 2 shifts the body 8 px right to make room for its icon.
                if (Game.effectParam == 2)
                    offsetX = 8;
                else
                    offsetX = 0;
                // The panel appears only once effectTimer passes 10; updateFrame adds one per
                // frame while effect 13 runs.
                if (Game.effectTimer > 10)
                {
                    String wrapped = Game.fonts[1].wrapText(body, 116);
                    // The line count is read from ImageSet.wrapInfo right after wrapping the body.
                    // The panel is centred around the screen: with lineCount 2 it starts at y 72
                    // and is 80 px tall; with 4 it starts at 62 and is 100 px tall.
                    int lineCount = ImageSet.wrapInfo[0] - 1;
                    Game.drawPanel(0, (100 - lineCount * 10 >> 1) + 32, 176, 80 + (lineCount - 2) * 10, Game.frameStyle);
                    Game.fonts[0].setPalette(0);
                    Game.fonts[0].drawString(MainCanvas.graphics, title, 88, 94 - (lineCount * 10 >> 1), 3);
                    Game.fonts[1].setPalette(0);
                    Game.fonts[1].drawWrapped(MainCanvas.graphics, wrapped, offsetX + 88, 110, 3);
                    if (Game.effectParam == 2)
                    {
                        // For the final message, animation 19 starts 13 ticks in, advances every
                        // second tick and holds on its last frame: at effectTimer 20 it shows
                        // frame 3. Other messages show frame 0 of animation 18.
                        int frame = (Game.effectTimer - 3) - 10;
                        if ((Game.pendingMessage == Game.finalMessage) && (frame >= 0))
                            Game.sprites[4].paintAnimFrame(MainCanvas.graphics, 19, ((frame >> 1) < Game.sprites[4].getFrameCount(19)) ? (frame >> 1) : (Game.sprites[4].getFrameCount(19) - 1), offsetX + 88 - (ImageSet.wrapInfo[2] >> 1) - 20, 115 - lineCount * (Game.fonts[1].lineHeight() + Game.fonts[1].lineGap() >> 1), 0);
                        else
                            Game.sprites[4].paintAnimFrame(MainCanvas.graphics, 18, 0, offsetX + 88 - (ImageSet.wrapInfo[2] >> 1) - 20, 115 - lineCount * (Game.fonts[1].lineHeight() + Game.fonts[1].lineGap() >> 1), 0);
                    }
                    else if (Game.effectParam == 0)
                    {
                        // The header is wrapped again only so that wrapInfo then holds its line
                        // count for the icon position below.
                        Game.fonts[1].wrapText(header, 116);
                        // -pendingMessage of 0, 1 or 2 picks animation 13, 6 or 10, which loops
                        // one frame per 4 ticks.
                        if (-Game.pendingMessage == 0)
                        {
                            Game.sprites[3].paintAnimFrame(MainCanvas.graphics, 13, (Game.effectTimer >> 2) % Game.sprites[3].getFrameCount(13), 88, 94 - ((lineCount - 1) * Game.fonts[1].lineHeight() >> 1) + ImageSet.wrapInfo[0] * Game.fonts[1].lineHeight() + 20, 0);
                        }
                        else if (-Game.pendingMessage == 1)
                        {
                            Game.sprites[3].paintAnimFrame(MainCanvas.graphics, 6, (Game.effectTimer >> 2) % Game.sprites[3].getFrameCount(6), 88, 94 - ((lineCount - 1) * Game.fonts[1].lineHeight() >> 1) + ImageSet.wrapInfo[0] * Game.fonts[1].lineHeight() + 20, 0);
                        }
                        else if (-Game.pendingMessage == 2)
                        {
                            Game.sprites[3].paintAnimFrame(MainCanvas.graphics, 10, (Game.effectTimer >> 2) % Game.sprites[3].getFrameCount(10), 88, 94 - ((lineCount - 1) * Game.fonts[1].lineHeight() >> 1) + ImageSet.wrapInfo[0] * Game.fonts[1].lineHeight() + 20, 0);
                        }
                    }
                    // After 5 ticks prompt text 24 shows on frames whose count mod 10 is 6 to 9, 4
                    // frames in every 10.
                    if ((Game.effectTimer > 5) && ((MainCanvas.frameCounter % 10) > 5))
                        Game.fonts[1].drawString(MainCanvas.graphics, Game.getText(1, 24), MainCanvas.screenWidth >> 1, 133 + ((lineCount - 2) * 10 >> 1), 17);
                }
            }
            return;
        }
        Game.screenRedraw = 2;
        int centerX;
        int centerY;
        // A positive effectParam centres the spotlight on that sprite: the companion by its screen
        // x and y, others by world position less the camera. Otherwise it centres on (88, 86).
        if (Game.effectParam > 0)
        {
            Sprite target = Game.findById(Game.effectParam);
            if (target == Game.companion)
            {
                centerX = target.x;
                centerY = target.y;
            }
            else
            {
                centerX = (target.posX >> 8) - Game.cameraX;
                centerY = (target.posY >> 8) - Game.cameraY;
            }
        }
        else
        {
            centerX = 88;
            centerY = 86;
        }
        Game.drawSpotlight(MainCanvas.graphics, centerX, centerY, Game.effectTimer);
    }

    /**
     * Draws map tiles x0..x1 and y0..y1 (inclusive, 16 px each) into a wrap-around buffer
     * bufferWidth by bufferHeight pixels in size. Layers firstLayer..lastLayer are drawn for each tile.
     * Tile coordinates outside the map wrap around it.
     */
    public static void drawTiledMap(Graphics g2d, int x0, int y0, int x1, int y1, int firstLayer, int lastLayer, int mapWidth, int mapHeight)
    {
        int xBlock;
        // The buffer x of the first tile is its pixel x modulo the buffer width: with a 192 px
        // buffer, tile 13 starts at 208 % 192 = 16.
        int shiftX = (x0 << 4) % Game.bufferWidth;
        int xStart;

        // A start column outside the map is wrapped into it and the end column moved by the same
        // amount. Java's % keeps the sign, so a negative result gets mapWidth added and shiftX
        // gets the buffer width: with mapWidth 20, x0 -3 becomes 17 and shiftX -48 becomes 144.
        if ((x0 < 0) || (x0 >= mapWidth))
        {
            xStart = x0 % mapWidth;
            if (xStart < 0)
            {
                xStart += mapWidth;

                shiftX += Game.bufferWidth;
                shiftX %= Game.bufferWidth;
            }
            x1 = xStart + (x1 - x0);
            x0 = xStart;
        }
        int shiftY = (y0 << 4) % Game.bufferHeight;

        // Rows are brought into the map the same way as columns.
        if ((y0 < 0) || (y0 >= mapHeight))
        {
            int yStart = y0 % mapHeight;
            if (yStart < 0)
            {
                yStart += mapHeight;

                shiftY += Game.bufferHeight;
                shiftY %= Game.bufferHeight;
            }
            y1 = yStart + (y1 - y0);
            y0 = yStart;
        }
        int yBlock;

        for (yBlock = y0; yBlock <= y1; yBlock++)
        {
            int yy = yBlock;

            // Rows past the bottom of the map wrap back to the top.
            if (yy >= mapHeight) yy %= mapHeight;

            int blockX = shiftX;
            // Tiles are addressed row-major, so the tile index is row times mapWidth plus column.
            int currentIndex = (yy * mapWidth) + x0;

            for (xBlock = x0; xBlock <= x1; xBlock++)
            {
                // When the column reaches mapWidth the index steps back one row width, so drawing
                // carries on from column 0 of the same row.
                if (xBlock == mapWidth)
                    currentIndex = (currentIndex - mapWidth);
                // Every layer from firstLayer to lastLayer is drawn into the same buffer cell
                // before moving on.
                for (int layer = firstLayer; layer <= lastLayer; ++layer)
                    Game.drawTile(g2d, layer, currentIndex, blockX, shiftY);
                currentIndex += 1;
                blockX += 16;
                // Buffer positions wrap on both axes, so the view can scroll without redrawing
                // tiles already in place.
                if (blockX >= Game.bufferWidth)
                    blockX -= Game.bufferWidth;
            }
            shiftY += 16;
            if (shiftY >= Game.bufferHeight)
                shiftY -= Game.bufferHeight;
        }
    }

    /**
     * Values under 10000 are plain digits; larger ones get a space before the last three digits,
     * so 12345 becomes "12 345" and 1234567 becomes "1234 567".
     */
    private static String formatNumber(int value)
    {
        if (value < 1000)
            return new StringBuffer().append("").append(value).toString();
        String text = String.valueOf(value);
        if (value >= 10000)
            text = new StringBuffer().append(value / 1000).append(" ").append(text.substring(text.length() - 3)).toString();
        return text;
    }

    /**
     * Runs one frame of the end-of-level tally. Steps 0 to 4 count items, item percentage, kills,
     * kill percentage and retries up on screen, step 5 shows the total score and rank, step 6
     * waits, and step 7 offers to continue. Each step adds its bonus to totalScore when it
     * advances.
     */
    public static void drawResults()
    {
        int line;

        // A full repaint opens the clip to the whole screen; otherwise only the rectangle of the
        // row being counted, chosen on the previous frame, is repainted.
        if (Game.redrawMenu)
            MainCanvas.graphics.setClip(0, 0, 176, 220);
        else
            MainCanvas.graphics.setClip(Game.resultClipX, Game.resultClipY, Game.resultClipW, Game.resultClipH);
        // From step 7 on the screen is repainted only when redrawMenu asks for it.
        if ((Game.resultStep < 7) || Game.redrawMenu)
        {
            Game.redrawMenu = false;
            MainCanvas.graphics.setColor(0);
            MainCanvas.fillRect(0, 0, 176, 35);
            line = 35;
            while (line < 220)
            {
                // The background fades between two colours by (220 - y) * 255 / 220, from weight
                // 212 at y 35 down to 1 at y 219.
                MainCanvas.graphics.setColor(Game.blendColor(13585, 9252, (220 - line) * 255 / 220));
                MainCanvas.graphics.drawLine(0, line, 176, line);
                line++;
            }
            Game.fonts[0].drawString(MainCanvas.graphics, Game.getText(1, 49), 88, 24, 33);
            renderLayout(6);
            Game.drawColorLine(0xF0D858, 0, 35, 176, 35);
            Game.drawColorLine(0xD08818, 0, 36, 176, 36);
            // Each step block follows the same pattern: the current step counts countedValue up by
            // 4 per frame to its target, any key jumps straight to the target, and reaching it
            // marks the step done and stamps the time; earlier steps draw their final value.
            if (Game.resultStep == 0)
            {
                Game.resultClipX = 110;
                Game.resultClipY = 46;
                Game.resultClipW = 66;
                Game.resultClipH = 14;
                if (Game.countedValue < Game.itemsCollected)
                {
                    Game.countedValue += 4;
                    if (Game.countedValue > Game.itemsCollected)
                        Game.countedValue = Game.itemsCollected;
                    if (MainCanvas.getKeyCode() != -1)
                        Game.countedValue = Game.itemsCollected;
                }
                else if (!Game.resultStepDone)
                {
                    Game.resultStepDone = true;
                    Game.resultStepTime = MainCanvas.currentTime;
                }
                // Item figures read "N/A" in perspective mode.
                Game.fonts[0].drawString(MainCanvas.graphics, Game.perspectiveMode ? "N/A" : new StringBuffer().append(formatNumber(Game.countedValue)).append("/").append(formatNumber(Game.itemsTotal)).toString(), 164, 46, 24);
            }
            else if (Game.resultStep > 0)
                Game.fonts[0].drawString(MainCanvas.graphics, Game.perspectiveMode ? "N/A" : new StringBuffer().append(formatNumber(Game.itemsCollected)).append("/").append(formatNumber(Game.itemsTotal)).toString(), 164, 46, 24);

            if (Game.resultStep == 1)
            {
                Game.resultClipX = 110;
                Game.resultClipY = 61;
                Game.resultClipW = 66;
                Game.resultClipH = 14;
                // Percentages divide by itemsTotal; scene 15 setup makes that at least 1 and at
                // least itemsCollected, so 37 of 50 reads 74% and the value never passes 100.
                if (Game.countedValue < ((Game.itemsCollected * 100) / Game.itemsTotal))
                {
                    Game.countedValue += 4;
                    if (Game.countedValue > ((100 * Game.itemsCollected) / Game.itemsTotal))
                        Game.countedValue = ((100 * Game.itemsCollected) / Game.itemsTotal);
                    if (MainCanvas.getKeyCode() != -1)
                        Game.countedValue = ((100 * Game.itemsCollected) / Game.itemsTotal);
                }
                else if (!Game.resultStepDone)
                {
                    Game.resultStepDone = true;
                    Game.resultStepTime = MainCanvas.currentTime;
                }
                Game.fonts[0].drawString(MainCanvas.graphics, Game.perspectiveMode ? "N/A" : new StringBuffer().append(Game.countedValue).append("%").toString(), 164, 61, 24);
            }
            else if (Game.resultStep > 1)
                Game.fonts[0].drawString(MainCanvas.graphics, Game.perspectiveMode ? "N/A" : new StringBuffer().append(((100 * Game.itemsCollected) / Game.itemsTotal)).append("%").toString(), 164, 61, 24);

            if (Game.resultStep == 2)
            {
                Game.resultClipX = 110;
                Game.resultClipY = 76;
                Game.resultClipW = 66;
                Game.resultClipH = 14;
                if (Game.countedValue < Game.enemiesKilled)
                {
                    Game.countedValue += 4;
                    if (Game.countedValue > Game.enemiesKilled)
                        Game.countedValue = Game.enemiesKilled;
                    if (MainCanvas.getKeyCode() != -1)
                        Game.countedValue = Game.enemiesKilled;
                }
                else if (!Game.resultStepDone)
                {
                    Game.resultStepDone = true;
                    Game.resultStepTime = MainCanvas.currentTime;
                }
                Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append(Game.countedValue).append("/").append(Game.enemiesTotal).toString(), 164, 76, 24);
            }
            else if (Game.resultStep > 2)
                Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append(Game.enemiesKilled).append("/").append(Game.enemiesTotal).toString(), 164, 76, 24);

            if (Game.resultStep == 3)
            {
                Game.resultClipX = 110;
                Game.resultClipY = 91;
                Game.resultClipW = 66;
                Game.resultClipH = 14;
                if (Game.countedValue < ((Game.enemiesKilled * 100) / Game.enemiesTotal))
                {
                    Game.countedValue += 4;
                    if (Game.countedValue > ((100 * Game.enemiesKilled) / Game.enemiesTotal))
                        Game.countedValue = ((100 * Game.enemiesKilled) / Game.enemiesTotal);
                    if (MainCanvas.getKeyCode() != -1)
                        Game.countedValue = ((100 * Game.enemiesKilled) / Game.enemiesTotal);
                }
                else if (!Game.resultStepDone)
                {
                    Game.resultStepDone = true;
                    Game.resultStepTime = MainCanvas.currentTime;
                }
                Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append(Game.countedValue).append("%").toString(), 164, 91, 24);
            }
            else if (Game.resultStep > 3)
                Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append(((100 * Game.enemiesKilled) / Game.enemiesTotal)).append("%").toString(), 164, 91, 24);

            if (Game.resultStep == 4)
            {
                Game.resultClipX = 110;
                Game.resultClipY = 106;
                Game.resultClipW = 66;
                Game.resultClipH = 14;
                if (Game.countedValue < Game.retries)
                {
                    Game.countedValue += 4;
                    if (Game.countedValue > Game.retries)
                        Game.countedValue = Game.retries;
                    if (MainCanvas.getKeyCode() != -1)
                        Game.countedValue = Game.retries;
                }
                else if (!Game.resultStepDone)
                {
                    Game.resultStepDone = true;
                    Game.resultStepTime = MainCanvas.currentTime;
                }
                Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append("").append(Game.countedValue).toString(), 164, 106, 24);
            }
            else if (Game.resultStep > 4)
                Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append("").append(Game.retries).toString(), 164, 106, 24);

            // The rank images of sprite 22 are loaded from resource "/5" the first time they are
            // needed, after the cachedImages entries are cleared.
            if (Game.sprites[22] == null)
            {
                if (Game.cachedImages != null)
                {
                    line = 0;
                    while (line < Game.cachedImages.length)
                    {
                        Game.cachedImages[line] = null;
                        line++;
                    }
                }
                MainCanvas.openResource("/5");
                Audio.loadSprite(22);
                MainCanvas.closeResource();
            }
            // Step 5 shows the total and a rank image picked by computeRank, and counts as done at
            // once.
            if (Game.resultStep == 5)
            {
                Game.resultClipX = 92;
                Game.resultClipY = 121;
                Game.resultClipW = 81;
                Game.resultClipH = 65;
                Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append("").append(Game.totalScore).toString(), 164, 121, 24);
                Game.sprites[22].paintAnimFrame(MainCanvas.graphics, computeRank(Game.totalScore), 0, 118, 145, 0);
                Game.resultStepDone = true;
            }
            else if (Game.resultStep > 5)
            {
                Game.fonts[0].drawString(MainCanvas.graphics, new StringBuffer().append("").append(Game.totalScore).toString(), 164, 121, 24);
                Game.sprites[22].paintAnimFrame(MainCanvas.graphics, computeRank(Game.totalScore), 0, 118, 145, 0);
            }

            if (Game.resultStep == 6)
                Game.resultStepDone = true;
            // At step 7 the partial clip shrinks to nothing, so later frames repaint only on a
            // full redraw.
            if (Game.resultStep == 7)
            {
                Game.resultClipX = 0;
                Game.resultClipY = 0;
                Game.resultClipW = 0;
                Game.resultClipH = 0;
            }

            if (Game.resultStepDone)
            {
                if (Game.resultStep <= 4)
                    Game.resultTimer--;
                // A finished step advances one second after it finished, or at once on any key.
                if (MainCanvas.currentTime - Game.resultStepTime > 1000L || MainCanvas.getKeyCode() != -1)
                {
                    int bonus;
                    switch (Game.resultStep)
                    {
                        case 0:
                            // 10 points per item, so 37 items give 370.
                            bonus = 10 * Game.itemsCollected;
                            break;
                        case 1:
                        {
                            // Percentage tiers: 100 gives 1000, 90 to 99 give 600, 60 to 89 give
                            // 300, 30 to 59 give 100, and less than 30 gives nothing.
                            int percent = (100 * Game.itemsCollected) / Game.itemsTotal;
                            if (percent == 100)
                                bonus = 1000;
                            else if ((percent >= 90) && (percent < 100))
                                bonus = 600;
                            else if ((percent >= 60) && (percent < 90))
                                bonus = 300;
                            else if ((percent >= 30) && (percent < 60))
                                bonus = 100;
                            else
                                bonus = 0;
                            break;
                        }
                        case 2:
                            // 100 points per enemy killed.
                            bonus = 100 * Game.enemiesKilled;
                            break;
                        case 3:
                        {
                            int percent = (100 * Game.enemiesKilled) / Game.enemiesTotal;
                            if (percent == 100)
                                bonus = 1000;
                            else if ((percent >= 90) && (percent < 100))
                                bonus = 600;
                            else if ((percent >= 60) && (percent < 90))
                                bonus = 300;
                            else if ((percent >= 30) && (percent < 60))
                                bonus = 100;
                            else
                                bonus = 0;
                            break;
                        }
                        case 4:
                            // Retries: none gives 1000, one 800, two 500, three 100; more than
                            // three falls through to the default of 0.
                            if (Game.retries <= 3)
                            {
                                if (Game.retries > 2)
                                    bonus = 100;
                                else if (Game.retries > 1)
                                    bonus = 500;
                                else if (Game.retries > 0)
                                    bonus = 800;
                                else
                                    bonus = 1000;
                                break;
                            }
                        default:
                            bonus = 0;
                            break;
                    }
                    // Advancing resets countedValue and the done flag, so the next step counts
                    // from 0.
                    Game.totalScore += bonus;
                    Game.resultStep++;
                    Game.resultTimer = 0;
                    Game.countedValue = 0;
                    Game.resultStepTime = MainCanvas.currentTime;
                    Game.resultStepDone = false;
                }
            }
        }
        MainCanvas.graphics.setClip(0, 0, 176, 220);
        if (Game.resultStep == 7)
        {
            int nextMode = Game.nextGameMode();
            if (nextMode == -1)
            {
                setGameMode(nextMode);
                Game.currentLevel++;
                nextMode = Game.nextGameMode();
            }
            // Mode numbers above 9 are treated as past the last level: only the right softkey
            // (text 32) is offered, and select leads to scene 28.
            if (nextMode > 9)
                Game.setSoftkeys("", Game.getText(1, 32));
            else
                Game.setSoftkeys(Game.getText(1, 42), Game.getText(1, 50));
            if (Game.isConfirmPressed())
            {
                if (Game.softkeyChoice == Game.softkeyBack)
                {
                    // Scripts are drained by ticking until runScriptTick reports none active
                    // before the level is left.
                    while (runScriptTick() > 0)
                        ;
                    if (nextMode <= 9)
                    {
                        // Back unloads the level, switches to the next mode and goes to scene 1.
                        Audio.unloadLevel();
                        setGameMode(nextMode);
                        Audio.changeScene(1);
                        return;
                    }
                }
                else if (Game.softkeyChoice == 0)
                {
                    if (nextMode <= 9)
                    {
                        // Select switches mode, advances currentLevel and unloads before loading
                        // scene 9.
                        setGameMode(nextMode);
                        Game.currentLevel++;
                        Audio.unloadLevel();
                        Audio.changeScene(9);
                        return;
                    }
                    Audio.changeScene(28);
                }
            }
        }
    }

    /**
     * Runs one frame of play: the cutscene skip, the current effect (which may end the frame
     * early), a pending message, the pending trigger, sprite updates, physics and post-updates,
     * dialog refresh, one script tick, the camera, and the effect sprite, in that order.
     */
    public static void updateFrame()
    {
        // Both flags are cleared at the start of every frame, so they hold only for the frame in
        // which something sets them.
        Game.moveBlocked = false;
        Game.actionBlocked = false;

        // Key 6 skips a running script only once skipping has been allowed by a dialog; the key is
        // cleared so nothing later in the frame acts on it, and the HUD is restored.
        if (Game.scriptsRunning > 0 && MainCanvas.isKeyPressed(6) && Game.skipAllowed)
        {
            cancelScript();
            MainCanvas.clearKey(6);
            Game.skipped = true;
            Game.screenRedraw = 0;
            Game.tallTopBar = false;
            Game.hudDirty = true;
            Game.hudHidden = false;
        }
        // While an effect runs, this switch decides whether sprites keep moving. Effects that
        // return, or set updateSprites, end the frame early and hold back physics, scripts and the
        // camera.
        if (Game.effectType != 0)
        {
            int updateSprites = 0;
            switch (Game.effectType)
            {
                case 4:
                    // Effect 4 adds 255 per frame; from 0 it reads 255, 510, then 765 and ends on
                    // its third frame. A non-zero param then starts effect 5 at 255, and a
                    // positive one also updates that sprite once.
                    if ((Game.effectTimer += 255) > 510)
                    {
                        if (Game.effectParam != 0)
                        {
                            Game.startEffect((byte) 5, Game.effectParam);
                            Game.effectTimer = 255;
                            if (Game.effectParam > 0)
                            {
                                SpriteBehavior.updateActor(Game.findById(Game.effectParam));
                                updateSprites = 1;
                            }
                            break;
                        }
                        Game.startEffect((byte) 0, 0);
                        break;
                    }
                    updateSprites = 1;
                    break;
                case 5:
                    updateSprites = 1;
                    // Effect 5 first holds while fadeHold is not negative, counting up from 255
                    // until it passes 271, 17 frames; then it drops 255 per frame, 255 to 0 to
                    // -255, and ends.
                    if (Game.fadeHold >= 0)
                    {
                        if (++Game.effectTimer > 271)
                        {
                            Game.fadeHold = -1;
                            Game.effectTimer = 255;
                        }
                        break;
                    }
                    if ((Game.effectTimer -= 255) < 0)
                    {
                        updateSprites = 0;
                        Game.startEffect((byte) 0, 0);
                    }
                    break;
                case 6:
                    // Effect 6 runs dialog: it forces the tall top bar, allows skipping, and opens
                    // the bars 6 per frame until at least 32.
                    Game.tallTopBar = true;
                    if (!Game.skipAllowed)
                    {
                        Game.skipAllowed = true;
                    }
                    if (Game.effectTimer < 32)
                    {
                        Game.effectTimer += 6;
                    }
                    // A non-zero result from updateDialog ends the dialog: a queued layout takes
                    // over, otherwise the dialog closes with the closing effect 24 when no
                    // cutscene or script runs, or with no effect when one does.
                    if (Game.updateDialog(Game.dialogLayout) != 0)
                    {
                        if (Game.queuedDialog != -1)
                        {
                            Game.dialogLayout = Game.queuedDialog;
                            Game.queuedDialog = -1;
                            Game.startEffect((byte) 0, 0);
                        }
                        else
                        {
                            if (!Game.cutsceneActive && Game.scriptsRunning <= 0)
                            {
                                Game.startEffect((byte) 24, Game.effectClose);
                            }
                            else
                            {
                                Game.startEffect((byte) 0, 0);
                            }
                            Game.closeDialog();
                        }
                        Game.dialogWaiting = false;
                        updateSprites = 1;
                        break;
                    }
                    // While the dialog is open the frame ends here with sprites frozen;
                    // screenRedraw goes from 0 to 1 on the first such frame and is 2 after that.
                    if (Game.screenRedraw == 0)
                    {
                        Game.screenRedraw = 1;
                        return;
                    }
                    Game.screenRedraw = 2;
                    return;
                case 11:
                    // Effect 11 is the choice menu. Keys 1 and 2 move the selection with
                    // wrap-around, so with three choices moving up from 0 lands on 2; key 5 closes
                    // it and runs the chosen script when its script entry is not negative.
                    if (MainCanvas.isKeyPressed(1))
                    {
                        Game.selection--;
                    }
                    else if (MainCanvas.isKeyPressed(2))
                    {
                        Game.selection++;
                    }
                    else if (MainCanvas.isKeyPressed(5))
                    {
                        Game.closeDialog();
                        Game.startEffect((byte) 0, 0);
                        if (Game.scriptChoices[Game.selection * Game.choiceStride + Game.choiceScriptOffset] >= 0)
                        {
                            runScript(Game.scriptChoices[Game.selection * Game.choiceStride + Game.choiceScriptOffset]);
                        }
                    }
                    if (Game.selection < 0)
                    {
                        Game.selection = (Game.scriptChoiceCount - 1);
                    }
                    if (Game.selection >= Game.scriptChoiceCount)
                    {
                        Game.selection = 0;
                    }
                    return;
                case 13:
                    // Effect 13 is the message panel; it closes on key 5 only after 5 ticks, so a
                    // held key cannot dismiss it at once, and it always ends the frame.
                    if ((++Game.effectTimer > 5) && (MainCanvas.getKeyCode() == 5))
                    {
                        Game.closeMessage();
                    }
                    return;
                case 17:
                    // Effect 17 grows the popup by popupSpeed until height 15 and holds there; at
                    // age 60 the speed becomes -1, and the effect ends when the height falls to 0.
                    Game.effectTimer++;
                    Game.popupAge++;
                    Game.popupHeight += Game.popupSpeed;
                    Game.popupOffset -= 2;
                    if (Game.popupHeight >= 15)
                        Game.popupSpeed = 0;
                    else if (Game.popupHeight <= 0)
                        Game.startEffect((byte) 0, 0);
                    if (Game.popupAge >= 60)
                        Game.popupSpeed = -1;
                    break;
                case 18:
                    // Effect 18 counts its timer down by 4 per frame and ends once it reaches -32
                    // or less.
                    if (Game.effectTimer > -32)
                    {
                        Game.effectTimer -= 4;
                        break;
                    }
                    Game.startEffect((byte) 0, 0);
                    break;
                case 21:
                    Game.effectTimer++;
                    Game.popupHeight += Game.popupSpeed;
                    Game.popupOffset--;
                    break;
                case 24:
                    // Effect 24 opens the bars 6 per frame to 32 when its param is 0, closes them
                    // 6 per frame to 0 when its param is effectClose, and otherwise ends.
                    if (Game.effectParam == 0 && Game.effectTimer < 32)
                    {
                        Game.effectTimer += 6;
                        break;
                    }
                    if (Game.effectParam == Game.effectClose && Game.effectTimer > 0)
                    {
                        Game.effectTimer -= 6;
                        break;
                    }
                    Game.startEffect((byte) 0, 0);
                    break;
                case 25:
                    // Effect 25 steps through phases: the bars open and the camera settles, then
                    // phaseSwitch turns switchSprite from state 101 to 103 or 102 to 104 and runs
                    // its physics until it is back in 101 or 102.
                    if (Game.effectParam == 0)
                    {
                        if (Game.effectTimer < 32)
                        {
                            Game.effectTimer += 6;
                        }
                        else if ((Game.cameraDeltaX == 0) && (Game.cameraDeltaY == 0))
                        {
                            Game.effectParam = Game.phaseSwitch;
                        }
                        Game.updateCamera();
                    }
                    else if (Game.effectParam == Game.phaseSwitch)
                    {
                        if (Game.switchSprite != null)
                        {
                            if (Game.switchSprite.state == 101)
                            {
                                Game.switchSprite.setState(103);
                            }
                            else if (Game.switchSprite.state == 102)
                            {
                                Game.switchSprite.setState(104);
                            }
                            Game.updatePhysics(Game.switchSprite);
                            if ((Game.switchSprite.state == 102) || (Game.switchSprite.state == 101))
                            {
                                Game.effectParam = Game.phaseWait;
                                Game.switchTimer = 600;
                            }
                        }
                    }
                    else if (Game.effectParam == Game.phaseWait)
                    {
                        // phaseWait subtracts frameTime from 600; when it runs out the camera is
                        // sent back to the controlled sprite and the closing effect starts once it
                        // settles.
                        if ((Game.switchTimer -= MainCanvas.frameTime) <= 0)
                        {
                            Game.switchSprite = Game.controlledSprite;
                            Game.effectParam = Game.phaseReturn;
                        }
                    }
                    else if (Game.effectParam == Game.phaseReturn)
                    {
                        Game.updateCamera();
                        if ((Game.cameraDeltaX == 0) && (Game.cameraDeltaY == 0))
                        {
                            Game.switchSprite = null;
                            Game.startEffect((byte) 24, Game.effectClose);
                        }
                    }
                    updateSprites = 1;
                    break;
                default:
                    break;
            }
            // The reduced update touches only level sprites flagged 0x40000000 or 0x10000, and
            // during effect 25 only kind 67, then ends the frame. Effects that leave updateSprites
            // at 0, such as 17, 18, 21 and 24, fall through to the normal frame.
            if (updateSprites != 0)
            {
                for (int i = 0; i < Game.levelSpriteCount; i++)
                {
                    Sprite actor = Game.levelSprites[i];

                    if ((actor.transform & 0x40010000) != 0 && ((Game.effectType != 25) || (actor.kind == 67)))
                    {
                        actor.update();
                    }
                }
                return;
            }
        }
        else if ((Game.pendingMessage >= 0) && (Game.scriptsRunning <= 0))
        {
            if (Game.messageStyle == 0)
                Game.startEffect((byte) 13, 2);
            else
                Game.startEffect((byte) 13, Game.messageStyle);
        }
        // A pending trigger fires on the first frame with any key code from 1 to 16, and fires
        // only once.
        if ((Game.pendingTrigger != null) && (MainCanvas.getKeyCode() != -1) && (MainCanvas.getKeyCode() >= 1) && (MainCanvas.getKeyCode() <= 16))
        {
            Game.pendingTrigger.trigger(true);
            Game.pendingTrigger = null;
        }
        for (int i = 0; i < Game.activeSprites.size(); i++)
        {
            Sprite actor = (Sprite) Game.activeSprites.elementAt(i);
            actor.update();
            // processed is cleared for every sprite so the physics pass below can tell which ones
            // it has already handled.
            actor.processed = false;
        }
        // The size is fixed before physics, so sprites added during this pass wait for the next
        // frame; one removed during it (a shot that meets a wall) shortens the pass.
        int size = Game.activeSprites.size();
        // Physics runs only while no script runs and no speaker is set, which freezes movement
        // during scripted scenes and speech.
        if (Game.scriptsRunning == 0 && Game.speakerSprite == null)
        {
            // The controlled character gets physics first, then the other one.
            if (Game.controlledSprite == Game.partner)
            {
                finishActor(Game.partner);
                finishActor(Game.player);
            }
            else
            {
                finishActor(Game.player);
                finishActor(Game.partner);
            }
            // mountedMode is cleared here on every frame after the two characters' physics.
            Game.mountedMode = false;
            for (int i = 0; i < Math.min(size, Game.activeSprites.size()); i++)
            {
                Sprite actor = (Sprite) Game.activeSprites.elementAt(i);
                // Other sprites get physics only when not held by a script, flagged 0x10000, not
                // yet processed, and not of kind 20 or 22 (the bits of 0x500000).
                if ((actor.transform & 0x40000000) == 0 && (actor.transform & 0x10000) != 0 && !actor.processed
                        && (1L << actor.kind & 0x500000L) == 0L)
                {
                    Game.updatePhysics(actor);
                }
            }

            for (int i = 0; i < Math.min(size, Game.activeSprites.size()); i++)
            {
                Sprite actor = (Sprite) Game.activeSprites.elementAt(i);
                actor.postUpdate();
            }
        }
        Game.refreshDialog();
        // Scripts do not tick in states 9 and 14; their return value keeps scriptsRunning for the
        // checks above on the next frame.
        if (MainCanvas.state != 9 && MainCanvas.state != 14)
        {
            Game.scriptsRunning = runScriptTick();
        }
        Game.updateCamera();
        if (Game.effectSprite != null)
        {
            Game.effectSprite.tick();
        }
    }

    /**
     * Rebuilds the current level from its data, either restarting it or starting it fresh, and
     * moves to scene 8.
     */
    public static void finishLevel(boolean restart)
    {
        // Modes 1 and 3 clear the counters and keep the enemy total; other modes store the level
        // stats, except mode 0 started from mode 1.
        if (Game.gameMode != 1 && Game.gameMode != 3)
        {
            if (Game.gameMode != 0 || Game.startMode != 1)
                Game.storeLevelStats();
        }
        else
        {
            Game.itemsCollected = 0;
            Game.enemiesKilled = 0;
            Game.itemsTotal = 0;
            Game.savedEnemiesTotal = Game.enemiesTotal;
        }
        // Running scripts are ticked to the end before the level is released.
        while (runScriptTick() > 0)
            ;
        Game.releaseLevel(false);
        clearActors();
        // loadActors adds to enemiesTotal again, so modes 1 and 3 put back the total saved above.
        loadActors();
        if (Game.gameMode == 1 || Game.gameMode == 3)
            Game.enemiesTotal = Game.savedEnemiesTotal;
        int index = 0;
        while (index < Game.levelSpriteCount)
        {
            if (Game.levelSprites[index] != null)
                Game.levelSprites[index].resetSprite();
            index++;
        }
        // A restart with a checkpoint (save short 3 above 0) restores it and keeps the counters;
        // otherwise the level starts over with weapon and ammo from weaponConfig pairs, so mode 4
        // reads entries 8 and 9.
        if (restart && MainCanvas.readShort(Game.saveData, 3) > 0)
        {
            Game.retries++;
            Game.restoreCheckpoint();
            Game.resetLevelState();
        }
        else
        {
            // A restart counts a retry and puts back the saved item total.
            if (restart)
            {
                Game.retries++;
                Game.itemsTotal = Game.savedItemsTotal;
            }
            Game.resetLevelState();
            Actor.ammoType = Game.weaponConfig[(Game.gameMode << 1) + 1];
            Actor.weaponType = Game.weaponConfig[Game.gameMode << 1];
            Game.itemsCollected = 0;
            Game.enemiesKilled = 0;
            Game.setCheckpoint(0);
        }
        Game.updateCamera();
        Game.setLevelActive(true);
        // One frame runs before scene 8 so sprites, physics and the camera are updated once before
        // play starts.
        updateFrame();
        Game.levelRestarted = true;
        Audio.changeScene(8);
    }

    /**
     * Starts or restarts script index: it does nothing while the player is dead, sets the script's
     * tick to 0 so runScriptTick picks it up, marks it with flag bit 1, and sets each command back
     * to its first keyframe.
     */
    static void runScript(int index)
    {
        if (Game.player != null && Game.player.health <= 0)
        {
            return;
        }
        // A kind-98 sprite held as the player's target is removed with state -2 and the target
        // cleared.
        if (Game.player != null && Game.player.target != null && Game.player.target.kind == 98)
        {
            Game.player.target.setState(-2);
            Game.player.target = null;
        }
        byte[][] script = Game.scripts[index];
        Game.scriptTicks[index] = 0;
        Game.scriptFlags[index] |= 1;
        Game.cutsceneActive = true;
        for (int i = 0; i < script.length; i++)
        {
            byte[] cmdBytes = script[i];
            byte cmd = cmdBytes[0];
            int nextFrame = 4;
            switch (cmd)
            {
                // Command 1 drives the camera and locks it for the script.
                case 1:
                    Game.cameraLocked = 1;
                    break;
                case 2:
                {
                    // Command 2 holds its sprite with flag 0x40000000, taking it out of the normal
                    // physics pass, and sends action 28 to the player.
                    short spriteId = MainCanvas.readShort(cmdBytes, 2);
                    Sprite actor = Game.findById(spriteId);
                    actor.transform |= 0x40000000;
                    SpriteBehavior.dispatchAction(Game.player, null, 28, 0, 0, 0);
                    nextFrame = 6;
                    break;
                }
                case 3:
                {
                    short spriteId = MainCanvas.readShort(cmdBytes, 2);
                    // Command 3 rewrites its stored sprite id on the first start; looping scripts
                    // (flag bit 2) skip this on later restarts.
                    if ((Game.scriptFlags[index] & 2) == 0)
                    {
                        if (spriteId >= Game.sprites.length || Game.sprites[spriteId] == null)
                        {
                            System.out.println(new StringBuffer().append("Error, can not find sprite id: ").append(spriteId).toString());
                        }
                        MainCanvas.writeShort(cmdBytes, 2, Game.findById(spriteId).id);
                    }
                    nextFrame = 6;
                    break;
                }
                default:
                    break;
            }
            // The last two bytes of each command hold the offset of its current keyframe; this
            // resets it to the first keyframe, just past a 4-byte header, or 6 bytes for commands
            // 2 and 3, whose sprite id sits at offset 2.
            MainCanvas.writeShort(cmdBytes, cmdBytes.length - 2, nextFrame);
        }
    }

    public static void cancelScript()
    {
        while (Game.scriptsRunning > 0 && MainCanvas.state == 8)
        {
            Game.scriptsRunning = runScriptTick();
        }
        Game.startEffect((byte) 0, -1);
        Game.closeDialog();
        Game.cutsceneActive = false;
        Game.startEffect((byte) 24, Game.effectClose);
    }

    /**
     * Advances every running script (tick 0 or more) by one tick and returns how many are running
     * without flag bit 2. For each command it walks the keyframes from its saved offset, fires
     * opcodes whose keyframe tick matches, and moves the camera or sprite toward the next position
     * keyframe; a script with nothing left is finished, and a looping one is started again.
     */
    static int runScriptTick()
    {
        int activeCount = 0;
        // The camera command count is rebuilt from zero on each tick.
        Game.cameraScriptCount = 0;
        for (int i = 0; i < Game.scriptTriggers.length; i++)
        {
            if (Game.scriptTicks[i] >= 0)
            {
                // Looping scripts are not counted, so the drain loops that tick until the count is
                // 0 still end while they keep running.
                if ((Game.scriptFlags[i] & 2) == 0)
                {
                    activeCount++;
                }
                boolean completed = true;
                byte[][] script = Game.scripts[i];
                // The post-increment gives this pass the old tick and stores the next one.
                short tick = Game.scriptTicks[i]++;

                for (int j = 0; j < script.length; j++)
                {
                    byte[] cmdBytes = script[j];
                    byte cmd = cmdBytes[0];
                    Sprite target = null;
                    switch (cmd)
                    {
                        case 2:
                        case 3:
                        {
                            // Sprite commands whose sprite is missing are skipped. Found sprites
                            // are held with 0x40000000; on tick 0 bit 8 is cleared so
                            // buildDrawList draws them; sprites not flagged 0x10000 are updated
                            // here.
                            short spriteId = MainCanvas.readShort(cmdBytes, 2);
                            if ((target = Game.findById(spriteId)) != null)
                            {
                                target.transform |= 0x40000000;
                                if (tick == 0)
                                {
                                    target.transform &= ~8;
                                }
                                if ((target.transform & 0x10000) == 0)
                                {
                                    target.update();
                                }
                                break;
                            }
                            continue;
                        }
                        default:
                            break;
                    }
                    // the last two bytes of a command hold the offset of its current keyframe
                    int frameOffset = MainCanvas.readShort(cmdBytes, cmdBytes.length - 2);
                    int frameEnd = cmdBytes.length - 2;
                    int targetX = 0;
                    int targetY = 0;
                    short targetFrame = -1;

                    // A keyframe is an end tick (short), an opcode count (byte), then the opcodes
                    // with their operands. Any keyframe ending after this tick keeps the script
                    // running, and reaching tick + 1 == end saves its offset for the next pass.
                    while (frameOffset < frameEnd)
                    {
                        short endFrame = MainCanvas.readShort(cmdBytes, frameOffset);
                        if (tick < endFrame)
                        {
                            completed = false;

                            if (tick + 1 == endFrame)
                            {
                                MainCanvas.writeShort(cmdBytes, cmdBytes.length - 2, frameOffset);
                            }
                        }
                        frameOffset += 2;
                        byte opcodeCount = cmdBytes[frameOffset++];
                        boolean matchedFrame = false;
                        // Each opcode must read all of its operands even when it does not fire, or
                        // the next opcode would be read from the middle of them; opcodes not
                        // listed read none.
                        for (int k = 0; k < opcodeCount; k++)
                        {
                            int opcode = cmdBytes[frameOffset++] & 0xFF;

                            switch (opcode)
                            {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                {
                                    // Position opcodes carry x and y. Opcode 12 adds 8 to y and
                                    // later takes off (88, 86), so the point ends up centred on
                                    // screen; opcode 11 adds 32 to y.
                                    short x = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short y = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;

                                    if (opcode == 12)
                                    {
                                        y += 8;
                                    }
                                    else if (opcode == 11)
                                    {
                                        y += 32;
                                    }
                                    // The first keyframe ending at or after this tick sets the
                                    // movement target and its end tick, which also ends the
                                    // keyframe walk.
                                    if (endFrame >= tick)
                                    {
                                        targetX = x;
                                        targetY = y;
                                        if (opcode == 12)
                                        {
                                            targetX -= 88;
                                            targetY -= 86;
                                        }
                                        targetFrame = endFrame;
                                        matchedFrame = true;
                                    }
                                    break;
                                }
                                case 22:
                                case 42:
                                {
                                    // Animation opcodes start the given animation on the
                                    // keyframe's tick unless it is already playing.
                                    int animation = cmdBytes[frameOffset++] & 0xFF;
                                    if (endFrame == tick)
                                    {
                                        if (animation != target.sequenceId)
                                        {
                                            target.play(animation, -1);
                                        }
                                    }
                                    break;
                                }
                                case 23:
                                case 43:
                                {
                                    int mask = MainCanvas.readInt(cmdBytes, frameOffset);
                                    frameOffset += 4;
                                    if (endFrame == tick)
                                    {
                                        // Bit 0x800000 in a mask stands for bit 8, the hide bit
                                        // that buildDrawList tests, so a script can set or clear
                                        // it through either bit.
                                        if ((mask & 0x800000) != 0)
                                        {
                                            mask = (mask & ~0x800000) | 8;
                                        }
                                        target.transform |= mask;
                                    }
                                    break;
                                }
                                case 24:
                                case 44:
                                {
                                    int mask = MainCanvas.readInt(cmdBytes, frameOffset);
                                    frameOffset += 4;
                                    if (endFrame == tick)
                                    {
                                        if ((mask & 0x800000) != 0)
                                        {
                                            mask = (mask & ~0x800000) | 8;
                                        }
                                        target.transform &= ~mask;
                                    }
                                    break;
                                }
                                // Opcode 32 has one unused short operand.
                                case 32:
                                    frameOffset += 2;
                                    break;
                                case 34:
                                {
                                    short spriteId = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short action = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;

                                    if (endFrame == tick)
                                    {
                                        // Action 0 activates the sprite with the given id and
                                        // action 1 triggers it; a missing sprite is ignored.
                                        switch (action)
                                        {
                                            case 0:
                                                if ((target = Game.findById(spriteId)) != null)
                                                {
                                                    target.activate();
                                                }
                                                break;
                                            case 1:
                                                if ((target = Game.findById(spriteId)) != null)
                                                {
                                                    target.trigger(false);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 35:
                                {
                                    short spriteId = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short action = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short textId = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    if (endFrame == tick)
                                    {
                                        switch (action)
                                        {
                                            // Action 6 opens speech anchored on the sprite; sprite
                                            // id 0 closes the dialog instead. Opcode 36 also
                                            // passes a style.
                                            case 6:
                                                if (spriteId == 0)
                                                {
                                                    Game.closeDialog();
                                                    break;
                                                }
                                                showSpeakerDialog(spriteId, textId, 0, true, 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 36:
                                {
                                    short spriteId = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short action = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short textId = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short style = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    if (endFrame == tick)
                                    {
                                        switch (action)
                                        {
                                            case 6:
                                                if (spriteId == 0)
                                                {
                                                    Game.closeDialog();
                                                    break;
                                                }
                                                showSpeakerDialog(spriteId, textId, style, true, 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 38:
                                {
                                    int action = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short value = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    actionBlock:
                                    {
                                        if (endFrame == tick)
                                        {
                                            // The sign of the action is ignored.
                                            if (action < 0)
                                            {
                                                action = -action;
                                            }
                                            switch (action)
                                            {
                                                // Action 1 starts dialog effect 6 with the value and
                                                // sends action 26 to the player; action 8 clears the
                                                // choice list; action 10 starts effect 24 with the
                                                // value.
                                                case 1:
                                                    Game.startEffect((byte) 6, value);
                                                    SpriteBehavior.dispatchAction(Game.player, null, 26, 0, 0, 0);
                                                    break actionBlock;
                                                case 8:
                                                    Game.scriptChoiceCount = 0;
                                                    Game.selection = 0;
                                                    break actionBlock;
                                                case 10:
                                                    Game.startEffect((byte) 24, value);
                                                    break actionBlock;
                                                // Action 18 with value -1 takes the weapon away:
                                                // ammo type 0, weapon type -1.
                                                case 18:
                                                    break;
                                                case 19:
                                                    // Action 19 with value 0 mounts when the player is
                                                    // controlled, and with value 1 dismounts when the
                                                    // partner is; neither reaches the weapon reset,
                                                    // since value is not -1.
                                                    if (value == 0)
                                                    {
                                                        if (Game.controlledSprite == Game.player)
                                                        {
                                                            Game.mountedMode = true;
                                                            Game.player.enterMountedMode();
                                                        }
                                                        break;
                                                    }
                                                    if (value == 1)
                                                    {
                                                        if (Game.controlledSprite == Game.partner)
                                                        {
                                                            Game.player.exitMountedMode();
                                                        }
                                                        break;
                                                    }
                                                    break actionBlock;
                                                default:
                                                    break actionBlock;
                                            }
                                            if (value == -1)
                                            {
                                                Actor.ammoType = 0;
                                                Actor.weaponType = -1;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 39:
                                {
                                    short action = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short first = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short second = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    if (endFrame == tick)
                                    {
                                        switch (action)
                                        {
                                            case 1:
                                                // Action 1 fills a two-text dialog layout: text ids
                                                // above 92 use layout 2, others layout 8. Item 2
                                                // gets the first text from table 1, item 3 the
                                                // second from table 2, with palette 1.
                                                if (first > 92)
                                                {
                                                    Game.setLayoutValue(Game.dialogLayout = Game.layoutFor(2), 2, 1, first);
                                                    Game.setLayoutValue(Game.dialogLayout, 2, 2, 1);
                                                    Game.setLayoutValue(Game.dialogLayout, 3, 1, second);
                                                    Game.setLayoutValue(Game.dialogLayout, 3, 2, 2);
                                                    Game.setLayoutValue(Game.dialogLayout, 3, 7, 1);
                                                    Game.setLayoutValue(Game.dialogLayout, 3, 9, 0);
                                                }
                                                else
                                                {
                                                    Game.setLayoutValue(Game.dialogLayout = Game.layoutFor(8), 2, 1, first);
                                                    Game.setLayoutValue(Game.dialogLayout, 2, 2, 1);
                                                    Game.setLayoutValue(Game.dialogLayout, 3, 1, second);
                                                    Game.setLayoutValue(Game.dialogLayout, 3, 2, 2);
                                                    Game.setLayoutValue(Game.dialogLayout, 3, 7, 1);
                                                    Game.setLayoutValue(Game.dialogLayout, 3, 9, 0);
                                                }
                                                Game.startEffect((byte) 6, i);
                                                if (Game.controlledSprite != null)
                                                {
                                                    SpriteBehavior.dispatchAction(Game.controlledSprite, null, 26, 0, 0, 0);
                                                }
                                                break;
                                            case 9:
                                                // Action 9 appends a choice: its text id and the
                                                // script it runs, packed at choiceStride per entry;
                                                // nothing here checks the array bound.
                                                Game.scriptChoices[Game.scriptChoiceCount * Game.choiceStride] = first;
                                                Game.scriptChoices[Game.scriptChoiceCount * Game.choiceStride + Game.choiceScriptOffset] = second;
                                                Game.scriptChoiceCount++;
                                                break;
                                            case 11:
                                                Game.setScriptVar(first, second);
                                                break;
                                            case 12:
                                                Game.startEffect((byte) 17, first);
                                                break;
                                            case 14:
                                                // Action 14 sets messageStyle whenever first is
                                                // non-zero; only style 0 sets a pending message. -1
                                                // shows the final message; if a final message is set
                                                // it shows first and this one is queued; otherwise
                                                // this one shows.
                                                if (first != 0)
                                                {
                                                    Game.messageStyle = second;
                                                    if (second == 0)
                                                    {
                                                        if (first == -1)
                                                        {
                                                            Game.pendingMessage = Game.finalMessage;
                                                            break;
                                                        }
                                                        if (Game.finalMessage >= 0)
                                                        {
                                                            Game.pendingMessage = Game.finalMessage;
                                                            Game.queuedMessage = first;
                                                            break;
                                                        }
                                                        Game.pendingMessage = first;
                                                    }
                                                }
                                                break;
                                            case 15:
                                                // Action 15 closes the bars and moves to scene 11.
                                                Game.startEffect((byte) 24, Game.effectClose);
                                                Audio.changeScene(11);
                                                break;
                                            case 17:
                                                // Action 17 replaces the effect sprite with a new
                                                // kind-68 sprite aimed at (first, second).
                                                if (Game.effectSprite != null)
                                                {
                                                    Game.effectSprite.setState(-2);
                                                    Game.effectSprite = null;
                                                }
                                                (Game.effectSprite = Game.spawn(68, 4, 0, 0)).setTarget(first, second);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 101:
                                {
                                    short textId = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short x = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    short y = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    if (endFrame == tick)
                                    {
                                        // Opcode 101 places a caption at (x, y); a negative text
                                        // id closes the dialog instead. Items 0 and 1 of layout 1
                                        // get the text, position, line count and a 90 px width,
                                        // with anchor 17 in perspective mode and 33 otherwise.
                                        if (textId < 0)
                                        {
                                            Game.closeDialog();
                                            break;
                                        }
                                        if (Game.speakerSprite != null)
                                        {
                                            // The speaker is cleared, so physics in updateFrame is
                                            // no longer held for speech.
                                            Game.speakerSprite = null;
                                        }
                                        short lines = Game.fonts[1].wrapLines(Game.getText(2, textId), 90)[0];
                                        Game.setLayoutValue(Game.dialogLayout = Game.layoutFor(1), 1, 1, textId);
                                        Game.setLayoutValue(Game.dialogLayout, 1, 2, 2);
                                        Game.setLayoutValue(Game.dialogLayout, 1, 3, x);
                                        Game.setLayoutValue(Game.dialogLayout, 1, 4, y);
                                        Game.setLayoutValue(Game.dialogLayout, 0, 1, textId);
                                        Game.setLayoutValue(Game.dialogLayout, 0, 2, 2);
                                        Game.setLayoutValue(Game.dialogLayout, 0, 3, x);
                                        Game.setLayoutValue(Game.dialogLayout, 0, 4, y);
                                        Game.setLayoutValue(Game.dialogLayout, 0, 6, lines);
                                        Game.setLayoutValue(Game.dialogLayout, 0, 5, 90);
                                        if (Game.perspectiveMode)
                                        {
                                            Game.setLayoutValue(Game.dialogLayout, 1, 5, 17);
                                            break;
                                        }
                                        Game.setLayoutValue(Game.dialogLayout, 1, 5, 33);
                                    }
                                    break;
                                }
                                case 102:
                                    if (endFrame == tick)
                                    {
                                        // Opcode 102 queues layout 0, which effect 6 switches to
                                        // when the current dialog finishes.
                                        Game.queuedDialog = Game.layoutFor(0);
                                    }
                                    break;
                                case 103:
                                {
                                    short value = MainCanvas.readShort(cmdBytes, frameOffset);
                                    frameOffset += 2;
                                    // Opcode 103 tests tick >= end rather than equality, so it
                                    // starts the timer again on every pass that reaches this
                                    // keyframe.
                                    if (tick >= endFrame)
                                    {
                                        Game.timerValue = value;
                                        Game.timerStart = MainCanvas.frameCounter;
                                        Game.startTimer();
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        // Keyframes without a position target let the walk go on to the next
                        // keyframe.
                        if (!matchedFrame)
                            continue;
                        // On the keyframe's own tick, more keyframes keep the script running, and
                        // the next one's offset is saved when it ends on the following tick.
                        if (tick == endFrame && frameOffset < frameEnd)
                        {
                            completed = false;
                            if (tick + 1 == MainCanvas.readShort(cmdBytes, frameOffset))
                            {
                                MainCanvas.writeShort(cmdBytes, cmdBytes.length - 2, frameOffset);
                            }
                        }
                        break;
                    }

                    if (cmd == 1)
                    {
                        Game.cameraScriptCount++;
                        Game.cameraLocked = 1;

                        if (targetFrame >= 0)
                        {
                            // The camera covers the remaining distance over the remaining ticks
                            // plus one, so it arrives on the keyframe tick: from 0 toward 90 at
                            // tick 5 of 7 it moves 30, then 30, then 30.
                            int xDelta = (targetX - Game.cameraX) / (targetFrame - tick + 1);
                            int yDelta = (targetY - Game.cameraY) / (targetFrame - tick + 1);

                            Game.cameraX += xDelta;
                            Game.cameraY += yDelta;
                        }
                    }
                    else if (target != null && targetFrame >= 0)
                    {
                        // Sprites move the same way in fixed point, with the target shifted left 8
                        // bits.
                        int fixedX = targetX << 8;
                        int fixedY = targetY << 8;

                        target.posX += (fixedX - target.posX) / (targetFrame - tick + 1);
                        target.posY += (fixedY - target.posY) / (targetFrame - tick + 1);
                        // The visibility checks read the cell from the new position (cellIndex).
                        target.cellIndex();
                    }
                }

                // A finished script is closed through finishScript, and one with flag bit 2 is
                // started again at once.
                if (!completed)
                    continue;
                Game.finishScript(i);
                if ((Game.scriptFlags[i] & 2) == 0)
                    continue;
                runScript(i);
            }
        }

        return activeCount;
    }

    /**
     * Runs one frame of the two-entry difficulty menu, texts 243 and 244; select saves the choice
     * and moves on, Back returns to scene 2.
     */
    public static void updateDifficultyMenu()
    {
        if (Game.inputDelay > 0)
            Game.inputDelay--;

        Game.menuBackground.paintFrame(MainCanvas.graphics, 0, 88, 110, 0);
        Game.menuLogo.paintFrame(MainCanvas.graphics, 0, 30, 55, 0);

        for (int i = 0; i < 2; i++)
        {
            if (Game.selection == i)
            {
                MainCanvas.graphics.setColor(0xF8F8A8);
                // The bar for entry i spans from y i * 18 + 97 for 15 px, so entry 1 covers 115 to
                // 129.
                MainCanvas.fillRect(50, i * 18 + 106 - 17 + 8, 85, 15);
                Game.menuIcons.paintFrame(MainCanvas.graphics, 4, 42, (i * 18 + 106) - (Game.menuIcons.frameHeight(4) / 2) - 6, 0);
            }

            String text = Game.getText(1, i + 243);

            Game.fonts[0].setPalette(0);

            if (Game.softkeyChoice == Game.softkeyBack || Game.selection != i || Game.inputDelay <= 0 || MainCanvas.frameCounter % 2 == 0)
            {
                Game.fonts[0].drawString(MainCanvas.graphics, text, 88, i * 18 + 106, 3);
                Game.fonts[0].drawString(MainCanvas.graphics, text, 88, i * 18 + 106, 3);
            }
        }

        Game.setSoftkeys(Game.getText(1, 1), Game.getText(1, 0));

        if (MainCanvas.isKeyPressed(19))
        {
            Game.softkeyChoice = Game.softkeyBack;
            if (Game.inputDelay <= 0)
            {
                Game.inputDelay = 3;
                return;
            }
        }
        else if (!MainCanvas.isKeyPressed(18) && !MainCanvas.isKeyPressed(5))
        {
            if (Game.inputDelay == 0)
            {
                if (Game.softkeyChoice == Game.softkeyBack)
                {
                    Audio.changeScene(2);
                    return;
                }
                // Difficulty goes to save byte 9 and the hard-unlock flag to byte 8 before
                // saveSettings writes them out.
                Game.difficulty = Game.selection;
                MainCanvas.writeByte(Game.saveData, 9, Game.difficulty);
                MainCanvas.writeByte(Game.saveData, 8, Game.hardModeUnlocked ? 1 : 0);
                Game.saveSettings();
                // A nextState of 13 continues to scene 13; otherwise the level list opens with
                // menuMode 3.
                if (Game.nextState == 13)
                {
                    Audio.changeScene(13);
                    return;
                }
                Game.menuMode = 3;
                Audio.changeScene(16);
                return;
            }
            if (Game.inputDelay <= 0)
            {
                Game.handleListInput(2, 0, true);
            }
        }
        else
        {
            Game.softkeyChoice = 0;
            if (Game.inputDelay <= 0)
            {
                Game.inputDelay = 3;
                return;
            }
        }
    }

    /**
     * Runs physics for one character unless it is held by a script or not flagged 0x10000. A
     * parent not yet processed goes first, and an attached kind-33 sprite next, before the
     * character itself.
     */
    private static void finishActor(Actor actor)
    {
        if ((actor != null) && ((actor.transform & 0x40000000) == 0) && ((actor.transform & 0x10000) != 0))
        {
            if (actor.parent != null && !actor.parent.processed)
            {
                Game.updatePhysics(actor.parent);
            }
            if (actor.attached != null && actor.attached.kind == 33)
            {
                Game.updatePhysics(actor.attached);
            }
            Game.updatePhysics(actor);
            // idleTimer is reset to 0 whenever the character is neither jumping nor falling.
            if (!actor.jumping && !actor.falling)
            {
                actor.idleTimer = 0;
            }
        }
    }

    /**
     * Maps a score to a rank image index from 0 to 4 against the best score reachable with the
     * current counts.
     */
    private static int computeRank(int score)
    {
        int maxScore;
        int rank;
        if (Game.perspectiveMode)
        {
            // The best score is 10 per item plus 100 per kill plus 1000 for each top percentage
            // bonus, with another 1000 for the retries bonus outside perspective mode; it is never
            // below 2000, so the division is safe.
            maxScore = ((Game.itemsCollected * 10) + (Game.enemiesKilled * 100) + 1000 + 1000);
        }
        else
        {
            maxScore = ((Game.itemsCollected * 10) + (Game.enemiesKilled * 100) + 1000 + 1000 + 1000);
        }
        // Only an exact match gives rank 0. Otherwise 4 - score * 4 / max: with max 5000, a score
        // of 3000 gives rank 2 and 4999 gives rank 1.
        if (maxScore == score)
        {
            rank = 0;
        }
        else
        {
            rank = 4 - ((score * 4) / maxScore);
        }
        return rank;
    }

    /**
     * Builds the level's sprites from levelData, a list of records each made of a count byte and
     * that many 16-bit values: type, id, x, y, flags, and an optional animation. At most 300
     * records fit the array.
     */
    public static void loadActors()
    {
        if (Game.perspectiveMode)
            Game.renderMask = 4718936L;
        else
            Game.renderMask = 4718937L;
        Game.levelSprites = new Sprite[300];
        Game.levelSpriteCount = 0;
        int offset = 0;

        while (offset < Game.levelData.length)
        {
            byte paramCount = Game.levelData[offset++];
            short[] params = new short[paramCount];

            for (int i = 0; i < paramCount; i++)
            {
                // Values are little-endian: low byte first; the short cast keeps negative values,
                // so bytes 0xFE 0xFF read as -2.
                params[i] = (short) ((Game.levelData[offset++] & 0xFF) + (Game.levelData[offset++] << 8));
            }
            short type = params[0];
            short id = params[1];

            Sprite actor;

            switch (type)
            {
                // Enemy types count toward enemiesTotal unless flag 0x20 is set or mode 0 was
                // started from mode 1.
                case -2:
                case -1:
                case 13:
                case 16:
                case 53:
                case 62:
                    if ((Game.gameMode != 0 || Game.startMode != 1) && (params[4] & 0x20) == 0)
                        Game.enemiesTotal++;
                    actor = new Unit();
                    break;
                case 1:
                {
                    // The player starts with 100 of 100 health and is placed unless the state is
                    // 1.
                    actor = Game.player = new Actor();
                    Game.player.maxHealth = 100;
                    Game.player.health = 100;
                    if (MainCanvas.state != 1)
                        Game.placeSprite(actor, true, 0);
                    break;
                }
                case 29:
                    actor = Game.partner = new PlayerController();
                    break;
                case 47:
                    actor = Game.companion = new Racer();
                    break;
                // Type 63 also becomes the boss when flag 0x20 is clear, which drives the boss bar
                // in drawStatusBars.
                case 63:
                    if ((Game.gameMode != 0 || Game.startMode != 1) && (params[4] & 0x20) == 0)
                        Game.enemiesTotal++;
                    actor = new Unit();
                    if ((params[4] & 0x20) == 0)
                        Game.boss = (Unit) actor;
                    actor.linkIndex = -1;
                    break;
                default:
                    actor = new Sprite();
                    break;
            }

            actor.kind = type;
            actor.id = id;
            actor.params = params;
            // x and y are converted to fixed point; only the low 16 bits of the flags are ORed
            // into transform, so higher runtime bits cannot come from level data.
            actor.posX = MainCanvas.toFixed(actor.params[2]);
            actor.posY = MainCanvas.toFixed(actor.params[3]);
            actor.transform |= actor.params[4] & 0xffff;

            Game.registerSprite(type, actor);
            // The animation is set only once registerSprite has given the sprite a sequence.
            if (actor.params.length > 5 && actor.sequence != null)
            {
                actor.play(actor.params[5], -1);
            }

            if (MainCanvas.state != 1)
            {
                // Facing comes from the map sector under the sprite, except in state 1.
                actor.facing = Game.sectorAt(MainCanvas.fromFixed(actor.posX), MainCanvas.fromFixed(actor.posY));
            }
            Game.levelSprites[Game.levelSpriteCount++] = actor;
        }

        // initSprites runs once every sprite is loaded.
        Game.initSprites(0);
    }

    /**
     * Drops everything owned by the level: data, actors, script tables, cached images 1 and 2,
     * tile images and sprite sheets 0 to 25, then asks for garbage collection. cachedImages must
     * already exist, since it is indexed without a check.
     */
    public static void unloadLevel()
    {
        Game.levelData = null;
        Game.levelMap = null;

        Game.releaseLevel(true);
        clearActors();

        Game.scripts = null;
        Game.scriptTriggers = null;
        Game.scriptTicks = null;
        Game.scriptNames = null;
        Game.scriptFlags = null;
        Game.cachedImages[1] = null;
        Game.cachedImages[2] = null;
        if (Game.tileImages != null)
        {
            for (int i = 0; i < Game.tileImages.length; i++)
            {
                Game.tileImages[i] = null;
                Game.tileData[i] = null;
            }
            Game.tileImages = null;
            Game.tileData = null;
        }
        for (int i = 0; i < 26; i++)
        {
            Game.sprites[i] = null;
        }

        System.gc();
    }

    private static void clearActors()
    {
        // Each sprite is disposed and its slot cleared, then the count and the player, companion
        // and boss links are reset.
        for (int i = 0; i < Game.levelSpriteCount; i++)
        {
            if (Game.levelSprites[i] != null)
            {
                Game.levelSprites[i].dispose();
                Game.levelSprites[i] = null;
            }
        }

        Game.levelSpriteCount = 0;
        Game.player = null;
        Game.companion = null;
        Game.boss = null;
    }

    /**
     * Sets x/y for a sprite. Outside perspective mode this is world position minus
     * camera, with posZ lifting the sprite.
     */
    static void projectActor(Sprite actor)
    {
        // Perspective depth is linear in the sprite's distance below cameraY (times 59); kind 48
        // uses the cube of that distance divided by 172 squared, so both agree at 172 and kind 48
        // stays nearer before that.
        if (Game.perspectiveMode)
        {
            int curveOffset = 0;
            if (actor.kind == 48)
            {
                actor.depth = MainCanvas.fromFixed((MainCanvas.fromFixed(actor.posY) - Game.cameraY) * (MainCanvas.fromFixed(actor.posY) - Game.cameraY) * (MainCanvas.fromFixed(actor.posY) - Game.cameraY) * 59 / 172 / 172);
            }
            else
            {
                actor.depth = MainCanvas.fromFixed((MainCanvas.fromFixed(actor.posY) - Game.cameraY) * 59);
            }
            // Road curve, off when either bound is -1: below curveEnd the full offset applies,
            // between curveEnd and curveStart it falls off with the square. With strength 2, start
            // 40 and end 20, depth 10 gives 6 and depth 30 gives 1.
            if ((Game.curveStart != -1) && (Game.curveEnd != -1))
            {
                if (actor.depth < Game.curveEnd)
                    curveOffset = Game.curveStrength * (Game.curveStart - Game.curveEnd) * (Game.curveStart - Game.curveEnd) >> 7;
                else if (actor.depth < Game.curveStart)
                    curveOffset = Game.curveStrength * (Game.curveStart - actor.depth) * (Game.curveStart - actor.depth) >> 7;
            }
            // Scale grows with depth, and x is taken relative to world x 160 and mapped around
            // screen x 88, less a depth-scaled skew plus the curve offset.
            int scale = (MainCanvas.toFixed(actor.depth) / 40) * 162 + MainCanvas.toFixed(20);
            int projectedX = MainCanvas.fromFixed((MainCanvas.fromFixed(actor.posX) - 160) * scale / 162 + 20);
            // Height above ground is scaled by depth too and lifts the sprite off its depth row; y
            // is measured from 147 plus horizonOffset.
            actor.scaledHeight = (MainCanvas.toFixed(actor.depth) / 40) * 360 + MainCanvas.toFixed(40);
            actor.scaledHeight = MainCanvas.fromFixed(MainCanvas.fromFixed(actor.posZ) * actor.scaledHeight / 400);
            int screenX = projectedX + 88 - MainCanvas.fromFixed(actor.depth * Game.perspectiveSkew / 40) + curveOffset;
            int screenY = actor.depth - actor.scaledHeight + 147 + Game.horizonOffset;
            actor.x = screenX;
            actor.y = screenY;
            return;
        }
        actor.x = MainCanvas.fromFixed(actor.posX) - Game.cameraX;
        actor.y = MainCanvas.fromFixed(actor.posY - actor.posZ) - Game.cameraY;
    }

    /**
     * Opens a speech bubble anchored on the sprite with the given id. Setting speakerSprite also
     * stops physics in updateFrame until it is cleared again.
     */
    private static void showSpeakerDialog(int spriteId, int textId, int style, boolean unusedFlag, int unusedMode)
    {
        Game.speakerSprite = Game.findById(spriteId);

        Game.speakerIndex = -1;
        // The line count is measured with the 90 px width that item 0 is given, so the bubble
        // height and the wrapping match.
        short lines = Game.fonts[1].wrapLines(Game.getText(2, textId), 90)[0];
        Game.dialogLayout = Game.layoutFor(1);
        Game.setLayoutValue(Game.dialogLayout, 1, 1, textId);
        Game.setLayoutValue(Game.dialogLayout, 1, 2, 2);
        Game.setLayoutValue(Game.dialogLayout, 0, 1, textId);
        Game.setLayoutValue(Game.dialogLayout, 0, 2, 2);
        if (style == 0)
            Game.setLayoutValue(Game.dialogLayout, 1, 7, 1);
        else if (style == 1)
            Game.setLayoutValue(Game.dialogLayout, 1, 7, 1);
        else if (style == 2)
            Game.setLayoutValue(Game.dialogLayout, 1, 7, 1);
        Game.setLayoutValue(Game.dialogLayout, 0, 6, lines);
        Game.setLayoutValue(Game.dialogLayout, 0, 5, 90);
        // refreshDialog applies the filled layout at once instead of waiting for the next frame.
        Game.refreshDialog();
    }

    public static void setGameMode(int mode)
    {
        Game.gameMode = mode;
        // Modes 6 and 8 use the perspective view; every other mode uses the flat one.
        if (mode != 6 && mode != 8)
        {
            Game.perspectiveMode = false;
            return;
        }
        Game.perspectiveMode = true;
    }

    static void resetTarget()
    {
        Game.switchSprite = null;
        Game.switchTimer = 0;
        Game.switchPending = false;
    }

    /**
     * Draws and steers the Yes/No confirmation box. It repaints while confirmRedraw is set, while
     * the delay runs, or outside state 14, and the pending choice blinks during the delay.
     */
    public static void updateConfirmBox()
    {
        if (Game.confirmRedraw || Game.inputDelay > 0 || MainCanvas.state != 14)
        {
            MainCanvas.setClip(0, 25, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // A translucent black layer covers everything below y 25, then the panel and the
            // wrapped question (text confirmTextId, 156 px wide).
            Game.fillAlphaRect(0xBB000000, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            Game.drawPanel(0, 30, 176, 120, Game.frameStyle);
            Game.fonts[0].setPalette(0);
            String text = Game.getText(1, Game.confirmTextId);
            short[] lines = Game.fonts[0].wrapLines(text, 156);
            Game.fonts[0].drawLines(MainCanvas.graphics, text, lines, MainCanvas.screenWidth >> 1, 60, 0, lines[0], 3);
            // Each answer gets frame 0 when chosen and 1 otherwise; the pointer sits at y 93 for
            // Yes and 113 for No.
            Game.menuIcons.paintFrame(MainCanvas.graphics, Game.softkeyChoice == 0 ? 0 : 1, MainCanvas.screenWidth >> 1, 99, 0);
            Game.menuIcons.paintFrame(MainCanvas.graphics, Game.softkeyChoice == Game.softkeyBack ? 0 : 1, MainCanvas.screenWidth >> 1, 119, 0);
            Game.menuIcons.paintFrame(MainCanvas.graphics, 2, 50, 93 + (Game.softkeyChoice == 0 ? 0 : 20), 0);
            if (Game.softkeyChoice != 0 || Game.inputDelay <= 0 || MainCanvas.frameCounter % 2 == 0)
            {
                Game.fonts[0].drawString(MainCanvas.graphics, Game.getText(1, 3), MainCanvas.screenWidth >> 1, 104, 17);
            }
            if (Game.softkeyChoice != Game.softkeyBack || Game.inputDelay <= 0 || MainCanvas.frameCounter % 2 == 0)
            {
                Game.fonts[0].drawString(MainCanvas.graphics, Game.getText(1, 4), MainCanvas.screenWidth >> 1, 124, 17);
            }
            // When the selected menu entry is 42 and the delay is at 0 or 1, the screen is blanked
            // and a transition starts.
            if ((Game.inputDelay == 0 || Game.inputDelay == 1) && Game.menuItems[1][Game.selection] == 42)
            {
                MainCanvas.graphics.setColor(0);
                MainCanvas.graphics.fillRect(0, 0, 176, 220);
                Game.startTransition(0, 16);
            }
        }

        if (Game.inputDelay <= 0 && (MainCanvas.isKeyPressed(1) || MainCanvas.isKeyPressed(2)))
        {
            // Up or down cycles the choice modulo choiceCount, so with two choices it flips
            // between 0 and 1.
            Game.softkeyChoice = (Game.softkeyChoice + 1) % Game.choiceCount;
        }
        // The redraw flag is cleared before the key check below sets it again, so a change shows
        // on the next frame.
        if (Game.inputDelay != 0 && Game.inputDelay != 1 || Game.menuItems[1][Game.selection] != 42)
        {
            Game.setSoftkeys("", Game.getText(1, 273));
            Game.confirmRedraw = false;
        }

        if (Game.inputDelay <= 0 && (MainCanvas.isKeyPressed(1) || MainCanvas.isKeyPressed(2)))
        {
            Game.confirmRedraw = true;
        }
    }

    /**
     * Runs the intro pages: repaints header texts 122 and 123 and page text 58 + introPage when
     * flagged, blinks the prompt, and starts mode 0 through scene 9 after the last page.
     */
    public static void updateIntroScreen()
    {
        if (Game.redrawMenu)
        {
            MainCanvas.graphics.setColor(0);
            MainCanvas.fillRect(0, 0, 176, 50);
            Game.drawColorLine(0xF0D858, 0, 50, 176, 50);
            Game.drawColorLine(0xD08818, 0, 51, 176, 51);
            for (int i = 0; i < 138; i++)
            {
                // The page background fades over 138 rows from weight 255 to 1.
                MainCanvas.graphics.setColor(Game.blendColor(5970194, 3158064, ((138 - i) * 255) / 138));
                MainCanvas.graphics.drawLine(0, i + 50 + 2, 176, i + 50 + 2);
            }
            Game.fonts[0].setPalette(0);
            for (int i = 0; i <= 1; i++)
            {
                String text = Game.getText(1, i + 122);
                short[] lines = Game.fonts[0].wrapLines(text, 156);
                Game.fonts[0].drawLines(MainCanvas.graphics, text, lines, 88, 20 + (i * 13), 0, lines[0], 3);
            }
            Game.fonts[0].setExtraSpacing(6);
            String text = Game.getText(1, 58 + Game.introPage);
            short[] lines = Game.fonts[0].wrapLines(text, 156);
            Game.fonts[0].drawLines(MainCanvas.graphics, text, lines, 88, 115, 0, lines[0], 3);
            Game.redrawMenu = false;
        }
        MainCanvas.graphics.setColor(0x303030);
        MainCanvas.fillRect(0, 190, 176, 30);
        // The prompt shows when frameCount mod 18 is 10 to 17, 8 frames in every 18.
        if ((MainCanvas.frameCounter % 18) > 9)
        {
            Game.fonts[0].drawString(MainCanvas.graphics, Game.getText(1, 72), MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 25, 17);
        }

        // Key 5 turns the page; past the last page Back becomes the choice, which the check below
        // treats as starting the game.
        if (MainCanvas.isKeyPressed(5))
        {
            Game.introPage++;

            if (Game.introPage >= Game.introPages.length)
            {
                Game.softkeyChoice = Game.softkeyBack;
            }

            Game.redrawMenu = true;
        }

        Game.setSoftkeys(Game.getText(1, 5), "");
        Game.fonts[0].resetStyle();
        if (Game.isConfirmPressed() || Game.introPage >= Game.introPages.length)
        {
            if (Game.softkeyChoice == Game.softkeyBack)
            {
                Game.startMode = 0;
                Game.gameMode = 0;
                Audio.unloadLevel();
                Audio.changeScene(9);
            }
        }
    }

    /**
     * Switches to another scene: setup for the new scene, then bookkeeping for the one being left,
     * then the shared reset of frameCounter, inputDelay (-1), previousState and state, and finally
     * onStateChanged.
     */
    public static void changeScene(int scene)
    {
        switch (scene)
        {
        case 17:
        case 1:
            Game.stopSound();
            Game.perspectiveMode = false;
            break;
        case 2:
            Game.selection = 0;
            Game.introPage = 0;
            Game.listScroll = 0;
            Game.perspectiveMode = false;

            // The menu starts in mode 0 until some progress is saved or all levels are unlocked;
            // after that it uses mode 2 with entry 1 selected.
            if (MainCanvas.readByte(Game.saveData, 6) == 0 && MainCanvas.readByte(Game.saveData, 7) == 0 && !Game.allLevelsUnlocked)
            {
                Game.menuMode = 0;
            }
            else
            {
                Game.menuMode = 2;
                Game.selection = 1;
            }
            switch (MainCanvas.state)
            {
            case 18:
                Game.returningFromGame = true;
                break;
            default:
                break;
            }
            Game.loadMenuAssets();

            try
            {
                // The record store is only opened and closed, with createIfNecessary false, so it
                // throws when absent and hasMoreGames keeps its value.
                RecordStore.openRecordStore("igp19", false).closeRecordStore();
                Game.hasMoreGames = true;
            }
            catch (Exception e) { }
            Game.redrawMenu = true;
            break;
        case 3:
            Game.menuMode = -1;
            Game.selection = 0;
            break;
        case 5:
        case 13:
            Game.redrawMenu = true;
            Game.introPage = 0;
            break;
        case 6:
            Game.splashTimer = 200;
            Game.startSplash();
            break;
        case 7:
        case 9:
            // Scenes 7 and 9 apply font palette 1, load level assets, stop sound and start
            // loading.
            Game.fonts[0].applyPalette(1, -1);
            Game.loadLevelAssets();
            Game.stopSound();
            Game.startLoading();
            break;
        case 11:
            Game.openChoiceMenu();
            if (MainCanvas.state != 8 && MainCanvas.state == 14)
            {
                Game.resumeMusic();
            }
            break;
        case 12:
            Game.stopSound();
            break;
        case 8:
            // Coming from states 7, 9 or 14 reloads level assets and resumes music; the HUD is
            // always marked for a full repaint.
            if (MainCanvas.state == 9 || MainCanvas.state == 7 || MainCanvas.state == 14)
            {
                Game.loadLevelAssets();
                Game.resumeMusic();
            }
            Game.hudDirty = true;
            Game.hudHidden = false;
            break;
        case 15:
            // In perspective mode rotated sheets switch to set 2, the unscaled one.
            if (Game.perspectiveMode)
            {
                for (int i = 0; i < Game.sprites.length; i++)
                {
                    if ((Game.sprites[i] instanceof RotatedSpriteSheet))
                    {
                        ((RotatedSpriteSheet) Game.sprites[i]).selectSet(2);
                    }
                }
            }
            Game.stopSound();
            Game.playSound(0, 7, 1, 100, 0);
            // Progress is saved only when a next level exists and its number beats the stored one:
            // byte 7 when playing hard with hard mode unlocked, byte 6 otherwise.
            if (Game.nextGameMode() <= 9)
            {
                if (Game.hardModeUnlocked && Game.difficulty == 1 && Game.levelNumberOf(Game.nextGameMode()) > MainCanvas.readByte(Game.saveData, 7))
                {
                    MainCanvas.writeByte(Game.saveData, 7, Game.levelNumberOf(Game.nextGameMode()));
                    Game.saveSettings();
                }
                else if ((!Game.hardModeUnlocked || Game.difficulty == 0) && Game.levelNumberOf(Game.nextGameMode()) > MainCanvas.readByte(Game.saveData, 6))
                {
                    MainCanvas.writeByte(Game.saveData, 6, Game.levelNumberOf(Game.nextGameMode()));
                    Game.saveSettings();
                }
            }
            Game.resultClipX = 0;
            Game.resultClipY = 0;
            Game.resultClipW = 176;
            Game.resultClipH = 220;
            Game.countedValue = 0;

            // Totals are raised to at least the counts and to at least 1, so the tally's
            // percentages never divide by zero or pass 100.
            if (Game.itemsTotal < Game.itemsCollected)
            {
                Game.itemsTotal = Game.itemsCollected;
            }
            if (Game.itemsTotal == 0)
            {
                Game.itemsTotal = 1;
            }
            if (Game.enemiesTotal < Game.enemiesKilled)
            {
                Game.enemiesTotal = Game.enemiesKilled;
            }
            if (Game.enemiesTotal == 0)
            {
                Game.enemiesTotal = 1;
            }
            break;
        case 24:
            Game.selection = 0;
            break;
        case 27:
            Game.selection = 0;
            break;
        case 16:
            // The level list opens on the highest level reached, scrolled so it is the last of
            // three rows: selection 5 gives listScroll 3, selection 2 gives 0.
            if (Game.allLevelsUnlocked)
            {
                Game.selection = 0;
            }
            else if (Game.hardModeUnlocked && Game.difficulty == 1)
            {
                Game.selection = MainCanvas.readByte(Game.saveData, 7);
            }
            else
            {
                Game.selection = MainCanvas.readByte(Game.saveData, 6);
            }
            Game.listScroll = 0;
            if (0 > Game.selection)
            {
                Game.listScroll = Game.selection;
            }
            if (Game.listScroll <= Game.selection - 3)
            {
                Game.listScroll = (Game.selection - 3) + 1;
            }
            Game.redrawMenu = true;
            break;
        case 23:
            Game.selection = Game.softkeyBack;
            break;
        case 14:
            Game.redrawMenu = true;
            // Menu paging and selection reset, sound stops, and a short sleep comes before
            // collecting garbage.
            Game.menuPage = 0;
            Game.selection = 0;
            Game.menuMode = 1;
            Game.stopSound();
            try
            {
                Thread.sleep(10L);
            }
            catch (Exception ex) { }
            System.gc();
            break;
        default:
            break;
        }
        // Leaving state 8 or 11 records it as returnState; leaving 12 for 8 resumes music; leaving
        // 15 releases the results data.
        switch (MainCanvas.state)
        {
        case 8:
            Game.returnState = MainCanvas.state;
            break;
        case 11:
            Game.returnState = MainCanvas.state;
            break;
        case 12:
            if (scene == 8)
            {
                Game.resumeMusic();
            }
            break;
        case 15:
            Game.releaseResults(true);
            break;
        default:
            break;
        }
        MainCanvas.frameCounter = 0;
        // -1 puts every menu into its idle input state, so a key still held from the last screen
        // is not taken as a confirmed choice.
        Game.inputDelay = -1;
        Game.previousState = MainCanvas.state;
        MainCanvas.state = scene;
        MainCanvas.onStateChanged();
    }

    /**
     * Loads sprite sheet id and builds its images. In perspective mode ids 6, 24 and 25 (bits of
     * 0x3000040) load as rotated sheets with three scale sets; all others load as plain image
     * sets.
     */
    public static void loadSprite(int id)
    {
        if ((Game.perspectiveMode) && (((1L << id) & 0x3000040L) != 0L))
        {
            Game.sprites[id] = new RotatedSpriteSheet();
        }
        else
        {
            Game.sprites[id] = new ImageSet();
        }

        Game.sprites[id].load(MainCanvas.loadResource(id), 0);

        if (Game.perspectiveMode)
        {
            if (((1L << id) & 0x3000040L) != 0L)
            {
                // Rotated sheets free their source data right after the images are built.
                Game.sprites[id].buildImages(0, 0, -1, -1);
                Game.sprites[id].releaseData();
            }
            else
            {
                Game.sprites[id].buildImages(0, 0, -1, -1);
            }
        }
        else
        {
            Game.sprites[id].buildImages(0, 0, -1, -1);
        }

        if ((Game.sprites[id] instanceof RotatedSpriteSheet))
        {
            RotatedSpriteSheet rotated = (RotatedSpriteSheet) Game.sprites[id];

            // Sets 0 and 1 are scaled copies: a quarter and a half, or a half and three quarters
            // for sheet 24. A 40 px module becomes 10 and 20 px, or 20 and 30 px.
            rotated.rotatedImages = new Image[3][rotated.imageRows][rotated.imageCols];
            rotated.scaledModuleWidths = new byte[3][rotated.moduleWidths.length];
            rotated.scaledModuleHeights = new byte[3][rotated.moduleHeights.length];
            rotated.scaledFrameModuleXs = new byte[3][rotated.frameModuleXs.length];
            rotated.scaledFrameModuleYs = new byte[3][rotated.frameModuleYs.length];
            rotated.scaledAnimFrameXs = new byte[3][rotated.animFrameXs.length];
            rotated.scaledAnimFrameYs = new byte[3][rotated.animFrameYs.length];

            if (rotated == Game.sprites[24])
            {
                RotatedSpriteSheet.sourceTable = new byte[3][rotated.frameBounds.length];
            }

            // sets 0 and 1 are scaled copies, set 2 keeps the original data
            for (int r = 0; r < 2; r++)
            {
                int scale;

                if (rotated == Game.sprites[24])
                {
                    scale = MainCanvas.toFixed(1) * (r + 2) / 4;
                }
                else
                {
                    scale = MainCanvas.toFixed(1) * (r + 1) / 4;
                }

                for (int f = 0; f < rotated.imageRows; f++)
                {
                    for (int i = 0; i < rotated.moduleWidths.length; i++)
                    {
                        rotated.scaledModuleWidths[r][i] = (byte) MainCanvas.fromFixed(rotated.moduleWidths[i] * scale);
                        rotated.scaledModuleHeights[r][i] = (byte) MainCanvas.fromFixed(rotated.moduleHeights[i] * scale);
                    }

                    for (int i = 0; i < rotated.frameModuleXs.length; i++)
                    {
                        rotated.scaledFrameModuleXs[r][i] = (byte) MainCanvas.fromFixed(rotated.frameModuleXs[i] * scale);
                        rotated.scaledFrameModuleYs[r][i] = (byte) MainCanvas.fromFixed(rotated.frameModuleYs[i] * scale);
                    }

                    for (int i = 0; i < rotated.animFrameXs.length; i++)
                    {
                        rotated.scaledAnimFrameXs[r][i] = (byte) MainCanvas.fromFixed(rotated.animFrameXs[i] * scale);
                        rotated.scaledAnimFrameYs[r][i] = (byte) MainCanvas.fromFixed(rotated.animFrameYs[i] * scale);
                    }

                    if (rotated == Game.sprites[24])
                    {
                        for (int i = 0; i < rotated.frameBounds.length; i++)
                        {
                            RotatedSpriteSheet.sourceTable[r][i] = (byte) MainCanvas.fromFixed(rotated.frameBounds[i] * scale);
                        }
                    }
                }
            }

            // Set 2 shares the original arrays, so it keeps full size without copying them.
            rotated.scaledModuleWidths[2] = rotated.moduleWidths;
            rotated.scaledModuleHeights[2] = rotated.moduleHeights;
            rotated.scaledFrameModuleXs[2] = rotated.frameModuleXs;
            rotated.scaledFrameModuleYs[2] = rotated.frameModuleYs;
            rotated.scaledAnimFrameXs[2] = rotated.animFrameXs;
            rotated.scaledAnimFrameYs[2] = rotated.animFrameYs;

            if (rotated == Game.sprites[24])
            {
                RotatedSpriteSheet.sourceTable[2] = rotated.frameBounds;
            }
            // Rotated frames are built for every frame of sheets 24 and 25 and for a fixed list of
            // frames of sheet 6.
            if (id == 25 || id == 24)
            {
                int frameCount = Game.sprites[id].frames.length;
                for (int j = 0; j < frameCount; j++)
                    rotated.buildRotations(j, false);
            }
            else if (id == 14)
                rotated.buildRotations(0, true);
            else if (id == 1)
                rotated.buildRotations(9, false);
            else if (id == 6)
            {
                rotated.buildRotations(42, false);
                rotated.buildRotations(57, false);
                rotated.buildRotations(54, true);
                rotated.buildRotations(68, true);
                for (int j = 36; j <= 41; j++)
                    rotated.buildRotations(j, false);
            }
            else if (id == 18)
            {
                for (int j = 0; j <= 15; j++)
                    rotated.buildRotations(j, false);
                rotated.buildRotations(23, false);
            }

            // The palette is applied to rotated sheets after their rotations are built; every
            // sheet is then registered and its source data released.
            Game.sprites[id].applyPalette(0, -1);
        }
        Game.registerImageSet(Game.sprites[id]);
        Game.sprites[id].releaseData();
    }
}
