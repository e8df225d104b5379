package com.telvatec.sqbx.utilities;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvatec.receive.main.AppLogger;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/***
 * <p>
 * Wraps a formula structure around a collection of views.
 * Builds an abstract syntax tree from the formula and binds views to the individual elements of the formula
 * so they can receive values from the formula.
 * Constant formulas (formulas which reference no form values) are registered with the binder when a view is bound.
 *
 */
public class FormulaBinder {

    public ExpressionNode root = new ExpressionNode();

    /**
     * field name -> view that receives this formula's result.
     */
    public ConcurrentHashMap<String, View> views;

    public boolean isConstant;

    /**
     * null unless parsing failed, then "Syntax error: <expression> at char <n>".
     */
    public String error;

    /***
     * parse a text formula and return the equivalent expression tree
     * @param context - application context
     * @param expression - the formula
     * @param binder - the form view binder
     */
    public FormulaBinder(Context context, String expression, FormBinder binder){

        // names of fields this formula references, each kept once. An empty list at the end marks
        // the formula constant.
        ArrayList<String> missingDependents = new ArrayList<>();


        //set the type of the root node to value
        root.type = TokenType.VALUE;
        this.views = new ConcurrentHashMap<String, View>();

        //current node is the root so this is where we start binding to nodes
        ExpressionNode currentNode = this.root;


        //only initialize token patterns once
        if(!TokenPatterns.initialized){
            TokenPatterns.initialize(context);
        }

        String token;
        String accumulation = "";
        int len = expression.length();
        isConstant = false;
        boolean escaped = false;
        int errAt = 0;
        int tokenPos = 0;

        //skip start equals
        if(expression.charAt(0) == '='){
            tokenPos = 1;
        }

        //look for formula errors
        boolean error = false;

        expression.equalsIgnoreCase("[recipientstate]");

        //step through the formula chars one by one
        //throw an error if an unexpected / unsupported pattern is received
        while(tokenPos < len){

            // tokenPos is advanced before the read, so the current char sits at tokenPos - 1.
            // errAt = tokenPos - 1 is therefore its zero-based index in the full expression, e.g.
            // "=x\"y\"" fails at the quote with errAt 2.
            tokenPos++;

            token = String.valueOf(expression.charAt(tokenPos - 1));

            //do nothing with whitespace
            if(TokenPatterns.isWhitespace(token) && currentNode.type != TokenType.LITERALCAPTURE){
                escaped = false;
                continue;
            }

            //if the charset is a token then could be a beginning, ending, or operator char
            if(!escaped && TokenPatterns.isSyntaxToken(token)){

                // a quote only closes a quoted literal, but an unescaped ']' closes whatever node
                // is current, a literal included. Quoted text that needs a ']' must write it as
                // \].
                if((token.equalsIgnoreCase(Symbols.quote) && currentNode.type == TokenType.LITERALCAPTURE) || token.equalsIgnoreCase(Symbols.closeBracket)){


                    currentNode.appendText(accumulation);

                    currentNode = currentNode.parent;

                    // the text between brackets is a field name. This formula is added to the
                    // binder's list for that name at most once, because missingDependents
                    // remembers names already seen, so "[a]+[a]" registers it once.
                    if(token.equalsIgnoreCase(Symbols.closeBracket)){
                        if(!binder.dependents.containsKey(accumulation)){
                            binder.dependents.put(accumulation, new ArrayList<>());
                        }

                        if(missingDependents.indexOf(accumulation) == -1){
                            missingDependents.add(accumulation);
                            binder.dependents.get(accumulation).add(this);
                        }
                    }


                    accumulation = "";
                    continue;
                }

                //we're not inside of any capture gates;
                //check to see if we're getting ready for an operator
                if(currentNode.type != TokenType.LITERALCAPTURE && currentNode.type != TokenType.VARIABLE){
                    if(token.equalsIgnoreCase(Symbols.openParen)){

                        //we have a function name on top of the parentheses
                        if(TokenPatterns.isFunctionToken(accumulation)){
                            ExpressionNode f = new ExpressionNode();
                            f.name = accumulation.toUpperCase();
                            f.type = TokenType.FUNCTION;
                            f.parent = currentNode;

                            currentNode.children.add(f);
                            currentNode = f;

                            //gather the function arguments within the scope of this parentheses
                            ExpressionNode child = new ExpressionNode();
                            child.name = token;
                            child.text = Symbols.closeParen;
                            child.type = TokenType.CAPTURE;
                            child.parent = currentNode;

                            currentNode.children.add(child);

                            //the current node is now the new child until the capture is closed
                            currentNode = child;
                        }
                        else{
                            //gather the function arguments within the scope of this parentheses
                            ExpressionNode child = new ExpressionNode();
                            // a parenthesis not preceded by a known function name is a plain
                            // grouping capture. Any text accumulated before it is dropped by the
                            // reset at the end of this block.
                            child.name = token;
                            child.text = Symbols.closeParen;
                            child.type = TokenType.CAPTURE;
                            child.parent = currentNode;

                            currentNode.children.add(child);

                            //the current node is now the new child until the capture is closed
                            currentNode = child;
                        }
                    }
                    else if(token.equalsIgnoreCase(Symbols.openBracket)){
                        ExpressionNode child = new ExpressionNode();
                        child.name = token;
                        child.text = Symbols.closeBracket;
                        child.type = TokenType.VARIABLE;
                        child.parent = currentNode;
                        currentNode.children.add(child);
                        currentNode = child;
                    }
                    else if(token.equalsIgnoreCase(Symbols.quote)){
                        //opening a literal capture cannot happen without a valid preceding command
                        if(accumulation != null && !accumulation.isEmpty()){
                            errAt = tokenPos - 1;
                            error = true;
                            break;
                        }

                        ExpressionNode child = new ExpressionNode();
                        child.name = token;
                        child.text = Symbols.quote;
                        child.type = TokenType.LITERALCAPTURE;
                        child.parent = currentNode;
                        currentNode.children.add(child);
                        currentNode = child;
                    }
                    else if(TokenPatterns.isComparisonToken(token)){

                        // consecutive comparison chars build one operator: in "[a]>=5" the '>'
                        // creates the node and the '=' extends its name to ">=". Text between
                        // them, as in "[a]>5=", is a syntax error.
                        if(currentNode.type != TokenType.LOGICOPERATOR){

                            ExpressionNode child = new ExpressionNode();
                            child.name = token;
                            child.type = TokenType.LOGICOPERATOR;
                            child.parent = currentNode;


                            //move un-deferred children left of the operator
                            int s = 0;

                            // deferred children are finished arguments of the enclosing capture
                            // and stay in place. Only the children after them become the
                            // operator's left operands.
                            while(s < currentNode.children.size() && currentNode.children.get(s).deferred){
                                s++;
                            }

                            //append previous siblings as children to this operator
                            if(currentNode.children.size() > s && !currentNode.children.get(s).deferred){
                                ArrayList<ExpressionNode> moved = new ArrayList<ExpressionNode>(currentNode.children.subList(s, currentNode.children.size()));

                                child.children.addAll(moved);
                                currentNode.children.removeAll(moved);
                            }

                            // text typed just before the comparison becomes its first operand as a
                            // VALUE node.
                            if(accumulation != null && !accumulation.isEmpty()){
                                ExpressionNode next = new ExpressionNode();
                                next.type = TokenType.VALUE;
                                next.parent = child;
                                next.appendText(accumulation);

                                child.children.add(next);
                            }

                            currentNode.children.add(child);
                            // the comparison becomes the current node, so following text and the
                            // closing ',' or ')' attach to it.
                            currentNode = child;

                            accumulation = "";
                        }
                        else{
                            //we're part of an operator, if the accumulation buffer is empty
                            if(accumulation == null || accumulation.isEmpty()){
                                currentNode.name = currentNode.name + token;
                                accumulation = "";
                            }
                            else{
                                errAt = tokenPos - 1;
                                error = true;
                                break;

                            }
                        }
                    }
                    else if(TokenPatterns.isArithmeticToken(token)){
                        // '.' is the concatenation operator, so outside quotes "1.5" parses as 1 .
                        // 5 rather than as one number.
                        ExpressionNode child = new ExpressionNode();

                        child.name = token;
                        child.type = TokenType.OPERATOR;
                        child.parent = currentNode;


                        //move previous accumulation as a child
                        if(accumulation != null && !accumulation.isEmpty()){
                            ExpressionNode next = new ExpressionNode();
                            next.type = TokenType.VALUE;
                            next.parent = child;
                            next.appendText(accumulation);

                            child.children.add(next);

                            // unlike a comparison, an arithmetic operator is added as a sibling
                            // and does not become the current node.
                            currentNode.children.add(child);
                            accumulation = "";
                        }
                        else{
                            //no accumulation and at least one previous sibling
                            //then append the last sibling to this operator
                            if(!currentNode.children.isEmpty()){

                                // a deferred last sibling is a finished argument and stays in place
                                if(!currentNode.children.get(currentNode.children.size() - 1).deferred){
                                    ArrayList<ExpressionNode> moved = new ArrayList<ExpressionNode>(currentNode.children.subList(currentNode.children.size() - 1, currentNode.children.size()));

                                    if(currentNode.children.size() > 0){
                                        currentNode.children.remove(currentNode.children.size() - 1);
                                    }
                                    child.children.addAll(moved);
                                }
                                currentNode.children.add(child);
                            }
                            else{
                                //an operator without any operand
                                errAt = tokenPos - 1;
                                error = true;
                                break;
                            }
                        }

                        // an operator sibling on the left still waits for its right operand, which
                        // is this one's left operand: it takes that operand and becomes this one's
                        // left operand instead, unless it is + - . before * or /. So "10-2-3" gives
                        // 5 and "2+3*4" gives 14.
                        for(int p = currentNode.children.size() - 2; p >= 0 && currentNode.children.get(p).type == TokenType.OPERATOR && !currentNode.children.get(p).deferred
                                && ("*/".contains(currentNode.children.get(p).name) || !"*/".contains(child.name)); p--){
                            ExpressionNode left = currentNode.children.remove(p);
                            left.children.add(child.children.remove(0));
                            child.children.add(0, left);
                        }

                    }
                    else if(currentNode.type == TokenType.CAPTURE){

                        if(accumulation != null && !accumulation.isEmpty()){
                            if(token.equalsIgnoreCase(Symbols.closeParen)){
                                //append to previous node if it contains math expressions
                                if(currentNode.children.size() > 0){
                                    ExpressionNode previousChild = currentNode.children.get(currentNode.children.size()-1);
                                    if(previousChild.type == TokenType.OPERATOR || previousChild.type == TokenType.LOGICOPERATOR){
                                        previousChild.appendText(accumulation);
                                    }
                                    else{
                                        currentNode.appendText(accumulation);
                                    }
                                }
                                else{
                                    currentNode.appendText(accumulation);
                                }
                            }
                            else{
                                // on ',' the pending text becomes a separate VALUE argument.
                                ExpressionNode next = new ExpressionNode();
                                next.type = TokenType.VALUE;
                                next.parent = currentNode;
                                next.appendText(accumulation);
                                currentNode.children.add(next);
                            }
                            accumulation = "";
                        }

                        //if the capture has children then move the last one into its own node
                        //as the expressions within a capture need to be deferred until all of the parameters
                        //have been loaded into the node
                        if(currentNode.children.size() > 0){
                            //check to see if the children are deferred already

                            //walk through the children until we get to a non-deferred child
                            int i = 0;
                            // after each ',' or ')', everything added since the last deferred
                            // child is folded into one deferred node, or a lone child is flagged.
                            // Each argument of "IF(c,x,y)" thus ends up as exactly one deferred
                            // child, in order.
                            while(i < currentNode.children.size() && currentNode.children.get(i).deferred){
                                i++;
                            }

                            if(currentNode.children.size() > i && !currentNode.children.get(i).deferred){
                                if(i == currentNode.children.size() - 1){
                                    currentNode.children.get(i).deferred = true;
                                }
                                else{
                                    ArrayList<ExpressionNode> moved = new ArrayList<ExpressionNode>(currentNode.children.subList(i, currentNode.children.size()));

                                    ExpressionNode node = new ExpressionNode();
                                    node.children.addAll(moved);
                                    node.type = TokenType.VALUE;
                                    node.parent = currentNode;

                                    currentNode.children.removeAll(moved);
                                    node.deferred = true;
                                    currentNode.children.add(node);
                                }
                            }

                        }



                        //we hit a closing parenthesis while still in the capture, 'returning' back up to the parent
                        if(token.equalsIgnoreCase(Symbols.closeParen)){
                            // the ')' of a function call returns to the function's parent, not to
                            // the function node itself.
                            currentNode = currentNode.parent;
                            if(currentNode.type == TokenType.FUNCTION){
                                currentNode = currentNode.parent;
                            }
                        }



                    }
                    else{

                        //in case we're culminating an argument list as part of a function
                        currentNode.appendText(accumulation);

                        //move up the chain until we can find a new node
                        while(currentNode.parent != null && !currentNode.equals(this.root) && currentNode.type != TokenType.CAPTURE){
                            // a ',' or ')' met while an operator is current finishes it. The node
                            // directly under a capture is marked deferred as the walk leaves it,
                            // and the walk stops at the nearest capture or at the root.
                            if(currentNode.parent != null && currentNode.parent.type == TokenType.CAPTURE){
                                currentNode.deferred = true;
                            }

                            currentNode = currentNode.parent;
                        }

                        // a ')' also closes the capture the walk stopped at
                        if(token.equalsIgnoreCase(Symbols.closeParen) && currentNode.type == TokenType.CAPTURE){
                            currentNode = currentNode.parent;
                            if(currentNode.type == TokenType.FUNCTION){
                                currentNode = currentNode.parent;
                            }
                        }
                    }

                    accumulation = "";
                }
                else{
                    // inside quotes or brackets syntax chars are plain text, e.g. "[a+b]" names
                    // the field "a+b".
                    if(currentNode.type == TokenType.LITERALCAPTURE || currentNode.type == TokenType.VARIABLE){
                        accumulation += token;
                    }
                }

            }
            else{
                //make sure the escape sequence is valid and relevant (check for \\ in field names like [a\\] for example)
                if(token.equalsIgnoreCase(Symbols.backslash) && !escaped){
                    escaped = true;
                }
                else{
                    accumulation += token;
                    escaped = false;
                }
            }
        }

        if(error){
            // when this is set the tree is incomplete and isConstant stays false.
            this.error = "Syntax error: " + expression + " at char " + errAt;
        }
        else{
            // text after the last syntax char goes to whichever node is current, e.g. the "3" in
            // "1+3" or all of "abc".
            if(accumulation != null && !accumulation.isEmpty()){
                currentNode.appendText(accumulation);
            }


            //if the root expression has no reference dependents then the expression is immutable
            if(missingDependents.isEmpty()){
                this.isConstant = true;
            }

        }


    }

