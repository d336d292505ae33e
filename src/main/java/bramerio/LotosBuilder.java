/*
 * Turns a parsed automaton model into the text of a LOTOS specification. The constructor walks
 * every location and, for each outgoing transition, builds a branch: an optional guard, then an
 * internal, input or output event, then let-bound versioned updates and a recursive call to the
 * target location's process. Each location becomes a Process whose body is a Choice of its
 * branches, or stop when it has none. Choice merges branches that begin with the same input
 * action, so that input is offered only once. toString assembles the header, the initial call and
 * all processes as one line, and prettyPrinter then adds line breaks.
 */
package bramerio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bramerio.Parser.Assignment;
import bramerio.Parser.IOAction;
import bramerio.Parser.InputAction;
import bramerio.Parser.Location;
import bramerio.Parser.Synchronization;
import bramerio.Parser.Transition;
import bramerio.Parser.Variable;

/**
 * Builds from an implementation model parsed with Parser a LOTOS specification.
 */
public class LotosBuilder {
	/* Start unknown, and is written by the constructor.
	 */
	private String Init;
	/**
	 * One Process per location, in the parser's location order, printed after "where".
	 */
	private List<Process> ProcessList;
	private String Name;
	/**
	 * The order of these variables fixes the parameter order in every process header, every
	 * process call and the initial call's default values.
	 */
	private List<Variable> Variables;
	private Parser parser;
	/**
	 * The bracketed list of all gates, computed once in the constructor and appended to every
	 * process name and call, so every process exposes the same gates.
	 */
	private String GateParameters;

	enum SyncDirection {Send, Request};
	
	
	/**
	 * A single gate offer. Request prints " ?x:Int", which binds a new Int value. Send prints "
	 * !v", and a literal number is converted first, so "7" gives " !(7 of Int)".
	 */
	private class Sync {
		protected SyncDirection Dir;
		protected String Expression;
		protected Sync(SyncDirection Dir, String Expression) {
			this.Dir=Dir;
			this.Expression=Expression;
		}		
		public String toString() {
			if (Dir==SyncDirection.Request) return " ?"+Expression+":Int";
                        //I have to go to numeric for integers
                        if (Expression.matches(RegEx.number)) {
                                return " !"+toNumeric(Expression);
                        }
			return " !"+Expression;
		}
	}

	/**
	 * Prints its text unchanged; used for "i", for "stop", and for ready-made fragments such as a
	 * let chain followed by a process call.
	 */
	private class BasicEvent implements Event {
		protected String Name;
		
		protected BasicEvent(String Name) {
			this.Name=Name;
		}	

		public String toString() {
			return Name;
		}
	}
	
	/**
	 * Holds the parsed synchronization; each subclass checks in its constructor that the action
	 * type fits and throws BuildException if it does not.
	 */
	private abstract class Gate implements Event {
		protected Synchronization Channel;
		
		protected Gate(Synchronization Channel) {
			this.Channel=Channel;
		}
	}
	
	private class GateInput extends Gate {
		protected GateInput(Synchronization Channel) throws BuildException {
			super(Channel);
			if (!(Channel.getActionType() instanceof InputAction))
				throw new BuildException("Wrong IOAction type.");
		}		

