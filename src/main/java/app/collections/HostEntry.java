package app.collections;

/**
 * Base of the static helper holders in this package.
 */
class HostEntry {
}
