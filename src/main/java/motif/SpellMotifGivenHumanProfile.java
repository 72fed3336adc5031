/*
 * Reads a file in which each '>' line is followed by one sequence line and one line of per-base
 * digit scores, and joins all records into two parallel byte arrays with a separator after each
 * record. Bases are then mapped to 0..3, with anything else mapped to 4, and start sites are
 * marked whose WIDTH-long window is all A/C/G/T with few low-score positions. Each marked window
 * is inserted into a SuffixMotifTree, whose leaf motifs are printed with their counts. That tree
 * then seeds a MismatchMotifTree, which writes expanded motifs to the output file. The static
 * parameters are shared by every step, and the steps run in the order read, convert, mark, build,
 * expand.
 */
package motif;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SpellMotifGivenHumanProfile{
    private byte[] inputSeq;
    private byte[] inputProfile;
    private boolean[] isGoodStartSite;
    private static int WIDTH = 15;
    private static int PROFILE_THRESHOLD = 1;
    private static int MAX_NONCONSERV_NUM = 3;
    private static int MAX_MISMATCH_NUM = 1;
    private static int MIN_COUNT_NUM = 20;
    
    public static void main(String[] ss) throws IOException{
        if(ss.length < 6){
            System.err.println("Usage: java SpellMotifGivenHumanProfile seq.fa outFile MOTIF_WIDTH MAX_NONCONSERV_NUM MAX_MISMATCH_NUM MIN_COUNT (start base num)");
            System.exit(1);
        }
        // -1 means no start base was given; only a value 0..3 (A, C, G, T after conversion)
        // selects the single-base expansion below.
        int startBase = -1;
        if(ss.length > 6){
            startBase = Integer.valueOf(ss[6]);
        }
        String seqFile = ss[0];
        String outFile = ss[1];
        
        SpellMotifGivenHumanProfile motifSpeller = new SpellMotifGivenHumanProfile(seqFile);
        // These assignments must come before checkMotifStartSite and realizeMotifTree, which read
        // WIDTH and MAX_NONCONSERV_NUM; the constructor only reads the file and does not use them.
        WIDTH = Integer.valueOf(ss[2]);
        MAX_NONCONSERV_NUM = Integer.valueOf(ss[3]);
        MAX_MISMATCH_NUM = Integer.valueOf(ss[4]);
        MIN_COUNT_NUM = Integer.valueOf(ss[5]);
        Runtime.getRuntime().gc();
        // Conversion has to precede the site check, which accepts only values 0..3; unconverted
        // ASCII such as 65 for 'A' would reject every site.
        motifSpeller.convertSeqToByte();
        motifSpeller.checkMotifStartSite();
        System.err.println("done -- sequence converted to number");
        
        Runtime rt = Runtime.getRuntime();
        System.err.println(rt.freeMemory() + "\t" + rt.totalMemory() + "\t" + rt.maxMemory());

        System.err.println("Motif width  " + WIDTH);
        System.err.println("MAX_NONCONSERV_NUM " + MAX_NONCONSERV_NUM);
        System.err.println("MAX_MISMATCH_NUM " + MAX_MISMATCH_NUM);
        System.err.println("MIN_COUNT_NUM " + MIN_COUNT_NUM);
        
        // The suffix tree is built and its bottom motifs are printed here, then expanded below.
        SuffixMotifTree suffixMotifTree = motifSpeller.realizeMotifTree();
        
        // Wall-clock milliseconds, so the reported expand time covers only the mismatch expansion,
        // not reading or tree building.
        long startTime = new Date().getTime();
        
        System.err.println("Start time " + startTime);
        System.err.println("Expand to mismatch tree");
        MismatchMotifTree mmt = new MismatchMotifTree();
        mmt.initRoot(suffixMotifTree);
        // The mismatch limit, depth, minimum count and output writer are set statically before
        // expansion starts, with depth equal to the motif width.
        MismatchMotifTree.setMaxMismatchNum(MAX_MISMATCH_NUM);
        MismatchMotifTree.setMaxDepth(WIDTH);
        MismatchMotifTree.setMinCountNum(MIN_COUNT_NUM);
        MismatchMotifTree.initPrintWriter(outFile);
        
        if(startBase >= 0 && startBase <= 3){
            mmt.expandMotif((byte)startBase);
        }else{
            mmt.expandMotif();
        }
        
        mmt.flushOut();
        long endTime = new Date().getTime();
        System.err.println("Expand time: " + (endTime - startTime) + " ms");

        System.err.println("done -- search mismatch");
        
        rt = Runtime.getRuntime();
        System.err.println(rt.freeMemory() + "\t" + rt.totalMemory() + "\t" + rt.maxMemory());

        System.exit(0);
        
    }// main
    
    
    public SpellMotifGivenHumanProfile(){
    }
    
    public SpellMotifGivenHumanProfile(String inputFastaFile) throws IOException{
        this.readSeqAndProfile(inputFastaFile);
    }
    
    public void spellSequenceToTree(SuffixMotifTree parent, int motifLength){
        // Start sites i run from 0 to length-motifLength-1; with 100 bytes and width 15 that is
        // 0..84. Each good site inserts the motifLength bases starting at i as one suffix, so a
        // node's count is how many good sites share its prefix.
        int lastStartSite = inputSeq.length-motifLength;
        for(int i=0; i< lastStartSite; i++){
            if(! isGoodStartSite[i])
                continue;
            
            parent.implementChild(i,motifLength);
        }
    }
    
    public SuffixMotifTree realizeMotifTree(){
        SuffixMotifTree smt = new SuffixMotifTree();
        // Nodes store only start offsets and lengths into this shared static array, so it must be
        // set before spelling and must stay unchanged while the tree is used.
        SuffixMotifTree.setSeqFasta(inputSeq);
        System.err.println("start -- spell sequence");
        spellSequenceToTree(smt, WIDTH);
        System.err.println("done -- build suffix motif tree");
        
        Runtime rt = Runtime.getRuntime();
        System.err.println(rt.freeMemory() + "\t" + rt.totalMemory() + "\t" + rt.maxMemory());

        printOutBottomMotif(smt);
        return smt;
    }

    /*****************************************************************\
    *                  Output Bottom Motifs
    \*****************************************************************/  
    public static void printOutBottomMotif(MismatchMotifTree mmt){
        // Same output format for a mismatch tree: one tab-separated line of letters and count per
        // bottom node.
        MismatchMotifTree[] bns = mmt.getBottomNodes();
        if(bns == null)
            return;
        
        for(int i=0; i< bns.length; i++){
            String motifStr = convertNumToIUBcode(bns[i].getPrefix());
            int count = bns[i].getCount();
            System.out.println(motifStr + "\t" + count);
        }
    }

    public static void printOutBottomMotif(SuffixMotifTree smt){
        // Leaves come from a depth-first walk of the tree; each leaf's prefix joins the edge
        // labels from the root and is converted to letters, then printed as motif, tab, count on
        // standard output.
        SuffixMotifTree[] bns = smt.getBottomNodes();
        if(bns == null)
            return;
        
        for(int i=0; i< bns.length; i++){
            String motifStr = convertNumToIUBcode(bns[i].getPrefix());
            int count = bns[i].getCount();
            System.out.println(motifStr + "\t" + count);
        }
    }

    
    // a start site is good if the next WIDTH bases are all A/C/G/T and
    // at most MAX_NONCONSERV_NUM of them are below the profile threshold
    public void checkMotifStartSite(){
        // Sites after length-WIDTH stay false, because their window would run past the array end.
        isGoodStartSite = new boolean[inputSeq.length];
        for(int i=0; i< isGoodStartSite.length; i++){
            isGoodStartSite[i] = false;
        }
        
        // Example: 20 bytes and WIDTH 15 give start sites 0..5, the last window covering indexes
        // 5..19.
        int lastStartSite = inputSeq.length-WIDTH;
        for(int i=0; i<=lastStartSite; i++){
            boolean isGood = true;
            
            // Counts positions whose score is below PROFILE_THRESHOLD; with the default threshold
            // 1 that means a score digit of 0, and with MAX_NONCONSERV_NUM 3 the fourth such
            // position rejects the site.
            int conservePosNum = 0;
            for(int j=0; j <WIDTH; j++){
                if(inputSeq[i+j] < 4 && inputSeq[i+j] >= 0){
                    // acceptable DNA bases
                    if(inputProfile[i+j] < PROFILE_THRESHOLD){
                        // not conserved
                        conservePosNum++;
                        
                        if(conservePosNum > MAX_NONCONSERV_NUM){
                            isGood = false;
                            break;
                        }
                    }
                }else{
                    // The value 4 covers the record separator, any non-ACGT letter and lowercase
                    // bases, and it ends the window, so no window spans two records.
                    isGood = false;
                    break;
                }                
            }// j
            
            isGoodStartSite[i] = isGood;
        }// i        
    }


    public void convertSeqToByte(){
        for(int i=0; i< inputSeq.length; i++){
            // Converts in place with the case-sensitive mapping, so lowercase bases become 4 and
            // are excluded from every window.
            inputSeq[i] = convertIUBcodeToNumCaseSensitive(inputSeq[i]);
        }
    }
    
    public static byte convertIUBcodeToNumCaseSensitive(byte c){
        // The byte is widened to char, so negative bytes become large char values and map to 4.
        return convertIUBcodeToNumCaseSensitive((char)c);
    }

    public static byte convertIUBcodeToNum(byte c){
        return convertIUBcodeToNum((char)c);
    }

    public static byte convertIUBcodeToNumCaseSensitive(char c){
        byte result;
        if( c == 'A'){
            result = 0;
        }else if(c == 'C'){
            result = 1;
        }else if(c == 'G'){
            result = 2;
        }else if(c == 'T'){
            result = 3;
        }else{
            result = 4; // for other IUB codes
        }  
        
        return result;
    }
    
    public static byte convertIUBcodeToNum(char c){
        byte result;
        if( c == 'A' || c == 'a'){
            result = 0;
        }else if(c == 'C' || c == 'c'){
            result = 1;
        }else if(c == 'G' || c == 'g'){
            result = 2;
        }else if(c == 'T' || c == 't'){
            result = 3;
        }else{
            result = 4; // for other IUB codes
        }  
        
        return result;
    }
    
    public static String convertNumToIUBcode(String numStr){
        return convertNumToIUBcode(numStr.toCharArray());
    }
    
    public static String convertNumToIUBcode(char[] cArray){
        char[] out = new char[cArray.length];
        for(int i=0; i< out.length; i++){
            out[i] = convertNumToIUBcode(cArray[i]);
        }
        return new String(out);
    }
    
    /**
     * Used for node prefixes, which hold numeric base codes as bytes.
     */
    public static String convertNumToIUBcode(byte[] cArray){
        char[] out = new char[cArray.length];
        for(int i=0; i< out.length; i++){
            out[i] = convertNumToIUBcode((char)cArray[i]);
        }
        return new String(out);
    }
    
    /**
     * Maps 0..10 to the letters shown and returns any other value unchanged; for example a prefix
     * byte 2 becomes 'G'.
     */
    public static char convertNumToIUBcode(char c){
        char out;
        
        if(c == 0){
            out = 'A';
        }else if(c == 1){
            out = 'C';
        }else if(c == 2){
            out = 'G';
        }else if(c == 3){
            out = 'T';
        }else if(c == 4){
            out = 'K';
        }else if(c == 5){
            out = 'M';
        }else if(c == 6){
            out = 'R';
        }else if(c == 7){
            out = 'S';
        }else if(c == 8){
            out = 'W';
        }else if(c == 9){
            out = 'Y';
        }else if(c == 10){
            out = 'n';
        }else{
            out = c;
        }
        
        return out;            
    }
    
    public void readSeqAndProfile(String inputFastaFile) throws IOException{
        File f = new File(inputFastaFile);
        if(!f.exists()){
            System.err.println("Could not open " + inputFastaFile);
            System.exit(1);
        }
        FileReader input=new FileReader(f);
        BufferedReader iStrm=new BufferedReader(input);
        
        ArrayList seqList = new ArrayList();
        ArrayList profileList = new ArrayList();
        
        String str;    
        while ((str = iStrm.readLine()) != null){
            // A record is read as exactly three lines: the '>' line, one sequence line and one
            // score line; other lines outside records are skipped.
            if(str.startsWith(">")){
                str = iStrm.readLine();
                seqList.add(str);
                
                str = iStrm.readLine();
                profileList.add(str);
            }
        }
        
        input.close();
        
        int length = 0;
        for(int i=0; i< seqList.size(); i++){
            str = (String)seqList.get(i);
            length += str.length();
        }
        // One extra byte per record holds the separator; records of 5 and 7 bases give arrays of
        // 14.
        length += seqList.size();
        
        inputSeq = new byte[length];
        inputProfile = new byte[length];
        
        int index = 0;
        for(int i=0; i< seqList.size(); i++){
            str = (String)seqList.get(i);
            char[] chars = str.toCharArray();
            for(int j=0; j< chars.length; j++){
                inputSeq[index++] = (byte)chars[j];
            }            
            // 'X' later converts to 4, which checkMotifStartSite rejects.
            inputSeq[index++] = 'X'; // separates the sequences
        }
        
        seqList.clear();
        
        index = 0;
        for(int i=0; i< profileList.size(); i++){
            str = (String)profileList.get(i);
            char[] chars = str.toCharArray();
            for(int j=0; j< chars.length; j++){
                // A digit character '0'..'9' becomes its value 0..9; each score line must match
                // its sequence line in length so the two arrays stay aligned index for index.
                inputProfile[index++] = (byte)
                    (chars[j] - '0');
            }            
            // The separator position gets score 0.
            inputProfile[index++] = 0;
        }
        
        profileList.clear();

    }
}
