/*
 * Stand-in for com.itextpdf.io.font.FontProgram (iText is AGPL and not used): a font file held in
 * memory together with the family name read from its name table, so the HTML-to-PDF stand-in can
 * register it with openhtmltopdf under the name that CSS font-family refers to.
 */
package com.itextpdf.io.font;

public class FontProgram {

    private final byte[] fontData;

    private final String fontFamily;

    FontProgram(byte[] fontData, String fontFamily) {
        this.fontData = fontData;
        this.fontFamily = fontFamily;
    }

    public byte[] getFontData() {
        return fontData;
    }

    public String getFontFamily() {
        return fontFamily;
    }
}
