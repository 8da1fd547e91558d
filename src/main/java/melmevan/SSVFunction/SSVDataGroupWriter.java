/*
 * Turns command segments into SSV groups appended to a sequence, and returns one writer per group
 * so the groups can be printed with their names.
 */
package melmevan.SSVFunction;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.util.ByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes segments NAME|field|... into a sequence as SSV groups.
 */
public class SSVDataGroupWriter {
	private final String name;
	private final SSVDataGroup group;

	private SSVDataGroupWriter(String name, SSVDataGroup group) {
		this.name = name;
		this.group = group;
	}

	/**
	 * The first '|' piece names the group, the rest become its fields in order.
	 */
	public static List<SSVDataGroupWriter> writeGroupSeq(SSVDataBlockSeq seq, List<ByteArray> segments) throws ExceptionMelmevan {
		List<SSVDataGroupWriter> writers = new ArrayList<SSVDataGroupWriter>();
		for (ByteArray segment : segments) {
			ByteArray[] f = segment.split((byte) '|');
			String name = f[0].convertToString();
			int numero = SSVGroupe.numero(name);
			// An unknown name stops with code 3, but groups already appended for earlier segments
			// stay in the sequence.
			if (numero < 0)
				throw new ParameterException("Groupe inconnu : " + name, 3);
			SSVDataGroup g = new SSVDataGroup(numero);
			for (int i = 1; i < f.length; i++)
				g.getFields().add(f[i].getBytes());
			seq.getGroups().add(g);
			writers.add(new SSVDataGroupWriter(name, g));
		}
		return writers;
	}

	@Override
	public String toString() {
		// Example: a PS group with fields "12" and "AB" prints as PS (101) [0] 12 [1] AB.
		StringBuilder sb = new StringBuilder(name).append(" (").append(group.getNumero()).append(')');
		for (int i = 0; i < group.getFields().size(); i++)
			sb.append(" [").append(i).append("] ").append(group.getField(i));
		return sb.toString();
	}
}
