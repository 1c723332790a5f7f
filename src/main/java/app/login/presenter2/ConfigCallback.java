/*
 * Stores the account page for LoginPresenterImpl.onOtpSent's navigation-config request: the
 * reply's "data" string goes to the presenter's session manager via setAccountPage. A missing
 * "data" key is only printed, and request errors are ignored.
 */
package app.login.presenter2;

import app.network.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCallback extends ResponseCallback
{
    private final LoginPresenterImpl presenter;

    public ConfigCallback(LoginPresenterImpl presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void onResponse(JSONObject response)
    {
        try
        {
            String data = response.getString("data");
            presenter.sessionManager.setAccountPage(data);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public void onError(String errorMsg)
    {

    }
}
