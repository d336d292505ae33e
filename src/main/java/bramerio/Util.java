package bramerio;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Util {
	/**
	 * Returns the full stack trace of e, as printStackTrace prints it.
	 */
	public static String getStackTraceString(Throwable e) {
		StringWriter sw=new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
