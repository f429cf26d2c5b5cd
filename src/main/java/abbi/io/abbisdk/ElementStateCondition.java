/*
 * Terminal rule conditions that each check one element's state, look up by the element id in the
 * first argument, and return 1 for satisfied or 0 for not. Each factory method returns an
 * anonymous subclass that overrides evaluate, and the state comes from the ElementStateManager
 * singleton through findElement. When the lookup fails (empty arguments, a null argument or id, an
 * unknown id, or an exception), a condition returns its default: 0 for the positive checks and 1
 * for the negated ones. The past-event conditions also pass a type to BaseRule and return 1 at
 * once while FlowStateHolder is in overlay state.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.Expressions.ConditionArg;

import promo.ElementState;
import app.promo.FlowStateHolder;

import java.util.List;

public class ElementStateCondition extends BaseRule {
    public ElementStateCondition() {
        super(1);
    }

    public ElementStateCondition(int type) {
        super(1, type);
    }

    @Override
    public Integer combine(List<Integer> operands) {
        return 0;
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    /**
     * A visible element gives 0 and a hidden one gives 1; an element that cannot be found also
     * gives 1.
     */
    public static ElementStateCondition notVisible() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    // The size check comes first so that get(0) cannot throw on an empty list; a
                    // null argument or a null id falls through to the default.
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isVisible() ? 0 : 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                // The default of 1 also covers an exception thrown during lookup or state access.
                return 1;
            }
        };
    }

    /**
     * Returns 1 only when the element is found and reports itself visible.
     */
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

                return 0;
            }
        };
    }

    /**
     * A found state can still report that the element does not exist, so finding a state and
     * existing are separate checks.
     */
    public static ElementStateCondition exists() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.exists() ? 1 : 0;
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
     * Reports current interaction and, unlike wasInteracted, has no overlay-state shortcut.
     */
    public static ElementStateCondition isInteracting() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.isInteracting() ? 1 : 0;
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
     * Like notVisible(), an unknown element counts as not existing, so this is not simply the
     * opposite of exists() on a failed lookup.
     */
    public static ElementStateCondition notExists() {
        return new ElementStateCondition() {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.exists() ? 0 : 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return 1;
            }
        };
    }

    public static ElementStateCondition wasInteracted() {
        // wasInteracted and wasShown pass type 1, while their negations wasNotInteracted and
        // wasNotShown pass type 0.
        return new ElementStateCondition(1) {
            @Override
            public Integer evaluate(List<ConditionArg> args) {
                // While the overlay state is active, every interaction or shown condition reports
                // satisfied without looking at the element.
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }
                try {
                    if (args.size() > 0 && args.get(0) != null && args.get(0).getElement() != null) {
                        ElementState elementState = findElement(args.get(0).getElement());
                        if (elementState != null) {
                            return elementState.wasInteracted() ? 1 : 0;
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
     * In overlay state this also returns 1, so wasInteracted and wasNotInteracted are both
     * satisfied at the same time.
     */
    public static ElementStateCondition wasNotInteracted() {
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
                            return elementState.wasInteracted() ? 0 : 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                // An unknown element counts as not interacted, so the default is 1.
                return 1;
            }
        };
    }

    /**
     * Returns 0 when the element was shown and 1 otherwise, and an unknown element gives 1.
     */
    public static ElementStateCondition wasNotShown() {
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
                            return elementState.wasShown() ? 0 : 1;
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
     * Returns 1 when the element was shown and 0 otherwise, and an unknown element gives 0.
     */
    public static ElementStateCondition wasShown() {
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
                            return elementState.wasShown() ? 1 : 0;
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
     * A null result means the id is unknown, and every condition treats that as a failed lookup.
     */
    public ElementState findElement(String elemId) {
        ElementState state = ElementStateManager.getInstance().getState(elemId);
        return state;
    }
}
