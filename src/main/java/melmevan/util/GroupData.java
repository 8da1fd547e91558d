package melmevan.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A parsed segment: the group name, then its fields, from NAME|field0|field1|...
 */
public class GroupData implements Cloneable {
	private final String name;
	private List<String> values;

	public GroupData(ByteArray segment) {
		String[] f = segment.convertToString().split("\\|", -1);
		name = f[0];
		values = new ArrayList<String>(Arrays.asList(f).subList(1, f.length));
	}

	public String getName() {
		return name;
	}

	/**
	 * Field i; "" past the last one.
	 */
	public String getValue(int i) {
		return i < values.size() ? values.get(i) : "";
	}

	public void set(int i, String v) {
		while (values.size() <= i)
			values.add("");
		values.set(i, v);
	}

	@Override
	public GroupData clone() {
		try {
			GroupData gd = (GroupData) super.clone();
			gd.values = new ArrayList<String>(values);
			return gd;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public ByteArray convertToByteArray() {
		StringBuilder sb = new StringBuilder(name);
		for (String v : values)
			sb.append('|').append(v);
		return new ByteArray(sb.toString());
	}

	@Override
	public String toString() {
		return convertToByteArray().convertToString();
	}
}
