package archive;

import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a run of consecutive files that share a group name, where every enabled construct
 * matched at least one file.
 */
public class GroupConstruct extends FileMatcher {
    private List        constructs; //Vector<FileMatcher>
    private int         minMatches;                      //how many significant constructs need a match

    private boolean     groupByName      = true;
    private boolean     caseSensitive       = true;
    private Pattern     pattern;
    private String      groupName;


    public GroupConstruct(String   name,
                          List     constructs, /* FileMatchers */
                          boolean  groupByName,
                          boolean  caseSensitive,
                          String   pattern,
                          String   groupName) {
        super(name);
        this.constructs  = constructs;
        // Counted once at construction, so constructs enabled later do not change the required
        // count.
        this.minMatches  = countSignificant(constructs);
        this.groupByName = groupByName;
        this.caseSensitive  = caseSensitive;

        if (pattern != null) {
            if (caseSensitive)
                this.pattern = Pattern.compile(pattern);
            else
                this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        }

        this.groupName   = groupName;
    }



    public boolean hasLimit() {
        return true;
    }

    private static int countSignificant(List l) {
        int counter = 0;
        for (int a=0; a < l.size(); ++a) {
            FileMatcher c = (FileMatcher) l.get(a);
            if (c.isEnabled())
                counter++;
        }//end for

        return counter;
    }

    /**
     * Returns the part of the file's name before the first '.'.
     *
     * @param file With or without absolute path.
     */
    private String baseName(File file) {
        String name = file.getName();
        int    i    = name.indexOf('.');

        if (i == -1)
            return name;
        else
            return name.substring(0, i);
    }


