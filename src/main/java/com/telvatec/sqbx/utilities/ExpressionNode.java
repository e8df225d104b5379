/*
 * A node in a parsed formula tree that evaluates to lists of strings, reading live values from
 * form views. evaluate gives one node's own value: the current text or selected item of the view
 * named by a VARIABLE node, otherwise the node's literal text or summed number. evaluateWithArgs
 * walks the children. Value and capture nodes chain child results through a shared operand list.
 * Operator, comparison and function nodes gather operands, look up an implementation in
 * FormulaBinder's registries and return its outcome as text. appendText builds a node's value from
 * successive text tokens.
 */
package com.telvatec.sqbx.utilities;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

class ExpressionNode
{
    public FormulaBinder.TokenType type;
    public ExpressionNode parent = null;

    /**
     * Holds the node's text, or for a VARIABLE the key of the view to read.
     */
    private String value;
    public String name;
    public String text;
    public ArrayList<ExpressionNode> children;
    /**
     * A deferred child is evaluated with no input arguments and does not consume the parent's last
     * operand; its results are simply appended.
     */
    public boolean deferred = false;

    private Double numericValue;
    /**
     * While isNumeric is set, evaluate returns numericValue as text, so a sum of 2 and 3 reads
     * "5.0", and value is ignored.
     */
    private boolean isNumeric;

    public ExpressionNode()
    {
        type = FormulaBinder.TokenType.VALUE;
        value = "";
        name = "";
        text = "";
        children = new ArrayList<>();
        numericValue = 0.0;
        isNumeric = false;

    }

    public String evaluate(ConcurrentHashMap<String, View> views)
    {
        if (this.type == FormulaBinder.TokenType.VARIABLE)
        {
            String result = "";
            // A missing key, a null view or a view that is neither an EditText nor a Spinner gives
            // an empty string.
            if (views.containsKey(this.value) && views.get(this.value) != null)
            {
                if (views.get(this.value) instanceof EditText)
                    result = ((EditText)views.get(this.value)).getText().toString();
                else if (views.get(this.value) instanceof Spinner)
                {
                    Object item = ((Spinner)views.get(this.value)).getSelectedItem();
                    result = (item != null ? item.toString() : "");
                }
            }
            return result;
        }
        return (this.isNumeric ? String.valueOf(numericValue) : this.value);
    }

