/*
 * Lays out a graph of steps on a grid of cells for display and keeps per-cell state for it. The
 * constructor drives the build: placeNode walks from the root, sending next and "no" links
 * straight down one column and "yes" links to a free column on the right. shiftNodes then moves
 * blocking nodes right, using the idGrid scratch array that is dropped afterwards. Positions are
 * shifted down one row, each placed step becomes a numbered PromoStep cell, the rest become
 * "blank" cells, and drawLinks replaces or relabels cells with line pieces. The selection and
 * state methods work only on the finished cells.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import app.promo.AlignmentValue;
import app.promo.PromoStep;
import app.promo.TextValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FlowLayout {
    /**
     * Scratch grid indexed [column][row] holding the step id at each occupied spot. It is sized
     * nodeCount by nodeCount in the constructor and set to null once placement and shifting
     * finish, so the methods guarded on it do nothing afterwards.
     */
    public Integer[][] idGrid;
    /**
     * Step id to its column (x) and row (y). placeNode fills it, the move methods change it, and
     * the constructor raises each y by one.
     */
    public HashMap<Integer, Point> positions;
    public int width, height;
    public int nodeCount;
    /**
     * Final grid indexed [x][y], width by height. Each cell ends up either a PromoStep for a step
     * or a TextValue for a blank or a line piece.
     */
    public AlignmentValue[][] cells;

    public FlowLayout(final HashMap<Integer, Step> stepMap, final Integer rootId, final int variantId, final boolean logicActive) {
        try {
            positions = new HashMap<>();
            this.nodeCount = stepMap.size();

            // Both dimensions are bounded by the number of steps.
            idGrid = new Integer[nodeCount][nodeCount];
            placeNode(stepMap, rootId, 0, 0);
            shiftNodes(stepMap);
            // Dropped here, so no later method can rely on the scratch grid.
            idGrid = null;

            int maxColumn = -1;
            int maxOverallColumn = 0;
            int maxRow = 0;

            for (Integer key : positions.keySet()) {
                final Point pos = positions.get(key);
                if (pos != null) {
                    // Every node moves down one row, which leaves row 0 free so link pieces can be
                    // drawn in the row above a node. The root, placed at (0,0), ends up at (0,1).
                    pos.y++;
                    if (pos.x > maxOverallColumn)
                        maxOverallColumn = pos.x;

                    if (pos.y > maxRow) {
                        maxRow = pos.y;
                    }

                    final Step s = stepMap.get(key);
                    // maxColumn tracks the rightmost column that holds a type-5 step.
                    if (s != null && s.getStepType() == 5) {
                        if (pos.x > maxColumn) {
                            maxColumn = pos.x;
                        }
                    }
                }
            }

            // drawLinks may write a piece one column to the right of a step that has a "yes"/"no"
            // map, so when a type-5 step sits in the last column an extra column is added.
            // Example: the rightmost x is 2 and a type-5 step is at x 2, so width becomes 4 rather
            // than 3.
            if (maxColumn == maxOverallColumn) maxOverallColumn++;
            width = maxOverallColumn + 1;
            height = maxRow + 1;

            cells = new AlignmentValue[width][height];

            for (final Integer key : positions.keySet()) {
                final Step s = stepMap.get(key);
                final Point pos = positions.get(key);

                if (s != null && pos != null) {
                    // A type-7 step takes its text and promotion id from its campaign info when
                    // that is present; otherwise the step's own text is used, and a missing text
                    // becomes an empty string.
                    CampaignLookup.CampaignInfo campaignInfo = s.getStepType() == 7 ? s.getCampaignInfo() : null;
                    String text = campaignInfo == null ? s.getText() : campaignInfo.getText();
                    if (text == null) text = "";
                    // The third argument is true only at (0,1), where the root lands after the row
                    // shift.
                    cells[pos.x][pos.y] = new PromoStep(s.getStepType(),
                            text,
                            pos.x == 0 && pos.y == 1,
                            s.isAutomationActive(),
                            pos,
                            s.getStepUuid(),
                            variantId,
                            s.hasActionState(),
                            campaignInfo != null ? campaignInfo.getPromotionId() : null,
                            logicActive,
                            s.hasStartPoint());
                }
            }

            // Numbers the steps 1, 2, 3... in row-major order (top row first, left to right), the
            // same order as toIndex and getNodeIds. Every empty cell is filled, so no cell is null
            // when drawLinks calls setValue on it.
            int progress = 1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    final AlignmentValue c = cells[x][y];

                    if (c != null) {
                        ((PromoStep) c).setProgress(progress);
                        progress++;
                    } else
                        cells[x][y] = new TextValue("blank");
                }
            }

            // Links are drawn last, once every cell exists, starting from the root.
            drawLinks(stepMap, rootId);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    public int getCellCount() {
        return width * height;
    }

    /**
     * Row-major index. With width 3, cell (2,1) gives 1*3+2 = 5.
     */
    public final int toIndex(int x, int y) {
        return y * width + x;
    }

    /**
     * Returns a column: the first one from column upward, below nodeCount, whose rows row..endRow
     * are all empty in idGrid. Returns -1 when no column qualifies. Once idGrid is null, the
     * starting column is accepted outright.
     */
    public final int findFreeRow(final int column, final int row, final int endRow, final HashMap<Integer, Step> stepMap) {
        try {
            for (int c = column; c < nodeCount; c++) {
                boolean found = true;
                for (int r = row; r <= endRow; r++) {
                    final Integer val = idGrid == null ? null : idGrid[c][r];
                    if (val != null) {
                        found = false;
                        break;
                    }
                    // This check applies to the first candidate only. A row is rejected when the
                    // step in the column to its left has a next map without "yes".
                    if (c == column && column > 0 && idGrid != null) {
                        final Integer val2 = idGrid[column - 1][r];

                        if (val2 != null) {
                            final Step preceding = stepMap.get(val2);

                            if (preceding != null) {
                                final HashMap<String, Integer> map = preceding.getNextStepMap();

                                if (map != null && map.get("yes") == null) {
                                    found = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (found) return c;
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return -1;
    }

    /**
     * Returns row plus the number of not-yet-placed steps reached from id. It follows next links,
     * or the "no" link when there is no next. Example: from row 2, a chain of three unplaced steps
     * gives 5, which is the last row the chain covers when placed from row 3.
     */
    public final int measureChain(final HashMap<Integer, Step> stepMap, final Integer id, final int row) {
        int count = 0;

        if (id == null) return 0;

        try {
            Step step = stepMap.get(id);
            while (step != null) {
                count++;

                // An already placed step is not counted, because the chain joins it rather than
                // taking new rows.
                if (positions != null && positions.containsKey(step.getStepUuid())) {
                    count--;
                    break;
                }

                if (step.getNextStepId() != null)
                    step = stepMap.get(step.getNextStepId());
                else {
                    final HashMap<String, Integer> m = step.getNextStepMap();

                    if (m != null && m.get("no") != null)
                        step = stepMap.get(m.get("no"));
                    else
                        break;
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
        return row + count;
    }

    public Point getPosition(Integer stepId) {
        return positions == null ? null : positions.get(stepId);
    }

    /**
     * Returns null for points past the grid and for cells that hold a blank or a line piece.
     */
    public PromoStep getNode(final Point point) {
        if (cells == null || point == null || point.x >= width || point.y >= height)
            return null;

        if (cells[point.x][point.y] instanceof PromoStep) {
            return (PromoStep) cells[point.x][point.y];
        }

        return null;
    }

    /**
     * Relabels, through setValue, the row just above p2: "left" at p2's column, "horizontal"
     * between, "right" at p1's column. It does this only when p2 is left of p1. Example: p1 (3,2)
     * and p2 (1,5) set row 4, columns 1, 2 and 3.
     */
    public final void drawHorizontalLink(final Point p1, final Point p2) {
        try {
            if (cells != null && p2 != null && p1 != null && p2.x < p1.x) {
                cells[p2.x][p2.y - 1].setValue("left");
                for (int x = p2.x + 1; x < p1.x; x++) {
                    cells[x][p2.y - 1].setValue("horizontal");
                }

                cells[p1.x][p2.y - 1].setValue("right");
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Keeps idGrid and positions in step. positions gets a new Point, so Point objects fetched
     * earlier keep the old coordinates.
     */
    public final void moveNode(final Point oldPos, final Point newPos, final Integer id) {
        if (idGrid != null && positions != null) {
            idGrid[oldPos.x][oldPos.y] = null;
            idGrid[newPos.x][newPos.y] = id;
            positions.put(id, new Point(newPos));
        }
    }

    /**
     * Sets stepId on every PromoStep whose offset equals offsetId.
     */
    public void updateNodeState(final Integer offsetId, final int stepId) {
        try {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (cells != null && cells[x][y] != null) {
                        if (cells[x][y] instanceof PromoStep
                                && ((PromoStep) cells[x][y]).getOffset().equals(offsetId)) {
                            ((PromoStep) cells[x][y]).setStepId(stepId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Visits nodes top row first, then left to right within a row, and applies pushNodeRight to
     * each node outside column 0 and below row 1. The list holds the Points present at sort time,
     * so a node moved during the loop is visited with its earlier coordinates.
     */
    public final void shiftNodes(final HashMap<Integer, Step> stepMap) {
        try {
            if (positions == null) return;

            final List<Point> nodes = new ArrayList<>(positions.values());

            Collections.sort(nodes, new Comparator<Point>() {
                @Override
                public int compare(final Point p1, final Point p2) {
                    if (p1 == null || p2 == null) return 0;

                    if (p1.y > p2.y) return 1;
                    if (p1.y < p2.y) return -1;
                    if (p1.x > p2.x) return 1;
                    if (p1.x < p2.x) return -1;
                    return 0;
                }
            });

            for (final Point point : nodes) {
                if (point.x > 0 && point.y > 1)
                    pushNodeRight(stepMap, point);
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * When the node at point has another node directly above it that does not lead to it by next
     * or "no", that upper node is moved one column right. The target cell is pushed first, then
     * the node is moved, then its straight-line predecessors follow it.
     */
    public final void pushNodeRight(final HashMap<Integer, Step> stepMap, final Point point) {
        if (idGrid != null
                && positions != null
                && idGrid[point.x][point.y] != null
                && idGrid[point.x][point.y - 1] != null
        ) {
            final Integer aboveId = idGrid[point.x][point.y - 1];
            final Point lPoint = positions.get(aboveId);

            if (lPoint != null) {
                final Step step = stepMap.get(aboveId);
                if (!isLinkedTo(idGrid[point.x][point.y], step)) {
                    final Point newPoint = new Point(lPoint.x + 1, lPoint.y);

                    pushNodeRight(stepMap, newPoint);
                    moveNode(lPoint, newPoint, aboveId);
                    // Passes the old position, so the predecessor is looked up above where the
                    // node was.
                    shiftPreviousNodes(stepMap, lPoint, aboveId);
                }
            }
        }
    }

    /**
     * Walks upward from oldPos. While the node directly above links to the moved node by next or
     * "no", it too moves one column right, so a straight chain stays in one column.
     */
    public final void shiftPreviousNodes(final HashMap<Integer, Step> stepMap, final Point oldPos, final Integer stepId) {
        if (idGrid != null && positions != null && oldPos.y > 0 && idGrid[oldPos.x][oldPos.y - 1] != null) {
            final Integer previousId = idGrid[oldPos.x][oldPos.y - 1];
            final Step s = stepMap.get(previousId);

            if (s != null && isLinkedTo(stepId, s)) {
                final Point p = positions.get(previousId);

                if (p != null) {
                    final Point newPoint = new Point(p.x + 1, p.y);

                    moveNode(p, newPoint, previousId);
                    shiftPreviousNodes(stepMap, p, previousId);
                }
            }
        }
    }

    /**
     * Recursively draws connectors from stepId downward. The straight child (next, or else "no")
     * gets a vertical run in the step's column when it is not to the right and lies more than one
     * row down. It then gets a horizontal run above it if it lies to the left. Example: a step at
     * (2,1) and a child at (0,4) make (2,2) and (2,3) vertical, then row 3 reads left, horizontal,
     * right across columns 0 to 2.
     */
    public final void drawLinks(final HashMap<Integer, Step> stepMap, final Integer stepId) {
        try {
            if (positions == null || stepId == null) return;

            final Point stepLocation = positions.get(stepId);
            final Step step = stepMap.get(stepId);

            if (step != null && stepLocation != null) {
                final HashMap<String, Integer> nextStepMap = step.getNextStepMap();
                final Integer nextStepId = step.getNextStepId();
                Integer childId = null;

                if (nextStepId != null) {
                    childId = step.getNextStepId();
                } else if (nextStepMap != null && nextStepMap.get("no") != null) {
                    childId = nextStepMap.get("no");
                }

                if (childId != null) {
                    final Point childLoc = positions.get(childId);

                    if (cells != null && childLoc != null && stepLocation.x >= childLoc.x && childLoc.y - stepLocation.y > 1) {
                        for (int y = stepLocation.y + 1; y < childLoc.y; y++) {
                            cells[stepLocation.x][y] = new TextValue("vertical");
                        }
                    }
                    drawLinks(stepMap, childId);
                    drawHorizontalLink(stepLocation, childLoc);
                }

                // A step without a next map draws nothing further.
                if (nextStepMap == null) return;

                boolean yesExists = false;
                Point yesStartPos = null;

                if (nextStepMap.get("yes") != null) {
                    yesStartPos = positions.get(nextStepMap.get("yes"));

                    // A "yes" child to the right of the step gets a corner piece in the cell above
                    // it, with horizontal pieces along the step's row in between. These meet when
                    // the child is one row below the step, where placeNode first puts it.
                    if (yesStartPos != null && yesStartPos.x > stepLocation.x) {
                        yesExists = true;
                        if (cells != null) {

                            cells[yesStartPos.x][yesStartPos.y - 1] = new TextValue("horizontal_vertical");
                            yesStartPos = new Point(yesStartPos.x, yesStartPos.y - 1);

                            for (int x = stepLocation.x + 1; x < yesStartPos.x; x++) {
                                cells[x][stepLocation.y] = new TextValue("horizontal");
                            }
                        }
                    }
                    drawLinks(stepMap, nextStepMap.get("yes"));
                }

                // Without a "yes" child to the right, the corner goes in the cell right of the
                // step. The constructor's extra column leaves room for this cell.
                if (!yesExists && cells != null) {
                    cells[stepLocation.x + 1][stepLocation.y] = new TextValue("horizontal_vertical");
                    yesStartPos = new Point(stepLocation.x + 1, stepLocation.y);
                }

                // Runs a vertical line from the corner down to just above the "yes" child, then
                // adds a horizontal piece when the child lies left of the corner.
                if (cells != null && yesStartPos != null && positions.get(nextStepMap.get("yes")) != null) {
                    for (int y = yesStartPos.y + 1; y < positions.get(nextStepMap.get("yes")).y; y++) {
                        cells[yesStartPos.x][y] = new TextValue("vertical");
                    }
                    drawHorizontalLink(yesStartPos, positions.get(nextStepMap.get("yes")));
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Places a step at (column,row), then its successors depth-first. A step that is already
     * placed is not placed again; moveNodeDown instead pushes it and what follows it down to at
     * least this row, so joining branches end up below both.
     */
    public final void placeNode(final HashMap<Integer, Step> stepMap, final Integer stepId, final int column, final int row) {
        if (stepId == null) return;

        try {
            final Step step = stepMap.get(stepId);

            if (step == null) return;

            if (positions != null && positions.get(step.getStepUuid()) != null) {
                moveNodeDown(stepMap, stepId, row);
            } else {
                if (idGrid != null) idGrid[column][row] = step.getStepUuid();
                if (positions != null)
                    positions.put(step.getStepUuid(), new Point(column, row));

                Integer nextId = step.getNextStepId();

                if (nextId != null)
                    placeNode(stepMap, nextId, column, row + 1);
                else {
                    final HashMap<String, Integer> nextStepMap = step.getNextStepMap();

                    if (nextStepMap == null) return;

                    // The "no" chain is placed before the "yes" branch, so its cells are already
                    // taken when measureChain and findFreeRow look for room.
                    if (nextStepMap.get("no") != null)
                        placeNode(stepMap, nextStepMap.get("no"), column, row + 1);

                    if (nextStepMap.get("yes") != null) {
                        // stepsDown is the last row the unplaced "yes" chain will cover. The
                        // search starts one column right of the step.
                        final int stepsDown = measureChain(stepMap, nextStepMap.get("yes"), row);
                        final int nextColumn = findFreeRow(column + 1, row + 1, stepsDown, stepMap);

                        placeNode(stepMap, nextStepMap.get("yes"), nextColumn, row + 1);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * True only when step leads to childId by next or "no". A "yes" link does not count, since
     * those children are placed in another column.
     */
    public final boolean isLinkedTo(final Integer childId, final Step step) {
        if (step == null) return false;

        final Integer nextStepId = step.getNextStepId();

        if (nextStepId != null && nextStepId.equals(childId)) return true;

        final HashMap<String, Integer> nextStepMap = step.getNextStepMap();

        if (nextStepMap != null && nextStepMap.get("no") != null && nextStepMap.get("no").equals(childId))
            return true;

        return false;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Marks the PromoStep at point visited and every other PromoStep dismissed; a null point
     * clears both flags on all of them. Returns the toIndex values of the cells whose flags
     * changed.
     */
    public HashSet<Integer> setSelection(final Point point) {
        final HashSet<Integer> affectedItems = new HashSet<>();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (cells != null && cells[x][y] != null && cells[x][y] instanceof PromoStep) {
                    final PromoStep step = (PromoStep) cells[x][y];
                    boolean visited = step.isVisited();
                    boolean dismissed = step.isDismissed();
                    boolean select = point != null && point.x == x && point.y == y;
                    boolean dismiss = point != null && !(point.x == x && point.y == y);

                    if (visited != select) {
                        step.setVisited(select);
                        affectedItems.add(toIndex(x, y));
                    }

                    if (dismissed != dismiss) {
                        step.setDismissed(dismiss);
                        affectedItems.add(toIndex(x, y));
                    }
                }
            }
        }

        return affectedItems;
    }

    /**
     * Flags as skippable exactly the PromoSteps whose offset equals id, and clears the flag on the
     * rest.
     */
    public void setSelectedId(final Integer id) {
        try {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (cells != null && cells[x][y] != null) {
                        if (cells[x][y] instanceof PromoStep) {
                            ((PromoStep) cells[x][y]).setSkippable(((PromoStep) cells[x][y]).getOffset().equals(id));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * For a placed step, moves it down its column to row when row is lower than its current row.
     * It then applies row+1 to every next, "no" and "yes" successor, and the recursion stops at
     * steps not yet placed. The Point in positions is changed in place.
     */
    public final void moveNodeDown(final HashMap<Integer, Step> stepMap, final Integer stepId, final int row) {
        if (stepId == null) return;

        try {
            final Step step = stepMap.get(stepId);

            if (step == null) return;

            if (positions != null && positions.get(step.getStepUuid()) != null) {
                final Point pos = positions.get(step.getStepUuid());

                // Rows only ever increase, so a node already deeper stays put while its successors
                // are still checked.
                if (idGrid != null && row > pos.y) {
                    idGrid[pos.x][pos.y] = null;
                    pos.y = row;
                    // The new cell records the id, so the grid tracks the moved node as
                    // positions does.
                    idGrid[pos.x][pos.y] = step.getStepUuid();
                }

                final HashMap<String, Integer> nextStepMap = step.getNextStepMap();
                final Integer nextStepId = step.getNextStepId();

                if (nextStepId != null)
                    moveNodeDown(stepMap, nextStepId, row + 1);
                else {
                    if (nextStepMap == null) return;

                    if (nextStepMap.get("no") != null)
                        moveNodeDown(stepMap, nextStepMap.get("no"), row + 1);

                    if (nextStepMap.get("yes") != null)
                        moveNodeDown(stepMap, nextStepMap.get("yes"), row + 1);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    public AlignmentValue[][] getCells() {
        return cells;
    }

    /**
     * Returns the offsets in the same row-major order as the progress numbers.
     */
    public List<Integer> getNodeIds() {
        final List<Integer> nodeIds = new ArrayList<>();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (cells != null && cells[x][y] != null && cells[x][y] instanceof PromoStep)
                    nodeIds.add(((PromoStep) cells[x][y]).getOffset());
            }
        }

        return nodeIds;
    }
}
