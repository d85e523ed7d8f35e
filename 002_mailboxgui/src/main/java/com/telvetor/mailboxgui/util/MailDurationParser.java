/*
 * Parses a duration such as `15m` or `2d` into seconds. It returns a `MailDurationParseResult`
 * that carries the seconds or a failure reason instead of throwing.
 */
package com.telvetor.mailboxgui.util;

import com.telvetor.mailboxgui.model.MailDurationParseResult;

import java.math.BigInteger;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MailDurationParser {
    /**
     * The whole trimmed string must be digits followed directly by a unit, matched in any case. So
     * `5H` parses, while `5 h` and `-5m` are malformed.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^(\\d+)(s|m|h|hr|d)$", Pattern.CASE_INSENSITIVE);
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private MailDurationParser() {
    }

    public static MailDurationParseResult parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return MailDurationParseResult.failure(MailDurationParseResult.Failure.BLANK);
        }

        Matcher matcher = DURATION_PATTERN.matcher(raw.trim());
        if (!matcher.matches()) {
            return MailDurationParseResult.failure(MailDurationParseResult.Failure.MALFORMED);
        }

        BigInteger amount;
        try {
            // `BigInteger` parses digit strings of any length, so very large amounts reach the
            // overflow check instead of failing here.
            amount = new BigInteger(matcher.group(1));
        } catch (NumberFormatException ex) {
            return MailDurationParseResult.failure(MailDurationParseResult.Failure.MALFORMED);
        }

        // A zero amount, such as `0s`, is reported as non-positive.
        if (amount.signum() <= 0) {
            return MailDurationParseResult.failure(MailDurationParseResult.Failure.NON_POSITIVE);
        }

        long multiplier = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
            case "s" -> 1L;
            case "m" -> 60L;
            case "h", "hr" -> 3600L;
            case "d" -> 86_400L;
            default -> 0L;
        };
        BigInteger seconds = amount.multiply(BigInteger.valueOf(multiplier));
        // The product is checked against `Long.MAX_VALUE` before narrowing. For example,
        // `106751991167301d` times 86400 exceeds it and returns `OVERFLOW`.
        if (seconds.compareTo(LONG_MAX) > 0) {
            return MailDurationParseResult.failure(MailDurationParseResult.Failure.OVERFLOW);
        }

        long value = seconds.longValue();
        return value > 0L
                ? MailDurationParseResult.success(value)
                : MailDurationParseResult.failure(MailDurationParseResult.Failure.NON_POSITIVE);
    }
}
