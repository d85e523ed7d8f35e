/*
 * Outcome of parsing a COD payment price: either a successful price, or a failure with a message
 * key and fallback text; it is built only through the two factory methods.
 */
package com.telvetor.mailboxgui.model;

public final class CodPaymentParseResult {
    private final boolean successful;
    private final CodPaymentPrice price;
    private final String messageKey;
    private final String fallbackMessage;

    private CodPaymentParseResult(boolean successful, CodPaymentPrice price, String messageKey, String fallbackMessage) {
        this.successful = successful;
        // The price is copied here and copied again by getPrice, so the mutable CodPaymentPrice
        // inside never leaks; a null price becomes an empty one.
        this.price = price == null ? CodPaymentPrice.empty() : price.copy();
        this.messageKey = messageKey;
        this.fallbackMessage = fallbackMessage;
    }

    public static CodPaymentParseResult success(CodPaymentPrice price) {
        return new CodPaymentParseResult(true, price, null, null);
    }

    public static CodPaymentParseResult failure(String messageKey, String fallbackMessage) {
        return new CodPaymentParseResult(false, CodPaymentPrice.empty(), messageKey, fallbackMessage);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public CodPaymentPrice getPrice() {
        return price.copy();
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getFallbackMessage() {
        return fallbackMessage;
    }
}
