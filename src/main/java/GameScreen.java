/*
 * Runs one session of a side-scrolling level game drawn on a MIDP Graphics canvas. play goes
 * through the levels in order: startLevel loads each one from a level file and its music, then
 * updateWorld steps it once per frame until levelComplete or gameOver is set, and unloadLevel
 * frees it. Between steps the loops call waitFrame. paintScreen draws whichever layer the shared
 * flags select, and the key handlers flip those same flags to end captions, the title box and the
 * menu. Each frame, updateEnemies and updateTraps compare hero and entity positions, and the
 * camera follows the hero plus a scroll offset that the keys steer. Progress is kept in "game.cfg"
 * as a level index, a hero position and a hero state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
    /**
     * Drives paintLoading's bar in tenths. startLevel sets it to 0, 2, 6, 8 and finally 10.
     */
    private int loadProgress;
    /**
     * While true, paintScreen shows the loading bar in place of the level.
     */
    private boolean loading;
    /**
     * When set, play calls loadGame before the first level so the level index comes from the save.
     */
    public boolean continueEnabled;
    protected boolean gameOver;
    protected boolean levelComplete;
    protected boolean menuOpen;
    protected boolean helpOpen;
    /**
     * Set by showTitle and cleared by action 8 in handleKeyDown. While it is set, paintScreen
     * draws the title box over the game.
     */
    private boolean showingTitle;
    /**
     * Vertical scroll of the help text in pixels. It starts at 0, never goes above 0, and
     * handleKeyDown moves it 20 at a time.
     */
    private short helpOffset;
    /**
     * Level resource names indexed by levelIndex. levelMusic holds the matching track at the same
     * index.
     */
    private static final String[] levelFiles;
    private static final String[] levelMusic;
    protected LevelData levelData;
    protected PlayerSprite hero;
    /**
     * startLevel builds this from levelData.enemyData. Only the first enemyCount entries are read.
     */
    protected Enemy[] enemies;
    protected int enemyCount;
    /**
     * updateEnemies handles this index on a separate path from every other enemy. startLevel sets
     * it to -1, which matches no index.
     */
    protected int targetEnemy;
    protected Block[] blocks;
    protected TileTrap[] traps;
    protected int levelIndex;
    protected boolean soundEnabled;
    /**
     * Timer handles taken from SoundHelper.allocateTimer in load and returned in unloadAssets.
     * play restarts frameTimer at the top of every frame.
     */
    protected int frameTimer;
    protected int levelTimer;
    /**
     * The frame period handed to sleepRemaining. load sets it to 70.
     */
    private int frameDelay;
    /**
     * Set while action 1 is held and the hero is not in state 13. updateWorld then lowers scrollY
     * toward -80 in steps of 4, and raises it back to 0 once the flag is cleared.
     */
    private boolean scrollUp;
    /**
     * 0 eases scrollX back to 0, 1 pushes it toward 72 and 2 toward -72, four pixels per frame in
     * updateWorld.
     */
    private byte scrollDirection;
    private int scrollX;
    protected int scrollY;
    /**
     * The view's top-left corner in level coordinates. It is copied from levelData after every
     * scroll, and isInView tests against it.
     */
    public int cameraX;
    public int cameraY;
    protected boolean captionShown;
    /**
     * String id of the caption on screen. Action -7 advances it until it reaches firstCaption +
     * captionCount.
     */
    protected short captionIndex;
    private SpriteFrames captionScreen;
    private SpriteFrames backdrop;
    private SpriteFrames hudSprites;
    /**
     * False while a level starts. play sets it after the first full frame, and until then
     * handleKeyDown and handleKeyUp ignore game input.
     */
    private boolean frameReady;

    /**
     * Only records the two flags; load and startLevel create the resources later. The first
     * assignment to continueEnabled is replaced by the parameter two lines further down.
     */
    public GameScreen(boolean soundEnabled, boolean continueEnabled) {
        this.loadProgress = 0;
        this.loading = false;
        this.continueEnabled = false;
        this.helpOffset = 0;
        this.hero = null;
        this.soundEnabled = soundEnabled;
        this.continueEnabled = continueEnabled;
    }

    /**
     * Allocates the frame and level timers and loads the HUD sprites. A failure while loading
     * "interfaz.mbi" is swallowed and leaves hudSprites null. play calls this at the top of its
     * outer loop, before any level starts.
     */
    public final void load() {
        this.frameTimer = SoundHelper.allocateTimer();
        this.levelTimer = SoundHelper.allocateTimer();
        this.frameDelay = 70;

        try {
            this.hudSprites = new SpriteFrames("interfaz.mbi");
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Frees the enemy sprites, caption and backdrop graphics, blocks and traps, then stops the
     * sound. Each field is nulled after release, so a second call skips it. Whenever blocks or
     * traps are non-null, levelData must be non-null too, since the release loops take their
     * bounds from it.
     */
    protected final void clearLevel() {
        Enemy.releaseSprites();
        if (this.captionScreen != null) {
            this.captionScreen.release();
            this.captionScreen = null;
        }

        if (this.backdrop != null) {
            this.backdrop.release();
            this.backdrop = null;
        }

        if (this.blocks != null) {
            for (int index = 0; index < this.levelData.blockCount; ++index) {
                if (this.blocks[index] != null) {
                    this.blocks[index].release();
                }
            }

            this.blocks = null;
        }

        if (this.traps != null) {
            for (int index = 0; index < this.levelData.trapCount; ++index) {
                if (this.traps[index] != null) {
                    this.traps[index].releaseSprite();
                }
            }

            this.traps = null;
        }

        SoundHelper.stopSound();
    }

    protected final void unloadLevel() {
        // clearLevel must run before levelData is released, because its release loops take their
        // bounds from levelData.blockCount and levelData.trapCount.
        this.clearLevel();
        if (this.levelData != null) {
            this.levelData.release();
            this.levelData = null;
        }

        if (this.hero != null) {
            this.hero.releaseResources();
            this.hero = null;
        }

        // Asks for a collection once the level's objects are no longer referenced.
        System.gc();
        // The one-second pause happens between levels only; a game that is ending skips it.
        if (!this.gameOver) {
            SoundHelper.sleep(1000L);
        }

    }

    /**
     * Undoes load as well as the level: it frees the HUD sprites and returns both timers. By the
     * time these checks run, unloadLevel has already nulled backdrop and captionScreen.
     */
    protected final void unloadAssets() {
        this.unloadLevel();
        if (this.backdrop != null) {
            this.backdrop.release();
            this.backdrop = null;
        }

        if (this.captionScreen != null) {
            this.captionScreen.release();
            this.captionScreen = null;
        }

        if (this.hudSprites != null) {
            this.hudSprites.release();
            this.hudSprites = null;
        }

        SoundHelper.releaseTimer(this.frameTimer);
        SoundHelper.releaseTimer(this.levelTimer);
        System.gc();
    }

    /**
     * Resets every per-level flag and the camera, parses the level file for levelIndex, then
     * builds the hero, enemies, blocks and traps. Between stages it raises loadProgress and calls
     * waitFrame so the bar repaints. Passing false for showCaption lets loadGame restart a level
     * without replaying its captions. Music starts last, and loading is cleared only after that.
     */
    public final void startLevel(boolean showCaption) throws Exception {
        this.loadProgress = 0;
        this.gameOver = false;
        this.levelComplete = false;
        this.menuOpen = false;
        this.helpOpen = false;
        this.showingTitle = false;
        this.captionShown = false;
        this.cameraX = 0;
        this.cameraY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.scrollDirection = 0;
        this.scrollUp = false;
        DataInputStream stream = SoundHelper.openResource(levelFiles[this.levelIndex]);
        this.levelData = new LevelData(stream, levelFiles[this.levelIndex], Screen.width, Screen.height);
        // The stream is closed right after the constructor returns, so LevelData has to read
        // everything it needs while it is being built.
        stream.close();
        this.drawEnabled = true;
        if (showCaption) {
            this.showCaptions();
        }

        // loading is raised only after showCaptions returns. paintScreen tests loading before
        // captionShown, so raising it earlier would hide the captions behind the loading bar.
        this.loading = true;
        this.loadProgress = 2;
        this.waitFrame();
        if (this.levelIndex == 0) {
            this.backdrop = new SpriteFrames("f1.mbi");
        }

        this.hero = new PlayerSprite("nosfe", this);
        // The hero must exist before saveGame runs, because saveGame writes the hero's position.
        // Every save written here therefore records the start of a level.
        this.saveGame();
        this.enemyCount = this.levelData.enemyCount;
        this.targetEnemy = -1;
        this.loadProgress = 6;
        this.waitFrame();
        this.enemies = new Enemy[this.enemyCount];

        int index;
        for (index = 0; index < this.enemyCount; ++index) {
            this.enemies[index] = new Enemy(this, index, this.levelData.enemyData[index]);
        }

        this.loadProgress = 8;
        this.waitFrame();
        this.blocks = new Block[this.levelData.blockCount];

        for (index = 0; index < this.blocks.length; ++index) {
            this.blocks[index] = new Block(this, this.levelData.blockX[index], this.levelData.blockY[index], this.levelData.blockType[index], this.levelData.blockWidth[index], this.levelData.blockHeight[index], this.levelData.blockMinX[index], this.levelData.blockMaxX[index], this.levelData.blockActive[index]);
            // A block flagged active at load writes itself into levelData at once. This is the
            // same activate call that checkBlockCollisions makes when a hit leaves a block active.
            if (this.blocks[index].active) {
                this.blocks[index].activate(this.levelData);
            }
        }

        this.traps = new TileTrap[this.levelData.trapCount];

        for (index = 0; index < this.traps.length; ++index) {
            this.traps[index] = new TileTrap(this, this.levelData.trapX[index], this.levelData.trapY[index], this.levelData.trapRight[index], this.levelData.trapLeft[index], this.levelData.trapSprite[index]);
        }

        // Both timers start only after every entity has been built.
        SoundHelper.startTimer(this.frameTimer);
        SoundHelper.startTimer(this.levelTimer);
        // Running updateCamera once here sets cameraX and cameraY before the first frame is
        // painted and before isInView tests against them.
        this.updateCamera();
        System.gc();
        this.loadProgress = 10;
        this.waitFrame();
        // The menu's sound choice is applied before the level track is preloaded and started in a
        // loop.
        SoundHelper.setSoundEnabled(this.soundEnabled);
        SoundHelper.preloadSound(levelMusic[this.levelIndex]);
        SoundHelper.playSound(levelMusic[this.levelIndex], true);
        this.loading = false;
    }

    /**
     * Two nested loops. The inner one runs the levels in order: captions, the title box, then the
     * frame loop. The inner loop only ends with gameOver set, so the outer body, which reloads the
     * HUD and timers, runs once. Any exception leaves play silently.
     */
    public final void play() throws Exception {
        try {
            this.levelIndex = 0;
            // With continueEnabled true and no hero yet, loadGame takes its save-reading branch,
            // so only levelIndex is restored here.
            if (this.continueEnabled) {
                this.loadGame();
            }

            do {
                this.load();
                this.drawEnabled = true;

                do {
                    // An index of 5 or more sets gameOver instead of loading a level. After every
                    // unloadLevel the index goes up by one.
                    if (this.levelIndex < 5) {
                        this.frameReady = false;
                        this.startLevel(true);
                        this.showTitle();
                        this.levelComplete = false;

                        // Each frame restarts frameTimer, updates the world and waits for a frame.
                        // sleepRemaining then gets that timer and frameDelay, 70, to pace the
                        // loop.
                        do {
                            SoundHelper.startTimer(this.frameTimer);
                            this.updateWorld();
                            this.waitFrame();
                            SoundHelper.sleepRemaining(this.frameTimer, this.frameDelay);
                            // Set after the first complete frame, which unlocks the game keys in
                            // both key handlers.
                            this.frameReady = true;
                        } while (!this.levelComplete && !this.gameOver);
                    } else {
                        this.gameOver = true;
                    }

                    // Each way out of the frame loop, and the past-the-end case, unloads the level
                    // before levelIndex advances.
                    this.unloadLevel();
                    ++this.levelIndex;
                } while (!this.gameOver);

                this.drawEnabled = false;
                System.gc();
            } while (!this.gameOver);

        } catch (Exception e) {
        }
    }

    /**
     * Aims the view so the hero sits at the screen centre shifted by the scroll offsets, with y 42
     * pixels higher. levelData.scroll settles the final position, which is then read back.
     * Example: hero at (300, 200), centre (120, 160), scrollX 72 and scrollY 0 give the target
     * (108, -2).
     */
    public final void updateCamera() {
        int targetX = this.hero.posX - (Screen.centerX + this.scrollX);
        int targetY = this.hero.posY - 42 - (Screen.centerY + this.scrollY);
        this.levelData.scroll(targetX, targetY);
        this.cameraX = this.levelData.cameraX();
        this.cameraY = this.levelData.cameraY();
    }

    /**
     * True when the point lies inside the camera rectangle widened by half the given size plus one
     * on every side. A negative size narrows it. updateEnemies passes width -15, so marginX is
     * -15/2 + 1 = -6 and x must be more than 6 pixels inside both side edges.
     */
    private boolean isInView(int x, int y, int width, int height) {
        int marginX = width / 2 + 1;
        int marginY = height / 2 + 1;
        return x > this.cameraX - marginX && x < this.cameraX + Screen.width + marginX && y > this.cameraY - marginY && y < this.cameraY + Screen.height + marginY;
    }

    /**
     * True when x is within halfWidth of the hero and y lies strictly between posY - frameHeight +
     * heightMargin and posY. Example: posY 100, frameHeight 40 and margin 5 accept y from 66 to
     * 99.
     */
    private boolean isOnHero(int x, int y, int halfWidth, int heightMargin) {
        return Math.abs(this.hero.posX - x) <= halfWidth && y < this.hero.posY && y > this.hero.posY - this.hero.frameHeight + heightMargin;
    }

    /**
     * Paints horizontal bands of height / steps pixels, clipped vertically to the screen. Each
     * band steps every channel by an equal whole amount from the start color, and clampColor keeps
     * each result in range. The loop runs steps + 2 bands.
     */
    public static final void fillGradient(Graphics graphics, int x, int y, int width, int height, int steps, int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue) {
        if (y < 0) {
            y = 0;
        }

        if (height < 0) {
            height = 0;
        }

        if (y + height > Screen.height) {
            height = Screen.height - y;
        }

        int redOffset = 0;
        int greenOffset = 0;
        int blueOffset = 0;
        // Integer division truncates the per-band step. paintGame's red goes from 19 toward 62;
        // with Screen.height 320 there are 32 steps, so red moves 43/32 = 1 per band.
        int redStep = (endRed - startRed) / steps;
        int greenStep = (endGreen - startGreen) / steps;
        int blueStep = (endBlue - startBlue) / steps;
        int bandOffset = 0;
        int bandHeight = height / steps;

        for (int band = 0; band <= steps + 1; ++band) {
            graphics.setColor(clampColor(startRed, redOffset), clampColor(startGreen, greenOffset), clampColor(startBlue, blueOffset));
            graphics.fillRect(x, y + bandOffset, width, bandHeight);
            bandOffset += bandHeight;
            redOffset += redStep;
            greenOffset += greenStep;
            blueOffset += blueStep;
        }

    }

    /**
     * Returns base + offset limited to 0..255. For example, (240, 30) gives 255 and (10, -20)
     * gives 0.
     */
    public static final int clampColor(int base, int offset) {
        int result;
        if (base + offset > 255) {
            result = 255;
        } else if (base + offset < 0) {
            result = 0;
        } else {
            result = base + offset;
        }

        return result;
    }

    /**
     * Puts every enemy that is not in state 9 back to state 0 with actionFlag and maxSpeed
     * cleared, and also returns kind-0 enemies' shooters to state 0. Enemies in state 9 are left
     * as they are.
     */
    public final void resetEnemies() {
        for (int index = 0; index < this.enemyCount; ++index) {
            if (this.enemies[index].state != 9) {
                this.enemies[index].state = 0;
                this.enemies[index].actionFlag = 0;
                this.enemies[index].maxSpeed = 0;
                if (this.enemies[index].kind == 0) {
                    this.enemies[index].shooter.state = 0;
                }
            }
        }

    }

    /**
     * Works out hero–enemy contact after each enemy's own update. An enemy in view and within 17
     * pixels of the hero vertically wakes when the hero is on the side it moves toward. A kind-1
     * enemy that is already awake hurts an approaching hero. An awake enemy turns round unless it
     * is in state 3, 5, 7 or 9. Enemies out of view run checkDistance instead. Shooter hits and
     * line-of-sight hits follow, then traps and the level's end test.
     */
    public final void updateEnemies() {
        for (int index = 0; index < this.enemyCount; ++index) {
            if (index != this.targetEnemy) {
                if (this.isInView(this.enemies[index].posX, this.enemies[index].posY, -15, 3) && Math.abs(this.hero.posY - this.enemies[index].posY) < 17) {
                    // Facing test: movingLeft with the hero at or left of the enemy, or
                    // movingRight with the hero at or right of it.
                    if (this.enemies[index].movingLeft && this.hero.posX <= this.enemies[index].posX || this.enemies[index].movingRight && this.hero.posX >= this.enemies[index].posX) {
                        if (this.enemies[index].actionFlag != 1) {
                            this.enemies[index].actionFlag = 1;
                            this.enemies[index].wakeUp();
                        } else if (this.enemies[index].kind == 1 && Math.abs(this.hero.posX - this.enemies[index].posX) < 60 && (this.hero.posX < this.enemies[index].posX && this.hero.velX > 0 || this.hero.posX > this.enemies[index].posX && this.hero.velX < 0)) {
                            this.hero.takeDamage(this.enemies[index].movingLeft);
                        }
                    } else if (this.enemies[index].actionFlag == 1 && this.enemies[index].state != 3 && this.enemies[index].state != 5 && this.enemies[index].state != 7 && this.enemies[index].state != 9) {
                        this.enemies[index].toggleFacing();
                    }
                } else {
                    this.enemies[index].checkDistance();
                }
            } else if (this.enemies[index].state != 7 && this.enemies[index].state != 9) {
                if (this.enemies[index].kind == 0 && this.enemies[index].state != 6) {
                    this.enemies[index].state = 6;
                }

                if (this.hero.frameIndex == 10 || this.hero.frameIndex == 110) {
                    this.enemies[index].triggerAttack();
                    this.hero.health += 5;
                    // paintGame draws timeLeft as an arc sweep in degrees, so the cap of 360 is a
                    // full circle.
                    this.hero.timeLeft += 36;
                    if (this.hero.health > 20) {
                        this.hero.health = 20;
                    }

                    if (this.hero.timeLeft > 360) {
                        this.hero.timeLeft = 360;
                    }
                }
            }

            // A kind-0 shooter in state 1 whose point falls on the hero's body, using halfHeight
            // as the top margin, jumps away and damages the hero.
            if (this.enemies[index].kind == 0) {
                if (this.enemies[index].shooter.state == 1 && this.isOnHero(this.enemies[index].shooter.x, this.enemies[index].shooter.y, this.enemies[index].shooter.halfWidth, this.enemies[index].shooter.halfHeight)) {
                    this.enemies[index].shooter.startJump();
                    this.hero.takeDamage(this.enemies[index].movingLeft);
                }
            } else if (this.enemies[index].kind >= 2) {
                byte clearPath;
                int column;
                int tile;
                // The hero is only hit when every tile between enemy and hero is empty
                if (this.hero.state != 21 && this.hero.state != 20 && this.enemies[index].frameIndex == 105 && this.enemies[index].posX > this.hero.posX && this.enemies[index].posY - 27 < this.hero.posY && this.enemies[index].posY > this.hero.posY - 12) {
                    clearPath = 1;

                    // Scans whole 18-pixel columns one row above the hero's feet. Example: hero x
                    // 40 and enemy x 130 test columns 2 to 6, at x 36 to 108.
                    for (column = this.hero.posX / 18; column < this.enemies[index].posX / 18; ++column) {
                        tile = this.levelData.tileAt(column * 18, this.hero.posY - 18);
                        if (tile != -2) {
                            clearPath = 0;
                            break;
                        }
                    }

                    if (clearPath != 0) {
                        this.hero.takeDamage(this.enemies[index].movingLeft);
                    }
                } else if (this.hero.state != 21 && this.hero.state != 20 && this.enemies[index].frameIndex == 5 && this.enemies[index].posX < this.hero.posX && this.enemies[index].posY - 27 < this.hero.posY && this.enemies[index].posY > this.hero.posY - 12) {
                    clearPath = 1;

                    for (column = this.enemies[index].posX / 18; column < this.hero.posX / 18; ++column) {
                        tile = this.levelData.tileAt(column * 18, this.hero.posY - 18);
                        if (tile != -2) {
                            clearPath = 0;
                            break;
                        }
                    }

                    if (clearPath != 0) {
                        this.hero.takeDamage(this.enemies[index].movingLeft);
                    }
                }
            }
        }

        this.updateTraps();
        // Levels 0 and 2 end once the last enemy reaches state 9, and level 1 once the hero is
        // above y 144 and left of x 180. In level 3, passing x 540 above y 144 ends the game
        // through the closing captions.
        switch(this.levelIndex) {
        case 0:
            // This needs enemyCount of at least 1 in levels 0 and 2.
            if (this.enemies[this.enemyCount - 1].state == 9) {
                this.levelComplete = true;
            }
            break;
        case 1:
            if (this.hero.posX < 180 && this.hero.posY < 144) {
                this.levelComplete = true;
            }
            break;
        case 2:
            if (this.enemies[this.enemyCount - 1].state == 9) {
                this.levelComplete = true;
            }
            break;
        case 3:
            if (this.hero.posX > 540 && this.hero.posY < 144) {
                // Clearing frameReady locks the game keys while the closing captions run. The
                // caption keys are handled outside that check, so they still work.
                this.frameReady = false;
                this.gameOver = true;
                this.showCaptions();
            }
        }

    }

    /**
     * Checks every block whose box, x ± 6 by y to y + 12, contains the hero's position; for a
     * block at (90, 50) that means hero x 84..96 and y 50..62. hit is called, then the block
     * writes itself into levelData or clears itself depending on active after the hit.
     */
    public final void checkBlockCollisions(int x, int y) {
        if (!this.levelComplete && !this.gameOver && this.blocks != null) {
            for (int index = 0; index < this.blocks.length; ++index) {
                if (this.hero.posX <= this.blocks[index].x + 6 && this.hero.posX >= this.blocks[index].x - 6 && this.hero.posY >= this.blocks[index].y && this.hero.posY <= this.blocks[index].y + 12) {
                    this.blocks[index].hit();
                    if (!this.blocks[index].active) {
                        this.blocks[index].deactivate(this.levelData);
                    } else {
                        this.blocks[index].activate(this.levelData);
                    }
                }
            }

        }
    }

    /**
     * Handles each trap whose advance returns false and that the hero touches while in state 1 or
     * 22. Touching means within 19 pixels horizontally and from y to y + 15 vertically. A push
     * launches the trap by an offset taken from the hero's motion; otherwise the trap is placed as
     * a tile.
     */
    public final void updateTraps() {
        if (!this.levelComplete && !this.gameOver && this.traps != null) {
            for (int index = 0; index < this.traps.length; ++index) {
                if (!this.traps[index].advance() && this.hero.posX >= this.traps[index].x - 19 && this.hero.posX <= this.traps[index].x + 19 && this.hero.posY >= this.traps[index].y && this.hero.posY <= this.traps[index].y + 15 && (this.hero.state == 1 || this.hero.state == 22)) {
                    int offset;
                    // Pushing from either side moves the hero 5 pixels away and sets state 22. Any
                    // other contact only sets stalled, which ends in placeTile.
                    if (this.hero.posX <= this.traps[index].x && this.traps[index].isBeyondLeft() && this.hero.rightHeld) {
                        this.hero.state = 22;
                        this.traps[index].pushedRight = true;
                        this.traps[index].pushedLeft = false;
                        this.traps[index].stalled = false;
                        this.hero.posX += 5;
                    } else if (this.hero.posX >= this.traps[index].x && this.traps[index].isBeyondRight() && this.hero.leftHeld) {
                        this.hero.state = 22;
                        this.traps[index].pushedRight = false;
                        this.traps[index].pushedLeft = true;
                        this.traps[index].stalled = false;
                        this.hero.posX -= 5;
                    } else {
                        this.traps[index].stalled = true;
                    }

                    // A push this frame leaves stalled false and reaches the launch path. When
                    // neither push branch ran, stalled is true, so placeTile runs whether or not a
                    // direction remains from an earlier frame.
                    if (this.traps[index].pushedRight || this.traps[index].pushedLeft) {
                        if (this.traps[index].stalled) {
                            this.traps[index].placeTile();
                            continue;
                        }

                        // The offset is half of velX, truncated toward zero: 6 gives 3 and -3
                        // gives -1. A standing hero gives -1 or 1 from whichever direction key is
                        // held, or 0 with neither.
                        offset = 0;
                        if (this.hero.velX == 0) {
                            if (this.hero.leftHeld) {
                                offset = -1;
                            } else if (this.hero.rightHeld) {
                                offset = 1;
                            }
                        } else {
                            offset = this.hero.velX / 2;
                        }

                        this.traps[index].launch(offset);
                        this.traps[index].x += offset;
                        if (this.hero.state != 22) {
                            this.hero.velX = offset;
                            this.traps[index].x = this.hero.posX + 12;
                        }

                        this.hero.state = 22;
                    } else {
                        this.traps[index].placeTile();
                    }
                }
            }

        }
    }

    /**
     * Has two roles. With continue off and no hero, or with a hero in state 21 and no lives left,
     * it restarts the current level without captions. Otherwise it reads "game.cfg": the level
     * index, plus the hero's position and state when a hero exists. Any read error sets levelIndex
     * to 0.
     */
    public final void loadGame() {
        try {
            if (!this.continueEnabled && this.hero == null || this.hero != null && this.hero.state == 21 && this.hero.lives == 0) {
                this.unloadLevel();
                this.startLevel(false);
            } else {
                SaveData save = new SaveData("game.cfg");
                save.open();
                DataInputStream input = save.reader();
                // Fields are read in the order saveGame writes them: three shorts for level, x and
                // y, then one state byte.
                this.levelIndex = input.readShort();
                if (this.hero != null) {
                    this.hero.posX = input.readShort();
                    this.hero.posY = input.readShort();
                    this.hero.state = input.readByte();
                }

                save.close();
            }
        } catch (Exception e) {
            this.levelIndex = 0;
        }

    }

    /**
     * Writes the level index, the hero's position and its state, and swallows every error. States
     * 21 and 11 are stored as 0, so a save written here never resumes in either of them.
     */
    public final void saveGame() {
        try {
            SaveData save = new SaveData("game.cfg");
            save.open();
            DataOutputStream output = save.writer();
            output.writeShort(this.levelIndex);
            // writeShort keeps only the low 16 bits, so a position beyond -32768..32767 reads back
            // wrapped.
            output.writeShort(this.hero.posX);
            output.writeShort(this.hero.posY);
            if (this.hero.state != 21 && this.hero.state != 11) {
                output.writeByte(this.hero.state);
            } else {
                output.writeByte(0);
            }

            save.close();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Loads the caption background, then repeats waitFrame while paintScreen shows paintCaption.
     * Action -7 steps captionIndex forward and -6 jumps it to the end. Example: firstCaption 21
     * with count 3 shows ids 21, 22 and 23, then stops at 24. The background is released
     * afterwards.
     */
    public final void showCaptions() {
        try {
            this.captionScreen = new SpriteFrames("caption");
        } catch (Exception e) {
            ;
        }

        // The closing captions replace the level's own range. They are shown only when gameOver
        // is already set.
        if (this.gameOver) {
            // The closing range is ids 33 and 34, so the loop stops when captionIndex reaches 35.
            this.levelData.firstCaption = this.captionIndex = 33;
            this.levelData.captionCount = 2;
        } else {
            this.captionIndex = this.levelData.firstCaption;
        }

        this.captionShown = true;

        do {
            this.waitFrame();
            // The test is exact equality; action -6 sets captionIndex to exactly this end value.
            if (this.captionIndex == this.levelData.firstCaption + this.levelData.captionCount) {
                this.captionShown = false;
            }
        } while (this.captionShown);

        if (this.captionScreen != null) {
            this.captionScreen.release();
            this.captionScreen = null;
        }

    }

    /**
     * Repeats waitFrame until action 8 in handleKeyDown clears showingTitle.
     */
    public final void showTitle() {
        this.showingTitle = true;

        do {
            this.waitFrame();
        } while (this.showingTitle);

    }

    /**
     * Does nothing while the menu is open, which freezes the world. Otherwise enemies update, the
     * hero ticks and contacts are resolved. Then each scroll offset eases 4 pixels per frame
     * toward its target before the camera follows: scrollX goes from 0 to 72 in 18 frames.
     */
    public final void updateWorld() {
        if (!this.menuOpen) {
            for (int index = 0; index < this.enemyCount; ++index) {
                this.enemies[index].updateEnemy();
            }

            this.hero.tick();
            this.updateEnemies();
            if (this.scrollUp && this.scrollY > -80) {
                this.scrollY -= 4;
            } else if (!this.scrollUp && this.scrollY < 0) {
                this.scrollY += 4;
            }

            // scrollX and scrollY start at 0 and only move in steps of 4 between limits that are
            // multiples of 4, so easing back always lands on exactly 0.
            if (this.scrollDirection == 0) {
                if (this.scrollX < 0) {
                    this.scrollX += 4;
                } else if (this.scrollX > 0) {
                    this.scrollX -= 4;
                }
            } else if (this.scrollDirection == 1 && this.scrollX < 72) {
                this.scrollX += 4;
            } else if (this.scrollDirection == 2 && this.scrollX > -72) {
                this.scrollX -= 4;
            }

            this.updateCamera();
        }
    }

    /**
     * Fills the screen in the current color, draws frame 0 of the caption background, then centres
     * the caption text slightly above the middle, wrapped to the screen width minus 18.
     */
    public final void paintCaption(Graphics graphics) {
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        this.captionScreen.drawFrame(graphics, 0, 0, 0, 0, 0);
        graphics.setColor(0);
        BitmapFont.drawText(graphics, Screen.centerX, Screen.height / 2 - 3, Graphics.HCENTER | Graphics.VCENTER, BitmapFont.wrapText(BitmapFont.getString(this.captionIndex), Screen.width - 18));
    }

    /**
     * Draws a grey rounded box with a white outline and 10-pixel side margins, then the level
     * title wrapped to the width minus 30. Height 320 gives top 9 and box height 278.
     */
    public final void paintTitle(Graphics graphics) {
        int top = Screen.height * 3 / 100;
        int boxHeight = Screen.height * 87 / 100;
        // The shift binds looser than the addition, so this is (top + boxHeight) / 2: 143 for
        // height 320.
        int textY = top + boxHeight >> 1;
        graphics.setColor(64, 64, 64);
        graphics.fillRoundRect(10, top, Screen.width - 20, boxHeight, 10, 10);
        graphics.setColor(255, 255, 255);
        graphics.drawRoundRect(10, top, Screen.width - 20, boxHeight, 10, 10);
        graphics.setColor(0);
        BitmapFont.drawText(graphics, Screen.centerX, textY, Graphics.HCENTER | Graphics.VCENTER, BitmapFont.wrapText(BitmapFont.getString(this.levelData.titleId), Screen.width - 30));
    }

    /**
     * Clears to black, draws text id 20 above a frame inset 20 pixels from each side, and fills
     * the inner bar in proportion to loadProgress out of 10. On a 240-wide screen the full bar is
     * 192 pixels, and progress 6 fills 115.
     */
    public final void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        BitmapFont.drawTextById(graphics, Screen.centerX, Screen.centerY - 26, Graphics.HCENTER | Graphics.VCENTER, 20);
        graphics.setColor(13740884);
        graphics.fillRect(20, Screen.centerY - 16, Screen.width - 40, 2);
        graphics.fillRect(20, Screen.centerY - 4 - 1, Screen.width - 40, 2);
        graphics.fillRect(20, Screen.centerY - 16, 2, 11);
        graphics.fillRect(Screen.width - 20 - 2, Screen.centerY - 16, 2, 11);
        graphics.fillRect(24, Screen.centerY - 12, (Screen.width - 8 - 40) * this.loadProgress / 10, 5);
    }

    /**
     * Draws back to front: the level-0 sky and backdrop, the level tiles, enemies, blocks, traps,
     * the hero, then the HUD.
     */
    public final void paintGame(Graphics graphics) {
        // backdrop is loaded only for level 0, and only level 0 draws the gradient sky.
        if (this.levelIndex == 0) {
            fillGradient(graphics, 0, 0, Screen.width, Screen.height, Screen.height / 10, 19, 49, 80, 62, 96, 113);
            this.backdrop.drawFrame(graphics, 0, 0, Graphics.TOP | Graphics.VCENTER, 0, 0);
        }

        this.levelData.draw(graphics);

        int index;
        for (index = 0; index < this.enemyCount; ++index) {
            // frameHeight << 2 makes marginY 2 × frameHeight + 1, so an enemy is still drawn while
            // far above or below the view.
            if (this.isInView(this.enemies[index].posX, this.enemies[index].posY, this.enemies[index].frameWidth, this.enemies[index].frameHeight << 2)) {
                this.enemies[index].drawEnemy(graphics);
            } else if (this.enemies[index].kind == 0 && this.enemies[index].shooter.state != 0) {
                this.enemies[index].drawEnemy(graphics);
            }
        }

        for (index = 0; index < this.blocks.length; ++index) {
            this.blocks[index].draw(graphics);
        }

        for (index = 0; index < this.traps.length; ++index) {
            this.traps[index].draw(graphics);
        }

        this.hero.drawFrame(graphics);
        graphics.setColor(2236962);
        // The dark disc sits behind HUD frame 3, centred on frame 0. The colored arc over it
        // sweeps hero.timeLeft degrees from 0.
        graphics.fillArc(this.hudSprites.getFrameWidth(0) / 2 - this.hudSprites.getFrameWidth(3) / 2 - 4, this.hudSprites.getFrameHeight(0) / 2 - this.hudSprites.getFrameHeight(3) / 2 - 6, this.hudSprites.getFrameWidth(3) + 8, this.hudSprites.getFrameHeight(3) + 7, 0, 360);
        graphics.setColor(7141886);
        graphics.fillArc(this.hudSprites.getFrameWidth(0) / 2 - this.hudSprites.getFrameWidth(3) / 2 - 4, this.hudSprites.getFrameHeight(0) / 2 - this.hudSprites.getFrameHeight(3) / 2 - 6, this.hudSprites.getFrameWidth(3) + 7, this.hudSprites.getFrameHeight(3) + 7, 0, this.hero.timeLeft);
        this.hudSprites.drawFrame(graphics, 0, 0, 0, 0, 0);
        // Shifts frame 1 left by the share of health missing out of 20. With a 100-pixel frame and
        // health 15, x is -25.
        this.hudSprites.drawFrame(graphics, 1, -(20 - this.hero.health) * this.hudSprites.getFrameWidth(1) / 20, 0, 0, 0);

        // Draws one frame-2 icon per life, stepping leftward from 12 pixels inside frame 0's right
        // edge.
        for (index = 0; index < this.hero.lives; ++index) {
            this.hudSprites.drawFrame(graphics, 2, this.hudSprites.getFrameWidth(0) - 12 - index * this.hudSprites.getFrameWidth(2), 0, 0, 0);
        }

        graphics.setColor(-1);
        // The HUD frame shown is 3 + comboIndex.
        this.hudSprites.drawFrame(graphics, 3 + this.hero.comboIndex, this.hudSprites.getFrameWidth(0) / 2, this.hudSprites.getFrameHeight(0) / 2 - 3, Graphics.HCENTER | Graphics.VCENTER, 0);
        BitmapFont.drawText(graphics, Screen.width - 1, Screen.height - 4, Graphics.BOTTOM | Graphics.RIGHT, "MENU");
    }

    /**
     * Hatches the whole screen with black diagonals, blacks out the lower half, and draws a white
     * double border. The three menu lines follow: id 35, then 36 or 37 depending on soundEnabled,
     * then 38.
     */
    public final void paintMenu(Graphics graphics) {
        graphics.setColor(0);

        // Diagonal hatching over the whole screen
        int lineEnd;
        // The first loop draws lines from the left edge to the top edge. The second keeps
        // advancing lineEnd, so its bottom-to-top lines stay parallel to the first set.
        for (lineEnd = 0; lineEnd <= Screen.height; lineEnd += 2) {
            graphics.drawLine(0, lineEnd, lineEnd, 0);
        }

        for (int lineStart = lineEnd - Screen.height; lineStart <= Screen.width; lineStart += 2) {
            graphics.drawLine(lineStart, Screen.height, lineEnd, 0);
            lineEnd += 2;
        }

        graphics.fillRect(0, Screen.height / 2, Screen.width, Screen.height);
        graphics.setColor(-1);
        graphics.fillRect(0, Screen.height / 2, Screen.width, 2);
        graphics.fillRect(0, Screen.height / 2, 2, Screen.height / 2);
        graphics.fillRect(Screen.width - 2, Screen.height / 2, 2, Screen.height / 2);
        graphics.fillRect(4, Screen.height / 2 + 4, Screen.width - 8, 1);
        graphics.fillRect(4, Screen.height / 2 + 4, 1, Screen.height / 2);
        graphics.fillRect(Screen.width - 5, Screen.height / 2 + 4, 1, Screen.height / 2);
        BitmapFont.drawTextById(graphics, 12, Screen.height / 2 + 6, 0, 35);
        if (this.soundEnabled) {
            BitmapFont.drawTextById(graphics, 12, Screen.height / 2 + 8 + 1 * BitmapFont.getLineHeight(), 0, 36);
        } else {
            BitmapFont.drawTextById(graphics, 12, Screen.height / 2 + 8 + 1 * BitmapFont.getLineHeight(), 0, 37);
        }

        BitmapFont.drawTextById(graphics, 12, Screen.height / 2 + 8 + 2 * BitmapFont.getLineHeight(), 0, 38);
    }

    /**
     * Draws strings 7 to 17, each wrapped, 10 pixels per line and shifted by helpOffset. Extra
     * wrapped lines reported in linesDrawn push the next string down. String 18 follows at
     * measureText of string 7 times the row count.
     */
    public final void paintHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        int row = 0;

        for (int textId = 7; textId < 18; ++textId) {
            BitmapFont.drawText(graphics, 5, 10 * (row + 1) + this.helpOffset, 0, BitmapFont.wrapText(BitmapFont.getString(textId), Screen.width - 10));
            if (BitmapFont.linesDrawn > 1) {
                row += BitmapFont.linesDrawn - 1;
            }

            ++row;
        }

        BitmapFont.drawText(graphics, 5, BitmapFont.measureText(BitmapFont.getString(7)) * row + this.helpOffset, 0, BitmapFont.wrapText(BitmapFont.getString(18), Screen.width - 10));
    }

    /**
     * Priority order: help, menu, loading, caption, title over game, then game. Any exception
     * ends this frame's drawing.
     */
    public final void paintScreen(Graphics graphics, boolean forced) {
        try {
            if (this.helpOpen) {
                this.paintHelp(graphics);
            } else if (this.menuOpen) {
                this.paintMenu(graphics);
            } else if (this.loading) {
                this.paintLoading(graphics);
            } else if (this.captionShown) {
                this.paintCaption(graphics);
            } else if (this.showingTitle) {
                this.paintGame(graphics);
                this.paintTitle(graphics);
            } else {
                this.paintGame(graphics);
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Game-layer keys are taken only once frameReady is true, with help first, then the menu, then
     * play. The caption and title keys after that block run in every case.
     */
    protected final void handleKeyDown(int keyCode, int action) {
        if (this.frameReady) {
            if (this.helpOpen) {
                switch(action) {
                case 0:
                    if (this.helpOffset < 0) {
                        this.helpOffset += 20;
                    }
                    break;
                case 1:
                    // Scrolling down stops once helpOffset passes minus the measured size of
                    // string 18 plus 30 line heights.
                    if (this.helpOffset > -BitmapFont.measureText(BitmapFont.getString(18)) - 30 * BitmapFont.getLineHeight()) {
                        this.helpOffset -= 20;
                    }
                    break;
                case 8:
                    this.menuOpen = false;
                    this.helpOpen = false;
                }
            } else if (this.menuOpen) {
                // Action 0 toggles sound and restarts the level track when turning it on. Action 4
                // ends the game, 5 opens help, and any other action closes the menu.
                switch(action) {
                case 0:
                    if (this.soundEnabled) {
                        this.soundEnabled = false;
                        SoundHelper.stopSound();
                    } else {
                        this.soundEnabled = true;
                        SoundHelper.setSoundEnabled(this.soundEnabled);
                        SoundHelper.preloadSound(levelMusic[this.levelIndex]);
                        SoundHelper.playSound(levelMusic[this.levelIndex], true);
                    }
                    break;
                case 4:
                    this.gameOver = true;
                    break;
                case 5:
                    this.helpOpen = true;
                    this.menuOpen = false;
                    break;
                default:
                    this.menuOpen = false;
                }
            } else {
                switch(action) {
                case -7:
                    if (!this.menuOpen) {
                        this.menuOpen = true;
                    }
                    break;
                case 0:
                    this.hero.jump();
                    break;
                case 1:
                    this.hero.crouch();
                    // Outside state 13 this also raises the view through scrollUp. Actions 6 and 7
                    // likewise steer scrollX outside state 13 and glide inside it.
                    if (this.hero.state != 13) {
                        this.scrollUp = true;
                    }
                    break;
                case 2:
                    this.hero.moveLeft();
                    break;
                case 3:
                    this.hero.moveRight();
                    break;
                case 4:
                    this.hero.jumpLeft();
                    break;
                case 5:
                    this.hero.jumpRight();
                    break;
                case 6:
                    if (this.hero.state != 13) {
                        this.scrollDirection = 1;
                    } else {
                        this.hero.glideLeft();
                    }
                    break;
                case 7:
                    if (this.hero.state != 13) {
                        this.scrollDirection = 2;
                    } else {
                        this.hero.glideRight();
                    }
                    break;
                case 8:
                    this.hero.interact();
                    break;
                // Actions 35 and 42 do nothing in level 0.
                case 35:
                    if (this.levelIndex > 0) {
                        this.hero.nextAttack();
                    }
                    break;
                case 42:
                    if (this.levelIndex > 0) {
                        this.hero.startAttack();
                    }
                }
            }
        }

        // These run even before frameReady, so captions and the title box can be dismissed during
        // startLevel and showTitle, while game input is still locked.
        switch(action) {
        case -7:
            if (this.captionShown) {
                ++this.captionIndex;
            }
            break;
        case -6:
            if (this.captionShown) {
                this.captionIndex = (short)(this.levelData.firstCaption + this.levelData.captionCount);
            }
            break;
        case 8:
            if (this.showingTitle) {
                this.showingTitle = false;
            }
        }

    }

    /**
     * A release stops the hero only when the hero's matching held flag is set, so lifting one key
     * does not cancel a different movement. Releasing 6 or 7 outside state 13 sets scrollDirection
     * to 0 so the view recentres.
     */
    protected final void handleKeyUp(int keyCode, int action) {
        if (this.frameReady) {
            switch(action) {
            case 0:
                if (this.hero.attackHeld || this.hero.upHeld) {
                    this.hero.stopMoving();
                }
                break;
            case 1:
                this.scrollUp = false;
                if (this.hero.downHeld) {
                    this.hero.stopMoving();
                } else if (this.hero.actionHeld) {
                    this.hero.stopMoving();
                }
                break;
            case 2:
                if (this.hero.leftHeld) {
                    this.hero.stopMoving();
                }
                break;
            case 3:
                if (this.hero.rightHeld) {
                    this.hero.stopMoving();
                }
                break;
            case 4:
                if (this.hero.upHeld) {
                    this.hero.stopMoving();
                }
                break;
            case 5:
                if (this.hero.upHeld) {
                    this.hero.stopMoving();
                }
                break;
            case 6:
                if (this.hero.state != 13) {
                    this.scrollDirection = 0;
                } else if (this.hero.actionHeld) {
                    this.hero.stopMoving();
                }
                break;
            case 7:
                if (this.hero.state != 13) {
                    this.scrollDirection = 0;
                } else if (this.hero.actionHeld) {
                    this.hero.stopMoving();
                }
            }
        }

    }

    static {
        // Both arrays have four entries, both indexed by levelIndex.
        levelFiles = new String[]{"town.lgd", "castle.lgd", "londres.lgd", "castle22.lgd"};
        levelMusic = new String[]{"town.mid", "castle.mid", "city.mid", "castle.mid"};
    }
}
