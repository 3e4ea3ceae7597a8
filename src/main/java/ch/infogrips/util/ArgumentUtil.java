package ch.infogrips.util;

import java.util.Hashtable;

public class ArgumentUtil
{
  // reads "-name value" pairs into a table keyed by name without the dash
  public static Hashtable getArguments(String argv[])
  {
    Hashtable args=new Hashtable();
    for(int i=0;i<argv.length;i++)
    {
      // the value is always the next argument, even when it starts with '-'
      if(argv[i].startsWith("-") && i+1<argv.length)
      {
        // A repeated name keeps its last value, and a name at the end with no value is dropped.
        args.put(argv[i].substring(1),argv[i+1]);
        i++;
      }
    }
    return(args);
  }
}
