/*
 * Single-method callback. Implementers that update views must post to the main thread themselves.
 */
package net.garnenix.service;

/**
 * Receives the status lines of a running Yoics Connect worker, one call per line, on the
 * worker's own thread.
 */
public interface BcasterStatusInterface {
	void NewStatus(String status);
}
