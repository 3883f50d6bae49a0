/*
 * Stand-in for com.itextpdf.html2pdf.resolver.font.DefaultFontProvider (iText is AGPL and not
 * used): collects the fonts that HtmlConverter registers with the openhtmltopdf renderer. The
 * standard 14 PDF fonts are always available in openhtmltopdf; this stand-in ships no fonts of its
 * own and does not scan the host's font folders, so the shipped and system flags are only kept.
 * Fonts are embedded as subsets with Identity-H, whatever encoding is passed to addFont.
 */
package com.itextpdf.html2pdf.resolver.font;

import com.itextpdf.io.font.FontProgram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultFontProvider {

    private final boolean registerStandardPdfFonts;

    private final boolean registerShippedFonts;

    private final boolean registerSystemFonts;

    private final List<FontProgram> fonts = new ArrayList<>();

    public DefaultFontProvider(boolean registerStandardPdfFonts, boolean registerShippedFonts,
                               boolean registerSystemFonts) {
        this.registerStandardPdfFonts = registerStandardPdfFonts;
        this.registerShippedFonts = registerShippedFonts;
        this.registerSystemFonts = registerSystemFonts;
    }

    public boolean addFont(FontProgram fontProgram, String encoding) {
        if (fontProgram == null) {
            return false;
        }
        fonts.add(fontProgram);
        return true;
    }

    public List<FontProgram> getFonts() {
        return Collections.unmodifiableList(fonts);
    }
}
