/*
 * Runs a turn-based tactical battle on a tile map as a frame-driven state machine. update draws
 * the terrain and then acts on super.state, while keyPressed and keyReleased change the state, the
 * cursor direction and the chosen formation. Each side gets a phase whose budget is 12 moves per
 * unit row: the player spends it moving a selected unit tile by tile or attacking an adjacent
 * enemy, and each enemy walks an L-shaped path to a chosen target. An attack runs animateAttack,
 * then resolveClash computes bar losses through calcCombatDamage, drawClash animates them, and
 * state 11 removes fallen generals. nextTurnState decides after each action whether to keep the
 * phase, switch sides or end the battle, and endBattle writes the outcome back to the city scene.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class BattleScreen extends Scene {
    public GameCanvas game;
    public SoundPlayer soundPlayer = new SoundPlayer(1);
    public MapReader mapReader;
    /**
     * Map tiles indexed [row][column]. Each Slot gives the type that picks its image column in
     * mapImage and the moveCost charged to enter it. drawTerrain rewrites non-positive types to 6
     * as it draws.
     */
    public Slot[][] tiles;
    // Each unit row: x, y, general index, side (0 player, 1 enemy), removed flag (1 = out of battle).
    public int[][] playerUnits;
    /**
     * Filled like playerUnits by start, at the right-hand side of the map. Every row's side entry
     * is 1, which makes drawUnitSprite draw it unmirrored.
     */
    public int[][] enemyUnits;
    /**
     * General ids from cityScreen.getSquadIds and getCandidates. start makes one unit row per id,
     * in the same order.
     */
    public byte[] playerIds;
    public byte[] enemyIds;
    /**
     * General ids of the player's and the enemy's unit in the current clash, set by resolveClash
     * whichever side attacks. drawClash takes their troop types for the bar sprites.
     */
    public byte playerGeneral;
    public byte enemyGeneral;
    /**
     * One flag per enemy row. The flags are cleared when the enemy phase begins, and
     * nextUnmovedEnemy sets each one as its row takes its action, so an active enemy acts at most
     * once per phase.
     */
    public boolean[] enemyActed;
    /**
     * Bars lost in the last clash: index 0 is the player's side and index 1 the enemy's, each
     * capped at that side's bar count. drawClash shows them multiplied by 100.
     */
    public byte[] losses;
    /**
     * General id that fell in the last clash on each side, or -1. State 11 and drawFallenGenerals
     * read it.
     */
    public byte[] fallenGenerals;
    /**
     * Row of the player unit that moves and attacks. findUnitAtCursor also sets it when the cursor
     * is on a player unit, so looking at a unit in state 3 selects it.
     */
    public int playerIndex;
    /**
     * Row of the enemy unit acting now, set by beginEnemyTurn. panCamera also uses it as the other
     * end of its pan.
     */
    public int enemyIndex;
    // Move cost of the tiles above, below, left and right of the cursor; -1 own unit, -2 enemy unit.
    public int[] moveCosts;
    /**
     * Row index of the unit being attacked: an enemyUnits row in the player phase, a playerUnits
     * row in the enemy phase.
     */
    public byte targetIndex;
    /**
     * Tile-by-tile pixel positions for the acting enemy, written by hasPathTo. Entry 0 is the
     * start and the last entry is the target's tile. animateAttack sets it to null after the
     * attack.
     */
    public int[][] path;
    /**
     * Ticks of the attack slide in animateAttack, reset to 0 after the fourth.
     */
    public int animTicks;
    /**
     * Player formation, 0 to 3, cycled in state 9. It sets the combat bonus in the player phase
     * and the player's bar layout in every clash.
     */
    public byte formation;
    /**
     * Enemy formation drawn at random while resolveClash places the enemy's bars, or -1 if the
     * enemy had no bars to place.
     */
    public byte enemyFormation;
    /**
     * Top-left of the visible window in map pixels. cameraRight is kept at cameraX + 192 and
     * cameraBottom at cameraY + 240. drawTerrain reads its tile range from these pairs, so any
     * change to cameraX or cameraY must also refresh its partner.
     */
    public int cameraX;
    public int cameraRight;
    public int cameraY;
    public int cameraBottom;
    public short mapWidth;
    public short mapHeight;
    /**
     * Direction in which a held key moves the cursor each frame: 0 up, 1 down, 2 left, 3 right.
     */
    public byte scrollDir;
    /**
     * True while the player's side acts. It picks the formation used in calcCombatDamage, who
     * attacks in animateAttack, and the direction of panCamera.
     */
    public boolean playerPhase;
    public int menuPage;
    /**
     * Highlighted row of the command menu in state 3, wrapping at both ends.
     */
    public int menuIndex;
    /**
     * Shown as the turn number. It is incremented each time a player phase starts, so it reads 1
     * on the first one.
     */
    public int turnCount;
    /**
     * Move budget of the current phase, set to 12 per unit row, removed rows included, when the
     * phase starts. Stepping costs the tile's moveCost and an attack costs 5. Once it reaches 0 or
     * below, the phase passes to the other side.
     */
    public int movesLeft;
    /**
     * Cursor position in map pixels, kept on multiples of 24. cursorCol and cursorRow are the tile
     * indices that drawCursor derives from it.
     */
    public short cursorX;
    public short cursorY;
    public short cursorCol;
    public short cursorRow;
    /**
     * One entry per bar slot of the clash formation, 10 slots. -1 means empty; any other value is
     * a horizontal offset in units of 5 pixels from the formation layout.
     */
    public int[] playerBars;
    public int[] enemyBars;
    /**
     * False until drawClash's opening advance and pause has played once for the current clash.
     */
    public boolean introPlayed;
    /**
     * Result read by the ending states and endBattle. nextTurnState sets it true only when no
     * enemy row is left active.
     */
    public boolean victory;
    public boolean winTakesCity;
    public boolean lossGivesCity;
    public boolean isPlayerAttacker;
    /**
     * Drives the horizontal position of the clash bars. drawClash copies frameCounter into it each
     * frame but holds it at 5 during the opening pause.
     */
    public int battleTime;
    /**
     * Per-slot flags for the bars chosen to be lost. resolveClash marks exactly losses[0] and
     * losses[1] of them.
     */
    public boolean[] playerBarLost;
    public boolean[] enemyBarLost;
    /**
     * Counts of lost flags marked so far, used as the loop counters in resolveClash.
     */
    public int playerLostCount;
    public int enemyLostCount;
    /**
     * Frames since the bars started moving, counted from frame 15 of the clash. It sets how fast
     * lost bars drift and arc.
     */
    public int animFrame;
    /**
     * Row returned by retreat for the ending banner, or -1 when no general is named.
     */
    public byte leavingUnit;
    /**
     * Current position of each lost bar as it flies off. 0 means not started yet, so drawClash
     * fills it from the bar's place on the first drawn frame.
     */
    public int[] playerBarX;
    public int[] enemyBarX;
    public int[] playerBarY;
    public int[] enemyBarY;
    /**
     * Set to null when a clash starts in state 6; nothing else in this class reads them.
     */
    public Image cachedBackground;
    public Image cachedOverlay;
    /**
     * Added when the camera is clamped to the far right or bottom edge. With 0 the window ends
     * exactly at the map edge.
     */
    public static short cameraSlackX = 0;
    public static short cameraSlackY = 0;
    /**
     * Pixels the cursor and camera move per step, equal to the 24-pixel tile.
     */
    public static short scrollStep = 24;

    /**
     * The cursor starts at pixel (48, 24), tile column 2 row 1, and the window's right edge is 192
     * pixels past cameraX. isPlayerAttacker picks which outcome rules endBattle applies, and
     * winTakesCity and lossGivesCity decide whether the target city changes hands.
     */
    public BattleScreen(GameCanvas game, boolean winTakesCity, boolean lossGivesCity, boolean isPlayerAttacker) {
        this.game = game;
        // Sound 1 starts with the battle. endBattle and stop both call SoundPlayer.stopSound.
        this.soundPlayer.playSound(1, true);
        this.cursorX = 48;
        this.cursorY = 24;
        // cursorCol and cursorRow start at 0 and only catch up with the cursor when drawCursor
        // runs.
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.cameraRight = (short)(this.cameraX + 192);
        this.cameraBottom = 240;
        this.winTakesCity = winTakesCity;
        this.lossGivesCity = lossGivesCity;
        this.isPlayerAttacker = isPlayerAttacker;
    }

    /**
     * Called once per frame. The frame counter wraps at 100, and many states reset it to 0 to time
     * their own steps. Terrain is drawn first in every state except the clash states 6 and 7,
     * which paint their own background, so units, markers and banners go on top.
     */
    public void update() {
        ++this.frameCounter;
        this.frameCounter %= 100;
        int i;
        if(super.state != 6 && super.state != 7) {
            this.drawTerrain();
        }

        // States: 0 camera pan, 1 free cursor, 2 phase banner, 3 menu or unit info, 4 moving a
        // unit, 5 next enemy, 6 and 7 clash, 8 enemy walking, 9 formation choice, 10 player attack
        // slide, 11 fallen generals, 12 battle result, 13 retreat.
        switch(super.state) {
        case 0:
            // Pans the cursor one tile per frame between the selected player unit and the acting
            // enemy. panCamera switches to state 2 when the route is done.
            this.drawUnits(true);
            this.panCamera(this.playerPhase);
            break;
        case 1:
            this.drawUnits(false);
            this.drawCursor();
            this.moveCursor();
            break;
        case 12:
        case 2:
            int color = 0;
            this.drawUnits(true);
            String text = "";
            String banner;
            // State 12 ends the battle. The target city's name is added on a win with winTakesCity
            // or a loss with lossGivesCity, and after 20 frames endBattle returns to the city
            // scene. targetCity counts from 1, hence the - 1.
            if(super.state == 12) {
                if(this.victory) {
                    banner = this.game.gameData.battleLabels[8];
                    if(this.winTakesCity) {
                        banner = banner + this.game.gameData.battleLabels[16] + this.game.cityScreen.cities[this.game.cityScreen.targetCity - 1].name;
                    }
                } else {
                    banner = this.game.gameData.battleLabels[9];
                    if(this.lossGivesCity) {
                        banner = banner + this.game.cityScreen.cities[this.game.cityScreen.targetCity - 1].name + this.game.gameData.battleLabels[17];
                    }
                }

                this.game.cityScreen.drawBanner(banner, false);
                if(this.frameCounter > 20) {
                    this.endBattle();
                }
            } else {
                // Phase banner. The label flashes dark gray on every third frame and is white
                // otherwise.
                if(this.playerPhase) {
                    text = this.game.gameData.battleLabels[10];
                    color = -1438366533;
                } else {
                    text = this.game.gameData.battleLabels[11];
                    color = -1715780540;
                }

                this.game.drawTintedTextBox(null, 0, 96, screenWidth, 20, color);
                if(this.frameCounter % 3 == 1) {
                    this.game.graphics.setColor(4473924);
                } else {
                    this.game.graphics.setColor(16777215);
                }

                this.game.graphics.setFont(this.game.smallFont);
                // Centres the label by treating each character as 12 pixels wide, so a 6-character
                // label starts 36 pixels left of centre.
                int centerX = screenWidth / 2;
                int halfLength = text.length() / 2;
                this.game.graphics.drawString(text, centerX - halfLength * 12, 96, 0);
                // After 8 frames the banner gives way. The player phase starts with the cursor on
                // the selected unit and a fresh budget; the enemy phase starts with every acted
                // flag cleared and enters state 5.
                if(this.frameCounter > 7) {
                    this.frameCounter = 0;
                    if(this.playerPhase) {
                        // If the selected unit was removed, the first active row takes over.
                        if(this.playerUnits[this.playerIndex][4] == 1) {
                            for(i = 0; i < this.playerUnits.length; ++i) {
                                if(this.playerUnits[i][4] == 0) {
                                    this.playerIndex = i;
                                    break;
                                }
                            }
                        }

                        this.setCursor(this.playerUnits[this.playerIndex][0], this.playerUnits[this.playerIndex][1]);
                        ++this.turnCount;
                        // The budget counts every row, removed ones too, so 3 rows give 36 moves.
                        this.movesLeft = this.playerUnits.length * 12;
                        super.state = 1;
                    } else {
                        for(i = 0; i < this.enemyActed.length; ++i) {
                            this.enemyActed[i] = false;
                        }

                        this.movesLeft = this.enemyUnits.length * 12;
                        super.state = 5;
                    }
                }
            }
            break;
        case 3:
            this.drawUnitsNoCursor();
            this.drawStatePanel(this.findUnitAtCursor());
            break;
        case 4:
            this.drawUnitsNoCursor();
            this.drawCursor();
            // Costs are recomputed each frame because the cursor moves with the unit in this
            // state.
            this.computeMoveCosts();
            this.drawMoveMarkers();
            this.drawMovesLeft();
            this.moveCursor();

            // computeMoveCosts, the markers and moveCursor all run before this clear, so a move
            // tests the costs computed this frame.
            for(i = 0; i < this.moveCosts.length; ++i) {
                this.moveCosts[i] = 0;
            }
            break;
        case 5:
            this.drawUnits(true);
            // Each enemy action starts once frameCounter passes 3. beginEnemyTurn resets the
            // counter, so an enemy that passes also waits before the next one acts.
            if(this.frameCounter > 3) {
                this.beginEnemyTurn();
            }
            break;
        case 6:
            // Drops the cached images and restarts the frame count so drawClash times its
            // animation from 0.
            this.cachedBackground = null;
            this.cachedOverlay = null;
            this.frameCounter = 0;
            super.state = 7;
            break;
        case 7:
            this.drawClash();
            break;
        case 8:
            // Enemy walk. Player units are drawn still, and the walking enemy, whose tile is the
            // cursor, is left to moveEnemyAlongPath so it is not drawn twice.
            for(i = 0; i < this.playerUnits.length; ++i) {
                if(this.playerUnits[i][4] == 0) {
                    this.drawUnitSprite(this.playerUnits[i][0] - this.cameraX, this.playerUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.playerUnits[i][2]].troops.type, false, this.playerUnits[i][3]);
                }
            }

            for(i = 0; i < this.enemyUnits.length; ++i) {
                if(this.enemyUnits[i][4] == 0 && (this.enemyUnits[i][0] != this.cursorX || this.enemyUnits[i][1] != this.cursorY)) {
                    this.drawUnitSprite(this.enemyUnits[i][0] - this.cameraX, this.enemyUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.enemyUnits[i][2]].troops.type, true, this.enemyUnits[i][3]);
                }
            }

            this.moveEnemyAlongPath();
            break;
        case 9:
        case 10:
            // State 9 waits for the formation choice. State 10 is the attack slide after the
            // choice is confirmed, and it resolves the clash after four frames.
            this.drawUnits(false);
            // battleLabels[12] packs one 3-character formation name per mode, so mode 2 reads
            // characters 6 to 8.
            String formationNames = this.game.gameData.battleLabels[12];
            this.game.drawPlainTextBox(this.game.gameData.battleLabels[13] + formationNames.substring(this.formation * 3, this.formation * 3 + 3), 0, screenHeight - 20, screenWidth, 20);
            if(super.state == 9) {
                // The attacker's stats go on the left and the target's on the right.
                this.drawUnitInfoPanel(this.playerUnits, this.playerIndex, false);
                this.drawUnitInfoPanel(this.enemyUnits, this.targetIndex, true);

                // Formation picker: four boxes 46 pixels apart, with the chosen one overlaid by
                // lineupImage2.
                for(i = 0; i < 4; ++i) {
                    // Box i shows lineupImage3 from source x 21 * i, one third of its width. Box 3
                    // draws the frame at 21 mirrored.
                    this.game.drawImageClipped(4 + 46 * i, 88, this.game.gameScene.lineupImage1.getWidth(), this.game.gameScene.lineupImage1.getHeight(), 0, 0, this.game.gameScene.lineupImage1);
                    if(i != 3) {
                        this.game.drawImageClipped(8 + 46 * i, 94, this.game.gameScene.lineupImage3.getWidth() / 3, this.game.gameScene.lineupImage3.getHeight(), i * 21, 0, this.game.gameScene.lineupImage3);
                    } else {
                        this.game.drawImageMirrored(8 + 46 * i, 94, this.game.gameScene.lineupImage3.getWidth() / 3, this.game.gameScene.lineupImage3.getHeight(), 21, 0, this.game.gameScene.lineupImage3);
                    }
                }

                this.game.drawImageClipped(4 + this.formation * 46, 88, this.game.gameScene.lineupImage1.getWidth(), this.game.gameScene.lineupImage1.getHeight(), 0, 0, this.game.gameScene.lineupImage2);
            }

            if(super.state == 10) {
                // The attack slides from the cursor, which sits on the moving unit in this mode,
                // toward the target row.
                this.animateAttack(this.cursorX, this.cursorY, this.enemyUnits[this.targetIndex][0], this.enemyUnits[this.targetIndex][1]);
            }
            break;
        case 11:
            // Fallen generals are left out here and flashed by drawFallenGenerals instead. After 10
            // frames their rows are marked removed, found by general id.
            for(i = 0; i < this.playerUnits.length; ++i) {
                if(this.playerUnits[i][4] == 0 && this.playerUnits[i][2] != this.fallenGenerals[0]) {
                    this.drawUnitSprite(this.playerUnits[i][0] - this.cameraX, this.playerUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.playerUnits[i][2]].troops.type, false, this.playerUnits[i][3]);
                }
            }

            for(i = 0; i < this.enemyUnits.length; ++i) {
                if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][2] != this.fallenGenerals[1]) {
                    this.drawUnitSprite(this.enemyUnits[i][0] - this.cameraX, this.enemyUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.enemyUnits[i][2]].troops.type, false, this.enemyUnits[i][3]);
                }
            }

            if(this.fallenGenerals != null) {
                this.drawFallenGenerals();
            }

            if(this.frameCounter > 10) {
                this.frameCounter = 0;
                if(this.fallenGenerals[0] != -1) {
                    for(i = 0; i < this.playerUnits.length; ++i) {
                        if(this.playerUnits[i][2] == this.fallenGenerals[0]) {
                            this.playerUnits[i][4] = 1;
                            break;
                        }
                    }
                }

                if(this.fallenGenerals[1] != -1) {
                    for(i = 0; i < this.enemyUnits.length; ++i) {
                        if(this.enemyUnits[i][2] == this.fallenGenerals[1]) {
                            this.enemyUnits[i][4] = 1;
                            break;
                        }
                    }
                }

                // With the rows removed, nextTurnState either sees a wiped-out side and ends the
                // battle or lets the current phase go on.
                this.nextTurnState();
            }
            break;
        // Ending banner for 10 frames. As attacker, if retreat picked a unit, its name
        // shows until frame 20; as defender the loss message shows until frame 20. Then
        // endBattle.
        case 13:
            if(this.frameCounter < 10) {
                this.game.cityScreen.drawBanner(this.game.gameData.battleLabels[14], false);
            } else if(this.isPlayerAttacker) {
                if(this.leavingUnit == -1) {
                    this.endBattle();
                } else if(this.frameCounter < 20) {
                    this.game.cityScreen.drawBanner(this.game.cityScreen.generals[this.playerUnits[this.leavingUnit][2]].name + this.game.gameData.battleLabels[15], false);
                } else {
                    this.endBattle();
                }
            } else if(this.frameCounter < 20) {
                String message = this.game.gameData.battleLabels[18];
                if(this.lossGivesCity) {
                    message = message + this.game.cityScreen.cities[this.game.cityScreen.targetCity - 1].name + this.game.gameData.battleLabels[17];
                }

                this.game.cityScreen.drawBanner(message, false);
            } else {
                this.endBattle();
            }
        }

    }

    /**
     * Draws every active unit at its position relative to the camera. Player units always animate;
     * animateEnemies decides whether enemies do too.
     */
    public void drawUnits(boolean animateEnemies) {
        for(int i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0) {
                this.drawUnitSprite(this.playerUnits[i][0] - this.cameraX, this.playerUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.playerUnits[i][2]].troops.type, true, this.playerUnits[i][3]);
            }
        }

        for(int i = 0; i < this.enemyUnits.length; ++i) {
            if(this.enemyUnits[i][4] == 0) {
                this.drawUnitSprite(this.enemyUnits[i][0] - this.cameraX, this.enemyUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.enemyUnits[i][2]].troops.type, animateEnemies, this.enemyUnits[i][3]);
            }
        }

    }

    /**
     * Draws every active unit except one standing on the cursor tile, all with still frames, so
     * the caller can draw that unit blinking or highlighted on its own.
     */
    public void drawUnitsNoCursor() {
        for(int i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0 && (this.playerUnits[i][0] != this.cursorX || this.playerUnits[i][1] != this.cursorY)) {
                this.drawUnitSprite(this.playerUnits[i][0] - this.cameraX, this.playerUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.playerUnits[i][2]].troops.type, false, this.playerUnits[i][3]);
            }
        }

        for(int i = 0; i < this.enemyUnits.length; ++i) {
            if(this.enemyUnits[i][4] == 0 && (this.enemyUnits[i][0] != this.cursorX || this.enemyUnits[i][1] != this.cursorY)) {
                this.drawUnitSprite(this.enemyUnits[i][0] - this.cameraX, this.enemyUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.enemyUnits[i][2]].troops.type, false, this.enemyUnits[i][3]);
            }
        }

    }

    /**
     * Applies the battle outcome to the city scene and returns to it through the scene transition.
     * As attacker, a win with winTakesCity gives the target city to cityScreen.faction, and each
     * surviving player general's city is copied from enemyUnits[0]'s general. As defender, a loss
     * with lossGivesCity gives the target city to the faction of the city at cityIndex, and each
     * surviving enemy general's city is copied from playerUnits[0]'s general.
     */
    public void endBattle() {
        // Restarts the city scene's frame timing before it becomes active.
        this.game.cityScreen.frameCounter = 0;
        if(this.isPlayerAttacker) {
            if(this.victory && this.winTakesCity) {
                this.game.cityScreen.cities[this.game.cityScreen.targetCity - 1].faction = this.game.cityScreen.faction;

                for(int i = 0; i < this.playerUnits.length; ++i) {
                    if(this.playerUnits[i][4] == 0) {
                        this.game.cityScreen.generals[this.playerUnits[i][2]].city = this.game.cityScreen.generals[this.enemyUnits[0][2]].city;
                    }
                }
            }

            // After an attack the city scene resumes in state 1, and the city's generals are
            // gathered again only while turns remain.
            this.game.cityScreen.state = 1;
            if(this.game.cityScreen.turnsLeft != 0) {
                this.game.cityScreen.collectCityGenerals(this.game.cityScreen.cityIndex);
            }
        } else {
            if(this.lossGivesCity) {
                if(!this.victory) {
                    this.game.cityScreen.cities[this.game.cityScreen.targetCity - 1].faction = this.game.cityScreen.cities[this.game.cityScreen.cityIndex - 1].faction;

                    for(int i = 0; i < this.enemyUnits.length; ++i) {
                        if(this.enemyUnits[i][4] == 0) {
                            this.game.cityScreen.generals[this.enemyUnits[i][2]].city = this.game.cityScreen.generals[this.playerUnits[0][2]].city;
                        }
                    }
                }
            } else {
                // When the city cannot change hands, the target city's generals are gathered
                // again.
                this.game.cityScreen.collectCityGenerals(this.game.cityScreen.targetCity);
            }

            this.game.cityScreen.state = 14;
        }

        // The transition brings up cityScreen, and the battle sound is replaced by sound 0.
        this.game.transitionScene.open(this, this.game.cityScreen, true);
        SoundPlayer.stopSound();
        this.soundPlayer.playSound(0, true);
    }

    /**
     * Called from menu entry 2 before the ending banner. Every surviving player general is set
     * back to strength 100, one bar. As defender, all survivors get faction -1 and -1 is returned. As
     * attacker, when more than one survive and randomInt(0, 2) gives 0, the general at a random
     * row index gets faction -1 and that index is returned for the banner; otherwise -1.
     */
    public byte retreat() {
        byte chosen = -1;
        byte alive = 0;

        int i;
        for(i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0) {
                ++alive;
                // The strength reset runs before either branch, so generals who leave through the
                // faction change are also at 100.
                this.game.cityScreen.generals[this.playerUnits[i][2]].troops.count = 100;
            }
        }

        if(!this.isPlayerAttacker) {
            for(i = 0; i < this.playerUnits.length; ++i) {
                if(this.playerUnits[i][4] == 0) {
                    ++alive;
                    this.game.cityScreen.generals[this.playerUnits[i][2]].faction = -1;
                }
            }
        } else {
            // chosen is drawn from 0 to the number of survivors minus 1 and is used directly as a
            // playerUnits row.
            chosen = (byte)this.game.randomInt(0, alive - 1);
            if(alive > 1 && this.game.randomInt(0, 2) == 0) {
                this.game.cityScreen.generals[this.playerUnits[chosen][2]].faction = -1;
            } else {
                chosen = -1;
            }
        }

        return chosen;
    }

    /**
     * Blinks each fallen general's unit on even frames and names it with battleLabels[0]. The
     * player's general goes in a box at the bottom; the enemy's goes at the top right, shifted 12
     * pixels further left when the name is longer than 2 characters.
     */
    public void drawFallenGenerals() {
        if(this.fallenGenerals[0] != -1) {
            for(int i = 0; i < this.playerUnits.length; ++i) {
                if(this.playerUnits[i][4] == 0 && this.playerUnits[i][2] == this.fallenGenerals[0] && this.frameCounter % 2 == 0) {
                    this.drawUnitSprite(this.playerUnits[i][0] - this.cameraX, this.playerUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.playerUnits[i][2]].troops.type, true, this.playerUnits[i][3]);
                }
            }

            String message = this.game.cityScreen.generals[this.fallenGenerals[0]].name + this.game.gameData.battleLabels[0];
            this.game.drawPlainTextBox(message, 0, screenHeight - 12 - 6, screenWidth, 20);
        }

        if(this.fallenGenerals[1] != -1) {
            for(int i = 0; i < this.enemyUnits.length; ++i) {
                if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][2] == this.fallenGenerals[1] && this.frameCounter % 2 == 0) {
                    this.drawUnitSprite(this.enemyUnits[i][0] - this.cameraX, this.enemyUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.enemyUnits[i][2]].troops.type, true, this.enemyUnits[i][3]);
                }
            }

            this.game.drawPlainTextBox(null, 0, 0, screenWidth, 20);
            int nameX = screenWidth - 74;
            if(this.game.cityScreen.generals[this.fallenGenerals[1]].name.length() > 2) {
                nameX = screenWidth - 86;
            }

            this.game.graphics.drawString(this.game.cityScreen.generals[this.fallenGenerals[1]].name + this.game.gameData.battleLabels[0], nameX, 1, 0);
        }

    }

    /**
     * Animates one clash as two groups of bars that advance toward each other. Player bars are
     * drawn mirrored at x = battleTime² / 4 + offset * 5 and enemy bars at screenWidth - 20 -
     * offset * 5 - battleTime² / 7, with slot i on y = 50 + 10 * i. At battleTime 10, a player bar
     * with offset 6 sits at 25 + 30 = 55. From frame 18 both loss totals are shown, and at frame
     * 34 control passes to nextTurnState, or to state 11 when a general fell.
     */
    public void drawClash() {
        int i;
        this.battleTime = this.frameCounter;

        for(i = 0; i < 3; ++i) {
            // Three copies of fightBackground, 59 pixels apart, cover the width.
            this.game.graphics.drawImage(this.game.gameScene.fightBackground, i * 59, 0, 0);
        }

        if(this.frameCounter > 17) {
            this.game.drawPlainTextBox(null, 0, 0, screenWidth, 20);
            this.game.graphics.drawString(this.game.gameData.battleLabels[1] + this.losses[1] * 100 + this.game.gameData.battleLabels[3], screenWidth - 88, 1, 0);
            String message = this.game.gameData.battleLabels[2] + this.losses[0] * 100 + this.game.gameData.battleLabels[3];
            this.game.drawPlainTextBox(message, 0, screenHeight - 12 - 6, screenWidth, 20);
        }

        if(this.frameCounter > 33) {
            this.frameCounter = 0;
            if(this.fallenGenerals[0] == -1 && this.fallenGenerals[1] == -1) {
                this.nextTurnState();
            } else {
                super.state = 11;
            }

        } else {
            // Opening: battleTime follows the frame up to 5 and holds there through frame 10. The
            // counter then jumps back to 5 once, so the advance resumes from the pause point and
            // runs on to frame 33.
            if(!this.introPlayed) {
                if(this.frameCounter > 10) {
                    this.frameCounter = 5;
                    this.battleTime = 5;
                    this.introPlayed = true;
                } else if(this.frameCounter > 4) {
                    this.battleTime = 5;
                }
            }

            if(this.frameCounter > 14) {
                ++this.animFrame;
            }

            // Lost bars fly off only after frame 14, on frames not divisible by 5. Each drawn
            // frame moves them back by animFrame / 5 pixels and up by 4 - animFrame² / 50, so they
            // rise 4 pixels while animFrame is under 8, level out at 15 and fall from 16.
            for(i = this.playerBars.length - 1; i >= 0; --i) {
                if(this.frameCounter > 14 && this.frameCounter % 5 != 0) {
                    if(this.playerBarLost[i]) {
                        if(this.playerBarX[i] == 0) {
                            // The first flight frame starts the bar where it stood.
                            this.playerBarX[i] = this.battleTime * this.battleTime / 4 + this.playerBars[i] * 5;
                        }

                        if(this.playerBarY[i] == 0) {
                            this.playerBarY[i] = 50 + i * 10;
                        }

                        this.playerBarX[i] = this.playerBarX[i] - this.animFrame / 5;
                        this.playerBarY[i] = this.playerBarY[i] - (4 - this.animFrame * this.animFrame / 50);
                        this.game.drawImageMirrored(this.playerBarX[i], this.playerBarY[i], 24, 24, 984, 0, this.game.gameScene.mapImage);
                    }

                    if(this.enemyBarLost[i]) {
                        if(this.enemyBarX[i] == 0) {
                            this.enemyBarX[i] = screenWidth - 20 - this.enemyBars[i] * 5 - this.battleTime * this.battleTime / 7;
                        }

                        if(this.enemyBarY[i] == 0) {
                            this.enemyBarY[i] = 50 + i * 10;
                        }

                        this.enemyBarX[i] = this.enemyBarX[i] + this.animFrame / 5;
                        this.enemyBarY[i] = this.enemyBarY[i] - (4 - this.animFrame * this.animFrame / 50);
                        this.game.drawImageClipped(this.enemyBarX[i], this.enemyBarY[i], 24, 24, 984, 0, this.game.gameScene.mapImage);
                    }
                }
            }

            // Surviving bars alternate between two image columns every two frames: (15 + type) *
            // 24 and the next column. Type 20 therefore uses 840 and 864, the same columns
            // drawUnitSprite uses. Through frame 14, lost bars are still drawn here as survivors.
            for(i = 0; i < this.playerBars.length; ++i) {
                if(this.frameCounter > 14) {
                    if(this.frameCounter / 2 % 2 == 0) {
                        if(!this.playerBarLost[i] && this.playerBars[i] != -1) {
                            this.game.drawImageMirrored(this.battleTime * this.battleTime / 4 + this.playerBars[i] * 5, 50 + i * 10, 24, 24, (15 + this.game.cityScreen.generals[this.playerGeneral].troops.type) * 24, 0, this.game.gameScene.mapImage);
                        }

                        if(!this.enemyBarLost[i] && this.enemyBars[i] != -1) {
                            this.game.drawImageClipped(screenWidth - 20 - this.enemyBars[i] * 5 - this.battleTime * this.battleTime / 7, 50 + i * 10, 24, 24, (15 + this.game.cityScreen.generals[this.enemyGeneral].troops.type) * 24, 0, this.game.gameScene.mapImage);
                        }
                    } else {
                        if(!this.playerBarLost[i] && this.playerBars[i] != -1) {
                            this.game.drawImageMirrored(this.battleTime * this.battleTime / 4 + this.playerBars[i] * 5, 50 + i * 10, 24, 24, (16 + this.game.cityScreen.generals[this.playerGeneral].troops.type) * 24, 0, this.game.gameScene.mapImage);
                        }

                        if(!this.enemyBarLost[i] && this.enemyBars[i] != -1) {
                            this.game.drawImageClipped(screenWidth - 20 - this.enemyBars[i] * 5 - this.battleTime * this.battleTime / 7, 50 + i * 10, 24, 24, (15 + this.game.cityScreen.generals[this.enemyGeneral].troops.type + 1) * 24, 0, this.game.gameScene.mapImage);
                        }
                    }
                } else if(this.frameCounter / 2 % 2 == 0) {
                    if(this.playerBars[i] != -1) {
                        this.game.drawImageMirrored(this.battleTime * this.battleTime / 4 + this.playerBars[i] * 5, 50 + i * 10, 24, 24, (15 + this.game.cityScreen.generals[this.playerGeneral].troops.type) * 24, 0, this.game.gameScene.mapImage);
                    }

                    if(this.enemyBars[i] != -1) {
                        this.game.drawImageClipped(screenWidth - 20 - this.enemyBars[i] * 5 - this.battleTime * this.battleTime / 7, 50 + i * 10, 24, 24, (15 + this.game.cityScreen.generals[this.enemyGeneral].troops.type) * 24, 0, this.game.gameScene.mapImage);
                    }
                } else {
                    if(this.playerBars[i] != -1) {
                        this.game.drawImageMirrored(this.battleTime * this.battleTime / 4 + this.playerBars[i] * 5, 50 + i * 10, 24, 24, (16 + this.game.cityScreen.generals[this.playerGeneral].troops.type) * 24, 0, this.game.gameScene.mapImage);
                    }

                    if(this.enemyBars[i] != -1) {
                        this.game.drawImageClipped(screenWidth - 20 - this.enemyBars[i] * 5 - this.battleTime * this.battleTime / 7, 50 + i * 10, 24, 24, (15 + this.game.cityScreen.generals[this.enemyGeneral].troops.type + 1) * 24, 0, this.game.gameScene.mapImage);
                    }
                }
            }

        }
    }

    /**
     * Decides what follows an action. A side with no active row ends the battle in state 12, and
     * the player's side is checked first, so losing both sides at once counts as a defeat.
     * Otherwise a spent budget hands the phase to the other side through state 0. A player phase
     * with moves left returns to state 1 on the selected unit, replaced by the first active row if
     * it was removed. An enemy phase with moves left goes to state 5 for the next enemy.
     */
    public void nextTurnState() {
        int firstPlayer = -1;

        int i;
        for(i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0) {
                firstPlayer = i;
                break;
            }
        }

        if(firstPlayer == -1) {
            this.victory = false;
            super.state = 12;
        } else {
            int firstEnemy = -1;

            for(i = 0; i < this.enemyUnits.length; ++i) {
                if(this.enemyUnits[i][4] == 0) {
                    firstEnemy = i;
                    break;
                }
            }

            if(firstEnemy == -1) {
                this.victory = true;
                super.state = 12;
            } else if(this.playerPhase) {
                if(this.movesLeft <= 0) {
                    this.playerPhase = false;
                    this.frameCounter = 0;
                    super.state = 0;
                } else {
                    if(this.playerUnits[this.playerIndex][4] == 1) {
                        int next = 0;

                        for(i = 0; i < this.playerUnits.length; ++i) {
                            if(this.playerUnits[i][4] == 0) {
                                next = i;
                                break;
                            }
                        }

                        if(next == this.playerIndex) {
                            this.victory = false;
                            super.state = 12;
                            return;
                        }

                        this.playerIndex = next;
                    }

                    this.setCursor(this.playerUnits[this.playerIndex][0], this.playerUnits[this.playerIndex][1]);
                    super.state = 1;
                }
            } else if(this.movesLeft <= 0) {
                this.playerPhase = true;
                this.frameCounter = 0;
                super.state = 0;
            } else {
                this.frameCounter = 0;
                super.state = 5;
            }
        }

    }

    /**
     * Fills moveCosts for the four neighbours of the cursor tile, in the order up, down, left,
     * right. At a map edge the cursor's own tile cost stands in. Enemy checks run last, so an
     * enemy mark overrides anything else, and a unit on the cursor tile itself is skipped. Callers
     * clear the array after use.
     */
    public void computeMoveCosts() {
        int i;
        // At row 0 the up cost is the cursor's own tile cost, so a positive value there still
        // fails moveCursor's cursorY > 0 test. The other edges work the same way.
        if(this.cursorY / 24 == 0) {
            this.moveCosts[0] = this.tiles[0][this.cursorX / 24].moveCost;
        } else {
            this.moveCosts[0] = this.tiles[this.cursorY / 24 - 1][this.cursorX / 24].moveCost;
        }

        if(this.cursorY / 24 == this.tiles.length - 1) {
            this.moveCosts[1] = this.tiles[this.cursorY / 24][this.cursorX / 24].moveCost;
        } else {
            this.moveCosts[1] = this.tiles[this.cursorY / 24 + 1][this.cursorX / 24].moveCost;
        }

        if(this.cursorX / 24 == 0) {
            this.moveCosts[2] = this.tiles[this.cursorY / 24][0].moveCost;
        } else {
            this.moveCosts[2] = this.tiles[this.cursorY / 24][this.cursorX / 24 - 1].moveCost;
        }

        if(this.cursorX / 24 == this.tiles[0].length - 1) {
            this.moveCosts[3] = this.tiles[this.cursorY / 24][this.cursorX / 24].moveCost;
        } else {
            this.moveCosts[3] = this.tiles[this.cursorY / 24][this.cursorX / 24 + 1].moveCost;
        }

        for(i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0 && (this.playerUnits[i][0] != this.cursorX || this.playerUnits[i][1] != this.cursorY)) {
                if(this.playerUnits[i][1] == this.cursorY - 24 && this.playerUnits[i][0] == this.cursorX) {
                    this.moveCosts[0] = -1;
                } else if(this.playerUnits[i][1] == this.cursorY + 24 && this.playerUnits[i][0] == this.cursorX) {
                    this.moveCosts[1] = -1;
                } else if(this.playerUnits[i][0] == this.cursorX - 24 && this.playerUnits[i][1] == this.cursorY) {
                    this.moveCosts[2] = -1;
                } else if(this.playerUnits[i][0] == this.cursorX + 24 && this.playerUnits[i][1] == this.cursorY) {
                    this.moveCosts[3] = -1;
                }
            }
        }

        for(i = 0; i < this.enemyUnits.length; ++i) {
            if(this.enemyUnits[i][4] == 0) {
                if(this.enemyUnits[i][1] == this.cursorY - 24 && this.enemyUnits[i][0] == this.cursorX) {
                    this.moveCosts[0] = -2;
                } else if(this.enemyUnits[i][1] == this.cursorY + 24 && this.enemyUnits[i][0] == this.cursorX) {
                    this.moveCosts[1] = -2;
                } else if(this.enemyUnits[i][0] == this.cursorX - 24 && this.enemyUnits[i][1] == this.cursorY) {
                    this.moveCosts[2] = -2;
                } else if(this.enemyUnits[i][0] == this.cursorX + 24 && this.enemyUnits[i][1] == this.cursorY) {
                    this.moveCosts[3] = -2;
                }
            }
        }

    }

    /**
     * Advances the acting enemy one path entry every 3 frames, stopping on the entry before the
     * target's tile. With a 4-entry path it stands on entries 0, 1 and 2 over frames 0 to 8, and
     * from frame 9 animateAttack slides from entry 2 into entry 3. The unit row itself is updated,
     * and setCursor keeps the camera on it.
     */
    public void moveEnemyAlongPath() {
        if(this.frameCounter / 3 < this.path.length - 1) {
            this.enemyUnits[this.enemyIndex][0] = this.path[this.frameCounter / 3][0];
            this.enemyUnits[this.enemyIndex][1] = this.path[this.frameCounter / 3][1];
            this.setCursor(this.enemyUnits[this.enemyIndex][0], this.enemyUnits[this.enemyIndex][1]);
            this.drawUnitSprite(this.enemyUnits[this.enemyIndex][0] - this.cameraX, this.enemyUnits[this.enemyIndex][1] - this.cameraY, this.game.cityScreen.generals[this.enemyUnits[this.enemyIndex][2]].troops.type, true, this.enemyUnits[this.enemyIndex][3]);
        } else {
            this.drawUnitSprite(this.enemyUnits[this.enemyIndex][0] - this.cameraX, this.enemyUnits[this.enemyIndex][1] - this.cameraY, this.game.cityScreen.generals[this.enemyUnits[this.enemyIndex][2]].troops.type, true, this.enemyUnits[this.enemyIndex][3]);
            this.animateAttack(this.path[this.path.length - 2][0], this.path[this.path.length - 2][1], this.path[this.path.length - 1][0], this.path[this.path.length - 1][1]);
        }

    }

    /**
     * Returns bars lost: [0] is what the attacker inflicts on the defender, [1] is the defender's
     * counter. Each is summed on a scale where 100 is one bar, divided by 100 truncating toward
     * zero, then clamped at 0. Example: strength 500, attack 3, no type bonus, formation 1 (150),
     * no stat bonuses, attacker power 80, defender skill 70, roll 0. That sums to 5*3 + 150 +
     * 160 - 140 = 185, so 1 bar.
     */
    public byte[] calcCombatDamage(byte attacker, byte defender) {
        byte[] damage = new byte[2];
        byte typeBonus = 0;
        int formationBonus = 0;
        int attackerPowerBonus = 0;
        int defenderPowerBonus = 0;
        byte attackerSkillBonus = 0;
        int defenderSkillBonus = 0;
        // Type 20 against 22, and type 22 against 24, add the attacker's advantage to its attack term.
        // The counter never gets this bonus.
        switch(this.game.cityScreen.generals[attacker].troops.type) {
        case 20:
            if(this.game.cityScreen.generals[defender].troops.type == 22) {
                typeBonus = this.game.cityScreen.generals[attacker].troops.advantage;
            }
            break;
        case 22:
            if(this.game.cityScreen.generals[defender].troops.type == 24) {
                typeBonus = this.game.cityScreen.generals[attacker].troops.advantage;
            }
        }

        // The formation of the side whose phase it is. The attack gets formationBonus in full and
        // the counter gets it minus 100, so formation 0 costs the counter one bar's worth and
        // formation 3 adds one.
        byte formation;
        if(this.playerPhase) {
            formation = this.formation;
        } else {
            formation = this.enemyFormation;
        }

        switch(formation) {
        case 0:
            formationBonus = 0;
            break;
        case 1:
            formationBonus = 150;
            break;
        case 2:
            formationBonus = 50;
            break;
        case 3:
            formationBonus = 200;
        }

        // Power bonuses in whole bars: 90 to 94 gives 1, above 94 other than 99 gives 2, and
        // exactly 99 gives 5 to an attacker but 4 to a defender.
        if(this.game.cityScreen.generals[attacker].power == 99) {
            attackerPowerBonus = 5;
        } else if(this.game.cityScreen.generals[attacker].power > 94) {
            attackerPowerBonus = 2;
        } else if(this.game.cityScreen.generals[attacker].power > 89) {
            attackerPowerBonus = 1;
        }

        if(this.game.cityScreen.generals[defender].power == 99) {
            defenderPowerBonus = 4;
        } else if(this.game.cityScreen.generals[defender].power > 94) {
            defenderPowerBonus = 2;
        } else if(this.game.cityScreen.generals[defender].power > 89) {
            defenderPowerBonus = 1;
        }

        // Skill bonuses: 90 to 94 gives 1, above 94 gives 2, and exactly 99 gives 3. Each side's
        // skill bonus is taken off the other side's term.
        if(this.game.cityScreen.generals[attacker].skill == 99) {
            attackerSkillBonus = 3;
        } else if(this.game.cityScreen.generals[attacker].skill > 94) {
            attackerSkillBonus = 2;
        } else if(this.game.cityScreen.generals[attacker].skill > 89) {
            attackerSkillBonus = 1;
        }

        if(this.game.cityScreen.generals[defender].skill == 99) {
            defenderSkillBonus = 3;
        } else if(this.game.cityScreen.generals[defender].skill > 94) {
            defenderSkillBonus = 2;
        } else if(this.game.cityScreen.generals[defender].skill > 89) {
            defenderSkillBonus = 1;
        }

        // Below 300 troops the attacker's roll is drawn with randomInt(-1, 3) instead of
        // randomInt(-1, 1), and the counter's with randomInt(-3, 1).
        int spread = 1;
        if(this.game.cityScreen.generals[attacker].troops.count < 300) {
            spread = 3;
        }

        // Troops count in whole bars, so 550 troops give 5. Power and skill trade 2 per point
        // against each other before the final division by 100.
        damage[0] = (byte)((this.game.cityScreen.generals[attacker].troops.count / 100 * (this.game.cityScreen.generals[attacker].troops.attack + typeBonus) + formationBonus + (attackerPowerBonus - defenderSkillBonus) * 100 + this.game.cityScreen.generals[attacker].power * 2 - this.game.cityScreen.generals[defender].skill * 2 + this.game.randomInt(-1, spread) * 100) / 100);
        if(damage[0] < 0) {
            damage[0] = 0;
        }

        // The counter uses the defender's own bars and attack without typeBonus, and the same
        // formationBonus less 100.
        damage[1] = (byte)((this.game.cityScreen.generals[defender].troops.count / 100 * this.game.cityScreen.generals[defender].troops.attack + (formationBonus - 100) + (defenderPowerBonus - attackerSkillBonus) * 100 + this.game.cityScreen.generals[defender].power * 2 - this.game.cityScreen.generals[attacker].skill * 2 + this.game.randomInt(-spread, 1) * 100) / 100);
        if(damage[1] < 0) {
            damage[1] = 0;
        }

        return damage;
    }

    /**
     * Resolves one clash and sets up its animation. Whichever side attacks, playerGeneral
     * holds the player's general and enemyGeneral the enemy's. Index 0 of losses and
     * fallenGenerals is always the player's side and index 1 the enemy's, and drawClash and
     * state 11 rely on that.
     */
    public void resolveClash(byte attacker, byte defender) {
        byte attackerBars = 0;
        byte defenderBars = 0;
        byte[] damage = this.calcCombatDamage(attacker, defender);
        this.losses = new byte[2];
        this.fallenGenerals = new byte[2];

        for(int i = 0; i < this.fallenGenerals.length; ++i) {
            this.fallenGenerals[i] = -1;
        }

        byte tileType;
        // In the player phase the player attacks, so the counter damage[1] is the player's loss.
        // In the enemy phase the roles swap, and damage[0] is the player's loss.
        if(this.playerPhase) {
            tileType = this.tiles[this.enemyUnits[this.targetIndex][1] / 24][this.enemyUnits[this.targetIndex][0] / 24].type;
            this.playerGeneral = attacker;
            this.enemyGeneral = defender;
            // attackerBars and defenderBars always hold the player's and the enemy's bar count,
            // troops / 100, whichever side attacks. For example, the player's 750 troops give 7
            // bars.
            attackerBars = (byte)(this.game.cityScreen.generals[attacker].troops.count / 100);
            defenderBars = (byte)(this.game.cityScreen.generals[defender].troops.count / 100);
            if(damage[1] > attackerBars) {
                this.losses[0] = attackerBars;
            } else {
                this.losses[0] = damage[1];
            }

            if(damage[0] > defenderBars) {
                this.losses[1] = defenderBars;
            } else {
                this.losses[1] = damage[0];
            }
        } else {
            tileType = this.tiles[this.playerUnits[this.targetIndex][1] / 24][this.playerUnits[this.targetIndex][0] / 24].type;
            this.playerGeneral = defender;
            this.enemyGeneral = attacker;
            this.losses[0] = damage[0];
            this.losses[1] = damage[1];
            attackerBars = (byte)(this.game.cityScreen.generals[defender].troops.count / 100);
            defenderBars = (byte)(this.game.cityScreen.generals[attacker].troops.count / 100);
            if(damage[0] > attackerBars) {
                this.losses[0] = attackerBars;
            } else {
                this.losses[0] = damage[0];
            }

            if(damage[1] > defenderBars) {
                this.losses[1] = defenderBars;
            } else {
                this.losses[1] = damage[1];
            }
        }

        // The full, uncapped damage is taken from strength. A general that drops to zero or below
        // is reset to 100 with faction -1 and recorded by general id in fallenGenerals.
        this.game.cityScreen.generals[attacker].troops.count -= damage[1] * 100;
        this.game.cityScreen.generals[defender].troops.count -= damage[0] * 100;
        if(this.game.cityScreen.generals[this.playerGeneral].troops.count <= 0) {
            this.game.cityScreen.generals[this.playerGeneral].troops.count = 100;
            this.game.cityScreen.generals[this.playerGeneral].faction = -1;
            this.fallenGenerals[0] = this.playerGeneral;
        }

        if(this.game.cityScreen.generals[this.enemyGeneral].troops.count <= 0) {
            this.game.cityScreen.generals[this.enemyGeneral].troops.count = 100;
            this.game.cityScreen.generals[this.enemyGeneral].faction = -1;
            this.fallenGenerals[1] = this.enemyGeneral;
        }

        // Resets every animation field that drawClash reads. The 10-slot arrays hold both
        // formations.
        this.playerBarX = new int[10];
        this.enemyBarX = new int[10];
        this.playerBarY = new int[10];
        this.enemyBarY = new int[10];
        this.animFrame = 0;
        this.playerLostCount = 0;
        this.enemyLostCount = 0;
        this.frameCounter = 0;
        this.introPlayed = false;
        this.battleTime = 0;
        this.playerBarLost = new boolean[10];
        this.enemyBarLost = new boolean[10];
        this.playerLostCount = 0;
        this.enemyLostCount = 0;
        this.playerBars = new int[10];
        this.enemyBars = new int[10];

        for(int i = 0; i < this.playerBars.length; ++i) {
            this.playerBars[i] = -1;
            this.enemyBars[i] = -1;
        }

        // Places the player's bars in random free slots, with the formation setting each slot's
        // offset in 5-pixel units. Formation 0 repeats 2, 8, 0, 6 down the slots; 1 gives 8, 6, 4,
        // 2, 0, 2, 4, 6, 8, 10; 2 gives 0 to 18 in steps of 2; and 3 gives 0, 2, 4, 6, 8, 8, 6, 4,
        // 2, 0.
        int placed = 0;
        int slot;
        while(placed != attackerBars) {
            slot = this.game.randomInt(0, 9);
            if(this.playerBars[slot] == -1) {
                switch(this.formation) {
                case 0:
                    if(slot % 4 == 0) {
                        this.playerBars[slot] = 2;
                    } else if(slot % 4 == 1) {
                        this.playerBars[slot] = 8;
                    } else if(slot % 4 == 2) {
                        this.playerBars[slot] = 0;
                    } else if(slot % 4 == 3) {
                        this.playerBars[slot] = 6;
                    }
                    break;
                case 1:
                    if(slot < 5) {
                        this.playerBars[slot] = (4 - slot) * 2;
                    } else {
                        this.playerBars[slot] = (slot - 4) * 2;
                    }
                    break;
                case 2:
                    this.playerBars[slot] = slot * 2;
                    break;
                case 3:
                    if(slot < 5) {
                        this.playerBars[slot] = slot * 2;
                    } else {
                        this.playerBars[slot] = (9 - slot) * 2;
                    }
                }

                ++placed;
            }
        }

        // The enemy's bars use the same layouts with a formation drawn once, on the first free
        // slot found. calcCombatDamage has already run, so an enemy attack is scored with the
        // enemyFormation left from the previous clash.
        int enemyPlaced = 0;
        this.enemyFormation = -1;

        while(enemyPlaced != defenderBars) {
            slot = this.game.randomInt(0, 9);
            if(this.enemyBars[slot] == -1) {
                if(this.enemyFormation == -1) {
                    this.enemyFormation = (byte)this.game.randomInt(0, 3);
                }

                switch(this.enemyFormation) {
                case 0:
                    if(slot % 4 == 0) {
                        this.enemyBars[slot] = 2;
                    } else if(slot % 4 == 1) {
                        this.enemyBars[slot] = 8;
                    } else if(slot % 4 == 2) {
                        this.enemyBars[slot] = 0;
                    } else if(slot % 4 == 3) {
                        this.enemyBars[slot] = 6;
                    }
                    break;
                case 1:
                    if(slot < 5) {
                        this.enemyBars[slot] = (4 - slot) * 2;
                    } else {
                        this.enemyBars[slot] = (slot - 4) * 2;
                    }
                    break;
                case 2:
                    this.enemyBars[slot] = slot * 2;
                    break;
                case 3:
                    if(slot < 5) {
                        this.enemyBars[slot] = slot * 2;
                    } else {
                        this.enemyBars[slot] = (9 - slot) * 2;
                    }
                }

                ++enemyPlaced;
            }
        }

        // Marks which placed bars are lost. Capping losses at the bar count guarantees
        // enough occupied slots for this loop to end.
        while(this.playerLostCount != this.losses[0]) {
            slot = this.game.randomInt(0, 9);
            if(!this.playerBarLost[slot] && this.playerBars[slot] != -1) {
                this.playerBarLost[slot] = true;
                ++this.playerLostCount;
            }
        }

        while(this.enemyLostCount != this.losses[1]) {
            slot = this.game.randomInt(0, 9);
            if(!this.enemyBarLost[slot] && this.enemyBars[slot] != -1) {
                this.enemyBarLost[slot] = true;
                ++this.enemyLostCount;
            }
        }

    }

    /**
     * Returns the first active enemy row not yet acted this phase and marks it as acted, or
     * returns -1 when none remain.
     */
    public int nextUnmovedEnemy() {
        int result = -1;

        for(int i = 0; i < this.enemyUnits.length; ++i) {
            if(this.enemyUnits[i][4] == 0 && !this.enemyActed[i]) {
                result = i;
                this.enemyActed[i] = true;
                break;
            }
        }

        return result;
    }

    /**
     * Runs one enemy's action from state 5. With no enemy left to act, the player phase starts
     * through state 0. Otherwise the camera centres on the next enemy. If chooseEnemyTarget finds
     * a target, the path is rebuilt toward it and state 8 walks it; if not, the enemy passes and
     * state 5 moves on to the next one after its wait.
     */
    public void beginEnemyTurn() {
        int next = this.nextUnmovedEnemy();
        if(next == -1) {
            this.frameCounter = 0;
            this.playerPhase = true;
            super.state = 0;
        } else {
            this.enemyIndex = next;
            this.setCursor(this.enemyUnits[this.enemyIndex][0], this.enemyUnits[this.enemyIndex][1]);
            byte target = this.chooseEnemyTarget();
            if(target != -1) {
                for(int i = 0; i < this.playerUnits.length; ++i) {
                    if(this.playerUnits[i][4] == 0 && this.playerUnits[i][2] == target) {
                        this.targetIndex = (byte)i;
                        break;
                    }
                }

                this.frameCounter = 0;
                // chooseEnemyTarget may have left path pointing at another candidate, so it is
                // rebuilt for the chosen target. The result is ignored because the target already
                // passed the same test.
                this.hasPathTo(target);
                // A path of n entries walks n - 2 tiles, since entry 0 is the start and the last
                // entry is the target's tile, so 5 entries cost 3 moves. The attack's 5 are
                // charged later in animateAttack.
                this.movesLeft = this.movesLeft - this.path.length + 2;
                super.state = 8;
            } else {
                this.frameCounter = 0;
            }
        }

    }

    /**
     * True when any active unit of either side stands exactly on pixel (x, y).
     */
    public boolean isOccupied(int x, int y) {
        int i;
        for(i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0 && this.playerUnits[i][0] == x && this.playerUnits[i][1] == y) {
                return true;
            }
        }

        for(i = 0; i < this.enemyUnits.length; ++i) {
            if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == x && this.enemyUnits[i][1] == y) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds path from the acting enemy to the active player unit holding general id generalId. It
     * takes horizontal steps first until the column matches, then vertical ones, with a length of
     * the tile distance plus 1. From (240, 96) to (168, 48) it yields (240,96), (216,96),
     * (192,96), (168,96), (168,72), (168,48). It returns false as soon as a step before the last
     * lands on an active unit, leaving the rest of path unfilled.
     */
    public boolean hasPathTo(int generalId) {
        int stepsX = 0;
        int target = 0;

        for(int i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0 && this.playerUnits[i][2] == generalId) {
                target = i;
                break;
            }
        }

        this.path = new int[(Math.abs(this.enemyUnits[this.enemyIndex][0] - this.playerUnits[target][0]) + Math.abs(this.enemyUnits[this.enemyIndex][1] - this.playerUnits[target][1])) / 24 + 1][2];
        this.path[0][0] = this.enemyUnits[this.enemyIndex][0];
        this.path[0][1] = this.enemyUnits[this.enemyIndex][1];

        for(int step = 1; step < this.path.length; ++step) {
            if(Math.abs(this.path[step - 1][0] - this.playerUnits[target][0]) / 24 != 0) {
                ++stepsX;
                this.path[step][1] = this.enemyUnits[this.enemyIndex][1];
                if(this.enemyUnits[this.enemyIndex][0] > this.playerUnits[target][0]) {
                    this.path[step][0] = this.enemyUnits[this.enemyIndex][0] - step * 24;
                } else {
                    this.path[step][0] = this.enemyUnits[this.enemyIndex][0] + step * 24;
                }
            } else {
                // Once the horizontal steps stop, stepsX holds their count and path[stepsX] is the
                // corner, so the vertical steps count from there.
                this.path[step][0] = this.path[stepsX][0];
                if(this.enemyUnits[this.enemyIndex][1] > this.playerUnits[target][1]) {
                    this.path[step][1] = this.enemyUnits[this.enemyIndex][1] - (step - stepsX) * 24;
                } else if(this.enemyUnits[this.enemyIndex][1] < this.playerUnits[target][1]) {
                    this.path[step][1] = this.enemyUnits[this.enemyIndex][1] + (step - stepsX) * 24;
                } else if(this.enemyUnits[this.enemyIndex][1] == this.playerUnits[target][1]) {
                    this.path[step][1] = this.enemyUnits[this.enemyIndex][1];
                }
            }

            // The last entry is the target's own tile and is not tested.
            if(step < this.path.length - 1 && this.isOccupied(this.path[step][0], this.path[step][1])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Follows the same L-shaped route as hasPathTo between any two pixel points, without the
     * occupancy test and without touching path; panCamera uses it. Equal points give a single
     * entry.
     */
    public int[][] buildPath(int fromX, int fromY, int toX, int toY) {
        int stepsX = 0;
        int[][] result = new int[(Math.abs(fromX - toX) + Math.abs(fromY - toY)) / 24 + 1][2];
        result[0][0] = fromX;
        result[0][1] = fromY;

        for(int step = 1; step < result.length; ++step) {
            if(Math.abs(result[step - 1][0] - toX) / 24 != 0) {
                ++stepsX;
                result[step][1] = fromY;
                if(fromX > toX) {
                    result[step][0] = fromX - step * 24;
                } else {
                    result[step][0] = fromX + step * 24;
                }
            } else {
                result[step][0] = result[stepsX][0];
                if(fromY > toY) {
                    result[step][1] = fromY - (step - stepsX) * 24;
                } else if(fromY < toY) {
                    result[step][1] = fromY + (step - stepsX) * 24;
                } else if(fromY == toY) {
                    result[step][1] = fromY;
                }
            }
        }

        return result;
    }

    /**
     * Picks which player general the acting enemy attacks, or returns -1. The reach is the budget
     * shared among active enemies plus randomInt(-4, 4), so 36 moves over 3 enemies gives 12 ± 4.
     * A player unit qualifies when its tile distance is below the reach and hasPathTo finds
     * nothing in the way, a test that also overwrites path. With two or more candidates, the first
     * two are compared by troops and the weaker one is taken, the second on a tie; a single
     * candidate is taken directly.
     */
    public byte chooseEnemyTarget() {
        byte[] candidates = new byte[]{-1, -1, -1, -1, -1};
        byte count = 0;
        int alive = 0;

        for(int i = 0; i < this.enemyUnits.length; ++i) {
            if(this.enemyUnits[i][4] == 0) {
                ++alive;
            }
        }

        int reach = this.movesLeft / alive + this.game.randomInt(-4, 4);

        for(int i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0 && Math.abs(this.enemyUnits[this.enemyIndex][0] - this.playerUnits[i][0]) / 24 + Math.abs(this.enemyUnits[this.enemyIndex][1] - this.playerUnits[i][1]) / 24 < reach && this.hasPathTo(this.playerUnits[i][2])) {
                candidates[count] = (byte)this.playerUnits[i][2];
                ++count;
            }
        }

        byte best = -1;
        if(count > 1) {
            for(int i = 0; i < candidates.length; ++i) {
                if(candidates[i] != -1) {
                    if(this.game.cityScreen.generals[candidates[i]].troops.count < this.game.cityScreen.generals[candidates[i + 1]].troops.count) {
                        best = candidates[i];
                    } else {
                        best = candidates[i + 1];
                    }
                    break;
                }
            }
        } else {
            best = candidates[0];
        }

        return best;
    }

    /**
     * Shows the turn and remaining moves while a unit moves. In state 4 it runs before moveCursor,
     * so a budget spent by a step is caught on the following frame, which ends the player phase
     * through state 0.
     */
    public void drawMovesLeft() {
        if(this.movesLeft <= 0) {
            this.playerPhase = false;
            this.frameCounter = 0;
            super.state = 0;
        } else {
            this.game.drawPlainTextBox(this.game.gameData.battleLabels[4] + this.turnCount + this.game.gameData.battleLabels[5] + this.movesLeft, 0, screenHeight - 20, screenWidth, 20);
        }

    }

    /**
     * moveImage marks a neighbour the unit can afford to enter. fightImage marks an adjacent enemy
     * when more than 4 moves remain, matching the 5 an attack costs and the test in moveCursor.
     */
    public void drawMoveMarkers() {
        if(this.moveCosts[0] > 0 && this.movesLeft >= this.moveCosts[0]) {
            this.game.drawImageClipped(this.cursorX - this.cameraX, this.cursorY - 24 - this.cameraY, 24, 24, 0, 0, this.game.gameScene.moveImage);
        } else if(this.moveCosts[0] == -2 && this.movesLeft > 4) {
            this.game.drawImageClipped(this.cursorX - this.cameraX, this.cursorY - 24 - this.cameraY, 24, 24, 0, 0, this.game.gameScene.fightImage);
        }

        if(this.moveCosts[1] > 0 && this.movesLeft >= this.moveCosts[1]) {
            this.game.drawImageClipped(this.cursorX - this.cameraX, this.cursorY + 24 - this.cameraY, 24, 24, 0, 0, this.game.gameScene.moveImage);
        } else if(this.moveCosts[1] == -2 && this.movesLeft > 4) {
            this.game.drawImageClipped(this.cursorX - this.cameraX, this.cursorY + 24 - this.cameraY, 24, 24, 0, 0, this.game.gameScene.fightImage);
        }

        if(this.moveCosts[2] > 0 && this.movesLeft >= this.moveCosts[2]) {
            this.game.drawImageClipped(this.cursorX - 24 - this.cameraX, this.cursorY - this.cameraY, 24, 24, 0, 0, this.game.gameScene.moveImage);
        } else if(this.moveCosts[2] == -2 && this.movesLeft > 4) {
            this.game.drawImageClipped(this.cursorX - 24 - this.cameraX, this.cursorY - this.cameraY, 24, 24, 0, 0, this.game.gameScene.fightImage);
        }

        if(this.moveCosts[3] > 0 && this.movesLeft >= this.moveCosts[3]) {
            this.game.drawImageClipped(this.cursorX + 24 - this.cameraX, this.cursorY - this.cameraY, 24, 24, 0, 0, this.game.gameScene.moveImage);
        } else if(this.moveCosts[3] == -2 && this.movesLeft > 4) {
            this.game.drawImageClipped(this.cursorX + 24 - this.cameraX, this.cursorY - this.cameraY, 24, 24, 0, 0, this.game.gameScene.fightImage);
        }

    }

    /**
     * Draws state 3's panel for what findUnitAtCursor found. 0 is an empty tile, shown as the
     * command menu with a selector stepping 15 pixels per row; 1 is a player unit, shown with its
     * move markers and stats; 2 is an enemy unit, shown with its stats.
     */
    public void drawStatePanel(int panel) {
        switch(panel) {
        case 0:
            this.game.drawShadedTextBox(null, screenWidth - 80, -10, 88, this.game.gameData.battleMenuItems.length * 15 + 14, 16, 4);
            this.game.drawImageClipped(screenWidth - 69, 4 + 15 * this.menuIndex, this.game.gameScene.selectImage.getWidth(), this.game.gameScene.selectImage.getHeight(), 0, 0, this.game.gameScene.selectImage);
            this.game.drawPlainTextBox(this.game.gameData.battleLabels[4] + this.turnCount + this.game.gameData.battleLabels[5] + this.movesLeft, 0, screenHeight - 20, screenWidth, 20);

            for(int i = 0; i < this.game.gameData.battleMenuItems.length; ++i) {
                this.game.graphics.drawString(this.game.gameData.battleMenuItems[i], screenWidth - 65, 2 + 15 * i, 0);
            }
            break;
        case 1:
            this.computeMoveCosts();
            this.drawMoveMarkers();

            for(int i = 0; i < this.moveCosts.length; ++i) {
                this.moveCosts[i] = 0;
            }

            this.showUnitInfo(this.playerUnits, this.playerIndex);
            break;
        case 2:
            int index = 0;

            // Finds the enemy row on the cursor tile; row 0 is the fallback.
            for(int i = 0; i < this.enemyUnits.length; ++i) {
                if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY) {
                    index = i;
                    break;
                }
            }

            this.showUnitInfo(this.enemyUnits, index);
        }

    }

    /**
     * Draws the unit animated on its tile, which drawUnitsNoCursor skipped, then the turn and
     * moves line and its stats on the right.
     */
    public void showUnitInfo(int[][] units, int index) {
        this.drawUnitSprite(units[index][0] - this.cameraX, units[index][1] - this.cameraY, this.game.cityScreen.generals[units[index][2]].troops.type, true, units[index][3]);
        this.game.drawPlainTextBox(this.game.gameData.battleLabels[4] + this.turnCount + this.game.gameData.battleLabels[5] + this.movesLeft, 0, screenHeight - 20, screenWidth, 20);
        this.drawUnitInfoPanel(units, index, true);
    }

    /**
     * Draws a general's name, power, skill and troop count on rows 15 pixels apart in a shaded box
     * on the right, or on the left when rightSide is false, as for the attacker in state 9.
     */
    public void drawUnitInfoPanel(int[][] units, int index, boolean rightSide) {
        int panelX = screenWidth - 88;
        int textX = screenWidth - 88;
        if(!rightSide) {
            panelX = -10;
            textX = 1;
        }

        this.game.drawShadedTextBox(null, panelX, -10, 88, 84, 16, 4);
        this.game.graphics.drawString(this.game.cityScreen.generals[units[index][2]].name, textX, 2, 0);
        this.game.graphics.drawString(this.game.gameData.battleLabels[6] + this.game.cityScreen.generals[units[index][2]].power, textX, 17, 0);
        this.game.graphics.drawString(this.game.gameData.battleLabels[7] + this.game.cityScreen.generals[units[index][2]].skill, textX, 32, 0);
        this.game.graphics.drawString(this.game.cityScreen.generals[units[index][2]].troops.count + this.game.gameData.battleLabels[3], textX, 47, 0);
    }

    /**
     * Draws the tiles inside the camera window, 8 columns by 10 rows for the 192 by 240 window,
     * with the last column and row bounds exclusive. With cameraX 48, columns 2 to 9 are drawn at
     * x 0 to 168. Each tile's image is the 24-pixel column at type * 24 in mapImage.
     */
    public void drawTerrain() {
        int firstCol = this.cameraX / 24;
        int lastCol = this.cameraRight / 24;
        int firstRow = this.cameraY / 24;
        int lastRow = this.cameraBottom / 24;
        int startX = firstCol * 24 - this.cameraX;
        int drawY = firstRow * 24 - this.cameraY;

        int row;
        for(row = firstRow; row < lastRow; ++row) {
            int drawX = startX;

            for(int col = firstCol; col < lastCol; ++col) {
                // A type of 0 or less is written back as 6 in the tile itself, so the change lasts
                // beyond this frame.
                if(this.tiles[row][col].type <= 0) {
                    this.tiles[row][col].type = 6;
                }

                if(this.tiles[row][col].type == -124) {
                    this.tiles[row][col].type = 6;
                } else if(this.tiles[row][col].type == -113) {
                    this.tiles[row][col].type = 6;
                }

                this.game.drawImageClipped(drawX, drawY, 24, 24, this.tiles[row][col].type * 24, 0, this.game.gameScene.mapImage);
                drawX += 24;
            }

            drawY += 24;
        }

    }

    /**
     * Moves the cursor, and the camera with it, one tile per frame along the L-shaped route
     * between the selected player unit and the acting enemy, then enters the phase banner in state
     * 2. With fromEnemy the pan starts at the enemy, so a new player phase ends the pan on the
     * player's unit.
     */
    public void panCamera(boolean fromEnemy) {
        int[][] steps;
        if(!fromEnemy) {
            steps = this.buildPath(this.playerUnits[this.playerIndex][0], this.playerUnits[this.playerIndex][1], this.enemyUnits[this.enemyIndex][0], this.enemyUnits[this.enemyIndex][1]);
        } else {
            steps = this.buildPath(this.enemyUnits[this.enemyIndex][0], this.enemyUnits[this.enemyIndex][1], this.playerUnits[this.playerIndex][0], this.playerUnits[this.playerIndex][1]);
        }

        if(this.frameCounter < steps.length) {
            this.setCursor(steps[this.frameCounter][0], steps[this.frameCounter][1]);
        } else {
            this.frameCounter = 0;
            super.state = 2;
        }

    }

    /**
     * Draws a unit of troop type 20, 22 or 24 from mapImage, mirrored for side 0 and unmirrored
     * for side 1; any other type or side draws nothing. When animate is set, the second frame
     * shows whenever frameCounter % 4 is 1 or 2. A still unit uses 840, 888 or 960.
     */
    public void drawUnitSprite(int x, int y, byte type, boolean animate, int side) {
        switch(side) {
        case 0:
            switch(type) {
            case 20:
                if(animate) {
                    if(this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
                        this.game.drawImageMirrored(x, y, 24, 24, 864, 0, this.game.gameScene.mapImage);
                    } else {
                        this.game.drawImageMirrored(x, y, 24, 24, 840, 0, this.game.gameScene.mapImage);
                    }
                } else {
                    this.game.drawImageMirrored(x, y, 24, 24, 840, 0, this.game.gameScene.mapImage);
                }
                break;
            case 22:
                if(animate) {
                    if(this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
                        this.game.drawImageMirrored(x, y, 24, 24, 912, 0, this.game.gameScene.mapImage);
                    } else {
                        this.game.drawImageMirrored(x, y, 24, 24, 888, 0, this.game.gameScene.mapImage);
                    }
                } else {
                    this.game.drawImageMirrored(x, y, 24, 24, 888, 0, this.game.gameScene.mapImage);
                }
                break;
            case 24:
                if(animate) {
                    if(this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
                        this.game.drawImageMirrored(x, y, 24, 24, 936, 0, this.game.gameScene.mapImage);
                    } else {
                        this.game.drawImageMirrored(x, y, 24, 24, 960, 0, this.game.gameScene.mapImage);
                    }
                } else {
                    this.game.drawImageMirrored(x, y, 24, 24, 960, 0, this.game.gameScene.mapImage);
                }
            }
            break;
        case 1:
            switch(type) {
            case 20:
                if(animate) {
                    if(this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
                        this.game.drawImageClipped(x, y, 24, 24, 864, 0, this.game.gameScene.mapImage);
                    } else {
                        this.game.drawImageClipped(x, y, 24, 24, 840, 0, this.game.gameScene.mapImage);
                    }
                } else {
                    this.game.drawImageClipped(x, y, 24, 24, 840, 0, this.game.gameScene.mapImage);
                }
                break;
            case 22:
                if(animate) {
                    if(this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
                        this.game.drawImageClipped(x, y, 24, 24, 912, 0, this.game.gameScene.mapImage);
                    } else {
                        this.game.drawImageClipped(x, y, 24, 24, 888, 0, this.game.gameScene.mapImage);
                    }
                } else {
                    this.game.drawImageClipped(x, y, 24, 24, 888, 0, this.game.gameScene.mapImage);
                }
                break;
            case 24:
                if(animate) {
                    if(this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
                        this.game.drawImageClipped(x, y, 24, 24, 936, 0, this.game.gameScene.mapImage);
                    } else {
                        this.game.drawImageClipped(x, y, 24, 24, 960, 0, this.game.gameScene.mapImage);
                    }
                } else {
                    this.game.drawImageClipped(x, y, 24, 24, 960, 0, this.game.gameScene.mapImage);
                }
            }
        }

    }

    /**
     * In state 4 the moving unit blinks, hidden whenever frameCounter is a multiple of 5. In other
     * states the arrow cursor alternates between two 24-pixel frames each frame.
     */
    public void drawCursor() {
        this.cursorCol = (short)(this.cursorX / 24);
        this.cursorRow = (short)(this.cursorY / 24);
        if(super.state == 4) {
            for(int i = 0; i < this.playerUnits.length; ++i) {
                if(this.playerUnits[i][4] == 0 && this.playerUnits[i][0] == this.cursorX && this.playerUnits[i][1] == this.cursorY) {
                    if(this.frameCounter % 5 != 0) {
                        this.drawUnitSprite(this.playerUnits[i][0] - this.cameraX, this.playerUnits[i][1] - this.cameraY, this.game.cityScreen.generals[this.playerUnits[i][2]].troops.type, true, this.playerUnits[i][3]);
                    }
                    break;
                }
            }
        } else {
            this.game.drawImageClipped(this.cursorX - this.cameraX, this.cursorY - this.cameraY, 24, 24, this.frameCounter % 2 * 24, 0, this.game.gameScene.arrowImage);
        }

    }

    /**
     * Moves the cursor one step per frame in scrollDir while a key is held, never past the map
     * edges. In state 4 the selected unit moves with it: a step needs a positive cost within the
     * budget and deducts it. An adjacent enemy with at least 5 moves left becomes targetIndex and
     * opens the formation choice in state 9. Anything else blocks the step, and a blocked step
     * leaves the switch early, so the camera is not adjusted.
     */
    public void moveCursor() {
        int i;
        switch(this.scrollDir) {
        case 0:
            if(this.cursorY > 0) {
                if(super.state == 4) {
                    if(this.moveCosts[0] <= 0 || this.movesLeft < this.moveCosts[0]) {
                        if(this.moveCosts[0] == -2 && this.movesLeft >= 5) {
                            for(i = 0; i < this.enemyUnits.length; ++i) {
                                if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY - scrollStep) {
                                    this.targetIndex = (byte)i;
                                    break;
                                }
                            }

                            super.state = 9;
                        }
                        break;
                    }

                    this.movesLeft -= this.moveCosts[0];
                    this.playerUnits[this.playerIndex][1] = this.cursorY - scrollStep;
                }

                this.cursorY -= scrollStep;
            }

            // The camera follows upward when the cursor comes within one tile of the window's top,
            // clamped at 0.
            if(this.cursorY - this.cameraY < 24) {
                this.cameraY -= scrollStep;
                if(this.cameraY < 0) {
                    this.cameraY = 0;
                }

                this.cameraBottom = (short)(this.cameraY + 240);
            }
            break;
        case 1:
            if(this.cursorY < this.mapHeight - 24) {
                if(super.state == 4) {
                    if(this.moveCosts[1] <= 0 || this.movesLeft < this.moveCosts[1]) {
                        if(this.moveCosts[1] == -2 && this.movesLeft >= 5) {
                            for(i = 0; i < this.enemyUnits.length; ++i) {
                                if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY + scrollStep) {
                                    this.targetIndex = (byte)i;
                                    break;
                                }
                            }

                            super.state = 9;
                        }
                        break;
                    }

                    this.movesLeft -= this.moveCosts[1];
                    this.playerUnits[this.playerIndex][1] = this.cursorY + scrollStep;
                }

                this.cursorY += scrollStep;
            }

            // It follows downward once the cursor is more than half the screen height below the
            // window's top, clamped at mapHeight - 240 plus cameraSlackY.
            if(this.cursorY - this.cameraY > screenHeight / 2) {
                this.cameraY += scrollStep;
                if(this.cameraY > this.mapHeight - 240) {
                    this.cameraY = (short)(this.mapHeight - 240 + cameraSlackY);
                }

                this.cameraBottom = (short)(this.cameraY + 240);
            }
            break;
        case 2:
            if(this.cursorX > 0) {
                if(super.state == 4) {
                    if(this.moveCosts[2] <= 0 || this.movesLeft < this.moveCosts[2]) {
                        if(this.moveCosts[2] == -2 && this.movesLeft >= 5) {
                            for(i = 0; i < this.enemyUnits.length; ++i) {
                                if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX - scrollStep && this.enemyUnits[i][1] == this.cursorY) {
                                    this.targetIndex = (byte)i;
                                    break;
                                }
                            }

                            super.state = 9;
                        }
                        break;
                    }

                    this.movesLeft -= this.moveCosts[2];
                    this.playerUnits[this.playerIndex][0] = this.cursorX - scrollStep;
                }

                this.cursorX -= scrollStep;
            }

            // It follows leftward once the cursor is closer than half the screen width minus one
            // tile to the window's left edge, clamped at 0.
            if(this.cursorX - this.cameraX < screenWidth / 2 - 24) {
                this.cameraX -= scrollStep;
                if(this.cameraX < 0) {
                    this.cameraX = 0;
                }

                this.cameraRight = (short)(this.cameraX + 192);
            }
            break;
        case 3:
            if(this.cursorX < this.mapWidth - 24) {
                if(super.state == 4) {
                    if(this.moveCosts[3] <= 0 || this.movesLeft < this.moveCosts[3]) {
                        if(this.moveCosts[3] == -2 && this.movesLeft >= 5) {
                            for(i = 0; i < this.enemyUnits.length; ++i) {
                                if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX + scrollStep && this.enemyUnits[i][1] == this.cursorY) {
                                    this.targetIndex = (byte)i;
                                    break;
                                }
                            }

                            super.state = 9;
                        }
                        break;
                    }

                    this.movesLeft -= this.moveCosts[3];
                    this.playerUnits[this.playerIndex][0] = this.cursorX + scrollStep;
                }

                this.cursorX += scrollStep;
            }

            // It follows rightward once the cursor is more than screenHeight / 2 pixels right of
            // the window's left edge, clamped at mapWidth - 192 plus cameraSlackX.
            if(this.cursorX - this.cameraX > screenHeight / 2) {
                this.cameraX += scrollStep;
                if(this.cameraX > this.mapWidth - 192) {
                    this.cameraX = (short)(this.mapWidth - 192 + cameraSlackX);
                }

                this.cameraRight = (short)(this.cameraX + 192);
            }
        }

    }

    /**
     * Returns 0 for an empty cursor tile, 1 for an active player unit and 2 for an active enemy
     * unit, that is, side + 1. Finding a player unit also makes it the selected playerIndex, which
     * update and keyPressed both rely on in state 3.
     */
    public int findUnitAtCursor() {
        int result = 0;

        int i;
        for(i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i][4] == 0 && this.playerUnits[i][0] == this.cursorX && this.playerUnits[i][1] == this.cursorY) {
                result = this.playerUnits[i][3] + 1;
                this.playerIndex = i;
                break;
            }
        }

        for(i = 0; i < this.enemyUnits.length; ++i) {
            if(this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY) {
                result = this.enemyUnits[i][3] + 1;
                break;
            }
        }

        return result;
    }

    /**
     * Puts the cursor at (x, y) and the camera three tiles up and left of it, clamped to the map.
     * For cursor (240, 48) on a 480-pixel-wide map, cameraX is 168, and cameraY becomes 0 after
     * clamping -24.
     */
    public void setCursor(int x, int y) {
        this.cursorX = (short)x;
        this.cursorY = (short)y;
        this.cameraX = (short)(this.cursorX - 72);
        this.cameraY = (short)(this.cursorY - 72);
        if(this.cameraX < 0) {
            this.cameraX = 0;
        } else if(this.cameraX > this.mapWidth - 192) {
            this.cameraX = (short)(this.mapWidth - 192 + cameraSlackX);
        }

        if(this.cameraY < 0) {
            this.cameraY = 0;
        } else if(this.cameraY > this.mapHeight - 240) {
            this.cameraY = (short)(this.mapHeight - 240 + cameraSlackY);
        }

        this.cameraRight = (short)(this.cameraX + 192);
        this.cameraBottom = (short)(this.cameraY + 240);
    }

    /**
     * Slides fightImage 5 pixels per tick from the attacker's tile toward the target, with vertical
     * direction taking precedence. After the fourth tick (20 pixels) it charges 5 moves, resolves
     * the clash and enters state 6.
     */
    public void animateAttack(int fromX, int fromY, int toX, int toY) {
        byte direction = 0;
        int offsetX = 0;
        int offsetY = 0;
        ++this.animTicks;
        // When both points are equal, direction stays 0, an upward slide.
        if(toY < fromY) {
            direction = 0;
        } else if(toY > fromY) {
            direction = 1;
        } else if(toX < fromX) {
            direction = 2;
        } else if(toX > fromX) {
            direction = 3;
        }

        switch(direction) {
        case 0:
            offsetY = -this.animTicks * 5;
            break;
        case 1:
            offsetY = this.animTicks * 5;
            break;
        case 2:
            offsetX = -this.animTicks * 5;
            break;
        case 3:
            offsetX = this.animTicks * 5;
        }

        this.game.drawImageClipped(fromX - this.cameraX + offsetX, fromY - this.cameraY + offsetY, this.game.gameScene.fightImage.getWidth(), this.game.gameScene.fightImage.getHeight(), 0, 0, this.game.gameScene.fightImage);
        if(this.animTicks > 3) {
            this.animTicks = 0;
            this.path = null;
            this.frameCounter = 0;
            // This charge comes off the acting side's budget for both the player's and the enemy's
            // attacks.
            this.movesLeft -= 5;
            if(this.playerPhase) {
                this.resolveClash((byte)this.playerUnits[this.playerIndex][2], (byte)this.enemyUnits[this.targetIndex][2]);
            } else {
                this.resolveClash((byte)this.enemyUnits[this.enemyIndex][2], (byte)this.playerUnits[this.targetIndex][2]);
            }

            super.state = 6;
        }

    }

    /**
     * Sets up a new battle on the target city's map: it loads the tiles, sizes the map in pixels
     * and places the units. Player rows start in column 1 at a random row, with rows 0 to 2
     * stacked downward and later rows stepping one tile right and down, so row 3 sits at column 2,
     * row startRow + 1. Enemy rows mirror this from column count - 2, stacking upward and stepping
     * left. The battle opens in state 0 of the player phase, panning from enemy row 0 to player
     * row 0.
     */
    public void start() {
        this.mapReader = new MapReader(this.game.cityScreen.targetCity);
        this.tiles = this.mapReader.readMap();
        this.mapReader.closeStream();
        this.mapWidth = (short)(this.mapReader.getColumns() * 24);
        this.mapHeight = (short)(this.mapReader.getRows() * 24);
        super.state = 0;
        this.scrollDir = 4;
        this.playerPhase = true;
        // The real budget is set when the phase banner in state 2 ends.
        this.movesLeft = 0;
        this.playerIds = this.game.cityScreen.getSquadIds();
        this.enemyIds = this.game.cityScreen.getCandidates();
        this.playerUnits = null;
        this.enemyUnits = null;
        this.playerUnits = new int[this.playerIds.length][5];
        this.enemyUnits = new int[this.enemyIds.length][5];
        this.enemyActed = new boolean[this.enemyIds.length];
        int startRow = this.game.randomInt(1, 11);

        int i;
        for(i = 0; i < this.playerIds.length; ++i) {
            if(i < 3) {
                this.playerUnits[i] = new int[]{1 * 24, (startRow + i) * 24, this.playerIds[i], 0, 0};
            } else {
                this.playerUnits[i] = new int[]{(1 + (i - 2)) * 24, (startRow + (i - 2)) * 24, this.playerIds[i], 0, 0};
            }
        }

        int enemyRow = this.game.randomInt(4, 13);

        for(i = 0; i < this.enemyIds.length; ++i) {
            if(i < 3) {
                this.enemyUnits[i] = new int[]{(this.mapReader.getColumns() - 2) * 24, (enemyRow - i) * 24, this.enemyIds[i], 1, 0};
            } else {
                this.enemyUnits[i] = new int[]{(this.mapReader.getColumns() - 2 - (i - 2)) * 24, (enemyRow - (i - 2)) * 24, this.enemyIds[i], 1, 0};
            }
        }

        this.mapReader = null;
        this.turnCount = 0;
        this.frameCounter = 0;
        this.animTicks = 0;
        this.moveCosts = new int[4];
        this.playerIndex = 0;
        this.enemyIndex = 0;
    }

    /**
     * Frees the shared images and the tile map, and stops the sound when the scene is left.
     */
    public void stop() {
        if(this.game != null) {
            this.game.clearImages();
        }

        this.tiles = null;
        SoundPlayer.stopSound();
    }

    /**
     * Keypad 2, 4, 6, 8 and 5 are each paired with a negative code for the same action.
     */
    public void keyPressed(int keyCode) {
        // Keys act only in states 1, 3, 4 and 9; every other state ignores input.
        switch(super.state) {
        case 1:
        case 4:
            switch(keyCode) {
            case Canvas.KEY_NUM2:
            case -1:
                this.scrollDir = 0;
                break;
            case Canvas.KEY_NUM4:
            case -3:
                this.scrollDir = 2;
                break;
            // Select opens state 3 from the free cursor, or leaves move mode and returns to it.
            case Canvas.KEY_NUM5:
            case -6:
            case -5:
                if(super.state == 1) {
                    this.menuPage = 0;
                    this.menuIndex = 0;
                    super.state = 3;
                } else if(super.state == 4) {
                    super.state = 1;
                }
                break;
            case Canvas.KEY_NUM6:
            case -4:
                this.scrollDir = 3;
                break;
            case Canvas.KEY_NUM8:
            case -2:
                this.scrollDir = 1;
                break;
            // -7 leaves move mode and does nothing in state 1.
            case -7:
                if(super.state == 4) {
                    super.state = 1;
                }
            }
            break;
        case 3:
            // What state 3 does depends on the cursor tile, the same test drawStatePanel uses.
            switch(this.findUnitAtCursor()) {
            case 0:
                switch(keyCode) {
                case Canvas.KEY_NUM2:
                case -1:
                    if(this.menuIndex == 0) {
                        this.menuIndex = this.game.gameData.battleMenuItems.length - 1;
                    } else {
                        --this.menuIndex;
                    }
                    break;
                case Canvas.KEY_NUM5:
                case -6:
                case -5:
                    // Menu entries: 0 returns to the cursor, 1 ends the player phase early, 2
                    // retreats through state 13, and 3 exits the application.
                    switch(this.menuIndex) {
                    case 0:
                        super.state = 1;
                        break;
                    case 1:
                        this.frameCounter = 0;
                        this.playerPhase = false;
                        super.state = 0;
                        break;
                    case 2:
                        this.leavingUnit = this.retreat();
                        this.victory = false;
                        this.frameCounter = 0;
                        super.state = 13;
                        break;
                    case 3:
                        this.game.exitApp();
                    }
                    break;
                case Canvas.KEY_NUM8:
                case -2:
                    if(this.menuIndex == this.game.gameData.battleMenuItems.length - 1) {
                        this.menuIndex = 0;
                    } else {
                        ++this.menuIndex;
                    }
                    break;
                case -7:
                    super.state = 1;
                }
                break;
            case 1:
                // Any key on a player unit enters move mode. A direction key also sets scrollDir,
                // so the first step happens on the next frame, and -7 cancels back to state 1.
                super.state = 4;
                switch(keyCode) {
                case Canvas.KEY_NUM2:
                case -1:
                    this.scrollDir = 0;
                    break;
                case Canvas.KEY_NUM4:
                case -3:
                    this.scrollDir = 2;
                    break;
                case Canvas.KEY_NUM6:
                case -4:
                    this.scrollDir = 3;
                    break;
                case Canvas.KEY_NUM8:
                case -2:
                    this.scrollDir = 1;
                    break;
                case -7:
                    super.state = 1;
                }
                break;
            case 2:
                // On an enemy unit, only select or -7 closes the panel.
                switch(keyCode) {
                case -7:
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    super.state = 1;
                }
            }

            return;
        case 9:
            switch(keyCode) {
            // The formation cycles from 0 to 3 and wraps in both directions.
            case -4:
            case Canvas.KEY_NUM6:
                if(this.formation == 3) {
                    this.formation = 0;
                } else {
                    ++this.formation;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if(this.formation == 0) {
                    this.formation = 3;
                } else {
                    --this.formation;
                }
                break;
            // -7 backs out to move mode without attacking. Select starts the attack slide in state
            // 10, where animateAttack charges 5 moves.
            case -7:
                super.state = 4;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                super.state = 10;
            }
        }

    }

    /**
     * 4 means no direction; moveCursor has no case for it.
     */
    public void keyReleased(int keyCode) {
        this.scrollDir = 4;
    }
}
