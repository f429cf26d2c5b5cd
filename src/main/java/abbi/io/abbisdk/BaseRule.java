package abbi.io.abbisdk;

import java.util.List;

/**
 * A condition function of the rule expressions (see Expressions). The first constructor argument
 * is the number of arguments the function takes. Subclasses return 1 for satisfied and 0 for not.
 */
public abstract class BaseRule extends SelectionRule {

    public BaseRule(int numberOfArguments) {
        super(numberOfArguments);
    }

    public BaseRule(int numberOfArguments, int mode) {
        super(numberOfArguments, mode);
    }

    /**
     * The default is 0, meaning not satisfied, whatever the arguments.
     */
    public Integer evaluate(List<Expressions.ConditionArg> args) {
        return 0;
    }

    /**
     * Rules that read their operands raw (usesConditionArgs) are called here instead of evaluate.
     */
    public Integer evaluateConditions(List<Expressions.ConditionArg> operands) {
        return evaluate(operands);
    }

    public boolean usesConditionArgs() {
        return false;
    }

    @Override
    public Expressions.ConditionArg select(List<Expressions.ConditionArg> list) {
        // This picks the first operand. An empty list gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean isLeaf() {
        return false;
    }

    public boolean isTerminal() {
        return false;
    }

    public boolean isAlwaysApplicable() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isRequired() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isValidated() {
        return false;
    }

    /**
     * All combine and default hooks here return 0, whatever the results list holds.
     */
    public Integer combine(List<Integer> results) {
        return 0;
    }

    public Integer combineResults(List<Integer> results) {
        return 0;
    }

    public Integer evaluateDefault(List<Integer> results) {
        return 0;
    }

    public Integer getDefaultValue(List<Integer> results) {
        return 0;
    }
}
