/*
 * Tests single rules by reaching a real game state through Phone, then setting fields by hand or
 * calling CityScreen and BattleScreen methods directly, so each rule is checked apart from the
 * keys a player would need. Private CityScreen arrays are read by reflection through field.
 * battleOnCity2 builds the shared start, a phase 1 attack from city 1 on city 2 stopped at the
 * battle map, and gain compares two damage results under one seed so that a single changed stat
 * explains the difference. The save tests call RmsSaveStore on the emulator's record store
 * directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;


import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest {

    /**
     * getDeclaredField finds fields of any access declared by CityScreen itself and throws for any
     * other name, failing the test.
     */
    private static Object field(CityScreen city, String name) throws Exception {
        Field field = CityScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(city);
    }

    /**
     * Returns the screen's own array, so writing into it changes the troop levels the game reads
     * next.
     */
    private static byte[] troopLevels(CityScreen city) throws Exception {
        return (byte[]) field(city, "troopLevels");
    }

    /** A player attack from city 1 on city 2 with all three generals, at the battle map. */
    private static Phone battleOnCity2(long seed) {
        // Two ended turns take city 1 from phase 0 to phase 1, where the attack command '2' is
        // offered.
        Phone phone = Phone.newGame(1, seed).endTurn().endTurn();
        // Each SELECT, DOWN pair adds one of three generals and RIGHT, SELECT confirms the squad;
        // the next line confirms troops and starts the battle.
        phone.key('2', Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        phone.key(Phone.RIGHT, Phone.SELECT, Phone.SELECT);
        return phone.until(() -> phone.scene() instanceof BattleScreen && phone.battle().state == 1, 200, "the battle map");
    }

    /** How much more damage side `side` of a clash deals when the stat rises from `low` to `high`. */
    private static int gain(Phone phone, SkillInfo general, boolean power, int low, int high, int side) {
        int[] damage = new int[2];
        // The first pass sets the stat to low and the second to high; the byte casts keep values
        // up to 127, covering the 94 to 99 used here.
        for (int i = 0; i < 2; i++) {
            if (power) {
                general.power = (byte) (i == 0 ? low : high);
            } else {
                general.skill = (byte) (i == 0 ? low : high);
            }
            // Re-seeding with the same value gives both clashes the same random draws, so only the
            // stat differs between them.
            phone.seed(9);
            // Index 0 of the result is the damage general 0 deals, index 1 the counter general 4
            // deals, as the tests below read it.
            damage[i] = phone.battle().calcCombatDamage((byte) 0, (byte) 4)[side];
        }
        // With 40 damage at low and 45 at high the gain is 5; a negative result means the higher
        // stat lowered that side's damage.
        return damage[1] - damage[0];
    }

    @Test
    public void combatBonusesTestTheHighestStatFirst() {
        Phone phone = battleOnCity2(1);
        SkillInfo attacker = phone.city().generals[0], defender = phone.city().generals[4];
        // Fixed troops and mid stats keep every other bonus still, so only the varied stat moves
        // the damage.
        attacker.troops.count = 500;
        defender.troops.count = 1000;
        attacker.skill = 60;
        defender.power = 60;
        defender.skill = 60;
        assertTrue("attack bonus 5 at 99, 2 at 95-98", gain(phone, attacker, true, 98, 99, 0) >= 3);
        assertTrue("attack bonus 2 above 94, 1 above 89", gain(phone, attacker, true, 94, 95, 0) >= 1);
        // gain leaves the stat at its high value, 95 after the last call, so attacker power is set
        // to 99 again.
        attacker.power = 99;
        // Raising the defender's skill must lower the damage the attacker deals, side 0.
        assertTrue("defender's level bonus 3 at 99", gain(phone, defender, false, 98, 99, 0) <= -1);
        assertTrue("counter bonus 4 at 99", gain(phone, defender, true, 98, 99, 1) >= 2);
        assertTrue("attacker's level bonus 3 at 99 lowers the counter", gain(phone, attacker, false, 98, 99, 1) <= -1);
    }

    @Test
    public void lossesAreCappedAtTheBarsASideHasAndFallenGeneralsLeave() {
        Phone phone = battleOnCity2(1);
        BattleScreen battle = phone.battle();
        CityScreen city = phone.city();
        city.generals[2].troops.count = 100;
        city.generals[4].troops.count = 1000;
        city.generals[4].power = 99;
        // Setting the phase and target by hand makes resolveClash run as a player attack without
        // moving the cursor.
        battle.playerPhase = true;
        battle.targetIndex = 0;
        battle.resolveClash((byte) 2, (byte) 4);
        // General 2's 100 troops are a single bar, so one bar is all it can lose even against 1000
        // troops at power 99.
        assertEquals("one bar to lose", 1, battle.losses[0]);
        assertEquals(100, city.generals[2].troops.count);
        assertEquals("a fallen general leaves service", -1, city.generals[2].faction);
        // -1 fills the slot after the last fallen general.
        assertEquals(2, battle.fallenGenerals[0]);
        assertEquals(-1, battle.fallenGenerals[1]);
        int placed = 0, ownPlaced = 0;
        // Each side has ten bar slots with -1 for empty: one bar per hundred troops gives 10 for
        // 1000 and 1 for 100.
        for (int i = 0; i < 10; i++) {
            placed += battle.enemyBars[i] == -1 ? 0 : 1;
            ownPlaced += battle.playerBars[i] == -1 ? 0 : 1;
        }
        assertEquals("a bar per hundred of troops: 1000", 10, placed);
        assertEquals("and 100", 1, ownPlaced);
    }

    @Test
    public void clashStatesDrawNoTerrain() {
        Phone phone = battleOnCity2(1);
        BattleScreen battle = phone.battle();
        battle.targetIndex = 0;
        // A real clash first fills the data that states 6 and 7 draw.
        battle.resolveClash((byte) 0, (byte) battle.enemyUnits[0][2]);
        battle.state = 6;
        phone.frames(2);
        assertEquals(7, battle.state);
        int[] clash = phone.pixels();
        // Drawn over the last clash frame, a state-6 frame must come out identical, so it adds no
        // terrain.
        battle.state = 6;
        phone.frames(1);
        assertArrayEquals("state 6 draws no terrain over the clash", clash, phone.pixels());
    }

    @Test
    public void defenceLostAndRetreat() {
        Phone defence = Phone.newGame(1, 13);
        CityScreen city = defence.city();
        defence.playUntil(() -> city.state == 37, "an enemy attack");
        assertEquals(5, city.targetCity);
        // Seed 13's first enemy attack targets city 5; SELECT takes it on as a battle in which the
        // player defends.
        defence.key(Phone.SELECT).until(() -> defence.scene() instanceof BattleScreen, 5, "the defence");
        BattleScreen battle = defence.battle();
        assertFalse(battle.isPlayerAttacker);
        // Formation 0 makes fight press no RIGHT at the formation choice.
        defence.fight(0);
        assertFalse(battle.victory);
        assertEquals("the city changes hands", 1, city.cities[4].faction);
        // A lost defence ends in state 14, as an undefended city's loss does.
        assertEquals(14, city.state);

        Phone retreat = battleOnCity2(2);
        CityScreen own = retreat.city();
        // SELECT on the tile above the cursor opens the battle menu, where two DOWNs reach
        // retreat, state 13.
        retreat.cursorTo(retreat.battle().cursorX, retreat.battle().cursorY - 24);
        retreat.key(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(13, retreat.battle().state);
        retreat.until(() -> retreat.scene() == own, 60, "the campaign");
        assertEquals("the city stays the enemy's", 1, own.cities[1].faction);
        // The retreating side's general is left with 100 troops and the campaign is back at the
        // phase 1 menu.
        assertEquals("survivors are set back to one bar", 100, own.generals[0].troops.count);
        assertEquals(1, own.state);

        Phone menu = battleOnCity2(3);
        BattleScreen battle2 = menu.battle();
        menu.cursorTo(battle2.cursorX, battle2.cursorY - 24).key(Phone.SELECT);
        assertEquals("the battle menu", 3, battle2.state);
        // SELECT on the menu's first item returns to the map.
        menu.key(Phone.SELECT);
        assertEquals("back to the map", 1, battle2.state);
        GameAppBase app = Phone.midlet();
        // Reopening the menu and pressing UP from its first item reaches exit.
        menu.key(Phone.SELECT, Phone.UP, Phone.SELECT);
        assertTrue("exit", Phone.exited(app));
    }

    @Test
    public void squadTroopsAndCitiesWithoutGenerals() {
        Phone phone = Phone.newGame(1, 3);
        CityScreen city = phone.city();
        phone.endTurn();
        // These move keys send city 5's only general to city 1, leaving city 5 with none.
        phone.key('4', Phone.SELECT, Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.SELECT);
        phone.endTurn().endTurn();
        assertEquals(1, city.phase);
        assertEquals(5, city.cityIndex);
        // Training and attacking both need a general, so each key only raises the banner and the
        // phase menu stays.
        phone.key('1');
        assertTrue("no generals to train", city.showNoGenerals);
        phone.key('2');
        assertTrue("no generals to attack with", city.showNoGenerals);
        assertEquals(1, city.state);

        // The general is put back and the city's general list rebuilt from the generals' city
        // fields, so the attack command finds it.
        city.generals[3].city = 5;
        city.collectCityGenerals((byte) 5);
        // RIGHT moves the target to city 9, which has no owner, so it falls with no battle and one
        // turn is spent.
        phone.key('2', Phone.RIGHT, Phone.SELECT);
        assertEquals("the unowned city is taken at once", 0, city.cities[8].faction);
        assertEquals("不战而取尼福尔", city.message);
        assertEquals(2, city.turnsLeft);

        phone.until(() -> city.state == 1, 30, "the phase menu").key('2', Phone.SELECT, Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.SELECT);
        assertEquals("setting the troops", 6, city.state);
        SkillInfo general = city.generals[3];
        // With 100 gold and 100 food, one UP adds 100 troops, 900 to 1000, for 1 gold and 30 food,
        // leaving 99 and 70.
        city.cities[4].gold = 100;
        city.cities[4].food = 100;
        general.troops.count = 900;
        phone.key(Phone.UP);
        assertEquals(1000, general.troops.count);
        assertEquals("a horseman costs 1 gold", 99, city.cities[4].gold);
        assertEquals("and 30 food", 70, city.cities[4].food);
        phone.key(Phone.UP);
        assertEquals("at most 1000", 1000, general.troops.count);
        // From 200 the first DOWN reaches 100 and refunds the 1 gold; the second is refused at the
        // floor.
        general.troops.count = 200;
        phone.key(Phone.DOWN, Phone.DOWN);
        assertEquals("at least 100", 100, general.troops.count);
        assertEquals("lowering refunds", 100, city.cities[4].gold);
        // Ten food is short of the 30 one step needs, so the troops stay at 100.
        city.cities[4].food = 10;
        phone.key(Phone.UP);
        assertEquals("not enough food", 100, general.troops.count);
    }

    @Test
    public void movementCostsAndMapsThatAreNotSquare() {
        Phone phone = battleOnCity2(1);
        BattleScreen battle = phone.battle();
        // tiles is indexed row first, so tiles[0].length counts columns.
        assertEquals("city 2's map: 10 columns", 10, battle.tiles[0].length);
        assertEquals("and 16 rows", 16, battle.tiles.length);
        // The cursor goes to the last column, x 9 * 24 = 216, of the top row.
        battle.cursorX = 9 * 24;
        battle.cursorY = 0;
        battle.computeMoveCosts();
        // moveCosts[3] is the step right and moveCosts[1] the step down; off the right edge the
        // cursor's own tile's cost is used.
        assertEquals("the right edge uses the own tile's cost", battle.tiles[0][9].moveCost, battle.moveCosts[3]);
        assertEquals(battle.tiles[1][9].moveCost, battle.moveCosts[1]);

        Phone walk = battleOnCity2(1);
        BattleScreen map = walk.battle();
        // A unit's first two columns are its pixel x and y.
        int[] unit = map.playerUnits[map.playerIndex];
        int x = unit[0], y = unit[1];
        int[][] steps = {{Phone.RIGHT, 24, 0}, {Phone.UP, 0, -24}, {Phone.DOWN, 0, 24}};
        for (int[] step : steps) {
            // The first direction whose tile lies on the map's top edge or below and is unoccupied
            // is tried.
            if (y + step[2] >= 0 && !map.isOccupied(x + step[1], y + step[2])) {
                walk.cursorTo(x, y).key(Phone.SELECT);
                int moves = map.movesLeft;
                walk.key(step[0]);
                assertEquals("the unit walks", x + step[1], unit[0]);
                assertEquals(y + step[2], unit[1]);
                // The cost paid is that of the tile entered, found by dividing the unit's pixels
                // by 24.
                assertEquals("paying the tile's cost", moves - map.tiles[unit[1] / 24][unit[0] / 24].moveCost, map.movesLeft);
                // With no moves left a further step must be refused.
                map.movesLeft = 0;
                walk.key(Phone.LEFT);
                assertEquals("no moves left, no step", x + step[1], unit[0]);
                return;
            }
        }
        throw new AssertionError("no free tile beside the unit");
    }

    @Test
    public void trainingAndTroopCaps() throws Exception {
        Phone phone = Phone.newGame(1, 3);
        CityScreen city = phone.city();
        city.generals[0].troops.count = 700;
        city.generals[1].troops.count = 800;
        // General 0 ends at exactly 1000 from 700, so the gain reached the cap; general 1, already
        // at 800, must be skipped.
        city.trainGenerals(new byte[] {0, 1}, 5, 5);
        assertEquals("capped at 1000", 1000, city.generals[0].troops.count);
        assertEquals("800 and above are not trained", 800, city.generals[1].troops.count);

        phone.endTurn().endTurn();
        city.generals[2].troops.count = 900;
        // At phase 1, '1' with two DOWNs reaches troop training, state 16, which the next SELECT
        // confirms.
        phone.key('1', Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(16, city.state);
        phone.key(Phone.SELECT);
        assertEquals(1000, city.generals[2].troops.count);

        phone.until(() -> city.state == 1, 30, "the dialog to close").endTurn().endTurn();
        assertEquals(2, city.phase);
        // At phase 2, '1' trains the troop level for 150 gold: 1000 becomes 850 although a level
        // of 95 gains nothing.
        troopLevels(city)[0] = 95;
        phone.key('1', Phone.SELECT);
        assertEquals("troop level costs 150", 850, city.cities[0].gold);
        assertEquals("no gain at 95", 95, troopLevels(city)[0]);
        troopLevels(city)[0] = 50;
        // From 50 the gain lies between 1 and 5, and gold falls again, to 700.
        phone.until(() -> city.state == 2, 30, "the dialog to close").key('1', Phone.SELECT);
        assertTrue(troopLevels(city)[0] > 50 && troopLevels(city)[0] <= 55);

        phone.until(() -> city.state == 2, 30, "the dialog to close").key('2', Phone.SELECT);
        assertEquals(28, city.state);
        // Persuading takes 500 of the remaining 700, leaving 200, and ends with one of two
        // answers.
        phone.key(Phone.SELECT, Phone.SELECT);
        assertEquals("persuading costs 500", 200, city.cities[0].gold);
        assertTrue(city.message, city.message.endsWith("同意加入") || city.message.endsWith("拒绝了劝降"));
    }

    @Test
    public void exchangeAndTransferStayWithinBounds() {
        Phone phone = Phone.newGame(1, 3);
        CityScreen city = phone.city();
        phone.key('3');
        // DOWN stays held for 150 frames, so trading repeats; gold stops at 0 and food reaches 800
        // + 10000, ten food for each of 1000 gold.
        phone.canvas.keyPressed(Phone.DOWN);
        phone.frames(150);
        phone.canvas.keyReleased(Phone.DOWN);
        assertEquals("gold never below 0", 0, city.gold);
        assertEquals(800 + 10000, city.food);
        assertEquals("nothing changes before confirming", 1000, city.cities[0].gold);
        // Only SELECT writes the working values back, food cut to the 9999 cap.
        phone.key(Phone.SELECT);
        assertEquals(0, city.cities[0].gold);
        assertEquals(9999, city.cities[0].food);

        Phone move = Phone.newGame(1, 3);
        CityScreen from = move.city();
        move.key('4', Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        assertEquals(34, from.state);
        // 150 held frames move all 1000 gold from city 1 to city 5, counted in transferred.
        move.canvas.keyPressed(Phone.DOWN);
        move.frames(150);
        move.canvas.keyReleased(Phone.DOWN);
        assertEquals(0, from.cities[0].gold);
        assertEquals(1000, from.cities[4].gold);
        assertEquals(1000, from.transferred);
        // Holding UP takes back only as much as transferred counts, so it stops with city 5 at its
        // own 0.
        move.canvas.keyPressed(Phone.UP);
        move.frames(150);
        move.canvas.keyReleased(Phone.UP);
        assertEquals("only what was sent comes back", 1000, from.cities[0].gold);
        assertEquals(0, from.cities[4].gold);
        assertEquals(0, from.transferred);
    }

    @Test
    public void collectMethodsFindTheRightCitiesAndGenerals() throws Exception {
        Phone phone = Phone.newGame(1, 3).endTurn();
        CityScreen city = phone.city();
        assertEquals(5, city.cityIndex);
        // 14 cities less the player's two give 12.
        assertEquals(12, city.countEnemyCities());
        assertTrue(city.collectNeighbors(true));
        // Each collectNeighbors call refills targetIds: true for enemy and unowned neighbours of
        // city 5, false for the player's own.
        assertArrayEquals("enemy and unowned neighbours", new byte[] {6, 9}, (byte[]) field(city, "targetIds"));
        assertTrue(city.collectNeighbors(false));
        assertArrayEquals("own neighbours", new byte[] {1}, (byte[]) field(city, "targetIds"));

        city.targetCity = 1;
        // With 0 only serving generals of targetCity are gathered; 2 adds free ones such as
        // general 17.
        assertTrue(city.collectTargetGenerals((byte) 0));
        assertArrayEquals("serving generals only", new byte[] {0, 1, 2}, (byte[]) field(city, "candidates"));
        assertTrue(city.collectTargetGenerals((byte) 2));
        assertArrayEquals("free generals too", new byte[] {0, 1, 2, 17}, (byte[]) field(city, "candidates"));
        city.targetCity = 10;
        // City 10 holds only a free general, so with 0 nothing is found and false is returned.
        assertFalse("only a free general there", city.collectTargetGenerals((byte) 0));

        city.collectCityGenerals((byte) 1);
        assertArrayEquals(new byte[] {0, 1, 2}, (byte[]) field(city, "generalIds"));
        assertEquals("薄弱", city.getStrengthLabel((byte) 1));
        // With general 5 at 1050 city 2 keeps the first label; 1100 moves it to the second and
        // 4100 to the third.
        city.generals[4].troops.count = 1000;
        city.generals[5].troops.count = 1050;
        assertEquals("2050 takes the earlier label", "薄弱", city.getStrengthLabel((byte) 2));
        city.generals[5].troops.count = 1100;
        assertEquals("一般", city.getStrengthLabel((byte) 2));
        city.generals[5].troops.count = 4100;
        assertEquals("强大", city.getStrengthLabel((byte) 2));
        // A city with five serving generals can still take one more, but not with six, and
        // candidate lists hold at most five.
        assertTrue(city.canAddGeneral((byte) 1));
        for (int i = 4; i < 6; i++) {
            city.generals[i].city = 1;
        }
        assertTrue("five serving generals", city.canAddGeneral((byte) 1));
        city.generals[7].city = 1;
        assertFalse("six serving generals", city.canAddGeneral((byte) 1));
        city.targetCity = 1;
        city.collectTargetGenerals((byte) 0);
        assertEquals("at most five", 5, ((byte[]) field(city, "candidates")).length);
        assertEquals("无兵", city.getStrengthLabel((byte) 9));

        // City 9 has no owner; fifty calls give a random chance room to show, yet none recruits
        // and general 19 stays free.
        city.cityIndex = 9;
        for (int i = 0; i < 50; i++) {
            assertNull("an unowned city takes on no general", city.recruitGeneral());
        }
        assertEquals(-1, city.generals[19].faction);
    }

    @Test
    public void gameEndTexts() {
        Phone phone = Phone.newGame(2, 3);
        CityScreen city = phone.city();
        // At the start no side has won or lost, so there is no end text.
        assertNull(city.conquestMessage());
        // Handing both player cities to faction 1 yields the end text for the other side.
        city.cities[0].faction = 1;
        city.cities[4].faction = 1;
        assertTrue(city.conquestMessage().startsWith("公元2025年，奥丁军的奥丁"));
        for (UnitInfo each : city.cities) {
            each.faction = 0;
        }
        city.cities[8].faction = -1;
        assertNull("13 cities are not a win", city.conquestMessage());
        city.cities[8].faction = 0;
        // With two campaigns already won, this win ends the whole game and keeps race 2.
        phone.canvas.campaignsWon = 2;
        phone.frames(8);
        assertTrue(city.message, city.message.endsWith("统一三界，游戏通关！"));
        assertEquals(2, phone.canvas.race);
        phone.key(Phone.SELECT).until(() -> phone.scene() == phone.canvas.gameScene, 60, "the title");
    }

    @Test
    public void savesAreOverwrittenAndAMissingSaveLoadsNothing() {
        Phone.deleteSave();
        // With no save, exists is false and load gives null; loadState then reports false.
        assertFalse(RmsSaveStore.exists());
        assertNull(RmsSaveStore.load());
        Phone phone = Phone.newGame(1, 3);
        assertFalse(phone.city().loadState());
        RmsSaveStore.save(new byte[] {1, 2, 3});
        // The second save replaces the first, so only {4, 5} loads back.
        RmsSaveStore.save(new byte[] {4, 5});
        assertTrue(RmsSaveStore.exists());
        assertArrayEquals(new byte[] {4, 5}, RmsSaveStore.load());
        // Two bytes are too short for a campaign, so loadState refuses them.
        assertFalse("a short save does not load", phone.city().loadState());
        Phone.deleteSave();
        assertFalse("the store is closed after each use, so it can be deleted", RmsSaveStore.exists());
    }

    @Test
    public void dataFilesAndHelpers() {
        // Empty fields between or after separators are kept, and a string without the separator
        // comes back whole.
        assertArrayEquals(new String[] {"a", "", "b"}, GameCanvas.splitString("a$$b", "$"));
        assertArrayEquals(new String[] {"a", ""}, GameCanvas.splitString("a$", "$"));
        assertArrayEquals(new String[] {"abc"}, GameCanvas.splitString("abc", "$"));

        Phone phone = Phone.atTitle();
        GameData data = phone.canvas.gameData;
        assertEquals(8, data.phase0Commands.length);
        assertEquals(8, data.phase1Commands.length);
        assertEquals(8, data.phase2Commands.length);
        assertEquals(55, data.labels.length);
        assertEquals(19, data.battleLabels.length);
        assertEquals(12, data.battleLabels[12].length());
        assertEquals(12, data.eventTexts.length);
        assertEquals(4, data.battleMenuItems.length);
        assertEquals(4, data.systemMenuItems.length);
        assertTrue(data.mainMenu.length >= 5 && data.battleMenu.length >= 5);
        assertEquals(data.factionTable.length, data.leaderNames.length);
        for (String[] faction : data.factionTable) {
            // parseInt throws on a sixth field that is not hexadecimal, failing the test.
            Integer.parseInt(faction[5], 16);
        }
        assertEquals(3, data.verifyCodes.length);
        assertNull("unit names are dropped with the splash", data.unitNames);

        // Map 3's grid must match the reader's size with each Slot holding its own row and column;
        // a map that does not exist reads as null.
        MapReader reader = new MapReader(3);
        Slot[][] tiles = reader.readMap();
        assertEquals(reader.getRows(), tiles.length);
        assertEquals(reader.getColumns(), tiles[0].length);
        assertEquals(reader.getColumns() - 1, tiles[0][reader.getColumns() - 1].column);
        assertEquals(reader.getRows() - 1, tiles[reader.getRows() - 1][0].row);
        assertNull("a missing map", new MapReader(99).readMap());

        // nextImage wraps to the first image after the last.
        assertSame("past the last image, the first comes again", phone.canvas.gameScene.mainImage0, phone.canvas.nextImage());

        Scene title = phone.scene();
        // open with a null target returns false and leaves the current scene in place.
        assertFalse(phone.canvas.transitionScene.open(title, null, true));
        assertSame(title, phone.scene());
    }
}
