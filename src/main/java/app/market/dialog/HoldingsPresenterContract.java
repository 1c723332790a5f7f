package app.market.dialog;

/**
 * Declares no members, so implementing it imposes no obligations.
 */
public interface HoldingsPresenterContract {
}
