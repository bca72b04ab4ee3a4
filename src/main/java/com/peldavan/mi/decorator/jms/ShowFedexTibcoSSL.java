package com.peldavan.mi.decorator.jms;

/**
 * 
 * Writes the FedexTibcoSSL sample output to standard output.
 * 
 */

public class ShowFedexTibcoSSL
{
  /**
   * Arguments are ignored; all output comes from sslSampleToStdOut.
   */
  public static void main(String[] args)
  {
    FedexTibcoSSL.sslSampleToStdOut();

  }

}
