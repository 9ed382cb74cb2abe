/*
 * Unit-tests the URL that QueryGenerator builds from a base feed URL, a set of codens, a start and
 * a page length, and the inputs it refuses. These are plain JUnit tests with no Android runtime.
 */
package org.obvario.pubs.acsmobile.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class QueryGeneratorTest {

    private final QueryGenerator generator = new QueryGenerator("https://h/feed");

    @Test
    public void pagedQueryNamesEachCodenThenTheFixedPartsThenThePage() {
        // The TreeSet sorts the codens, fixing their order in the URL as aaaaaa then bbbbbb;
        // start=50 and len=50 come last.
        assertEquals("https://h/feed?coden=aaaaaa&coden=bbbbbb&normalization=nfc&v=a1.2&start=50&len=50",
                generator.getQuery(new TreeSet<>(Set.of("aaaaaa", "bbbbbb")), 50, 50));
    }

    @Test
    public void refusesNoCodensANegativeStartAndAnEmptyPage() {
        // A null set throws NullPointerException, while an empty set, a start of -1 and a length
        // of 0 throw IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> generator.getQuery(null, 0, 50));
        assertThrows(IllegalArgumentException.class, () -> generator.getQuery(Set.of(), 0, 50));
        assertThrows(IllegalArgumentException.class, () -> generator.getQuery(Set.of("aaaaaa"), -1, 50));
        assertThrows(IllegalArgumentException.class, () -> generator.getQuery(Set.of("aaaaaa"), 0, 0));
    }
}
