// Stand-in for the application's own psdi.util.Version, which is not on this machine: it holds only
// the installed hotfix level that ApplyNeededHotfix reads. It is compiled with the tests, never into
// the tool.
package psdi.util;

public class Version {
	public static String hotfix = "7-1";
}
