/*
 * Holds two public int fields and defines no behaviour.
 */
package motif;

public class TestObject{
    public int i;
    public int j;
}
