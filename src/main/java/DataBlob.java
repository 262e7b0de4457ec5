import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the game's data table, shipped as the resource /data.bin: kits, kit colours, the group
 * days and the team strengths.
 */
public class DataBlob {

	public static byte[] load(int size) {
		byte[] data = new byte[size];
		try {
			DataInputStream in = new DataInputStream(DataBlob.class.getResourceAsStream("/data.bin"));
			in.readFully(data);
			in.close();
		} catch (IOException e) {
		}
		return data;
	}
}
