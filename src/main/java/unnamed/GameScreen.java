/*
 * Runs the game on a MIDP Canvas. startup starts a thread whose run loop advances the two route
 * queues, calls updateFrame and repaints about every 60 ms. Between frames the platform calls
 * keyPressed and keyReleased, which turn keys into actions through mapKeyToAction and then move
 * the cursor, navigate the menu, or select and command sprites. gameState, menuOpen, dialog and
 * messageVisible together decide which update, input and paint branches run. The sprite lists are
 * shared by updateFrame, resolveCombat, paint, saveGame and loadSaveGame, and a level is only
 * refilled after clearObjects and initMapView have run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calravik.CalraVikMIDlet;

/**
 * Canvas that runs the whole game. One thread (run) advances and repaints the game roughly every
 * 60 ms, while the key callbacks change state between frames. Kinds below 100 are cast to Tower;
 * these live in towers, enemyTowers and pickups. Kind 100 lives in enemyUnits and kinds 101 to 104
 * live in units; both are cast to Unit. Every cast in this class depends on that split.
 */
public class GameScreen extends Canvas implements Runnable {
    /**
     * Colour that fills the screen while loading or waiting on the intro. startup sets it to white
     * for the logo, and updateFrame sets it to black once the intro image replaces the logo.
     */
    private int backColor;
    /**
     * Small bold system font used for message boxes, the hidden-screen text and the OK label over
     * menu dialogs. calculateMessageBoxWidth also measures with it, so box sizes follow this font.
     */
    private Font font;

    //menu box values:
    private int menuX;
    /**
     * Top edge of every Menu built here. startup places it below the intro top image, with a 10 px
     * gap on screens taller than 128 px and 4 px otherwise.
     */
    private int menuY;
    /**
     * Menu width: 90 px on screens wider than 100 px, otherwise 80 px. menuX centres a 90 px menu
     * only when the screen is wider than 128 px.
     */
    private int menuWidth;


    //screen/gamestates:
    // 100    -exit
    //  -1    -main-menu (+ waiting)
    //   0    -loading
    //   1    -loading level
    //   2    -gameplay
    //   3    -paused (show menu)
    //   4    -lost game
    //   5    -loaded, waiting for a key to open the menu
    //state:
    public int gameState;
    /**
     * State that updateFrame switches to once pendingStateTime is more than 2000 ms old. It is set
     * to 4 when the kind 0 tower is lost, and -1 means nothing is queued.
     */
    private int pendingState;
    /**
     * Start time of a delayed transition; 0 means none. A level completion also stamps it, and the
     * stage change in updateFrame waits until the timer has been cleared back to 0.
     */
    private long pendingStateTime;
    /**
     * Set when the kind 4 enemy tower falls or the 1298# key sequence is entered. updateFrame then
     * advances the stage once no message is showing and pendingStateTime is 0.
     */
    private boolean levelComplete;
    /**
     * loadLevel clears it so updateFrame opens the mission dialog once, after the stage label
     * message fades. loadSaveGame sets it so a restored game skips that dialog.
     */
    private boolean missionShown;

    /**
     * Stored as byte 0 of the settings record. Once a second updateFrame passes 100 or 0 to
     * Assets.stopVibration depending on this flag.
     */
    public boolean musicOn;

    //crosshair:
    private int cursorX;
    /**
     * Cursor position in map coordinates, not screen coordinates. paint subtracts map.scrollX and
     * map.scrollY to place the crosshair, and moveCursor keeps the values in 0 to mapWidth and 0
     * to mapHeight.
     */
    private int cursorY;
    /**
     * The crosshair box is 15 by 11 px. These sizes centre the crosshair image on the cursor point
     * and bound the area invalidated before each cursor step.
     */
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Flipped together with panelOpen by key 0, so the crosshair is hidden while the mini-map
     * panel is shown.
     */
    private boolean cursorVisible;
    /**
     * True when the "Turn-Soft-Keys" application property equals YES in any case. mapKeyToAction
     * then swaps which soft keys produce OK (0) and cancel (1).
     */
    private boolean softKeysSwapped;

    //map scroll position:
    private int scrollX;
    private int scrollY;

    //key-handling
    private long lastSoundTick;
    /**
     * Bit set of held directions: 1 left, 2 right, 4 up, 8 down. Key presses set a bit and clear
     * its opposite, and releases clear it. While a dialog is open, bits 4 and 8 scroll the dialog
     * instead of the cursor.
     */
    private int moveFlags;
    /**
     * The last five raw key codes, oldest at index 0. checkCheat shifts them and matches the first
     * four against a fixed prefix.
     */
    private int[] keyHistory;
    /**
     * Cursor acceleration: distanceMoved / 25, added to the base step of 3 px. It stops being
     * recomputed once it reaches 15, and any direction change resets it.
     */
    private int speedLevel;
    /**
     * Pixels the cursor has moved since the last direction change. For example, after 100 px
     * speedLevel becomes 4, so each step is 7 px.
     */
    private int distanceMoved;
    /**
     * Cursor steps only happen when more than 10 ms have passed since the last one. With frames
     * about 60 ms apart, that allows one step per frame.
     */
    private long lastMoveTick;

    //stage-setup:
    private int level;
    /**
     * 1-based stage within the level, passed to map.getStage. After the last stage it wraps back
     * to 1.
     */
    private int stageNumber;
    /**
     * Number of stages in the current map, taken from map.getStageCount and also restored from
     * saved games.
     */
    private int stagesInLevel;
    private String missionTitle;
    private String missionText;

    //handle messages:
    private String messageText;
    /**
     * Time a timed message was shown. updateFrame hides it after 1700 ms. Prompts store 0 and are
     * never timed out.
     */
    private long messageStart;
    private boolean messageVisible;
    /**
     * Where the right-hand prompt label sits. showMessage computes it with the same geometry
     * drawMessage uses.
     */
    private int msgX;
    private int msgY;
    /**
     * True while a message is a prompt that waits for a key. It also hides the hud until the
     * prompt is answered.
     */
    private boolean messageWaitsInput;
    /**
     * Hud action waiting for confirmation. If the prompt is answered with action 1, keyPressed
     * applies it to the selection at the cursor. Action 0 dismisses the prompt without applying
     * it.
     */
    private int pendingValue;

    /**
     * Image centred on the loading screen: the logo at first, then Assets.introImage once more
     * than five assets are loaded. Set to null when the menu first opens.
     */
    private Image backgroundImage;

    //reference to other objects:
    private CalraVikMIDlet midlet;
    private Thread thread;
    /**
     * The menu is null whenever it is closed. Every branch that sets menuOpen also builds or
     * releases it.
     */
    public Menu menu;
    public ActionBar hud;
    /**
     * Route queues recreated by initMapView for each level. During gameplay run calls advance(2)
     * on this queue and advance(6) on unitRoutes each frame.
     */
    public Ticker wandererRoutes;
    public Ticker unitRoutes;

    //game objects+selected object:
    public Loader map;
    public Vector units;
    public Vector towers;
    /**
     * The single selected own Tower or Unit, or null. paint draws it again last so it appears on
     * top, and casts go by its kind.
     */
    private Sprite selected;
    public Vector enemyTowers;
    public Vector pickups;
    /**
     * Shots that resolveCombat tests against enemyUnits and enemyTowers.
     */
    public Vector bullets;
    /**
     * Shots that resolveCombat tests against units and towers.
     */
    public Vector missiles;
    public Vector enemyUnits;
    /**
     * SpriteAnimation instances only. updateFrame removes each one once it stops running, after
     * invalidating its area.
     */
    public Vector effects;

    /**
     * Saved as a high byte and a low byte, so a save holds values from 0 to 65535.
     */
    public int money;

    public boolean soundEffectsOn;

    /**
     * Set by hideNotify when the canvas is hidden outside the menu. paint then shows only
     * texts[22], and the next run iteration opens the pause menu and clears the flag.
     */
    public boolean hidden = false;
    public boolean menuOpen; //render menu
    /**
     * Requests a full background redraw of the loading screen or menu. The paint branch that draws
     * that background clears it again.
     */
    public boolean needsRedraw;
    private boolean stopped;
    private boolean panelOpen;
    private MessageBox dialog;
    public boolean vibrationOn;
    /**
     * Translated lines from game.txt, read by numeric index: 14 loading, 16 game over, 17 saved,
     * 18 level complete, 19 prompt text, 20 and 21 prompt labels, 22 hidden screen.
     */
    public String[] texts;     //translatable

    /**
     * Adds explosion animations to effects for a destroyed sprite or a landed shot, plays a sound
     * and vibrates when those settings are on. The victim's width picks the size class, so callers
     * pass the sprite whose footprint the blast should fill.
     */
    public void spawnExplosion(Sprite victim) {
        // The main burst is anchored 3 px up and to the left of the victim's centre.
        SpriteAnimation boom = new SpriteAnimation(this, Assets.explosionImage, victim.x + victim.width / 2 - 3, victim.y + victim.height / 2 - 3, 1, 5, 50, 3);
        effects.addElement(boom);
        boom.setRunning(true);
        int soundId = -1;
        int extraParticles = 0;
        // Sprites one half-tile wide get 3 extra bursts and sound 1. Sprites a full tile wide get
        // 7 bursts and sound 2. Anything else, such as a shot, gets only the main burst and sound
        // 0.
        if (victim.width == Assets.halfTileHeight) {
            extraParticles = 3;
            soundId = 1;
        } else if (victim.width == Assets.tileHeight) {
            extraParticles = 7;
            soundId = 2;
        } else {
            soundId = 0;
        }
        // Extra bursts appear at random points inside the victim's rectangle.
        for (int piece = 0; piece < extraParticles; piece++) {
            SpriteAnimation part = new SpriteAnimation(this, Assets.explosionImage, victim.x + Assets.randomIndex(victim.width), victim.y + Assets.randomIndex(victim.height), 1, 5, 50, 3);
            // Staggered starts: pieces 0, 1 and 2 begin after 100, 170 and 240 ms, so a large
            // explosion ripples out over time.
            part.setDelay(piece * 70 + 100);
            effects.addElement(part);
            part.setRunning(true);
        }
        if (soundEffectsOn && soundId != -1) {
            MusicPlayer.play(soundId);
        }
        if (vibrationOn) {
            Assets.vibrate(100);
        }
    }

    /**
     * Records keyCode and checks whether the last five keys form a 1298 prefix plus a command key.
     * It returns true only for commands that consume the key, and keyPressed then stops processing
     * that key.
     */
    private boolean checkCheat(int keyCode) {
        boolean consumed = false;
        // Shift left so the newest key always lands in the last slot. For example, the sequence 1,
        // 2, 9, 8, 6 leaves {49, 50, 57, 56, 54}.
        for (int idx = 0; idx < keyHistory.length - 1; idx++) {
            keyHistory[idx] = keyHistory[idx + 1];
        }
        keyHistory[keyHistory.length - 1] = keyCode;
        if (
                (keyHistory[0] == 49    //1
                        && keyHistory[1] == 50    //2
                        && keyHistory[2] == 57    //9
                        && keyHistory[3] == 56    //8
                        )
        ) {
            // The fifth key selects the effect. Any other fifth key does nothing, and the history
            // keeps rolling.
            switch (keyHistory[4]) {
                // Repair does not set consumed, so the history is not cleared and the key still
                // reaches the normal action switch.
                case 57:    //9 = repair selected
                    if (selected != null) {
                        selected.health = selected.maxHealth;
                    }
                    break;
                // Goes through the same completion path as destroying the kind 4 enemy tower: a
                // timed message, the pending timer and levelComplete.
                case 35:    //#
                    pendingStateTime = System.currentTimeMillis();
                    showMessage(texts[18], false);
                    levelComplete = true;    //stop level
                    consumed = true;
                    break;
                case 42:    //*=unhide
                    if (map != null) map.revealAll();
                    consumed = true;
                    break;
                case 54:    //6 = +1000 gold
                    money += 1000;
                    consumed = true;
                    break;
            }
            // Clearing the history means the same command needs all five keys again, instead of
            // firing on the next key.
            if (consumed) {
                for (int idx = 0; idx < keyHistory.length; idx++) {
                    keyHistory[idx] = 0;
                }
            }
        }
        return consumed;
    }