		/**
		 * Prints the action name, then " ?p:Int" for each parameter, then a selection predicate
		 * that keeps each parameter within the action's bounds at the same index.
		 */
		public String toString() {
			String result="";
			//Input ?/!
			InputAction ActionType=(InputAction)Channel.getActionType();
			result+=ActionType.getName();
			//Parameters of Input gate			
			List<Sync> SyncList=new ArrayList<Sync>();
			List<String> inputParams=Channel.getParameters();
			if (inputParams!=null)
				for (String inputParam: inputParams) {
					Sync sync=new Sync(SyncDirection.Request, inputParam);
					result+=sync;
					SyncList.add(sync);
				}
			//bounds
			if (!SyncList.isEmpty()) {
				String cond=" [";
				for (int i=0;i<SyncList.size();i++) {					
					Sync s=SyncList.get(i);
					cond+="("+s.Expression+" le "+toNumeric(ActionType.getUpperBound(i))+") "
                                              +    "and ("+s.Expression+" ge "+toNumeric(ActionType.getLowerBound(i))+") "
                                              +    "and";
				}
				// Cuts the trailing " and" left by the last pass. For one parameter x with bounds
				// 0 to 9 the result is " [(x le (9 of Int)) and (x ge (0 of Int))]".
				cond=cond.substring(0, cond.length()-4)+"]";
				result+=cond;
			}
			return result;
		}
	}

	private class GateOutput extends Gate {
		protected GateOutput(Synchronization Channel) throws BuildException {
			super(Channel);
			if (Channel.getActionType() instanceof InputAction)
				throw new BuildException("Wrong IOAction type.");
		}		

		
		/**
		 * Prints the action name followed by " !v" for each parameter; the constructor has already
		 * replaced these names with their latest versions.
		 */
		public String toString() {
			String result="";
			IOAction ActionType=Channel.getActionType();
			result+=ActionType.getName();
			List<String> Values=Channel.getParameters();
			List<Sync> SyncList=new ArrayList<Sync>();
			if (Values!=null)
				for (String s: Values) {
					Sync sync=new Sync(SyncDirection.Send, s);
					result+=sync;
					SyncList.add(sync);
				}
			return result;
		}
	}

	private class ProcCall implements Event  {
		public String Name;
		public List<String> Parameters;
        		
		public ProcCall(String Name, List<String> Parameters) {
                    this.Name=Name;
                    this.Parameters=Parameters;
		}
		/**
		 * For example "idle_id0[a, b](x__v1, y)"; when the parameter list is null or empty, no
		 * parentheses are printed.
		 */
		public String toString() {
                    String result=Name+GateParameters;
                    if (Parameters!=null&&!Parameters.isEmpty()) {
                        result+="(";
                        for (String s: Parameters) {
                            result+=s+", ";
                        }
                        // Drops the final ", ".
                        result=result.substring(0, result.length()-2);
                        result+=")";
                    }
                    return result;
		}
   }
	
	private class Choice implements Event   {
		protected List<BehExp> BehexpList;
		
		/**
		 * The given list is changed in place. Branches that begin with an input on the same action
		 * are removed and replaced by one merged branch, which is appended at the end. A null or
		 * empty list throws BuildException.
		 */
		protected Choice(List<BehExp> BehexpList) throws BuildException {
			if (BehexpList!=null&&!BehexpList.isEmpty()) {  //merge choices from the same input gate
				for (IOAction io: parser.getIOActionList()) {
					if (io instanceof InputAction) {
						List<BehExp> ToMerge=new ArrayList<BehExp>();
						for (BehExp b: BehexpList) {
							// Each branch must have at least one event; branches built by the
							// constructor always have two.
							Event e=b.EventList.get(0);
							if (e instanceof GateInput&&((GateInput)e).Channel.getActionType().equals(io)) {
								ToMerge.add(b);
							}
						}
						if (ToMerge.size()>=2) {
							//merge all of them
							BehexpList.removeAll(ToMerge);
							BehExp Merged=ToMerge.get(0);
							// Merges pairwise, left to right. Three branches a, b, c become
							// merge(merge(a,b), c), and the second call finds the Choice made by
							// the first and adds c to it.
							for (int i=1;i<ToMerge.size();i++) Merged=merge(Merged, ToMerge.get(i));
							BehexpList.add(Merged);
						}
					}
				}
				this.BehexpList=BehexpList;
			} else throw new BuildException("Empty list.");
		}
		
