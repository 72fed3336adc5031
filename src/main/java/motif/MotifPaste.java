/*
 * Marks alignment columns that hit a consensus pattern in every series, and prints unmarked
 * letters in lowercase. The gapped alignment is read as is, without removing gaps. Each consensus
 * line becomes a regex that is run over the first series. A hit sets matchedPos only when every
 * subsequence from the other series also contains a match. matchedPos accumulates across all
 * patterns, so initMatchedPos must run once, before the first consensusMatchStat.
 */
package motif;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MotifPaste{
	private AlignedSeq alignedSeq;
	/**
	 * Passed as the grace argument of getAlignedSubseqWithGapsExcept1st.
	 */
	private static int GRACE_SIZE = 5;
	private boolean[][] matchedPos;

	public static void main(String args[]) throws IOException {
		if (args.length < 3){
			System.err.println("Usage: java MotifPaste consensusListFilename gappedAlignedSeqFileName outFile");
			System.exit(1);
		}

		String consensusListFileName = args[0];
		String alignedSeqFileName = args[1];
		String outputFileName = args[2];

		MotifPaste motifPaste = new MotifPaste();
		motifPaste.readAlignedSeqFromFile(alignedSeqFileName,4);		

		motifPaste.initMatchedPos();
		String[] consensusString = readConsensusString(consensusListFileName);
		
		for (int i=0;i<consensusString.length;i++){
			Pattern p = Pattern.compile(Consensus.IUBcodeToRegexpExt(consensusString[i]));
			motifPaste.consensusMatchStat(p,motifPaste.alignedSeq);
		}

		PrintWriter output = new PrintWriter(new FileWriter(outputFileName));
		motifPaste.print(output);
		output.close();

		System.exit(0);
	}

	public void print(PrintWriter output){
		int geneNum = alignedSeq.getNumOfGenes();
		
		for (int i=0;i<geneNum;i++){
			output.println(AlignedSeq.titleList[i]);
			for (int j=0;j<4;j++){
				char[] temp = GeneUtil.convertNumCharArrayToDNAcharArray(alignedSeq.alignedSeq[j][i]);
				int seqLength = temp.length;
				for (int k=0;k<seqLength;k++){
					// matchedPos rows are sized from the first series, so every series of a gene
					// must be no longer than it.
					if (!(matchedPos[i][k])){
						if ((temp[k]>='A') && (temp[k]<='Z'))
							temp[k] = (char)(temp[k]+32);
					}
				}
				output.println(new String(temp));
			}
			output.println();
		}
	}
	

	public void consensusMatchStat(Pattern p, AlignedSeq aSeq){
		Matcher matcher;
		
		int start, end;
		String[] tempSeqGapAlign;
		int grace = GRACE_SIZE;
		boolean flag;
		int geneNum = aSeq.getNumOfGenes();
		
		for (int i=0;i<geneNum;i++){
			matcher = p.matcher(aSeq.alignedSeq[0][i]);
			while (matcher.find()){
				start = matcher.start();
				end = matcher.end();
					
				tempSeqGapAlign = aSeq.getAlignedSubseqWithGapsExcept1st(i,start,end,grace);

				//check whether all the gappped sequences match, if yes, update matchedPos
				flag = true;
				// Uses find, so a match anywhere in each subsequence counts, not only at the same
				// offset.
				for (int j=0;j<tempSeqGapAlign.length;j++){
					if (!p.matcher(tempSeqGapAlign[j]).find()){
						flag = false;
						break;
					}
				}
				if (flag == true){//update matchedPos
					// A hit with start 10 and end 16 marks positions 10 to 15.
					for (int j=start;j<end;j++){
						matchedPos[i][j] = true;
					}
				}
			}
		}
	}

	public void initMatchedPos(){
		matchedPos = new boolean[alignedSeq.getNumOfGenes()][];
		for (int i=0;i<matchedPos.length;i++){
			matchedPos[i] = new boolean[alignedSeq.alignedSeq[0][i].length()];
			for (int j=0;j<matchedPos[i].length;j++){
				matchedPos[i][j] = false;
			}
		}
	}

	public void readAlignedSeqFromFile(String seqFileName,int timeSeriesNum) throws IOException{
		alignedSeq = new AlignedSeq();
		alignedSeq.readAlignedSeq(seqFileName,timeSeriesNum);
	}

	public static String[] readConsensusString(String inputFile) throws IOException{
		String[] line = GeneUtil.readFileToStringArray(inputFile);
		return line;
	}
}
