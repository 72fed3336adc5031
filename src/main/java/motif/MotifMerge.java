/*
 * Merges motifs greedily. main loads motif positions and a four-series alignment, extracts each
 * motif's site sequences, and scores every pair with MotifCompare. The loop repeatedly merges the
 * best pair while its score reaches the threshold, drops the absorbed motif and every pair naming
 * it, and rescores pairs involving the survivor. The survivors are refreshed once more and printed
 * with their consensus and weight matrix. Both readers must run before merging, because the merge
 * loop reads the motif array and the gap-free alignment.
 */
package motif;

import gnu.trove.TIntArrayList;

import java.io.IOException;
import java.util.ArrayList;

public class MotifMerge{
    
    private Motif[] motifList;
    private AlignedSeq alignedSeq;

	public static void main(String args[]) throws IOException {

		if (args.length < 3){
			System.err.println("Usage: java MotifMerge motifPosFilename alignedSeqFileName compareThreshold");
			System.exit(1);
		}

		String motifPosFileName = args[0];
		String alignedSeqFileName = args[1];
        double compareThreshold = Double.valueOf(args[2]);

		//Read motif positions and aligned sequences
		MotifMerge motifMerge = new MotifMerge();
		motifMerge.readMotifFromLocationFile(motifPosFileName,4);
		motifMerge.readAlignedSeqFromFile(alignedSeqFileName,4);		

		// Identity index array: every motif takes part, and positions in this array equal
		// motifList indices.
		int[] clusterMotifIndex = new int[motifMerge.motifList.length];
		
		for (int j=0;j<clusterMotifIndex.length;j++)
			clusterMotifIndex[j] = j;

		for (int j=0;j<motifMerge.motifList.length;j++){
			// Site sequences and initCompare must be in place before mergeCluster creates any
			// MotifCompare.
			motifMerge.motifList[j].extractSiteSeq(motifMerge.alignedSeq.getAlignedSeqWoGap());
            motifMerge.motifList[j].initCompare();
		}

		int[] mergedMotifIndex = motifMerge.mergeCluster(clusterMotifIndex,compareThreshold);

		System.out.println("#Total number of motifs: "+clusterMotifIndex.length+" Num of merged motifs: "+mergedMotifIndex.length);
		
		for (int j=0;j<mergedMotifIndex.length;j++){
			Motif motif = motifMerge.motifList[mergedMotifIndex[j]];			
			motif.updateAfterMerge(motifMerge.alignedSeq.getAlignedSeqWoGap(), 0.35);

			System.out.println(">"+j+"\t"+motif.name+"\t"+motif.getConsensus());
			motif.getWeightMatrixLogRatioStatWeightedByNegEntropy();
			motif.printWeightMatrix();
			System.out.println("//\n");

		}

		System.exit(0);
	}

    /*Input: an array of motif index in the motifList 
      Output: an array of motif index in the motifList which represent the merged motifs*/

    public int[] mergeCluster(int[] motifIndex, double threshold){
        // With one motif or none there are no pairs, so the input array itself is returned.
        // Otherwise n motifs give n(n-1)/2 comparisons; for example, 4 motifs give 6.
        if (motifIndex.length <= 1)
            return motifIndex;
        //Set initial compare value for all possible pairs
        ArrayList motifCompareList = new ArrayList();

        for (int j=0;j<motifIndex.length;j++){
            Motif motifA = motifList[motifIndex[j]];
            for (int k=j+1;k<motifIndex.length;k++){
                Motif motifB = motifList[motifIndex[k]];
                // Pairs are given positions j and k within motifIndex, not motifList indices, with
                // j always the earlier one.
                MotifCompare motifCompare = new MotifCompare(motifA,motifB,j,k);
                motifCompare.updateCompare();
                motifCompareList.add(motifCompare);
            }
        }
    
        int[] mergedMotifIndex = motifMergedWithThreshold(motifCompareList, threshold, motifIndex);       
        return mergedMotifIndex;
    }

