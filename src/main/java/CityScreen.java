import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Scene supplies the `state` and `frameCounter` fields that drive every screen here. The phase
 * menus are states 0 to 2, so many screens go back by setting state = phase.
 */
public class CityScreen extends Scene {
    /**
     * Current phase of the year, 0 to 2. advanceTurn() moves it on once the last city has been
     * played. Because states 0 to 2 are the phase menus, `state = phase` is the usual way back
     * from any sub-screen.
     */
    public byte phase;
    /**
     * Working copies of the current city's gold and food while the exchange screen (state
     * 13) is open. They are written back only when the player confirms, so cancelling leaves the
     * city unchanged.
     */
    public int gold;
    public int food;
    /**
     * Direction of the held key on the gold transfer screen (state 34). It is 1 while key 8 is
     * down, which sends gold to targetCity, and 0 while key 2 is down, which takes gold back.
     * keyReleased() sets it to 2, which matches neither branch of transferResources().
     */
    private byte transferDir;
    /**
     * Gold sent to targetCity since the transfer screen opened. It is set to 0 on entry to state
     * 34, and it is the most the reverse direction can take back.
     */
    public int transferred;
    /**
     * Same scheme as transferDir, for the exchange screen. 0 converts gold to food each frame and
     * 1 converts back. 2 is set on entry and on key release, and it does nothing.
     */
    private byte exchangeDir;
    /**
     * Refusal banners for the phase menu. update() shows each one for frames 1 to 6 of
     * frameCounter and then clears it. clearFlags() drops both on the next key pressed in a phase
     * menu.
     */
    public boolean showNoGold;
    public boolean showNoGenerals;
    /**
     * Size of the last develop, build, train or troop-level result. The dialog footer appends it
     * to the result text.
     */
    private int amount;
    private GameCanvas game;
    /**
     * Phase name drawn after the year. start() refreshes it, and advanceTurn() refreshes it
     * whenever the phase changes. stop() sets it to null until the next start().
     */
    public String dateLabel;
    /**
     * General table, read from /res/0.gen. Code throughout uses a general's `id` as an index into
     * this array, so the ids in that file must equal their positions.
     */
    public SkillInfo[] generals;
    /**
     * City table, read from /res/0.city. Entry i is city number i + 1. cityIndex, targetCity,
     * targetIds and a general's `city` all use this one-based numbering.
     */
    public UnitInfo[] cities;
    /**
     * One-based number of the city being played. It is 0 only during the intro. Confirming there
     * calls advanceTurn(++cityIndex), which makes city 1 current.
     */
    public byte cityIndex;
    /**
     * Actions left for the current player city, taken from its `actions` count. Each confirmed
     * dialog, battle, random event, move or capture lowers it. Once it reaches 0, the next
     * phase-menu frame moves on to the next city.
     */
    public int turnsLeft;
    /**
     * One row per faction number. Column 0 is the faction name used in texts. Column 3 is parsed
     * as the player's faction at the intro, and column 5 is parsed as a base-16 colour for city
     * markers.
     */
    public String[][] factionTable;
    /**
     * The player's faction. A city or general is the player's when its `faction` equals this
     * value; -1 marks a city or general with no faction.
     */
    public byte faction;
    /**
     * Row selection whose meaning depends on the state: a list row, Yes/No in dialogs (0 is Yes),
     * the intro race row or a system menu item. Most state changes reset it to 0, because the next
     * screen reads it as an index.
     */
    private byte cursor;
    /**
     * Index of the bottom-row button on list screens and of the Yes/No popup in state 7. It also
     * holds the chosen candidate in state 29 and counts presses of key 4 in state 24.
     */
    private byte subState;
    /**
     * Index into generals, chosen on the training list (state 31). The troop gain from confirming
     * state 16 goes to this general.
     */
    private byte selectedGeneral;
    /**
     * Number of generals put into squad in state 4. The cursor in state 5 wraps on this count.
     */
    private int selectedCount;
    /**
     * Banner on the map selection screens. After 7 frames the banner is dropped and the screen
     * returns to the phase menu.
     */
    public boolean showMessage;
    public boolean showCodes;
    /**
     * True while state 23 shows the outcome of a random event. update() clears it, spends the
     * action and returns to the phase menu once the banner sequence ends.
     */
    public boolean showingResult;
    /**
     * Text shared by several screens: the random event outcome, the recruit and persuasion
     * results, the capture notice and the final win or loss text. The screen that set it last is
     * the one that reads it.
     */
    public String message;
    private boolean gameOver;
    /**
     * One-based city numbers offered on a map selection screen. cursor indexes it, and the chosen
     * entry becomes targetCity. canSendSquad() also uses its first entry as the attack target.
     */
    private byte[] targetIds;
    /**
     * Strength text for targetCity. It is computed once when the inspection screen opens and then
     * drawn by drawCityDetail().
     */
    public String strengthLabel;
    /**
     * Runs parallel to generalIds and marks the rows picked in states 4 and 33.
     * collectCityGenerals() replaces it with a fresh all-false array, so every refresh clears the
     * picks.
     */
    private boolean[] selected;
    /**
     * One-based number of the city picked on the map, or of the player city an enemy attacks. The
     * screens that follow the map read it: lists, inspection, transfer and battle.
     */
    public byte targetCity;
    /**
     * General ids that collectTargetGenerals() found in targetCity. They feed the inspection and
     * persuasion lists and, for an enemy attack, the attacking group. State 24 sets it to null
     * when the target has nobody.
     */
    private byte[] candidates;
    private int candidateCount;
    /**
     * General ids sent into battle: either the player's picks from state 4 or the defenders chosen
     * by defendCity(). getSquadIds() hands this array out.
     */
    private byte[] squad;
    /**
     * Serving generals in the city last passed to collectCityGenerals(), and the sum of their
     * troop counts. The phase-menu panel shows both, and several commands need generalCount above
     * 0.
     */
    private int generalCount;
    private int totalPower;
    public SoundPlayer audio;
    /**
     * Set just before this screen is reopened after a successful load, so that start() does not
     * reload the resource tables over the loaded data. start() clears it again.
     */
    public boolean skipLoad;
    /**
     * Set in state 37 once the player's key lets an unopposed enemy take the city. It switches
     * that screen from the prompt to the capture banner.
     */
    public boolean confirmed;
    /**
     * Last index of the bottom button row on the current list screen, taken from the length of its
     * button array. Left and right keys wrap subState between 0 and this value.
     */
    private byte maxIndex;
    public short year;
    /**
     * One value per faction, indexed by faction number. It is copied from GameData.baseTroopLevels so
     * that changes here never alter the shared table. Save and load write and read every entry.
     */
    private byte[] troopLevels;
    /**
     * Ids of the serving generals in the city last passed to collectCityGenerals(), in table
     * order. The training, squad and move screens list these.
     */
    private byte[] generalIds;

    /**
     * When campaignsWon is above 0, the intro cursor is fixed to the current race row.
     * Otherwise it starts on row 1. State 8 is the intro.
     */
    public CityScreen(GameCanvas game) {
        this.game = game;
        if (game.campaignsWon > 0) {
            if (game.race == 0) {
                this.cursor = 0;
            }

            if (game.race == 1) {
                this.cursor = 1;
            }

            if (game.race == 2) {
                this.cursor = 2;
            }
        } else {
            this.cursor = 1;
        }

        // Phase 0 with state 8 means the first update() frames play the intro, which does not read
        // the current city.
        this.phase = 0;
        this.state = 8;
        this.cityIndex = 0;
        this.factionTable = game.gameData.factionTable;
        this.troopLevels = new byte[GameData.baseTroopLevels.length];

        for(int i = 0; i < this.troopLevels.length; ++i) {
            this.troopLevels[i] = GameData.baseTroopLevels[i];
        }

    }

