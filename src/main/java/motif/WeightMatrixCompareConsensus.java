/*
 * Reads count matrices from the query file and consensus strings from the target file, turning
 * each consensus into a weight matrix. Each query is compared against every target, and the
 * best-scoring target is printed with its score, offset and strand.
 */
package motif;

import java.io.IOException;

public class WeightMatrixCompareConsensus
{
    public static void main (String[] args) throws IOException {
	if (args.length<2) {
	    System.err.println("Usage: java WeightMatrixCompareConsensus queryFile targetFile");
	    System.exit(1);
	}
	String queryFile=args[0];
	String targetFile=args[1];

	//read count matrices and the consensus list
	WeightMatrix[] wmList=WeightMatrix.readWeightMatrix(queryFile);
	ConsensusBasic[] cbList=GenerateSimMatrixForConsensus.readConsensusList(targetFile);
	WeightMatrix[] wList=new WeightMatrix[cbList.length];
	for (int i=0;i<wList.length;i++) wList[i]=cbList[i].toWeightMatrix();

	//set align pos
	for (int i=0;i<wmList.length;i++) wmList[i].setAlignPos(8);
	for (int i=0;i<wList.length;i++) wList[i].setAlignPos(8);

	//compute
	for (int i=0;i<wmList.length;i++) {
	    //for each wm
	    int jj=-1;
	    double maxS=-1.0;
	    double a=0;
	    boolean b=true;
	    WeightMatrix wm=wmList[i];
	    for (int j=0;j<wList.length;j++) {
		double s=wm.compare(wList[j]);
		if (s>maxS) {
		    // Copied now because the next compare call overwrites both fields on wm.
		    maxS=s; a=wm.bestAlignRef; b=wm.alignDir;
		    jj=j;
		}
	    }
	    System.out.println(">"+wm.name+"\t"+wm.getConsensus()+"\t"+wList[jj].name+"\t"+wList[jj].getConsensus()+"\t"+maxS+"\t"+a+"\t"+b);
	}
    }

}
