/*
 * start creates a fresh Thread on every call and keeps only the latest one, so stop interrupts
 * just that thread. stop before start does nothing, and an interrupt ends run only if run checks
 * for it.
 */
package net.garnenix.service;

/**
 * A task that runs run() on its own thread once start() is called. It wraps a Thread rather than
 * extending it, because Thread.stop() is final and subclasses need their own stop(): the default
 * one interrupts the thread, and a subclass may instead end its run loop itself.
 */
public abstract class WorkerThread implements Runnable {

	private Thread mThread;

	public void start() {
		mThread = new Thread(this);
		mThread.start();
	}

	public void stop() {
		if (mThread != null) {
			mThread.interrupt();
		}
	}

	@Override
	public abstract void run();
}
