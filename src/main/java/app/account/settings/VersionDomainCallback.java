/*
 * Reads version_domain from the response's data object and saves it through the presenter's
 * ApiManager. A missing key is printed and nothing is saved.
 */
package app.account.settings;

import app.network.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

// callback that stores the version domain from the response
public class VersionDomainCallback extends ResponseCallback {

    public final ProfilePresenter presenter;

    public VersionDomainCallback(ProfilePresenter presenter) {
        super();
        this.presenter = presenter;
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            JSONObject jsonObject = response.getJSONObject("data");
            final String url = jsonObject.getString("version_domain");
            presenter.apiService.saveVersionDomain(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
