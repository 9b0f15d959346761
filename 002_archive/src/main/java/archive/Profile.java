/*
 * Named, ordered set of matching rules, with optional child profiles, that routes a file cursor to
 * the first flagged rule that accepts it. The name-and-description constructor installs a flagged
 * always-true rule. The four-argument constructor appends an always-false rule with its flag set
 * false, and the single-construct constructor adds none. load parses a profile file through
 * ProfileCompiler, then validate rejects repeated construct or sub-profile names at each level.
 * Checked exceptions from validation and firstMatch are rethrown without being declared, through
 * sneakyThrow.
 */
package archive;

import arc.file.matching.FileSystemCompiler;
import arc.file.matching.parser.ExSyntaxError;
import arc.file.matching.parser.ProfileCompiler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Profile {
    public static Profile DEFAULT = new Profile("default", "Consumes all files");

    private String  name;
    private String  description;
    private List    constructs;
    private List    subProfiles;

    /**
     * Main constructor.
     *
     * @param name Used for case sensitive identification.
     * @param description A description of the Profile properties
     *        and behavior.
     */
    public Profile(String name, String description) {
        this.name        = name;
        this.description = description;
        constructs       = new Vector();
        subProfiles      = null;

        //default action when no other match.
        FileMatcher c = new AlwaysTrueConstruct(null);
        // In this constructor the always-true rule, flagged true, is the only construct.
        c.setFlag(Boolean.valueOf(true));
        constructs.add(c);
    }

    public Profile(String name, String description, FileMatcher construct) {
        this.name = name;
        this.description = description;
        constructs = new Vector();
        constructs.add(construct);
        subProfiles = null;
    }


    public Profile(String    name,
                   String    description,
                   List      subProfiles,
                   List      constructs) {
        this.name        = name;
        this.description = description;
        this.subProfiles = subProfiles;
        // The given list is copied into a new Vector before the fallback is appended, so the
        // caller's list is left unchanged and the fallback ends up last.
        this.constructs  = constructs == null ? new Vector() : new Vector(constructs);

        //default action when no other match.
        FileMatcher c = new AlwaysFalseConstruct(null);
        c.setFlag(Boolean.valueOf(false));
        this.constructs.add(c);
    }



    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }

    /**
     * Returns null when there are no sub-profiles; otherwise returns a read-only view over the
     * live list, not a copy.
     */
    public List getSubProfiles() {
        if (subProfiles == null)
            return null;
        return Collections.unmodifiableList(subProfiles);
    }

    public List getConstructs() {
        return Collections.unmodifiableList(constructs);
    }



    /**
     * Ensures that two of the same construct names
     * or two of the same profile names are not used
     * in the profile and any of its sub-profiles.
     */
    private void validate() {
        // Any exception raised here, including the duplicate-name ones, leaves as the same object
        // through sneakyThrow, even though validate declares none.
        try {
            //Check our constructs
            for (int a=0; a < constructs.size(); ++a) {
                String name = ((FileMatcher) constructs.get(a)).getName2();
                // Each name is compared only with later entries, starting at a + 1, so each pair
                // is checked once; constructs without a name are skipped.
                if (name != null && isDuplicateConstruct(name, a + 1))
                    throw new Exception(
                        "The construct \"" + name + "\" has been declared more than once in profile: " + getName()
                    );
            }//end for

            //check the sub-profiles
            if (subProfiles == null)
                return;

            for (int a=0; a < subProfiles.size(); ++a) {
                Profile child = (Profile) subProfiles.get(a);
                String name = child.getName();

                if (isDuplicateProfile(name, a + 1))
                    throw new Exception(
                        "The profile \"" + name + "\" has been declared more than once in profile: " + getName()
                    );

                // Each child is checked only against its later siblings, then validated on its own
                // against its own constructs and children.
                child.validate();
            }//end for
        }catch(Throwable t) {
            //rethrown unwrapped
            throw sneakyThrow(t);
        }
    }//end validate

    private boolean isDuplicateConstruct(String name, int index) {
        for (int a=index; a < constructs.size(); ++a) {
            String otherName = ((FileMatcher) constructs.get(a)).getName2();
            if (otherName != null && otherName.equals(name))
                return true;
        }//end for

        return false;
    }

    private boolean isDuplicateProfile(String name, int index) {
        if (subProfiles == null)
            return false;

        for (int a=index; a < subProfiles.size(); ++a) {
            Profile otherProfile = (Profile) subProfiles.get(a);
            if (otherProfile.getName().equals(name))
                return true;
        }//end for

        return false;
    }

    /**
     * The four-argument constructor appends another always-false fallback, so each copy holds one
     * more construct than its source and shares the same sub-profile objects.
     */
    public Profile copy() {
        return new Profile(getName(),
                           getDescription(),
                           getSubProfiles(),
                           getConstructs());
    }



    /**
     * Takes an entry and route it through the rules defined
     * by this profile.
     *
     * @return The high level construct which made a positive
     *         match; otherwise null.
     */
    public FileMatcher match(FileSystemCompiler parser, FileCursor files)
                  throws IOException {
        // Rules are tried in list order, and the first one with hasFlag true that also accepts the
        // cursor wins. Earlier rules therefore take priority over a fallback appended at the end.
        for (int a=0; a < constructs.size(); ++a) {
            FileMatcher c = (FileMatcher) constructs.get(a);
            if (c.hasFlag() && c.matchesEntry(parser, files))
                return c;
        }

        return null;
    }

    /**
     * Same as match, under the name the compiler uses; an IOException passes through undeclared.
     */
    public FileMatcher firstMatch(FileSystemCompiler parser, FileCursor files) {
        try {
            return match(parser, files);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Searches only this profile and its direct sub-profiles, not deeper ones; a null name throws
     * NullPointerException at the first equals.
     */
    public Profile findProfile(String name) {
        if (name.equals(this.name))
            return this;

        if (subProfiles == null)
            return null;

        for (int a=0; a < subProfiles.size(); ++a) {
            Profile p = (Profile) subProfiles.get(a);
            if (p.getName().equals(name))
                return p;
        }//end for

        return null;
    }

    public FileMatcher findConstruct(String name) {
        if (constructs == null)
            return null;

        for (int a=0; a < constructs.size(); ++a) {
            FileMatcher construct = (FileMatcher) constructs.get(a);
            if (construct.getName2() != null && construct.getName2().equals(name))
                return construct;
        }//end for

        return null;
    }

    public static Profile load(File f) throws ExSyntaxError, IOException {
        FileReader in = new FileReader(f);
        try {
            Profile p = ProfileCompiler.compileProfile(in);
            // validate runs after parsing and before the profile is returned, so a profile with
            // repeated names is never handed out; the reader is closed either way.
            p.validate();
            return p;
        }finally {
            in.close();
        }
    }

    /**
     * The cast to the type parameter lets any Throwable be rethrown without being declared, and
     * erasure leaves the original exception unchanged. The RuntimeException return type allows
     * callers to write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }


}//end Profile
