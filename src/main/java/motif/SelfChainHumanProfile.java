/*
 * Finds pairs of similar stretches among a set of sequences and prints them as scored matches on
 * the forward or reverse strand. The sequence file gives, for each record, a base line and a line
 * of per-base digits; the digits are turned into a per-base conserved flag that sets how much each
 * compared base counts. Every occurrence of a listed seed k-mer (or its reverse complement) is
 * indexed, then every pair of occurrences of the same seed is extended left and right with
 * weighted scoring. main fixes the required order: read, set parameters, init, locateKmers,
 * extendKmers, flush.
 */
package motif;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class SelfChainHumanProfile {

	
	/**
	 * One row per record read, holding raw characters until init converts them to codes 0-3 for A,
	 * C, G, T and 4 for anything else.
	 */
	private byte[][] inputSeq;
	/**
	 * Per-base digit values read alongside each sequence; released once evaluateBaseConservation
	 * has turned them into isConserved.
	 */
	private byte[][] branchLen;
	private boolean[][] isConserved;
	/**
	 * Seed k-mers, one per line of the seed file; their index is the key into the three parallel
	 * seedLocation arrays.
	 */
	private byte[][] seedList;
	/**
	 * Maps a seed's base-4 code from baseArrayToInt to its index in seedList; if two seeds share a
	 * code, the later one's index wins.
	 */
	private TIntIntHashMap seedIndexMap;
	/**
	 * For each seed, parallel lists of row, start column and strand flag (1 forward, 0 reverse
	 * complement), one entry per occurrence.
	 */
	private TIntArrayList[] seedLocationRow;
	private TIntArrayList[] seedLocationCol;
	private TIntArrayList[] seedLocationStrand;
	
	/**
	 * Two occurrences in the same row whose starts are fewer than this many columns apart are not
	 * paired.
	 */
	private static int BLOCK_WIDTH = 20;
	private static int SEED_SIZE = 8;
	private static double MAX_CONTIG_MISMATCH_SCORE = 1;
	private static double MIN_MATCH_SCORE = 10;
	private static int BRANCH_LEN_THRESHOLD = 8;
	/**
	 * Extension stops at the second consecutive mismatch, because the count must exceed this
	 * value.
	 */
	private static int MAX_CONTIG_MISMATCH = 1;
	private static PrintWriter OUT;
	private static boolean CASE_SENSITIVE = true;
	
	public static void main(String[] args) throws IOException{
		if(args.length < 5) {
			System.err.println("Usage: java SelfChainHumanProfile seq.fa seedList outFile MIN_MATCH_SCORE " +
					"BRANCH_LEN_THRESHOLD");
			System.exit(1);
		}
		
		String seqFile = args[0];
		String seedFile = args[1];
		
		SelfChainHumanProfile profile = new SelfChainHumanProfile(seqFile, seedFile);
		// The two thresholds must be set before init, because evaluateBaseConservation reads
		// BRANCH_LEN_THRESHOLD while building isConserved.
		initPrintWriter(args[2]);
		MIN_MATCH_SCORE = Double.valueOf(args[3]);
		BRANCH_LEN_THRESHOLD = Integer.valueOf(args[4]);
		Runtime.getRuntime().gc();
		System.err.println("done -- reading sequence");
		System.err.println(profile.inputSeq.length + "\t" + profile.seedList.length + "\t" +
				profile.branchLen.length);
		profile.init();
		profile.locateKmers();
		System.err.println("done -- hash kmer positions");
		profile.extendKmers();
		OUT.flush();
		Runtime runTime = Runtime.getRuntime();
		System.err.println(runTime.freeMemory() + "\t" + runTime.totalMemory() + "\t" +
				runTime.maxMemory());
		
	}
	
	/**
	 * Leaves every field null, so init and the later steps cannot run on an instance built this
	 * way.
	 */
	public SelfChainHumanProfile(){
		
	}
	
	public SelfChainHumanProfile(String fileName) throws IOException{
		readSeq(fileName);
	}
	
	/**
	 * Only this constructor loads both inputs that init needs.
	 */
	public SelfChainHumanProfile(String fileName, String seedFileName) throws IOException{
		readSeq(fileName);
		readSeedList(seedFileName);
	}
	
	/**
	 * Converts bases in place, so it must run exactly once and before locateKmers; it also
	 * allocates the per-seed occurrence lists that locateKmers fills.
	 */
	public void init(){
		convertBaseToNum(inputSeq);
		convertBaseToNum(seedList);
		evaluateBaseConservation();
		seedIndexMap = new TIntIntHashMap(seedList.length);
		for(int i = 0; i < seedList.length; i++){
			seedIndexMap.put(baseArrayToInt(seedList[i]), i);
		}
		// locate seed kmers
		seedLocationRow = new TIntArrayList[seedList.length];
		seedLocationCol = new TIntArrayList[seedList.length];
		seedLocationStrand = new TIntArrayList[seedList.length];
		for(int i = 0; i < seedList.length; i++){
			seedLocationRow[i] = new TIntArrayList(100);
			seedLocationCol[i] = new TIntArrayList(100);
			seedLocationStrand[i] = new TIntArrayList(100);
		}
		
	}
	
	/**
	 * A base counts as conserved when its digit is at least BRANCH_LEN_THRESHOLD. Setting
	 * branchLen to null afterwards means a second call would fail on the null array.
	 */
	public void evaluateBaseConservation(){
		isConserved = new boolean[branchLen.length][];
		for(int i = 0; i < branchLen.length; i++){
			isConserved[i] = new boolean[branchLen[i].length];
			for(int j = 0; j < branchLen[i].length; j++){
				if(branchLen[i][j] >= BRANCH_LEN_THRESHOLD){
					isConserved[i][j] = true;
				}
				else{
					isConserved[i][j] = false;
				}
			}
		}
		branchLen = null;
	}
	
	// for each seed, retrieve the positions 
	// and extend each kmer to its partners
	public void extendKmers(){
		for(int i = 0; i < seedList.length; i++){
			extendKmersForOneSeed(seedLocationRow[i], seedLocationCol[i], seedLocationStrand[i]);
		}
	}
	// for each kmer, extend it to all of its kmer partners
	public void extendKmersForOneSeed(TIntArrayList rows, TIntArrayList cols, 
			TIntArrayList strands){
		for(int i = 0; i < rows.size(); i++){
			int row0 = rows.get(i);
			int col0 = cols.get(i);
			int strand0 = strands.get(i);
			for(int j = i + 1; j < rows.size(); j++){
				int row1 = rows.get(j);
				int col1 = cols.get(j);
				int strand1 = strands.get(j);
				
				// prevent counting extremely duplicated
				if((row0 == row1) && (Math.abs(col1-col0) < BLOCK_WIDTH)){
					continue;
				}
				if(strand0 == strand1){
					getChainForOneSeed(row0, col0, row1, col1);
				}
				else{
					// reverse the positions
					getChainForOneSeedInReverseStrand(row0, col0, row1, col1);
				}
			}
		}
	}
	
	/**
	 * Scores a pair where row2 runs opposite to row1. A base matches when it equals 3 minus its
	 * partner, because the codes pair A=0 with T=3 and C=1 with G=2. Moving left on row1 walks
	 * right on row2 past its window, and the reverse holds for the other side.
	 */
	public void getChainForOneSeedInReverseStrand(int row1, int pos1, int row2, int pos2){
		double leftScore = 0;
		double tmpLeftScore = 0;
		double mismatchScore = 0;
		int mismatchCount = 0;
		int leftExtendLength = 0;
		double maxLeftScore = 0;
		double weight;
		// extend to left
		for(int i = pos1-1, j=pos2+SEED_SIZE; i >= 0 && j < inputSeq[row2].length && 
				inputSeq[row1][i] <= 3 && inputSeq[row2][j] <= 3; i--, j++){
			// Weight is 1 when both bases are conserved, 0.5 when one is, and 0.25 when neither
			// is.
			boolean isRow1Conserved = isConserved[row1][i];
			boolean isRow2Conserved = isConserved[row2][j];
			if(isRow1Conserved && isRow2Conserved){
				weight = 1;
			}
			else if(!isRow1Conserved && !isRow2Conserved){
				weight = 0.25;
			}
			else{ // one is conserved and the other is not
				weight = 0.5;
			}
			if(inputSeq[row1][i] == (3-inputSeq[row2][j])){
				tmpLeftScore += weight;
				mismatchScore = 0;
				mismatchCount = 0;
			}
			else{
				tmpLeftScore -= weight;
				mismatchScore += weight;
				mismatchCount++;
			}
			// Matches reset both mismatch trackers, so only unbroken runs of mismatches end the
			// extension.
			if(mismatchCount > MAX_CONTIG_MISMATCH){
				break;
			}
			if(mismatchScore > MAX_CONTIG_MISMATCH_SCORE){
				break;
			}
			// Only a new best running score moves the extension end, so trailing mismatches are
			// trimmed. With weight 1 and the sequence match, mismatch, match, match, the scores
			// are 1, 0, 1, 2, the best is 2 and the extension length is 4.
			if(tmpLeftScore > maxLeftScore){
				maxLeftScore = tmpLeftScore;
				leftExtendLength = pos1 - i;
			}
			
		}
		
		leftScore = maxLeftScore;
		
		// extend to right
		double rightScore = 0;
		double tmpRightScore = 0;
		mismatchScore = 0;
		mismatchCount = 0;
		int rightExtendLength = 0;
		double maxRightScore = 0;
		
		for(int i = pos1+SEED_SIZE, j = pos2-1; i < inputSeq[row1].length && j >= 0 &&
				inputSeq[row1][i] <= 3 && inputSeq[row2][j] <= 3; i++, j--){
			boolean isRow1Conserved = isConserved[row1][i];
			boolean isRow2Conserved = isConserved[row2][j];
			if(isRow1Conserved && isRow2Conserved){
				weight = 1;
			}
			else if((!isRow1Conserved && !isRow2Conserved)){
				weight = 0.25;
			}
			else{
				weight = 0.5;
			}
			if(inputSeq[row1][i] == (3-inputSeq[row2][j])){
				tmpRightScore += weight;
				mismatchScore = 0;
				mismatchCount = 0;
			}
			else{
				tmpRightScore -= weight;
				mismatchScore += weight;
				mismatchCount++;
			}
			
			if(mismatchCount > MAX_CONTIG_MISMATCH){
				break;
			}
			if(mismatchScore > MAX_CONTIG_MISMATCH_SCORE){
				break;
			}
			
			if(tmpRightScore > maxRightScore){
				maxRightScore = tmpRightScore;
				// Counts bases past the window's end, so i = pos1+SEED_SIZE gives a length of 1.
				rightExtendLength = i - pos1 - SEED_SIZE + 1;
			}
		}
		rightScore = maxRightScore;
		
		// compute the central seed score
		double seedScore = 0;
		// Pairs row1's window from its start with row2's window from its end, so the core is also
		// compared as a reverse complement.
		for(int i = pos1, j = pos2+SEED_SIZE-1; i < pos1+SEED_SIZE && j >= pos2; i++, j--){
			boolean isRow1Conserved = isConserved[row1][i];
			boolean isRow2Conserved = isConserved[row2][j];
			if(isRow1Conserved && isRow2Conserved){
				weight = 1;
			}
			else if(!isRow1Conserved && !isRow2Conserved){
				weight = 0.25;
			}
			else{
				weight = 0.5;
			}
			if(inputSeq[row1][i] == (3-inputSeq[row2][j])){
				seedScore += weight;
			}
			else{
				seedScore -= weight;
			}
		}
		double totalScore = seedScore + leftScore + rightScore;
		if(totalScore >= MIN_MATCH_SCORE){
			int start1 = pos1 - leftExtendLength;
			// Row1's right extension lies to the left of row2's window, so row2's start moves back
			// by rightExtendLength.
			int start2 = pos2 - rightExtendLength;
			int len = SEED_SIZE + leftExtendLength + rightExtendLength;
			// Output columns are row1, start1, row2, start2, aligned length, strand sign and total
			// score.
			OUT.println(row1 + "\t" + start1 + "\t" + row2 + "\t" + start2 + "\t"
					+ len + "\t-\t" + totalScore);
		}
				
	}
	
	// extend a pair of k-mer positions to its full view
	public void getChainForOneSeed(int row1, int pos1, int row2, int pos2){
		double leftScore = 0;
		double tmpLeftScore = 0;
		double mismatchScore = 0;
		int mismatchCount = 0;
		int leftExtendLength = 0;
		double maxLeftScore = 0;
		double weight;
		// extend to left
		for(int i = pos1-1, j=pos2-1; i >= 0 && j >= 0 && 
				inputSeq[row1][i] <= 3 && inputSeq[row2][j] <= 3; i--, j--){
			boolean isRow1Conserved = isConserved[row1][i];
			boolean isRow2Conserved = isConserved[row2][j];
			if(isRow1Conserved && isRow2Conserved){
				weight = 1;
			}
			else if(!isRow1Conserved && !isRow2Conserved){
				weight = 0.25;
			}
			else{
				weight = 0.5; // one is conserved and the other is not
			}
			if(inputSeq[row1][i] == inputSeq[row2][j]){
				tmpLeftScore += weight;
				mismatchScore = 0;
				mismatchCount = 0;
			}
			else{
				tmpLeftScore -= weight;
				mismatchScore += weight;
				mismatchCount++;
			}
			if(mismatchCount > MAX_CONTIG_MISMATCH){
				break;
			}
			if(mismatchScore > MAX_CONTIG_MISMATCH_SCORE){
				break;
			}
			if(tmpLeftScore > maxLeftScore){
				maxLeftScore = tmpLeftScore;
				leftExtendLength = pos1 - i;
			}
			
		}
		
		leftScore = maxLeftScore;
		
		// extend to right
		double rightScore = 0;
		double tmpRightScore = 0;
		mismatchScore = 0;
		mismatchCount = 0;
		int rightExtendLength = 0;
		double maxRightScore = 0;
		
		for(int i = pos1+SEED_SIZE, j = pos2+SEED_SIZE; i < inputSeq[row1].length && j < inputSeq[row2].length &&
				inputSeq[row1][i] <= 3 && inputSeq[row2][j] <= 3; i++, j++){
			boolean isRow1Conserved = isConserved[row1][i];
			boolean isRow2Conserved = isConserved[row2][j];
			if(isRow1Conserved && isRow2Conserved){
				weight = 1;
			}
			else if((!isRow1Conserved && !isRow2Conserved)){
				weight = 0.25;
			}
			else{
				weight = 0.5;
			}
			if(inputSeq[row1][i] == inputSeq[row2][j]){
				tmpRightScore += weight;
				mismatchScore = 0;
				mismatchCount = 0;
			}
			else{
				tmpRightScore -= weight;
				mismatchScore += weight;
				mismatchCount++;
			}
			
			if(mismatchCount > MAX_CONTIG_MISMATCH){
				break;
			}
			if(mismatchScore > MAX_CONTIG_MISMATCH_SCORE){
				break;
			}
			
			if(tmpRightScore > maxRightScore){
				maxRightScore = tmpRightScore;
				// A value of 0 means no base past the window improved the score.
				rightExtendLength = i - pos1 - SEED_SIZE + 1;
			}
		}
		rightScore = maxRightScore;
		
		// compute the central seed score
		double seedScore = 0;
		for(int i = pos1, j = pos2; i < pos1+SEED_SIZE && j < pos2+SEED_SIZE; i++, j++){
			boolean isRow1Conserved = isConserved[row1][i];
			boolean isRow2Conserved = isConserved[row2][j];
			if(isRow1Conserved && isRow2Conserved){
				weight = 1;
			}
			else if(!isRow1Conserved && !isRow2Conserved){
				weight = 0.25;
			}
			else{
				weight = 0.5;
			}
			if(inputSeq[row1][i] == inputSeq[row2][j]){
				seedScore += weight;
			}
			else{
				seedScore -= weight;
			}
		}
		double totalScore = seedScore + leftScore + rightScore;
		if(totalScore >= MIN_MATCH_SCORE){
			int start1 = pos1 - leftExtendLength;
			// Both rows move left by the same amount in this orientation, so both starts use
			// leftExtendLength.
			int start2 = pos2 - leftExtendLength;
			int len = SEED_SIZE + leftExtendLength + rightExtendLength;
			OUT.println(row1 + "\t" + start1 + "\t" + row2 + "\t" + start2 + "\t"
					+ len + "\t+\t" + totalScore);
		}
		
	}
	
	// for each seed, find its location
	public void locateKmers(){
		byte[] seed = new byte[SEED_SIZE];
		for(int i = 0; i < inputSeq.length; i++){
			int lastPos = inputSeq[i].length - SEED_SIZE;
			for(int j = 0; j <= lastPos; j++){
				boolean sequenceWhole = true;
				for(int k = 0; k < SEED_SIZE; k++){
					seed[k] = inputSeq[i][j+k];
					// Any code above 3 discards the whole window. With CASE_SENSITIVE set,
					// lowercase letters become 4 and block windows this way.
					if(seed[k] > 3){
						sequenceWhole = false;
						break;
					}
				}
				if(!sequenceWhole){
					continue;
				}
				else{
					// record the position of current kmer
					int forwardRep = baseArrayToInt(seed);
					// if contains, then store it
					if(seedIndexMap.containsKey(forwardRep)){
						int idx = seedIndexMap.get(forwardRep);
						seedLocationRow[idx].add(i);
						seedLocationCol[idx].add(j);
						seedLocationStrand[idx].add(1);
					}
					else{
						// try its reverse complement 
						// reverse the sequence first
						for(int k = 0; k < seed.length/2; k++){
							byte tmp = seed[k];
							seed[k] = seed[seed.length-1-k];
							seed[seed.length-1-k] = tmp;
						}
						// complement the base
						for(int k = 0; k < seed.length; k++){
							seed[k] = (byte) (3-seed[k]);
						}
						int reverseRep = baseArrayToInt(seed);
						if(seedIndexMap.containsKey(reverseRep)){
							int idx = seedIndexMap.get(reverseRep);
							seedLocationRow[idx].add(i);
							seedLocationCol[idx].add(j);
							seedLocationStrand[idx].add(0);
						}
					}
				}
			}
		}
		
		// trim all the arrays to their actual size to reduce memory footprint
		for(int i = 0; i < seedLocationRow.length; i++){
			seedLocationRow[i].trimToSize();
			seedLocationCol[i].trimToSize();
		}
	}
	
	/**
	 * Reads the array as a base-4 number with the first element most significant: A, C, G, T gives
	 * 0*64 + 1*16 + 2*4 + 3 = 27.
	 */
	public static int baseArrayToInt(byte[] arr){
		int rep = 0;
		for(int i = arr.length-1, cnt = 0; i >= 0; i--,cnt++){
			rep += arr[i] * (int)(Math.pow(4, cnt));
		}
		return rep;
	}
	
	
	/**
	 * Overwrites each array in place; the static CASE_SENSITIVE flag chooses whether lowercase
	 * letters map to codes or to 4.
	 */
	public static void convertBaseToNum(byte[][] seqs){
		if(CASE_SENSITIVE){
			for(int i = 0; i < seqs.length; i++){
				for(int j = 0; j < seqs[i].length; j++){
					seqs[i][j] = convertBaseToNumCaseSensitive(seqs[i][j]);
				}
			}
		}
		else{
			for(int i = 0; i < seqs.length; i++){
				for(int j = 0; j < seqs[i].length; j++){
					seqs[i][j] = convertBaseToNumCaseInSensitive(seqs[i][j]);
				}
			}
		}
	}
	
	// case sensitive version
	public static byte convertBaseToNumCaseSensitive(byte b){
		int res = -1;
		switch(b){
		case 'A':
			res = 0;
			break;
		case 'C':
			res = 1;
			break;
		case 'G':
			res = 2;
			break;
		case 'T':
			res = 3;
			break;
		default:
			res = 4;
		}
		return (byte) res;
	}
	// case in-sensitive version
	public static byte convertBaseToNumCaseInSensitive(byte b){
		int res = -1;
		switch(b){
		case 'A':
			res = 0;
			break;
		case 'C':
			res = 1;
			break;
		case 'T':
			res = 3;
			break;
		case 'G':
			res = 2;
			break;
		case 'a':
			res = 0;
			break;
		case 'c':
			res = 1;
			break;
		case 't':
			res = 3;
			break;
		case 'g':
			res = 2;
			break;
		default:
			res = 4;
		}
		return (byte) res;
	}
	
	/**
	 * Maps codes back to letters; code 4 and any other value become 'x'.
	 */
	public static String convertNumToBase(byte[] seq){
		char[] chs = new char[seq.length];
		for(int i = 0; i < seq.length; i++){
			int c = -1;
			switch(seq[i]){
			case 4:
				c = 'x';
				break;
			case 3:
				c = 'T';
				break;
			case 2:
				c = 'G';
				break;
			case 1:
				c = 'C';
				break;
			case 0:
				c = 'A';
				break;
			default:
				c = 'x';
				break;
			}
			chs[i] = (char) c;
		}
		return new String(chs);
	}
	
	/**
	 * A line starting with '>' must be followed directly by its base line and then its digit line;
	 * other lines are skipped. Each digit character becomes its value by subtracting '0', so '9'
	 * gives 9.
	 */
	public void readSeq(String fileName) throws IOException{
		File f = new File(fileName);
		if(!f.exists()){
			System.err.println("Could not open " + fileName);
			System.exit(1);
		}
		
		FileReader fr = new FileReader(f);
		BufferedReader br = new BufferedReader(fr);
		Vector<String> seqTmp = new Vector<String>();
		Vector<String> branchTmp = new Vector<String>();
		String line;
		while((line = br.readLine()) != null){
			if(line.startsWith(">")){
				String seq = br.readLine();
				seqTmp.addElement(seq);
				String branch = br.readLine();
				branchTmp.addElement(branch);
			}
		}
		fr.close();
		inputSeq = new byte[seqTmp.size()][];
		for(int i = 0; i < seqTmp.size(); i++){
			String st = seqTmp.get(i);
			inputSeq[i] = new byte[st.length()];
			char[] chs = st.toCharArray();
			for(int j = 0; j < chs.length; j++){
				inputSeq[i][j] = (byte) chs[j];
			}
		}
		seqTmp.clear();
		branchLen = new byte[branchTmp.size()][];
		for(int i = 0; i < branchTmp.size(); i++){
			String st = branchTmp.get(i);
			branchLen[i] = new byte[st.length()];
			char[] chs = st.toCharArray();
			for(int j = 0; j < chs.length; j++){
				branchLen[i][j] = (byte) (chs[j] - '0');
			}
		}
		branchTmp.clear();
	}
	
	public void readSeedList(String fileName) throws IOException{
		// Each line becomes one seed, kept as raw characters until init converts it; the line is
		// then cleared from the array.
		String[] lines = GeneUtil.readFileToStringArray(fileName);
		seedList = new byte[lines.length][];
		for(int i = 0; i < lines.length; i++){
			seedList[i] = new byte[lines[i].length()];
			char[] chs = lines[i].toCharArray();
			for(int j = 0; j < chs.length; j++){
				seedList[i][j] = (byte) (chs[j]);
			}
			lines[i] = null;
		}
	}
	
	public static void initPrintWriter(String fileName) throws IOException{
		// Output is buffered, so nothing is guaranteed on disk until OUT.flush() in main.
		OUT = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
	}

}
