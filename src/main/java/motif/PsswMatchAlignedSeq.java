/*
 * Finds motif hits that are shared across an alignment of mammal sequences. For every matrix, each
 * human position scoring at or above the threshold is checked in a small window of every other
 * aligned species. A hit is kept only when the species that also match add up to enough total
 * branch length. Branch lengths live in a static table keyed by a bit set of species, so
 * setBranchLength must run before any scoring; main loads branch lengths, sequences and matrices,
 * opens the output, then writes one block per matrix.
 */
package motif;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PsswMatchAlignedSeq {
	private PositionSpecificScoreMatrix[] wmList;
	private AlignedMammalSequence[] alignedSeq;
	private PrintWriter OUT;
	private static double LOG2 = Math.log(2.0);
	/**
	 * The order fixes each species' bit: human is bit 0, chimpanzee bit 1, and so on. Reordering
	 * it changes every branch-table index.
	 */
	private static String[] specList = new String[]{"human", "chimpanzee", "rhesus", "bushbaby", "treeshrew", "mouse", "rat", "guineapig", "rabbit", "shrew", "hedgehog", "dog", "cat", "horse", "cow", "armadillo", "elephant", "tenrec"};

	/**
	 * Indexed by species bit set; any subset not listed in the branch file keeps length 0.
	 */
	private static double[] branchLengthList;

	private static HashMap specToIndex = null;
	/**
	 * Applied twice in weightMatrixMatchMammals: to the species present in an alignment and to the
	 * species that share a hit.
	 */
	private double minTotalBranchLength;
	
	public static void setBranchLength(String filename)throws IOException{
		// The name-to-bit map is built once and reused by later calls, while the table itself is
		// rebuilt on each call.
		if(specToIndex == null){
			specToIndex = new HashMap();
			for(int i=0;i<specList.length;i++)
				specToIndex.put(specList[i], new Integer(i));
		}
		
		// 18 species give 2^18 = 262144 slots, one per possible subset.
		branchLengthList = new double[(int)Math.pow(2,specList.length)];
		for(int i=0;i<branchLengthList.length;i++)
			branchLengthList[i] = 0;
		
		String[] inputLine = GeneUtil.readFileToStringArray(filename);
		for(int i=0;i<inputLine.length;i++){
			// Each line needs at least three whitespace-separated fields: the second is a
			// comma-separated species list and the third its length; the first is not read.
			String[] buf1 = inputLine[i].split("\\s+");
			String[] buf2 = buf1[1].split(",");
			branchLengthList[getBranchIndex(buf2)] = Double.valueOf(buf1[2]);
		}
	}

	// each species sets one bit of the index
	public static int getBranchIndex(String[] s){
		int index = 0;
		for(int i=0;i<s.length;i++){
			// For {"human","rat"} the index is 2^0 + 2^6 = 65. A name missing from the species
			// list makes get return null, and unboxing it throws NullPointerException.
			index += (int)Math.pow(2, ((Integer)specToIndex.get(s[i])).intValue());
		}
		return index;
	}
	
	public static double getBranchLength(String[] s){
		// Depends on setBranchLength having run; until then the table is null.
		return branchLengthList[getBranchIndex(s)];
	}
	
	public static void main(String args[]) throws IOException{
		PsswMatchAlignedSeq pmas;
		String matrixFileName;
		String alignedSeqFileName;
		String outFileName;
		String branchLengthFileName;
		double minTotalBranchLength;
		
		if(args.length < 5){
			System.err.println("UsageVer28: java PsswMatchAlignedSeq PSSW_Filename alignedSeqFileName outFile specBranchFile minTotalBranchLen");
			System.exit(1);
		}
		
		matrixFileName = args[0];
		alignedSeqFileName = args[1];
		outFileName = args[2];
		branchLengthFileName = args[3];
		minTotalBranchLength = Double.valueOf(args[4]).doubleValue();
		
		pmas = new PsswMatchAlignedSeq();
		// Must come before scoring, which reads the static branch table.
		setBranchLength(branchLengthFileName);
		pmas.minTotalBranchLength = minTotalBranchLength;
		pmas.readAlignedSeqFromFile(alignedSeqFileName);
		pmas.wmList = PositionSpecificScoreMatrix.readPositionSpecificScoreMatrix(matrixFileName);
		pmas.initPrintWriter(outFileName);
		pmas.OUT.println("#Number of aligned sequences read: " + pmas.alignedSeq.length);
		pmas.OUT.println("#Numbef of motif read: " + pmas.wmList.length);
		pmas.OUT.println("#Filename " + alignedSeqFileName);
		
		for(int i=0;i<pmas.wmList.length;i++){
			PositionSpecificScoreMatrix curMatrix = pmas.wmList[i];

			pmas.OUT.println(">" + curMatrix.name + "\t" + curMatrix.threshold);
			// Each matrix is tested against its own threshold from its file header.
			String[] resultStringArray = pmas.weightMatrixMatchMammals(curMatrix, curMatrix.threshold);
			for(int j=0;j<resultStringArray.length;j++)
				pmas.OUT.print(resultStringArray[j] + "\t");
			// Printing a newline with println ends the tab-separated hit line and leaves a blank
			// line before the next block.
			pmas.OUT.println("\n");
		}
		
		pmas.OUT.flush();
		pmas.OUT.close();
		System.exit(0);
	}
	
	public String[] weightMatrixMatchMammals(PositionSpecificScoreMatrix matrix, double threshold){
		// Other species are searched from five columns before to five columns after each human
		// hit.
		int geneFlankLen = 5;
		double maxScore_m, curScore_m;
		int new_start_pos_m, new_end_pos_m;
		int matrixWidth = matrix.getWidth();
		// At most two fraction digits; the default locale decides the separators and grouping.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		
		ArrayList resultList = new ArrayList();
		double[] buf = new double[3];
		// This local list shadows the static species array and collects the species that match at
		// the current hit, human first.
		ArrayList specList = new ArrayList(10);
		ArrayList scoreList = new ArrayList(10);

		for(int i_seq=0;i_seq<alignedSeq.length;i_seq++){
			// check to see if the total branch length satisfies the minimum cutoff
			if(PsswMatchAlignedSeq.getBranchLength(alignedSeq[i_seq].getAlignedSpec()) < minTotalBranchLength)
				continue;
			// Only the human row is scanned for candidate starts; other species are consulted only
			// around its hits.
			String curSeq = alignedSeq[i_seq].human;
			int startMotif_m = 0;
			// Last start that leaves room for matrixWidth characters; skipped codes after a start
			// can still shorten the scored run.
			int endMotif_m = curSeq.length() - matrixWidth;
			for(int j=startMotif_m;j<=endMotif_m;j++){
				// A start on a code above 4 is skipped, so every human hit begins on a scored
				// position.
				if((curSeq.charAt(j) > 4)||(curSeq.charAt(j) < 0))
					continue;
				curScore_m = matrix.getMatchScoreWithGap(curSeq, j);
				if (curScore_m >= threshold){
	
					// With j=3 and endMotif 40 the window is 0..8; near the end the window is
					// clamped to endMotif, the last full-width start.
					new_start_pos_m = j - geneFlankLen;  //inclusive
					if(new_start_pos_m < 0)
						new_start_pos_m = 0;
					new_end_pos_m   = j + geneFlankLen;  //inclusive
					if(new_end_pos_m > endMotif_m)
						new_end_pos_m = endMotif_m;
						
					// Both lists are reused across hits, so they are cleared for each new one.
					specList.clear();
					specList.add("human");
					scoreList.clear();
					scoreList.add(nf.format(curScore_m));

					if(alignedSeq[i_seq].chimpanzee != null){
						// Uses the same column window in the other species because the rows are
						// aligned; the best start there must also reach the threshold.
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].chimpanzee, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("chimpanzee");
							scoreList.add("CH" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].rhesus != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].rhesus, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("rhesus");
							scoreList.add("RH" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].bushbaby != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].bushbaby, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("bushbaby");
							scoreList.add("BU" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].treeshrew != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].treeshrew, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("treeshrew");
							scoreList.add("TR" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].mouse != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].mouse, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("mouse");
							scoreList.add("MO" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].rat != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].rat, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("rat");
							scoreList.add("RA" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].guineapig != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].guineapig, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("guineapig");
							scoreList.add("GU" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].rabbit != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].rabbit, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("rabbit");
							scoreList.add("RB" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].shrew != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].shrew, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("shrew");
							scoreList.add("SH" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].hedgehog != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].hedgehog, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("hedgehog");
							scoreList.add("HE" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].dog != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].dog, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("dog");
							scoreList.add("DO" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].cat != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].cat, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("cat");
							scoreList.add("CA" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].horse != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].horse, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("horse");
							scoreList.add("HO" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].cow != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].cow, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("cow");
							scoreList.add("CO" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].armadillo != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].armadillo, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("armadillo");
							scoreList.add("AR" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].elephant != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].elephant, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("elephant");
							scoreList.add("EL" + nf.format(maxScore_m));
						}
					}

					if(alignedSeq[i_seq].tenrec != null){
						maxScore_m = matrix.getMaxMatchScoreWithGap(alignedSeq[i_seq].tenrec, new_start_pos_m, new_end_pos_m);
						if(maxScore_m >= threshold){
							specList.add("tenrec");
							scoreList.add("TE" + nf.format(maxScore_m));
						}
					}
						
					// check to see if the match has a branch length above the threshold
					if(PsswMatchAlignedSeq.getBranchLength((String[])specList.toArray(new String[specList.size()])) < minTotalBranchLength)
						continue;
					
					// Builds a line of alignment index, human start and human score, then a
					// two-letter species tag plus score for each other matching species, all
					// comma-separated.
					StringBuffer strBuf = new StringBuffer(100);
					strBuf.append(i_seq + "," + j);
					for(int iii=0;iii<scoreList.size();iii++){
						strBuf.append(",");
						strBuf.append((String)scoreList.get(iii));						
					}
					resultList.add(strBuf.toString());		
				}	
			}
		}
		
		return (String[])resultList.toArray(new String[resultList.size()]);
	}
	
	public void readAlignedSeqFromFile(String filename)throws IOException{
		alignedSeq = AlignedMammalSequence.readAlignedSequence(filename);
	}
	
	
	public void initPrintWriter(String outputFileName)throws IOException{
		// Buffered, so main's flush and close are needed for the output to reach the file.
		OUT = new PrintWriter(new BufferedWriter(new FileWriter(outputFileName)));
	}
}
