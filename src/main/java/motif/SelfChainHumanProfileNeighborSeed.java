/*
 * Finds pairs of similar stretches within and between the rows of a sequence file by seeding on
 * fixed-length words from a seed list and extending each pair of seed hits in both directions.
 * main reads the sequences, each with a per-base digit line, and the seed list, then sets the
 * thresholds from its arguments. It then must call init, locateKmers and extendKmers in that
 * order. init encodes bases as 0 to 3 and marks conserved bases, locateKmers records every forward
 * or reverse-complement hit of each seed, and extendKmers pairs hits of the same seed or of seeds
 * one substitution apart. Each pair that scores high enough and is long enough becomes one
 * tab-separated line on the shared static writer.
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
import java.util.ArrayList;

/***********************
A simple self-chaining program.

单侧扩展时，mismatch 连续出现超过 MAX_CONTIG_MISMATCH
或其累计分值超过 MAX_CONTIG_MISMATCH_SCORE 时，该侧停止扩展

***************************/

public class SelfChainHumanProfileNeighborSeed
{
	/**
	 * Rows of the sequence file: raw characters after reading, then base codes 0 to 3 (4 for
	 * anything else) after init.
	 */
	private byte[][] inputSeq;
	/**
	 * Per-base digit values read from the line after each sequence; dropped once isConserved is
	 * built.
	 */
	private byte[][] branchLen;
	/**
	 * True where a base's digit is at least BRANCH_LEN_THRESHOLD; the extension code indexes it
	 * with sequence positions, so each digit line must be as long as its sequence.
	 */
	private boolean[][] isConserved;
	
	private byte[][] seedList;
	/**
	 * Maps the base-4 code of each seed to its index in seedList; if two seeds share a code, the
	 * later index wins.
	 */
	private TIntIntHashMap seedIndexMap;
	/**
	 * Three parallel lists per seed index: the entries at one position give the row, start column
	 * and strand (1 forward, 0 reverse complement) of one hit.
	 */
	private TIntArrayList[] seedLocationRow;
	private TIntArrayList[] seedLocationCol;
	private TIntArrayList[] seedLocationStrand;
	
	/**
	 * Two hits in the same row closer than this many columns are never paired.
	 */
	private static int BLOCK_WIDTH = 20;
	/**
	 * Length of the windows hashed by locateKmers and of the seed core scored by the chain
	 * methods.
	 */
	private static int SEED_SIZE = 8;
	/**
	 * A one-sided extension stops once the weighted sum of mismatches since the last match exceeds
	 * this.
	 */
	private static double MAX_CONTIG_MISMATCH_SCORE = 2.1;
	/**
	 * Lowest total score that is reported; replaced from the command line.
	 */
	private static double MIN_MATCH_SCORE = 10;	
	
	private static int BRANCH_LEN_THRESHOLD = 8;	
	private static int MAX_CONTIG_MISMATCH = 1;
	
	private static PrintWriter OUT;
	private static boolean CASE_SENSITIVE = true;
	
	/**
	 * Lowest total length (left extension plus seed plus right extension) that is written out.
	 */
	private static int MOTIF_LENGTH_THRESHOLD = 14;
	
	/**
	 * Seeds with an index below this are the anchors that extendKmers walks; it must not exceed
	 * the number of seeds.
	 */
	private int primarySeedNum;