    /***
     * calculate the formula and apply its results to all of the registered views
     * @param binder - the responsible form binder
     * @param force - applies the value even if the text field already contains text
     */
    public void applyValues(FormBinder binder, boolean force){

        // only the first evaluated value is used; an empty result binds "".
        ArrayList<String> value = this.root.evaluateWithArgs(null, binder.views);

        String bindValue = "";
        if(value.size() > 0){
            bindValue = value.get(0);
        }


        //apply the bind value to all bound text fields and spinners
        for (String s : this.views.keySet()) {

            if(this.views.get(s) instanceof EditText){
                // a text field is written only when it is empty or force is set, and never when it
                // already shows the value, compared ignoring case. This avoids a setText and the
                // text-change callbacks it fires.
                if((((EditText)this.views.get(s)).getText().toString().equalsIgnoreCase("") || force)  && !((EditText)this.views.get(s)).getText().toString().equalsIgnoreCase(bindValue)){
                    ((EditText)this.views.get(s)).setText(bindValue);
                }
            }

            if(this.views.get(s) instanceof Spinner){
                Spinner spinner = (Spinner) this.views.get(s);

                // the adapter must be an ArrayAdapter or the cast throws. Items are matched with
                // equals, so case matters here, unlike for text fields.
                ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();


                int position = -1;

                for (int i = 0; i < adapter.getCount() && position == -1; i++) {
                    if(adapter.getItem(i) != null && adapter.getItem(i).equals(bindValue)){
                        position = i;
                    }
                }

                // with no match position is -1, so the first item is selected.
                if(position <= 0){
                    position = 0;
                }

                //select the matching item, or the first one if none matches
                spinner.setSelection(position);

            }

        }

    }

