/*
 * Converts the glyph outlines of an installed font into a text file of tables, written line by
 * line with CRLF line endings. main parses the command-line options into static fields, derives a
 * processing size, a scale factor and a flattening tolerance, then calls writeTextFont or
 * writeSymbolFont. Each writer opens the output stream, creates the font at the processing size
 * and writes the header and tables. For each character, checkChar drops glyphs that can't be
 * displayed or whose outline is empty, and describeChar flattens the outline so that
 * describeCurrentSegment can write every subpath as points. All state sits in static fields, so
 * the writers must run after main has set them.
 */
import ch.infogrips.util.ArgumentUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.Hashtable;

class ttf2itf  
{
  /**
   * Option name to value map from ArgumentUtil; main reads keys such as font, style and output
   * without the leading dash.
   */
  private static Hashtable args;
  private static BufferedImage image;
  private static Graphics2D g;
  private static Font font;
  private static FontRenderContext fontfrc;
  /**
   * Object number of the character being written; describeCurrentSegment reads it to build the
   * geometry ids.
   */
  private static int id=0;
  /**
   * Counter of subpaths within the current character; describeChar resets it to 0 and each MOVETO
   * increments it before it is used, so the first geometry gets 1.
   */
  private static int geomidnext=0;
  /**
   * Opened by one of the writers and used by writeln; it is null until a writer runs.
   */
  private static FileOutputStream out;
  /**
   * Set only by writeSymbolFont; describeShape checks it.
   */
  private static boolean symbolfont=false;
  /**
   * Point size the font is actually created at; main keeps it at 10 or more.
   */
  private static int process_size=10;   // processing size
  /**
   * Factor from processing size back to the requested size, e.g. size 5 gives 5/10 = 0.5.
   */
  private static double process_scale=1.0;
  private static int size=1;       // size in points
  private static double scale=1.0; // scale as factor
  /**
   * main multiplies this by process_size, so it is applied in the units of the processing font.
   */
  private static double tolerance=0.001;  // tolerance as factor
  private static double offsetx=0.0;
  private static double offsety=0.0;
  