    /**
     * Called once per frame. It draws the race background, checks for the end of the game, then
     * draws the screen for `state`. Several branches also advance timers and change state, so
     * drawing and game flow are tied to the frame rate.
     */
    public void update() {
        // The intro is left out because cityIndex is still 0 there, and cities[cityIndex - 1]
        // would be out of range. Clamping before drawing keeps the shown values inside their
        // bounds.
        if (this.state != 8) {
            this.clampCityStats();
            // The three race checks are independent, so races 0, 1 and 2 each draw one background,
            // and any other value draws none.
            if (game.race == 1) {
                game.drawImageClipped(0, 0, game.gameScene.mainImage1.getWidth(), game.gameScene.mainImage1.getHeight(), 0, 0, game.gameScene.mainImage1);
            }

            if (game.race == 0) {
                game.drawImageClipped(0, 0, game.gameScene.mainImage0.getWidth(), game.gameScene.mainImage0.getHeight(), 0, 0, game.gameScene.mainImage0);
            }

            if (game.race == 2) {
                game.drawImageClipped(0, 0, game.gameScene.mainImage2.getWidth(), game.gameScene.mainImage2.getHeight(), 0, 0, game.gameScene.mainImage2);
            }
        }

        // Once conquestMessage() returns text, gameOver latches, the text is kept in message and
        // every later frame is forced into state 38. No other screen runs after a win or loss.
        if (!this.gameOver) {
            String endText = this.conquestMessage();
            if (endText != null) {
                this.message = endText;
                this.gameOver = true;
                this.state = 38;
            }
        } else {
            this.state = 38;
        }

        switch(this.state) {
            case 0:
            case 1:
            case 2:
            case 23:
                // With no actions left, the next city is played. ++cityIndex updates the field
                // before the call. On the last city it yields cities.length + 1, which
                // advanceTurn() wraps to city 1 and treats as a phase change.
                if (this.turnsLeft <= 0) {
                    this.frameCounter = 0;
                    this.advanceTurn(++this.cityIndex, false, 0);
                    break;
                }

                // State 23 draws the city picture on a tiled background instead of the info panel
                // and command list.
                if (this.state != 23) {
                    this.drawInfoFrame(0, 16, 80, 132);
                    game.graphics.drawString(this.year + this.dateLabel, 10, 18, 0);
                    game.graphics.drawString(game.gameData.labels[10] + this.cities[this.cityIndex - 1].name + game.gameData.labels[11], 16, 34, 0);
                    game.graphics.drawString(game.gameData.labels[4] + this.cities[this.cityIndex - 1].population, 10, 49, 0);
                    game.graphics.drawString(game.gameData.labels[5] + this.cities[this.cityIndex - 1].agriculture, 10, 63, 0);
                    game.graphics.drawString(game.gameData.labels[6] + this.cities[this.cityIndex - 1].commerce, 10, 77, 0);
                    // totalPower and generalCount come from the last collectCityGenerals() call,
                    // which advanceTurn() makes for every player city it opens.
                    game.graphics.drawString(game.gameData.labels[41] + this.totalPower, 10, 91, 0);
                    game.graphics.drawString(game.gameData.labels[7] + this.generalCount, 10, 105, 0);
                    game.graphics.drawString(game.gameData.labels[8] + this.cities[this.cityIndex - 1].gold, 10, 119, 0);
                    game.graphics.drawString(game.gameData.labels[9] + this.cities[this.cityIndex - 1].food, 10, 133, 0);

                    // One order icon per action left, 7 pixels apart.
                    for(int i = 0; i < this.turnsLeft; ++i) {
                        game.drawImageClipped(10 + i * 7, 147, game.gameScene.orderImage.getWidth(), game.gameScene.orderImage.getHeight(), 0, 0, game.gameScene.orderImage);
                    }
                } else {
                    this.tileBackground(0, 0, Scene.screenWidth, Scene.screenHeight);
                    game.drawImageClipped(Scene.screenWidth / 2 - game.gameScene.cityImage.getWidth() / 2, Scene.screenHeight / 2 - game.gameScene.cityImage.getHeight() - 15, game.gameScene.cityImage.getWidth(), game.gameScene.cityImage.getHeight(), 0, 0, game.gameScene.cityImage);
                }

                // State 23 draws no command list, so only the three phase states reach one of
                // these branches.
                if (this.state == 0) {
                    this.drawCommands(game.gameData.phase0Commands);
                } else if (this.state == 1) {
                    this.drawCommands(game.gameData.phase1Commands);
                } else if (this.state == 2) {
                    this.drawCommands(game.gameData.phase2Commands);
                }

                // Both refusal banners count on frameCounter, so each one shows for frames 1 to 6
                // and then resets the counter for whatever follows.
                if (this.showNoGold) {
                    ++this.frameCounter;
                    if (this.frameCounter < 7) {
                        this.drawBanner(game.gameData.refusals[0], false);
                    } else {
                        this.showNoGold = false;
                        this.frameCounter = 0;
                    }
                }

                if (this.showNoGenerals) {
                    ++this.frameCounter;
                    if (this.frameCounter < 7) {
                        this.drawBanner(game.gameData.refusals[1], false);
                    } else {
                        this.showNoGenerals = false;
                        this.frameCounter = 0;
                    }
                }

                // The event result runs in three steps on frameCounter. Frames 1 to 6 show the
                // blinking heading and frames 7 to 11 show the outcome text. Frame 12 spends the
                // action and returns to the phase menu.
                if (this.state == 23 && this.showingResult) {
                    ++this.frameCounter;
                    if (this.frameCounter < 7) {
                        this.drawBanner(game.gameData.labels[12], true);
                        break;
                    }

                    if (this.frameCounter < 12) {
                        this.drawBanner(this.message, false);
                        break;
                    }

                    this.showingResult = false;
                    // The action is spent only after the outcome has been shown. keyPressed() has
                    // no case for state 23, so keys change nothing while the result is up.
                    --this.turnsLeft;
                    this.frameCounter = 0;
                    this.state = this.phase;
                    return;
                }
                break;
            // Squad selection before an attack. A heading blinks over the list for the first 7
            // frames, and after that only the list remains.
            case 4:
                if (this.frameCounter < 7) {
                    this.drawBanner(game.gameData.labels[19], true);
                }

                this.drawSquadList(this.generalIds, game.gameData.squadButtons, true);
                ++this.frameCounter;
                break;
            // Squad review, troop count editing and the start-battle popup share one drawing
            // method that branches on state.
            case 5:
            case 6:
            case 7:
                this.drawSquadMenu();
                break;
            case 8:
                this.playIntro();
                break;
            // The choice state (9) and the result state (10) use the same dialog. drawDialogBox()
            // shows the footer and returns to the phase menu only in state 10.
            case 9:
            case 10:
                ++this.frameCounter;
                game.drawShadedTextBox(this.year + this.dateLabel, 1, 0, 110, 18, 16, 4);
                this.drawDialogBox(game.gameData.developLines, this.cities[this.cityIndex - 1].name + game.gameData.developResult + this.amount, 10, game.gameScene.interiorImage2);
                break;
            case 11:
            case 12:
                ++this.frameCounter;
                game.drawShadedTextBox(this.year + this.dateLabel, 1, 0, 110, 18, 16, 4);
                this.drawDialogBox(game.gameData.buildLines, this.cities[this.cityIndex - 1].name + game.gameData.buildResult + this.amount, 12, game.gameScene.interiorImage3);
                break;
            // adjustTreasury() runs every frame. Holding a direction key therefore keeps
            // converting 10 gold or 100 food per frame until the key is released.
            case 13:
                ++this.frameCounter;
                game.drawShadedTextBox(this.year + this.dateLabel, 1, 0, 110, 18, 16, 4);
                this.adjustTreasury();
                this.drawTreasuryPanel();
                break;
            // Non-player city turn (14) and its recruit notice (39). The map and a banner show for
            // frames 1 to 4. At frame 5, state 14 tries to recruit and then, in phase 1, to
            // attack; if neither happens, the next city is played.
            case 14:
            case 39:
                ++this.frameCounter;
                game.drawShadedTextBox(this.year + this.dateLabel, 1, 0, 110, 18, 16, 4);
                this.drawCityMarkers();
                if (this.frameCounter < 5) {
                    if (this.state == 39) {
                        game.drawPlainTextBox(this.message, 0, Scene.screenHeight - 20, Scene.screenWidth, 20);
                        break;
                    }

                    game.drawPlainTextBox(this.cities[this.cityIndex - 1].name + game.gameData.labels[13], 0, Scene.screenHeight - 20, Scene.screenWidth, 20);
                    break;
                }

                if (this.state == 14) {
                    // A successful recruit shows its text in state 39 for another 4 frames. State
                    // 39 then goes on to the next city without repeating the recruit or attack
                    // checks.
                    this.message = this.recruitGeneral();
                    if (this.message != null) {
                        this.frameCounter = 0;
                        this.state = 39;
                        return;
                    }

                    // An attack needs phase 1 and a successful canSendSquad(), which also sets
                    // targetCity. State 37 then waits for the player's key.
                    if (this.phase == 1 && this.canSendSquad()) {
                        this.frameCounter = 0;
                        this.state = 37;
                        return;
                    }
                }

                // The cast is needed because cityIndex + 1 is an int. Reaching cities.length + 1
                // makes advanceTurn() wrap and change phase.
                this.advanceTurn((byte)(this.cityIndex + 1), false, 0);
                break;
            case 15:
            case 24:
            case 27:
            case 32: {
                // The four map selection screens differ only in their title: attack (15), inspect
                // (24), persuade (27) and move (32).
                String title = "";
                if (this.state == 15) {
                    title = game.gameData.labels[14];
                } else if (this.state == 24) {
                    title = game.gameData.labels[16];
                } else if (this.state == 27) {
                    title = game.gameData.labels[17];
                } else if (this.state == 32) {
                    title = game.gameData.labels[18];
                }

                this.drawHeaderBanner(title);
                // The message banner shows for frames 0 to 6 of the counter and then returns to
                // the phase menu.
                if (this.showMessage) {
                    if (this.frameCounter < 7) {
                        this.drawBanner(this.message, false);
                    } else {
                        this.showMessage = false;
                        this.frameCounter = 0;
                        this.state = this.phase;
                    }
                }

                // Set by the key-4 counter in advanceTurn().
                if (this.showCodes) {
                    // Each code gets its own line, 14 pixels apart.
                    for(int i = 0; i < game.gameData.verifyCodes.length; ++i) {
                        game.graphics.drawString(game.gameData.verifyCodes[i], 10, 10 + 14 * i, 0);
                    }
                }

                ++this.frameCounter;
                break;
            }
            case 16:
            case 17:
                ++this.frameCounter;
                game.drawShadedTextBox(this.year + this.dateLabel, 1, 0, 110, 18, 16, 4);
                this.drawDialogBox(game.gameData.trainLines, this.generals[this.selectedGeneral].name + game.gameData.trainResult + this.amount, 17, game.gameScene.interiorImage5);
                break;
            case 21:
            case 22:
                ++this.frameCounter;
                game.drawShadedTextBox(this.year + this.dateLabel, 1, 0, 110, 18, 16, 4);
                this.drawDialogBox(game.gameData.troopLevelLines, game.gameData.troopLevelResult + this.amount, 22, game.gameScene.interiorImage6);
                break;
            // Inspection list of every general in targetCity, including those with faction -1.
            // When nobody is there, candidates is null, and the list shows the empty-city line
            // instead.
            case 25:
                this.drawSquadList(this.candidates, game.gameData.inspectButtons, false);
                ++this.frameCounter;
                break;
            case 26:
                this.drawCityDetail();
                break;
            // Persuasion target list of every general in targetCity. Picking one leads to the
            // persuasion dialog.
            case 28:
                this.drawSquadList(this.candidates, game.gameData.listButtons, false);
                ++this.frameCounter;
                break;
            // Persuasion dialog. Its result footer is the message built when the player confirmed
            // in state 29.
            case 29:
            case 30:
                ++this.frameCounter;
                game.drawShadedTextBox(this.year + this.dateLabel, 1, 0, 110, 18, 16, 4);
                this.drawDialogBox(game.gameData.persuadeLines, this.message, 30, game.gameScene.interiorImage7);
                break;
            // Training list of the current city's serving generals, with a prompt that blinks for
            // the first 7 frames.
            case 31:
                System.out.println("666666666666666666");
                this.drawSquadList(this.generalIds, game.gameData.listButtons, false);
                if (this.frameCounter < 7) {
                    this.drawBanner(game.gameData.trainPrompt, true);
                }

                ++this.frameCounter;
                break;
            // Move screen: the player marks up to five of the current city's generals to send to
            // targetCity.
            case 33:
                this.drawSquadList(this.generalIds, game.gameData.squadButtons, true);
                ++this.frameCounter;
                break;
            // transferResources() runs every frame, so 10 gold moves each frame while a direction
            // key is held.
            case 34:
                this.transferResources();
                this.drawTransferPanel();
                ++this.frameCounter;
                break;
            // System menu along the right edge. The selector moves 15 pixels per item with cursor.
            case 35:
                ++this.frameCounter;
                game.drawShadedTextBox(null, Scene.screenWidth - 70, -10, 75, game.gameData.systemMenuItems.length * 15 + 18, 16, 4);
                game.drawImageClipped(Scene.screenWidth - 69, 4 + 15 * this.cursor, game.gameScene.selectImage.getWidth(), game.gameScene.selectImage.getHeight(), 0, 0, game.gameScene.selectImage);

                for(int i = 0; i < game.gameData.systemMenuItems.length; ++i) {
                    game.graphics.drawString(game.gameData.systemMenuItems[i], Scene.screenWidth - 65, 2 + 15 * i, 0);
                }
                break;
            // After a save, or after a failed load, a 20-step progress bar fills over frames 1 to
            // 20. Then the phase menu returns.
            case 36:
                ++this.frameCounter;
                if (this.frameCounter < 21) {
                    this.drawProgressBar(this.frameCounter, 20);
                    break;
                }

                this.frameCounter = 0;
                this.state = this.phase;
                break;
            // Enemy attack prompt. Before the key press it names targetIds[0], the player city
            // under attack, which canSendSquad() also stored in targetCity. After the key press,
            // an unopposed capture shows its banner for frames 1 to 6, and then state 14 runs this
            // enemy city's checks again.
            case 37:
                ++this.frameCounter;
                game.drawShadedTextBox(this.year + this.dateLabel, 1, 0, 110, 18, 16, 4);
                this.drawCityMarkers();
                if (!this.confirmed) {
                    this.drawBanner(game.gameData.labels[42] + this.cities[this.targetIds[0] - 1].name + game.gameData.labels[43], true);
                    game.drawPlainTextBox(game.gameData.labels[44], 1, Scene.screenHeight - 20, Scene.screenWidth, 20);
                    break;
                }

                if (this.frameCounter < 7) {
                    this.drawBanner(this.cities[this.targetCity - 1].name + " " + game.gameData.battleLabels[17], true);
                    break;
                }

                this.confirmed = false;
                this.frameCounter = 0;
                this.state = 14;
                break;
            // End screen. keyPressed() waits until frameCounter passes 5 before it acts on a key.
            case 38:
                ++this.frameCounter;
                this.drawDialog(this.message);
                break;
            default:
                break;
        }

    }

    /**
     * Full-screen text box. The first 9 characters form a heading line, and the rest wraps at 8
     * characters per line, 15 pixels apart, so the text must have at least 9 characters.
     */
    public void drawDialog(String text) {
        game.drawPlainTextBox(null, 0, 0, Scene.screenWidth, Scene.screenHeight);
        game.graphics.setColor(16777215);
        game.graphics.drawString(text.substring(0, 9), 30, 30, 0);
        String rest = text.substring(9);

        // Wrap the rest of the text into lines of eight characters.
        for(int line = 0; line < rest.length() / 8 + 1; ++line) {
            // For a rest of 20 characters, 20 / 8 + 1 = 3 lines cover characters 0-7, 8-15 and
            // 16-19. When the length is a multiple of 8, the last pass draws an empty string.
            int end = line * 8 + 8;
            if (end > rest.length()) {
                end = rest.length();
            }

            game.graphics.drawString(rest.substring(line * 8, end), 18, 44 + line * 15, 0);
        }

        // The footer is hidden while frameCounter / 3 is a multiple of 10. That covers 3 of every
        // 30 frames, which makes the footer blink.
        if (this.frameCounter / 3 % 10 != 0) {
            game.drawPlainTextBox(game.gameData.labels[45], 1, Scene.screenHeight - 20, Scene.screenWidth, 20);
        }

    }

    /**
     * Returns null while the game goes on. It returns the loss text when the player owns no city
     * and the win text when the player owns exactly 14. With 14 owned and campaignsWon below 2,
     * every call moves race on by one (0→1→2→0) and adds one to campaignsWon, so update()
     * calls it only until the game ends.
     */
    public String conquestMessage() {
        int owned = 0;
        String text = null;

        for(int i = 0; i < this.cities.length; ++i) {
            if (this.cities[i].faction == this.faction) {
                ++owned;
            }
        }

        // The loss and win texts share the same start: year, faction name and leader name. Only
        // the ending labels differ.
        if (owned == 0) {
            text = game.gameData.labels[48] + this.year + game.gameData.labels[3] + game.gameData.labels[49] + this.factionTable[this.faction][0] + game.gameData.labels[50] + game.gameData.leaderNames[this.faction] + game.gameData.labels[52];
        } else if (owned == 14) {
            // Once campaignsWon reaches 2, the win text no longer rotates race.
            if (game.campaignsWon < 2) {
                switch(game.race) {
                    case 0:
                        // race is advanced before the text is built, so raceNames gives the new
                        // race, and campaignsWon rises by one at the same time.
                        game.race = 1;
                        ++game.campaignsWon;
                        text = game.gameData.labels[48] + this.year + game.gameData.labels[3] + game.gameData.labels[49] + this.factionTable[this.faction][0] + game.gameData.labels[50] + game.gameData.leaderNames[this.faction] + game.gameData.labels[53] + game.gameData.raceNames[game.race] + game.gameData.labels[54];
                        break;
                    case 1:
                        game.race = 2;
                        ++game.campaignsWon;
                        text = game.gameData.labels[48] + this.year + game.gameData.labels[3] + game.gameData.labels[49] + this.factionTable[this.faction][0] + game.gameData.labels[50] + game.gameData.leaderNames[this.faction] + game.gameData.labels[53] + game.gameData.raceNames[game.race] + game.gameData.labels[54];
                        break;
                    case 2:
                        game.race = 0;
                        ++game.campaignsWon;
                        text = game.gameData.labels[48] + this.year + game.gameData.labels[3] + game.gameData.labels[49] + this.factionTable[this.faction][0] + game.gameData.labels[50] + game.gameData.leaderNames[this.faction] + game.gameData.labels[53] + game.gameData.raceNames[game.race] + game.gameData.labels[54];
                        break;
                    default:
                        break;
                }
            } else {
                text = game.gameData.labels[48] + this.year + game.gameData.labels[3] + game.gameData.labels[49] + this.factionTable[this.faction][0] + game.gameData.labels[50] + game.gameData.leaderNames[this.faction] + game.gameData.labels[51];
            }
        }

        return text;
    }

