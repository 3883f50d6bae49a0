/*
 * Stand-in for com.itextpdf.html2pdf.ConverterProperties (iText is AGPL and not used): the font
 * provider and base URI that HtmlConverter hands to openhtmltopdf.
 */
package com.itextpdf.html2pdf;

import com.itextpdf.html2pdf.resolver.font.DefaultFontProvider;

public class ConverterProperties {

    private DefaultFontProvider fontProvider;

    private String baseUri;

    public ConverterProperties setFontProvider(DefaultFontProvider fontProvider) {
        this.fontProvider = fontProvider;
        return this;
    }

    public DefaultFontProvider getFontProvider() {
        return fontProvider;
    }

    public ConverterProperties setBaseUri(String baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    public String getBaseUri() {
        return baseUri;
    }
}
