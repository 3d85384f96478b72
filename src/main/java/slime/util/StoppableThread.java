/*
 * Thread that can be asked to stop through a protected flag and an interrupt.
 */
package slime.util;

public class StoppableThread extends Thread
{
	protected boolean stopRequested;

	protected StoppableThread()
	{
	}

	public void requestStop()
	{
		stopRequested = true;
		interrupt();
	}
}
