/*
 * Builds an in-memory model of one automaton template from an XML model file: its variables, input
 * and output action signatures, locations, initial location and transitions. The constructor does
 * all the work. It loads the file in two passes: the first skips the external DTD, and the second
 * validates against a local DTD path written into the doctype. It then walks the root's children
 * once, passing declaration text to parseDeclaration and transition elements to parseTransition.
 * Declarations fill the shared VariableList and ActionTypeList, which later name lookups read.
 * Default input bounds given to the constructor are read back by InputAction through the enclosing
 * Parser instance.
 */
package bramerio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Every nested class is an inner, non-static class, so its instances belong to one Parser; this is
 * how InputAction reaches that parser's default bounds.
 */
public class Parser {

    ///////////////////////////////////
    // Parser, template getters etc. //
    ///////////////////////////////////

    private String Name;
     /**
      * Locations in document order; transitions hold these same objects via getLocation, which
      * lets getTransitionsFrom compare by reference.
      */
     private List<Location> LocationList;
     private List<Transition> TransitionList;
     /**
      * Global and template variables share this list; a repeated name is appended again, and
      * getVariable returns the earliest entry.
      */
     private List<Variable> VariableList;
     /**
      * InputAction entries come from void declarations whose name starts with I, plain IOAction
      * entries from names starting with O.
      */
     private List<IOAction> ActionTypeList;
     /**
      * Stays null when the template has no init element or its ref matches no parsed location id.
      */
     private Location Init;

     /**
      * A location identified by its XML id attribute; the name is null when the element's first
      * child is not a name element.
      */
     public class Location{
     private String Name, Id;

     public Location(String Name, String Id)
     {
         this.Name = Name;
         this.Id = Id;
     }

     /**
      * Exact, case-sensitive comparison against the id attribute text.
      */
     public Boolean hasId(String Id)
     {
         return this.Id.contentEquals(Id);
     }

     public String getName() { return Name; }
     public String getId() { return Id; }
     }

     /**
      * One variable-equals-expression pair from an assignment label; the expression is kept as raw
      * text, with whitespace already removed by parseUpdate.
      */
     public class Assignment{
         // v = Expression
         private Variable v;
         private String Expression;

         public Assignment(Variable v, String Expression){
             this.v = v;
             this.Expression = Expression;
         }

         // For enforcing parallel update
         public void UpdateWithPreviousSeenAssignments(List<Assignment> assignlist){
             // Rewrites the expression so it reads only values from before the whole update: each
             // identifier that an earlier assignment in assignlist sets is replaced by that
             // assignment's expression. Earlier entries were rewritten the same way, so chains
             // resolve; for x=x+1 followed by y=x*2, y's expression becomes (x+1)*2. Only the
             // characters in Marks split tokens, and the text between two marks is compared whole
             // against variable names.
             String Marks = " +-*/()";
             String IdentifierBuf = "";
             String result = "";

             // The trailing mark flushes the last identifier inside the loop
             String ExpressionEndedWithPlus = this.Expression + "+";


             for(int i=0;i<ExpressionEndedWithPlus.length();i++){
                 char c = ExpressionEndedWithPlus.charAt(i);

                 // Each mark closes the token collected so far, which is then either substituted
                 // or copied, followed by the mark itself.
                 if (Marks.contains(Character.toString(c))){
                     // Iterate through assignment list and look for IdentifierBuf
                     boolean replacementDone = false;
                     // When the list assigns the same variable twice, the latest match is used,
                     // since it holds the value a sequential update would give.
                     for(int j = assignlist.size()-1; j >= 0; j--){
                         Assignment as = assignlist.get(j);
                         String variableName = as.getVariable().getName();
                         String replacementExpression = as.getExpression();

                         // Is variable in the assignment list?
                         if (IdentifierBuf.contentEquals(variableName)){
                             // Substituted expressions are parenthesized so they keep their precedence
                             result = result + "(" + replacementExpression + ")";
                            
                             replacementDone = true;
                             break;
                         }
                     }

                     // Tokens that no earlier assignment sets, such as numbers or untouched
                     // variables, are copied as written.
                     if (!replacementDone)
                         result = result + IdentifierBuf;
                     result = result + c;
                     IdentifierBuf = "";
                 }
                 else{
                     IdentifierBuf += c;
                 }

             }

             // Delete extra +
             result = result.substring(0,result.length() -1);

             // Example: expression x+1 with an earlier x=x*2 becomes (x*2)+1+ in the loop, then
             // (x*2)+1 after the trim; an empty expression ends up empty again.
             this.Expression = result;
         }

