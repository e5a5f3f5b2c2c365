package psdi.hf;

/**
 * The error file of a hotfix run.  getErrorFileName declares one; no member of it is used.
 */
public class ErrorFile {
}
