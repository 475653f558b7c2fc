package com.ibm.nosql.json.internal;

import java.io.PrintWriter;

//------------------------------------------------------------------------------
// Class: MultiPrintWriter
//
// This class allows print and println output to go out to multiple
// writers at once.
//------------------------------------------------------------------------------

public class MultiPrintWriter extends java.io.PrintWriter
{

  private PrintWriter[] writers_ = null;

  /**
   ** Multi-writer print writer.
   * 
   * @param writers The writers out of which output will be sent.
   **/
  public MultiPrintWriter(PrintWriter... writers)
  {
    // The base class is given System.out, but write, println, flush and close are
    // overridden so that output goes to the writers and not to System.out.
    super(System.out);
    // Keeps the caller's array, so later changes to the array affect where output goes. A null
    // array makes the overridden methods throw.
    writers_ = writers;
  }

  /**
   ** Writes a string and then terminates the line. 
   *
   * @param x the string to be written.
   **/
  public void println(String x)
  {
    for (PrintWriter writer : writers_)
    {
      writer.println(x);
    }
  }

  public void print(String x)
  {
    for (PrintWriter writer : writers_)
    {
      writer.print(x);
    }
  }

  public void println()
  {
    for (PrintWriter writer : writers_)
    {
      writer.println();
    }
  }

  public void write(int c)
  {
    for (PrintWriter writer : writers_)
    {
      writer.write(c);
    }
  }

  public void write(char[] buf, int off, int len)
  {
    for (PrintWriter writer : writers_)
    {
      writer.write(buf, off, len);
    }
  }

  public void write(String s, int off, int len)
  {
    for (PrintWriter writer : writers_)
    {
      writer.write(s, off, len);
    }
  }

  public void flush()
  {
    for (PrintWriter writer : writers_)
    {
      writer.flush();
    }
  }

  public void close()
  {
    for (PrintWriter writer : writers_)
    {
      writer.close();
    }
  }


}
