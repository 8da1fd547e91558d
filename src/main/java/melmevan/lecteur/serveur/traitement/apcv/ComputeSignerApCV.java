/*
 * Hands the whole received list, command line included, to the ApCV signing web service and
 * appends the lines it returns to the reply unchanged; a failure arrives as ExceptionMelmevan for
 * Compute.traitement to answer.
 */
package melmevan.lecteur.serveur.traitement.apcv;

import melmevan.apcv.core.ws.client.ServiceSignatureApCV;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.util.ByteArray;

import java.util.ArrayList;

/**
 * SIGNAPCV: sends the request to the ApCV signing web service and answers its segments.
 */
public class ComputeSignerApCV extends Compute {
	@Override
	public FieldSegment[] getFieldSegments() {
		// Compute.createLogDumpCmd reads entry i to decide whether field i of the command line is
		// masked in the dump.
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.CODEPIN };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		lstSend.addAll(new ServiceSignatureApCV().signer(lstReceve));
		return 0;
	}
}
