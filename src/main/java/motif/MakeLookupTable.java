/*
 * Indexes every 12-base window of a FASTA-style file, whose first line is skipped, by where it
 * starts. main runs a fixed order: map bases to 0–3 with 4 for anything else, mark starts whose
 * whole window is A/C/G/T, count each k-mer, size one array per k-mer, refill positions in an
 * identical second pass, then write positions and counts. A key reads the bases as a base-4
 * number, first base most significant, so keys run 0 to 16777215.
 */
package motif;

import gnu.trove.TByteArrayList;
import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class MakeLookupTable {
	private byte inputSeq[];
	private boolean[] isGoodStartSite;
	private static int WIDTH = 12;
	private static int SIZE = 16777216;//4 to the 12th;
	private TIntArrayList[] kmerList;
	private int[] kmerFreq;
	/**
	 * table[key] holds the start positions of k-mer key in ascending order; currPos[key] is its
	 * next free slot while filling.
	 */
	private int[][] table;
	private int[] currPos;
	
	
	public static void main(String[] args) throws IOException{
		if(args.length<3) {
			System.err.println("Usage: java MakeLookupTable seq.fa tableFile.body kmerFile.info");
			System.exit(1);
		}
		String seqFile= args[0];
		String tableFile= args[1];
		String kmerFile = args[2];
		
		MakeLookupTable table = new MakeLookupTable(seqFile);
		
		table.convertSeqToByte();
		table.checkMotifStartSite();
		
		table.findKmerFreq();
		
		table.initTable();
		table.generateLookupTable();
		
		table.outputTable(tableFile);
		table.outputKmerInfo(kmerFile);
		
		System.exit(0);
	}
	
	public MakeLookupTable() {}
	
	public MakeLookupTable(String chrFile) throws IOException{
		this.readChrSeq(chrFile);
		
		this.kmerFreq = new int[SIZE];
		for(int i=0; i<this.kmerFreq.length; i++) {
			kmerFreq[i] = 0;
		}
		
	}
	
	public void initTable() {
		//init table[][]
		this.table = new int[SIZE][];
		for(int i=0; i<this.table.length; i++) {
			// Each array is sized from findKmerFreq's count, so findKmerFreq must run first and
			// generateLookupTable must visit exactly the same positions.
			table[i] = new int[this.kmerFreq[i]];
		}
		this.currPos = new int[SIZE];
		for(int i=0; i<this.currPos.length; i++) {
			this.currPos[i] = 0;
		}
	}
	
	public void generateLookupTable() {
		int i, j, k, key = 0;
		int[] valueList = new int[WIDTH];
		for(i=0; i<valueList.length; i++) {
			valueList[i] =  (int) Math.pow(4, WIDTH-1-i);
		}
		
		if(this.isGoodStartSite[0]) {
			key = 0;
			
			for(k=0; k<WIDTH; k++) {
				key += valueList[k]*this.inputSeq[0+k];
			}
			this.table[key][this.currPos[key]] = 0;
			this.currPos[key] ++;
		}
		
		
		for(j=1; j<this.inputSeq.length; j++) {
			if(this.isGoodStartSite[j]) {
				// A new run of good starts needs the full 12-base sum; inside a run the key is
				// updated from the previous one in constant time.
				if(!this.isGoodStartSite[j-1]) {
					key = 0;
					for(k=0; k<WIDTH; k++) {
						key += valueList[k]*this.inputSeq[0+j+k];
					}
					
				}else {
					//roll the key: drop the leading base, append the next one
					key = (key - this.inputSeq[j-1]*valueList[0]) *4 + this.inputSeq[j+WIDTH-1];
				}
				
				this.table[key][this.currPos[key]] = j;
				this.currPos[key] ++;
			}
		}
		
		
		
	}
	
	public void findKmerFreq() {
		int i, j, k, key = 0;
		int[] valueList = new int[WIDTH];
		for(i=0; i<valueList.length; i++) {
			valueList[i] =  (int) Math.pow(4, WIDTH-1-i);
		}
		
		if(this.isGoodStartSite[0]) {
			key = 0;
			
			for(k=0; k<WIDTH; k++) {
				key += valueList[k]*this.inputSeq[0+k];
			}
			this.kmerFreq[key]++;
		}
		
		//check kmer at other locations
		for(j=1; j<this.inputSeq.length; j++) {
			if(this.isGoodStartSite[j]) {
				if(!this.isGoodStartSite[j-1]) {
					key = 0;
					for(k=0; k<WIDTH; k++) {
						key += valueList[k]*this.inputSeq[j+k];
					}
				}else {
					// Subtract the leaving base times 4^11, shift by 4, add the entering base:
					// leaving C (1) and entering G (2) turn K into (K - 4194304)*4 + 2. A good j
					// after a good j-1 keeps both windows all A/C/G/T.
					key = (key - this.inputSeq[j-1]*valueList[0]) *4 + this.inputSeq[j+WIDTH-1];
				}
				this.kmerFreq[key] ++;
			}
		}
	}
	
	
	public void convertSeqToByte() {
		for(int i=0; i<this.inputSeq.length; i++) {
			this.inputSeq[i] = MakeLookupTable.convertIUBcodeToNum(this.inputSeq[i]);
		}
	}
	
	public void checkMotifStartSite() {
		this.isGoodStartSite = new boolean[this.inputSeq.length];
		for(int i=0; i<this.inputSeq.length; i++) {
			// A non-ACGT base at i marks i and the 11 positions before it as bad starts, clearing
			// flags already set, since each of those windows includes it; j <= i stops at the
			// sequence start.
			if(this.inputSeq[i] < 4) {
				this.isGoodStartSite[i] = true;
			}else {
				for(int j=0; j<WIDTH; j++) {
					if(j <= i) {
						this.isGoodStartSite[i-j] = false;
					}else {
						break;
					}
				}
			}
		}
		
		//no full k-mer fits in the last WIDTH-1 positions
		for(int i=this.inputSeq.length - WIDTH + 1; i<this.inputSeq.length; i++) {
			this.isGoodStartSite[i] = false;
		}
	}
	
	
	public static byte convertIUBcodeToNum(byte code) {
		return MakeLookupTable.convertIUBcodeToNum( (char)code );
	}
	
	/**
	 * Any character besides A, C, G, T in either case maps to 4, like N, which checkMotifStartSite
	 * treats as a break.
	 */
	public static byte convertIUBcodeToNum(char c) {
		int aChar = 4;
	    switch(c){
			case 'A':
			case 'a':{
				aChar = 0;
				break;
			}
			case 'C':
			case 'c':{
				aChar = 1;
				break;
			}
			case 'G':
			case 'g':{
				aChar = 2;
				break;
			}
			case 'T':
			case 't':{
				aChar = 3;
				break;
			}
			case 'N':
			case 'n':{
				aChar = 4;
				break;
			}
	   }
	   return (byte)aChar;
	}
	
	
	/**
	 * Writes every position as a 4-byte big-endian int, grouped by ascending key with no
	 * separators; the counts file is needed to find where each key's block starts.
	 */
	public void outputTable(String filename) throws IOException {
		
		FileOutputStream fs = new FileOutputStream(filename);
		DataOutputStream dataBody = new DataOutputStream(fs);
		
		for(int i=0; i<this.table.length; i++) {
			for(int j=0; j<this.table[i].length; j++) {
				dataBody.writeInt(this.table[i][j]);
			}
		}
		dataBody.close();
	}
	
	public void outputKmerInfo(String filename) throws IOException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
		for(int i=0; i<this.kmerFreq.length; i++) {
			writer.println(i+"\t"+this.kmerFreq[i]);
		}
		writer.close();
	}
	
	
	
	public void readChrSeq(String filename) throws IOException {
		File file = new File(filename);
		if(!file.exists()) {
			System.err.println("Could not open "+filename);
			System.exit(1);
		}
		FileReader freader = new FileReader(file);
		BufferedReader reader = new BufferedReader(freader);
		
		TByteArrayList chrChrList;
		chrChrList = new TByteArrayList(245522847);
		
		//skip the header line
		reader.readLine();
		String line = null;
		while((line=reader.readLine())!=null)
		{
			// Lines are joined without line breaks into one continuous sequence; any header after
			// the first line would be read as bases.
			chrChrList.add(line.getBytes());
		}
		reader.close();
		this.inputSeq = chrChrList.toNativeArray();
	}
	
	
	

}
