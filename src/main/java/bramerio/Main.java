/*
 * Command-line entry point: it reads a model path and lower and upper bounds, parses the model,
 * and prints the resulting LOTOS specification to standard output. Each kind of failure (XML,
 * model syntax, translation, or anything else) prints a message and a stack trace to standard
 * error and exits with status 1.
 */
package bramerio;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.xml.sax.SAXException;

public class Main {
	public static void main(String[] args) {	
		try{
			// Exactly three arguments are needed: the model path, the lower bound and the upper
			// bound.
			if (args.length != 3) {
				System.err.println("usage: BrameRio.jar model min max"); 
				System.exit(1);
			}
			// args[2] is the upper bound and args[1] the lower one. A non-numeric value throws
			// NumberFormatException, which the outer Throwable catch reports.
			int upperBound = Integer.parseInt(args[2]);
			int lowerBound = Integer.parseInt(args[1]);
			// With false, updates are applied one after another, so a later update reads the
			// versions produced by earlier ones.
			boolean makeUpdatesParallel = false;
                        Parser p=null;
                        try {
                            p=new Parser(args[0],"lib/flat-1_1.dtd", lowerBound, upperBound, makeUpdatesParallel);
                        } catch (SAXException e) {
				System.err.println("\n\nERROR: Parsing problem with the xml of the uppaal inputfile !\n"+
                                                   "STACKTRACE:\n" +
                                                    Util.getStackTraceString(e));
                                System.err.println("Please note, that the input model must conform a schema which is stricter than the XML schema of Uppaal. "+
                                                        "For more information see lib/flat-1_1.dtd.");
                                System.err.println("Please note, that the input model must use a special none standard syntax which is defined at http://docs.example/model-syntax/");
                                System.exit(1);
                        } catch (Parser.ParseException e) {
                            // The message is built in a StringWriter and then printed to standard
                            // error in one call.
                            StringWriter sw=new StringWriter();
                            PrintWriter err=new PrintWriter(sw);
                            err.println("\n\nERROR: Parsing problem with syntax of uppaal inputfile !\n"+
                                                    "STACKTRACE:\n" +
                                                    Util.getStackTraceString(e));
                            err.println("Please note, that the input model must use a special none standard syntax which is defined at http://docs.example/model-syntax/");
                            System.err.println(sw.toString());
                            System.exit(1);
			}
			try {
		        // This is reached only with a parsed model, because every catch above ends in
		        // System.exit(1).
		        LotosBuilder b = new LotosBuilder(p);
		        System.out.print(b);
			} catch (LotosBuilder.BuildException e) {
				System.err.println("\n\nERROR: Unexpected problem in building lotos file!\n"+
						"STACKTRACE:\n" +
						Util.getStackTraceString(e));
				System.exit(1);
			}
		} catch (Throwable e) {
			System.err.println("\n\nERROR: Unexpected problem!\n"+
					"STACKTRACE:\n" +
					Util.getStackTraceString(e));
			System.exit(1);
		}
	}
}
