/* Stand-in for the Vault API type net.milkbowl.vault.economy.EconomyResponse, which no registry here serves: only the members MailboxGUI calls. */
package net.milkbowl.vault.economy;

/** The outcome of a withdrawal or deposit: the amount moved, the balance after, and why it failed. */
public class EconomyResponse {
    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }

    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }
}
