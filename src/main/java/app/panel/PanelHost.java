/*
 * An empty interface that declares no methods at all.
 */
package app.panel;

public interface PanelHost {
}
