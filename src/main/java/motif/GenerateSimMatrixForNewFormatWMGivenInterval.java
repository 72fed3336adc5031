/*
 * Scores pairs of weight matrices and writes those above a threshold as tab-separated lines. The
 * path run by main reads the new matrix format and takes a slice of outer rows. For each pair it
 * slides a fixed-width window along the second matrix and keeps the best score, with its start
 * offset, direction and reference value. Matrix j is reset to whole length after each pair,
 * because later pairs reuse it as j and, once the outer loop reaches it, as i. The other entry
 * points repeat the plain compare-and-threshold patterns of the sibling classes.
 */
package motif;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class GenerateSimMatrixForNewFormatWMGivenInterval {
	
	
	public static void main(String[] args) throws IOException{
		compareAmongMatrixGivenInterval(args);
		
		System.exit(0);
		
	}
	
	public static void compareAmongMatrix(String[] args) throws IOException{
		if(args.length<3){
			System.err.println("Usage: java GenerateSimMatrixForNewFormatWMGivenInterval weightmatrix_file threshold outFile");
			System.exit(1);
		}
		WeightMatrix[] matrices=WeightMatrix.readProbWeightMatrixNewFormat(args[0]);
		double threshold=Double.valueOf(args[1]);
		String outFile=args[2];
		
		
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPos(8);
		}
		
		for(int i=0;i<matrices.length;i++){
			for(int j=i+1;j<matrices.length;j++){
				double value=matrices[i].compare(matrices[j]);
				if(value>threshold){
					writer.println(i+"\t"+matrices[i].name+"\t"+j+"\t"+matrices[j].name+"\t"+value);
				}
			}
		}
		
		writer.close();
		
	}
	
	public static void compareAmongMatrixGivenInterval(String[] args) throws IOException{
		if(args.length<5){
			System.err.println("Usage: java GenerateSimMatrixForNewFormatWMGivenInterval weightmatrix_file threshold start_index num outFile");
			System.exit(1);
		}		
		WeightMatrix[] matrices=WeightMatrix.readProbWeightMatrixNewFormat(args[0]);
		// Goes to standard error, so the output file holds only pair lines.
		System.err.println("#number of PSW read:  "+matrices.length);
		double threshold=Double.valueOf(args[1]);
		int startIndex=Integer.valueOf(args[2]);
		int num=Integer.valueOf(args[3]);
		String outFile=args[4];
		
		
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		// The window loop moves matrix j's core and gives it back its whole length afterwards.
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPosWithWholeLength();
		}
		
		// Window slid along matrix j: setAlignPos(k,k+windowLength) keeps columns k through
		// k+windowLength, 12 in all; with 15 columns there are 15-11=4 start offsets, 0 through 3.
		int windowLength=11;
		
		// Outer rows are limited to startIndex through startIndex+num-1 and to the array length; j
		// covers all later matrices, so each pair falls in exactly one run.
		for(int i=startIndex;i<matrices.length && i<startIndex+num;i++){
			for(int j=i+1;j<matrices.length;j++){
				// slide a fixed-width window over matrix j and keep the best-scoring position
				int slideNum=matrices[j].getNumCol()-windowLength;
				int bestPos=0;
				int refPSW=0;
				boolean bestDir=true;
				// Because bestValue starts at 0, only a positive window score is ever recorded.
				// Ties keep the earlier offset, because the comparison is strict.
				double bestValue=0;
				for(int k=0;k<slideNum;k++){
					matrices[j].setAlignPos(k,k+windowLength);
					double curValue=matrices[i].compare(matrices[j]);
					// Reference and direction are read from matrix i right after each compare, so
					// the values kept belong to the same window as the score.
					int curBestRef=matrices[i].getAlignRef();
					boolean curBestDir=matrices[i].getAlignDir();
					if(curValue>bestValue){
						bestValue=curValue;
						bestPos=k;
						bestDir=curBestDir;
						refPSW=curBestRef;
					}
					
				}
				// Must run before the next j, and before this matrix is later used as i, or those
				// comparisons would start from the last window's setting.
				matrices[j].setAlignPosWithWholeLength();
				
				if(bestValue>threshold){
					// After the two names come the best score, the reference value, the winning
					// window offset k and the direction flag.
					writer.println(i+"\t"+matrices[i].name+"\t"+j+"\t"+matrices[j].name+"\t"+bestValue+"\t"+refPSW+"\t"+bestPos+"\t"+bestDir);
				}
			}
		}
		
		writer.close();
		
	}
	
	public static void compareAmongMatrixGivenIntervalBetweenConsensus(String[] args) throws IOException{
		if(args.length<5){
			System.err.println("Usage: java GenerateSimMatrixForConsensus consensus_file threshold start_index num outFile");
			System.exit(1);
		}
		ConsensusBasic[] consensusList=GenerateSimMatrixForConsensus.readConsensusList(args[0]);
		double threshold=Double.valueOf(args[1]);
		int startIndex=Integer.valueOf(args[2]);
		int num=Integer.valueOf(args[3]);
		String outFile=args[4];
		
		WeightMatrix[] matrices=new WeightMatrix[consensusList.length];
		for(int i=0;i<consensusList.length;i++){
			matrices[i]=consensusList[i].toWeightMatrix();
		}
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPosWithWholeLength();
		}
		
		for(int i=startIndex;i<matrices.length && i<startIndex+num;i++){
			for(int j=i+1;j<matrices.length;j++){
				// Consensus-derived matrices use whole-length alignment and a single compare per
				// pair, with no window sliding.
				double value=matrices[i].compare(matrices[j]);
				if(value>threshold){
					writer.println(i+"\t"+matrices[i].name+"\t"+j+"\t"+matrices[j].name+"\t"+value);
				}
			}
		}
		
		writer.close();
		
	}
	
	
	public static void compareBetweenMatrix(String[] args) throws IOException{
		if(args.length<4){
			System.err.println("Usage: java GenerateSimMatrixForWM weightmatrix_fileA weightmatrix_fileB threshold outFilename");
			System.exit(1);
		}
		WeightMatrix[] matrixA=WeightMatrix.readProbWeightMatrix(args[0]);
		WeightMatrix[] matrixB=WeightMatrix.readProbWeightMatrix(args[1]);
		double threshold=Double.valueOf(args[2]);
		String outFile=args[3];
		
		double simValue;
		for(int i=0;i<matrixA.length;i++){
			matrixA[i].setAlignPos(8);
		}
		for(int i=0;i<matrixB.length;i++){
			matrixB[i].setAlignPos(8);
		}
		
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		// Every matrix of file A is compared with every matrix of file B, both read in the older
		// format.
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
	

}