    /**
     * Bounds for the current city: food and gold stay within 0..9999, and agriculture and commerce
     * within 0..999. Other cities are clamped only when they become current.
     */
    public void clampCityStats() {
        if (this.cities[this.cityIndex - 1].food < 0) {
            this.cities[this.cityIndex - 1].food = 0;
        } else if (this.cities[this.cityIndex - 1].food > 9999) {
            this.cities[this.cityIndex - 1].food = 9999;
        }

        if (this.cities[this.cityIndex - 1].gold < 0) {
            this.cities[this.cityIndex - 1].gold = 0;
        } else if (this.cities[this.cityIndex - 1].gold > 9999) {
            this.cities[this.cityIndex - 1].gold = 9999;
        }

        if (this.cities[this.cityIndex - 1].agriculture < 0) {
            this.cities[this.cityIndex - 1].agriculture = 0;
        } else if (this.cities[this.cityIndex - 1].agriculture > 999) {
            this.cities[this.cityIndex - 1].agriculture = 999;
        }

        if (this.cities[this.cityIndex - 1].commerce < 0) {
            this.cities[this.cityIndex - 1].commerce = 0;
        } else if (this.cities[this.cityIndex - 1].commerce > 999) {
            this.cities[this.cityIndex - 1].commerce = 999;
        }

    }

