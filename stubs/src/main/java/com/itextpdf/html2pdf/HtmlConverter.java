/*
 * Stand-in for com.itextpdf.html2pdf.HtmlConverter (iText is AGPL and not used): renders the HTML
 * to PDF with openhtmltopdf (PdfRendererBuilder). Every font added to the properties' font
 * provider is registered with the renderer under its family name and, as iText's font provider
 * does, as a fallback for characters that the fonts of the CSS font-family list lack. openhtmltopdf
 * parses the input as XHTML, so the markup must be well-formed.
 */
package com.itextpdf.html2pdf;

import com.itextpdf.html2pdf.resolver.font.DefaultFontProvider;
import com.itextpdf.io.font.FontProgram;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FSFontUseCase;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FontStyle;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

public final class HtmlConverter {

    private HtmlConverter() {
    }

    /**
     * Writes the PDF to pdfStream and leaves the stream open.
     */
    public static void convertToPdf(String html, OutputStream pdfStream, ConverterProperties converterProperties)
            throws IOException {
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        String baseUri = null;
        if (converterProperties != null) {
            if (converterProperties.getBaseUri() != null && !converterProperties.getBaseUri().isEmpty()) {
                baseUri = converterProperties.getBaseUri();
            }
            DefaultFontProvider fontProvider = converterProperties.getFontProvider();
            if (fontProvider != null) {
                for (FontProgram font : fontProvider.getFonts()) {
                    byte[] data = font.getFontData();
                    builder.useFont(() -> new ByteArrayInputStream(data), font.getFontFamily(), 400, FontStyle.NORMAL,
                            true, EnumSet.of(FSFontUseCase.DOCUMENT, FSFontUseCase.FALLBACK_PRE));
                }
            }
        }
        builder.withHtmlContent(html, baseUri);
        builder.toStream(pdfStream);
        builder.run();
    }
}
