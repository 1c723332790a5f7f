package app.chart.ui;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {

    public int maxFraction;
    public int maxInteger;

    public DecimalInputFilter(int maxInteger,int maxFraction) {
        this.maxFraction = maxFraction;
        this.maxInteger=maxInteger;

    }

    /**
     * The filter checks the text already in dest; the incoming source is only checked for a
     * decimal point, which may follow a full integer part. Returning ""
     * rejects the edit and null accepts it unchanged.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String input=dest.toString();
        int dotIndex=input.indexOf(".");
        int integerLimit=maxInteger;
        int fractionLimit=maxFraction;
        // An edit after the dot lowers the fraction limit (fractionLimit) by one, and any other
        // edit lowers the integer limit (integerLimit). This leaves room for the character
        // being added. For example, with maxInteger=3, maxFraction=2 and dest "12.3", typing at
        // the end is accepted, but with dest "12.34" it is rejected.
        if(dotIndex>-1 && dotIndex<dend){
            fractionLimit--;
        }else {
            integerLimit--;
        }




        if(dotIndex>0) {
            if (input.substring(0, dotIndex).length() > integerLimit) {
                return "";
            }
            if (input.substring(dotIndex  +1).length() > fractionLimit) {
                return "";
            }
        }else if(dotIndex==0) {
            if (input.substring(dotIndex + 1).length() > fractionLimit) {
                return "";
            }
        }else {
            if ((input.length()) > integerLimit && !source.subSequence(start, end).toString().contains(".")) {
                return "";
            }
        }
        return null;
    }
}
