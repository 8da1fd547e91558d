/*
 * Starts the anomaly export either once or as a repeating service. run() first sets up Log4J
 * logging and registers it with ServiceManager. In service mode it schedules ExportTask on a
 * one-thread executor using the delays from the ini task section. Otherwise it calls runTask
 * directly. runTask resolves the mail folder, reloads the ini, configures the mail session and
 * runs ReportAnomalie. exitTask stops the schedule.
 */
package melmevan.anomalie;

import melmevan.anomalie.configuration.AnomalieIniManager;
import melmevan.anomalie.log.LogExportAnomalie;
import melmevan.core.Console;
import melmevan.core.launch.CallModule;
import melmevan.core.launch.LaunchModules;
import melmevan.core.launch.ModulesIni;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;
import melmevan.filemanager.log.LogManager;
import melmevan.log4j.adapter.Log4JManager;
import melmevan.monitor.configuration.SectionTask;
import melmevan.service.IFolderManager;
import melmevan.service.ILogManager;
import melmevan.service.IReport;
import melmevan.service.ServiceManager;
import melmevan.util.StringUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StartExportAnomalie {
	/**
	 * Static, so logging is set up once per JVM however many instances are created.
	 */
	private static ILogManager ilogm=null;
	public  boolean isService;

	ScheduledExecutorService execute=null;
	/**
	 * Handle of the periodic task; it stays null when no schedule was made, which exitTask uses to
	 * tell whether there is anything to stop.
	 */
	ScheduledFuture<?> sf=null;


	public StartExportAnomalie(boolean isService){
	    this.isService=isService;
	}
	//***service Support begin*****************
	public final class ExportTask implements Runnable {
	    /**
	     * Throwable is caught so that no exception reaches the executor; one escaping exception
	     * would suppress every later scheduled run.
	     */
	    public void run() {
	        Console.printTache("**+++>Export Task");
	        ILogFile lf=LogExportAnomalie.getLogExport(ExportTask.class);
	        try {
                runTask(true);
            } catch (Throwable e) {
 	           LogExportAnomalie.error(lf,ReportAnomalie.tagLog("exportAnomalie"),e);
            }
	    }

	}
	//***service Support end*******************
	private static void initLog(){
	    // Only the first call sets up logging; the Log4J manager ends up stored both here and in
	    // ServiceManager under ILogManager.
	    if(ilogm==null){
	        ilogm=LogManager.getInstance(true,false);
	        Log4JManager log4j=Log4JManager.getInstance();
	        log4j.registerConfig(ILogID.export);
	        ilogm=log4j;
	        ServiceManager.getInstance().put(ILogManager.class,ilogm);
	        LogExportAnomalie.getLogExport(StartExportAnomalie.class);
	    }
	}
	public void run() throws ExceptionMelmevan{
        initLog();
	   	if(isService){
		    ILogFile lf=LogExportAnomalie.getLogExport(StartExportAnomalie.class);
	        LogExportAnomalie.trace(lf,"Demarrage du service");
	   		//***service run begin*****************
	   		execute=Executors.newScheduledThreadPool(1);
	       	SectionTask t=AnomalieIniManager.getInstance().getAnomalieIni().getTask();
	   		long delaiSec=t.getDelaiSec();
	   		long  initialDelaiS=t.getInitialDelaiS();
	   		// A period of zero or less means nothing is scheduled, so the service stays idle and
	   		// exitTask has nothing to cancel.
	   		if(delaiSec>0){
	   		    sf=execute.scheduleAtFixedRate(new ExportTask(), initialDelaiS, delaiSec, TimeUnit.SECONDS);
	   		}
	      	//***service run end*******************
	   	}else{
	   		//***no service run begin*****************
	   		runTask(false);
	   		//***no service run end*******************
	   	}
    }
    /**
     * Always returns 0: every failure is printed and logged but never propagated, so a failed run
     * does not stop the schedule.
     */
    public static int runTask(boolean service){
        ILogFile lf=LogExportAnomalie.getLogExport(LogExportAnomalie.class);
        String inifolder=MyProperties.getModuleDir();
        String balDir=".";
        String sessionName="";
        try {
        	// Without a module directory, or if reading the "update" module fails, the mail folder
        	// stays ".".
        	if(!StringUtils.isEmpty(inifolder)){
		        LaunchModules lm=new LaunchModules(inifolder);
		        ModulesIni modIni=lm.getModulesIni();
		        CallModule cm = modIni.getModule("update");
		        balDir=cm.getDir();
        	}
        } catch (ExceptionMelmevan e1) {
            e1.printStackTrace();
            lf.add(e1.createLogInfo());
        }catch(Exception e1){
 		    e1.printStackTrace();
 		    LogExportAnomalie.error(lf,ReportAnomalie.tagLog("module export anomalie"),e1);
        }

        try {
    		IReport report=(IReport)ServiceManager.getInstance().get(IReport.class);
            AnomalieIniManager anomalieIniManager=AnomalieIniManager.getInstance();
    		// The ini is reread on every run, so edits to anomalie.ini take effect without a
    		// restart.
    		anomalieIniManager.reload();
            sessionName=anomalieIniManager.getSmtpConfigFile();
            report.setSessionMail(sessionName, balDir);
            IFolderManager folderManager=(IFolderManager)ServiceManager.getInstance().get(IFolderManager.class);
            String folderData=folderManager.getFolder("%FolderStockage%");
            ReportAnomalie reportAnomalie=new ReportAnomalie(report,folderData);
            reportAnomalie.run();

        } catch (ExceptionMelmevan e) {
            e.printStackTrace();
            lf.add(e.createLogInfo());
        }catch(Exception e){
		    e.printStackTrace();
		    LogExportAnomalie.error(lf,ReportAnomalie.tagLog("Exception"),e);
       }
        return 0;
    }
	public void exitTask() {
		if(sf!=null){
		    ILogFile lf=LogExportAnomalie.getLogExport(ExportTask.class);
			// cancel(false) lets an export already in progress finish, and clearing sf makes a
			// second call do nothing.
			sf.cancel(false);
			sf=null;
		    LogExportAnomalie.trace(lf,ReportAnomalie.tagLog("Arret du service"));
			execute.shutdown();
		}
	}
}
