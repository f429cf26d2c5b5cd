/*
 * Enumerates five span kinds, visible only within this package.
 */
package app.text;

enum SpanKind {
    Paragraph,
    Span,
    VerbatimTts,
    Url,
    String
}
