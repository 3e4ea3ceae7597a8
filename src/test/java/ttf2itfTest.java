/*
 * Tests the ttf2itf tool end to end by starting it in a separate java process, with target/classes
 * on the classpath and an extra font directory appended to the font path. run stores the exit
 * code, the console text and the written ITF file in fields, and each assertion reads the fields
 * left by the most recent run. firstStartPoint and advanceAndRightEdge parse coordinates out of
 * that file, and count tallies its rows, so every geometry comparison is against an earlier plain
 * run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ttf2itfTest
{
  @Rule
  public TemporaryFolder folder=new TemporaryFolder();

  private int exit;
  private String printed;
  private String itf;

  // starts ttf2itf as a user does, in its own java, and keeps what it printed and wrote
  private void run(String... options) throws Exception
  {
    File output=new File(folder.getRoot(),"out.itf");
    // Deleting the old file first means itf becomes null when a run writes nothing, rather than
    // holding the file from an earlier run.
    output.delete();
    List<String> command=new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home")+"/bin/java",
      "-Dsun.java2d.fontpath=append:/usr/share/wine/fonts",
      "-cp","target/classes","ttf2itf"));
    for(String option:options)
    {
      // The placeholder OUT is replaced inside every option, so the tests pass the literal "OUT"
      // wherever the output path belongs.
      command.add(option.replace("OUT",output.getPath()));
    }
    // Standard error is merged into standard output, so printed holds both streams and a single
    // read drains the whole pipe.
    Process process=new ProcessBuilder(command).redirectErrorStream(true).start();
    // The stream is read to its end before waitFor, so a child that prints a lot cannot stall on a
    // full pipe.
    printed=new String(process.getInputStream().readAllBytes());
    exit=process.waitFor();
    itf=output.exists() ? new String(Files.readAllBytes(output.toPath())) : null;
  }

  // x and y of the first STPT row of the written file
  private double[] firstStartPoint(String... options) throws Exception
  {
    List<String> command=new ArrayList<String>(Arrays.asList("-font","DejaVu Sans","-style","plain","-output","OUT"));
    command.addAll(Arrays.asList(options));
    run(command.toArray(new String[0]));
    assertEquals(printed,0,exit);
    // This takes the text from the first "STPT " up to the next CRLF, so a row such as "STPT 0.1
    // 0.7" yields 0.1 at index 1 and 0.7 at index 2.
    String row=itf.substring(itf.indexOf("STPT ")).split("\r\n")[0];
    String[] point=row.split(" ");
    return(new double[]{Double.parseDouble(point[1]),Double.parseDouble(point[2])});
  }

  // advance of 'A' in FontChar, and the largest x of its geometry
  private double[] advanceAndRightEdge()
  {
    double advance=Double.parseDouble(itf.split("\r\nOBJE 065 1 65 ")[1].split("\r\n")[0]);
    double right=-Double.MAX_VALUE;
    // Only rows between geometry object 06501 and 06601 are scanned, which are the rows of code
    // 065, so the file must also contain code 066.
    for(String row:itf.substring(itf.indexOf("\r\nOBJE 06501 065"),itf.indexOf("\r\nOBJE 06601 066")).split("\r\n"))
    {
      if(row.startsWith("STPT ") || row.startsWith("LIPT ")) right=Math.max(right,Double.parseDouble(row.split(" ")[1]));
    }
    return(new double[]{advance,right});
  }

  private int count(String row)
  {
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
    // number of rows with this prefix. A row at the very start of the file has no CRLF before it
    // and is not counted.
    return(itf.split("\r\n"+row,-1).length-1);
  }

  @Test
  public void writesTextFont() throws Exception
  {
    run("-font","DejaVu Sans","-style","bold","-output","OUT");
    assertEquals(printed,0,exit);
    String second=itf.split("\r\n")[1];
    assertTrue(second,second.contains("DejaVu Sans") && second.contains("style=bold"));
    assertTrue(itf.contains("\r\nTABL Font\r\nOBJE 1 "));
    assertTrue(itf.contains("\r\nTABL FontChar\r\n"));
    assertTrue(itf.contains("\r\nOBJE 065 1 65 "));
    assertTrue(itf.contains("\r\nTABL FontChar_Surface\r\n"));
    assertTrue(itf.contains("\r\nOBJE 065 065\r\n"));
    int glyph=itf.indexOf("\r\nTABL FontChar_Surface_Geometry\r\n");
    int a=itf.indexOf("\r\nOBJE 06501 065\r\nSTPT ");
    assertTrue(glyph>0 && a>glyph);
    assertTrue(itf.indexOf("\r\nLIPT ",a)<itf.indexOf("\r\nELIN\r\n",a));
    assertTrue(itf.endsWith("\r\nETAB\r\nETOP\r\nEMOD\r\nENDE\r\n"));
    // Once every CRLF pair is removed, no bare LF may remain, which means all line breaks are
    // CRLF.
    assertFalse(itf.replace("\r\n","").contains("\n"));
  }

  @Test
  public void writesSymbolFontFromPrivateZone() throws Exception
  {
    run("-font","Marlett","-style","symbol","-output","OUT");
    assertEquals(printed,0,exit);
    assertTrue(itf.split("\r\n")[1].startsWith("Symbol Font familiy=Marlett,"));
    assertTrue(itf.contains("\r\nTABL Symbol\r\nOBJE 048 48 0\r\n"));
    assertTrue(itf.contains("\r\nTABL Symbol_Surface\r\n"));
    assertTrue(itf.contains("\r\nTABL Symbol_Surface_Geometry\r\nOBJE 04801 048\r\n"));
    for(String row:itf.split("\r\n"))
    {
      // The third field of every OBJE row, for example 48 in "OBJE 048 48 0", must parse to a
      // value below 256.
      if(row.startsWith("OBJE ")) assertTrue(row,Integer.parseInt(row.split(" ")[2])<256);
    }
  }

  @Test
  public void geometryOptionsShapeCoordinates() throws Exception
  {
    double[] plain=firstStartPoint();
    int fine=count("LIPT ");
    double[] a=advanceAndRightEdge();
    // The right edge of the A geometry must match its advance within 1e-9.
    assertEquals(a[1],a[0],1e-9);
    double[] three=firstStartPoint("-size","3");
    assertEquals(3*plain[0],three[0],1e-9);
    assertEquals(3*plain[1],three[1],1e-9);
    double[] twenty=firstStartPoint("-size","20");
    // At size 20 the test allows a 2% tolerance, while size 3 must scale exactly.
    assertEquals(20*plain[0],twenty[0],Math.abs(0.02*20*plain[0]));
    assertEquals(20*plain[1],twenty[1],Math.abs(0.02*20*plain[1]));
    double[] scaled=firstStartPoint("-scale","2");
    assertEquals(2*plain[0],scaled[0],1e-9);
    assertEquals(2*plain[1],scaled[1],1e-9);
    a=advanceAndRightEdge();
    assertEquals(a[1],a[0],1e-9);
    double[] moved=firstStartPoint("-offsetx","-0.5");
    assertEquals(plain[0]-0.5,moved[0],1e-9);
    assertEquals(plain[1],moved[1],1e-9);
    moved=firstStartPoint("-offsety","0.25");
    assertEquals(plain[0],moved[0],1e-9);
    assertEquals(plain[1]+0.25,moved[1],1e-9);
    firstStartPoint("-stroke_tol","0.05");
    // A stroke tolerance of 0.05 must give fewer line points than the default run counted in fine.
    assertTrue(count("LIPT ")<fine);
  }

  @Test
  public void reportsUsageAndInputErrors() throws Exception
  {
    run("-font","DejaVu Sans","-style","plain");
    assertEquals(1,exit);
    assertTrue(printed.contains("usage:"));
    run("-font","DejaVu Sans","-style","heavy","-output","OUT");
    assertEquals(1,exit);
    assertTrue(printed.contains("usage:"));
    // Because run deleted the old file, null here proves this run wrote no file.
    assertEquals(null,itf);
    run("-font","DejaVu Sans","-style","plain","-output","OUT","-size","abc");
    assertEquals(1,exit);
    assertTrue(printed.contains("-size should be of type integer") && printed.contains("ends with failure"));
    assertEquals(null,itf);
    // The parent directory does not exist, so the file cannot be created.
    run("-font","DejaVu Sans","-style","plain","-output",folder.getRoot()+"/missing/out.itf");
    assertEquals(1,exit);
    assertTrue(printed.contains("can not create output file"));
  }
}