	public static void main(String[] args) throws IOException
	{
		// The seven arguments are, in order: sequence file, seed list, output file, minimum score,
		// conservation threshold, anchor count and allowed run of mismatches.
		if (args.length < 7)
		{
			System.err.println("Usage: java SelfChainHumanProfileNeighborSeed seq.fa seedList outFile MIN_MATCH_SCORE BRANCH_LEN_THRESHOLD primarySeedNum MAX_CONTIG_MISMATCH");
			System.exit(1);
		}
		
		String inFastaFile = args[0];			// 就考虑fasta by spec了
		String seedListFile = args[1];
		int seedIndexBound = Integer.valueOf(args[5]);
		
		SelfChainHumanProfileNeighborSeed sch = new SelfChainHumanProfileNeighborSeed(inFastaFile, seedListFile);
		
		initPrintWriter(args[2]);
		sch.primarySeedNum = seedIndexBound;
		
		// The thresholds are set before init, because evaluateBaseConservation reads
		// BRANCH_LEN_THRESHOLD.
		MAX_CONTIG_MISMATCH = Integer.valueOf(args[6]);
		MIN_MATCH_SCORE = Double.valueOf(args[3]);
		BRANCH_LEN_THRESHOLD = Integer.valueOf(args[4]);
		
		System.err.println("seed index3 " + sch.primarySeedNum);
		System.err.println("branch len th " + BRANCH_LEN_THRESHOLD);
		System.err.println("max contig mismatch " + MAX_CONTIG_MISMATCH);
		
		Runtime.getRuntime().gc();
		
		System.err.println("done -- reading sequence");
		System.err.println(sch.inputSeq.length + "\t" + sch.seedList.length + "\t" + sch.branchLen.length);
		
		// init must run before locateKmers, which looks up encoded windows in seedIndexMap, and
		// both must run before extendKmers.
		sch.init();
		sch.locateKmers();		
		System.err.println("done -- hash kmer positions");	
		
		sch.extendKmers();		

		// The writer is buffered, so the output reaches the file only when it is flushed.
		OUT.flush();
		
		Runtime R = Runtime.getRuntime();
		System.err.println(R.freeMemory() + "\t" + R.totalMemory() + "\t" + R.maxMemory());		
	}

	public SelfChainHumanProfileNeighborSeed()
	{
	}
	
	public SelfChainHumanProfileNeighborSeed(String inSeqFile) throws IOException
	{
		readSeq(inSeqFile);
	}
	
	public SelfChainHumanProfileNeighborSeed(String inSeqFile, String seedListFile) throws IOException
	{
		readSeq(inSeqFile);
		
		readSeedList(seedListFile);
	}
	
	/**
	 * Encodes the sequences and seeds in place and builds the conservation flags. It then indexes
	 * the seeds by code and gives each seed an empty set of hit lists.
	 */
	public void init()
	{
		convertBaseToNum(inputSeq);
		convertBaseToNum(seedList);
		
		evaluateBaseConservation();
		
		seedIndexMap = new TIntIntHashMap(seedList.length);
		for (int i = 0; i < seedList.length; i ++)
			seedIndexMap.put(baseArrayToInt(seedList[i]), i);
	
		seedLocationRow = new TIntArrayList[seedList.length];
		seedLocationCol = new TIntArrayList[seedList.length];
		seedLocationStrand = new TIntArrayList[seedList.length];
		
		for (int i = 0; i < seedList.length; i ++)
		{
			seedLocationRow[i] = new TIntArrayList(500);
			seedLocationCol[i] = new TIntArrayList(500);
			seedLocationStrand[i] = new TIntArrayList(500);
		}
	}
		
	/**
	 * Marks a base as conserved when its digit is at least BRANCH_LEN_THRESHOLD; with the
	 * threshold at 8, only digits 8 and 9 count. It then drops branchLen, so it can run only once.
	 */
	public void evaluateBaseConservation()
	{
		isConserved = new boolean[branchLen.length][];
		
		int i, j;
		for (i = 0; i < branchLen.length; i ++)
		{
			isConserved[i] = new boolean[branchLen[i].length];
			
			for (j = 0; j < branchLen[i].length; j ++)
			{
				if (branchLen[i][j] >= BRANCH_LEN_THRESHOLD)
					isConserved[i][j] = true;
				else
					isConserved[i][j] = false;
			}
		}
		
		branchLen = null;
	}
	