         public Variable getVariable(){
             return this.v;
         }

         public String getExpression(){
             return this.Expression;
         }

     }

     /**
      * An edge with optional guard text, an optional action call and its assignments in label
      * order; From or To is null when its ref id matched no location.
      */
     public class Transition{
     private Location From, To;
     private String Guard;
     private Synchronization IOActionCall;
     private List<Assignment> Update; //Variable being assigned, Expression

     public Transition(Location From, Location To, String Guard, Synchronization IOActionCall, List<Assignment> Update)
     {
         this.From = From;
         this.To = To;
         this.Guard = Guard;
         this.Update = Update;

         this.IOActionCall = IOActionCall;
     }

         /**
          * Returns the stored list itself, already rewritten when parallel updates were requested.
          */
         public List<Assignment> getUpdates(){
             return this.Update;
         }


     public Location getFrom() { return From; }
     public Location getTo() { return To; }
     public String getGuard() { return Guard; }
     public Synchronization getIOActionCall() { return IOActionCall; }

     public String getUpdate(Variable v) {
     // Looks for variable being assigned and return its update expression
     String VarName = v.getName();
     String result = VarName; // Without an update the variable keeps its own value

     // Matches by object identity, since Variable does not override equals, so v must be the
     // instance returned by getVariable. A later assignment to the same variable overrides an
     // earlier one: x=1,x=2 yields 2.
     for (Assignment as : Update) {
         if (as.getVariable().equals(v)){
             result = as.getExpression();
         }
     }

         return result;
     }
     
     }

     /**
      * A declared int or const; constants are stored exactly like variables, with nothing marking
      * them read-only.
      */
     public class Variable {
     private String Name;
     private String DefaultValue;

     public Variable(String Name, String DefaultValue)
     {
         this.Name = Name;
         this.DefaultValue = DefaultValue;
     }

     public String getName() { return Name; }
     /**
      * Returns the initial value as written in the declaration, e.g. -5, or the text 0 when none
      * was given.
      */
     public String getDefaulValue()
     {
         if (DefaultValue!=null)
             return DefaultValue;
         else
             return "0";
     }
     }

     /**
      * An action signature: its name and how many arguments a call must pass, which
      * parseSynchronization checks.
      */
     public class IOAction {
         private String Name;
         private int ParameterNumber;

         public IOAction(String Name, int ParameterNumber)
         {
             this.Name = Name;
             this.ParameterNumber = ParameterNumber;
         }

         public String getName() { return Name; }
         public int getParameterNumber() { return ParameterNumber; }
     }

     /**
      * Adds optional per-parameter value ranges; an unset range falls back to the bounds passed to
      * the Parser constructor.
      */
     public class InputAction extends IOAction {

     private Integer[] UpperBounds;
     private Integer[] LowerBounds;
         
     public InputAction(String Name, int ParameterNumber) {
         super(Name, ParameterNumber);

         // Slots start as null, meaning no bound was written for that parameter.
         UpperBounds = new Integer[ParameterNumber];
         LowerBounds = new Integer[ParameterNumber];
     }

     public void setLowerBound(int idx,int v)
     {
         LowerBounds[idx] = v;
     }
     public int getLowerBound(int idx)
     {
         // idx must be below ParameterNumber or the array access throws; Parser.this reaches the
         // defaults, which the constructor sets before any parsing.
         if (LowerBounds[idx]!=null)
             return LowerBounds[idx];
         else
             return Parser.this.LowerBound;
     }
     public void setUpperBound(int idx,int v)
     {
         UpperBounds[idx]=v;
     }
     public int getUpperBound(int idx)
     {
         if (UpperBounds[idx]!=null)
             return UpperBounds[idx];
         else
             return Parser.this.UpperBound;
     }
     }

     /**
      * A concrete action call on a transition: the matched signature plus the argument texts in
      * call order.
      */
     public class Synchronization {
     private IOAction ActionType;
     private List<String> Parameters;

     public Synchronization(IOAction ActionType, String[] Parameters)
     {
         this.ActionType = ActionType;

         // Arrays.asList gives a fixed-size list backed by the array, so adding or removing on it
         // throws; setParameters can swap in another list.
         if (Parameters != null) this.Parameters = Arrays.asList(Parameters);
         else this.Parameters = new ArrayList<>();
     }

