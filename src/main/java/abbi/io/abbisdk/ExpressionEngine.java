package abbi.io.abbisdk;

/**
 * Another name of Expressions, under which some rules name its nested ConditionArg.
 */
public class ExpressionEngine extends Expressions {
}