	/**
	 * For each anchor seed, pairs its hits with each other, then with the hits of every listed
	 * seed that differs from it at exactly one position.
	 */
	public void extendKmers()
	{
		int i, j;
		int c; 
		int[] allKmers;
		
		for (i = 0; i < primarySeedNum; i ++)
		{
			extendKmersForOneSeed(seedLocationRow[i], seedLocationCol[i], seedLocationStrand[i]);
			
			allKmers = getNumKmerOneMismatchNeighbor(seedList[i]);
			for (j = 0; j < allKmers.length; j ++)
			{
				// Neighbour codes that are absent from the seed list have no recorded hits and are
				// skipped.
				if (seedIndexMap.containsKey(allKmers[j]))
				{
					c = seedIndexMap.get(allKmers[j]);
					
					// In this call the anchor's hits come first and the neighbour's hits come at
					// or after them.
					extendKmersForOneSeedGivenPair(seedLocationRow[i],
												   seedLocationCol[i],
												   seedLocationStrand[i],
												   seedLocationRow[c],
												   seedLocationCol[c],
												   seedLocationStrand[c]);
					// A neighbour that is no anchor is not paired from its own side, so its hits
					// that come first are tried here.
					if (c >= primarySeedNum)
						extendKmersForOneSeedGivenPair(seedLocationRow[c],
													   seedLocationCol[c],
													   seedLocationStrand[c],
													   seedLocationRow[i],
													   seedLocationCol[i],
													   seedLocationStrand[i]);
				}
			}
		}
	}
	
	/**
	 * Pairs every hit in A with the hits in B that lie at or after it in row-then-column order.
	 * Same-strand pairs are extended as direct repeats and opposite-strand pairs as
	 * reverse-complement repeats.
	 */
	public void extendKmersForOneSeedGivenPair(TIntArrayList A_seedLocationRow, TIntArrayList A_seedLocationCol, TIntArrayList A_seedLocationStrand,
											   TIntArrayList B_seedLocationRow, TIntArrayList B_seedLocationCol, TIntArrayList B_seedLocationStrand)
	{
		int a, b;
		int r1, c1, s1;
		int r2, c2, s2;
		
		for (a = 0; a < A_seedLocationRow.size(); a ++)
		{
			r1 = A_seedLocationRow.get(a);
			c1 = A_seedLocationCol.get(a);
			s1 = A_seedLocationStrand.get(a);
			
			for (b = 0; b < B_seedLocationRow.size(); b ++)
			{
				r2 = B_seedLocationRow.get(b);
				if (r2 < r1)
					continue;
				
				c2 = B_seedLocationCol.get(b);
				if (r1 == r2 && c2 < c1)
					continue;
				
				s2 = B_seedLocationStrand.get(b);
				
				// For example, with BLOCK_WIDTH 20, hits at columns 100 and 115 of one row are
				// skipped, while hits at 100 and 120 are paired.
				if (r1 == r2 && Math.abs(c2 - c1) < BLOCK_WIDTH)			
					continue;
				
				if (s1 == s2)
				{
					getChainForOneSeed(r1, c1, r2, c2);
				}
				else
				{
					getChainForOneSeedInReverseStrand(r1, c1, r2, c2);
				}
			}
		}
	}	
	
	/**
	 * Pairs each hit of one seed with every later hit in its own list. Because locateKmers appends
	 * hits row by row and column by column, the later hit never lies before the earlier one.
	 */
	public void extendKmersForOneSeed(TIntArrayList only_seedLocationRow, TIntArrayList only_seedLocationCol, TIntArrayList only_seedLocationStrand)
	{
		int a, b;
		int r1, c1, s1;
		int r2, c2, s2;
		
		for (a = 0; a < only_seedLocationRow.size(); a ++)
		{
			r1 = only_seedLocationRow.get(a);
			c1 = only_seedLocationCol.get(a);
			s1 = only_seedLocationStrand.get(a);
			
			for (b = a+1; b < only_seedLocationRow.size(); b ++)
			{
				r2 = only_seedLocationRow.get(b);
				c2 = only_seedLocationCol.get(b);
				s2 = only_seedLocationStrand.get(b);
								
				if (r1 == r2 && Math.abs(c2 - c1) < BLOCK_WIDTH)
					continue;
				
				
				if (s1 == s2)
					getChainForOneSeed(r1, c1, r2, c2);
				else
					getChainForOneSeedInReverseStrand(r1, c1, r2, c2);
			}		
		}	
	}
	
