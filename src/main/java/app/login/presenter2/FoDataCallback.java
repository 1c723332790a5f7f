/*
 * Receives the reply to LoginPresenterImpl.loadDomainData's request and stores its "data" string
 * in preferences under FO_JSON. Any failure, including a missing key, is dropped silently, and
 * request errors are ignored.
 */
package app.login.presenter2;

import app.api.Prefs;
import app.network.callback.ResponseCallback;

import org.json.JSONObject;

public class FoDataCallback extends ResponseCallback
{
    private final LoginPresenterImpl presenter;

    public FoDataCallback(LoginPresenterImpl presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void onResponse(JSONObject response)
    {
        try
        {
            Prefs.putString(presenter.sessionManager.context, "FO_JSON", response.getString("data"));
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onError(String errorMsg)
    {

    }
}
