package melmevan.tlsi.constante.apcv;

public interface IApCVErrorConstante {
	/**
	 * The errors of an ApCV invoice, with their message and code.
	 */
	enum _APCV_FACTURE_ERROR {
		APCV_BENE_INCOHERENT("B\u00e9n\u00e9ficiaire incoh\u00e9rent : donn\u00e9es Vitale absentes", 3001);

		public final String message;
		public final int code;

		_APCV_FACTURE_ERROR(String message, int code) {
			this.message = message;
			this.code = code;
		}
	}
}
