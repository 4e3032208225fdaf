/**
 * Plain holder for one city's values. The neighbors array is stored as passed, not copied. The
 * constructor takes name as its second parameter.
 */
public class UnitInfo
{
	public byte id;

	public String name;

	public byte faction;

	public short agriculture;

	public short commerce;

	public int population;

	public int gold;

	public int food;

	public byte actions;

	public short x;

	public short y;

	public byte[] neighbors;

	public UnitInfo(byte id, String name, byte faction, short agriculture, short commerce, int population, int gold, int food, byte actions, short x, short y, byte[] neighbors)
	{
		this.id = id;
		this.faction = faction;
		this.name = name;
		this.agriculture = agriculture;
		this.commerce = commerce;
		this.population = population;
		this.gold = gold;
		this.food = food;
		this.actions = actions;
		this.x = x;
		this.y = y;
		this.neighbors = neighbors;
	}
}
