/**
 * Plain holder for one skill's values. The byte fields are limited to -128..127.
 */
public class SkillInfo
{
	public byte level;
	public String name;
	public byte power;
	public byte skill;
	public byte range;
	public byte area;
	public UnitStats effect;

	public SkillInfo(byte level, String name, byte power, byte skill, byte range, byte area, UnitStats effect)
	{
		this.level = level;
		this.name = name;
		this.power = power;
		this.skill = skill;
		this.range = range;
		this.area = area;
		this.effect = effect;
	}
}