    public void bindView(String field, View control, FormBinder binder){

        // the first view bound to a field is kept. Later ones for the same field are still
        // registered with the binder but get nothing from applyValues.
        if(!this.views.containsKey(field)){
            views.put(field, control);
        }

        binder.registerView(field, control);

        // formulas with field references were already listed under binder.dependents by the
        // constructor. Only constant ones are added to binder.formulas, once per bindView call.
        if(this.isConstant){
            binder.formulas.add(this);
        }
    }


    //defines the possible expression token types
    //used by the expressionnode to identify the tree structure
    //and to determine how to compute expression values
    public enum TokenType {
        CAPTURE,
        LITERALCAPTURE,
        VARIABLE,
        VALUE,
        OPERATOR,
        LOGICOPERATOR,
        FUNCTION,

    }

    //define all necessary syntax symbols
    public static class Symbols {
        public static String openParen = "(";
        public static String closeParen = ")";
        public static String quote = "\"";
        public static String openBracket = "[";
        public static String closeBracket = "]";
        public static String backslash = "\\";
        public static String comma = ",";
    }

    //encapsulates token syntax validation using regular expressions
    //the patterns are built from the symbols, operators and functions that are registered
    public static class TokenPatterns {
        /**
         * each pattern is built once by initialize and is empty until then. An empty pattern makes
         * matches() succeed for every token, so initialize must run before any check.
         */
        private static String syntaxPattern = "";
        private static String arithmeticPattern = "";
        private static String comparisonPattern = "";
        private static String functionPattern = "";
        private static MatchResult lastMatch;