		/**
		 * Combines two branches that start with the same input into one branch: the shared input,
		 * then a choice of what followed it in each branch.
		 */
		private BehExp merge(BehExp b1, BehExp b2) throws BuildException {
			GateInput SyncAct=(GateInput)b1.EventList.get(0);
			GateInput SyncAct2=(GateInput)b2.EventList.get(0);
			//must have same parameters
			List<String> parameters1=SyncAct.Channel.getParameters();
			List<String> parameters2=SyncAct2.Channel.getParameters();
			// Parameter names are compared by position, because after one shared input both
			// continuations must refer to the same bound names.
			for (int i=0;i<parameters1.size();i++) if (!parameters1.get(i).contentEquals(parameters2.get(i)))
				throw new BuildException("Incompatible input action calls:\n"+SyncAct+"\nand\n"+SyncAct2);
			// The gate is removed from both branches so that it prints only once, ahead of the
			// choice. Each branch keeps its guard, which now follows the input and can test the
			// received values.
			b1.EventList.remove(0);
			b2.EventList.remove(0);
			// If either branch already continues with a Choice from an earlier merge, the other
			// branch joins that Choice instead of adding another level of nesting.
			if (b1.EventList.get(0) instanceof Choice) {
				((Choice)b1.EventList.get(0)).BehexpList.add(b2);
				b1.EventList.add(0, SyncAct);
				return b1;
			} else if (b2.EventList.get(0) instanceof Choice) {
				((Choice)b2.EventList.get(0)).BehexpList.add(b1);
				b2.EventList.add(0, SyncAct);
				return b2;		
			}
			List<BehExp> BexpList=new ArrayList<BehExp>();
			BexpList.add(b1);
			BexpList.add(b2);
			List<Event> EventList=new ArrayList<Event>();
			EventList.add(SyncAct);
			// This inner Choice runs the merge step again, but the two branches now start with
			// plain events, so nothing more is merged.
			EventList.add(new Choice(BexpList));
			return new BehExp(EventList, null, null);
		}

		public String toString() {
			String result="";

			for (BehExp b: BehexpList) {
				result+=b+" [] ";
			}
			// Drops the trailing " [] ".
			result=result.substring(0, result.length()-4);
			return result;
        }
    }

	/**
	 * One transition branch. It prints as an optional "[guard] -> " followed by its events joined
	 * by "; ". letUpdate is stored, but toString does not print it because the constructor already
	 * puts it inside the events.
	 */
	private class BehExp  {
        protected String Guard;
        protected String letUpdate;
		protected List<Event> EventList;
		
		protected BehExp(List<Event> EventList, String Guard, String letUpdate) {
			this.EventList=EventList;
			this.Guard = Guard;
			this.letUpdate = letUpdate;
		}

		public String getGuard() {
			return Guard;
		}
		
		
		public String toString() {
			String result = "";
			if (Guard != null && Guard.length() != 0)
                            result += "["+Guard+"] -> ";
            for (Event e: EventList) {
            	// A nested choice is put in parentheses so that its [] stays inside this branch's
            	// sequence.
            	if (e.getClass().equals(Choice.class)) result+="("+e+"); ";
            	else result+=e+"; ";
            }
            // Drops the final "; "; this needs EventList to be non-empty.
            result=result.substring(0,result.length()-2);
                        
            return result;
        }
   }
	
	private class Process {
        public String Name;
        public Event Content;
        public List<Variable> Parameters;
		
		public Process(String Name, List<BehExp> BehExpList, List<Variable> Parameters) throws BuildException {
            this.Name=Name;
            // A location with no outgoing transitions gets the body "stop".
            if (BehExpList.isEmpty()) Content=StopAction;
            else Content=new Choice(BehExpList);
            this.Parameters=Parameters;
        }
		