	/**
	 * Scores an inverted pair, with row1 read forward from col1 against the reverse complement of
	 * row2 at col2. Moving left in row1 pairs with moving right in row2, and two bases match when
	 * their codes sum to 3, so A pairs with T and C with G.
	 */
	public void getChainForOneSeedInReverseStrand(int row1, int col1, int row2, int col2)
	{
		int i;
		int j, k, l;
		
		// extend left --
		
		double total, total_mis;
		double max_total_left;
		int len_left;		
		int max_len_left;
		double incre;
		int number_mis;
	
		total = 0;		
		total_mis = 0;
		max_total_left = 0;
		max_len_left = 0;
		number_mis = 0;
		
		j = col1-1;
		k = col2 + SEED_SIZE;
		
		// Each step weighs the pair by conservation: 1 when both bases are conserved, 0.5 when one
		// is, 0.25 when neither is. A match adds the weight and clears the mismatch run, a
		// mismatch subtracts it, and a non-ACGT code ends the side.
		while (j >= 0 && k < inputSeq[row2].length)
		{					
			if (inputSeq[row1][j] <= 3 && inputSeq[row2][k] <= 3)
			{	
				boolean iC, kC;
				
				iC = isConserved[row1][j];
				kC = isConserved[row2][k];
				if (iC && kC)
					incre = 1;
				else if (!iC && !kC)
					incre = 0.25;
				else
					incre = 0.5;
				
				if (inputSeq[row1][j] == (3 - inputSeq[row2][k]))
				{
					total += incre;
					total_mis = 0;
					number_mis = 0;
				}
				else
				{
					total -= incre;
					total_mis += incre;
					number_mis += 1;
				}
				
				// With MAX_CONTIG_MISMATCH at 1, two mismatches in a row stop the side; the 2.1
				// weighted limit also caps longer runs when that count is raised.
				if (number_mis > MAX_CONTIG_MISMATCH || total_mis > MAX_CONTIG_MISMATCH_SCORE)
					break;
				
				// Only the best running total is kept, so trailing mismatches are trimmed: for
				// running totals 1, 2 and then 1.5, the length at the total of 2 is kept.
				if (total > max_total_left)
				{
					// len_left counts the bases left of col1, so j = col1-3 gives 3.
					len_left = col1 - j;				
					max_len_left = len_left;
					max_total_left = total;
				}
				
				j --;
				k ++;
			}
			else
				break;			
		}
		
		// extend right --
		
		double max_total_right;
		int len_right;		
		int max_len_right;
		
		total = 0;		
		total_mis = 0;
		max_total_right = 0;
		max_len_right = 0;
		number_mis = 0;
		
		// The right side starts just past the seed in row1 and just before the seed in row2.
		j = col1 + SEED_SIZE;
		l = col2 - 1;
		
		while (j < inputSeq[row1].length && l >= 0)
		{
			if (inputSeq[row1][j] <= 3 && inputSeq[row2][l] <= 3)
			{	
				boolean iC, lC;
				
				iC = isConserved[row1][j];
				lC = isConserved[row2][l];
				if (iC && lC)
					incre = 1;
				else if (!iC && !lC)
					incre = 0.25;
				else
					incre = 0.5;
				
				if (inputSeq[row1][j] == (3 - inputSeq[row2][l]))
				{
					total += incre;
					total_mis = 0;
					number_mis = 0;
				}
				else
				{
					total -= incre;
					total_mis += incre;
					number_mis += 1;
				}
				
				if (number_mis > MAX_CONTIG_MISMATCH || total_mis > MAX_CONTIG_MISMATCH_SCORE)
					break;
				
				if (total > max_total_right)
				{
					// For j = col1 + SEED_SIZE, the first base past the seed, this gives 1.
					len_right = j - col1 - SEED_SIZE + 1;				
					max_len_right = len_right;
					max_total_right = total;
				}
				
				j ++;
				l --;
			}
			else
				break;
		}
		
		// compute for the kmer --		
		
		i = col1;
		// The seed core is scored without a stop rule, with row1's first seed base paired to
		// row2's last seed base.
		l = col2 + SEED_SIZE - 1;
		
		double sum_kmer = 0;
		double incre_kmer;
		
		while (i < col1 + SEED_SIZE && l >= col2)
		{				
			boolean iC, lC;			
			iC = isConserved[row1][i];
			lC = isConserved[row2][l];
			if (iC && lC)
				incre_kmer = 1;
			else if (!iC && !lC)
				incre_kmer = 0.25;
			else
				incre_kmer = 0.5;
			
			if (inputSeq[row1][i] == (3 - inputSeq[row2][l]))
				sum_kmer += incre_kmer;
			else					
				sum_kmer -= incre_kmer;
			
			i ++;
			l --;
		}
		
		// A fully conserved matching seed scores 8, so with MIN_MATCH_SCORE 10 the extensions must
		// add at least 2, and with a length threshold of 14 they must also add 6 bases.
		if (sum_kmer + max_total_left + max_total_right >= MIN_MATCH_SCORE)
		{
			int x = col1 - max_len_left;
			// Row2's left end pairs with row1's right extension, so row2's start moves left by the
			// right length.
			int y = col2 - max_len_right;
			
			if (max_len_left + max_len_right + SEED_SIZE >= MOTIF_LENGTH_THRESHOLD)
				OUT.println(row1 + "\t" + x + "\t" + row2 + "\t" + y + "\t" + (max_len_left + SEED_SIZE + max_len_right) + "\t-\t" + (sum_kmer + max_total_left + max_total_right));
		}		
	}

