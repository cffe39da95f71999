/*
 * Checks how bfgGdprConfig parses a JSON array of policies. setValuesFromJson returns a status
 * code, and the tests expect 1 for a good array and 3 for each rejection shown. A parsed policy
 * must also survive Java serialization with its HTML link kept as a URLSpan. getDuplicatePolicyId
 * reports the id that repeated in the last parse.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.text.style.URLSpan;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class bfgGdprConfigTest {
    /**
     * A complete policy with one anchor in its text. Tests add fields by replacing its only '}',
     * so the added JSON ends up inside the object.
     */
    static final String TERMS = "{\"id\":\"terms\",\"title\":\"Terms\",\"policyText\":\"Read <a href='https://example.com/t'>the terms</a>\",\"acceptButtonText\":\"OK\"}";

    /**
     * Building the JSONArray here means malformed JSON throws before setValuesFromJson is called;
     * the method's status code is passed back unchanged.
     */
    private static int parse(bfgGdprConfig config, String json) throws Exception {
        return config.setValuesFromJson(new JSONArray(json));
    }

    @Test
    public void policyTextKeepsItsLinksAfterTheConfigIsSerialized() throws Exception {
        bfgGdprConfig config = new bfgGdprConfig();
        assertEquals(1, parse(config, "[" + TERMS + "]"));

        // The host hands the policies to the dialog in a Bundle, which may serialize them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ObjectOutputStream requires bfgGdprPolicyConfig and everything it holds to be
        // serializable, including the spanned text checked below.
        new ObjectOutputStream(bytes).writeObject(config.getPolicyConfigs().get(0));
        bfgGdprConfig.bfgGdprPolicyConfig copy = (bfgGdprConfig.bfgGdprPolicyConfig) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The markup is gone from the text, so 'Read <a href=...>the terms</a>' reads 'Read the
        // terms', while the link survives as a span.
        assertEquals("Read the terms", copy.spannedPolicyText.toString());
        URLSpan[] links = copy.spannedPolicyText.getSpans(0, copy.spannedPolicyText.length(), URLSpan.class);
        assertEquals("https://example.com/t", links[0].getURL());
    }

    @Test
    public void badPoliciesAreRejected() throws Exception {
        bfgGdprConfig config = new bfgGdprConfig();

        // An element that is not an object
        int result = parse(config, "[" + TERMS + ", 7]");
        // For an array holding a non-object, the test only rules out the success code 1 and the
        // rejection code 3.
        assertNotEquals(1, result);
        assertNotEquals(3, result);

        // A required field missing, and an optional policy without a decline button
        assertEquals(3, parse(config, "[{\"id\":\"x\",\"title\":\"T\",\"acceptButtonText\":\"OK\"}]"));
        // TERMS gains a config marking it optional; with no decline button text it is rejected.
        assertEquals(3, parse(config, "[" + TERMS.replace("}", ",\"config\":{\"optional\":true}}") + "]"));
        // Neither rejection involves a repeated id, so nothing is reported.
        assertNull(config.getDuplicatePolicyId(true));

        // The same id twice, whatever its case
        assertEquals(3, parse(config, "[" + TERMS + "," + TERMS.replace("\"terms\"", "\"TERMS\"") + "]"));
        // 'terms' and 'TERMS' count as one id, and the id is reported as the later object spelled
        // it.
        assertEquals("TERMS", config.getDuplicatePolicyId(true));
    }
}
