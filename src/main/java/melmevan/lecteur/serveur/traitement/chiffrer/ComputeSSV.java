/*
 * Packs the received segments into an SSV data block, passes it as the input zone of a native SSV
 * V2 caller, and lets the subclass's appel run one function. Output zone 0 is then turned back
 * into reply segments. Because that happens in a finally block, output written before a failure is
 * still appended, and the ExceptionMelmevan then reaches Compute.traitement, which adds its error
 * line after it.
 */
package melmevan.lecteur.serveur.traitement.chiffrer;

import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVDataAccessV2;
import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroupWriter;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.util.ByteArray;

import java.util.ArrayList;

/**
 * A command that runs one SSV V2 function on the received segments and answers the groups of the
 * output zone, before its error line when the function fails.
 */
public abstract class ComputeSSV extends Compute {
	protected abstract void appel(SSVDataAccessV2 ssv) throws ExceptionMelmevan;

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.CODEPIN, FieldSegment.SITPS2 };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		SSVDataBlockSeq seq = new SSVDataBlockSeq();
		// subList(1, size) skips element 0, the command line; a request holding only the command
		// gives an empty sequence.
		SSVDataGroupWriter.writeGroupSeq(seq, lstReceve.subList(1, lstReceve.size()));
		byte[] raw = seq.writeData();
		SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE(raw.length);
		memE.prepare(1);
		memE.attachZone(raw);
		SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();
		try {
			appel(new SSVDataAccessV2("", "", "", new SSVCallerNativeImpl(memE, memS), false));
		} finally {
			if (memS.getZone(0) != null)
				buildLst(lstSend, memS.getZone(0), true);
		}
		return 0;
	}
}
