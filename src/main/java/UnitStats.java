public class UnitStats {
	public byte type;
	public int count;
	public byte goldPrice;
	public byte foodPrice;
	public byte attack;
	public byte advantage;
	
	public UnitStats(byte t, int c) {
		type = t;
		count = c;
		
		// Types other than 22, 20 and 24 keep goldPrice, foodPrice, attack and advantage at 0.
		switch (type) {
		case 22:
			goldPrice = 1;
			foodPrice = 30;
			attack = 20;
			advantage = 40;
			break;
		case 20:
			goldPrice = 2;
			foodPrice = 30;
			attack = 30;
			advantage = 10;
			break;
		case 24:
			goldPrice = 10;
			foodPrice = 120;
			attack = 50;
			advantage = 0;
		}
	}
}