        public String toString() {
            // For example "process idle_id0[a, b](x:Int, y:Int) : noexit := ... endproc "; every
            // parameter is typed Int.
            String result="process "+Name+GateParameters;
            if (Parameters!=null&&!Parameters.isEmpty()) {
                result+="(";
                for (Variable v: Parameters) {
                    result+=v.getName()+":Int, ";
                }
                result=result.substring(0, result.length()-2);
                result+=")";
            }
            result+=" : noexit := ";
            result+=Content+" ";
            result+="endproc ";
            return result;
        }
	}

	/**
	 * Field initializers run before the constructor body, so both events exist before the
	 * constructor builds any Process that uses StopAction.
	 */
	private final LotosBuilder.BasicEvent InternalAction = new BasicEvent("i");
	private final LotosBuilder.BasicEvent StopAction = new BasicEvent("stop");

	/**
	 * The common type of the items in a branch's event list; only the printed text is used.
	 */
	private interface Event {
		public String toString();
	}

	//by default obtains from parser and exposes all gates
	private String gateParameters() {
            // With actions a and b this gives "[a, b]". With no actions it gives "", so process
            // names and calls print without brackets.
            List<IOAction> Gates=parser.getIOActionList();
            if (Gates.isEmpty()) {
                return "";
            }
            String result="[";
            for (IOAction a: Gates) {
                result+=a.getName()+", ";
            }
            result=result.substring(0, result.length()-2)+"]";
            return result;
	}
	
	private static String toNumeric(Integer n) {
		return toNumeric(n.toString());
	}

	
	/**
	 * Expects a non-empty digit string, with an optional leading '-'. "5" gives "(5 of Int)",
	 * "123" gives "(1@2@3)" and "-42" gives "-(4@2)".
	 */
	public static String toNumeric(String s) {
            String result="";
            String sign="";
            if (s.charAt(0)=='-') {
                sign="-";
                s=s.substring(1);
            }
            if (s.length()==1) return sign+"("+s+" of Int)"; // one digit, after any sign
            // A number of two or more digits is written digit by digit, joined by '@'; the last
            // '@' is cut on the next line.
            for (int i=0;i<s.length();i++) result+=s.charAt(i)+"@";
            result=sign+"("+result.substring(0, result.length()-1)+")";
            return result;
        }

	/**
	 * Preprocess and translate to LOTOS compatibility.
	 * @param Guard
	 * @return
	 */
	private static String toLotosGuard(String Guard) {
            // A missing guard stays null, so BehExp prints no "[...] ->" for it.
            if (Guard==null) return null;
            // Spaces are dropped first so the operator and number patterns below match regardless
            // of spacing. Spaces between two word characters stay, so the keywords and/or stay
            // apart from the identifiers around them.
            String Norm=Guard.replaceAll(" +(?![ \\w])|(?<![ \\w]) +", "");  //not the expected identifier char
            //obvious fixes
            Norm=Norm.replace("(", "((");
            Norm=Norm.replace(")", "))");  //one-parenthesis expressions fixer
            Norm=Norm.replaceAll(" *\\band\\b *", ") and (");
            Norm=Norm.replace("&&", ") and (");
            Norm=Norm.replaceAll(" *\\bor\\b *", ") or (");
            Norm=Norm.replace("||", ") or (");
            // The outer pair closes the split pieces, so "x<5) and (y>2" becomes "(x<5) and
            // (y>2)".
            if (Norm.contains("and")||Norm.contains("or")) Norm="("+Norm+")";
            // Two-character operators are replaced before the one-character ones; otherwise "<="
            // would become " lt =".
            Norm=Norm.replace("<=", " le ");
            Norm=Norm.replace("<", " lt ");
            Norm=Norm.replace(">=", " ge ");
            Norm=Norm.replace(">", " gt ");
            Norm=Norm.replace("==", " eq ");
            Norm=Norm.replace("!=", " ne ");
            //number transform
            String result="";            

            // A number is converted only when the preceding copied character is not a letter, digit
            // or underscore, so digits inside identifiers such as "x10" stay as they are. A '-' after
            // an identifier is copied as an operator, while one after a space or bracket is taken
            // as the sign. The example ends as "(x lt (5 of Int)) and (y gt (2 of Int))".
            Character last=' ';
            // Each pass removes either one character or one whole number from the front of Norm.
            while (Norm.length()!=0) {
                //identifier char or keyword identifier?
                if (last.toString().matches("[a-zA-Z_0-9]")||!Norm.matches(RegEx.number+"(.*)")) {
                    last=Norm.charAt(0);
                    result+=last;
                    Norm=Norm.substring(1);
                } else {
                    //find the whole number
                    String num=Character.toString(Norm.charAt(0));
                    Norm=Norm.substring(1);
                    while (Norm.matches("[0-9].*")) {
                        num+=Character.toString(Norm.charAt(0));
                        Norm=Norm.substring(1);
                    }
                    result+=toNumeric(num);
                }
            }
            
            return result;
	}

