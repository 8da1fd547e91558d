/*
 * Turns card-error enum constants into connection-card exceptions by building an ErrorParameter
 * through the error manager service and ErrorFactory. Each generator picks the error context that
 * matches the constant's enum class. It starts the default message from the constant's state text
 * and appends any caller message after " : ". It then lets ErrorParameter apply the cause and
 * ordinal, and throws or returns a ConnexionCarteException. Other methods carry a
 * ConnexionCarteException's low code and message into an ErrorReplaceCarte to build an ApCV
 * exception, or map that low code back to a constant of a given enum class.
 */
package melmevan.lecteur.carte.constante;

import melmevan.error.IReplaceErrorVariable;
import melmevan.error.adapter.EnumErrorContexte;
import melmevan.error.adapter.ErrorFactory;
import melmevan.error.binding.ErrorParameter;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.carte.exception.ConnexionCarteException;
import melmevan.lecteur.usb.pcsc.APDUResponseString;
import melmevan.service.IErrorManager;
import melmevan.service.ServiceManager;
import melmevan.tlsi.constante.ErrorReplaceTlsi;
import melmevan.tlsi.constante.apcv.ApCVErrorUtil;
import melmevan.tlsi.exception.ServiceApCVException;
import melmevan.util.IEnumState;

public class ConnexionCarteErrorUtil {
    /**
     * Both contexts are resolved once when the class loads, and getContexte hands them out by enum
     * class.
     */
    public static EnumErrorContexte<IConnexionCarteErrorConstante._CONNEXION_CARTE_ERROR> errContexteConnect = ErrorFactory
        .getErrorContexte(IConnexionCarteErrorConstante._CONNEXION_CARTE_ERROR.class);
    public static EnumErrorContexte<IConnexionCarteErrorConstante._CMD_APDU_ERROR> errContexteAPDU = ErrorFactory
        .getErrorContexte(IConnexionCarteErrorConstante._CMD_APDU_ERROR.class);

    /**
     * Matches on the exact runtime class of the constant and returns null for any other enum
     * class; the cast through the raw type is needed because E cannot be proven to equal either
     * concrete enum.
     */
    private static <E extends Enum<E> & IEnumState> EnumErrorContexte<E> getContexte(E err)
    {
        if (err.getClass() == IConnexionCarteErrorConstante._CONNEXION_CARTE_ERROR.class)
            return (EnumErrorContexte<E>) (EnumErrorContexte) errContexteConnect;
        if (err.getClass() == IConnexionCarteErrorConstante._CMD_APDU_ERROR.class)
            return (EnumErrorContexte<E>) (EnumErrorContexte) errContexteAPDU;
        return null;
    }

    public static <E extends Enum<E> & IEnumState> void genCmdAPDUException(E err, String msg,
                    APDUResponseString response, Throwable e1) throws ExceptionMelmevan {

        ErrorReplaceCarte errReplaceCarte = null;

        String messageDefault = err.getState();
        // Only a response whose status is not OK supplies the code and descriptif variables, and
        // otherwise createError receives a null replacement strategy. For example, status word
        // "6A82" becomes code "0x6A82", with its descriptif looked up in the ErrorCodeAPDU table.
        if (response != null && !response.isReponseOK()) {
            String code = response.getSW1SW2();
            String descriptif = ErrorCodeAPDU.getInstance().getMessageAPDU(code);
            errReplaceCarte = new ErrorReplaceCarte();
            errReplaceCarte.setCode("0x" + code);
            errReplaceCarte.setDescriptif(descriptif);
        }
        if (!msg.isEmpty())
            messageDefault += " : " + msg;
        IErrorManager iem = (IErrorManager) ServiceManager.getInstance().get(IErrorManager.class);
        ErrorParameter ep =
                        ErrorFactory.createError(ConnexionCarteException.class, iem, getContexte(err).getErrorID(err), "",
                                        errReplaceCarte);
        // The composed default text, the cause e1 and the constant's ordinal are handed to
        // replaceDefault before the exception is built from ep.
        ep.replaceDefault(messageDefault, e1, err.ordinal());

        throw new ConnexionCarteException(ep.getMessage(), ep.getCause(), ep.getCode());
    }

