/*
 * Prints a greeting with no trailing newline and returns.
 */
package motif;

import java.io.IOException;

public class Test2{
    public static void main(String[] ss) throws IOException{
        System.out.print("Hello world");
    }
}
