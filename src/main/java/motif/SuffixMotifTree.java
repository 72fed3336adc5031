package motif;

import gnu.trove.TByteArrayList;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Compacted tree of motif suffixes: each edge label is a slice of the shared sequence, given by
 * start and length.
 */
public class SuffixMotifTree{
    private ArrayList children;
    private SuffixMotifTree parent;
    /**
     * Invariant: an inner node's count equals the sum of its children's counts, which checkCount
     * verifies, when all suffixes have one length (a shorter one may end at an inner node).
     */
    private int count; // number of suffixes passing through this node
    
    private int start;//node label start position
    private int length;//node label length
    
    /**
     * All trees share this static array, so setSeqFasta must be called before any suffix is
     * inserted.
     */
    private static byte[] inputSeq;   // IUB codes are mapped to numbers

    public static void main(String[] ss) throws IOException{
    }// main
    
    public SuffixMotifTree(){
        init();
    }
    
    public SuffixMotifTree(int start, int length){
        this.init();
        this.start = start;
        this.length = length;
    }
    
    public void init(){
        this.count = 0;
        this.parent = null;
        this.children = null;
        this.length = 0;
    }
    
    public static void setSeqFasta(byte[] inputSeq){
        SuffixMotifTree.inputSeq = inputSeq;
    }
    
    public byte getFirstBase(){
        return inputSeq[start];
    }
    
    /**
     * Children differ in their first base, so at most one child can match.
     */
    public SuffixMotifTree getChildStartWithBase(byte baseNum){
        for(int i=0; i< children.size(); i++){
            if( ( (SuffixMotifTree)children.get(i) ).getFirstBase() == baseNum){
                return ( (SuffixMotifTree)children.get(i) );
            }
        }
        
        return null;
    }
    
    /**
     * The new suffix counts once at the child it enters; the parent's count is raised by the
     * caller.
     */
    public void implementChild(int start, int length){
        if(length < 1)
            return;
        
        if(this.children == null){
            SuffixMotifTree nextChild = new SuffixMotifTree(start, length);
            this.children = new ArrayList(1);
            this.children.add(nextChild);
            nextChild.parent = this;
            
            nextChild.count++;
            return;
        }
        
        SuffixMotifTree matchChild = this.getChildStartWithBase(inputSeq[start]);
        if(matchChild == null){
            SuffixMotifTree nextChild = new SuffixMotifTree(start, length);
            this.children.add(nextChild);
            nextChild.parent = this;
            
            nextChild.count++;
        }else{
            
            // The count is raised before any split, so passNode gives the split-off part count -
            // 1.
            matchChild.count++;
            matchChild.passNode(start, length);            
        }
        
        return;
    }
    
    // pass along the existing node, add suffixes to it's children
    public void passNode(int start, int length){
        int i;
        
        // i ends as the length of the common prefix of this label and the new suffix.
        for(i=0; i< this.length && i < length; i++){
            if(inputSeq[i+this.start] != inputSeq[i+start]){
                break;
            }
        }// i
        
        // Split example: for a label of length 5 and a suffix matching 2 bases, this node keeps
        // length 2, the old remainder of length 3 takes the old children with count - 1, and the
        // new remainder gets count 1.
        if(i < this.length){
            // create a child node
            
            // when two strings matches for l char and diverge, the 
            // node becomes two nodes, one with length l and one is 
            // non-match suffix
            
            // the 1st node keeps the rest of this node's label and its children
            SuffixMotifTree nonMatchSuffix = new SuffixMotifTree(i + this.start,
                                                                 this.length - i);
            nonMatchSuffix.parent = this;
            nonMatchSuffix.children = this.children;
            if(this.children != null){
                for(int k=0; k< this.children.size(); k++){
                    ( (SuffixMotifTree)this.children.get(k) ).parent = nonMatchSuffix;                    
                }
            }           
            nonMatchSuffix.count = this.count-1;
                
            // the 2nd node, which is the non-match rest of the new suffix
            SuffixMotifTree addSuffix = new SuffixMotifTree(i + start,
                                                            length - i);
            addSuffix.count = 1;
            addSuffix.parent = this;

            // change parent node (this)
            this.length = i;
            this.children = new ArrayList(2);
            this.children.add(nonMatchSuffix);
            // a suffix that ends inside the label adds no leaf
            if(i < length) this.children.add(addSuffix);
        }else if(i < length){
            // go further down the tree
            this.implementChild(start+i, length-i);            
        }
        
        return;
    }
    
    /**
     * The root has no label, so a prefix is the labels joined from the root down to this node.
     */
    public TByteArrayList getPrefixInList(){
        if(this.parent == null)
            return new TByteArrayList();
        
        TByteArrayList prefix = this.parent.getPrefixInList();
        prefix.add(inputSeq,
                   this.start,
                   this.length);
        return prefix;
    }

    /*****************************************************************\
    *                  Output bottom node
    \*****************************************************************/    
    public byte[] getPrefix(){
        return getPrefixInList().toNativeArray();
    }

    public SuffixMotifTree[] getBottomNodes(){
        ArrayList bottomNodes = this.getBottomNodeList();
        return (SuffixMotifTree[])bottomNodes.toArray( new SuffixMotifTree[bottomNodes.size()]);
    }
    
    /**
     * Leaves are collected depth first in child order; a node without children is itself the only
     * leaf.
     */
    public ArrayList getBottomNodeList(){
        if(this.children == null){
            // this is the bottom node
            ArrayList tmp = new ArrayList();
            tmp.add(this);
            return tmp;
        }
        
        // further search for bottom nodes
        ArrayList bottomNodes = ((SuffixMotifTree)children.get(0)).getBottomNodeList();
        for(int i=1; i< children.size(); i++){
            bottomNodes.addAll( ((SuffixMotifTree)children.get(i)).getBottomNodeList());
        }
        return bottomNodes;
    }
    
    /*****************************************************************\
    *                        Common methods
    \*****************************************************************/    
    public int getCount(){
        return this.count;
    }
    
    public void checkCount(){
        if(this.children == null)
            return;
        
        int sum = 0;
        for(int i=0; i< this.children.size(); i++){
            sum += ( (SuffixMotifTree)this.children.get(i) ).count;
        }
        if(sum != this.count){
            System.err.println("Error: inconsistent count: "
                               + this.count + "\t" + sum);            
        }
        
        for(int i=0; i< this.children.size(); i++)
            ( (SuffixMotifTree)this.children.get(i) ).checkCount();
        
    }
    
    public SuffixMotifTree[] getChildren(){
        if(this.children == null)
            return null;
        
        return (SuffixMotifTree[])this.children.toArray( new SuffixMotifTree[this.children.size()]);
    }
    
    public byte[] getEdgeStr(){
        byte[] edge = new byte[this.length];
        for(int i=0; i< edge.length; i++){
            edge[i] = inputSeq[this.start+i];
        }
        
        return edge;
    }


}// end of class
