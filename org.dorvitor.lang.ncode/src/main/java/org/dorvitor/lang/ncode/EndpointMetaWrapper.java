/*
 * Builds the editing view of one endpoint's inputs from its identifier grammar. The constructor
 * converts the grammar to a DOM, decides between the "active" interleave layout and the regular
 * named-element layout, and collects ArgDefs for that layout. getArguments then produces an
 * input__A list of input nodes. In the active layout it walks the ArgDefs directly; in the regular
 * layout it recurses through the grammar tree. Either way it drops hard-wired arguments and
 * attaches each input's original position. validateInputs runs the grammar against the connected
 * inputs and returns a valid flag together with the same input list.
 */
package org.dorvitor.lang.ncode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.MultiMap;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAReadOnlyIterator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps an endpoint and its parsed grammar
 */
public class EndpointMetaWrapper
  {
  /**
   * Endpoint metadata whose identifier grammar and argument metadata drive every lookup.
   */
  private final IEndpointMeta mMeta;
  /**
   * Argument definitions for the chosen layout; getArgDefFor returns the first one whose name
   * matches.
   */
  private final List<ArgDef> mArgDefs;
  /**
   * Inputs computed from sNoArgs, so nothing is connected and only placeholders appear.
   */
  private final IHDSNode mInitialArgs;
  /**
   * Arguments fixed by the caller: they seed the grammar's parts in validateInputs and are removed
   * from every generated input list.
   */
  private final OrderedCheapMultiStringMap mHardArgs;
  /**
   * The grammar as an XPath-queryable DOM, shared by the arg-def scans and the recursive regular
   * walk.
   */
  private final DOMXDA mGrammarXDA;
  /**
   * Picks which layout is used both for building ArgDefs and for producing the input list.
   */
  private final boolean mIsActive;

  /**
   * Empty HDS root standing for "no existing inputs"; it has no "i" children.
   */
  public static final IHDSNode sNoArgs;
  public static final OrderedCheapMultiStringMap sNoHardArgs;

  static
    {
    HDSBuilder b = new HDSBuilder();
    sNoArgs = b.getRoot();
    sNoHardArgs = new OrderedCheapMultiStringMap(0);
    }

  public EndpointMetaWrapper(IEndpointMeta aMeta, OrderedCheapMultiStringMap aHardwiredArgs, INKFRequestContext aContext) throws Exception
    {
    mHardArgs = aHardwiredArgs != null ? aHardwiredArgs : sNoHardArgs;
    mMeta = aMeta;
    IIdentifierGrammar grammar = mMeta.getIdentifierGrammar();
    Document d = aContext.transrept(grammar.toXMLString(), Document.class);
    mGrammarXDA = new DOMXDA(d, false);
    // Active when the root group's first child group is named scheme and its second child is named
    // activeType.
    mIsActive = mGrammarXDA.isTrue("/group[group[1]/@name='scheme' and *[2]/@name='activeType']");
    if (mIsActive)
      {
      mArgDefs = getActiveArgDefs();
      }
    else
      {
      mArgDefs = getRegularArgDefs();
      }
    // Must run after mArgDefs and mIsActive are set, because getArguments reads both.
    mInitialArgs = getArguments(sNoArgs);
    }

  /**
   * Turns every named group, optional, interleave or choice anywhere in the grammar into an
   * ArgDef. Min and max are left at 0 here because the regular walk computes multiplicity from the
   * tree itself.
   */
  private List<ArgDef> getRegularArgDefs() throws Exception
    {
    List<ArgDef> argDefs = new ArrayList();

    // We're looking for any 'group', 'optional', 'interleave' or 'choice' element which has a 'name' attribute.
    // This is the old-style grammar where individual elements indicate parameters.
    IXDAReadOnlyIterator i = mGrammarXDA.readOnlyIterator("//*[@name and (name()='group' or name()='optional' or name()='interleave' or name()='choice')]");
    while (i.hasNext())
      {
      i.next();
      String argName = i.getText("@name", false);
      IEndpointArgumentMeta argMeta = getArgumentMeta(argName);
      ArgDef def = new ArgDef(argName, null, 0, 0, false, argName, argMeta);
      argDefs.add(def);
      }

    return argDefs;
    }


  /**
   * Turns each group directly inside the top-level interleave into an ArgDef, taking its name from
   * its inner group. It then adds a renamable vararg definition when the last group has exactly
   * two child groups.
   */
  private List<ArgDef> getActiveArgDefs() throws Exception
    {
    List<ArgDef> argDefs = new ArrayList();

    // Each group inside the interleave is an argument, except a trailing varargs group.
    IXDAReadOnlyIterator i = mGrammarXDA.readOnlyIterator("/group/interleave/group[not(last() and count(group)=2)]");
    while (i.hasNext())
      {
      i.next();
      String name = i.getText("group/@name", true);

      int min;
      try
        {
        String minString = i.getText("@min", true);
        min = Integer.parseInt(minString);
        }
      catch (Exception e)
        {
        // A missing or non-numeric min is treated as 1, making the argument mandatory.
        min = 1;
        }

      int max;
      try
        {
        String maxString = i.getText("@max", true);
        // "*" maps to Integer.MAX_VALUE, meaning unbounded; as with min, any failure falls back to
        // 1.
        max = maxString.equals("*") ? Integer.MAX_VALUE : Integer.parseInt(maxString);
        }
      catch (Exception e)
        {
        max = 1;
        }


      IEndpointArgumentMeta argMeta = getArgumentMeta(name);
      ArgDef def = new ArgDef(name, null, min, max, false, name, argMeta);
      argDefs.add(def);
      }

    // varargs
    boolean hasVarargs = mGrammarXDA.isTrue("/group/interleave/group[last() and count(group)=2]");
    if (hasVarargs)
      {
      IEndpointArgumentMeta argMeta = getArgumentMeta("varargs");
      String desc = null;
      String name = null;
      if (argMeta != null)
        {
        desc = argMeta.getDescription();
        // The varargs metadata's default value becomes the placeholder name shown for new varargs
        // inputs, not a value.
        name = argMeta.getDefaultValue();
        }
      if (desc == null)
        {
        desc = "additional arbitrary argument";
        }
      if (name == null)
        {
        name = "vararg";
        }

      // Null metadata is passed, so this definition's type is always REPRESENTATION with the "no
      // argument metadata defined" text.
      ArgDef def = new ArgDef("vararg", desc, 0, Integer.MAX_VALUE, true, name, null);
      argDefs.add(def);
      }


    return argDefs;
    }

  public IEndpointMeta getMeta()
    {
    return mMeta;
    }

  public IHDSNode getInitialArgs()
    {
    return mInitialArgs;
    }

  public OrderedCheapMultiStringMap getHardWiredArgs()
    {
    return mHardArgs;
    }

  /**
   * Builds name-to-value parts for every connected input, on top of the hard-wired arguments, and
   * lets the grammar construct an identifier. Any exception from construct leaves valid false. The
   * result has a "valid" node followed by the children of getArguments for the same inputs.
   */
  public IHDSNode validateInputs(IHDSNode aInputs, IMessages aMessages)
    {
    IHDSNodeList inputs = aInputs.getNodes("i");
    IIdentifierGrammar grammar = mMeta.getIdentifierGrammar();
    OrderedCheapMultiStringMap parts = new OrderedCheapMultiStringMap(inputs.size());
    for (int i = 0; i < mHardArgs.size(); i++)
      {
      parts.put(mHardArgs.getKey(i), mHardArgs.getValue(i));
      }
    boolean valid = false;
    try
      {
      for (IHDSNode input : inputs)
        {
        if ((Boolean) input.getFirstValue("c"))
          {
          String name = (String) input.getFirstValue("n");
          String proto = (String) input.getFirstValue("p");

          ArgDef def = getArgDefFor(proto);
          // Renamable inputs are passed through the fixed keys argName and argValue instead of
          // their own name.
          if (def.mRenamable)
            {
            // If the arg isn't in the grammar, but is renamable, we use the special 'argName' and 'argValue'
            parts.put("argName", name);
            parts.put("argValue", "arg:" + name);
            }
          else
            {
            // The value is the name prefixed with "arg:", so for an input named x the parts
            // contain x -> "arg:x".
            parts.put(name, "arg:" + name);
            }
          }
        }
      grammar.construct(parts, aMessages);
      valid = true;
      }
    catch (Exception e)
      {
      // nowt to do - grammar wasn't satisfied
      }

    HDSBuilder b = new HDSBuilder();
    b.addNode("valid", valid);
    IHDSNode args = getArguments(aInputs);
    b.importChildren(args);

    return b.getRoot();
    }


  /////////////////////////////////////////////////////////////////////

  private IHDSNode getArguments(IHDSNode aExistingArgs)
    {
    HDSBuilder b = new HDSBuilder();
    if (mIsActive)
      {
      getArgumentsActive(b, aExistingArgs);
      }
    else
      {
      getArgumentsRegular(b, aExistingArgs);
      }

    //Remove "hardcoded" args
    //--------------------------------------------
    if (mHardArgs.size() > 0)
      {
      Set<String> hardArgNames = new HashSet<>();
      for (int i = 0; i < mHardArgs.size(); i++)
        {
        hardArgNames.add(mHardArgs.getKey(i));
        }
      // Hard-wired inputs are matched by prototype name p, so every generated input of that
      // prototype is deleted.
      for (IHDSNode inputNode : b.getRoot().getNodes("/input__A/input"))
        {
        String inputName = (String) inputNode.getFirstValue("p");
        if (hardArgNames.contains(inputName))
          {
          b.setCursor(inputNode);
          b.deleteNode();
          }
        }
      }

    //Fill in original index values
    //-------------------------------------------
    IHDSNodeList inputsIn = aExistingArgs.getNodes("i");
    Set<Integer> usedInputs = new HashSet<>();
    // Collects indices already written for connected inputs, so the next pass cannot assign the
    // same existing input twice.
    for (IHDSNode inputNode : b.getRoot().getNodes("/input__A/input"))
      {
      Integer io = (Integer) inputNode.getFirstValue("i");
      if (io != null)
        {
        usedInputs.add(io);
        }
      }

    // Inputs without an index get the first unused existing input with the same prototype. For
    // example, if existing inputs are [0: p=x connected, 1: p=y unconnected], the x node already
    // has i=0 and the y node receives i=1.
    for (IHDSNode inputNode : b.getRoot().getNodes("/input__A/input"))
      {
      if (inputNode.getFirstValue("i") == null)
        {
        String p = (String) inputNode.getFirstValue("p");
        int i = 0;
        for (IHDSNode inputIn : inputsIn)
          {
          String pIn = (String) inputIn.getFirstValue("p");
          // i counts every existing input, connected or not, matching the positions stored in
          // ExistingArg.
          Integer io = i;
          if (pIn.equals(p) && !usedInputs.contains(io))
            {
            usedInputs.add(io);
            b.setCursor(inputNode);
            b.addNode("i", io);
            break;
            }
          i++;
          }
        }
      }

    return b.getRoot();
    }

  /**
   * Indexes connected existing inputs by prototype, keeping their positions among all inputs. It
   * then walks the grammar from its document element with fresh counts.
   */
  private void getArgumentsRegular(HDSBuilder b, IHDSNode aExistingArgs)
    {
    // First, read through the original inputs
    // and make a map of prototype names to the connected inputs
    MultiMap connected = new MultiMap(8, 4);
    IHDSNodeList inputs = aExistingArgs.getNodes("i");
    int i = 0;
    for (IHDSNode input : inputs)
      {
      String proto = (String) input.getFirstValue("p");
      String name = (String) input.getFirstValue("n");
      if ((Boolean) input.getFirstValue("c"))
        {
        connected.put(proto, new ExistingArg(name, i));
        }
      i++;
      }

    // start writing
    b.pushNode("input__A");
    Element root = mGrammarXDA.getDocument().getDocumentElement();
    CountMap counts = new CountMap();
    recurseArgumentsRegular(root, b, connected, counts, false, false);
    }


  /**
   * Fills in diamond holes.
   * Writes nodes into builder, returns non-zero if the node has started
   */
  private int recurseArgumentsRegular(Element aGroupElement, HDSBuilder aBuilder, MultiMap aConnected, CountMap aCounts, boolean aForceAppear, boolean aForceMandatory)
    {
    int result = 0;
    String name = aGroupElement.getAttribute("name");
    // Under forced mandatory only the element's own min counts; otherwise the min is multiplied
    // through all ancestors.
    int min = aForceMandatory ? getMin(aGroupElement) : recurseGetMin(aGroupElement, null, aConnected);
    int max = recurseGetMax(aGroupElement, null, aConnected);
    if (min == 0)
      {
      aForceMandatory = false;
      }
    if (name.length() > 0)
      {
      int argIndex = aCounts.get(name);
      List<ExistingArg> existingArgs = aConnected.get(name);
      // Allows one spare slot beyond the connected inputs, capped by max. With 2 connected and max
      // 3, required is 3; with max 2, it is 2.
      int required = Math.min(existingArgs.size() + 1, max);
      if (argIndex < required || aForceAppear)
        {
        ArgDef def = getArgDefFor(name);
        boolean optional = argIndex >= min && (!aForceMandatory);
        if (argIndex < existingArgs.size())
          {
          ExistingArg existing = existingArgs.get(argIndex);
          if (aBuilder != null)
            {
            writeInput(aBuilder, existing.mName, optional, existing.mOriginalIndex, def);
            }
          result = 2;
          }
        else
          {
          if (aBuilder != null)
            {
            writeInput(aBuilder, name, optional, -1, def);
            }
          result = 1;
          }
        // The count is per name, so the next visit of the same name picks the next existing input
        // or a further placeholder.
        aCounts.increment(name);
        }
      }
    else
      {
      String elementName = XMLUtils.pleaseDOMGiveMeTheNameOf(aGroupElement);

      if (elementName.equals("choice"))
        {
        // Once any branch holds a connected input, only that branch is walked; otherwise every
        // branch is offered and the best result is kept.
        Element choice = getChosenChoice(aGroupElement, aConnected);
        int r = 0;
        if (choice != null)
          {
          // We have chosen one
          r = recurseArgumentsRegular(choice, aBuilder, aConnected, aCounts, false, false);
          }
        else
          {
          // We haven't chosen any yet
          // Just get the results from doing them all once
          for (Element e = XMLUtils.getFirstChildElement(aGroupElement); e != null; e = XMLUtils.getNextSiblingElement(e))
            {
            int r2 = recurseArgumentsRegular(e, aBuilder, aConnected, aCounts, false, false);
            if (r2 > r)
              {
              r = r2;
              }
            }
          }
        result = r;
        }
      else if (!elementName.equals("regex"))
        {
        // It doesn't have a name, so let's check the things inside it.
        // We check whether any similar objects could be holes,
        // and if there happen to be any, then we return the largest one

        // regex elements are skipped.

        CountMap dryRunCounts = new CountMap(aCounts);
        List<Integer> runResults = new ArrayList<>();
        int r;
        do
          {
          r = 0;
          for (Element e = XMLUtils.getFirstChildElement(aGroupElement); e != null; e = XMLUtils.getNextSiblingElement(e))
            {
            String childName = XMLUtils.pleaseDOMGiveMeTheNameOf(aGroupElement);
            if (!childName.equals("regex"))
              {
              int r2 = recurseArgumentsRegular(e, null, aConnected, dryRunCounts, false, false);
              if (r2 > r)
                {
                r = r2;
                }
              }
            }
          runResults.add(r);
          if (r > result)
            {
            result = r;
            }
          }
        while (r > 0);

        for (int i = 0; i < runResults.size(); i++)
          {
          int rr = runResults.get(i);
          if (rr > 0)
            {
            for (Element e = XMLUtils.getFirstChildElement(aGroupElement); e != null; e = XMLUtils.getNextSiblingElement(e))
              {
              String childName = XMLUtils.pleaseDOMGiveMeTheNameOf(aGroupElement);
              if (!childName.equals("regex"))
                {
                boolean forceMandatory = rr > 1;
                recurseArgumentsRegular(e, aBuilder, aConnected, aCounts, true, forceMandatory);
                }
              }
            }
          }
        }
      }

    return result;
    }

  /**
   * Correct min taking upwards XML parents into account
   */
  private int recurseGetMin(Element aGroupElement, Element aChild, MultiMap aConnected)
    {
    int min;

    String minString = aGroupElement.getAttribute("min");
    if (minString.length() > 0)
      {
      min = Integer.parseInt(minString);
      }
    else
      {
      String elementName = XMLUtils.pleaseDOMGiveMeTheNameOf(aGroupElement);
      if (elementName.equals("optional"))
        {
        min = 0;
        }
      else if (elementName.equals("choice"))
        {
        Element choice = getChosenChoice(aGroupElement, aConnected);
        min = choice != null && choice != aChild ? 0 : 1;
        }
      else
        {
        min = 1;
        }
      }

    // check the parent
    Node parent = aGroupElement.getParentNode();
    if (parent instanceof Element)
      {
      int parentMin = recurseGetMin((Element) parent, aGroupElement, aConnected);
      min *= parentMin;
      }

    return min;
    }

  /**
   * Uses only the element's own min attribute or the optional rule, ignoring choices and
   * ancestors.
   */
  private int getMin(Element aGroupElement)
    {
    int min;

    String minString = aGroupElement.getAttribute("min");
    if (minString.length() > 0)
      {
      min = Integer.parseInt(minString);
      }
    else
      {
      String elementName = XMLUtils.pleaseDOMGiveMeTheNameOf(aGroupElement);
      if (elementName.equals("optional"))
        {
        min = 0;
        }
      else
        {
        min = 1;
        }
      }

    return min;
    }

  /**
   * Correct max taking upwards XML parents into account
   */
  private int recurseGetMax(Element aGroupElement, Element aChild, MultiMap aConnected)
    {
    int max;

    String maxString = aGroupElement.getAttribute("max");
    if (maxString.length() > 0)
      {
      max = maxString.equals("*") ? Integer.MAX_VALUE : Integer.parseInt(maxString);
      }
    else
      {
      String elementName = XMLUtils.pleaseDOMGiveMeTheNameOf(aGroupElement);
      if (elementName.equals("optional"))
        {
        max = 1;
        }
      else if (elementName.equals("choice"))
        {
        Element choice = getChosenChoice(aGroupElement, aConnected);
        max = choice != null && choice != aChild ? 0 : 1;
        }
      else
        {
        max = 1;
        }
      }

    // check the parent
    Node parent = aGroupElement.getParentNode();
    if (parent instanceof Element)
      {
      int parentMax = recurseGetMax((Element) parent, aGroupElement, aConnected);
      // Unbounded stays unbounded rather than overflowing.
      max = (int) Math.min((long) max * parentMax, Integer.MAX_VALUE);
      }

    return max;
    }


  /**
   * Returns the element inside the given choice which is being used
   */
  private Element getChosenChoice(Element aChoiceElement, MultiMap aConnected)
    {
    Element result = null;

    for (Element e = XMLUtils.getFirstChildElement(aChoiceElement); e != null; e = XMLUtils.getNextSiblingElement(e))
      {
      for (Element e2 = e; e2 != null; e2 = XMLUtils.inOrderTraversalNext(e2, e))
        {
        String name = e2.getAttribute("name");
        if (name.length() > 0 && aConnected.get(name).size() > 0)
          {
          result = e;
          break;
          }
        }
      if (result != null)
        {
        return result;
        }
      }

    return result;
    }


  /**
   * The args from the interleave
   */
  private void getArgumentsActive(HDSBuilder b, IHDSNode aExistingArgs)
    {
    // First, read through the original inputs
    // and make a map of prototype names to the connected inputs
    MultiMap connected = new MultiMap(8, 4);
    IHDSNodeList inputs = aExistingArgs.getNodes("i");
    int i = 0;
    for (IHDSNode input : inputs)
      {
      String proto = (String) input.getFirstValue("p");
      String name = (String) input.getFirstValue("n");
      if ((Boolean) input.getFirstValue("c"))
        {
        connected.put(proto, new ExistingArg(name, i));
        }
      i++;
      }

    // start writing - there is no recursion
    b.pushNode("input__A");
    for (ArgDef argDef : mArgDefs)
      {
      String name = argDef.mInitialName;
      List existing = connected.get(argDef.mName);
      // write every existing one, then one more empty input
      // unless the maximum has already been reached;
      // inputs below 'min' are not optional
      int c = 0;
      for (Object e : existing)
        {
        ExistingArg existingArg = (ExistingArg) e;
        String named = existingArg.mName;
        boolean optional = c >= argDef.mMin;
        writeInput(b, named, optional, existingArg.mOriginalIndex, argDef);
        c++;
        }
      int required = Math.min(c + 1, argDef.mMax);
      for (; c < required; c++)
        {
        boolean optional = c >= argDef.mMin;
        // Placeholders use mInitialName, which for varargs may come from the metadata default
        // value.
        writeInput(b, name, optional, -1, argDef);
        }
      }
    }


  /**
   * Writes one input node: p prototype, n display name, d description, t type, s type text, r
   * renamable, o optional. The i index is written only for a non-negative original index.
   */
  private static void writeInput(HDSBuilder b, String aName, boolean aOptional, int aOriginalIndex, ArgDef aArgDef)
    {
    b.pushNode("input");
    b.addNode("p", aArgDef.mName);
    b.addNode("n", aName);
    b.addNode("d", aArgDef.mDesc);
    b.addNode("t", aArgDef.mType.name());
    b.addNode("s", aArgDef.mTypeString);
    b.addNode("r", aArgDef.mRenamable);
    b.addNode("o", aOptional);
    if (aOriginalIndex >= 0)
      {
      b.addNode("i", aOriginalIndex);
      }
    b.popNode();
    }


  private ArgDef getArgDefFor(String aName)
    {
    ArgDef result = null;
    for (ArgDef argDef : mArgDefs)
      {
      if (argDef.mName.equals(aName))
        {
        result = argDef;
        break;
        }
      }
    return result;
    }

  /**
   * Returns the first endpoint argument metadata with that name, or null when none matches.
   */
  private IEndpointArgumentMeta getArgumentMeta(String aName)
    {
    IEndpointArgumentMeta result = null;
    IEndpointArgumentMeta[] args = mMeta.getArguments();
    for (int i = 0; i < args.length; i++)
      {
      if (args[i].getName().equals(aName))
        {
        result = args[i];
        break;
        }
      }

    return result;
    }


  /////////////////////////////////////////////////////////////////////

  /**
   * Represents an arg which currently exists
   */
  private static class ExistingArg
    {
    /**
     * Name of a connected input, and its position among all existing "i" inputs.
     */
    public final String mName;
    public final int mOriginalIndex;

    public ExistingArg(String aName, int aOriginalIndex)
      {
      mName = aName;
      mOriginalIndex = aOriginalIndex;
      }
    }

  /**
   * Represents an arg which currently exists
   */
  private static class ExistingArg2
    {
    public final String mName;
    public final int mOriginalIndex;
    public final boolean mConnected;

    public ExistingArg2(String aName, int aOriginalIndex, boolean aConnected)
      {
      mName = aName;
      mOriginalIndex = aOriginalIndex;
      mConnected = aConnected;
      }
    }

  /**
   * Represents an arg which is defined in the grammar (with possible 0 multiplicity)
   */
  private static class ArgDef
    {
    public final String mName;
    public final String mInitialName;
    public final String mDesc;
    public final int mMin;
    public final int mMax;
    public final boolean mRenamable;
    public final IEndpointArgumentMeta.ArgumentType mType;
    public final String mTypeString;

    /**
     * The description comes from aDesc if given, otherwise from the metadata. The type text is the
     * first required representation's name for REPRESENTATION, empty for IDENTIFIER, and the
     * substring type for any other type.
     */
    public ArgDef(String aName, String aDesc, int aMin, int aMax, boolean aRenamable, String aInitialName, IEndpointArgumentMeta aMeta)
      {
      mName = aName;
      if (aDesc != null)
        {
        mDesc = aDesc;
        }
      else
        {
        if (aMeta != null)
          {
          mDesc = aMeta.getDescription();
          }
        else
          {
          mDesc = null;
          }
        }
      mMin = aMin;
      mMax = aMax;
      mRenamable = aRenamable;
      mInitialName = aInitialName;

      if (aMeta == null)
        {
        mType = IEndpointArgumentMeta.ArgumentType.REPRESENTATION;
        mTypeString = "no argument metadata defined";
        }
      else
        {
        mType = aMeta.getArgumentType();
        switch (mType)
          {
          case REPRESENTATION:
            mTypeString = aMeta.getRequiredRepresentations()[0].getName();
            break;
          case IDENTIFIER:
            mTypeString = "";
            break;
          default:
            mTypeString = aMeta.getSubstringType();
            break;
          }
        }
      }
    }
  }
