/**
 * Plain holder for one unit type's stats. The frames array is stored as passed, not copied. The
 * constructor takes name as its second parameter.
 */
public class UnitInfo
{
	public byte level;

	public String name;

	public byte tier;

	public short hp;

	public short attack;

	public int price;

	public int experience;

	public int cost;

	public byte range;

	public short defense;

	public short speed;

	public byte[] frames;

	public UnitInfo(byte level, String name, byte tier, short hp, short attack, int price, int experience, int cost, byte range, short defense, short speed, byte[] frames)
	{
		this.level = level;
		this.tier = tier;
		this.name = name;
		this.hp = hp;
		this.attack = attack;
		this.price = price;
		this.experience = experience;
		this.cost = cost;
		this.range = range;
		this.defense = defense;
		this.speed = speed;
		this.frames = frames;
	}
}
