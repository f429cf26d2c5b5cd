/*
 * Parsing and playback share state. read() buffers the input into data, and parse() walks the GIF
 * blocks with the cursor pos. Graphic-control values seen before an image are attached to that
 * image's Frame and then reset. To play, callers alternate advance() and getNextFrame(), which
 * draws each frame into the shared canvas. advance() must come first, because framePointer starts
 * at -1 and getNextFrame() returns null until then.
 */
package app.promo;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an animated GIF (87a/89a) into frames. read() parses the whole stream; advance() moves
 * to the next frame and getNextFrame() draws it over the frames before it, following each frame's
 * disposal method.
 */
public class FrameDecoder {

    /**
     * read() returns one of these codes and also keeps it in status.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * One image of the GIF: its rectangle, colour table, indices and timing.
     */
    public static class Frame {
        public int x, y, width, height;
        public int[] colorTable;
        public byte[] pixels;
        public int delay;
        public int dispose;
        public int transparentIndex = -1;
    }

    public final List<Frame> frames = new ArrayList<>();
    public int width;
    public int height;
    /**
     * Stays 1 unless a NETSCAPE application block sets it; parse() puts it back to 1 when no such
     * block was seen.
     */
    public int loopCount = 1;
    public int framePointer = -1;
    /**
     * An ARGB buffer of width*height kept across calls, so each frame is drawn over what the
     * earlier ones left.
     */
    public int[] canvas;
    /**
     * The canvas as it was before a frame with disposal 3 was drawn, so the next frame can restore
     * it.
     */
    public int[] previousCanvas;
    public int status;

    public byte[] data;
    /**
     * Read cursor into data. The read helpers do no bounds checks, so a truncated stream throws;
     * read(byte[]) turns that into STATUS_FORMAT_ERROR.
     */
    public int pos;

