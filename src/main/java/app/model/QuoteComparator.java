/*
 * Orders ItemEntry objects by id parsed as a long, ascending; a non-numeric id throws
 * NumberFormatException, other object types ClassCastException.
 */
package app.model;

import java.util.Comparator;

public class QuoteComparator implements Comparator
{
    @Override
    public int compare(final Object object1, final Object object2) {
        return Long.compare(Long.parseLong(((ItemEntry)object1).id), Long.parseLong(((ItemEntry)object2).id));
    }

    public QuoteComparator(LoginData store) {
    }
}
