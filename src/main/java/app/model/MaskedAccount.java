/*
 * Holds an account's number, holder name and branch, masking the number so only its last four
 * characters show; null numbers and those of four or fewer characters are kept as given.
 */
package app.model;

import app.util.ParamMap;

public class MaskedAccount {
    public String accountNumber;
    public String holderName;
    public String branch;

    public MaskedAccount(String acc, String name, String branch) {
        // Replace all but the last four characters with 'X'
        if (acc != null && acc.length() > 4) {
            // For a 10-character number the width is 7: formatting 9 gives six spaces then 9,
            // dropping the 9 and replacing spaces leaves XXXXXX, then the last four digits follow.
            String format = ParamMap.builder("%").append(acc.length() - 3).append("d").toString();
            String formatted = String.format(format, 9);
            formatted = formatted.substring(0, formatted.length() - 1);
            formatted = formatted.replace(" ", "X");
            acc = formatted + acc.substring(acc.length() - 4);
        }

        this.accountNumber = acc;
        this.holderName = name;
        this.branch = branch;
    }
}
