/*
 * Finds, describes and scrolls to Jetpack Compose layout nodes inside an Android Compose host
 * view. buildNodeInfo records a node as an ElementSelector (measure-policy type, text, depth,
 * place order, semantics title and text, node path and, recursively, its scrollable list parent).
 * findComposeNode later resolves such a selector: it first resolves the list parent if there is
 * one, then narrows candidates by type, depth and order, content description and text, and finally
 * ranks the rest by edit distance between node paths. When asked to, it scrolls the parent's
 * scroll state so that a found node outside the usable screen comes into view. findNodeAt maps a
 * screen point to the smallest node that contains it.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;

import androidx.compose.foundation.gestures.ScrollableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.layout.ModifierInfo;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.node.Owner;
import androidx.compose.ui.semantics.SemanticsModifier;

import app.promo.ElementSelector;
import app.promo.NodePath;
import app.promo.ScrollHelper;
import app.promo.TextExtractor;
import app.promo.ViewUtils2;
import app.promo.XPathBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ComposeViewFinder {


	public static Rect getBringIntoViewBounds(LayoutNode node) {
		return TextExtractor.getBoundsRect(node);
	}

	/**
	 * Depth-first search from the root. A child that matches is collected but not searched
	 * further, so matches nested inside a match are never returned; a null depth or order matches
	 * any value.
	 */
	public static List<WeakReference<LayoutNode>> findNodes(LayoutNode rootNode, String nodeType, Integer depth, Integer order) {
		List<WeakReference<LayoutNode>> tagNodes = new ArrayList<>();
		Stack<LayoutNode> stack = new Stack<>();
		stack.add(rootNode);

		while (!stack.isEmpty()) {
			LayoutNode currentNode = stack.pop();
			for (LayoutNode childNode : currentNode.getChildren$ui_release()) {
				// The type compared is the measure policy's string form after ViewUtils2 strips
				// its class suffix, which is the same form that buildNodeInfo stores.
				String classType = ViewUtils2.stripClassSuffix(childNode.getMeasurePolicy().toString());
				if (classType.equals(nodeType)
						&& (depth == null || depth == childNode.getDepth$ui_release())
						&& (order == null || order == childNode.getPlaceOrder$ui_release())) {
					tagNodes.add(new WeakReference<>(childNode));
				} else {
					stack.add(childNode);
				}
			}
		}
		return tagNodes;
	}

	public static LayoutNode findComposeNode(View androidComposeView, ElementSelector selector, boolean scroll) {

		try {
			// Only a view implementing the Compose Owner interface exposes a root LayoutNode; any
			// other view yields null.
			if (!(androidComposeView instanceof Owner)) {
				return null;
			}
			LayoutNode rootNode = ((Owner) androidComposeView).getRoot();

			if(selector.getListDesc() != null) {
				// With a list description the parent list is resolved first, and the target is
				// searched only under it; if the parent is not found the result is null, even when
				// a match exists elsewhere.
				LayoutNode parentNode = findComposeNode(androidComposeView, selector.getListDesc(), scroll);
				if (parentNode != null) {
					LayoutNode castTargetNode = matchNode(parentNode, selector);
						if(castTargetNode != null && scroll && !isNodeVisible(androidComposeView,castTargetNode)) {
							// Scrolling happens only for a match that isVisibleEnough rejects,
							// using the usable screen size without system bars.
							scrollIntoView(ViewUtils2.getUsableSizeExcludingBars(androidComposeView.getRootView()), parentNode,castTargetNode);
						}
					return castTargetNode;
				}
				return null;
			}

			return matchNode(rootNode,selector);
		} catch (Exception e) {
			Logger.error("failed to find compose view " + e.getMessage());
		}
		return null;
	}

	/**
	 * Finds the LayoutNode at a given coordinate by walking the node tree with a stack.
	 *
	 * @param rootNode The initial LayoutNode to start the search from (usually the root node).
	 * @param x        The x-coordinate of the point.
	 * @param y        The y-coordinate of the point.
	 * @return The containing LayoutNode with the smallest area, or rootNode if no node contains the coordinates.
	 */
	public static LayoutNode findNodeAt(LayoutNode rootNode, int x, int y) {
		Stack<LayoutNode> stack = new Stack<>();
		stack.add(rootNode);
		float smallestArea = -1;

		while (!stack.isEmpty()) {
			LayoutNode currentNode = stack.pop();

			for (LayoutNode childNode : currentNode.getChildren$ui_release()) {
				// Check if the click is inside the child node
				if (TextExtractor.isPointInside(childNode, x, y)) {
					// If a child node contains the coordinates, search deeper
					stack.add(childNode);
					// The area is width times height; with the <= test below, a later node of
					// equal area replaces an earlier one. Example: a 100x100 node containing the
					// point gives 10000, then a 50x40 child also containing it gives 2000 and
					// becomes the result.
					float currentArea = childNode.getWidth() * childNode.getHeight();

					if (smallestArea == -1) {
						smallestArea = currentArea;
						rootNode = childNode;
					} else if (currentArea <= smallestArea) {
						smallestArea = currentArea;
						rootNode = childNode;
					}
				}
			}
		}
		return rootNode;
	}

	/**
	 * Returns null when no candidate is left, or when several are left and the selector has no
	 * path to rank them by.
	 */
	public static LayoutNode matchNode(LayoutNode rootNode, ElementSelector selector) {

		try {
			String nodeType = selector.getType();
			String nodeText = selector.getText();
			Integer depth = selector.getDepth();
			Integer order = selector.getPlaceOrder();
			selector.getTestTag();
			String contentDesc = selector.getContentDescription();
			NodePath nodeXpath = selector.getXpath();
			List<WeakReference<LayoutNode>> allNodes = findNodes(rootNode, nodeType, depth, order);

			List<WeakReference<LayoutNode>> descFiltered = new ArrayList<>();
			List<WeakReference<LayoutNode>> textFiltered = new ArrayList<>();

			// Unlike the text filter below, the content-description filter has no fallback, so a
			// description that matches no candidate empties the list.
			if (!TextUtils.isEmpty(contentDesc)) {
				for (WeakReference<LayoutNode> candidate : allNodes) {
					String candidateDesc = TextExtractor.getTextFromList(candidate.get().getModifierInfo());
					if (contentDesc != null && contentDesc.equals(candidateDesc)) {
						descFiltered.add(candidate);
					}
				}
			} else {
				descFiltered.addAll(allNodes);
			}

			// Filter by text; keep the previous candidates when nothing matches
			if (!TextUtils.isEmpty(nodeText)) {
				for (WeakReference<LayoutNode> candidate: descFiltered) {
					String candidateText = TextExtractor.collectText(candidate.get());
					if (nodeText != null && nodeText.equals(candidateText)) {
						textFiltered.add(candidate);
					}
				}
				// Text is only a preference: if no candidate's collected text equals the
				// selector's text, all candidates from the description step stay in play.
				if (textFiltered.isEmpty()) {
					textFiltered.addAll(descFiltered);
				}
			} else {
				textFiltered.addAll(descFiltered);
			}

			// A single candidate wins; several are ranked by path distance
			LayoutNode targetNode = null;
			if (textFiltered.size() == 1) {
				targetNode = textFiltered.get(0).get();
			}
			if (textFiltered.size() > 1 && nodeXpath != null) {
				String inputXPath = nodeXpath.toPathString();
				int lowestDistance = -1;

				for (WeakReference<LayoutNode> candidate : textFiltered) {
					if(candidate.get() == null) {
						continue;
					}
					NodePath candidateXPath = XPathBuilder.buildComposePath(candidate.get());
					candidateXPath.setShallow(false);
					// Candidates more than 5 levels away from the recorded path are skipped; for
					// example, a candidate at depth 12 against a recorded depth of 6 differs by 6
					// and is dropped.
					int depthDiff = Math.abs(candidateXPath.getDepth() - nodeXpath.getDepth());
					if (depthDiff > 5) {
						continue;
					}
					int distance = ViewFinder2.levenshteinDistance(candidateXPath.toPathString(), inputXPath);
					// The smallest Levenshtein distance between path strings wins, and with <= a
					// later candidate wins a tie.
					if (lowestDistance == -1 || distance <= lowestDistance) {
						targetNode = candidate.get();
						lowestDistance = distance;
					}
				}
			}
			return targetNode;
		} catch (Exception e) {
			Logger.error("failed to find compose view " + e.getMessage());
		}
		return null;
	}

	/**
	 * Scrolls the parent's scroll state so that the child node comes into view.
	 * @param screenSize the screen size.
	 * @param parentNode the parent node.
	 * @param childNode the child node.
	 */
	public static void scrollIntoView(Point screenSize, LayoutNode parentNode, LayoutNode childNode) {
		if (childNode == null || parentNode == null) {
			return;
		}
		List<ModifierInfo> parentModifierList = parentNode.getModifierInfo();
		Rect parentBounds = TextExtractor.getBoundsRect(parentNode);
		if (parentBounds == null) {
			// Parent bounds are null.
			return;
		}

		// Scrolling is driven by reflection on the parent's bring-into-view responder modifier,
		// whose responder field holds the scroll state.
		for (ModifierInfo modifier : parentModifierList) {
			Modifier modifierNode = modifier.getModifier();
			String cleanClassType = modifierNode.getClass().toString().replace("class ", "").toLowerCase();
			if (cleanClassType.contains("bringintoviewresponder")) {
				try {
					Object responder = ViewUtils2.getFieldValue(modifierNode, "responder");
					if (responder != null) {
						ScrollableState scrollState = (ScrollableState) ViewUtils2.getFieldValue(responder, "scrollState");
						if (scrollState != null) {
							float scrollValue = 0;
							Rect rootBounds = TextExtractor.getBoundsRect(childNode);
							if (rootBounds != null) {
								// Only one edge is corrected, checked in the order left, bottom,
								// top, right. Example: a child whose bottom is 2100 on a 1920-high
								// screen scrolls by 180; a child whose left is -40 scrolls by -40.
								// A child fully inside the screen scrolls by 0.
								if (rootBounds.getLeft() < 0) { //start
									scrollValue = rootBounds.getLeft();
								} else if (rootBounds.getBottom() > screenSize.y) { //bottom
									scrollValue = rootBounds.getBottom() - screenSize.y;
								} else if (rootBounds.getTop() < 0) { //top
									scrollValue = rootBounds.getTop();
								} else if (rootBounds.getRight() > screenSize.x) { //end
									scrollValue = rootBounds.getRight() - screenSize.x;
								}

								ScrollHelper.scrollBy(scrollState, scrollValue);
							}
						}
					}
				}catch (Exception e) {
					Logger.error(e.getMessage());
				}
				// Only the first responder is used
				break;
			}
		}
	}

	/**
	 * Builds a selector describing the node, including the selector of its list parent.
	 *
	 * @param node the node to describe
	 * @return the selector, or null if it could not be built
	 */
	public static ElementSelector buildNodeInfo(LayoutNode node) {
		String nodeText = "";
		String extractedTitle = "";
		String extractedText = "";
		try {
			// Modifiers are read in order, so a later semantics modifier or a later simple-text
			// element overwrites values taken from an earlier one.
			if (node != null) {
				nodeText = TextExtractor.collectText(node);
				for (ModifierInfo modifierElement : node.getModifierInfo()) {
					if (modifierElement.getModifier() instanceof SemanticsModifier) {
						extractedTitle = TextExtractor.getNodeTitle((SemanticsModifier) modifierElement.getModifier());
						extractedText = TextExtractor.getNodeText((SemanticsModifier) modifierElement.getModifier());
					} else if(modifierElement.getModifier().toString().contains("TextStringSimpleElement")) {
						nodeText = TextExtractor.getTextByReflection(modifierElement.getModifier());
					}
				}
			}
			if (node == null) {
				return null;
			}
			// The nearest bring-into-view parent is described with a recursive call and nested as
			// listDesc, which is what findComposeNode resolves first.
			LayoutNode lazyListParent = TextExtractor.findBringIntoViewParent(node);
			ElementSelector listDesc = null;
			if (lazyListParent != null) {
				//Let's bubble up some desc of this list info
				listDesc = buildNodeInfo(lazyListParent);
			}
			Logger.debug("compose element is " + ViewUtils2.stripClassSuffix(node.getMeasurePolicy().toString() + "with text " + nodeText));
			// Empty strings are stored as null, so matchNode skips those filters instead of
			// requiring an empty text.
			return new ElementSelector(ViewUtils2.stripClassSuffix(node.getMeasurePolicy().toString()),
					TextUtils.isEmpty(nodeText) ? null : nodeText,
					node.getDepth$ui_release(),
					node.getPlaceOrder$ui_release(),
					TextUtils.isEmpty(extractedTitle) ? null : extractedTitle,
					TextUtils.isEmpty(extractedText) ? null : extractedText,
					XPathBuilder.buildComposePath(node),
					listDesc);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}

		return null;
	}

	public static boolean isNodeVisible(View view, LayoutNode node) {
		try {
			// Nodes with zero size or that are not placed are reported as not visible without
			// checking the screen.
			if(node == null || node.getWidth() <= 0 || node.getHeight() <= 0 || !node.isPlaced()) {
				return false;
			}
			if(TextExtractor.isVisibleEnough(node,ViewUtils2.getUsableSizeExcludingBars(view.getRootView()))) {
				return true;
			}
		} catch (Exception e) {
			Logger.errorWithSource(Logger.LogCategory.FIND_ELEMENT,e.getMessage());
		}
		return false;
	}

}
