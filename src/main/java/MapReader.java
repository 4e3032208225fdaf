/*
 * Reads one map from the resource /res/<mapId>.sta: a column byte, a row byte, two ignored bytes,
 * then one byte per tile, row by row, each wrapped in a Slot tagged with its column and row. The
 * constructor opens the stream, readMap reads it once and closeStream closes it.
 */
import java.io.DataInputStream;

public class MapReader
{
	private int mapId;
	private DataInputStream input;
	private int columns;
	private int rows;

	public MapReader(int mapId)
	{
		this.columns = 0;
		this.rows = 0;
		this.mapId = mapId;
		input = new DataInputStream(getClass().getResourceAsStream("/res/" + this.mapId + ".sta"));
	}

	public Slot[][] readMap()
	{
		int i = 0;
		Slot[][] tiles = null;
		try
		{
			this.columns = this.input.readByte();
			this.rows = this.input.readByte();
			this.input.readByte();
			this.input.readByte();
			tiles = new Slot[rows][columns];
			for (i = 0; i < this.rows; i++)
			{
				for (int j = 0; j < columns; j++)
				{
					tiles[i][j] = new Slot(input.readByte());
					tiles[i][j].column = ((byte) j);
					tiles[i][j].row = ((byte) i);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("[MapReader.java]error:" + e);
		}
		// On a read error the array comes back null or partly filled with null tiles.
		return tiles;
	}

	public int getColumns()
	{
		return columns;
	}

	public int getRows()
	{
		return rows;
	}

	public void closeStream()
	{
		try
		{
			if (input != null)
			{
				input.close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
