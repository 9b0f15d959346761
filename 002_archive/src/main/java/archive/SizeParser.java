/*
 * Converts size strings such as "10 MB" into a byte count.
 */
package archive;

/**** Parses a byte size, optionally suffixed with a binary unit
       (B, KB, MB, GB, TB, PB or EB, case-insensitive).
 */

public class SizeParser
{
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public static long parseSize (String value)
  {

    // Upper-casing makes units case-insensitive. Suffixes are tried from largest to smallest so
    // that "B" is checked last, once it can no longer be part of a longer unit. Example: "10 mb"
    // becomes "10 MB", MB is found at index 3, and "10" is parsed and multiplied by 1048576 to
    // give 10485760.
    value = value.toUpperCase();
    
    int marker = value.indexOf ("EB");
    
    if (marker != -1)
      return Long.parseLong (value.substring (0, marker).trim()) * (1024l * 1024l * 1024l * 1024l * 1024l * 1024l);
    
    marker = value.indexOf ("PB");
    
    if (marker != -1)
      return Long.parseLong (value.substring (0, marker).trim()) * (1024l * 1024l * 1024l * 1024l * 1024l);
    
    marker = value.indexOf ("TB");
    
    if (marker != -1)
      return Long.parseLong (value.substring (0, marker).trim()) * (1024l * 1024l * 1024l * 1024l);
    
    marker = value.indexOf ("GB");

    if (marker != -1)
      return Long.parseLong (value.substring (0, marker).trim()) * (1024l * 1024l * 1024l);
    
    marker = value.indexOf ("MB");
    
    if (marker != -1)
      return Long.parseLong (value.substring (0, marker).trim()) * (1024l * 1024l);
    
    marker = value.indexOf ("KB");
    
    if (marker != -1)
      return Long.parseLong (value.substring (0, marker).trim()) * (1024l);
    
    // A bare "B" gives plain bytes, and with no unit at all the whole string is parsed as a
    // number.
    marker = value.indexOf ("B");
    
    if (marker != -1)
      return Long.parseLong (value.substring (0, marker).trim());
    
    else
      return Long.parseLong (value);
    
  } // parseSize()
  

  
} // SizeParser
