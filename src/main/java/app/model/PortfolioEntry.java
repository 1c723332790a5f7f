/*
 * Holds an account id, name and token set at construction, with notes, memo and reference strings
 * that start empty.
 */
package app.model;

public class PortfolioEntry {
    public String accountId;
    public String accountName;
    public String token;
    public String notes = "";
    public String memo = "";
    public String reference = "";

    public PortfolioEntry(String accountId, String accountName, String token) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.token = token;
    }
}
