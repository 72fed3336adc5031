/*
 * Reads consensus strings, one per line, and writes each pair whose similarity is above a
 * threshold as a tab-separated line: both indices, both consensus strings and the score. Each pair
 * is scored twice, once against the second consensus as given and once against its reverse
 * complement, and the higher score is kept. getBestScore takes the larger result of two
 * ConsensusCompare modes. An interval variant limits the outer rows to a start index and count, so
 * one run can cover part of the rows. A separate method compares two weight-matrix files entry
 * against entry.
 */
package motif;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class GenerateSimMatrixForConsensus {
	
	/**
	 * Passed to setAlignPos on every matrix of both files before the cross-file comparison starts.
	 */
	private static int MIN_ALIGN_POS=8;
	
	/**
	 * Runs the interval variant, so the command line must supply the five arguments that method
	 * checks for.
	 */
	public static void main(String[] args) throws IOException{
		compareAmongMatrixGivenInterval(args);
		System.exit(0);
	}
	
	public static void compareAmongMatrix(String[] args) throws IOException{
		if(args.length<3){
			System.err.println("Usage: java GenerateSimMatrixForConsensus consensus_file threshold outFile");
			System.exit(1);
		}
		ConsensusBasic[] consensusList=readConsensusList(args[0]);
		double threshold=Double.valueOf(args[1]);
		String outFile=args[2];
		
		// Sets alignment and used positions to each consensus's full width before any comparison;
		// the interval variant does not do this step.
		for(int i=0;i<consensusList.length;i++){
			consensusList[i].initAlignPos(consensusList[i].width);
			consensusList[i].initUsedPos(consensusList[i].width);
		}
		
		// The reverse complements are built once, before the pair loop, and stay index-aligned
		// with consensusList, so revCompList[j] always belongs to consensusList[j].
		ConsensusBasic[] revCompList=new ConsensusBasic[consensusList.length];
		for(int i=0;i<revCompList.length;i++){
			revCompList[i]=new ConsensusBasic(consensusList[i].getRevCompConsensus());
			revCompList[i].initAlignPos(revCompList[i].width);
			revCompList[i].initUsedPos(revCompList[i].width);
		}
		
		// PrintWriter does not throw on write failures, so only opening the file can raise the
		// IOException; later write errors show only through checkError, which is not called here.
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		for(int i=0;i<consensusList.length;i++){
			// j starts at i+1, so each unordered pair is scored once and no entry is compared with
			// itself; 4 entries give 6 pairs.
			for(int j=i+1;j<consensusList.length;j++){
				double maxScore=Math.max(getBestScore(consensusList[i],consensusList[j]),getBestScore(consensusList[i],revCompList[j]));
				// The test is strict, so a score equal to the threshold is not written.
				if(maxScore>threshold){
					writer.println(i+"\t"+consensusList[i].consensus+"\t"+j+"\t"+consensusList[j].consensus+"\t"+maxScore);
				}
			}
		}	
		writer.close();
		
	}
	
	public static void compareAmongMatrixGivenInterval(String[] args) throws IOException{
		if(args.length<5){
			System.err.println("Usage: java GenerateSimMatrixForConsensus consensus_file threshold start_index num outFile");
			System.exit(1);
		}
		ConsensusBasic[] consensusList=readConsensusList(args[0]);
		double threshold=Double.valueOf(args[1]);
		int startIndex=Integer.valueOf(args[2]);
		int num=Integer.valueOf(args[3]);
		String outFile=args[4];
	
		ConsensusBasic[] revCompList=new ConsensusBasic[consensusList.length];
		for(int i=0;i<revCompList.length;i++){
			revCompList[i]=new ConsensusBasic(consensusList[i].getRevCompConsensus());
		}

		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		// Outer rows run from startIndex for num rows and stop at the list length. For example,
		// start 10 and num 5 on 30 entries covers rows 10 to 14, each paired with every later
		// entry. Runs with adjacent intervals therefore cover all pairs exactly once between them.
		for(int i=startIndex;i<consensusList.length && i<startIndex+num;i++){
			for(int j=i+1;j<consensusList.length;j++){
				double maxScore=Math.max(getBestScore(consensusList[i],consensusList[j]),getBestScore(consensusList[i],revCompList[j]));
				if(maxScore>threshold){
					writer.println(i+"\t"+consensusList[i].consensus+"\t"+j+"\t"+consensusList[j].consensus+"\t"+maxScore);
				}
			}
		}
		
		writer.close();
		
	}
	
	/**
	 * Scores a single orientation by running both comparison modes of one ConsensusCompare and
	 * keeping the higher result; callers pass in the reverse complement separately.
	 */
	public static double getBestScore(ConsensusBasic cons1, ConsensusBasic cons2){
		ConsensusCompare compare=new ConsensusCompare(cons1,cons2);
		return Math.max(compare.globalCompare(),compare.globalCompareWithSelectedPos());
	}
	
	public static void compareBetweenMatrix(String[] args) throws IOException{
		if(args.length<4){
			System.err.println("Usage: java GenerateSimMatrixForConsensus weightmatrix_fileA weightmatrix_fileB threshold outFilename");
			System.exit(1);
		}
		WeightMatrix[] matrixA=WeightMatrix.readProbWeightMatrix(args[0]);
		WeightMatrix[] matrixB=WeightMatrix.readProbWeightMatrix(args[1]);
		double threshold=Double.valueOf(args[2]);
		String outFile=args[3];
		
		double simValue;
		for(int i=0;i<matrixA.length;i++){
			matrixA[i].setAlignPos(MIN_ALIGN_POS);
		}
		for(int i=0;i<matrixB.length;i++){
			matrixB[i].setAlignPos(MIN_ALIGN_POS);
		}
		
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		// Every entry of A meets every entry of B, so i and j in the output index different files.
		for(int i=0;i<matrixA.length;i++){
			for(int j=0;j<matrixB.length;j++){
				simValue=matrixA[i].compare(matrixB[j]);
				if(simValue>threshold){
					writer.println(i+"\t"+matrixA[i].name+"\t"+j+"\t"+matrixB[j].name+"\t"+simValue);
				}
			}
		}
		
		writer.close();
	}
	
	
	/**
	 * Only the first whitespace-separated token of each line becomes a consensus, and the rest of
	 * the line is ignored. Line order sets the indices written to the output.
	 */
	public static ConsensusBasic[] readConsensusList(String file)throws IOException{
		List consensusList=new ArrayList();
		String[] data=GeneUtil.readFileToStringArray(file);
		String[] fields;
		
		for(int i=0;i<data.length;i++){
			fields=data[i].split("\\s+");
			consensusList.add(new ConsensusBasic(fields[0]));
		}
		return (ConsensusBasic[])consensusList.toArray(new ConsensusBasic[consensusList.size()]);
	}

}
