/*
 * Tests for StringUtils on Chinese text: trimming a run of trailing punctuation, and word-list
 * matching that ends at the list's first empty entry.
 */
package com.dalteza.yling.util.common;

import static com.dalteza.yling.util.common.StringUtils.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void trailingPunctuationRunKeepsItsFirstMark() {
        // Of the trailing run ！？。 only the first mark stays; text without trailing marks, and text
        // that is nothing but marks, is returned unchanged.
        assertEquals("好！", removeTrailingPunctuation("好！？。"));
        assertEquals("你好", removeTrailingPunctuation("你好"));
        assertEquals("。。", removeTrailingPunctuation("。。"));
    }

    @Test
    public void matchingStopsAtAnEmptyEntry() {
        // The empty middle entry ends the scan, so 周边 never matches even where the text contains
        // it; containsAnyOf tests substrings, while the other two need the whole text to equal an
        // entry.
        String[] words = {"附近", "", "周边"};
        assertTrue(containsAnyOf("去附近的", words));
        assertFalse(containsAnyOf("去周边的", words));
        assertTrue(equalsAnyOf("附近", words));
        assertFalse(equalsAnyOf("附近的", words));
        assertFalse(equalsAnyOf("周边", words));
        assertEquals("附近", findExactMatch("附近", words));
        assertNull(findExactMatch("去附近", words));
        assertNull(findExactMatch("周边", words));
    }
}
