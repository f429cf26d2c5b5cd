/*
 * Converts a rich-text JSON document into Android spannable text. The document holds an "ops"
 * array, and each op carries plain insert text or a mention object plus optional attributes.
 * buildSpannableString applies one op's character styling to its text. buildFromOps buffers styled
 * runs into a row until an op containing a newline closes it, then writes the row to the output
 * with an optional bullet or number prefix and an alignment span. getTextDirection works out the
 * text's direction so that "left" and "right" map to the right layout alignment, and
 * getMentionText resolves mention ids through expression expansion.
 */
package abbi.io.abbisdk;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import app.promo.ExpressionParser;
import app.promo.FontSpan;
import app.promo.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpanBuilder {

    /**
     * The first strongly directional character decides the direction; digits, spaces and
     * punctuation are skipped. Arabic right-to-left is reported as plain right-to-left. Empty
     * text, or text with no strong character, counts as left-to-right.
     */
    public static int getTextDirection(SpannableStringBuilder builder) {
        try {
            for (int i = 0; i < builder.length(); i++) {
                if (Character.getDirectionality(builder.charAt(i)) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    return Character.DIRECTIONALITY_LEFT_TO_RIGHT;
                }
                if (Character.getDirectionality(builder.charAt(i)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        || Character.getDirectionality(builder.charAt(i)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                    return Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to check string direction " + e.getMessage());
        }
        return Character.DIRECTIONALITY_LEFT_TO_RIGHT;
    }

    /**
     * insert is the whole op object, as buildFromOps passes it, so the attributes are read from
     * the op itself. Every style spans the full text, and any failure yields an empty string.
     */
    public static SpannableString buildSpannableString(String text, JSONObject insert, String ctaLabel, CtaProvider.CtaEventListener listener) {
        try {
            SpannableString spannable = new SpannableString(text);
            JSONObject attributes = insert.optJSONObject("attributes");
            if (attributes != null) {
                if (!attributes.optString("link").isEmpty()) {
                    // A non-empty link becomes a CtaSpan built over this spannable with id -1 and
                    // the shared CTA label and listener.
                    CtaSpan ctaSpan = new CtaSpan(spannable);
                    ctaSpan.setCtaId(-1L);
                    ctaSpan.setCta(attributes.optString("link"));
                    ctaSpan.setCtaLabel(ctaLabel);
                    if (listener != null)
                        ctaSpan.setListener(listener);
                }

                if (attributes.optBoolean("bold")) {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributes.optBoolean("italic")) {
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributes.optBoolean("underline")) {
                    spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!attributes.optString("font").isEmpty()) {
                    try {
                        spannable.setSpan(new FontSpan(attributes.optString("font")), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        Logger.error("failed to set font typeface " + e.getMessage());
                    }
                }
                if (!attributes.optString("size").isEmpty()) {
                    // The size string is converted through parseDimension under the "fontSize" key
                    // before it becomes an absolute pixel size.
                    int size = ActivityProvider.parseDimension("fontSize", attributes.optString("size"), 1);
                    spannable.setSpan(new AbsoluteSizeSpan(size), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A color is applied only when it parses to a non-null value; an unparsable color
                // is skipped without an error.
                if (!attributes.optString("color").isEmpty() && ViewUtils.parseColorWithAlpha(attributes.optString("color"), 1f) != null)
                    spannable.setSpan(new ForegroundColorSpan(ViewUtils.parseColorWithAlpha(attributes.optString("color"), 1f)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        } catch (Exception e) {
            Logger.error("Failed to buildSpannableString " + e.getMessage());
        }
        return new SpannableString("");
    }

    public static SpannableStringBuilder buildFromOps(JSONObject json, String ctaLabel, CtaProvider.CtaEventListener listener) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        // start marks where the current row begins in output, so the alignment span covers just
        // that row.
        int start = 0;
        SpannableStringBuilder rowBuilder = new SpannableStringBuilder();
        try {
            JSONArray ops = json.optJSONArray("ops");
            // count is the running number for ordered lists. It resets on bullets, on rows that
            // are not lists, and on newlines without attributes.
            int count = 0;
            if (ops != null) {
                for (int i = 0; i < ops.length(); i++) {
                    JSONObject item = ops.getJSONObject(i);
                    JSONObject insert = item.optJSONObject("insert");
                    String text = "";
                    if (insert != null) {
                        JSONObject mention = insert.optJSONObject("mention");
                        // A mention object becomes its resolved text; an object insert with no
                        // mention adds an empty run.
                        text = mention != null ? getMentionText(mention.optString("id")) : "";
                    } else {
                        text = item.optString("insert");
                    }
                    // A leading newline on text longer than two characters closes the pending row
                    // as a plain line and is then dropped, so the rest starts a new row. Shorter
                    // texts such as "\n" fall through to the row-closing logic below.
                    if (text.startsWith("\n") && text.length() > 2) {
                        output.append(rowBuilder);
                        rowBuilder.clear();
                        output.append("\n");
                        start = output.length();
                        text = text.substring(1);
                        count = 0;
                    }

                    // Styling for the run comes from the op's own attributes; if the op includes a
                    // newline, those same attributes also describe the row being closed.
                    rowBuilder.append(buildSpannableString(text, item, ctaLabel, listener));
                    // Only an op containing a newline writes the buffered row to output, so text
                    // after the last newline op stays in rowBuilder and is not returned.
                    if (text.contains("\n")) {
                        JSONObject attributes = item.optJSONObject("attributes");
                        if (attributes != null) {
                            String rowText = "";
                            SpannableString rowSpannable = null;
                            if (!attributes.optString("list").isEmpty()) {
                                if (attributes.optString("list").equals("bullet")) {
                                    rowText = "• ";
                                    count = 0;
                                } else if (attributes.optString("list").equals("ordered")) {
                                    // Pre-increment numbers consecutive ordered rows 1, 2, 3,
                                    // writing "1.  ", "2.  " and so on.
                                    rowText = ++count + ".  ";
                                }
                                // The prefix gets the newline op's styling; if styling fails, the
                                // plain rowText is appended instead.
                                rowSpannable = buildSpannableString(rowText
                                        , item
                                        , ctaLabel
                                        , listener);
                            } else {
                                count = 0;
                            }
                            if (rowSpannable != null && rowSpannable.length() > 0) {
                                output.append(rowSpannable);
                            } else {
                                output.append(rowText);
                            }

                            output.append(rowBuilder);
                            if (!attributes.optString("align").isEmpty()) {
                                // The direction is measured over all output built so far, not just
                                // this row.
                                int direction = getTextDirection(output);

                                switch (attributes.optString("align")) {
                                    case "left": {
                                        // In right-to-left text the normal edge is the right one,
                                        // so "left" needs ALIGN_OPPOSITE, and "right" below
                                        // mirrors this.
                                        if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                                            output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else {
                                            output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                    break;
                                    case "center": {
                                        output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    break;
                                    case "right": {
                                        if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                                            output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else {
                                            output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }

                                    }
                                    break;
                                }
                            }
                            start = output.length();
                            rowBuilder.clear();
                        } else {
                            output.append(rowBuilder);
                            start = output.length();
                            rowBuilder.clear();
                            count = 0;
                        }
                    }

                }
                // This removes the last character, which is normally the newline that closes the
                // final row.
                if (output.length() > 0)
                    output.delete(output.length() - 1, output.length());
            }
        } catch (Exception e) {
            // On failure the text built so far is still returned.
            Logger.error(e.getMessage());
        }
        return output;
    }

    /**
     * Resolves a mention to its text; empty results become a blank and surrounding single quotes are removed.
     *
     * @param id - mention id
     */
    public static String getMentionText(String id) {
        // For example, an expansion of "'x'" returns x, while an empty expansion returns a single
        // space so the mention still takes up room.
        String expanded = ExpressionParser.expandExpressions(id);
        if (TextUtils.isEmpty(expanded)) {
            return " ";
        } else {
            if (expanded.startsWith("'") && expanded.endsWith("'")) {
                return expanded.substring(1, expanded.length() - 1);
            }
        }
        return expanded;
    }
}