  private static void showUsage() 
  {
    System.out.println("ttf2itf Version 1.1, (c) Sample Vendor");  
    System.out.println("");  
    System.out.println("usage:");  
    System.out.println("java -jar ttf2itf.jar \\");  
    System.out.println("          -font <font> \\");  
    System.out.println("          -style <plain|italic|bold|bold,italic|symbol> \\");  
    System.out.println("          -output <itf-file> \\");  
    System.out.println("         [-size <size>] \\");  
    System.out.println("         [-scale <scale>] \\");  
    System.out.println("         [-offsetx <offsetx>] \\");  
    System.out.println("         [-offsety <offsety>] \\");  
    System.out.println("         [-stroke_tol <tolerance>]");  
    System.out.println("");  
    System.out.println("-style      symbol         then font is written as symbols, else as textfont");  
    System.out.println("-size       default=1      size in points");  
    System.out.println("-scale      default=1.0    scale as factor, to scale geometry");  
    System.out.println("-stroke_tol default=0.001  tolerance as factor, to stroke geometries to line segments");  
    System.out.println("-offsetx    default=0.0    x offset as factor, to move origin of geometries");  
    System.out.println("-offsety    default=0.0    y offset as factor, to move origin of geometries");  
    System.out.println("");  
    System.out.println("see also http://www.vendor.example/shareware.html");
    System.exit(1);    
  }
  private static void writeln(String s)
  {
    // Write errors are swallowed, so a failed write produces a truncated file with no message.
    try  {out.write((s+"\r\n").getBytes());}
    catch(Exception e) {}
  }
  private static String formatDouble(double d)
  {
    String value=""+d;
    value=value.toLowerCase();    
    // Java prints very small magnitudes such as 1.0E-4 in exponent form; these become "0.0", while
    // plain values such as 0.25 pass through unchanged.
    if(value.indexOf("e-")<0) // values in negative exponent notation are written as 0.0
    {
      return(value);
    }
    else
    {
      return("0.0");
    }
  }
  private static String formatObjectOBJID(int id)
  {
    String value=""+id;
    while(value.length()<3) value="0"+value; // int must be at least 3 chars
    return(value);
  }
  private static String formatGeomOBJID(int id,int geomid)
  {
    String value=""+geomid;
    while(value.length()<2) value="0"+value; // int must be at least 2 chars
    // The object id is placed first, e.g. id 65 with geometry 3 gives "065" + "03" = "06503".
    value=formatObjectOBJID(id)+value;
    return(value);
  }  
  private static boolean displayShape(Shape s)
  {
    boolean status=false;
    double coords[]=new double[6];    
    System.out.println("");  
    System.out.println("shape display");  
    System.out.println("id="+id);  
    
    PathIterator pi=s.getPathIterator(null);
    int psi=0;
    /* describe number of type */
    int moveto=0;
    int lineto=0;
    int quadto=0;
    int cubicto=0;
    int close=0;
    while(!pi.isDone())
    {
      int type=pi.currentSegment(coords);
      for(int j=0;j<6;j++)
      {
        // Offsets are given as fractions of the size, so they are multiplied by process_size
        // before scaling; e.g. offsetx 0.1 at process_size 10 moves x by 1, and x = 3 then becomes
        // 4 × 0.5 = 2 at process_scale 0.5 and scale 1.
        if(j%2==0) coords[j]=coords[j]+process_size*offsetx;
        else coords[j]=coords[j]+process_size*offsety*-1.0;
        coords[j]=coords[j]*process_scale*scale;
      }
      switch(type)
      {
        case PathIterator.SEG_MOVETO:
          psi++;
          /* describe number of type for each single shape*/
          moveto=0;
          lineto=0;
          quadto=0;
          cubicto=0;
          close=0;
          moveto++;
          
          System.out.println("");  
          System.out.println("segment: "+psi);  
          System.out.println("SEG_MOVETO 1: "+coords[0]+"/"+coords[1]);  
          break;
        case PathIterator.SEG_LINETO:
          lineto++;
          System.out.println("SEG_LINETO 1: "+coords[0]+"/"+coords[1]);  
          break;
        case PathIterator.SEG_QUADTO:
          quadto++;
          System.out.println("SEG_QUADTO 1: "+coords[0]+"/"+coords[1]);  
          System.out.println("SEG_QUADTO 2: "+coords[2]+"/"+coords[3]);  
          break;
        case PathIterator.SEG_CUBICTO:
          cubicto++;
          System.out.println("SEG_CUBICTO 1: "+coords[0]+"/"+coords[1]);  
          System.out.println("SEG_CUBICTO 2: "+coords[2]+"/"+coords[3]);  
          System.out.println("SEG_CUBICTO 3: "+coords[4]+"/"+coords[5]);  
          break;
        case PathIterator.SEG_CLOSE:
          close++;
          
          System.out.println("");  
          System.out.println("SEG_MOVETO  n="+moveto);  
          System.out.println("SEG_LINETO  n="+lineto);  
          System.out.println("SEG_QUADTO  n="+quadto);  
          System.out.println("SEG_CUBICTO n="+cubicto);  
          System.out.println("SEG_CLOSE   n="+close);  
          break;
      }  
      pi.next();    
    }    
    return(status);
  }  
  private static void describeCurrentSegment(PathIterator pi)
  {
    double coords[]=new double[6];    
    int type=pi.currentSegment(coords);
    for(int j=0;j<6;j++)
    {
      if(j%2==0) coords[j]=coords[j]+process_size*offsetx;
      else coords[j]=coords[j]+process_size*offsety*-1.0;
      coords[j]=coords[j]*process_scale*scale;
    }
    switch(type)
    {
      case PathIterator.SEG_MOVETO:
        geomidnext++;
        writeln("OBJE "+formatGeomOBJID(id,geomidnext)+" "+formatObjectOBJID(id));
        writeln("STPT "+formatDouble(coords[0])+" "+formatDouble(-1.0*coords[1]));
        break;
      case PathIterator.SEG_LINETO:
        writeln("LIPT "+formatDouble(coords[0])+" "+formatDouble(-1.0*coords[1]));
        break;
      // A FlatteningPathIterator yields only MOVETO, LINETO and CLOSE, so these curve cases are
      // not reached from describeShape; they would write only the curve's end point.
      case PathIterator.SEG_QUADTO:
        writeln("LIPT "+formatDouble(coords[2])+" "+formatDouble(-1.0*coords[3]));
        break;
      case PathIterator.SEG_CUBICTO:
        writeln("LIPT "+formatDouble(coords[4])+" "+formatDouble(-1.0*coords[5]));
        break;
      case PathIterator.SEG_CLOSE:
        writeln("ELIN");
        break;
    }
  }
  private static void describeShape(Shape s,double tolerance)
  {
    if(symbolfont)
    {
      s.getBounds2D();
    }
    // The tolerance caps how far the line segments may stray from the curves; a smaller value
    // gives more LIPT points.
    PathIterator pi=new FlatteningPathIterator(s.getPathIterator(null),tolerance);
    while(!pi.isDone())
    {
      describeCurrentSegment(pi);

      pi.next();    
    }    
  }
  private static void describeChar(char ch,int idoffset)
  {
    // The object id is the character code minus the offset, so for symbol fonts that use the
    // shifted range the ids still run 0 to 255.
    id=ch-idoffset;
    geomidnext=0;
    // The glyph is built with the context of the graphics on the scratch image, so font and
    // fontfrc must be set by a writer first.
    GlyphVector gv=font.createGlyphVector(fontfrc,""+ch);
    Shape s=gv.getOutline(); 
    
    describeShape(s,tolerance); // flattened via tolerance
  }
  private static boolean checkChar(char ch)
  {
    // A character is skipped if the font has no glyph for it, and also if its flattened outline
    // yields no segments, as checked below.
    if(!font.canDisplay(ch)) return(false);
    GlyphVector gv=font.createGlyphVector(fontfrc,""+ch);
    Shape s=gv.getOutline(); 

    // a char is usable only if its flattened outline has segments
    PathIterator pi=new FlatteningPathIterator(s.getPathIterator(null),tolerance);
    int i=0;
    while(!pi.isDone())
    {
      i++;
      pi.next();
    }
    if(i==0) return(false);
    return(true);
  }
  private static void writeTextFont(String fontname,String styles,String output)
  {
    /* create font */
    int style=-1;
    if(styles.toLowerCase().equals("plain"))
    {
      style=Font.PLAIN;    
    }
    else if(styles.toLowerCase().equals("italic"))
    {
      style=Font.ITALIC;    
    }
    else if(styles.toLowerCase().equals("bold"))
    {
      style=Font.BOLD;    
    }
    else if(styles.toLowerCase().equals("bold,italic"))
    {
      style=Font.BOLD+Font.ITALIC;    
    }
    else 
    {
      showUsage();    
    }    
    /* open output */
    try {out=new FileOutputStream(output);}
    catch(Exception e) 
    {
      System.out.println("can not create output file "+output+" "+e);  
      System.exit(1);
    }
    
    /* initalize graphics */
    GraphicsEnvironment genv=GraphicsEnvironment.getLocalGraphicsEnvironment();
    Font[] fonts=genv.getAllFonts();
          
    // The image exists only to obtain a Graphics2D and its FontRenderContext for building glyph
    // vectors.
    image=new BufferedImage(1000,1000,BufferedImage.TYPE_INT_RGB);
    g=(Graphics2D)image.getGraphics();
    // The font is created at process_size; coordinates are scaled back to the requested size
    // afterwards through process_scale.
    font=new Font(fontname,style,process_size);
    g.setFont(font);
    fontfrc=g.getFontRenderContext(); 

    /* write extract */  
    String fontdescr="Text Font familiy="+font.getFamily()+",name="+font.getFontName().trim()+",style="+styles+",size="+size+",scale="+scale;        

    writeln("SCNT");
    writeln(fontdescr);
    writeln("////");
    writeln("MTID ExtendedSymbology");
    writeln("MODL ExtendedSymbology");
    writeln("TOPI ExtendedSigns");
    writeln("TABL Font");
    writeln("OBJE 1 "+font.getFontName().trim()+"-"+styles+" 1 0.333");
    writeln("ETAB");
    writeln("TABL FontChar");    
    // Codes 32 to 255 are tried, and only characters passing checkChar get a row.
    for(int i=32;i<=255;i++)
    {
      if(checkChar((char)i)) 
      {
        GlyphVector gv=font.createGlyphVector(fontfrc,""+(char)i);
        GlyphMetrics gm=gv.getGlyphMetrics(0);
        // The advance is the glyph's bounds width plus its left side bearing, scaled to the
        // requested size; e.g. width 6 plus bearing 1 at process_scale 0.5 and scale 1 gives 3.5.
        double advance=(gm.getBounds2D().getWidth()+gm.getLSB())*process_scale*scale;
        // The space character gets a fixed advance of 0.5 whatever its metrics are.
        if(i==32) advance=0.5;    
        writeln("OBJE "+formatObjectOBJID(i)+" 1 "+i+" "+formatDouble(advance));
      }
    }
    writeln("ETAB");
    writeln("TABL FontChar_Surface");    
    for(int i=33;i<=255;i++)
    {
      // Surface rows start at 33 and leave out 160, so codes 32 and 160 never get a surface row
      // even when they pass checkChar.
      if(checkChar((char)i) && i!=160) 
      {
        writeln("OBJE "+formatObjectOBJID(i)+" "+formatObjectOBJID(i));
      }
    }
    writeln("ETAB");
    writeln("TABL FontChar_Surface_Geometry");
    // Each passing character writes one geometry object per subpath; the ids come from
    // describeChar with offset 0, so they equal the character codes.
    for(int i=32;i<=255;i++)
    {
      if(checkChar((char)i))
      {
        describeChar((char)i,0);
      }
    }
    writeln("ETAB");
    writeln("ETOP");
    writeln("EMOD");
    writeln("ENDE");
    
    try {out.close();}
    catch(Exception e) {}
  }
  private static void writeSymbolFont(String fontname,String output)
  {
    String styles="plain";
    
    // Must be set before any outline is processed, since describeShape checks it.
    symbolfont=true;
  
    /* open output */
    try {out=new FileOutputStream(output);}
    catch(Exception e) 
    {
      System.out.println("can not create output file "+output+" "+e);  
      System.exit(1);
    }

    /* initalize graphics */
    GraphicsEnvironment genv=GraphicsEnvironment.getLocalGraphicsEnvironment();
    Font[] fonts=genv.getAllFonts();
          
    image=new BufferedImage(1000,1000,BufferedImage.TYPE_INT_RGB);
    g=(Graphics2D)image.getGraphics();
    font=new Font(fontname,-1,process_size);
    g.setFont(font);
    fontfrc=g.getFontRenderContext(); 

    /* write extract */  
    String fontdescr="Symbol Font familiy="+font.getFamily()+",name="+font.getFontName().trim()+",style="+styles+",size="+size+",scale="+scale;        

    writeln("SCNT");
    writeln(fontdescr);
    writeln("////");
    writeln("MTID ExtendedSymbology");
    writeln("MODL ExtendedSymbology");
    writeln("TOPI ExtendedSigns");
    writeln("TABL Symbol");    

    int idoffset=0;
    
    // check if some chars can be written
    boolean ok=false;
    // First looks for any usable glyph among codes 0 to 255.
    for(int i=0+idoffset;i<=255+idoffset;i++)
    {
      if(checkChar((char)i)) 
      {
        ok=true;
        break;
      }
    }
    
    if(!ok) 
    {
      // When none is found, every later loop scans the shifted range instead, and ids are taken
      // relative to the offset.
      idoffset=61440; // modern font's are using a private zone   
      for(int i=0+idoffset;i<=255+idoffset;i++)
      {
        if(checkChar((char)i)) 
        {
          ok=true;
          break;
        }
      }
    }
    
    for(int i=0+idoffset;i<=255+idoffset;i++)
    {
      if(checkChar((char)i)) 
      {
        id=i-idoffset;
        // Symbol rows always carry 0 as their last value, unlike the advance written for text
        // fonts.
        writeln("OBJE "+formatObjectOBJID(id)+" "+id+" "+"0");
      }
    }
    
    writeln("ETAB");
    writeln("TABL Symbol_Surface");    
    for(int i=0+idoffset;i<=255+idoffset;i++)
    {
      if(checkChar((char)i)) 
      {
        id=i-idoffset;
        writeln("OBJE "+formatObjectOBJID(id)+" "+formatObjectOBJID(id));
      }
    }
    writeln("ETAB");
    writeln("TABL Symbol_Surface_Geometry");
    for(int i=0+idoffset;i<=255+idoffset;i++)
    {
      if(checkChar((char)i))
      {
        describeChar((char)i,idoffset);
      }
    }
    writeln("ETAB");
    writeln("ETOP");
    writeln("EMOD");
    writeln("ENDE");
  
    try {out.close();}
    catch(Exception e) {}
  }
  public static void main(String argv[]) 
  {
    boolean status=true;
    args=ArgumentUtil.getArguments(argv); 
    
    if(args.get("font")==null) showUsage();
    String fontname=(String)args.get("font"); 
    if(args.get("style")==null) showUsage();
    String styles=(String)args.get("style"); 
    if(args.get("output")==null) showUsage();
    String output=(String)args.get("output"); 
    
    size=1;
    if(args.get("size")!=null) 
    {
      try {size=Integer.parseInt((String)args.get("size"));}
      catch(Exception e) 
      {
        System.out.println("-size should be of type integer");
        status=false;  
      }
    }
    // Non-positive sizes fall back to 1, as do non-positive scale and tolerance below; the offsets
    // are not range-checked.
    if(size<=0) size=1;
    
    scale=1.0;
    if(args.get("scale")!=null)
    {
      try {scale=Double.parseDouble((String)args.get("scale"));}
      catch(Exception e) 
      {
        System.out.println("-scale should be of type double");
        status=false;  
      }
    }
    if(scale<=0.0) scale=1.0;
    
    offsetx=0.0;
    if(args.get("offsetx")!=null)
    {
      try {offsetx=Double.parseDouble((String)args.get("offsetx"));}
      catch(Exception e) 
      {
        System.out.println("-offsetx should be of type double");
        status=false;  
      }
    }

    offsety=0.0;
    if(args.get("offsety")!=null)
    {
      try {offsety=Double.parseDouble((String)args.get("offsety"));}
      catch(Exception e) 
      {
        System.out.println("-offsety should be of type double");
        status=false;  
      }
    }
    
    tolerance=0.001;
    if(args.get("stroke_tol")!=null)
    {
      try {tolerance=Double.parseDouble((String)args.get("stroke_tol"));}
      catch(Exception e) 
      {
        System.out.println("-stroke_tol should be of type double");
        status=false;  
      }
    }
    if(tolerance<=0.0) tolerance=0.001;
    
    // Sizes below 10 are processed at 10 and scaled down afterwards, e.g. size 4 gives
    // process_scale 0.4; larger sizes are processed directly.
    if(size<10) 
    {
      process_size=10;
      process_scale=(double)size/process_size;
    } 
    else
    {
      process_size=size;
      process_scale=1.0;
    }
    // E.g. the default tolerance 0.001 at process_size 10 becomes 0.01 in font units.
    tolerance=tolerance*process_size;
    
    // style should be: plain,italic,bold,bold+italic
    if(status)
    {
      // The style word symbol selects the symbol writer; any other value goes to writeTextFont,
      // which checks it.
      if(styles.toLowerCase().equals("symbol")) writeSymbolFont(fontname,output);
      else                                      writeTextFont(fontname,styles,output);
    }

    // Exit status 0 means the file was written; 1 means at least one option failed to parse and
    // nothing was written.
    if(status) System.exit(0);
    else  
    {
      System.out.println("");  
      System.out.println("ends with failure");  
      System.exit(1);
    }  
  }
}
