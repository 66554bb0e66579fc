/*
 * Reduces HTML input to a small whitelist using the OWASP HTML sanitizer. A single static policy
 * builder allows basic formatting and list elements, links with standard URL protocols and a
 * forced rel=nofollow, title and lang attributes on any element, and align only on paragraphs.
 * sanitize builds a policy from that builder on each call, renders the accepted markup into a
 * string, and logs every discarded tag or attribute set as a warning.
 */
package com.torrotro.deployit;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.owasp.html.HtmlChangeListener;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.HtmlSanitizer;
import org.owasp.html.HtmlStreamRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sanitizer {
    private static final Logger logger = LoggerFactory.getLogger(Sanitizer.class);

    /**
     * Shared static builder; each sanitize call invokes build on it with a fresh renderer and
     * change listener.
     */
    private static final HtmlPolicyBuilder POLICY_DEFINITION = new HtmlPolicyBuilder()
            .allowStandardUrlProtocols()
            // Allow title="..." on any element.
            .allowAttributes("title").globally()
            // Allow href="..." on <a> elements.
            .allowAttributes("href").onElements("a")
            .requireRelNofollowOnLinks()
            // Allow lang="xyz" on any element.
            .allowAttributes("lang").matching(Pattern.compile("[a-zA-Z]{2,20}"))
            .globally()
                    // Allow align with these values
            .allowAttributes("align").matching(true, "center", "left", "right", "justify", "char")
                    // but only on <p> elements.
            .onElements("p")
            .allowElements(
                    "a", "p", "div", "i", "b", "em", "blockquote", "tt", "strong", "br", "ul", "ol",
                    "li")
            .allowElements("quote", "ecode");

    /**
     * Returns only what the policy accepts, so for input whose tags are all disallowed the result
     * is just the surviving text, and each removal is logged by the listener below.
     */
    public static String sanitize(String input) {
        StringBuilder sanitized = new StringBuilder();
        HtmlSanitizer.sanitize(
                input, POLICY_DEFINITION.build(HtmlStreamRenderer.create(sanitized, null),
                new HtmlChangeListener<Object>() {
                    @Override
                    public void discardedTag(Object context, String elementName) {
                        logger.warn("Found errors during sanitation: discarded tag {}", elementName);
                    }

                    @Override
                    public void discardedAttributes(Object context, String tagName, String... attributeNames) {
                        logger.warn("Found errors during sanitation: discarded attributes {} on tag {}", Arrays.toString(attributeNames), tagName);
                    }
                },
                null));
        return sanitized.toString();
    }


}
