package psdi.hf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a hotfix file into the maximo directory.  It checks the hotfix level in psdi.util.Version
 * to see if the same or a later hotfix has already been applied, unless the force switch is used.
 */
public class ApplyNeededHotfix {

	FileOutputStream fo = null;
	PrintStream out = null;
	boolean testOnly = false;
	String logfileName = null;
	String version = null;  // the hotfix version to apply
	String hotfixZipFile = null;  // the hotfix file 
	String maximoDir = null; // directory to apply hotfix
	String errorTxt = "";
	 // unzip even if the hotfix has already been applied
	boolean forceUnzip = false;
	
	public void setForceUnzip( boolean val )
	{
		forceUnzip = val;
	}
	
	public boolean getForceUnzip()
	{
		return(forceUnzip);
	}

	public static boolean DEBUG = false;
	
	
	public void debug( String s )
	{
		if( DEBUG )
			System.out.println( s );
		// always print to log
		if( out != null)
		{
			// Logging runs whether or not DEBUG is set. Messages sent before setupLogfile go only
			// to the console.
			out.println( s );
		}
	}

	public void ApplyNeededHotfix() throws Exception {
	}

	static final int BUFFER = 4096;

	protected boolean laterVersionApplied(String s) {
		try {
			if (this.forceUnzip) {
				debug("Skipping version check  - force unzip option specified");
				return false;
			}
			
			debug("installed version = " + s + " version=" + version);
			String[] installed = s.split("\\.");
			// version to lay down
			String[] required = version.split("\\.");
			// Versions compare part by part as whole numbers once "-" becomes ".", so "7-10" is
			// later than "7-9"; a missing part counts as 0. A result of true means the same or a
			// later hotfix is in place.
			for (int i = 0; i < Math.max(installed.length, required.length); i++) {
				int diff = (i < installed.length ? Integer.parseInt(installed[i]) : 0)
						- (i < required.length ? Integer.parseInt(required[i]) : 0);
				if (diff != 0)
					return diff > 0;
			}
			return true;
		} catch (Exception e) {
			debug("laterVersionApplied exception " + e.getMessage());
			// assume not installed
			return false;
		}

	}

	// get the current hotfix level from psdi.util.Version
	private String getCurrentVersion() {
		try {
			// Loaded reflectively so the tool still runs when psdi.util.Version is not on the
			// classpath.
			Field field = Class.forName("psdi.util.Version").getField("hotfix");
			String hotfixLevel = (String) field.get(null);
			debug("Version.class hotfix level is " + hotfixLevel);
			return (hotfixLevel);
		} catch (Exception e) {
			e.printStackTrace();
			debug("Could not load Version.class");
		}
		// no hotfix level available, set to zero
		return "0";
	}

	public boolean hotfixNeeded() {
		String currentVersion = getCurrentVersion();
		// make version a number, which is what the input version parm is
		currentVersion = currentVersion.replace("-", ".");
		version = version.replace("-", ".");
		// An empty or "0" level skips the numeric comparison, so the hotfix is always needed.
		if (isNull(currentVersion) == false && currentVersion.equals("0") == false) {
			if (laterVersionApplied(currentVersion)) {
				return false;
			} else {
				return true;
			}
		} else {
			// no hotfix level found, never applied
			return true;
		}
	}

	protected String buildFileName( String filename)
	{
		// maximoDir already ends with a separator (see setMaximoDir), so the entry name is
		// appended directly. A null maximoDir yields a path starting with "null".
		String fname = this.fixPathSep(this.maximoDir + filename);
		debug("buildFileName returns: " + fname);
		return(fname);
	}