	private String toProcessName(Location l) {
            // A location named "idle" with id "id0" gives "idle_id0"; an unnamed location gives
            // just its id. Process headers and calls both use this, so the names always match.
            if (l.getName()!=null) return l.getName()+"_"+l.getId();
            return l.getId();
	}

	/**
	 * Thrown for a wrong gate action type, an empty branch list, or two inputs that cannot be
	 * merged.
	 */
	public class BuildException extends Exception {
            public BuildException(String ErrMsg) {
                super(ErrMsg);
            }
	}	

    /*
     *  Substitutes all the variables by the current value in the given expression
     */
    public String getRelabeledExpression(String Expression, HashMap<String, Integer> var2version) {
                // compare the first non keyword name

                String Marks = " +-*/()"; //not permitted identifier

                // IdentifierBuf collects the characters between delimiters from Marks; each
                // collected token is resolved when the next delimiter arrives.
                String IdentifierBuf = ""; //buffer for compose identifiers
                String result = "";
                // allow identifier extraction at the end
                String ExpressionEndedWithPlus = Expression + "+";

                // With x at version 1, "x+1" becomes "x__v1+(1 of Int)". A variable with no
                // version keeps its bare name, which is the process parameter holding its value
                // from before the transition.
                for (int i = 0; i < ExpressionEndedWithPlus.length() ; i++) {
                        char c = ExpressionEndedWithPlus.charAt(i);

                        if (Marks.contains(Character.toString(c))) {

                                //Bind local expressions and relabel according to version
                                boolean replacementDone = false;

                                // Only model variable names are renamed; any other non-numeric
                                // token, such as an input parameter, is copied unchanged.
                                for (Variable v : Variables) {
                                        String variableName = v.getName();
                                        if (IdentifierBuf.equals(variableName)) {
                                                Integer version = var2version.get(variableName);
                                                String versionSuffix = "";
                                                if (version != null) versionSuffix = "__v" + version;

                                                result += variableName + versionSuffix;
                                                replacementDone = true;
                                                break;
                                        }
                                }

                                if (!replacementDone) {
                                        if (IdentifierBuf.matches(RegEx.number))
                                                result += toNumeric(IdentifierBuf);
                                        else
                                                result += IdentifierBuf;
                                }
                                // The delimiter itself is copied, so operators and parentheses
                                // keep their places.
                                result += c;

                                IdentifierBuf = "";

                        } else {
                            IdentifierBuf += c;
                        }
                }
                // cut the sentinel char
                result = result.substring(0, result.length() - 1);
                return result;
    }

