/*
 * Builds a case-insensitive table of binary operators, keyed by symbol, that take two operand
 * strings and return 1 for true or 0 for false. Each entry is an anonymous Operator with a fixed
 * priority and logical flag. The ordering and equality entries share compareValues, which tries a
 * numeric ordering, then a dotted-version ordering, then an HH:mm ordering, and finally a string
 * equality test. CONTAINS, &&, || and |> parse their operands themselves, and exceptions from
 * parsing are caught inside the operators.
 */
package abbi.io.abbisdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Operators {
    public static abstract class Operator {
        /**
         * The priorities set in createOperators are 2 for ||, 4 for &&, 7 for the equality
         * operators, 10 for the ordering operators and |>, and 30 for CONTAINS; logical is true
         * only for CONTAINS.
         */
        public final int priority;
        public final boolean logical;

        public Operator(int priority, boolean logical) {
            this.priority = priority;
            this.logical = logical;
        }

        public int getPriority() {
            return priority;
        }

        public abstract Integer evaluate(String left, String right);

        /**
         * Returns a sign, not a difference: it is positive when right orders above left and
         * negative when left orders above right. For example, left "2" and right "5" give
         * Double.compare(5, 2) = 1. A null operand or a non-number falls into the catch.
         */
        public Integer compareValues(String left, String right) {
            try {
                double leftNum = Double.parseDouble(left);
                double rightNum = Double.parseDouble(right);
                return Double.compare(rightNum, leftNum);
            } catch (Exception e) {
                try {
                    left = unquote(left);
                    right = unquote(right);

                    // Segments are compared as integers, and a missing segment counts as 0. For
                    // example, "1.2.3" fails to parse as a double; against "1.2", its third
                    // segment gives 3 versus 0, so the result is -1.
                    if (isVersionNumber(left) && isVersionNumber(right)) {
                        String[] leftVersion = left.split("\\.");
                        String[] rightVersion = right.split("\\.");

                        int maxLength = Math.max(leftVersion.length, rightVersion.length);
                        for (int i = 0; i < maxLength; i++) {
                            int rightVal = i < rightVersion.length ? Integer.parseInt(rightVersion[i]) : 0;
                            int leftVal = i < leftVersion.length ? Integer.parseInt(leftVersion[i]) : 0;
                            if (rightVal < leftVal) {
                                return -1;
                            } else if (rightVal > leftVal) {
                                return 1;
                            }
                        }
                        return 0;
                    }
                    else if (isTimeOfDay(left) && isTimeOfDay(right)) {
                        // Both operands are H:mm or HH:mm times on the same day, so a later left
                        // time returns -1. A parse failure is logged and falls through to the
                        // equality test.
                        try {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                            Date leftDate = simpleDateFormat.parse(left);
                            Date rightDate = simpleDateFormat.parse(right);
                            if(leftDate != null && rightDate != null) {
                                if (leftDate.compareTo(rightDate) > 0) {
                                    return -1;
                                } else if (leftDate.compareTo(rightDate) < 0) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        }catch (Exception e1){
                            Logger.error(e1.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    // falls back to a plain equality check below
                }
                // Here unequal text gives -1, so < and <= yield 1, > and >= yield 0, and != yields
                // 1.
                return left != null && left.equals(right) ? 0 : -1;
            }

        }

        public boolean getLogical() {
            return logical;
        }

        public boolean isBracketList(String value) {
            return value != null && value.length() >= 2 && value.startsWith("[") && value.endsWith("]");
        }

        /**
         * Quotes are stripped only when the trimmed value is longer than two characters and has
         * the same quote kind at both ends, so '' stays as it is. A null value throws from trim.
         */
        public String unquote(String value) {
            value = value.trim();
            if (value.length() > 2) {
                if ((value.startsWith("'") && value.endsWith("'")) ||
                        (value.startsWith("\"") && value.endsWith("\""))) {
                    return value.substring(1, value.length() - 1);
                }
            }
            return value;
        }

        public boolean isVersionNumber(String operand) {
            return operand.matches("[0-9]+(\\.[0-9]+)*");
        }

        public boolean isTimeOfDay(String time) {
            return time.matches("^([0-1]?[0-9]|2[0-3]):[0-5][0-9]$");
        }
    }

    /**
     * Returns a new map on each call; CASE_INSENSITIVE_ORDER lets "contains" find the CONTAINS
     * entry.
     */
    public static Map<String, Operator> createOperators() {
        Map<String, Operator> operators = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        // When either side is a bracketed list, the result is 1 only if every left item, unquoted
        // and trimmed, equals some right item; a side that is not a list counts as one item. For
        // example, "[a, b]" against "[b,c,a]" gives 1.
        operators.put("CONTAINS", new Operator(30, true) {
            @Override
            public Integer evaluate(String left, String right) {
                try {
                    left = unquote(left);
                    right = unquote(right);

                    if (isBracketList(left) || isBracketList(right)) {
                        String[] leftParts = isBracketList(left) ? left.substring(1, left.length() - 1).split(",") : new String[]{left};
                        String[] rightParts = isBracketList(right) ? right.substring(1, right.length() - 1).split(",") : new String[]{right};
                        int leftCount = leftParts.length;
                        for (int i = 0; i < leftCount; i++) {
                            String currentItem = unquote(leftParts[i]);
                            boolean found = false;
                            int rightCount = rightParts.length;
                            for (int j = 0; j < rightCount; j++) {
                                if (unquote(rightParts[j]).equals(currentItem)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                return 0;
                            }
                        }
                        return 1;
                    }
                    // This is a substring test: "ab" against "cabd" gives 1.
                    return (right.contains(left)) ? 1 : 0;
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                    return 0;
                }
            }
        });

        // Both operands must parse as numbers, and a nonzero value counts as true; any non-numeric
        // operand makes the result 0.
        operators.put("&&", new Operator(4, false) {
            @Override
            public Integer evaluate(String left, String right) {
                boolean leftBool;
                boolean rightBool;
                try {
                    double leftNum = Double.parseDouble(left);
                    double rightNum = Double.parseDouble(right);
                    leftBool = leftNum != 0;
                    rightBool = rightNum != 0;
                } catch (Exception e) {
                    return 0;
                }
                return (leftBool && rightBool) ? 1 : 0;
            }
        });

        // Under the same numeric rule, "1" with "x" gives 0.
        operators.put("||", new Operator(2, false) {
            @Override
            public Integer evaluate(String left, String right) {
                boolean leftBool;
                boolean rightBool;
                try {
                    double leftNum = Double.parseDouble(left);
                    double rightNum = Double.parseDouble(right);
                    leftBool = leftNum != 0;
                    rightBool = rightNum != 0;
                } catch (Exception e) {
                    return 0;
                }
                return (leftBool || rightBool) ? 1 : 0;
            }
        });

        // Because of the sign from compareValues, left "2" and right "5" give 1.
        operators.put(">", new Operator(10, false) {
            @Override
            public Integer evaluate(String left, String right) {
                return (compareValues(left, right) > 0 ? 1 : 0);
            }
        });

        operators.put(">=", new Operator(10, false) {
            @Override
            public Integer evaluate(String left, String right) {
                return (compareValues(left, right) >= 0 ? 1 : 0);
            }
        });

        operators.put("<", new Operator(10, false) {
            @Override
            public Integer evaluate(String left, String right) {
                return (compareValues(left, right) < 0 ? 1 : 0);
            }
        });

        operators.put("<=", new Operator(10, false) {
            @Override
            public Integer evaluate(String left, String right) {
                return (compareValues(left, right) <= 0 ? 1 : 0);
            }
        });

        // = matches ==, and != matches <>.
        operators.put("=", new Operator(7, false) {
            @Override
            public Integer evaluate(String left, String right) {
                return compareValues(left, right) == 0 ? 1 : 0;
            }
        });

        operators.put("==", new Operator(7, false) {
            @Override
            public Integer evaluate(String left, String right) {
                return compareValues(left, right) == 0 ? 1 : 0;
            }
        });

        operators.put("!=", new Operator(7, false) {
            @Override
            public Integer evaluate(String left, String right) {
                return compareValues(left, right) != 0 ? 1 : 0;
            }
        });

        operators.put("<>", new Operator(7, false) {
            @Override
            public Integer evaluate(String left, String right) {
                return compareValues(left, right) != 0 ? 1 : 0;
            }
        });

        // Left is a comma list of indexes into the comma-split right value. For example, left
        // "0,2" and right "false,x,true" return 1 at index 2.
        operators.put("|>", new Operator(10, false) {
            @Override
            public Integer evaluate(String left, String right) {
                try {
                    left = unquote(left);
                    right = unquote(right);
                    String[] rightArray = right.split(",");
                    String[] leftArray = left.split(",");
                    for (String leftElement : leftArray) {
                        // Nothing is trimmed, so " 2" fails to parse. A bad index is logged and
                        // gives 0 unless an earlier index has already returned 1.
                        String trimmedElement = rightArray[Integer.parseInt(leftElement)];
                        if (trimmedElement.equals("true")) {
                            return 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                return 0;
            }
        });

        return operators;
    }
}