    /**
     * Checks every missile against units and then towers, and every bullet against enemyUnits
     * and then enemyTowers. Lists are walked from the end so that removing the current element does
     * not shift elements still to be visited.
     */
    private void resolveCombat() {
        for (int missileIdx = missiles.size() - 1; missileIdx >= 0; missileIdx--) {
            Mover missile = (Mover) missiles.elementAt(missileIdx);
            boolean destroyed = false;
            //check if an enemy was hit:
            for (int unitIdx = units.size() - 1; unitIdx >= 0; unitIdx--) {
                Unit candidate = (Unit) units.elementAt(unitIdx);
                // Only visible own units can be hit by missiles.
                if (candidate.visible && candidate.collidesWith(missile)) {
                    missiles.removeElement(missile);
                    // Kind 100 and above are Units. A Unit whose missile struck something other
                    // than its attack target is told to beginPursuit.
                    if (missile.shooter.kind >= 100 && ((Unit) missile.shooter).attackTarget != candidate) {
                        ((Unit) missile.shooter).beginPursuit();
                    }
                    // onHit returning false means the unit was destroyed. The redrawn area
                    // reaches 5 pixels above the sprite.
                    if (!candidate.onHit(missile)) {
                        units.removeElement(candidate);
                        map.invalidate(candidate.x, candidate.y - 5, candidate.width, candidate.height + 5);
                        destroyed = true;
                        spawnExplosion(candidate);
                        if (candidate.selected) {
                            hud.setUnit(null);
                            selected = null;
                        }
                        // The missile is already gone, so no other unit is tested.
                        break;
                    }
                    // The unit survived: the blast is sized and placed by the missile, not the
                    // unit.
                    spawnExplosion(missile);
                }
            }
            // A missile that already destroyed a unit is not tested against towers.
            if (!destroyed) {
                // takeDamage returns true while the tower still stands, so the else branch handles
                // a destroyed tower.
                for (int targetIdx = towers.size() - 1; targetIdx >= 0; targetIdx--) {
                    Tower candidate = (Tower) towers.elementAt(targetIdx);
                    if (candidate.collidesWith(missile)) {
                        missiles.removeElement(missile);
                        if (candidate.takeDamage(missile.damage)) {
                            spawnExplosion(missile);
                        } else {
                            towers.removeElement(candidate);
                            // The reverse of the setOccupied(tower, false) call that loadLevel
                            // makes for each placed tower.
                            map.setOccupied(candidate, true);
                            map.invalidate(candidate.x, candidate.y - 5, candidate.width, candidate.height + 5);
                            destroyed = true;
                            spawnExplosion(candidate);
                            if (candidate.selected) {
                                hud.setUnit(null);
                                selected = null;
                            }
                            // If the destroyed tower was the one a selected worker was holding, the
                            // worker stops and gets a fresh held object for the current hud
                            // action.
                            if (selected != null && selected.kind == 0) {
                                if (((Tower) selected).heldUnit == candidate) {
                                    ((Tower) selected).heldUnit = null;
                                    ((Tower) selected).setWorking(false, false);
                                    hud.setUnit(selected);
                                    ((Tower) selected).createHeld(hud.currentAction(), cursorX, cursorY);
                                }
                            }
                            // Losing the kind 0 tower schedules state 4 (lost), which updateFrame
                            // applies 2000 ms later.
                            if (candidate.kind == 0) {
                                pendingStateTime = System.currentTimeMillis();
                                pendingState = 4; //lose
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Bullets are checked the same way against enemyUnits and then enemyTowers.
        for (int bulletIdx = bullets.size() - 1; bulletIdx >= 0; bulletIdx--) {
            Mover projectile = (Mover) bullets.elementAt(bulletIdx);
            boolean destroyed = false;
            for (int unitIdx = enemyUnits.size() - 1; unitIdx >= 0; unitIdx--) {
                Unit candidate = (Unit) enemyUnits.elementAt(unitIdx);
                // Enemy units are tested without a visibility check, unlike own units hit by
                // missiles.
                if (candidate.collidesWith(projectile)) {
                    bullets.removeElement(projectile);
                    if (projectile.shooter.kind >= 100 && ((Unit) projectile.shooter).attackTarget != candidate) {
                        ((Unit) projectile.shooter).beginPursuit();
                    }
                    // onHit returns true while the enemy unit survives.
                    if (candidate.onHit(projectile)) {
                        spawnExplosion(projectile);
                    } else {
                        enemyUnits.removeElement(candidate);
                        map.invalidate(candidate.x, candidate.y - 5, candidate.width, candidate.height + 5);
                        destroyed = true;
                        spawnExplosion(candidate);
                        break;
                    }
                }
            }
            if (!destroyed) {
                // A bullet that already destroyed an enemy unit is not tested against enemy
                // towers.
                for (int targetIdx = enemyTowers.size() - 1; targetIdx >= 0; targetIdx--) {
                    Tower candidate = (Tower) enemyTowers.elementAt(targetIdx);
                    if (candidate.collidesWith(projectile)) {
                        bullets.removeElement(projectile);
                        if (projectile.shooter.kind > 100 && ((Unit) projectile.shooter).attackTarget != candidate) {
                            ((Unit) projectile.shooter).beginPursuit();
                        }
                        // As with own towers, a true result means the enemy tower survived the
                        // hit.
                        if (candidate.takeDamage(projectile.damage)) {
                            spawnExplosion(projectile);
                        } else {
                            enemyTowers.removeElement(candidate);
                            map.setOccupied(candidate, true);
                            map.invalidate(candidate.x, candidate.y - 5, candidate.width, candidate.height + 5);
                            destroyed = true;
                            spawnExplosion(candidate);
                            // Destroying the kind 4 enemy tower completes the stage once the
                            // message and pending timer have cleared.
                            if (candidate.kind == 4) {
                                pendingStateTime = System.currentTimeMillis();
                                showMessage(texts[18], false);
                                levelComplete = true;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags as dirty every visible sprite in all seven object lists that overlaps the rectangle.
     * effects is not included. updateFrame calls this each frame with the whole view.
     */
    public void markDirtyArea(int x, int y, int width, int height) {
        markDirtyInRect(towers, x, y, width, height);
        markDirtyInRect(units, x, y, width, height);
        markDirtyInRect(enemyTowers, x, y, width, height);
        markDirtyInRect(enemyUnits, x, y, width, height);
        markDirtyInRect(pickups, x, y, width, height);
        markDirtyInRect(bullets, x, y, width, height);
        markDirtyInRect(missiles, x, y, width, height);
    }

    /**
     * Walks items from the end and casts each element to Sprite, so every list passed in must hold
     * only Sprites.
     */
    private void markDirtyInRect(Vector items, int x, int y, int width, int height) {
        for (int idx = items.size() - 1; idx >= 0; idx--) {
            Sprite actor = (Sprite) items.elementAt(idx);
            // Sprites that are already dirty are skipped; hidden sprites are never flagged.
            if (actor.visible && !actor.dirty && actor.overlaps(x, y, width, height) && actor.visible) {
                actor.dirty = true;
            }
        }
    }

    /**
     * Sets each sprite's visible flag from map.isVisible. It must run again after a scroll or
     * level load, because markDirtyInRect and missile hits on own units depend on the flag.
     */
    public void refreshVisibility(Vector items) {
        for (int idx = items.size() - 1; idx >= 0; idx--) {
            Sprite item = (Sprite) items.elementAt(idx);
            item.visible = map.isVisible(item);
        }
    }

    /**
     * Acts on the selection with the current hud action. Destroy and cancel on a Tower and destroy
     * on a Unit first show a prompt and wait for confirmation. A kind 104 selection with
     * no pending order is ignored.
     */
    private void handleSelectionAction() {
        // The && binds before ||, so this returns when nothing is selected, or when the selection
        // is kind 104 and its placed flag is false.
        if (selected == null || selected.kind == 104 && !((Chaser) selected).placed) {
            return;
        }
        // Kinds below 100 are Towers. Tower.needsConfirmation decides whether the action must
        // first be confirmed through a prompt.
        if (selected.kind < 100) {
            if (Tower.needsConfirmation(hud.currentAction())) {
                showMessage(texts[19], true);
                pendingValue = hud.currentAction();
            } else {
                ((Tower) selected).handleInput(hud.currentAction(), cursorX, cursorY);
            }
        } else {
            Unit chosen = (Unit) selected;
            if (!chosen.selected) {
                return;
            }
            Sprite targetRef = null;
            // Kind 104 targets only pickups; other Units target enemyUnits and enemyTowers.
            if (chosen.kind != 104) {
                // findObjectAt checks its first list first, so an enemy unit wins over an enemy
                // tower under the same cursor point.
                targetRef = findObjectAt(enemyUnits, enemyTowers, cursorX, cursorY);
            } else {
                targetRef = findObjectAt(null, pickups, cursorX, cursorY);
            }
            // The confirmation check comes after the target lookup but before any order is given.
            // The stored action is later applied at the cursor position, not to the target.
            if (Unit.needsConfirmation(hud.currentAction())) {
                showMessage(texts[19], true);
                pendingValue = hud.currentAction();
                return;
            }
            // With no target under the cursor the order goes to the map point; otherwise it is
            // aimed at the found sprite.
            if (targetRef == null) {
                chosen.setActionAt(hud.currentAction(), cursorX, cursorY);
            } else {
                chosen.setAction(hud.currentAction(), targetRef);
            }
        }
    }

    /**
     * Refreshes visibility on all seven object lists, the same set markDirtyArea covers. Called
     * after every scroll that actually moved the view and at the end of loadLevel.
     */
    public void refreshAllVisibility() {
        refreshVisibility(towers);
        refreshVisibility(units);
        refreshVisibility(enemyTowers);
        refreshVisibility(enemyUnits);
        refreshVisibility(pickups);
        refreshVisibility(bullets);
        refreshVisibility(missiles);
    }

    /**
     * Works in two directions. With false it loads the three flags from record 1 of "SETTINGS", or
     * turns all on if the record is missing, and copies them into the menu checkboxes. With true
     * it copies the checkboxes back and writes the record. Checkboxes are found by their label
     * text, so without a menu only the fields are used.
     */
    public void syncSettings(boolean saveToRms)  //map menu back to settings:
    {
        CheckBox music = null;
        CheckBox vibration = null;
        CheckBox sound = null;
        if (menu != null) {
            music = menu.findItem(menu.labels[1]);
            vibration = menu.findItem(menu.labels[3]);
            sound = menu.findItem(menu.labels[2]);
        }
        // Stored layout is one byte per flag, in the order music, vibration, sound effects. For
        // example {1, 0, 1} turns vibration off and the other two on.
        if (!saveToRms) {
            byte[] record = Assets.readRecord("SETTINGS", 1);
            //load on startup:
            if (record != null) {
                musicOn = record[0] == 1;
                vibrationOn = record[1] == 1;
                soundEffectsOn = record[2] == 1;
            } else {        //defaults on
                musicOn = true;
                vibrationOn = true;
                soundEffectsOn = true;
            }
            record = null;
            //apply settings to menu:
            if (music != null) {
                music.checked = musicOn;
            }
            if (vibration != null) {
                vibration.checked = vibrationOn;
            }
            if (sound != null) {
                sound.checked = soundEffectsOn;
            }
        } else {
            //save to rms!
            if (music != null) {
                // A missing checkbox leaves its flag unchanged, but it is still written below.
                musicOn = music.checked;
            }
            if (vibration != null) {
                vibrationOn = vibration.checked;
            }
            if (sound != null) {
                soundEffectsOn = sound.checked;
            }
            // Always written as three bytes, matching the layout read in the branch above.
            byte[] record = new byte[3];
            record[0] = (byte) (musicOn ? 1 : 0);
            record[1] = (byte) (vibrationOn ? 1 : 0);
            record[2] = (byte) (soundEffectsOn ? 1 : 0);
            Assets.writeRecord("SETTINGS", 1, record);
            record = null;
        }
    }

    /**
     * Sets defaults, reads the soft-key property and saved settings, and loads assets, text and
     * sounds. hud is not created here: paint creates it on the first loading frame, and
     * clearObjects needs it.
     */
    public GameScreen(CalraVikMIDlet aMidlet) {
        cursorWidth = 15;
        cursorHeight = 11;
        msgX = 0;
        msgY = 0;
        this.menuX = 5;
        this.menuY = 0;
        this.menuWidth = 90;
        softKeysSwapped = false;
        // Five slots: a four-key prefix plus one command key, as checkCheat expects.
        this.keyHistory = new int[5];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        midlet = aMidlet;
        gameState = -1;        //menu
        pendingState = -1;
        moveFlags = 0;            //curser-move = off
        panelOpen = false;        //panel hidden
        selected = null;            //no unit+building selected
        distanceMoved = 0;                    //reset move-distance
        speedLevel = 0;                    //reset move-speed
        backgroundImage = null;
        pendingStateTime = 0;
        lastSoundTick = 0;
        stopped = false;
        cursorVisible = true;
        softKeysSwapped = false;
        try {
            // A missing property returns null, and the resulting exception is caught, leaving the
            // soft keys unswapped.
            softKeysSwapped = midlet.getAppProperty("Turn-Soft-Keys").toUpperCase().equals("YES");
        } catch (Exception error) { /*ignore if missing*/ }
        //message:
        messageStart = 0;
        messageVisible = false;
        messageText = "";
        missionShown = false;
        //center menu on wider screens:
        if (getWidth() > 128) {
            // Centres a 90 px menu. For example, a 176 px wide screen gives menuX = 43.
            menuX = (this.getWidth() - 90) / 2;
        }
        menuOpen = false;
        map = null;
        units = new Vector();
        enemyUnits = new Vector();
        towers = new Vector();
        enemyTowers = new Vector();
        pickups = new Vector();
        bullets = new Vector();
        missiles = new Vector();
        effects = new Vector();
        levelComplete = false;

        //narrower menu on small screens:
        this.menuWidth = (this.getWidth() > 100 ? 90 : 80);

        //restore settings:
        syncSettings(false);
        //load fonts+images:
        Assets.init(getClass());
        //load translateable text lines:
        texts = Assets.readLines("game.txt");
        //load sounds:
        MusicPlayer.load(getClass());
    }

    /**
     * Empties every list, drops the route queues and the selection, and marks the map dirty
     * so the next level starts clean.
     */
    private void clearObjects() {
        //clear objects:
        if (map != null) {
            map.setDirty(true);
        }
        units.removeAllElements();
        enemyUnits.removeAllElements();
        towers.removeAllElements();
        enemyTowers.removeAllElements();
        pickups.removeAllElements();
        bullets.removeAllElements();
        missiles.removeAllElements();
        effects.removeAllElements();
        wandererRoutes = null;
        unitRoutes = null;
        selected = null;
        // Requires hud to exist, which is only true after paint has run in state 0 or 5.
        hud.setUnit(null);
        //do garbage collection:
        System.gc();
    }

    /**
     * Returns the first own tower of kind 0, or null if there is none.
     */
    public Tower findWorker()  {
        for (int idx = 0; idx < towers.size(); idx++) {
            Tower tower = (Tower) towers.elementAt(idx);
            if (tower.kind == 0) return tower;
        }
        return null;
    }

    /**
     * Maps a raw key code to an action in two passes. Fixed raw codes and number keys come first.
     * Then getGameAction can override with 3 up, 4 down, 5 left, 6 right or 2 fire, unless the
     * first pass produced the number-key action that pass protects. For example, KEY_NUM2 gives 9,
     * and if the device reports it as UP it becomes 3.
     */
    private int mapKeyToAction(int keyCode) {
        // -500 means no action. It matches no case in keyPressed or keyReleased.
        int action = -500;
        switch (keyCode) {
            // These three raw codes mean OK and the next three mean cancel. softKeysSwapped
            // exchanges the two results.
            case -1:
            case -6:
            case 21:
                action = softKeysSwapped ? 1 : 0; // OK
                break;
            case -4:
            case -7:
            case 22:
                action = softKeysSwapped ? 0 : 1; // cancel
                break;
            case KEY_NUM0:
                action = 7; //panel
                break;
            case KEY_NUM1:
                action = 8;
                break;
            case KEY_NUM2:
                action = 9;
                break;
            case KEY_NUM3:
                action = 10;
                break;
            case KEY_NUM4:
                action = 11;
                break;
            case KEY_NUM5:
                action = 12;
                break;
            case KEY_NUM6:
                action = 13;
                break;
            case KEY_NUM7:
                action = 14;
                break;
            case KEY_NUM8:
                action = 15;
                break;
            case KEY_NUM9:
                action = 16;
                break;
            case KEY_POUND:
                action = 17;
                break;
            case KEY_STAR:
                action = 18;
                break;
        }

        // A second lookup through the platform's game-action mapping, which can override the first
        // pass.
        int gameKeyEvent = getGameAction(keyCode);

        switch (gameKeyEvent) {
            case Canvas.UP:
                // Each direction protects one first-pass action from being replaced: UP keeps 8,
                // LEFT keeps 9, RIGHT keeps 18, DOWN keeps 10.
                if (action != 8) {
                    action = 3;
                }
                break;
            case Canvas.LEFT:
                // Raw -6 and -7 keep their OK or cancel meaning even if the device also reports
                // them as LEFT or RIGHT.
                if (keyCode != -6
                        && action != 9
                        ) {
                    action = 5;
                }
                break;
            case Canvas.RIGHT:
                if (keyCode != -7
                        && action != 18
                        ) {
                    action = 6;
                }
                break;
            case Canvas.DOWN:
                if (action != 10) {
                    action = 4;
                }
                break;
            // FIRE never replaces OK, cancel or the # action (17).
            case Canvas.FIRE:
                if (action != 0
                        && action != 1
                        && action != 17
                        ) {
                    action = 2;
                }
                break;
        }
        return action;
    }

    /**
     * Platform callback when the canvas leaves the screen. Outside the menu it sets hidden so the
     * game pauses. With the menu open it only forces the menu to repaint in full once the canvas
     * is shown again.
     */
    public void hideNotify() {
        if (!menuOpen) {
            hidden = true;
        } else {
            needsRedraw = true;
            menu.dirty = true;
        }
    }

    /**
     * Releases any open dialog and returns true if there was one. Callers then return, so that key
     * press does nothing else. Back in the game view the whole view is invalidated so the dialog's
     * pixels are painted over.
     */
    private boolean closeDialog() {
        if (dialog != null) {
            dialog.release();
            dialog = null;
            // With the menu open, the menu repaint below is enough.
            if (!menuOpen && map != null) {
                map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                hud.dirty = true;
            }
            needsRedraw = true;
            if (menu != null) {
                menu.dirty = true;
            }
            return true;
        }
        return false;
    }

    public void keyPressed(int keyCode) {
        // Keys are ignored while loading, in state 1 or in the paused state without a menu, unless
        // the menu is open.
        if (gameState != 5 && gameState != 2 && gameState != 4 && !menuOpen) {
            return;
        }
        // In state 5 any key leaves the intro and builds the non-paused main menu.
        if (gameState == 5) {    //OPEN MENU:
            gameState = -1;
            menu = new Menu(menuX, menuY, menuWidth, this.getHeight() - menuY - 2, false);    //paused = false!
            syncSettings(false);
            menuOpen = true;
            backgroundImage = null;
            System.gc();
            needsRedraw = true;
            if (MusicPlayer.soundEnabled && soundEffectsOn) {
                MusicPlayer.play(3);
            }
            return;
        }
        // Every press below works from the mapped action. Only the cheat check and the raw -1 and
        // -4 test use the key code.
        int action = mapKeyToAction(keyCode);
        // Cancel inside the menu first closes an open dialog and does nothing else.
        if (menuOpen) {
            if (action == 1) {
                if (closeDialog()) {
                    return;
                }
            }
        }

        //check for cheat:
        if (checkCheat(keyCode)) {
            return;
        }
        // In state 4 any key wipes the level and returns to a fresh main menu.
        if (gameState == 4) {
            //clear, restart
            gameState = -1;
            clearObjects();
            //load menu
            Assets.ensureIntroImages();
            menu = new Menu(menuX, menuY, menuWidth, this.getHeight() - menuY - 2, false);//paused = false!
            menuOpen = true;
            messageVisible = false;
            messageStart = 0;
            messageText = "";
            return;
        }

        switch (action) {
            // OK and key 1 move the hud to its next action. A selected Tower then gets a fresh
            // held object for that action. OK also dismisses a prompt without applying
            // pendingValue.
            case 8: //"1"
            case 0: //OK
                if (menuOpen) {
                    break;
                }
                // Uses the hud after the menu check, so hud.advance only runs in game view.
                hud.advance();
                if (selected != null && selected.kind < 100) {
                    ((Tower) selected).createHeld(hud.currentAction(), cursorX, cursorY);
                }
                if (messageVisible && messageWaitsInput) {
                    messageVisible = false;
                    messageWaitsInput = false;
                    messageText = "";
                    map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                    hud.hidden = false;
                    hud.dirty = true;
                }
                break;
            // Cancel and key 3 confirm an open prompt by applying pendingValue at the cursor.
            // Without a prompt they open the pause menu.
            case 10: //"3"
            case 1: //cancel
                if (menuOpen) {
                    break;
                }
                // Both branches clear the prompt and invalidate the whole view so the box is
                // painted over.
                if (messageVisible && messageWaitsInput) {
                    if (selected != null) {
                        if (selected.kind < 100) {
                            ((Tower) selected).handleInput(pendingValue, cursorX, cursorY);
                        } else {
                            ((Unit) selected).setActionAt(pendingValue, cursorX, cursorY);
                        }
                    }
                    messageVisible = false;
                    messageWaitsInput = false;
                    messageText = "";
                    hud.hidden = false;
                    hud.dirty = true;
                    map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                    break;
                }
                openMainMenu();
                break;
            // Fire and key 5 run the highlighted menu item when the menu is open. Otherwise they
            // select whatever is under the cursor or give the selection an order.
            case 2: //Action
            case 12: //"5"
                // The raw codes -1 and -4 are excluded from this case entirely.
                if (keyCode != -1 && keyCode != -4) {
                    if (closeDialog()) {
                        return;
                    }
                    if (menuOpen) {
                        needsRedraw = true;
                        menu.dirty = true;
                        // Menu items are identified by comparing their text with the menu's label
                        // table, so the labels decide what each row does.
                        if (menu.items[menu.selected].text.equals(menu.labels[4])) {
                            midlet.notifyDestroyed();
                            break;
                        } else if (menu.items[menu.selected].text.equals(menu.labels[0])) {    //New Game
                            // Each branch that starts play releases the menu and the intro images
                            // before loading.
                            menuOpen = false;
                            menu.release();
                            menu = null;
                            System.gc();
                            Assets.clearIntroImages();
                            stageNumber = 1;
                            level = 1;
                            // A new game always starts at level 1, stage 1.
                            loadLevel(level, stageNumber);
                            MusicPlayer.stopMusic();
                            break;
                        } else if (menu.items[menu.selected].text.equals(menu.labels[5])) { //continue
                            menuOpen = false;
                            menu.release();
                            menu = null;
                            System.gc();
                            Assets.clearIntroImages();
                            // The world was hidden behind the menu, so the whole view and the hud
                            // must be redrawn.
                            map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                            gameState = 2;
                            moveFlags = 0;
                            hud.dirty = true;
                            break;
                        } else if (menu.items[menu.selected].text.equals(menu.labels[12])) {    //retry
                            menuOpen = false;
                            menu.release();
                            menu = null;
                            System.gc();
                            Assets.clearIntroImages();
                            loadLevel(level, stageNumber);
                            break;
                        } else if (menu.items[menu.selected].text.equals(menu.labels[6])) {    //about
                            int mw = this.getWidth() - 20;
                            int mh = this.getHeight() - 24;
                            String version = midlet.getAppProperty("MIDlet-Version");
                            if (version == null) {
                                version = "1.0.0";
                            }
                            dialog = new MessageBox(this, menu.labels[6], "CalraVik " + version + "|" + menu.labels[13], 5, 24, mw, mh, -1, 16777215, 1);
                            needsRedraw = true;
                            break;
                        } else if (menu.items[menu.selected].text.equals(menu.labels[7])) {    //help
                            int mw = this.getWidth() - 20;
                            int mh = this.getHeight() - 24;
                            dialog = new MessageBox(this, menu.labels[7], menu.labels[14], 5, 24, mw, mh, -1, 16777215, 1);
                            needsRedraw = true;
                            break;
                        } else if (menu.items[menu.selected].text.equals(menu.labels[8])) {    //end game
                            gameState = -1;
                            clearObjects();
                            menu.buildMenu(false);    //not paused!
                            menu.dirty = true;
                            needsRedraw = true;
                            break;
                        } else if (menu.items[menu.selected].text.equals(menu.labels[9])) {    //save
                            // The intro images are released while the save record is built and
                            // reloaded afterwards, because the menu is still showing.
                            Assets.clearIntroImages();
                            saveGame();
                            showMessage(texts[17], false);
                            Assets.ensureIntroImages();
                            break;
                        } else if (menu.items[menu.selected].text.equals(menu.labels[10])) {    //load game
                            menuOpen = false;
                            menu.release();
                            menu = null;
                            System.gc();
                            Assets.clearIntroImages();
                            loadSaveGame();
                            // Restored games skip the mission dialog that loadLevel would
                            // otherwise trigger.
                            missionShown = true;
                            return;
                        } else if (dialog == null) {
                            // Any other item is a checkbox. Settings are saved at once, and
                            // turning sound effects off also stops the music.
                            boolean wasEnabled = soundEffectsOn;
                            menu.toggle();
                            syncSettings(true);
                            if (wasEnabled && !soundEffectsOn) {
                                MusicPlayer.stopMusic();
                            }
                        }
                        needsRedraw = true;
                        break;
                    } else if (gameState == 1) {
                        //ignore keys
                        return;
                    } else if (!toggleSelection(false)) {
                        //selection unchanged: run the hud action.
                        handleSelectionAction();
                        break;
                    } else {
                        // Selection changed: any message is cleared and the view is fully
                        // invalidated. Running the action waits for the next press on the same
                        // object.
                        messageVisible = false;
                        messageWaitsInput = false;
                        messageText = "";
                        hud.hidden = false;
                        hud.dirty = true;
                        map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                    }
                }
                break;
            // Direction keys navigate the menu when it is open. The move flags are still updated
            // either way, because updateFrame uses bits 4 and 8 to scroll an open dialog.
            case 3: //up
            case 9: //"2"
                if (menuOpen) {
                    if (dialog == null) {
                        menu.moveUp();
                    }
                    needsRedraw = true;
                }
                //move UP!
                clearMoveFlag(8);
                // Clearing the opposite bit first means the newest direction wins. addMoveFlag
                // also resets acceleration.
                addMoveFlag(4);
                break;
            case 4: //down
            case 15: //"8"
                if (menuOpen) {
                    if (dialog == null) {
                        menu.moveDown();
                    }
                    needsRedraw = true;
                }
                //move DOWN!
                clearMoveFlag(4);
                addMoveFlag(8);
                break;
            case 11: //"4"
            case 5: //left
                if (menuOpen) {
                    if (dialog == null) {
                        boolean wasEnabled = soundEffectsOn;
                        menu.uncheck();
                        syncSettings(true);
                        if (wasEnabled && !soundEffectsOn) {
                            MusicPlayer.stopMusic();
                        }
                    }
                    needsRedraw = true;
                }
                //left
                clearMoveFlag(2);
                addMoveFlag(1);
                break;
            case 13: //"6"
            case 6: //right
                if (menuOpen) {
                    if (dialog == null) {
                        menu.check();
                        syncSettings(true);
                        needsRedraw = true;
                    }
                    needsRedraw = true;
                }
                //right
                clearMoveFlag(1);
                addMoveFlag(2);
                break;
            // Key 0 toggles the mini-map panel and the crosshair together. While the panel is open
            // moveCursor uses 30 px steps.
            case 7: //Panel
                if (menuOpen) {
                    break;
                }
                // Relies on panelOpen and cursorVisible starting in opposite states.
                panelOpen = !panelOpen;
                cursorVisible = !cursorVisible;
                if (!panelOpen) {
                    map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                    hud.dirty = true;
                    // Closing the panel puts the cursor at the centre of the current view and
                    // snaps the held placement object to it.
                    cursorX = map.scrollX + map.viewWidth / 2;
                    cursorY = map.scrollY + map.viewHeight / 2;
                    //view cursor
                    snapCursorToTile();
                }
                if (!cursorVisible) {
                    map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                }
                break;
            // The * key deselects every own and enemy sprite and clears the hud.
            case 18: //Quick-clear selection!
                if (menuOpen) {
                    break;
                }
                // All four sprite lists are cleared, not only the current selection.
                for (int i = 0; i < units.size(); i++) {
                    ((Sprite) units.elementAt(i)).setSelected(false);
                }
                for (int i = 0; i < enemyUnits.size(); i++) {
                    ((Sprite) enemyUnits.elementAt(i)).setSelected(false);
                }
                for (int i = 0; i < towers.size(); i++) {
                    ((Sprite) towers.elementAt(i)).setSelected(false);
                }
                for (int i = 0; i < enemyTowers.size(); i++) {
                    ((Sprite) enemyTowers.elementAt(i)).setSelected(false);
                }
                map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                selected = null;
                hud.setUnit(null);
                break;
        }
    }

    /**
     * Clears the move bit for a released direction key. It only acts in gameplay or with the menu
     * open; in other states bits stay until the next press of the opposite direction.
     */
    public void keyReleased(int keyCode) {
        // The release is mapped through mapKeyToAction as well, so it clears the same bit its
        // press set.
        if (gameState == 2 || menuOpen) {
            int action = mapKeyToAction(keyCode);
            switch (action) {
                case 3: //up
                case 9: //"2"
                    //move UP!
                    clearMoveFlag(4);
                    break;
                case 4: //down
                case 15: //"8"
                    //move DOWN!
                    clearMoveFlag(8);
                    break;
                case 5: //left
                case 11: //"4"
                    //left
                    clearMoveFlag(1);
                    break;
                case 6: //right
                case 13: //"6"
                    //right
                    clearMoveFlag(2);
                    break;
            }
        }
    }

    /**
     * Rebuilds a level from record 1 of "SAVE". The layout is the map header, three single bytes
     * (level, stage, stage count), five big-endian two-byte values, a selection flag with an
     * optional position, then serialized objects until the end of the record. It must read fields
     * in exactly the order saveGame writes them.
     */
    private void loadSaveGame() {
        int pos = 0;
        //set loading message:
        gameState = 1;
        // Forces one paint in state 1 so the loading text shows before the blocking load.
        this.repaint();
        this.serviceRepaints();
        clearObjects();
        //create displays:
        initMapView();
        //load file:
        byte[] record = Assets.readRecord("SAVE", 1);
        // map.readHeader returns the offset just past the map data.
        pos = map.readHeader(record, pos);
        level = Assets.unsignedValue(record[pos++]);
        stageNumber = Assets.unsignedValue(record[pos++]);
        stagesInLevel = Assets.unsignedValue(record[pos++]);
        // Two unsigned bytes, high byte first. For example 0x01, 0x2C gives 1 * 256 + 44 = 300.
        cursorX = Assets.unsignedValue(record[pos++]) * 256
                + Assets.unsignedValue(record[pos++]);
        cursorY = Assets.unsignedValue(record[pos++]) * 256
                + Assets.unsignedValue(record[pos++]);
        scrollX = Assets.unsignedValue(record[pos++]) * 256
                + Assets.unsignedValue(record[pos++]);
        scrollY = Assets.unsignedValue(record[pos++]) * 256
                + Assets.unsignedValue(record[pos++]);
        money = Assets.unsignedValue(record[pos++]) * 256
                + Assets.unsignedValue(record[pos++]);
        boolean hasSelection = false;
        int lastX = 0;
        int lastY = 0;
        // The flag byte is 1 only when saveGame had a selection, in which case four position bytes
        // follow.
        if (record[pos++] == 1) {
            hasSelection = true;
            lastX = Assets.unsignedValue(record[pos++]) * 256
                    + Assets.unsignedValue(record[pos++]);
            lastY = Assets.unsignedValue(record[pos++]) * 256
                    + Assets.unsignedValue(record[pos++]);
            // The lists are still empty here, so this lookup returns null. The real lookup happens
            // after all objects are loaded.
            selected = findObjectAt(units, towers, lastX, lastY);
        }
        // Each object starts with its kind byte, which Sprite.create reads without moving pos.
        // loadState returns the offset of the next object.
        while (pos < record.length - 1) {
            // Sprite.create chooses the concrete class from the kind byte, and the checks below
            // sort the result into the lists the casts elsewhere rely on.
            Sprite newObject = Sprite.create(Assets.unsignedValue(record[pos]));
            newObject.game = this;
            pos = newObject.loadState(record, pos);
            if (newObject.kind == 5) {
                pickups.addElement(newObject);
            } else if (newObject.kind < 100) {
                if (((Tower) newObject).enemy) {
                    enemyTowers.addElement(newObject);
                } else {
                    towers.addElement(newObject);
                    if (newObject.selected) {
                        selected = newObject;
                    }
                }
            } else if (newObject.kind == 100) {
                enemyUnits.addElement(newObject);
            } else {
                units.addElement(newObject);
                if (newObject.selected) {
                    selected = newObject;
                }
            }
        }
        // The selection is found again by its saved position, overriding any selected flag found
        // while loading. It may be null if nothing now covers that point.
        if (hasSelection) {
            //selected might be null
            selected = findObjectAt(units, towers, lastX, lastY);
            hud.setUnit(selected);
        }
        moveFlags = 0;
        gameState = 2;
    }

    /**
     * Loads stage `stage` of level `levelNumber` from map_<levelNumber>.tae and
     * map_<levelNumber>.txt. It takes money and mission texts from the stage, sorts its objects
     * into lists by kind, reveals the map around own objects, then starts play with a timed
     * stage-label message.
     */
    private void loadLevel(int levelNumber, int stage) {
        UnitList spawnStrip = null;
        Sprite newObject;
        //set loading message:
        gameState = 1;
        // Shows the loading text before the blocking load.
        this.repaint();
        this.serviceRepaints();

        clearObjects();

        //create displays:
        initMapView();
        //load map:
        byte[] record = Assets.readResource("map_" + levelNumber + ".tae");
        // Reads the map data from offset 0 of the resource.
        map.loadMapData(record, 0);
        map.loadMapInfo("map_" + levelNumber + ".txt");
        // Needed later by updateFrame to decide when to wrap to the next level.
        stagesInLevel = map.getStageCount();
        record = null;
        System.gc();
        //load stage info:
        spawnStrip = map.getStage(stage);

        // Each stage sets its own starting money, replacing any carried over.
        money = spawnStrip.money;
        missionTitle = spawnStrip.label;
        missionText = spawnStrip.missionText;

        //add all units:
        for (int idx = spawnStrip.getUnitCount() - 1; idx >= 0; idx--) {
            // Objects are taken from the end of the spawn list, so list order is reversed in the
            // game vectors.
            newObject = spawnStrip.getUnit(idx);
            switch (newObject.kind) {
                // The kind 0 tower places the cursor and the initial scroll on itself. The scroll
                // is clamped so the view stays inside the map. For example, with mapWidth 400 and
                // viewWidth 176, an x of 350 clamps to 311.
                case 0: //Worker
                    cursorX = newObject.x;
                    cursorY = newObject.y;
                    scrollX = cursorX;
                    scrollY = cursorY;
                    if (scrollX > map.mapWidth - map.viewWidth / 2) {
                        scrollX = map.mapWidth - map.viewWidth / 2 - 1;
                    }
                    if (scrollY > map.mapHeight - map.viewHeight / 2) {
                        scrollY = map.mapHeight - map.viewHeight / 2 - 1;
                    }
                    map.scrollTo(scrollX, scrollY);
                    //add to list
                case 4:
                // Case 0 has no break, so the kind 0 tower also reaches these cases and is sorted
                // by its enemy flag like other towers.
                case 1:
                case 7:
                case 2:
                case 6: //Wall
                    if (((Tower) newObject).enemy) {
                        enemyTowers.addElement(newObject);
                    } else {
                        towers.addElement(newObject);
                    }
                    break;
                case 5: //Pickup
                    pickups.addElement(newObject);
                    break;
                case 100:
                    enemyUnits.addElement(newObject);
                    break;
                case 101:
                case 102:
                case 103:
                case 104:
                    units.addElement(newObject);
                    break;
            }
        }
        //refresh buildings again:
        for (int idx = units.size() - 1; idx >= 0; idx--) {
            // Each own unit reveals a radius of 2 around itself.
            Unit unit = (Unit) units.elementAt(idx);
            map.markRadius(unit.x, unit.y, 2);
        }
        for (int idx = towers.size() - 1; idx >= 0; idx--) {
            Tower tower = (Tower) towers.elementAt(idx);
            // A tower's reveal radius is twice its width in half tiles. For example, a tower two
            // half-tiles wide reveals radius 4.
            map.markRadius(tower.x, tower.y, tower.width / Assets.halfTileHeight * 2);
            // Both own and enemy towers get this call, which resolveCombat and removeObject
            // reverse with true when a tower falls.
            map.setOccupied(tower, false);
        }
        for (int idx = enemyTowers.size() - 1; idx >= 0; idx--) {
            Tower tower = (Tower) enemyTowers.elementAt(idx);
            map.setOccupied(tower, false);
        }
        //refresh walls:
        updateWallShapes(towers);
        updateWallShapes(enemyTowers);
        // Cleared here after clearObjects set it, once the level is fully placed.
        map.setDirty(false);
        gameState = 2;
        levelComplete = false;
        missionShown = false;
        moveFlags = 0;
        //compute initial visibility!
        refreshAllVisibility();
        // The mission dialog waits until this message has faded, because updateFrame only opens it
        // while no message is visible.
        showMessage(spawnStrip.label, false);
    }

    /**
     * Moves the cursor one step for each set direction bit, clamps it to the map, updates
     * acceleration, and scrolls the view when the cursor nears an edge. Visibility is refreshed
     * only when the view really moved.
     */
    private void moveCursor() {
        boolean scrolled = false;
        // Fixed 30 px steps while the panel is open; otherwise 3 px plus the acceleration level.
        int moveSpeed = panelOpen ? 30 : 3 + speedLevel;
        int step = 0;
        //erase+set to prevent repaint for all crosshair!
        if (moveFlags != 0) {
            // Invalidates the old crosshair area before the move so no trail is left behind.
            map.invalidate(cursorX - cursorWidth / 2, cursorY
                    - cursorHeight / 2, cursorWidth, cursorHeight);
        }
        //left
        if ((moveFlags & 1) > 0) {
            if (cursorX > 0) {
                // The step shrinks so the cursor stops at 0. For example, cursorX 2 with speed 5
                // moves only 2.
                step = moveSpeed > cursorX ? cursorX : moveSpeed;
                distanceMoved += step;
                cursorX -= step;
            }
        }
        //right
        if ((moveFlags & 2) > 0) {
            // Right and down stop exactly at mapWidth and mapHeight, by the same shrinking rule.
            if (cursorX < map.mapWidth) {
                step = moveSpeed + cursorX > map.mapWidth
                        ? map.mapWidth - cursorX
                        : moveSpeed;
                distanceMoved += step;
                cursorX += step;
            }
        }
        //up
        if ((moveFlags & 4) > 0) {
            if (cursorY > 0) {
                step = moveSpeed > cursorY ? cursorY : moveSpeed;
                distanceMoved += step;
                cursorY -= step;
            }
        }
        //down
        if ((moveFlags & 8) > 0) {
            if (cursorY < map.mapHeight) {
                step = moveSpeed + cursorY > map.mapHeight
                        ? map.mapHeight - cursorY
                        : moveSpeed;
                distanceMoved += step;
                cursorY += step;
            }
        }

        // Once speedLevel reaches 15 it is no longer recomputed, which caps the acceleration.
        if (speedLevel < 15) {
            //make it speed up slowly!:
            speedLevel = distanceMoved / 25;
        }
        // Scrolling happens after the move, so the new cursor position decides the scroll.
        scrolled = autoScroll();
        if (scrolled) {
            refreshAllVisibility();
        }
    }

    /**
     * Snaps the selected kind 0 tower's held placement object to the grid cell containing the
     * cursor. Columns are halfTileHeight wide and rows halfBuildingHeight tall. For example, with
     * 8 px columns a cursorX of 21 gives x = 16. It does nothing while the tower is producing or
     * holds nothing.
     */
    private void snapCursorToTile() {
        if (selected == null || selected.kind != 0 || ((Tower) selected).producing
                || ((Tower) selected).heldUnit == null) {
            return;
        }
        // Integer division then multiplication rounds down to the cell's top-left corner.
        int newX = cursorX / Assets.halfTileHeight
                * Assets.halfTileHeight;
        int newY = cursorY / Assets.halfBuildingHeight
                * Assets.halfBuildingHeight;
        //clear old
        Sprite object = ((Tower) selected).heldUnit;
        // Invalidates the object's old area first; paint draws it at the new cell.
        map.invalidate(object.x, object.y, object.width, object.height);
        object.x = newX;
        object.y = newY;
    }

    /**
     * Requests a scroll whenever the cursor comes within 15 px of a view edge. It returns true if
     * any scrollTo call reported a change. For example, with the view at x 0, width 176 and
     * cursorX 170 (past 161), scrollX becomes 170 + 15 - 88 = 97.
     */
    private boolean autoScroll() {
        boolean scrolled = false;
        //check left/right:
        if (cursorX - map.scrollX < 15) {
            // Offset by half the view width, which centres the request so the cursor ends 15 px
            // inside the left edge.
            scrollX = cursorX - 15 + map.viewWidth / 2;
            scrolled |= map.scrollTo(scrollX, scrollY);
        }
        // The right edge uses the same 15 px margin, measured from viewWidth.
        if (cursorX - map.scrollX > map.viewWidth - 15) {
            scrollX = cursorX + 15 - map.viewWidth / 2;
            scrolled |= map.scrollTo(scrollX, scrollY);
        }
        //check top/bottom:
        if (cursorY - map.scrollY < 15) {
            // Vertical checks reuse the scrollX just computed, so a diagonal move is applied as
            // one combined request.
            scrollY = cursorY - 15 + map.viewHeight / 2;
            scrolled |= map.scrollTo(scrollX, scrollY);
        }
        if (cursorY - map.scrollY > map.viewHeight - 15) {
            scrollY = cursorY + 15 - map.viewHeight / 2;
            scrolled |= map.scrollTo(scrollX, scrollY);
        }
        // moveCursor refreshes visibility only when this is true.
        return scrolled;
    }

    /**
     * Box width is the text width plus 16 px padding. For prompts it is at least the combined
     * label width plus 5. For example, text 60 px and labels 80 px give 85 + 16 = 101.
     */
    private int calculateMessageBoxWidth(String message, boolean prompt) {
        int textWidth = font.stringWidth(message);
        if (prompt) {
            int promptWidth = font.stringWidth(texts[20] + texts[21]);
            // Keeps both prompt labels on one row under the message.
            if (textWidth < promptWidth + 5) {
                textWidth = promptWidth + 5;
            }
        }
        return textWidth + 16;
    }

    /**
     * Draws a centred red panel with shadowed white text. When pause is true it adds the two
     * prompt labels along the bottom. showMessage must use the same geometry for msgX and msgY.
     */
    public void drawMessage(Graphics g, String msg, boolean pause) {
        int w = calculateMessageBoxWidth(msg, pause);
        // Prompts are 15 px taller to fit the label row.
        int h = font.getHeight() + (pause ? 25 : 10);
        int x = (this.getWidth() - w) / 2;
        // Sits 8 px above the true centre.
        int y = (this.getHeight() - h) / 2 - 8;
        MessageBox.drawPanel(g, x, y, w, h, 0xCB0000);
        //draw text:
        g.setFont(font);
        // Black copy 1 px lower and to the right, then white on top, gives a drop shadow.
        g.setColor(0x0);
        g.drawString(msg, x + 10, y + 7, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(msg, x + 9, y + 6, Graphics.TOP | Graphics.LEFT);
        //draw prompt!
        if (pause) {
            // texts[21] sits at the left and texts[20] right-aligned, each shadowed the same way
            // in orange.
            g.setColor(0x0);
            g.drawString(texts[21], x + 7, y + h
                    - (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
            g.drawString(texts[20], x + w
                    - font.stringWidth(texts[20]) - 4, y
                    + h - (font.getHeight() + 3), Graphics.TOP
                    | Graphics.LEFT);
            g.setColor(0xFECB32);
            g.drawString(texts[21], x + 6, y + h
                    - (font.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
            g.drawString(texts[20], x + w
                    - font.stringWidth(texts[20]) - 5, y
                    + h - (font.getHeight() + 4), Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    /**
     * Clears the screen to black and draws the intro art. The top image is centred on the screen
     * without a menu, or drawn at y 2 above the menu, and the right-hand image is only drawn with
     * a menu open.
     */
    public void drawMenuBackdrop(Graphics g)  {
        //clear screen:
        g.setColor(0);
        // Clears the whole screen so no game pixels show around the images.
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        //load intro images:
        Assets.ensureIntroImages();
        //draw right image in the menu:
        if (menuOpen && Assets.introRightImage != null) {
            // Anchored to the top-right corner whatever the screen width.
            g.drawImage(Assets.introRightImage, this.getWidth() - Assets.introRightImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        if (!menuOpen) {
            g.drawImage(Assets.introTopImage, (this.getWidth() - Assets.introTopImage.getWidth()) / 2, (this.getHeight() - Assets.introTopImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(Assets.introTopImage, (this.getWidth() - Assets.introTopImage.getWidth()) / 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints one frame. Checks run in order: the hidden screen, the loading and intro screens, the
     * menu and dialogs, the level-loading text, then the world with its overlays, the panel or
     * hud, and a message on top. The world is only drawn in states 2 and 4 with no menu open.
     */
    public void paint(Graphics g) {
        //if hidden:
        if (hidden) {
            // While hidden, nothing else is drawn until run opens the menu and clears the flag.
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xFFFF00);
            g.drawString(texts[22], (this.getWidth() - font.stringWidth(texts[22])) / 2,
                    (this.getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // States 0 and 5 share the loading screen; only state 0 adds the progress bar.
        if (gameState == 0 || gameState == 5) {
            // The first loading frame creates the 18 px hud at the bottom and gives Assets the
            // remaining height as the viewport.
            if (hud == null) {
                hud = new ActionBar(this, 0, this.getHeight() - 18, this.getWidth(), 18);
                //set viewport size:
                Assets.setViewport(this.getWidth(), this.getHeight() - 18);
            }
            // The background is only repainted on request, but the progress bar below is drawn
            // every frame.
            if (needsRedraw) {
                g.setColor(backColor);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (backgroundImage != null)     {
                    g.drawImage(backgroundImage, (this.getWidth() - backgroundImage.getWidth()) / 2,
                            (this.getHeight() - backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } else if (Assets.loadedCount > 3) {
                    drawMenuBackdrop(g);
                }
                needsRedraw = false;
            }
            //draw progress-bar:
            if (gameState == 0) {
                // The bar spans the screen minus 5 px on each side.
                int width = this.getWidth() - 10;
                // Each of the 13 load steps adds width / 13 + 1 px. For example, width 166 gives
                // 13 px per step, 156 px after 12 steps.
                int progress = (width / 13 + 1) * Assets.loadedCount;
                // The rounding would overshoot at step 13 (169 px), so the final step fills
                // exactly the bar width.
                if (13 == Assets.loadedCount) {
                    progress = width;
                }
                g.setColor(0x980000);
                g.fillRect(6, this.getHeight() - 15, width, 2);
                g.setColor(0xFF0000);
                g.drawRect(5, this.getHeight() - 16, width, 3);
                g.fillRect(6, this.getHeight() - 15, progress, 2);
            }
            return;
        }
        // The menu and its backdrop are only repainted when needsRedraw is set, and a dialog hides
        // the menu list.
        if (menuOpen && needsRedraw) {
            needsRedraw = false;
            drawMenuBackdrop(g);
            if (dialog == null) {
                menu.paint(g);
            }
        }
        // An open dialog is painted every frame, and nothing else is drawn after it.
        if (dialog != null) {
            dialog.paint(g);
            if (menuOpen) {
                g.setFont(font);
                g.setColor(0xFE6500);
                g.drawString("OK", this.getWidth() - font.stringWidth("OK") - 2, this.getHeight() - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // A timed message over the menu, such as the saved-game notice.
        if (menuOpen && messageVisible &&
                messageText != "") {
            drawMessage(g, messageText, messageWaitsInput);
        }
        if (gameState == 1) {
            // A local medium font that hides the field, used only for the loading text.
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xFFFF00);
            g.drawString(texts[14],
                    (this.getWidth() - font.stringWidth(texts[14])) / 2,
                    (this.getHeight() - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT
            );
        }
        // States other than 2 and 4, or an open menu, end the frame here.
        if (gameState != 2 && gameState != 4 || menuOpen) {
            return;
        }
        //paint if map is smaller!
        if (map.mapWidth < this.getWidth() || map.mapHeight < this.getHeight()) {
            // Blacks out the areas right of and below a map smaller than the screen, down to the
            // hud's top.
            g.setColor(0);
            g.fillRect(map.mapWidth, 0, this.getWidth()
                    - map.mapWidth, hud.y);
            g.fillRect(0, map.mapHeight, this.getWidth(),
                    hud.y - map.mapHeight);
        }
        //draw map+units:
        map.draw(g, 0, 0);
        //draw pickups:
        for (int idx = pickups.size() - 1; idx >= 0; idx--) {
            // Draw order sets the layers: pickups, enemy towers, enemy units, shots, effects, own
            // towers, own units, then the selection on top.
            Tower pickup = (Tower) pickups.elementAt(idx);
            pickup.paint(g);
        }
        //draw turrets:
        for (int idx = enemyTowers.size() - 1; idx >= 0; idx--) {
            Tower turret = (Tower) enemyTowers.elementAt(idx);
            turret.paint(g);
        }
        //draw enemy units behind towers and own units:
        for (int idx = enemyUnits.size() - 1; idx >= 0; idx--) {
            ((Unit) enemyUnits.elementAt(idx)).draw(g);
        }
        //draw bullet/missile/effect:
        for (int idx = bullets.size() - 1; idx >= 0; idx--) {
            Mover shot = (Mover) bullets.elementAt(idx);
            shot.paint(g);
        }
        for (int idx = missiles.size() - 1; idx >= 0; idx--) {
            Mover shot = (Mover) missiles.elementAt(idx);
            shot.paint(g);
        }
        for (int idx = effects.size() - 1; idx >= 0; idx--) {
            SpriteAnimation effect = (SpriteAnimation) effects.elementAt(idx);
            effect.paint(g);
        }
        //draw towers:
        for (int idx = towers.size() - 1; idx >= 0; idx--) {
            // Own towers are painted after the effects, so they appear above the explosions.
            Tower tower = (Tower) towers.elementAt(idx);
            tower.paint(g);
        }
        //own units last:
        for (int idx = units.size() - 1; idx >= 0; idx--) {
            ((Unit) units.elementAt(idx)).draw(g);
        }
        //selected building+unit on top!
        if (selected != null) {
            // The selection is painted a second time so it is never covered.
            if (selected.kind < 100) {
                ((Tower) selected).paint(g);
            } else {
                ((Unit) selected).draw(g);
            }
        }
        //visible clip:
        g.setClip(0, 0, map.viewWidth, map.viewHeight);
        // The clip limits the overlay and crosshair to the map view, keeping them off the hud and
        // panel.
        map.drawOverlay(g);
        //draw crosshair, independent of map:
        if (cursorVisible) {
            // The crosshair is converted from map to screen coordinates and centred on the cursor.
            g.drawImage(Assets.crosshairImage, cursorX - map.scrollX
                    - cursorWidth / 2, cursorY - map.scrollY - cursorHeight / 2,
                    Graphics.TOP | Graphics.LEFT);
            //draw placment rect:
            if (selected != null && selected.kind == 0
                    && !((Tower) selected).producing
                    && ((Tower) selected).heldUnit != null) {
                Sprite object = ((Tower) selected).heldUnit;
                // The placement rectangle is white when map.canPlace allows the spot and red when
                // it does not.
                if (map.canPlace(object)) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0xFF0000);
                }
                g.drawRect(object.x - map.scrollX, object.y
                        - map.scrollY, object.width - 1, object.height - 1);
                // Hatches the rectangle with diagonal lines every 5 px. Each pass draws one line
                // from the bottom edge and one from the left edge.
                for (int gridLineX = 0; gridLineX < object.width / 5; gridLineX++) {
                    g.drawLine(gridLineX * 5 + object.x - map.scrollX,
                            object.height - 1 + object.y - map.scrollY,
                            object.width - 1 + object.x - map.scrollX, gridLineX
                            * 5 + object.y - map.scrollY);
                    g.drawLine(0 + object.x - map.scrollX, gridLineX * 5
                            + object.y - map.scrollY, gridLineX * 5 + object.x
                            - map.scrollX, object.y - map.scrollY);
                }
            }
        }

        // The panel replaces the hud while open; otherwise the hud is painted.
        if (panelOpen) {
            //draw panel:
            int x = 0;
            // The panel rises from the bottom to the mini-map height plus 15 px.
            int y = this.getHeight() - (map.panelHeight() + 15);
            g.setColor(0x980000);
            // The clip reaches below the map view, so the panel can cover the hud area.
            g.setClip(x, y, this.getWidth(), map.panelHeight() + 15);
            g.fillRect(x, y, this.getWidth(), map.panelHeight() + 15);
            //draw panel-border:
            g.setColor(0xff0000);
            g.drawLine(x + 6, y + 3, x + 6, this.getHeight() - 3);
            g.drawLine(this.getWidth() - 6, y + 3, this.getWidth() - 6, this.getHeight() - 3);
            //draw top:
            g.drawLine(x + 3, y + 6, this.getWidth() - 3, y + 6);
            //draw the small map:
            map.drawPanel(g, x + (this.getWidth() - map.panelWidth()) / 2, y + 10);
        } else {
            //show:
            hud.paint(g);
        }
        //finally, draw message if visible (on top):
        if (messageVisible) {
            // Drawn last so a message sits above both the world and the hud.
            drawMessage(g, messageText, messageWaitsInput);
        }
    }

    /**
     * Opens the paused main menu and closes any dialog. It does nothing when already in state 3,
     * so repeated calls from run while hidden are harmless.
     */
    public void openMainMenu() {
        if (gameState != 3) {
            // Paints once while hidden is still set, before the state changes.
            this.repaint();
            this.serviceRepaints();
            hidden = false;
            gameState = 3;
            //close open dialog:
            if (dialog != null) {
                dialog.release();
                dialog = null;
                System.gc();
            }
            // The backdrop needs the intro images, which were released when play started.
            Assets.ensureIntroImages();
            // true builds the paused variant of the menu, unlike the fresh menus built on start or
            // defeat.
            menu = new Menu(menuX, menuY, menuWidth, this.getHeight() - menuY - 2, true);//paused = true
            syncSettings(false);
            menuOpen = true;
            messageVisible = false;
            messageText = "";
        }
    }

    /**
     * Prepares map and route state for a new level. The first call creates the Loader; later calls
     * clear the old objects instead, since the Loader is reused. Both loadLevel and loadSaveGame
     * call it after their own clearObjects.
     */
    private void initMapView() {
        // The Loader is only created once.
        if (map != null) {
            clearObjects();
        } else {
            // Cell size 5 on screens taller than 80 px, otherwise 3. The view height leaves 18 px
            // for the hud.
            int cell = (this.getHeight() > 80) ? 5 : 3;
            map = new Loader(this, this.getWidth(), this.getHeight() - 18, cell, cell);
        }
        // Fresh route queues each time, replacing the ones clearObjects set to null.
        wandererRoutes = new Ticker(map);
        unitRoutes = new Ticker(map);
    }

    /**
     * Removes a destroyed object. Kinds below 100 are taken from towers only and get a 5 px margin.
     * Others are taken from units with an 8 px margin.
     */
    public void removeObject(Sprite victim) {
        // The selection is dropped before removal so nothing still refers to the removed object.
        if (victim == selected) {
            selected = null;
        }
        // Tower kinds are only removed from towers, so this path is meant for own objects.
        if (victim.kind < 100) {
            //invalidate now:
            towers.removeElement(victim);
            map.invalidate(victim.x, victim.y - 5, victim.width, victim.height);
            map.setOccupied(victim, true);
            //worker lost: game over
            if (victim.kind == 0) {
                // Losing the kind 0 tower schedules defeat, the same way resolveCombat does.
                pendingStateTime = System.currentTimeMillis();
                pendingState = 4; //lose
            }
        } else {
            units.removeElement(victim);
            map.invalidate(victim.x, victim.y - 8, victim.width, victim.height);
        }
        // Every removal explodes and empties the hud, even when the victim was not selected.
        spawnExplosion(victim);
        hud.setUnit(null);
    }

    /**
     * Frame loop. It waits while the canvas is off screen, opens the pause menu after a hide,
     * advances route searches during play, runs updateFrame and paints synchronously, then sleeps
     * for the rest of a 60 ms frame. It ends when stopGame sets state 100.
     */
    public void run() {
        while (gameState != 100) {
            // Polls every 100 ms while the canvas is not shown.
            while (!this.isShown()) {
                try {
                    thread.sleep(100);
                } catch (Exception error) { /*ignore*/ }
                // The whole view is invalidated once the canvas is shown again, so everything is
                // redrawn.
                if (this.isShown() && map != null) {
                    map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
                }
            }
            // hidden is only cleared by openMainMenu, which runs here once the canvas is back on
            // screen.
            if (hidden) {
                openMainMenu();
            }
            // The frame start time used for the sleep calculation below.
            long startTime = System.currentTimeMillis();
            //search waiting routes:
            if (gameState == 2) {    //gameplay
                if (wandererRoutes != null) {
                    // Route queues only advance during gameplay. The arguments differ: 2 for
                    // wanderers and 6 for units.
                    wandererRoutes.advance(2);
                }
                if (unitRoutes != null) {
                    // unitRoutes gets the larger argument.
                    unitRoutes.advance(6);
                }
            }

            //update position+AI of sprites:
            updateFrame(System.currentTimeMillis());

            //repaint screen:
            this.repaint();
            this.serviceRepaints();

            try {
                // Frame time spent on updates and painting.
                long elapsed = System.currentTimeMillis() - startTime;
                // If the frame took longer than 60 ms the argument is negative. Thread.sleep then
                // throws IllegalArgumentException, which is caught, and the next frame starts at
                // once.
                thread.sleep(60 - elapsed);    //60 ms per frame
            } catch (Exception e) {
            }
        }
    }

    /**
     * Serializes the game into record 1 of "SAVE" in the layout loadSaveGame reads. Multi-byte
     * values are written high byte first.
     */
    private void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int pos = 0;
        // The layout must match loadSaveGame field for field. Object order does not matter to the
        // loader, since it sorts objects by kind. Units are only saved while active.
        pos = map.writeHeader(stream, 0);
        stream.write(level);
        stream.write(stageNumber);
        stream.write(stagesInLevel);
        // ByteArrayOutputStream.write keeps only the low 8 bits. For example, 300 is written as 1
        // and 44.
        stream.write(cursorX / 256);
        stream.write(cursorX % 256);
        stream.write(cursorY / 256);
        stream.write(cursorY % 256);
        stream.write(scrollX / 256);
        stream.write(scrollX % 256);
        stream.write(scrollY / 256);
        stream.write(scrollY % 256);
        stream.write(money / 256);
        stream.write(money % 256);
        // Only the selection's position is stored. The loader finds the object again by that
        // point.
        stream.write(selected != null ? 1 : 0);
        if (selected != null) {
            //write selected object
            stream.write(selected.x / 256);
            stream.write(selected.x % 256);
            stream.write(selected.y / 256);
            stream.write(selected.y % 256);
        }
        for (int idx = 0; idx < pickups.size(); idx++) {
            // pos is threaded through each saveState call in turn.
            pos = ((Tower) pickups.elementAt(idx)).saveState(stream, pos);
        }
        for (int idx = 0; idx < enemyTowers.size(); idx++) {
            pos = ((Tower) enemyTowers.elementAt(idx)).saveState(stream, pos);
        }
        for (int idx = 0; idx < towers.size(); idx++) {
            Tower tower = (Tower) towers.elementAt(idx);
            // Inactive own towers are left out of the save.
            if (tower.active) {
                pos = tower.saveState(stream, pos);
            }
        }
        for (int idx = 0; idx < enemyUnits.size(); idx++) {
            pos = ((Unit) enemyUnits.elementAt(idx)).saveState(stream, pos);
        }
        for (int idx = 0; idx < units.size(); idx++) {
            pos = ((Unit) units.elementAt(idx)).saveState(stream, pos);
        }
        //store to rms:
        Assets.writeRecord("SAVE", 1, stream.toByteArray());
        // Closing a ByteArrayOutputStream has no effect, so any exception is ignored.
        try {
            stream.close();
        } catch (Exception error) { /*ignore*/ }
        stream = null;
        System.gc();
    }

    /**
     * Returns the first sprite in upperBand, then lowerBand, whose containsPoint accepts (x, y).
     * Each list is searched from the end, and either list may be null. For example,
     * handleSelectionAction passes enemyUnits first so units win over towers.
     */
    public Sprite findObjectAt(Vector upperBand, Vector lowerBand, int x, int y) {
        //check upper
        if (upperBand != null) {
            // Searching from the end gives later-added sprites priority when they overlap.
            for (int idx = upperBand.size() - 1; idx >= 0; idx--) {
                Sprite actor = (Sprite) upperBand.elementAt(idx);
                if (actor.containsPoint(x, y)) {
                    return actor;
                }
            }
        }
        //check lower:
        if (lowerBand != null) {
            // With a null lowerBand the else branch returns null; both paths give null when
            // nothing is hit.
            for (int idx = lowerBand.size() - 1; idx >= 0; idx--) {
                Sprite actor = (Sprite) lowerBand.elementAt(idx);
                if (actor.containsPoint(x, y)) {
                    return actor;
                }
            }
        } else {
            return null;
        }
        //nothing found = null
        return null;
    }

    /**
     * Changes the selection to the own unit or tower under the cursor. It returns true only when a
     * sprite's selected flag was toggled. Pointing at the current selection, or at nothing when
     * additive is false, returns false and leaves everything as it was; keyPressed then runs the
     * hud action instead.
     */
    private boolean toggleSelection(boolean additive) {
        boolean toggled = false;

        // Only own units and towers can be selected.
        Sprite hovered = findObjectAt(units, towers, cursorX, cursorY);

        // A second press on the same object keeps it selected, so the press can run an order.
        if (selected == hovered) // do not unselect if for example clicked twice 
        {
            return false; //when pushing action-button a second time!
        }
        // The old selection is released only when there is a new target or the mode is additive.
        if ((additive || hovered != null) && selected != null) {
            selected.setSelected(false);
            //repaint!
            if (messageVisible) {
                // If a message is open, the whole view is invalidated to erase it; otherwise only
                // the old selection's area, 9 px taller to cover the marker above it.
                messageVisible = false;
                messageWaitsInput = false;
                messageText = "";
                map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
            } else {
                // The extra 9 px above the sprite covers whatever is drawn over its top.
                map.invalidate(selected.x - 1, selected.y - 9, selected.width + 2, selected.height + 9);
            }
            // The old worker's placement rectangle must be erased as well.
            if (selected.kind == 0) {    //worker:
                //clear placement rect:
                Sprite object = ((Tower) selected).heldUnit;
                if (object != null) {
                    map.invalidate(object.x, object.y, object.width, object.height);
                }
            }
        }
        // Toggles the hovered sprite, so this path could also deselect it.
        if (hovered != null) {
            hovered.setSelected(!hovered.selected);
            toggled = true;
        } else if (!additive) {        //clicked on nothing!
            return false;
        }
        // selected and the hud follow the hovered sprite only if it ended up selected.
        selected = hovered != null && hovered.selected ? hovered : null;
        hud.setUnit(hovered != null && hovered.selected ? hovered : null);
        //select new object:
        if (hovered != null && hovered.selected && hovered.kind < 100) {
            ((Tower) hovered).createHeld(hud.currentAction(), cursorX, cursorY);
        }
        // True tells keyPressed to clear messages rather than issue an order.
        return toggled;
    }

    /**
     * Picks each wall's facing from the walls directly beside it on the grid. Columns are
     * halfTileHeight wide and rows are halfBuildingHeight tall. Diagonal walls do not count. The
     * parameter hides the towers field.
     */
    public void updateWallShapes(Vector towers) {
        Tower tower = null;
        //set facing (only walls):
        Vector walls = new Vector();
        // Only kind 6 towers are walls; the continue does not change the result.
        for (int idx = towers.size() - 1; idx >= 0; idx--) {
            tower = (Tower) towers.elementAt(idx);
            if (tower.kind == 6) {    //wall
                walls.addElement(tower);
                continue;
            }
        }
        // No walls means there is nothing to shape.
        if (walls.size() == 0) {
            return;
        }
        // Each wall is compared with every other wall, so the cost grows with the square of the
        // wall count.
        for (int idx = walls.size() - 1; idx >= 0; idx--) {
            Tower wall = (Tower) walls.elementAt(idx);
            int neighbours = 0;
            // Grid coordinates use the same cell size as snapCursorToTile.
            int wallX = wall.x / Assets.halfTileHeight;
            int wallY = wall.y / Assets.halfBuildingHeight;
            boolean right = false;
            boolean left = false;
            boolean down = false;
            boolean up = false;
            //check posisitions against each other wall:
            int neighbourY = -1;
            // Sets the four neighbour flags, skipping the wall compared with itself.
            for (int jdx = walls.size() - 1; jdx >= 0; jdx--) {
                if (idx == jdx) {
                    continue;
                }
                Tower other = (Tower) walls.elementAt(jdx);
                int otherX = other.x / Assets.halfTileHeight;
                int otherY = other.y / Assets.halfBuildingHeight;
                // Only same-row or same-column neighbours one cell away count. Diagonal cells set
                // nothing.
                if (wallY == otherY) {
                    if (wallX == otherX - 1) {
                        right = true;
                    }
                    if (wallX == otherX + 1) {
                        left = true;
                    }
                } else if (wallX == otherX) {
                    if (wallY == otherY - 1) {
                        down = true;
                    }
                    if (wallY == otherY + 1) {
                        up = true;
                    }
                }
                // The decision below runs after every comparison. Since the flags only accumulate,
                // the last run sees every neighbour.
                int oldFacing = wall.facing;
                //decide!
                if (right && left) {
                    // Facings: 0 both sides, 7 left only, 6 right only, 1 above and below, 8 below
                    // only, 9 above only, and 2 to 5 corners. For example, left plus down gives 3.
                    // With no neighbours the facing is unchanged.
                    wall.facing = 0;
                } else if (!down && !up && (right || left)) {
                    if (left) {
                        wall.facing = 7;
                    } else {
                        wall.facing = 6;
                    }
                } else if (down && up) {
                    wall.facing = 1;
                } else if (!right && !left && (down || up)) {
                    if (down) {
                        wall.facing = 8;
                    } else {
                        wall.facing = 9;
                    }
                } else if (right && down) {
                    wall.facing = 2;
                } else if (left && down) {
                    wall.facing = 3;
                } else if (up && right) {
                    wall.facing = 4;
                } else if (up && left) {
                    wall.facing = 5;
                }
                // Only walls whose facing actually changed are invalidated.
                if (oldFacing != wall.facing) {
                    map.invalidate(wall.x, wall.y, wall.width, wall.height);
                }
            }
        }
    }

    /**
     * Shows a message. A timed message (waitingForInput false) fades after 1700 ms in updateFrame.
     * A prompt stays until a key answers it and hides the hud meanwhile.
     */
    public void showMessage(String text, boolean waitingForInput) 	{
        messageText = text;
        // Prompts store 0 so they are never timed out.
        messageStart = waitingForInput ? 0 : System.currentTimeMillis();
        messageVisible = true;
        messageWaitsInput = waitingForInput;
        // The hud is hidden for prompts and marked dirty in both cases.
        hud.hidden = waitingForInput;
        hud.dirty = true;
        //pre-calculate prompt coordinates:
        if (waitingForInput) {
            // Repeats drawMessage's prompt geometry to find where texts[20] will sit.
            int w = calculateMessageBoxWidth(text, waitingForInput);
            int h = font.getHeight() + 25;
            int x = (this.getWidth() - w) / 2;
            int y = (this.getHeight() - h) / 2 - 8;
            // Same right-aligned position that drawMessage uses for the texts[20] shadow.
            msgX = x + w
                    - font.stringWidth(texts[20]) - 4;
            msgY = y + h
                    - (font.getHeight() + 3);
        }
    }

    /**
     * Entered from outside once. It shows the logo, starts the frame thread so the progress bar
     * paints while Assets.loadImages blocks, places the menu below the intro art, then moves to
     * state 5 to wait for a key.
     */
    public void startup()    {
        // State 0 selects the loading screen with its progress bar.
        gameState = 0;
        //load logo and start drawing
        try {
            // If the logo image is missing, the exception is caught and the screen stays blank
            // until intro art loads.
            backgroundImage = Image.createImage("/tadDeveloper.png");
            backColor = 0xFFFFFF;
            needsRedraw = true;
        } catch (Exception error) { /*leave null*/ }
        //start thread first!
        thread = new Thread(this);
        // The thread starts before loading so frames keep painting during it.
        thread.start();
        //start loading objects:
        Assets.loadImages();//loads menuimages
        // menuY needs introTopImage, which only exists once loadImages has returned.
        if (this.getHeight() > 128) {
            menuY = Assets.introTopImage.getHeight() + 10;
        } else {
            menuY = Assets.introTopImage.getHeight() + 4;
        }
        // State 5 waits for any key, which keyPressed turns into the main menu.
        gameState = 5;
        needsRedraw = true;
    }

    /**
     * Adds a held direction and restarts acceleration from speed 3.
     */
    private void addMoveFlag(int flag) {
        moveFlags |= flag;
        distanceMoved = 0;    //reset move
        speedLevel = 0;
    }

    /**
     * Sets state 100, which ends the run loop at its next check.
     */
    public void stopGame() {
        gameState = 100;
        // Dropping the reference does not stop the thread; the loop ends because of the state.
        thread = null;        //stop runloop
    }

    /**
     * Clears a direction bit only if it was set, so XOR can never turn a bit on. Acceleration
     * resets only when a bit really changed.
     */
    private void clearMoveFlag(int flag) {
        if ((moveFlags & flag) > 0) {
            // XOR clears the bit, which the check above guarantees is set.
            moveFlags ^= flag;    //clear flag
            distanceMoved = 0;    //reset move
            speedLevel = 0;
        }
    }

    /**
     * Advances one frame at time `now`. Steps run in order: a once-per-second Assets.stopVibration
     * call, dialog scrolling, the loading-screen image swap, message expiry, the delayed state
     * change, the stage change, the mission dialog, cursor movement, sprite updates, combat, shot
     * and effect updates, hud and dirty marking. Each early return freezes the steps after it.
     */
    private void updateFrame(long now) {
        // Runs at most once per 1000 ms, passing 100 or 0 depending on musicOn.
        if (now - lastSoundTick > 1000) {
            lastSoundTick = now;
            Assets.stopVibration(musicOn ? 100 : 0);
        }
        // An open dialog freezes the game. Only bits 4 and 8 scroll it.
        if (dialog != null) {
            if ((moveFlags & 4) > 0) {
                dialog.scrollUp();
                needsRedraw = true;
            }    //UP
            if ((moveFlags & 8) > 0) {
                dialog.scrollDown();
                needsRedraw = true;
            }    //DOWN
            return;
        }
        // Loading and intro states only swap the background image.
        if (gameState == 0 || gameState == 5) {  //still loading or waiting on the intro:
            // After more than five loaded assets the logo is replaced by the intro image on black.
            if (Assets.loadedCount > 5) //skip blank screens:
            {
                backgroundImage = Assets.introImage;
                backColor = 0;
                needsRedraw = true;
                if (backgroundImage == null) {
                    System.gc();
                }
            }
            return;
        }
        // Timed messages expire after 1700 ms. Prompts are exempt because they wait for a key.
        if (messageVisible && !messageWaitsInput &&
                now - messageStart > 1700) {
            messageVisible = false;
            messageText = "";
            if (menuOpen) {
                menu.dirty = true;
                needsRedraw = true;
            }
            if (gameState == 2) {
                map.invalidate(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
            }
        }
        //is Menu then skip all except Messagebox!!
        if (gameState == 1 || menuOpen) { //still loading/ other menu is open!
            // The menu and the loading state stop the rest of the frame, so the game does not
            // advance behind them.
            return;
        }
        //show pending message after x seconds (gameover!):
        if (pendingStateTime != 0 && now - pendingStateTime > 2000) {
            // After 2000 ms the pending state takes effect, unless the player has already returned
            // to the main menu.
            pendingStateTime = 0;
            // In state -1 the timer is cleared but the state is left alone.
            if (gameState != -1) {
                gameState = pendingState;
                pendingState = -1;
                //set message: GameOver
                if (gameState == 4) {
                    showMessage(texts[16], false);
                    messageStart *= 2; //stand a bit longer:
                }
            }
        }
        //goto next stage:
        if (pendingStateTime == 0 && levelComplete && !messageVisible) {
            // Moves to the next stage only after the completion message has faded and the timer is
            // cleared. After the last stage it goes to stage 1 of the next level.
            stageNumber++;
            // For example, with 3 stages, stage 3 completing leads to level + 1, stage 1.
            if (stageNumber > stagesInLevel) {
                stageNumber = 1;
                level++;
            }
            // No map resource for the new level ends the game: back to a fresh menu with a
            // completion dialog.
            if (!Assets.resourceExists("map_" + level + ".tae")) {
                gameState = -1;
                clearObjects();
                Assets.ensureIntroImages();
                menu = new Menu(menuX, menuY, menuWidth, this.getHeight() - menuY - 2, false);
                syncSettings(false);
                menuOpen = true;
                int mw = this.getWidth() - 20;
                int mh = this.getHeight() - 24;
                // The dialog text lists the four key sequences checkCheat accepts.
                dialog = new MessageBox(this, menu.labels[11], menu.labels[15] + "|1298* - unhide map|" + "1298# - next level|"
                        + "12986 - add 1000 moneys|" + "12989 - repair selected object|", 5, 24, mw, mh, -1, 16777215, 1);
                levelComplete = false;
            } else {
                // Otherwise the next stage loads, which resets levelComplete.
                loadLevel(level, stageNumber);
            }
            return;
        }
        // Only active gameplay with no menu continues past this point.
        if (gameState != 2 || menuOpen) {
            return;
        }
        // The mission dialog waits until the stage label message has gone.
        if (!messageVisible) {
            //show mission-text:
            if (!missionShown)     {
                int mw = this.getWidth() - 20;
                int mh = this.getHeight() - 30;
                // The dialog is at least 92 by 61 px and centred on screen.
                mw = mw < 92 ? 92 : mw;    //min-size:
                mh = mh < 61 ? 61 : mh;
                missionShown = true;
                // Opening this dialog freezes the game from the next frame until it is closed.
                dialog = new MessageBox(this, missionTitle, missionText, (this.getWidth() - mw) / 2, (this.getHeight() - mh) / 2, mw, mh, 0xEEBB22, 0xffffff, 0);
            }
        }
        // Cursor movement is limited to once per 10 ms.
        if (now - lastMoveTick > 10) {
            lastMoveTick = now;
            // Moves only while a direction is held.
            if (moveFlags != 0) {
                int oldX = cursorX;
                int oldY = cursorY;
                int cursorW = Assets.crosshairImage.getWidth();
                int cursorH = Assets.crosshairImage.getHeight();
                // After moving, the held placement object is snapped to the cursor's new cell.
                moveCursor();
                //size of the area covered by the cursor move:
                if (cursorX < oldX) {
                    cursorW = cursorW + (oldX - cursorX);
                } else if (cursorX > oldX) {
                    cursorW = cursorW + (cursorX - oldX);
                }
                if (cursorY < oldY) {
                    cursorH = cursorH + (oldY - cursorY);
                } else if (cursorY > oldY) {
                    cursorH = cursorH + (cursorY - oldY);
                }
                //cursor-placement rect - value changed:
                snapCursorToTile();
            }
        }
        //update units:
        for (int idx = units.size() - 1; idx >= 0; idx--) {
            ((Chaser) units.elementAt(idx)).tick(now);
        }
        // Enemy units update after own units, then enemy and own towers, all before combat.
        for (int idx = enemyUnits.size() - 1; idx >= 0; idx--) {
            ((Wanderer) enemyUnits.elementAt(idx)).tick(now);
        }
        for (int idx = enemyTowers.size() - 1; idx >= 0; idx--) {
            ((Tower) enemyTowers.elementAt(idx)).update(now);
        }
        for (int idx = towers.size() - 1; idx >= 0; idx--) {
            ((Tower) towers.elementAt(idx)).update(now);
        }
        // Combat tests shot positions from the previous tick, before the shots move this frame.
        resolveCombat();
        //update bullets:
        for (int idx = bullets.size() - 1; idx >= 0; idx--) {
            // Shots are walked from the end so removing one does not skip another.
            Mover shot = (Mover) bullets.elementAt(idx);
            shot.tick(now);
            // A spent shot is dropped, and a Unit shooter (kind 100 and above) is told to
            // beginPursuit.
            if (!shot.alive) {
                //remove
                bullets.removeElement(shot);
                //begin pursuit (if not dead)
                if (shot.shooter.kind >= 100) {
                    ((Unit) shot.shooter).beginPursuit();
                }
            }
        }
        //update missiles:
        for (int idx = missiles.size() - 1; idx >= 0; idx--) {
            Mover shot = (Mover) missiles.elementAt(idx);
            shot.tick(now);
            if (!shot.alive) {
                //remove
                missiles.removeElement(shot);
                //begin pursuit (if not dead)
                if (shot.shooter.kind >= 100) {
                    ((Unit) shot.shooter).beginPursuit();
                }
            }
        }
        //update effects:
        for (int idx = effects.size() - 1; idx >= 0; idx--) {
            // Effects are removed once their animation stops running.
            SpriteAnimation effect = (SpriteAnimation) effects.elementAt(idx);
            effect.update(now);
            // The area is invalidated before removal so the last frame of the effect is painted
            // over.
            if (!effect.isRunning()) {
                //invalidate before remove
                map.invalidate(effect.x, effect.y, effect.width,
                        effect.height);
                // Removal by identity, which is safe while walking from the end.
                effects.removeElement(effect);
            }
        }
        // Finally the hud ticks and every visible sprite in the view is marked dirty for the next
        // paint.
        hud.tick(now);
        //mark objects inside the view:
        markDirtyArea(map.scrollX, map.scrollY, map.viewWidth, map.viewHeight);
    }
}
