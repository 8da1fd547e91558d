package melmevan.util;

import java.util.ArrayList;

public class ListGroupData extends ArrayList<GroupData> {
	private static final long serialVersionUID = 1L;
}
