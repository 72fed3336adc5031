/*
 * Exercises a Trove TIntArrayList: fills it with 1 to 10, prints each index and value, removes the
 * entries equal to 5 or 2, prints the list again and exits with status 0.
 */
package motif;

import gnu.trove.TIntArrayList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class Test {
    public static void main(String[] ss) throws IOException{
        TIntArrayList values = new TIntArrayList();
        for(int i = 0; i < 10; i++){
            values.add(i+1);
        }
        for(int i = 0; i < values.size(); i++){
            System.out.println(i + "\t" + values.get(i));
        }
        
        // Scanning from the end means removing index i shifts only elements already visited, so
        // none is skipped; afterwards the list holds 1, 3, 4, 6, 7, 8, 9, 10.
        for(int i = values.size()-1; i >= 0; i--){
            if(values.get(i) == 5 || values.get(i) == 2){
                values.remove(i);
            }
        }
        System.out.println();
        
        for(int i = 0; i < values.size(); i++){
            System.out.println(i + "\t" + values.get(i));
        }

        System.exit(0);
        HashMap map = new HashMap();
        map.put("Hello", new Integer(1));
        
        String key = new String("Helloa");
        System.out.println(key);
        if(map.containsKey(key)){
            System.out.println("Found");
        }
        System.exit(1);
        
        int[] is = new int[] {1,2,3};
        for(int i = 0; i < is.length; i++){
            System.out.println(is[i]);
        }
        System.exit(1);
        
        TestObject[] obs = new TestObject[10000];
        long m1 = getUsedMemory();
        for(int i = 0; i < obs.length; i++){
            obs[i] = new TestObject();
        }

        long m2 = getUsedMemory();
        System.err.println("Allocated memeory: " + (m2-m1));
        
        System.exit(1);
        
        PrintWriter out = new PrintWriter(
            new BufferedWriter(new FileWriter("foo.test2")));
        out.println("test1 10");
        out.println("test2 11");
        out.close();
        
        
        System.exit(1);
        
  
        char[] tt = new char[] {'0', '1', '2'};
        System.out.println(tt);
        
        System.exit(1);
        SuffixMotifTree t = new SuffixMotifTree();
        ArrayList list = new ArrayList();
        list.add( new SuffixMotifTree());
        list.add(t);
        for(int i=0; i< list.size(); i++){
            if(list.get(i) == t)
                System.out.println("ok " + i);
        }
        

        long a1 = getUsedMemory();
        Object[] o = new Object[10000];
        long a2 = getUsedMemory();
        System.err.println("Allocated memeory: " + (a2-a1));
        
    }// main
    
    
    /**
     * Requests garbage collection, prints free, total and max memory and the used amount to
     * standard error, and returns total minus free in bytes; the figure is approximate because gc
     * is only a request.
     */
    public static long getUsedMemory(){
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        System.err.println(rt.freeMemory() + "\t" + rt.totalMemory() + "\t" + rt.maxMemory());
        System.err.println(rt.totalMemory() - rt.freeMemory());
        return rt.totalMemory() - rt.freeMemory();
    }

    
}