	/**
	 * Scores a direct pair by extending the seed copies at col1 and col2 in the same direction on
	 * both rows, matching identical bases, with the same weights and stop rules as the reverse
	 * case.
	 */
	public void getChainForOneSeed(int row1, int col1, int row2, int col2)
	{
		int i;
		int j, k;
		
		// extend left --
		
		double total, total_mis;
		double max_total_left;
		int len_left;		
		int max_len_left;
		double incre;
		int number_mis;
	
		total = 0;		
		total_mis = 0;
		max_total_left = 0;
		max_len_left = 0;
		number_mis = 0;
		
		// The left side starts one base before each seed copy and moves both positions left
		// together.
		j = col1-1;
		k = col2-1;
		
		while (j >= 0 && k >= 0)
		{					
			if (inputSeq[row1][j] <= 3 && inputSeq[row2][k] <= 3)
			{
				boolean iC, kC;
				
				iC = isConserved[row1][j];
				kC = isConserved[row2][k];
				if (iC && kC)
					incre = 1;
				else if (!iC && !kC)
					incre = 0.25;
				else
					incre = 0.5;
				
				if (inputSeq[row1][j] == inputSeq[row2][k])
				{
					total += incre;
					total_mis = 0;
					number_mis = 0;
				}
				else
				{
					total -= incre;
					total_mis += incre;
					number_mis += 1;
				}
				
				if (number_mis > MAX_CONTIG_MISMATCH || total_mis > MAX_CONTIG_MISMATCH_SCORE)
					break;
				
				if (total > max_total_left)
				{
					len_left = col1 - j;				
					max_len_left = len_left;
					max_total_left = total;
				}
				
				j --;
				k --;
			}
			else
				break;			
		}
		
		// extend right --
		
		double max_total_right;
		int len_right;		
		int max_len_right;
		
		total = 0;		
		total_mis = 0;
		max_total_right = 0;
		max_len_right = 0;
		number_mis = 0;
		
		j = col1 + SEED_SIZE;
		k = col2 + SEED_SIZE;
		
		while (j < inputSeq[row1].length && k < inputSeq[row2].length)
		{
			if (inputSeq[row1][j] <= 3 && inputSeq[row2][k] <= 3)
			{
				boolean iC, kC;
				
				iC = isConserved[row1][j];
				kC = isConserved[row2][k];
				if (iC && kC)
					incre = 1;
				else if (!iC && !kC)
					incre = 0.25;
				else
					incre = 0.5;
				
				if (inputSeq[row1][j] == inputSeq[row2][k])
				{
					total += incre;
					total_mis = 0;
					number_mis = 0;
				}
				else
				{
					total -= incre;
					total_mis += incre;
					number_mis += 1;
				}
				
				if (number_mis > MAX_CONTIG_MISMATCH || total_mis > MAX_CONTIG_MISMATCH_SCORE)
					break;
				
				if (total > max_total_right)
				{
					len_right = j - col1 - SEED_SIZE + 1;				
					max_len_right = len_right;
					max_total_right = total;
				}
				
				j ++;
				k ++;
			}
			else
				break;
		}
		
		// compute for the kmer --		
		
		i = col1;
		k = col2;
		
		double sum_kmer = 0;
		double incre_kmer;
		
		// Scores the SEED_SIZE seed positions of both copies without any stop rule.
		while (i < col1 + SEED_SIZE && k < col2 + SEED_SIZE)
		{				
			boolean iC, kC;
			
			iC = isConserved[row1][i];
			kC = isConserved[row2][k];
			if (iC && kC)
				incre_kmer = 1;
			else if (!iC && !kC)
				incre_kmer = 0.25;
			else
				incre_kmer = 0.5;
			
			if (inputSeq[row1][i] == inputSeq[row2][k])
				sum_kmer += incre_kmer;
			else					
				sum_kmer -= incre_kmer;
			
			i ++;
			k ++;
		}
		
		if (sum_kmer + max_total_left + max_total_right >= MIN_MATCH_SCORE)
		{
			// Both rows extend left by the same amount, so both starts shift by max_len_left.
			int x = col1 - max_len_left;
			int y = col2 - max_len_left;
			
			if (max_len_left + max_len_right + SEED_SIZE >= MOTIF_LENGTH_THRESHOLD)
				OUT.println(row1 + "\t" + x + "\t" + row2 + "\t" + y + "\t" + (max_len_left + SEED_SIZE + max_len_right) + "\t+\t" + (sum_kmer + max_total_left + max_total_right));
		}
	}
	
// kmer parttern hashing --		
	
