/**
 * Plain holder for one unit type's stats. The frames array is stored as passed, not copied. The
 * constructor takes name as its second parameter.
 */
public class UnitInfo
{
	public byte level;

	public String name;

	public byte faction;

	public short hp;

	public short attack;

	public int price;

	public int experience;

	public int cost;

	public byte range;

	public short area;

	public short intro;

	public byte[] frames;

	public UnitInfo(byte level, String name, byte faction, short hp, short attack, int price, int experience, int cost, byte range, short area, short intro, byte[] frames)
	{
		this.level = level;
		this.faction = faction;
		this.name = name;
		this.hp = hp;
		this.attack = attack;
		this.price = price;
		this.experience = experience;
		this.cost = cost;
		this.range = range;
		this.area = area;
		this.intro = intro;
		this.frames = frames;
	}
}