     public IOAction getActionType() { return ActionType; }

     public List<String> getParameters() { return Parameters; }
     public void setParameters(List<String> params) { this.Parameters = params; }
     }

    /**
     * Boxed and null until the constructor assigns them; InputAction unboxes them when a parameter
     * has no own bound.
     */
    private Integer LowerBound = null;
    private Integer UpperBound = null;
    /**
     * When true, parseUpdate rewrites each assignment in terms of values from before the
     * transition.
     */
    private boolean makeUpdatesParallel;
    
     public String getName() { return Name; }
     public boolean getMakeUpdatesParallel() { return makeUpdatesParallel; }
     public List<Location> getLocationList() { return LocationList; }
     public List<Variable> getVariableList() { return VariableList; }
     
     public List<IOAction> getIOActionList() { return ActionTypeList; }

     /**
      * Reference comparison works because every transition's endpoints come from getLocation on
      * LocationList; returns an empty list when nothing starts at l.
      */
     public List<Transition> getTransitionsFrom(Location l)
     {
     List<Transition> result = new ArrayList<Transition>();

     for (Transition t : TransitionList) {
         if (t.getFrom()==l)
             result.add(t);
     }

     return result;
     }

     public Location getInitLocation() { return Init; }

     /**
      * Linear search by id; null when no location has it.
      */
     private Location getLocation(String Id) {
     for (Location l : LocationList) {
         if (l.hasId(Id))
             return l;
     }

     return null;
     }
    
    ////////////////////////////
    //          XML           //
    ////////////////////////////
    