        public static boolean initialized = false;

        public static void initialize(Context context){

            if(initialized){
                return;
            }

            //use reflection to stitch together the syntax pattern
            for (Field field : Symbols.class.getFields()) {

                try {
                    // the field value is the same String object Symbols.backslash holds, so the
                    // reference comparison leaves the backslash out. Every other symbol is escaped
                    // and added to the character class.
                    if(field.getType().equals(String.class)  && field.get(Symbols.class) != Symbols.backslash){
                        syntaxPattern = syntaxPattern + "\\" + field.get(null);
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }

            //stitch together the arithmetic pattern
            for (String s : ArithmeticOperators.operators.keySet()) {
                if(ArithmeticOperators.operators.get(s) instanceof KeyedValue){
                    // keys go into a [...] character class after a backslash, so a key is matched
                    // char by char, never as a whole string.
                    arithmeticPattern = arithmeticPattern + "\\" + ((KeyedValue)ArithmeticOperators.operators.get(s)).key;
                }
                else if(ArithmeticOperators.operators.get(s) instanceof NamedEntry){
                    arithmeticPattern = arithmeticPattern + "\\" + ((NamedEntry)ArithmeticOperators.operators.get(s)).name;
                }
            }

            //stitch together the comparison pattern
            for (String s : ComparisonOperators.operators.keySet()) {
                if(ComparisonOperators.operators.get(s) instanceof KeyedValue){
                    comparisonPattern = comparisonPattern + "\\" + ((KeyedValue)ComparisonOperators.operators.get(s)).key;
                }
                else if(ComparisonOperators.operators.get(s) instanceof NamedEntry){
                    comparisonPattern = comparisonPattern + "\\" + ((NamedEntry)ComparisonOperators.operators.get(s)).name;
                }
            }

            //stitch together the function pattern
            for (String s : FunctionRegistry.functions.keySet()) {
                if(FunctionRegistry.functions.get(s) instanceof KeyedValue){
                    // names are joined as alternatives with a leading "|" that substring(1) drops
                    // below. The registry must not be empty, or substring(1) throws.
                    functionPattern = functionPattern + "|" + ((KeyedValue)FunctionRegistry.functions.get(s)).key;
                }
                else if(FunctionRegistry.functions.get(s) instanceof NamedEntry){
                    functionPattern = functionPattern + "|" + ((NamedEntry)FunctionRegistry.functions.get(s)).name;
                }
            }

            syntaxPattern = syntaxPattern + arithmeticPattern + comparisonPattern;

            syntaxPattern = "^[" + syntaxPattern + "]$";
            arithmeticPattern = "^[" + arithmeticPattern + "]$";
            comparisonPattern = "^[" + comparisonPattern + "]$";
            functionPattern = "^(" + functionPattern.substring(1) + ")$";

            //initialize date format
            DateUtils2.initialize(context);


            initialized = true;
        }

        //checks whether the token is a syntax symbol, an operator or a comparison character
        public static boolean isSyntaxToken(String token){

            // the literal checks answer the built-in symbols without compiling a regex. The
            // pattern covers operators registered beyond them.
            if(token.equals("[")){
                return true;
            }

            if(token.equals("]")){
                return true;
            }

            if(token.equals("(")){
                return true;
            }

            if(token.equals(")")){
                return true;
            }

            if(token.equals(",")){
                return true;
            }

            if(token.equals("+")){
                return true;
            }

            if(token.equals("-")){
                return true;
            }

            if(token.equals("/")){
                return true;
            }

            if(token.equals("*")){
                return true;
            }

            if(token.equals(".")){
                return true;
            }

            if(token.equals("\"")){
                return true;
            }

            if(token.equals(">")){
                return true;
            }

            if(token.equals("<")){
                return true;
            }

            if(token.equals("=")){
                return true;
            }

            if(token.equals("!")){
                return true;
            }

            return matches(token, syntaxPattern);
        }

        //checks for a range of valid arithmetic tokens
        public static boolean isArithmeticToken(String token){
            if(token.equals("+")){
                return true;
            }
            if(token.equals("-")){
                return true;
            }
            if(token.equals("*")){
                return true;
            }
            if(token.equals(".")){
                return true;
            }
            if(token.equals("/")){
                return true;
            }

            return matches(token, arithmeticPattern);
        }

        //checks for a valid comparison token (<, >, = or !)
        //consecutive comparison tokens are merged into a single operator by the parser
        public static boolean isComparisonToken(String token){

            if(token.equals("<")){
                return true;
            }
            if(token.equals(">")){
                return true;
            }
            if(token.equals("=")){
                return true;
            }
            if(token.equals("!")){
                return true;
            }

            return matches(token, comparisonPattern);
        }

        //checks for a valid function token
        //which may be defined as function names or symbols within the formula definition
        public static boolean isFunctionToken(String token){

            // exact upper-case names skip the regex. The fallback matches case-insensitively and
            // also covers names found only in the registry, such as DATE.
            if(token.equals("IF")){
                return true;
            }
            if(token.equals("DATEADD")){
                return true;
            }
            if(token.equals("STARTOFMONTH")){
                return true;
            }
            if(token.equals("ENDOFMONTH")){
                return true;
            }
            if(token.equals("DATEDIFF")){
                return true;
            }
            if(token.equals("MID")){
                return true;
            }
            if(token.equals("LEFT")){
                return true;
            }
            if(token.equals("RIGHT")){
                return true;
            }
            if(token.equals("CONCATENATE")){
                return true;
            }
            if(token.equals("FIND")){
                return true;
            }
            if(token.equals("LEN")){
                return true;
            }


            return matches(token, functionPattern);
        }

        //checks for a whitespace character
        public static boolean isWhitespace(String token){
            return matches(token, "^[\\s]$");
        }

        //utility for pattern matching
        //compiles the pattern case-insensitively and looks for a match in the token
        private static boolean matches(String token, String pattern){
            try{
                // the pattern is compiled on every call. find() on an anchored one-char class
                // accepts only a whole one-char token, and a pattern that fails to compile counts
                // as no match.
                return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(token).find();
            }
            catch(PatternSyntaxException ex)
            {
                return false;
            }
        }
    }

    //list of functions available within the context of rules.
    //for any new functions, name the function, define a method to handle the arguments,
    //and map the name to the static function class.
    public static class FunctionRegistry {
        //track registered external function registry as function name -> function formatter
        public static ConcurrentHashMap<String, BaseSettings> functions = new ConcurrentHashMap<String, BaseSettings>();

        static{
            //add function collection initializers here
            FunctionRegistry.functions.put("IF", new KeyedValue("IF", new IfFunction()));
            FunctionRegistry.functions.put("DATEADD", new KeyedValue("DATEADD", new DateAddFunction()));
            FunctionRegistry.functions.put("DATE", new KeyedValue("DATE", new DateFunction()));
            FunctionRegistry.functions.put("STARTOFMONTH", new KeyedValue("STARTOFMONTH", new StartOfMonthFunction()));
            FunctionRegistry.functions.put("ENDOFMONTH", new KeyedValue("ENDOFMONTH", new EndOfMonthFunction()));
            FunctionRegistry.functions.put("DATEDIFF", new KeyedValue("DATEDIFF", new DateDiffFunction()));
            FunctionRegistry.functions.put("MID", new KeyedValue("MID", new MidFunction()));
            FunctionRegistry.functions.put("LEFT", new KeyedValue("LEFT", new LeftFunction()));
            FunctionRegistry.functions.put("RIGHT", new KeyedValue("RIGHT", new RightFunction()));
            FunctionRegistry.functions.put("CONCATENATE", new KeyedValue("CONCATENATE", new ConcatenateFunction()));
            FunctionRegistry.functions.put("FIND", new KeyedValue("FIND", new FindFunction()));
            FunctionRegistry.functions.put("LEN", new KeyedValue("LEN", new LenFunction()));
        }

        public static String evaluateIf(ArrayList<String> args){
            try{
                // only "true", in any case, selects the second argument. Any other text, "1"
                // included, selects the third argument or "". A missing second argument also
                // yields "".
                boolean cond = Boolean.parseBoolean(args.get(0));

                if(cond){
                    //return true case
                    return args.get(1);
                }
                else{
                    if(args.size() < 3){
                        return "";
                    }
                    else{
                        //return false case;
                        return args.get(2);
                    }
                }
            }
            catch(Exception x){
                return "";
            }
        }

        public static String evaluateDateAdd(ArrayList<String> args){

            // date and unit are required. The amount is rounded to whole units, so "1.6" days adds
            // 2. An unreadable amount or unknown unit leaves the date unchanged, and units match
            // ignoring case, singular or plural.
            Date date = DateUtils2.parseDate(args.get(0));

            if(date == null){
                return "";
            }

            String duration = args.get(1).toLowerCase();

            if(duration.equalsIgnoreCase("day") || duration.equalsIgnoreCase("days")){
                try{
                    float amount = Float.parseFloat(args.get(2));
                    if(!Double.isNaN(amount)){
                        date = DateUtils2.addDays(date, Math.round(amount));
                    }
                }
                catch(Exception x){


                }
                finally {
                    date = DateUtils2.addDays(date, 0);
                }

            }

            if(duration.equalsIgnoreCase("month") || duration.equalsIgnoreCase("months")){
                try{
                    float amount = Float.parseFloat(args.get(2));
                    if(!Double.isNaN(amount)){
                       date = DateUtils2.addMonths(date, Math.round(amount));
                    }

                }
                catch(Exception x){

                }
                finally {
                    date = DateUtils2.addMonths(date, 0);
                }


            }

            if(duration.equalsIgnoreCase("year") || duration.equalsIgnoreCase("years")){
                try{
                    float amount = Float.parseFloat(args.get(2));
                    if(!Double.isNaN(amount)){
                        date = DateUtils2.addYears(date, Math.round(amount));
                    }
                }
                catch(Exception x){

                }
                finally {
                    date = DateUtils2.addYears(date, 0);
                }
            }

            // optional fourth argument, in the shorthand formatDate expands.
            String format = args.size() >= 4 ? args.get(3) : "";

            return DateUtils2.formatDate(date, format);
        }

        public static String evaluateDate(ArrayList<String> list){

            // DATE() returns the current date in the optional format given as its only argument.
            String format = list.size() < 1 ? "" : list.get(0);

            return DateUtils2.formatDate(new Date(), format);
        }

        public static String evaluateStartOfMonth(ArrayList<String> args){

            Date date = DateUtils2.parseDate(args.get(0));

            if(date == null){
                return "";
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);



            // only the day changes; the time of day of the parsed date is kept.
            cal.set(year, month, 1);

            return DateUtils2.formatDate(cal.getTime(),  args.size() >= 2 ? args.get(1) : "");
        }

        public static String evaluateEndOfMonth(ArrayList<String> args){

            Date date = DateUtils2.parseDate(args.get(0));

            if(date == null){
                return "";
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);

            // getActualMaximum gives the month's last day, 28 to 31, e.g. 29 for a leap-year
            // February.
            cal.set(year, month, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

            return DateUtils2.formatDate(cal.getTime(), args.size() >= 2 ? args.get(1) : "");
        }

        public static String evaluateDateDiff(ArrayList<String> args){

            Date date1 = DateUtils2.parseDate(args.get(0));
            Date date2 = DateUtils2.parseDate(args.get(1));

            // an unreadable date on either side gives "0", not an error.
            if(date1 == null || date2 == null){
                return "0";
            }

            String durationText = "days";

            //default with seconds
            double diff = 1000;

            // the unit is read only when exactly three arguments are given, and it must match in
            // lower case. An unknown unit leaves the divisor at 1000 ms, i.e. seconds.
            if(args.size() == 3){
                durationText = args.get(2);
            }


            if(durationText.equals("minutes")){
                diff = diff * 60;
            }

            if(durationText.equals("hours")){
                diff = diff * 3600;
            }

            if(durationText.equals("days")){
                // milliseconds per unit: minutes 60000, hours 3600000, days 86400000, weeks
                // 604800000. Years use a fixed 365 days.
                diff = diff * 60 * 60 * 24;
            }

            if(durationText.equals("weeks")){
                diff = diff * 60 * 60 * 24 * 7;
            }

            if(durationText.equals("years")){
                diff = diff * 60 * 60 * 24 * 365;
            }

            // the order of the dates does not matter: the absolute gap is floored, so 36 hours in
            // days gives "1".
            long time1 = date1.getTime();
            long time2 = date2.getTime();
            if(diff >= 1000 * 60 * 60 * 24){
                // day-based units use local time so a daylight-saving shift does not shorten a day
                time1 += TimeZone.getDefault().getOffset(time1);
                time2 += TimeZone.getDefault().getOffset(time2);
            }
            long delta = Math.abs(time1 - time2);

            long val = (long)Math.floor(delta / diff);

            return Long.toString(val);
        }

        public static String evaluateMid(ArrayList<String> args){
            try{

                if(args.size() < 2){
                    return "";
                }

                // start is one-based and rounded, so MID("abcdef", 2, 3) gives "bcd". Without a
                // count the rest of the string is returned, and a count past the end is cut at the
                // end.
                int start = Math.round(Float.parseFloat(args.get(1))) - 1;
                int charCount = args.get(0).length();
                if(args.size() > 2 && args.get(2) != null && !args.get(2).isEmpty()){
                    charCount = Math.round(Float.parseFloat(args.get(2)));
                }

                if((charCount + start) > args.get(0).length()){
                    charCount = args.get(0).length() - start;
                }


                // a start of 0 or less, or past the end, gives "".
                if(start < 0 || charCount < 1 || ((args.get(0).length()) < start)){
                    return "";
                }

                return args.get(0).substring(start, start + charCount);
            }
            catch(Exception x){

            }
            return "";
        }

        public static String evaluateLeft(ArrayList<String> args){

            try{
                if(args.get(0) == null || args.get(0).isEmpty()){
                    return "";
                }
                // count defaults to one char and is clamped to the length. LEFT("abcdef", 2) gives
                // "ab", and a negative count gives "".
                int count = 1;
                if(args.size() > 1 && args.get(1) != null && !args.get(1).isEmpty()){
                    count = Math.round(Float.parseFloat(args.get(1)));
                }

                if(count > args.get(0).length()){
                    count = args.get(0).length();
                }

                if(count < 0){
                    return "";
                }

                return args.get(0).substring(0, count);
            }
            catch(Exception x){

            }
            return "";
        }

        public static String evaluateRight(ArrayList<String> args){
            try{

                if(args.get(0) == null || args.get(0).isEmpty()){
                    return "";
                }
                int count = 1;
                if(args.size() > 1 && args.get(1) != null && !args.get(1).isEmpty()){
                    count = Math.round(Float.parseFloat(args.get(1)));
                }

                if(count > args.get(0).length()){
                    count = args.get(0).length();
                }

                if(count < 0){
                    return "";
                }

                // RIGHT("abcdef", 2) gives "ef", with the same default and clamping as
                // evaluateLeft.
                return args.get(0).substring(args.get(0).length() - count);
            }
            catch(Exception x){

            }
            return "";
        }

        public static String evaluateConcatenate(ArrayList<String> args){
            String text = "";
            try{
                if(args.size() > 0){
                    // joins every argument in order; an empty list gives "".
                    for (int i = 0; i < args.size(); i++) {
                        text = text + args.get(i);
                    }
                }
            }
            catch(Exception x){
            }
            return text;
        }

        public static String evaluateFind(ArrayList<String> args){
            try{

                if(args.size() < 2){
                    return "-1";
                }
                // the start index is used as given, zero-based, while the result is one-based:
                // FIND("abcabc", "c", 3) searches from index 3 and returns "6". A start past the
                // end or no match gives "-1".
                int startIndex = 0;
                if(args.size() > 2 && args.get(2) != null && !args.get(2).isEmpty()){
                    startIndex = Math.round(Float.parseFloat(args.get(2)));
                }

                if(startIndex > args.get(0).length()){
                    return "-1";
                }

                int index = args.get(0).indexOf(args.get(1), startIndex);

                return index == -1 ? Integer.toString(index) : Integer.toString(index + 1);
            }
            catch(Exception x){
            }
            return "-1";
        }

        public static String evaluateLen(ArrayList<String> args){
            try{
                // empty text counts as length 0.
                if(args.get(0) != null && !args.get(0).isEmpty()){
                    return Integer.toString(args.get(0).length());
                }
            }
            catch(Exception x){

            }
            return "0";
        }
    }

    /**
     * each function class forwards format to its FunctionRegistry evaluator; the registry maps
     * names to instances of these.
     */
    public static class LenFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateLen(args);

        }
    }

