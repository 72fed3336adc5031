package motif;

import gnu.trove.TByteArrayList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class MismatchMotifTree {
    private byte    base; // base of this node
  private int      count; // [N] number of sequences with this path
  private ArrayList   children; // [N-M] children of this node
  private MismatchMotifTree     parent; // [N-M] parent of this node

  private ArrayList fitNodeList; // [N-M] list of NodeWithMismatch which fit this MismatchMotifTree within some mismatches

  private static int MIN_COUNT_NUM = 20; // minimum number of a motif's count for printing
  private static int MAX_MISMATCH_NUM = 1; // maximum number of mismatches used when creating a motif
  private static int MAX_DEPTH = 8; // maximum depth of a suffix tree
  private int   depth; // length of the suffix from the root to this node

  private static PrintWriter OUT; // output file

  public static void main(String[] args) throws IOException {

  }


  /**
    * Sets the values for count and parent to default and null values.
    */
  public MismatchMotifTree() {
    init();
  }

  /**
   * Creates a new node with the given base and resets the
   * count, parent and depth.
   */
  public MismatchMotifTree(byte b) {
    base = b;
    init();
  }

  /**
   * Sets the values for count and parent to default and null values.
   */

  public void init() {
    count = 0;
    parent = null;
    depth = 0;
  }

  public void initRoot(SuffixMotifTree rootSMT) {
      NodeWithMismatch newNode = new NodeWithMismatch(rootSMT);
      fitNodeList = new ArrayList(1);
      fitNodeList.add(newNode);
  }

  public static void setMaxDepth(int n) {
      MAX_DEPTH = n;
  }

  public static void setMaxMismatchNum(int n) {
      MAX_MISMATCH_NUM = n;
  }

  public static void setMinCountNum(int n) {
      MIN_COUNT_NUM = n;
  }

  public static void initPrintWriter(String fileName) throws IOException {
      OUT = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
  }

  /**
   * Expands the suffix motif tree with the given base from this node,
   * if it reaches the first node that has fitNodeList with more than MIN_COUNT_NUM count.
   * This works with the mismatches if needed.
   */
  public void expandMotif(byte base) {
    // Each fit node can yield up to four next-character nodes, so the list is sized at four per
    // entry to avoid regrowth.
    ArrayList nextCharNodeList = new ArrayList(fitNodeList.size() * 4);
    NodeWithMismatch[] temp;
    for (int i = 0; i < fitNodeList.size(); i++) {
        temp = ((NodeWithMismatch) fitNodeList.get(i)).getNodeWithNextChar();
        if (temp != null) {
            for (int j = 0; j < temp.length; j++) {
                nextCharNodeList.add(temp[j]);
            }
        }
    }
    nextCharNodeList.trimToSize();

    MismatchMotifTree child;
    
      child = addChild(base, nextCharNodeList);
   
    // Recurses over every base below the new child until MAX_DEPTH; a null child means the summed
    // count fell under MIN_COUNT_NUM and the branch is pruned.
    if ((child != null) && (child.depth < MAX_DEPTH)) child.expandMotif();
    // Only nodes that reach MAX_DEPTH are written out; shallower nodes are printed only through
    // their deeper descendants.
    if ((child != null) && (child.depth >= MAX_DEPTH)) child.printOutNode();
    // The fit list is dropped after expansion so memory stays bounded by the current path rather
    // than the whole tree.
    fitNodeList.clear(); fitNodeList = null;
    // Detaching after expansion keeps only the ancestors of the node now being expanded in the
    // tree.
    removeMyself();
  }


  /**
   * Expands the suffix motif tree with the all the possible bases from this node,
   * if it reaches the first node that has fitNodeList with more than MIN_COUNT_NUM count.
   * This works with the mismatches if needed.
   */
  public void expandMotif() {
    ArrayList nextCharNodeList = new ArrayList(fitNodeList.size() * 4);
    NodeWithMismatch[] temp;
    for (int i = 0; i < fitNodeList.size(); i++) {
        temp = ((NodeWithMismatch) fitNodeList.get(i)).getNodeWithNextChar();
        if (temp != null) {
            for (int j = 0; j < temp.length; j++) {
                nextCharNodeList.add(temp[j]);
            }
        }
    }
    nextCharNodeList.trimToSize();
    // Marks which of the four bases occur next, so a child is tried only for a base that some fit
    // node can continue with.
    boolean[] frag = new boolean[4]; // just check what bases exist
    for (int i = 0; i < frag.length; i++) frag[i] = false;
    for (int i = 0; i < nextCharNodeList.size(); i++) {
        // getCharAtCurrentDepth must return 0 to 3; any other value throws
        // ArrayIndexOutOfBoundsException here.
        frag[((NodeWithMismatch) nextCharNodeList.get(i)).getCharAtCurrentDepth()] = true;
        // Stops scanning once all four bases are seen, since nothing more can be learned.
        if (frag[0] && frag[1] && frag[2] && frag[3]) break;
    }

    MismatchMotifTree child;
    // Children are built in base order 0 to 3, so output lines for one parent appear in that
    // order.
    for (byte b = 0; b < (byte) frag.length; b++) {
      if (frag[b]) child = addChild(b, nextCharNodeList);
      else continue;
      if ((child != null) && (child.depth < MAX_DEPTH)) child.expandMotif();
      if ((child != null) && (child.depth >= MAX_DEPTH)) child.printOutNode();
    }
    fitNodeList.clear(); fitNodeList = null;
    removeMyself();
  }

  // flushes the global output file
  public void flushOut() {
    OUT.flush();
  }

  // prints only this node and its count
  public void printOutNode() {
      String string = GeneUtil.byteArrayToString(getPrefix());
      OUT.println(string + "\t" + count);
  }

  // prints out this node with all the nodes in the fitNodeList for debugging
  public void printFitNodeList() {
      String string = GeneUtil.byteArrayToString(getPrefix());
      System.out.println("FitNodeList:");
      System.out.println(string + "\t" + count);
      NodeWithMismatch temp;
      for (int i = 0; i < fitNodeList.size(); i++) {
          temp = (NodeWithMismatch) fitNodeList.get(i);
          System.out.println(GeneUtil.byteArrayToString(temp.getPrefix()) + "\t" + temp.getCount() + "\t" + temp.numMismatch);
      }
      System.out.println();
  }

  /**
   * Removes this node from the suffix motif tree.
   */
  public void removeMyself() {
      // The root has no parent and is never detached.
      if (parent == null) return;
      parent.removeChild(this);
      parent = null;
  }

  /* Removes the child from the list of children,
   * without any adjustment to other children.
   */
  public void removeChild(MismatchMotifTree child) {
      // Matches by identity, not equals, and removes only the first match from the end.
      for (int i = children.size() - 1; i >= 0; i--) {
        if (children.get(i) == child) {
          children.remove(i);
          break;
        }
      }
  }

  /**
   * Builds a child for one base from candidates whose total mismatches stay within
   * MAX_MISMATCH_NUM; returns null when their summed count is below MIN_COUNT_NUM. Example: counts
   * 12 and 9 give 21, enough for the default minimum of 20.
   */
  public MismatchMotifTree addChild(byte base, ArrayList nextCharNodeList) {
      // make the child node and fitNodeList for it
      int tempCount = 0;
      int tempCheckMismatch = 0;
      NodeWithMismatch temp;
      NodeWithMismatch tempClone;
      ArrayList childNLM = new ArrayList(nextCharNodeList.size());
      for (int i = 0; i < nextCharNodeList.size(); i++) {
          temp = (NodeWithMismatch) nextCharNodeList.get(i);
          tempCheckMismatch = temp.checkTotalMismatchWithChar(base);
          if (tempCheckMismatch <= MAX_MISMATCH_NUM) {
              // Each candidate is cloned before its mismatch count is set, so the same node can
              // carry a different mismatch count under sibling children.
              tempClone = temp.getClone();
              tempClone.setNumMismatch(tempCheckMismatch);
              childNLM.add(tempClone);
              tempCount += temp.getCount();
          }
      }

      // is this node worth worrying?
      if (tempCount < MIN_COUNT_NUM) return null;

      MismatchMotifTree child = new MismatchMotifTree(base);
      child.count = tempCount;
      child.parent = this;
      child.fitNodeList = childNLM; child.fitNodeList.trimToSize();
      child.depth = depth + 1;
      if (children == null) children = new ArrayList(1);
      children.add(child);
      return child;
  }

  /**
   * Returns the bases from the root to this node as a list.
   *
   * @return  the prefix associated with this node
   */
  public TByteArrayList getPrefixInList() {
    // The root contributes no base, so the prefix length equals the node depth.
    if (parent == null) return new TByteArrayList();
    else {
      TByteArrayList parentList = parent.getPrefixInList();
      parentList.add(base);
      return parentList;
    }
  }

  /**
   * Returns the bases from the root to this node as a byte array.
   *
   * @return  the prefix associated with this node
   */
  public byte[] getPrefix() {
    TByteArrayList list = getPrefixInList();
    return list.toNativeArray();
  }


  /**
  * Gets all the bottom nodes below this node.
  * @return the array of bottom MismatchMotifTree nodes.
  */
  public MismatchMotifTree[] getBottomNodes() {
    ArrayList list = getBottomNodeList();
    return (MismatchMotifTree[]) list.toArray(new MismatchMotifTree[list.size()]);
  }

  /**
  * Gets all the bottom nodes below this node.
  * @return the list of bottom MismatchMotifTree nodes.
  */
  public ArrayList getBottomNodeList() {
    // A node with no children, or whose children were all removed, is itself a bottom node.
    if ((children == null) || (children.size() < 1)) {
      ArrayList list = new ArrayList();
      list.add(this);
      return list;
    } else {
      ArrayList list = ((MismatchMotifTree) children.get(0)).getBottomNodeList();
      for (int i = 1; i < children.size(); i++) {
        list.addAll(((MismatchMotifTree) children.get(i)).getBottomNodeList());
      }
      return list;
    }
  }


  /**
  * Returns the number of sequences that pass through this node.
  * @return the number of sequences for this node. 
  */
  public int getCount() { return count; }

}
