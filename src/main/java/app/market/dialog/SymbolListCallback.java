/*
 * Handles the board-lot and tick-size lookup for a HoldingsPresenter and logs every outcome
 * against boardLotGetUrl. The reply's response array becomes a list of QuoteRow objects, passed to
 * the view in a single setTickSizes call. Errors are only logged, and only when AppFlags.enabled
 * is set: no message is shown and no loading state changes.
 */
package app.market.dialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppFlags;
import app.config.ServerConfig;
import app.model.QuoteRow;
import app.network.callback.ResponseCallback;

public class SymbolListCallback extends ResponseCallback {
    public final HoldingsPresenter presenter;
    public final long startTime;
    public final HashMap<String, String> requestParams;

    public SymbolListCallback(HoldingsPresenter presenter, long startTime, HashMap<String, String> requestParams) {
        this.presenter = presenter;
        this.startTime = startTime;
        this.requestParams = requestParams;
    }

    @Override
    public void onError(String message) {
        if (AppFlags.enabled) {
            this.presenter.api.logDatedEvent(ServerConfig.boardLotGetUrl, 0, this.startTime, System.currentTimeMillis() - this.startTime, this.requestParams.toString(), message);
        }
    }

    @Override
    public void onStatus(String message) {
        try {
            HoldingsPresenter holdingsPresenter = this.presenter;
            holdingsPresenter.api.logErrorApi(holdingsPresenter.api.getSessionData().userInfo.clientCode, holdingsPresenter.api.getSessionData().userInfo.clientType, ServerConfig.boardLotGetUrl, this.requestParams.toString(), message);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (AppFlags.enabled) {
            this.presenter.api.logDatedEvent(ServerConfig.boardLotGetUrl, 1, this.startTime, System.currentTimeMillis() - this.startTime, this.requestParams.toString(), response.toString());
        }
        // Replies that arrive after the view is detached are logged and then dropped.
        if (this.presenter.view == null) return;
        try {
            JSONArray result = response.getJSONArray("response");
            ArrayList<QuoteRow> rows = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                JSONObject r = result.getJSONObject(i);
                QuoteRow row;
                // id, BSETickSize, TickSize and BoardLot are required, while NSEBoardLot is
                // optional and defaults to "". If any row is missing a required key, the code
                // throws and the whole list is dropped.
                row = new QuoteRow(r.getString("id"), r.getString("BSETickSize"), r.getString("TickSize"), r.getString("BoardLot"), (r.has("NSEBoardLot") ? r.getString("NSEBoardLot") : ""));
                rows.add(row);
            }
            presenter.view.setTickSizes(rows);
        } catch (Exception ex) {
            // Failures are only printed, and setTickSizes is not called.
            ex.printStackTrace();
        }
    }
}
