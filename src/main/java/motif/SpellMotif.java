/*
 * Reads sequences into one byte array, separated by 'X', codes bases as 0–3 for ACGT and 4 for
 * anything else, and marks the positions where a WIDTH-long window holds only codes 0–3.
 * spellSequenceToTree passes each marked start to SuffixMotifTree.implementChild, and main then
 * expands that tree into a MismatchMotifTree whose results go to the output file. The calls must
 * run in order: readSeq (through the constructor), convertSeqToByte, checkMotifStartSite, then
 * realizeMotifTree. The static converters translate between letters and codes in both directions.
 */
package motif;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Generate spelling tree related with motif searching
 *
 * 0-3:ACGT
 * 4: any other base
 */

public class SpellMotif {

    /**
     * Holds raw characters after readSeq, then their codes after convertSeqToByte.
     */
    private byte[] inputSeq;
    /**
     * True at i when positions i to i+WIDTH-1 hold only codes 0–3.
     */
    private boolean[] isGoodStartSite;
    
    /**
     * Besides the tree width, this also sets how far checkMotifStartSite clears starts and the
     * maximum depth of the mismatch tree.
     */
    private static int WIDTH = 15; // spell width as root width

    public static void main(String[] argv) throws IOException{
	
	if (argv.length < 2){
	    System.err.println("Usage: java SpellMotif seq.fa outFile");
	    System.exit(1);
	}
	String seqFile = argv[0];
	String outFile = argv[1];
	
	SpellMotif motifSpeller = new SpellMotif(seqFile);
	Runtime.getRuntime().gc();

	motifSpeller.convertSeqToByte();
	motifSpeller.checkMotifStartSite();
	
	System.err.println("done -- sequence converted to number");	
	Runtime runtime = Runtime.getRuntime();
	System.err.println(runtime.freeMemory() + "\t" + runtime.totalMemory() + "\t" + runtime.maxMemory());

	SuffixMotifTree suffixMotifTree = motifSpeller.realizeMotifTree();

	long startTime = new Date().getTime();
	System.err.println("Start time " + startTime);
	
	System.err.println("Expand to mismatch tree");
	// The mismatch limit of 1, depth WIDTH, minimum count 15 and output file are all set as static
	// values before expandMotif runs.
	MismatchMotifTree mismatchMotifTree = new MismatchMotifTree();
	mismatchMotifTree.initRoot(suffixMotifTree);
	MismatchMotifTree.setMaxMismatchNum(1);

	MismatchMotifTree.setMaxDepth(WIDTH);
	MismatchMotifTree.setMinCountNum(15);
	MismatchMotifTree.initPrintWriter(outFile);
	mismatchMotifTree.expandMotif();
	mismatchMotifTree.flushOut();
	
	long duration = new Date().getTime() - startTime;
	System.err.println("Expand time: " + duration);

	System.err.println("done -- search mismatch");
	System.err.println(runtime.freeMemory() + "\t" + runtime.totalMemory() + "\t" + runtime.maxMemory());

	System.exit(0);
    }

    public SpellMotif(){
    }
    
    public SpellMotif(String fastaFile) throws IOException{
	readSeq(fastaFile);
    }

    public void spellSequenceToTree(SuffixMotifTree suffixMotifTree, int width){
	// The last start is length-width-1, so the window i to i+width-1 always lies inside the array.
	int l0 = inputSeq.length - width;
	for (int i = 0; i < l0; i++){
	    if (isGoodStartSite[i]){
		suffixMotifTree.implementChild(i, width);
	    }
	}
    }

    public SuffixMotifTree realizeMotifTree(){
	SuffixMotifTree suffixMotifTree = new SuffixMotifTree();
	SuffixMotifTree.setSeqFasta(inputSeq);
	
	System.err.println("start -- spell sequence");

	spellSequenceToTree(suffixMotifTree, WIDTH);
	System.err.println("done -- build suffix motif tree");
	Runtime runtime = Runtime.getRuntime();
	System.err.println(runtime.freeMemory() + "\t" + runtime.totalMemory() + "\t" + runtime.maxMemory());

	return suffixMotifTree;      // spelling tree
    }

    
    public static void printOutBottomMotif(MismatchMotifTree mismatchMotifTree){
	MismatchMotifTree[] bottomNodes = mismatchMotifTree.getBottomNodes();
	// Prints each leaf's path as letters with its count, tab-separated, on standard output.
	if ( bottomNodes == null ){ return; }
	for (int b = 0; b < bottomNodes.length; b++){
	    String prefix = convertNumToIUBcode( bottomNodes[b].getPrefix() );
	    int count = bottomNodes[b].getCount();
	    System.out.println(prefix + "\t" + count);
	}
    }
    
