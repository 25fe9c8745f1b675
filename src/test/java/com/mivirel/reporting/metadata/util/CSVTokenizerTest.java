/*
 * Drives CSVTokenizer through its hasMoreTokens/nextToken loop. It checks doubled quotes,
 * separators inside quotes, tab separation, empty leading and trailing fields, and a quote that is
 * never closed.
 */
package com.mivirel.reporting.metadata.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CSVTokenizerTest {

    /**
     * Collects tokens by calling nextToken as long as hasMoreTokens is true.
     */
    private static List<String> tokens(CSVTokenizer tokenizer) {
        List<String> tokens = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    @Test
    void splitsQuotedAndPlainFieldsOfARecord() {
        // A doubled quote inside quotes yields one quote and a comma inside quotes stays in the
        // field. The trailing comma yields a final empty field.
        assertThat(tokens(new CSVTokenizer("\"a\"\"b\",c,\"x,y\",")))
                .containsExactly("a\"b", "c", "x,y", "");
        assertThat(tokens(new CSVTokenizer("1\t2", CSVTokenizer.SEPARATOR_TAB))).containsExactly("1", "2");
    }

    @Test
    void keepsEmptyFirstAndLastFieldsOfATabSeparatedRecord() {
        assertThat(tokens(new CSVTokenizer("\t2\t", CSVTokenizer.SEPARATOR_TAB))).containsExactly("", "2", "");
    }

    @Test
    void rejectsAQuoteThatIsNeverClosed() {
        CSVTokenizer tokenizer = new CSVTokenizer("\"open,b");
        // The failure comes from nextToken itself, without a prior hasMoreTokens call.
        assertThatThrownBy(tokenizer::nextToken).isInstanceOf(IllegalArgumentException.class);
    }
}
