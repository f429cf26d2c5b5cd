package app.text;

/**
 * A text range packed in a long: the start in the upper and the end in the lower 32 bits.
 */
public final class TextRange {

    public static long create(long packedValue) {
        return packedValue;
    }

    public static int getStart(long packedValue) {
        return (int) (packedValue >> 32);
    }

    public static int getEnd(long packedValue) {
        // Keeps the low 32 bits. For example 0x0000000300000007L gives start 3 and end 7.
        return (int) (packedValue & 4294967295L);
    }
}