    // Treats every parser warning and error as fatal
    private class UppaalErrorHandler implements ErrorHandler {
        /**
         * Each callback embeds the original SAXParseException in the thrown SAXException, so the
         * caller still gets its position details.
         */
        @Override
        public void warning(SAXParseException exception) throws SAXException {
            throw new SAXException(exception);

        }
        @Override
        public void error(SAXParseException exception) throws SAXException {
            throw new SAXException(exception);

        }
        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            throw new SAXException(exception);
        }

    }

    // Avoiding the DTD download: the external DTD reference is replaced by a local one
    private String getOfflineXmlStringWithExternalDTDReplacedWithLocalDTD( String filepath, String localDtdFilepath ) throws ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException, IOException {


        // First pass: a plain, non-validating parse, so the document loads even when its declared
        // DTD is unreachable.
        File file = new File(filepath);
        //Create a non-validating DocumentBuilderFactory that does not load the external DTD
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setValidating(false);
        // These features stop the parser from fetching the declared DTD and from resolving
        // external general or parameter entities.
        dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        //Create DocumentBuilder and parse the XML
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse( file );

        DOMSource source = new DOMSource( doc );
        StreamResult result = new StreamResult( new StringWriter() );
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // Serializing with this property writes a doctype whose system id is the local DTD path,
        // so the second pass validates against that file instead.
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, localDtdFilepath );
        transformer.transform( source, result );
        return result.getWriter().toString();
    }

    private Document getXmlDocumentOffline( String filepath, String localDtdFilepath ) throws ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException, IOException {

        // Second pass: the text is parsed again with validation, which is needed because ignoring
        // element-content whitespace only takes effect in validating mode; the constructor's tree
        // walk relies on that whitespace being gone between elements.
        String result = getOfflineXmlStringWithExternalDTDReplacedWithLocalDTD( filepath, localDtdFilepath );

        //Create a DocumentBuilderFactory that validates against the local DTD
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setValidating(true);

        //Create DocumentBuilder and parse the XML
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setErrorHandler( new UppaalErrorHandler() );
        Document doc = db.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
        // normalize merges adjacent text nodes, so getText sees a label's whole text in one first
        // child.
        doc.getDocumentElement().normalize();

        return doc;
    }
    

    /**
     * Reads the text of an element's first child; an element with no children throws here, so
     * declaration callers check hasChildNodes first.
     */
    private String getText(Node n) { return n.getFirstChild().getNodeValue(); }
    /**
     * The attribute must exist; getNamedItem returns null for a missing one and the call then
     * throws.
     */
    private String getAttribute(Node n,String attr) { return n.getAttributes().getNamedItem(attr).getNodeValue(); }
    /**
     * Case-insensitive, so Location and location both match.
     */
    private Boolean hasName(Node n,String Name) { return n.getNodeName().equalsIgnoreCase(Name); }

    /**
     * First variable with this exact name, or null; parseUpdate turns null into a ParseException.
     */
    public Variable getVariable(String name) {
    for (Variable v : VariableList) {
        if (name.contentEquals(v.getName()))
            return v;
    }

    return null;
    }

    /**
     * First action with this exact name, or null; parseSynchronization turns null into a
     * ParseException.
     */
    private IOAction getIOAction(String name) {
    for (IOAction i : ActionTypeList) {
        if (name.contentEquals(i.getName()))
            return i;
    }

    return null;
    }

    /**
     * Bounds are the defaults for input parameters without their own range, and
     * makeUpdatesParallel is passed down to each transition's update parsing. All parsing happens
     * here, so a constructed Parser is fully populated or an exception was thrown.
     */
    public Parser(String FileName, String localDtdFile, int lowerBound, int upperBound, boolean makeUpdatesParallel) throws ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException, IOException, Exception
    {
    VariableList = new ArrayList<Variable>();
    LocationList = new ArrayList<Location>();
    TransitionList = new ArrayList<Transition>();
    ActionTypeList = new ArrayList<IOAction>();

    UpperBound = upperBound;
    LowerBound = lowerBound;
    this.makeUpdatesParallel = makeUpdatesParallel;


    
    Document doc = getXmlDocumentOffline( FileName, localDtdFile );
    Node root = doc.getDocumentElement(); 
    
    // Skip ahead to the global declaration or the first template
    Node n,template;
    // The root must contain a declaration or template child; a declaration found here is the
    // global one, before any template.
    template = root.getFirstChild();
    while (!hasName(template,"declaration") && !hasName(template,"template"))
            template = template.getNextSibling();
    
    if (hasName(template, "declaration")){
    //Parse global decls and io-action definitions    
    String P = template.hasChildNodes() ? getText(template) : "";

    parseDeclaration(VariableList,ActionTypeList,P);

    while (!hasName(template,"template"))
        template = template.getNextSibling();
    }
    
    // Only the first template is read; its children are walked below and later templates are never
    // visited.
    n = template.getFirstChild();

    // The template's first child must be its name element.
    this.Name = getText(n); //Template name       
        
    n = n.getNextSibling();
    while (n != null)
    {
        // Template-local declarations go into the same lists as the globals, visible by name to
        // every later transition.
        if (hasName(n, "declaration") && n.hasChildNodes())
        {
            //Parse process declaration
            String P = getText(n);
    
            parseDeclaration(VariableList,ActionTypeList,P);
        }
        if (hasName(n, "location")) //Parse Locations
        {
            String NodeId = getAttribute(n,"id");            
            Node name = n.getFirstChild();
            String NodeName = null;
            // Only the first child is checked; a location without a leading name element gets a
            // null name.
            if (name!=null && name.getNodeName().contentEquals("name")){
                NodeName = getText(name);
            }
            LocationList.add(new Location(NodeName,NodeId));
        }
        if (hasName(n,"init")) { //Init state
            // The ref attribute holds a location id; if no location parsed so far has it, Init
            // becomes null.
            String InitNodeName = getAttribute(n,"ref");
            Init = getLocation(InitNodeName);
        }
        if (hasName(n,"transition")) //Parse transition declarations
        {
            
            // Transitions are parsed when reached, so the variables and actions they use must be
            // declared earlier in the document.
            TransitionList.add(parseTransition(n,makeUpdatesParallel));
        }
        
        n = n.getNextSibling();
    }
    
    }

    /////////////////////////////
    //     Subtree parsing     //
    /////////////////////////////

    public class ParseException extends Exception{

         public ParseException(String ErrorMsg){
             super(ErrorMsg);
         }

     }

    /**
     * Splits an assignment label into Assignments in textual order. Example: x = x+1; y = x
     * becomes x=x+1;y=x and splits into two parts; with makeUpdatesParallel the second becomes
     * y=(x+1). A null label yields an empty list.
     */
    private List<Assignment> parseUpdate(String update, boolean makeUpdatesParallel) throws ParseException {
    List<Assignment> result = new ArrayList<Assignment>();

    if (update==null) return result;

    update = update.replaceAll("\\s","");

    // Empty pieces, as from a trailing separator, are skipped below.
    String[] ValueGives = update.split("[,;]");
    for (String vg : ValueGives)
    {
        if (vg.length()!=0)
        {
            // Exactly one = is required, so == is rejected here, and x+=1 fails the name lookup
            // because the name part is x+.
            String[] vga = vg.split("=");
            if (vga.length!=2) throw new ParseException("Invalid update: " + update);
            
            Variable v = getVariable(vga[0]);
            if (v == null) throw new ParseException("Invalid update (no such variable): " + update);
            
            Assignment newValueGive = new Assignment(v,vga[1]);

            // The rewrite sees only assignments already in result, i.e. those written to its left.
            if (makeUpdatesParallel) {
                newValueGive.UpdateWithPreviousSeenAssignments(result);
            }
            result.add(newValueGive);
        }
    }

    return result;
    }

    
    private Synchronization parseSynchronization(String sync) throws ParseException
    {
    // Example: Ipress(k, 3) becomes Ipress(k,3); the name is Ipress, the argument text k,3 splits
    // into k and 3, and that count must equal the declared parameter number.
    sync = sync.replaceAll("\\s","");

    // The call must be a name followed by a parenthesized, possibly empty argument list; a form
    // without parentheses is rejected.
    if (!sync.matches(RegEx.id + "\\(((.+,)*.+)?\\)"))
        throw new ParseException("Invalid IOAction call: " + sync);

    int idx = sync.indexOf('(');
    String FunName = sync.substring(0,idx);

    IOAction ActionType = getIOAction(FunName);
    if (ActionType == null)
        throw new ParseException("Unknown IOAction name: " + FunName);

    String ParamString = sync.substring(idx,sync.length());
    // All parentheses are removed, including any inside an argument, before splitting on commas.
    ParamString = ParamString.replaceAll("[\\(\\)\\s]","");

    String[] Parameters = ParamString.split(",");
    // Splitting an empty string yields one empty element, so an empty argument list is mapped to
    // null and counted as zero.
    if (ParamString.length()==0) Parameters = null;

    int ParNum = ActionType.getParameterNumber();
    int numberOfActualParameters;

    if (Parameters ==null)
        numberOfActualParameters = 0;
    else
        numberOfActualParameters = Parameters.length;
    
    if ( numberOfActualParameters !=ParNum)
        throw new ParseException("Wrong number of parameters! Expected " + ParNum + " got " + numberOfActualParameters + ".\n" +
                                 "Error happened when parsing action: " + sync);

    return new Synchronization(ActionType,Parameters);
    }

    private Transition parseTransition(Node n, boolean makeUpdatesParallel) throws ParseException
    {
    // The first two children must be the source and target elements, each with a ref attribute
    // holding a location id.
    Node t = n.getFirstChild();
    
    //Locations
    String From = getAttribute(t,"ref");
    t = t.getNextSibling();
    String To = getAttribute(t,"ref");
    t = t.getNextSibling();
    
    String Guard = null;
    String Update = null;
    Synchronization IOActionCall = null;

    // Labels are read until the first non-label child; if a kind appears twice the last one wins,
    // and other kinds are ignored.
    while (t!=null && hasName(t,"label"))
    {
        String Kind = getAttribute(t,"kind");
        //Guard
        if (Kind.equalsIgnoreCase("guard")) Guard = getText(t);
        //Assignment
        if (Kind.equalsIgnoreCase("assignment") ) Update = getText(t);
        //Synchronisation
        if (Kind.equalsIgnoreCase("synchronisation"))
            IOActionCall = parseSynchronization(getText(t));

        t = t.getNextSibling();
        
    }

   // Updates are parsed only after all labels are read; unknown location ids give null endpoints.
   return new Transition(getLocation(From),getLocation(To),Guard,IOActionCall,parseUpdate(Update,makeUpdatesParallel));
    }

    ////////////////////////////
    //    Program parsing     //
    ////////////////////////////

    enum Comment {Line,Block,None};

    private String removeComments(String code)
    {
    // Scans with a three-state machine: in Line mode everything through the newline is dropped, in
    // Block mode everything through the closing star-slash, otherwise characters are copied.
    // Example: int a; // n, newline, int b; gives int a; int b;.
    String Clear = "";
    Comment c = Comment.None;

    for (int i=0;i<code.length();i++)
    {
        if (c==Comment.Line && code.charAt(i) == '\n') c = Comment.None; else
        if (c==Comment.Block && code.charAt(i) == '*' && code.charAt(i+1) == '/') {c = Comment.None; i++;} else
        if (c==Comment.None)
        {
        // On an opening marker the index also skips its second character, and the check below
        // keeps the first one out of the output.
        if (code.charAt(i) == '/' && code.charAt(i+1) == '/') { c = Comment.Line; i++;}
        else if (code.charAt(i) == '/' && code.charAt(i+1) == '*') { c = Comment.Block; i++;}

        if (c == Comment.None) Clear += code.charAt(i);
        }
    }
        
    return Clear;
    }

    private void parseDeclaration(List<Variable> VarList, List<IOAction> FunList, String Code) throws ParseException {

    // All whitespace is removed after comments, so int x = 5, y; is matched as intx=5,y; with
    // keywords fused to names. Each loop pass consumes one declaration from the front of Clear.
    String Clear = removeComments(Code).replaceAll("\\s","");
    
    //No function support for vars yet

    //Declarations (int, int=val)
    String IntDecl = "int(" + RegEx.id + "(=" + RegEx.number +")?,)*"
                    + RegEx.id +"(=" + RegEx.number +")?;";

    // Expects const int: the regex reads constintN=3; as const plus the id intN, and the branch
    // below cuts the eight characters of constint, leaving N=3.
    String constDecl = "const(" + RegEx.id + "(=" + RegEx.number +")?,)*"
                    + RegEx.id +"(=" + RegEx.number +")?;";

    //IOAction definition
    String InputParameter = "int(\\[" + RegEx.number+"," + RegEx.number+"\\])?" + RegEx.id;
    // An input action is void, a name starting with I, parameters written as int or int[low,high]
    // followed by a name, and a braced body; an output action, named with O, takes only plain int
    // parameters.
    String InputDecl = "void" + RegEx.InputId + "\\((("+InputParameter+",)*" + InputParameter + ")?\\)\\{(.*)\\}";

    String OutputParameter = "int" + RegEx.id;    
    String OutputDecl = "void" + RegEx.OutputId + "\\((("+OutputParameter+",)*" + OutputParameter + ")?\\)\\{(.*)\\}";

    //Global UPPAAL boilerplate, skipped
    String ConstDecl = "constants=((" + RegEx.number + "),)*" + "(" + RegEx.number + ");";
    String MinDecl = "min_value="+RegEx.number+";";
    String MaxDecl = "max_value="+RegEx.number+";";
    String LtsMinDecl = "lts_min_value="+RegEx.number+";";
    String LtsMaxDecl = "lts_max_value="+RegEx.number+";";
    String LtsIntTypeDecl = "lts_int_type="+ RegEx.id + ";";
    String LtsNatTypeDecl = "lts_nat_type="+ RegEx.id + ";";

    String Decl = null;

    while (Clear.length()!=0)
    {
        // Each pattern is tried against the whole remaining text with a trailing (.*), so it only
        // has to match at the front; the first matching branch wins, in the order written.
        if (Clear.matches(IntDecl+"(.*)")) //DeclarationS
        {
            // The declaration runs to its first semicolon, which the pattern guarantees exists, so
            // Clear shrinks on every pass.
            int Idx = Clear.indexOf(';')+1;
            Decl = Clear.substring(0,Idx);

            Clear = Clear.substring(Idx);

            // Example: intx=5,y; becomes x=5,y, giving x with default text 5 and y with none.
            Decl = Decl.substring("int".length(),Decl.length()-1);

            String[] IntVars = Decl.split(",");

            for (int i=0;i<IntVars.length;i++)
            {
                if (IntVars[i].matches(RegEx.id)) //One
                        VarList.add(new Variable(IntVars[i],null));
                else {
                    String[] DeclParts = IntVars[i].split("=");
                        VarList.add(new Variable(DeclParts[0],DeclParts[1]));
                }
            }

        } else
        if (Clear.matches(constDecl+"(.*)"))
        {
            int Idx = Clear.indexOf(';')+1;
            Decl = Clear.substring(0,Idx);

            Clear = Clear.substring(Idx);

            Decl = Decl.substring("constint".length(),Decl.length()-1);

            String[] IntVars = Decl.split(",");

            for (int i=0;i<IntVars.length;i++)
            {
                if (IntVars[i].matches(RegEx.id)) //One
                        VarList.add(new Variable(IntVars[i],null));
                else {
                    String[] DeclParts = IntVars[i].split("=");
                        VarList.add(new Variable(DeclParts[0],DeclParts[1]));
                }
            }
            
        } else

        if (Clear.matches(InputDecl+"(.*)")) {
            // Everything up to the first closing brace is taken as this declaration, so the body
            // must not contain one of its own.
            int Idx = Clear.indexOf('}')+1;
            Decl = Clear.substring(0,Idx); //Full declaration

            Clear = Clear.substring(Idx);

            Idx = Decl.indexOf(')');
            Decl = Decl.substring(0,Idx); //Cut off ")" and the body

            Idx = Decl.indexOf('(');
            // The name is the text between void and the opening parenthesis.
            String FunName = Decl.substring("void".length(),Idx);
            Decl = Decl.substring(Idx+1); // Remove FunName(
            // Bounds contain commas, so parameters are split where ,int starts a new one:
            // int[0,3]k,intm becomes int[0,3]k@intm, then int[0,3]k and intm.
            String[] params = Decl.replace(",int", "@int").split("@");
            // An empty list still splits into one empty string, hence the explicit zero.
            InputAction NewAction = new InputAction(FunName,  (Decl.length()==0 ? 0 : (params.length)) );
            
            for (int i=0;i<params.length;i++) {
                // Only parameters written with brackets get bounds: for int[0,3]k the text 0,3
                // gives low 0 and high 3, while the rest keep the Parser defaults.
                if (params[i].matches(".+\\[.+,.+\\].+")) { //Found intTyped parameter with bounds
                        int idx1 = params[i].indexOf("[")+1;
                        int idx2 = params[i].indexOf("]");

                        String[] Bounds = params[i].substring(idx1,idx2).split(",");
                        
                        int low = Integer.parseInt(Bounds[0]);
                        NewAction.setLowerBound(i,low);

                        int high = Integer.parseInt(Bounds[1]);
                        NewAction.setUpperBound(i,high);
                }
            }
            
            FunList.add( NewAction );
        } else

        if (Clear.matches(OutputDecl+"(.*)")) {
            // Output parameters carry no bounds, so only their count matters: commas plus one,
            // e.g. intx,inty gives 2, or zero for empty parentheses.
            int Idx = Clear.indexOf('}')+1;
            Decl = Clear.substring(0,Idx); //Full declaration

            Clear = Clear.substring(Idx);

            Idx = Decl.indexOf(')');
            Decl = Decl.substring(0,Idx); //Cut off ")" and the body

            Idx = Decl.indexOf('(');
            String FunName = Decl.substring("void".length(),Idx);
            Decl = Decl.substring(Idx+1);
            int comas =  Decl.replaceAll("[^,]","").length();
            IOAction NewAction = new IOAction(FunName,  (Decl.length()==0 ? 0 : comas+1)  );

            FunList.add( NewAction );

        } else
            
        if (Clear.matches(MaxDecl+"(.*)")) {
               int Idx = Clear.indexOf(';')+1;               
               Clear = Clear.substring(Idx);
        } else
        if (Clear.matches(MinDecl+"(.*)")) {
               int Idx = Clear.indexOf(';')+1;
               Clear = Clear.substring(Idx);
        } else

        if (Clear.matches(LtsMinDecl+"(.*)")) {
               int Idx = Clear.indexOf(';')+1;
               Clear = Clear.substring(Idx);
        } else
        if (Clear.matches(LtsMaxDecl+"(.*)")) {
               int Idx = Clear.indexOf(';')+1;
               Clear = Clear.substring(Idx);
        } else
        if (Clear.matches(LtsIntTypeDecl+"(.*)")) {
               int Idx = Clear.indexOf(';')+1;
               Clear = Clear.substring(Idx);
            } else
        if (Clear.matches(LtsNatTypeDecl+"(.*)")) {
               int Idx = Clear.indexOf(';')+1;
               Clear = Clear.substring(Idx);
        } else
        if (Clear.matches(ConstDecl+"(.*)")) {
                // Text matching none of the patterns stops parsing with a ParseException quoting
                // at most its first 20 characters, in the whitespace-free form.
                int Idx = Clear.indexOf(';')+1;
               Clear = Clear.substring(Idx);
        } else

            
        throw new ParseException("Can not parse global declarations. Error near: " + Clear.substring(0, Math.min(20, Clear.length())));
    }

    }
}
