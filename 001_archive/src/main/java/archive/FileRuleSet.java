/*
 * Holds a named, ordered list of compile tasks and picks the first enabled one that matches a file
 * source. The two-argument constructor builds a set holding a single consuming accept-all rule, as
 * DEFAULT does. The four-argument constructor copies the given rules and appends a non-consuming
 * directory rule at the end. Through that rule, directories that no earlier rule matches are
 * compiled into rather than consumed.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class FileRuleSet {
    private String name;
    private String description;
    private List sourceRules;
    private List rules;

    public static FileRuleSet DEFAULT = new FileRuleSet("default", "Consumes all files");

    public FileRuleSet(String name, String description)
    {
      this.name = name;
      this.description = description;

      this.rules = new Vector();
      this.sourceRules = null;
      CompileTask acceptAll = new AcceptAllRule(null);
      acceptAll.setConsume(Boolean.valueOf(true));
      this.rules.add(acceptAll);
    }

    public FileRuleSet(String name, String description, List sourceRules, List rules)
    {
        this.name = name;
        this.description = description;
        this.sourceRules = sourceRules;
        // The rules are copied into a new Vector, so later changes to the caller's list do not
        // reach this set; a null list starts it empty.
        this.rules = (rules == null ? new Vector() : new Vector(rules));

        CompileTask dr = new DirectoryRule(null);
        dr.setConsume(Boolean.valueOf(false));
        this.rules.add(dr);
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns an unmodifiable view, or null when no source rules were given.
     */
    public List getSourceRules() {
        return this.sourceRules == null ? null : Collections.unmodifiableList(this.sourceRules);
    }

    public List getRules() {
        return Collections.unmodifiableList(this.rules);
    }

    public FileRuleSet copy() {
        return new FileRuleSet(getName(), getDescription(), getSourceRules(), getRules());
    }

    public CompileTask firstMatch(FileSystemCompiler compiler, FileSource file)
    {
      // Rules are tried in list order and disabled ones are skipped; null is returned when none
      // matches.
      for (int i = 0; i < this.rules.size(); i++) {
        CompileTask pr = (CompileTask)this.rules.get(i);
        if (pr.isEnabled()) {
          if (pr.matches(compiler, file)) {
            return pr;
          }
        }
      }
      return null;
    }
}
