/*
 * Decides whether a magazine issue is covered by an external subscription token. The token's regex
 * pulls a year and an issue number from the issue ID, the issue value built from them must lie in
 * the token's start/end range, and today's date as a yyyyMMdd number must lie in its validity
 * window. The private helpers turn dates and year/issue pairs into comparable longs.
 */
package it.quariza.subscriptions;

import it.quariza.entities.Magazine;
import it.quariza.utils.DLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueValidator {
    
    /**
     * Formats and parses the date, so 15 March 2024 becomes 20240315; this is the form checked
     * against validFrom and validTo.
     */
    private static Long dateToStrinTimeStamp(Date date) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String s_date = df.format(date);
        return Long.parseLong(s_date);
    }
    
    /**
     * Packs year, month, day, hour and minute into digits, with getYear counting from 1900 and
     * getMonth from zero: 15 March 2024 10:30 gives 12400000000 + 2000000 + 150000 + 1000 + 30 =
     * 12402151030.
     */
    private static Long dateToInt(Date date) {
        Long res = 0l;
        return res + ((((date.getYear() * 100000000l) + (date.getMonth() * 1000000l )) + (date.getDate() * 10000l)) + (date.getHours() * 100l))+date.getMinutes();
    }
    
    /**
     * Bounds are inclusive, and a null bound leaves that side open, so two null bounds accept any
     * value.
     */
    private static boolean between(Long start, Long test, Long end) {
        boolean result = true;
        if (start != null && end != null) {
            if (test < start || test > end) {
                result = false;
            }
        } else if (start == null && end != null) {
            if (test > end) {
                result = false;
            }
        } else if (start != null && end == null) {
            if (test < start) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Shifts num left by exp decimal digits: exp(2024, 2) is 202400, and adding issue "05" then
     * gives 202405.
     */
    private static Long exp(Long num, int exp) {
        Long result = (long)(num * Math.pow(10, exp));
        return result;
    }
    
    public static boolean validate(ExternalSubscription token, Magazine mag) {        
        boolean valid = false;
        try {
            // A NullPointerException anywhere in this block, including unboxing a null bound or
            // type, ends in the catch and leaves the result false.
            if (token != null && mag != null) {
                
                DLog.d("SUBBBB", "[" + token.getIssuePattern() + "] " + token.getDateStart() + " - " + token.getDateEnd() );
                            
                // The pattern must have two capture groups: group 1 holds the year digits and
                // group 2 holds the issue digits.
                Pattern pattern = Pattern.compile(token.getIssuePattern(), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mag.getIssueID());
                
                if ( matcher.find() ) {
                    Long year = Long.valueOf(matcher.group(1));
                    String s_issue = matcher.group(2);
                    // Type 1 combines year and issue digits; any other type ignores them and uses
                    // the publication date packed by dateToInt, so the token's start and end must
                    // use the same form.
                    Long issue = ( (token.getType().intValue() ==  1 ) ? ( exp(year, s_issue.length() ) + Long.valueOf(s_issue).longValue() )  : dateToInt(mag.getPubDate()) );
                    Long validFrom = token.getValidFrom();
                    Long validTo = token.getValidTo();
                    
                    Date current_data = new Date();
                    Long current = dateToStrinTimeStamp( current_data );
                    
                    valid = between(token.getDateStart(), issue, token.getDateEnd()) && between(validFrom, current, validTo);
                    return valid;
                }
            }
        } catch (NullPointerException ex) {
        }
        
        return valid;
    }
}
