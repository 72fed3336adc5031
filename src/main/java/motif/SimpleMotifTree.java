/*
 * A prefix tree of char sequences in which each node holds one base, a count, an ordered children
 * list and indexMap, which maps a base to that child's position in the list. addChild creates or
 * reuses a child and adds to its count, and the insert methods chain it along a sequence. findNode
 * follows indexMap, while fitSeqToTree matches bases by scanning the children. The trim methods
 * remove children directly from the list and leave indexMap alone, so updateIndexMap or
 * updateIndexMapWholeTree must run before the next lookup through indexMap.
 */
package motif;

import gnu.trove.TIntIntHashMap;

import java.io.IOException;
import java.util.ArrayList;

public class SimpleMotifTree {

    private char base;
    private int count;
    private ArrayList children;
    /**
     * Keys are bases widened to int. The positions stay correct only while children keeps its
     * order.
     */
    private TIntIntHashMap indexMap;
    private SimpleMotifTree parent;
    
    /**
     * Static, so every tree shares it: it is the count threshold for trimChildren and
     * trimOriginalChildren, and it defaults to 20.
     */
    private static int MIN_COUNT_NUM = 20;
    
    public static void main(String[] argv) throws IOException{
	SimpleMotifTree test = new SimpleMotifTree();
	char[] seq1 = new char[0];
	// An empty sequence creates no nodes, so the printed root count is 0.
	test.addUniqueSeq(seq1);
	System.out.println(test.count);
    }
    
    public SimpleMotifTree(){
	init();
    }

    public SimpleMotifTree(char in_base){
	base = in_base;
	init();
    }
    
    public void init(){
	children = new ArrayList(0);
	indexMap = new TIntIntHashMap(0);
	count = 0;
	parent = null;
    }
    
    public static void setMinCountNum(int in){
	MIN_COUNT_NUM = in;
    }

    /**
     * Add sequence from this node, increasing the count of each node on the path by one
     */
    public void addUniqueSeq(char[] seq){
	// Each step descends into the child for the next base and adds 1 to it, while this node's own
	// count is unchanged. For example, adding ACG and then ACT leaves A=2, C=2, G=1 and T=1.
	SimpleMotifTree current = this;
	for (int i = 0; i < seq.length; i++){
	    current = current.addChild(seq[i]);
	}
    }

    public void addUniqueSeqWithCount(char[] seq, int in_count){
	SimpleMotifTree current = this;
	for (int i = 0; i < seq.length; i++){
	    current = current.addChild(seq[i], in_count);
	}
    }


    public void addUniqueSeq(char[] seq, int startIndex){
	SimpleMotifTree current = this;
	for (int i = startIndex; i < seq.length; i++){
	    current = current.addChild(seq[i]);
	}
    }

    public SimpleMotifTree addChild(char in_base){
	return addChild(in_base, 1);
    }

    public SimpleMotifTree addChild(char in_base, int in_count){
	SimpleMotifTree now = null;
	if (indexMap.containsKey(in_base)){
	    now = (SimpleMotifTree)children.get(indexMap.get(in_base));
	}else{
	    // A new node starts at count 0 and is appended, so its position is size-1. The increment
	    // below applies to new and reused children alike.
	    now = new SimpleMotifTree(in_base);

	    children.add(now);
	    int index = children.size() - 1;
	    indexMap.put(in_base, index);

	    now.parent = this;
	}
	now.count = now.count + in_count;
	return now;
    }

    /**
     * Add extended sequence from current root node
     */
    public void addExtendedSeq(char[] seq, int startIndex){
	// Follows seq[0..startIndex-1] as an existing path without touching counts, then inserts the
	// rest below it. If the path is missing, nothing is added. With startIndex 0 the range is
	// empty and insertion starts here.
	SimpleMotifTree child = findNode(seq, 0, startIndex - 1);
	if (child != null){
	    child.addUniqueSeq(seq, startIndex);
	}
    }
    
    /**
     * From this node, search for the node according to input sequence
     * return null if fails.
     */
    public SimpleMotifTree findNode(char[] seq, int startIndex, int endIndex){
	// An empty range matches this node itself.
	if (startIndex > endIndex){
	    return this;	    
	}
	if (indexMap.containsKey(seq[startIndex])){
	    return ((SimpleMotifTree)children.get(indexMap.get(seq[startIndex]))).
		findNode(seq, startIndex + 1, endIndex);
	}else{
	    return null;
	}	
    }
    
    /**
     * Return stored sequence list
     * e.g. "ACGT#1"
     * "#1" means count number 1
     */
    public String[] getStoredSeqList(){
	ArrayList storedSeqList = new ArrayList();

	// Each entry runs from a child of this node down to a leaf and carries only the leaf's count.
	// For example, child A whose only child is leaf C with count 2 gives "AC#2", and this node's
	// own base is left out.
	for (int i = 0; i < children.size(); i++){
	    SimpleMotifTree node = (SimpleMotifTree)children.get(i);
	    String seq = Character.toString(node.base);
	    if (node.children.size() < 1){ // leaf
		storedSeqList.add(seq + "#" + node.count);
	    }else{ // parent
		String[] leaveSeqList = node.getStoredSeqList();
		for (int j = 0; j < leaveSeqList.length; j++){
		    storedSeqList.add(seq + leaveSeqList[j]);
		}
	    }
	}
	return (String[])storedSeqList.toArray(new String[storedSeqList.size()]);
    }

