/*
 * A PrintWriter whose print, println, write, flush and close overrides do nothing, so the text
 * given to them is discarded.
 */
package com.ellefen.util;

import java.io.PrintWriter;

/**
 * <code>UtilDummyPrintWriter</code> does nothing - a stub.
 */

public class UtilDummyPrintWriter extends PrintWriter
{
        private static String footprint = "$Revision:   3.0.2.0  $";

	public UtilDummyPrintWriter()
	{
		// System.out is passed only because PrintWriter needs an underlying target; none of the
		// overridden methods forward anything to it.
		super(System.out);
	}

	public boolean checkError()
	{
		// Always reports no error, because the overridden output methods never touch the
		// underlying stream, so no failure could have been recorded.
		return false;
	}

	public void close()
	{
	}

	public void flush()
	{
	}

	public void print(float f)
	{
	}

	public void print(long l)
	{
	}

	public void print(int i)
	{
	}

	public void print(double d)
	{
	}

	public void print(Object o)
	{
	}

	public void print(String s)
	{
	}

	public void print(char[] s)
	{
	}

	public void print(boolean b)
	{
	}

	public void print(char c)
	{
	}

	public void println(float f)
	{
	}

	public void println(long l)
	{
	}

	public void println(int i)
	{
	}

	public void println(double d)
	{
	}

	public void println(Object o)
	{
	}

	public void println(String s)
	{
	}

	public void println(char[] s)
	{
	}

	public void println(char c)
	{
	}

	public void println()
	{
	}

	public void println(boolean b)
	{
	}

	public void write(String s, int off, int len)
	{
	}

	public void write(String s)
	{
	}

	public void write(char[] cbuf)
	{
	}

	public void write(int c)
	{
	}

	public void write(char[] cbuf, int off, int len)
	{
	}

}
