package motif;

import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class GeneUtil {

    public static void main(String[] args) throws IOException{
        double[] test = {0.1, 0.3, 0.2, -1};
        int[] o = indexSort(test);
        for(int i =0; i < o.length; i++){
            System.out.println(o[i] + "\t" + test[o[i]]);
        }

        System.exit(0);
    }

    public static double min(double[] single){
        double res = single[0];
        for(int i = 1; i < single.length; i++)
            if(single[i] < res)
                res = single[i];
        return res;
    }

    public static double max(double[] single){
        double res = single[0];
        for(int i = 1; i < single.length; i++)
            if(single[i] > res)
                res = single[i];
        return res;
    }

    public static int getIndexMax(int[] single){
        int res = 0;
        int max = single[0];
        for(int i = 1; i < single.length; i++)
            if(single[i] > max){
                max = single[i];
                res = i;
            }
        return res;
    }

    public static int getIndexMin(int[] single){
        int res = 0;
        int min = single[0];
        for(int i = 1; i < single.length; i++)
            if(single[i] < min){
                min = single[i];
                res = i;
            }
        return res;
    }

    public static int getIndexMax(double[] single){
        int res = 0;
        double max = single[0];
        for(int i = 1; i < single.length; i++)
            if(single[i] > max){
                max = single[i];
                res = i;
            }
        return res;
    }

    public static int getIndexMin(double[] single){
        int res = 0;
        double min = single[0];
        for(int i = 1; i < single.length; i++)
            if(single[i] < min){
                min = single[i];
                res = i;
            }
        return res;
    }

    /**
     * @param single
     * @return the index of max among flagged entries
     */
    public static int getIndexMax(double[] single, boolean[] flag){
        double[] tmp = new double[single.length];
        for(int i = 0; i < single.length; i++)
            tmp[i] = -single[i];
        return getIndexMin(tmp,flag);
    }

    /**
     * @param single
     * @return the index of min among flagged entries, -1 if none
     */
    public static int getIndexMin(double[] single, boolean[] flag){
        int res = -1;
        double min = Double.POSITIVE_INFINITY;
        for(int i = 0; i < single.length; i++)
            if(flag[i] && single[i] < min){
                min = single[i];
                res = i;
            }
        return res;
    }
    
    public static int getIndexMinForFour(double[] a, double[] b, 
                                         double[] c, double[] d){        
        int res = 0;
        double min = Math.min(Math.min(a[0], b[0]), Math.min(c[0], d[0]));
        for(int i = 1 ; i < a.length; i++)
            if(a[i] < min || b[i] < min || c[i] < min || d[i] < min){
                min = Math.min(Math.min(a[i], b[i]), Math.min(c[i], d[i]));
                res = i;
            }
        return res;
    }

    public static int getIndexMinForTwo(double[] a, double[] b){
        
        int res = 0;
        double min = Math.min(a[0], b[0]);
        for(int i = 1 ; i < a.length; i++)
            if(a[i] < min || b[i] < min){
                min = Math.min(a[i], b[i]);
                res = i;
            }
        return res;
    }

    public static int[] indexSort(double[] values){
        IndexObjectPair[] pairs = new IndexObjectPair[values.length];
        for(int i = 0; i < pairs.length; i++)
            pairs[i] = new IndexObjectPair(new Double(values[i]), i);
        Arrays.sort(pairs,
                    (new IndexCompare()));
        
        Vector sortedV = new Vector();
        for(int i = 0; i < pairs.length; i++)
            sortedV.addElement(new Integer(pairs[i].index));
        Integer[] sortedIndex = (Integer[])sortedV.toArray(new Integer[sortedV.size()]);
        int[] result = new int[sortedIndex.length];
        for(int i = 0; i < sortedIndex.length; i++)
            result[i] = sortedIndex[i].intValue();

        return result;
    }

    public static void removeListElement(TIntArrayList v, int[] index){
        Arrays.sort(index);

        if(index.length > 0)
            v.remove(index[index.length-1]);

        for(int i = index.length - 2; i >= 0; i--)
            if(index[i] != index[i+1])
                v.remove(index[i]);
    }

    public static void removeListElement(Vector v, Integer[] index){
        int[] real = new int[index.length];
        for(int i = 0; i < index.length; i++)
            real[i] = index[i].intValue();

        removeListElement(v, real);
    }

    public static void removeListElement(Vector v, int[] index){
        Arrays.sort(index);

        if(index.length > 0)
            v.removeElementAt(index[index.length-1]);

        for(int i = index.length - 2; i >= 0; i--)
            if(index[i] != index[i+1])
                v.removeElementAt(index[i]);
    }

    public static int[] catArray(int[] ia, int[] ib){
        int[] res = new int[ia.length + ib.length];
        System.arraycopy(ia, 0, res, 0, ia.length);
        System.arraycopy(ib, 0, res, ia.length, ib.length);
        return res;
    }

    public static double[] catArray(double[] ia, double[] ib){
        double[] res = new double[ia.length + ib.length];
        System.arraycopy(ia, 0, res, 0, ia.length);
        System.arraycopy(ib, 0, res, ia.length, ib.length);
        return res;
    }

    public static String[] catArray(String[] ia, String[] ib){
        String[] res = new String[ia.length + ib.length];
        System.arraycopy(ia, 0, res, 0, ia.length);
        System.arraycopy(ib, 0, res, ia.length, ib.length);
        return res;
    }
    
    public static double sum(double[] x){
        double s = 0.0;
        for(int i = 0; i < x.length; i++)
            s += x[i];
        return s;
    }

    public static double mean(double[] x){
        double s = 0.0;
        for(int i = 0; i < x.length; i++)
            s += x[i];
        return s/x.length;
    }

    public static double std(double[] x){
        double mean = mean(x);
        double s = 0.0;
        for(int i = 0; i < x.length; i++)
            s += (x[i] - mean)*(x[i] - mean);
        return Math.sqrt(s/x.length);
    }

    public static String[] readFileToStringArray(String str)throws IOException{
            
        File file = new File(str);
        if(!file.exists()){
            System.err.println("Could not open " + str);
            System.exit(1);
        }

        FileReader in = new FileReader(file);
        BufferedReader br = new BufferedReader(in);
        String line;
        Vector res = new Vector();
        while((line = br.readLine())!= null){
            res.addElement(line);

        }
        br.close();
            
        return (String[])res.toArray(new String[res.size()]);
    }

    public static String weightMatrixToConsensus(double[][] m, boolean is1){
        if(is1)
            return weightMatrixToConsensus(m);
        else{
            double[][] transposeM = new double[m[0].length][m.length];
            for(int i = 0; i < transposeM.length; i++)
                for(int j = 0; j < transposeM[i].length; j++)
                    transposeM[i][j] = m[j][i];
            return weightMatrixToConsensus(transposeM);
        }
    }

    public static String weightMatrixToConsensus(double[][] m){
        char[] res = new char[m.length];
        for(int i = 0; i < m.length; i++){
            if(m[i][0] > 0.7)
                res[i] = 'A';
            else if(m[i][1] > 0.7)
                res[i] = 'C';
            else if(m[i][2] > 0.7)
                res[i] = 'G';
            else if(m[i][3] > 0.7)
                res[i] = 'T';
            else if(m[i][0] + m[i][3] > 0.8)
                res[i] = 'W';
            else if(m[i][0] + m[i][1] > 0.8)
                res[i] = 'M';
            else if(m[i][0] + m[i][2] > 0.8)
                res[i] = 'R';
            else if(m[i][1] + m[i][3] > 0.8)
                res[i] = 'Y';
            else if(m[i][2] + m[i][3] > 0.8)
                res[i] = 'K';
            else if(m[i][1] + m[i][2] > 0.8)
                res[i] = 'S';
            else if(m[i][0] < 0.1)
                res[i] = 'B';
            else if(m[i][3] < 0.1)
                res[i] = 'V';
            else if(m[i][1] < 0.1)
                res[i] = 'D';
            else if(m[i][2] < 0.1)
                res[i] = 'H';
            else
                res[i] = 'N';
        }
        return new String(res);
    }

    public static String eraseNonNumBases(String s){
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            if(c >= 0 && c <= 4)
                sb.append(c);
        }
        return sb.toString();
    }

    public static String eraseNonBases(String s){
        char[] bases = {'C', 'G', 'A', 'T', 'c', 'g', 'a', 't', 'N', 'n'};

        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < s.length(); i++)
            for(int j = 0; j < bases.length; j++)
                if(s.charAt(i) == bases[j]){
                    sb.append(bases[j]);
                    break;
                }

        return sb.toString();
        
    }

    public static char[] convertDNAseqToNumCharArray(String s){
        char[] res = s.toCharArray();
        for(int i = 0; i < res.length; i++)
            res[i] = dnaBaseToNumChar(res[i]);
        return res;
    }

    public static String convertNumCharArrayToDNAseq(String s){
        return convertNumCharArrayToDNAseq(s.toCharArray());
    }

    public static String convertNumCharArrayToDNAseq(char[] s){
        char[] res = new char[s.length];
        for(int i = 0; i < s.length; i++)
            res[i] = numCharToDNAbase(s[i]);
        return new String(res);
    }
    
    public static char[] convertNumCharArrayToDNAcharArray(String s){
        char[] tmp = s.toCharArray();
        char[] res = new char[tmp.length];
        for(int i = 0; i < s.length(); i++)
            res[i] = numCharToDNAbase(tmp[i]);
        return res;
    }
    
    public static String convertDNAseqToNumStr(String s){
        return new String(convertDNAseqToNumCharArray(s));
    }

    public static char[] getReverseComplementOfNumDNAseq(char[] s){
        int n = s.length;
        char[] res = new char[n];
        for(int i = 0; i < n; i++){
            res[i] = s[n-1-i];
            if(res[i] == 0)
                res[i] = 3;
            else if(res[i] == 1)
                res[i] = 2;
            else if(res[i] == 2)
                res[i] = 1;
            else if(res[i] == 3)
                res[i] = 0;
        }
        return res;
    }

    public static String getReverseComplementDnaSeq(String s){
        char[] c = (new StringBuffer(s)).reverse().toString().toCharArray();
        for(int i = 0; i < c.length; i++){
            if(c[i] == 'A' )    c[i] = 'T';
            else if(c[i] == 'C' )    c[i] = 'G';
            else if(c[i] == 'G' )    c[i] = 'C';
            else if(c[i] == 'T' )    c[i] = 'A';
            else if(c[i] == 'R' )    c[i] = 'Y';
            else if(c[i] == 'Y' )    c[i] = 'R';
            else if(c[i] == 'K' )    c[i] = 'M';
            else if(c[i] == 'M' )    c[i] = 'K';
            else if(c[i] == 'a' )    c[i] = 't';
            else if(c[i] == 'c' )    c[i] = 'g';
            else if(c[i] == 'g' )    c[i] = 'c';
            else if(c[i] == 't' )    c[i] = 'a';
            else if(c[i] == 'r' )    c[i] = 'y';
            else if(c[i] == 'y' )    c[i] = 'r';
            else if(c[i] == 'k' )    c[i] = 'm';
            else if(c[i] == 'm' )    c[i] = 'k';
        }
        return new String(c);
    }

    public static char dnaBaseToChar(char b){
        return dnaBaseToNumChar(b);
    }

    public static char dnaBaseToNumChar(char base){
        if(base == 'A' || base == 'a')
            return 0;
        else if(base == 'C' || base == 'c')
            return 1;
        else if(base == 'G' || base == 'g')
            return 2;
        else if(base == 'T' || base == 't')
            return 3;
        else if(base == 'N' || base == 'n')
            return 4;
        else if(base == '-')
            return 5;
        else
            return 6;
    }

    public static byte dnaBaseToNumByte(char base){
        if(base == 'A' || base == 'a')
            return 0;
        else if(base == 'C' || base == 'c')
            return 1;
        else if(base == 'G' || base == 'g')
            return 2;
        else if(base == 'T' || base == 't')
            return 3;
        else if(base == 'N' || base == 'n')
            return 4;
        else if(base == '-')
            return 5;
        else
            return 6;
    }   

    public static char numCharToDNAbase(char i){
        if(i == 0)
            return 'A';
        else if(i == 1)
            return 'C';
        else if(i == 2)
            return 'G';
        else if(i == 3)
            return 'T';
        else if(i == 4)
            return 'N';
        else if(i == 5)
            return '-';
        else
            return '#';
    }

    public static char[][] generateKmerArray(int k){
        char[][] res = new char[(int)Math.pow(4, k)][k];     
        if(k == 1)
            for(int i = 0; i < 4; i++)
                res[i][0] = (char)i;
        
        else if(k < 1){
            System.err.println("Error in GeneUtil.generateKmerArray " + k);
            System.exit(1);
        }
        else{
            char[][] base = generateKmerArray(k-1);
            for(int i = 0; i < 4; i++)
                for(int j = 0; j < base.length; j++){
                    res[j+i*base.length][0] = (char) i;
                    for(int m = 0; m < base[j].length; m++)
                        res[j+i*base.length][m + 1] = base[j][m];
                }
        }
        
        return res;
    }
        
    // out-of-range positions are padded with the numeric code of N
    public static String substrWoBound(String s, int start, int len){
        StringBuffer sb = new StringBuffer(len);
        if(start < 0){
            for(int i = 0; i < -start && i < len; i++)
                sb.append('\u0004');
            int end = start + len; 
            if(end > 0){
                if(end > s.length()){
                    sb.append(s.substring(0));
                    
                    while(end-- > s.length())
                        sb.append('\u0004');
                }
                else
                    sb.append(s.substring(0, end));
            }
        }
        else{ 
            int end = start + len; 
            if(end > s.length()){
                sb.append(s.substring(Math.min(start, s.length())));
                
                while(sb.length() < len)
                    sb.append('\u0004');
            }
            else
                sb.append(s.substring(start, end));
        }

        return sb.toString();

    }

     public static String byteArrayToString(byte[] in){//for converting from byte[] to String
        char[] out = new char[in.length];
        for(int i = 0; i < out.length; i++)
            out[i] = (char)(in[i] + '0');
        return new String(out);
    }
  
}