    /**
     * Counts the cities the player does not own, including those with faction -1. recruitGeneral()
     * and canSendSquad() use this count as the upper end of their rolls.
     */
    public int countEnemyCities() {
        int count = 0;

        for(int i = 0; i < this.cities.length; ++i) {
            if (this.cities[i].faction != this.faction) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Chance roll for a non-player city. The odds depend on how many cities the player does not
     * own. On success, the first general in this city with faction -1 joins the city's owner and is
     * trained by 0 to 8 hundreds. Returns null if the roll fails, no such general exists or
     * nobody owns the city.
     */
    public String recruitGeneral() {
        String text = null;
        // Unowned cities skip the roll entirely. For owned cities, the upper end of the roll is
        // the number of cities the player does not own.
        if (this.cities[this.cityIndex - 1].faction != -1 && game.randomInt(1, this.countEnemyCities()) == 1) {
            for(int i = 0; i < this.generals.length; ++i) {
                // `city` holds a one-based city number, the same numbering as cityIndex.
                if (this.generals[i].city == this.cityIndex && this.generals[i].faction == -1) {
                    this.generals[i].faction = this.cities[this.cityIndex - 1].faction;
                    // The new member's troops go through trainGenerals(), which adds only while
                    // the count is under 800 and caps the result at 1000.
                    this.trainGenerals(new byte[]{(byte)i}, 0, 8);
                    return this.generals[i].name + game.gameData.labels[46] + this.factionTable[this.generals[i].faction][0] + game.gameData.labels[47];
                }
            }

            return text;
        }

        return text;
    }

    /**
     * Decides whether the current non-player city attacks. It needs a neighbouring city the player
     * owns, at least one serving general in the attacking city, and a roll of 0 against the number
     * of cities the player does not own. targetCity changes even when the answer is false; on true
     * it becomes the first player neighbour.
     */
    public boolean canSendSquad() {
        // Own-faction mode, so targetIds lists the neighbours held by the player, which are the
        // cities this city could attack.
        boolean hasNeighbors = this.collectNeighbors(false);
        // collectTargetGenerals() looks in targetCity, so pointing it at the attacking city first
        // gathers that city's own generals (up to five) into candidates.
        this.targetCity = this.cityIndex;
        boolean hasRecruits = this.collectTargetGenerals((byte)0);
        if (hasNeighbors && hasRecruits && game.randomInt(0, this.countEnemyCities()) == 0) {
            this.targetCity = this.targetIds[0];
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a battle for the player city cityId. Its serving generals are gathered. With six or
     * more, the first five in table order defend; otherwise all of them do and wholeCity is passed
     * as true. Defenders go through trainGenerals() with the range 0 to 3 before the BattleScreen
     * opens.
     */
    public void defendCity(byte cityId) {
        boolean wholeCity = false;
        this.collectCityGenerals(cityId);
        if (this.generalIds.length >= 6) {
            int count = 0;
            this.squad = new byte[5];

            for(int i = 0; i < this.generalIds.length; ++i) {
                this.squad[i] = this.generalIds[i];
                ++count;
                // count reaches 5 after the fifth copy, so the loop stops before it could write
                // past the five slots of squad.
                if (count > 4) {
                    break;
                }
            }
        } else {
            this.squad = this.generalIds;
            wholeCity = true;
        }

        this.trainGenerals(this.squad, 0, 3);
        game.battleScreen = new BattleScreen(game, false, wholeCity, false);
        game.transitionScene.open(null, game.battleScreen, true);
    }

    /**
     * The inner fill is (140 - 4) * progress / total pixels wide. Multiplying first keeps integer
     * division from losing the fraction; progress 10 of 20 gives 68 pixels.
     */
    private void drawProgressBar(int progress, int total) {
        int barWidth = 140;
        int barHeight = 6;
        int left = (Scene.screenWidth - barWidth) / 2;
        int top = (Scene.screenHeight - barHeight) / 2 + barHeight / 2;
        game.graphics.setColor(4, 31, 48);
        game.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        game.graphics.setColor(255, 255, 255);
        game.graphics.fillRect(left, top, barWidth, barHeight);
        game.graphics.setColor(4, 31, 48);
        game.graphics.fillRect(left + 1, top + 1, barWidth - 2, barHeight - 2);
        game.graphics.setColor(12017972);
        game.graphics.fillRect(left + 2, top + 2, (barWidth - 4) * progress / total, barHeight - 4);
    }

    /**
     * Loads the tables only once, so a running or restored game keeps its arrays when the screen
     * is reopened.
     */
    public void loadDataIfNeeded() {
        if (this.generals == null) {
            this.generals = this.loadGenerals("/res/0.gen");
            this.cities = this.loadCities("/res/0.city");
        }

    }

    /**
     * Draws one line of text in a full-width box at mid-screen. When blink is true, the text
     * colour switches on frames where frameCounter % 3 == 2, which only shows if the caller
     * advances frameCounter.
     */
    public void drawBanner(String text, boolean blink) {
        game.drawRoundedTextBox(null, 0, Scene.screenHeight / 2 - 10, Scene.screenWidth, 20, 0, 0, -1);
        if (blink) {
            if (this.frameCounter % 3 == 2) {
                game.graphics.setColor(4689863);
            } else {
                game.graphics.setColor(1585734);
            }
        } else {
            game.graphics.setColor(1585734);
        }

        game.graphics.drawString(text, 10, Scene.screenHeight / 2 - 12 / 2 - 5, 0);
    }

    /**
     * Called every frame while a transfer key is held, moving 10 gold per call. For example,
     * gold 25 allows two moves, leaving 5 with transferred at 20. The reverse direction can
     * move back only what transferred holds.
     */
    public void transferResources() {
        if (this.transferDir == 1) {
            if (this.cities[this.cityIndex - 1].gold > 9) {
                this.cities[this.cityIndex - 1].gold -= 10;
                this.cities[this.targetCity - 1].gold += 10;
                this.transferred += 10;
            }
        } else if (this.transferDir == 0 && this.transferred > 9) {
            this.transferred -= 10;
            this.cities[this.targetCity - 1].gold -= 10;
            this.cities[this.cityIndex - 1].gold += 10;
        }

    }

    /**
     * Works on the gold and food copies, not on the city. Direction 0 trades 10 gold for 100 food,
     * and direction 1 trades back. Gold 35 held in direction 0 for three frames becomes 5, with
     * 300 more food. Nothing caps the copies here; once they are written back, clampCityStats()
     * keeps the city within 9999.
     */
    public void adjustTreasury() {
        if (this.exchangeDir == 0) {
            if (this.gold > 9) {
                this.gold -= 10;
                this.food += 100;
            }
        } else if (this.exchangeDir == 1 && this.food > 99) {
            this.gold += 10;
            this.food -= 100;
        }

    }

    /**
     * Draws the gold transfer screen: the city's gold and the amount sent. Two arrow labels bob in
     * opposite directions every 5 frames, and the numbers are hidden on every fourth frame. Only
     * one button is drawn, since any confirm key closes this screen.
     */
    public void drawTransferPanel() {
        this.drawPanel(0, 18, 176, 119);
        game.drawImageClipped(34, 22, game.gameScene.interiorImage8.getWidth(), game.gameScene.interiorImage8.getHeight(), 0, 0, game.gameScene.interiorImage8);

        for(int i = 0; i < 2; ++i) {
            game.drawTintedTextBox(null, 32, 73 + i * 32, Scene.screenWidth - 64, 19, 1157627903);
        }

        game.graphics.drawString(game.gameData.labels[8], 24, 76, 0);
        game.graphics.drawString(game.gameData.labels[20] + game.gameData.labels[0], 24, 109, 0);
        game.graphics.setFont(game.largeFont);
        game.graphics.drawString(game.gameData.labels[21], 82, 91 + this.frameCounter / 5 % 2, 0);
        game.graphics.drawString(game.gameData.labels[22], 102, 91 - this.frameCounter / 5 % 2, 0);
        if (this.frameCounter % 4 != 3) {
            game.graphics.drawString(this.cities[this.cityIndex - 1].gold + "", 80, 74, 0);
            game.graphics.drawString(this.transferred + "", 80, 107, 0);
        }

        game.graphics.setFont(game.smallFont);
        game.drawImageClipped(65, 131, game.gameScene.selectImage.getWidth(), game.gameScene.selectImage.getHeight(), 0, 0, game.gameScene.selectImage);
        this.drawLabel(game.gameData.labels[24], 70, 130);
        game.drawPlainTextBox(game.gameData.labels[26], 0, Scene.screenHeight - 20, Scene.screenWidth, 20);
    }

    /**
     * Works like drawTransferPanel() but shows the exchange copies. The Yes and No buttons are 52
     * pixels apart, and the selector follows cursor.
     */
    public void drawTreasuryPanel() {
        this.drawPanel(29, 18, 118, 119);
        game.drawImageClipped(34, 22, game.gameScene.interiorImage4.getWidth(), game.gameScene.interiorImage4.getHeight(), 0, 0, game.gameScene.interiorImage4);

        for(int i = 0; i < 2; ++i) {
            game.drawTintedTextBox(null, 32, 73 + i * 32, Scene.screenWidth - 64, 19, 1157627903);
        }

        game.graphics.drawString(game.gameData.labels[8], 34, 76, 0);
        game.graphics.drawString(game.gameData.labels[9], 34, 109, 0);
        game.graphics.setFont(game.largeFont);
        game.graphics.drawString(game.gameData.labels[21], 72, 91 + this.frameCounter / 5 % 2, 0);
        game.graphics.drawString(game.gameData.labels[22], 92, 91 - this.frameCounter / 5 % 2, 0);
        if (this.frameCounter % 4 != 3) {
            game.graphics.drawString(this.gold + "", 54, 74, 0);
            game.graphics.drawString(this.food + "", 54, 107, 0);
        }

        game.graphics.setFont(game.smallFont);
        game.drawImageClipped(45 + 52 * this.cursor, 131, game.gameScene.selectImage.getWidth(), game.gameScene.selectImage.getHeight(), 0, 0, game.gameScene.selectImage);
        this.drawLabel(game.gameData.labels[24], 50, 130);
        this.drawLabel(game.gameData.labels[27], 102, 130);
        game.drawPlainTextBox(game.gameData.labels[28], 0, Scene.screenHeight - 20, Scene.screenWidth, 20);
    }

    /**
     * Draws a choice dialog with an opening animation driven by frameCounter. Frames 0 to 4 grow a
     * panel down from the top, frames 5 and 6 show a smaller panel with the text, and from frame 7
     * the full panel appears with Yes and No. For 3 lines the full panel is 4 * (20 + 9) - 18 = 98
     * pixels high.
     */
    public void drawDialogBox(String[] lines, String footer, int closingState, Image icon) {
        if (this.frameCounter > 6) {
            this.drawPanel(29, 18, 118, 4 * (20 + 3 * lines.length) - 18);
            game.drawImageClipped(34, 23, icon.getWidth(), icon.getHeight(), 0, 0, icon);

            for(int i = 0; i < lines.length; ++i) {
                game.graphics.drawString(lines[i], 34, 66 + 13 * i, 0);
            }

            game.drawImageClipped(45 + 54 * this.cursor, 4 * (20 + 3 * lines.length) - 6, game.gameScene.selectImage.getWidth(), game.gameScene.selectImage.getHeight(), 0, 0, game.gameScene.selectImage);
            this.drawLabel(game.gameData.labels[24], 50, 4 * (20 + 3 * lines.length) - 7);
            this.drawLabel(game.gameData.labels[27], 104, 4 * (20 + 3 * lines.length) - 7);
            // Only the result state shows the footer and closes itself after frame 17; the choice
            // state waits for a key. Confirming sets the counter to 7, so the footer stays up for
            // about 11 frames and the animation is skipped.
            if (this.state == closingState) {
                game.drawPlainTextBox(footer, 0, Scene.screenHeight - 20, Scene.screenWidth, 20);
                if (this.frameCounter > 17) {
                    this.frameCounter = 0;
                    this.state = this.phase;
                    return;
                }
            }
        }

        if (this.frameCounter < 7 && this.frameCounter > 4) {
            this.drawPanel((this.frameCounter - 4) * 10, (this.frameCounter - 4) * 6, 148 - (this.frameCounter - 4) * 10, 4 * (20 + 3 * lines.length) - (this.frameCounter - 4) * 6);
            game.drawImageClipped(34, 23, icon.getWidth(), icon.getHeight(), 0, 0, icon);

            for(int i = 0; i < lines.length; ++i) {
                game.graphics.drawString(lines[i], 34, 66 + 13 * i, 0);
            }
        }

        if (this.frameCounter < 5) {
            this.drawPanel(0, 0, this.frameCounter * 37, this.frameCounter * (20 + 3 * lines.length));
        }

    }

    /**
     * Reads a count byte, then for each general an id byte, a UTF name, four bytes, and two bytes
     * for UnitStats. The first of those gets 20 added, and the second is multiplied by 100. Any
     * exception is printed, and the method returns what it has, which may be null or an array with
     * empty slots.
     */
    public SkillInfo[] loadGenerals(String path) {
        SkillInfo[] result = null;

        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            // The count is a signed byte, so one file holds at most 127 records.
            byte count = stream.readByte();
            result = new SkillInfo[count];

            for(int i = 0; i < count; ++i) {
                result[i] = new SkillInfo(stream.readByte(), stream.readUTF(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(), new UnitStats((byte)(20 + stream.readByte()), stream.readByte() * 100));
            }

            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            System.out.println("[CityScreen.java]loadGenerals error:" + e);
        }

        return result;
    }

    /**
     * File layout per record: id byte, UTF name, owner byte, five shorts, an actions byte, two
     * shorts, then a neighbour count byte followed by that many bytes.
     */
    public UnitInfo[] loadCities(String path) {
        UnitInfo[] result = null;

        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            byte count = stream.readByte();
            result = new UnitInfo[count];

            for(int i = 0; i < count; ++i) {
                byte id = stream.readByte();
                String name = stream.readUTF();
                byte owner = stream.readByte();
                short agriculture = stream.readShort();
                short commerce = stream.readShort();
                short goldThousands = stream.readShort();
                short food = stream.readShort();
                short x = stream.readShort();
                // actions sits between x and y in the file, so the read order differs from the
                // constructor's argument order. The two must be kept in step if the format
                // changes.
                byte actions = stream.readByte();
                short y = stream.readShort();
                short population = stream.readShort();
                byte neighborCount = stream.readByte();
                byte[] neighbors = new byte[neighborCount];

                for(int n = 0; n < neighborCount; ++n) {
                    neighbors[n] = stream.readByte();
                }

                // The sixth field is scaled by 1000, so a stored 3 becomes 3000 gold.
                result[i] = new UnitInfo(id, name, owner, agriculture, commerce, population, goldThousands * 1000, food, actions, x, y, neighbors);
            }

            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            System.out.println("[CityScreen.java]loadCities error:" + e);
        }

        return result;
    }

    /**
     * Writes the year as a short, then phase, cityIndex, turnsLeft, faction and race as bytes,
     * then one byte per faction troop level. Each city follows with its owner byte, agriculture
     * and commerce shorts, and gold and food ints. Each general follows with its faction and city
     * bytes and its troop count int. Table sizes are not stored, so a save only fits the same
     * resource files, and loadState() must read in this order.
     */
    public void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(this.year);
            out.writeByte(this.phase);
            out.writeByte(this.cityIndex);
            // writeByte keeps only the low 8 bits, which holds any action count up to 127 when it
            // is read back as a signed byte.
            out.writeByte(this.turnsLeft);
            out.writeByte(this.faction);
            out.writeByte(game.race);

            for(int i = 0; i < this.troopLevels.length; ++i) {
                out.writeByte(this.troopLevels[i]);
            }

            for(int i = 0; i < this.cities.length; ++i) {
                out.writeByte(this.cities[i].faction);
                out.writeShort(this.cities[i].agriculture);
                out.writeShort(this.cities[i].commerce);
                out.writeInt(this.cities[i].gold);
                out.writeInt(this.cities[i].food);
            }

            for(int i = 0; i < this.generals.length; ++i) {
                out.writeByte(this.generals[i].faction);
                out.writeByte(this.generals[i].city);
                out.writeInt(this.generals[i].troops.count);
            }

            RmsSaveStore.save(bytes.toByteArray());
            if (bytes != null) {
                bytes.close();
            }

            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            System.out.println("[CityScreen.java]saveState error:" + e);
        }

    }

    /**
     * Restores a save written by saveState(), loading the resource tables first if this screen
     * never started. Returns false when nothing is stored or a read fails. A failure part way
     * leaves the fields read so far already changed.
     */
    public boolean loadState() {
        byte[] data = RmsSaveStore.load();
        if (data != null) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                this.year = in.readShort();
                this.phase = in.readByte();
                this.cityIndex = in.readByte();
                // Kept in a local variable because advanceTurn() below resets turnsLeft to the
                // city's full action count; the saved value is put back after that call.
                byte savedTurns = in.readByte();
                this.faction = in.readByte();
                game.race = in.readByte();
                if (this.generals == null) {
                    this.generals = this.loadGenerals("/res/0.gen");
                    this.cities = this.loadCities("/res/0.city");
                }

                for(int i = 0; i < this.troopLevels.length; ++i) {
                    this.troopLevels[i] = in.readByte();
                }

                for(int i = 0; i < this.cities.length; ++i) {
                    this.cities[i].faction = in.readByte();
                    this.cities[i].agriculture = in.readShort();
                    this.cities[i].commerce = in.readShort();
                    this.cities[i].gold = in.readInt();
                    this.cities[i].food = in.readInt();
                }

                for(int i = 0; i < this.generals.length; ++i) {
                    this.generals[i].faction = in.readByte();
                    this.generals[i].city = in.readByte();
                    this.generals[i].troops.count = in.readInt();
                }

                // With keyEvent false, advanceTurn() makes the saved city current, refreshes its
                // generals and picks the phase menu or state 14. dateLabel is left for start() to
                // set when the screen is reopened.
                this.advanceTurn(this.cityIndex, false, 0);
                this.turnsLeft = savedTurns;
                if (bytes != null) {
                    bytes.close();
                }

                if (in != null) {
                    in.close();
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Draws the inspection page for targetCity. It shows the owner and that owner's troop level,
     * or labels[31] for a city with faction -1, then the city's economy and strengthLabel. Two
     * buttons sit 120 pixels apart, selected by subState.
     */
    public void drawCityDetail() {
        this.tileBackground(0, 121, Scene.screenWidth, Scene.screenHeight - 121);
        this.drawPanel(0, 0, Scene.screenWidth, 121);
        game.graphics.drawString(game.gameData.labels[10] + this.cities[this.targetCity - 1].name + game.gameData.labels[11], 40, 0, 0);
        if (this.cities[this.targetCity - 1].faction != -1) {
            game.graphics.drawString(game.gameData.labels[29] + this.factionTable[this.cities[this.targetCity - 1].faction][0], 4, 18, 0);
            game.graphics.drawString(game.gameData.labels[30] + this.troopLevels[this.cities[this.targetCity - 1].faction], 88, 18, 0);
        } else {
            game.graphics.drawString(game.gameData.labels[31], 4, 18, 0);
        }

        game.graphics.drawString(game.gameData.labels[5] + this.cities[this.targetCity - 1].agriculture, 4, 36, 0);
        game.graphics.drawString(game.gameData.labels[6] + this.cities[this.targetCity - 1].commerce, 4, 54, 0);
        game.graphics.drawString(game.gameData.labels[8] + this.cities[this.targetCity - 1].gold, 4, 72, 0);
        game.graphics.drawString(game.gameData.labels[9] + this.cities[this.targetCity - 1].food, 4, 90, 0);
        game.graphics.drawString(game.gameData.labels[41] + this.strengthLabel, 4, 108, 0);
        game.graphics.setColor(16777215);

        for(int i = 0; i < game.gameData.inspectButtons.length; ++i) {
            this.drawLabel(game.gameData.inspectButtons[i], 13 + 120 * i, 150);
        }

        game.drawImageClipped(6 + this.subState * 120, 153, game.gameScene.selectImage.getWidth(), game.gameScene.selectImage.getHeight(), 0, 0, game.gameScene.selectImage);
    }

    /**
     * Draws up to four rows of generals from ids, each with name, power and skill, plus the bottom
     * buttons from labels with the selector at subState. When ids is null, only a line naming
     * targetCity is drawn. With selectable true, picked rows get a highlight and an order mark,
     * while unpicked rows animate.
     */
    public void drawSquadList(byte[] ids, String[] labels, boolean selectable) {
        this.tileBackground(0, 121, Scene.screenWidth, Scene.screenHeight - 121);
        this.drawPanel(0, 0, Scene.screenWidth, 121);
        byte row = this.cursor;
        // The highlight stays on row 3 once the cursor passes it, because the list then scrolls to
        // keep the cursor on the bottom row.
        if (row > 2) {
            row = 3;
        }

        if (ids != null) {
            game.graphics.drawString(game.gameData.labels[32], 3, 3, 0);
            game.drawTintedTextBox(null, 3, 22 + row * (12 + 13), Scene.screenWidth - 6, 12 + 13, -1157614695);
        } else {
            game.graphics.drawString(this.cities[this.targetCity - 1].name + game.gameData.labels[33], 19, 44, 0);
        }

        int offset = 0;
        int first = 0;
        if (ids != null) {
            int end = ids.length;
            // At most four rows are visible; scroll with the cursor.
            if (end > 4) {
                // With 6 entries and cursor 5, rows 2 to 5 are drawn in slots 0 to 3 with offset
                // 2, and the highlight sits on slot 3.
                if (this.cursor > 3) {
                    first = this.cursor - 3;
                    end = this.cursor + 1;
                    offset = this.cursor - 3;
                } else {
                    first = 0;
                    end = 4;
                }
            }

            for(int i = first; i < end; ++i) {
                String label = this.generals[ids[i]].name;
                if (label.length() == 2) {
                    label = this.generals[ids[i]].name.substring(0, 1) + "   " + this.generals[ids[i]].name.substring(1);
                }

                // Generals with faction -1 are drawn grey.
                if (this.generals[ids[i]].faction == -1) {
                    game.graphics.setColor(10066329);
                }

                game.graphics.drawString(label + "     " + this.generals[ids[i]].power + "       " + this.generals[ids[i]].skill, 3, 25 + (i - offset) * (12 + 13), 0);
                game.graphics.setColor(16777215);
                if (selectable) {
                    if (this.selected[i]) {
                        // Icons come from mapImage in 24-pixel columns, starting at column 15 plus
                        // the troop type. Unpicked rows alternate with the next column every 2
                        // frames.
                        game.drawImageClipped(Scene.screenWidth - 34, 21 + (i - offset) * (12 + 13), 24, 24, (15 + this.generals[ids[i]].troops.type) * 24, 0, game.gameScene.mapImage);
                        game.drawTintedTextBox(null, 3, 22 + (i - offset) * (12 + 13), Scene.screenWidth - 6, 12 + 13, 1157627903);
                        game.drawImageClipped(Scene.screenWidth - 38, 24 + (i - offset) * (12 + 13), game.gameScene.orderImage.getWidth(), game.gameScene.orderImage.getHeight(), 0, 0, game.gameScene.orderImage);
                    } else if (this.frameCounter / 2 % 2 == 0) {
                        game.drawImageClipped(Scene.screenWidth - 34, 17 + (i - offset) * (12 + 13), 24, 24, (15 + this.generals[ids[i]].troops.type) * 24, 0, game.gameScene.mapImage);
                    } else {
                        game.drawImageClipped(Scene.screenWidth - 34, 17 + (i - offset) * (12 + 13), 24, 24, (15 + this.generals[ids[i]].troops.type + 1) * 24, 0, game.gameScene.mapImage);
                    }
                } else {
                    game.drawImageClipped(Scene.screenWidth - 34, 17 + (i - offset) * (12 + 13), 24, 24, (15 + this.generals[ids[i]].troops.type) * 24, 0, game.gameScene.mapImage);
                    // In view-only lists, a tile covers the icon of a general with faction -1.
                    if (this.generals[ids[i]].faction == -1) {
                        this.tileBackground(Scene.screenWidth - 35, 18 + (i - offset) * (12 + 13), 15, 15);
                    }
                }
            }
        }

        game.graphics.setColor(16777215);
        int spacing = 60;
        // Two buttons are spread 120 pixels apart; more buttons use 60. The selector uses the same
        // spacing.
        if (labels.length == 2) {
            spacing = 120;
        }

        for(int i = 0; i < labels.length; ++i) {
            this.drawLabel(labels[i], 13 + spacing * i, 150);
        }

        game.drawImageClipped(6 + this.subState * spacing, 153, game.gameScene.selectImage.getWidth(), game.gameScene.selectImage.getHeight(), 0, 0, game.gameScene.selectImage);
    }

    /**
     * State 5 picks a squad member, state 6 changes that member's troop count (it blinks), and
     * state 7 shows the Yes/No popup for starting the battle.
     */
    public void drawSquadMenu() {
        ++this.frameCounter;
        game.drawShadedTextBox(null, -10, -10, Scene.screenWidth / 2 + 75, 25, 16, 16);
        game.graphics.drawString(game.gameData.labels[8], 3, 1, 0);
        game.graphics.drawString(game.gameData.labels[9], 63, 1, 0);
        // While counts are being edited (state 6), the city's gold and food blink together with
        // the edited count, since all three change at each step.
        if (this.state == 6) {
            if (this.frameCounter % 4 != 3) {
                game.graphics.drawString(this.cities[this.cityIndex - 1].gold + "", 24, 2, 0);
                game.graphics.drawString(this.cities[this.cityIndex - 1].food + "", 84, 2, 0);
            }
        } else {
            game.graphics.drawString(this.cities[this.cityIndex - 1].gold + "", 24, 2, 0);
            game.graphics.drawString(this.cities[this.cityIndex - 1].food + "", 84, 2, 0);
        }

        this.drawPanel(0, 18, Scene.screenWidth / 2 + 65, 80);
        game.drawShadedTextBox(null, Scene.screenWidth / 2 + 69, -10, Scene.screenWidth / 2 - 39, 109, 16, 16);
        if (this.state == 6) {
            // labels[34] must have at least 5 characters and [35] at least 4, drawn vertically
            // one per row.
            game.graphics.drawString(game.gameData.labels[34].substring(0, 1), 159, 1, 0);
            game.graphics.drawString(game.gameData.labels[34].substring(1, 2), 159, 15, 0);
            game.graphics.drawString(game.gameData.labels[34].substring(2, 3), 159, 29, 0);
            game.graphics.drawString(game.gameData.labels[34].substring(3, 4), 159, 43, 0);
            game.graphics.drawString(game.gameData.labels[34].substring(4, 5), 159, 57, 0);
        } else {
            game.graphics.drawString(game.gameData.labels[35].substring(0, 1), 159, 20, 0);
            game.graphics.drawString(game.gameData.labels[35].substring(1, 2), 159, 35, 0);
            game.graphics.drawString(game.gameData.labels[35].substring(2, 3), 159, 50, 0);
            game.graphics.drawString(game.gameData.labels[35].substring(3, 4), 159, 65, 0);
        }

        if (this.state != 6) {
            // The row highlight is hidden while a count is being edited; the blinking count marks
            // the row instead.
            game.drawTintedTextBox(null, 3, 22 + this.cursor * (12 + 3), Scene.screenWidth / 2 + 65, 12 + 3, 1157627903);
        }

        for(int i = 0; i < this.squad.length; ++i) {
            String label = this.generals[this.squad[i]].name;
            if (label.length() == 2) {
                label = this.generals[this.squad[i]].name.substring(0, 1) + "    " + this.generals[this.squad[i]].name.substring(1);
            }

            game.graphics.drawString(label, 3, 21 + i * (12 + 3), 0);
            game.graphics.drawString(this.titleFor(this.generals[this.squad[i]].troops.type), 93, 21 + i * (12 + 3), 0);
            if (this.cursor == i && this.state == 6) {
                if (this.frameCounter % 4 != 3) {
                    // Counts are right-aligned at x 89 with 6 pixels per digit, so a count of 500
                    // starts at 89 - 18 = 71.
                    game.graphics.drawString("" + this.generals[this.squad[i]].troops.count, 89 - ("" + this.generals[this.squad[i]].troops.count).length() * 6, 22 + i * (12 + 3), 0);
                }
            } else {
                game.graphics.drawString("" + this.generals[this.squad[i]].troops.count, 89 - ("" + this.generals[this.squad[i]].troops.count).length() * 6, 22 + i * (12 + 3), 0);
            }
        }

        game.graphics.setColor(16777215);
        this.drawLabel(game.gameData.labels[23], 13, 150);
        this.drawLabel(game.gameData.labels[36], 73, 150);
        this.drawLabel(game.gameData.labels[25], 133, 150);
        // The popup's selector moves down 13 pixels per step of subState. Outside the popup,
        // subState picks one of three bottom buttons 60 pixels apart.
        if (this.state == 7) {
            game.drawShadedTextBox(null, 73, 139, 42, 35, 2, 2);
            game.graphics.drawString(game.gameData.labels[24], 80, 141, 0);
            game.graphics.drawString(game.gameData.labels[27], 80, 154, 0);
            game.drawImageClipped(74, 143 + this.subState * 13, game.gameScene.selectImage.getWidth(), game.gameScene.selectImage.getHeight(), 0, 0, game.gameScene.selectImage);
        } else {
            game.drawImageClipped(6 + this.subState * 60, 153, game.gameScene.selectImage.getWidth(), game.gameScene.selectImage.getHeight(), 0, 0, game.gameScene.selectImage);
        }

    }

    /**
     * Maps troop types 20, 22 and 24 to the first three troopNames. Any other type gets an empty
     * title.
     */
    public String titleFor(byte type) {
        String title = "";
        switch(type) {
            case 20:
                title = game.gameData.troopNames[0];
                break;
            case 22:
                title = game.gameData.troopNames[1];
                break;
            case 24:
                title = game.gameData.troopNames[2];
                break;
            default:
                break;
        }

        return title;
    }

    /**
     * Rolls a random event for `city` and returns its text. Most rolls change the city's gold,
     * food, agriculture, commerce or its owner's troop level by a delta drawn between base and
     * base + 10. Roll 0 instead tries to win over a general. The text takes a gain or loss prefix
     * by sign and then the size, so a delta of -2 on gold removes 20 gold and reads eventTexts[7]
     * followed by 20.
     */
    public String randomEvent(byte city, byte base) {
        String result = "";
        // kind picks which value changes, roll decides whether the general path is tried, and
        // found is a coin used only on that path.
        byte kind = (byte)game.randomInt(0, 4);
        byte roll = (byte)game.randomInt(0, 3);
        short delta = (short)game.randomInt(base, base + 10);
        byte found = (byte)game.randomInt(0, 1);
        String prefix = "";
        // A drawn 0 becomes 1, so every value event changes something.
        if (delta == 0) {
            delta = 1;
        }

        // A roll of 0 tries to win over a general with faction -1 in the city. The coin `found` must
        // also be 0, and the current city must already have a general. The coin is then reused as
        // the success counter.
        if (roll == 0) {
            if (this.generalCount > 0 && found == 0) {
                for(int i = 0; i < this.generals.length; ++i) {
                    if (this.generals[i].city == city && this.generals[i].faction == -1) {
                        this.generals[i].faction = this.faction;
                        // The current city's lists and counts are refreshed so the new member
                        // shows up at once.
                        this.collectCityGenerals(this.cityIndex);
                        result = this.generals[i].name + game.gameData.eventTexts[10];
                        ++found;
                        break;
                    }
                }

                if (found == 0) {
                    result = game.gameData.eventTexts[11];
                }

                return result;
            }

            result = game.gameData.eventTexts[11];
        } else {
            switch(kind) {
                case 0:
                    // Gold changes in tens and food in hundreds. When `city` is current,
                    // clampCityStats() brings the result back into range on the next frame.
                    delta *= 10;
                    this.cities[city - 1].gold += delta;
                    if (delta > 0) {
                        prefix = game.gameData.eventTexts[6];
                    } else {
                        prefix = game.gameData.eventTexts[7];
                    }
                    break;
                case 1:
                    delta *= 100;
                    this.cities[city - 1].food += delta;
                    if (delta > 0) {
                        prefix = game.gameData.eventTexts[4];
                    } else {
                        prefix = game.gameData.eventTexts[5];
                    }
                    break;
                case 2:
                    // For agriculture and commerce, draws above 3 drop to 1, so the change is at most ±30
                    // after scaling by 10.
                    if (delta > 3) {
                        delta = 1;
                    }

                    delta *= 10;
                    this.cities[city - 1].agriculture += delta;
                    if (delta > 0) {
                        prefix = game.gameData.eventTexts[0];
                    } else {
                        prefix = game.gameData.eventTexts[1];
                    }
                    break;
                case 3:
                    if (delta > 3) {
                        delta = 1;
                    }

                    delta *= 10;
                    this.cities[city - 1].commerce += delta;
                    if (delta > 0) {
                        prefix = game.gameData.eventTexts[2];
                    } else {
                        prefix = game.gameData.eventTexts[3];
                    }
                    break;
                case 4:
                    // A level above 90 always falls by 1, so 92 becomes 91. Below that, a draw of
                    // 2 on level 50 gives 52, and any draw over 3 also becomes a fall of 1.
                    if (this.troopLevels[this.cities[city - 1].faction] > 90 || delta > 3) {
                        delta = -1;
                    }

                    this.troopLevels[this.cities[city - 1].faction] += delta;
                    if (delta > 0) {
                        prefix = game.gameData.eventTexts[8];
                    } else {
                        prefix = game.gameData.eventTexts[9];
                    }
                    break;
                default:
                    break;
            }

            result = prefix + Math.abs(delta);
        }

        return result;
    }

    /**
     * A button is a 14-pixel left cap plus a 20-pixel right part starting at x + 13, with the text
     * set 1 pixel in.
     */
    public void drawLabel(String text, int x, int y) {
        game.drawImageClipped(x, y, 14, 20, 0, 0, game.gameScene.buttonLeftImage);
        game.drawImageClipped(x + 13, y, 20, 20, 0, 0, game.gameScene.buttonRightImage);
        game.graphics.drawString(text, x + 1, y + 1, 0);
    }

    /**
     * Draws eight command buttons down the right side from the first column of entries, so entries
     * needs at least eight rows and each string at least one character. The first character is
     * drawn twice with small offsets in one colour and once more on top in colour 0. The rest of
     * the label starts 9 pixels further right.
     */
    public void drawCommands(String[][] entries) {
        for(int row = 0; row < 8; ++row) {
            for(int col = 0; col < 1; ++col) {
                game.graphics.setFont(game.smallFont);
                game.drawImageClipped(125 + 41 * col, 10 + 20 * row, game.gameScene.buttonImage.getWidth(), game.gameScene.buttonImage.getHeight(), 0, 0, game.gameScene.buttonImage);
                game.graphics.setColor(16711422);
                game.graphics.drawString(entries[row][col].substring(0, 1), 125 + 41 * col + 3, 10 + 20 * row + 1, 0);
                game.graphics.drawString(entries[row][col].substring(0, 1), 125 + 41 * col + 2, 10 + 20 * row + 2, 0);
                game.graphics.drawString(entries[row][col].substring(1), 125 + 41 * col + 1 + 9, 10 + 20 * row + 1, 0);
                game.graphics.setColor(0);
                game.graphics.drawString(entries[row][col].substring(0, 1), 125 + 41 * col + 2, 10 + 20 * row + 1, 0);
            }
        }

    }

    /**
     * Collects cities linked to the current city through its `neighbors` entries, matching on each
     * city's `id`. The list holds cities the player does not own when `enemies` is true, and
     * cities the player owns when it is false. Returns false and keeps the old targetIds when none
     * match.
     */
    public boolean collectNeighbors(boolean enemies) {
        int count = 0;

        // The first pass only counts, so the second pass can fill an array of exactly that size.
        for(int n = 0; n < this.cities[this.cityIndex - 1].neighbors.length; ++n) {
            for(int i = 0; i < this.cities.length; ++i) {
                if (this.cities[i].id == this.cities[this.cityIndex - 1].neighbors[n]) {
                    if (enemies) {
                        if (this.cities[i].faction != this.faction) {
                            ++count;
                        }
                    } else if (this.cities[i].faction == this.faction) {
                        ++count;
                    }
                }
            }
        }

        if (count > 0) {
            this.targetIds = new byte[count];
            int next = 0;

            for(int n = 0; n < this.cities[this.cityIndex - 1].neighbors.length; ++n) {
                for(int i = 0; i < this.cities.length; ++i) {
                    if (this.cities[i].id == this.cities[this.cityIndex - 1].neighbors[n]) {
                        // Enemy mode stores the matching city's id and own mode stores its
                        // position plus one. Both are read later as one-based city numbers.
                        if (enemies) {
                            if (this.cities[i].faction != this.faction) {
                                this.targetIds[next] = this.cities[i].id;
                                ++next;
                                // break stops at the first city that matches this neighbour entry,
                                // and the next neighbour entry is tried.
                                break;
                            }
                        } else if (this.cities[i].faction == this.faction) {
                            this.targetIds[next] = (byte)(i + 1);
                            ++next;
                            break;
                        }
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public void drawHeaderBanner(String title) {
        // labels[37] must have at least 5 characters. The title is inserted after the third.
        game.drawShadedTextBox(game.gameData.labels[37].substring(0, 3) + title + game.gameData.labels[37].substring(3, 5), 0, Scene.screenHeight - 20, Scene.screenWidth - 30, 18, 16, 4);
        this.drawCityMarkers();
        game.graphics.setColor(1118481);
        // Dark copies offset by one pixel in four directions, then the light copy on top, draw an
        // outline around the city name at the marker's x and y.
        game.graphics.drawString(this.cities[this.targetIds[this.cursor] - 1].name, this.cities[this.targetIds[this.cursor] - 1].x - 8, this.cities[this.targetIds[this.cursor] - 1].y - 15, 0);
        game.graphics.drawString(this.cities[this.targetIds[this.cursor] - 1].name, this.cities[this.targetIds[this.cursor] - 1].x - 10, this.cities[this.targetIds[this.cursor] - 1].y - 15, 0);
        game.graphics.drawString(this.cities[this.targetIds[this.cursor] - 1].name, this.cities[this.targetIds[this.cursor] - 1].x - 9, this.cities[this.targetIds[this.cursor] - 1].y - 14, 0);
        game.graphics.drawString(this.cities[this.targetIds[this.cursor] - 1].name, this.cities[this.targetIds[this.cursor] - 1].x - 9, this.cities[this.targetIds[this.cursor] - 1].y - 16, 0);
        game.graphics.setColor(15658734);
        game.graphics.drawString(this.cities[this.targetIds[this.cursor] - 1].name, this.cities[this.targetIds[this.cursor] - 1].x - 9, this.cities[this.targetIds[this.cursor] - 1].y - 15, 0);
        // The arrow beside the selected city shifts by one pixel every 5 frames.
        game.drawImageClipped(this.cities[this.targetIds[this.cursor] - 1].x + 7 + this.frameCounter / 5 % 2, this.cities[this.targetIds[this.cursor] - 1].y + 7 + this.frameCounter / 5 % 2, game.gameScene.arrowImage.getWidth(), game.gameScene.arrowImage.getHeight(), 0, 0, game.gameScene.arrowImage);
    }

    /**
     * Draws each city as a 6-pixel square at its x and y. The square is filled with the owner's
     * colour from factionTable column 5 when the city has an owner, and it is always outlined. The
     * current city's square is then filled for 2 of every 6 frames, when frameCounter / 2 is
     * divisible by 3, so it flashes.
     */
    public void drawCityMarkers() {
        for(int i = 0; i < this.cities.length; ++i) {
            if (this.cities[i].faction != -1) {
                game.graphics.setColor(Integer.parseInt(this.factionTable[this.cities[i].faction][5], 16));
                game.graphics.fillRect(this.cities[i].x, this.cities[i].y, 6, 6);
            }

            game.graphics.setColor(4473924);
            game.graphics.drawRect(this.cities[i].x, this.cities[i].y, 6, 6);
        }

        if (this.frameCounter / 2 % 3 == 0) {
            game.graphics.setColor(16777215);
            game.graphics.fillRect(this.cities[this.cityIndex - 1].x + 1, this.cities[this.cityIndex - 1].y + 1, 5, 5);
        }

    }

    /**
     * Covers the area with gridImage tiles, adding one extra row and column so a partial tile
     * fills the edge. With a 16-pixel tile, a width of 40 takes 40 / 16 + 1 = 3 columns. Tiles may
     * draw past the area's edge.
     */
    public void tileBackground(int x, int y, int width, int height) {
        for(int row = 0; row < height / game.gameScene.gridImage.getHeight() + 1; ++row) {
            for(int col = 0; col < width / game.gameScene.gridImage.getWidth() + 1; ++col) {
                game.drawImageClipped(x + game.gameScene.gridImage.getWidth() * col, y + game.gameScene.gridImage.getHeight() * row, game.gameScene.gridImage.getWidth(), game.gameScene.gridImage.getHeight(), 0, 0, game.gameScene.gridImage);
            }
        }

    }

    /**
     * Draws the intro. mainImage1 is uncovered from the centre outward, a prompt banner follows
     * once frameCounter passes 5, and once it passes 28 the race picked by cursor is drawn with a
     * highlighted band. The counter rises by 2 per call, so the choice appears on the 15th frame,
     * the same threshold keyPressed() waits for in state 8.
     */
    public void playIntro() {
        int center = Scene.screenWidth / 2;
        if (this.frameCounter == 0) {
            game.graphics.setColor(0);
            game.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        }

        // The visible strip is frameCounter * 16 pixels wide and centred; with the counter at 4 it
        // spans 64 pixels.
        game.drawImageClipped(center - this.frameCounter * 8, 0, this.frameCounter * 16, game.gameScene.mainImage1.getHeight(), center - this.frameCounter * 8, 0, game.gameScene.mainImage1);
        ++this.frameCounter;
        if (this.frameCounter > 5) {
            if (this.frameCounter % 3 == 2) {
                game.graphics.setColor(16777215);
            } else {
                game.graphics.setColor(14606046);
            }

            game.graphics.setFont(game.smallFont);
            this.drawBanner(game.gameData.labels[38], true);
        }

        ++this.frameCounter;
        if (this.frameCounter > 28) {
            if (this.cursor == 1) {
                game.race = 1;
                game.drawImageClipped(0, 0, game.gameScene.mainImage1.getWidth(), game.gameScene.mainImage1.getHeight(), 0, 0, game.gameScene.mainImage1);
            }

            if (this.cursor == 2) {
                game.race = 2;
                game.drawImageClipped(0, 0, game.gameScene.mainImage2.getWidth(), game.gameScene.mainImage2.getHeight(), 0, 0, game.gameScene.mainImage2);
            } else if (this.cursor == 0) {
                game.race = 0;
                game.drawImageClipped(0, 0, game.gameScene.mainImage0.getWidth(), game.gameScene.mainImage0.getHeight(), 0, 0, game.gameScene.mainImage0);
            }

            // The band is a third of the screen high and moves down 69 pixels per race row.
            game.drawPlainTextBox(null, 0, this.cursor * 69, Scene.screenWidth, Scene.screenHeight / 3);
            game.drawImageClipped(0, 0, game.gameScene.generalImage.getWidth(), game.gameScene.generalImage.getHeight(), 0, 0, game.gameScene.generalImage);
            game.graphics.setColor(15724527);
            game.graphics.drawString(game.gameData.labels[29] + game.gameData.raceNames[game.race], 60, this.cursor * 69 + 12, 0);
        }

    }

    /**
     * With keyEvent false, this makes `city` (one-based) current. Passing cities.length + 1 wraps
     * to city 1 and ends the phase. A player city gets its action count from `actions` and opens the
     * phase menu. Any other city goes to state 14.
     */
    public void advanceTurn(byte city, boolean keyEvent, int key) {
        if (!keyEvent) {
            this.frameCounter = 0;
            if (city == this.cities.length + 1) {
                city = 1;
                switch(this.phase) {
                    case 0:
                        ++this.phase;
                        break;
                    case 1:
                        // End of phase 1: each city's food gains its agriculture. For example,
                        // agriculture 120 and food 500 become food 620.
                        for(int i = 0; i < this.cities.length; ++i) {
                            this.cities[i].food += this.cities[i].agriculture;
                        }

                        ++this.phase;
                        break;
                    // End of phase 2 ends the year: each city's gold gains its commerce.
                    case 2:
                        this.phase = 0;
                        ++this.year;

                        for(int i = 0; i < this.cities.length; ++i) {
                            this.cities[i].gold += this.cities[i].commerce;
                        }
                        break;
                    default:
                        break;
                }

                // The phase may have changed, so its name is fetched again.
                this.dateLabel = this.getPhaseName(this.phase);
            }

            this.cityIndex = city;
            if (this.cities[city - 1].faction == this.faction) {
                // A player city starts with its full action count. Its generals are collected for
                // the info panel and the commands.
                this.turnsLeft = this.cities[city - 1].actions;
                this.collectCityGenerals(city);
                this.state = this.phase;
            } else {
                // Non-player cities never see the menus; state 14 runs their recruit and attack
                // checks.
                this.state = 14;
            }
        } else if (this.state == 24 && key == Canvas.KEY_NUM4) {
            // Pressing 4 forty-four times on this screen shows the code list.
            ++this.subState;
            if (this.subState == 44) {
                this.subState = 0;
                this.showCodes = true;
            } else {
                this.showCodes = false;
            }
        }

    }

    /**
     * Only y and height are used. The race frame image is clipped to a full-width band starting at
     * y, height + 5 pixels tall, and then the clip is reset to the whole screen. The phase-menu
     * call clips rows 16 to 152.
     */
    public void drawInfoFrame(int x, int y, int width, int height) {
        int left = 0;
        int panelWidth = Scene.screenWidth;
        int panelHeight = height + 5;
        game.graphics.setColor(16777215);
        game.graphics.setFont(game.smallFont);
        game.graphics.setClip(left, y, panelWidth, panelHeight);
        if (game.race == 1) {
            game.drawImageClipped(0, 0, game.gameScene.infoFrame2.getWidth(), game.gameScene.infoFrame2.getHeight(), 0, 0, game.gameScene.infoFrame2);
        }

        if (game.race == 0) {
            game.drawImageClipped(0, 0, game.gameScene.infoFrame1.getWidth(), game.gameScene.infoFrame1.getHeight(), 0, 0, game.gameScene.infoFrame1);
        }

        if (game.race == 2) {
            game.drawImageClipped(0, 0, game.gameScene.infoFrame3.getWidth(), game.gameScene.infoFrame3.getHeight(), 0, 0, game.gameScene.infoFrame3);
        }

        game.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
    }

    /**
     * Only y and height matter: the box always spans the full width from x 0 and is 5 pixels
     * taller than asked. The animation in drawDialogBox() therefore changes only the top and the
     * height.
     */
    public void drawPanel(int x, int y, int width, int height) {
        int left = 0;
        int panelWidth = Scene.screenWidth;
        int panelHeight = height + 5;
        game.graphics.setColor(1585734);
        game.drawShadedTextBox(null, left, y, panelWidth, panelHeight, 1, 1);
    }

    /**
     * Gathers generals stationed in targetCity. Mode 0 takes only generals with faction other than
     * -1, up to five. Mode 2 takes every general there. Returns false and keeps the old candidates
     * when none are found.
     */
    public boolean collectTargetGenerals(byte mode) {
        this.candidateCount = 0;

        for(int i = 0; i < this.generals.length; ++i) {
            if (this.generals[i].city == this.targetCity) {
                if (mode != 2 && this.generals[i].faction != -1) {
                    ++this.candidateCount;
                } else if (mode == 2) {
                    ++this.candidateCount;
                }
            }
        }

        // Any mode other than 2 counts only generals with a faction, but only mode 0 caps the
        // count at five.
        if (mode == 0 && this.candidateCount > 5) {
            this.candidateCount = 5;
        }

        if (this.candidateCount > 0) {
            this.candidates = new byte[this.candidateCount];
            int next = 0;

            for(int i = 0; i < this.generals.length; ++i) {
                if (this.generals[i].city == this.targetCity) {
                    if (mode != 2 && this.generals[i].faction != -1) {
                        // `id` is used later as an index into `generals`, so each general's
                        // id must equal its position.
                        this.candidates[next] = this.generals[i].id;
                        ++next;
                        if (mode == 0 && next == 5) {
                            return true;
                        }
                    } else if (mode == 2) {
                        this.candidates[next] = this.generals[i].id;
                        ++next;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Trains every candidate with the range 0 to 3 before returning them, so each call trains them
     * again. candidates must not be null here.
     */
    public byte[] getCandidates() {
        this.trainGenerals(this.candidates, 0, 3);
        return this.candidates;
    }

    /**
     * Adds randomInt(min, max) hundreds to each listed general below 800 troops, then caps at
     * 1000. A count of 750 with a roll of 4 becomes 1150 and is cut to 1000, while a count of 800
     * or more is left alone.
     */
    public void trainGenerals(byte[] ids, int min, int max) {
        for(int i = 0; i < ids.length; ++i) {
            if (this.generals[ids[i]].troops.count < 800) {
                this.generals[ids[i]].troops.count += game.randomInt(min, max) * 100;
                if (this.generals[ids[i]].troops.count > 1000) {
                    this.generals[ids[i]].troops.count = 1000;
                }
            }
        }

    }

    public byte[] getSquadIds() {
        return this.squad;
    }

    /**
     * Sums the troop counts of serving generals in cityId. The branches are tested in order, so
     * overlapping totals take the earlier label. For example, 2050 gives strengthLabels[1] and 2100
     * gives strengthLabels[2]. A negative total gives an empty label.
     */
    public String getStrengthLabel(byte cityId) {
        int total = 0;
        String label = "";

        for(int i = 0; i < this.generals.length; ++i) {
            // Only generals with a faction count, which matches collectCityGenerals().
            if (this.generals[i].city == cityId && this.generals[i].faction != -1) {
                total += this.generals[i].troops.count;
            }
        }

        if (total == 0) {
            label = game.gameData.strengthLabels[0];
        } else if (total > 0 && total < 2100) {
            label = game.gameData.strengthLabels[1];
        } else if (total > 2000 && total < 5100) {
            label = game.gameData.strengthLabels[2];
        } else if (total > 5000) {
            label = game.gameData.strengthLabels[3];
        }

        return label;
    }

    /**
     * Fills generalIds, generalCount and totalPower for cityId in two passes; the first pass
     * counts so the arrays get the exact size. selected is replaced too, which clears any picks
     * made in states 4 and 33.
     */
    public void collectCityGenerals(byte cityId) {
        this.generalCount = 0;
        this.totalPower = 0;

        for(int i = 0; i < this.generals.length; ++i) {
            if (this.generals[i].city == cityId && this.generals[i].faction != -1) {
                ++this.generalCount;
                this.totalPower += this.generals[i].troops.count;
            }
        }

        this.generalIds = new byte[this.generalCount];
        this.selected = new boolean[this.generalIds.length];
        int next = 0;

        for(int i = 0; i < this.generals.length; ++i) {
            if (this.generals[i].city == cityId && this.generals[i].faction != -1) {
                this.generalIds[next] = this.generals[i].id;
                ++next;
            }
        }

    }

    /**
     * True while cityId has at most five serving generals; six or more gives false. The answer is
     * passed to the BattleScreen built when the player starts a battle.
     */
    public boolean canAddGeneral(byte cityId) {
        int count = 0;

        for(int i = 0; i < this.generals.length; ++i) {
            if (this.generals[i].city == cityId && this.generals[i].faction != -1) {
                ++count;
            }
        }

        if (count > 5) {
            return false;
        }

        return true;
    }

    /**
     * Only phases 0 to 2 have names; any other value gives an empty label.
     */
    public String getPhaseName(int phase) {
        String name = "";
        switch(phase) {
            case 0:
                name = game.gameData.phaseNames[0];
                break;
            case 1:
                name = game.gameData.phaseNames[1];
                break;
            case 2:
                name = game.gameData.phaseNames[2];
                break;
            default:
                break;
        }

        return name;
    }

    /**
     * Called at the start of every phase-menu key press, so any key cuts a refusal banner short.
     */
    public void clearFlags() {
        this.showNoGold = false;
        this.showNoGenerals = false;
    }

    /**
     * Runs when the screen becomes active. It drops the finished battle's screen, loads the tables
     * unless a load just filled them, and resets frameCounter and dateLabel.
     */
    public void start() {
        if (game.battleScreen != null) {
            game.battleScreen = null;
        }

        if (!this.skipLoad) {
            this.loadDataIfNeeded();
        } else {
            this.skipLoad = false;
        }

        this.frameCounter = 0;
        this.dateLabel = this.getPhaseName(this.phase);
    }

    /**
     * Calls game.clearImages(), clears dateLabel and stops the sound when the screen is left.
     */
    public void stop() {
        if (game != null) {
            game.clearImages();
        }

        this.dateLabel = null;
        SoundPlayer.stopSound();
    }

    /**
     * Every path except state 38 ends by passing the key to advanceTurn(). Only the state-24
     * key-4 counter reacts to it there.
     */
    public void keyPressed(int key) {
        switch(this.state) {
            case 0:
            case 1:
            case 2:
                this.clearFlags();
                // Digit keys give the command menu. The same key does different things in each
                // phase, and each paid action needs more gold than its cost.
                switch(key) {
                    // Key -6 or key 8 opens the system menu from any phase.
                    case -6:
                    case Canvas.KEY_NUM8:
                        this.cursor = 0;
                        this.frameCounter = 0;
                        this.state = 35;
                        break;
                    case Canvas.KEY_NUM1:
                        switch(this.state) {
                            case 0:
                                // The upgrade costs 100, so at least 100 gold is needed.
                                if (this.cities[this.cityIndex - 1].gold > 99) {
                                    this.cursor = 0;
                                    this.frameCounter = 0;
                                    this.state = 9;
                                    break;
                                }

                                this.showNoGold = true;
                                this.state = this.phase;
                                break;
                            case 1:
                                // Training needs at least one serving general in the city.
                                if (this.generalCount > 0) {
                                    this.maxIndex = (byte)(game.gameData.listButtons.length - 1);
                                    this.cursor = 0;
                                    this.subState = 0;
                                    this.frameCounter = 0;
                                    this.state = 31;
                                    break;
                                }

                                this.showNoGenerals = true;
                                this.state = this.phase;
                                break;
                            case 2:
                                // Raising the troop level costs 150, so at least 150 gold is
                                // needed.
                                if (this.cities[this.cityIndex - 1].gold > 149) {
                                    this.cursor = 0;
                                    this.frameCounter = 0;
                                    this.state = 21;
                                    break;
                                }

                                this.showNoGold = true;
                                this.state = this.phase;
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM2:
                        switch(this.state) {
                            case 0:
                                // Building costs 200, so at least 200 gold is needed.
                                if (this.cities[this.cityIndex - 1].gold > 199) {
                                    this.cursor = 0;
                                    this.frameCounter = 0;
                                    this.state = 11;
                                    break;
                                }

                                this.showNoGold = true;
                                this.state = this.phase;
                                break;
                            case 1:
                                // An attack needs a serving general and a neighbouring city the
                                // player does not own. Either failure shows the no-generals
                                // banner.
                                if (this.generalCount > 0) {
                                    if (this.collectNeighbors(true)) {
                                        this.cursor = 0;
                                        this.frameCounter = 0;
                                        this.state = 15;
                                        break;
                                    }

                                    this.showNoGenerals = true;
                                    this.state = this.phase;
                                    break;
                                }

                                this.showNoGenerals = true;
                                this.state = this.phase;
                                break;
                            case 2:
                                // Persuasion costs 500, which is taken when the choice is
                                // confirmed in state 29. Without a neighbour the player does not
                                // own, the no-gold banner is shown.
                                if (this.cities[this.cityIndex - 1].gold > 499) {
                                    if (this.collectNeighbors(true)) {
                                        this.cursor = 0;
                                        this.frameCounter = 0;
                                        this.state = 27;
                                        break;
                                    }

                                    this.showNoGold = true;
                                    this.state = this.phase;
                                    break;
                                }

                                this.showNoGold = true;
                                this.state = this.phase;
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM3:
                        switch(this.state) {
                            case 0:
                                // The exchange works on copies of gold and food. exchangeDir 2
                                // keeps it idle until a key is held.
                                this.cursor = 0;
                                this.exchangeDir = 2;
                                this.gold = this.cities[this.cityIndex - 1].gold;
                                this.food = this.cities[this.cityIndex - 1].food;
                                this.state = 13;
                                break;
                            case 1:
                            case 2:
                                this.cursor = 0;
                                // Moving generals needs a neighbouring player city, and the list
                                // of those cities goes to state 32; otherwise the no-gold banner
                                // is shown.
                                if (this.collectNeighbors(false)) {
                                    this.state = 32;
                                    break;
                                }

                                this.showNoGold = true;
                                this.state = this.phase;
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM4:
                        switch(this.state) {
                            case 0:
                                this.cursor = 0;
                                if (this.collectNeighbors(false)) {
                                    this.state = 32;
                                    break;
                                }

                                this.showNoGold = true;
                                this.state = this.phase;
                                break;
                            case 1:
                                this.cursor = 0;
                                this.exchangeDir = 2;
                                this.gold = this.cities[this.cityIndex - 1].gold;
                                this.food = this.cities[this.cityIndex - 1].food;
                                this.state = 13;
                                break;
                            case 2:
                                if (this.generalCount > 0) {
                                    this.maxIndex = (byte)(game.gameData.listButtons.length - 1);
                                    this.cursor = 0;
                                    this.subState = 0;
                                    this.frameCounter = 0;
                                    this.state = 31;
                                    break;
                                }

                                this.showNoGenerals = true;
                                this.state = this.phase;
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        // Ends the city's actions. The next frame finds turnsLeft at 0 and moves
                        // to the next city.
                        this.turnsLeft = 0;
                        this.state = this.phase;
                        break;
                    // Opens the all-city view. It lists every city's id as its one-based
                    // number, so each city's id must equal its position plus one.
                    case Canvas.KEY_NUM6:
                        this.frameCounter = 0;
                        this.targetIds = new byte[this.cities.length];

                        for(int i = 0; i < this.targetIds.length; ++i) {
                            this.targetIds[i] = this.cities[i].id;
                        }

                        this.state = 24;
                        break;
                    case Canvas.KEY_NUM7:
                        this.frameCounter = 0;
                        // With base -3, the delta can be negative, so the event can be a loss.
                        this.message = this.randomEvent(this.cityIndex, (byte)-3);
                        this.showingResult = true;
                        this.state = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 25:
            case 26:
            case 28:
            case 31:
            case 33:
                switch(key) {
                    // Back key: each list returns to the screen it came from. States 4 and 33 go
                    // back to their map, 25 and 26 to the inspect map, and 28 and 31 to the phase
                    // menu.
                    case -7:
                        this.cursor = 0;
                        this.subState = 0;
                        if (this.state == 4) {
                            this.state = 15;
                            break;
                        }

                        if (this.state == 33) {
                            this.state = 32;
                            break;
                        }

                        if (this.state != 25 && this.state != 26) {
                            if (this.state != 28 && this.state != 31) {
                                break;
                            }

                            this.state = this.phase;
                            break;
                        }

                        this.state = 24;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch(this.subState) {
                            case 0:
                                switch(this.state) {
                                    case 4:
                                    case 33: {
                                        // Toggles the row. An already picked row is unpicked;
                                        // otherwise the row is picked only while fewer than five
                                        // are picked.
                                        if (this.selected[this.cursor]) {
                                            this.selected[this.cursor] = false;
                                            break;
                                        }

                                        int chosen = 0;

                                        for(int i = 0; i < this.selected.length; ++i) {
                                            if (this.selected[i]) {
                                                ++chosen;
                                            }
                                        }

                                        if (chosen < 5) {
                                            this.selected[this.cursor] = true;
                                        }
                                        break;
                                    }
                                    case 25:
                                        this.subState = 0;
                                        this.state = 26;
                                        break;
                                    case 26:
                                        this.cursor = 0;
                                        this.subState = 0;
                                        this.state = 25;
                                        break;
                                    case 28:
                                        // The picked candidate's index moves to subState, because
                                        // cursor is reset for the dialog.
                                        this.subState = this.cursor;
                                        this.cursor = 0;
                                        this.frameCounter = 0;
                                        this.state = 29;
                                        break;
                                    case 31:
                                        this.selectedGeneral = this.generalIds[this.cursor];
                                        this.cursor = 0;
                                        this.frameCounter = 0;
                                        this.state = 16;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                this.frameCounter = 0;
                                this.cursor = 0;
                                this.subState = 0;
                                switch(this.state) {
                                    case 4: {
                                        boolean any = false;
                                        this.selectedCount = 0;

                                        // Builds squad from the picked rows in list order. With
                                        // nothing picked, the state stays at 4.
                                        for(int i = 0; i < this.generalIds.length; ++i) {
                                            if (this.selected[i]) {
                                                any = true;
                                                ++this.selectedCount;
                                            }
                                        }

                                        if (any) {
                                            this.squad = new byte[this.selectedCount];
                                            int next = 0;

                                            for(int i = 0; i < this.generalIds.length; ++i) {
                                                if (this.selected[i]) {
                                                    this.squad[next] = this.generalIds[i];
                                                    ++next;
                                                }
                                            }

                                            this.state = 5;
                                        }
                                        break;
                                    }
                                    case 25:
                                    case 26:
                                        this.state = 24;
                                        break;
                                    case 28:
                                    case 31:
                                        this.state = this.phase;
                                        break;
                                    case 33:
                                        // Picked generals move to targetCity at once, before the
                                        // gold transfer screen opens.
                                        for(int i = 0; i < this.generalIds.length; ++i) {
                                            if (this.selected[i]) {
                                                this.generals[this.generalIds[i]].city = this.targetCity;
                                            }
                                        }

                                        this.transferred = 0;
                                        this.state = 34;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                this.cursor = 0;
                                this.subState = 0;
                                if (this.state == 4) {
                                    this.state = 15;
                                    break;
                                }

                                if (this.state == 33) {
                                    this.state = 32;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Left and right wrap subState over the bottom buttons, from 0 up to
                        // maxIndex.
                        if (this.subState == this.maxIndex) {
                            this.subState = 0;
                        } else {
                            ++this.subState;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (this.subState == 0) {
                            this.subState = this.maxIndex;
                        } else {
                            --this.subState;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Lists of candidates (25, 26, 28) wrap on candidates, and lists of the
                        // city's own generals (4, 31, 33) wrap on generalIds. A null candidates
                        // list leaves the cursor alone.
                        if (this.state != 4 && this.state != 31 && this.state != 33) {
                            if (this.candidates != null) {
                                if (this.cursor == this.candidates.length - 1) {
                                    this.cursor = 0;
                                } else {
                                    ++this.cursor;
                                }
                            }
                        } else if (this.cursor == this.generalIds.length - 1) {
                            this.cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.cursor == 0) {
                            if (this.state != 4 && this.state != 31 && this.state != 33) {
                                if (this.candidates != null) {
                                    this.cursor = (byte)(this.candidates.length - 1);
                                }
                            } else {
                                this.cursor = (byte)(this.generalIds.length - 1);
                            }
                        } else {
                            --this.cursor;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                switch(key) {
                    case -7:
                        this.cursor = 0;
                        this.subState = 0;
                        this.state = 4;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch(this.subState) {
                            case 0:
                                this.frameCounter = 0;
                                // Confirm toggles between picking a member (5) and editing that
                                // member's count (6).
                                if (this.state == 5) {
                                    this.state = 6;
                                } else {
                                    this.state = 5;
                                }
                                break;
                            case 1:
                                this.subState = 0;
                                // The BattleScreen is built now but opened only if Yes is picked
                                // in state 7. No returns to state 5 without using it.
                                game.battleScreen = new BattleScreen(game, this.canAddGeneral(this.targetCity), false, true);
                                this.state = 7;
                                break;
                            case 2:
                                this.cursor = 0;
                                this.subState = 0;
                                this.state = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        if (this.subState == 2) {
                            this.subState = 0;
                        } else {
                            ++this.subState;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (this.subState == 0) {
                            this.subState = 2;
                        } else {
                            --this.subState;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (this.state == 5) {
                            if (this.cursor == this.selectedCount - 1) {
                                this.cursor = 0;
                            } else {
                                ++this.cursor;
                            }
                        } else {
                            // Lowering a count by 100 refunds the troops' `goldPrice` to gold
                            // and `foodPrice` to food. It never goes below 100.
                            int value = this.generals[this.squad[this.cursor]].troops.count;
                            byte goldRefund = this.generals[this.squad[this.cursor]].troops.goldPrice;
                            byte foodRefund = this.generals[this.squad[this.cursor]].troops.foodPrice;
                            if (value > 100) {
                                value -= 100;
                                this.generals[this.squad[this.cursor]].troops.count = value;
                                this.cities[this.cityIndex - 1].gold += goldRefund;
                                this.cities[this.cityIndex - 1].food += foodRefund;
                            }
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.state == 5) {
                            if (this.cursor == 0) {
                                this.cursor = (byte)(this.selectedCount - 1);
                            } else {
                                --this.cursor;
                            }
                        } else {
                            int value = this.generals[this.squad[this.cursor]].troops.count;
                            byte goldPrice = this.generals[this.squad[this.cursor]].troops.goldPrice;
                            byte foodPrice = this.generals[this.squad[this.cursor]].troops.foodPrice;
                            // Raising a count by 100 needs enough gold and food for both
                            // prices, and it stops at 1000. For example, count 500 with prices 20
                            // and 5 becomes 600 and takes 20 and 5 from the city.
                            if (value < 1000 && this.cities[this.cityIndex - 1].gold >= goldPrice && this.cities[this.cityIndex - 1].food >= foodPrice) {
                                value += 100;
                                this.generals[this.squad[this.cursor]].troops.count = value;
                                this.cities[this.cityIndex - 1].gold -= goldPrice;
                                this.cities[this.cityIndex - 1].food -= foodPrice;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch(key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch(this.subState) {
                            case 0:
                                this.frameCounter = 0;
                                this.cursor = 0;
                                this.subState = 0;
                                // Yes spends an action and opens the prepared battle.
                                --this.turnsLeft;
                                game.transitionScene.open(null, game.battleScreen, true);
                                break;
                            case 1:
                                this.cursor = 0;
                                this.subState = 0;
                                this.state = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (this.subState == 1) {
                            this.subState = 0;
                        } else {
                            ++this.subState;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.subState == 0) {
                            this.subState = 1;
                        } else {
                            --this.subState;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                if (this.frameCounter > 28) {
                    switch(key) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5: {
                            int tableRow = 0;
                            if (this.cursor == 0) {
                                if (game.campaignsWon > 0) {
                                    tableRow = 0;
                                } else {
                                    tableRow = 0;
                                }
                            } else if (this.cursor == 1) {
                                if (game.campaignsWon > 0) {
                                    tableRow = 0;
                                } else {
                                    tableRow = 0;
                                }
                            }

                            if (game.race == 0) {
                                // Interior images are loaded here for races 0 and 2; race 1 makes
                                // no call.
                                game.gameScene.loadInteriorImages(2);
                            }

                            if (game.race == 2) {
                                game.gameScene.loadInteriorImages(0);
                            }

                            // The player's faction is read from column 3 of the faction table row.
                            this.faction = Byte.parseByte(this.factionTable[tableRow][3]);
                            this.frameCounter = 0;
                            this.cursor = 0;
                            // cityIndex goes from 0 to 1 before the call, so city 1 becomes
                            // current and either its phase menu or state 14 starts.
                            this.advanceTurn(++this.cityIndex, false, 0);
                            break;
                        }
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Once campaignsWon is above 0, the cursor stays on the current
                            // race row. Otherwise it wraps over rows 0 to 2.
                            if (game.campaignsWon > 0) {
                                switch(game.race) {
                                    case 0:
                                        this.cursor = 0;
                                        break;
                                    case 1:
                                        this.cursor = 1;
                                        break;
                                    case 2:
                                        this.cursor = 2;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (this.cursor > 1) {
                                this.cursor = 0;
                            } else {
                                ++this.cursor;
                            }
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (game.campaignsWon > 0) {
                                switch(game.race) {
                                    case 0:
                                        this.cursor = 0;
                                        break;
                                    case 1:
                                        this.cursor = 1;
                                        break;
                                    case 2:
                                        this.cursor = 2;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (this.cursor < 1) {
                                this.cursor = 2;
                            } else {
                                --this.cursor;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 9:
            case 11:
            case 13:
            case 16:
            case 21:
            case 29:
                switch(key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // On every dialog handled here, cursor 0 is Yes and 1 is No.
                        switch(this.cursor) {
                            case 0:
                                this.cursor = 0;
                                // Starting at 7 skips the result dialog's opening animation, and
                                // the result state then closes after frame 17.
                                this.frameCounter = 7;
                                --this.turnsLeft;
                                if (this.state == 9) {
                                    // amount is (10 + roll) * 4, so a roll of 3 adds 52
                                    // agriculture for 100 gold.
                                    this.amount = (10 + game.randomInt(0, 10)) * 4;
                                    this.cities[this.cityIndex - 1].gold -= 100;
                                    this.cities[this.cityIndex - 1].agriculture += this.amount;
                                    this.state = 10;
                                } else if (this.state == 11) {
                                    // Same formula as above, for commerce at 200 gold.
                                    this.amount = (10 + game.randomInt(0, 10)) * 4;
                                    this.cities[this.cityIndex - 1].gold -= 200;
                                    this.cities[this.cityIndex - 1].commerce += this.amount;
                                    this.state = 12;
                                } else if (this.state == 13) {
                                    // Only a confirm writes the copies back. No leaves the city's
                                    // gold and food as they were.
                                    this.cities[this.cityIndex - 1].gold = this.gold;
                                    this.cities[this.cityIndex - 1].food = this.food;
                                    // Back at the phase menu the refusal banners count from 0.
                                    this.frameCounter = 0;
                                    this.state = this.phase;
                                } else if (this.state == 16) {
                                    this.amount = game.randomInt(0, 9) * 100;
                                    // The gain is trimmed so the count ends at 1000 at most, and
                                    // the footer shows the real gain. For example, 700 with a roll
                                    // of 5 gains 300.
                                    if (this.generals[this.selectedGeneral].troops.count + this.amount > 1000) {
                                        this.amount = 1000 - this.generals[this.selectedGeneral].troops.count;
                                    }

                                    this.generals[this.selectedGeneral].troops.count += this.amount;
                                    this.state = 17;
                                } else if (this.state == 21) {
                                    this.cities[this.cityIndex - 1].gold -= 150;
                                    // A level of 95 or more gains nothing and reports 0. Below
                                    // that the whole roll is added, so 93 with a roll of 4 becomes
                                    // 97.
                                    this.amount = game.randomInt(1, 5);
                                    if (this.troopLevels[this.faction] < 95) {
                                        this.troopLevels[this.faction] += this.amount;
                                    } else {
                                        this.amount = 0;
                                    }

                                    this.state = 22;
                                } else if (this.state == 29) {
                                    // The 500 gold is paid whether or not the persuasion works.
                                    this.cities[this.cityIndex - 1].gold -= 500;
                                    boolean success = false;
                                    // A general with faction -1 joins on a coin flip. A serving
                                    // general joins only when a draw up to 100 minus the player's
                                    // troop level is 0, so a higher level means better odds.
                                    if (this.generals[this.candidates[this.subState]].faction == -1) {
                                        if (game.randomInt(0, 1) == 0) {
                                            success = true;
                                        }
                                    } else if (game.randomInt(0, 100 - this.troopLevels[this.faction]) == 0) {
                                        success = true;
                                    }

                                    if (success) {
                                        this.generals[this.candidates[this.subState]].faction = this.faction;
                                        // `city` takes the current city's id, which is its
                                        // one-based number.
                                        this.generals[this.candidates[this.subState]].city = this.cities[this.cityIndex - 1].id;
                                        // Refreshes the current city's lists so the new member
                                        // appears and generalCount grows.
                                        this.collectCityGenerals(this.cityIndex);
                                        this.message = this.generals[this.candidates[this.subState]].name + game.gameData.persuadeResults[0];
                                    } else {
                                        this.message = this.generals[this.candidates[this.subState]].name + game.gameData.persuadeResults[1];
                                    }

                                    // State 30 shows message in the footer and closes after frame
                                    // 17.
                                    this.state = 30;
                                }
                                break;
                            case 1:
                                this.cursor = 0;
                                this.frameCounter = 0;
                                this.state = this.phase;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Left and right toggle between the two buttons.
                        if (this.cursor == 1) {
                            this.cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (this.cursor == 0) {
                            this.cursor = 1;
                        } else {
                            --this.cursor;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Keys 8 and 2 set the exchange direction while held, and keyReleased()
                        // sets it back to 2.
                        if (this.state == 13) {
                            this.exchangeDir = 0;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.state == 13) {
                            this.exchangeDir = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
            case 24:
            case 27:
            case 32:
                switch(key) {
                    case -7:
                        this.frameCounter = 0;
                        this.state = this.phase;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The chosen map entry becomes targetCity. cursor and subState reset
                        // because the next screen reads them as indexes.
                        this.targetCity = this.targetIds[this.cursor];
                        this.cursor = 0;
                        this.subState = 0;
                        this.frameCounter = 0;
                        if (this.state == 15) {
                            // A target with serving generals leads to squad selection. One without
                            // them falls to the player at once, for one action, with a capture
                            // banner.
                            if (this.collectTargetGenerals((byte)0)) {
                                this.collectCityGenerals(this.cityIndex);
                                this.maxIndex = (byte)(game.gameData.squadButtons.length - 1);
                                this.state = 4;
                            } else {
                                --this.turnsLeft;
                                this.message = game.gameData.labels[40] + this.cities[this.targetCity - 1].name;
                                this.cities[this.targetCity - 1].faction = this.faction;
                                this.showMessage = true;
                                this.state = 15;
                            }
                        } else if (this.state == 24) {
                            // Inspection always opens. candidates is set to null when the city is
                            // empty, so the list draws its empty-city line.
                            this.strengthLabel = this.getStrengthLabel(this.targetCity);
                            if (!this.collectTargetGenerals((byte)2)) {
                                this.candidates = null;
                            }

                            this.maxIndex = (byte)(game.gameData.inspectButtons.length - 1);
                            this.state = 25;
                        } else if (this.state == 27) {
                            // Persuasion needs somebody in the target city; otherwise a banner
                            // names the city.
                            if (this.collectTargetGenerals((byte)2)) {
                                this.maxIndex = (byte)(game.gameData.listButtons.length - 1);
                                this.state = 28;
                            } else {
                                this.message = this.cities[this.targetCity - 1].name + game.gameData.persuadeResults[2];
                                this.showMessage = true;
                                this.state = 27;
                            }
                        } else if (this.state == 32) {
                            // Moving costs an action as soon as the target is chosen. With no
                            // generals, it goes straight to the gold transfer.
                            this.collectCityGenerals(this.cityIndex);
                            --this.turnsLeft;
                            if (this.generalCount > 0) {
                                this.maxIndex = (byte)(game.gameData.squadButtons.length - 1);
                                this.state = 33;
                            } else {
                                this.transferred = 0;
                                this.state = 34;
                            }
                        }
                        break;
                    case -4:
                    case -2:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        // Cursor movement wraps over targetIds; the cast matches cursor's byte
                        // type.
                        if (this.cursor == (byte)(this.targetIds.length - 1)) {
                            this.cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        break;
                    case -3:
                    case -1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                        if (this.cursor == 0) {
                            this.cursor = (byte)(this.targetIds.length - 1);
                        } else {
                            --this.cursor;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                switch(key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Confirm closes the transfer. Every 10-gold move was already applied
                        // while the key was held.
                        this.frameCounter = 0;
                        this.state = this.phase;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        this.transferDir = 1;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        this.transferDir = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                switch(key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch(this.cursor) {
                            case 0:
                                // Menu items: 0 resumes, 1 saves, 2 loads and 3 exits.
                                this.frameCounter = 0;
                                this.cursor = 0;
                                this.state = this.phase;
                                break;
                            case 1:
                                this.frameCounter = 0;
                                this.cursor = 0;
                                this.saveState();
                                this.state = 36;
                                break;
                            case 2:
                                // A successful load reopens the game's city screen with skipLoad
                                // set, so start() keeps the loaded tables. A failed load shows the
                                // progress bar and returns to the phase menu.
                                if (!game.cityScreen.loadState()) {
                                    this.cursor = 0;
                                    this.frameCounter = 0;
                                    this.state = 36;
                                } else {
                                    game.cityScreen.skipLoad = true;
                                    game.transitionScene.open(null, game.cityScreen, true);
                                }
                                break;
                            case 3:
                                game.exitApp();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (this.cursor == (byte)(game.gameData.systemMenuItems.length - 1)) {
                            this.cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.cursor == 0) {
                            this.cursor = (byte)(game.gameData.systemMenuItems.length - 1);
                        } else {
                            --this.cursor;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 37: {
                // Any key answers the attack prompt. The loop only needs to know whether the
                // player has at least one general in targetCity, so it stops at the first.
                int defenders = 0;

                for(int i = 0; i < this.generals.length; ++i) {
                    if (this.generals[i].city == this.targetCity && this.generals[i].faction == this.faction) {
                        ++defenders;
                        break;
                    }
                }

                if (defenders == 0) {
                    // With no defender, the attacking candidates gathered by canSendSquad() move
                    // in, and the city passes to the attacking city's owner.
                    for(int i = 0; i < this.candidates.length; ++i) {
                        this.generals[this.candidates[i]].city = this.targetCity;
                    }

                    this.cities[this.targetCity - 1].faction = this.cities[this.cityIndex - 1].faction;
                    this.frameCounter = 0;
                    this.confirmed = true;
                    this.state = 37;
                } else {
                    this.defendCity(this.targetCity);
                }
                break;
            }
            case 38:
                // Keys are ignored until frameCounter passes 5, so the end text cannot be skipped
                // at once.
                if (this.frameCounter > 5) {
                    // campaignsWon of exactly 1 starts a fresh campaign screen with the new
                    // race. Any other value returns to the title scene, game.gameScene.
                    if (game.campaignsWon > 0 && game.campaignsWon < 2) {
                        game.cityScreen = new CityScreen(game);
                        game.cityScreen.year = 2025;
                        game.transitionScene.open(null, game.cityScreen, true);
                    } else {
                        game.transitionScene.open(this, game.gameScene, true);
                    }

                    return;
                }
                break;
            default:
                break;
        }

        this.advanceTurn(this.cityIndex, true, key);
    }

    /**
     * Releasing any key stops continuous exchange or transfer by setting the direction to 2, which
     * neither per-frame method acts on.
     */
    public void keyReleased(int key) {
        if (this.state == 13) {
            this.exchangeDir = 2;
        }

        if (this.state == 34) {
            this.transferDir = 2;
        }

    }

}
