/*
 * Loads the apCV.ini configuration through a single shared instance and exposes its sections,
 * folders, authentication and signature service endpoints, and CA chain providers. init resolves
 * and reads the file, replaces folderIni with the directory actually read, builds both FluxService
 * wrappers and, the first time only, the certificate chain list. The folder getters call
 * getApCVIni first, so the first access triggers init. The test-response methods step through a
 * list of response file names and write the next index back into the ini.
 */
package melmevan.apcv.ini;

import melmevan.constant.IApCV;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.ini.IniFile;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.tlsi.ini.SectionService;
import melmevan.tlsi.ini.ServiceUtil;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurBuilder;
import melmevan.tlsi.security.ICertChainProvider;
import melmevan.tlsi.security.ini.SectionProvider;
import melmevan.util.EnumUtil;
import melmevan.util.LocateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApCVIniManager
{
	private static final String APCV_INI = "apCV.ini";

	private static ApCVIniManager INSTANCE = null;
	private ApCVIni apcvini;
	private IniFile<ApCVIni> ini;
	
	private String folderIni = "";
	private String folderTrace = "";

	/**
	 * Filled only when still null, so reload re-reads the file but keeps the chain list built on
	 * the first init.
	 */
	List<ICertChainProvider> lstChainProvider;
	AssertionLecteurBuilder.IAssertionLecteurIniProvider iniProvider;

	FluxService fluxAuth;
	FluxService fluxSign;

	public static synchronized ApCVIniManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ApCVIniManager();
		}
		return INSTANCE;
	}

	public void setFolderIni(String folder)
	{
		folderIni = folder;
	}

	public void setFolderTrace(String folder)
	{
		folderTrace = folder;
	}

	/**
	 * The first registered provider wins; later calls, even with a different provider, are
	 * ignored.
	 */
	public synchronized void registerIniProvider(AssertionLecteurBuilder.IAssertionLecteurIniProvider provider)
	{
		if (iniProvider == null)
		{
			iniProvider = provider;
		}
	}

	public AssertionLecteurBuilder.IAssertionLecteurIniProvider getAssertionIniProvider()
	{
		return iniProvider;
	}

	/**
	 * setFolderIni and setFolderTrace must be called before the first getter, because init
	 * overwrites folderIni and the getters only run init while apcvini is null.
	 */
	protected void init() throws ExceptionMelmevan
	{
		String defaultLocation = MyProperties.getModuleLocation("apcv");
		
		Accesseur file = new FileAccesseur(
			// cherche d'abord le paramètre réel
			folderIni.isEmpty() ? 
			// cherche apCV à plat
			LocateUtil.findLocation(APCV_INI, "melmevan", "../apcv", defaultLocation) :
			// INI fournit en paramètre  
			new File(folderIni, APCV_INI).getPath());
		
		ini = FileManager.getInstance().createIniFile(file, ApCVIni.class);
		ini.readFile();

		// Stores the directory of the file actually read, so a later reload takes the
		// explicit-folder branch and reads the same file again.
		folderIni = new File(file.getName()).getParent();
		
		apcvini = ini.getData();

		// construit les services
		fluxAuth = new FluxService(apcvini.getSectionAuth());
		fluxSign = new FluxService(apcvini.getSectionSign());

		if (!folderTrace.isEmpty())
		{
			new File(folderTrace).mkdirs();
		}

		// The chain files are resolved relative to folderIni, which is why this runs after
		// folderIni has been reassigned.
		if (lstChainProvider == null)
		{
			lstChainProvider = ServiceUtil.buildCAChain(folderIni, "TLSI",
					apcvini.getSectionProvider());
		}
	}

	public synchronized void reload() throws ExceptionMelmevan
	{
		this.init();
	}

	/**
	 * The first call runs init; later calls return the cached data until reload replaces it.
	 */
	public final ApCVIni getApCVIni() throws ExceptionMelmevan
	{
		if (apcvini == null)
		{
			init();
		}
		return apcvini;
	}

	public String getFolderIni() throws ExceptionMelmevan
	{
		getApCVIni();
		return folderIni;
	}

	public String getFolderTrace() throws ExceptionMelmevan
	{
		getApCVIni();
		return folderTrace;
	}

	/**
	 * Returns the ini folder, so CSV files are expected next to apCV.ini.
	 */
	public String getFolderCSV() throws ExceptionMelmevan
	{
		getApCVIni();
		return folderIni;
	}

	/**
	 * Returns true only when the stored counter is between 1 and the number of listed files; any
	 * ExceptionMelmevan is printed and leads to false.
	 */
	public boolean hasReponseTest()
	{
		try
		{
			getApCVIni().getSectionApCV().getFolderTest();
		} catch (ExceptionMelmevan e1)
		{
			e1.printStackTrace();
		}
		try
		{
			SectionTestApCV sectionTest = getApCVIni().getSectionTestApCV();
			int numFichier = sectionTest.getNumeroFichierReponseApCV();
			if (numFichier > 0)
			{
				String[] lstFich = sectionTest.getNomFichierReponseApCV();
				if (numFichier <= lstFich.length)
				{
					return true;
				}
			}
		} catch (ExceptionMelmevan e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the file at the 1-based counter and stores the next counter, wrapping around: with 3
	 * files and counter 3 it returns the third file, then 3 % 3 = 0 and the increment gives 1;
	 * with counter 1 it returns the first file and stores 2.
	 */
	public String getNextReponseTest() throws ExceptionMelmevan
	{
		String folderTest = getApCVIni().getSectionApCV().getFolderTest();
		SectionTestApCV sectionTest = getApCVIni().getSectionTestApCV();
		int numFichier = sectionTest.getNumeroFichierReponseApCV();
		if (numFichier > 0)
		{
			String[] lstFich = sectionTest.getNomFichierReponseApCV();
			if (numFichier <= lstFich.length)
			{
				String nomFichier = new File(folderTest, lstFich[numFichier - 1]).getPath();
				numFichier %= lstFich.length;
				sectionTest.setNumeroFichierReponseApCV(++numFichier);
				// enregistre le numéro suivant, sans les sections de certificat vides
				saveNoCertificat();
				return nomFichier;
			}
		}
		return null;
	}

	/**
	 * Copies the in-memory data back into the ini and removes each certificate section whose chain
	 * has no certificate name before writing. An IllegalAccessException is only printed, and the
	 * file is then not written.
	 */
	private void saveNoCertificat() throws ExceptionMelmevan
	{
		try
		{
			ini.synchronizeFromData();
			List<String> lstSectionRemove = new ArrayList<String>();
			int s = 0;

			for (SectionProvider provider : getApCVIni().getSectionProvider())
			{
				// Providers and chains are numbered from 1 in list order; for example, the first
				// chain of the second provider gives PROVIDER2.CHAIN1.CERTIFICAT.
				String section = "PROVIDER" + ++s;
				int c = 0;
				for (SectionProvider.Chain chain : provider.getLstChain())
				{
					++c;
					SectionProvider.Chain.ChainCertificat cert = chain.getChainCertificat();
					if (cert == null || cert.getNomCertificat() == null)
					{
						String certSection = section + "." + "CHAIN" + c + "." + "CERTIFICAT";
						lstSectionRemove.add(certSection);
					}
				}
			}
			for (String sectionName : lstSectionRemove)
			{
				ini.deleteSection(sectionName);
			}
			ini.writeFile();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Resolves a case name against the test folder without checking that the file exists.
	 */
	public String getResponse(String cas) throws ExceptionMelmevan
	{
		String folderTest = getApCVIni().getSectionApCV().getFolderTest();
		return new File(folderTest, cas).getPath();
	}

	public synchronized List<ICertChainProvider> getLstProviders()
	{
		return lstChainProvider;
	}

	public FluxService getFluxAuth()
	{
		return this.fluxAuth;
	}
	public FluxService getFluxSign()
	{
		return this.fluxSign;
	}

	/**
	 * The authentication flow serves the APCV1, APCV2 and APCV3 calls, and the signature flow
	 * serves APCV11; any other value yields null.
	 */
	public FluxService getFluxService(IApCV.APCV_WS service)
	{
		switch (service)
		{
		case APCV1_AUTH:
		case APCV2_REST_CTX:
		case APCV3_DESTR_CTX:
			return getFluxAuth();
		case APCV11_SIGN:
			return getFluxSign();
		default:
			return null;
			}
		}

	public ITlsiConstante.PACKAGE_COMPAT_APCV getPackageClientApCV() throws ExceptionMelmevan
	{
		ITlsiConstante.PACKAGE_COMPAT_APCV compat = EnumUtil.getEnumValue(ITlsiConstante.PACKAGE_COMPAT_APCV.class,
				getApCVIni().getSectionApCV().getPackageApCV());
		// A null lookup result or APCV_DEF both fall back to APCV_01_00.
		if (compat == null || compat == ITlsiConstante.PACKAGE_COMPAT_APCV.APCV_DEF)
			return ITlsiConstante.PACKAGE_COMPAT_APCV.APCV_01_00;
		else
			return compat;
	}

	/**
	 * Wraps one group of service sections and passes it to ServiceUtil, which selects the test or
	 * production flow URL, protocol and return flag.
	 */
	public static class FluxService
	{
		SectionService[] services;
		
		public FluxService(SectionService[] services)
		{
			this.services = services;
		}
		
		public String getFlux(boolean fluxtest, String defURL)
		{
			return ServiceUtil.getFlux(fluxtest, defURL, services);
		}
	
		public String getProtocol(boolean fluxtest, String defProtocol)
		{
			return ServiceUtil.getProtocol(fluxtest, defProtocol, services);
		}
		
		public boolean getRetourService(boolean fluxtest)
		{
			return ServiceUtil.getRetourService(fluxtest, services);
		}
	}
}
