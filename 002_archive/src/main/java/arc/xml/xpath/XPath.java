package arc.xml.xpath;

import archive.AttributeFilter;
import archive.ChildFilter;
import archive.CompositeFilter;
import archive.ElementSelector;
import archive.NamedSelector;
import archive.NodeFilter;
import archive.PathStep;
import archive.TextUtils;
import archive.XmlAttribute;
import archive.XmlElement;
import archive.XmlNode;
import arc.xml.xpath.parser.XPathCompiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
A simple class for querying the XML document using XPath expressions.

The parse() method accepts a String containing an XPath expression.
After that, the client class can use one of several
methods to execute the XPath query and return the results.  Note that only
a portion of the possible XPath grammar is currently implemented in this class.
*/
public class XPath
  {

/**
Creates an XPath without any steps.
*/
  public XPath()
    {
    steps = null;
    }

/**
Creates an XPath from the given list of steps.
*/
  public XPath(List steps)
    {
    this.steps = steps;
    }


/**
Generates an XPath instance used to parse an XPath expression into a
series of name-value pairs.  Parsing should be done once and then
query method calls can be made on the specific XML element to lookup
either a single item or to lookup many items.
*/
  public static XPath parse(String path)
    throws ExSyntaxError, XPath.ExInvalid
    {
    // Normalization returns null for "/", which refers to the document, so no steps are produced.
    path = normalizePath(path);
    if (path == null) return new XPath();
    if (path.indexOf('[') == -1)
      {
      // Shortcut for simple (non-predicate) paths.
      // Optimization: Prescan for number of slashes in path, and
      // use that for list size.
      int count = TextUtils.countChar(path, '/');
      // Slash count is only a capacity hint; "a/b/c" gives 2 separators and 3 steps.
      ArrayList v = new ArrayList(count);
      String s;
      int off = 0, last;
      last = path.indexOf('/', off);
      for (; last != -1; last = path.indexOf('/', off))
        {
        s = path.substring(off, last);
        if (s.startsWith("@"))
          {
          // Add attribute step
          v.add(new ElementSelector(s.substring(1)));
          // If attribute occurs before end of path, it is
          // invalid
          if (v.size() <= count)
            {
            throw new XPath.ExInvalid(s, "trailing separaators after attribute");
            }
          // Stop processing at attribute
          return new XPath(v);
          }
        // Add next element
        v.add(new PathStep(s));
        off = last + 1;
        // Cannot be reached after normalization strips trailing slashes, but it guards a trailing
        // separator.
        if (off >= path.length())
          {
          // Slash was at end of path string
          break;
          }
        }

      // Adds the final segment after the last slash, e.g. "c" in "a/b/c", or the whole path when
      // it has no slash.
      if (off < path.length())
        {
        String tail = path.substring(off);
        if (tail.startsWith("@"))
          {
          s = tail.substring(1);
          v.add(new ElementSelector(s));
          }
        else
          {
          v.add(new PathStep(tail));
          }
        }

      return new XPath(v);
      }
    else
      {
      // Paths with predicates go through the full compiler; the loop above handles only plain
      // names and a final attribute.
      return XPathCompiler.compile(path);
      }
    }

/**
Normalize the path for the search by removing all leading slashes and
removing all final slashes.  Assumes there are no double-slashes
in the path.  If the path is composed of a single '/', then the path
is returned as null since a single '/' refers to the document and not
the document root element.

@param path is the path to be normalized
@return the normalized path
*/
  public static String normalizePath(String path)
    {
    while (path.startsWith("/"))
      {
      // "/" alone stands for the document, not its root element, so no path exists.
      if (path.length() == 1)
        {
        return null;
        }
      else
        {
        path = path.substring(1);
        }
      }
    // An all-slash path returns null above, so this loop never empties a path that still holds a
    // name.
    while (path.endsWith("/"))
      {   
      path = path.substring(0, path.length() - 1);
      }
    return path;
    }


/**
Adds a step to the end of the list of steps.
*/
  public void addStep(NamedSelector path)
    {
    if (steps == null) steps = new ArrayList();
    steps.add(path);
    }

/**
Lookup a single node in the XML dom from the given root element.
*/
  public XmlNode selectNode(XmlElement root)
    {
    if (steps == null) return null;
    else return findNode(root, 0, false, null);
    }

/**
Lookup all nodes in the XML dom that match this xpath expression
from the given root element.

@return the matching nodes, or null if none match
*/
  public List selectNodes(XmlElement root)
    {
    if (steps == null) return null;
    else return findNodes(root, 0, 0);
    }


/**
Lookup a collection of values from the given root element using the
current xpath expression.  For each member of the returned node set, if
its value is non-null, that value will be added to the collection
that is returned.
<p>

If sort is false, values are returned in the order
that their nodes are encountered in the XML document tree, depth
first.  If sort is true, the values are returned sorted.
<p>

If no results are found, null will be returned.

@param root is the root node of the XML document.
@param sort true if the values should be sorted
*/
  public Collection selectValues(XmlElement root, boolean sort)
    {
    if (steps == null) return null;
    List nodes = findNodes(root, 0, 0);
    if (nodes == null) return null;
    final int NUM_NODES = nodes.size();

    Collection items;
    if (sort)
      {
      items = new TreeSet();
      }
    else
      {
      items = new ArrayList(NUM_NODES);
      }
    XmlNode node;
    for (int i = 0; i < NUM_NODES; i++)
      {
      node = (XmlNode) nodes.get(i);
      if (node.getValue() != null)
        {
        items.add(node.getValue());
        }
      }
    return items;
    }


/**
Finds the element or value that is matched by this xpath expression starting at the
path step with idx, for the element passed in.

@param curElement the element to search from
@param stepIdx the current path step being matched
@param autoGenerate true if missing nodes should be generated, else false
@param value is the value to be assigned to the newly generated node if autoGenerate
  is true
@return the element or attribute described by the complete XPath expression, else null
  if no element matches the xpath.
*/
  private XmlNode findNode(XmlElement curElement, int stepIdx, boolean autoGenerate, String value)
    {
    // Reached for an empty step list.
    if (stepIdx == steps.size()) return null;

    NamedSelector pathStep = (NamedSelector) steps.get(stepIdx);

    if (pathStep instanceof PathStep)
      {
      PathStep ps = (PathStep) pathStep;

      if (ps.isParentStep())
        {
        // ".." at the top element fails the whole lookup instead of staying at the same element.
        XmlElement parent = curElement.getParent();
        if (parent == null) return null;
        if (stepIdx == steps.size() - 1) return parent;
        return findNode(parent, stepIdx + 1, autoGenerate, value);
        }
      else
        {
        List children = curElement.getChildren();
        if (children != null)
          {
          final int NUM_CHILDREN = children.size();
          XmlElement child;
          XmlNode result;
          // The position passed counts, from 0, only the children with the step's name.
          PathStep named = new PathStep(ps.getName());
          int position = 0;
          for (int i = 0; i < NUM_CHILDREN; i++)
            {
            child = (XmlElement) children.get(i);
            if (named.matches(child, 0) && ps.matches(child, position++))
              {
              if (stepIdx == steps.size() - 1)
                {
                // Is final path step... returning final element
                return child;
                }
              else
                {
                result = findNode(child, stepIdx + 1, autoGenerate, value);
                // Backtracking: when one matching child's subtree fails, the search goes on with
                // the next sibling.
                if (result != null) return result;
                }
              }
            }
          }
        // If ready to create nodes, then create the current elemnt in the
        // xpath... then create the rest.
        if (autoGenerate)
          {
          XmlElement n = new XmlElement(ps.getName());
          curElement.addChild(n);
          NodeFilter predicate = ps.getPredicate();
          if (predicate != null)
            {
            // Creates the attributes and children that the step's predicate requires, so the new
            // element matches its own step.
            createNodes(n, predicate);
            }
          if (stepIdx == steps.size() - 1)
            {
            n.setValue(value);
            return n;
            }
          else
            {
            return findNode(n, stepIdx + 1, autoGenerate, value);
            }
          }
        // If current element not found, and should not create element,
        // then unable to find an element through specified xpath, so return
        return null;
        }
      }
    else
      {
      // return attribute
      ElementSelector as = (ElementSelector) pathStep;

      XmlNode result = (XmlNode) curElement.getAttribute(as.getName());
      // A missing attribute is created holding the target value; an existing one is returned
      // unchanged.
      if (result == null && autoGenerate)
        {
        result = new XmlAttribute(as.getName(), value);
        curElement.addAttribute((XmlAttribute) result);
        }
      return result;
      }
    }


/*
Used for auto creating paths... only creates path from really simple predicates.

Cases:
1) Composite... And predicates, create for each filter individually...
2) Attribute and constant value...
3) Child element and constant value.
*/
  private void createNodes(XmlElement curElement, NodeFilter filter)
    {
    try
      {
      if (filter instanceof CompositeFilter)
        {
        CompositeFilter c = (CompositeFilter) filter;
        Collection subFilters = c.getFilters();
        Iterator i = subFilters.iterator();
        while (i.hasNext())
          {
          NodeFilter f = (NodeFilter) i.next();
          createNodes(curElement, f);
          }
        }
      else if (filter instanceof AttributeFilter)
        {
        AttributeFilter a = (AttributeFilter) filter;
        String name = a.getName();
        // Only a comparison against a constant value can be generated.
        if (a.getOp() != 1)
          {
          // Checked exceptions raised here are rethrown unchanged by the handler below.
          throw new Exception("Can only create XPath elements with attributes that have constant values.");
          }
        Object value = a.getValue();
        XmlAttribute newAtt = new XmlAttribute(name, value.toString());
        curElement.addAttribute(newAtt);
        }
      else if (filter instanceof ChildFilter)
        {
        ChildFilter c = (ChildFilter) filter;
        String name = c.getName();
        if (c.getOp() != 1)
          {
          throw new Exception("Can only create XPath elements with element that have constant values.");
          }
        Object value = c.getValue();
        // The child is given the filter's constant as its text value.
        XmlElement newChild = new XmlElement(name, value.toString());
        curElement.addChild(newChild);
        }
      else
        {
        throw new Exception("Cannot auto create XPaths with expressions other than 'attr=value' or 'attr1=value and attr2=value'.");
        }
      }
    catch (Throwable ex)
      {
      // Rethrown undeclared.
      throw sneakyThrow(ex);
      }
    }


/**
Returns results from the given xpath expression and current step index on the specified set of elements.

@param curElement the element to search from
@param selectedIndex the index of curElement among its siblings
@param stepIdx the current path step being matched
@return all elements matching the initial xpath expression
*/
  private List findNodes(XmlElement curElement, int selectedIndex, int stepIdx)
    {
    if (stepIdx == steps.size()) return null;

    NamedSelector pathStep = (NamedSelector) steps.get(stepIdx);

    if (pathStep instanceof PathStep)
      {
      PathStep ps = (PathStep) pathStep;
      List result = null;
      List children = curElement.getChildren();
      if (children != null)
        {
        List cur;
        XmlElement child;
        final int NUM_CHILDREN = children.size();
        PathStep named = new PathStep(ps.getName());
        int position = 0;
        for (int i = 0; i < NUM_CHILDREN; i++)
          {
          child = (XmlElement) children.get(i);
          if (named.matches(child, 0) && ps.matches(child, position++))
            {
            // Matches at the last step are collected; deeper matches are merged, keeping document
            // order.
            if (stepIdx == steps.size() - 1)
              {
              // Is final path step... returning final element
              if (result == null)
                {
                result = new ArrayList();
                }
              result.add(child);
              }
            else
              {
              cur = findNodes(child, i, stepIdx + 1);
              if (cur != null)
                {
                if (result == null)
                  {
                  // The child's list is reused as the result and later results are appended into
                  // it.
                  result = cur;
                  }
                else
                  {
                  result.addAll(cur);
                  }
                }
              }
            }
          }
        }

      return result;
      }
    else
      {
      // return attribute
      ElementSelector as = (ElementSelector) pathStep;
      XmlNode result = (XmlNode)
        curElement.getAttribute(as.getName());

      // Returns null instead of an empty list, matching the null-for-none rule of selectNodes.
      if (result == null)
        {
        return null;
        }
      else
        {
        List single = new ArrayList(1);
        single.add(result);
        return single;
        }
      }
    }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
    {
    throw (T) thrown;
    }

  /**
   * Null until a step is added; every select method returns null while it is null.
   */
  private List steps;


/**
An XPath that parses but cannot be used, such as one with steps after an
attribute.
*/
  public static class ExInvalid extends Exception
    {
    public ExInvalid(String path, String reason)
      {
      super("Invalid XPath '" + path + "': " + reason);
      }
    }
  }