    public LotosBuilder(Parser p) throws BuildException {
        parser=p;
        // This must run before any ProcCall is printed, because ProcCall.toString reads
        // GateParameters.
        GateParameters=gateParameters();
        Name = parser.getName();
        List<Location> LocationList = parser.getLocationList();
        
        Variables = parser.getVariableList();
        ProcessList = new ArrayList<Process>();

        for (Location l: LocationList) {
                List<BehExp> BehExpList=new ArrayList<BehExp>();

                for (Transition t: parser.getTransitionsFrom(l)) {

                        // Versions start again for each transition, so each let chain begins from
                        // the location's plain parameters.
                        HashMap<String, Integer> var2version = new HashMap<String, Integer>();
                        StringBuilder letUpdates = new StringBuilder();
                        for (Assignment a: t.getUpdates()) {
                                String updatedVar = a.getVariable().getName();
                                Integer version = var2version.get(updatedVar);
                                int intVersion = 0;  //for not strongly null versioning
                                if (version != null) intVersion = version;
                                // The right side is relabelled before the version is raised, so it
                                // reads the previous value. For "x=x+1" then "x=x*2" this yields
                                // "let x__v1:Int = x+(1 of Int) in let x__v2:Int = x__v1*(2 of
                                // Int) in ".
                                // Parallel updates are already rewritten to the values from before
                                // the transition, so they are relabelled against no versions.
                                String updateExpression = getRelabeledExpression(a.getExpression(), parser.getMakeUpdatesParallel() ? new HashMap<String, Integer>() : var2version); // identifying the last value of vars using the version design "__v<n>"

                                // The first update of a variable gets __v1, and each further
                                // update of it gets the next number.
                                intVersion++;

                                letUpdates.append("let " + updatedVar + "__v" + intVersion + ":Int = " + updateExpression + " in ");
                                var2version.put(updatedVar, intVersion);
                        }
                        String letUpdate = letUpdates.toString();

                        List<String> CallParameters = new ArrayList<String>();
                        // The call passes the latest version of each variable in Variables order,
                        // so the target process gets the updated values. For variables x and y
                        // with x updated twice, this is (x__v2, y).
                        for (Variable v: Variables) {
                                String varName = v.getName();
                                Integer version = var2version.get(varName);
                                if (version == null) //null version
                                        CallParameters.add(varName);
                                else
                                        CallParameters.add(varName + "__v" + version.toString());
                        }

                        Synchronization ioAction=t.getIOActionCall();
                        // Output values are renamed so that they send the updated versions;
                        // setParameters writes the new names into the parsed synchronization
                        // itself. Input parameters are not renamed because they bind new values.
                        if (ioAction!=null&&!(ioAction.getActionType() instanceof InputAction)) {
                            List<String> versionedParams = new ArrayList<String>();
                            List<String> params=ioAction.getParameters(); 
                            for (String varName : params) {
                                Integer version = var2version.get(varName);
                                if (version == null) //null version
                                        versionedParams.add(varName);
                                else
                                        versionedParams.add(varName + "__v" + version.toString());
                            }
                            ioAction.setParameters(versionedParams);
                        }
                        
                        List<Event> EventList = new ArrayList<Event>();

                        String procCallString = new ProcCall(toProcessName(t.getTo()), CallParameters).toString();

                        // A transition without synchronization becomes the internal action i,
                        // followed by the let chain and the call.
                        if (ioAction==null) {
                            EventList.add(InternalAction);
                            EventList.add(
                                                    new BasicEvent(" ( " +
                                                            letUpdate + // adding of let update
                                                            " " + procCallString + " )"));
                            } else if (ioAction.getActionType() instanceof InputAction) {
                                  // The input comes first, so the let chain and the call that
                                  // follow can use the value just received.
                                  EventList.add(new GateInput(ioAction));
                                  EventList.add(
                                                  new BasicEvent(" ( " +
                                                                 letUpdate + // adding of let update
                                                                 " "+procCallString+" )"));
                            } else {
                                  // The output is placed inside the let chain so that its offers
                                  // see the updated versions, for example "( let x__v1:Int = ...
                                  // in (a !x__v1;L(...)))".
                                  String output=new GateOutput(ioAction).toString();
                                  EventList.add(
                                                  new BasicEvent(" ( " +
                                                         letUpdate + // adding of let update
                                                         " ("+output+";"+procCallString+"))"));
                              }

                              // The converted guard belongs to the whole branch and prints before
                              // its first event.
                              BehExp behexp=new BehExp(EventList, toLotosGuard(t.getGuard()), letUpdate);
                              BehExpList.add(behexp);
                            }
                            // Every process takes all model variables as parameters, even when the
                            // location has no transitions.
                            ProcessList.add(new Process(toProcessName(l), BehExpList, Variables));
                    }
                    // Uses the same naming as the processes, so the initial call always matches a
                    // process header.
                    Init=toProcessName(parser.getInitLocation());
        }


