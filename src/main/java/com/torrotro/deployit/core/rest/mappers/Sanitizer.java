/*
 * Strips user-supplied HTML down to a small allow-list of formatting elements and attributes,
 * using the OWASP HTML sanitizer. The policy builder is shared and static, and a fresh policy is
 * built from it on each call. That policy streams the cleaned markup into a local StringBuilder
 * and logs a warning for every tag or attribute set it drops.
 */
package com.torrotro.deployit.core.rest.mappers;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.owasp.html.HtmlChangeListener;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.HtmlSanitizer;
import org.owasp.html.HtmlStreamRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sanitizer {
    private final static Logger logger = LoggerFactory.getLogger(Sanitizer.class);

    /**
     * The lang pattern must match the whole value, so "en" is kept but "en-US" is dropped because
     * of the hyphen. The align values are matched ignoring case, so "CENTER" is also kept.
     */
    private static final HtmlPolicyBuilder POLICY_DEFINITION = new HtmlPolicyBuilder().allowStandardUrlProtocols()
            /* Allow "title" on any element. */
            .allowAttributes("title")
            .globally()
            /* Allow "href" on anchors only, with rel="nofollow". */
            .allowAttributes("href")
            .onElements("a")
            .requireRelNofollowOnLinks()
            /* Allow "lang" on any element. */
            .allowAttributes("lang")
            .matching(Pattern.compile("[a-zA-Z]{2,20}"))
            .globally()
            /* Allow alignment on paragraphs. */
            .allowAttributes("align")
            .matching(true, "center", "left", "right", "justify", "char")
            .onElements("p")
            /* These elements are allowed. */
            .allowElements("a", "p", "div", "i", "b", "em", "blockquote", "tt", "strong", "br", "ul", "ol", "li")
            .allowElements("quote", "ecode");

    public static String sanitize(String input) {
        StringBuilder sanitized = new StringBuilder();
        // Passing a null context means each listener callback gets null for its first argument.
        HtmlSanitizer.sanitize(input, POLICY_DEFINITION.build(HtmlStreamRenderer.create(sanitized, null), new HtmlChangeListener<Object>() {

            @Override
            public void discardedTag(Object context, String elementName) {
                logger.warn("Found errors during sanitation: discarded tag {}", elementName);
            }

            @Override
            public void discardedAttributes(Object context, String tagName, String... attributeNames) {
                logger.warn("Found errors during sanitation: discarded attributes {} on tag {}", Arrays.toString(attributeNames), tagName);
            }
        }, null));
        return sanitized.toString();
    }
}
