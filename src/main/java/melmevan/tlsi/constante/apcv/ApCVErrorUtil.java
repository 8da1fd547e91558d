package melmevan.tlsi.constante.apcv;

import melmevan.error.IReplaceErrorVariable;
import melmevan.exception.ExceptionMelmevan;
import melmevan.util.StringUtils;

public class ApCVErrorUtil {
	/**
	 * The exception of an ApCV error: its name and message with the variables put in, then the
	 * non-empty details.
	 */
	public static ExceptionMelmevan createApCVException(IApCVErrorConstante._APCV_FACTURE_ERROR code, String detail1, String detail2,
			Throwable cause, IReplaceErrorVariable[] vars) {
		String message = code.message;
		for (IReplaceErrorVariable v : vars)
			message = v.replace(message);
		StringBuilder sb = new StringBuilder(code.name()).append(" : ").append(message);
		for (String d : new String[] { detail1, detail2 }) {
			if (!StringUtils.isEmpty(d))
				sb.append(" ").append(d);
		}
		return new ExceptionMelmevan(sb.toString(), cause, code.code);
	}
}