    /**
     * Returns true if the files ahead of the cursor form a group
     * in which every significant construct matched a file.
     */
    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor         files)
                                throws IOException {
        int                 curIndex  = 0; //offset relative to forward traversal position
        File                entry   = null;
        String              groupBy = null;
        boolean             gTest   = true;
        BitSet              found   = null;
        int                 significantFound = 0;

        while (gTest) {
            //get the next file; null if no more
            entry = files.peekAt(curIndex);
            if (entry == null)
                break;

            //files which have been visited already are skipped
            if (!files.isVisited(entry)) {
                boolean nameMatch = false;

                if (groupByName) {
                    String name = null;

                    if (pattern != null) { //check the name against pattern
                        Matcher m = pattern.matcher(entry.getName());
                        if (m.matches()) {
                            // Capture group 1 is the group key when present, otherwise the whole
                            // name.
                            if (m.groupCount() >= 1) {
                                name = m.group(1);
                            }
                            else {
                                name = m.group(0);
                            }
                        }
                        else {
                            // Despite its name, this flags a name that does not fit the pattern;
                            // such a file keeps the group going but is not tested against
                            // constructs.
                            nameMatch = true;
                        }
                    }
                    else {//name must be equal
                        name = baseName(entry);
                    }

                    //match
                    if (groupBy != null) {
                        if (caseSensitive) {
                            // The first file with another group name ends the scan.
                            if (!groupBy.equals(name))
                                break;
                        }
                        else {
                            if (!groupBy.equalsIgnoreCase(name))
                                break;
                        }
                    }
                    else {
                        groupBy = name;
                    }
                }//end if


                if (!nameMatch) {
                    boolean fileMatchesAnyConstruct = false;

                    //check against all the constructs early on
                    for (int a=0; a < constructs.size(); ++a) {
                        FileMatcher c = (FileMatcher) constructs.get(a);
                        // Each file is tested in isolation and credited only to the first
                        // construct it matches.
                        if (c.matchesEntry(parser, new SingleFileSource(entry))) {
                            fileMatchesAnyConstruct = true;

                            if (found == null)
                                found = new BitSet(constructs.size());

                            if (!found.get(a)) {
                                found.set(a);
                                if (c.isEnabled())
                                    ++significantFound;
                            }

                            break;
                        }
                    }//end for


                    // Under a pattern, if the first file matches no construct the group is
                    // abandoned at once.
                    if (groupByName && pattern != null && !fileMatchesAnyConstruct && curIndex == 0) {
                        //The first file matched the pattern
                        //but none of the constructs.
                        break;
                    }
                }//end if

                //done if all files matched significant constructs
                if (significantFound == minMatches)
                    break;
            }

            curIndex++;
        }//end while


        //return true only if it looks like the entire group has matches
        if (found == null)
            return false;
        if (significantFound < minMatches)
            return false;

        return true;
    }//end matchesEntry


    /**
     * Collects the files of the group which match one of the
     * contained constructs and marks them visited. If flagged,
     * the collected files are handed to the compiler as one group.
     */
    public boolean process(FileSystemCompiler   parser,
                           FileCursor           files,
                           MatchResolver        resolver,
                           boolean              debug,
                           boolean              stopOnError)
                           throws ConstructMetadataException, ExTerminated, IOException {
        Vector  matches   = new Vector(constructs.size());  //files which matched constructs
        File    entry   = null;
        String  groupBy = null;
        int     index       = 0;        //offset relative to forward-traversal position

        // The first file is consumed from the cursor while the rest are only peeked, so peekAt(0)
        // now refers to the second file.
        for (entry = files.next(); entry != null; entry = files.peekAt(index++)) {
            boolean nameMatch = false;

            if (groupByName) {
                String name = null;

                if (pattern != null) { //check the name against pattern
                    Matcher m = pattern.matcher(entry.getName());
                    if (m.matches()) {
                        if (m.groupCount() >= 1) {
                            name = m.group(1);
                        }
                        else {
                            name = m.group(0);
                        }
                    }
                    else {
                        nameMatch = true;
                    }
                }
                else {//name must be equal
                    name = baseName(entry);

                }

                //match
                if (groupBy != null) {
                    if (caseSensitive) {
                        if (!groupBy.equals(name))
                            break;
                    }
                    else {
                        if (!groupBy.equalsIgnoreCase(name))
                            break;
                    }
                }
                else {
                    groupBy = name;
                }
            }


            if (!nameMatch) {
                boolean fileMatchesAnyConstruct = false;

                //check against all the constructs
                for (int a=0; a < constructs.size(); ++a) {
                    FileMatcher c = (FileMatcher) constructs.get(a);
                    if (c.matchesEntry(parser, new SingleFileSource(entry))) {
                        fileMatchesAnyConstruct = true;
                        break;
                    }
                }//end for

                if (fileMatchesAnyConstruct) {
                    // Marked so matchesEntry skips this file later, for cursors that track visits.
                    files.markVisited(entry); //eliminate unnecessary matching later
                    matches.add(entry);
                }
            }

        }//end for


        //Hand the collected files to the compiler as one group,
        //-or-
        //continue to the next construct.
        String path = null;
        if (getFlag()) {
            if (groupName != null) {
                // An empty matches list throws IndexOutOfBoundsException here.
                path = ((File) matches.get(0)).getParent() + FileSystemCompiler.SEPARATOR + groupName;
            }
            else if (groupByName) {
                path = ((File) matches.get(0)).getParent() + FileSystemCompiler.SEPARATOR + groupBy;
            }
            else {
                path = ((File) matches.get(0)).getParent();
            }


            if (getMetadata() != null) {
                try {
                    getMetadata().apply(matches);
                }catch(Throwable t) {
                    // Any failure while applying metadata is reported with the collected files.
                    throw new ConstructMetadataException(matches, t);
                }
            }


            // The result of compiling the group becomes the result of process.
            return parser.compileFileList(this, path, matches, resolver, debug, stopOnError);
        }

        // When unflagged the collected files are not compiled but stay marked visited.
        return true; //continue the construct sequence on the entry
    }//end process


}//end GroupConstruct
