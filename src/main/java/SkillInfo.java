/**
 * Plain holder for one general's values. The byte fields are limited to -128..127.
 */
public class SkillInfo
{
	public byte id;
	public String name;
	public byte power;
	public byte skill;
	public byte faction;
	public byte city;
	public UnitStats troops;

	public SkillInfo(byte id, String name, byte power, byte skill, byte faction, byte city, UnitStats troops)
	{
		this.id = id;
		this.name = name;
		this.power = power;
		this.skill = skill;
		this.faction = faction;
		this.city = city;
		this.troops = troops;
	}
}
