package com.zalnoren.util.ini;

interface Recyclable {

	/**
	 * This method should init the object to be reused instead of the
	 * standard constructor. Every <code>Recyclable</code> object should
	 * initialize itself through this method since it will no longer
	 * pass through its constructor.
	 */
	public void initCycle();

	/**
	 * This method is called when the <code>Recyclable</code>'s life is
	 * over and it is recycled. In the <code>recycle()</code> method every
	 * object should do all needed in order to be immediately cleaned up.
	 * This may mean cleaning up any references held by it.
	 */
	public void recycle();

}
