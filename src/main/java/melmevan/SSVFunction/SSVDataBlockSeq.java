/*
 * writeData serializes the groups into the binary form and read parses that form back into a new
 * sequence, so a sequence written then read gives the same group numbers and field bytes. Both
 * wrap stream failures in UncheckedIOException.
 */
package melmevan.SSVFunction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of SSV groups and its data form: for each group its number and field count (2 bytes
 * each), then each field as its length (4 bytes) and its bytes.
 */
public class SSVDataBlockSeq {
	/**
	 * Returned live by getGroups, so callers such as SSVDataGroupWriter append to it directly.
	 */
	private final List<SSVDataGroup> groups = new ArrayList<SSVDataGroup>();

	public List<SSVDataGroup> getGroups() {
		return groups;
	}

	public byte[] writeData() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			for (SSVDataGroup g : groups) {
				// writeShort keeps only the low 16 bits, and read uses readUnsignedShort, so
				// numbers and counts from 0 to 65535 survive the round trip.
				out.writeShort(g.getNumero());
				out.writeShort(g.getFields().size());
				for (byte[] f : g.getFields()) {
					// Example: group 101 with fields "AB" and an empty one gives 00 65 00 02, then
					// 00 00 00 02 41 42, then 00 00 00 00.
					out.writeInt(f.length);
					out.write(f);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	public static SSVDataBlockSeq read(byte[] data) {
		SSVDataBlockSeq seq = new SSVDataBlockSeq();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			// Reads groups until no byte remains; an empty array gives an empty sequence, and data
			// cut inside a group ends in an EOFException, rethrown unchecked.
			while (in.available() > 0) {
				SSVDataGroup g = new SSVDataGroup(in.readUnsignedShort());
				for (int n = in.readUnsignedShort(); n > 0; n--) {
					byte[] f = new byte[in.readInt()];
					in.readFully(f);
					g.getFields().add(f);
				}
				seq.groups.add(g);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return seq;
	}
}
