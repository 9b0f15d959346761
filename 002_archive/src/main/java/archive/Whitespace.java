/*
 * Static helpers that trim, collapse, remove or replace whitespace in CharSequences. Several of
 * them return the input object itself when nothing would change, so a caller may get back its own
 * sequence, an empty String, a subsequence or a new StringBuilder. Table lookups are guarded by a
 * comparison with 32, so whitespaceChars is consulted only for code points up to 32.
 */
package archive;

/**
 * Handling whitespace in strings. Whitespace characters are
 * tab (9), line feed (10), carriage return (13) and space (32).
 * Often whitespace is undesirable, so methods are provided to remove
 * it or work with it as needed.
 */

public class Whitespace
{
  public static CharSequence collapseWhitespace( CharSequence input ) {
    int n = input.length();
    // Empty input, or input with no whitespace, is returned as it is.
    if ( n == 0  ||  ! containsWhitespace( input ) )
      return input;
    
    StringBuilder m = new StringBuilder( n );
    // Starting as if a space came just before drops leading whitespace; each later run becomes one
    // space, and a final trailing space is removed. For example, two spaces, "a", space, tab,
    // space, "b", space gives "a b".
    boolean previousSpace = true;      
    for (int i = 0;  i < n;  i++) {
      char ch = input.charAt(i);
      switch( ch )
      {
      case 9: case 10: case 13: case 32:
        if (! previousSpace ) {
          m.append( ' ' );
          previousSpace = true;
        }
        break;
      default:
        m.append( ch );
        previousSpace = false;
      }
    }  // end for
    int last = m.length();
    if ( (last > 0)  &&  (m.charAt( last-1 ) == ' ') )
      m.deleteCharAt( last-1 );
    return m;
  }

  public static CharSequence trimLeading( CharSequence input ) {
    int start = -1;
    int n = input.length();
    for ( int i = 0;  i < n;  i++ ) {
      char ch = input.charAt(i);
      // start stays -1 when every character is whitespace, which yields ""; start 0 returns the
      // input itself.
      if ( (ch > 32)  ||  ! whitespaceChars[ ch ] ) {
        start = i;
        break;
      }
    }
    if ( start == 0 )
      return input;
    else if (start < 0)
      return "";
    else
      return input.subSequence( start, n );
  }

  public static CharSequence trim( CharSequence input ) {
    int n = input.length();
    if ( n == 0 )
      return input;
    int start = 0;
    int end = n - 1;
    for ( ; ; ) {
      char ch = input.charAt( start );
      // The post-increment compares the old start with end, so input made only of whitespace
      // returns "" without reading past the end. For example, " ab " ends with start 1 and end 2,
      // giving "ab".
      if ((ch <= 32)  &&  whitespaceChars[ ch ] ) {
        if ( start++ >= end )
          return "";
      }
      else
        break;
    }
    for ( ; ; ) {
      char ch = input.charAt( end );
      // This scan stops no lower than start, because the character at start is not whitespace.
      if ((ch <= 32)  &&  whitespaceChars[ ch ] )
        end--;
      else
        break;
    }
    if ( (start == 0)  &&  (end == n-1) )
      return input;
    return input.subSequence( start, end+1 );
  }

  public static String trimToString( CharSequence input ) {
    // Unlike the other methods, this one accepts null input and returns null.
    if ( input == null )
      return null;
    CharSequence cs = trim( input );
    return cs.toString();
  }

  public static boolean containsWhitespace( CharSequence input ) {
    int n = input.length();
    for (int i = 0;  i < n;  )
    {
      char ch = input.charAt(i++);
      if ((ch <= 32) && whitespaceChars[ ch ] )
        return true;
    }
    return false;
  }

  public static boolean hasNoWhitespace( CharSequence input ) {
    // NormalizedString inputs are reported as having no whitespace without scanning.
    if ( input instanceof NormalizedString )
      return true;
    int n = input.length();
    for (int i = 0; i < n; )
    {
      char ch = input.charAt(i++);
      if ((ch <= 32)  &&  whitespaceChars[ ch ])
        return false;
    }
    return true;
  }
  
  /**
   * Tests the four listed values directly, without the table, and takes an int.
   */
  public static boolean isWhitespace(int ch) {
    switch ( ch )
    {
    case 9: case 10: case 13: case 32:
      return true;
    default:
      return false;
    }
  }

 private static boolean[] whitespaceChars = new boolean[] {
  //       0      1      2      3      4      5      6      7
           false ,false ,false ,false ,false ,false ,false ,false // (00-07)
  ,false ,true  ,true  ,false ,false ,true  ,false ,false // (08-0F)
  ,false ,false ,false ,false ,false ,false ,false ,false // (10-17)
  ,false ,false ,false ,false ,false ,false ,false ,false // (18-1F)
  ,true                                                   // (20)
 };

 public static CharSequence removeWhitespace( CharSequence input ) {
   // For example, "a b" followed by a tab and "c" becomes "abc"; input with no whitespace is
   // returned unchanged.
   if ( containsWhitespace( input ) ) {
     StringBuilder m = new StringBuilder( input.length() );
     int n = input.length();
     for (int i = 0;  i < n;  i++ ) {
       char ch = input.charAt(i);
       if ((ch > 32)   ||   ! whitespaceChars[ ch ] )
         m.append( ch );
     }
     return m;
   }
   else
     return input;
 }

  // Facet 0 keeps the input, 1 replaces control whitespace by spaces, 2 collapses whitespace.
  public static CharSequence applyFacet(int facet, CharSequence input) {
    switch ( facet )
    {
    case 0:
      return input; 
    case 1:
    {
      // Each tab, line feed or carriage return becomes one space, so the length is kept.
      StringBuilder m = new StringBuilder( input.length() );
      for (int i = 0;  i < input.length();  i++ ) {
        char ch = input.charAt(i);
        switch ( ch )
        {
        case 9: case 10: case 13:
          m.append(' ');
          break;

        default:
          m.append( ch );
        }
      }
      return m;
    }
    case 2:
      return collapseWhitespace( input );
    default:
      // Any facet other than 0, 1 or 2 is rejected.
      throw new IllegalArgumentException( "Unknown whitespace facet value" );
    }
  }

  /**
   * Gives the same result as facet 1: tabs, line feeds and carriage returns become spaces, other
   * characters are copied, and the result always has the input's length.
   */
  public static CharSequence replaceControlChars( CharSequence input )
  {
    StringBuilder m = new StringBuilder( input.length() );
    for (int i = 0;  i < input.length();  i++ ) {
      char ch = input.charAt(i);
      switch ( ch )
      {
      case 9: case 10: case 13:
        m.append(' ');
        break;

      default:
        m.append( ch );
      }
    }
    return m;
  }

}
