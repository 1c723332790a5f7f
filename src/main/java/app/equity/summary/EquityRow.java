/*
 * Maps one summary row onto twelve string fields for deposit, collateral, margin, sales and
 * remaining-deposit amounts, matching cells to a separate header list by name rather than by
 * position. The constructor looks up all twenty entries of columnNames, keeping the results from
 * index 8 onward. A header that is absent from the header list gives an empty string, which
 * EquityTotals later counts as zero.
 */
package app.equity.summary;

import java.util.ArrayList;

public class EquityRow
{
    /**
     * Positions in this array are the indices the constructor passes to findValue, so reordering
     * it changes which field gets which column; for example, index 8 must stay "Eff. Deposit" for
     * effDeposit.
     */
    public String[] columnNames = {"Id","KEYIDENTIFIER","KEYVALUE","User","Category","Exchange","Market","Product","Eff. Deposit","Ledger Deposit","Adhoc Deposit","Equity Collateral","Derivatives Collateral","Commodities Collateral","Currency Collateral","P/L_Margin","MTM_Margin","Eq. Sales","Used Margin","Dep. Remaining"};
    public String effDeposit, ledgerDeposit, adhocDeposit, equityCollateral, derivativesCollateral, commoditiesCollateral, currencyCollateral, plMargin, mtmMargin, eqSales, usedMargin, depRemaining;

    /**
     * summaryRow and summaryCols are parallel: the cell at position k of summaryRow belongs to the
     * header at position k of summaryCols.
     */
    public EquityRow(ArrayList<String> summaryRow, ArrayList<String> summaryCols)
    {
        this.findValue(summaryRow, summaryCols, 0);
        this.findValue(summaryRow, summaryCols, 1);
        this.findValue(summaryRow, summaryCols, 2);
        this.findValue(summaryRow, summaryCols, 3);
        this.findValue(summaryRow, summaryCols, 4);
        this.findValue(summaryRow, summaryCols, 5);
        this.findValue(summaryRow, summaryCols, 6);
        this.findValue(summaryRow, summaryCols, 7);
        // Only indices 8 to 19 are stored; each lookup is independent, so an absent header leaves
        // just that field empty.
        this.effDeposit           = this.findValue(summaryRow, summaryCols, 8);
        this.ledgerDeposit        = this.findValue(summaryRow, summaryCols, 9);
        this.adhocDeposit         = this.findValue(summaryRow, summaryCols, 10);
        this.equityCollateral     = this.findValue(summaryRow, summaryCols, 11);
        this.derivativesCollateral= this.findValue(summaryRow, summaryCols, 12);
        this.commoditiesCollateral= this.findValue(summaryRow, summaryCols, 13);
        this.currencyCollateral   = this.findValue(summaryRow, summaryCols, 14);
        this.plMargin             = this.findValue(summaryRow, summaryCols, 15);
        this.mtmMargin            = this.findValue(summaryRow, summaryCols, 16);
        this.eqSales              = this.findValue(summaryRow, summaryCols, 17);
        this.usedMargin           = this.findValue(summaryRow, summaryCols, 18);
        this.depRemaining         = this.findValue(summaryRow, summaryCols, 19);
    }

    /**
     * Finds where the wanted header sits in keys and returns the value at that same position. For
     * example, keys [Id, Used Margin] and values [7, 1200.50] with index 18 give "1200.50".
     */
    public String findValue(ArrayList<String> values, ArrayList<String> keys, int columnNameIndex)
    {
        if (keys.contains(this.columnNames[columnNameIndex]))
        {
            // indexOf takes the first match, so a duplicated header always reads its leftmost
            // cell; a values list shorter than keys makes get throw IndexOutOfBoundsException.
            return values.get(keys.indexOf(this.columnNames[columnNameIndex]));
        }
        
        return "";
    }
}
