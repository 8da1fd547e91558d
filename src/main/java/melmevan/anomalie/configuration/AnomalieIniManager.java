/*
 * Loads anomalie.ini and builds the file paths used by the anomaly export. One lazily created
 * instance holds the parsed ini, which is read on first access and again on each reload(). The
 * path helpers need no ini: they all work under the relative folder log/<date>. The daily log, the
 * export folder and the CSV names are derived from it.
 */
package melmevan.anomalie.configuration;

import melmevan.anomalie.AnomalieIni;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.Directory;
import melmevan.filemanager.ini.IniFile;
import melmevan.monitor.log.ILogAnomalie;

import java.io.File;

public class AnomalieIniManager implements ILogAnomalie {
    private static final String ANOMALIE_INI = "anomalie.ini";
    private static AnomalieIniManager INSTANCE=null;
    private AnomalieIni anomalieini;
    private IniFile<AnomalieIni> ini;
    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static AnomalieIniManager getInstance() {
        if (INSTANCE == null){
            INSTANCE = new AnomalieIniManager();
        }
        return INSTANCE;
    }
    private AnomalieIniManager()  {
        }

    private void init()throws ExceptionMelmevan{
        Directory d=FileManager.getInstance().getProgramLocation();
        Accesseur file=FileManager.getInstance().createFileAccesseur(d, ANOMALIE_INI);
        // Falls back to anomalie.ini in the sibling folder melmevan.monitor.stat.
        if(!file.exist()){
        	d=new Directory(new File(d.getFile(".."),"melmevan.monitor.stat"));
        	file=FileManager.getInstance().createFileAccesseur(d, ANOMALIE_INI);
        }
        // The file is read right away; a missing or unreadable ini surfaces as ExceptionMelmevan
        // from init.
        ini = FileManager.getInstance().createIniFile(file, AnomalieIni.class);
        ini.readFile();
        anomalieini = ini.getData();
    }

    public final AnomalieIni getAnomalieIni()throws ExceptionMelmevan {
        // The ini is read only on first access; after that the cached data is returned until
        // reload() replaces it.
        if(anomalieini==null){
            init();
        }
        return anomalieini;
    }
    public String getDestinataire()throws ExceptionMelmevan {
        return getAnomalieIni().getTask().getDestinataire();
    }
    public String getSmtpConfigFile() throws ExceptionMelmevan {
        return getAnomalieIni().getInboxMelmevan().getSessionMail();
    }
    public synchronized void reload() throws ExceptionMelmevan {
        init();
    }
    private File getFolderLog(String date){
        // Relative path, so "log" is resolved against the process working directory.
        return new File("log/", date);
    }
    public File getLogAnomalieDate(String date){
        return new File(getFolderLog(date), "anomalie.log");
    }
    public File getFolderExportDate(String date){
        return new File(getFolderLog(date),"export");
    }
    public File getFolderExport(String log){
       // The export folder sits beside the given log: log/D/anomalie.log gives log/D/export.
       String parent=new File(log).getParent();
       return new File(parent,"export");
    }

    public File getExportCSVFile(File log,String dateRapport){
        String dateLog=log.getParentFile().getName();
        // The log's folder name is the date put in the CSV name. Every ".log" in the file name is
        // replaced, so anomalie.log from folder D gives anomalie_D.csv inside log/R/export.
        return new File(getFolderExportDate(dateRapport),log.getName().replaceAll("\\.log","_"+dateLog+".csv"));
    }


}
