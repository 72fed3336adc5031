/*
 * Orders IndexObjectPair values by their Double objects, via compareTo.
 */
package motif;

import java.util.Comparator;

public class IndexCompare implements Comparator{
	public int compare(Object arg0, Object arg1) {
		return ( (IndexObjectPair)arg0 ).compareTo( (IndexObjectPair)arg1 );
	}
}
