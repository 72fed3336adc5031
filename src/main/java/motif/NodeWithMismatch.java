package motif;

import java.util.ArrayList;

/**
 * A point in a compacted SuffixMotifTree: a node, how many bases of its edge label are consumed
 * (the point may sit inside an edge), and the mismatches gathered on the way from the root.
 */
public class NodeWithMismatch{
    private SuffixMotifTree node;
    private byte[] edge;   // the node's edge label
    private int offset;    // number of bases of the edge consumed
    public int numMismatch;

    public NodeWithMismatch(SuffixMotifTree root){
        // The root starts with no base consumed (offset 0). getCharAtCurrentDepth needs at least
        // one step first.
        this(root, root.getEdgeStr(), 0, 0);
    }

    private NodeWithMismatch(SuffixMotifTree node, byte[] edge, int offset, int numMismatch){
        this.node = node;
        this.edge = edge;
        this.offset = offset;
        this.numMismatch = numMismatch;
    }

    /**
     * The points one base deeper: inside an edge the same node one further, at an edge's end one
     * point per child; null at a leaf's end.
     */
    public NodeWithMismatch[] getNodeWithNextChar(){
        // Inside an edge the walk has a single continuation.
        if(offset < edge.length)
            return new NodeWithMismatch[]{ new NodeWithMismatch(node, edge, offset+1, numMismatch) };

        SuffixMotifTree[] children = node.getChildren();
        if(children == null)
            return null;
        NodeWithMismatch[] next = new NodeWithMismatch[children.length];
        for(int i=0; i< children.length; i++){
            // A child starts at offset 1: its first edge base is the one consumed by this step.
            // The mismatch count carries over.
            next[i] = new NodeWithMismatch(children[i], children[i].getEdgeStr(), 1, numMismatch);
        }
        return next;
    }

    /**
     * Steps one base per byte of edgeStr, keeping the points whose mismatches stay within
     * maxMismatch; null when none survives.
     */
    public ArrayList getNodeWithNextCharList(byte[] edgeStr, int maxMismatch){
        ArrayList list = new ArrayList(1);
        // A copy is listed, so even an empty edgeStr never hands this object back.
        list.add(this.getClone());
        for(int k=0; k< edgeStr.length; k++){
            ArrayList nextList = new ArrayList(list.size());
            for(int i=0; i< list.size(); i++){
                NodeWithMismatch[] next = ((NodeWithMismatch)list.get(i)).getNodeWithNextChar();
                if(next == null)
                    continue;
                for(int j=0; j< next.length; j++){
                    // The count includes the mismatches gathered so far, so maxMismatch bounds the
                    // whole path.
                    int mismatch = next[j].checkTotalMismatchWithChar(edgeStr[k]);
                    if(mismatch <= maxMismatch){
                        next[j].numMismatch = mismatch;
                        nextList.add(next[j]);
                    }
                }
            }
            // A step with no survivor ends the walk with null, never an empty list.
            if(nextList.size() < 1)
                return null;
            list = nextList;
        }
        return list;
    }

    // the base just consumed, 0..3
    public byte getCharAtCurrentDepth(){
        // Needs offset >= 1.
        return edge[offset-1];
    }

    public int checkTotalMismatchWithChar(byte b){
        if(getCharAtCurrentDepth() == b)
            return numMismatch;
        return numMismatch + 1;
    }

    public NodeWithMismatch getClone(){
        return new NodeWithMismatch(node, edge, offset, numMismatch);
    }

    public void setNumMismatch(int numMismatch){
        this.numMismatch = numMismatch;
    }

    public int getCount(){
        return node.getCount();
    }

    // the bases from the root down to this point
    public byte[] getPrefix(){
        byte[] prefix = node.getPrefix();
        // The node's prefix is taken to end with its full edge label, so the unconsumed part is
        // dropped. Prefix 10 with edge 4 and offset 1 gives 7 bases.
        byte[] res = new byte[prefix.length - edge.length + offset];
        System.arraycopy(prefix, 0, res, 0, res.length);
        return res;
    }
}