    public int[] motifMergedWithThreshold(ArrayList motifCompareList, double threshold, int[] clusterMotifIndex){
        // Indexed by position in clusterMotifIndex; false marks a motif absorbed by a merge.
        boolean[] motifIncluded = new boolean[clusterMotifIndex.length];
        for (int i=0;i<motifIncluded.length;i++)
            motifIncluded[i] = true;
        while (motifCompareList.size()>0){
            //Find motif with maximum compare score
            int maxIndex = MotifCompare.getMaxIndex((MotifCompare[]) motifCompareList.toArray(new MotifCompare[motifCompareList.size()]));
            
            MotifCompare motifCompareMaxScore = (MotifCompare) motifCompareList.get(maxIndex);
                      
            if (motifCompareMaxScore.score < threshold){
                break;
            }
            else{//merge
              
                motifCompareMaxScore.merge();
                
                // Motif A is refreshed with 0.2 before its pairs are rescored below, so the new
                // scores see the merged motif.
                motifCompareMaxScore.motifA.updateAfterMerge(alignedSeq.getAlignedSeqWoGap(), 0.2);
                
                int indexA = motifCompareMaxScore.motifAIndex;
                int indexB = motifCompareMaxScore.motifBIndex;
                
                motifIncluded[indexB] = false;
                motifCompareList.remove(maxIndex);	//remove current comparison
                // Drops every pair that still names the absorbed motif; j is decremented after a
                // removal so the element shifted into slot j is not skipped.
                for (int j=0;j<motifCompareList.size();j++){
                    MotifCompare m = (MotifCompare)motifCompareList.get(j);
                    if (m.motifAIndex==indexB || m.motifBIndex==indexB){
                        motifCompareList.remove(j);
                        j--;
                    }
                }
                            
                //Update compare value		
                for (int j=0;j<motifCompareList.size();j++){
                    MotifCompare m = (MotifCompare)motifCompareList.get(j);
                    // Only pairs touching A are rescored. With positions 0, 1 and 2: merging pair
                    // (0,1) removes (1,2) and rescores (0,2), and the result is [0,2] if (0,2)
                    // then scores below the threshold.
                    if (m.motifAIndex==indexA || m.motifBIndex==indexA){
                        m.updateCompare();
                    }
                }
            }
        }

        int motifNum = 0;
        // Counts first to size the result, then copies surviving clusterMotifIndex entries in
        // their original order, which turns positions back into motifList indices.
        for (int j=0;j<motifIncluded.length;j++)
            if (motifIncluded[j]) motifNum++;
        int[] mergedMotifIndex = new int[motifNum];
        motifNum = 0;
        for (int j=0;j<motifIncluded.length;j++)
            if (motifIncluded[j]) 
                mergedMotifIndex[motifNum++] = clusterMotifIndex[j];
        return mergedMotifIndex;
    }

    public void readMotifFromLocationFile(String motifLocationFileName, int timeSeriesNum) throws IOException{
        this.motifList = Motif.readMotifFromPosFile(motifLocationFileName, timeSeriesNum);
    }

    public void readAlignedSeqFromFile(String seqFileName,int timeSeriesNum) throws IOException{
        alignedSeq = new AlignedSeq();
        alignedSeq.readAlignedSeq(seqFileName,timeSeriesNum);
        //remove gaps
        alignedSeq.extractAlignedSeqWithoutGap();
    }	

    public static int[] readClusters(int clusterIndex, String inputFile) throws IOException{
		// Collects the first tokens under the header "Cluster N" whose N equals clusterIndex. Each
		// header needs an integer as its second token; earlier clusters are skipped, and the scan
		// stops at the first larger N.
		String[] line = GeneUtil.readFileToStringArray(inputFile);
        
		int currentIndex;

		TIntArrayList temp = new TIntArrayList();
		
		for (int i=0;i<line.length;i++){
			if (line[i].matches("^Cluster.*")){
				currentIndex = Integer.valueOf(line[i].split("\\s+")[1]);
				if (currentIndex<clusterIndex){
					continue;
				}
				else if (currentIndex > clusterIndex){
					break;
				}

				i++;
				// A line "12 ACGT" adds 12, while a blank line has one token and is skipped. The
				// outer i++ then steps past the header that ended the block.
				while((i<line.length) && (!line[i].matches("^Cluster.*"))){
					String[] singleLine = line[i].split("\\s+");
					if (singleLine.length > 1)
						temp.add(Integer.valueOf(singleLine[0]).intValue());
					i++;
				}


			}
		}
		return temp.toNativeArray();
    }

}
