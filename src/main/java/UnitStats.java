public class UnitStats {
	public byte type;
	public int value;
	public byte range;
	public byte cost;
	public byte health;
	public byte speed;
	
	public UnitStats(byte t, int c) {
		type = t;
		value = c;
		
		// Types other than 22, 20 and 24 keep range, cost, health and speed at 0.
		switch (type) {
		case 22:
			range = 1;
			cost = 30;
			health = 20;
			speed = 40;
			break;
		case 20:
			range = 2;
			cost = 30;
			health = 30;
			speed = 10;
			break;
		case 24:
			range = 10;
			cost = 120;
			health = 50;
			speed = 0;
		}
	}
}
