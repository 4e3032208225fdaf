/*
 * Plays the game through the Phone helper the way a player would, one test per feature. Each test
 * reaches the title or a new campaign, presses keys, steps frames and then checks scenes, numbered
 * states, city and general fields and sometimes raw pixels. Most tests use a Phone's own
 * GameCanvas, which only the test paints, so every frame is stepped by hand and Phone.newGame's
 * seed fixes the campaign's randomness. Job 1 instead polls the canvas the MIDlet shows, which its
 * own timer paints, in wall-clock time. The saved campaign lives in the emulator's record store
 * and so outlives a Phone, which job 5 relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;


import org.junit.Test;

/** One test for each job of shared/JOBS.md, played with the keys a player presses. */
public class JobsTest {

    @Test
    public void job1_startShowsSplashLoadingAndTitle_9Exits() {
        // Starts the emulator on first use or returns the running MIDlet; exiting it forces the
        // next midlet() call to start a new instance, so the splash is watched from its start.
        GameAppBase first = Phone.midlet();
        Phone.shown().exitApp();
        GameAppBase app = Phone.midlet();
        assertNotEquals(first, app);
        List<String> seen = new ArrayList<>();
        // Polls every 20 ms for up to 30 seconds and records a step only when it differs from the
        // last one, so many frames of one scene collapse into a single entry.
        Phone.waitFor(() -> {
            Scene scene = Phone.shown().currentScene;
            // A splash screen is recorded with its state appended, such as SplashScreen0, so each
            // splash stage is its own step.
            String step = scene.getClass().getName() + (scene instanceof SplashScreen ? scene.state : "");
            // Only a loading scene drawing its progress bar becomes "bar"; one without the bar
            // keeps its class name.
            if (scene instanceof LoadingScene && ((LoadingScene) scene).showProgress) {
                step = "bar";
            }
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step)) {
                seen.add(step);
            }
            return scene instanceof MainScene;
        }, "the title");
        // The trace is cut at the first SplashScreen0 to drop anything polled before the new
        // MIDlet reached its splash; if that step was never seen, indexOf gives -1 and subList
        // throws.
        assertEquals("[SplashScreen0, SplashScreen1, SplashScreen2, bar, MainScene]", seen.subList(seen.indexOf("SplashScreen0"), seen.size()).toString());
        // Unlike Phone.key, press goes through the emulator's display to the canvas the MIDlet
        // shows.
        Phone.press('9');
        Phone.waitFor(() -> Phone.exited(app), "the MIDlet to exit");
    }

    @Test
    public void job2_mainMenuCursorPicksEachSlot() {
        Phone phone = Phone.atTitle().toMenu();
        MainMenu menu = (MainMenu) phone.scene();
        // LEFT raises the slot and RIGHT lowers it, starting from slot 0: three LEFTs reach slot
        // 3, the about page, state 1.
        phone.key(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        assertEquals("slot 3 is about", 1, menu.state);
        // SOFT_RIGHT leaves a page with the cursor kept, so each step starts where the last
        // stopped: slot 3 to 2 here, then 2 to 4.
        phone.key(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.SELECT);
        assertEquals("slot 2 is music", 3, menu.state);
        phone.key(Phone.SOFT_RIGHT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        assertEquals("slot 4 is publisher", 2, menu.state);
        // Six RIGHTs from slot 4 would pass 0, so the cursor must stop at slot 0 for SELECT to
        // start a game.
        phone.key(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        assertTrue("right stops at slot 0, new game", phone.scene() instanceof CityScreen);
        GameAppBase app = Phone.midlet();
        Phone other = Phone.atTitle().toMenu();
        // Eight LEFTs from slot 0 pass the last slot, 5, so the cursor must clamp there for SELECT
        // to exit.
        for (int i = 0; i < 8; i++) {
            other.key(Phone.LEFT);
        }
        other.key(Phone.SELECT);
        assertTrue("left stops at slot 5, exit", Phone.exited(app));
    }

    @Test
    public void job3_musicAboutAndPublisherPages() {
        Phone phone = Phone.atTitle().toMenu();
        MainMenu menu = (MainMenu) phone.scene();
        // Remembering the flag lets the toggle be checked whatever the sound setting was.
        boolean music = SoundPlayer.soundEnabled;
        // Two LEFTs reach slot 2, SELECT opens the music page and SOFT_LEFT flips the setting; a
        // second SOFT_LEFT below flips it back.
        phone.key(Phone.LEFT, Phone.LEFT, Phone.SELECT, Phone.SOFT_LEFT);
        assertEquals(3, menu.state);
        assertEquals(!music, SoundPlayer.soundEnabled);
        phone.key(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        assertEquals(music, SoundPlayer.soundEnabled);
        assertEquals(0, menu.state);

        phone.key(Phone.LEFT, Phone.SELECT);
        assertEquals(1, menu.state);
        // key draws one frame while the key is held, so these are the about page's pixels after
        // SELECT.
        int[] firstPage = phone.pixels();
        phone.key(Phone.SOFT_LEFT);
        // SOFT_LEFT turns the page; two presses must give back an identical frame.
        assertFalse("the second page", java.util.Arrays.equals(firstPage, phone.pixels()));
        phone.key(Phone.SOFT_LEFT);
        assertTrue("back to the first page", java.util.Arrays.equals(firstPage, phone.pixels()));
        phone.key(Phone.SOFT_RIGHT, Phone.LEFT, Phone.SELECT);
        assertEquals(2, menu.state);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, menu.state);
    }

    @Test
    public void job4_newGameForEachRace() {
        int[] buttonColours = {0x5A82AA, 0x967846, 0xAA5A5A};
        for (int race = 0; race < 3; race++) {
            // newGame starts the race choice at row 1 and steps UP or DOWN to the wanted row.
            Phone phone = Phone.newGame(race, 1);
            CityScreen city = phone.city();
            assertSame(city, phone.scene());
            assertEquals(race, phone.canvas.race);
            assertEquals(2025, city.year);
            assertEquals(1, city.cityIndex);
            assertEquals(0, city.phase);
            assertEquals(0, city.state);
            assertEquals(3, city.turnsLeft);
            assertEquals(0, city.faction);
            int[] rgb = new int[1];
            // Reads the single pixel at (0, 0); the mask drops its alpha byte.
            phone.canvas.gameScene.buttonImage.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            assertEquals("button set of race " + race, buttonColours[race], rgb[0] & 0xFFFFFF);
        }
    }

    @Test
    public void job5_continueResumesTheSavedCampaign() {
        Phone.deleteSave();
        Phone none = Phone.atTitle().toMenu();
        // Without a save, slot 1 must do nothing, still so three frames later.
        none.key(Phone.LEFT, Phone.SELECT).frames(3);
        assertTrue("no save: the menu stays", none.scene() instanceof MainMenu);

        Phone game = Phone.newGame(2, 5);
        CityScreen saved = game.city();
        // Developing spends one of city 1's turns; waiting for the dialog to close lets the next
        // key reach the phase menu.
        game.key('1', Phone.SELECT).until(() -> saved.state == 0, 30, "the develop dialog to close");
        // The turn passes to city 5, where the system menu's second item saves.
        game.endTurn().key('8', Phone.DOWN, Phone.SELECT);
        assertEquals(5, saved.cityIndex);

        // A new Phone builds a new GameCanvas, so the values checked below can come only from the
        // record store.
        Phone back = Phone.atTitle().toMenu();
        back.key(Phone.LEFT, Phone.SELECT).until(() -> back.scene() instanceof CityScreen, 10, "the campaign");
        CityScreen loaded = back.city();
        assertEquals(2025, loaded.year);
        assertEquals(0, loaded.phase);
        assertEquals(5, loaded.cityIndex);
        assertEquals(3, loaded.turnsLeft);
        assertEquals(2, back.canvas.race);
        for (int i = 0; i < saved.cities.length; i++) {
            assertEquals(saved.cities[i].gold, loaded.cities[i].gold);
            assertEquals(saved.cities[i].agriculture, loaded.cities[i].agriculture);
            assertEquals(saved.cities[i].faction, loaded.cities[i].faction);
        }
        for (int i = 0; i < saved.generals.length; i++) {
            assertEquals(saved.generals[i].faction, loaded.generals[i].faction);
            assertEquals(saved.generals[i].city, loaded.generals[i].city);
            assertEquals(saved.generals[i].troops.count, loaded.generals[i].troops.count);
        }
    }

    @Test
    public void job6_campaignTurnsPhasesAndIncomes() {
        Phone phone = Phone.newGame(1, 3);
        CityScreen city = phone.city();
        // Snapshots of all 14 cities taken before any turn ends are the base of the income checks.
        int[] agriculture = new int[14], commerce = new int[14], food = new int[14], gold = new int[14];
        for (int i = 0; i < 14; i++) {
            agriculture[i] = city.cities[i].agriculture;
            commerce[i] = city.cities[i].commerce;
            food[i] = city.cities[i].food;
            gold[i] = city.cities[i].gold;
        }
        // Race 1 with seed 3 holds cities 1 and 5, so ending a turn passes from one to the other.
        phone.endTurn();
        assertEquals("the next player city", 5, city.cityIndex);
        assertEquals(3, city.turnsLeft);
        // Ending city 5's turn wraps to city 1 in phase 1; food is unchanged, so nothing is paid
        // on entering phase 1.
        phone.endTurn();
        assertEquals(1, city.cityIndex);
        assertEquals(1, city.phase);
        assertEquals(food[0], city.cities[0].food);
        // Finishing phase 1 adds each city's agriculture to its food.
        phone.endTurn().endTurn();
        assertEquals(2, city.phase);
        for (int i = 0; i < 14; i++) {
            assertEquals("food after phase 1", food[i] + agriculture[i], city.cities[i].food);
        }
        // Finishing phase 2 ends the year and adds commerce to gold, capped at 9999: 9950 gold
        // with 100 commerce would end at 9999.
        phone.endTurn().endTurn();
        assertEquals(2026, city.year);
        assertEquals(0, city.phase);
        for (int i = 0; i < 14; i++) {
            assertEquals("gold at the year's end", Math.min(9999, gold[i] + commerce[i]), city.cities[i].gold);
        }
    }

    @Test
    public void job7_developWithAndWithoutGold() {
        Phone phone = Phone.newGame(1, 2);
        CityScreen city = phone.city();
        int agriculture = city.cities[0].agriculture;
        phone.key('1');
        assertEquals(9, city.state);
        // Confirming costs 100 of 1000 gold, raises agriculture by 40 to 80 and spends one of
        // three turns.
        phone.key(Phone.SELECT);
        assertEquals(900, city.cities[0].gold);
        assertTrue(city.cities[0].agriculture >= agriculture + 40 && city.cities[0].agriculture <= agriculture + 80);
        assertEquals(2, city.turnsLeft);

        phone.until(() -> city.state == 0, 30, "the develop dialog to close").endTurn();
        assertEquals("city 5 has no gold", 0, city.cities[4].gold);
        int agriculture5 = city.cities[4].agriculture;
        // With no gold, '1' only raises the banner: no dialog, agriculture unchanged and no turn
        // spent.
        phone.key('1');
        assertTrue("the not-enough-gold banner", city.showNoGold);
        assertEquals(0, city.state);
        assertEquals(agriculture5, city.cities[4].agriculture);
        assertEquals(3, city.turnsLeft);
    }

    @Test
    public void job8_viewAllCitiesAndTheCodeList() {
        Phone phone = Phone.newGame(1, 4);
        CityScreen city = phone.city();
        phone.key('6');
        assertEquals(24, city.state);
        // The frame is 176 pixels wide, so this index is the pixel at x 62, y 32.
        assertEquals("city 2's marker in its owner's colour", 0xCC3333, phone.pixels()[32 * 176 + 62] & 0xFFFFFF);
        phone.key(Phone.SELECT);
        assertEquals("a city's generals", 25, city.state);
        assertEquals(1, city.targetCity);
        assertEquals("薄弱", city.strengthLabel);
        phone.key(Phone.SELECT);
        assertEquals("a city's stats", 26, city.state);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(24, city.state);
        // Forty-three presses leave the list hidden; only the forty-fourth opens it.
        for (int i = 0; i < 43; i++) {
            phone.key('4');
        }
        assertFalse(city.showCodes);
        phone.key('4');
        assertTrue("the code list", city.showCodes);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, city.state);
    }

    @Test
    public void job9_randomEvent() {
        Phone phone = Phone.newGame(1, 1000);
        CityScreen city = phone.city();
        // The seed decides the event; here it takes 200 food, 800 down to 600, and later spends
        // one turn.
        phone.key('7');
        assertEquals(23, city.state);
        assertEquals("粮食减少200", city.message);
        assertEquals(600, city.cities[0].food);
        phone.frames(12);
        assertEquals(0, city.state);
        assertEquals(2, city.turnsLeft);

        Phone join = Phone.newGame(1, 64352);
        join.key('7');
        assertEquals("霍德前来投奔", join.city().message);
        assertEquals("the free general serves the player", 0, join.city().generals[17].faction);
    }

    @Test
    public void job10_systemMenuResumeSaveLoadExit() {
        Phone phone = Phone.newGame(1, 6);
        CityScreen city = phone.city();
        phone.key('8');
        assertEquals(35, city.state);
        phone.key(Phone.SELECT);
        assertEquals(0, city.state);
        // SOFT_LEFT opens the same menu; DOWN, SELECT saves, and the save banner, state 36, closes
        // after 21 frames.
        phone.key(Phone.SOFT_LEFT, Phone.DOWN, Phone.SELECT);
        assertEquals(36, city.state);
        phone.frames(21);
        assertEquals(0, city.state);
        // Spending 100 gold after saving gives load something to undo.
        phone.key('1', Phone.SELECT).until(() -> city.state == 0, 30, "the develop dialog to close");
        assertEquals(900, city.cities[0].gold);
        // Two DOWNs pick load, which restores the campaign into the same CityScreen object.
        phone.key('8', Phone.DOWN, Phone.DOWN, Phone.SELECT).frames(2);
        assertSame(city, phone.scene());
        assertEquals("loaded", 1000, city.cities[0].gold);
        assertEquals(3, city.turnsLeft);
        GameAppBase app = Phone.midlet();
        // UP from the first item reaches exit, the last item.
        phone.key('8', Phone.UP, Phone.SELECT);
        assertTrue(Phone.exited(app));
    }

    @Test
    public void job11_otherCitiesRecruitAndAttack() {
        Phone recruit = Phone.newGame(1, 2);
        SkillInfo free = recruit.city().generals[22];
        assertEquals("a free general in city 3", -1, free.faction);
        // Ending city 1's turn lets city 3's owner, faction 1, recruit the free general.
        recruit.endTurn();
        assertEquals("city 3's owner took the free general on", 1, free.faction);

        Phone phone = Phone.newGame(1, 0);
        CityScreen city = phone.city();
        phone.endTurn();
        // At city 5, these move keys send its general to city 1 and leave city 5 empty.
        phone.key('4', Phone.SELECT, Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.SELECT);
        assertEquals("city 5's general moved out", 1, city.generals[3].city);
        // playUntil ends each player turn at once until an enemy announces an attack, state 37.
        phone.playUntil(() -> city.state == 37, "an enemy attack");
        assertEquals(1, city.phase);
        assertEquals(6, city.cityIndex);
        assertEquals(5, city.targetCity);
        // SELECT acknowledges; with no defender the city falls without a battle and the attackers
        // move in.
        phone.key(Phone.SELECT);
        assertEquals("the undefended city is taken", 1, city.cities[4].faction);
        assertEquals("the attackers move in", 5, city.generals[7].city);
        phone.frames(7);
        assertEquals(14, city.state);
    }

    @Test
    public void job12_battleWonTakesTheCity() {
        Phone phone = Phone.newGame(1, 1);
        CityScreen city = phone.city();
        phone.endTurn().endTurn();
        assertEquals(1, city.phase);
        phone.key('2', Phone.SELECT);
        assertEquals("pick the squad", 4, city.state);
        // Each SELECT, DOWN pair adds a general to the squad; RIGHT, SELECT confirms it.
        phone.key(Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        assertEquals("set the troops", 5, city.state);
        phone.key(Phone.RIGHT, Phone.SELECT, Phone.SELECT).frames(2);
        BattleScreen battle = phone.battle();
        assertSame(battle, phone.scene());
        assertEquals(3, battle.playerUnits.length);
        assertEquals(2, battle.enemyUnits.length);
        // fight attacks with formation 1, one RIGHT at the formation choice, whenever a unit
        // stands beside an enemy, and otherwise ends the phase.
        phone.fight(1);
        assertTrue(battle.victory);
        assertTrue("an enemy phase was played", battle.turnCount > 1);
        assertEquals("the city changes hands", 0, city.cities[1].faction);
        // As in Phone.adjacentPair, column 4 is zero for a living unit and column 2 holds its
        // general's index.
        for (int[] unit : battle.playerUnits) {
            if (unit[4] == 0) {
                assertEquals("survivors move in", 2, city.generals[unit[2]].city);
            }
        }
        assertEquals(-1, city.generals[4].faction);
        assertSame(city, phone.scene());
        // The battle returns to city 1's phase 1 menu with one turn spent.
        assertEquals(1, city.state);
        assertEquals(2, city.turnsLeft);
    }

    @Test
    public void job13_gameWonThenLost() {
        Phone phone = Phone.newGame(0, 1);
        CityScreen won = phone.city();
        // Giving every city to faction 0 wins; ten frames let the game notice and open the end
        // dialog, state 38.
        for (UnitInfo city : won.cities) {
            city.faction = 0;
        }
        phone.frames(10);
        assertEquals(38, won.state);
        assertTrue(won.message, won.message.contains("下一章:神族"));
        assertEquals("the next race", 1, phone.canvas.race);
        // The wait needs a new CityScreen past frame 28, the readiness newGame also waits for
        // before pressing keys.
        phone.key(Phone.SELECT).until(() -> phone.scene() instanceof CityScreen && phone.scene() != won && phone.scene().frameCounter > 28, 60, "the next campaign");
        phone.key(Phone.UP, Phone.SELECT).frames(1);
        CityScreen next = phone.city();
        assertEquals(1, phone.canvas.race);
        assertEquals(2025, next.year);
        assertEquals(0, next.state);

        Phone lost = Phone.newGame(1, 1);
        // Giving every city to faction 1 leaves the player none, so the campaign is lost.
        for (UnitInfo city : lost.city().cities) {
            city.faction = 1;
        }
        lost.frames(10);
        assertEquals(38, lost.city().state);
        assertTrue(lost.city().message, lost.city().message.endsWith("游戏结束。"));
        lost.key(Phone.SELECT).until(() -> lost.scene() == lost.canvas.gameScene, 60, "the title");
        assertEquals(0, lost.scene().state);
    }
}
