public class Slot {
	public byte type;
	public short size;
	public byte rank;
	public byte weight;
	
	public Slot(int type) {
		this.type = (byte) type;
		
		// The switch reads the int argument, not the byte-cast field. Unlisted types get size 4.
		switch (type) {	
		case 0:
		case 3:
		case 4:
		case 5:
		case 8:
		case 15:
			size = 1;
			break;
			
		case 1:
		case 2:
		case 9:
		case 10:
		case 11:
		case 12:
			size = 2;
			break;
		
		default:
			size = 4;
		}
	}
}
