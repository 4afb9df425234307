package app.menu;

/** Listener type that TrailerLayout.setListener accepts. */
public interface TrailerListener {
}
