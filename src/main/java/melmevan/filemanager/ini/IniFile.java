/*
 * readFile parses the file into a map of sections, then builds the data object by reflection and
 * binds values into it. synchronizeFromData copies the object's fields back into that map, and
 * writeFile writes the map out. So readFile must run before getData, and synchronizeFromData
 * before writeFile for changes to be saved.
 */
package melmevan.filemanager.ini;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.adapter.Accesseur;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An INI file bound to a data object: [SECTION] then Key=Value. Keys before the first section bind
 * to the data object's own fields. A field holding a section object binds to the section of its
 * name, a List of section objects to the numbered sections NAME1, NAME2, ... Names match without
 * regard to case; String[] and List&lt;String&gt; values are comma-separated.
 */
public class IniFile<T> {
	private final Accesseur file;
	private final Class<T> dataClass;
	/**
	 * Keys of the map are section names, with "" for the keys before any section; both levels keep
	 * file order.
	 */
	private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
	private T data;

	public IniFile(Accesseur file, Class<T> dataClass) {
		this.file = file;
		this.dataClass = dataClass;
	}

	public T getData() {
		return data;
	}

	public void readFile() throws ExceptionMelmevan {
		sections.clear();
		// Section "" is created first, so writeFile emits its keys before any header.
		Map<String, String> current = section("");
		try (BufferedReader r = Files.newBufferedReader(file.getFile().toPath(), StandardCharsets.ISO_8859_1)) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				line = line.trim();
				int eq = line.indexOf('=');
				// Headers are checked before keys; a line with '=' at its first character, or one
				// starting with ';' or '#', is dropped.
				if (line.startsWith("[") && line.endsWith("]"))
					current = section(line.substring(1, line.length() - 1).trim());
				else if (eq > 0 && !line.startsWith(";") && !line.startsWith("#"))
					current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			data = create(dataClass);
			// Binding starts from the unnamed section, which fills the data class's own fields.
			bind(data, section(""));
		} catch (IOException | ReflectiveOperationException e) {
			throw new ExceptionMelmevan("Lecture de " + file.getFile() + " : " + e, e, 0);
		}
	}

	/**
	 * Copies the data object back into the INI content.
	 */
	public void synchronizeFromData() throws IllegalAccessException {
		unbind(data, section(""));
	}

	/**
	 * Writes each key as Key=Value under its [SECTION] header, in the order held.
	 */
	public void writeFile() throws ExceptionMelmevan {
		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(file.getFile().toPath(), StandardCharsets.ISO_8859_1))) {
			for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
				if (!s.getKey().isEmpty())
					w.println("[" + s.getKey() + "]");
				for (Map.Entry<String, String> kv : s.getValue().entrySet())
					w.println(kv.getKey() + "=" + kv.getValue());
			}
		} catch (IOException e) {
			throw new ExceptionMelmevan("Ecriture de " + file.getFile() + " : " + e, e, 0);
		}
	}

	/**
	 * Returns the stored spelling of a case-insensitive match, or the name itself when none
	 * exists, so lookups and inserts reuse the file's spelling.
	 */
	private static String find(Map<String, ?> m, String name) {
		for (String k : m.keySet()) {
			if (k.equalsIgnoreCase(name))
				return k;
		}
		return name;
	}

	private Map<String, String> section(String name) {
		// Creates the section when missing; hasSection only tests, so that bind never adds empty
		// sections.
		return sections.computeIfAbsent(find(sections, name), k -> new LinkedHashMap<String, String>());
	}

	private boolean hasSection(String name) {
		return sections.containsKey(find(sections, name));
	}

	private static <C> C create(Class<C> c) throws ReflectiveOperationException {
		Constructor<C> ctor = c.getDeclaredConstructor();
		ctor.setAccessible(true);
		return ctor.newInstance();
	}

	private static boolean isValue(Field f) {
		Class<?> t = f.getType();
		// Primitives, String, String[] and List of String are read from keys; any other field type
		// is treated as a section or a list of sections.
		return t.isPrimitive() || t == String.class || t == String[].class || (t == List.class && elementType(f) == String.class);
	}

	private static Class<?> elementType(Field f) {
		return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
	}

	private static List<Field> fields(Object o) {
		List<Field> l = new ArrayList<Field>();
		for (Field f : o.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				l.add(f);
			}
		}
		return l;
	}

	private void bind(Object o, Map<String, String> keys) throws ReflectiveOperationException {
		for (Field f : fields(o)) {
			String name = f.getName();
			if (isValue(f)) {
				String v = keys.get(find(keys, name));
				// A key that is absent leaves the field's initial value.
				if (v != null)
					f.set(o, parse(f, v));
			} else if (f.getType() == List.class) {
				List<Object> l = new ArrayList<Object>();
				// Numbered sections are read from 1 up to the first gap; example: LECTEUR1,
				// LECTEUR2 and LECTEUR4 bind only the first two.
				for (int i = 1; hasSection(name + i); i++) {
					Object s = create(elementType(f));
					bind(s, section(name + i));
					l.add(s);
				}
				f.set(o, l);
			} else if (hasSection(name)) {
				Object s = create(f.getType());
				bind(s, section(name));
				f.set(o, s);
			}
		}
	}

	private static Object parse(Field f, String v) {
		Class<?> t = f.getType();
		// An empty value gives 0 for int and long; a non-numeric value throws
		// NumberFormatException.
		if (t == int.class)
			return Integer.valueOf(v.isEmpty() ? "0" : v);
		if (t == long.class)
			return Long.valueOf(v.isEmpty() ? "0" : v);
		// Only "1" or "true" in any case give true.
		if (t == boolean.class)
			return Boolean.valueOf(v.equals("1") || v.equalsIgnoreCase("true"));
		if (t == String.class)
			return v;
		// Example: "a , b,c" gives a, b and c; an empty value gives no element.
		String[] a = v.isEmpty() ? new String[0] : v.split("\\s*,\\s*");
		return t == String[].class ? a : new ArrayList<String>(Arrays.asList(a));
	}

	@SuppressWarnings("unchecked")
	private void unbind(Object o, Map<String, String> keys) throws IllegalAccessException {
		for (Field f : fields(o)) {
			Object v = f.get(o);
			String name = f.getName();
			// Null fields are skipped, so their keys keep the values read from the file.
			if (v == null)
				continue;
			if (isValue(f)) {
				String s = v instanceof String[] ? String.join(",", (String[]) v)
						: v instanceof List ? String.join(",", (List<String>) v) : v.toString();
				keys.put(find(keys, name), s);
			} else if (v instanceof List) {
				List<?> l = (List<?>) v;
				// List elements go to sections numbered from 1 in list order.
				for (int i = 0; i < l.size(); i++)
					unbind(l.get(i), section(name + (i + 1)));
			} else {
				unbind(v, section(name));
			}
		}
	}
}
