package archive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Vector;

public class UrlCodec {
   
   /**
    * Turns '+' into a space and each "%XX" into the byte with that hex code, a run of such bytes
    * being read as UTF-8, e.g. "a%41+b" becomes "aA b". Empty input returns null.
    */
   public static String decode(String input) {
      PooledStringBuilder output = StringBufferPool.acquire();
      try {
         for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
               case '+':
                  c = ' ';
                  break;
               case '%':
                  // A '%' without two following characters is kept as it is; one followed by
                  // non-hex text throws.
                  if (i + 2 >= input.length()) {
                     break;
                  }
                  // A run of "%XX" bytes is read as UTF-8, and i then skips past those digits.
                  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                  while (i + 2 < input.length() && input.charAt(i) == '%') {
                     bytes.write(Integer.parseInt(input.substring(i + 1, i + 3), 16));
                     i += 3;
                  }
                  i--;
                  output.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                  continue;
            }
            output.append(c);
         }
         if (output.length() == 0) return null; // zero input, return null value
         return output.toString();
      }
      finally {
         // The builder goes back to the pool even when decoding throws.
         StringBufferPool.release(output);
      }
   }
   
   /**
    * Null query gives null; otherwise every pair in order, duplicates kept.
    */
   public static Collection split(String query, char separator) {
      if (query == null) return null;
      Collection pairs = new Vector();
      PairTokenizer tokens = new PairTokenizer(query, separator);
      while (tokens.hasMore()) {
         pairs.add(tokens.nextPair());
      }
      return pairs;
   }
   
}
