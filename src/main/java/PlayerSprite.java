/*
 * Runs the hero as a numbered state machine (0 to 25) that input calls and a per-tick update drive
 * together. Input methods such as moveLeft, jump, crouch and startAttack only set held-direction
 * flags, facing and state, and each accepts just a few source states. tick then advances the
 * inherited animation, swaps the frame sequence when state or facing changed, moves the hero for
 * the current state, and resolves ledges, walls, ceiling and ground against world.levelData. posX
 * and posY, the velocities, health, lives and timeLeft are shared with GameScreen, which supplies
 * the tiles, enemies, camera and scroll and is told about respawn and game over.
 */
import javax.microedition.lcdui.Graphics;

// The player-controlled character: input handling, tile collisions and
// the animation sequence for each state.
public final class PlayerSprite extends Actor
{
    /**
     * Handle from SoundHelper.allocateTimer, started in the constructor and handed back in
     * releaseResources.
     */
    private int timer;

    /**
     * posY at the moment a ledge is grabbed (state 9); state 10 lifts the hero 9 px per tick until
     * posY is no more than 35 px above this value.
     */
    private int jumpBaseY;

    /**
     * Counts 0 to 9 in state 17: the first five ticks move down, the next five move up, so the bob
     * nets zero over a cycle. It is reset when state 17 is left by a move and on respawn.
     */
    private int stepCounter;

    /**
     * Selects the move startAttack begins from idle: 0 gives state 16, 1 gives 14, 2 gives 12.
     * nextAttack advances it.
     */
    protected int comboIndex;

    /**
     * Starts at 20 and takeDamage subtracts 10, so a second hit reaches 0 and tick then calls die.
     */
    protected int health;

    /**
     * 360 at start and after respawn. It drains 5 at a time, every 10 ticks in state 17, every 3
     * in state 13 and every 4 in state 15, so from full it lasts 720, 216 or 288 ticks.
     */
    protected int timeLeft;

    /**
     * Tick counter shared by all three timeLeft drains and never cleared on a state change, so a
     * new state can start partway through a period.
     */
    protected int frameTick = 0;

    /**
     * Decremented once when the death sequence ends; state 21 sets world.gameOver when it reaches
     * 0.
     */
    protected int lives;

    // Probe point and horizontal correction used for the ledge grab.
    int probeX;
    int probeY;
    /**
     * Recomputed on every tick of state 4 or 5 while grabFlag is 0, whether or not a grab follows;
     * only a successful grab adds probeOffset to posX.
     */
    int probeOffset;

