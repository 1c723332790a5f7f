/*
 * Checks two things. First, saved symbols belong to one client code. Second, ResponseHandler
 * routes each login reply to the success or error side of a ResponseCallback. The anonymous
 * callback appends one entry per call to the shared calls buffer, so a single string comparison
 * checks both the order and the text of every reply. setUp builds a fresh ApiManager over the
 * Robolectric application before each test.
 */
package app.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.network.callback.ResponseCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Stored per-user data (Prefs) and the login reply router. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiManagerTest {
    private ApiManager api;
    private final StringBuilder calls = new StringBuilder();
    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onError(String message) {
            calls.append("error:").append(message).append(';');
        }

        @Override
        public void onResponse(JSONObject response) {
            calls.append("ok;");
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        api = new ApiManager(app, new RequestHelper());
    }

    @Test
    public void anotherClientWipesTheSavedSymbols() {
        // Setting the same code again keeps the saved symbol. A different code clears the saved
        // symbols, stored under MY_KEYS, and saves the new code under CODE2NEW_USER.
        api.setNewUserCode("AB12");
        api.saveSymbol("{\"token\":\"101\"}", "101");
        api.setNewUserCode("AB12");
        assertEquals("{\"token\":\"101\"}", api.getSymbol("101"));
        api.setNewUserCode("CD34");
        assertEquals("", api.getSymbol("101"));
        assertEquals("", Prefs.getString2(api.context, "MY_KEYS"));
        assertEquals("CD34", Prefs.getString2(api.context, "CODE2NEW_USER"));
    }

    @Test
    public void loginReplyIsRoutedByRecord1() {
        ResponseHandler handler = new ResponseHandler(api, callback);
        // The four replies cover four cases: a leading 0 in record1 reaches onResponse, record6
        // code 14 gives its own text, 25 joins code and text with <<->>, and any other value gives
        // record1's text as the error.
        handler.onResponse("{\"record1\":[0,\"\"]}");
        handler.onResponse("{\"record1\":[1,\"x\"],\"record6\":[\"14\",\"Change password\"]}");
        handler.onResponse("{\"record1\":[\"25\",\"Moved\"],\"version_domain\":\"http://v.example\"}");
        handler.onResponse("{\"record1\":[2,\"Wrong password\"]}");
        assertEquals("ok;error:Change password;error:25<<->>Moved;error:Wrong password;", calls.toString());
        // The test expects the saved version domain to end with a slash even though the reply had
        // none.
        assertEquals("http://v.example/", api.getVersionDomain());
    }
}
