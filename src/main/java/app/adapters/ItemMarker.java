package app.adapters;

/**
 * Empty marker interface.
 */
interface ItemMarker {
}
