/*
 * Routes a search request from a PortfolioAdapter row to the pager's page 2: it switches the pager
 * to that page and passes the query to that page's search.
 */
package app.market.dialog;

public class OrdersFragmentSearchListener implements PortfolioAdapter.ItemActionListener {

    public final OrdersFragment fragment;

    public OrdersFragmentSearchListener(OrdersFragment owner) {
        this.fragment = owner;
    }

    @Override
    public void applySearch(String query) {
        OrderFragment.OrderPagerAdapter adapter = (OrderFragment.OrderPagerAdapter) fragment.hostListener;

        adapter.owner.clearSearchOnSwitch = false;
        adapter.owner.viewPager.setCurrentItem(2);

        OrdersFragment tradeFragment = adapter.pages.get(2);
        // Before that page's view exists, the query is stored in searchText, and its refreshList
        // later copies it into the empty field.
        if (tradeFragment.searchEditText == null) {
            tradeFragment.searchText = query;
        } else {
            tradeFragment.searchEditText.setText(query);
        }

        adapter.owner.clearSearchOnSwitch = true;
    }
}
