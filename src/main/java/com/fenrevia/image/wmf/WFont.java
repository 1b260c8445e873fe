package com.fenrevia.image.wmf;

import com.fenrevia.image.DataReader;

import java.awt.Font;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A font read from the LogFont object of a META_CREATEFONTINDIRECT record.
 */
class WFont {

    /** height in logical units, whatever the sign in the record */
    final int height;
    final int weight;
    final boolean italic;
    final String family;

    WFont(final DataReader reader, final int offset, final int len) throws IOException {
        reader.moveTo(offset);
        // Cast to short first, so a stored 0xFFF4 becomes -12 and then 12.
        height = Math.abs((short) reader.getU16());
        reader.skip(6); // width, escapement, orientation
        weight = (short) reader.getU16();
        italic = reader.getU8() != 0;
        reader.skip(7); // underline, strike out, charset, precisions, quality, pitch and family

        // face name: NUL-terminated, in the rest of the record
        final byte[] name = new byte[Math.max(0, len - 24)];
        reader.read(name);
        int n = 0;
        while (n < name.length && name[n] != 0) {
            n++;
        }
        // An empty name falls back to the logical sans-serif font.
        family = n == 0 ? Font.SANS_SERIF : new String(name, 0, n, StandardCharsets.ISO_8859_1);
    }
}
