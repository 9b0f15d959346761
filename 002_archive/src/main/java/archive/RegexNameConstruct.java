/*
 * Matches an entry whose whole file name fits a regular expression, ignoring case after
 * setCaseInsensitive(true), and can limit matches to regular files or directories.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexNameConstruct extends FileMatcher {
    private String  regex;
    private int     type;
    private boolean caseInsensitive;



    public RegexNameConstruct(String constructName, int type, String regex) {
        super(constructName);
        this.type = type;
        this.regex = regex;
        this.caseInsensitive = false;
    }


    public void setCaseInsensitive(boolean b) {
        caseInsensitive = b;
    }




    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor         files) {
        File    f    = files.peekAt(0);
        String  name = f.getName();


        Pattern p = null;
        // The pattern is compiled on every call, so a changed case flag takes effect at once, and
        // an invalid expression raises PatternSyntaxException here rather than at construction.
        if (caseInsensitive)
            p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        else
            p = Pattern.compile(regex);

        Matcher m = p.matcher(name);
        // matches() needs the whole name to match: "a.txt" fails against "txt" but passes against
        // ".*\.txt".
        if (!m.matches())
            return false;


        // Type 1 accepts only regular files and type 2 only directories; any other type accepts
        // every name that matched.
        switch (type) {
            case 1: //files only
                if (f.isFile())
                    return true;
                return false;

            case 2: //directories only
                if (f.isDirectory())
                    return true;
                return false;
        }//end switch

        return true;
    }




}//end RegexNameConstruct
