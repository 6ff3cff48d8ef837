package org.dorvitor.layer0.boot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSIndex;
import org.dorvitor.layer0.representation.IHDSIndexSpecification;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.representation.impl.HDSIndex;
import org.dorvitor.urii.ISpace;

public class BootOrderOptimizer
  {
  static public BootOrderOptimizer sInstance = new BootOrderOptimizer();
  
  private List mStack = new ArrayList();
  private Map  mNodes = new IdentityHashMap(); //watch out for classloader leaks!
  private List mRoots = new ArrayList();
  private Map mModules = Collections.EMPTY_MAP;
  
  private IHDSIndex mLoadedData;
  private Thread mThread;
  private int mStabilityThreshold;
  
  private final static boolean sEnabled = true;

  public void analyze(List aModules, INKFRequestContext aContext)
    {
    if (!sEnabled) return;
    
    //are we initialized?  This post kernel stuff is soon overwritten anyway so don't be fooled by two log files with different info - tune from init time.
    mThread = null;
    
    
    // Detect instability
    BootNode max = null;
    Iterator iter = mNodes.values().iterator();
    while (iter.hasNext())
      {
      BootNode node = (BootNode) iter.next();
      if (max == null || max.mCount < node.mCount)
        {
        max = node;
        }
      }
    
    //Might need to increase this stabilityTheshold dynamically based on getting 'all clear' but watch out for apps and meta management interference and consider the possibility of fat boot overwhelming all budgets and disabling this completely!
    // Go for just logging instability based on startup heuristic - it's a glitch anyway when the infrastructure reboots after adding new module - because of the way tls etc. stuff works during this boot period it's likely it'll kick the alarm.
    //Alternative hysteresis method is to stop persisting if we really trip this alarm BUT never reset until everything gets 'good' stats say a period of a minute or two.  Start with logging.
    if (max!=null && max.mCount > mStabilityThreshold)
      {
      //How do we know it's *unstable* rather then just really good/fast boot?
      //throw instability if threshold reached.
      //It could be enough insanity to just stop persisteance in this boot process and log a warning??
      
      aContext.logRaw(1, "Possible startup instability ["+max.mCount+"] with ["+max.mSpace+"] - consider increasing dorvitor.init.stabilityThreshold in kernel.properties");
      }
    
    for (iter = mRoots.iterator(); iter.hasNext();)
      {
      BootNode node = (BootNode) iter.next();
      recurseNode(node, 0, new ArrayList());
      }
    
    List nodes = new ArrayList(mNodes.size());
    nodes.addAll(mNodes.values());

    Comparator c = new Comparator()
      {
      public int compare(Object o1, Object o2)
        {
        BootNode n1 = (BootNode) o1;
        BootNode n2 = (BootNode) o2;
        return n1.mHeight - n2.mHeight;
        }
      };
    
    Collections.sort(nodes, c);

    for (iter = nodes.iterator(); iter.hasNext();)
      {
      iter.next();
      }

    Map sorted = new HashMap();
    for (iter = aModules.iterator(); iter.hasNext();)
      {
      IModule module = (IModule) iter.next();
      ISpace[] spaces = module.getSpaces();
      // A module's order is the greatest height among its spaces; modules with no recorded spaces
      // get 0.
      int ord = 0;
      for (int i = 0; i < spaces.length; i++)
        {
        ISpace space = spaces[i];
        BootNode sn = (BootNode) mNodes.get(space);
        int height = 0;
        if (sn != null)
          {
          height = sn.mHeight;
          }
        if (height > ord) ord = height;
        }

      sorted.put(module, ord);
      }
    
    mModules = sorted;
    }

  /**
   * Computes each node's height, the longest chain of nested spaces below it, as mHeight; a leaf
   * gets 0 and returns 1. For A entering B entering C, C gets 0, B gets 1 and A gets 2.
   */
  private static int recurseNode(BootNode aNode, int aDepth, List aList)
    {
    // aList holds the current path. The stack check in enterSpace only blocks cycles within one
    // nesting, so edges recorded at different times can still form a loop, which would otherwise
    // recurse forever. The edge that closes the loop adds no height.
    if (aList.contains(aNode))
      {
      //we have a cycle??  this aDepth is bogus
      return 0;
      }
    aList.add(aNode);
    int height = 0;
    for (Iterator iter = aNode.mChildren.iterator(); iter.hasNext();)
      {
      BootNode node = (BootNode) iter.next();
      int d = recurseNode(node, aDepth+1, aList);
      if (d > height)
        {
        height = d;
        }
      }
    aNode.mHeight = height;
    // Pop this node from the path so that a descendant shared by two siblings is not mistaken for
    // a cycle.
    aList.remove(aList.size()-1);
    return height+1;
    }

  public void reset(IKernel aKernel)
    {
    //watch out for app and meta initializing after boot in here.
    //solution must be accuracy *and* not get confused by development and meta/app updates.
    mThread = Thread.currentThread();
    // Starts recording for the calling thread only. mStack and the previous mModules are left as
    // they are.
    mRoots.clear();
    mNodes.clear();
    mStabilityThreshold = aKernel.getConfiguration().getInt("dorvitor.init.stabilityThreshold", 10);
    }
  
  public void store(INKFRequestContext aContext) throws Exception
    {
    HDSBuilder b = new HDSBuilder();
    b.pushNode("boo");
    // Before the first analyze, mModules is empty and an empty boo document is written.
    for (Iterator iter = mModules.entrySet().iterator(); iter.hasNext();)
      {
      Map.Entry entry = (Map.Entry) iter.next();
      b.pushNode("module");
      IModuleMeta meta = ((IModule) entry.getKey()).getMeta();
      b.addNode("uri", meta.getIdentifier());
      b.addNode("version", meta.getVersion());
      b.addNode("order", entry.getValue());
      b.popNode();
      }
    IBinaryStreamRepresentation bs = aContext.transrept(b.getRoot(), IBinaryStreamRepresentation.class);
    // Written under the same name that init reads back on the next boot.
    BootPersistence.sinkBootResource("boo.xml", bs, aContext.getKernelContext().getKernel());
    }
  
  public void init(IKernel aKernel)
    {
    if (mLoadedData == null)
      {
      try
        {
        // Loads once; any failure, such as a missing or unparsable boo.xml, falls back to an empty
        // index so every lookup misses.
        IReadableBinaryStreamRepresentation rep = BootPersistence.sourceBootResource("boo.xml", aKernel);
        IHDSNode data = HDSFactory.parseXML(rep.getInputStream());
        mLoadedData = new HDSIndex(data, sIndexSpec);
        }
      catch (Exception e)
        {
        //fallback to empty index
        HDSBuilder b = new HDSBuilder();
        b.pushNode("boo");
        mLoadedData = new HDSIndex(b.getRoot(), sIndexSpec);
        }
      }
    }
  
  private static final IHDSIndexSpecification sIndexSpec = new IHDSIndexSpecification()
    {
    public Object getKeyValue(IHDSNode aNodeToIndex)
      {
      return aNodeToIndex.getFirstValue("uri");
      }

    public IHDSNodeList getNodesToIndex(IHDSNode aContextNode)
      {
      return aContextNode.getNodes("/boo/module");
      }
    };

  /**
   * Ascending order, so modules whose spaces enter no other spaces during boot come first.
   */
  public void sort(List aModules)
    {
    Comparator c = new Comparator()
      {
      public int compare(Object o1, Object o2)
        {
        int order1 = getModuleSortOrder((IModule)o1);
        int order2 = getModuleSortOrder((IModule)o2);
        return order1 - order2;
        }
      };
    
    Collections.sort(aModules, c);
    }

  /**
   * The order from this boot's analysis wins. Otherwise the persisted order is looked up by uri
   * only, ignoring version, and 0 is used when none is found. This needs init to have set
   * mLoadedData.
   */
  private int getModuleSortOrder(IModule aModule)
    {
    Integer order = (Integer) mModules.get(aModule);
    if (order == null)
      {
      String uri = aModule.getMeta().getIdentifier();
      IHDSNode m = mLoadedData.get(uri).getFirstNode();
      if (m != null)
        {
        order = Integer.valueOf(m.getFirstValue("order").toString());
        }
      else
        {
        order = 0;
        }
      }
    return order.intValue();
    }

  public void enterSpace(ISpace aSpace, boolean aFromCache)
    {
    if (mThread == Thread.currentThread())
      {
      if (sEnabled)
        {
        //are we initialized?
        //have we previously reachede an 'OK' state
        //Also keep increasing the hysteresis on kernel reset somehow?
        
        int size = mStack.size();
        // Keyed by identity, so distinct but equal space objects get separate nodes.
        BootNode node = (BootNode) mNodes.get(aSpace);
        if (node == null)
          {
          node = new BootNode(aSpace);
          mNodes.put(aSpace, node);
          if (size == 0)
            {
            mRoots.add(node);
            }          
          }
        
        if (!aFromCache)
          {
          int d = node.touch(); //this count is for persistent things too.. doesn't matter that it never goes down..
          //count goes up how do we know when it was 'stable'?
          if (d > mStabilityThreshold)
            {
            //How do we know it's *unstable*???
            //Could increase threshold.. using set theshold as a tunable number which gets re-tuned each stable boot..
            }    
          }
  
        if (size > 0)
          {
          ISpace parent = (ISpace) mStack.get(size-1);
          // Re-entering a space already on the stack would add a back edge, so no edge is
          // recorded.
          if (!mStack.contains(aSpace)) //non cyclic!
            {
            BootNode pnode = (BootNode) mNodes.get(parent);
            if (!pnode.mChildren.contains(node))
              {
              pnode.addChild(node);
              // A space first seen at top level stops being a root once it is entered under
              // another space, so roots are only spaces never nested.
              mRoots.remove(node);
              }
            }
          }
  
        mStack.add(aSpace);
        }
      }
    }

  public void exitSpace(ISpace aSpace)
    {
    if (mThread == Thread.currentThread())
      {
      // Must pair with an earlier enterSpace on the same thread. A mismatch is only printed and
      // the top entry is still removed.
      ISpace m = (ISpace)mStack.remove(mStack.size()-1);
      if (m != aSpace)
        {
        System.out.println("hmm - expected "+m+" but got "+aSpace);
        }
      }
    }
  
  private static class BootNode
    {
    public final ISpace mSpace;
    public final List mChildren = new ArrayList();
    public int mHeight;
    public int mCount;
    
    public BootNode(ISpace aSpace)
      {
      mSpace = aSpace;
      }

    public void addChild(BootNode aNode)
      {
      mChildren.add(aNode);
      }
    
    public int touch()
      {
      // Returns the count before incrementing, so the threshold check in enterSpace fires one
      // entry after mCount first exceeds it.
      return mCount++;
      }
    }
  }
