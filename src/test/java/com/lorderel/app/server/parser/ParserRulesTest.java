/*
 * These cases pin the acceptance rule of BaseParser.parse. It accepts a string or object response
 * with an empty or absent err list. It rejects a non-empty err list, the response text Data
 * Validation Error, a numeric response and text that is not JSON.
 */
package com.lorderel.app.server.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

    @Test
    public void baseParserNeedsAResponseAndNoErrors() {
        BaseParser parser = new BaseParser();
        assertTrue(parser.parse("{\"err\":[],\"response\":\"ok\"}"));
        assertTrue(parser.parse("{\"response\":{\"message\":\"done\"}}"));
        // The rejected error string is then readable through getErrors exactly as sent, trailing
        // space included.
        assertFalse(parser.parse("{\"err\":[\"Wrong password. \"],\"response\":\"ok\"}"));
        assertEquals("Wrong password. ", parser.getErrors().get(0));
        assertFalse(parser.parse("{\"err\":[],\"response\":\"Data Validation Error\"}"));
        assertFalse(parser.parse("{\"err\":[],\"response\":1}"));
        assertFalse(parser.parse("not json"));
    }
}
