/*
 * Splits a string into name/value pairs, one per nextPair call, advancing a shared position
 * through the input. Each call scans for '=' or the separator. An item with '=' then reads a
 * value, which may sit in double quotes so it can contain the separator, and URL-decodes it. An
 * item without '=' yields a name with a null value, and so does "a=" at the end of the input.
 */
package archive;

class PairTokenizer {
   
   private String input;
   private char separator;
   private int position;
   
   public PairTokenizer(String input, char separator) {
      this.input = input;
      this.separator = separator;
      this.position = 0;
   }
   
   public boolean hasMore() {
      if (position < input.length()) return true;
      else return false;
   }
   
   public NameValuePair2 nextPair() {
      if (!hasMore()) return null;     
      
      String name = null;
      String value = null;
      boolean foundEquals = false;
      boolean foundDelimiter = false;
      
      int start = position;
      while (position < input.length()) {
         char c = input.charAt(position++);
         if (c == '=') {
            foundEquals = true;
            break;
         }
         else if (c == separator) {
            foundDelimiter = true;
            break;
         }
      }
      
      if (foundEquals) { // parse a "name=value" option
         // position is one past the '=', so position - 1 cuts it off: "a=1" gives name "a" and
         // leaves position at 2.
         if (position <= input.length()) name = input.substring(start, position - 1).trim();     
         start = position;
         boolean leading = true;
         boolean delim = false;
         boolean closedQuote = false;
         if (position < input.length()) {  
            while (position < input.length()) {
               char c = input.charAt(position++);
               if (c == '"') {
                  if (leading) {
                     delim = true;
                     leading = false;
                     // An opening quote moves start past itself, so the quote is not part of the
                     // value.
                     start++;
                  }
                  else if (delim) {
                     closedQuote = true;
                     break;
                  }
               }
               else if (c == separator && !delim) {
                  break;
               }
               leading = false;
            }
            // Drops the stopping character unless the loop ran to the end; a closing quote is
            // always dropped, even at the very end.
            int end = ((position < input.length() || closedQuote)? position - 1 : position);
            value = UrlCodec.decode(input.substring(start, end)); 
            // After a quoted value, the separator following the closing quote is skipped so the
            // next call starts at the next name.
            if (delim && position < input.length() && input.charAt(position) == separator) position++;
         }
      }
      else { // parse a "name" only option
         int end = ((foundDelimiter)? position - 1 : position);
         name = input.substring(start, end).trim();
      }
      return new NameValuePair2(name, value);
   }
       
}
