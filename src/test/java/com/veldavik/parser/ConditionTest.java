/*
 * Tests for Condition.checkCondition against one event named purchase with level 10, count 2 and
 * country KR. A rule is a JSON object with condition, field and data, where field is event or c.
 * followed by an attribute name. A group joins rules under an operator with a rules array, and
 * malformed input throws JSONException.
 */
package com.veldavik.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
	private static final Condition.EventMsg EVENT = event();

	private static Condition.EventMsg event() {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("level", "10");
		attributes.put("count", "2");
		attributes.put("country", "KR");
		return new Condition.EventMsg("purchase", attributes);
	}

	private static boolean check(String json) throws JSONException {
		return Condition.checkCondition(EVENT, new JSONObject(json));
	}

	/**
	 * Data is inserted as raw JSON text, so callers pass quoted strings, numbers or arrays.
	 */
	private static String rule(String condition, String field, String data) {
		return "{\"condition\":\"" + condition + "\",\"field\":\"" + field + "\",\"data\":" + data + "}";
	}

	@Test
	public void emptyConditionMatchesOnlyWithoutAnEvent() throws JSONException {
		// A null or empty condition matches a null event, but a real rule does not.
		assertTrue(Condition.checkCondition(null, new JSONObject()));
		assertTrue(Condition.checkCondition(null, null));
		assertFalse(Condition.checkCondition(null, new JSONObject(rule("=", "event", "\"purchase\""))));
	}

	@Test
	public void comparisonsTakeNumbersAsNumbersAndTextAsText() throws JSONException {
		// Event names compare without case. c.count equals 2.0 because both sides compare as
		// numbers, and an absent attribute compares equal to the text "null".
		assertTrue(check(rule("=", "event", "\"PURCHASE\"")));
		assertTrue(check(rule("=", "c.count", "2.0")));
		assertTrue(check(rule("=", "c.missing", "\"null\"")));
		assertFalse(check(rule("!=", "c.count", "2.0")));
		assertTrue(check(rule("!=", "c.count", "3")));
		assertTrue(check(rule("!=", "c.country", "\"JP\"")));
		// Level 10 is greater than 9.5 and not less. Text against text orders as strings, so KR is
		// below US, and an absent attribute is not greater than 1.
		assertTrue(check(rule(">", "c.level", "9.5")));
		assertFalse(check(rule("<", "c.level", "9.5")));
		assertTrue(check(rule(">=", "c.level", "10.0")));
		assertTrue(check(rule("<=", "c.level", "10.5")));
		assertFalse(check(rule("<=", "c.level", "9.5")));
		assertTrue(check(rule("<", "c.country", "\"US\"")));
		assertFalse(check(rule(">", "c.missing", "1")));
		// in and notin test membership by the same rules, so "kr" matches KR and 2 matches 2.0. An
		// unknown operator such as ~ gives false rather than an error.
		assertTrue(check(rule("in", "c.country", "[\"JP\",\"kr\"]")));
		assertTrue(check(rule("in", "c.count", "[1,2.0]")));
		assertFalse(check(rule("notin", "c.country", "[\"KR\",\"JP\"]")));
		assertTrue(check(rule("notin", "c.count", "[1,3]")));
		assertFalse(check(rule("notin", "c.missing", "[1]")));
		assertFalse(check(rule("~", "c.count", "2")));
	}

	@Test
	public void groupsApplyAndOrAndNestedRules() throws JSONException {
		String yes = rule("=", "event", "\"purchase\""), no = rule("=", "event", "\"login\"");
		// AND needs every rule to be true and OR needs any one. Groups nest, and an empty AND list
		// is true.
		assertTrue(check("{\"operator\":\"AND\",\"rules\":[" + yes + "," + yes + "]}"));
		assertFalse(check("{\"operator\":\"AND\",\"rules\":[" + yes + "," + no + "]}"));
		assertTrue(check("{\"operator\":\"OR\",\"rules\":[" + no + "," + yes + "]}"));
		assertFalse(check("{\"operator\":\"OR\",\"rules\":[" + no + "," + no + "]}"));
		assertTrue(check("{\"operator\":\"OR\",\"rules\":[" + no + ",{\"operator\":\"AND\",\"rules\":[" + yes + "]}]}"));
		assertTrue(check("{\"operator\":\"AND\",\"rules\":[]}"));
	}

	@Test
	public void malformedRulesThrow() {
		// Each case must throw JSONException: a missing condition, field or data; in given a
		// non-array; = given an array; a group without rules; or an unknown group operator.
		String[] bad = { "{\"field\":\"event\",\"data\":\"x\"}", "{\"condition\":\"=\",\"data\":\"x\"}", "{\"condition\":\"=\",\"field\":\"event\"}",
				rule("in", "event", "\"x\""), rule("=", "event", "[\"x\"]"), "{\"operator\":\"AND\"}",
				"{\"operator\":\"XOR\",\"rules\":[" + rule("=", "event", "\"x\"") + "]}" };
		for (String json : bad) {
			try {
				check(json);
				fail(json);
			} catch (JSONException expected) {
			}
		}
	}
}
