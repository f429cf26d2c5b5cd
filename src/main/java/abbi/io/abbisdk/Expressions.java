/*
 * Evaluates a rule in three steps: the function expansion, then tokenize, then a recursive
 * precedence-climbing parse that computes each value as it reads, with no tree built.
 * parseExpression and parseOperand call each other and share pos, a one-element array used as a
 * cursor that every call moves forward. A word followed by "(" becomes a call into the condition
 * table, and its arguments are full expressions. evaluate then turns the final string into a
 * boolean through isTrue.
 */
package abbi.io.abbisdk;

import app.promo.ConditionRegistry;
import app.promo.ExpressionParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parser and evaluator of the infix rule expressions of segments and goals, e.g.
 * "VIEW('Main') && APP(age) > 18 || NOT(IN_LIST(ABBI(did), 'testers'))". APP_PUBLIC(), APP(),
 * ABBI() and GOAL_COUNT() are expanded first (ExpressionParser); the operators come from
 * Operators and the condition functions from ConditionRegistry. Every value is a string, and a
 * condition or comparison gives "1" or "0".
 */
public class Expressions {

    /**
     * Static and shared; tokenize also reads it to decide how many symbol characters form one
     * operator.
     */
    public static final Map<String, OperatorBinder> operators = createBinders();

    public final Map<String, SelectionRule> conditions = ConditionRegistry.getConditions();

    /**
     * One operator of the table. apply takes the right operand first and the left one second.
     */
    public static class OperatorBinder {
        public final Operators.Operator operator;

        public OperatorBinder(Operators.Operator operator) {
            this.operator = operator;
        }

        /**
         * parseExpression calls this with the right operand first.
         */
        public Integer apply(String right, String left) {
            return operator.evaluate(right, left);
        }

        public int getPriority() {
            return operator.getPriority();
        }
    }

    /**
     * An argument of a condition function: a literal value (outer quotes removed) or the value
     * of a nested expression. An element condition reads it as the element id.
     */
    public static class ConditionArg {
        public final String value;

        public ConditionArg(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getElement() {
            return value;
        }
    }

    /**
     * evaluate keeps the original, unexpanded expression here and always passes false as
     * expressionChanged; isAchieved, isSatisfied and matches all return the same result.
     */
    public static class ParsedExpression {
        public boolean result;
        public String expression;
        public boolean expressionChanged;

        public ParsedExpression(boolean result, String expression, boolean expressionChanged) {
            this.result = result;
            this.expression = expression;
            this.expressionChanged = expressionChanged;
        }

        public boolean getResult() {
            return result;
        }

        public void setResult(boolean result) {
            this.result = result;
        }

        public boolean isAchieved() {
            return result;
        }

        public boolean isSatisfied() {
            return result;
        }

        public boolean matches() {
            return result;
        }

        public String getExpression() {
            return expression;
        }

        public boolean isExpressionChanged() {
            return expressionChanged;
        }

        public boolean hasExpression() {
            return expressionChanged;
        }
    }

    public static Map<String, OperatorBinder> createBinders() {
        // Case-insensitive keys let an operator word match in any letter case.
        Map<String, OperatorBinder> binders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Operators.Operator> entry : Operators.createOperators().entrySet()) {
            binders.put(entry.getKey(), new OperatorBinder(entry.getValue()));
        }
        return binders;
    }

