/**
 * Plain holder for one skill's values. The byte fields are limited to -128..127.
 */
public class SkillInfo
{
	public byte kind;
	public String label;
	public byte power;
	public byte cost;
	public byte range;
	public byte speed;
	public UnitStats effect;

	public SkillInfo(byte kind, String label, byte power, byte cost, byte range, byte speed, UnitStats effect)
	{
		this.kind = kind;
		this.label = label;
		this.power = power;
		this.cost = cost;
		this.range = range;
		this.speed = speed;
		this.effect = effect;
	}
}
