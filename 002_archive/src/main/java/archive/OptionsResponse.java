/*
 * Answers an OPTIONS request with an empty OK body and lists the given methods joined with ", ",
 * so {"GET", "POST"} becomes "GET, POST".
 */
package archive;

import arc.http.HttpRequest;

public class OptionsResponse extends EmptyResponse
{
  public OptionsResponse(HttpRequest request, String[] methods)
  {
    super(HttpResponse.OK);
    
    StringBuffer sb = new StringBuffer();
    
    for (String method : methods)
    {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(method);
    }
    
    String all = sb.toString();
    
    String requestMethods = request.getHeader("Access-Control-Request-Method");
    
    // Without Access-Control-Request-Method, this is a plain OPTIONS request and gets an Allow
    // header. Otherwise it is treated as a cross-origin preflight: the request's Origin and
    // requested headers are echoed back, with a max age of 1728000 seconds (20 days).
    if (requestMethods == null)
    {
      // options
      addHeader("Allow", all);
    }
    else
    {
      // cross domain options
      String origin = request.getHeader("Origin");
      String headers = request.getHeader("Access-Control-Request-Headers");
      
      addHeader("Access-Control-Allow-Origin", origin);
      addHeader("Access-Control-Allow-Methods", all);
      if (headers != null)
        addHeader("Access-Control-Allow-Headers", headers);
      addHeader("Access-Control-Max-Age", "1728000");
      addHeader("Content-Type", "text/xml");
    }
  }
}
