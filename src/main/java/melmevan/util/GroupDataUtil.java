package melmevan.util;

import java.util.List;

public class GroupDataUtil {
	/**
	 * The first group of that name; null when absent.
	 */
	public static GroupData get(List<GroupData> groups, String name) {
		for (GroupData gd : groups) {
			if (gd.getName().equals(name))
				return gd;
		}
		return null;
	}
}
