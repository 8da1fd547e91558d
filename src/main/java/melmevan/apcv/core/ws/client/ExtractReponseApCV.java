/*
 * Reads the APCV_REP group from a list of response data and tells whether its CodeStatut maps to
 * authentication status _0.
 */
package melmevan.apcv.core.ws.client;

import melmevan.constant.IApCV;
import melmevan.util.EnumUtil;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;

import java.util.List;

public class ExtractReponseApCV implements IApCV {
	GroupData gdrep;
	List<GroupData> gdassu;
	List<GroupData> gdsbene;

	public void load(List<GroupData> gds) {
		// Reset first, so a list without APCV_REP leaves gdrep null.
		gdrep = null;
		// The loop keeps the last matching group.
		for (GroupData gd : GroupDataUtil.gets(gds, "APCV_REP")) {
			gdrep = gd;
		}
	}

	public boolean statutAuthPasDeResultat() {
		// A missing group gives a null status, and the method then returns false.
		APCV_AUTH_CODE_STATUT statut = (gdrep == null ? null
				: EnumUtil.getEnumValue(APCV_AUTH_CODE_STATUT.class,
						gdrep.getValue("CodeStatut")));
		if (statut == APCV_AUTH_CODE_STATUT._0) {
			return true;
		}
		return false;
	}


	public ListGroupData buildLstReponse() {
		return new ListGroupData();
	}
}
