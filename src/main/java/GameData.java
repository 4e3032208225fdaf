/*
 * Loads all game text once, at construction, from the resource /res/1.txt and then a second
 * resource for verifyCodes. Each field is one readUTF string, either kept as is, split on "$" into
 * an array, or split on "," into rows with each row split on "$". The fields must be read in
 * exactly the resource's order, since every read continues where the previous one stopped. Any
 * exception prints a message and leaves every field not yet read as null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class GameData
{
	public GameCanvas canvas;

	public DataInputStream reader;

	public static final byte[] baseTroopLevels =
	{ 21, 69, 55, 78, 60, 57, 62 };

	public String[] raceNames = { "人族", "神族", "魔族" };

	public String[] unitNames;

	public String[][] phase0Commands;

	public String[][] phase1Commands;

	public String[][] phase2Commands;

	public String[][] factionTable;

	public String[] leaderNames;

	public String[] developLines;

	public String[] labels;

	public String[] battleLabels;

	public String[] hintLines;

	public String[] troopNames;

	public String[] phaseNames;

	public String[] refusals;

	public String[] eventTexts;

	public String[] strengthLabels;

	public String developResult;

	public String[] buildLines;

	public String buildResult;

	public String[] persuadeLines;

	public String trainPrompt;

	public String trainResult;

	public String[] troopLevelLines;

	public String troopLevelResult;

	public String[] trainLines;

	public String[] persuadeResults;

	public String[] verifyCodes;

	public String[] squadButtons;

	public String[] inspectButtons;

	public String[] listButtons;

	public String[] battleMenuItems;

	public String[] systemMenuItems;

	public String navigationHint;

	public String[][] mainMenu;

	public String[][] battleMenu;

	public GameData(GameCanvas canvas)
	{
		this.canvas = canvas;
		try
		{
			reader = new DataInputStream(getClass().getResourceAsStream("/res/1.txt"));
			unitNames = readStringArray();
			phase0Commands = readStringTable();
			phase1Commands = readStringTable();
			phase2Commands = readStringTable();
			factionTable = readStringTable();
			leaderNames = readStringArray();
			developLines = readStringArray();
			labels = readStringArray();
			battleLabels = readStringArray();
			hintLines = readStringArray();
			troopNames = readStringArray();
			phaseNames = readStringArray();
			refusals = readStringArray();
			eventTexts = readStringArray();
			strengthLabels = readStringArray();
			// readUTF reads a two-byte length followed by that many bytes of modified UTF-8, so
			// each stored string is at most 65535 bytes.
			developResult = this.reader.readUTF();
			buildLines = readStringArray();
			buildResult = this.reader.readUTF();
			persuadeLines = readStringArray();
			trainPrompt = this.reader.readUTF();
			trainResult = this.reader.readUTF();
			troopLevelLines = readStringArray();
			troopLevelResult = this.reader.readUTF();
			trainLines = readStringArray();
			persuadeResults = readStringArray();
			squadButtons = readStringArray();
			inspectButtons = readStringArray();
			listButtons = readStringArray();
			battleMenuItems = readStringArray();
			systemMenuItems = readStringArray();
			navigationHint = this.reader.readUTF();
			mainMenu = readStringTable();
			battleMenu = readStringTable();
			reader.close();
			// The same reader field is reused for the second resource after the first stream is
			// closed.
			reader = new DataInputStream(getClass().getResourceAsStream("/res/verify.bin"));
			verifyCodes = readStringArray();
			reader.close();
		}
		catch (Exception e)
		{
			System.out.println("error" + e);
		}
	}

	/**
	 * Example: "a$b$c" gives {"a", "b", "c"}.
	 */
	public String[] readStringArray() throws IOException
	{
		return GameCanvas.splitString(reader.readUTF(), "$");
	}

	/**
	 * Example: "a$b,c" gives {{"a", "b"}, {"c"}}. MainScene treats each row as one page and each
	 * cell as one line.
	 */
	public String[][] readStringTable() throws IOException
	{
		String[] lines = GameCanvas.splitString(reader.readUTF(), ",");
		String[][] result = new String[lines.length][];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = GameCanvas.splitString(lines[i], "$");
		}
		return result;
	}
}