    // Drawing offsets per frame: row 0 is the x offset, row 1 the y offset.
    private final short[][] frameOffsets =
        {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 16, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 5, 1, 0, 11, 10, 11, 9, 6, 0, 0, 0, 0, 0, 0}};

    // Frame sequences per state, right-facing then left-facing
    // (left-facing frames are numbered from 100 up).
    private final short[] idleRightSeq = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final short[] idleLeftSeq = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    /**
     * Each walk pose appears twice in a row, so the eight entries hold three distinct frames.
     */
    private final short[] walkRightSeq = {1, 1, 2, 2, 3, 3, 2, 2};
    private final short[] walkLeftSeq = {101, 101, 102, 102, 103, 103, 102, 102};
    private final short[] takeoffRightSeq = {4, 4};
    private final short[] takeoffLeftSeq = {104, 104};
    private final short[] riseRightSeq = {5, 5, 5, 5};
    private final short[] riseLeftSeq = {105, 105, 105, 105};
    private final short[] jumpRightSeq = {5};
    private final short[] jumpLeftSeq = {105};
    private final short[] fallRightSeq = {5};
    private final short[] fallLeftSeq = {105};
    private final short[] landRightSeq = {5, 4};
    private final short[] landLeftSeq = {105, 104};
    private final short[] crouchRightSeq = {4};
    private final short[] crouchLeftSeq = {104};
    private final short[] crouchHoldRightSeq = {6};
    private final short[] crouchHoldLeftSeq = {106};
    private final short[] climbStartRightSeq = {7};
    private final short[] climbStartLeftSeq = {107};
    /**
     * The pull-up only ends once posY has reached its target and this sequence has also ended, so
     * its length sets a minimum duration for state 10.
     */
    private final short[] climbRightSeq = {7, 8, 8, 4, 4};
    private final short[] climbLeftSeq = {107, 108, 108, 104, 104};
    private final short[] hitRightSeq = {14, 14};
    private final short[] hitLeftSeq = {114, 114};
    private final short[] knockbackRightSeq = {14, 14};
    private final short[] knockbackLeftSeq = {114, 114};
    /**
     * State 20 holds until this sequence ends, and only then does lives drop and state 21 begin.
     */
    private final short[] deathRightSeq = {14, 14, 15, 15, 16, 16};
    private final short[] deathLeftSeq = {114, 114, 115, 115, 116, 116};
    private final short[] gameOverRightSeq = {17};
    private final short[] gameOverLeftSeq = {17};
    /**
     * The length of the bite sequence is how long state 11 walks toward the target enemy before
     * returning to idle.
     */
    private final short[] biteRightSeq = {9, 10, 11, 12, 12, 13, 13};
    private final short[] biteLeftSeq = {109, 110, 111, 112, 112, 113, 113};
    private final short[] pushRightSeq = {33, 33, 33, 34, 34, 34, 35, 35, 34, 33};
    private final short[] pushLeftSeq = {133, 133, 133, 134, 134, 134, 135, 135, 134, 133};
    private final short[] attackRightSeq = {18, 19, 20, 21, 29};
    private final short[] attackLeftSeq = {118, 119, 120, 121, 129};
    private final short[] swingReturnRightSeq = {29, 21, 20, 19, 18};
    private final short[] swingReturnLeftSeq = {129, 121, 120, 119, 118};
    private final short[] strikeRightSeq = {28, 29};
    private final short[] strikeLeftSeq = {128, 129};
    private final short[] guardRightSeq = {18, 19, 20, 21, 22, 23, 24};
    private final short[] guardLeftSeq = {118, 119, 120, 121, 122, 123, 124};
    private final short[] retreatRightSeq = {24, 23, 22, 21, 20, 19, 18};
    private final short[] retreatLeftSeq = {124, 123, 122, 121, 120, 119, 118};
    private final short[] pounceRightSeq = {30, 31, 32};
    private final short[] pounceLeftSeq = {130, 131, 132};
    private final short[] spinRightSeq = {18, 19, 20, 25, 26, 27};
    private final short[] spinLeftSeq = {118, 119, 120, 125, 126, 127};
    private final short[] spinReturnRightSeq = {27, 26, 25, 20, 19, 18};
    private final short[] spinReturnLeftSeq = {127, 126, 125, 120, 119, 118};
    private final short[] dashRightSeq = {27};
    private final short[] dashLeftSeq = {127};

    /**
     * Numbered behaviour state; updateSequence pairs each value from 0 to 25 with a right and a
     * left frame sequence, and any other value keeps the current sequence.
     */
    protected byte state;

    /**
     * State for which a sequence was last chosen; together with lastFacing it tells updateSequence
     * when to restart the animation.
     */
    protected byte prevState;
    /**
     * While 0, checkTiles may grab a ledge in states 4 and 5. Dropping off a ledge and an aborted
     * grab set it to 1 so the same fall can't grab again; landing, reaching the jump apex and a
     * ceiling bump clear it.
     */
    protected byte grabFlag = 0;
    /**
     * Must stay below crouchRightSeq. Field initializers run in source order, so moving this line
     * above that array would read a null array. It holds frame 4, whose height state 8 takes over
     * when a crouch is held.
     */
    private final int crouchFrame = crouchRightSeq[0];

    /**
     * Foot position: drawFrame anchors the sprite bottom-centre here, and head, ledge and ceiling
     * probes subtract from posY.
     */
    protected int posX;
    protected int posY;

    /**
     * In ground movement it steps by 3 and is clamped to ±3, while jumps set ±6. During the rise
     * only its sign is used, and in state 5 it drifts posX.
     */
    protected int velX;

    protected int velY;

    protected int frameWidth;

    /**
     * The ceiling probe uses it. Crouching switches it to the height of crouchFrame, and standing,
     * damage and death switch it back to frame 0's height.
     */
    protected int frameHeight;

    protected boolean attackHeld;

    /**
     * Held flags set by the input methods. upHeld and actionHeld steer vertical motion in state
     * 13, leftHeld and rightHeld steer horizontal motion in states 1, 13 and 15, and stopMoving
     * clears them all.
     */
    protected boolean downHeld;
    protected boolean leftHeld;

    protected boolean rightHeld;
    protected boolean upHeld;
    protected boolean actionHeld;
    /**
     * Set by the ground check: 0 when the tile is below solidTile, otherwise 2 if isSteep and 1 if
     * not. In ground movement, 1 with leftHeld or 2 with rightHeld makes the downward step 4 px
     * instead of 1.
     */
    protected short slopeType;

    // Direction the hero faces: 0 = left, 1 = right.
    private short facing;

    private short lastFacing;

    /**
     * Owner of the level data, enemy list, target enemy, camera and scroll position that every
     * move and collision reads.
     */
    private GameScreen world;
    public SpriteFrames imageBank;

    /**
     * world.levelData must already hold a spawn point, since the hero is placed there. Any
     * exception ends setup early and leaves the remaining fields at their defaults.
     */
    protected PlayerSprite(String baseName, GameScreen parent)
    {
        try
        {
            world = parent;
            // imageBank has no initializer, so a new bank is loaded from baseName plus ".mbi"
            // here.
            if(imageBank == null)
                imageBank = new SpriteFrames(baseName + ".mbi");

            // The inherited frame source and imageBank point to the same bank, so releaseResources
            // has to clear both.
            frames = imageBank;
            lastFacing = facing = 1;
            // State and facing are set together with the matching idle sequence, so on the first
            // tick updateSequence sees no change and doesn't restart it.
            prevState = state = 0;
            setSequence(idleRightSeq);
            posX = world.levelData.spawn[0];
            posY = world.levelData.spawn[1];
            velY = velX = 0;
            frameWidth = frames.getWidth();
            frameHeight = frames.getHeight();
            downHeld = leftHeld = rightHeld = upHeld = attackHeld = actionHeld = false;
            slopeType = 0;
            health = 20;
            lives = 3;
            timeLeft = 360;
            comboIndex = 0;
            stepCounter = 0;
            timer = SoundHelper.allocateTimer();
            SoundHelper.startTimer(timer);
        }
        catch (Exception exception) { }
    }

    /**
     * Call only when the hero is no longer used: afterwards frames is null, so takeDamage, die and
     * the crouch height change can no longer read frame heights.
     */
    protected final void releaseResources()
    {
        if(frames != null)
            frames = null;

        if(imageBank != null)
        {
            imageBank.release();
            imageBank = null;
        }

        SoundHelper.releaseTimer(timer);
    }

    protected final void nextAttack()
    {
        comboIndex++;

        // From level 3 the index cycles 0, 1, 2. Below that it wraps at levelIndex,
        // so a levelIndex of 2 gives 0, 1, 0.
        if((world.levelIndex + 1) > 3)
            comboIndex %= 3;
        else
            comboIndex %= world.levelIndex;
    }

    protected final void startAttack()
    {

        // From idle, comboIndex picks the attack; any other index leaves the state unchanged.
        if(state == 0)
        {
            switch(comboIndex)
            {
                case 0:
                    state = 16;
                    break;

                case 1:
                    state = 14;
                    break;

                case 2:
                    state = 12;
                    break;
            }
            return;
        }  else if(state == 17)
        {
            state = 23;
            return;
        }  else if(state == 13)
        {
            state = 24;
            return;
        } else if(state == 15)
        {
            // In state 15 the tile 24 px above the feet decides: if it reads -2 the hero goes to
            // state 25, any other value kills the hero.
            int headTile = world.levelData.tileAt(posX, posY - 24);
            if(headTile != -2)
            {
                die();
            } else
            {
                state = 25;
            }
        }
    }

    protected final void jump()
    {
        // Hanging on a ledge, jump starts the pull-up; from idle it jumps straight up.
        if(state == 9)
            state = 10;
        else if(state == 0)
        {
            velX = 0;
            // The vertical jump starts at -7. State 2 doesn't move the hero; states 3 and 4 then
            // add 1 and 2 per tick to velY until it reaches 0 and the fall begins.
            velY = -7;
            state = 2;
        } else if(state == 13)
        {
            // In state 13 jump only steers: upHeld makes moveVertically rise 3 px per tick.
            attackHeld = actionHeld = leftHeld = rightHeld = downHeld = false;
            upHeld = true;
        }
    }

    protected final void jumpRight()
    {
        if(state == 0)
        {
            facing = 1;
            velY = -7;

            // Only the sign of velX counts during the rise, where updateState shifts posX by a
            // fixed 5 px per tick, so this 6 mainly feeds the later drift in state 5.
            velX = 6;
            state = 2;
        } else if(state == 13)
        {
            attackHeld = actionHeld = leftHeld = downHeld = false;
            rightHeld = true;
            upHeld = true;
            facing = 1;
        }
    }

    protected final void jumpLeft()
    {
        if(state == 0)
        {
            facing = 0;
            velY = -7;
            velX = -6;
            state = 2;
        } else if(state == 13)
        {
            attackHeld = actionHeld = rightHeld = downHeld = false;
            leftHeld = true;
            upHeld = true;
            facing = 0;
        }
    }

    protected final void crouch()
    {
        // From idle or walking, crouch enters state 7; when that frame ends, updateState moves to
        // 8 if downHeld is still set.
        if((state == 0) || (state == 1))
        {
            leftHeld = rightHeld = upHeld = actionHeld = attackHeld = false;
            downHeld = true;
            state = 7;
        } else if(state == 13)
        {
            leftHeld = rightHeld = upHeld = downHeld = attackHeld = false;
            // In state 13 crouch sets actionHeld, which moves the hero down 3 px per tick.
            actionHeld = true;
        } else if(state == 9)
        {
            // Hanging, crouch lets go: the hero falls, and grabFlag 1 stops checkTiles from
            // grabbing the same ledge on the way down.
            state = 5;
            grabFlag = 1;
        }
    }

    protected final void glideLeft()
    {
        // Only state 13 reacts: actionHeld plus a direction moves diagonally down through
        // moveHorizontally and moveVertically.
        if(state == 13)
        {
            leftHeld = true;
            rightHeld = upHeld = downHeld = attackHeld = false;
            actionHeld = true;
            facing = 0;
        }
    }

    protected final void glideRight()
    {
        if(state == 13)
        {
            actionHeld = true;
            rightHeld = true;
            leftHeld = upHeld = downHeld = attackHeld = false;
            facing = 1;
        }
    }

    protected final void moveRight()
    {
        // Only these states accept horizontal input; from others, such as the jump states, the
        // call does nothing.
        if ((state == 0)  || (state == 1) || (state == 8)
            || (state == 15) || (state == 13) || (state == 17))
        {
            leftHeld = attackHeld = downHeld = false;
            if(state == 15)
            {
                // In state 15 the direction is set only when the tile 12 px ahead and 6 px below
                // the feet reads -1; otherwise the hero neither turns nor gets a held direction.
                if(world.levelData.tileAt(posX + 12, posY + 6) == -1)
                {
                    rightHeld = true;
                    facing = 1;
                }
            } else {
                rightHeld = true;
                facing = 1;
            }

            // A move in state 17 starts its end sequence (23) and restarts the bob counter. States
            // 15 and 13 keep their state, and 0, 1 and 8 become walking.
            if(state == 17)
            {
                state = 23;
                stepCounter = 0;
            } else if((state != 15) && (state != 13) && (state != 11))
                state = 1;
        }
    }

    protected final void moveLeft()
    {
        if ((state == 0)  || (state == 1) || (state == 8)
            || (state == 15) || (state == 13) || (state == 17))
        {
            attackHeld = rightHeld = downHeld = false;
            if(state == 15)
            {
                if(world.levelData.tileAt(posX - 12, posY + 6) == -1)
                {
                    leftHeld = true;
                    facing = 0;
                }
            } else {
                leftHeld = true;
                facing = 0;
            }

            if(state == 17)
            {
                state = 23;
                stepCounter = 0;
            }  else if((state != 15) && (state != 13) && (state != 11))
                    state = 1;
        }
    }

    protected final void stopMoving()
    {
        // Ignored while dying or dead, so input can't interrupt states 20 and 21.
        if((state != 20) && (state != 21))
        {
            // Releasing a held crouch re-enters state 7. Because downHeld is cleared just below,
            // the end of that frame then stands the hero up in state 0 instead of returning to 8.
            if(downHeld == true)
                state = 7;
            else if((state != 23) && (state != 22) && (state != 13) && (state != 15))
                state = 0;

            attackHeld = downHeld = leftHeld = rightHeld = upHeld = actionHeld = false;
        }
    }

    // Starts talking to a nearby enemy, otherwise checks the blocks at the hero's position.
    protected final void interact()
    {
        // Only from idle or walking can the hero engage an enemy; other states go straight to the
        // block check.
        if((state == 0) || (state == 1))
        {
            int i = 0;
            int hit = -1;
            // Takes the first enemy in list order whose x and y are both strictly less than 12 px
            // away; the loop stops at that index.
            do
            {
                if (Math.abs(posX - world.enemies[i].posX) < 12 && Math.abs(posY - world.enemies[i].posY) < 12)
                    hit = i;
                else
                    i++;
            } while((hit == -1) && (i < world.enemyCount));

            // Enemies in state 7 or 9 are not engaged, and in that case the call falls through to
            // the block check as if none were near.
            if(hit != -1 && world.enemies[hit].state != 7 && world.enemies[hit].state != 9)
            {
                // Turns toward the enemy; if the x positions are equal the current facing is kept.
                if(posX < world.enemies[hit].posX)
                    facing = 1;
                else if(posX > world.enemies[hit].posX)
                    facing = 0;

                state = 11;
                // targetEnemy must stay valid for as long as state 11 lasts, because updateState
                // walks 1 px per tick toward that enemy.
                world.targetEnemy = hit;
                return;
            }
        }

        world.checkBlockCollisions(posX, posY);
    }

    protected final void takeDamage(boolean isFreeze)
    {
        // Has no effect once dying. Each hit costs 10 of the starting 20.
        if(state != 20)
        {
            health -= 10;
            // Facing and isFreeze together pick the sequence: facing left picks 19 for a freeze
            // and 18 otherwise, and facing right reverses that.
            if(isFreeze)
            {
                if(facing == 0)
                    state = 19;
                else
                    state = 18;
            } else
            {
                if(facing == 0)
                    state = 18;
                else
                    state = 19;
            }
            // Restores the standing height in case the hit came while crouched, so the ceiling
            // probe uses the full frame.
            frameHeight = frames.getFrameHeight(0);
        }
    }

    protected final void die()
    {
        // The guard makes repeated calls harmless, so the death sequence and the later loss of a
        // life start only once.
        if(state != 20)
        {
            state = 20;
            velY = 0;
            velX = 0;
            health = 0;
            frameHeight = frames.getFrameHeight(0);
        }
    }

    private void moveHorizontally()
    {
        // With a step and clamp of 3, a held direction takes velX straight to ±3 in one tick from
        // 0.
        if(leftHeld)
        {
            velX -= 3;
            if(velX < -3)
                velX = -3;
        } else if(rightHeld)
        {
            velX += 3;
            if(velX > 3)
                velX = 3;
        } else
        {
            // With no direction held, any |velX| up to 6 reaches 0 within one tick: 6 becomes 3
            // and then passes the check below. Walking drops to idle at that point.
            if(velX > 0)
                velX -= 3;
            else if(velX < 0)
                velX += 3;
            if(Math.abs(velX) <= 3)
            {
                velX = 0;
                if(state == 1)
                {
                    state = 0;
                }
            }
        }

        // In state 15 the hero only moves when the tile five steps of velX ahead and 6 px below
        // the feet reads -1, so at velX 3 the probe is 15 px ahead.
        if((state != 15) || (world.levelData.tileAt(posX + (velX * 5), posY + 6) == -1))
            posX += velX;
    }

    private void moveVertically()
    {
        // Same stepping and clamping as moveHorizontally, on the y axis. Only state 13 calls it.
        if(upHeld)
        {
            velY -= 3;
            if(velY < -3)
                velY = -3;
        } else if(actionHeld)
        {
            velY += 3;
            if(velY > 3)
                velY = 3;
        } else
        {
            if(velY > 0)
                velY -= 3;
            else if(velY < 0)
                velY += 3;
            if(Math.abs(velY) <= 3)
            {
                velY = 0;
            }
        }
        posY += velY;
    }

    private void fall()
    {
        // Gravity adds 2 per tick up to 13, so from 0 the fall moves 2, 4, 6 and so on px,
        // reaching the cap on the seventh tick.
        velY += 2;
        if(velY > 13)
            velY = 13;
        posY += velY;
    }

    private void updateState()
    {
        // States 1 and 15 share the ground movement in the else branch; every other state has its
        // own case below.
        if((state != 1) && (state != 15))
        {
            if(state == 5)
            {
                // While falling, velX drains by 1 per tick only when it points the way the hero
                // faces, and posX moves by the new value: 6 moves 5, 4, 3, 2, 1 px, or 15 in
                // total.
                if((facing == 0) && (velX < 0))
                    posX += ++velX;
                else
                if((facing == 1) && (velX > 0))
                    posX += --velX;
                fall();
            } else if(state == 7)
            {
                // When the crouch frame ends the hero holds the crouch with the crouch frame's
                // height, or stands with frame 0's height.
                if(frameEnded)
                {
                    if(downHeld)
                    {
                        state = 8;
                        frameHeight = frames.getFrameHeight(crouchFrame);
                    } else
                    {
                        state = 0;
                        frameHeight = frames.getFrameHeight(0);
                    }
                }
            } else if(state == 2)
            {
                if(frameEnded)
                {
                    state = 3;
                }
            } else if((state == 3) || (state == 4))
            {
                // In state 3 velY grows by 1 per tick. In state 4 it grows by 2, and the fall
                // starts once it reaches 0: from -3 the hero moves up 1, then down 1 as state 5
                // begins.
                velY++;
                if(state == 4)
                {
                    if(++velY >= 0)
                    {
                        state = 5;
                        grabFlag = 0;
                    }
                } else
                if(frameEnded)
                {
                    state = 4;
                }
                posY += velY;
                // Horizontal travel in the air ignores the size of velX and uses a fixed 5 px per
                // tick.
                if(velX < 0)
                    posX -= 5;
                else
                if(velX > 0)
                     posX += 5;
            } else if(state == 6)
            {
                // Landing cancels any horizontal speed, so no drift carries into idle.
                velX = 0;
                if(frameEnded)
                {
                    state = 0;
                }
            } else if(state == 10)
            {
                // Pull up onto the grabbed ledge, then step onto it if there is room.
                if(posY > jumpBaseY - 35)
                    posY -= 9;
                else {
                    if(frameEnded)
                    {
                        state = 0;
                        if(facing == 1)
                        {
                            // The 6 px nudge toward the facing side is skipped when both the tile
                            // 15 px ahead at the feet and the one 5 px ahead and 5 px up read -2.
                            if(world.levelData.tileAt(posX + 15, posY) == -2 && world.levelData.tileAt(posX + 5, posY - 5) == -2)
                                return;

                            posX += 6;
                        } else
                        {
                            if(world.levelData.tileAt(posX - 15, posY) == -2 && world.levelData.tileAt(posX - 5, posY - 5) == -2)
                                return;

                            posX -= 6;
                        }
                    }
                }
            } else if(state == 11)
            {
                if(posX < world.enemies[world.targetEnemy].posX)
                    posX++;
                else
                if(posX > world.enemies[world.targetEnemy].posX)
                    posX--;
                // Clearing targetEnemy when the bite ends releases the index the approach was
                // using.
                if(frameEnded)
                {
                    state = 0;
                    world.targetEnemy = -1;
                }
            } else if((state == 18) || (state == 19))
            {
                if(frameEnded)
                {
                    // A hero still alive goes to walking when velX is 0 or more and to idle when
                    // it is negative; otherwise die starts the death sequence.
                    if(health > 0)
                    {
                        if(velX >= 0)
                            state = 1;
                        else
                            state = 0;
                    } else
                    {
                        die();
                    }
                }
            } else if(state == 20)
            {
                if(frameEnded)
                {
                    state = 21;
                    lives--;
                }
            } else  if(state == 21)
            {
                // With no lives left only the game-over flag is raised and state stays 21.
                // Otherwise the level is reloaded and the hero's counters, health and enemies are
                // reset.
                if(lives == 0)
                    world.gameOver = true;
                else
                {
                    facing = 1;
                    world.loadGame();
                    velX = 0;
                    velY = 0;
                    attackHeld = downHeld = leftHeld = rightHeld = false;
                    health = 20;
                    timeLeft = 360;
                    comboIndex = 0;
                    stepCounter = 0;
                    world.resetEnemies();
                }
            } else   if(state == 22)
            {
                // velX / 2 is 0 only for -1, 0 and 1, so a faster push keeps its speed, while a
                // slow one is set to 1 px per tick in the held direction.
                if(velX / 2 == 0)
                {
                    if(leftHeld)
                        velX = -1;
                    else if(rightHeld)
                        velX = 1;
                }
                if(frameEnded)
                {
                    state = 0;
                }
            } else if(state == 16)
            {
                // The end of the spin sequence leads to state 17.
                if(frameEnded)
                {
                    state = 17;
                }
                int fnum;
                if((fnum = frameIndex) > 100) fnum -= 100;
                if (fnum > 55)
                {
                    posY--;
                }
            } else if(state == 12)
            {
                // The end of the attack sequence leads to state 13.
                if(frameEnded)
                {
                    state = 13;
                }
                int fnum;
                if((fnum = frameIndex) > 100) fnum -= 100;
                if (fnum > 45)
                {
                    posY -= 2;
                }
            }
            else if(state == 14)
            {
                // The end of the guard sequence leads to state 15.
                if(frameEnded)
                {
                    state = 15;
                }
            } else  if(state == 17)
            {
                frameTick++;
                // One drain every 10 ticks, so a full 360 lasts 720 ticks before state 23 is
                // forced.
                if (frameTick >= 10)
                {
                    frameTick = 0;
                    timeLeft -= 5;
                    if(timeLeft <= 0)
                    {
                        state = 23;
                    }
                }

                // Bob up and down, moving the scroll position along.
                if(stepCounter < 5)
                {
                    posY++;
                    // scrollY moves with posY so the view follows the bob.
                    world.scrollY++;
                }
                else {
                    posY--;
                    world.scrollY--;
                }
                stepCounter++;
                if(stepCounter == 10)
                    stepCounter = 0;

            }     else  if(state == 13)
            {
                frameTick++;
                // Drains every 3 ticks, the fastest rate, so state 13 ends in state 24 after 216
                // ticks from full.
                if (frameTick >= 3)
                {
                    frameTick = 0;
                    timeLeft -= 5;
                    if(timeLeft <= 0)
                    {
                        state = 24;
                    }
                }

                moveHorizontally();
                moveVertically();
            } else if(state == 23)
            {
                int fnum;
                if((fnum = frameIndex) > 100) fnum -= 100;
                // Every spinReturn frame is 18 to 27 once 100 is removed, so both tests pass and
                // the hero sinks 2 px per tick.
                if(fnum < 56)
                    posY++;
                if(fnum < 44)
                    posY++;
                // After the return sequence, a held direction resumes walking; otherwise the hero
                // goes idle.
                if(frameEnded)
                {
                    if(!rightHeld && !leftHeld)
                    {
                        state = 0;
                    } else
                    {
                        state = 1;
                    }
                }
            } else if(state == 24)
            {
                if(frameEnded)
                {
                    state = 0;
                }
            } else if(state == 25)
            {
                if(frameEnded)
                {
                    state = 0;
                }
            }
        } else
        {
            // Ground movement pushes the hero 1 px, or 4 on a matching slope, into the floor each
            // tick, and the ground check in checkTiles then sets posY back to the surface.
            moveHorizontally();
            if(((slopeType == 1) && leftHeld) || ((slopeType == 2) && rightHeld))
                velY = 4;
            else
                velY = 1;
            posY += velY;
            if(state == 15)
            {
                frameTick++;
                if(frameTick >= 4)
                {
                    frameTick = 0;
                    timeLeft -= 5;
                    if(timeLeft <= 0)
                    {
                        // When time runs out in state 15, both tiles 24 px above the feet at ±3 px
                        // must read -2 for a way out into state 25; otherwise the hero dies.
                        if((world.levelData.tileAt(posX - 3, posY - 24) == -2) && (world.levelData.tileAt(posX + 3, posY - 24) == -2))
                            state = 25;
                        else
                            die();
                    }
                }
            }
        }
    }

  /**
   * Runs after updateState on the already moved position: ledge grab first, then walls, ceiling
   * and ground. The grabbed, climbing and state-17 cases skip everything after the grab.
   */
  private void checkTiles()
    {
        int x = posX;
        int y = posY;

        // Ledge grab while jumping or falling.
        if (((state == 4) || (state == 5)) && (grabFlag == 0))
            {
                if(facing == 1)
                {
                    probeX = x + 10;
                    probeY = y - 44;
                    probeOffset = 13 - world.levelData.offsetInTile(posX);
                } else
                {
                    probeX = x - 10;
                    probeY = y - 44;
                    probeOffset = 4 - world.levelData.offsetInTile(posX);
                }

                // Still rising, a blocking tile (-1) at the head (45 px up) or at the feet cancels
                // the climb: the hero falls at velY 6 and may not grab again this fall.
                if((state == 4) && ((world.levelData.tileAt(x, y - 45) == -1) || (world.levelData.tileAt(x, y) == -1)))
                {
                    state = 5;
                    grabFlag = 1;
                    velY = 6;
                } else {
                    int ledgeTile = world.levelData.tileAt(probeX, probeY);
                    int aboveTile = world.levelData.tileAt(probeX, probeY - 12);
                    int offset = world.levelData.columnValue(probeX);
                    // A grab needs a non-open, below-solidTile tile at the probe with open space
                    // 12 px above it, rowAt(probeY) below 10, and a columnValue strictly inside
                    // the level width.
                    if ((ledgeTile != -2)  && (aboveTile == -2) && ((world.levelData.rowAt(probeY) < 10) && (ledgeTile < world.levelData.solidTile) && (offset > 0) && (offset < world.levelData.columns * world.levelData.tileSize)))
                    {
                        velY = 0;
                        velX = 0;
                        // The probe sat 44 px above the feet, so placing the feet 46 px below the
                        // surface hangs the hero from the ledge top.
                        posY = world.levelData.surfaceY(probeX, probeY) + 46;
                        posX += probeOffset;
                        state = 9;
                        jumpBaseY = posY;
                    }
                }
            }
        if((state != 9) && (state != 10) && (state != 17))
        {
            // Walls and level edges.
            if(facing == 0)
            {
                // Facing left, a columnValue of 0 at x+4 is treated as the level's left edge; a
                // hero closer than 14 px to it is set to x = 8.
                if(world.levelData.columnValue((x + 4)) == 0)
                {
                    velX = 0;
                    if(x < 14)
                        posX = 8;
                } else if (((state != 15) && (world.levelData.tileAt(x - 9, y - 24) == -1)) || (world.levelData.tileAt(x - 9, y - 12) == -1))
                {
                    velX = 0;
                    posX += world.levelData.tileSize - world.levelData.offsetInTile(x - 9);
                }
            } else if(facing == 1)
            {
                // The right edge sits 9 px inside the level width; a hero beyond it is clamped
                // back.
                int rightLimit = (world.levelData.columns * world.levelData.tileSize) - 9;
                if(world.levelData.columnValue((x + 10)) > rightLimit)
                {
                    velX = 0;
                    if(x > rightLimit)
                        posX = rightLimit;
                } else if (((state != 15) && (world.levelData.tileAt((x + 9), (y - 24)) == -1)) || (world.levelData.tileAt((x + 9), (y - 12)) == -1))
                {
                    velX = 0;
                    // Facing right, the hero is pulled back by how far x+9 reaches into the
                    // blocking tile.
                    posX -= world.levelData.offsetInTile((x + 9));
                }
            }

            // Ceiling.
            if(state != 15)
            {
                // Probes 3 px below the top of the current frame, at ±3 px from centre, so a
                // crouched, shorter frame clears lower ceilings.
                int leftTile = world.levelData.tileAt((x - 3), ((y - frameHeight) + 3));
                int rightTile = world.levelData.tileAt((x + 3), ((y - frameHeight) + 3));
                if((leftTile       == -1) || (rightTile == -1))
                {
                    int offset = world.levelData.rowAt((y - frameHeight));
                    // A positive offset pushes the hero down to the next tile boundary; otherwise
                    // posY is moved by the offset itself.
                    if(offset > 0)
                        posY += world.levelData.tileSize - offset;
                    else
                        posY -= offset;
                    // Ceiling hits in states 12, 13 and 16 only move the hero. Any other state
                    // starts a fall, and because grabFlag is cleared a ledge can still be grabbed
                    // later in that fall.
                    if((state != 13) && (state != 12) && (state != 16))
                    {
                        velY = 2;
                        state = 5;
                        grabFlag = 0;
                    }
                }
            }

            // Ground.
            y -= 3;
            // Checks 3 px above the feet first so a small rise counts as ground; only when that is
            // open does it check at the feet.
            int tileValue = world.levelData.tileAt(x, y);
            if(tileValue == -2)
            {
                y += 3;
                tileValue = world.levelData.tileAt(x, y);
            }

            // A falling hero probes 3 px below the feet instead, so landing is detected one step
            // before the feet enter the tile.
            if(state == 5)
            {
                y = posY + 3;
                tileValue = world.levelData.tileAt(x, y);
            }

            if(tileValue == -2)
            {
                // Open ground makes the hero fall, except in the jump, ledge and attack-type
                // states listed, which keep their own vertical motion.
                if((state != 2) && (state != 3) && (state != 4) && (state != 9) && (state != 10) && (state != 13) && (state != 12) && (state != 14) && (state != 16) && (state != 24) && (state != 23))
                {
                    state = 5;
                }
            } else
            {
                if((state != 3) && (state != 4) && (state != 13) && (state != 16))
                {
                    // Snaps the feet to the ground surface. During the rise (3, 4), state 13 and
                    // state 16 there is no snap, which lets a jump leave the ground.
                    posY = world.levelData.surfaceY(x, y);
                    if(tileValue < world.levelData.solidTile)
                        slopeType = 0;
                    else
                        if(world.levelData.isSteep(x, y))
                            slopeType = 2;
                        else
                            slopeType = 1;
                    // A fall ends in the landing state, and grabFlag is cleared for the next jump.
                    if(state == 5)
                    {
                        state = 6;
                        grabFlag = 0;
                    }
                } else if(state == 13)
                {
                    // In state 13 the hero rests on -1 tiles only while not moving up, so holding
                    // up lifts away from them.
                    if((tileValue == -1) && !upHeld)
                        posY = world.levelData.surfaceY(x, y);
                }

                // A tile value of 1 at the probed point is deadly.
                if(world.levelData.tileAt(x, y) == 1)
                {
                    die();
                }
            }
        }
    }

    private void updateSequence()
    {
        // Only a change of state or facing restarts a sequence, so re-setting the same state
        // doesn't restart its animation. Because tick calls this before updateState, a change made
        // this tick takes effect on the next tick, after animate has advanced the old sequence
        // once more.
        if ((lastFacing != facing)  || (prevState != state))
        {
            switch(state)
            {
                case 0:
                    if(facing == 1)
                        setSequence(idleRightSeq);
                    else
                        setSequence(idleLeftSeq);
                    break;
                case 1:
                    if(facing == 1)
                        setSequence(walkRightSeq);
                    else
                        setSequence(walkLeftSeq);
                    break;
                case 2:
                    if(facing == 1)
                        setSequence(takeoffRightSeq);
                    else
                        setSequence(takeoffLeftSeq);
                    break;
                case 3:   if(facing == 1)       setSequence(riseRightSeq);  else      setSequence(riseLeftSeq);  break;
                case 4:    if(facing == 1)       setSequence(jumpRightSeq);     else     setSequence(jumpLeftSeq);     break;
                case 5:    if(facing == 1)       setSequence(fallRightSeq);       else      setSequence(fallLeftSeq);       break;
                case 6:  if(facing == 1)       setSequence(landRightSeq);        else       setSequence(landLeftSeq);       break;
                case 7:  if(facing == 1)       setSequence(crouchRightSeq); else       setSequence(crouchLeftSeq);     break;
                case 8:   if(facing == 1)       setSequence(crouchHoldRightSeq);        else       setSequence(crouchHoldLeftSeq);        break;
                case 9:    if(facing == 1)       setSequence(climbStartRightSeq);  else       setSequence(climbStartLeftSeq); break;
                case 10:     if(facing == 1)       setSequence(climbRightSeq);       else       setSequence(climbLeftSeq);      break;
                case 11:     if(facing == 1)       setSequence(biteRightSeq);       else       setSequence(biteLeftSeq);        break;
                case 12:    if(facing == 1)       setSequence(attackRightSeq);  else       setSequence(attackLeftSeq); break;
                case 13:     if(facing == 1)       setSequence(strikeRightSeq);  else       setSequence(strikeLeftSeq); break;
                case 14:     if(facing == 1)       setSequence(guardRightSeq);  else       setSequence(guardLeftSeq); break;
                case 15:     if(facing == 1)       setSequence(pounceRightSeq);  else       setSequence(pounceLeftSeq); break;
                case 16:     if(facing == 1)       setSequence(spinRightSeq);  else       setSequence(spinLeftSeq); break;
                case 17:     if(facing == 1)       setSequence(dashRightSeq);  else       setSequence(dashLeftSeq); break;
                case 18: if(facing == 1)       setSequence(hitRightSeq);   else       setSequence(hitLeftSeq);      break;
                case 19:   if(facing == 1)       setSequence(knockbackRightSeq);  else       setSequence(knockbackLeftSeq); break;
                case 20: if(facing == 1)       setSequence(deathRightSeq); else       setSequence(deathLeftSeq);    break;
                case 21: if(facing == 1)       setSequence(gameOverRightSeq);  else       setSequence(gameOverLeftSeq);   break;
                case 22:    if(facing == 1)       setSequence(pushRightSeq);  else       setSequence(pushLeftSeq); break;
                case 23:   if(facing == 1)       setSequence(spinReturnRightSeq);  else       setSequence(spinReturnLeftSeq); break;
                case 24:    if(facing == 1)       setSequence(swingReturnRightSeq);  else       setSequence(swingReturnLeftSeq); break;
                case 25:     if(facing == 1)       setSequence(retreatRightSeq);  else       setSequence(retreatLeftSeq); break;
                default: break;
            }
            // Recorded only after a switch, so the next tick sees no change until state or facing
            // moves again.
            lastFacing = facing;
            prevState = state;
        }
    }

    /**
     * Collisions and the health check are skipped while dying or dead, so states 20 and 21 play
     * out where the hero stopped.
     */
    protected final void tick()  {
        animate();
        updateSequence();
        updateState();
        if((state != 20) && (state != 21))
        {
            checkTiles();

            if(health <= 0)
            {
                die();
            }
        }
    }

    protected final void drawFrame(Graphics g)
    {
        try {
            int offsetX;
            int offsetY;
            // Left-facing frames (100 and up) take the y offset of frame number minus 100 and no x
            // offset. Frame 11 draws 16 px right, and frame 125 draws 11 px higher.
            if (frameIndex >= 100) {
                offsetX = 0;
                offsetY = frameOffsets[1][(frameIndex - 100)];
            }
            else {
                offsetX = frameOffsets[0][frameIndex];
                offsetY = frameOffsets[1][frameIndex];
            }


            // The bottom-centre anchor puts posX, posY at the feet. The camera is subtracted to
            // get screen coordinates, and offsetY is subtracted so positive offsets draw higher.
            this.drawSprite(g, this.posX - this.world.cameraX + offsetX, this.posY - this.world.cameraY - offsetY, Graphics.BOTTOM | Graphics.HCENTER);
        } catch (Exception e) {}
    }
}
