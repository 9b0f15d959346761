/*
 * Pairs a filename regex with an XML template. matches3 tests a whole name, and extract fills the
 * template's placeholders from the regex groups of the name, then parses the result with the
 * configured parser. isWrapped tells callers to use the element without a raw-xml wrapper.
 */
package archive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataFormat {
    Pattern pattern = null;
    private String regex;
    private String template;
    private ParserType parserType;
    private boolean wrapAsElement;
    private SimpleDateFormat inputDateFormat;
    private SimpleDateFormat outputDateFormat;

    public MetadataFormat(String regex, String template, ParserType parserType,
            boolean caseSensitive, boolean wrapAsElement) {
        this.regex = regex;
        this.template = template;
        this.parserType = parserType;
        this.wrapAsElement = wrapAsElement;
        if (caseSensitive) {
            this.pattern = Pattern.compile(this.regex);
        } else {
            this.pattern = Pattern.compile(this.regex, Pattern.CASE_INSENSITIVE);
        }
        this.inputDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        this.outputDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		
    }

    public boolean matches3(String filename) {
        // matches() must cover the entire name, so "(\w+)\.dat" matches "abc.dat" but not
        // "abc.dat.bak".
        return pattern.matcher(filename).matches();
    }

    public XmlElement extract(String filename) {
        String prefix = null;
        String sp64 = null;
        String suffix = null;
        Matcher matcher = pattern.matcher(filename);
        String xml = this.template;
        // find accepts a match anywhere in the name; with no match, the template is parsed
        // unfilled.
        if (matcher.find()) {
            for (int i = 0; i <= matcher.groupCount(); i++) {
                // A group that did not take part is null and fills its placeholders with an empty string.
                String matchValue = matcher.group(i) == null ? "" : matcher.group(i).trim();
                // placeholders look like {i}, {i:upper}, {i:lower} or {i:date(pattern)}
                Pattern format = Pattern.compile("\\{" + i
                        + "(\\:(upper|lower|date\\(([ a-zA-Z-/\\\\].+?)\\)))?\\}", 
                        Pattern.CASE_INSENSITIVE);
                // The placeholder pattern for group i needs ':' or '}' right after the number, so
                // {1} never matches inside {10}. Example: regex "(\w+)\.dat", name "abc.dat" and
                // template "<id>{1:upper}</id>" give "<id>ABC</id>", while {0} would give
                // "abc.dat".
                Matcher formatMatcher = format.matcher(xml);
                while (formatMatcher.find()) {
                    if (formatMatcher.groupCount() == 3)
                        xml = xml.replace(formatMatcher.group(0),
                                applyFormat(matchValue, formatMatcher.group(2),
                                        formatMatcher.group(3)));
                }
            }

        }
        return MetadataParserFactory.create(parserType).lookup(xml);
    }

    private String applyFormat(String value, String directive, String args) {
        if (directive != null) {
            if (directive.equalsIgnoreCase("upper")) {
                return value.toUpperCase();
            }
            if (directive.equalsIgnoreCase("lower")) {
                return value.toLowerCase();
            }
            // The text inside date(...) is used as a SimpleDateFormat input pattern, and the
            // output is always dd-MMM-yyyy HH:mm:ss; a bad pattern or an unparseable value leaves
            // the value unchanged.
            if( directive.toLowerCase().startsWith("date(") && args != null )
            {
                try{
                    Date inputDate = new SimpleDateFormat( args).parse( value);
                    return this.outputDateFormat.format( inputDate);
                } catch(Throwable t){
                    return value;
                }
            }
        }
        return value;
    }

    public boolean isWrapped() {
        return wrapAsElement;
    }

}