    public static void printOutBottomMotif(SuffixMotifTree suffixMotifTree){
	SuffixMotifTree[] bottomNodes = suffixMotifTree.getBottomNodes();
	if ( bottomNodes == null ){return;}
	for (int b = 0; b < bottomNodes.length; b++){
	    String prefix = convertNumToIUBcode( bottomNodes[b].getPrefix() );
	    int count = bottomNodes[b].getCount();
	    System.out.println(prefix + "\t" + count);
	}
    }
    
    
    public void convertSeqToByte(){
	for (int i = 0; i < inputSeq.length; i++){
	    // The case-sensitive mapping turns lowercase letters and the 'X' separators into 4, so
	    // they block start sites.
	    inputSeq[i] = convertIUBcodeToNumCaseSensitive(inputSeq[i]);
	}
    }
    
    public void checkMotifStartSite(){
	isGoodStartSite = new boolean[inputSeq.length];
	for (int i = 0; i < inputSeq.length; i++){
	    if (inputSeq[i] < 4){ // A, C, G, T
		isGoodStartSite[i] = true;
	    }else{
		// A code of 4 or more at i clears every start from i-WIDTH+1 to i, stopping at 0. For
		// example, with WIDTH 15 an 'X' at 20 clears 6..20. Positions later in the array are set
		// true only when they are reached.
		for (int k = 0; k < WIDTH; k++){
		    if (k <= i){
			isGoodStartSite[i - k] = false;
		    }
		}
	    }
	}
    }
    
    public static byte convertIUBcodeToNumCaseSensitive(byte base){
	return convertIUBcodeToNumCaseSensitive( (char)base );
    }

    public static byte convertIUBcodeToNum(byte base){
	return convertIUBcodeToNum( (char)base );
    }

    /**
     * 0, 1, 2, 3, 4
     * A, C, G, T, other
     */
    public static byte convertIUBcodeToNumCaseSensitive(char base){
	int base2;
	if (base == 'A'){
	    base2 = 0;
	}else if (base == 'C'){
	    base2 = 1;
	}else if (base == 'G'){
	    base2 = 2;
	}else if (base == 'T'){
	    base2 = 3;
	}else{
	    base2 = 4;
	}
	return (byte)base2;
    }

    /**
     * Same mapping as the case-sensitive version, but lowercase acgt also give 0–3.
     */
    public static byte convertIUBcodeToNum(char base){
	int base2;
	if (base == 'A' || base == 'a'){
	    base2 = 0;
	}else if (base == 'C' || base == 'c'){
	    base2 = 1;
	}else if (base == 'G' || base == 'g'){
	    base2 = 2;
	}else if (base == 'T' || base == 't'){
	    base2 = 3;
	}else{
	    base2 = 4;
	}
	return (byte)base2;
    }

    public static String convertNumToIUBcode(String seq){
	return convertNumToIUBcode( seq.toCharArray() );
    }

    public static String convertNumToIUBcode(char[] seq){
	char[] iubCode = new char[seq.length];
	for (int i = 0; i < iubCode.length; i++){
	    iubCode[i] = convertNumToIUBcode( seq[i] );
	}
	return new String(iubCode);
    }

    public static String convertNumToIUBcode(byte[] seq){
	char[] iubCode = new char[seq.length];
	for (int i = 0; i < iubCode.length; i++){
	    iubCode[i] = convertNumToIUBcode( (char)seq[i] );
	}
	return new String(iubCode);
    }

    public static char convertNumToIUBcode(char num){
	// Codes 0–3 give ACGT, 4–9 give K, M, R, S, W, Y, and 10 gives 'n'. Any other value is
	// returned unchanged.
	if (num == 0){
	    return 'A';
	}else if (num == 1){
	    return 'C';
	}else if (num == 2){
	    return 'G';
	}else if (num == 3){
	    return 'T';
	}else if (num == 4){
	    return 'K';
	}else if (num == 5){
	    return 'M';
	}else if (num == 6){
	    return 'R';
	}else if (num == 7){
	    return 'S';
	}else if (num == 8){
	    return 'W';
	}else if (num == 9){
	    return 'Y';
	}else if (num == 10){
	    return 'n';
	}else{
	    return num;
	}
    }

    public void readSeq(String fastaSeqFile) throws IOException{

	String[] fastaOrig = GeneUtil.readFileToStringArray(fastaSeqFile);
	Vector fasta = new Vector();
	for (int i = 0; i < fastaOrig.length; i++){
	    // Only the single line after each '>' header is kept as that record's sequence, and other
	    // lines are skipped.
	    if ( fastaOrig[i].startsWith(">") ){ // store
		i++;                          // sequence
		fasta.addElement( fastaOrig[i] );
	    }
	}
	String[] seq = (String[])fasta.toArray(new String[fasta.size()]);
	int len = 0;
	for (int i = 0; i < seq.length; i++){
	    len += seq[i].length();
	}
	// One extra byte per record holds an 'X'. For example, "ACG" and "TT" become "ACGXTTX", length
	// 7, so no valid window crosses two records.
	inputSeq = new byte[ len + seq.length ];  // split by 'X' to avoid extending sequence overlap
	int cnt = 0;
	for (int i = 0; i < seq.length; i++){
	    char[] base = seq[i].toCharArray();
	    for (int j = 0; j < base.length; j++){
		inputSeq[ cnt++ ] = (byte)( base[j] );
	    }
	    inputSeq[ cnt++ ] = (byte)'X'; 
	}
    }
}
