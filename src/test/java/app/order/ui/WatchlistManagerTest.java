package app.order.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.api.ApiManager;
import app.api.RequestHelper;
import app.config.ServerConfig;
import app.model.LoginData;
import app.model.Scrip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.StubServer;

/** A watchlist's rows on the server and in the app's cached copy: list, add, delete, reorder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchlistManagerTest {
    private StubServer server;
    private WatchlistManager manager;
    private LoginData login;
    private String watchId;
    private final List<String> events = new ArrayList<>();
    private ArrayList<Scrip> shown;

    @Before
    public void logIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        StubLogin.logIn(server, app);
        login = LoginData.getInstance(app);
        watchId = login.typeOneItems.get(0).id;
        manager = new WatchlistManager(new ApiManager(app, new RequestHelper()));
        manager.view = (ResultCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultCallback.class}, (p, m, a) -> {
            events.add(m.getName());
            if (m.getName().equals("showWatchList")) shown = new ArrayList<>((ArrayList<Scrip>) a[0]);
            return null;
        });
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private List<String> load(boolean fromServer) throws Exception {
        shown = null;
        manager.loadWatch(watchId, login.userInfo.clientType, login.userInfo.clientName, true, fromServer);
        StubLogin.await(() -> shown != null);
        List<String> tokens = new ArrayList<>();
        for (Scrip s : shown) tokens.add(s.token);
        return tokens;
    }

    private HashMap<String, String> params(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        map.put("login_token", login.userInfo.clientName);
        map.put("device", "android");
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void addedScripIsListedAfterAReload() throws Exception {
        assertEquals(List.of("11", "13", "51"), load(true));
        assertFalse(shown.get(0).ltp.isEmpty());
        HashMap<String, String> add = params("watch_id", watchId, "row_no", "3", "dummyToken", "14", "token", "14");
        manager.store.postStringRequest(add, ServerConfig.addMarketWatchTokensUrl, new PositionCallback(manager, 0, add, "14"));
        StubLogin.await(() -> events.contains("onListEvent"));
        assertEquals(List.of("11", "13", "51", "14"), load(false));
        assertEquals(List.of("11", "13", "51", "14"), load(true));
    }

    @Test
    public void removedAndReorderedRowsStayAfterAReload() throws Exception {
        load(true);
        Scrip globex = shown.get(1);
        HashMap<String, String> delete = params("script_id", globex.record.value, "rowid", globex.record.code);
        manager.store.postStringRequest(delete, ServerConfig.deleteMarketWatchTokenUrl,
                new OrderCallback(manager, 0, delete, globex.token, globex.record.value, watchId));
        StubLogin.await(() -> events.contains("onListEvent"));
        assertEquals(List.of("11", "51"), load(false));
        ArrayList<Scrip> rows = new ArrayList<>(shown);
        Collections.reverse(rows);
        manager.reorderRows(rows, rows.get(0), 0, watchId, login.userInfo.clientType);
        StubLogin.await(() -> manager.store.getSymbol(watchId).indexOf("\"51\"") < manager.store.getSymbol(watchId).indexOf("\"11\""));
        assertEquals(List.of("51", "11"), load(false));
        assertEquals(List.of("51", "11"), load(true));
    }
}
