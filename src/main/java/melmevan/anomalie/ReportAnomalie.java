/*
 * Builds and mails a report of the anomaly logs from the 90 days before today, then archives those
 * logs. run() copies each existing daily log into a CSV under today's export folder and zips the
 * CSVs. It writes a mail file that attaches the zip and sends it through the injected IReport.
 * Only after the send succeeds does it move the logs aside and delete the generated files.
 * AnomalieIniManager supplies every path and the recipient, so the calls must follow that order:
 * collect, zip, send, move, delete.
 */
package melmevan.anomalie;

import melmevan.anomalie.configuration.AnomalieIniManager;
import melmevan.anomalie.log.LogExportAnomalie;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.monitor.file.Zipper;
import melmevan.monitor.file.batch.ZipperUtil;
import melmevan.monitor.mail.AnomalieCtrl;
import melmevan.monitor.mail.AnomalieID;
import melmevan.service.IReport;
import melmevan.time.TimeManager;
import melmevan.util.ByteArray;
import melmevan.util.file.FileTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportAnomalie {
	private static ILogFile lf=LogExportAnomalie.getLogExport(ReportAnomalie.class);
	
    IReport report;
    /**
     * Base folder against which a relative send folder from the ini is resolved; an absolute send
     * folder ignores it.
     */
    String folderData;
    AnomalieIniManager manager;

    public ReportAnomalie(IReport report,String folderData){
    	this.report=report;
    	this.folderData=folderData;
    	manager=AnomalieIniManager.getInstance();
    }
	public void run()throws ExceptionMelmevan{

		List<String> lstLog;
		// One date is taken for the whole run, so the report folder, the CSV names and the mail id
		// all share the same report date even if the run crosses midnight.
		Date dJour=TimeManager.getInstance().getCurrentDate();
        String dateRapport=TimeManager.FORMAT_DATE.getTimeStamp(dJour);
        LogExportAnomalie.trace(lf,tagLog("Rapport du "+dateRapport));
        File folderReport=manager.getFolderExportDate(TimeManager.FORMAT_DATE.getTimeStamp(dJour));
        folderReport.mkdirs();

        lstLog=new ArrayList<String>();
        List<String> lstExportCSV=new ArrayList<String>();
        // lecture des logs
		for(int j=1;j<=90;j++){
		    String dateAnomalie=TimeManager.FORMAT_DATE.getTimeStamp(TimeManager.getInstance().addTimeDays(dJour, -j));

		    // lecture du log
    		File logAnomalie=manager.getLogAnomalieDate(dateAnomalie);

        	if(logAnomalie.exists()){
                // The log is recorded before the copy, so a log whose copy fails is still moved
                // after a successful send even though it is not in the archive.
                lstLog.add(logAnomalie.getPath());
                // creation du rapport CSV
                File fcsv=manager.getExportCSVFile(logAnomalie, dateRapport);
                try{
                    FileTool.copyFile(logAnomalie, fcsv);
                    lstExportCSV.add(fcsv.getName());
        		    LogExportAnomalie.trace(lf,tagLog("Ajout de "+fcsv.getPath()));
                }catch(IOException e){
                   e.printStackTrace();
                   LogExportAnomalie.error(lf,tagLog("Copie de "+logAnomalie.getPath()),e);
               }
        	}
		}
		// Nothing is zipped or sent when no copy succeeded.
		if(lstExportCSV.isEmpty()){
		    LogExportAnomalie.trace(lf,tagLog("Envoi annul\u00e9 (aucun log trouv\u00e9)"));
		    return;
		}

        // archivage
        String idArchive ="anomalie";
        Zipper zipper=new Zipper(folderReport,dJour,folderReport.getPath(),idArchive);
        // Only the bare CSV names are passed, relative to folderReport; a nonzero result stops the
        // run before sending, so the logs stay in place and are retried next time.
        int ret=ZipperUtil.compress(zipper, folderReport.getPath(),lstExportCSV,new ArrayList<String>());
        if(ret!=0){
		    LogExportAnomalie.trace(lf,tagLog("Erreur : Zipper returns "+ret));
		    return;
       }
       String exportFile=zipper.getFileName();
       // creation du message
       AnomalieID uid=new AnomalieID("MELMEVAN",dateRapport);
       String subject=AnomalieCtrl.createId(uid);
       String dest=manager.getDestinataire();
       // creation des pieces jointes
       List<String> lstAttachment=new ArrayList<String>();
       lstAttachment.add(exportFile);
       List<ByteArray> lstTampon=new ArrayList<ByteArray>();

       // envoi du mail
       String curdate=TimeManager.FORMAT_DATE.currentTimeStamp();
       String folderEnvoi=manager.getAnomalieIni().getFolderEnvoi();
       File ffolderEnvoi=new File(folderEnvoi);
       // A relative send folder such as "envoi" becomes folderData/envoi.
       ffolderEnvoi=ffolderEnvoi.isAbsolute()?ffolderEnvoi:new File(folderData,folderEnvoi);
       ffolderEnvoi.mkdirs();
       File fmail=new File(ffolderEnvoi,curdate+"_anomalie.mail");
       try{
           // If sending throws, nothing below runs: the logs are not moved and the generated CSVs
           // and zip remain.
           report.sendMail(fmail.getPath(),subject,dest,null,lstAttachment,lstTampon,null);
           LogExportAnomalie.trace(lf,tagLog("Envoi du rapport"));
           // deplacement des logs
           for(String log:lstLog){
               // Each log goes into an export folder beside it, so log/D/anomalie.log becomes
               // log/D/export/anomalie.log and is no longer found by the scan.
               File folderExport=manager.getFolderExport(log);
               folderExport.mkdirs();
               File flog=new File(log);
               // A failed rename is not logged; the file stays where it is and is picked up again
               // by the next run.
               if(flog.renameTo(new File(folderExport,flog.getName()))){
                   LogExportAnomalie.trace(lf,tagLog("Deplacement de "+flog.getPath()+" vers "+folderExport.getName()));
               }
           }
           // suppression des fichiers generes
           for(String f:lstAttachment){
               (new File(f)).delete();
           }
           for(String csv:lstExportCSV){
               (new File(folderReport,csv)).delete();
           }
       }catch(ExceptionMelmevan e){
           throw e;
       }
	}

	public static String tagLog(String message){
	    return "anomalie :"+message;
	}

}