	public void locateKmers()
	{
		// Slides a SEED_SIZE window along each row and records a hit for the seed equal to the
		// window or, failing that, to its reverse complement. Windows that hold any non-ACGT code
		// are skipped.
		int i, j;
		int k;
		byte[] each_kmer = new byte[SEED_SIZE];
		byte temp;
		int key;
		int allValid;
		
		int last_possible;
		
		for (i = 0; i < inputSeq.length; i ++)
		{
			// A row shorter than SEED_SIZE gives a negative bound and yields no windows.
			last_possible = inputSeq[i].length - SEED_SIZE;
			
			for (j = 0; j <= last_possible; j ++)
			{
				allValid = 1;
				
				for (k = 0; k < SEED_SIZE; k ++)
				{
					each_kmer[k] = inputSeq[i][j+k];
					
					if (each_kmer[k] > 3)
					{
						allValid = 0;
						break;
					}			
				}
				
				if (allValid != 0)
				{
					key = baseArrayToInt(each_kmer);
					if (seedIndexMap.containsKey(key))				// 只考虑spot存在的
					{
						k = seedIndexMap.get(key);						
						
						seedLocationRow[k].add(i);
						seedLocationCol[k].add(j);
						seedLocationStrand[k].add(1);
					}
					else
					{
						// in reverse strand --
						
						for (k = 0; k < each_kmer.length/2; k ++)
						{
							// Reverses and then complements the window in place, so ACGTTTAA
							// becomes TTAAACGT; each_kmer is refilled for the next window.
							temp = each_kmer[k];
							each_kmer[k] = each_kmer[each_kmer.length-1 - k];
							each_kmer[each_kmer.length-1 - k] = temp;
						}
						
						for (k = 0; k < each_kmer.length; k ++)
							each_kmer[k] = (byte) (3 - each_kmer[k]);
						
						key = baseArrayToInt(each_kmer);
						if (seedIndexMap.containsKey(key))
						{
							k = seedIndexMap.get(key);							
							
							seedLocationRow[k].add(i);
							seedLocationCol[k].add(j);
							// Strand 0 marks a hit where the seed equals the reverse complement of
							// the window.
							seedLocationStrand[k].add(0);
						}
					}
				}
			}
		}
		
		// Trimming releases the spare capacity of the initial 500 slots once all hits are
		// recorded.
		for (i = 0; i < seedLocationRow.length; i ++)
		{
			seedLocationRow[i].trimToSize();
			seedLocationCol[i].trimToSize();
			seedLocationStrand[i].trimToSize();
		}
	}
	
