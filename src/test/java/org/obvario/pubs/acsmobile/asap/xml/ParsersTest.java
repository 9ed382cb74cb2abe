/*
 * Feeds two small XML documents, read from UTF-8 bytes, through the article feed parser and the
 * news feed parser, then checks the fields that the lists show. The article feed has one entry
 * with every element and one with no graphic and an unreadable date. The news feed has
 * descriptions that carry escaped HTML after their text.
 */
package org.obvario.pubs.acsmobile.asap.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.cen.CENDocument;
import org.obvario.pubs.acsmobile.cen.xml.SAXCENXMLParser;
import org.robolectric.RobolectricTestRunner;

/**
 * The feed parsers, as the services build them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Both parsers read an input stream. Entities written in the literals, such as &amp; and &lt;,
     * therefore reach the parser undecoded, and the parser has to decode them.
     */
    private static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void asapFeedGivesOneArticlePerElementWithOrWithoutAGraphic() throws Exception {
        // The second article has no authors, graphic or name, and its date cannot be parsed, so it
        // exercises the parser's fallbacks.
        List<ASAPJournal> asaps = new SAXASAPXMLParser().getASAP(xml("<articles><title>feed</title>"
                + "<article><title>A &amp; B</title><date>2026/12/15 10:00:00 -0500</date><doi>10.1021/ja1</doi>"
                + "<authors>X. One and Y. Two</authors><graphic width=\"120\" height=\"80\">ja1.gif</graphic>"
                + "<name>J. Obv.</name><coden>jacsat</coden></article>"
                + "<article><title>Plain</title><date>bad date</date><doi>10.1021/ja2</doi><coden>jacsat</coden></article>"
                + "</articles>"));
        assertEquals(2, asaps.size());
        ASAPJournal first = asaps.get(0);
        // The feed writes the ampersand as an entity, and the title is expected back decoded.
        assertEquals("A & B", first.getTitle());
        // The manuscript number is expected to be the part of the DOI after the slash: 10.1021/ja1
        // gives ja1.
        assertEquals("ja1", first.getManuscriptNumber());
        assertEquals("X. One and Y. Two", first.getAuthor());
        // Width and height come from the graphic element's attributes and are read as ints.
        assertEquals(120, first.getWidth());
        assertEquals(80, first.getHeight());
        assertEquals("J. Obv.", first.getName());
        // The header date is expected in the long month-name form, converted from the feed's slash
        // form with its zone offset.
        assertEquals("December 15, 2026", first.getHeaderDate());
        // The image URL is expected to be the graphic service address followed by the coden and
        // the graphic file name, joined by a slash.
        assertEquals("https://mobileservice.obvario.org/iapps/MobileDelivery/GetGraphic?id=jacsat/ja1.gif",
                first.getImageUrl());
        ASAPJournal plain = asaps.get(1);
        // With no graphic element there is no image and the URL stays null. The unreadable date
        // leaves the publication time at zero and does not fail the whole parse.
        assertFalse(plain.hasImage());
        assertEquals(null, plain.getImageUrl());
        assertEquals(0, plain.getPublicationDateMillis());
    }

    @Test
    public void newsFeedCutsDescriptionsBeforeAnImageParagraphOrADiv() throws Exception {
        // The first description holds a paragraph with an image and the second holds a div. Only
        // the text before that markup is expected to survive. The second item has no link.
        List<CENDocument> news = new SAXCENXMLParser().getCEN(xml("<rss><channel><title>News</title>"
                + "<item><title>One</title><link>https://pubs.obvario.org/cen/news/one.html</link>"
                + "<description>Text one.&lt;p&gt;&lt;img src=\"x.jpg\"/&gt;&lt;/p&gt;</description>"
                + "<pubDate>Tue, 15 Dec 2026 16:30:00 GMT</pubDate></item>"
                + "<item><title>Two</title><description>Text two.&lt;div&gt;more&lt;/div&gt;</description>"
                + "<pubDate>Mon, 14 Dec 2026 07:30:00 GMT</pubDate></item></channel></rss>"));
        assertEquals(2, news.size());
        assertEquals("One", news.get(0).getTitle());
        assertEquals("https://pubs.obvario.org/cen/news/one.html", news.get(0).getHtmlUrl());
        assertEquals("Text one.", news.get(0).getDescription());
        assertEquals("Text two.", news.get(1).getDescription());
        // The header date is derived from pubDate, which has a weekday, day, short month, year and
        // GMT time.
        assertEquals("December 14, 2026", news.get(1).getHeaderDate());
        // The raw pubDate is kept as text, so only its start is compared.
        assertTrue(news.get(0).getPubDate().startsWith("Tue, 15 Dec"));
    }
}
