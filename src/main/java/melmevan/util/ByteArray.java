package melmevan.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * A byte buffer for protocol segments and attachments; text is ISO-8859-1.
 */
public class ByteArray {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public ByteArray() {
	}

	public ByteArray(String s) {
		append(s);
	}

	public ByteArray(byte[] b) {
		append(b);
	}

	public byte[] getBytes() {
		return data.toByteArray();
	}

	public int length() {
		return data.size();
	}

	public ByteArray decodeBase64() {
		return new ByteArray(Base64.getMimeDecoder().decode(getBytes()));
	}

	public ByteArray encodeBase64() {
		return new ByteArray(Base64.getEncoder().encode(getBytes()));
	}

	public String convertToString() {
		return new String(getBytes(), StandardCharsets.ISO_8859_1);
	}

	public ByteArray[] split(byte sep) {
		byte[] b = getBytes();
		List<ByteArray> l = new ArrayList<ByteArray>();
		int start = 0;
		for (int i = 0; i <= b.length; i++) {
			if (i == b.length || b[i] == sep) {
				l.add(new ByteArray(Arrays.copyOfRange(b, start, i)));
				start = i + 1;
			}
		}
		return l.toArray(new ByteArray[0]);
	}

	public boolean startWith(ByteArray prefix) {
		byte[] b = getBytes();
		byte[] p = prefix.getBytes();
		return b.length >= p.length && Arrays.equals(Arrays.copyOf(b, p.length), p);
	}

	public void append(String s) {
		append(StringUtils.convertIsoLatin(s));
	}

	public void append(ByteArray b) {
		append(b.getBytes());
	}

	public void append(byte[] b) {
		data.write(b, 0, b.length);
	}

	@Override
	public String toString() {
		return convertToString();
	}
}