	/**
	 * Resolves both paths canonically so "..", "." and symbolic links cannot carry a zip entry out
	 * of the maximo directory. The separator-suffixed prefix keeps a sibling such as "maximo2"
	 * from matching base "maximo".
	 */
	private boolean isInsideMaximoDir( String filename) throws IOException
	{
		String base = new File(this.maximoDir).getCanonicalPath();
		String target = new File(filename).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	protected void createDirIfNeeded( String filename)
	{
		try{
			File filePart = new File(filename);
			// A bare filename with no parent makes getParent return null, and the resulting
			// exception is only printed.
			File folder = new File(filePart.getParent());
			debug( "filename=" + filename + "  parent=" + folder.getName());
					   //create the parent directory
					   if( !folder.exists())
						   {
						   folder.mkdirs();
						   }
			 folder = null;
			 filePart = null;
			}catch(Exception e){
				  e.printStackTrace();
	        }
	}
	
	public void unzipHotfix() throws Exception {
		ZipFile zipfile = null;
		try {
			BufferedOutputStream dest = null;
			BufferedInputStream is = null;
			ZipEntry entry = null;
			zipfile = new ZipFile(hotfixZipFile);
			Enumeration e = zipfile.entries();
			int count = 0;
			while (e.hasMoreElements()) {

				entry = (ZipEntry) e.nextElement();
				String entryName = entry.getName();
				// prepend the maximo directory
				String filename = buildFileName(entryName);
				debug("Extracting: " + entryName + " to " + filename);
				// Checked before the test-only switch, so a bad entry stops even a dry run.
				// Entries already extracted stay on disk.
				if (!isInsideMaximoDir(filename)) {
					throw new IOException("Zip entry is outside the maximo directory: " + entryName);
				}
				if (!testOnly) {

					// Directory entries are created one level at a time. createDirIfNeeded covers
					// files whose directory entry is missing or comes later in the archive.
					if (entry.isDirectory()) {
						debug("Processing directory " + filename);
						try {
							File file = new File(filename);
							if (!file.exists()) {
								file.mkdir();
							}
						} catch (Exception ex) {
							// ignore file not found for directories, only create dirs if
							// needed for writing files
							debug("Caught:" + ex.getMessage());
						}
					} else {

						createDirIfNeeded(filename);
						is = new BufferedInputStream(zipfile.getInputStream(entry));
						dest = null;
						try {
							byte data[] = new byte[BUFFER];
							// Overwrites any existing file at this path.
							FileOutputStream fos = new FileOutputStream(filename);
							dest = new BufferedOutputStream(fos, BUFFER);
							while ((count = is.read(data, 0, BUFFER)) != -1) {
								dest.write(data, 0, count);
							}
							dest.flush();
						} finally {
							if (dest != null)
								dest.close();
							is.close();
						}
					} // else nt dir
				} // else nt testonly
			}
			debug("*** done ***");
			return;
		} catch (Exception ex) {
			throw (ex);
		} finally {
			if (zipfile != null)
				zipfile.close();
		}

	}

	private String twoDigits(int val) {
		// Pads to two digits, e.g. 5 becomes "05", so timestamp names sort in time order.
		return ((val < 10) ? ("0" + val) : "" + val);
	}

	public String getErrorFileName() throws Exception {

		try {
			GregorianCalendar now = new GregorianCalendar();

			return "ApplyNeededHotfix_" + now.get(GregorianCalendar.YEAR)
					+ twoDigits(1+now.get(GregorianCalendar.MONTH))
					+ twoDigits(now.get(GregorianCalendar.DATE))
					+ twoDigits(now.get(GregorianCalendar.HOUR_OF_DAY))
					+ twoDigits(now.get(GregorianCalendar.MINUTE))
					+ twoDigits(now.get(GregorianCalendar.SECOND)) + ".log";
		} catch (Exception e) {
			throw (e);
		}
	}

	public void setupLogfile(String s) throws Exception {
		try {
			debug("setupLogfile::" + s);

			// false truncates any existing log rather than appending to it.
			fo = new FileOutputStream(s, false);
			out = new PrintStream(fo);
		} catch (Exception e) {
			System.err
					.println("Error: log file cannot be opened or created.\n"
							+ e.getMessage());

			// Exit code 2 means an error, the same as bad usage or a failed unzip.
			System.exit(2);

		} // try/catch

	}

	public void setLogfileName(String s) {
		logfileName = s;
	}

	public String getLogfileName() {
		return (logfileName);
	}

	public void setTestOnly(boolean b) {
		testOnly = b;
	}

	public boolean getTestOnly() {
		return (testOnly);
	}

	public void setVersion(String s) {
		this.version = s;
	}

	public String getVersion() {
		return (this.version);
	}

	public String fixPathSep(String s) {
		String val = null;
		if ((File.separator).equals("\\")) {
			val = s.replace("/", File.separator);
		} else {
			val = s.replace("\\", File.separator);
		}
		return (val);
	}

	public void setHotfixZipFile(String s) {
		// make sure the file is correct based on the operating system
		hotfixZipFile = fixPathSep(s);
	}

	public String getHotfixZipFile() {
		return (this.hotfixZipFile);
	}

	public void setMaximoDir(String s) {
		maximoDir = fixPathSep(s);
		// Make sure ends with directory separator
		if (maximoDir.endsWith(File.separator) == false) {
			maximoDir += File.separator;
		}
	}

	public String getMaximoDir() {
		return (this.maximoDir);
	}

	public static boolean isNull(String s) {
		if (s == null || s.trim().length() == 0) {
			return (true);
		} else {
			return (false);
		}
	}

	public static void main(String args[]) {
		String logfileName = null, version = null, hotfixZipFile = null, maximoDir = null;
		boolean testOnly = false;
		boolean forceUnzip = false;
	
		int haveError = 0, i;
		ApplyNeededHotfix a = null;
		int endReturnCode = 0;
	
		try {

			// setup the usage values and check for missing values
			String usage = "\nUsage:  ApplyNeededHotfix"
					+ "\n	-l<log_file_name>" + "\n	-v<version to laydown>"
					+ "\n	-f< file to unzip>" + "\n	-d<maximo directory>";

			// Four arguments are the least that can supply -l, -v, -f and -d.
			if (args.length < 4) {
				System.err.println(usage);
				System.exit(2);
			} // if incorrect number parms
			// go though all the parts and set the instance variables
			String arg, v;
			for (i = 0; i < args.length; i++) {
				// get the current parm flag
				arg = args[i].substring(0, 2);
				// get the value
				v = args[i].substring(2);
				// if no value, set to empty string
				if (v == null || v.length() <= 0) {
					v = "";
				}

				// help?
				if (arg.equals("-h")) {
					System.out.println(usage);
					System.exit(0);
				}
				// zip file to load
				else if (arg.equals("-f")) {
					if (v.equals(""))
						haveError = 1;

					hotfixZipFile = v;

				}
				// logfile to write messages to
				else if (arg.equals("-l")) {
					if (v.equals(""))
						haveError = 1;

					logfileName = v;

				}
				// version to laydown
				else if (arg.equals("-v")) {
					if (v.equals(""))
						haveError = 1;

					version = v;

				} 
				// maximo directory to unzip to
				else if (arg.equals("-d")) {
					if (v.equals(""))
						haveError = 1;

					maximoDir = v;
				} 
				else if (arg.equals("-t")) {
					testOnly = true;

				} else if (arg.equals("-D")) {
					ApplyNeededHotfix.DEBUG = true;
				}
				// unzip even if the hotfix has already been applied
				else if (arg.equals("-F")) {
					forceUnzip = true;
				}
				// should not get here, no such parm
				else {
					System.err
							.println("Unknown parameter was specified: " + arg);
					haveError = 1;
				}
			} // for parms

			// Every required value must be present and non-blank, and any unknown flag also prints
			// usage and exits 2.
			if (haveError != 0 || isNull(logfileName) || isNull(version)
					|| isNull(hotfixZipFile) || isNull(maximoDir)) {
				System.err.println(usage);
				System.exit(2);
			} // if error

			// now run with the parms
			a = new ApplyNeededHotfix();
			a.setLogfileName(logfileName);
			a.setVersion(version);
			a.setHotfixZipFile(hotfixZipFile);
			a.setMaximoDir(maximoDir);
			// Called after the setters, so the debug output from setupLogfile itself reaches only
			// the console.
			a.setupLogfile(a.getLogfileName());
			a.setTestOnly(testOnly);
			a.setForceUnzip( forceUnzip );

			a.debug("***** Starting:  hotfix file name is "
					+ a.getHotfixZipFile() + "\n	hotfix version is "
					+ a.getVersion() + "\n	unzip directory is "
					+ a.getMaximoDir());
			if (forceUnzip) {
				a.debug("	force parameter was passed, hotfix will be unzipped");
			}
			if( a.hotfixNeeded()  )
			{
				
				// the actual unzip
				
				a.unzipHotfix();
				// no errors
				endReturnCode = 0;
			}
			else
			{
				a.debug("*** Hotfix " + version + " has already been applied.");
				// Exit code 1 means already applied, which is distinct from success (0) and error
				// (2).
				endReturnCode = 1;
			}
		} // we have filesnames set
		catch (Exception e) {
			// Before the log is open, the trace can go only to stderr.
			if( (a == null) || (a.out == null) )
				e.printStackTrace(System.err);
			else
			{
				e.printStackTrace( a.out);
				e.printStackTrace(System.err);
			}
			System.exit(2);
		}
		// close log file
		if ((a != null) && (a.out != null)) {
			a.out.close();
		}

		System.exit(endReturnCode);
	}

	}