    public static class FindFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateFind(args);

        }
    }

    public static class ConcatenateFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateConcatenate(args);

        }
    }

    public static class RightFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateRight(args);

        }
    }

    public static class LeftFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateLeft(args);

        }
    }

    public static class MidFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateMid(args);

        }
    }

    public static class DateDiffFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateDateDiff(args);

        }
    }

    public static class EndOfMonthFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateEndOfMonth(args);

        }
    }

    public static class StartOfMonthFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateStartOfMonth(args);

        }
    }

    public static class DateFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateDate(args);

        }
    }

    public static class DateAddFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateDateAdd(args);

        }
    }

    public static class IfFunction implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return FunctionRegistry.evaluateIf(args);

        }
    }

    //date parsing, formatting and arithmetic helpers
    public static class DateUtils2 {
        private static DateFormat dateFormat;

        public static String formatDate(Date date, String format){
            // an empty format uses the device date format; format must not be null.
            if(format.isEmpty()){
                return dateFormat.format(date);
            }

            // shorthand is expanded one letter at a time: "Y-m-d" becomes "yyyy-MM-dd" and "d/m/y"
            // becomes "dd/MM/yy". Every occurrence is doubled, so "yy" turns into "yyyy" and "mm"
            // into "MMMM" (month name), and minutes cannot be written with 'm'.
            format = format.replaceAll("y", "yy");
            format = format.replaceAll("Y", "yyyy");
            format = format.replaceAll("m", "MM");
            format = format.replaceAll("d", "dd");

            try{
                return new SimpleDateFormat(format).format(date);
            }
            catch(Exception x){
                AppLogger.writeLog("failed to format date using pattern: " + format, AppLogger.LEVEL_ERROR);
            }

            // a pattern SimpleDateFormat rejects falls back to yyyy-MM-dd.
            return new SimpleDateFormat("yyyy-MM-dd").format(date);


        }

        public static DateFormat getDateFormat() {
            return dateFormat;
        }

        public static Date parseDate(String date){
            // date must not be null; empty text gives null.
            if(date.isEmpty()){
                return null;
            }

            Date dateObj = null;

            // attempts run in order: device format, device format with " 00:00:00" appended,
            // yyyy-MM-dd, then yyyy-MM-dd HH:mm:ss. The first that parses wins and null means all
            // failed. DateFormat.parse may stop before the end, so trailing text after a readable
            // date is ignored.
            try{

                //try to parse the date as is using whatever the current system date format is
                dateObj = getDateFormat().parse(date);
            }
            catch(Exception x){
            }

            if(dateObj == null){
                try{
                    //try to parse at midnight
                    dateObj = getDateFormat().parse(date + " 00:00:00");
                    return dateObj;
                }
                catch(Exception x){
                }
            }

            if(dateObj == null){
                try{
                    //try to parse yyyy-mm-dd
                    dateObj = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                }
                catch(Exception x){
                }
            }

            if(dateObj == null){
                try{
                    //try to parse yyyy-mm-dd with a time of day
                    dateObj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                }
                catch(Exception x){
                    AppLogger.writeLog("could not parse date: " + date, AppLogger.LEVEL_ERROR);
                }
            }


            return dateObj;
        }

        public static Date addDays(Date date, int days){
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DAY_OF_MONTH, days);

            return c.getTime();
        }

        public static void initialize(Context context) {
            // uses the application context's date setting, so parsing and default formatting
            // follow the device's date order.
            dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        }

        public static Date addMonths(Date date, int months){
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Calendar.add pins the day to the target month's length, so adding one month to the
            // 31st lands on the last day of the next month.
            c.add(Calendar.MONTH, months);

            return c.getTime();
        }

        public static Date addYears(Date date, int years){
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.YEAR, years);

            return c.getTime();
        }
    }

    //list comparison operators available within the context of rules.
    //for any new comparisons, name the operator, define a method to handle the boolean result from the string list,
    //and map the token name to the static comparison class.
    public static class ComparisonOperators {
        //track registered external function registry as function operator -> validator of boolean state based on a string list
        public static ConcurrentHashMap<String, BaseSettings> operators = new ConcurrentHashMap<String, BaseSettings>();

        static{
            //add operator collection initializers here
            ComparisonOperators.operators.put("<", new NamedEntry("<", new LessThanOperator()));
            ComparisonOperators.operators.put(">", new NamedEntry(">", new GreaterThanOperator()));
            ComparisonOperators.operators.put("=", new NamedEntry("=", new EqualsOperator()));
            ComparisonOperators.operators.put("!", new NamedEntry("!", new NotOperator()));
        }

        //compares two numeric values given in reverse order; empty values count as 0
        public static boolean lessThan(ArrayList<String> values){
            // true when values[1] < values[0], e.g. ["5","3"] gives true. Non-numeric text gives
            // false.
            Double double1 = new Double(0);
            Double double2 = new Double(0);

            try{
                if(values.get(0) != null && !values.get(0).isEmpty()){
                    double1 = Double.parseDouble(values.get(0));
                }

                if(values.size() > 1 && values.get(1) != null && !values.get(1).isEmpty()){
                    double2 = Double.parseDouble(values.get(1));
                }

                if(!double1.isNaN() && !double2.isNaN()){
                    return double2 < double1;
                }
            }
            catch(Exception x){

            }
            return false;
        }

        //compares two numeric values given in reverse order; empty values count as 0
        public static boolean greaterThan(ArrayList<String> values){
            // ["3","5"] gives true since 5 > 3. Non-numeric text gives false.
            Double double1 = new Double(0);
            Double double2 = new Double(0);

            try{
                if(values.get(0) != null && !values.get(0).isEmpty()){
                    double1 = Double.parseDouble(values.get(0));
                }

                if(values.size() > 1 && values.get(1) != null && !values.get(1).isEmpty()){
                    double2 = Double.parseDouble(values.get(1));
                }

                if(!double1.isNaN() && !double2.isNaN()){
                    return double2 > double1;
                }
            }
            catch(Exception x){

            }
            return false;

        }

        //compares only text strings
        //does case-insensitve equals
        public static boolean equalsText(ArrayList<String> values){
            try{
                // a text comparison, so "1" and "1.0" are not equal. Fewer than two values gives
                // false.
                return values.get(0).equalsIgnoreCase(values.get(1));
            }
            catch(Exception x){

            }

            return false;
        }

        //inverts boolean state (!)
        public static boolean not(ArrayList<String> values){
            try{
                // only "true", in any case, parses as true, so any other text, "" or "1" included,
                // inverts to true.
                boolean bool = Boolean.parseBoolean(values.get(0));
                return !bool;
            }
            catch(Exception x){

            }
            return false;

        }
    }

    public static class NotOperator implements ListValidator {
        @Override
        public boolean validate(ArrayList<String> args) {
            return ComparisonOperators.not(args);

        }
    }

    public static class EqualsOperator implements ListValidator {
        @Override
        public boolean validate(ArrayList<String> args) {
            return ComparisonOperators.equalsText(args);

        }
    }

    public static class GreaterThanOperator implements ListValidator {
        @Override
        public boolean validate(ArrayList<String> args) {
            return ComparisonOperators.greaterThan(args);

        }
    }

    public static class LessThanOperator implements ListValidator {
        @Override
        public boolean validate(ArrayList<String> args) {
            return ComparisonOperators.lessThan(args);

        }
    }

    //list arithmetic operators available within the context of rules.
    //for any new arithmetic operator, name the operator, define a method to handle the numeric/string result,
    //and map the token name to the static operator class.
    public static class ArithmeticOperators {
        //track registered external function registry as function operator -> evaluator for the operation on a string list
        public static ConcurrentHashMap<String, BaseSettings> operators = new ConcurrentHashMap<String, BaseSettings>();

        static{
            //add operator collection initializers here
            ArithmeticOperators.operators.put("+", new KeyedValue("+", new AddOperator()));
            ArithmeticOperators.operators.put("-", new KeyedValue("-", new SubtractOperator()));
            ArithmeticOperators.operators.put("/", new KeyedValue("/", new DivideOperator()));
            ArithmeticOperators.operators.put("*", new KeyedValue("*", new MultiplyOperator()));
            // registering '.' here is what makes the parser treat it as an operator outside
            // quotes.
            ArithmeticOperators.operators.put(".", new KeyedValue(".", new ConcatOperator()));
        }

        //adds 2 numeric terms.
        //treats non-numeric strings as a text concat
        //treats as if args in list were entered in reverse order with the first argument appearing last
        public static String add2(ArrayList<String> args){
            // results come from String.valueOf(Double), so ["2","3"] yields "5.0", not "5". If
            // either side is not a number the pair is joined, ["b","a"] giving "ab".
            Double double1 = new Double(0);
            Double double2 = new Double(0);
            try{
                if(args.get(0) != null && !args.get(0).isEmpty()){
                    double1 = Double.valueOf(args.get(0));
                }

                if(args.size() > 1 && args.get(1) != null && !args.get(1).isEmpty()){
                    double2 = Double.valueOf(args.get(1));
                }

                if(!double1.isNaN() && !double2.isNaN()){
                    return String.valueOf((Double)(double2 + double1));
                }
                else{
                    return args.get(1) + args.get(0);
                }
            }
            catch (Exception x){

                return args.get(1) + args.get(0);
            }

        }

        //subtracts 2 numeric terms.
        //treats as if args in list were entered in reverse order
        //non-numeric strings are evaluated to 0. second argument -first argument.  assumed that args are entered in the reverse order
        public static String subtract(ArrayList<String> args){
            // ["2","5"] gives "3.0", i.e. 5 - 2.
            Double double1 = new Double(0);
            Double double2 = new Double(0);
            try{
                if(args.get(0) != null && !args.get(0).isEmpty()){
                    double1 = Double.parseDouble(args.get(0));
                }

                if(args.size() > 1 && args.get(1) != null && !args.get(1).isEmpty()){
                    double2 = Double.parseDouble(args.get(1));
                }

                if(!double1.isNaN() && !double2.isNaN()){
                    return String.valueOf((Double)(double2 - double1));
                }
            }
            catch (Exception x){

            }

            return "0";
        }

        //divides 2 numeric terms.
        //treats as if args in list were entered in reverse order
        //non-numeric strings are evaluated to 0. no divide by zero.  assumed that args are entered in the reverse order
        public static String divide(ArrayList<String> args){
            // ["4","10"] gives "2.5"; args[0] is the divisor, and when it is 0 the result is "0".
            Double double1 = new Double(0);
            Double double2 = new Double(0);
            try{
                if(args.get(0) != null && !args.get(0).isEmpty()){
                    double1 = Double.parseDouble(args.get(0));
                }

                if(args.size() > 1 && args.get(1) != null && !args.get(1).isEmpty()){
                    double2 = Double.parseDouble(args.get(1));
                }

                if(!double1.isNaN() && !double2.isNaN() && double1 != 0){
                    return String.valueOf((Double)(double2 / double1));
                }
            }
            catch (Exception x){

            }

            return "0";
        }

        //multiplies 2 numeric terms.
        //treats as if args in list were entered in reverse order
        //non-numeric strings are evaluated to 0.  assumed that args are entered in the reverse order
        public static String multiply(ArrayList<String> args){
            // ["2","5"] gives "10.0".
            Double double1 = new Double(0);
            Double double2 = new Double(0);
            try{
                if(args.get(0) != null && !args.get(0).isEmpty()){
                    double1 = Double.parseDouble(args.get(0));
                }

                if(args.size() > 1 && args.get(1) != null && !args.get(1).isEmpty()){
                    double2 = Double.parseDouble(args.get(1));
                }

                if(!double1.isNaN() && !double2.isNaN()){
                    return String.valueOf((Double)(double2 * double1));
                }
            }
            catch (Exception x){

            }

            return "0";
        }

        //returns a concatenated string starting with the last element of the array
        public static String concatenate(ArrayList<String> args){
            // ["b","a"] gives "ab". A single argument is returned as is, and an empty list gives
            // "".
            try{
                if(args.size() > 1){
                    return args.get(1) + args.get(0);
                }
                return args.get(0);
            }
            catch (Exception x){

            }

            return "";
        }
    }

    public static class ConcatOperator implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return ArithmeticOperators.concatenate(args);

        }
    }

    public static class MultiplyOperator implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return ArithmeticOperators.multiply(args);

        }
    }

    public static class DivideOperator implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return ArithmeticOperators.divide(args);

        }
    }

    public static class SubtractOperator implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return ArithmeticOperators.subtract(args);

        }
    }

    public static class AddOperator implements ListFormatter {
        @Override
        public String format(ArrayList<String> args) {
            return ArithmeticOperators.add2(args);

        }
    }

}