    public ArrayList<String> evaluateWithArgs(ArrayList<String> inputArgs, ConcurrentHashMap<String, View> views)
    {
        // Returns a single-element list holding the node's own evaluation.
        if (this.type == FormulaBinder.TokenType.LITERALCAPTURE || this.type == FormulaBinder.TokenType.VARIABLE)
        {
            ArrayList<String> returnValues = new ArrayList<>();
            returnValues.add(this.evaluate(views));
            return returnValues;
        }
        else if (this.type == FormulaBinder.TokenType.VALUE || this.type == FormulaBinder.TokenType.CAPTURE)
        {
            ArrayList<String> operands = new ArrayList<>();
            ArrayList<String> args = new ArrayList<>();

            // The node's own text, if any, seeds the operand list before the children run.
            String myValue = this.evaluate(null);
            if (myValue != null && !myValue.isEmpty())
                operands.add(myValue);
            // Children run from last to first. A non-deferred child receives the current operands
            // as extra input and then replaces the last of them with its own results: with
            // operands [a], a child returning [b] leaves [b].
            for (int i = this.children.size() - 1; i >= 0; i--)
            {
                ArrayList<String> arg = (this.children.get(i).deferred
                        ? this.children.get(i).evaluateWithArgs(null, views)
                        : this.children.get(i).evaluateWithArgs(operands, views));
                if (!this.children.get(i).deferred && operands.size() > 0)
                    operands.remove(operands.size() - 1);
                operands.addAll(arg);
            }

            // A VALUE node collapses to a one-element list holding the first operand, or an empty
            // string when there were none; a CAPTURE node returns every operand.
            if (this.type == FormulaBinder.TokenType.VALUE)
            {
                String evaluatedValue = "";
                if (operands.size() > 0)
                {
                    evaluatedValue = operands.get(0);
                    operands.clear();
                }
                operands.add(evaluatedValue);
            }
            return operands;
        }
        else if (this.type == FormulaBinder.TokenType.OPERATOR || this.type == FormulaBinder.TokenType.LOGICOPERATOR || this.type == FormulaBinder.TokenType.FUNCTION)
        {
            BaseSettings operationSettings = null;
            ArrayList<String> operands = new ArrayList<>();
            ArrayList<String> operandArgs = new ArrayList<>();
            ArrayList<String> result = new ArrayList<>();

            // A name missing from the matching registry leaves operationSettings null, and unless
            // the multi-character comparison branch applies, the node then just returns its first
            // child's results.
            if (this.type == FormulaBinder.TokenType.OPERATOR && FormulaBinder.ArithmeticOperators.operators.containsKey(this.name))
                operationSettings = FormulaBinder.ArithmeticOperators.operators.get(this.name);
            else if (this.type == FormulaBinder.TokenType.LOGICOPERATOR && FormulaBinder.ComparisonOperators.operators.containsKey(this.name))
                operationSettings = FormulaBinder.ComparisonOperators.operators.get(this.name);
            else if (this.type == FormulaBinder.TokenType.FUNCTION && FormulaBinder.FunctionRegistry.functions.containsKey(this.name))
                operationSettings = FormulaBinder.FunctionRegistry.functions.get(this.name);

            // process first operand
            if (this.children.size() > 0)
            {
                operandArgs = this.children.get(0).evaluateWithArgs(null, views);
                result.addAll(operandArgs);
                operands.addAll(operandArgs);
            }

            // process second operand
            String myValue = this.evaluate(null);
            // The node's own text takes the second-operand slot; the second child is evaluated
            // only when that text is empty.
            if (myValue != null && !myValue.isEmpty())
                operands.add(myValue);
            else if (this.children.size() > 1)
            {
                operandArgs = this.children.get(1).evaluateWithArgs(null, views);
                operands.addAll(operandArgs);
            }

            if (inputArgs != null)
                operands.addAll(inputArgs);

            // Operands are gathered as first child, second operand, then input arguments, and
            // reversed, so for [a], [b] and inputs [c] the operation receives [c, b, a].
            Collections.reverse(operands);

            if (this.type == FormulaBinder.TokenType.LOGICOPERATOR && this.name.length() > 1)
            {
                boolean compareResult = false;
                // For names starting with '!', the comparison named by the second character runs
                // and its outcome is stored as text. When a "!" entry exists, its validator is
                // applied to that text and replaces the outcome.
                if (this.name.charAt(0) == '!')
                {
                    NamedEntry act = null;
                    if (FormulaBinder.ComparisonOperators.operators.containsKey(String.valueOf(this.name.charAt(1))))
                        act = (NamedEntry)FormulaBinder.ComparisonOperators.operators.get(String.valueOf(this.name.charAt(1)));
                    compareResult = (act != null && act.value != null ? act.value.validate(operands) : false);
                    result.clear();
                    result.add(Boolean.toString(compareResult));

                    act = null;
                    if (FormulaBinder.ComparisonOperators.operators.containsKey("!"))
                        act = (NamedEntry)FormulaBinder.ComparisonOperators.operators.get("!");
                    if (act != null && act.value != null)
                        compareResult = act.value.validate(result);
                }
                else if (this.name.equalsIgnoreCase("<=") || this.name.equalsIgnoreCase(">=") ||
                         this.name.equalsIgnoreCase("=>") || this.name.equalsIgnoreCase("=<"))
                {
                    NamedEntry op1 = null;
                    NamedEntry op2 = null;
                    boolean r1 = false;
                    boolean r2 = false;

                    // Two-character forms run the first character's comparison and, only if it
                    // fails, the second's. The result is true if either succeeds, or just the
                    // first result when the second character has no entry.
                    if (FormulaBinder.ComparisonOperators.operators.containsKey(String.valueOf(this.name.charAt(0))))
                        op1 = (NamedEntry)FormulaBinder.ComparisonOperators.operators.get(String.valueOf(this.name.charAt(0)));
                    if (op1 != null && op1.value != null)
                        r1 = op1.value.validate(operands);
                    if (FormulaBinder.ComparisonOperators.operators.containsKey(String.valueOf(this.name.charAt(1))))
                        op2 = (NamedEntry)FormulaBinder.ComparisonOperators.operators.get(String.valueOf(this.name.charAt(1)));
                    if (!r1 && op2 != null && op2.value != null)
                        r2 = op2.value.validate(operands);

                    // For >= and <=, result is true if either op1 or op2 evaluates to true
                    compareResult = (op2 != null && op2.value != null ? (r1 || r2) : r1);
                }

                // Any other multi-character name that does not start with '!' reaches here with
                // compareResult still false.
                result.clear();
                result.add(Boolean.toString(compareResult));
            }
            else if (operationSettings != null)
            {
                result.clear();
                // A NamedEntry acts as a predicate whose boolean becomes "true" or "false"; a
                // KeyedValue formats the operands into a string; any other setting, or one without
                // a value, returns an empty list.
                if ((operationSettings instanceof NamedEntry) && ((NamedEntry) operationSettings).value != null)
                {
                    boolean compareResult = ((NamedEntry) operationSettings).value.validate(operands);
                    result.add(Boolean.toString(compareResult));
                } else if ((operationSettings instanceof KeyedValue) && ((KeyedValue) operationSettings).value != null)
                {
                    String functionResult = ((KeyedValue) operationSettings).value.format(operands);
                    result.add(functionResult);
                }
            }
            return result;
        }
        // Any other token type returns null.
        return null;
    }

    /**
     * While value is empty on a node that is neither a VARIABLE nor a quoted literal, numeric
     * tokens are summed, for example "2" then "3" gives 5.0. The first non-numeric token flushes the
     * sum as text, so "x" gives "5.0x". Any later call replaces value entirely. "NaN" is accepted as numeric only as the first token.
     */
    public void appendText(String newText)
    {
        String lastValue = this.value;
        if ((lastValue == null || lastValue.isEmpty()) && this.type != FormulaBinder.TokenType.VARIABLE && this.type != FormulaBinder.TokenType.LITERALCAPTURE)
        {
            Double parsedValue = 0.0;
            boolean isValidDouble = true;
            try {parsedValue = Double.parseDouble(newText);}	catch (Exception ex){isValidDouble = false;}
            if (isValidDouble && (!this.isNumeric || !Double.isNaN(parsedValue)))
            {
                numericValue += parsedValue;
                this.isNumeric = true;
            }
            else
            {
                if (this.isNumeric)
                {
                    this.value += numericValue;
                    numericValue = 0.0;
                    this.isNumeric = false;
                }
                this.value += newText;
            }
        }
        else this.value = newText;
    }
}
