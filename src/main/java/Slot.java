public class Slot {
	public byte type;
	public short moveCost;
	public byte column;
	public byte row;
	
	public Slot(int type) {
		this.type = (byte) type;
		
		// The switch reads the int argument, not the byte-cast field. Unlisted types cost 4.
		switch (type) {	
		case 0:
		case 3:
		case 4:
		case 5:
		case 8:
		case 15:
			moveCost = 1;
			break;
			
		case 1:
		case 2:
		case 9:
		case 10:
		case 11:
		case 12:
			moveCost = 2;
			break;
		
		default:
			moveCost = 4;
		}
	}
}
