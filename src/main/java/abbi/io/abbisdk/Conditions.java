package abbi.io.abbisdk;

/**
 * Another name of Expressions, under which some rules name its nested ConditionArg.
 */
public class Conditions extends Expressions {
}
