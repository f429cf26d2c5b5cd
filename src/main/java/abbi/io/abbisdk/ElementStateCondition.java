package abbi.io.abbisdk;

import abbi.io.abbisdk.Expressions.ConditionArg;

import promo.ElementState;
import app.promo.FlowStateHolder;

import java.util.List;

/**
 * Terminal rule conditions about a single element's state; each factory overrides evaluate and
 * returns 1 for satisfied and 0 for not.
 */
public class ElementStateCondition extends BaseRule {
    public ElementStateCondition() {
        // The first super argument is passed as 1 by both constructors; the second constructor
        // also passes a type that the factories set to 0 or 1.
        super(1);
    }

    public ElementStateCondition(int type) {
        super(1, type);
    }

    @Override
    public Integer combine(List<Integer> operands) {
        // A terminal rule has no operands to fold, so combine returns 0 without reading the list.
        return 0;
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    /**
     * Inverse of visible(): when the element id is missing or has no recorded state, this counts
     * as satisfied.
     */
    public static ElementStateCondition notVisible() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    // Only the first argument is read; an empty list, a null argument or a null
                    // element id falls through to the default result.
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isVisible() ? 0 : 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                // Default for unknown or failed lookups is 1, so a missing element counts as not
                // visible.
                return 1;
            }
        };
    }

    public static ElementStateCondition visible() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isVisible() ? 1 : 0;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                // Default 0: an element without recorded state never counts as visible.
                return 0;
            }
        };
    }

    public static ElementStateCondition checked() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isChecked() ? 1 : 0;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    public static ElementStateCondition focused() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isFocused() ? 1 : 0;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                return 0;
            }
        };
    }

    /**
     * Like notVisible(), an unknown element counts as unchecked, so this is not simply the
     * opposite of checked() on a failed lookup.
     */
    public static ElementStateCondition unchecked() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isChecked() ? 0 : 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return 1;
            }
        };
    }

    public static ElementStateCondition editable() {
        return new ElementStateCondition(1) {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                // While the overlay state is active, every editable or input condition reports
                // satisfied without looking at the element.
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isEditable() ? 1 : 0;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    public static ElementStateCondition notEditable() {
        return new ElementStateCondition(0) {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isEditable() ? 0 : 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return 1;
            }
        };
    }

    /**
     * The result is inverted, returning 0 when isInput() is true and 1 otherwise, and an unknown
     * element gives 1.
     */
    public static ElementStateCondition input() {
        return new ElementStateCondition(0) {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isInput() ? 0 : 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return 1;
            }
        };
    }

    /**
     * The result is inverted, returning 1 when isInput() is true and 0 otherwise, and an unknown
     * element gives 0.
     */
    public static ElementStateCondition notInput() {
        return new ElementStateCondition(1) {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isInput() ? 1 : 0;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    /**
     * Returns null when ElementStateManager holds no state for the id; every caller treats null as
     * the default result.
     */
    public ElementState findElement(String elemId) {
        ElementState state = ElementStateManager.getInstance().getState(elemId);
        return state;
    }
}
