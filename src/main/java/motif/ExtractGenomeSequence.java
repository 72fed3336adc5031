/*
 * Loads a FASTA genome into one byte array and writes, for each position listed in a location
 * file, the 20 bases around it to an output file. The genome must be read first, by the
 * constructor or readChrSeq, then readLocation and initPrintWriter must run. Only then can an
 * extract method run: it reads genomeSeq and segmentList, writes through OUT and closes it, so
 * each writer serves a single extraction.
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

public class ExtractGenomeSequence{

    public ExtractGenomeSequence(){
        
    }

    /**
     * Sequence lines after the first, joined with their line breaks removed, so index 0 holds
     * genome position 1.
     */
    private byte[] genomeSeq;
    private String[] segmentList;
    private PrintWriter OUT;

    public void initPrintWriter(String out) throws IOException{
        OUT = new PrintWriter(new BufferedWriter(new FileWriter(out)));
    }

    public void extractSequence(){
        for(int i = 0; i < segmentList.length; i++){
            String[] s = segmentList[i].split("\\s+");
            // The third and fourth fields are a 1-based inclusive range: start 10 and end 15 give
            // st 9 and len 6, which are bytes 9 to 14.
            int st = Integer.valueOf(s[2]).intValue() - 1;
            int len = Integer.valueOf(s[3]).intValue() - st;
            OUT.println(segmentList[i] + "\t" + new String(genomeSeq, st, len));
        }
        OUT.flush();
        OUT.close();
    }

    public void extractSequenceGivenFasta(){
        for(int i = 0; i < segmentList.length; i++){
            if(segmentList[i].startsWith(">")){
                OUT.println(segmentList[i]);
                // the line after a header holds whitespace-separated entries with the position as second comma field
                i++;
                String[] s = segmentList[i].split("\\s+");
                
                for(int j = 0; j < s.length; j++){
                    int st = Integer.valueOf(s[j].split(",")[1]).intValue();
                    // The window starts 4 bases before the listed position: position 100 gives st
                    // 96 and the 20 bytes at indexes 95 to 114, which are positions 96 to 115.
                    st -= 4;
                    // Windows that would start before the genome or run past its end are skipped
                    // rather than clipped.
                    if(st >= 1 && st+19 <= genomeSeq.length)
                        OUT.println(s[j] + "\t" + new String(genomeSeq, st-1, 20));
                }
                // Printing a newline with println leaves a blank line after each header's block of
                // windows.
                OUT.println("\n");
            }
            
        }
        OUT.flush();
        OUT.close();
    }

    public void readLocation(String str)throws IOException{
        segmentList = GeneUtil.readFileToStringArray(str);
    }

    public ExtractGenomeSequence(String str)throws IOException{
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
  
        // This is only the initial capacity; the list still grows if the input is longer.
        TByteArrayList seq = new TByteArrayList(245522847);
        // The first line is dropped as the header, and readLine strips line ends, so the remaining
        // lines join directly.
        chrBufReader.readLine();
        String line;
        while((line = chrBufReader.readLine())!= null)
            seq.add(line.getBytes());
        chrBufReader.close();

        genomeSeq = seq.toNativeArray();
    }

    public static void main(String[] args) throws IOException{

        if(args.length < 3){
            System.err.println("Usage: java ExtractGenomeSequence seq.fa pos.fa outFile");
            System.exit(1);
        }
        String seqIn = args[0];
        String posIn = args[1];
        String out = args[2];
        
        // Order matters: the genome, then the locations, then the writer, because the extract
        // method uses all three.
        ExtractGenomeSequence egs = new ExtractGenomeSequence(seqIn);
        System.err.println(egs.genomeSeq.length);
        egs.readLocation(posIn);
        egs.initPrintWriter(out);
        egs.extractSequenceGivenFasta();
        
        System.exit(0);
    }
}