    public int read(InputStream is, int contentLength) {
        try {
            // Uses the content length as the initial capacity when it is known (above 0), else 16
            // KiB.
            ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 16 * 1024);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return read(out.toByteArray());
        } catch (Exception e) {
            // Only stream failures land here; parse failures are caught by the byte-array
            // overload.
            status = STATUS_OPEN_ERROR;
            return status;
        }
    }

    public int read(byte[] bytes) {
        // Resets the frame list and cursor, so one decoder can read several images.
        frames.clear();
        framePointer = -1;
        data = bytes;
        pos = 0;
        try {
            status = parse() ? STATUS_OK : STATUS_FORMAT_ERROR;
        } catch (Exception e) {
            status = STATUS_FORMAT_ERROR;
        }
        // The canvas is sized from the header even when parsing then failed.
        if (width > 0 && height > 0) {
            canvas = new int[width * height];
        }
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * 0 means the animation repeats forever.
     */
    public int getLoopCount() {
        return loopCount;
    }

    public int getDelay(int n) {
        // The delay is in milliseconds; an index out of range gives -1.
        return n >= 0 && n < frames.size() ? frames.get(n).delay : -1;
    }

    public void advance() {
        if (frames.isEmpty()) {
            return;
        }
        // Wraps after the last frame, e.g. with 3 frames the pointer goes -1, 0, 1, 2, 0.
        framePointer = (framePointer + 1) % frames.size();
    }

    public Bitmap getNextFrame() {
        if (frames.isEmpty() || framePointer < 0 || canvas == null) {
            return null;
        }
        if (framePointer == 0) {
            // Frame 0 always starts from a fully transparent canvas, including at each loop
            // restart.
            java.util.Arrays.fill(canvas, 0);
        } else {
            Frame prev = frames.get(framePointer - 1);
            // Disposal 2 clears the previous frame's rectangle to transparent, clipped to the
            // canvas.
            if (prev.dispose == 2) {
                for (int row = prev.y; row < prev.y + prev.height && row < height; row++) {
                    for (int col = prev.x; col < prev.x + prev.width && col < width; col++) {
                        canvas[row * width + col] = 0;
                    }
                }
            } else if (prev.dispose == 3 && previousCanvas != null) {
                System.arraycopy(previousCanvas, 0, canvas, 0, canvas.length);
            }
        }
        Frame frame = frames.get(framePointer);
        // The snapshot is taken before this frame draws, so the next frame can restore the canvas.
        if (frame.dispose == 3) {
            previousCanvas = canvas.clone();
        }
        for (int row = 0; row < frame.height; row++) {
            int cy = frame.y + row;
            if (cy >= height) break;
            for (int col = 0; col < frame.width; col++) {
                int cx = frame.x + col;
                if (cx >= width) break;
                int index = frame.pixels[row * frame.width + col] & 0xff;
                // Transparent indices and indices past the colour table leave the canvas pixel
                // unchanged.
                if (index != frame.transparentIndex && index < frame.colorTable.length) {
                    canvas[cy * width + cx] = frame.colorTable[index];
                }
            }
        }
        return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
    }

    public int readByte() {
        return data[pos++] & 0xff;
    }

    public int readShort() {
        // Little-endian, e.g. bytes 0x40 0x01 give 320.
        return readByte() | (readByte() << 8);
    }

    public int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            // Each entry is an opaque colour built from an R, G, B byte triple.
            table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    public byte[] readSubBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        // A sub-block chain is a length byte followed by that many bytes; a zero length ends it.
        while ((size = readByte()) != 0) {
            out.write(data, pos, size);
            pos += size;
        }
        return out.toByteArray();
    }

    public boolean parse() {
        // 13 bytes covers the 6-byte signature and version plus the 7-byte screen descriptor. Only
        // "GIF" is checked; the version is skipped by setting pos to 6.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return false;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        // The background index and aspect ratio bytes are read and ignored.
        readByte();
        readByte();
        // The table size is 2 << (packed & 7), e.g. 7 gives 256 entries and 0 gives 2.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
        // Pending graphic-control values, applied to the next image only.
        int delay = 0, dispose = 0, transparent = -1;
        boolean loopSeen = false;
        while (pos < data.length) {
            int code = readByte();
            // 0x2C is the image descriptor.
            if (code == 0x2C) {
                Frame frame = new Frame();
                frame.x = readShort();
                frame.y = readShort();
                frame.width = readShort();
                frame.height = readShort();
                int flags = readByte();
                frame.colorTable = (flags & 0x80) != 0 ? readColorTable(2 << (flags & 7)) : globalTable;
                // An image with neither a local nor a global colour table fails the whole parse.
                if (frame.colorTable == null) {
                    return false;
                }
                int minCodeSize = readByte();
                byte[] pixels = decodeLzw(readSubBlocks(), minCodeSize, frame.width * frame.height);
                // Flag 0x40 marks interlaced rows, which are reordered into top-to-bottom order.
                frame.pixels = (flags & 0x40) != 0 ? deinterlace(pixels, frame.width, frame.height) : pixels;
                // A delay under 20 ms is shown as 100 ms, as browsers do.
                frame.delay = delay < 2 ? 100 : delay * 10;
                frame.dispose = dispose;
                frame.transparentIndex = transparent;
                frames.add(frame);
                delay = 0;
                dispose = 0;
                transparent = -1;
            } else if (code == 0x21) {
                // 0x21 introduces an extension; 0xF9 is the graphic control block and 0xFF is an
                // application block.
                int label = readByte();
                if (label == 0xF9) {
                    readByte();
                    int gflags = readByte();
                    delay = readShort();
                    int index = readByte();
                    readByte();
                    // Disposal is bits 2 to 4 of the flags, and bit 0 says whether the index byte
                    // is the transparent colour.
                    dispose = (gflags >> 2) & 7;
                    transparent = (gflags & 1) != 0 ? index : -1;
                } else if (label == 0xFF) {
                    byte[] app = readSubBlocks();
                    if (app.length >= 14 && new String(app, 0, 11).startsWith("NETSCAPE")) {
                        // The joined sub-blocks hold the 11-byte identifier, then a sub-block id
                        // at 11, then the little-endian count at 12 and 13. For example, 0 means
                        // repeat forever.
                        loopCount = (app[12] & 0xff) | ((app[13] & 0xff) << 8);
                        loopSeen = true;
                    }
                } else {
                    readSubBlocks();
                }
            } else {
                // Any other byte, including the trailer 0x3B, ends the block walk.
                break;
            }
        }
        if (!loopSeen) {
            loopCount = 1;
        }
        // Success needs at least one image.
        return !frames.isEmpty();
    }

    /**
     * Reads variable-width codes least significant bit first. When the data runs out it returns
     * early, and the remaining pixels stay 0.
     */
    public static byte[] decodeLzw(byte[] block, int minCodeSize, int pixelCount) {
        byte[] out = new byte[pixelCount];
        // For example, a minCodeSize of 2 gives clear 4, end 5, a first free code of 6 and 3-bit
        // codes.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0, datum = 0, bi = 0, op = 0;
        // Root codes decode to their own index.
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        while (op < pixelCount) {
            while (bits < codeSize) {
                if (bi >= block.length) {
                    return out;
                }
                datum |= (block[bi++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            // The first code after a clear is a root, so it is written directly.
            if (old == -1) {
                out[op++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            int sp = 0;
            // A code not yet in the table stands for the old string plus its own first byte.
            if (code >= next) {
                stack[sp++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain and pushes suffixes, so the string sits reversed on the
            // stack.
            while (code > clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            // The table is capped at 4096 entries and codes at 12 bits.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // With minCodeSize 2, codes widen from 3 to 4 bits when next reaches 8.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = in;
            // Output is clipped to pixelCount even if the string is longer.
            while (sp > 0 && op < pixelCount) {
                out[op++] = stack[--sp];
            }
        }
        return out;
    }

    public static byte[] deinterlace(byte[] pixels, int width, int height) {
        byte[] out = new byte[pixels.length];
        // Interlaced rows arrive in four passes. For example, with height 10 the input rows fill
        // output rows 0,8, then 4, then 2,6, then 1,3,5,7,9.
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        int row = 0;
        for (int pass = 0; pass < 4; pass++) {
            for (int y = starts[pass]; y < height; y += steps[pass]) {
                System.arraycopy(pixels, row * width, out, y * width, width);
                row++;
            }
        }
        return out;
    }
}
