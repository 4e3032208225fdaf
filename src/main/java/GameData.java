import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds all game text. It is read once from "/res/1.txt" as a fixed sequence of UTF strings, then
 * verifyCodes is read from "/res/verify.bin".
 */
public class GameData
{
	public GameCanvas canvas;

	public DataInputStream reader;

	public static final byte[] baseTroopLevels =
	{ 21, 69, 55, 78, 60, 57, 62 };

	public String[] raceNames = { "人族", "神族", "魔族" };

	public String[] unitNames;

	public String[][] skillTable;

	public String[][] itemTable;

	public String[][] armyTable;

	public String[][] terrainTable;

	public String[] cityNames;

	public String[] heroNames;

	public String[] equipNames;

	public String[] buildingNames;

	public String[] scriptLines;

	public String[] tipTexts;

	public String[] mapNames;

	public String[] weaponNames;

	public String[] armorNames;

	public String[] statusNames;

	public String titleText;

	public String[] menuLabels;

	public String copyrightText;

	public String[] helpLines;

	public String creditsText;

	public String aboutText;

	public String[] buttonLabels;

	public String footerText;

	public String[] bannerLines;

	public String[] verifyLines;

	public String[] verifyCodes;

	public String[] shopNames;

	public String[] eventNames;

	public String[] messageLines;

	public String[] prizeNames;

	public String[] tutorialLines;

	public String navigationHint;

	public String[][] mainMenu;

	public String[][] battleMenu;

	public GameData(GameCanvas canvas)
	{
		this.canvas = canvas;
		try
		{
			// The read order must match the file layout exactly, since each field consumes the
			// next string. If any read fails, the remaining fields stay null and the exception is
			// only printed.
			reader = new DataInputStream(getClass().getResourceAsStream("/res/1.txt"));
			unitNames = readStringArray();
			skillTable = readStringTable();
			itemTable = readStringTable();
			armyTable = readStringTable();
			terrainTable = readStringTable();
			cityNames = readStringArray();
			heroNames = readStringArray();
			equipNames = readStringArray();
			buildingNames = readStringArray();
			scriptLines = readStringArray();
			tipTexts = readStringArray();
			mapNames = readStringArray();
			weaponNames = readStringArray();
			armorNames = readStringArray();
			statusNames = readStringArray();
			titleText = this.reader.readUTF();
			menuLabels = readStringArray();
			copyrightText = this.reader.readUTF();
			helpLines = readStringArray();
			creditsText = this.reader.readUTF();
			aboutText = this.reader.readUTF();
			buttonLabels = readStringArray();
			footerText = this.reader.readUTF();
			bannerLines = readStringArray();
			verifyLines = readStringArray();
			shopNames = readStringArray();
			eventNames = readStringArray();
			messageLines = readStringArray();
			prizeNames = readStringArray();
			tutorialLines = readStringArray();
			navigationHint = this.reader.readUTF();
			mainMenu = readStringTable();
			battleMenu = readStringTable();
			reader.close();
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
	 * Reads one UTF string and splits it on "$": "a$b" gives {"a", "b"}.
	 */
	public String[] readStringArray() throws IOException
	{
		return GameCanvas.splitString(reader.readUTF(), "$");
	}

	/**
	 * Splits rows on "," and then cells on "$": "a$b,c" gives {{"a", "b"}, {"c"}}. A value cannot
	 * itself contain "," or "$".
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
