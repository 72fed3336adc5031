/*
 * Merges motifs greedily, as in MotifMerge, and also records which original motifs each survivor
 * absorbed. mergedMotifIndexList starts with one single-entry list per motif, and each merge
 * appends the absorbed motif's list to the survivor's. main must call initMergedMotifIndex after
 * reading motifs and before mergeCluster. It then prints each survivor with its consensus and
 * weight matrix, followed by the names of all motifs folded into it.
 */
package motif;

import gnu.trove.TIntArrayList;

import java.io.IOException;
import java.util.ArrayList;

public class MotifMergeForGenomeWide{
    
    private Motif[] motifList;
    private AlignedSeq alignedSeq;
	/**
	 * One list per motifList index; entry i holds i plus every motif index merged into it.
	 */
	private TIntArrayList[] mergedMotifIndexList;


	public static void main(String args[]) throws IOException {

		if (args.length < 3){
			System.err.println("Usage: java MotifMergeForGenomeWide motifPosFilename alignedSeqFileName compareThreshold");
			System.exit(1);
		}

		String motifPosFileName = args[0];
		String alignedSeqFileName = args[1];
        double compareThreshold = Double.valueOf(args[2]);

		//Read motif positions and aligned sequences
		MotifMergeForGenomeWide motifMerge = new MotifMergeForGenomeWide();
		motifMerge.readMotifFromLocationFile(motifPosFileName,4);
		motifMerge.readAlignedSeqFromFile(alignedSeqFileName,4);		

		// Must stay an identity mapping: the merge loop passes positions to mergeStoredMotifIndex,
		// which indexes mergedMotifIndexList by motifList index, and the two agree only here.
		int[] clusterMotifIndex = new int[motifMerge.motifList.length];
		
		for (int j=0;j<clusterMotifIndex.length;j++)
			clusterMotifIndex[j] = j;

		for (int j=0;j<motifMerge.motifList.length;j++){
			motifMerge.motifList[j].extractSiteSeq(motifMerge.alignedSeq.getAlignedSeqWoGap());
            motifMerge.motifList[j].initCompare();
		}

		// Needs motifList to be loaded, and must precede mergeCluster, because
		// mergeStoredMotifIndex reads these lists.
		motifMerge.initMergedMotifIndex();
		int[] mergedMotifIndex = motifMerge.mergeCluster(clusterMotifIndex,compareThreshold);

		System.out.println("#Total number of motifs: "+clusterMotifIndex.length+" Num of merged motifs: "+mergedMotifIndex.length);

		for (int j=0;j<mergedMotifIndex.length;j++){
			Motif motif = motifMerge.motifList[mergedMotifIndex[j]];			
			motif.updateAfterMerge(motifMerge.alignedSeq.getAlignedSeqWoGap(), 0.35);
			System.out.println(">"+j+"\t"+motif.name+"\t"+motif.getConsensus());
			motif.getWeightMatrixLogRatioStatWeightedByNegEntropy();
			motif.printWeightMatrix();
			
			//Print all the merged motifs
			int mergedMotifNum = motifMerge.mergedMotifIndexList[mergedMotifIndex[j]].size();
			System.out.println("\n#merged_motifs\t\t"+motif.getConsensus()+"\t"+mergedMotifNum);
			for (int i=0;i<mergedMotifNum;i++){
				System.out.println(motifMerge.motifList[motifMerge.mergedMotifIndexList[mergedMotifIndex[j]].get(i)].name);
			}

			System.out.println("//\n");

		}

		System.exit(0);
	}

	public void initMergedMotifIndex(){
		mergedMotifIndexList = new TIntArrayList[motifList.length];
		for (int j=0;j<motifList.length;j++){
			mergedMotifIndexList[j] = new TIntArrayList();
			mergedMotifIndexList[j].add(j);
		}
	}

	public void mergeStoredMotifIndex(int motifIndexA, int motifIndexB){
		// Appends B's entries to A's without clearing B. For example, A [0] absorbing B [2,3]
		// becomes [0,2,3]. B's list is never printed, because B is then excluded.
		for (int i=0;i<mergedMotifIndexList[motifIndexB].size();i++)
			mergedMotifIndexList[motifIndexA].add(mergedMotifIndexList[motifIndexB].get(i));
	}

    /*Input: an array of motif index in the motifList 
      Output: an array of motif index in the motifList which represent the merged motifs*/

    public int[] mergeCluster(int[] motifIndex, double threshold){
        // Zero or one motif gives no pairs, so the input is returned unchanged.
        if (motifIndex.length <= 1)
            return motifIndex;
        //Set initial compare value for all possible pairs
        ArrayList motifCompareList = new ArrayList();

        for (int j=0;j<motifIndex.length;j++){
            Motif motifA = motifList[motifIndex[j]];
            for (int k=j+1;k<motifIndex.length;k++){
                Motif motifB = motifList[motifIndex[k]];
                // j and k are positions in motifIndex, with j before k.
                MotifCompare motifCompare = new MotifCompare(motifA,motifB,j,k);
                motifCompare.updateCompare();
                motifCompareList.add(motifCompare);
            }
        }
    
        int[] mergedMotifIndex = motifMergedWithThreshold(motifCompareList, threshold, motifIndex);       
        return mergedMotifIndex;
    }

    public int[] motifMergedWithThreshold(ArrayList motifCompareList, double threshold, int[] clusterMotifIndex){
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
                
                // Refreshes the survivor with 0.3 before the rescoring below, so later scores
                // reflect the merged motif.
                motifCompareMaxScore.motifA.updateAfterMerge(alignedSeq.getAlignedSeqWoGap(), 0.3);
                
                int indexA = motifCompareMaxScore.motifAIndex;
                int indexB = motifCompareMaxScore.motifBIndex;
                
                motifIncluded[indexB] = false;
				// Must happen while indexB still names the absorbed motif, before its pairs are
				// removed.
				mergeStoredMotifIndex(indexA,indexB);
                motifCompareList.remove(maxIndex);	//remove current comparison
                // Removing shifts later elements left, so j-- rechecks the same slot.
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
                    // Only comparisons involving survivor A change score; the other pairs keep
                    // their earlier values.
                    if (m.motifAIndex==indexA || m.motifBIndex==indexA){
                        m.updateCompare();
                    }
                }
            }
        }

        int motifNum = 0;
        for (int j=0;j<motifIncluded.length;j++)
            if (motifIncluded[j]) motifNum++;
        int[] mergedMotifIndex = new int[motifNum];
        motifNum = 0;
        // Maps surviving positions back through clusterMotifIndex, keeping the input order.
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
				// Consumes lines up to the next header, adding the first token of each line with
				// at least two tokens. A line starting with whitespace gives an empty first token,
				// and Integer.valueOf then throws.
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
