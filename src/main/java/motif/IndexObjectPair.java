/*
 * Pairs an index with an object; comparison casts both objects to Double, so sorting orders by
 * that value.
 */
package motif;

public class IndexObjectPair{
    public Object object;
    public int index;
    public IndexObjectPair(){}
    public IndexObjectPair(Object object, int index){
        this.object = object;
        this.index = index;
    }
    
    public int compareTo(IndexObjectPair pair){
        return ((Double)object).compareTo((Double)pair.object);
    }
}