	/**
	 * For each position, replaces the code with each of the other three codes and encodes the
	 * result, so a seed of length 8 yields 24 codes, grouped by position.
	 */
	public static int[] getNumKmerOneMismatchNeighbor(byte[] kmer)
	{
		int[] allKmers = new int[kmer.length*3];
		
		byte x;
		byte y;
		int c = 0;
		
		for (int i = 0; i < kmer.length; i ++)
		{
			x = kmer[i];
			
			for (y = 0; y < 4; y ++)
			{
				if (x != y)
				{
					// The input array is changed in place and restored after the inner loop, so the
					// caller's seed is unchanged on return.
					kmer[i] = y;
					allKmers[c] = baseArrayToInt(kmer);
					
					c ++;
				}
			}
			
			kmer[i] = x;
		}
		
		return allKmers;
	}
	
	/**
	 * Reads the codes as a base-4 number with the first base most significant, e.g. ACGT = 0*64 +
	 * 1*16 + 2*4 + 3 = 27; an 8-base word falls in 0 to 65535.
	 */
	public static int baseArrayToInt(byte[] kmerArray)
	{
		int base_index; 
		int exp;
		int intKmer;
		
		base_index = kmerArray.length-1;
		intKmer = 0;
		exp = 0;
		
		while (base_index >= 0)
		{				
			intKmer += kmerArray[base_index] * (int) Math.pow(4, exp);											
			
			base_index --;
			exp ++;
		}		
		
		return intKmer;
	}
		
	public static void convertBaseToNum(byte[][] seq)
	{	
		int i, j;
		
		// With CASE_SENSITIVE set as it is, lowercase bases become 4 and act like N: they end
		// extensions and exclude windows from hashing.
		if (CASE_SENSITIVE)
		{
			for (i = 0; i < seq.length; i ++)
			{
				for (j = 0; j < seq[i].length; j ++)
					seq[i][j] = convertBaseToNumCaseSensitive(seq[i][j]);
			}
		}
		else
		{
			for (i = 0; i < seq.length; i ++)
			{
				for (j = 0; j < seq[i].length; j ++)
					seq[i][j] = convertBaseToNumCaseInSensitive(seq[i][j]);
			}
		}
	}
	
	public static byte convertBaseToNumCaseSensitive(byte In)
	{
		byte Out;
		
		switch (In)
		{
		case 'A': Out = 0; break;
		case 'C': Out = 1; break;
		case 'G': Out = 2; break;
		case 'T': Out = 3; break;
		default:  Out = 4; break;
		}
		
		return Out;
	}
	
