/*
 * Handles an invoice command in stages. It reads the reader, PIN, invoice type, securing mode,
 * flow type and ApCV controls from the command arguments. If a requested FSESEC or DRESEC group is
 * missing, it formats the invoices through the native SSV call. In V2 mode it then chains
 * encryption, Vitale or ApCV signing (hash, web service, signature insertion) and CPS signing.
 * Each stage sends a sub-command to another Compute object, and that stage's output replaces the
 * FSESEC/DRESEC groups of the shared invoice list. The instance fields set at the start of
 * internalTraitement drive every later helper, and the finally block always sends a RETFSE status
 * line first, followed by the invoices, ignored errors and ApCV replies.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.SSVCaller;
import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVDataAccess;
import melmevan.SSVFunction.SSVDataAccessV2;
import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroup;
import melmevan.SSVFunction.SSVDataGroupWriter;
import melmevan.SSVFunction.SSVGroupe;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.apcv.core.ws.client.ValidationCmdApCV;
import melmevan.communication.LogString;
import melmevan.communication.protocole.FieldSegment;
import melmevan.core.Console;
import melmevan.error.IReplaceErrorVariable;
import melmevan.exception.AbandonException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.filemanager.log.cmd.DumpCmd;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.lecteur.serveur.traitement.apcv.ComputeSignerApCV;
import melmevan.lecteur.serveur.traitement.apcv.ExtractCmdApCV;
import melmevan.lecteur.serveur.traitement.chiffrer.ComputeAjouterSignatureAssureFacture;
import melmevan.lecteur.serveur.traitement.chiffrer.ComputeChiffrerFacture;
import melmevan.lecteur.serveur.traitement.chiffrer.ComputeHashFactureAssure;
import melmevan.lecteur.serveur.traitement.chiffrer.ComputeSignerFactureCPS;
import melmevan.lecteur.serveur.traitement.chiffrer.ComputeSignerFactureVitale;
import melmevan.service.IRessourceLecteur;
import melmevan.time.TimeManager;
import melmevan.tlsi.constante.apcv.ApCVErrorUtil;
import melmevan.tlsi.constante.apcv.IApCVErrorConstante;
import melmevan.ui.dialog.SplashWait;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;
import melmevan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ComputeFSE extends Compute
{
  /**
   * Securing mode that skips encryption after formatting and disables CPS signing in signerCPS.
   */
  private static final String MODE_NON_SECURISE = "0";
  /**
   * Securing mode that selects signing by the Vitale card after encryption.
   */
  private static final String _MODE_SECU_CV = "3";
  /**
   * Securing mode that selects the ApCV path, where the input is split by ExtractCmdApCV and
   * signatures come from a web service.
   */
  private static final String _MODE_SECU_APCV = "30";

  private static final int GROUPE_DRESEC = SSVGroupe.DRESEC.numero;
  private static final int GROUPE_FSESEC = SSVGroupe.FSESEC.numero;

  private static final int GROUPE_OCCURFACT = SSVGroupe.OCCURFACT.numero;

  private static final int GROUPE_SIGNFSEAPCV = SSVGroupe.SIGNFSEAPCV.numero;
  private static final int GROUPE_SIGNDREAPCV = SSVGroupe.SIGNDREAPCV.numero;

  private static final int FSE_8 = 8;

  public static final FieldSegment NUMDOSSIER = new FieldSegment("NumDossier", false);
  public static final FieldSegment TYPE_FLUX = new FieldSegment("TypeFlux", false);

  @Override
  public FieldSegment[] getFieldSegments()
  {
    return new FieldSegment[] {
        FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.CODEPIN, FieldSegment.SITPS2, FieldSegment.TYPEFACT, FieldSegment.MODESECU,
        TYPE_FLUX, NUMDOSSIER, FieldSegment.CONTROLE_FSV};
  }

  public boolean formater()
  {
    // True when the signing part of the mode is empty, "C", "V" or "S". Only upper-case letters
    // count here, unlike the signer checks below.
    return StringUtils.equalsInArray(byteSigner, new String[] {"", "C", "V", "S"});
  }

  public boolean signerVitale()
  {
    // An empty part or "S" also selects Vitale signing, so "S" means both card signatures. For
    // example, mode "30^v" signs with Vitale but not with the CPS.
    return StringUtils.equalsInArray(byteSigner, new String[] {"", "V", "v", "S"});
  }

  public boolean signerCPS()
  {
    // Needs both a matching letter and a secured mode. For example, "0^S" gives false because mode
    // "0" is non-secured, while "3^S" gives true.
    if(StringUtils.equalsInArray(byteSigner, new String[] {"", "S", "s"}) && !MODE_NON_SECURISE.equals(modeSecurisation))
    {
      return true;
    }
    return false;
  }

  protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan
  {

    // Element 0 of the received list is the command line, so only the data segments after it are
    // converted and formatted.
    List<ByteArray> l = lstReceve.subList(1, lstReceve.size());

    SplashWait splashWait = null;
    ExceptionMelmevan errFacture = null;
    DumpCmd dumpCmd = null;
    boolean formater = false;
    
    ArrayList<ByteArray> lstFSE = new ArrayList<ByteArray>();
    ArrayList<ByteArray> lstReponseApCV = new ArrayList<ByteArray>();
    ArrayList<ByteArray> lstIgnoreFSE = new ArrayList<ByteArray>();

    try
    {
      ListGroupData lgdIn = new SSVUtil().conversion(l);
      printGroupDataIn(lgdIn);
      // subList(0, size) is a view of the whole list, so this looks for an FSESEC group already
      // present in the input.
      GroupData gdFSE = GroupDataUtil.get(lgdIn.subList(0, lgdIn.size()), "FSESEC");
      GroupData gdDRE = GroupDataUtil.get(lgdIn.subList(0, lgdIn.size()), "DRESEC");
      // Created early so the finally block can dump the complete response, whatever path is taken.
      dumpCmd = createLogDumpCmd(ServerCore.logFacturation,l);

      // The ini setting picks the formatting API. It also decides whether encryption and the
      // signing stages run at all, because without V2 the method stops after formatting.
      boolean useV2 = GalssManager.getInstance().getModSSVIni().useV2();

      ExtractCmdApCV extract = null;
      ParamLecteur p = null;
      try
      {
        String op = "";
        { // read lecteur
          int lecteur = getLecteur(1);
          String codePS = getCodePS(2);
          p = new ParamLecteur(lecteur, codePS);
          // A reader number of zero or less forces selection through the UI. Cancelling raises
          // AbandonException, and the splash opened here is closed in finally.
          if(p.getLecteur() <= 0)
          { // forcé la selection du lecteur
            p = lecteurUI(p, op, false);
            if(p.getLecteur() <= 0)
            {
              throw new AbandonException(op, 0);
            }
            splashWait = new SplashWait();
            splashWait.setMessage(op + "en cours");
            splashWait.open();
          }
        }
        // read num logique
        numlogique = getArgument(3);

        // read facture à créer
        factureAcreer = getArgument(4);
        // read mode securisation
        String[] modeFSE = getArgument(5).split("[\\^]");
        modeSecurisation = modeFSE.length > 0 ? modeFSE[0] : "";
        byteSigner = modeFSE.length > 1 ? modeFSE[1] : "";
        // read typeFlux
        typeFlux = getArgument(6);
        // read controlesApCV
        controlesApCV = getArgument(7);

        // Status stays "N" unless a later stage succeeds. The finally block sends whatever value
        // it holds when the method leaves.
        retourFSE = "N";
        List<ByteArray> lfse = l;

        // In ApCV mode only the segments that ExtractCmdApCV keeps for formatting go to the native
        // call. Contexts, Vitale and signer segments are held in extract for later stages.
        if(fseApCV())
        {
          extract = new ExtractCmdApCV();
          extract.extractCmd(l);
          lfse = extract.getLstFormater();
        }
        // factureAcreer "1" needs FSESEC, "2" needs DRESEC and "3" needs both. For example, "3"
        // with only FSESEC present sets formater and regenerates both groups. Any other value
        // leaves formater false.
        formater = "1".equals(factureAcreer) && gdFSE == null;
        formater |= "2".equals(factureAcreer) && gdDRE == null;
        formater |= "3".equals(factureAcreer) && (gdFSE == null || gdDRE == null);

        if(formater)
        {
          Core.iMessage.showBallonTooptils("FormaterFacture :" + op);
          // Input memory must be filled before the native caller is built, because
          // formaterFactures and formaterFacturesV2 both hand memE and memS to
          // SSVCallerNativeImpl.
          initMemEntree(lfse);
          initMemSortie();
          // The return code is only printed in debug. Results and errors surface through memS or
          // an exception.
          int retSSVCode = useV2 ? formaterFacturesV2(p) : formaterFactures(p);
          if(Console.DEBUG)
            Console.printSSV(Integer.toString(retSSVCode));
        }
        else
        {
          if(("1".equals(factureAcreer) || "3".equals(factureAcreer)) && gdFSE == null)
          {
            throw new ParameterException("Signer Facture : Groupe FSE absent", 1);
          }
          else if(("2".equals(factureAcreer) || "3".equals(factureAcreer)) && gdDRE == null)
          {
            throw new ParameterException("Signer Facture : Groupe DRE absent", 2);
          }
          
          // Without formatting, the invoices to sign are the ApCV signer segments, or the whole
          // input list if there are none.
          if(extract != null)
          {
            lstFSE.addAll(extract.getLstSigner());
          }
          if(lstFSE.isEmpty())
          {
            lstFSE.addAll(lfse);
          }
        }

      } // try
      catch(ExceptionMelmevan e)
      {
        e.printStackTrace();
        // The error is kept and not rethrown, so it can be answered as a remote log in the
        // response below.
        errFacture = e;
      }
      // memS exists only once formatting got as far as initMemSortie. The first error seen wins
      // over a later one from retourFacture. An error met before the formatting decision is
      // answered here too.
      if(formater || errFacture != null)
      {
        try
        {
          if(memS != null)
          {
            retourFacture(lstFSE);
          }
        }
        catch(ExceptionMelmevan e)
        {
          e.printStackTrace();
          if(errFacture == null)
          {
            errFacture = e;
          }
        }
        // On an error, the remote log goes into the invoice list and the status stays "N".
        if(errFacture != null)
        {
          // The log info is created twice, once for the local log file and once for the remote log
          // line sent back.
          ServerCore.logfile.add(errFacture.createLogInfo());
          ByteArray ba = errFacture.createLogInfo().writeRemoteLog();
          lstFSE.add(ba);
          SSVDataGroup.printFields(lstwriter);
          /* return commande */
          return 0;
        }
      }
      // Non-V2 processing ends here with status "N". The formatted output was already put into
      // lstFSE by retourFacture.
      if(!useV2)
      {
        return 0;
      }

      if(formater)
      {
        // A non-secured invoice is complete once formatted, so it is reported as "S" without
        // encryption.
        if(fseNonChiffree())
        {
          retourFSE = "S";
          return 0;
        }

        // Encryption replaces the FSESEC/DRESEC groups of lstFSE in place. Its own output is kept
        // to find errors and the new groups.
        ArrayList<ByteArray> lstChiffrer = chiffrerFactures(lstFSE);
        ByteArray errChiffrer = extractErr(lstChiffrer);

        // Errors accepted by checkIgnoreErr are moved to lstIgnoreFSE and the flow continues.
        // Other errors are appended to the invoices and stop with status "N".
        if(errChiffrer != null && ComputeChiffrerFacture.checkIgnoreErr(errChiffrer))
        {
          lstIgnoreFSE.add(errChiffrer);
          errChiffrer = null;
        }
        if(errChiffrer != null)
        {
          lstFSE.add(errChiffrer);
          SSVDataGroup.printFields(lstwriter);
          /* return commande */
          return 0;
        }
        

        // The groups are re-read from the encrypted output. The ApCV hash test below uses these
        // values when formatting took place.
        ListGroupData lgdch = new SSVUtil().conversion(lstChiffrer);
        gdFSE = GroupDataUtil.get(lgdch.subList(0, lgdch.size()), "FSESEC");
        gdDRE = GroupDataUtil.get(lgdch.subList(0, lgdch.size()), "DRESEC");

        if(gdFSE != null || gdDRE != null)
        {
          retourFSE = "Y";
        }
      }

      if(_MODE_SECU_CV.equals(modeSecurisation) && signerVitale())
      {
        // "V" is set before the call, so a failure or exception in Vitale signing is reported as
        // status "V" rather than "Y".
        retourFSE = "V";
        ArrayList<ByteArray> lstSignerVitale = signerFacturesVitale(p, lstFSE);
        ByteArray errSignerVitale = extractErr(lstSignerVitale);

        if(errSignerVitale != null)
        {
          lstFSE.add(errSignerVitale);
          SSVDataGroup.printFields(lstwriter);
          /* return commande */
          return 0;
        }
        retourFSE = "Y";
      }
      else if(fseApCV() && signerVitale())
      {
        retourFSE = "V";
        // With no ApCV context there is nothing to sign. The method stops with status "V" and no
        // error line.
        if(extract.getLstCtxAPCV().isEmpty())
        {
          return 0;
        }
        if(extract.getLstVitale().isEmpty())
        {
          // A missing Vitale segment becomes a beneficiary-inconsistency error, sent in the ApCV
          // reply list.
          lstReponseApCV.add(ApCVErrorUtil
              .createApCVException(IApCVErrorConstante._APCV_FACTURE_ERROR.APCV_BENE_INCOHERENT, "", "", null, new IReplaceErrorVariable[0]).createLogInfo()
              .writeRemoteLog());
          return 0;
        }
        GroupData gdSignFSE = GroupDataUtil.get(lgdIn.subList(0, lgdIn.size()), "SIGNFSEAPCV");
        GroupData gdSignDRE = GroupDataUtil.get(lgdIn.subList(0, lgdIn.size()), "SIGNDREAPCV");

        // Signatures already supplied in the input skip hashing and the web service.
        // ajouterSignatureFactureAssure then falls back to the signer segments from extract.
        if(gdSignFSE == null && gdSignDRE == null)
        {
          // The hash is computed only when value 3 of an FSESEC or DRESEC group is empty.
          boolean calchash = (gdFSE != null && gdFSE.getValue(3).isEmpty()) || (gdDRE != null && gdDRE.getValue(3).isEmpty());
          
          if(calchash)
          {
            ArrayList<ByteArray> lstHashFactureAssure = calculerHashFactureAssure(p, extract, lstFSE);
            ByteArray errHashFactureAssure = extractErr(lstHashFactureAssure);

            if(errHashFactureAssure != null)
            {
              lstFSE.add(errHashFactureAssure);
              SSVDataGroup.printFields(lstwriter);
              /* return commande */
              return 0;
            }
          }

          // The service reply is kept whole and sent even on error. The error is not added to
          // lstFSE because it already travels in lstReponseApCV.
          lstReponseApCV.addAll(webServiceSignApCV(p, extract, lstFSE));
          ByteArray errReponseApCV = extractErr(lstReponseApCV);

          if(errReponseApCV != null)
          {
            SSVDataGroup.printFields(lstwriter);
            /* return commande */
            return 0;
          }
        }
        ArrayList<ByteArray> lstAjouterSignatureFactureAssure = ajouterSignatureFactureAssure(p, extract, lstReponseApCV, lstFSE);
        ByteArray errSignatureFactureAssure = extractErr(lstAjouterSignatureFactureAssure);

        if(errSignatureFactureAssure != null)
        {
          lstFSE.add(errSignatureFactureAssure);
          SSVDataGroup.printFields(lstwriter);
          /* return commande */
          return 0;
        }
        retourFSE = "Y";
      }
      // The CPS step runs after Vitale or ApCV signing, or directly after encryption when neither
      // applies.
      if(!signerCPS())
      {
        return 0;
      }

      ArrayList<ByteArray> lstSignerCPS = signerFacturesCPS(p, numlogique, lstFSE);
      ByteArray errSignerCPS = extractErr(lstSignerCPS);

      if(errSignerCPS == null)
      {
        // Only a successful CPS signature gives "S". On failure the error is appended and the
        // status keeps its previous value, for example "Y" after encryption.
        retourFSE = "S";
        return 0;
      }

      lstFSE.add(errSignerCPS);
      SSVDataGroup.printFields(lstwriter);
    }
    finally
    {

      // The response order is fixed: status line, then invoices (possibly ending with an error),
      // ignored encryption errors, then ApCV replies.
      lstSend.add(buildRetFSE());
      lstSend.addAll(lstFSE);
      lstSend.addAll(lstIgnoreFSE);
      lstSend.addAll(lstReponseApCV);
      if(Core.iMessage != null)
      {
        Core.iMessage.showBallonTooptils("");
      }
      if(splashWait != null)
      {
        splashWait.close();
      }
      
      if(dumpCmd != null)
      {
        // The dump is written after lstSend is complete, so it records exactly what is returned.
        dumpCmd.writeDump(lstSend);
      }
    }

    // Every path returns 0. The outcome is carried by the RETFSE line and the remote log entries.
    return 0;
  }

  public boolean fseApCV()
  {
    return _MODE_SECU_APCV.equals(modeSecurisation);
  }

  public boolean fseNonChiffree()
  {
    return MODE_NON_SECURISE.equals(modeSecurisation);
  }

  private ByteArray extractErr(ArrayList<ByteArray> lstChiffrer)
  {
    // Returns the last remote-log entry in the list, or null when there is none.
    ByteArray errChiffrer = null;
    for(ByteArray bt : lstChiffrer)
    {
      if(LogInfo.isRemoteLog(bt))
      {
        errChiffrer = bt;
      }
    }
    return errChiffrer;
  }

  /**
   * Builds a CHIFFRFACT sub-command from the invoice groups of lstSend. The header split on '|'
   * serves as the argument array, and the result then replaces those groups in lstSend.
   */
  private ArrayList<ByteArray> chiffrerFactures(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan
  {
    ArrayList<ByteArray> lstChiffrer = new ArrayList<ByteArray>();
    ComputeChiffrerFacture computeChiffrFact = new ComputeChiffrerFacture();
    ArrayList<ByteArray> lstFSEAchiffrer = new ArrayList<ByteArray>();
    LogString ls = new LogString("CHIFFRFACT");
    lstFSEAchiffrer.add(ls.getCommandByteArray());
    subListFacture(lstSend, lstFSEAchiffrer);
    computeChiffrFact.setReceveList(lstFSEAchiffrer);
    computeChiffrFact.traitement(lstFSEAchiffrer.get(0).split((byte) 124), lstChiffrer);
    new SSVUtil().replaceGroups(lstSend, lstChiffrer, new int[] {
        GROUPE_FSESEC, GROUPE_DRESEC});
    return lstChiffrer;
  }

  /**
   * The sub-command carries the reader, the PIN through maskAppend and the logical number,
   * followed by the invoice groups. Signed groups are written back into lstSend.
   */
  private ArrayList<ByteArray> signerFacturesCPS(ParamLecteur p, String nologique, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan
  {
    ArrayList<ByteArray> lstSigner = new ArrayList<ByteArray>();
    ComputeSignerFactureCPS computeSignerFactCPS = new ComputeSignerFactureCPS();
    { /* signerCPS */
      ArrayList<ByteArray> lstFSEASigner = new ArrayList<ByteArray>();
      LogString ls = new LogString("SIGNFACTCPS");
      ls.append(p.getLecteur());
      ls.maskAppend(p.getCodepin());
      ls.append(nologique);
      lstFSEASigner.add(ls.getCommandByteArray());
      subListFacture(lstSend, lstFSEASigner);
      computeSignerFactCPS.setReceveList(lstFSEASigner);
      computeSignerFactCPS.traitement(lstFSEASigner.get(0).split((byte) 124), lstSigner);
      new SSVUtil().replaceGroups(lstSend, lstSigner, new int[] {
          GROUPE_FSESEC, GROUPE_DRESEC});
    }
    return lstSigner;
  }

  /**
   * Same pattern as the CPS signer, but the command carries only the reader number.
   */
  private ArrayList<ByteArray> signerFacturesVitale(ParamLecteur p, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan
  {
    ArrayList<ByteArray> lstSigner = new ArrayList<ByteArray>();
    ComputeSignerFactureVitale computeSignerFactVitale = new ComputeSignerFactureVitale();
    {
      /* signerVitale */
      LogString ls = new LogString("SIGNFACTVITALE");
      ls.append(p.getLecteur());
      ArrayList<ByteArray> lstFSEASigner = new ArrayList<ByteArray>();
      lstFSEASigner.add(ls.getCommandByteArray());
      subListFacture(lstSend, lstFSEASigner);
      computeSignerFactVitale.setReceveList(lstFSEASigner);
      computeSignerFactVitale.traitement(lstFSEASigner.get(0).split((byte) 124), lstSigner);
      new SSVUtil().replaceGroups(lstSend, lstSigner, new int[] {
          GROUPE_FSESEC, GROUPE_DRESEC});
    }
    return lstSigner;
  }

  private ArrayList<ByteArray> calculerHashFactureAssure(ParamLecteur p, ExtractCmdApCV extractCmd, ArrayList<ByteArray> lstSend)
      throws ExceptionMelmevan
  {
    ArrayList<ByteArray> lstSigner = new ArrayList<ByteArray>();
    ComputeHashFactureAssure computeHashFactureAssure = new ComputeHashFactureAssure();

    // The APCV_PRO profile gives value 0 as the card serial number and value 1 as the card type.
    // Both become "" when the profile is absent.
    ListGroupData lgd = extractCmd.getLstCtxAPCV();
    GroupData gdProfil = GroupDataUtil.get(lgd.subList(0, lgd.size()), "APCV_PRO");

    String typeCarte = gdProfil == null ? "" : gdProfil.getValue(1);
    String numSerieCarte = gdProfil == null ? "" : gdProfil.getValue(0);

    try
    {
      // A failed card check is returned as a remote-log entry instead of thrown, so the caller's
      // extractErr handles it like any stage error.
      ValidationCmdApCV.checkCarteVitale(numSerieCarte, typeCarte);
    }
    catch(ExceptionMelmevan e)
    {
      lstSigner.add(e.createLogInfo().writeRemoteLog());
      return lstSigner;
    }

    { /* HASHFACT */
      {
        LogString ls = new LogString("HASHFACT");
        ls.append(gdProfil.getValue(0));
        ArrayList<ByteArray> lstFSEASigner = new ArrayList<ByteArray>();
        lstFSEASigner.add(ls.getCommandByteArray());
        subListFacture(lstSend, lstFSEASigner);
        computeHashFactureAssure.setReceveList(lstFSEASigner);
        computeHashFactureAssure.traitement(lstFSEASigner.get(0).split((byte) 124), lstSigner);
        // The hashed groups replace the invoice groups in lstSend, which is then used for the web
        // service call.
        new SSVUtil().replaceGroups(lstSend, lstSigner, new int[] {
            GROUPE_FSESEC, GROUPE_DRESEC});
      }
    }
    return lstSigner;
  }

  /**
   * Builds the SIGNAPCV request with reader, masked PIN, flow type and ApCV controls. Unlike the
   * other stages, the reply is only returned and lstSend is left unchanged.
   */
  private ArrayList<ByteArray> webServiceSignApCV(ParamLecteur p, ExtractCmdApCV extract, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan
  {
    ArrayList<ByteArray> lstSigner = new ArrayList<ByteArray>();
    ComputeSignerApCV computeSignAPCV = new ComputeSignerApCV();

    { /* SIGNAPCV */
      LogString ls = new LogString("SIGNAPCV");
      ls.append(p.getLecteur());
      ls.maskAppend(p.getCodepin());
      ls.append(typeFlux);
      ls.append(controlesApCV);

      /* listes des hash */
      ArrayList<ByteArray> lstHashASigner = new ArrayList<ByteArray>();
      lstHashASigner.add(ls.getCommandByteArray());

      { /* ajout des cartes de sécurité PS */
        // The segment order is PS cards, PS assertion when present, ApCV contexts, Vitale
        // segments, formatting segments, then the invoice groups.
        for(GroupData gd : extract.getLstCartePS())
        {
          ByteArray segment = gd.convertToByteArray();
          lstHashASigner.add(segment);
        }

        /* ajout de l'assertion PS */
        ByteArray assertionPS = extract.getAssertionPS();
        if(assertionPS != null)
        {
          lstHashASigner.add(assertionPS);
        }

        /* ajout du/des segments de contexte ApCV */
        for(GroupData gd : extract.getLstCtxAPCV())
        {
          ByteArray segment = gd.convertToByteArray();
          lstHashASigner.add(segment);
        }

        /* ajout du/des segments vitales et des segments a formater */
        lstHashASigner.addAll(extract.getLstVitale());
        lstHashASigner.addAll(extract.getLstFormater());
        { /* ajout des segments FSE */
          ListGroupData lgd = new SSVUtil().conversion(lstSend);
          GroupData gdFSE = GroupDataUtil.get(lgd.subList(0, lgd.size()), "FSESEC");
          GroupData gdDRE = GroupDataUtil.get(lgd.subList(0, lgd.size()), "DRESEC");
          if(gdFSE != null)
          {
            // clean empreinte fse et reforme le segment
            GroupData gdHashFSE = gdFSE.clone();
            gdHashFSE.set(1, "");
            ByteArray segment = gdHashFSE.convertToByteArray();
            lstHashASigner.add(segment);
          }
          if(gdDRE != null)
          {
            // clean empreinte dre et reforme le segment
            GroupData gdHashDRE = gdDRE.clone();
            gdHashDRE.set(1, "");
            ByteArray segment = gdHashDRE.convertToByteArray();
            lstHashASigner.add(segment);
          }
        }
      }
      computeSignAPCV.setReceveList(lstHashASigner);
      computeSignAPCV.traitement(lstHashASigner.get(0).split((byte) 124), lstSigner);
    }
    return lstSigner;
  }

  private ArrayList<ByteArray> ajouterSignatureFactureAssure(ParamLecteur p, ExtractCmdApCV extractCmd, ArrayList<ByteArray> repService,
      ArrayList<ByteArray> lstSend) throws ExceptionMelmevan
  {
    ComputeAjouterSignatureAssureFacture computeAjouterSignatureAssureFacture = new ComputeAjouterSignatureAssureFacture();

    { /* SIGNASSSU */

      // verification des elements
      boolean signFSE = false;
      boolean signDRE = false;
      ArrayList<ByteArray> lstIn = new ArrayList<ByteArray>();

      // A reply carrying SIGNFSEAPCV or SIGNDREAPCV lines supplies the signatures. Otherwise the
      // signer segments extracted from the input are used.
      for(ByteArray bt : repService)
      {
        if(bt.startWith(new ByteArray("SIGNFSEAPCV")))
        {
          signFSE = true;
        }
        else if(bt.startWith(new ByteArray("SIGNDREAPCV")))
        {
          signDRE = true;
        }
      }
      if(!(signFSE || signDRE))
      {
        lstIn.addAll(extractCmd.getLstSigner());
      }
      else
      {
        lstIn.addAll(repService);
      }

      ArrayList<ByteArray> lstFSE = new ArrayList<ByteArray>();
      ArrayList<ByteArray> lstDRE = new ArrayList<ByteArray>();
      // Invoice groups are split by kind, so each invoice list is followed by its own signature
      // lines.
      for(ByteArray bt : lstSend)
      {
        if(bt.startWith(new ByteArray("FSESEC")))
        {
          lstFSE.add(bt);
        }
        else if(bt.startWith(new ByteArray("DRESEC")))
        {
          lstDRE.add(bt);
        }
      }

      // A signature or OCCURFACT line is attached only when the matching invoice exists. OCCURFACT
      // lines go to both lists when FSESEC and DRESEC are both present.
      for(ByteArray bt : lstIn)
      {
        if(lstFSE.size() > 0)
        {
          if(bt.startWith(new ByteArray("SIGNFSEAPCV")))
          {
            lstFSE.add(bt);
          }
          else if(bt.startWith(new ByteArray("OCCURFACT")) && lstFSE.size() > 0)
          {
            lstFSE.add(bt);
          }
        }
        if(lstDRE.size() > 0)
        {
          if(bt.startWith(new ByteArray("SIGNDREAPCV")))
          {
            lstDRE.add(bt);
          }
          else if(bt.startWith(new ByteArray("OCCURFACT")) && lstDRE.size() > 0)
          {
            lstDRE.add(bt);
          }
        }
      }

      LogString ls = new LogString("SIGNASSSU");
      ArrayList<ByteArray> lstAjouterSignatureAssureIn = new ArrayList<ByteArray>();
      lstAjouterSignatureAssureIn.add(ls.getCommandByteArray());
      lstAjouterSignatureAssureIn.addAll(lstFSE);
      lstAjouterSignatureAssureIn.addAll(lstDRE);
      ArrayList<ByteArray> lstSigner = new ArrayList<ByteArray>();
      computeAjouterSignatureAssureFacture.setReceveList(lstAjouterSignatureAssureIn);
      computeAjouterSignatureAssureFacture.traitement(lstAjouterSignatureAssureIn.get(0).split((byte) 124), lstSigner);
      // The signed groups replace FSESEC/DRESEC in lstSend, as in the other stages.
      new SSVUtil().replaceGroups(lstSend, lstSigner, new int[] {
          GROUPE_FSESEC, GROUPE_DRESEC});
      return lstSigner;
    }
  }
  
  private void subListFacture(ArrayList<ByteArray> lstSendFSE, ArrayList<ByteArray> lstSend)
  {
    // Appends the FSESEC and DRESEC groups of the first list to the second. The first list is not
    // modified.
    lstSend.addAll(new SSVUtil().extractGroups(lstSendFSE, new int[] {
        GROUPE_FSESEC, GROUPE_DRESEC}));
  }

  private void retourFacture(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan
  {

    // Zone 0 of the output memory holds the native result. When it is null nothing is added, and
    // the caller sees no invoice lines.
    byte[] rawData = memS.getZone(0);
    if(rawData != null)
    { /* result */
      if(Console.DEBUG) Console.printCommunication("raw:"+new ByteArray(rawData).convertToString()); 
      boolean convertBin = true;
      blog = true;
      buildLst(lstSend, rawData, convertBin);
      // Argument 8 equal to "1" adds an SSVVER line describing the SSV version after the result
      // lines.
      String checkSSV = getArgument(8);

      if("1".equals(checkSSV))
      {
        LogString ls = new LogString("SSVVER");
        GalssManager.getInstance().getModSSVIni().buildVersionSSV(ls);
        lstSend.add(ls.getLogginByteArray());
      }
    }
  }

  /**
   * Input block and memory zones built by initMemEntree and initMemSortie. The native caller reads
   * memE and fills memS.
   */
  SSVDataBlockSeq blockSeqIn;
  SSVMemoryZoneNativeImplE memE;

  SSVMemoryZoneNativeImplS memS;

  /**
   * Field writers produced when the input was serialized. They are printed whenever an error
   * response is returned.
   */
  List<SSVDataGroupWriter> lstwriter;

  private byte[] initMemEntree(List<ByteArray> l) throws ExceptionMelmevan
  {
    blockSeqIn = new SSVDataBlockSeq();
    lstwriter = SSVDataGroupWriter.writeGroupSeq(blockSeqIn, l);
    // The serialized bytes size the input zone exactly, and a single zone is prepared for them.
    byte[] rawSSVData = blockSeqIn.writeData();
    int capE = rawSSVData.length;
    int nbZoneE = 1;
    memE = new SSVMemoryZoneNativeImplE(capE);
    memE.prepare(nbZoneE);
    memE.attachZone(rawSSVData);
    return rawSSVData;
  }

  private void initMemSortie()
  {
    memS = new SSVMemoryZoneNativeImplS();
  }

  private int formaterFacturesV2(ParamLecteur p) throws ExceptionMelmevan
  {
    int retSSVCode;

    // V2 resets the resource names to empty and passes the invoice type, mode and flow type,
    // without the PIN.
    nomRessourceLecteur = "";
    nomRessourcePS = "";
    String nomRessourceVitale = "";
    getRessourceManager();
    SSVCaller jnicaller = new SSVCallerNativeImpl(memE, memS);
    boolean bDumpConfig = true;
    SSVDataAccessV2 formaterCmd = new SSVDataAccessV2(nomRessourcePS, nomRessourceLecteur, nomRessourceVitale, jnicaller, bDumpConfig);
    retSSVCode = formaterCmd.formaterFactureV2(factureAcreer, modeSecurisation, typeFlux);
    return retSSVCode;
  }

  private int formaterFactures(ParamLecteur p) throws ExceptionMelmevan
  {
    int retSSVCode;

    IRessourceLecteur ressourceManager = getRessourceManager();
    // V1 resolves the software and CPS resources of the chosen reader into names, then passes the
    // PIN, invoice type and mode to the native formatting call.
    int ressourceLog_SV = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
    int ressourceCPS = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
    nomRessourceLecteur = ressourceManager.getNomRessource(ressourceLog_SV, IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
    nomRessourcePS = ressourceManager.getNomRessource(ressourceCPS, IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);

    String codePS = p.getCodepin();

    SSVCaller jnicaller = new SSVCallerNativeImpl(memE, memS);
    boolean bDumpConfig = true;
    SSVDataAccess formaterCmd = new SSVDataAccess(nomRessourcePS, nomRessourceLecteur, jnicaller, bDumpConfig);
    retSSVCode = formaterCmd.formaterFacture(codePS, factureAcreer, modeSecurisation);
    return retSSVCode;
  }

  /* numaccr */
  private ByteArray addAccreditation(ByteArray segment, String numaccr)
  {
    byte[] rawCopy = new ByteArray(segment.getBytes()).decodeBase64().getBytes();
    byte[] baccr = StringUtils.convertIsoLatin(numaccr);
    int p = 256;
    byte test = 0x35;
    while(p < rawCopy.length)
    {
      if(rawCopy[p] == test)
      {
        System.arraycopy(baccr, 0, rawCopy, p + 42 - 1, Math.min(baccr.length, 15));
        break;
      }
      p = p + 128;
    }
    return new ByteArray(rawCopy);
  }

  @Deprecated()
  private void formaterAccreditation(ArrayList<ByteArray> lstSend)
  {

    if(!StringUtils.parseBoolean(System.getProperty("testMuteay", "false")))
      return;

    String timestamp = TimeManager.FORMAT_DATE_HMS.currentTimeStamp();
    String numaccr = "MUTEASY" + timestamp.substring(timestamp.length() - 8, timestamp.length());

    System.out.println("numAccreditation :" + numaccr);

    for(int n = 0; n < lstSend.size(); n++)
    {
      ByteArray bt = lstSend.get(n);
      if(bt.startWith(new ByteArray("FSESEC")) || bt.startWith(new ByteArray("DRESEC")))
      {
        ByteArray[] split = bt.split((byte) 124);
        if(split.length > 2)
        {
          ByteArray btFSEDre = addAccreditation(split[2], numaccr);
          System.out.println("b2 fse/dre modifiee : " + btFSEDre.convertToString());
          ByteArray segment = new ByteArray(split[0].getBytes());

          segment.append("|");
          segment.append(split[1]);
          segment.append("|");
          segment.append(btFSEDre.encodeBase64().getBytes());
          for(int p = 3; p < split.length; p++)
          {
            segment.append("|");
            segment.append(split[p].getBytes());
          }
          System.out.println(" segment fse/dre modifiee : " + bt.convertToString());
          lstSend.set(n, segment);
        }
      }
    }
  }

  public ByteArray buildRetFSE()
  {
    // Status line such as "RETFSE|S". The value is whatever retourFSE held when processing
    // stopped.
    return new ByteArray("RETFSE|" + retourFSE);
  }

  String nomRessourceLecteur = "";
  String nomRessourcePS = "";

  String factureAcreer = "";
  String modeSecurisation = "";

  String controlesApCV = "";

  byte[] rawfse = new byte[0];
  byte[] rawdre = new byte[0];
  String crlfse = "";
  String crldre = "";

  String compleFseDesynch = "";
  String compleDREDesynch = "";

  String numlogique = "";
  String typeFlux = "";

  /**
   * Signer letters from the mode argument. The field is null until internalTraitement sets it.
   */
  String byteSigner;

  /**
   * "N" means not completed or failed, "Y" encrypted or signed by card, "V" a card signature in
   * progress or failed, and "S" complete.
   */
  String retourFSE = "N";
}
