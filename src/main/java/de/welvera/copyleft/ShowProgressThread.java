/*
 * Draws a console progress bar on its own thread: run redraws every 200 ms while the run flag
 * holds, showing completed and total files, a 50-cell bar and heap use in MiB. The copy thread
 * sets total first, adds to completed through updateCompleted as files are queued, and finally
 * calls stop. If jline terminal setup fails, terminal stays null and every redraw is skipped.
 */
package de.welvera.copyleft;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jline.ConsoleReader;
import jline.Terminal;

public class ShowProgressThread implements Runnable
{
	private static int MAX = 50;
	private int completed = 0;
	private int total = 100;
	private Terminal terminal;
	private ConsoleReader reader;
	private Logger LOG = Logger.getLogger(ShowProgressThread.class.getName());
	private volatile boolean run;
	/**
	 * Divisor that turns byte counts into MiB.
	 */
	private static long RAM_DIV = (1024l * 1024l);
	private long maxMemory;

	public ShowProgressThread()
	{
		maxMemory = Runtime.getRuntime().maxMemory() / RAM_DIV;
		run = true;
		try
		{

			terminal = Terminal.setupTerminal();
			reader = new ConsoleReader();
			terminal.beforeReadLine(reader, "", '\0');
		}
		catch (Exception ex)
		{
			terminal = null;
			LOG.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
		}
	}

	public void setTotal(int total)
	{
		this.total = total;
	}

	public synchronized void updateCompleted(int completed)
	{
		this.completed += completed;
	}

	/**
	 * Fills the bar and ends the loop. The 200 ms sleep matches the loop's interval, giving it
	 * time to see the cleared flag before the final redraw.
	 */
	public void stop() throws InterruptedException, IOException
	{
		completed = total;
		run = false;
		Thread.sleep(200);
		redraw();
		System.out.println("");
	}

	/**
	 * With total 200 and completed 50, progress is 50*50/200 = 12 cells of '|' and 38 of '-'. The
	 * counter is zero-padded to the width of total, giving "050/200 Files [". The RAM figure is
	 * the currently allocated heap over the maximum heap.
	 */
	private void redraw()
	{
		if (terminal == null)
			return;
		
		int w = reader.getTermwidth();
		int progress = 0;
		String percent = "";
		String ram = "";
		// A zero total leaves the bar empty instead of dividing by zero.
		if (total != 0)
		{
			progress = (completed * MAX) / total;
		}
		String totalStr = String.valueOf(total);

		percent = String.format("%0" + totalStr.length() + "d/%s Files %s", completed, totalStr, "[");
		
		ram = (Runtime.getRuntime().totalMemory() / RAM_DIV) + "/" + maxMemory;

		String result = percent + repetition("|", progress) + repetition("-", MAX - progress) + "]";
		try
		{
			reader.getCursorBuffer().clearBuffer();
			reader.getCursorBuffer().write("\t" + result);
			reader.getCursorBuffer().write(" | RAM: " + ram + " | ");
			reader.setCursorPosition(w);
			reader.redrawLine();
			reader.flushConsole();
		}
		catch (IOException ex)
		{
			LOG.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
		}
	}

	public void run()
	{
		while (run)
		{
			redraw();
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException ex)
			{
				LOG.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
			}
		}
	}

	private String repetition(String string, int progress)
	{
		String out = "";
		for (int i = 0; i < progress; i++)
		{
			out += string;
		}
		return out;
	}
}
