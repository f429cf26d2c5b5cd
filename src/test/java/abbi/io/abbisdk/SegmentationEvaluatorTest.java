/*
 * Checks the boolean outcome of SegmentationEvaluator.evaluate for comparisons, CONTAINS, operator
 * precedence, NOT and parentheses. It also covers an ABBI(app_user_id) lookup after a real SDK
 * start against a stub server, and the empty, unbalanced, unknown-rule and null inputs.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** J17: the segment expressions' operators, their operand order and precedence, and bad input. */
@RunWith(RobolectricTestRunner.class)
public class SegmentationEvaluatorTest {

    /**
     * Reduces the evaluator's result object to its boolean, so each assertion states the expected
     * truth of one expression.
     */
    private static boolean eval(String expression) {
        return SegmentationEvaluator.evaluate(expression).getResult();
    }

    @Test
    public void comparisonsReadTheirOperandsInWrittenOrder() {
        assertTrue(eval("5 > 3"));
        assertFalse(eval("3 > 5"));
        assertTrue(eval("2 <= 2"));
        // This must hold, yet plain string order puts '1.10' first ('1' sorts before '9' at the
        // third character), and as decimals 1.10 < 1.9. So the dotted parts are expected to
        // compare as numbers: 10 > 9.
        assertTrue(eval("'1.10' > '1.9'"));
        assertTrue(eval("'gold plan' == 'gold plan'"));
        // CONTAINS asks whether the left operand holds the right one, so swapping them on the next
        // line flips the result.
        assertTrue(eval("'gold plan' CONTAINS 'plan'"));
        assertFalse(eval("'plan' CONTAINS 'gold plan'"));
    }

    @Test
    public void andBindsTighterThanOrAndParenthesesGroup() {
        // With && applied first this is 1 || (0 && 0), which is true; read left to right it would
        // be false, as the next line shows.
        assertTrue(eval("1 || 0 && 0"));
        assertFalse(eval("(1 || 0) && 0"));
        assertTrue(eval("NOT(3 > 5) && true"));
        assertFalse(eval("NOT(1)"));
    }

    @Test
    public void anAbbiValueHoldingADollarSignIsComparedAsWritten() throws Exception {
        StubServer server = CoreTestSupport.server("dollar-key");
        try {
            CoreTestSupport.start(server, "dollar-key");
            SdkFacade.setUserId("pay$5");
            CoreTestSupport.await(() -> "pay$5".equals(UserData.getInstance().getAppUserId()));

            assertTrue(eval("ABBI(app_user_id) == 'pay$5'"));
            assertFalse(eval("ABBI(app_user_id) == 'pay'"));
        } finally {
            server.stop();
            CoreTestSupport.reset();
        }
    }

    @Test
    public void anEmptyExpressionPassesAndABrokenOneFails() {
        // Empty input is expected to pass. An unbalanced parenthesis, an unknown rule and null
        // must each return false rather than throw.
        assertTrue(eval(""));
        assertFalse(eval("(1 || 1"));
        assertFalse(eval("UNKNOWN_RULE('x')"));
        assertFalse(eval(null));
    }
}
