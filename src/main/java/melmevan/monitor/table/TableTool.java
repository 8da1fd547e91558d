package melmevan.monitor.table;

import melmevan.filemanager.FileManager;
import melmevan.table.ILigne;
import melmevan.table.Table;
import melmevan.table.TableLocal;
import melmevan.util.ByteArray;
import melmevan.util.file.FileTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tables to and from CSV: a header line, then a line a row, fields separated by ';' and quoted
 * with '"' when they hold one.
 */
public class TableTool {
	private static final char SEP = ';';

	public static ByteArray compactCSV(Table<?> t) {
		StringBuilder sb = new StringBuilder();
		line(sb, t.getEntetes());
		for (ILigne<?> l : t.getLignes()) {
			String[] values = new String[t.getEntetes().length];
			for (int i = 0; i < values.length; i++)
				values[i] = l.getValueString(i);
			line(sb, values);
		}
		return new ByteArray(sb.toString());
	}

	private static void line(StringBuilder sb, String[] values) {
		for (int i = 0; i < values.length; i++) {
			String v = values[i];
			if (i > 0)
				sb.append(SEP);
			sb.append(v.indexOf(SEP) >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 ? '"' + v.replace("\"", "\"\"") + '"' : v);
		}
		sb.append("\r\n");
	}

	/**
	 * The table of a CSV; an empty one, with no header, for null or empty data.
	 */
	public static Table<?> uncompactCSV(ByteArray data, String name) {
		List<List<String>> rows = new ArrayList<List<String>>();
		String s = data == null ? "" : data.convertToString();
		List<String> row = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"')
					field.append(s.charAt(++i));
				else if (c == '"')
					quoted = false;
				else
					field.append(c);
			} else if (c == '"') {
				quoted = true;
			} else if (c == SEP) {
				row.add(field.toString());
				field.setLength(0);
			} else if (c == '\n') {
				row.add(field.toString());
				field.setLength(0);
				rows.add(row);
				row = new ArrayList<String>();
			} else if (c != '\r') {
				field.append(c);
			}
		}
		if (field.length() > 0 || !row.isEmpty()) {
			row.add(field.toString());
			rows.add(row);
		}
		Table<?> t = new TableLocal(rows.isEmpty() ? new String[0] : rows.get(0).toArray(new String[0]));
		for (int i = 1; i < rows.size(); i++)
			t.createLine(rows.get(i).toArray());
		return t;
	}

	/**
	 * The stored form of a table is its CSV.
	 */
	public static Table<?> uncompact(ByteArray data) {
		return uncompactCSV(data, null);
	}

	/**
	 * &lt;name&gt;.csv of the program folder.
	 */
	public static Table<?> readLocalCSV(String name) throws IOException {
		return uncompactCSV(FileTool.load(FileManager.getInstance().getProgramLocation().getFile(name + ".csv").getPath()), name);
	}
}
