/*
 * Keeps orders and trades in two HashMaps keyed by String; the record classes are non-static inner
 * classes, so each needs an enclosing OrderCache instance to be created.
 */
package app.model;

import java.util.HashMap;

public class OrderCache {
    public HashMap<String, CachedOrder> orders = new HashMap<>();
    public HashMap<String, CachedTrade> trades = new HashMap<>();

    public OrderCache() {
    }

    public class CachedOrder {
        public String orderId;

        public CachedOrder(String symbol, String datatime, String orderId) {
            this.orderId = orderId;
        }
    }

    public class CachedTrade {
        public String tradeId;

        public CachedTrade(String symbol, String time,String trId,String p,String q,String sl_p,String dt,String i,String l,String exch,String tradeId) {
            this.tradeId = tradeId;
        }
    }
}
