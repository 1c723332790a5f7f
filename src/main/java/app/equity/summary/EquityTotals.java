/*
 * Keeps running sums of the twelve amount fields of every EquityRow passed to addRow, converting
 * each string with parseAmount. A null, empty or non-numeric string counts as zero, so a row
 * missing some columns still adds its other amounts.
 */
package app.equity.summary;

public class EquityTotals
{
    /**
     * Every total starts at 0.0, because double fields default to zero even where no initialiser
     * is written.
     */
    public double totalEffDeposit, totalLedgerDeposit, totalAdhocDeposit, totalEquityCollateral= 0.0, totalDerivativesCollateral, totalCommoditiesCollateral, totalCurrencyCollateral, totalPlMargin, totalMtmMargin, totalEqSales, totalUsedMargin, totalDepRemaining;
    
    public EquityTotals()
    {

    }

    /**
     * Each call adds one row to all twelve sums; rows are never removed, so a fresh instance is
     * needed for each new total.
     */
    public void addRow(EquityRow row)
    {
        totalEffDeposit                 += parseAmount(row.effDeposit);
        totalLedgerDeposit              += parseAmount(row.ledgerDeposit);
        totalAdhocDeposit               += parseAmount(row.adhocDeposit);
        totalEquityCollateral           += parseAmount(row.equityCollateral);
        totalDerivativesCollateral      += parseAmount(row.derivativesCollateral);
        totalCommoditiesCollateral      += parseAmount(row.commoditiesCollateral);
        totalCurrencyCollateral         += parseAmount(row.currencyCollateral);
        totalPlMargin                   += parseAmount(row.plMargin);
        totalMtmMargin                  += parseAmount(row.mtmMargin);
        totalEqSales                    += parseAmount(row.eqSales);
        totalUsedMargin                 += parseAmount(row.usedMargin);
        totalDepRemaining               += parseAmount(row.depRemaining);
    }
    
    /**
     * Null and empty strings skip parsing and return 0.0 directly.
     */
    public final double parseAmount(String amt)
    {
        double result = 0.0;
        if (amt != null && !amt.isEmpty())
        {
            try
            {
                // Double.parseDouble accepts "1200.50" or " 12.5 " but not "1,200.50"; that throws
                // NumberFormatException, the stack trace is printed and 0.0 is returned.
                result = Double.parseDouble(amt);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
