/*
 * Handles replies to the OTP tracking posts made by LoginPresenterImpl.trackOtp. The "data" string
 * is parsed as JSON, and only for the otp-request post (empty session key) its tracking_id is
 * written to the presenter for the later otp-verify post. Failures are dropped silently.
 */
package app.login.presenter2;

import app.network.callback.ResponseCallback;

import org.json.JSONObject;

public class TrackingCallback extends ResponseCallback
{
    private final LoginPresenterImpl presenter;
    private final String sessionKey;

    public TrackingCallback(LoginPresenterImpl presenter, String sessionKey)
    {
        this.presenter = presenter;
        this.sessionKey = sessionKey;
    }

    @Override
    public void onResponse(JSONObject response)
    {
        try
        {
            JSONObject data = new JSONObject(response.getString("data"));
            if (sessionKey.isEmpty())
            {
                presenter.trackingId = data.getString("tracking_id");
            }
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