    public ParsedExpression evaluate(String expression) {
        String expanded = ExpressionParser.expandExpressions(expression);
        List<String> tokens = tokenize(expanded);
        int[] pos = {0};
        String value = parseExpression(tokens, pos, 0);
        // Tokens left over mean the parse stopped early: "1 2" reads "1", sees "2", which is not
        // an operator, and throws.
        if (pos[0] < tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + tokens.get(pos[0]) + "' in " + expanded);
        }
        return new ParsedExpression(isTrue(value), expression, false);
    }

    /**
     * "true" in any case is true; other strings count only as nonzero numbers, so "1" and "2.5"
     * are true while "0", "0.0", "abc" and null are false.
     */
    public static boolean isTrue(String value) {
        if (value == null) {
            return false;
        }
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        try {
            return Double.parseDouble(value) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Precedence climbing over the operator priorities: a higher priority binds tighter.
     */
    public String parseExpression(List<String> tokens, int[] pos, int minPriority) {
        String left = parseOperand(tokens, pos);
        while (pos[0] < tokens.size()) {
            OperatorBinder binder = operators.get(tokens.get(pos[0]));
            if (binder == null || binder.getPriority() < minPriority) {
                break;
            }
            pos[0]++;
            String right = parseExpression(tokens, pos, binder.getPriority() + 1);
            // Each operator result is an Integer turned back into a string, so it can feed the
            // next operator or isTrue.
            left = String.valueOf(binder.apply(right, left));
        }
        return left;
    }

    /**
     * Returns "" without consuming anything at the end of input, or at an operator, ")" or ",", so
     * that a missing value still leaves the cursor on that token.
     */
    public String parseOperand(List<String> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            return "";
        }
        String token = tokens.get(pos[0]);
        if (operators.containsKey(token) || token.equals(")") || token.equals(",")) {
            // A missing operand, e.g. an APP() value that expanded to nothing.
            return "";
        }
        pos[0]++;
        if (token.equals("(")) {
            String value = parseExpression(tokens, pos, 0);
            expect(tokens, pos, ")");
            return value;
        }
        // A word followed by "(" is a condition call. For "IN_LIST('x', 'testers')", the arguments
        // become x and testers with their quotes removed, and "F()" gives no arguments.
        if (pos[0] < tokens.size() && tokens.get(pos[0]).equals("(")) {
            pos[0]++;
            List<ConditionArg> args = new ArrayList<>();
            while (pos[0] < tokens.size() && !tokens.get(pos[0]).equals(")")) {
                args.add(new ConditionArg(unquote(parseExpression(tokens, pos, 0))));
                if (pos[0] < tokens.size() && tokens.get(pos[0]).equals(",")) {
                    pos[0]++;
                }
            }
            expect(tokens, pos, ")");
            return callCondition(token, args);
        }
        if (token.equalsIgnoreCase("true")) {
            return "1";
        }
        if (token.equalsIgnoreCase("false")) {
            return "0";
        }
        // A plain literal keeps its quotes; they are removed only when it is a condition argument.
        return token;
    }

    /**
     * Only BaseRule conditions can run; an unknown name or another rule type throws.
     * usesConditionArgs decides which evaluate overload receives the arguments.
     */
    public String callCondition(String name, List<ConditionArg> args) {
        SelectionRule rule = conditions.get(name);
        if (!(rule instanceof BaseRule)) {
            throw new IllegalArgumentException("unknown condition " + name);
        }
        BaseRule baseRule = (BaseRule) rule;
        Integer result = baseRule.usesConditionArgs() ? baseRule.evaluateConditions(args) : baseRule.evaluate(args);
        return String.valueOf(result);
    }

    /**
     * Consumes the token if it is next; otherwise it throws, which aborts the whole evaluate.
     */
    public static void expect(List<String> tokens, int[] pos, String token) {
        if (pos[0] >= tokens.size() || !tokens.get(pos[0]).equals(token)) {
            throw new IllegalArgumentException("missing '" + token + "'");
        }
        pos[0]++;
    }

    /**
     * Strips the quotes only when both ends carry the same quote character: "'a'" gives a, while
     * "'a\"" and a lone "'" stay as they are.
     */
    public static String unquote(String value) {
        if (value.length() >= 2 && ((value.startsWith("'") && value.endsWith("'"))
                || (value.startsWith("\"") && value.endsWith("\"")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Splits into quoted strings (kept with their quotes), bracketed lists, parentheses, commas,
     * symbol operators (longest first) and words. A word may start with '!' (e.g. "!VIEW").
     */
    public static List<String> tokenize(String expression) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = expression.length();
        while (i < n) {
            char c = expression.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = expression.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                tokens.add(expression.substring(i, end));
                i = end;
            } else if (c == '[') {
                int end = expression.indexOf(']', i);
                end = end < 0 ? n : end + 1;
                tokens.add(expression.substring(i, end));
                i = end;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '!' && i + 1 < n && Character.isLetter(expression.charAt(i + 1))) {
                int end = wordEnd(expression, i + 1);
                tokens.add(expression.substring(i, end));
                i = end;
            } else if (isSymbol(c)) {
                int end = i + 1;
                // A run of symbols grows one character at a time, and only while the longer text
                // is an operator key; "&&" is one token when it is a key. The first symbol is
                // always emitted on its own, even if it is not a key.
                while (end < n && isSymbol(expression.charAt(end)) && operators.containsKey(expression.substring(i, end + 1))) {
                    end++;
                }
                tokens.add(expression.substring(i, end));
                i = end;
            } else {
                int end = wordEnd(expression, i);
                tokens.add(expression.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    public static boolean isSymbol(char c) {
        return "<>=!&|".indexOf(c) >= 0;
    }

    /**
     * Never returns start, so the caller's index always moves forward.
     */
    public static int wordEnd(String expression, int start) {
        int end = start;
        while (end < expression.length()) {
            char c = expression.charAt(end);
            if (Character.isWhitespace(c) || c == '(' || c == ')' || c == ',' || c == '\'' || c == '"' || isSymbol(c)) {
                break;
            }
            end++;
        }
        return end == start ? start + 1 : end;
    }
}
