/*
 * Robolectric tests of IssueValidator.validate and ExternalSubscription.validateIssueId, using
 * JSON tokens whose pattern captures a four-digit year and a two-digit number from the issue id.
 * They cover type 1 ranges of year and number, type 2 ranges of date and time checked against the
 * issue date, a token outside its from/to window, and an id the pattern does not match.
 */
package it.quariza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.GregorianCalendar;

import it.quariza.entities.Magazine;
import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.subscriptions.IssueValidator;

@RunWith(RobolectricTestRunner.class)
public class IssueValidatorTest {

    /**
     * start and end bound the covered range, while from and to bound the token's own validity,
     * written as in these tests like 20250101.
     */
    private static ExternalSubscription token(int type, long start, long end, long from, long to) throws Exception {
        return new ExternalSubscription(new JSONObject().put("pattern", "quariza_(\\d{4})_(\\d{2})").put("type", type)
                .put("start", start).put("end", end).put("from", from).put("to", to));
    }

    private static Magazine issue(String id, int month, int day) {
        // GregorianCalendar months start at 0, so month 2 with day 15 is 15 March 2026.
        return new Magazine(id, "", "", "", false, false, "", new GregorianCalendar(2026, month, day).getTime());
    }

    @Test
    public void typeOneKeysAreTheYearFollowedByTheIssueNumber() throws Exception {
        // The range is 202601 to 202603. Id quariza_2026_03 gives 202603, which is inside, and
        // quariza_2026_04 gives 202604, which is outside.
        ExternalSubscription firstQuarter = token(1, 202601, 202603, 20250101, 20991231);
        assertTrue(IssueValidator.validate(firstQuarter, issue("quariza_2026_03", 2, 15)));
        assertFalse(IssueValidator.validate(firstQuarter, issue("quariza_2026_04", 3, 15)));
    }

    @Test
    public void dateTypedTokensCoverTheDaysOfTheirRange() throws Exception {
        // 15 March 2026, 00:00 to 23:59, as (year - 1900), month from 0, day, hours and minutes
        ExternalSubscription ides = token(2, 12602150000L, 12602152359L, 20250101, 20991231);
        assertTrue(IssueValidator.validate(ides, issue("quariza_2026_03", 2, 15)));
        // The id is the same but the date is one day later, past the end, so a type 2 token
        // decides by the issue's date.
        assertFalse(IssueValidator.validate(ides, issue("quariza_2026_03", 2, 16)));
    }

    @Test
    public void anExpiredTokenValidatesNothing() throws Exception {
        ExternalSubscription expired = token(1, 202601, 202612, 20200101, 20201231);
        Magazine march = issue("quariza_2026_03", 2, 15);
        assertFalse(IssueValidator.validate(expired, march));
        // The list check fails while the only token is expired, and passes once a current token
        // covering 202603 is added.
        assertFalse(ExternalSubscription.validateIssueId(Arrays.asList(expired), march));
        assertTrue(ExternalSubscription.validateIssueId(
                Arrays.asList(expired, token(1, 202603, 202603, 20250101, 20991231)), march));
    }

    @Test
    public void anIssueThePatternDoesNotMatchIsNotCovered() throws Exception {
        // A range of 0 to 999999 would hold any year and number, so the false result comes from
        // special_2026 not matching the pattern.
        assertFalse(IssueValidator.validate(token(1, 0, 999999, 20250101, 20991231), issue("special_2026", 2, 15)));
    }
}
