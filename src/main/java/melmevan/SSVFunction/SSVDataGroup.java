package melmevan.SSVFunction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One SSV group: its number and its fields.
 */
public class SSVDataGroup {
	private final int numero;
	private final List<byte[]> fields = new ArrayList<byte[]>();

	public SSVDataGroup(int numero) {
		this.numero = numero;
	}

	public int getNumero() {
		return numero;
	}

	public List<byte[]> getFields() {
		return fields;
	}

	/**
	 * Field i as text; "" past the last one.
	 */
	public String getField(int i) {
		return i < fields.size() ? new String(fields.get(i), StandardCharsets.ISO_8859_1) : "";
	}

	public void setField(int i, String v) {
		while (fields.size() <= i)
			fields.add(new byte[0]);
		fields.set(i, v.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Prints the groups written; nothing for null.
	 */
	public static void printFields(List<SSVDataGroupWriter> writers) {
		if (writers == null)
			return;
		for (SSVDataGroupWriter w : writers)
			System.out.println(w);
	}
}