    public static <E extends Enum<E> & IEnumState> void genCarteException(E err, String msg, String valeur,
                    Throwable e1) throws ConnexionCarteException {
        // msg and valeur are always set as variables, but the field information and the " : "
        // suffix are added only when msg is not empty.
        ErrorReplaceTlsi repl = new ErrorReplaceTlsi("");

        String messageDefault = err.getState();
        repl.setParamValeur(valeur);
        repl.setMessage(msg);
        if (!msg.isEmpty()) {
            repl.setChampInfo(msg, valeur);

            messageDefault += " : " + msg;
        }
        IErrorManager iem = (IErrorManager) ServiceManager.getInstance().get(IErrorManager.class);
        ErrorParameter ep =
                        ErrorFactory.createError(ServiceApCVException.class, iem, getContexte(err)
                                        .getErrorID(err), "", repl);
        ep.replaceDefault(messageDefault, e1, err.ordinal());

        // Message, cause and code all come from ep after replacement, so any definition found by
        // the error manager takes precedence over how messageDefault was composed.
        throw new ConnexionCarteException(ep.getMessage(), ep.getCause(), ep.getCode());
    }

    public static <E extends Enum<E> & IEnumState> ConnexionCarteException createCarteException(E err, String msg,
                    String valeur, Throwable e1) throws ConnexionCarteException {
        ErrorReplaceTlsi repl = new ErrorReplaceTlsi("");

        String messageDefault = err.getState();
        repl.setParamValeur(valeur);
        repl.setMessage(msg);
        if (!msg.isEmpty()) {
            repl.setChampInfo(msg, valeur);

            messageDefault += " : " + msg;
        }
        IErrorManager iem = (IErrorManager) ServiceManager.getInstance().get(IErrorManager.class);
        ErrorParameter ep =
                        ErrorFactory.createError(ServiceApCVException.class, iem, getContexte(err)
                                        .getErrorID(err), "", repl);
        ep.replaceDefault(messageDefault, e1, err.ordinal());
        // Builds the same exception as genCarteException but returns it, so the caller decides
        // whether to throw it.
        return new ConnexionCarteException(ep.getMessage(), ep.getCause(), ep.getCode());
    }

    public static <E extends Enum<E> & IEnumState> ServiceApCVException createApCVException(E err,
                    ConnexionCarteException e) {
        // The connection exception's low code and message become the code and descriptif
        // variables, so the ApCV error text can show the underlying card error.
        ErrorReplaceCarte errReplaceCarte = new ErrorReplaceCarte();
        errReplaceCarte.setCode(e.getLowCode());
        errReplaceCarte.setDescriptif(e.getMessage());
        return ApCVErrorUtil.createApCVException(err, e.getMessage(), "", e, errReplaceCarte);
    }

    public static <E extends Enum<E> & IEnumState> void genApCVException(E err, ConnexionCarteException e)
                    throws ServiceApCVException {
        ErrorReplaceCarte errReplaceCarte = new ErrorReplaceCarte();
        errReplaceCarte.setCode(e.getLowCode());
        errReplaceCarte.setDescriptif(e.getMessage());
        ApCVErrorUtil.genApCVException(err, e.getMessage(), "", e, errReplaceCarte);
    }

    public static <E extends Enum<E> & IEnumState> E getErrConnection(Class<E> _errClazz, ConnexionCarteException e) {
        EnumErrorContexte<E> errorCtx = ErrorFactory.getErrorContexte(_errClazz);

        E transError = null;

        IErrorManager iem = (IErrorManager) ServiceManager.getInstance().get(IErrorManager.class);
        try {
            // searchCode maps the low code to a constant of _errClazz; if it throws, the stack
            // trace is printed and null is returned.
            transError = errorCtx.searchCode(e.getLowCode(), iem);

        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return transError;
    }
}
