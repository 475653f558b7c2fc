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
    // The base class is given System.out, but only print(String) and println(String) are
    // overridden; other print and write calls go to System.out and not to the writers.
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


}
