/*
 * Loads a FASTA genome into one byte array and reads a location file whose third and fourth
 * whitespace fields give a 1-based inclusive start and end. For each line it writes the line
 * itself, a tab and that stretch of the genome. The genome must be read first, then readLocation
 * and initPrintWriter must run before an extract method, which writes through OUT and closes it.
 */
package motif;

import gnu.trove.TByteArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExtractGenomeSequenceGivenSg{

    public ExtractGenomeSequenceGivenSg(){
        
    }

    private byte[] genomeSeq;
    private String[] segmentList;
    private PrintWriter OUT;

    public void initPrintWriter(String out) throws IOException{
        OUT = new PrintWriter(new BufferedWriter(new FileWriter(out)));
    }

    public void extractSequence(){
        for(int i = 0; i < segmentList.length; i++){
            String[] s = segmentList[i].split("\\s+");
            int st = Integer.valueOf(s[2]).intValue() - 1;
            int len = Integer.valueOf(s[3]).intValue() - st;
            OUT.println(segmentList[i] + "\t" + new String(genomeSeq, st, len));
        }
        OUT.flush();
        OUT.close();
    }

    public void extractSequenceGivenFasta(){
        for(int i = 0; i < segmentList.length; i++){
            String[] s = segmentList[i].split("\\s+");
            int st = Integer.valueOf(s[2]).intValue();
            // The end is inclusive, so start 10 and end 15 give len 6.
            int len = Integer.valueOf(s[3]).intValue() - st + 1;
            // clip segments running past the end of the genome
            if(st-1+len > genomeSeq.length)
                len = genomeSeq.length - (st - 1);
                    
            // With a 1000-base genome, start 990 and end 1010 give len 21, which is clipped to 11,
            // so positions 990 to 1000 are written.
            OUT.println(segmentList[i] + "\t" + new String(genomeSeq, st - 1, len));
        }
        // Both extract methods close OUT, so initPrintWriter must be called again before any
        // further extraction.
        OUT.flush();
        OUT.close();
    }

    public void readLocation(String str)throws IOException{
        segmentList = GeneUtil.readFileToStringArray(str);
    }

    public ExtractGenomeSequenceGivenSg(String str)throws IOException{
        readChrSeq(str);
    }

    public void readChrSeq(String str)throws IOException{
        File file = new File(str);
        if(!file.exists()){
            System.err.println("Could not open " + str);
            System.exit(1);
        }

        FileReader chrIn = new FileReader(file);
        BufferedReader chrBufReader = new BufferedReader(chrIn);
  
        TByteArrayList seq = new TByteArrayList(245522847);
        // The first line is dropped as the header, and the remaining lines are joined without line
        // breaks, so index 0 is position 1.
        chrBufReader.readLine();
        String line;
        while((line = chrBufReader.readLine())!= null)
            seq.add(line.getBytes());
        chrBufReader.close();

        genomeSeq = seq.toNativeArray();
    }

    public static void main(String[] args) throws IOException{

        if(args.length < 3){
            System.err.println("Usage: java ExtractGenomeSequenceGivenSg seq.fa pos.sg outFile");
            System.exit(1);
        }
        String seqIn = args[0];
        String posIn = args[1];
        String out = args[2];
        
        ExtractGenomeSequenceGivenSg egs = new ExtractGenomeSequenceGivenSg(seqIn);
        egs.readLocation(posIn);
        egs.initPrintWriter(out);
        egs.extractSequenceGivenFasta();
        
        System.exit(0);
    }
}
