package motif;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class MismatchSuffixMotifTree {
  private int      count; // [N] number of sequences with this path 
  private SuffixMotifTree mappingSmt;  // node in SuffixMotifTree which this node belongs to
  private ArrayList fitNodeList; // [N-M] list of NodeWithMismatch which fit this MismatchMotifTree within some mismatches     
  

  private static int MIN_COUNT_NUM = 50; // minimum number of a motif's count for printing
  private static int MAX_MISMATCH_NUM = 1; // maximum number of mismatches used when creating a motif
  private static int MAX_DEPTH = 20; // maximum depth of a suffix tree
  private int   depth; // length of the suffix from the root to this node
  
  private static PrintWriter OUT; // output file
  
  public static void main(String[] args) throws IOException {
  }

  /**
    * Sets the values for count and depth to default values.
    */
  public MismatchSuffixMotifTree() {
    init();
  }

  /**
   * Creates a new node mapped to the given SuffixMotifTree node and resets
   * the count and depth.
   */
  public MismatchSuffixMotifTree(SuffixMotifTree mappingSmt) {
    this.mappingSmt = mappingSmt;
    init();
  }

  /**
   * Sets the values for count and depth to default values.
   */

  public void init() {
    count = 0;
    depth = 0;
  }

  public void initRoot(SuffixMotifTree rootSMT) {
      this.mappingSmt = rootSMT;
      fitNodeList = new ArrayList(1);
      NodeWithMismatch newNode = new NodeWithMismatch(rootSMT);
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
   * Expands the suffix motif tree with the edges starting with a given base
   * from this node, if it reaches the first node that has fitNodeList with
   * more than MIN_COUNT_NUM count.  
   * This works with the mismatches if needed.
   */
  public void expandMotif(byte base) {
      // Expansion follows the edges of the mapped SuffixMotifTree node; a node with no children
      // adds nothing.
      SuffixMotifTree[] child = mappingSmt.getChildren();
      if (child == null) return;
      MismatchSuffixMotifTree child2;
      ArrayList nextCharNodeList = new ArrayList(fitNodeList.size() * 4);
      ArrayList temp;
      
      for (int k = 0; k < child.length; k++) {
          byte[] edgeStr = child[k].getEdgeStr();
          // Only edges whose first byte equals the given base are followed.
          if (edgeStr[0] != base) continue;
          int edgeLength = edgeStr.length;
          // The list is reused per edge; addChild keeps a reference to it, so a child returned for
          // one edge must be expanded before the next clear.
          nextCharNodeList.clear();
          for (int i = 0; i < fitNodeList.size(); i++) {
              // Each fit node tries to match the whole edge string within MAX_MISMATCH_NUM; null
              // means it cannot.
              temp = ((NodeWithMismatch) fitNodeList.get(i)).getNodeWithNextCharList(edgeStr, MAX_MISMATCH_NUM);
              if (temp != null) {
                  nextCharNodeList.addAll(temp);
              }
          }
          if (nextCharNodeList.size() < 1) continue;

          // Depth grows by the whole edge length, so it can pass MAX_DEPTH by more than one.
          child2 = addChild(nextCharNodeList, child[k], edgeLength);
          if (child2 != null) {
              // Nodes at or past MAX_DEPTH are printed instead of expanded, which ends the
              // recursion.
              if (child2.depth < MAX_DEPTH) child2.expandMotif();
              else child2.printOutNode();
              child2 = null;
          }
      }
  }


  /**
   * Expands the suffix motif tree with the all the possible edges from this node, 
   * if it reaches the first node that has fitNodeList with more than MIN_COUNT_NUM count.  
   * This works with the mismatches if needed.
   */
  public void expandMotif() {
    SuffixMotifTree[] child = mappingSmt.getChildren();  // possible children
    if (child == null) return;
    
    MismatchSuffixMotifTree child2; 
    ArrayList nextCharNodeList = new ArrayList(fitNodeList.size() * 4);
    ArrayList temp;
    for (int k = 0; k < child.length; k++) {
        byte[] edgeStr = child[k].getEdgeStr();
        int edgeLength = edgeStr.length;
        // Reusing one list per edge works only because each child is fully expanded before the
        // next clear.
        nextCharNodeList.clear();
        for (int i = 0; i < fitNodeList.size(); i++) {
            temp = ((NodeWithMismatch) fitNodeList.get(i)).getNodeWithNextCharList(edgeStr, MAX_MISMATCH_NUM);
            if (temp != null) {
                nextCharNodeList.addAll(temp);
            }
        }
        if (nextCharNodeList.size() < 1) continue;
   
        child2 = addChild(nextCharNodeList, child[k], edgeLength);
        if (child2 != null) { 
            if (child2.depth < MAX_DEPTH) child2.expandMotif(); 
            else child2.printOutNode(); 
            child2 = null;
        }
    }
  }
  
  // prints only this node and its count
  public void printOutNode() {
      String string = GeneUtil.byteArrayToString(mappingSmt.getPrefix());
      OUT.println(string + "\t" + count);
  }
  
  // prints out this node with all the nodes in the fitNodeList for debugging
  public void printFitNodeList() {
      String string = GeneUtil.byteArrayToString(mappingSmt.getPrefix());
      System.out.println("FitNodeList:");
      System.out.println(string + "\t" + count);
      NodeWithMismatch temp;
      for (int i = 0; i < fitNodeList.size(); i++) {
          temp = (NodeWithMismatch) fitNodeList.get(i);
          System.out.println(GeneUtil.byteArrayToString(temp.getPrefix()) + "\t" + temp.getCount() + "\t" + temp.numMismatch);
      }
      System.out.println();
  }
  
  // flushes the global output file 
  public void flushOut() 
  { OUT.flush(); }
  
  /**
   * The given list becomes the child's fit list without copying; the caller must not change it
   * until the child is done.
   */
  public MismatchSuffixMotifTree addChild(ArrayList fitNodeList, SuffixMotifTree mappingSmt, int edgeLength) {
      // count the total number of the child node
      int tempCount = 0;
      for (int i = 0; i < fitNodeList.size(); i++) {
          tempCount += ((NodeWithMismatch) fitNodeList.get(i)).getCount();
      }
      // is this node worth worrying?
      if (tempCount < MIN_COUNT_NUM) return null;
      
      MismatchSuffixMotifTree child = new MismatchSuffixMotifTree(mappingSmt);
      child.count = tempCount; 
      child.fitNodeList = fitNodeList;
      child.depth = depth + edgeLength;
      return child;
  }
}
