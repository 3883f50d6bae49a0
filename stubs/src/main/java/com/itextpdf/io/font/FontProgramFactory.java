/*
 * Stand-in for com.itextpdf.io.font.FontProgramFactory (iText is AGPL and not used): reads a
 * TrueType/OpenType font with PDFBox's fontbox (shipped with openhtmltopdf) to check it and to
 * take its family name, and wraps the bytes in a FontProgram.
 */
package com.itextpdf.io.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

public final class FontProgramFactory {

    private FontProgramFactory() {
    }

    /**
     * Throws IOException when the bytes are not a font fontbox can read.
     */
    public static FontProgram createFont(byte[] fontProgram) throws IOException {
        if (fontProgram == null || fontProgram.length == 0) {
            throw new IOException("font data is empty");
        }
        // OpenType fonts with CFF outlines start with "OTTO"; everything else goes to the
        // TrueType parser.
        boolean otf = fontProgram.length > 4 && fontProgram[0] == 'O' && fontProgram[1] == 'T'
                && fontProgram[2] == 'T' && fontProgram[3] == 'O';
        TTFParser parser = otf ? new OTFParser(true) : new TTFParser(true);
        try (TrueTypeFont font = parser.parse(new ByteArrayInputStream(fontProgram))) {
            NamingTable naming = font.getNaming();
            String family = naming == null ? null : naming.getFontFamily();
            if (family == null || family.isEmpty()) {
                family = font.getName();
            }
            return new FontProgram(fontProgram, family);
        }
    }
}