    /**
     * Get sequence from root to this node
     */
    public String getPrefix(){
	StringBuffer sb = new StringBuffer();
	SimpleMotifTree current = this;
	// The root (parent null) contributes no base, so for root→A→C, calling on C gives "AC" and
	// calling on the root gives "".
	while (current != null){
	    if (current.parent == null){
		break;
	    }
	    sb.append( current.base );
	    current = current.parent;
	}
	return sb.reverse().toString();
    }

    public SimpleMotifTree[] getBottomNodes(){
	ArrayList mlist = getBottomNodeList();
	return (SimpleMotifTree[])mlist.toArray(new SimpleMotifTree[mlist.size()]);
    }

    public ArrayList getBottomNodeList(){
	ArrayList list = new ArrayList();
	// A childless node returns itself; otherwise the result holds every child's leaves in children
	// order.
	if (children.size() < 1){
	    list.add(this);
	}
	for (int i = 0; i < children.size(); i++){
	    list.addAll( ((SimpleMotifTree)children.get(i)).getBottomNodeList() );
	}
	return list;
    }

    public void clearCountNum(){
	count = 0;
	for (int i = 0; i < children.size(); i++){
	    SimpleMotifTree current = (SimpleMotifTree)children.get(i);
	    current.clearCountNum();
	}
    }

    public void updateIndexMapWholeTree(){
	this.updateIndexMap();
	for (int i = 0; i < children.size(); i++){
	    ((SimpleMotifTree)children.get(i)).updateIndexMapWholeTree();
	}
    }

    public void updateIndexMap(){
	// Removals shift later positions, so after any trim the map is rebuilt from the current order.
	indexMap.clear();
	for (int i = 0; i < children.size(); i++){
	    SimpleMotifTree current = (SimpleMotifTree)children.get(i);
	    indexMap.put(current.base, i);
	}
    }

    /**
     * Remove children whose count is below MIN_COUNT_NUM, recursively through the subtree
     */
    public void trimChildren(){

	// Walking backwards keeps the positions of children not yet visited valid during removal. Only
	// survivors are descended into below, so a removed subtree goes whole.
	for (int i = children.size() - 1; i >= 0; i--){ // remove small count node
	    SimpleMotifTree current = (SimpleMotifTree)children.get(i);

	    if (current.count < MIN_COUNT_NUM){
		children.remove(i);
	    }
	}
	for (int i = children.size() - 1; i >= 0; i--){
	    SimpleMotifTree current = (SimpleMotifTree)children.get(i);
	    current.trimChildren();
	}
    }
    
    /**
     * Trim shallow children
     */
    public void trimShallowLeaf(int rest){
	// Children are trimmed first with rest-1, so a child left childless by that pass can itself be
	// removed. For example, with rest 3 on the root, a depth-2 leaf is removed and then its parent
	// if that was its only child, while depth-3 leaves stay.
	for (int i = children.size() - 1; i >= 0; i--){
	    SimpleMotifTree current = (SimpleMotifTree)children.get(i);
	    current.trimShallowLeaf(rest - 1);
 		
	    if (current.children.size() < 1 && rest > 1){ 
		children.remove(i);
	    }
	}
    }

    /**
     * Among the first limit children, remove those with a small count or a non-ACGT base
     */
    public void trimOriginalChildren(int limit){
	// limit must not exceed children.size(). Only positions below limit are checked, along with
	// base codes 4 and above.
	for (int i = limit - 1; i >= 0; i--){
	    SimpleMotifTree current = (SimpleMotifTree)children.get(i);
	    if (current.count < MIN_COUNT_NUM || current.base >= 4){
		children.remove(i);
	    }
	}
    }

    public SimpleMotifTree[] getMatchedChildren(char in_base){
	ArrayList matchedList = new ArrayList();
	// This scans the children rather than indexMap, so it works even when the map is stale.
	for (int i = 0; i < children.size(); i++){
	    SimpleMotifTree current = (SimpleMotifTree)children.get(i);
	    if (in_base == current.base){
		matchedList.add(current);
	    }
	}
	return (SimpleMotifTree[])matchedList.toArray(new SimpleMotifTree[matchedList.size()]);
    }

    public void increaseCount(){
	count++;
    }

    public int getCount(){
	return count;
    }

    /**
     * Traverse the tree along the input sequence from the current position,
     * increasing the count of every matched child
     */
    public void fitSeqToTree(String seq){
	fitSeqToTree(seq, 0);
    }

    public void fitSeqToTree(String seq, int pos){
	if (pos >= seq.length()){
	    return;
	}
	SimpleMotifTree[] matchedChildren = getMatchedChildren(seq.charAt(pos));
	if (matchedChildren.length < 1){
	    return;
	}
	// Each matching child gains 1 and continues at pos+1, so counts rise along every path that
	// spells a prefix of seq from pos.
	for (int i = 0; i < matchedChildren.length; i++){
	    matchedChildren[i].count++;
	    matchedChildren[i].fitSeqToTree(seq, pos + 1);
	}	
    }

}
