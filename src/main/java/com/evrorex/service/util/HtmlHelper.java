package com.evrorex.service.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Turns rendered HTML into plain text for places that cannot show markup, such as a share body.
 */
public class HtmlHelper {

    /**
     * Drops scripts and styles, keeps line breaks for br, paragraphs, headings, list items and
     * block elements, decodes entities and collapses runs of blank lines. Null gives "".
     */
    public static String cleanup(String html) {
        if (html == null) {
            return "";
        }
        Document doc = Jsoup.parse(html);
        doc.select("script, style, head").remove();

        final StringBuilder text = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode) {
                    String t = ((TextNode) node).text();
                    if (t.trim().length() > 0 || (text.length() > 0 && text.charAt(text.length() - 1) != '\n')) {
                        text.append(t);
                    }
                } else if (node instanceof Element && ((Element) node).tagName().equals("br")) {
                    text.append('\n');
                }
            }

            @Override
            public void tail(Node node, int depth) {
                if (node instanceof Element && ((Element) node).isBlock() && text.length() > 0
                        && text.charAt(text.length() - 1) != '\n') {
                    text.append('\n');
                }
            }
        }, doc.body());

        return text.toString()
                .replace('\u00a0', ' ')
                .replaceAll("[ \\t]+\\n", "\n")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }
}