	public static byte convertBaseToNumCaseInSensitive(byte In)
	{
		byte Out;
		
		switch (In)
		{
		case 'A':  Out = 0; break;
		case 'C':  Out = 1; break;
		case 'G':  Out = 2; break;
		case 'T':  Out = 3; break;
		case 'a' : Out = 0; break;
		case 'c' : Out = 1; break;
		case 'g' : Out = 2; break;
		case 't' : Out = 3; break;
		default : Out  = 4; break;
		}
		
		return Out;
	}
	
	/**
	 * Reverses the encoding, writing x for any code above 3.
	 */
	public static String convertNumToBase(byte[] input)
	{
		byte Out;
		String out_string;
		
		char[] out_char_array = new char[input.length];
			
		for (int i = 0; i < input.length; i ++)
		{					
			switch (input[i])
			{
			case 0:  Out = 'A'; break;
			case 1:  Out = 'C'; break;
			case 2:  Out = 'G'; break;
			case 3:  Out = 'T'; break;
			default: Out = 'x'; break;
			}
			
			out_char_array[i] = (char) Out;
		}
		
		out_string = new String(out_char_array);
		
		return out_string;
	}
	
	/**
	 * Expects each record as a header line starting with > followed by one sequence line and one
	 * digit line; other lines are ignored. A missing file ends the program.
	 */
	public void readSeq(String file) throws IOException
	{
		File f = new File(file);
		
		if (!f.exists())
		{
			System.err.println("Could not open " + file);
			System.exit(1);
		}
		
		FileReader fr = new FileReader(f);
		BufferedReader in = new BufferedReader(fr);
		
		String line;
		
		ArrayList<String> seqString = new ArrayList<String>();
		ArrayList<String> branchString = new ArrayList<String>();

		// each header line is followed by a sequence line and a branch-length line
		while ((line = in.readLine()) != null)
		{
			if (line.startsWith(">"))
			{
				seqString.add(in.readLine());
				branchString.add(in.readLine());
			}
		}		
		fr.close();
		
		// start to convert --
		
		inputSeq = new byte[seqString.size()][];
		
		for (int i = 0; i < seqString.size(); i ++)
		{
			String one_seq = seqString.get(i);
			
			inputSeq[i] = new byte[one_seq.length()];
			
			char[] its_charSeq = one_seq.toCharArray();
			for (int j = 0; j < its_charSeq.length; j ++)				
				inputSeq[i][j] = (byte) its_charSeq[j];						
		}
		
		seqString.clear();
		
		branchLen = new byte[branchString.size()][];
		
		for (int i = 0; i < branchString.size(); i ++)
		{ 
			String one_seq = branchString.get(i);
			
			branchLen[i] = new byte[one_seq.length()];
			
			char[] its_charSeq = one_seq.toCharArray();
			for (int j = 0; j < its_charSeq.length; j ++)				
				branchLen[i][j] = (byte) (its_charSeq[j] - '0');						
		}
		
		branchString.clear();
	}
	
	/**
	 * Stores each seed's characters as raw bytes; init encodes them later.
	 */
	public void readSeedList(String seedListFile) throws IOException
	{
		String[] seedStringArray = GeneUtil.readFileToStringArray(seedListFile);
		
		seedList = new byte[seedStringArray.length][];
		
		for (int i = 0; i < seedStringArray.length; i ++)
		{
			seedList[i] = new byte[seedStringArray[i].length()];
			
			char[] its_charSeq = seedStringArray[i].toCharArray();
			for (int j = 0; j < its_charSeq.length; j ++)				
				seedList[i][j] = (byte) its_charSeq[j];	
			
			seedStringArray[i] = null;
		}
	}
	
	/**
	 * One buffered writer is shared by all instances; main flushes it at the end.
	 */
	public static void initPrintWriter(String outFile) throws IOException
	{
		OUT = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
	}	
}
