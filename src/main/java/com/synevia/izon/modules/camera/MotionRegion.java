/*
 * Holds a mutable rectangle as an x and y origin plus a width and height, with a copy constructor
 * and a toString.
 */
package com.synevia.izon.modules.camera;

public class MotionRegion
{
	private int	mXOrigin;
	private int	mYOrigin;
	private int	mWidth;
	private int	mHeight;

	/**
	 * No checks are made: negative or zero sizes are stored as given.
	 */
	public MotionRegion(int xOrigin, int yOrigin, int width, int height)
	{
		this.mXOrigin = xOrigin;
		this.mYOrigin = yOrigin;
		this.mWidth = width;
		this.mHeight = height;
	}

	/**
	 * A null argument leaves all four fields at the int default of zero, giving a 0,0,0,0 region
	 * instead of throwing.
	 */
	public MotionRegion(MotionRegion mr) {
		if (mr != null) {
			mXOrigin = mr.getXOrigin();
			mYOrigin = mr.getYOrigin();
			mWidth = mr.getWidth();
			mHeight = mr.getHeight();
		}
	}

	public int getXOrigin() {
		return mXOrigin;
	}

	public void setXOrigin(int mXOrigin) {
		this.mXOrigin = mXOrigin;
	}

	public int getYOrigin() {
		return mYOrigin;
	}

	public void setYOrigin(int mYOrigin) {
		this.mYOrigin = mYOrigin;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	@Override
	public String toString() {
		return "MotionRegion [mXOrigin=" + mXOrigin + ", mYOrigin="
				+ mYOrigin + ", mWidth=" + mWidth + ", mHeight=" + mHeight
				+ "]";
	}
}