    public String toString() {
        String result = "";
        result += "specification " + Name + GateParameters + " : noexit " ;
        result += "library " + " X_BOOLEAN,  X_NATURAL, X_NUMERIC"
            + " endlib ";
        result += "behaviour ";
        List<String> CallParameters = new ArrayList<String>();

        for (Variable v : Variables) {
            // The initial call passes each variable's default value in numeric form, in the same
            // order as the process parameters.
            CallParameters.add(toNumeric(v.getDefaulValue()));
        }

        result += new ProcCall(Init, CallParameters);

        result += "where ";
        for (Process p : ProcessList) {
            result += p;
        }
        result += "endspec";

        // The specification is built as a single line; prettyPrinter adds the line breaks.
        return prettyPrinter(result);
       }
			

	/**
	 * A formatting rule: Pattern is a regular expression passed to replaceAll, and Replacement is
	 * the text with line breaks put in its place.
	 */
	private class PrintRule {
            protected String Pattern;
            protected String Replacement;
            protected int Ident;
			
            protected PrintRule(String Pattern, String Replace, int Ident) {
                this.Pattern=Pattern;
                this.Replacement=Replace;
                this.Ident=Ident;
            }			
        }

	private String prettyPrinter(String Code) {
            // Every whitespace character becomes a space, pairs of spaces are joined into one, and
            // spaces before ';' are removed, so that the rule patterns can expect single spaces.
            Code=Code.replaceAll("\\s", " ");
            Code=Code.replace("  ", " ");
            Code=Code.replaceAll("\\s+;", ";");
            List<PrintRule> Rules=new ArrayList<PrintRule>();

            Rules.add(new PrintRule("noexit library", "noexit\nlibrary", 2));
            Rules.add(new PrintRule("endlib behaviour ", "endlib\nbehaviour\n", 2));
            Rules.add(new PrintRule("where ", "\nwhere", 2));
            Rules.add(new PrintRule("process", "\n\nprocess", 0));
            Rules.add(new PrintRule("noexit := ", "noexit :=\n", 2));
            Rules.add(new PrintRule(" \\[\\] ", "\n[]\n", 0));
            //continuation of instruction
            Rules.add(new PrintRule("; \\(", ";\n(", 2));
            Rules.add(new PrintRule("\\)\\) \\[\\] ", "))\n[]\n", -2));
            Rules.add(new PrintRule("\\)\\) endproc ", "))\nendproc ", -4)); //to manage exit actions in non deterministics starts
            Rules.add(new PrintRule("endproc ", "\nendproc", -2));
            Rules.add(new PrintRule("endspec", "\nendspec\n", -6));
            Rules.add(new PrintRule("endspec", "\nendspec\n", -6));

            // The rules run in list order over the whole text, so each rule sees the line breaks
            // added by the ones before it. The patterns are regular expressions, which is why
            // brackets and parentheses are escaped.
            for (PrintRule p: Rules) {
                Code=Code.replaceAll(p.Pattern, p.Replacement);
            }
            return Code;
	}
		

	/**
	 * Returns n spaces; zero or a negative n gives "".
	 */
	private String whiteSpace(int n) {
            String result="";
            for (int i=0;i<n;i++) result+=" ";
            return result;
	}
}
